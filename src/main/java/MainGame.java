/*
 * Game logic that GameScreen loads by reflection and asks for screens: createScene turns the
 * static sceneId into a new GameFlowScreen or BattleScreen. Game state lives in static fields, so
 * values set on one screen are still there on the next. Helpers set and test bits of integer
 * register 12 of the ServerConnection, load texts from the /lang.dat resource and fill numbered
 * {n} placeholders in them. initialize records the midlet and may take a server URL from an
 * application property. suspend and resume add pause handling for the current screen type.
 */
import com.sellevan.microedition.game.GameThread;
import com.sellevan.microedition.game.GameView;
import com.sellevan.microedition.game.MIDlet;
import com.sellevan.microedition.game.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The screen loads this class by its name "MainGame"
public final class MainGame extends GameThread
{
	/**
	 * createScene reads this to choose the next screen: 0, 2 and 3 give a GameFlowScreen, 1 a
	 * BattleScreen, and any other value gives no screen, which makes GameScreen exit the midlet.
	 */
	public static byte sceneId = 0;

	/**
	 * These statics outlive each screen, since createScene builds a new screen object on every
	 * switch while the values stay in the class.
	 */
	public static Hashtable imagePool = null;
	public static String userName = "";
	public static int worldIndex = 0;
	public static int factionIndex = 0;
	public static String playerName = "";
	public static int lives = 0;
	public static long startTime = 0;

	public static String verificationCode = "";
	public static String versionText = "";
	public static String[] menuItems = new String[0];
	public static String[] helpLines = new String[0];
	public static boolean soundOn = false;
	public static String planetName = "";
	public static int selectedIndex = 0;
	public static String statusText = "";
	public static String[] names = new String[0];
	public static int difficulty = 1;
	public static int lastSelection = -1;
	public static String phoneNumber = "";
	public static boolean offline = false;
	public static boolean loggedIn = false;

	public static String locale = "";
	public static String messageOfTheDay = "";
	public static String[] planetNames = new String[0];
	public static int[] xs = new int[0];
	public static int[] ys = new int[0];
	public static int[] widths = new int[0];
	public static int[] heights = new int[0];
	public static int[] frames = new int[0];
	public static int[] colors = new int[0];
	public static int[] speeds = new int[0];
	public static Image background;
	public static String[] labels = new String[0];
	public static String[] tips = new String[0];
	public static int rank = 0;
	public static String[] awards = new String[0];
	public static String levelCode;
	public static int enemyTotal = 0;

	public static int points = 0;
	public static int rating = 0;
	public static boolean hasGameRoom = false;
	public static String[] ranking = new String[0];
	public static String[] leaderboardEntries = new String[0];
	public static int leaderboardRank = 0;
	public static String m7Name = "";
	public static String m7Number = "";
	public static String[] tickerTexts = new String[0];
	public static int[] planetCoords = new int[0];
	public static int[] planetOrangeShares = new int[0];
	public static int[] planetGreenShares = new int[0];
	public static int[] planetUnlocked = new int[0];
	public static int[] planetValues = new int[0];
	public static String[] nodeNames = new String[0];
	public static String[] levelCodes = new String[0];
	public static int[] nodeOrangeShares = new int[0];
	public static int[] nodeGreenShares = new int[0];
	public static int[] nodePositions = new int[0];

	/**
	 * Set by initialize; loadText reads its resource through this, so loadText needs initialize to
	 * have run first.
	 */
	static MIDlet midlet;

	/**
	 * Stays -1 until loadText reads the table, then holds the text count divided by 9 with integer
	 * division, e.g. 91 texts give 10.
	 */
	public static int langCount = -1;

	/**
	 * getString indexes this, and ids from 91 up get null.
	 */
	public static String[] stringTable = new String[91];

	/**
	 * Filled once by loadText; while it is still null, each loadText call tries the resource
	 * again.
	 */
	private static String[] langTable = null;

	/**
	 * The GameThread constructor has already started the logic thread before these assignments
	 * run. GameScreen then sizes the registers from viewWidth and viewHeight and passes serverUrl
	 * to the connection after initialize.
	 */
	public MainGame()
	{
		serverUrl = "http://t3.server.example/swbm/mrs";
		viewWidth = 29;
		viewHeight = 47;
	}

	public final GameView createScene()
	{
	    // Dropping the old screen reference before the collection lets its memory be reclaimed
	    // before the new screen is built.
	    scene = null;
	    System.gc(); // free some space so the new screen can be created
	    switch (sceneId)
	    {
	    default:
		return null;
		case 0:
		case 3:
		case 2:
			return new GameFlowScreen();
		case 1:
			return new BattleScreen("world");
	    }
    }

	/**
	 * True only when every bit of mask is set in register 12: with the register at 14, mask 6
	 * gives true and mask 1 gives false.
	 */
	public static final boolean hasFlag(ServerConnection game, byte mask)
	{
	    if ((game.getIntRegister(12) & mask) == mask)
	    {
	    	return true;
	    }
	    return false;
	}
	
