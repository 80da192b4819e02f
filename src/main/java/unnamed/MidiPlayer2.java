/*
 * Plays MIDI resources through an MMAPI Player and holds at most one player at a time. File names
 * become resource paths once. Each play request then releases the current player, loads a new one
 * from the chosen path, starts it and sets the state to playing (400). At end of media the state
 * moves to 300 while the looping flag is set, and the player is released when the device becomes
 * unavailable. getState reports 0 whenever no player exists.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer2 implements PlayerListener {
    private static final int STATE_PLAYING = 400;
    private static final int STATE_DONE = 300;
    private static int STATE_PAUSED = 100;
    private String[] files = null;
    private Player player;
    private int state;
    private boolean looping = true;
    private int pendingIndex = -1;

    public MidiPlayer2() {
    }

    public MidiPlayer2(String[] files) {
        setFiles(files);
    }

    private synchronized boolean setFiles(String[] files) {
        int numFiles = files.length;
        try {
            this.files = new String[numFiles];
            for (int i = 0; i < numFiles; i++) {
                // Each name becomes a root resource path, for example "theme" becomes
                // "/theme.mid"; the index passed to the play methods selects from this array.
                this.files[i] = new StringBuffer().append("/").append(files[i]).append(".mid").toString();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private synchronized boolean loadPlayer(int index) {
        // Each preparation step is caught on its own, so a failure in realize or prefetch still
        // lets the listener be attached and the stream be closed. Only a failure up to and
        // including createPlayer returns false.
        try {
            InputStream stream = getClass().getResourceAsStream(files[index]);
            player = Manager.createPlayer(stream, "audio/midi");
            try {
                player.realize();
            } catch (Exception e) { }
            try {
                player.prefetch();
            } catch (Exception e) { }
            try {
                player.addPlayerListener(this);
            } catch (Exception e) { }
            try {
                stream.close();
            } catch (Exception e) { }
            Thread.yield();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private synchronized boolean startPlayback(int index, int loopCount) {
        boolean ok = true;
        try {
            // Because releasePlayer leaves player null, a new player is loaded from the resource
            // for each request.
            releasePlayer();
            if (null == player || (STATE_PLAYING != currentState() && STATE_DONE != currentState())) {
                ok = loadPlayer(index);
            }
            if (ok) {
                sync();
                player.setLoopCount(loopCount);
                player.start();
                sync();
                state = 400;
            }
            return ok;
        } catch (Exception e) {
            releasePlayer();
            return false;
        }
    }

    public final synchronized void stop() {
        releasePlayer();
    }

    /**
     * Releases any player, also one whose start failed; only a playing player is stopped. Each
     * step is caught separately so one failure doesn't skip the rest.
     */
    private synchronized void releasePlayer() {
        try {
            if (null != player) {
                if (STATE_PLAYING == currentState()) {
                    try {
                        player.stop();
                    } catch (Exception e) { }
                }
                try {
                    player.removePlayerListener(this);
                } catch (Exception e) { }
                try {
                    player.deallocate();
                } catch (Exception e) { }
                try {
                    player.close();
                } catch (Exception e) { }
                player = null;
                state = 0;
            }
        } catch (Exception e) {
        }
    }

    private int currentState() {
        if (null == player) {
            return 0;
        }
        return state;
    }

    private synchronized void sync() {
    }

    public final boolean playLooped(int index) {
        looping = true;
        // Loop count 1 makes the MMAPI player play the media a single time.
        return startPlayback(index, 1);
    }

    public final boolean playOnce(int index) {
        // The index is remembered so resume can restart the same file. Before any playOnce it is
        // -1, so the lookup in loadPlayer throws and resume returns false.
        pendingIndex = index;
        looping = false;
        // Loop count -1 makes the MMAPI player repeat without end.
        return startPlayback(pendingIndex, -1);
    }

    public final boolean resume() {
        return startPlayback(pendingIndex, -1);
    }

    public final int getState() {
        return currentState();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // End of media marks the state done (300) only while the looping flag set by
            // playLooped is true.
            if (event == "endOfMedia" && looping) {
                state = 300;
            }
            if (event == "deviceUnavailable") {
                try {
                    releasePlayer();
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
