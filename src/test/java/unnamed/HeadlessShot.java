package unnamed;

import java.io.File;
import java.util.Arrays;

/**
 * Runs the game headless and saves a screenshot after each key:
 * HeadlessShot OUTDIR KEYS [Headless args]; KEYS like "-5,-4/600" ("code/ms" holds a key).
 */
public final class HeadlessShot {
    public static void main(String[] a) throws Exception {
        org.microemu.app.Headless.main(Arrays.copyOfRange(a, 2, a.length)); // returns after startApp
        Thread.sleep(8000);                 // past the two 2500 ms splashes and the menu load
        int n = 0;
        for (String k : ("0," + a[1]).split(",")) {
            String[] kv = k.trim().split("/");
            int code = Integer.parseInt(kv[0]);
            if (kv.length > 1) MicroEmu.hold(code, Long.parseLong(kv[1]));
            else if (code != 0) MicroEmu.press(code);
            Thread.sleep(n == 0 ? 0 : 2000);
            MicroEmu.flush();
            MicroEmu.saveScreen(new File(a[0], String.format("%02d.png", n++)));
        }
        System.exit(0);                 // the emulator's Timer thread is not a daemon
    }
}
