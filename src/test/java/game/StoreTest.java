package game;

import static org.junit.Assert.assertEquals;

import com.garsario.framework.plugin.cz.LTCharge;
import org.junit.Test;
import unnamed.HeroScene;

/** The store (state 24) prices a purchase; the billing answers (unpaid unless the test sets it), nothing is granted, back returns to play. */
public class StoreTest extends GameTest {
    @Test
    public void billingAnswersAndNothingIsGranted() {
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
        long money = hero.money;
        int items = QuestTest.stock(hero.bag) + QuestTest.stock(hero.items);
        press(FIRE);
        assertEquals("the billing says unpaid", "购买未成功", get(StoreScreen.class, "message"));
        assertEquals(24, CGame.state);
        expectState(4, SOFT_R);
        assertEquals(money, hero.money);
        assertEquals(items, QuestTest.stock(hero.bag) + QuestTest.stock(hero.items));

        LTCharge.getInstance().setPaid(true);
        walkTo(slot(1, 10) - 20);
        walkInto(1);
        assertEquals(18, talk());
        answer(3);
        assertEquals("the store", 24, talk());
        press(FIRE);
        assertEquals("the billing says paid", "购买成功", get(StoreScreen.class, "message"));
        expectState(4, SOFT_R);
        assertEquals(money, hero.money);
        assertEquals(items, QuestTest.stock(hero.bag) + QuestTest.stock(hero.items));
    }
}
