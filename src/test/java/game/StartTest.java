package game;

import static org.junit.Assert.assertEquals;

import lt.sms.cm.CMSMS;
import org.junit.Test;
import unnamed.Sprite;
import unnamed.StateFlags;

/** The MIDlet opens the main menu with its title animation; up/down move the selection. */
public class StartTest extends GameTest {
    @Test
    public void mainMenuAfterTitleAnimation() {
        assertEquals(2, CGame.state);
        // the intro (action 0) played to its end and the menu loop (action 1) runs
        Sprite title = (Sprite) get(CGame.class, "menuAnimation");
        assertEquals(1, title.action);
        check("the title is drawn", colours(0, 0, 400, 240) > 2);
        assertEquals(CMSMS.isMusic(), StateFlags.soundOn);
        assertEquals("the title music", CMSMS.isMusic(), PauseTest.music());

        assertEquals("no save: New Game selected", 0, get(CGame.class, "menuIndex"));
        int[] expected = {1, 2, 3, 2, 1, 0, 6};
        int[] keys = {DOWN, DOWN, DOWN, UP, UP, UP, UP};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, expected[i], get(CGame.class, "menuIndex"));
        }
    }
}
