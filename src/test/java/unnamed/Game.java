package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Drives DisplayHost in the headless host and reads GameScreen2's state. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for the sound question (state 3). */
    static DisplayHost start() throws Exception {
        MicroEmu.init(Collections.singletonMap("MIDlet-Version", "1.0.0"));
        DisplayHost m = MicroEmu.start(DisplayHost.class);
        waitState(3);
        return m;
    }

    /**
     * The next start inside this JVM: stops the MIDlet, waits for its loop to end, empties the
     * static slot list as a new JVM would and starts a new DisplayHost on the same record store.
     */
    static DisplayHost restart(DisplayHost old) throws Exception {
        MicroEmu.stop(old);
        for (int t = -1; t != GameScreen3.frameTick; Thread.sleep(300)) {
            t = GameScreen3.frameTick;
        }
        ((java.util.Vector<?>) get("saveSlots")).removeAllElements();
        Field f = DisplayHost.class.getDeclaredField("display");
        f.setAccessible(true);
        f.set(null, null);
        GameScreen2.exitRequested = 0;
        DisplayHost m = MicroEmu.start(DisplayHost.class);
        waitState(3);
        return m;
    }

    /** From the sound question: sound on, Play, a slot named "A" with the first icon and setting: the play menu (100). */
    static void newSlot() throws Exception {
        key(FIRE);
        waitState(2);
        key(FIRE);
        waitState(107);
        keys(FIRE, SOFT_LEFT);
        waitState(108);
        key(FIRE);
        waitState(110);
        key(FIRE);
        waitState(100);
    }

    static GameScreen2 screen() {
        return GameScreen2.getInstance();
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : screen());
    }

    static Requirement slot(int i) throws Exception {
        return (Requirement) ((java.util.Vector<?>) get("saveSlots")).elementAt(i);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int state() throws Exception {
        return num("currentState");
    }

    static int subState() throws Exception {
        return num("subState");
    }

    static boolean slideBusy() throws Exception {
        Method m = GameScreen2.class.getDeclaredMethod("isSlideBusy");
        m.setAccessible(true);
        return (Boolean) m.invoke(screen());
    }

    /** Waits until cond holds and no menu slides, then two more frames. */
    static void waitFor(Callable<Boolean> cond, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(cond.call() && !slideBusy() && num("nextState") < 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state()
                        + ", subState " + subState() + ")");
            }
            Thread.sleep(30);
        }
        Thread.sleep(150);
    }

    static void waitState(final int s) throws Exception {
        waitFor(() -> state() == s, "state " + s);
    }

    static void waitSub(final int s) throws Exception {
        waitFor(() -> state() == 130 && subState() == s, "subState " + s);
    }

    /** Presses a key and waits until the game loop has handled it, its release edge included. */
    static void key(int code) throws Exception {
        int t = GameScreen3.frameTick;
        MicroEmu.press(code);
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen3.frameTick < t + 3 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
        }
    }

    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ape", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** From the play menu through cutscene 0 to the world map (state 101). */
    static void worldMap() throws Exception {
        key(FIRE);
        waitState(115);
        key(FIRE);
        waitState(101);
    }

    /** newSlot and worldMap, then level 0 through its cutscene to play (subState 21). */
    static void newGame() throws Exception {
        newSlot();
        worldMap();
        key(FIRE);
        waitState(116);
        key(FIRE);
        waitSub(21);
    }

    /** From the first level's last monkey fact: its cutscene, then "go on", to the world map (101). */
    static void goOn() throws Exception {
        key(FIRE);
        waitSub(25);
        key(FIRE);
        waitSub(35);
        key(FIRE);
        waitState(101);
    }

    /** Holds a key until cond holds (at most 10 s), then releases it. */
    static void holdUntil(int code, Callable<Boolean> cond) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        d.keyReleased(code);
        MicroEmu.flush();
        Thread.sleep(200);
    }
}
