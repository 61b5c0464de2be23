package com.sellevan.microedition.game;

/**
 * Runs the logic thread: while bit 0x1 of flags is set and the scene has flag 0x4, it calls
 * scene.onShown once per frameDelay ms.
 */
public abstract class GameThread implements Runnable
{
	public String serverUrl = null;
	public int viewWidth = 0;
	public int viewHeight = 0;

	protected int flags = 0;
	protected GameView scene = null;


	protected abstract GameView createScene();

    public final void updateScene()
    {
	GameView current = scene;
	if (current != null)
	{
	    current.stopAllSounds();
	}
    }

	public int initialize(MIDlet midlet)
    {
	return 0;
    }

	/** Switch to the next screen. Called by the Screen thread run method */
    public final GameView switchScene()
    {
	// Wakes run(), which waits while no scene exists.
	synchronized (this)
	{
	    scene = createScene();
	    if (scene != null)
	    {
		try
		{
		    notifyAll();
		}
		catch (IllegalMonitorStateException imse)
		{
		}
	    }
	}
	return scene;
    }

	/** Game thread launcher */
    public GameThread()
    {
	// The thread starts before any subclass constructor body runs; run() sees no scene yet and
	// waits. thread is static, so a newer instance makes the older loop end.
	thread = new Thread(this);
	thread.start();
    }

	/** Game thread death call */
    public final void stopThread()
    {
	// Clearing thread ends the run loop; notify wakes it if it is waiting.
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

    /** Sets the running flag, wakes the thread and notifies the current scene */
    public void suspend()
    {
        // Acts only on a change, so repeated calls do not pause the scene twice.
        if ((flags & 0x1) != 0x1) // RUNNING
        {
                synchronized (this)
        	{
                flags |= 0x1;
                try
        		{
        	            notifyAll();
        		}
        		catch (Exception e)
        		{
        		}
        		if (scene != null)
        		{
        		    scene.suspend();
        		}
                }
        }
    }
    
    /** Notifies the current scene, then clears the running flag */
    public void resume()
    {
        if ((flags & 0x1) == 0x1) // RUNNING
        {
                synchronized (this)
                {
                if (scene != null)
                {
                    scene.resume();
                }
                // With the bit cleared, under the lock run() reads it with, run() waits on its
                // next pass.
                flags &= ~0x1;
               }
                updateScene();
        }
    }

    public final void run()
    {
	Thread currentThread = Thread.currentThread();
	while (thread == currentThread)
	{
	    synchronized (this)
	    {
		    try
		    {
	            // wait() has no timeout; it relies on notifications from switchScene, suspend,
	            // stopThread or GameScreen when the scene gains flag 0x4.
	            if ((scene == null) || (((flags & 0x1) != 0x1))
		            || ((scene.getFlags() & 0x4) != 0x4))
		        {
			        wait();
		        }
		        else
		        {
	                    long t0 = System.currentTimeMillis();
	
	                    if (scene != null)
	                    {
	                    	scene.onShown();
	                    }
	
	                    // e.g. onShown taking 12 ms with frameDelay 50 leaves a 38 ms pause; wait
	                    // releases the lock meanwhile, so switchScene, suspend, resume and
	                    // stopThread don't block behind it.
	                    int sceneTime = (int) (System.currentTimeMillis() - t0);
	
	                    if (sceneTime < frameDelay)
	                    {
	                        wait(frameDelay - sceneTime);
	                    }
	                    else
	                    {
	                        Thread.yield();
	                    }
		        }
		    }
		    catch (Exception e)
		    {
	                System.out.println("** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\Game.java(178): Exception during execution of Game run: " + e);
	                e.printStackTrace();
	                try
	                {
	                	// The short pause keeps a repeating exception from spinning the loop.
	                	Thread.sleep(20);
	                }
	                catch (InterruptedException ie)
	                {
	                }
	        }
	    }
	}
    }

	/** Thread of the game */
	private static volatile Thread thread;

    /** Scene thread refresh period */
    private int frameDelay = 50;
}
