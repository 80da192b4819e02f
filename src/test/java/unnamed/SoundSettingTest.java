package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Job 2: the sound setting, answered at the start, changed in Options, kept in record 2 and read back on the next start. */
class SoundSettingTest {

    @Test
    void soundIsAskedChangedInOptionsAndReadBackOnTheNextStart() throws Exception {
        start();
        assertEquals(1, screen().paused, "a new store starts with sound on");
        key(SOFT_RIGHT);
        waitState(2);
        assertEquals("0", new String(record(2)));
        assertEquals(0, StartMenuTest.music(), "no menu music");

        StartMenuTest.choose(1);
        waitState(4);
        key(DOWN);
        assertEquals(0, num("itemIndex"), "the only language is not offered");
        key(FIRE);
        waitFor(() -> screen().paused == 1 && StartMenuTest.music() == 400, "sound on, a tune played");
        key(SOFT_RIGHT);
        waitState(2);
        assertEquals("1", new String(record(2)));

        StartMenuTest.choose(4);
        waitFor(() -> GameScreen2.exitRequested == 1, "quit");
        Thread.sleep(300);
        // A next start in this JVM: start2 sets the game up only while DisplayHost.display is null.
        Field display = DisplayHost.class.getDeclaredField("display");
        display.setAccessible(true);
        display.set(null, null);
        GameScreen2.exitRequested = 0;
        MicroEmu.start(DisplayHost.class);
        waitState(3);
        assertEquals(1, screen().paused, "read back from record 2");
    }
}
