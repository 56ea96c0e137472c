package game;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Font;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/** The rectangle tests taps and hits use, and line breaking of the text boxes. */
public class ImageLoaderTest {
    @Test
    public void inRectTakesGroupsOfFourEdgesIncludedIntersectsExcludesEdges() {
        short[] rects = {0, 0, 10, 10, 20, 20, 30, 30};
        assertTrue(ImageLoader.inRect(10, 0, rects));
        assertTrue(ImageLoader.inRect(30, 30, rects));
        assertTrue(ImageLoader.inRect(25, 20, rects));
        assertFalse(ImageLoader.inRect(15, 15, rects));
        assertFalse(ImageLoader.inRect(11, 5, rects));
        assertFalse(ImageLoader.inRect(25, 25, new short[] {0, 0, 10, 10, 20, 20, 30})); // an incomplete group is none
        assertFalse(ImageLoader.inRect(0, 0, new short[] {}));

        short[] a = {0, 0, 10, 10};
        assertTrue(ImageLoader.intersects(a, new short[] {9, 9, 20, 20}));
        for (short[] b : new short[][] {{10, 0, 20, 10}, {0, 10, 10, 20}}) { // touching edges, either way round
            assertFalse(ImageLoader.intersects(a, b) || ImageLoader.intersects(b, a));
        }
        assertFalse(ImageLoader.intersects(a, new short[] {10, 5, 10, 5})); // empty, on the edge
        assertFalse(ImageLoader.intersects(new short[] {0, 0, 0, 0}, a));
        assertTrue(ImageLoader.intersects(new short[] {5, 5, 5, 5}, a)); // a frame without its box: a point strictly inside
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndNewlines() {
        // every character 6 px wide
        FontManager fonts = (FontManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FontManager.class},
                (p, m, args) -> 6);
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
                (p, m, args) -> fonts));
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] {"ab ", "cd", "ef"}, ImageLoader.wrapText("ab cd\nef", font, 18));
        assertArrayEquals(new String[] {"abc", "def", "g"}, ImageLoader.wrapText("abcdefg", font, 18));
        assertArrayEquals(new String[] {"", "abc", ""}, ImageLoader.wrapText("\nabc\n", font, 18));
        assertArrayEquals(new String[] {"a", "b"}, ImageLoader.wrapText("ab", font, 3)); // a character wider than the line
        assertArrayEquals(new String[] {""}, ImageLoader.wrapText("", font, 18));
    }
}
