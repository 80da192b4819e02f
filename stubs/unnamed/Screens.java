package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the outside try-and-buy front end that GameApp calls. It shows the game like
 * DisplayHost.start2 does and answers unpaid; only test code sets purchased.
 */
final class Screens {

    static boolean purchased;

    static void show(Display display, Displayable screen, Runnable game) {
        display.setCurrent(screen);
        new Thread(game).start();
    }

    static boolean isPurchased() {
        return purchased;
    }

    static void dispose() {
    }
}
