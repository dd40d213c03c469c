/*
 * Application entry point. On the first start it gets the Display, creates, shows and starts the
 * GameEngine, then creates the resource loader and message handler. The started flag makes later
 * startApp calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public GameEngine engine = null;

    public ResourceLoader resourceLoader = null;

    public MmsHandler messageHandler = null;

    public Display display = null;

    public boolean started = false;

    public void startApp()
    {
        if (!started)
        {
            started = true;
            display = Display.getDisplay(this);
            engine = new GameEngine(this);
            showScreen(engine);
            engine.start();
            resourceLoader = new ResourceLoader(this);
            messageHandler = new MmsHandler(this);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Marks the loader ready and drops its thread reference before telling the platform the
        // MIDlet is done.
        resourceLoader.ready = true;
        resourceLoader.loaderThread = null;
        notifyDestroyed();
    }

    public void showScreen(Displayable next)
    {
        display.setCurrent(next);
    }

    public void vibrate(int duration)
    {
        // Vibrates only while the engine's vibration setting is on.
        if (engine.vibrationEnabled)
            display.vibrate(duration);
    }
}
