import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import standin.GameServer;

/**
 * Test helper: the game started by MicroEmulator (headless) from the built MIDlet jar with the
 * properties of stubs/game.jad, against the game server stand-in on a free port of this machine.
 */
final class Phone
{
	static final int FIRE = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameServer server;
	static RecordStoreManager store;
	static final StringBuffer out = new StringBuffer();

	/** Starts the game on a new phone, with an empty record store. */
	static Phone start() throws Exception
	{
		store = null;
		return restart("localhost:" + server().port());
	}

	static GameServer server() throws Exception
	{
		if (server == null)
		{
			server = new GameServer();
			server.start(0);
			final PrintStream console = System.out;
			System.setOut(new PrintStream(new java.io.OutputStream()
			{
				public void write(int b)
				{
					out.append((char) b);
					console.write(b);
				}
			}, true));
		}
		return server;
	}

	/** Starts the game again on the same phone (its record store is kept), with the server at host. */
	static Phone restart(String host) throws Exception
	{
		String jad = new String(Files.readAllBytes(new File("../stubs/game.jad").toPath()), "UTF-8")
				.replace("localhost:18080", host);
		File jadFile = File.createTempFile("game", ".jad");
		jadFile.deleteOnExit();
		FileOutputStream file = new FileOutputStream(jadFile);
		file.write(jad.getBytes("UTF-8"));
		file.close();
		Headless headless = new Headless();
		Common emulator = (Common) field(headless, "emulator");
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--appclasspath");
		params.add(new File("target/game-1.0.0.jar").getAbsolutePath());
		params.add("com.sellevan.microedition.game.MIDlet");
		params.add("--propertiesjad");
		params.add(jadFile.getAbsolutePath());
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (store == null)
		{
			store = emulator.getRecordStoreManager();
		}
		else
		{
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		Phone phone = new Phone();
		phone.waitFor(new Check()
		{
			public boolean ok(Phone p) throws Exception
			{
				return p.scene() != null;
			}
		}, 10000);
		return phone;
	}

	interface Check
	{
		boolean ok(Phone phone) throws Exception;
	}

	static Object field(Object target, String name) throws Exception
	{
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess();
	}

	/** The game's current view (GameFlowScreen or BattleScreen), null when none is shown. */
	Object scene() throws Exception
	{
		MIDletAccess access = access();
		if (access == null || access.getDisplayAccess() == null)
		{
			return null;
		}
		Object current = access.getDisplayAccess().getCurrent();
		return current == null || !current.getClass().getName().endsWith("GameScreen") ? null : field(current, "scene");
	}

	/** The flow state id, -1 when a battle or nothing is shown. */
	int state() throws Exception
	{
		Object scene = scene();
		return scene != null && scene.getClass().getName().equals("GameFlowScreen") ? ((Byte) call(scene, "getCurrentState")).intValue() : -1;
	}

	Object get(String name) throws Exception
	{
		return field(scene(), name);
	}

	/** A static of MainGame, as the running game holds it. */
	Object game(String name) throws Exception
	{
		Field f = scene().getClass().getClassLoader().loadClass("MainGame").getField(name);
		return f.get(null);
	}

	int intRegister(int index) throws Exception
	{
		return ((Integer) call(field(scene(), "loader"), "getIntRegister", index)).intValue();
	}

	Object objectRegister(int index) throws Exception
	{
		return call(field(scene(), "loader"), "getObjectRegister", index);
	}

	/** The text the current flow screen shows, without its colour tags. */
	String text() throws Exception
	{
		return ((String) get("bodyText")).replaceAll("<[^>]*>", "");
	}

	/** Waits until the game has left: the host shows no game screen any more. */
	Phone left() throws Exception
	{
		return waitFor(new Check()
		{
			public boolean ok(Phone p) throws Exception
			{
				return p.scene() == null;
			}
		}, 20000);
	}

	Phone press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			access().getDisplayAccess().keyPressed(key);
			Thread.sleep(40);
			access().getDisplayAccess().keyReleased(key);
			Thread.sleep(200);
		}
		return this;
	}

	Phone waitFor(Check check, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!check.ok(this))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out; flow state " + state());
			}
			Thread.sleep(50);
		}
		return this;
	}

	/** Waits until the flow shows the given state. */
	Phone at(int state) throws Exception
	{
		return at(state, 20000);
	}

	Phone at(final int state, long ms) throws Exception
	{
		try
		{
			return waitFor(new Check()
			{
				public boolean ok(Phone p) throws Exception
				{
					return p.state() == state;
				}
			}, ms);
		}
		catch (AssertionError e)
		{
			throw new AssertionError("expected flow state " + state + " but it is " + state() + "; text: " + get("bodyText"));
		}
	}

	/** Types a word on the character grid of the name, code and number inputs, then confirms it. */
	Phone type(String word, String grid) throws Exception
	{
		int columns = ((Integer) get("columnCount")).intValue();
		for (char c : word.toCharArray())
		{
			int target = grid.indexOf(c);
			while (((Integer) get("selectedIndex")).intValue() / columns < target / columns)
			{
				press(DOWN);
			}
			int index;
			while ((index = ((Integer) get("selectedIndex")).intValue()) != target)
			{
				press(index < target ? RIGHT : LEFT);
			}
			press(FIRE);
		}
		while (((Integer) get("selectedIndex")).intValue() != -1)
		{
			press(DOWN);
		}
		return press(FIRE);
	}

	static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", DIGITS = "1234567890";

	/** A new game: language, sound on, name, number, first campaign and faction, up to the main menu. */
	static Phone register(String name) throws Exception
	{
		return start().at(1).press(FIRE).registerFromSoundPrompt(name);
	}

	/** From the sound prompt of a new game: sound on, name, number, first campaign and faction, up to the main menu. */
	Phone registerFromSoundPrompt(String name) throws Exception
	{
		return at(22).press(FIRE).at(8).type(name, LETTERS).at(9).type("0612345", DIGITS).at(27).press(FIRE).at(6)
				.press(FIRE).at(7).press(FIRE).at(11).press(FIRE).at(3);
	}

	/** Ends the running MIDlet the way the host does. */
	void stop() throws Exception
	{
		MIDletAccess access = access();
		if (access != null)
		{
			access.destroyApp(true);
		}
		Thread.sleep(300);
	}

	/** What the game printed since the mark. */
	static String printedSince(int mark)
	{
		return out.substring(mark);
	}
}
