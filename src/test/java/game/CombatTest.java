package game;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;
import unnamed.Actor;
import unnamed.Camera;
import unnamed.HeroScene;

/** A monster fights back; beaten, it drops money and an item the hero picks up; HP 0 ends the game. */
public class CombatTest extends GameTest {
    /** Yellow pixels where the actor's floating texts rise. */
    static int yellowOver(Actor actor) {
        BufferedImage screen = screen();
        int x = (actor.posX >> 8) - Camera.x, y = (actor.posY >> 8) - Camera.y - 60, n = 0;
        for (int j = Math.max(0, y - 40); j < Math.min(240, y + 20); j++) {
            for (int i = Math.max(0, x - 40); i < Math.min(400, x + 40); i++) {
                n += (screen.getRGB(i, j) & 0xffffff) == 0xffff00 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void fightLootAndDie() {
        newGame();
        HeroScene hero = CGame.player;
        walkInto(1); // past the village head
        talk();
        answer(1);
        talk();
        walkTo(slot(2, 8) - 100);
        check("the monster comes into view", actor(2) != null);
        int hp = hero.stats[0];
        for (int i = 0; hero.stats[0] >= hp; i++) { // stand close until it strikes
            check("the monster's blow", i < 100);
            int dx = (actor(2).posX >> 8) - heroX();
            if (Math.abs(dx) > 30 || Math.abs(dx) < 12) {
                walkAfter(heroX() + dx - (dx < 0 ? -20 : 20));
            }
            frames(5);
        }
        defeat(2);
        waitFor("the drops", () -> actor(5) != null && actor(6) != null);
        long money = hero.money;
        int bag = hero.bag.size();
        walkTo(actor(5).posX >> 8);
        waitFor("the money picked up", () -> hero.money > money);
        walkTo(actor(6).posX >> 8);
        waitFor("the item picked up", () -> hero.bag.size() > bag);
        walkTo(366); // the map buffer's edge crosses the view here
        int hurt = hero.stats[0], food = QuestTest.stock(hero.bag);
        check("the HP text over the hero", whileHeld(42, () -> yellowOver(hero) > 10)); // the HP food hot key
        check("'*' eats the food", hero.stats[0] > hurt && QuestTest.stock(hero.bag) == food - 1);

        walkInto(1); // back past the village head to the hazard
        talk();
        answer(1);
        talk();
        walkInto(3);
        waitFor("game over", () -> CGame.state == 23);
        assertEquals(0, Math.max(0, hero.stats[0]));
        expectState(2, SOFT_R);
    }
}
