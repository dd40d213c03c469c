/*
 * Boots the shared phone, waits up to five seconds (50 tries at 100 ms) for the engine to become
 * the shown screen, checks its thread and helpers, then destroys the app.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameMIDletTest
{
    @Test
    public void startShowsRunningEngineAndDestroyStopsLoader() throws Exception
    {
        GameMIDlet midlet = Phone.boot();
        assertNotNull("GameMIDlet did not start", midlet);
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 50 && display.getCurrent() == null; i++)
        {
            Thread.sleep(100);
        }
        assertSame(midlet.engine, display.getCurrent());
        assertTrue(midlet.engine.engineThread.isAlive());
        assertNotNull(midlet.resourceLoader);
        assertNotNull(midlet.messageHandler);

        // An unstarted thread gives destroyApp a loader thread to clear, so the null check below
        // proves destroyApp cleared it.
        midlet.resourceLoader.loaderThread = new Thread();
        midlet.destroyApp(true);
        assertTrue(midlet.resourceLoader.ready);
        assertNull(midlet.resourceLoader.loaderThread);
    }
}
