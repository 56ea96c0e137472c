/*
 * Plays through a level change, a scripted scene and a camera flight with GameTest's input
 * helpers. It asserts the hero's spawn position, the dialog each step opens, and the script
 * variable and countdown that the scene leaves set.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Camera;
import unnamed.ScriptEngine;

/** Level changes to another level's spawn point, a scene (state 19), a camera flight (state 17). */
public class ScriptsTest extends GameTest {
    static void arrive(int level) {
        waitFor("level " + level, () -> CGame.levelId == level && CGame.state != 3);
        frames(2);
    }

    @Test
    public void levelChangesSceneAndFlight() {
        newGame();
        walkInto(7); // the portal to level 17
        arrive(17);
        assertEquals(200, heroX());
        // posY is fixed point with 8 fraction bits, so the check allows up to 2 px either side of
        // y 170.
        check("at the spawn point", Math.abs((CGame.player.posY >> 8) - 170) < 3);
        waitFor("play", () -> CGame.state == 4);

        tap((slot(2, 10) + slot(2, 12)) / 2, (slot(2, 11) + slot(2, 13)) / 2); // steer onto the sign to level 1
        arrive(1);
        assertEquals(40, heroX());
        waitFor("the scene", () -> CGame.state == 19 && actor(1) != null);
        // The visitor's x is taken before the dialog so that its walk can be seen; it may also
        // have left by then, hence the null case.
        int x = actor(1).posX;
        waitFor("the scene's dialog", () -> CGame.state == 15);
        check("the visitor walked in", actor(1) == null || actor(1).posX != x);
        assertEquals(17, talk());
        int from = Camera.x;
        // The flight counts as under way only once Camera.x has passed more than 100 beyond where
        // it stood.
        waitFor("the camera flown out", () -> Camera.x > from + 100);
        waitFor("the closing dialog", () -> CGame.state == 15);
        assertEquals(4, talk());
        assertEquals(1, ScriptEngine.variables[1]);
        check("the countdown runs", CGame.countdownActive);
        press(48);
        check("no hero switch in level 1", CGame.player.stats[37] == 0 && "不能在此切换主角".equals(((Object[]) CGame.player.floatingTexts.lastElement())[0]));
    }
}
