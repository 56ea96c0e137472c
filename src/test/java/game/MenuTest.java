/*
 * Starts a new game and opens the in-game menu's screens in turn, checking InventoryScreen's
 * activeScreen and flags by reflection. open() expects to be in play: it enters the menu with the
 * right soft key and counts DOWN presses from the top. QuestTest also uses open(). Each screen is
 * left with the right soft key, back to play, before the next is opened, so each open() starts
 * from the same place.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.MiniMap;
import unnamed.StateFlags;

/** The in-game menu: status, equipment, enhance, skill points, quest log, settings. */
public class MenuTest extends GameTest {
    static Object menu(String field) {
        return get(InventoryScreen.class, field);
    }

    /** From play: the menu (right soft key), down to tab {@code tab}, opened. */
    static void open(int tab) {
        expectState(20, SOFT_R);
        // The menu must open at activeScreen 0, or the DOWN presses that follow would not count
        // from the first tab.
        assertEquals(0, menu("activeScreen"));
        for (int i = 0; i < tab; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void menuScreens() {
        newGame();
        open(0);
        assertEquals("status", 1, menu("activeScreen"));
        expectState(4, SOFT_R);

        open(1);
        assertEquals("equipment", 2, menu("activeScreen"));
        press(FIRE); // the weapon slot: the list to compare and equip from
        check("choosing a weapon", (Boolean) menu("equipping"));
        press(SOFT_R);
        check("back to the slots", !(Boolean) menu("equipping"));
        expectState(4, SOFT_R);

        open(3);
        assertEquals("enhance", 4, menu("activeScreen"));
        // gemShortage shows only while fire is held, so whileHeld polls during the press, and the
        // next check confirms that it clears on release.
        check("no gems: its message", whileHeld(FIRE, () -> (Boolean) menu("gemShortage")));
        check("gone on release", !(Boolean) menu("gemShortage"));
        expectState(4, SOFT_R);

        open(4);
        assertEquals("skill points", 5, menu("activeScreen"));
        check("no points: its message", whileHeld(FIRE, () -> (Boolean) menu("noSkillPoints")));
        expectState(4, SOFT_R);

        // The left soft key opens the quest log directly, as activeScreen 6, without passing
        // through the tabs.
        expectState(20, SOFT_L);
        assertEquals("quest log", 6, menu("activeScreen"));
        expectState(4, SOFT_R);

        open(5);
        assertEquals("settings", 7, menu("activeScreen"));
        boolean sound = StateFlags.soundOn;
        press(FIRE);
        check("sound toggled", StateFlags.soundOn != sound);
        press(FIRE);
        check("sound back", StateFlags.soundOn == sound);
        press(DOWN);
        // The zoom is read before and after two presses, so the check holds for whatever scale the
        // game starts with.
        byte scale = MiniMap.miniScale;
        press(FIRE);
        check("the minimap zooms", MiniMap.miniScale != scale);
        press(FIRE);
        assertEquals("and back", scale, MiniMap.miniScale);
        // Two rows below the sound row is help (state 9); back from help returns to the menu
        // (state 20), not to play.
        press(DOWN, FIRE);
        waitFor("help", () -> CGame.state == 9);
        expectState(20, SOFT_R);
        press(DOWN, FIRE);
        check("asks to confirm", (Boolean) menu("confirmReturn"));
        press(SOFT_R);
        check("back cancels", !(Boolean) menu("confirmReturn") && CGame.state == 20);
        // After the cancel the cursor is still on the return row: fire reopens the prompt and the
        // second fire confirms it.
        press(FIRE, FIRE);
        waitFor("the main menu", () -> CGame.state == 2);
    }
}
