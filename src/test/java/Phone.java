/*
 * Runs the emulator's headless main on a thread of its own and polls the bridge for the current
 * MIDlet, keeping it in a static field so later calls get the same instance; synchronized stops
 * two test threads from booting twice.
 */
import org.microemu.MIDletBridge;

// Boots GameMIDlet once a test JVM in MicroEmulator's headless phone.
public class Phone
{
    public static GameMIDlet midlet = null;

    public static synchronized GameMIDlet boot(final String... extraArgs) throws InterruptedException
    {
        if (midlet == null)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    String[] args =
                    {
                        "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "GameMIDlet"
                    };
                    // Extra arguments go before the fixed options and the MIDlet class name, and
                    // they only take effect on the first boot, since later calls return the kept
                    // midlet.
                    String[] all = new String[extraArgs.length + args.length];
                    System.arraycopy(extraArgs, 0, all, 0, extraArgs.length);
                    System.arraycopy(args, 0, all, extraArgs.length, args.length);
                    org.microemu.app.Headless.main(all);
                }
            }).start();

            // Polls up to 300 times at 100 ms, about 30 seconds; the MIDlet only counts as booted
            // once messageHandler is set, and on timeout null is returned, so the next call boots
            // again.
            for (int i = 0; i < 300 && midlet == null; i++)
            {
                Object current = MIDletBridge.getCurrentMIDlet();
                if (current instanceof GameMIDlet && ((GameMIDlet) current).messageHandler != null)
                {
                    midlet = (GameMIDlet) current;
                }
                else
                {
                    Thread.sleep(100);
                }
            }
        }
        return midlet;
    }
}
