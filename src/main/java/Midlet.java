import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes one GameCanvas and runs its loop in a thread; the canvas
 * pauses itself in hideNotify, and its loop saves the settings and calls notifyDestroyed when it
 * ends.
 */
public final class Midlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
