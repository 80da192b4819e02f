/*
 * Answers the start's sound question with SOFT_RIGHT and checks that record 2 holds "0" and that
 * no music plays, even after the screen is hidden and shown again. It then turns sound on through
 * the Options state and restarts to see the value read back from record 2.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

/** The sound setting, answered at the start, changed in Options, kept in record 2 and read back on the next start. */
class SoundSettingTest {

    @Test
    void soundIsAskedChangedInOptionsAndReadBackOnTheNextStart() throws Exception {
        DisplayHost m = start();
        assertEquals(1, screen().soundOn, "a new store starts with sound on");
        key(SOFT_RIGHT);
        waitState(2);
        assertEquals("0", new String(record(2)));
        assertEquals(0, StartMenuTest.music(), "no menu music");
        Display display = Display.getDisplay(m);
        display.setCurrent(new Form("call"));
        // flush lets the emulator deliver the hide before the screen is shown again.
        MicroEmu.flush();
        display.setCurrent(screen());
        MicroEmu.flush();
        assertEquals(0, StartMenuTest.music(), "shown again with sound off: silent");

        StartMenuTest.choose(1);
        waitState(4);
        key(DOWN);
        assertEquals(0, num("itemIndex"), "the only language is not offered");
        key(FIRE);
        // Turning sound on must both set soundOn and start the music controller, whose state then
        // reads 400 as it does with menu music.
        waitFor(() -> screen().soundOn == 1 && StartMenuTest.music() == 400, "sound on, a tune played");
        key(SOFT_RIGHT);
        waitState(2);
        assertEquals("1", new String(record(2)));

        restart(m);
        assertEquals(1, screen().soundOn, "read back from record 2");
    }
}
