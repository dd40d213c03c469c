/*
 * Holds state for loading resources: a thread reference, ready and loading flags, several byte
 * arrays, an image, and static byte counters shared by every instance. The constructor keeps the
 * MIDlet and reads its PS-GameID property. GameMIDlet creates it after starting the engine.
 */
import javax.microedition.lcdui.Image;

public class ResourceLoader implements Runnable
{
    public Thread loaderThread = null;

    private String[] paths = null;

    /**
     * GameMIDlet.destroyApp sets this to true and clears loaderThread on shutdown.
     */
    public boolean ready;

    public boolean loading;

    private String gameId = null;

    public String baseUrl = null;

    public String fileName = null;

    public String title = null;

    public byte[] data = null;

    public byte[] buffer = null;

    public byte[] chunk = null;

    public GameMIDlet midlet = null;

    /**
     * These counters are static, so all loader instances share them.
     */
    public static byte loadState = 0;
    public static byte loadStep = 0;
    public static byte requestType = 0;
    public static byte responseType = 0;
    public static byte retryCount = 0;
    public static byte errorCode = 0;
    public static byte resultCode = 0;
    public static byte statusCode = 0;
    public static byte itemCount = 0;
    public static byte itemIndex = 0;
    public static byte pageIndex = 0;
    public static byte progress = 0;

    public static boolean busy = false;

    public static byte[] cacheBytes = null;

    public Image image = null;

    public ResourceLoader(GameMIDlet midlet)
    {
        this.midlet = midlet;
        gameId = this.midlet.getAppProperty("PS-GameID");
    }

    public void render()
    {
    }

    public void run()
    {
    }

    public void reset()
    {
    }

    public void update()
    {
    }
}
