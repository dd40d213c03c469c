import javax.microedition.lcdui.Alert;

public class MmsHandler implements Runnable
{
    private Alert errorAlert = null;

    private Alert infoAlert = null;

    private String gameId = null;

    private String lastMessage = null;

    public String title = null;

    public String message = null;

    public static int state = 0;

    public GameMIDlet midlet = null;

    public byte[] payload = null;

    public byte[] response = null;

    public MmsHandler(GameMIDlet midlet)
    {
        this.midlet = midlet;
        gameId = this.midlet.getAppProperty("PS-GameID");
        // state is static, so creating any handler resets it for all instances.
        state = 0;
    }

    public void process()
    {
    }

    // Checks for "mms://" followed by an optional '+' and digits only.
    public static boolean isMmsUrl(String url)
    {
        String prefix = "mms://";
        if (!url.startsWith(prefix))
        {
            return false;
        }

        char[] local = url.substring(prefix.length()).toCharArray();

        if (local.length == 0 || (local.length == 1 && local[0] == '+'))
        {
            return false;
        }

        int i = local[0] == '+' ? 1 : 0;

        for (; i < local.length; i++)
        {
            if (!Character.isDigit(local[i]))
            {
                return false;
            }
        }

        return true;
    }

    public void run()
    {
    }
}
