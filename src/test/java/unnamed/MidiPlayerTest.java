/*
 * Checks MidiPlayer and MidiPlayer2 over the emulator's Manager: getState reads 400 after a
 * successful start and 0 after a failed one-shot or a stop. resume restarts a track only after
 * something has played.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The music players over MicroEmulator's Manager (no sound device: the players stay silent). */
class MidiPlayerTest {

    @Test
    void aMissingOneShotTrackStopsTheLoopedOneWhichResumes() {
        MidiPlayer c = new MidiPlayer(new String[] {"title"});
        assertTrue(c.play(0));
        // Index 9 is past the one-track list, so playOnce fails, and the looped track is left
        // stopped.
        assertFalse(c.playOnce(9), "no track 9");
        assertEquals(0, c.getState());
        assertTrue(c.resume(), "resume restarts the looped track, not the one-shot");
        assertEquals(400, c.getState());
    }

    @Test
    void twinRecordsTheOneShotTrack() {
        MidiPlayer2 p = new MidiPlayer2(new String[] {"title"});
        // With nothing played yet there is nothing to resume, so resume returns false.
        assertFalse(p.resume(), "nothing played yet");
        assertTrue(p.playOnce(0));
        assertEquals(400, p.getState());
        p.stop();
        assertEquals(0, p.getState());
        assertTrue(p.resume());
    }
}
