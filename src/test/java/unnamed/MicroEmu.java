package unnamed;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Map;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** The phone for the tests: MicroEmulator with no window, RMS in memory, a 176x220 screen. */
public final class MicroEmu {
    private static Common common;

    public static synchronized void init(final Map<String, String> props) throws IOException {
        if (common != null) return;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {{      // Common's protected 'jad' answers getAppProperty
            for (Map.Entry<String, String> e : props.entrySet())
                jad.getMainAttributes().putValue(e.getKey(), e.getValue());
        }};
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(ctx, MicroEmu.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Constructs the MIDlet, calls startApp(); it becomes the current MIDlet. */
    public static <T extends MIDlet> T start(Class<T> c) throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        T m = c.getDeclaredConstructor().newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        flush();
        return m;
    }

    public static void stop(MIDlet m) throws Exception { MIDletBridge.getMIDletAccess(m).destroyApp(true); }

    private static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** Waits until the event thread has run everything queued so far. */
    public static void flush() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
        }
    }

    /** MIDP codes: -1..-4 arrows, -5 FIRE, -6/-7 soft keys, 48..57 digits, 42 '*', 35 '#'. */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key); display().keyReleased(key); flush();
    }

    public static void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key); Thread.sleep(ms); display().keyReleased(key); flush();
    }

    public static BufferedImage screen() {      // null before the first paint
        J2SEMutableImage i = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return i == null ? null : (BufferedImage) i.getImage();
    }

    public static void saveScreen(File png) throws IOException {
        png.getParentFile().mkdirs(); ImageIO.write(screen(), "png", png);
    }
}
