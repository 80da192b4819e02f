/*
 * Runs MicroEmulator without a window so that tests can start a MIDlet, send key codes and read
 * the screen. init builds an EmulatorContext and a Common once per JVM, with record stores held in
 * memory and the device loaded through Phone. start makes a MIDlet current, and press and hold
 * send keys to its display. flush waits until the event thread has caught up, so screen() shows
 * the results of earlier keys. State lives in the static common and in MicroEmulator's own bridge,
 * so all tests in a JVM share one phone.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Map;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;
import org.microemu.util.MemoryRecordStoreManager;

/** The phone for the tests: MicroEmulator with no window, RMS in memory, the 240x320 phone that the game is laid out for. */
public final class MicroEmu {
    private static Common common;

    public static synchronized void init(final Map<String, String> props) throws IOException {
        // Later calls return at once, so only the first call's props are applied.
        if (common != null) return;
        // Set before any device or AWT class is created, so that no display is needed.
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
                // Resources resolve relative to the current MIDlet's class, so a MIDlet must have
                // been started before one is read.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {{      // Common's protected 'jad' answers getAppProperty
            for (Map.Entry<String, String> e : props.entrySet())
                jad.getMainAttributes().putValue(e.getKey(), e.getValue());
        }};
        // Record stores live in memory, so they last as long as the JVM and are shared by every
        // test in it.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(ctx, MicroEmu.class.getClassLoader(),
                "org/microemu/device/large/device.xml", Phone.class));
    }

    /** 2.0.4's EventDispatcher.put reads scheduledPaintEvent twice while run() clears it under
     *  another lock; the NullPointerException would end the thread that repaints. Such a put is retried. */
    public static final class Phone extends J2SEDevice implements UIFactory {
        /**
         * Phone is its own UIFactory, so its createEventDispatcher is the one used; each create*UI
         * method below forwards to the superclass's factory through ui().
         */
        public UIFactory getUIFactory() { return this; }
        private UIFactory ui() { return super.getUIFactory(); }
        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher d = new EventDispatcher() { public void put(Event e) {
                // The loop exits only through return, so a put is repeated until it completes
                // without the exception.
                for (;;) try { super.put(e); return; } catch (NullPointerException x) { } } };
            Thread t = new Thread(d, "event-thread");
            // A daemon thread does not keep the JVM alive once the tests finish.
            t.setDaemon(true);
            t.start();
            return d;
        }
        public AlertUI createAlertUI(Alert a) { return ui().createAlertUI(a); }
        public CanvasUI createCanvasUI(Canvas c) { return ui().createCanvasUI(c); }
        public CommandUI createCommandUI(Command c) { return ui().createCommandUI(c); }
        public FormUI createFormUI(Form f) { return ui().createFormUI(f); }
        public ListUI createListUI(List l) { return ui().createListUI(l); }
        public TextBoxUI createTextBoxUI(TextBox t) { return ui().createTextBoxUI(t); }
    }

    /** Constructs the MIDlet, calls startApp(); it becomes the current MIDlet. */
    public static <T extends MIDlet> T start(Class<T> c) throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        T m = c.getDeclaredConstructor().newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        // flush lets the events that startApp queued run before the MIDlet is returned.
        flush();
        return m;
    }

    public static void stop(MIDlet m) throws Exception { MIDletBridge.getMIDletAccess(m).destroyApp(true); }

    private static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** Waits until the event thread has run everything queued so far. */
    public static void flush() throws InterruptedException {
        // Each round queues a runnable behind whatever is pending and waits up to 5 seconds for
        // it; three rounds give events queued by earlier events a chance to run too. A round that
        // times out throws.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
        }
    }

    /** MIDP codes: -1..-4 arrows, -5 FIRE, -6/-7 soft keys, 48..57 digits, 42 '*', 35 '#'. */
    public static void press(int key) throws InterruptedException {
        // Press and release are sent back to back with no pause; hold keeps the key down for ms
        // milliseconds first.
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
        // screen() is null before the first paint, so this must be called after the game has
        // painted.
        png.getParentFile().mkdirs(); ImageIO.write(screen(), "png", png);
    }
}
