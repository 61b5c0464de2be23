/*
 * Canvas that runs the game's main loop on its own thread. Key events become bits in keyState and
 * pendingKeys, with per-bit press and release counts, all guarded by keyLock. Each frame the loop
 * refreshes the scene from the GameThread logic, hands it the timing and keys through updateFrame,
 * asks for a repaint when the scene sets FLAG_DRAWCALL, and then sleeps to keep the frame rate.
 * start and pause toggle running bit 0x1 in state, which the loop waits on, and also switch the
 * connection's polling and the logic's running flag. paint draws the scene under renderLock,
 * directly or through an off-screen image, and elapsedTime leaves out the time spent paused.
 */
package com.sellevan.microedition.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public MIDlet midlet;

    private ServerConnection game;
    private GameThread logic;

    // timing
    private int pausedTime;
    /**
     * Sum of every frame's deltaTime, passed to the scene as its game clock.
     */
    private int gameTime;
    /**
     * 0 while no pause is being timed; pause records the pause start here only if it is 0.
     */
    private long pauseStart;
    private long startTime;
    /**
     * With the default of 5, frameMs is 200.
     */
    private int fps = 5;
    private int frameMs = 1000 / fps;
    private int targetFps = -1; // negative: repaint after every update
    /**
     * Stays -1 until setTargetFps gets a positive value.
     */
    private int minFrameMs = -1;
    /**
     * 1 when the scene asked for drawing while a target rate is set; the throttle in run repaints
     * and clears it.
     */
    private byte renderPending = 0;

    /** Keys currently held */
    private int keyState;

    /** Keys passed to the previous frame update */
    private int lastKeyState;
    /**
     * ORs in every key state since the last frame, so a key pressed and released between two
     * frames still reaches updateFrame.
     */
    private int pendingKeys;
    /**
     * Indexed by bit position; the highest bit set by the key handlers is 0x20000000, index 29, so
     * keyStateSize must be above 29.
     */
    private byte[] pressCounts = new byte[GameView.keyStateSize];
    private byte[] releaseCounts = new byte[GameView.keyStateSize];

    /**
     * Guards replacing the scene in refreshCurrentScene.
     */
    private Object sceneLock = new Object();
    /**
     * Bit 0x1 set means running; run waits while it is clear.
     */
    protected int state = 0;
    /**
     * Result of logic.initialize; a nonzero value makes refreshCurrentScene exit the midlet.
     */
    private int initError = 0;
    protected GameView scene;

    /**
     * The run loop exits once this no longer holds its own thread; destroy clears it.
     */
    private static volatile Thread thread;

    /**
     * Guards keyState, pendingKeys and both count arrays, shared by the event thread and the loop.
     */
    private Object keyLock = new Object();
    /**
     * Serializes start and pause so their state and pause-timing updates don't interleave.
     */
    private Object stateLock = new Object();

    private Image buffer;
    private int lastPaintTime;
    /**
     * Held around updateFrame in run and around paint, so a frame is never drawn while it is being
     * updated.
     */
    private Object renderLock = new Object();


    public final int getFps()
    {
        return fps;
    }

    /**
     * Clamps to 1..60 before taking 1000/fps with integer division, e.g. 0 becomes 1 with 1000 ms
     * frames, and 30 gives 33 ms. Reapplying the target keeps it from exceeding the new rate.
     */
    public final void setFps(int fps)
    {
    	if (fps > 60)
    	{
    		fps = 60;
    	}
    	else if (fps < 1)
        {
            fps = 1;
        }
	frameMs = 1000 / fps;
	this.fps = fps;
	setTargetFps(targetFps);
    }

    public final void setTargetFps(int fps)
    {
        // Capped at fps, e.g. fps 5 and a request of 20 give 5 and minFrameMs 200. A request of 0
        // takes the deferred path in run with whatever minFrameMs held before.
        targetFps = ((fps > this.fps) ? this.fps : fps);
        if (targetFps > 0)
        {
            minFrameMs = 1000 / targetFps;
        }
    }

    private int translateKey(int keyCode)
    {
        int action;

        try
        {
            // MIDP getGameAction throws IllegalArgumentException for invalid key codes; those are
            // treated as no action.
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
            action = 0;
        }
        // the soft keys may be reported as FIRE: drop that action for them
        if (action == GameCanvas.FIRE)
        {
            switch (keyCode)
            {
            case -7:
            case -6:
                // This leaves 0, so the key sets no game-action bit.
                action &= ~GameCanvas.FIRE;
                break;
            default:
                break;
            }
        }
        return action;
    }

    /**
     * One key can set both a game-action bit and its own key bit when the device maps it to an
     * action. Action bits run from 0x1 to 0x100, digits from 0x200 to 0x40000, pound 0x80000, star
     * 0x100000, and raw codes -254 to -5 take 0x200000 to 0x20000000.
     */
    protected final void keyPressed(int keyCode)
    {
        synchronized (keyLock)
        {
        	super.keyPressed(keyCode);

            int action = translateKey(keyCode);
            int previousState = keyState;
            switch (action)
            {
            case GameCanvas.UP:
                keyState |= 0x1;
                break;
            case GameCanvas.LEFT:
                keyState |= 0x4;
                break;
            case GameCanvas.RIGHT:
                keyState |= 0x8;
                break;
            case GameCanvas.DOWN:
                keyState |= 0x2;
                break;
            case GameCanvas.FIRE:
                keyState |= 0x10;
                break;
            case GameCanvas.GAME_A:
                keyState |= 0x20;
                break;
            case GameCanvas.GAME_B:
                keyState |= 0x40;
                break;
            case GameCanvas.GAME_C:
                keyState |= 0x80;
                break;
            case GameCanvas.GAME_D:
                keyState |= 0x100;
                break;
            default:
                break;
            }
            switch (keyCode)
            {
            case KEY_STAR:
                keyState |= 0x100000;
                break;
            case KEY_POUND:
                keyState |= 0x80000;
                break;
            case KEY_NUM0:
                keyState |= 0x200;
                break;
            case KEY_NUM1:
                keyState |= 0x400;
                break;
            case KEY_NUM2:
                keyState |= 0x800;
                break;
            case KEY_NUM3:
                keyState |= 0x1000;
                break;
            case KEY_NUM4:
                keyState |= 0x2000;
                break;
            case KEY_NUM5:
                keyState |= 0x4000;
                break;
            case KEY_NUM6:
                keyState |= 0x8000;
                break;
            case KEY_NUM7:
                keyState |= 0x10000;
                break;
            case KEY_NUM8:
                keyState |= 0x20000;
                break;
            case KEY_NUM9:
                keyState |= 0x40000;
                break;
            }
            switch (keyCode)
            {
            case -7:
                keyState |= 0x10000000;
                break;
            case -6:
                keyState |= 0x8000000;
                break;
            case -5:
                keyState |= 0x20000000;
                break;
            }
            switch (keyCode)
            {
            case -250:
                keyState |= 0x2000000;
                break;
            case -249:
                keyState |= 0x4000000;
                break;
            }
            switch (keyCode)
            {
            case -254:
                keyState |= 0x200000;
                break;
            case -253:
                keyState |= 0x400000;
                break;
            case -252:
                keyState |= 0x800000;
                break;
            case -251:
                keyState |= 0x1000000;
                break;
            }
            // Added after every switch so that this frame sees the key even if it is released
            // before the loop reads it.
            pendingKeys |= keyState;

            // count each newly pressed key
            int newKeys = keyState & ~previousState;
            // Only bits that went from clear to set count; a repeated press of a held key adds
            // nothing. The loop relies on lowestBitIndex returning 32 or more once newKeys is 0.
            int bit = GameView.lowestBitIndex(newKeys);
            while (bit < 32)
            {
                pressCounts[bit]++;
                newKeys &= ~(1 << bit);
                bit = GameView.lowestBitIndex(newKeys);
            }
        }
    }

    /**
     * Clears the same bits keyPressed sets, then counts the bits that went from set to clear, e.g.
     * keyState 0x11 and releasing UP leave 0x10, and releaseCounts[0] is incremented.
     */
    protected final void keyReleased(int keyCode)
    {
        synchronized (keyLock)
        {   
    	super.keyReleased(keyCode);

            int action = translateKey(keyCode);
            int previousState = keyState;
            switch (action)
            {
            case GameCanvas.UP:
                keyState &= 0xFFFFFFFE;
                break;
            case GameCanvas.LEFT:
                keyState &= 0xFFFFFFFB;
                break;
            case GameCanvas.RIGHT:
                keyState &= 0xFFFFFFF7;
                break;
            case GameCanvas.DOWN:
                keyState &= 0xFFFFFFFD;
                break;
            case GameCanvas.FIRE:
                keyState &= 0xFFFFFFEF;
                break;
            case GameCanvas.GAME_A:
                keyState &= 0xFFFFFFDF;
                break;
            case GameCanvas.GAME_B:
                keyState &= 0xFFFFFFBF;
                break;
            case GameCanvas.GAME_C:
                keyState &= 0xFFFFFF7F;
                break;
            case GameCanvas.GAME_D:
                keyState &= 0xFFFFFEFF;
                break;
            default:
                break;
            }
            switch (keyCode)
            {
            case KEY_STAR:
                keyState &= 0xFFEFFFFF;
                break;
            case KEY_POUND:
                keyState &= 0xFFF7FFFF;
                break;
            case KEY_NUM0:
                keyState &= 0xFFFFFDFF;
                break;
            case KEY_NUM1:
                keyState &= 0xFFFFFBFF;
                break;
            case KEY_NUM2:
                keyState &= 0xFFFFF7FF;
                break;
            case KEY_NUM3:
                keyState &= 0xFFFFEFFF;
                break;
            case KEY_NUM4:
                keyState &= 0xFFFFDFFF;
                break;
            case KEY_NUM5:
                keyState &= 0xFFFFBFFF;
                break;
            case KEY_NUM6:
                keyState &= 0xFFFF7FFF;
                break;
            case KEY_NUM7:
                keyState &= 0xFFFEFFFF;
                break;
            case KEY_NUM8:
                keyState &= 0xFFFDFFFF;
                break;
            case KEY_NUM9:
                keyState &= 0xFFFBFFFF;
                break;
            }
            switch (keyCode)
            {
            case -7:
                keyState &= 0xEFFFFFFF;
                break;
            case -6:
                keyState &= 0xF7FFFFFF;
                break;
            case -5:
                keyState &= 0xDFFFFFFF;
                break;
            }
            switch (keyCode)
            {
            case -250:
                keyState &= 0xFDFFFFFF;
                break;
            case -249:
                keyState &= 0xFBFFFFFF;
                break;
            }
            switch (keyCode)
            {
            case -254:
                keyState &= 0xFFDFFFFF;
                break;
            case -253:
                keyState &= 0xFFBFFFFF;
                break;
            case -252:
                keyState &= 0xFF7FFFFF;
                break;
            case -251:
                keyState &= 0xFEFFFFFF;
                break;
            }

            // count each newly released key
            int newKeys = ~keyState & previousState;
            int bit = GameView.lowestBitIndex(newKeys);
            while (bit < 32)
            {
                releaseCounts[bit]++;
                newKeys &= ~(1 << bit);
                bit = GameView.lowestBitIndex(newKeys);
            }
        }
    }

    public GameScreen(MIDlet aMidlet, ServerConnection aGame)
    {
	// Passing false keeps keyPressed and keyReleased events coming to this canvas.
	super(false);
	setFullScreenMode(true);
	midlet = aMidlet;
	game = aGame;
	try
	{
            resetBuffers();
	    // The logic class is looked up by the name "MainGame".
	    logic = (GameThread) Class.forName("MainGame").newInstance();
	    // Registers are sized from the logic's view size, 29 by 47 for MainGame.
	    aGame.resizeRegisters(logic.viewWidth, logic.viewHeight);
	}
	catch (Exception e)
	{
	    System.out
	    .println("@@ C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(357): unable to instanciate the game entry point: Game");
	    aMidlet.exit();
	}
	// The game clock starts at zero from this moment.
	gameTime = 0;
	pausedTime = 0;
	pauseStart = 0;
	startTime = System.currentTimeMillis();
	// The shared screen size is set only on the first construction.
	if (GameView.screenWidth == -1 || GameView.screenHeight == -1)
	{
	    GameView.setScreenSize(getWidth(), getHeight());
	}
	// logic.serverUrl is read only after initialize, so any change initialize makes to it reaches
	// the connection.
	initError = logic.initialize(aMidlet);
	game.setServerUrl(logic.serverUrl);
	// free buffer
	buffer = null;
	lastPaintTime = elapsedTime();

	// The loop starts at once but waits until start sets the running bit.
	thread = new Thread(this);
	thread.setPriority(Thread.MAX_PRIORITY);
	thread.start();

    }

    /**
     * Clearing thread and notifying wakes a run loop blocked in wait, so it sees the change and
     * returns.
     */
    public final void destroy()
    {
	if (logic != null)
	{
	    logic.stopThread();
	}
	thread = null;
	synchronized (this)
	{
	    try
	    {
		notify();
	    }
	    catch (Exception e)
	    {
	    }
	}
    }

    public final void run()
    {
	Thread currentThread = Thread.currentThread();

	int t0 = 0;
	int freshTime = 0;
	// oldTime is the time of the previous frame; the difference from it becomes deltaTime.
	int oldTime = elapsedTime();

	int deltaTime;
	boolean isPaused = false;

	// Idle frame
	lastKeyState = 0;
	keyState = 0;
	pendingKeys = 0;

	int oldFlags = 0;

	while (thread == currentThread)
	{
	    synchronized (this)
	    {
		try
		{
		    // Blocks while paused; start() sets the bit and notifies, destroy() clears thread and
		    // notifies, which ends the thread here.
		    while ((state & 0x1) != 0x1)
		    {
			if (thread != currentThread)
			{
			    return;
			}
			isPaused = true;
			wait();
		    }

		    // May swap in a new scene or exit the midlet before this frame's update.
		    refreshCurrentScene();

		    synchronized (renderLock)
		    {
			t0 = elapsedTime();
			if (isPaused) // avoid a time jump after resuming
			{
			    oldTime = t0;
			    isPaused = false;
			}
			deltaTime = t0 - oldTime;
			gameTime += deltaTime;

			// keys for the game
			int gameKeys;
			synchronized (keyLock)
			{
			    // Held keys plus any keys pressed since the last frame; pendingKeys restarts empty
			    // for the next frame.
			    gameKeys = keyState | pendingKeys;
			    pendingKeys = 0;
			}

			// only update if the scene is accessible
			if (scene != null)
			{
			    // Read before the update so the check below can tell whether bit 0x4 went from
			    // clear to set during this frame.
			    oldFlags = scene.getFlags();
			    synchronized (keyLock) 
			    {
				// The scene gets this frame's counts, and its old arrays are zeroed and reused for
				// the next frame, so no array is allocated per frame.
				byte buffer[] = scene.keyPressCounts;
				byte tmp[] = scene.keyHeldCounts;
				scene.keyPressCounts = pressCounts;
				scene.keyHeldCounts = releaseCounts;
				pressCounts = buffer;
				releaseCounts = tmp;
				for (int bi = 0; bi < tmp.length; bi++)
				{
				    tmp[bi] = 0;
				    buffer[bi] = 0;
				    
				}
			    }
			    // update the screen
			    scene.updateFrame(gameTime, deltaTime, gameKeys, lastKeyState);
			}
			// Passed next frame as the previous key state, so the scene can compare the two.
			lastKeyState = gameKeys;
		    }
		    if (scene != null)
		    {
			int flags = scene.getFlags();
			// On a rising 0x4 bit this wakes the logic thread, whose run calls scene.onShown only
			// while that bit is set.
			if (((flags & 0x4) == 0x4) && ((oldFlags & 0x4) != 0x4))
			{
			    try
			    {
				synchronized (logic)
				{
				    logic.notifyAll();
				}
			    }
			    catch (IllegalMonitorStateException imse)
			    {
			    }
			}

			// FLAG_DRAWCALL asks for drawing and paint clears it; with a target rate the repaint
			// is deferred to the throttle below.
			if ((flags & GameView.FLAG_DRAWCALL) == GameView.FLAG_DRAWCALL)
			{
			    if (targetFps < 0)
			    {
				repaint();
			    }
			    else
			    {
				renderPending = 1;
			    }
			}
		    }
		    oldTime = t0;
		    // this frame's work, and the total time of the game loop
		    int workTime = elapsedTime() - t0;
		    // Covers the previous sleep, held in deltaTime, plus this frame's work.
		    int loopTime = deltaTime + workTime;
		    // freshTime adds up loop times until minFrameMs is reached, e.g. minFrameMs 500 and
		    // 200 ms loops repaint on the third loop, at 600.
		    if (renderPending == 1 && (freshTime += loopTime) >= minFrameMs)
		    {
		        freshTime = 0;
		        renderPending = 0;
		        repaint();
		    }
		    // The sleep fills the frame after this frame's own work, e.g. frameMs 200 and 150 ms of
		    // work give a 49 ms sleep; deltaTime already holds the previous sleep.
		    if (workTime < frameMs - 1)
		    {
				Thread.sleep(frameMs - workTime - 1);
		    }
		    else
		    {
			// When the frame's work ate the whole period, the loop only yields.
			Thread.yield();
		    }
		}
		catch (InterruptedException ie)
		{
		}
		catch (Exception e)
		{
			// Any other error is printed and the loop goes on after 20 ms.
			System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(488): Exception during execution of Screen run: " + e);
			e.printStackTrace();

			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ie)
			{
			}
		}
	    }
	}
    }

    /**
     * Does nothing if already running. A pause from 10000 to 13000 ms adds 3000 to pausedTime, so
     * elapsedTime skips the gap. logic.suspend sets the GameThread running flag and wakes that
     * thread.
     */
    public final void start()
    {
	synchronized (stateLock)
	{
	    if ((state & 0x1) != 0x1)
	    {
		if (pauseStart != 0)
		{
		    pausedTime += (System.currentTimeMillis() - pauseStart);
		    pauseStart = 0;
		}
		synchronized (this)
		{
		    state |= 0x1;// RUNNING
		    try
		    {
			notifyAll();
		    }
		    catch (Exception e)
		    {
		    }
		}
		if (game != null)
		{
		    game.enablePolling();
		}
		if (logic != null)
		{
		    logic.suspend();
		}
	    }
	}
    }

    /**
     * Does nothing if already paused. logic.resume clears the GameThread running flag and stops
     * the scene's sounds, and the cleared bit makes run wait on its next pass.
     */
    public final void pause()
    {
	synchronized (stateLock)
	{
	    if ((state & 0x1) == 0x1)
	    {
		if (game != null)
		{
		    game.disablePolling();
		}
		if (logic != null)
		{
		    logic.resume();
		}
		if (pauseStart == 0)// this test protects the timing from too
      // many calls of pause and start
		{
		    pauseStart = System.currentTimeMillis();
		}
		state &= 0xFFFFFFFE;// PAUSED
	    }
	}
    }

    protected final void showNotify()
    {
	super.showNotify();
	// Showing the canvas restarts the loop, and hiding it in hideNotify pauses it.
	start();
    }

    protected final void hideNotify()
    {
	super.hideNotify();
	pause();
    }

    protected final int elapsedTime()
    {
        // Milliseconds since construction minus paused time; the int cast limits this to about
        // 24.8 days.
        return (int) (System.currentTimeMillis() - pausedTime - startTime);
    }

    /**
     * Called each frame: exits the midlet on an init error or when no scene can be made, and
     * replaces a scene flagged FLAG_DEAD.
     */
    private void refreshCurrentScene()
    {
	if (initError != 0)
	{
	    midlet.exit();
	    return;
	}
	GameView previousScene = scene;

	// really change the scene here
	synchronized (sceneLock)
	{
	    // Also covers the first frame, when no scene exists yet.
	    if (scene == null)
	    {
		// no scene yet: ask the game logic for one
		scene = logic.switchScene();
	    }
	    else
	    {
		int flags = scene.getFlags();
		// Clearing previousScene makes the attach below run even when switchScene returns the same
		// object again.
		if ((flags & GameView.FLAG_DEAD) == GameView.FLAG_DEAD)
		{
		    scene = null;
		    game.setListener(null);
		    previousScene = null;
		    scene = logic.switchScene();
		}
	    }
	}
	if (scene == null)
	{
	    midlet.exit();
	    return;
	}

	// The listener and attach are set only when the scene actually changed.
	if (scene != previousScene)
	{
	    game.setListener(scene);
	    scene.attach(this, game);
	}
    }

    public final void paint(Graphics g)
    {
	try
	{
	    // The same lock as the update in run, so the scene's state can't change while it is drawn.
	    synchronized (renderLock)
	    {
	    	// only paint if a scene exists
	    	if (scene != null)
	    	{
				// null screens must not be drawn
				if ((scene.getFlags() & GameView.FLAG_DRAWCALL) == GameView.FLAG_DRAWCALL)
				{
				    Graphics scr = g;
				    int flags = scene.getFlags();
				    if ((flags & GameView.FLAG_BUFFER_INTERNALLY) == GameView.FLAG_BUFFER_INTERNALLY)
				    {
						// Created at screen size on the first buffered draw; dropped and collected
						// once the scene turns FLAG_BUFFER_INTERNALLY off.
						if (buffer == null)
						{
						    buffer = Image.createImage(GameView.screenWidth, GameView.screenHeight);
						}
						scr = buffer.getGraphics();
				    }
				    else
				    {
						if (buffer != null)
						{
						    buffer = null;
						    System.gc();
						}
				    }
				    // mark drawn
				    scene.setFlags(scene.getFlags() &~ GameView.FLAG_DRAWCALL);
				    // The scene draws onto the buffer when it asks for internal buffering, and
				    // otherwise straight onto the screen.
				    scene.drawDebugOverlay(scr);
				    if ((flags & GameView.FLAG_BUFFER_INTERNALLY) == GameView.FLAG_BUFFER_INTERNALLY)
				    {
						g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				    }
				    int t1 = elapsedTime();
				    // The scene learns how long passed between its last two paints.
				    scene.setFrameInterval(t1 - lastPaintTime);
				    lastPaintTime = t1;
				}
	    	}
	    }
	}
	catch (Exception e)
	{
		System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(635): Exception during execution of Screen paint: " + e);
		e.printStackTrace();
	}
    }
    
    public final void resetBuffers() 
    {
	keyState = 0;
	lastKeyState = 0;
	pendingKeys = 0;
	for (int idx = 0; idx < pressCounts.length; idx++) 
	{
	    // Both arrays have keyStateSize entries, so one index clears both.
	    releaseCounts[idx] = pressCounts[idx] = 0;
	}
    }
}
