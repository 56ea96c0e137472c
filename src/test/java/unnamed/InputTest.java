package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Key codes to masks, and what one frame's update makes of presses (CGame.keyPressed/keyReleased feed setKeys). */
public class InputTest {
    static void key(int code, boolean down) {
        int mask = Input.mapKey(code);
        Input.setKeys(Input.keys = down ? Input.keys | mask : Input.keys & ~mask);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Input.update();
        }
    }

    @Test
    public void keypadDigitsAndTapCodesMapToMasks() {
        // codes the game tests do not send: keypad digits, and the codes taps and drags send
        int[][] codes = {{50, 1}, {56, 2}, {52, 4}, {54, 8}, {48, 16}, {49, 32}, {51, 64}, {53, 0x4000},
                {1, 1}, {2, 2}, {3, 4}, {4, 8}, {5, 0x4000}, {6, 0x1000}, {7, 0x2000}, {0, 0}, {-8, 0}, {65, 0}};
        for (int[] c : codes) {
            assertEquals("key " + c[0], c[1], Input.mapKey(c[0]));
        }
    }

    @Test
    public void pressLatchesOneFrameHeldRepeatConsumeClear() {
        Input.clear();
        frames(20);
        key(-5, true); // a tap shorter than a frame still counts, for one frame
        key(-5, false);
        frames(1);
        assertTrue(Input.isPressed(0x4000));
        assertFalse(Input.isHeld(0x4000));
        frames(1);
        assertFalse(Input.isPressed(0x4000));

        key(-4, true); // held: pressed in its first frame, held after, released when it comes up
        frames(1);
        assertTrue(Input.isPressed(8) && !Input.isHeld(8) && !Input.isRepeat(8));
        frames(1);
        assertTrue(!Input.isPressed(8) && Input.isHeld(8) && !Input.isReleased());
        key(-4, false);
        frames(1);
        assertTrue(!Input.isHeld(8) && Input.isReleased());

        key(-4, true); // pressed again 2 frames after: a double tap
        key(-4, false);
        frames(1);
        assertTrue(Input.isRepeat(8) && !Input.isRepeat(1));
        frames(8);
        key(-4, true); // 9 frames after: not one
        key(-4, false);
        frames(1);
        assertFalse(Input.isRepeat(8));

        Input.keys |= 0x4000; // written straight into keys (dialog auto-advance): pressed at once, that frame only
        assertTrue(Input.isPressed(0x4000));
        frames(1);
        assertFalse(Input.isPressed(0x4000));
        Input.keys = 0;
        Input.setKeys(0);
        frames(1);

        key(-1, true);
        frames(1);
        Input.consume(); // drops the press, the key stays held
        assertFalse(Input.isPressed(1));
        frames(1);
        assertTrue(Input.isHeld(1));
        Input.clear(); // forgets it; another key goes down and counts alone
        assertFalse(Input.isHeld(1));
        key(-3, true);
        frames(1);
        assertTrue(Input.isPressed(4) && !Input.isPressed(1) && !Input.isHeld(1));
    }
}
