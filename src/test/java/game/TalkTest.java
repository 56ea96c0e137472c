/*
 * Talks to the village head twice. Answering 1 stores 1 in GameData.answers[0], shows dialog 2 and
 * leaves script variable 0 at 0. Answering 0 shows dialog 1, opens the quest list (state 14) and
 * sets that variable to 1.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.GameData;
import unnamed.ScreenEffects;
import unnamed.ScriptEngine;

/** A dialog with portrait; the option chosen in a question changes what follows. */
public class TalkTest extends GameTest {
    @Test
    public void dialogWithPortraitAndQuestionBranches() {
        newGame();
        walkInto(1); // the village head
        // windowComplete is awaited as well, so the portrait and colour checks run on a fully
        // drawn dialog window.
        waitFor("his dialog", () -> CGame.state == 15 && ScreenEffects.windowComplete);
        check("a portrait", get(CGame.class, "portrait") != null);
        check("the dialog is drawn", colours(4, 184, 392, 48) > 2);
        assertEquals(18, talk());
        answer(1); // no
        assertEquals(1, GameData.answers[0]);
        waitFor("the answer's dialog", () -> CGame.state == 15);
        assertEquals("the refusal", 2, CGame.dialogId);
        assertEquals(4, talk());
        assertEquals(0, ScriptEngine.variables[0]);

        walkTo(slot(1, 10) - 30);
        walkInto(1); // again, now yes
        assertEquals(18, talk());
        answer(0);
        waitFor("the answer's dialog", () -> CGame.state == 15);
        assertEquals("the thanks", 1, CGame.dialogId);
        assertEquals("the quest list", 14, talk());
        assertEquals(1, ScriptEngine.variables[0]);
    }
}
