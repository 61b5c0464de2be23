package com.sellevan.microedition.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base for views run by a GameScreen. Subclasses supply render() and tick(). The class provides
 * key sequence debug overlays, record store scripts, bitmap or system font text layout, an image
 * pool and MIDI playback.
 */
public abstract class GameView {
   protected abstract void render(Graphics graphics);
   protected abstract void tick();
   protected void onShown() {}
   protected void onEvent(int eventId, int intArg, byte byteArg) {}
   /**
    * Final and always false, so subclasses cannot take over event handling through this method.
    */
   protected final boolean handleEvent(int eventId, int intArg, Object objectArg) { return false; }
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////GENERAL STUFF///////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   /** the default size of the screen. */
   protected static short screenWidth = 176, screenHeight = 208;
   /** half of the default size of the screen. */
   protected static short halfScreenWidth = (short)(screenWidth >>> 1), halfScreenHeight = (short)(screenHeight >>> 1);

   static {
      // list of image names, not used by this class
      String[] imagesToBuffer = new String[] {
         "publisher.png", "licensor.png", "publisher.png", "licensor.png", "publisher.png", "licensor.png"
      };
   }
   
   /**
    * has to be called before the game starts 
    * @param w desired width of the screen.
    * @param h desired height of the screen.
    */
   public static final void setScreenSize(int w, int h) {
      // setting values
      screenWidth = (short)w;
      // Sizes are expected to be non-negative. The unsigned shift halves them, so 176 gives 88.
      screenHeight = (short)h;
      halfScreenWidth = (short)(w >>> 1);
      halfScreenHeight = (short)(h >>> 1);
   }

   /** this State's name */
   private String name;
   /** the game screen in which this View is attached or null if detached */
   private GameScreen host;
   /** the frame interval for this view */
   private int frameInterval;
   /** the renderFlag itself, used by gamescreen */
   protected byte renderFlag = (byte)0x80;
   /** the graphics context, only set while rendering */
   protected Graphics graphics;
   /** 
    * Sets the frame interval (in milliseconds) used by getFps().
    * @param interval the interval between two frames
    */
   public final void setFrameInterval(int interval) {
      // getFps derives from this: 40 ms gives 25 fps, and 0 or less gives 0.
      this.frameInterval = interval;
   }

   /*
    * FRAMES PER SECONDS INFORMATION
    * getFps and setFpsLimit and related things. 
    */
   /** @return the frames per second derived from the frame interval, 0 if unknown */
   protected final int getFps() { return frameInterval > 0 ? 1000 / frameInterval : 0; }
   /**
    * sets a limit to the number of frames per second.
    * can't be called in the constructor, since the view isn't attached yet 
    */
   protected final void setFpsLimit(int fps) {
      // if the gamescreen isn't yet allocated, throw an exception
      if(host == null) throw new IllegalStateException(describeError("setFpsLimit", "this method can't be called in the constructor"));
      // setting the limit with the host
      host.setTargetFps(fps);
   }
   /**
    * Field initialisers have already run, so the counters, toggles and default font height exist
    * here.
    */
   public GameView(String name) {
      this.name = name;
      this.graphics = null;
      // "emptying" the counters (not necessary, but here just in case)
      for(int i = 0; i < counters.length; ++i) { counters[i] = 0; toggles[i] = false; }
   }
   /** @return the name of this State */
   public final String getName() { return name; }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////ATTACHING AND UPDATES///////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////

