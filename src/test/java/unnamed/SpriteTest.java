package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Playing an action frame by frame (Loader's frame layout, no pieces so no images). */
public class SpriteTest {
    /** {duration, event, pieces 0, rects 1, kind 2 attack, x1 5, y1 -10, x2 20, y2 0}. */
    static short[] frame(int duration) {
        return new short[] {(short) duration, 0, 0, 1, 2, 5, -10, 20, 0};
    }

    @Test
    public void actionEndsOnItsLastFrameLoopingOneStartsAgain() {
        Loader anim = new Loader();
        anim.loops = new byte[] {0, 1};
        anim.frames = new short[][][] {{frame(2), frame(1)}, {frame(1), frame(1)}};
        Sprite s = new Sprite(anim, 0, 0, 0);
        s.setFlag(1);
        s.update();
        s.update();
        assertEquals(1, s.frameIndex);
        assertFalse(s.hasFlag(4));
        s.update(); // the last frame's time is up: ended, and it stays there
        assertTrue(s.hasFlag(4));
        s.update();
        assertEquals(1, s.frameIndex);
        s.setAction(1); // a new action clears the end, not the caller's bits
        assertTrue(!s.hasFlag(4) && s.hasFlag(1));
        s.update();
        assertEquals(1, s.frameIndex);
        s.update();
        assertTrue(s.hasFlag(4));
        assertEquals(0, s.frameIndex);

        short[] box = new short[4];
        assertArrayEquals(new short[] {105, 40, 120, 50}, s.getRect(2, 100, 50, box));
        s.setMirror(-1); // facing left: the box mirrored about the origin
        assertArrayEquals(new short[] {80, 40, 95, 50}, s.getRect(2, 100, 50, box));
        assertArrayEquals(new short[] {100, 50, 100, 50}, s.getRect(1, 100, 50, box)); // no body box
    }
}
