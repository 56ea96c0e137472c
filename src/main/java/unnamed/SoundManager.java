/*
 * Plays the numbered sound files under /bin/ through javax.microedition.media Players and does
 * nothing while StateFlags.soundOn is false. A loop count of -1 always goes through slot 0, which
 * is closed and rebuilt for each request, so only one such track plays at a time. Other loop
 * counts keep a cached, prefetched player per sound id and leave one that has already started
 * alone. Failures are printed and swallowed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import game.ImageLoader;

public final class SoundManager {
    /**
     * Suffix-to-content-type pairs; getMimeType scans from the last pair and returns null for a
     * name that matches none.
     */
    private static final String[][] mimeTypes = new String[][] { 
            { "mid", "audio/midi" }, { "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "aac", "audio/3gp" } };

    private static final String[] soundFiles = new String[] { 
            "1.mid", "hp.wav", "mp.wav", "task.wav", "touxiang.wav", "dead.wav", "noattack.wav", "attack.wav", "baoattack.wav", "skill1.wav",
            "skill2.wav", "hurt.wav", "uplevel.wav", "UIskillpointer.wav", "UI_condition_fail.wav", "UI_make_ok.wav", "UIok.wav", "UIback.wav", "get_goodequid.wav", "drop_goodequid.wav",
            "money.wav", "good7_16.wav", "equid0_9.wav", "equid10_15.wav", "attack_18.wav", "attack_19.wav", "attack_20.wav", "select.wav", "3_4map.mid", "bossmap.mid",
            "othermap.mid" };

    private static final int soundCount = SoundManager.soundFiles.length;

    /**
     * 28 slots for 31 file names, so ids 28 to 30, the last three tracks, are held only through
     * the loop-count -1 path in slot 0.
     */
    private static Player[] soundPlayers = new Player[SoundManager.soundFiles.length - 3];

    private static int currentLoopCount;

    private static int currentSoundId;

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int i = SoundManager.mimeTypes.length;
        while (--i >= 0) {
            if (fileName.endsWith(SoundManager.mimeTypes[i][0])) {
                mimeType = SoundManager.mimeTypes[i][1];
                break;
            }
        }
        return mimeType;
    }

    /**
     * Opens "/bin/" plus the file name and moves the player through realize and prefetch, so start
     * need not load it; any failure propagates to the caller's catch.
     */
    private static Player createPlayer(int soundId) throws Exception {
        InputStream is = ImageLoader.openStream(new StringBuffer().append("/bin/")
                .append(SoundManager.soundFiles[soundId]).toString());
        Player p = Manager.createPlayer(is, getMimeType(SoundManager.soundFiles[soundId]));
        p.realize();
        p.prefetch();
        return p;
    }

    public static void releaseAll() {
        // Starts at 1, so the player in slot 0 from the looping path is left alone.
        for (int i = 1; i < soundPlayers.length; i++)
            stopSound(i);
    }

    public static void play(int soundId) {
        playSound(soundId, -1);
    }

    public static void playSound(int soundId, int loopCount) {
        if (!StateFlags.soundOn)
            return;
        // Ids outside 0..30 are ignored.
        if (soundId < 0 || soundId > soundCount - 1)
            return;
        try {
            if (loopCount == -1) {
                // The old player is stopped (stop does nothing unless it is started) and closed.
                if (soundPlayers[0] != null) {
                    soundPlayers[0].stop();
                    soundPlayers[0].close();
                    soundPlayers[0] = null;
                }
                soundPlayers[0] = createPlayer(soundId);
                currentSoundId = soundId;
                currentLoopCount = loopCount;
                soundPlayers[0].setLoopCount(loopCount);
                soundPlayers[0].start();
                return;
            }
            if (soundPlayers[soundId] == null)
                soundPlayers[soundId] = createPlayer(soundId);
            currentLoopCount = loopCount;
            // A player that has already started is left running, so repeated requests during
            // playback neither restart it nor change its loop count, although currentLoopCount is
            // still updated.
            if (soundPlayers[soundId].getState() != Player.STARTED) {
                soundPlayers[soundId].setLoopCount(loopCount);
                soundPlayers[soundId].start();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Closing and clearing the slot makes the next request build a new player; an id outside the
     * array throws inside the try and is printed.
     */
    public static void stopSound(int soundId) {
        try {
            if (soundPlayers[soundId] != null) {
                soundPlayers[soundId].stop();
                soundPlayers[soundId].close();
                soundPlayers[soundId] = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public SoundManager() {
        // Each construction resets the shared static currentSoundId to -1.
        currentSoundId = -1;
    }
}
