package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation (a Loader) at a position: one action at a time, frame by frame. Flag 4 is
 * set when the action reaches its end; setAction clears it. Other flag bits are kept for the caller.
 */
public class Sprite {
    /** Transform index of each transform index drawn mirrored (flipH applied after it). */
    private static final byte[] MIRRORED = {4, 6, 5, 7, 0, 2, 1, 3};

    public Loader image;
    /** Current action; negative draws nothing. */
    public int action = -1;
    /** Frame index within the action. */
    public int frameIndex;
    public int offsetX;
    public int offsetY;
    private int x;
    private int y;
    private int time;
    private int flags;
    private boolean mirrored;
    private int palette;

    public Sprite(Loader image) {
        this(image, 0, 0, 0);
    }

    public Sprite(Loader image, int x, int y) {
        this(image, x, y, 0);
    }

    public Sprite(Loader image, int x, int y, int action) {
        this.image = image;
        setPosition(x, y);
        setAction(action);
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Starts the action from its first frame. */
    public final void setAction(int action) {
        this.action = action;
        frameIndex = 0;
        time = 0;
        flags &= ~4;
    }

    /** Negative draws the sprite mirrored left to right. */
    public final void setMirror(int direction) {
        mirrored = direction < 0;
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final int getPalette() {
        return palette;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /** Advances one tick; past the last frame a looping action starts again, another stays. */
    public final void update() {
        if (image == null || action < 0) {
            return;
        }
        short[][] frames = image.frames[action];
        if (++time >= frames[frameIndex][0]) {
            time = 0;
            if (frameIndex + 1 < frames.length) {
                frameIndex++;
            } else {
                flags |= 4;
                if (image.loops[action] != 0) {
                    frameIndex = 0;
                }
            }
        }
    }

    /** Draws at the position in screen coordinates. */
    public final void paint(Graphics g) {
        drawAt(g, x, y, null);
    }

    /** Draws at the position in world coordinates (minus the camera); parts null uses the animation's own. */
    public final void draw(Graphics g, short[] parts) {
        drawAt(g, x - Camera.x, y - Camera.y, parts);
    }

    private void drawAt(Graphics g, int originX, int originY, short[] parts) {
        if (image == null || action < 0) {
            return;
        }
        if (parts == null) {
            parts = image.parts;
        }
        originX += offsetX;
        originY += offsetY;
        short[] frame = image.frames[action][frameIndex];
        for (int p = 3; p < 3 + frame[2] * 6; p += 6) {
            ImageSet set = Loader.currentImages[frame[p]];
            int module = frame[p + 1];
            if (frame[p + 5] >= 0 && frame[p + 5] < parts.length) {
                module += parts[frame[p + 5]] >> 8;
            }
            int transform = frame[p + 4];
            // Transforms 1, 3, 6 and 7 turn the module a quarter, so its height becomes the width.
            int width = set.modules[(module << 2) + ((0xCA >> transform & 1) != 0 ? 3 : 2)];
            int left = originX + frame[p + 2];
            if (mirrored) {
                transform = MIRRORED[transform];
                left = originX - frame[p + 2] - width;
            }
            set.drawFrame(g, module, left, originY + frame[p + 3], Graphics.TOP | Graphics.LEFT, transform, palette);
        }
    }

    /** Event value of the current frame (0 = none). */
    public final int getEvent() {
        return image == null || action < 0 ? 0 : image.frames[action][frameIndex][1];
    }

    /**
     * Fills out with {x1, y1, x2, y2} of the current frame's box of the kind (1 body, 2 attack)
     * around the origin (x, y), mirrored as drawn; without such a box it is empty at the origin.
     */
    public final short[] getRect(int kind, int x, int y, short[] out) {
        out[0] = out[2] = (short)x;
        out[1] = out[3] = (short)y;
        if (image != null && action >= 0) {
            short[] frame = image.frames[action][frameIndex];
            int r = 4 + frame[2] * 6;
            for (int end = r + frame[r - 1] * 5; r < end; r += 5) {
                if (frame[r] == kind) {
                    out[0] = (short)(mirrored ? x - frame[r + 3] : x + frame[r + 1]);
                    out[1] = (short)(y + frame[r + 2]);
                    out[2] = (short)(mirrored ? x - frame[r + 1] : x + frame[r + 3]);
                    out[3] = (short)(y + frame[r + 4]);
                    break;
                }
            }
        }
        return out;
    }

    /** Drops the animation; the sprite draws nothing after. */
    public final void release() {
        image = null;
    }
}
