package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.HeroScene;

/** Job 13: the store (state 24) prices a purchase; the billing answers unpaid, nothing is granted, back returns to play. */
public class StoreTest extends GameTest {
    @Test
    public void unpaidPurchaseGrantsNothing() {
        newGame();
        HeroScene hero = CGame.player;
        walkInto(1);
        talk();
        answer(0); // the quest giver first; later he offers the store
        assertEquals(14, talk());
        expectState(4, SOFT_R);
        walkTo(slot(1, 10) - 20);
        walkInto(1);
        assertEquals(18, talk());
        answer(3);
        assertEquals("the store", 24, talk());
        long money = hero.exp;
        int items = QuestTest.stock(hero.bag) + QuestTest.stock(hero.items);
        press(FIRE);
        check("says unpaid", get(StoreScreen.class, "message") != null);
        assertEquals(24, CGame.state);
        expectState(4, SOFT_R);
        assertEquals(money, hero.exp);
        assertEquals(items, QuestTest.stock(hero.bag) + QuestTest.stock(hero.items));
    }
}
