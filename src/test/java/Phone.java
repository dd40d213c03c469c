import org.microemu.MIDletBridge;

// Boots GameMIDlet once a test JVM in MicroEmulator's headless phone.
public class Phone
{
    public static GameMIDlet midlet = null;

    public static synchronized GameMIDlet boot() throws InterruptedException
    {
        if (midlet == null)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    org.microemu.app.Headless.main(new String[]
                    {
                        "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "GameMIDlet"
                    });
                }
            }).start();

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
