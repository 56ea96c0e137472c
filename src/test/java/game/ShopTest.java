package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.HeroScene;

/** Trade: shop (no money: its message; buy, sell), exchange (no material: its message; ten ores gathered in play: money), bag use. */
public class ShopTest extends GameTest {
    /** Talks to the village head again and picks {@code option} (0 quest, 1 shop, 2 exchange). */
    static void visit(int option) {
        walkTo(heroX() < slot(1, 10) ? slot(1, 10) - 20 : slot(1, 12) + 20);
        walkInto(1);
        assertEquals(18, talk());
        answer(option);
        assertEquals(20, talk());
    }

    @Test
    public void shopExchangeBag() {
        newGame();
        HeroScene hero = CGame.player;
        walkInto(1);
        talk();
        answer(0);
        assertEquals(14, talk());
        expectState(4, SOFT_R);

        visit(1);
        assertEquals("the shop", 11, MenuTest.menu("activeScreen"));
        press(FIRE, FIRE); // one 馒头 with no money
        check("not enough money", (Boolean) MenuTest.menu("buyFailed"));
        press(SOFT_R, SOFT_R); // the message, the count dialog
        expectState(4, SOFT_R);

        visit(2);
        assertEquals("the exchange", 13, MenuTest.menu("activeScreen"));
        check("not enough material", whileHeld(FIRE, () -> (Boolean) MenuTest.menu("exchangeFailed")));
        expectState(4, SOFT_R);

        walkTo(slot(2, 8) - 100);
        defeat(2);
        waitFor("the money drop", () -> actor(5) != null);
        walkTo(actor(5).posX >> 8);
        waitFor("money", () -> hero.money > 0);
        long money = hero.money;
        int items = QuestTest.stock(hero.bag);

        visit(1);
        press(FIRE, RIGHT, FIRE); // two 馒头
        int cost = ((GameItem) GameItem.createItems((byte) 0, (byte) 1)[0]).getCost();
        assertEquals("paid", money - 2 * cost, hero.money);
        assertEquals("bought", items + 2, QuestTest.stock(hero.bag));
        expectState(4, SOFT_R);

        MenuTest.open(2);
        assertEquals("the bag", 3, MenuTest.menu("activeScreen"));
        press(FIRE, FIRE); // use
        assertEquals("eaten", items + 1, QuestTest.stock(hero.bag));
        press(FIRE, DOWN, FIRE, FIRE); // sell one
        assertEquals("sold", items, QuestTest.stock(hero.bag));
        assertEquals("half the price back", money - 2 * cost + cost / 2, hero.money);
        expectState(4, SOFT_R);

        String ore = String.valueOf(GameItem.create((short) 1, (short) 7).getMagic());
        walkTo(slot(20, 8) + 8); // over the ten copper ores east of the monster
        waitFor("ten ores", () -> hero.bag.get(ore) != null && ((GameItem) hero.bag.get(ore)).attributes[2] == 10);
        money = hero.money;
        visit(2);
        check("exchanged: its message", whileHeld(FIRE, () -> (Boolean) MenuTest.menu("exchanging"))); // the first row: copper x10
        assertEquals("paid for the ores", money + 300, hero.money);
        check("the ores are spent", hero.bag.get(ore) == null);
    }
}
