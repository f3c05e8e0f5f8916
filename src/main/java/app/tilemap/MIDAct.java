/*
 * MIDlet entry point: creates the GameCanvas, shows it and starts its thread in startApp, and ends
 * the application through quit.
 */
package app.tilemap;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDAct extends MIDlet {
    public GameCanvas screen;
    public static MIDAct instance;

    public MIDAct()
    {
        screen = new GameCanvas();
        instance = this;
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Uses the instance saved by the constructor, then clears it.
     */
    protected static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
