/*
 * Plays background music from MIDI resources through one shared MMAPI Player, so at most one track
 * is loaded at a time. play closes the previous player before it builds a new one, and every
 * method works on the shared static fields. A currentTrack of -1 means nothing is loaded: stop,
 * resume and release then do nothing, and setVolume only stores the level. The stored volume is
 * applied to each new player before it starts.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BgmPlayer {
    /**
     * Track ids passed to play; each id n maps to the resource "/mid/n.mid".
     */
    public static byte trackTitle = 0;
    public static byte trackField = 1;
    public static byte trackBattle = 2;
    public static byte trackVictory = 3;
    public static byte trackShop = 4;
    public static byte trackEnding = 5;
    public static byte trackMenu = 6;
    public static byte trackCredits = 7;
    public static byte trackBoss = 8;
    public static byte trackGameOver = 9;
    private static Player currentPlayer;
    /**
     * -1 when no player is loaded; play also compares against it so it can ignore a request for
     * the track already loaded.
     */
    private static int currentTrack = -1;
    private static int currentLoop = -1;
    static int volume;

    private static void createPlayer(final int trackId, final int loops) {
        // Track 10 reads "/mid/10.mid". A failure is printed and forgets the track, so the next
        // play of it loads it again.
        final InputStream res = "".getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(trackId).append(".mid").toString());
        try {
            // Loop count is set before start, because MMAPI refuses setLoopCount on a started
            // player; a count of -1 loops forever.
            BgmPlayer.currentPlayer = Manager.createPlayer(res, "audio/midi");
            BgmPlayer.currentPlayer.realize();
            BgmPlayer.currentPlayer.prefetch();
            BgmPlayer.currentPlayer.setLoopCount(loops);
            res.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            BgmPlayer.currentTrack = -1;
            try {
                res.close();
            } catch (Exception e) {}
        }
    }

    public static void setVolume(final int volume) {
        BgmPlayer.volume = volume;
        // Clamped to the 0..100 range that VolumeControl accepts; setVolume(130) stores 100, and
        // setVolume(-5) stores 0.
        BgmPlayer.volume = Math.max(0, BgmPlayer.volume);
        BgmPlayer.volume = Math.min(100, BgmPlayer.volume);
        if (BgmPlayer.currentTrack != -1) {
            final VolumeControl volumeControl = (VolumeControl)BgmPlayer.currentPlayer.getControl("VolumeControl");
            volumeControl.setLevel(BgmPlayer.volume);
        }
    }

    public static void play(final int track, final int loops) {
        if (track == -1) {
            return;
        }
        // Asking for the loaded track again leaves it playing from its current position instead of
        // restarting it.
        if (track == BgmPlayer.currentTrack) {
            return;
        }
        if (BgmPlayer.currentTrack != -1) {
            closePlayer();
        }
        // Set before createPlayer so that a load failure inside it can reset the track to -1.
        BgmPlayer.currentTrack = track;
        BgmPlayer.currentLoop = loops;
        createPlayer(track, loops);
        try {
            setVolume(BgmPlayer.volume);
            BgmPlayer.currentPlayer.start();
        } catch (Exception ex) {}
    }

    private static void closePlayer() {
        try {
            BgmPlayer.currentPlayer.close();
        } catch (Exception ex) {}
    }

    public static void release() {
        if (BgmPlayer.currentTrack == -1) {
            return;
        }
        try {
            BgmPlayer.currentPlayer.close();
            // Forgetting the track makes the next play build a fresh player, even for the same id.
            BgmPlayer.currentTrack = -1;
        } catch (Exception ex) {}
    }

    public static void stop() {
        if (BgmPlayer.currentTrack == -1) {
            return;
        }
        try {
            // The track stays remembered, so resume continues from the paused position, and play
            // of this same id is still ignored.
            BgmPlayer.currentPlayer.stop();
        } catch (Exception ex) {}
    }

    public static void resume() {
        if (BgmPlayer.currentTrack == -1) {
            return;
        }
        try {
            BgmPlayer.currentPlayer.start();
        } catch (Exception ex) {}
    }

    static {
        BgmPlayer.volume = 50;
    }
}
