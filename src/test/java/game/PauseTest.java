/*
 * Pauses and resumes a running game through MicroEmulator's MIDlet access, checking
 * CGame.pausedByNotify and SoundManager's first player. MenuPagesTest also uses music() to tell
 * whether music is playing.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import unnamed.SoundManager;

/** pauseApp shows the pause screen and stops the music; back resumes play and the music. */
public class PauseTest extends GameTest {
    static boolean music() {
        // Music counts as playing when slot 0 of SoundManager.soundPlayers holds a player.
        return ((Object[]) get(SoundManager.class, "soundPlayers"))[0] != null;
    }

    @Test
    public void pauseAndResume() throws Exception {
        Player title = (Player) ((Object[]) get(SoundManager.class, "soundPlayers"))[0];
        // The title music is stopped first; after newGame it must be CLOSED, not merely stopped.
        title.stop(); // as the platform stops it on an interruption
        newGame();
        assertEquals("the stopped title music is closed", Player.CLOSED, title.getState());
        check("music plays", music());
        MIDletBridge.getMIDletAccess().pauseApp();
        check("paused", (Boolean) get(CGame.class, "pausedByNotify"));
        check("music stops", !music());
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int x = heroX();
        hold(RIGHT, 6);
        // Even after startApp, the hero must not move while right is held for six frames, because
        // the pause screen stays up until back is pressed.
        check("the pause screen holds the game", heroX() == x && (Boolean) get(CGame.class, "pausedByNotify"));
        check("the pause screen is drawn", colours(0, 0, 400, 240) > 1);
        press(SOFT_R);
        check("back resumes", !(Boolean) get(CGame.class, "pausedByNotify") && CGame.state == 4);
        // Back must both clear the pause and start a player in slot 0 again.
        check("music again", music());
        hold(RIGHT, 6);
        check("play goes on", heroX() > x);
    }
}
