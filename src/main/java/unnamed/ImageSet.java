package unnamed;

import game.ImageLoader;
import game.RegionDrawer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One PNG (plus optional palette variants, same layout) cut into modules {x, y, w, h}. A tile set
 * frame or an animation piece is a module index. Images load when first needed and release()
 * drops them until then.
 */
public final class ImageSet {
    private final String[] names;
    private final Image[] images;
    /** x, y, w, h per module. */
    public short[] modules;

    public ImageSet(String[] names, short[] modules) {
        this.names = names;
        this.images = new Image[names.length];
        this.modules = modules;
    }

    /** A tile set: the PNG cut into size x size cells, numbered row by row. */
    public ImageSet(String name, int size) {
        this(new String[]{name}, null);
        load();
        int columns = images[0].getWidth() / size;
        int count = columns * (images[0].getHeight() / size);
        modules = new short[count << 2];
        for (int i = 0; i < count; i++) {
            modules[i << 2] = (short)(i % columns * size);
            modules[(i << 2) + 1] = (short)(i / columns * size);
            modules[(i << 2) + 2] = (short)size;
            modules[(i << 2) + 3] = (short)size;
        }
    }

    final String getName() {
        return names[0];
    }

    final void load() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                images[i] = ImageLoader.loadImage(names[i]);
            }
        }
    }

    public final void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        drawFrame(g, frame, x, y, anchor, transform, 0);
    }

    /** Palettes the set lacks fall back to palette 0. */
    final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform, int palette) {
        if (palette >= images.length) {
            palette = 0;
        }
        if (images[palette] == null) {
            load();
        }
        int m = frame << 2;
        RegionDrawer.getInstance().drawImageRegion(g, images[palette], modules[m], modules[m + 1],
                modules[m + 2], modules[m + 3], x, y, anchor, transform);
    }
}
