/*
 * Runs one emulated game from its first start. An ordering annotation fixes the test order, so
 * each later test picks up at the main menu where the previous one left off. Helpers read sections
 * straight from the text file for comparison with what the game shows, step menu cursors one key
 * at a time, and read the music controller's state, which is 400 with menu music and 0 when
 * stopped. The last test wraps the emulator bridge in a proxy to observe the MIDlet asking to be
 * destroyed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.*;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The start, the main menu, help, about, music on showNotify, keypad codes and the exit question, one game run from the start; each later test begins at the main menu. The colour help page is in SaveSlotsTest, the sound setting in SoundSettingTest. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartMenuTest {
    /**
     * Set by the first test and used by later ones to reach the Display.
     */
    static DisplayHost midlet;

    /** The lines of one section of the game's text file. */
    static List<String> text(String section) throws Exception {
        InputStream in = StartMenuTest.class.getResourceAsStream("/text__en.txt");
        // Reads the whole file as one string and splits it into lines. from is one past the header
        // line, and to stops at the next header or at the end. For a missing section, indexOf
        // gives -1, so from is 0 and the lines are taken from the top of the file.
        List<String> lines = Arrays.asList(new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\r?\n"));
        int from = lines.indexOf("[" + section + "]") + 1;
        int to = from;
        while (to < lines.size() && !lines.get(to).startsWith("[")) to++;
        return lines.subList(from, to);
    }

    static String[] items() throws Exception {
        return (String[]) get("items");
    }

    static int music() {
        return screen().controller.getState();
    }

    /** Presses DOWN until the cursor field reaches row i, waiting for each step. */
    static void down(String cursor, int i) throws Exception {
        // At most five presses. Each press waits for the field to change, and the final assert
        // catches a cursor that never reaches i.
        for (int n = 0; n < 5 && num(cursor) != i; n++) {
            final int was = num(cursor);
            key(DOWN);
            waitFor(() -> num(cursor) != was, cursor);
        }
        assertEquals(i, num(cursor), cursor);
    }

    /** Chooses row i of the main menu. */
    static void choose(int i) throws Exception {
        down("menuChoice", i);
        key(FIRE);
    }

    @Test @Order(1)
    void startShowsTwoSplashesAsksForSoundAndOpensTheMainMenu() throws Exception {
        // MIDlet-Version is set here so that the about test can find "Version 1.0.0" on screen.
        MicroEmu.init(Collections.singletonMap("MIDlet-Version", "1.0.0"));
        midlet = MicroEmu.start(DisplayHost.class);
        Set<Image> splashes = new HashSet<>();
        long end = System.currentTimeMillis() + 20000;
        // Polls titleImage every 20 ms, for up to 20 seconds, collecting each distinct splash
        // image until the sound question, state 3, appears.
        while (state() != 3 && System.currentTimeMillis() < end) {
            if (GameScreen3.titleImage != null) splashes.add(GameScreen3.titleImage);
            Thread.sleep(20);
        }
        waitState(3);
        key(DOWN);
        assertEquals(3, state(), "a key the sound question ignores");
        key(FIRE);
        waitState(2);
        List<String> game = text("game");
        assertArrayEquals(new String[] {game.get(0), game.get(2), game.get(3), game.get(4), game.get(5)}, items());
        assertEquals(400, music(), "menu music");
        // FIRE on the sound question stores "1", whereas SOFT_RIGHT stores "0" in
        // SoundSettingTest.
        assertEquals("1", new String(record(2)));
        assertEquals(2, splashes.size(), "splash images");
    }

    @Test @Order(2)
    void helpShowsTopicsAndTheirText() throws Exception {
        choose(2);
        waitState(7);
        key(FIRE);
        assertEquals(7, state(), "fire does nothing in the help text");
        key(SOFT_LEFT);
        waitState(9);
        assertEquals(text("help_topic"), Arrays.asList(items()));
        down("submenuCursor", 1);
        key(FIRE);
        waitState(7);
        assertTrue(text("help").get(1).startsWith(items()[num("submenuIndex")]), "topic 1 shown from its first line");
        key(SOFT_RIGHT);
        waitState(2);
    }

    @Test @Order(3)
    void aboutShowsTheVersion() throws Exception {
        // The raw about text contains a ~ in its first line. The shown lines must contain none and
        // must show the version from MIDlet-Version.
        assertTrue(text("about").get(0).contains("~"));
        choose(3);
        waitState(8);
        String shown = String.join(" ", items());
        assertTrue(shown.contains("Version 1.0.0") && !shown.contains("~"), shown);
        key(FIRE);
        assertEquals(8, state(), "fire does nothing in about");
        key(SOFT_RIGHT);
        waitState(2);
    }

    @Test @Order(4)
    void showNotifyResumesTheMusic() throws Exception {
        Display display = Display.getDisplay(midlet);
        // Showing another Displayable hides the game screen, and flush lets the emulator deliver
        // the hide before the music is checked.
        display.setCurrent(new Form("call"));
        MicroEmu.flush();
        assertEquals(0, music(), "hidden: stopped");
        display.setCurrent(screen());
        MicroEmu.flush();
        assertEquals(400, music(), "shown again: resumed");
    }

    @Test @Order(5)
    void keypadCodesOnTheMainMenu() throws Exception {
        Field track = MidiPlayer.class.getDeclaredField("trackIndex");
        track.setAccessible(true);
        // The same four-key code, entered three times, steps musicTrack to 1, 2 and back to 0; the
        // player's private trackIndex follows the first step.
        keys(50, 55, 51, 42);
        waitFor(() -> GameScreen3.musicTrack == 1, "music 1");
        assertEquals(1, track.get(screen().controller), "music switched");
        keys(50, 55, 51, 42);
        waitFor(() -> GameScreen3.musicTrack == 2, "music 2");
        keys(50, 55, 51, 42);
        waitFor(() -> GameScreen3.musicTrack == 0, "cycled back");

        // A code missing one key leaves unlockAll false. The full code toggles it each time it is
        // entered, and the menu stays in state 2 throughout.
        keys(42, 48, 42, 52);
        assertFalse(GameScreen3.unlockAll, "a wrong code");
        keys(42, 48, 48, 42, 52);
        assertTrue(GameScreen3.unlockAll);
        keys(42, 48, 48, 42, 52);
        assertFalse(GameScreen3.unlockAll, "toggled back");
        assertEquals(2, state());
    }

    @Test @Order(6)
    void exitQuestionLeavesTheMidlet() throws Exception {
        // SOFT_RIGHT opens the exit question, state 98, and SOFT_RIGHT there returns to the menu.
        // The question is opened again so that FIRE can accept it.
        key(SOFT_RIGHT);
        waitState(98);
        key(SOFT_RIGHT);
        waitState(2);
        key(SOFT_RIGHT);
        waitState(98);
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final boolean[] destroyed = {false};
        // The proxy passes every call on to the real emulator and only records notifyDestroyed, so
        // the MIDlet still exits through the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("notifyDestroyed")) destroyed[0] = true;
                    return m.invoke(host, a);
                }));
        assertEquals(400, music());
        key(FIRE);
        waitFor(() -> destroyed[0], "notifyDestroyed");
        assertEquals(1, GameScreen2.exitRequested);
        assertEquals(0, music(), "music stopped");
    }
}
