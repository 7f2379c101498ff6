import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    public static cMIDlet instance;
    public static GameCanvasMain gameCanvas;

    public cMIDlet()
    {
        instance = this;
        gameCanvas = new GameCanvasMain();
    }

    public final void startApp()
    {
        // This runs on every start, including resume after pauseApp. resumeDisplay makes the
        // canvas current: a second setCurrent of the same canvas makes the host hide it again.
        gameCanvas.resumeDisplay();
    }

    public final void pauseApp()
    {
        // Pausing clears the screen and hides the canvas; startApp restores both.
        Display.getDisplay(instance).setCurrent(null);
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
