/*
 * Once start is called, a thread of its own asks for a repaint about every 50 milliseconds, and
 * each paint fills the whole canvas black; the two public flags are settings that tests switch on
 * the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameEngine extends Canvas implements Runnable
{
    public Thread engineThread = null;

    public boolean soundEnabled = true;

    public boolean vibrationEnabled = true;

    public GameEngine(GameMIDlet midlet)
    {
    }

    public void start()
    {
        engineThread = new Thread(this);
        engineThread.start();
    }

    public void run()
    {
        // The loop ends only when another thread sets engineThread to null; an interrupt during
        // the sleep is swallowed and the loop carries on.
        while (engineThread != null)
        {
            repaint();

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