	public static final void setFlag(ServerConnection game, byte flag, boolean set)
	{
	        // Read-modify-write of register 12 that leaves other bits as they are: set ORs the
	        // flag in, clear ANDs its complement, e.g. register 14, flag 4, set false gives 10.
	        int flags = game.getIntRegister(12);
	        game.setIntRegister(12, (set ? flags | flag : flags &~ flag));
	}

	public static final void clearFlags(ServerConnection game)
	{
	        // Writes 14 outright, so bits 0x2, 0x4 and 0x8 end up set and every other bit clear,
	        // whatever was there before.
	        game.setIntRegister(12, 14);
        }

	/**
     * Gets a translated string associated with the specified code.
     * 
     * @param strId
     *            Text id code
     * @return Translated text string
     */
	public static final String getString(byte strId)
	{
	    if (strId < stringTable.length)
	    {
	    	return stringTable[strId];
	    }
	    else
	    {
	    	return null;
	    }
    }

    /**
     * Loads all text data from the /lang.dat resource on the first call and
     * keeps them in memory.
     * 
     * @param index
     *            Text id
     * @return the associated text
     */
	public static final String loadText(int index)
	{
		if (langTable == null)
		{
			try
			{
				InputStream is = midlet.getClass().getResourceAsStream("/lang.dat");
				DataInputStream dis = new DataInputStream(is);
				// The resource starts with a 16-bit count, followed by that many readUTF strings
				// in index order.
				int nbTexts = dis.readShort();
				langTable = new String[nbTexts];
				langCount = langTable.length / 9;

				for (int idx = 0; idx < langTable.length; idx++)
				{
					langTable[idx] = dis.readUTF();
				}
				is.close();
			}
			catch (IOException ioe)
			{
				// On a read error the partly filled table is kept, so texts not yet read come back
				// as "".
				ioe.printStackTrace();
			}
		}

		String text;
		// A text that is missing, or a table that never loaded, yields "" rather than null.
		if ((langTable == null) || (langTable[index] == null))
		{
			text = "";
		}
		else
		{
			text = langTable[index];
		}
		return text;
	}

	/** Takes the server URL from the application properties when one is set. */
    public final int initialize(MIDlet aMidlet)
    {
	MainGame.midlet = aMidlet;
	// A non-empty property replaces the constructor's URL; GameScreen passes logic.serverUrl to
	// the connection only after this returns, so the override takes effect.
	final String customHost = aMidlet.getAppProperty("_9fd9fa37c632594d8d36d4707f32c89d");
        if (customHost != null && !customHost.equals(""))
        {
                serverUrl = customHost;
        }        
        // The base returns 0; a nonzero result makes GameScreen exit the midlet on its first
        // frame.
        return super.initialize(aMidlet);
    }

    /**
     * Replaces only the first occurrence of sub, e.g. ("a{0}b{0}", "{0}", "X"): pos is 1, "a" and
     * "X" are appended, pos moves to 4, then "b{0}" is appended, giving "aXb{0}". A null argument
     * or an empty sub returns text unchanged.
     */
    public static final String replaceFirst(String text, String sub,  String rep)
    {
    	if (text == null || sub == null || sub.length() == 0 || rep == null)
    	{
    		return text;
    	}
    	
    	StringBuffer result = new StringBuffer(text.length());
    	int pos = 0;
        if ((pos = text.indexOf(sub, 0)) != -1) 
	{
        	result.append(text.substring(0,pos)).append(rep);
        	pos += sub.length();
		}
        result.append(text.substring(pos));
 
        return result.toString();
	}

    /**
     * replaces {0}, {1}, ... in text with elements of the args array
     * 
     * @param text
     *            initial text (with {x} notations)
     * @param args
     *            array of arguments
     * @return final text
     */
    public static final String formatText(String text, String[] args)
    {
		// e.g. "{0} of {1}" with {"3","5"}: index 0 gives "3 of {1}" and index 1 gives "3 of 5".
		// Each placeholder is replaced once, so a repeated {0} keeps its later copies.
		if ((args != null) && (args.length > 0))
		{
			for (int index = 0; index < args.length; index++)
			{
				text = replaceFirst(text, "{" + index + "}", args[index]);
			}
		}
		return text;
    } 
    
	/**
	 * GameScreen.start calls this; the base sets the logic's running flag and wakes its thread,
	 * and then a GameFlowScreen scene is paused.
	 */
	public final void suspend()
	{
	    super.suspend();
	    if (scene instanceof GameFlowScreen)
	    {
	    	((GameFlowScreen) scene).pause();
	    }
    }

	/**
	 * GameScreen.pause calls this; the base clears the running flag and stops the scene's sounds,
	 * and then a BattleScreen scene gets its own resume.
	 */
	public final void resume()
	{
		super.resume();
	    if (scene instanceof BattleScreen)
	    {
	    	((BattleScreen) scene).resume();
	    }
	}
}
