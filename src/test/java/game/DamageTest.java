package game;

import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.HeroScene;

/** The damage rule of every blow (Actor.interactWith, onHurt), on an actor outside the level. */
public class DamageTest extends GameTest {
    @Test
    public void blowLessDefenceAtLeastOneCriticalDoublesKillPaysTheHero() {
        newGame();
        Actor monster = new Actor(), other = new Actor();
        monster.stats[0] = 30;
        monster.stats[5] = 4;
        other.stats[4] = 10;
        assertFalse(monster.interactWith(other)); // critical 0 %: attack less defence
        assertEquals(24, monster.stats[0]);
        check("was hit", monster.checkFlag(0x40100000));
        other.stats[4] = 2;
        monster.interactWith(other); // at least 1
        assertEquals(23, monster.stats[0]);
        monster.flashTimer = 3; // invulnerable: nothing
        assertFalse(monster.onHurt(50));
        assertEquals(23, monster.stats[0]);
        monster.flashTimer = 0;
        other.stats[4] = 10;
        other.stats[6] = 101;
        assertTrue(monster.interactWith(other)); // critical: double attack less defence
        assertEquals(7, monster.stats[0]);
        monster.stats[35] = 40;
        monster.interactWith(other); // killed, not by the hero: HP stops at 0, no experience
        assertEquals(0, monster.stats[0]);
        assertEquals(0, other.stats[35]);
        assertFalse(monster.onHurt(50)); // dead: nothing

        HeroScene hero = CGame.player;
        int exp = hero.stats[35];
        monster.stats[0] = 1;
        monster.stats[35] = 3; // too little for a level-up, which the game loop would spend it on
        monster.interactWith(hero); // killed by the hero: its experience
        assertEquals(0, monster.stats[0]);
        assertEquals(exp + 3, hero.stats[35]);
    }
}
