/*
 * exitLeavesBuyStore destroys a new GameApp and reports whether the record store BUY exists
 * afterwards; it is run unpaid first, then with Screens.purchased set. The second test runs
 * RetryTimerTask by hand against an AppScreen whose timer has been swapped for one the test holds.
 * Three runs count retryCount up, and the fourth sets it to 0 and cancels the timer, which
 * Timer.schedule reports by throwing IllegalStateException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The purchase gate (GameApp over the Screens stand-in) and the licence screen. */
class PurchaseGateTest {

    /** The host destroys a GameApp: tick() runs, and GameCanvas.exitApp notifies the emulator, which does not exit. */
    private static boolean exitLeavesBuyStore() throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        MicroEmu.stop(new GameApp());
        String[] stores = RecordStore.listRecordStores();
        // RecordStore.listRecordStores returns null when no stores exist, hence the null check.
        return stores != null && Arrays.asList(stores).contains("BUY");
    }

    @Test
    void buyStoreIsCreatedOnlyWhenPaid() throws Exception {
        MicroEmu.init(Collections.<String, String>emptyMap());
        // The unpaid case must run first: stores stay in memory, so a BUY store made by the paid
        // case would still be listed.
        assertFalse(exitLeavesBuyStore(), "unpaid");
        assertEquals(1, GameScreen2.exitRequested);
        Screens.purchased = true;
        assertTrue(exitLeavesBuyStore(), "paid");
    }

    @Test
    void licenceScreenRefusesAndGivesUpAfterThreeRetries() throws Exception {
        AppScreen screen = new AppScreen(0);
        // With null arguments, checkAccess refuses.
        assertFalse(screen.checkAccess(null, null, null));

        Timer timer = new Timer(true);
        Field f = BaseScreen.class.getDeclaredField("timer");
        f.setAccessible(true);
        // The private timer field is replaced so that the test can later check whether the task
        // cancelled it.
        f.set(screen, timer);
        screen.expectedCount = 1;
        RetryTimerTask task = new RetryTimerTask(screen);
        for (int i = 1; i <= 3; i++) {
            task.run();
            assertEquals(i, screen.retryCount);
        }
        task.run();
        assertEquals(0, screen.retryCount);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() { }
        }, 1), "the timer is cancelled");
    }
}
