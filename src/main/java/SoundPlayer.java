/*
 * Plays sounds from application resources. It keeps one Player per file name in a static cache and
 * tracks the one last started so it can be stopped before the next sound starts.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    public static Player currentPlayer;

    public static Hashtable playerCache = new Hashtable();

    public SoundPlayer()
    {
    }

    public static void playSound(String soundFile, GameMIDlet midlet)
    {
        // Nothing plays while the engine's sound setting is off.
        if (midlet.engine.soundEnabled)
        {
            try
            {
                Player player = (Player) playerCache.get(soundFile);

                if (player == null)
                {
                    // A Player is created once per file name and reused from the cache on later
                    // calls.
                    player = Manager.createPlayer(midlet.getClass().getResourceAsStream(soundFile),
                                                  getMimeType(soundFile));
                    playerCache.put(soundFile, player);
                }

                // The previous sound is stopped first so only one plays at a time. Any failure,
                // including an unknown extension from getMimeType, is swallowed and nothing plays.
                SoundPlayer.stopSound();
                player.start();
                currentPlayer = player;
            }
            catch (Throwable t)
            {
            }
        }
    }

    public static String getMimeType(String fileName) throws Exception
    {
        // Matching ignores letter case, and any other extension throws.
        if (fileName.toUpperCase().endsWith(".WAV"))
        {
            return "audio/x-wav";
        }
        else if (fileName.toUpperCase().endsWith(".MID"))
        {
            return "audio/midi";
        }
        else if (fileName.toUpperCase().endsWith(".AMR"))
        {
            return "audio/amr";
        }
        else
        {
            throw new Exception("Unknown MIME type: " + fileName);
        }
    }

    public static void stopSound()
    {
        try
        {
            if (SoundPlayer.currentPlayer == null)
            {
                return;
            }

            // A closed Player is not stopped; the Player stays in the cache either way.
            if (SoundPlayer.currentPlayer.getState() != Player.CLOSED)
            {
                SoundPlayer.currentPlayer.stop();
            }
        }
        catch (Throwable t)
        {
        }
    }
}
