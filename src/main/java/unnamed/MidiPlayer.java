/*
 * Plays MIDI tracks from the resource root by index and keeps one MMAPI Player at a time. Track
 * names become paths once, at construction; each play call tears down the current player, builds a
 * new one from the resource, sets the loop count and starts it. state is kept by this class and
 * not read from the player: 400 after a start, 300 when a one-shot track ends, 0 after release.
 * playerUpdate marks the end of a one-shot track and releases the player when the device becomes
 * unavailable.
 */
package unnamed;

public final class MidiPlayer implements javax.microedition.media.PlayerListener {

    private String[] paths = null;
    private javax.microedition.media.Player player;
    private boolean oneShot = true;

    private static int volume = 100;

    private int state;
    private int trackIndex = -1;

    public MidiPlayer() {
    }

    public MidiPlayer(String[] trackNames) {
        loadPaths(trackNames);
    }

    private synchronized boolean loadPaths(String[] trackNames) {

        // A null trackNames throws here, outside the try, so the constructor fails. Example:
        // "intro" becomes "/intro.mid".
        final int len = trackNames.length;
        try {
            this.paths = new String[len];

            for (int i = 0; i < len; i++) {
                paths[i] = "/" + trackNames[i] + ".mid";
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private synchronized boolean createPlayer(final int trackIndex) {
        try {
            // An out-of-range index or a missing resource throws and makes this return false. Each
            // setup step below is guarded on its own, so one failing step does not skip the rest,
            // and the stream is closed only after prefetch.
            final java.io.InputStream stream = getClass().getResourceAsStream(paths[trackIndex]);
            player = javax.microedition.media.Manager.createPlayer(stream,
                    "audio/midi");
            try {
                player.realize();
            } catch (Exception ec) {
            }

            try {
                player.prefetch();
            } catch (Exception ec) {
            }

            try {
                player.addPlayerListener(this);
            } catch (Exception ec) {
            }

            try {
                stream.close();
            } catch (Exception ec) {
            }

        } catch (Exception e) {
            return false;
        }

        Thread.yield();
        return true;
    }

    private synchronized boolean play(final int trackIndex, final int loop) {
        try {
            releasePlayer();
            // releasePlayer has just set player to null, so this test normally leads to
            // createPlayer, and each call builds a fresh player.
            if (player == null || currentState() != 400 && currentState() != 300) {
                if (!createPlayer(trackIndex)) {
                    return false;
                }
            }
            yieldLock();
            // Under MMAPI a loop count of -1 repeats without end and 1 plays once.
            player.setLoopCount(loop);
            player.start();
            yieldLock();
            state = 400;
            return true;
        } catch (Exception e) {
            // Tears down whatever was built, so a failed start leaves no player behind.
            releasePlayer();
            return false;
        }
    }

    public final synchronized void stop() {
        releasePlayer();
    }

    private synchronized void releasePlayer() {
        try {
            // Any player is torn down, also one whose start failed before it was marked 400.
            if (player == null) {
                return;
            }
            // Only a player that this class marked as started is stopped; the steps that follow
            // deallocate and close it in every case, each guarded on its own.
            if (currentState() == 400) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            try {
                player.removePlayerListener(this);
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
            state = 0;
        } catch (Exception e) {
        }
    }

    private int currentState() {
        if (player == null) {
            return 0;
        }
        return state;
    }

    private synchronized void yieldLock() {
    }

    /**
     * Does not record trackIndex, so a later resume repeats the last looped track, not this one.
     */
    public final boolean playOnce(final int trackIndex) {
        oneShot = true;
        return play(trackIndex, 1);
    }

    public final boolean play(final int trackIndex) {
        this.trackIndex = trackIndex;
        // Only looped plays record trackIndex and clear oneShot, so resume and the end-of-media
        // check follow the last looped track.
        oneShot = false;
        return play(this.trackIndex, -1);
    }

    /**
     * With no earlier play, trackIndex is -1, so paths[-1] throws and this returns false.
     */
    public final boolean resume() {
        return play(this.trackIndex, -1);
    }

    public final int getState() {
        return currentState();
    }

    public final void playerUpdate(final javax.microedition.media.Player player, final String event, final Object eventData) {
        try {
            // A looped track is never marked here because oneShot is false for it; state 300 lets
            // getState show that a one-shot track has finished.
            if (event == javax.microedition.media.PlayerListener.END_OF_MEDIA && oneShot) {
                state = 300;
            }
            if (event == javax.microedition.media.PlayerListener.DEVICE_UNAVAILABLE) {
                try {
                    releasePlayer();
                    Thread.yield();
                } catch (Exception ec) {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
