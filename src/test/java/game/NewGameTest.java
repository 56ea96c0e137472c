/*
 * Follows New Game from the story through the loading screen into level 0. It then makes a save at
 * actor 4 and checks that New Game over that save asks before overwriting it.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.SaveManager;

/** The story scrolls and '#' skips it, level 0 loads (tip, progress), play; over a save New Game asks first. */
public class NewGameTest extends GameTest {
    @Test
    public void storyLoadingPlayAndOverwriteQuestion() {
        choose(0);
        waitFor("the story", () -> (Boolean) get(CGame.class, "storyPlaying") && get(CGame.class, "textLines") != null);
        int start = CGame.timer;
        frames(5);
        check("the story scrolls", CGame.timer > start);
        // Key code 35 is '#', which skips the story.
        press(35);
        waitFor("the loading screen", () -> CGame.state == 3);
        check("a tip", get(CGame.class, "textLines") != null);
        int progress = (Integer) get(CGame.class, "loadProgress");
        frames(3);
        // Loading may finish within the three frames, so having left state 3 also passes.
        check("progress", CGame.state != 3 || (Integer) get(CGame.class, "loadProgress") > progress);
        waitFor("play", () -> CGame.state == 4);
        frames(2);
        assertEquals(0, CGame.levelId);
        check("the hero lives", CGame.player.stats[0] > 0);

        walkInto(4); // the save point
        waitFor("a save", SaveManager::hasSave);
        toMainMenu();
        // With a save present, the main menu opens on Continue (index 1).
        assertEquals("Continue is selected over a save", 1, get(CGame.class, "menuIndex"));
        choose(0);
        check("asks to overwrite", (Boolean) get(CGame.class, "overwritePrompt"));
        press(SOFT_R);
        check("back keeps the save", !(Boolean) get(CGame.class, "overwritePrompt") && SaveManager.hasSave());
        // The first fire reopens the prompt and the second confirms it; the save is then gone and
        // the story starts.
        press(FIRE, FIRE);
        check("OK starts the story", (Boolean) get(CGame.class, "storyPlaying") && !SaveManager.hasSave());
    }
}