   /**
    * boolean reminding if the unit is in tick() 
    * preventing the use of tick-only methods, like getElapsedTime()
    */
   private boolean inTick;
   /** called when the state is attached to the screen. */
   public void attach(GameScreen screen, ServerConnection connection) {
      // setting both of the references
      host = screen;
      loader = connection;
      // Attaching resets the tick state, so tick-only calls are refused until the next
      // updateFrame.
      inTick = false;
      // checking autobuffering behaviour: buffer internally only when the screen doesn't
      if(autoBuffer) {
         // Only the internal buffering bit is changed; all other flags are kept.
         if(host.isDoubleBuffered()) setFlags(getFlags() & ~FLAG_BUFFER_INTERNALLY);
         else setFlags(getFlags() | FLAG_BUFFER_INTERNALLY);
      }
   }
   /**
    * called by the GameScreen's thread with the key information.
    * Calls tick, updates the key sequence counters and requests a redraw
    * if the renderFlag has been changed.
    */
   public final void updateFrame(int runtime, int elapsedTime, int keysDown, int keysPrevious) {
      // storing the keys infos
      this.keysDown = keysDown; this.keysPrevious = keysPrevious;
      // calculating runtime
      this.runTime = runtime - startTime;
      // storing elapsed time
      this.elapsedTime = elapsedTime;
      // beginning the frame by launching the routine.
      inTick = true;
      // tick() must run while inTick is true, and so must the counter loop below. matchKeySequence
      // calls keyPressed, which throws once inTick is cleared.
      tick();
      for(int i = 0; i < counters.length; ++i) {
         // incrementing each counter
         counters[i] = matchKeySequence(keySequences[i], counters[i]);
      }
      // From here until the next frame, getRunTime, getElapsedTime, keyPressed and
      // getKeyPressCount throw IllegalStateException.
      inTick = false;
      // if the renderFlag has changed, a redraw is requested
      if(renderFlag != (byte)0x80) setFlags(getFlags() | FLAG_DRAWCALL);
   }
   /**
    * used to draw onto the screen, followed by the enabled debug informations
    * @param g graphic context to draw on.
    */
   public final void drawDebugOverlay(Graphics g) {
      // putting links to render() output.
      this.graphics = g;
      // rendering the view
      render(g);
      String text = "";
      for(int i = 0; i < toggles.length; ++i) {
         if(!toggles[i]) continue; // pass through if not set
         // separate each line for debugging, so we may know which counter was on
         if(text.length() > 0) text += "\n";
         switch(i) {
            case 0: // server
               text += "URL: "+loader.getServerUrl();
               break;
            case 1: // framerate
               text += "FPS: "+getFps()+" / UPS: "+getUps();
               break;
            case 2: // memory page
               text += "Mem F/T(U): "+Runtime.getRuntime().freeMemory()
               +" / "+Runtime.getRuntime().totalMemory()+
               " ("+(Runtime.getRuntime().totalMemory() 
                     - 
                     Runtime.getRuntime().freeMemory())+")";
               break;
            case 3: // force gc
               // The toggle clears itself, so each entered sequence runs one collection and adds
               // no text.
               System.gc(); toggles[i] = false;
               break;
            case 4: //network
               // average number of request via a success (1x, 2x etc.)
               text += "Net S/T(F) - Av.T: "+ServerConnection.getSuccessCount()+" / "+ServerConnection.getTransactionId() 
               + " ("+ (ServerConnection.getTransactionId()-ServerConnection.getSuccessCount())+")";
               if(ServerConnection.getTransactionId() > 0) {                  
                  // Average with one decimal in fixed point: 25 requests over 10 transactions
                  // gives 250 / 10 = 25, shown as "2.5". The guard above avoids dividing by zero.
                  int average = (ServerConnection.getTotalRequestCount() * 10 / ServerConnection.getTransactionId());
                  text += " - "+(average / 10)+"."+(average % 10);
               } else text += " - N/A";
               break;
            case 5: // jad infos
               text += "JAD informations:"+
               "\nRelease: "+host.midlet.getAppProperty("Release")+"\n"+
               "Build: "+host.midlet.getAppProperty("Build")+"\n"+
               "SubID K/V:";
               // registers 8 and 9 hold the descriptor keys that the server asks for and their values
               String[] keys = (String[])loader.getObjectRegister(8), values = (String[])loader.getObjectRegister(9);
               for(int k = 0; keys != null && k < keys.length; ++k)
                  text += " "+keys[k]+" / "+(values != null && k < values.length ? values[k] : null);
               text += "\n"+
               "Version: "+host.midlet.getAppProperty("MIDlet-Version")+"\n"+
               "From URL: "+host.midlet.getAppProperty("MIDlet-Jar-URL");
               break;
            case 6: // phone informations
               text += "Phone informations:"+
               "\nplatform: "+System.getProperty("microedition.platform")+
               "\nmidp: "+System.getProperty("microedition.profiles")+
               "\ncldc: "+System.getProperty("microedition.configuration")+
               "\nencoding: "+System.getProperty("microedition.encoding")+
               "\nlocale: "+System.getProperty("microedition.locale");
               break;
            default:
               break;
         }
      }
      // only draw text if there's something to display
      if(text.length() > 0) {
         // saving the font
         Integer oldfont = defaultFont;
         setDefaultFont(defaultFontId);
         // reset origin & container to avoid screen positioning errors
         setOrigin(0, 0); setContainerSize(0, 0, screenWidth, screenHeight);
         // saving the spare lines, they'll hold the overlay's lines
         Vector savedLines = spareLines, savedLineMeta = spareLineMeta;
         // split the text, then move the result into the spare lines
         splitLines(text, 0, 0, Graphics.TOP | Graphics.LEFT, FLAG_BREAK_LINE | FLAG_DONT_SPLIT_LINES | FLAG_SYSTEM_FONT);
         // After the swap, the split overlay lines sit in spareLines, which FLAG_DONT_SPLIT_LINES
         // draws.
         swapLineBuffers();
         // creating the size using the number of rows times the height of the default font
         int height = defaultFontHeight * spareLines.size();
         height = height > screenHeight ? screenHeight : height;
         // adjust the container to fix the lines in it
         setContainerSize(0, 0, screenWidth, height);
         // filling a white background to make it legible
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, screenWidth, height);
         // and drawing the text on it
         drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT, FLAG_BREAK_LINE | FLAG_DONT_SPLIT_LINES | FLAG_SYSTEM_FONT);
         // the swapped-out buffer becomes the lines again and the spare lines get their datas back
         lines = spareLines; lineMeta = spareLineMeta;
         spareLines = savedLines; spareLineMeta = savedLineMeta;
         // restoring the font
         defaultFont = oldfont;
      }
      // indicating it was changed, so the flag won't be double raised
      renderFlag = (byte)0x80;
      // dropping the graphics reference outside of rendering
      this.graphics = null;
   }
   /**
    * sets the number of ups that the game will try to keep per second.
    * the method can't be called from the constructors (throws an exception).
    * @param ups the number of updates per second.
    * @return the number of updates per second the game was previously set to.
    */
   protected final int setUpdatesPerSecond(int ups) {
      // if the gamescreen isn't yet allocated, throw an exception
      if(host == null) throw new IllegalStateException(describeError("setUpdatesPerSecond", "this method can't be called in the constructor"));
      // get the former ups, then set the new one.
      int previous = host.getFps();
      // Returns the previous rate so a caller can restore it later.
      host.setFps(ups);
      return previous;
   }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////FLAGS MANIPULATION//////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   
   /** flag requesting a redraw of the view. */
   public static final int FLAG_DRAWCALL = 1 << 0;
   /** flag enabling internal buffering. */
   public static final int FLAG_BUFFER_INTERNALLY = 1 << 1;
   /** flag raised when the view is done: the screen replaces it with the next scene */
   public static final int FLAG_DEAD = 1 << 3;
   /** flag enabling suspension on the view */
   public static final int FLAG_SUSPEND = 1 << 4;
   
   /** the value last given to endScene; nothing reads it */
   public int delayFactor = 0;
   /** the current flags. */ 
   private int flags = 0;
   /** raises the suspension flag. */
   public synchronized void suspend() { flags |= FLAG_SUSPEND; }
   /** clears the suspension flag. */
   public synchronized void resume() { flags &= ~FLAG_SUSPEND; }
   /** ends this view; the screen then switches to the next scene */
   protected final void endScene(int delay) { this.delayFactor = delay; addFlags(FLAG_DEAD); }
   /** @return the run time */
   protected final int getRunTime() { 
      if(inTick) return runTime;
      else throw new IllegalStateException(describeError("getRunTime", "call outside the tick method"));
   }
   /** @return the last elapsed time */
   protected final int getElapsedTime() { 
      if(inTick) return elapsedTime;
      else throw new IllegalStateException(describeError("getElapsedTime", "call outside the tick method"));
   }
   /** @return the current flag. */
   public final synchronized int getFlags() { return flags; }
   /** sets each value of the flags. all other flags aren't inherited. */
   public final synchronized void setFlags(int flags) { this.flags = flags; }
   /** keeps only the given flags among the current flags */
   public final synchronized void clearFlags(int flags) { this.flags &= flags; }
   /** adds the given flags to the set of current flags  */
   public final synchronized void addFlags(int flags) { this.flags |= flags; }
   /**
    * tests wether the current flags has the given flags.
    * @param baseFlags Current flags of the program
    * @param testedFlags the flags that we test in the current flags given
    * @return true if the current flags has given flags, else false.
    */
   public final boolean hasFlags(int baseFlags, int testedFlags) { 
      // True if any tested bit is set, not all of them. For example, 0b0101 against 0b0011 is
      // true.
      if((baseFlags & testedFlags) != 0) return true;
      return false;
   }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////KEY CODES STATE/////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////

   protected int keysDown, keysPrevious;
   
   /**
    * resets the key state.
    * Will reset the state only for the next interval.
    */
   protected final void resetKeysState() { 
      // Delegates to the attached screen, so it cannot be used before attach.
      if(host != null) host.resetBuffers();
      else throw new IllegalStateException(describeError("resetKeysState", "cannot call in the constructor"));
   }
   /**
    * @param key the key code
    * @return if the key PRESS phase started.
    */
   protected final boolean keyPressed(int key) {
      if(inTick) { 
         // A press is the frame edge: down now and not down in the previous frame. With multi-bit
         // masks, any bit counts.
         if(hasFlags(keysDown, key) && !hasFlags(keysPrevious, key)) return true;
         return false;
      } else throw new IllegalStateException(describeError("keyPressed", "call outside the tick method"));
   }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////DEBUGGING & UTILITIES///////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   
   /**
    * helper method to describe the errors that are thrown when the user specifies
    * an invalid call for a certain method.
    * @param method the method in which the call is illegal
    * @param type   the kind of error produced
    * @return this string presented correctly.
    */
   protected final String describeError(String method, String type) {
      return "View "+getName()+"@"+this+": "+method+": "+type;
   }
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////KONAMI-STYLE COUNTERS///////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   /**
    * counts up to the size of the array, increasing 
    * a counter each time the key from the array is 
    * pressed in the correct order.<br>
    * If the key is invalid, drop immediately the counter.<br>
    * If the key is correct, increase the counter.<br>
    * If the whole sequence has been entered, toggles the matching
    * debug information and resets the counter to 0.
    * @param array the array of the keys that we aim for.
    * @param counter the current number of correct inputs.
    * @return the actual number of correct input for this array. 
    */
   protected final int matchKeySequence(int[] array, int counter) {
      // A counter already at the sequence length toggles and restarts at 0. Further down,
      // keyPressed(-1) is true only when some key is down now and no key at all was down the frame
      // before. So held keys and frames without a new press leave the counter untouched.
      if(counter >= array.length) { 
         toggleDebug(array); 
         return 0; 
      }
      // verify if no key is pressed, return without modifying the counter
      if(!keyPressed(-1)) return counter; 
      // verify if the expected key of the sequence was pressed
      if(keyPressed(array[counter])) {
         // increase the counter's value
         counter++;
         // if the whole sequence was entered, toggle the debug information
         if(counter >= array.length) {
            toggleDebug(array);
            return 0;
         }
      } else counter = 0; // else reinitialise the counter to 0.
      return counter;
   }
   
   /** this method will toggle the value of the comparedArray in the toggles array. */
   protected final void toggleDebug(int[] comparedArray) {
      for(int i = 0; i < counters.length; ++i) {
         // Sequences are matched by reference against keySequences. Reassigning a sequence field
         // after construction does not change keySequences, so that sequence would never toggle. The
         // index found here is the case number used in drawDebugOverlay.
         if(comparedArray == keySequences[i]) {
            toggles[i] = !toggles[i];
            setFlags(getFlags() | FLAG_DRAWCALL);
            break;
         }
      }
   }
   
   /** key sequence toggling the server URL line. */
   protected int[] urlKeys = { 1048576, 1048576, 1048576, 1048576 };
   /** key sequence toggling the FPS / UPS line. */
   protected int[] fpsKeys = { 524288, 524288, 524288, 524288 };
   /** key sequence toggling the memory line. */
   protected int[] memoryKeys = { 512, 1048576, 524288, 512 };
   /** key sequence forcing a garbage collection. */
   protected int[] gcKeys = { 512, 512, 512, 512 };
   /** key sequence toggling the network line. */
   protected int[] networkKeys = { 1024, 2048, 4096, 512 };
   /** key sequence toggling the JAD informations. */
   protected int[] jadKeys = { 1024, 1024, 1024, 1048576 };
   /** key sequence toggling the phone informations. */
   protected int[] phoneKeys = { 4096, 4096, 4096, 524288 };
   
   /** the array containing all the key sequences for each Konami-style counter to watch. */
   protected int[][] keySequences = { urlKeys, fpsKeys, memoryKeys, gcKeys, networkKeys, jadKeys, phoneKeys };
   /** the array containing each counter's value. */
   protected int[] counters = new int[keySequences.length];
   /** the array containing each counter's toggle state. */
   protected boolean[] toggles = new boolean[keySequences.length];
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////CUSTOM LOGGER FOR DEBUG/////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   
   /** static logging method, only pass the string to System.out.println(). */
   public static final void log(String text) {
      System.out.println(text);
   }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////SERVER RESPONSE PROCESSING//////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////

   /** the response command loader */
   protected ServerConnection loader;
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////INFORMATION ABOUT FPS///////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   private int startTime = 0;
   private int runTime;
   private int elapsedTime;
   /** use double buffering into an image */
   protected boolean autoBuffer = true;
   /**
    * Derived from the last frame's elapsed time: 50 ms gives 20 updates, and 0 gives 0.
    */
   protected final int getUps() { return elapsedTime > 0 ? 1000 / elapsedTime : 0; }
   
   /////////////////////////////////////////////////////////////////////////////////
   /////////////////////RMS STUFF///////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////
   
   /**
    * saves the given data into a record of the given record store.
    * <br>If the record doesn't exist, it's added as a new record.
    * @param storeName the store name to use. It shouldn't excess 32 characters.
    * @param id        the index of the record to overwrite.
    * @param data      the record itself.
    * @return zero if the record was overwritten,
    *         the new record id if it had to be added,
    *         -90 if an exception was raised,
    *         -92 if the RMS cannot be found
    */
   protected final int saveRecord(String storeName, int id, byte[] data) {
      // default return code. 0 means it was saved as expected.
      int code = 0;
      // opening the record store, ready for R/W of its data
      RecordStore recordStore = null;
      try {
         // opening a new RMS to store our data
         recordStore = RecordStore.openRecordStore(storeName, true);
         // An existing id is overwritten and 0 is returned. An invalid id adds a new record and
         // returns its new id, which is at least 1.
         try {
            // trying to set then existing record.
            recordStore.setRecord(id, data, 0, data.length);
         } catch (InvalidRecordIDException irde) {
            // adding the record, returning its new id
            code = recordStore.addRecord(data, 0, data.length);
         }
      } catch(RecordStoreNotFoundException rsnfe) {
         code = -92;
      } catch (Exception ex) {
         // exception.
         log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1900): Exception while trying to load RMS: "+ex);
         code = -90;
      } finally {
         try {
            // The store is closed in every outcome. A failure to close is only logged and doesn't
            // change the return code.
            if(recordStore != null) recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
            log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1908): Exception while trying to load RMS: "+e);
         }
      }
      return code;
   }
   
   /**
    * writes the given register pairs as a script and saves it into a record.
    * @param storeName the store name to use.
    * @param id the record index to save into.
    * @param keypairs an array alternating register indexes and their values.
    * @return the result of saveRecord, or -90 when an exception has been thrown.
    */
   protected final int saveScript(String storeName, int id, int[] keypairs) {
      // default to error.
      int error = -90;
      try {
         // stream to handle the request
         ByteArrayOutputStream bstream = new ByteArrayOutputStream();
         // data output stream, which will wrap the above object.
         DataOutputStream dstream = new DataOutputStream(bstream);
         // processing the pairs.
         for(int i = 0; i < keypairs.length; i+=2) {
            // writing the key (i) and the value (i+1)
            loader.writeRegister(keypairs[i+1], keypairs[i], dstream);
         }
         // terminating the command
         dstream.writeInt(0);
         // flushing the stream
         dstream.flush(); bstream.flush();
         error = saveRecord(storeName, id, bstream.toByteArray());
         // closing the streams
         dstream.close();
         bstream.close();
      } catch (Exception e) {
         log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2005): saveRMSScript exception: "+e);
      }
      return error;
   }

   /** loads a script from the RMS and lets the loader process its commands.
    *  @return the loader's result, -92 if the store can't be found, -90 if an exception has been thrown.
    */
   protected final int loadRecord(String storeName, int id) {
      // used for R/R
      RecordStore rms = null;
      // record loaded, 
      byte[] record = null;
      // return code (0 = default value, -90 when an exception has occured
      int created = 0;
      try {
         // Opened without creating, so a missing store gives -92. If fewer records exist than the
         // id, or the record holds no data, nothing is processed and 0 is returned.
         rms = RecordStore.openRecordStore(storeName, false);
         // if there are enough records, we load it
         if(rms.getNumRecords() >= id) record = rms.getRecord(id);
         // if the record could effectively be loaded
         if(record != null) {
            // set up streams to handle the record
            ByteArrayInputStream bstream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bstream);   
            // reading commands
            created = loader.processCommands(in, 3);
            // close the stream
            in.close(); bstream.close();
         }
      } catch(RecordStoreNotFoundException rsnfe) {
         // record store couldn't get found, return the code
         created = -92;
      } catch (Exception ex) {
         // exception.
         log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1967): Exception while trying load script from RMS: "+ex);
         created = -90;
      } finally {
         try {
            if(rms != null) { rms.closeRecordStore(); }
         } catch (RecordStoreException ex) {
            log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1975): Exception while trying to load RMS: "+ex);
         }
      }
      return created;
   }
   
   
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////
   ////////////////////////// VERY BASIC PILE OF RESOURCES ///////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////////

   // image mode definition
   public static final byte IMAGE_MODE_OBJECT = 1;
   
   /////////////////////////////////////////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////// MEDIA MANAGER //////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   /* differents fields for bmf 
    * 0: Boolean keepCase
    * 1: String fontChars
    * 2: byte[] fontWidths
    * 3: Image or byte[] image data
    * 4: short[] fontOffsets
    * */
   
   /**
    * determines the way the font images will be retained in memory.
    * with IMAGE_MODE_OBJECT the Image is kept, otherwise the raw bytes are kept
    * and an image is created from them every time the font is applied.
    */
   protected byte imageMode = IMAGE_MODE_OBJECT;
   
   private String fontChars;
   private byte[] fontWidths;
   private short[] fontOffsets;
   
   private static int fontFlags = 0;
   
   private static Hashtable fontCache = new Hashtable();
   
   protected final int getFontFlags() { return fontFlags; }
   
   /** loads the bitmap font /bmf/name.bmf into the font cache under the given id */
   protected final void loadBmfFont(Integer id, String name) {
      // Fonts are cached by id. A second call with the same id returns without reading anything,
      // even if the name differs.
      Object[] array = (Object[])fontCache.get(id);
      if(array == null) try {
         array = new Object[5];
         DataInputStream dis = new DataInputStream(fontCache.getClass().getResourceAsStream("/bmf/"+name+".bmf"));
         // reading boolean
         Boolean keepCase = new Boolean(dis.readBoolean());
         // reading character labels
         String fontChars = dis.readUTF();
         int len = fontChars.length();
         // reading the width
         byte[] fontWidths = new byte[len];
         // creating the offsets
         short[] fontOffsets = new short[len];
         // also used to store the current offset
         short curOffset = 0;
         // writing the char width
         for(int i = 0; i < len; ++i) {
            // Offsets are running sums of the widths, giving each glyph's x position in the strip
            // image. Widths {3, 5, 4} give offsets {0, 3, 8}.
            fontWidths[i] = dis.readByte(); 
            fontOffsets[i] = curOffset;
            curOffset += fontWidths[i];
         }
         // reading all the bytes and putting it into an outputstream.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         int read;
         while((read = dis.read()) != -1) bytes.write((byte)read);
         // retrieving the image data
         byte[] newImageData = bytes.toByteArray();
         // clean up: closing the streams
         try { bytes.close(); dis.close(); } catch(IOException e){}
         Image fontImage = null;
         // if enabled, we load the font into an image instead
         if(imageMode == IMAGE_MODE_OBJECT) { 
            try { fontImage = Image.createImage(newImageData, 0, newImageData.length); }
            catch(Exception ex) {
               log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(861): error creating image for bmf: " + name);
            }
            // If image creation failed, null is stored here, and applyFont later falls back to the
            // system font for this id.
            array[3] = fontImage;
         } else array[3] = newImageData;
         // settings infos
         array[0] = keepCase; array[1] = fontChars; array[2] = fontWidths; array[4] = fontOffsets;
         // adding the font to the cache
         fontCache.put(id, array);
      } catch (Exception e) {
         // Nothing is cached on a read error or a missing file, so later use of this id logs and
         // draws with the system font.
         log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(875): can't load bmf: "+name);
      }
   }
   
   private Image createFontImage(Object[] array) {
      Image fontImage = null;
      // imageMode must not change between loadBmfFont and applying the font. array[3] is cast
      // according to the mode at the time of use.
      if(imageMode == IMAGE_MODE_OBJECT) {
         fontImage = (Image)array[3];
      } else {
         byte[] byteData = (byte[])array[3];
         try {
            fontImage = Image.createImage(byteData, 0, byteData.length);
         } catch(Exception e) {
            log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(892): getBMFFontImage: error while trying to convert the font byte data to an Image");
         }
      }
      return fontImage;
   }
   
   // COMMON FONTS OPERATOR
   
   /** packs a font size (bits 24-28), a font style (bits 29-31) and a color into a font id */
   protected final Integer makeFontId(int size, int style, int color) {
      // Layout: size in bits 24-28, style in bits 29-31, color in the low 24 bits. Values are
      // OR-ed, so the color must stay at or below 0xFFFFFF and size and style must fit their bits,
      // or they overlap. Example: size 8, style 1, color 0x00BB00 gives 0x2800BB00.
      return new Integer(size << 24 | style << 29 | color); 
   }
   
   private Font font;
   private Image fontMap;
   private int fontStyle;
   private byte lineHeight;
   protected Integer defaultFontId = makeFontId(0, 0, 0x000000);
   /**
    * Field initialisers run in textual order, so this call runs while graphics is still null. Only
    * the Font object, systemFont and lineHeight get set here; the Graphics font and color are set
    * later by drawString.
    */
   protected int defaultFontHeight = selectFont(defaultFontId, FLAG_SYSTEM_FONT);
   // initialised after defaultFontHeight: the first applyFont() call after construction is never skipped
   private Integer fontId = null;

   /**
    * systemFont and keepCase have no initialisers on purpose. The applyFont call made by the
    * defaultFontHeight initialiser has already written them, and an initialiser here would run
    * afterwards and overwrite those values.
    */
   private boolean systemFont;
   private boolean keepCase;
   
   protected final void applyFont(Integer id, int flags) {
      // if the flags or id hasn't changed to the previous ones
      if(fontId == id && flags == fontStyle) return;
      // Starts out assuming the system font. It switches to the bitmap only when the cached image
      // exists, so a missing or failed bitmap font falls back to the system font.
      systemFont = true;
      // the global font flags may force system fonts
      if ((getFontFlags() & FLAG_SYSTEM_FONT) == FLAG_SYSTEM_FONT)
         flags |= FLAG_SYSTEM_FONT;
      // if a bitmap font is requested
      if((flags & FLAG_SYSTEM_FONT) != FLAG_SYSTEM_FONT) {
         Object[] array = (Object[])fontCache.get(id);
         if(array == null) {
            log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(975): "+describeError("setFontVariables: ", 
                  "invalid font: "+id+". Did you load it ? Will display with system calls instead."));
            // falling back to the system font
            flags = FLAG_SYSTEM_FONT;
         } else {
            // initialising arrays
            keepCase = ((Boolean)array[0]).booleanValue();
            fontChars = (String)array[1];
            fontWidths = (byte[])array[2];
            fontOffsets = (short[])array[4];
            fontMap = createFontImage(array);
            if(fontMap != null) systemFont = false;
         }
      }
      // if the bitmap couldn't be used, we use the system font
      if(systemFont) {
         int intId = id.intValue(); 
         // Decodes style and size back out of the id. Graphics.setColor ignores the high byte, so
         // passing the whole id sets only the 24-bit color. Example: 0x2800BB00 gives style 1,
         // size 8 and color 0x00BB00.
         font = Font.getFont(Font.FACE_SYSTEM, (intId & 0xE0000000) >>> 29, (intId & 0x1F000000) >> 24);
         // Outside render only the Font object changes; drawString sets font and color again
         // before drawing.
         if(graphics != null) { 
            graphics.setFont(font);
            graphics.setColor(intId);
         }
      }
      // setting the line height (for drawString usage of course)
      lineHeight = (byte)getFontHeight();
      // enabling the flags
      this.fontId = id; this.fontStyle = flags;
   }
   
   protected final int selectFont(Integer id, int flags) {
      applyFont(id, flags);
      return getFontHeight();
   }
   
   private int getFontHeight() {
      // The bitmap line height is the strip image's height.
      if(systemFont) return font.getHeight();
      else return fontMap.getHeight();
   }
   ///////////////////////////////////////////////////////////////////////////////////////////////////
   ////////////////////////// TEXTUAL BOX AND WRITING ////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////////
   protected static final int NO_CLIP = 1 << 0;
   /** text flag: use the system font instead of a bitmap font. */
   private static final int FLAG_SYSTEM_FONT = 1 << 0;
   /** text flag: draw the already split spare lines instead of splitting the text. */
   private static final int FLAG_DONT_SPLIT_LINES = 1 << 1;
   /** text flag: start drawing at the line given by markIndex. */
   private static final int FLAG_START_AT_MARK = 1 << 2;
   /** text flag: keep the current font instead of applying the default one. */
   private static final int FLAG_DONT_APPLY_FONT = 1 << 3;
   /** text flag: stop splitting as soon as the container height is filled. */
   private static final int FLAG_BREAK_LINE = 1 << 4;
   protected final void setOrigin(int x, int y) {
      originX = (short)x;
      originY = (short)y;
   }
   // sets the container and clips the graphics to it
   protected final void setContainerSize(int x, int y, int nClipWidth, int nClipHeight) {
      setContainer(x, y, nClipWidth, nClipHeight, 0x0);
   }
   /**
    * Container coordinates are relative to the origin. Unless NO_CLIP is set, this must run inside
    * render, because it clips the Graphics at the container's screen position.
    */
   protected final void setContainer(int x, int y, int nClipWidth, int nClipHeight, int flags) {
      clipX = (short) x; clipY = (short) y; clipWidth = (short) nClipWidth; clipHeight = (short) nClipHeight;
      // Right and bottom edges are cached for the text splitting code.
      clipRight = (short) (clipX + clipWidth); clipBottom = (short) (clipY + clipHeight);
      if((flags & NO_CLIP) == 0) {
         if(graphics == null) throw new IllegalStateException(describeError("setContainer", 
               "calls outside render are not allowed. Specify NO_CLIP option to call outside."));
         else graphics.setClip(clipX + originX, clipY + originY, clipWidth, clipHeight);
      }
   }
   ////////////////////////////////////////////////////
   /////////////// drawString features, yay ///////////
   ////////////////////////////////////////////////////
   protected short originX = 0;
   protected short originY = 0;
   protected short clipX = 0;
   protected short clipY = 0;
   /** x + width of the container. */
   protected short clipRight = 0;
   /** y + height of the container. */
   protected short clipBottom = 0;
   protected short clipWidth = screenWidth;
   protected short clipHeight = screenHeight;
   /** the font used for text outside of tags. */
   private Integer defaultFont = makeFontId(0, 1, 0x00BB00);
   private Hashtable tags = new Hashtable();
   /** index of the first line drawn when FLAG_START_AT_MARK is set */
   protected short markIndex = 0;
   /** adds extra line spacing */
   private byte extraLineSpacing = 0;
   /** sets the font used for text outside of tags. */
   protected final void setDefaultFont(Integer defFont) { this.defaultFont = defFont; 
   }
   /**
    * stores a tag into the tags table, used when splitting and drawing strings.
    * @param tag the tag label.
    * @param tagValue the font id applied by the tag.
    */
   protected final void registerTag(String tag, Integer tagValue) {
      tags.put(tag, tagValue);
   }
   protected final void setLineSpacing(byte extra) {
      extraLineSpacing = extra;
   }

   /** static flags common to all instances of the GameView used by drawText() */
   protected static int defaultDrawFlags = 0;
   /** easy access to painting a string, with the default flags. */
   protected final int drawText(String text) {
      return drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT, defaultDrawFlags);
   }
   protected final int drawStringAt(String text, int anchor, int flags) {
      return drawString(text, 0, 0, anchor, flags);
   }
   /** spare lines, drawn when FLAG_DONT_SPLIT_LINES is set, and their meta data. */
   protected Vector spareLines = new Vector();
   protected Vector spareLineMeta = new Vector();
   /** lines produced by splitLines() and their meta data. */
   protected Vector lines = new Vector();
   protected Vector lineMeta = new Vector();
   private StringBuffer lineBuffer = new StringBuffer();
   protected final int drawString(String text, int x, int y, int anchor, int flags) {
      if(graphics == null) 
         throw new IllegalStateException(describeError("drawString", 
               "calls outside the render method are not allowed")); 
      // number of lines that didn't fit in the clip
      int lastLines = 0;
      // trying to draw only for non-nulls of course  x_x
      if (text != null && text.length() > 0) {
         // setting vars if the flag is for replacement, else use the already-set vars in the class
         if((flags & FLAG_DONT_APPLY_FONT) == 0) {
            applyFont(defaultFont, flags);
         }
         // already replace the text string.
         if (!systemFont && !keepCase) text = text.toUpperCase();
         Vector chosenLines, chosenLineMeta;
         if ((flags & FLAG_DONT_SPLIT_LINES) != FLAG_DONT_SPLIT_LINES) {
            // splitting the text into lines; measuring applies the tags' fonts, so the font the text
            // starts in is applied again for the first line
            Integer startFont = fontId; int startStyle = fontStyle;
            splitLines(text, x, y, anchor, flags | FLAG_DONT_APPLY_FONT);
            applyFont(startFont, startStyle);
            chosenLines = lines; chosenLineMeta = lineMeta;
         } else { 
            chosenLines = spareLines; chosenLineMeta = spareLineMeta;
         }
         int size = chosenLines.size();            
         // if there's no lines at all, we exit immediately the method.
         if(size > 0) {
            // first line to draw
            int sclip;
            if((flags & FLAG_START_AT_MARK) == FLAG_START_AT_MARK) {
               sclip = markIndex;
            } else {
               sclip = 0;
            }

            // used to keep the index of the entire string's shadow
            byte shadowX = 0, shadowY = 0;
            int strX = x + originX, strY = y + originY;
            if(systemFont) {
               graphics.setFont(font);
               graphics.setColor(fontId.intValue());
            }
            int saveClipX = graphics.getClipX(), saveClipY = graphics.getClipY(), 
            saveClipWidth = graphics.getClipWidth(), saveClipHeight = graphics.getClipHeight();
            
            int sClipEndScreen = saveClipY + saveClipHeight;
            // calculating the height the text is shifted by
            int missingHeight = 0; 
            // Bottom and center anchors shift the text up by its total height, capped at the
            // available height. With a bottom anchor the space runs from the container top to y.
            // With a center anchor it is twice the distance from y to the container bottom.
            if ((anchor & Graphics.TOP) == 0) {
               int availableHeight;
               if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                  // strY already includes the origin, so subtracting originY here gives container
                  // coordinates: y - clipY.
                  availableHeight = strY - clipY - originY;
               } else {
                  availableHeight = clipBottom - strY + originY;
                  availableHeight = availableHeight + availableHeight;
               }
               if(sclip <= 0) {
                  // summing the line heights, up to the available height
                  for(int i=0;i<chosenLineMeta.size();++i) {
                     long meta = ((Long)chosenLineMeta.elementAt(i)).longValue();
                     byte line = (byte)(meta >>> 16);
                     if(missingHeight + line > availableHeight) { 
                        missingHeight = availableHeight; break; 
                     }
                     missingHeight += line;
                  }
               } else {
                  missingHeight = availableHeight;
               }
               // Centering shifts by half the height rounded up: a height of 45 moves the text up
               // by 23.
               if ((anchor & Graphics.VCENTER) != 0) strY -= (missingHeight >>> 1) + (missingHeight & 1);
               else strY -= missingHeight;
            }
            // used to keep track of current line position
            int curY = strY;
            // getting the decorations still open from the previous lines
            if (sclip > 0) {
               // When drawing starts at a mark, earlier lines are scanned backwards for color and
               // shadow tags still open at that point. The scan stops at a closing tag found after
               // a line's counted tags.
               Short oldShadow = null; Integer oldColor = null;
               // a bool to determine if a closing tag was found
               boolean looped = false;
               for (int i = sclip - 1; i >= 0 && !looped && (oldShadow == null || oldColor == null); --i) {
                  long longLineMeta = ((Long) chosenLineMeta.elementAt(i)).longValue();
                  byte decosToLook = (byte)(longLineMeta >>> 24);
                  String line = (String) chosenLines.elementAt(i);
                  int length = line.length()-1;
                  int s;
                  for (s = 0; s < length && decosToLook > 0; s++) {
                     if(line.charAt(s) == '<') {
                        if(line.charAt(s+1) == '<') {
                           s++;
                        } else {
                           decosToLook--;
                           String tag = "";
                           for(++s; s < length && line.charAt(s) != '>'; s++) {
                              tag += line.charAt(s);
                           }
                           Object tagObject = tags.get(tag);
                           if (tagObject != null) {
                              if(tagObject instanceof Integer && oldColor == null) {
                                 oldColor = (Integer)tagObject;
                              } else if (tagObject instanceof Short && oldShadow == null) {
                                 oldShadow = (Short)tagObject;
                              }
                           }
                        }
                     }
                  }
                  // looking for a closing tag after the decorations
                  if(decosToLook <= 0) { 
                     for (; s < length && !looped; s++) {
                        if(line.charAt(s) == '<' && line.charAt(s+1) == '/') {
                           looped = true; 
                           oldShadow = null; oldColor = null;
                        }
                     }
                  }
               }
               // setting the common font color from the last matching tag
               if(oldColor != null) applyFont(oldColor, flags);
               if(oldShadow != null) {            
                  // A Short tag value is a shadow offset: the low byte is x and the high byte is
                  // y. For example, 0x0201 gives x 1 and y 2.
                  short s = oldShadow.shortValue(); shadowX = (byte)(s & 0xff); shadowY = (byte)(s >>> 8);
               }
            }
            
            
            for (int i = sclip; i < size; ++i) {
               int startX = strX;
               // retrieving the dimensions of the line
               long longLineMeta = ((Long) chosenLineMeta.elementAt(i)).longValue();
               byte linedecos = (byte)(longLineMeta >>> 24);
               byte line = (byte)(longLineMeta >>> 16);
               int uLineWidth = (int)(longLineMeta & 0xffff);
               byte lineBaseLine = (byte)(longLineMeta >>> 32);
               // lines from the first one that ends below the clip don't fit; once one starts below
               // it, stop here
               if (curY + line > sClipEndScreen && lastLines == 0) lastLines = size - i;
               if(curY >= sClipEndScreen) break;
               // the baseline for system fonts, the line height for bitmap fonts
               byte actualHeight;
               if(systemFont) { 
                  actualHeight = lineBaseLine;
               } else {
                  actualHeight = line;
               }
               // System font text is drawn anchored on its baseline and bitmap text on its bottom
               // edge. Either way the next line starts at curY + line height.
               int lowest = curY + actualHeight;

               if ((anchor & Graphics.LEFT) == 0) {
                  // adjusting the line horizontal position
                  if ((anchor & Graphics.HCENTER) != 0) {
                     startX -= uLineWidth >>> 1;
                  }
                  else {
                     startX -= uLineWidth;
                  }
               } 
               // fetching current line
               String currentLine = (String)chosenLines.elementAt(i);
               int length = currentLine.length();
               if (systemFont && linedecos == 0) {
                  // scan for a closing tag; its result is not used
                  boolean closingTag = false;
                  if (shadowX != 0 || shadowY != 0 || defaultFont != fontId) {
                     for (int s = 0; s < length - 1 && !closingTag; s++) {
                        if(currentLine.charAt(s) == '<' && currentLine.charAt(s+1) == '/') {
                           closingTag = true;
                        }
                     }
                  }
               }
               String partString = "";
               // where the pending system font part starts
               int partX = startX;
               // managing decorations and writing, cycling through the actual string's length
               for (int j = 0; j < length; ++j) {
                  char c = currentLine.charAt(j);
                  if (c == '<') {
                     String tag = "";
                     boolean earlyLoop = false;
                     for (++j; j < length && (c = currentLine.charAt(j)) != '>'; j++) {
                        // "<<" escapes a literal '<'. The second '<' ends the tag scan, the first
                        // one is then drawn as a character, and the loop increment moves past the
                        // second.
                        if(c == '<') {
                           earlyLoop = true;
                           break;
                        }
                        tag += c;
                     }
                     if (!earlyLoop) {
                        // Empty tags "<>" and unknown tags are dropped without being drawn.
                        if (tag.length() >= 1) {
                           // flushing the pending part before the tag
                           if(systemFont) {
                              // System font runs are drawn before each tag so they keep the font
                              // and shadow that were in effect. The next run starts where this one
                              // ended.
                              graphics.drawString(partString, partX + shadowX, lowest + shadowY, Graphics.BASELINE | Graphics.LEFT);
                              partString = ""; partX = startX;
                           }
                           // checking if the tag is a closing tag
                           if (tag.charAt(0) == '/') {
                              // Any tag starting with '/' resets to the default font and clears
                              // the shadow, whatever its name.
                              applyFont(defaultFont, flags);
                              shadowX = shadowY = 0;
                              continue;
                           }
                           Object tagObject = tags.get(tag);
                           if (tagObject != null) {
                              if (tagObject instanceof Integer) {
                                 applyFont((Integer)tagObject, flags);
                                 continue;
                              }
                              if(tagObject instanceof Short) {
                                 short s = ((Short) tagObject).shortValue(); shadowX = (byte)(s & 0xff); shadowY = (byte)(s >>> 8);
                              }
                           }
                        }
                        continue;
                     }
                  }
                  if(systemFont) {
                     partString += c;
                     startX += font.charWidth(c);
                  } else {
                     int charPosition;
                     if((charPosition = fontChars.indexOf(c)) >= 0) {
                        // Each glyph is drawn by clipping to its cell and drawing the whole strip
                        // shifted left by the glyph's offset. The clip is restored after every
                        // glyph. Characters missing from fontChars are skipped and do not advance
                        // x.
                        graphics.clipRect(startX + shadowX + 1, lowest + shadowY - actualHeight, fontWidths[charPosition], actualHeight);
                        graphics.drawImage(fontMap, startX + shadowX - fontOffsets[charPosition] + 1,
                              lowest + shadowY, Graphics.BOTTOM | Graphics.LEFT);
                        startX += fontWidths[charPosition];
                        graphics.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
                     }
                  }
               }

               if(systemFont) graphics.drawString(partString, partX + shadowX, lowest + shadowY, Graphics.BASELINE | Graphics.LEFT);
               // updating the next line position
               curY = lowest + (line - actualHeight);
            }
         }
      } else System.out.println(
            "** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1232): drawString: skipping drawing, received a null string"
      );
      // The clip is always reset to the full screen on return, so callers relying on a container
      // clip must set it again.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      return lastLines;
   }

   /**
    * Only the references are exchanged; no lines are copied.
    */
   protected final void swapLineBuffers() {
      Vector tempLine = lines;
      Vector tempMeta = lineMeta;
      lines = spareLines;
      lineMeta = spareLineMeta;
      spareLines = tempLine;
      spareLineMeta = tempMeta;
   }

   protected final int splitLinesAt(String text, int anchor, int flags) { 
      return splitLines(text, 0, 0, anchor, flags);
   }
   protected final int splitLines(String text, int x, int y, int anchor, int flags) {
      // number of lines exceeding the container height
      int lines = 0;
      if ((flags & FLAG_DONT_APPLY_FONT) == 0) {
         applyFont(defaultFont, flags);
      }
      // cleaning the vectors
      this.lines.removeAllElements();
      this.lineMeta.removeAllElements();
      // calculating the clip area max dimensions
      int uClipWidth, uClipHeight;
      // Available width for each anchor: right gives x - clipX, left gives clipRight - x, and
      // center gives twice that. For example, clipRight 176 with a centered x of 88 gives 176.
      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) uClipWidth = x - clipX;
      else {
         uClipWidth = clipRight - x;
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) uClipWidth += uClipWidth;
      }
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) uClipHeight = y - clipY;
      else {
         uClipHeight = clipBottom - y;
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) uClipHeight += uClipHeight;
      }
      // if the text can't be printed, return immediately
      if (uClipWidth <= 0 || uClipHeight <= 0
            || text == null) return lines;
      // A bitmap font without a space glyph measures spaces 0 wide, so trimmed spaces take nothing
      // off the line width.
      int spaceWidth = 0;
      // setting the width of a space by either the font width or the label width     
      int position;
      if(systemFont) {
         spaceWidth = font.charWidth(' ');
      } else {
         if ((position = fontChars.indexOf(' ')) >= 0) 
            spaceWidth = fontWidths[position];
      }
      
      int length = text.length();
      // start of the next word
      int word = 0;
      // number of characters already put into lines
      int state = 0;
      // maximum occupied height of the font write
      int lineEndY = 0;
      
      // The same uppercasing as in drawString, so measured widths match the drawn glyphs.
      if(!systemFont && !keepCase) text = text.toUpperCase();
      
      while (state < length) {
         // clearing the string buffer
         lineBuffer.delete(0, lineBuffer.length());
         // assuming the line is empty and the scale is reinitialised
         int curX = 0;
         byte lineHeight = this.lineHeight;
         byte lineBaseLine = (byte)(systemFont ? font.getBaselinePosition() : this.lineHeight);
         // number of tags found in the line
         byte currentColorIndex = 0;
         // boolean determining if the line is empty or not
         boolean emptyLine = true;

         ////////////////////////////////// BUILDING ALL THE WORDS IN THE LINE //////////////////////////////////
         while (curX <= uClipWidth && word < length) {
            int partWidth = 0;
            int i = word;
            boolean lineBreak = false, wordCut = false;
            while (i < length) {
               char partChar = text.charAt(i);
               // auto-splitting lines
               if (partChar == '\n') {  lineBreak = true; break; }
               // checking if the character can possibly be tags that needs replacement
               if (partChar == '<') {
                  String tag = "";
                  // set when another '<' is met before the tag is closed
                  boolean earlyLoop = false;
                  for (++i; i < length && (partChar = text.charAt(i)) != '>'; i++) {
                     if(partChar == '<') { 
                        earlyLoop = true; currentColorIndex++; break; 
                     }
                     tag += partChar;
                  }
                  if (!earlyLoop) {
                     if (tag.length() < 1) {
                        log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1662): invalid tag syntax found at position "+i+" in string "+text);
                     } else {
                        if (tag.charAt(0) == '/') 
                           applyFont(defaultFont, flags);
                        else {
                           Object tagObject = tags.get(tag);
                           if (tagObject == null) {
                              log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1674): invalid tag supplied: " + tag + " at position " + i + " in string " + text);
                           } else {
                              if (tagObject instanceof Integer)
                              {
                                 Integer tagFont = (Integer) tagObject;
                                 // Only the size/style byte (the top 8 bits) changes glyph widths,
                                 // so a tag that changes only the color is not applied while
                                 // measuring. For example, 0x2800BB00 and 0x28FF0000 share 0x28
                                 // and are skipped.
                                 if ((fontId.intValue() & 0xFF000000) != (tagFont.intValue() & 0xFF000000)) {
                                    applyFont(tagFont, flags);
                                 }
                              }
                              // The tag count goes into the line meta and bounds drawString's
                              // backward scan for open tags.
                              currentColorIndex++;
                           }
                        }
                        // a bigger font raises the line height and baseline
                        if (this.lineHeight > lineHeight) {
                           lineHeight = this.lineHeight;
                           if (systemFont) lineBaseLine = (byte)font.getBaselinePosition();
                        }
                     }
                     i++;
                     continue;
                  }
               }
               int charWidth = 0;
               if(systemFont) {
                  charWidth = font.charWidth(partChar);
               } else {
                  // calculating the simple character width using maps and char position
                  if((position = fontChars.indexOf(partChar)) < 0) {
                     // A character missing from the bitmap font measures 0 wide, which matches
                     // drawString skipping it.
                     log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1710): "+
                           describeError("splitStringIntoLinesByFont", "can't find the character "+partChar+" in the bmf"));
                  } else charWidth = fontWidths[position];
               }
               // if the word is wider than the container, it's cut here
               if (partWidth + charWidth > uClipWidth) { wordCut = true; break; }
               i++;
               partWidth += charWidth;
               // the word ends on a space or when the line is full
               if (curX + partWidth > uClipWidth || partChar == ' ') { break; } 
            }
            // a word that doesn't fit goes to the next line, unless it's the first one
            if (curX + partWidth > uClipWidth && !emptyLine && !lineBreak) break;
            lineBuffer.append(text.substring(word, i));
            curX += partWidth;
            // state counts consumed characters, including the newline. The outer loop ends once
            // all of them are consumed.
            if ((state += i - word + (lineBreak ? 1 : 0)) >= length) break;
            if (curX >= uClipWidth || lineBreak || emptyLine) word = i + (lineBreak ? 1 : 0);
            // if the text has overflowed
            if (curX >= uClipWidth || lineBreak || wordCut) break;
            word = i;
            emptyLine = false; 
         }
         ////////////////////////////////// END OF BUILDING WORDS //////////////////////////////////
         byte uLineHeight = (byte)(lineHeight + extraLineSpacing);
         // trimming the line
         String line = lineBuffer.toString().trim();
         // removing the extra spaces from curX
         curX -= (lineBuffer.length()-line.length())*spaceWidth;
         // meta: width, height << 16, tag count << 24, system font baseline << 32
         this.lineMeta.addElement(new Long(curX + (uLineHeight << 16) + (currentColorIndex << 24)
               + (systemFont ? (long)lineBaseLine << 32 : 0L)
         )); this.lines.addElement(line);
         // counting the lines exceeding the container height
         if((lineEndY += uLineHeight) >= uClipHeight) {
            // With FLAG_BREAK_LINE, splitting stops right after storing the line that reaches the
            // container height. The returned count is then 0.
            if ((flags & FLAG_BREAK_LINE) != 0) return lines;
            // A line ending exactly on the bottom edge is not counted. With height 45 and 15-pixel
            // lines, the fourth line is the first one counted.
            if(lineEndY != uClipHeight) lines++;
         }
      }
      return lines;
   }


   ////////////////////////////////////////////////
   /////////////// END OF TEXTUAL OPERATION ///////
   ////////////////////////////////////////////////

   protected final void drawImage(Image src, int dx, int dy, byte anchor) {
      if (graphics == null) throw new IllegalStateException(describeError("clear", "calls outside the render method are not allowed"));
      graphics.drawImage(src, dx + this.originX, dy + this.originY, anchor);
   }
   /**
    * Clips to the destination rectangle and draws the whole source shifted so that (x_src, y_src)
    * lands at the destination. The caller's clip is then restored.
    */
   protected final void drawImageRegion(Image src, int x_dest, int y_dest, int x_src, int y_src, int width, int height, byte anchor) {
      if (graphics == null) throw new IllegalStateException(describeError("clear", "calls outside the render method are not allowed"));
      // get former clip values from the current graphic context
      int sClipX = graphics.getClipX(), sClipY = graphics.getClipY(), sClipWidth = graphics.getClipWidth(), sClipHeight = graphics.getClipHeight();
      // clipping to the destination region
      graphics.clipRect(x_dest + originX, y_dest + originY, width, height);
      // drawing the image with the coordinates shifted
      graphics.drawImage(src, x_dest + originX - x_src, y_dest + originY - y_src, anchor);
      // restoring values
      graphics.setClip(sClipX, sClipY, sClipWidth, sClipHeight);
   }


   /** use this to fill the container with a single color */
   protected final void fillRect(int color) {
      if (graphics == null) throw new IllegalStateException(describeError("clear", "calls outside the render method are not allowed"));
      graphics.setColor(color);
      // Fills the current container at its screen position, including the origin.
      graphics.fillRect(this.clipX + this.originX, this.clipY + this.originY, this.clipWidth, this.clipHeight);
   }

   ////////////////////////////////////////////////////
   /////// IMAGE STUFF
   ////////////////////////////////////////////////////   
   /** pool of the images currently loaded, by name */
   protected Hashtable imagePool = new Hashtable();
   /** the last image loaded or looked up */
   protected Image currentImage;
   /**
    * loads the image /img/name.png and puts it into the pool.
    * @param name the image name, without the .png extension.
    */
   protected final void loadImage(String name) {
      // Cleared first, so currentImage is null when loading fails.
      currentImage = null;
      try { 
         // creating the image
         currentImage = Image.createImage("/img/"+name+".png"); 
         // adding it to the common images pool.
         imagePool.put(name, currentImage);
      } catch (IOException e) { 
         // signalizing that the image couldn't be loaded
         System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2273): error while loading image: "+name+". It won't be present in the pool. Exception: "+e);
      }
   }
   /**
    * splits the image into tiles of imageWidth x imageHeight, stored as name#index
    * @param name the name and id of the image to be sliced without the .png attached
    */
   protected final void splitImage(String name, Image source, int imageWidth, int imageHeight) {
      if((source.getWidth() % imageWidth) != 0 || (source.getHeight() % imageHeight) != 0) {
         log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2303): the clipping size of the image: "+name+" is not an integer multiple of its size. The subdivision may fail.");
      }
      System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2305): unloading image "+name+", it's about to be splitted into multiple ones.");
      // The whole image leaves the pool; asking for it by name later loads it again.
      imagePool.remove(name);
      // Integer division drops any leftover strip. For example, a 100-pixel width with 32-pixel
      // tiles gives 3 columns and leaves 4 pixels unused.
      int columns = source.getWidth() / imageWidth, rows = source.getHeight() / imageHeight;
      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < columns; ++x) {
            // A mutable image starts filled white, so transparent pixels of the source become
            // white in the tiles.
            Image src = Image.createImage(imageWidth, imageHeight);
            src.getGraphics().drawImage(source, -x * imageWidth,
                                                -y * imageHeight,
                                                Graphics.TOP | Graphics.LEFT);
            // Tiles are numbered row by row. With 3 columns, tile x 1, y 2 becomes name#7.
            imagePool.put(name+"#"+(x+y*columns), src);
         }
      }
   }
   /**
    * retrieves an image from the image pool, loading it if needed.
    * names like "name#index" are tiles of the image "name".
    * @param name the name of the image.
    * @return the Image found if any, else return null and print to the console that an image couldn't be found.
    */
   protected final Image getImage(String name) {
      currentImage = (Image)imagePool.get(name);
      if (currentImage == null) {
         log("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2337): image "+name+" not found in the pool. Trying to load it...");
         int index;
         // A '#' after the first character marks a tile. The base image is loaded, then split with
         // the width and height stored at 2i and 2i+1 of sliceSizes, where i is the base name's
         // index in sliceNames.
         if((index = name.lastIndexOf('#')) > 0) {
            String oldName = name.substring(0, index);
            Image source = getImage(oldName);
            // only a split gives the tile, not the base image just loaded
            currentImage = null;
            if(source != null) {
               for(index = 0; index < sliceNames.length && !sliceNames[index].equals(oldName); ++index);
               if(index < sliceNames.length) {
                  splitImage(oldName, source, sliceSizes[index << 1], sliceSizes[(index << 1) + 1]);
                  currentImage = (Image)imagePool.get(name);
               }
            }
         } else { loadImage(name); }
         if(currentImage != null) log("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2361): successfully loaded image "+name);
      }
      if (currentImage == null) log("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(2365): unable to load image "+name+". Returning null.");
      return currentImage;
   }
   
   private String[] sliceNames = new String[0];
   private short[] sliceSizes;
   
   
   private static boolean soundEnabled = true;
   protected static Hashtable soundCache = new Hashtable();

   protected final Object loadMidi(String name) {
      Object tone = null;
      // A failed load caches nothing and returns null, so the next call tries again.
      if ((tone = soundCache.get(name)) == null) {
         try {
            InputStream stream = soundCache.getClass().getResourceAsStream("/snd/"+name+".mid");
            tone = Manager.createPlayer(stream, "audio/midi");
            ((Player)tone).setLoopCount(1);
            soundCache.put(name, tone);
         } catch (Exception ex) {
            // the sound stays unavailable
         }
      }
      return tone;
   }
   private static Player currentPlayer;
   private static String currentSound = "";
   
   public final void playMusic(String name) {
      playMusicLooped(name, 1);
   }
   public final void playMusicLooped(String nextSound, final int timesToPlay) {
      if(GameView.soundEnabled) {
         // first, we try to stop the music. Might raise a nullpointerexception, so there's a try around this
         try {
            // The same sound is not stopped; it is rewound to 0 below and restarted.
            if (currentPlayer != null && !nextSound.equals(currentSound)) {
               currentPlayer.stop();
            }
         } catch (Exception ex) {
         }

         if ((currentPlayer = (Player) soundCache.get(nextSound)) == null) currentPlayer = (Player) loadMidi(nextSound);
         if (currentPlayer != null) {
            currentSound = nextSound;
            // Each step is tried on its own so one failure doesn't skip the rest. Mobile Media
            // rejects setLoopCount on a started player, so replaying the sound that is already
            // playing keeps its old loop count.
            try { currentPlayer.setLoopCount(timesToPlay); } catch (Exception ex) { }
            try { currentPlayer.setMediaTime(0); } catch (Exception ex) { }
            try { currentPlayer.start(); } catch (Exception ex) { }
         } else {
            // After a failed load no sound is current, so the next request for any sound does not
            // match and skip stopping.
            currentSound = "";
         }
      }
   }

   /**
    * Stops every cached player, but currentSound is kept, so the same name played next is rewound
    * rather than stopped first.
    */
   public final void stopAllSounds() {
      Enumeration enu = soundCache.elements();
      while (enu.hasMoreElements()) {
         Player music = (Player) enu.nextElement();
         try {
            music.stop();
         } catch (Exception e) {
         }
      }
   }
   
   //////////////// KEY STATES HANDLING!  /////////////////
   public static final int lowestBitIndex(int i) {
      // Index of the lowest set bit, or 32 for 0. For example, 12 gives 2.
      int n = 0;
      for(; n < 32 && (((i >>> n) & 0x1) == 0); n++);
      return n;
   }
   /**
    * Index 29 plus one, giving slots for bits 0-29.
    */
   public static final int keyStateSize = lowestBitIndex(1 << 29) + 1;
   public byte[] keyPressCounts = new byte[keyStateSize];
   public byte[] keyHeldCounts = new byte[keyStateSize];
   protected final int getKeyPressCount(int keyCode) {
      // The key code must have a set bit among bits 0-29. Only its lowest bit selects the slot,
      // and 0 or higher bits index past the 30 slots.
      if (inTick) return keyPressCounts[GameView.lowestBitIndex(keyCode)];
      else throw new IllegalStateException(describeError("numberOfKeyPress", "call outside the tick method"));
   }
}
