/*
 * Entry point: the constructor builds the ServerConnection from the version and release
 * properties, and startApp creates or reuses the GameScreen, shows it and starts its loop.
 * pauseApp pauses the screen, and destroyApp stops the connection and destroys the screen. exit
 * runs destroyApp(false) and then tells the platform the midlet is finished.
 */
package com.sellevan.microedition.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/** Game entry point */
public final class MIDlet extends javax.microedition.midlet.MIDlet
{
	private GameScreen screen = null;
	private ServerConnection game = null;

	public MIDlet()
	{
		// Either property may be null when the descriptor lacks it.
		String version = getAppProperty("MIDlet-Version");
		String release = getAppProperty("Release");
		game = new ServerConnection(version, release);
    }

	protected final void startApp() throws MIDletStateChangeException
	{
		try
		{
			Displayable current = Display.getDisplay(this).getCurrent();
			// On a restart after pauseApp the existing screen is kept, and so is its loop thread.
			if (screen == null)
			{
				if (current != null && current instanceof GameScreen)
				{
					screen = (GameScreen) current;
				}
				else
				{
					screen = new GameScreen(this, game);
				}
			}
			// Setting the shown screen again would queue its hide notify after its show notify.
			if (current != screen)
			{
				Display.getDisplay(this).setCurrent(screen);
			}
			// showNotify also calls start, but start does nothing while the running bit is already
			// set.
			screen.start();
		}
		catch (Exception e)
		{
			System.out.println("@@ C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\MIDlet.java(52): unable to start the game: " + e);
			e.printStackTrace();
			exit();
		}
	}

	protected final void pauseApp()
	{
	    screen.pause();
	}

	/** life cycle: application stop  */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (game != null)
		{
			game.stop();
		}
		if (screen != null)
		{
			screen.destroy();
		}
	}

	/** Game end call */
	public final void exit()
	{
		try
		{
			// Any MIDletStateChangeException is only printed, so notifyDestroyed is still reached.
			destroyApp(false);
		}
		catch (MIDletStateChangeException e)
		{
			System.out.println("-- C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\sellevan\\microedition\\game\\MIDlet.java(74): destroyApp has sent MIDletStateChangeException");
		}
		notifyDestroyed();
	}
}
