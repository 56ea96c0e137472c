package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Style;

/**
 * Resources by name from the jar, and the drawing and math helpers shared by every screen.
 * Rectangles are {x1, y1, x2, y2}; angles run 0..255 for a full turn, 0 pointing right and 64 down.
 */
public final class ImageLoader {
    /** Glyph order of number strips: a strip of n glyphs holds the first n. */
    private static final String GLYPHS = "0123456789/+-:.%";
    private static final Random random = new Random();

    /** "/bin/" + name + ".png"; null only if the jar lacks it. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (IOException e) {
            System.out.println("no image /bin/" + name + ".png");
            return null;
        }
    }

    /** The jar resource at path, null if absent. */
    public static InputStream openStream(String path) {
        return ImageLoader.class.getResourceAsStream(path);
    }

    /** A random int from min to max inclusive. */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** Whether (x, y) lies in one of the rectangles packed in rects (4 values each, edges included). */
    public static boolean inRect(int x, int y, short[] rects) {
        for (int i = 0; i + 3 < rects.length; i += 4) {
            if (x >= rects[i] && x <= rects[i + 2] && y >= rects[i + 1] && y <= rects[i + 3]) {
                return true;
            }
        }
        return false;
    }

    /** Whether two rectangles overlap (touching edges do not); an empty one overlaps only a rectangle it lies strictly inside. */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static int distance(int dx, int dy) {
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }

    /** The angle 0..255 of the direction (dx, dy). */
    public static int angleTo(int dx, int dy) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 256; a++) {
            double dot = dx * Math.cos(a * Math.PI / 128) + dy * Math.sin(a * Math.PI / 128);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int polarX(int length, int angle) {
        return (int)(length * Math.cos(angle * Math.PI / 128));
    }

    public static int polarY(int length, int angle) {
        return (int)(length * Math.sin(angle * Math.PI / 128));
    }

    /** The text in one colour over a 1-pixel outline; a negative outline colour draws none. */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Lines one Style.lineHeight apart on the screen, the first at (x, y). */
    public static void drawLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(CGame.screenGraphics, lines[i], x, y + i * Style.lineHeight, anchor, color, outlineColor);
        }
    }

    /** The text centred in the box. */
    public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int color, int outlineColor) {
        drawOutlinedString(g, text, x + width / 2, y + (height - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER, color, outlineColor);
    }

    /** Draws text with a strip of glyphCount equal glyphs (see GLYPHS); other characters are skipped. */
    public static void drawNumber(Graphics g, Image strip, String text, int x, int y, int anchor, int glyphCount) {
        int w = strip.getWidth() / glyphCount;
        int h = strip.getHeight();
        int total = text.length() * w;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS.indexOf(text.charAt(i));
            if (glyph >= 0 && glyph < glyphCount) {
                g.drawRegion(strip, glyph * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Breaks text into lines no wider than width; '\n' also breaks. */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = font.charWidth(c);
            if (c == '\n' || lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = c == '\n' ? i + 1 : i;
                lineWidth = c == '\n' ? 0 : w;
            } else {
                lineWidth += w;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A message box in the middle of the screen; leftLabel and rightLabel, when not null, are the
     * soft-key labels in the bottom corners.
     */
    public static void drawMessage(Graphics g, String message, String leftLabel, String rightLabel, int color, int outlineColor) {
        String[] lines = wrapText(message, g.getFont(), 300);
        int lineHeight = g.getFont().getHeight() + 2;
        int h = lines.length * lineHeight + 16;
        int y = 120 - h / 2;
        g.setClip(0, 0, 400, 240);
        fillAlpha(g, 40, y, 320, h, 0xC0000000);
        g.setColor(color);
        g.drawRect(40, y, 320, h);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(g, lines[i], 200, y + 8 + i * lineHeight, Graphics.TOP | Graphics.HCENTER, color, outlineColor);
        }
        if (leftLabel != null) {
            drawOutlinedString(g, leftLabel, 2, 238, Graphics.BOTTOM | Graphics.LEFT, color, outlineColor);
        }
        if (rightLabel != null) {
            drawOutlinedString(g, rightLabel, 398, 238, Graphics.BOTTOM | Graphics.RIGHT, color, outlineColor);
        }
    }

    /** Covers the band from (x, y), height pixels high, to the right screen edge in black. */
    public static void drawCover(Graphics g, int x, int y, int height) {
        g.setClip(0, 0, 400, 240);
        g.setColor(0);
        g.fillRect(x, y, 400 - x, height);
    }

    /** Blends the ARGB colour over the rectangle (x, y, width, height). */
    public static void fillAlpha(Graphics g, int x, int y, int width, int height, int argb) {
        DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{x, x + width, x + width, x}, 0,
                new int[]{y, y, y + height, y + height}, 0, 4, argb);
    }

    /**
     * Hands the purchase of productType, priced on the billing plug-in, to the device: it asks the
     * platform to open the billing address config + productType (the canvas may be hidden
     * meanwhile; CGame keeps state 24 from pausing). Nothing is granted here. width is the width
     * of the plug-in's own prompt, which the platform request does not use.
     */
    public static void openPurchase(String productType, String config, int width) {
        try {
            CMIDlet.instance.platformRequest(config + productType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
