/*
 * Checks SoundPlayer's static state on the shared phone: each test starts with sound stopped, no
 * current player, an empty cache and sound on. It then checks that a new sound stops the old one,
 * that a repeated path reuses its cached player, and that an unknown extension or disabled sound
 * leaves everything empty.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundPlayerTest
{
    GameMIDlet midlet = null;

    @Before
    public void bootWithEmptyCache() throws Exception
    {
        midlet = Phone.boot();
        SoundPlayer.stopSound();
        SoundPlayer.currentPlayer = null;
        SoundPlayer.playerCache.clear();
        midlet.engine.soundEnabled = true;
    }

    @Test
    public void playStopsTheCurrentSoundAndReusesCachedPlayers() throws Exception
    {
        SoundPlayer.playSound("/snd/tune.mid", midlet);
        Player tune = (Player) SoundPlayer.playerCache.get("/snd/tune.mid");
        assertNotNull(tune);
        assertSame(tune, SoundPlayer.currentPlayer);
        assertEquals(Player.STARTED, tune.getState());

        SoundPlayer.playSound("/snd/beep.wav", midlet);
        Player beep = (Player) SoundPlayer.playerCache.get("/snd/beep.wav");
        assertNotNull(beep);
        assertSame(beep, SoundPlayer.currentPlayer);
        // Starting beep stopped tune, which leaves it PREFETCHED rather than closed, so the cache
        // can start it again.
        assertEquals(Player.PREFETCHED, tune.getState());

        SoundPlayer.playSound("/snd/tune.mid", midlet);
        assertSame(tune, SoundPlayer.playerCache.get("/snd/tune.mid"));
        assertSame(tune, SoundPlayer.currentPlayer);
        // Two entries: the second play of tune reused its player instead of adding another.
        assertEquals(2, SoundPlayer.playerCache.size());
        assertEquals(Player.STARTED, tune.getState());

        SoundPlayer.stopSound();
        assertEquals(Player.PREFETCHED, tune.getState());

        // The beep plays out and its line closes, so that it lands in the speaker's stand-in.
        Thread.sleep(1000);
    }

    @Test
    public void unknownTypeOrSoundOffPlaysNothing()
    {
        // Neither call may create a player: the first because of its extension, the second because
        // sound is now off.
        SoundPlayer.playSound("/snd/tune.xyz", midlet);
        midlet.engine.soundEnabled = false;
        SoundPlayer.playSound("/snd/beep.wav", midlet);

        assertNull(SoundPlayer.currentPlayer);
        assertTrue(SoundPlayer.playerCache.isEmpty());
    }
}
