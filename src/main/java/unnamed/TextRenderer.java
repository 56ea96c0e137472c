package unnamed;

import game.ImageLoader;

import javax.microedition.lcdui.Graphics;

/** Text in UI rectangles. '&' or '#' in a text starts a new line. */
public final class TextRenderer {

    public static void drawInRect(Graphics g, String text, Rect rect, int color, int outlineColor) {
        drawWrapped(g, text, 0, rect.x, rect.y, rect.width, rect.height, Graphics.TOP | Graphics.LEFT, color, outlineColor);
    }

    /**
     * Wraps the text to the width and draws it clipped to the rectangle, scrollY pixels lower
     * (negative scrolls up). Lines are placed left, centred or right by the anchor. Returns the
     * height of all lines.
     */
    public static int drawWrapped(Graphics g, String text, int scrollY, int x, int y, int width, int height,
            int anchor, int color, int outlineColor) {
        String[] lines = ImageLoader.wrapText(text.replace('&', '\n').replace('#', '\n'), g.getFont(), width);
        int lineHeight = g.getFont().getHeight();
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        if (anchor == 0) {
            anchor = Graphics.LEFT;
        }
        int lineX = anchor == Graphics.HCENTER ? x + width / 2 : anchor == Graphics.RIGHT ? x + width : x;
        g.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            ImageLoader.drawOutlinedString(g, lines[i], lineX, y + scrollY + i * lineHeight, anchor | Graphics.TOP,
                    color, outlineColor);
        }
        g.setClip(0, 0, 400, 240);
        return lines.length * lineHeight;
    }

    /** The anchor point of UI bounds {x, y, w, h}; toScreen adds the UiManager offset. */
    public static short[] layout(short[] bounds, int anchor, boolean toScreen) {
        int x = bounds[0];
        int y = bounds[1];
        if ((anchor & Graphics.HCENTER) != 0) {
            x += bounds[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += bounds[2];
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += bounds[3];
        }
        if (toScreen) {
            x -= UiManager.offsetX;
            y -= UiManager.offsetY;
        }
        return new short[]{(short)x, (short)y};
    }
}
