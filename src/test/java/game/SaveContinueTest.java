/*
 * Changes state that the save must carry (MP spent, a quest taken, a script variable), saves at
 * actor 4 and captures the hero and game state. It then goes to the main menu, continues, and
 * compares the loaded hero, level, quest status and ScriptEngine.variables with those captured
 * values.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.HeroScene;
import unnamed.Quest;
import unnamed.SaveManager;
import unnamed.ScriptEngine;

/** A save made in play (the save point) is restored by Continue. */
public class SaveContinueTest extends GameTest {
    @Test
    public void continueRestoresTheSave() {
        newGame();
        HeroScene hero = CGame.player;
        int mp = hero.stats[2];
        press(55); // skill 1 spends MP
        waitFor("MP spent", () -> hero.stats[2] < mp);
        walkInto(1);
        assertEquals(18, talk());
        answer(0); // takes the quest: a script variable and a quest status change
        assertEquals(14, talk());
        // Three fires page through the quest window and accept the quest, as in QuestTest.
        QuestTest.fire();
        QuestTest.fire();
        QuestTest.fire();
        expectState(4, SOFT_R);
        walkInto(4);
        waitFor("the save", SaveManager::hasSave);
        frames(2);
        // Values are captured after the save has finished, so the comparison reflects exactly what
        // was saved.
        int x = hero.posX, y = hero.posY, level = CGame.levelId;
        short[] stats = hero.stats.clone();
        long money = hero.money;
        int items = QuestTest.stock(hero.bag), equipment = QuestTest.stock(hero.items);
        int skill0 = hero.equips[0].getId(), skill1 = hero.equips[1].getId();
        int[] variables = ScriptEngine.variables.clone();
        check("the quest is on", Quest.all[0].status == 1 && variables[0] == 1);

        // Walking 40 pixels away after saving means the position check proves the position came
        // from the save, not from the live game.
        walkTo(heroX() - 40);
        toMainMenu();
        choose(1);
        waitFor("play", () -> CGame.state == 4);
        frames(2);
        HeroScene loaded = CGame.player;
        assertEquals(level, CGame.levelId);
        // Positions are compared in whole pixels, as heroX reads them.
        assertEquals(x >> 8, loaded.posX >> 8);
        assertEquals(y >> 8, loaded.posY >> 8);
        assertArrayEquals(stats, loaded.stats);
        assertEquals(money, loaded.money);
        assertEquals(items, QuestTest.stock(loaded.bag));
        assertEquals(equipment, QuestTest.stock(loaded.items));
        assertEquals(skill0, loaded.equips[0].getId());
        assertEquals(skill1, loaded.equips[1].getId());
        assertEquals(1, Quest.all[0].status);
        assertArrayEquals(variables, ScriptEngine.variables);
    }
}
