/*
 * Drives the main menu through Help, About, Sound and Continue, reading CGame fields by
 * reflection. The tests in this class share one running game and JUnit sets no order, so each test
 * starts by choosing a menu item and ends back in state 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.StateFlags;

/** Help and About (paging, back), sound on/off, and Continue without a save. */
public class MenuPagesTest extends GameTest {
    @Test
    public void helpAndAboutPageAndGoBack() {
        choose(4);
        waitFor("help", () -> CGame.state == 9);
        expectState(2, SOFT_R);
        choose(5);
        waitFor("about", () -> CGame.state == 10);
        frames(2);
        int pages = (Integer) get(CGame.class, "helpPageCount");
        check("the about text fills pages", pages >= 1);
        for (int page = 1; page < pages; page++) {
            press(RIGHT);
            assertEquals(page, get(CGame.class, "helpPage"));
        }
        // Paging right past the last page must leave helpPage at pages - 1; with one page it stays
        // at 0.
        press(RIGHT);
        assertEquals("no page after the last", pages - 1, get(CGame.class, "helpPage"));
        press(LEFT);
        // Math.max covers a single page: pages - 2 would be -1, but left from page 0 stays at 0.
        assertEquals(Math.max(0, pages - 2), get(CGame.class, "helpPage"));
        expectState(2, SOFT_R);
    }

    @Test
    public void soundOffAndOn() {
        choose(3);
        waitFor("the sound menu", () -> CGame.state == 21);
        press(DOWN);
        check("music off", !StateFlags.soundOn && !PauseTest.music());
        expectState(2, SOFT_R);
        check("stays off", !StateFlags.soundOn && !PauseTest.music());
        choose(3);
        waitFor("the sound menu", () -> CGame.state == 21);
        // The sound menu reopens with its cursor on the current setting, so after sound was turned
        // off, off (index 1) is selected.
        assertEquals("off is selected", 1, get(CGame.class, "menuIndex"));
        press(UP);
        check("music on", StateFlags.soundOn);
        expectState(2, SOFT_R);
        check("the music plays", PauseTest.music());
    }

    @Test
    public void continueWithoutSaveSaysSo() {
        // Continue with no save stays in state 2 and raises noSavePrompt instead of loading.
        choose(1);
        check("the no-save message", (Boolean) get(CGame.class, "noSavePrompt"));
        assertEquals(2, CGame.state);
        press(SOFT_R);
        check("back closes it", !(Boolean) get(CGame.class, "noSavePrompt"));
    }
}
