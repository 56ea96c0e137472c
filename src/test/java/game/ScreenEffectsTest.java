/*
 * Exercises ScreenEffects' static window table and effect values by drawing them into a 400x240
 * off-screen image, with no game loop running. drawUntil keeps drawing windows and reads a slot's
 * type, column 0 of its row in windowTable, until it reaches the wanted value. The tests expect 1
 * once a window has opened and 0 once it has closed after advanceWindowState. All this state is
 * static, so the window test clears the table before and after it runs.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import unnamed.ScreenEffects;

/** Rules of the screen effects, drawn off screen at the main menu: windows open and close, wipe, snow. */
public class ScreenEffectsTest extends GameTest {
    static final Graphics g = Image.createImage(400, 240).getGraphics();

    static int type(int slot) {
        return ((int[][]) get(ScreenEffects.class, "windowTable"))[slot][0];
    }

    /** Draws until the window's type is {@code type}; false if it does not get there. */
    static boolean drawUntil(int slot, int type) {
        // The cap of 40 draws turns a window that never reaches the type into a failed check
        // instead of an endless loop.
        for (int i = 0; i < 40 && type(slot) != type; i++) {
            ScreenEffects.drawWindows(g);
        }
        return type(slot) == type;
    }

    @Test
    public void windowsOpenAndCloseAgainInTheirSlot() {
        ScreenEffects.clearWindows();
        int slot = ScreenEffects.addWindow(20, 20, 120, 60, 2, 0, 3);
        check("type 2 opens", drawUntil(slot, 1));
        ScreenEffects.advanceWindowState(slot);
        check("and closes", drawUntil(slot, 0));

        slot = ScreenEffects.addWindow(20, 20, 120, 60, 5, 0, 3);
        check("type 5 opens", drawUntil(slot, 1));
        ScreenEffects.advanceWindowState(slot);
        check("and closes", drawUntil(slot, 0));
        // Getting the same slot back shows that closing to type 0 frees it for addWindow.
        assertEquals("the slot is free again", slot, ScreenEffects.addWindow(20, 20, 120, 60, 6, 0, 3));
        check("type 6 opens in it", drawUntil(slot, 1));
        ScreenEffects.clearWindows();
    }

    @Test
    public void wipeRunsAgainAndSnowFalls() {
        int[] effects = ScreenEffects.getEffectValues();
        ScreenEffects.startWipe((byte) 0);
        // effects[2] is read again after each draw, so the loop relies on getEffectValues handing
        // back the same array that drawEffects changes; 20 draws bound the wait.
        for (int i = 0; i < 20 && effects[2] > 0; i++) {
            ScreenEffects.drawEffects(g);
        }
        assertEquals("the wipe ends", 0, effects[2]);
        ScreenEffects.startWipe((byte) 0);
        ScreenEffects.drawEffects(g);
        assertEquals("a second wipe is drawn", 1, effects[2]);
        ScreenEffects.setEffectValue(0, 2);

        ScreenEffects.setEffectValue(1, 6);
        // These two draws with the changed value carry no assertion, so they only check that
        // drawing runs through.
        ScreenEffects.drawEffects(g);
        ScreenEffects.drawEffects(g);
        ScreenEffects.setEffectValue(0, 6);
    }
}
