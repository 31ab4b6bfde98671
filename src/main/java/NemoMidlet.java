/*
 * Starts the MIDlet on the first startApp: it builds the AquariumScreen, starts its thread, waits
 * one second, then shows the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class NemoMidlet extends MIDlet
{
	public static MIDlet      midlet;
	public static Display     display;
	public static GameCanvas  gameScreen;

	public void startApp()
	{
		// display stays set afterwards, so later startApp calls do nothing.
		if (display == null) 
		{
			display = Display.getDisplay(this);

			midlet     = this;
			gameScreen = new AquariumScreen();

			gameScreen.startThread();

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}

			display = Display.getDisplay(this);
			display.setCurrent(gameScreen);
		}
	}

	public static MIDlet getMidlet() 
	{
		return midlet;
	}

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
