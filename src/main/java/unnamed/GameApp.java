/*
 * Runs the application's start and exit path. start2 builds a GameScreen2 and shows it through
 * Screens the first time, and on later calls only re-notifies it; it also stores this object in
 * the static instance that getInstance and getResource depend on. tick ends the run: when Screens
 * reports a purchase it makes sure the BUY record store exists, then disposes the screens and
 * exits.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import project.XMIDlet;

public final class GameApp extends project.BaseMidlet {

    public boolean started = false;

    private GameScreen2 screen;
    private static GameApp instance;

    public final void start2() {
            if (screen == null) {
                instance = this;
                screen = new GameScreen2();
                Screens.show(XMIDlet.getDisplay(), screen, screen);
            } else {
                screen.showNotify();
            }
    }

    /**
     * Null until start2 has run once.
     */
    public static GameApp getInstance() {
        return instance;
    }

    public final void tick() {
        if (Screens.isPurchased()) {
            openPurchaseStore();
        }
        Screens.dispose();
        GameCanvas.exitApp();
    }

    /**
     * Requires instance to be set, so it can only be used after start2.
     */
    public static InputStream getResource(String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    public static void openPurchaseStore() {
        RecordStore store = null;
        try {
            // Passing true creates the store when it is absent, and it is closed at once, so only
            // the store's existence is left behind; failures are printed and not rethrown.
            store = RecordStore.openRecordStore("BUY", true);
            store.closeRecordStore();
        } catch (RecordStoreFullException rse) {
            rse.printStackTrace();
        } catch (RecordStoreNotFoundException rne) {
            rne.printStackTrace();
        } catch (RecordStoreException re) {
            re.printStackTrace();
        }
    }
}
