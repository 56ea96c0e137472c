package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a region of an image. transformIdx is the ImageSet transform index 0..7: none, rot90,
 * rot180, rot270 (counter-clockwise), flipH, flipV, flipH+rot90, flipH+rot270 (game.RegionDrawer
 * maps it to the MIDP Sprite transforms 0, 6, 3, 5, 2, 1, 7, 4).
 */
public interface ImageRenderer {
    void drawImageRegion(Graphics g, Image image, int srcx, int srcy, int width, int height,
            int dstx, int dsty, int anchor, int transformIdx);
}
