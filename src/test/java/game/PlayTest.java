/*
 * Plays level 0 with real keys: walking, single and double jumps, an attack, both skills and the
 * hero switch. It checks the HUD and minimap by counting screen colours, then walks past the
 * village head towards the monster to see the camera follow and actors enter and leave view.
 * jump() returns a height in pixels and waits until the hero is standing again, so later steps
 * start from rest.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Camera;
import unnamed.HeroScene;
import unnamed.Sprite;

/** Walk, jump and double jump, attack, the two skills (MP cost, the flash ends), the hero switch, HUD, minimap, camera, actors coming and going. */
public class PlayTest extends GameTest {
    /** Height of a jump (up pressed once, or again in the air), in pixels. */
    static int jump(boolean twice) {
        HeroScene hero = CGame.player;
        // Positions are shifted right by 8 to get pixels, as heroX does. Screen y grows downward,
        // so the top of the jump is the smallest y seen.
        int ground = hero.posY >> 8, top = ground;
        press(UP);
        if (twice) {
            // The second press waits until the hero is 8 pixels up, so it comes in the air and
            // counts as a double jump.
            waitFor("rising", () -> (hero.posY >> 8) < ground - 8);
            press(UP);
        }
        // At least three frames run so the hero can leave the ground. The loop then continues
        // until he is back at ground level, capped at 100 frames.
        for (int i = 0; i < 100 && (i < 3 || (hero.posY >> 8) < ground); i++) {
            frames(1);
            top = Math.min(top, hero.posY >> 8);
        }
        assertEquals("landed", ground, hero.posY >> 8);
        waitFor("the hero standing", () -> hero.action == 0);
        return ground - top;
    }

    @Test
    public void walkJumpAttackSkillsHudCamera() {
        newGame();
        HeroScene hero = CGame.player;
        check("the HUD", colours(0, 0, 140, 56) > 6);
        check("the minimap", colours(350, 0, 50, 50) > 3);

        int x = heroX();
        hold(RIGHT, 8);
        check("walks right", heroX() > x);
        x = heroX();
        hold(LEFT, 8);
        check("walks left", heroX() < x);
        waitFor("the hero standing", () -> hero.action == 0);

        int single = jump(false);
        int twice = jump(true);
        check("jumps " + single + ", double " + twice, single > 4 && twice > single);

        check("attacks", whileHeld(FIRE, () -> hero.action == 3));
        waitFor("the hero standing", () -> hero.action == 0);

        int mp = hero.stats[2];
        press(55);
        check("skill 1 costs MP", hero.stats[2] < mp);
        waitFor("the hero standing", () -> hero.action == 0);
        frames(2);
        // Palette 0 two frames after the skill shows that its flash has ended.
        assertEquals("the skill's flash ends", 0, hero.sprite.getPalette());
        mp = hero.stats[2];
        press(57);
        // Key 57 is skill 2; with the MP left after skill 1 it is refused, so MP must not change.
        assertEquals("skill 2 refused without the MP", mp, hero.stats[2]);

        Sprite first = hero.sprite;
        GameItem[] skills = hero.equips;
        press(48); // level 0 lets '0' switch the hero
        // the game's thread sets stats[37] before it swaps the skills
        waitFor("the other hero, his sprite and skills", () -> hero.stats[37] == 1 && hero.sprite != first && hero.equips != skills);
        waitFor("the hero standing", () -> hero.action == 0);
        press(48);
        waitFor("the first hero again", () -> hero.stats[37] == 0 && hero.action == 0);
        check("his skills again", hero.equips == skills);

        // actor() is null while an actor is out of view: the monster (2) is not yet active, while
        // the portal (7) near the start is.
        check("the monster is away", actor(2) == null);
        check("the portal is in view", actor(7) != null);
        walkInto(1);
        talk();
        answer(1);
        talk();
        int camera = Camera.x;
        walkTo(slot(2, 8) - 150);
        // Camera.x must grow as the hero moves right, and the hero must stay within 100 pixels of
        // 200 past it, the middle of the 400-pixel-wide screen.
        check("the camera follows", Camera.x > camera && Math.abs(heroX() - Camera.x - 200) < 100);
        check("the monster comes into view", actor(2) != null);
        check("the portal goes out of view", actor(7) == null);
    }
}
