package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.jupiter.api.Test;

/** Job 21: the music players over MicroEmulator's Manager (no sound device: the players stay silent). */
class MidiPlayerTest {

    @Test
    void menuMusicStopsAndResumes() throws Exception {
        Game.start();
        Game.key(Game.FIRE);
        Game.waitState(2);
        MidiPlayer c = Game.screen().controller;
        assertEquals(400, c.getState(), "the menu started the title track");
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        Player host = (Player) f.get(c);
        c.stop();
        assertEquals(0, c.getState());
        assertEquals(Player.CLOSED, host.getState(), "the host's player is closed");
        assertFalse(c.playOnce(9), "no track 9");
        assertEquals(0, c.getState());
        assertTrue(c.resume(), "resume restarts the menu's track, not the one-shot");
        assertEquals(400, c.getState());
    }

    @Test
    void twinRecordsTheOneShotTrack() {
        MidiPlayer2 p = new MidiPlayer2(new String[] {"title"});
        assertFalse(p.resume(), "nothing played yet");
        assertTrue(p.playOnce(0));
        assertEquals(400, p.getState());
        p.stop();
        assertEquals(0, p.getState());
        assertTrue(p.resume());
    }
}
