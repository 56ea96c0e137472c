/*
 * Takes quest 0 from actor 1, checks the quest log's wrapped description, beats monster 2 and
 * hands the quest in. The hero's money, stats and item totals are captured before hand-in and
 * checked against the quest's reward fields. It ends by equipping the reward armour through
 * MenuTest.open. SaveContinueTest also uses stock() and fire().
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Hashtable;
import org.junit.Test;
import unnamed.HeroScene;
import unnamed.Quest;
import unnamed.ScreenEffects;
import unnamed.Style;
import unnamed.UiManager;

/** Accept the quest at the giver, complete it, hand it in, get the rewards the quest screen lists. */
public class QuestTest extends GameTest {
    /**
     * Totals attributes[2] over every item in the table; the tests compare these totals before and
     * after rewards and across a save.
     */
    static int stock(Hashtable<?, ?> items) {
        int n = 0;
        for (Enumeration<?> e = items.elements(); e.hasMoreElements();) {
            n += ((GameItem) e.nextElement()).attributes[2];
        }
        return n;
    }

    static void fire() {
        waitFor("the quest window", () -> ScreenEffects.windowComplete);
        press(FIRE);
    }

    @Test
    public void acceptCompleteHandInRewards() {
        newGame();
        HeroScene hero = CGame.player;
        Quest quest = Quest.all[0];
        walkInto(1);
        // Talking to actor 1 stops at a question (state 18); option 0 leads to the quest giver's
        // list (state 14).
        assertEquals(18, talk());
        answer(0);
        assertEquals("the quest giver's list", 14, talk());
        fire();
        check("asks to accept", (Boolean) get(CGame.class, "acceptPrompt"));
        fire();
        assertEquals("accepted", 1, quest.status);
        fire(); // the accept text
        press(SOFT_R);
        waitFor("play", () -> CGame.state == 4);
        expectState(20, SOFT_L); // the quest log breaks the description at '#', as the giver's window does
        short[] text = UiManager.getBounds(6, 8);
        // The second line starts one lineHeight below the text box's top, and subtracting the UI
        // offsets gives screen coordinates. More than one colour there means the break at '#' put
        // text on that line.
        int secondLine = text[1] - UiManager.offsetY + Style.lineHeight;
        check("the description's second line", colours(text[0] - UiManager.offsetX, secondLine, text[2], Style.lineHeight) > 1);
        expectState(4, SOFT_R);

        walkTo(slot(2, 8) - 100);
        defeat(2);
        // Quest status goes from 1 when accepted to 99 once the monster is beaten, then to 100
        // when handed in.
        waitFor("the quest done", () -> quest.status == 99);

        walkInto(1);
        assertEquals(18, talk());
        answer(0); // the quest
        assertEquals(14, talk());
        long money = hero.money;
        int items = stock(hero.bag);
        int equipment = stock(hero.items);
        short[] stats = hero.stats.clone();
        fire();
        assertEquals("handed in", 100, quest.status);
        fire(); // the thanks
        check("the rewards listed", CGame.describeRewards(0).length() > 0 && (Boolean) get(CGame.class, "showReward"));
        fire();
        long paid = 0;
        // There are two reward type/value pairs. Type 14 pays money; -32768 and 19 are skipped
        // here; any other type is a stats index that rises by its value.
        int[][] rewards = {{quest.rewardType1, quest.rewardValue1}, {quest.rewardType2, quest.rewardValue2}};
        for (int[] r : rewards) {
            if (r[0] == 14) {
                paid += r[1];
            } else if (r[0] != -32768 && r[0] != 19) {
                assertEquals("stat " + r[0], stats[r[0]] + r[1], hero.stats[r[0]]);
            }
        }
        assertEquals("money", money + paid, hero.money);
        // A negative reward count adds nothing, hence Math.max.
        assertEquals("items", items + Math.max(0, (int) quest.rewardItemCount), stock(hero.bag));
        assertEquals("equipment", equipment + Math.max(0, (int) quest.rewardEquipCount), stock(hero.items));
        press(SOFT_R);
        waitFor("play", () -> CGame.state == 4);

        // equipment: the reward armour, compared, then put on
        check("no armour on", hero.stats[21] < 0);
        MenuTest.open(1);
        // Down to the next slot, fire to list its choices, down to the reward armour; statDiff
        // then holds its gains over what is worn.
        press(DOWN, FIRE, DOWN);
        short[] gain = (short[]) MenuTest.menu("statDiff");
        check("compared with what is worn", gain[0] != 0 || gain[1] != 0 || gain[2] != 0 || gain[3] != 0 || gain[4] != 0);
        press(FIRE);
        check("worn", hero.stats[21] >= 0 && !(Boolean) MenuTest.menu("equipping"));
        expectState(4, SOFT_R);
    }
}
