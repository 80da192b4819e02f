package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside licence screen that AppScreen extends and RetryTimerTask serves.
 * checkAccess refuses. No Timer is made here, since a Timer starts a thread.
 */
abstract class BaseScreen {

	int retryCount, receivedCount, expectedCount;

	private Timer timer;

	BaseScreen(int id) {
	}

	boolean checkAccess(MIDlet midlet, Displayable parent, Menu menu) {
		return false;
	}

	boolean isComplete() {
		return false;
	}

	static void retry(BaseScreen screen) {
	}

	static Timer getTimer(BaseScreen screen) {
		return screen.timer;
	}

	static void onRetryFailed(BaseScreen screen) {
	}
}
