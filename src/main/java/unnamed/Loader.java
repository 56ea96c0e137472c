package unnamed;

import game.ImageLoader;

import java.io.DataInputStream;

/**
 * One animation of a pack. res.bin, uires.bin and animation.mp3 share this layout
 * (DataInputStream, big-endian):
 * <pre>
 * u2 setCount; per image set (its id is its index):
 *     u1 paletteCount, UTF[paletteCount] PNG names for ImageLoader.loadImage (palette 0 first),
 *     u2 moduleCount, s2[moduleCount * 4] module x, y, w, h
 * u2 animCount; per animation (its id is its index):
 *     u2 partCount, s2[partCount] parts (slot p = variant << 8: a piece of part p draws module + variant)
 *     u2 actionCount; per action:
 *         u1 loop (0 = stop on the last frame, 1 = start again), u2 frameCount; per frame:
 *             u1 duration (ticks), s1 event, u1 pieceCount;
 *             per piece: u1 set, u2 module, s2 dx, s2 dy (top-left from the origin),
 *                        u1 transform (0..7, see ImageRenderer), u1 part (255 = none)
 *             u1 rectCount; per rect: u1 kind (1 body, 2 attack), s2 x1, y1, x2, y2 (from the origin)
 * </pre>
 * Either way the action ends (Sprite flag 4) when its last frame's time is up.
 */
public final class Loader {
    /** Image sets the sprites draw with; set before drawing from another pack. */
    public static ImageSet[] currentImages;

    short[] parts;
    byte[] loops;
    /**
     * frames[action][frame] = {duration, event, pieceCount, pieces (set, module, dx, dy,
     * transform, part) ..., rectCount, rects (kind, x1, y1, x2, y2) ...}.
     */
    short[][][] frames;

    /** Reads the pack at path; puts animation ids[k] into anims[ids[k]] and its image sets into images. */
    public static void load(String path, int[] ids, Loader[] anims, ImageSet[] images) {
        try {
            DataInputStream in = new DataInputStream(ImageLoader.openStream(path));
            ImageSet[] sets = new ImageSet[in.readUnsignedShort()];
            for (int s = 0; s < sets.length; s++) {
                String[] names = new String[in.readUnsignedByte()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                }
                short[] modules = new short[in.readUnsignedShort() << 2];
                for (int i = 0; i < modules.length; i++) {
                    modules[i] = in.readShort();
                }
                sets[s] = new ImageSet(names, modules);
            }
            long[] used = new long[sets.length / 64 + 1];
            int count = in.readUnsignedShort();
            for (int id = 0; id < count; id++) {
                Loader anim = read(in);
                for (int k = 0; k < ids.length; k++) {
                    if (ids[k] == id) {
                        anims[id] = anim;
                        anim.markImages(used);
                    }
                }
            }
            in.close();
            for (int s = 0; s < sets.length; s++) {
                if ((used[s / 64] & 1L << s % 64) != 0L) {
                    if (images[s] == null) {
                        images[s] = sets[s];
                    }
                    images[s].load();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Loader read(DataInputStream in) throws java.io.IOException {
        Loader anim = new Loader();
        anim.parts = new short[in.readUnsignedShort()];
        for (int i = 0; i < anim.parts.length; i++) {
            anim.parts[i] = in.readShort();
        }
        int actionCount = in.readUnsignedShort();
        anim.loops = new byte[actionCount];
        anim.frames = new short[actionCount][][];
        for (int a = 0; a < actionCount; a++) {
            anim.loops[a] = in.readByte();
            short[][] action = anim.frames[a] = new short[in.readUnsignedShort()][];
            for (int f = 0; f < action.length; f++) {
                int duration = in.readUnsignedByte();
                int event = in.readByte();
                int pieces = in.readUnsignedByte();
                short[] frame = new short[3 + pieces * 6];
                frame[0] = (short)duration;
                frame[1] = (short)event;
                frame[2] = (short)pieces;
                for (int p = 3; p < frame.length; p += 6) {
                    frame[p] = (short)in.readUnsignedByte();
                    frame[p + 1] = (short)in.readUnsignedShort();
                    frame[p + 2] = in.readShort();
                    frame[p + 3] = in.readShort();
                    frame[p + 4] = (short)in.readUnsignedByte();
                    frame[p + 5] = in.readByte();
                }
                int rects = in.readUnsignedByte();
                short[] full = action[f] = new short[frame.length + 1 + rects * 5];
                System.arraycopy(frame, 0, full, 0, frame.length);
                full[frame.length] = (short)rects;
                for (int r = frame.length + 1; r < full.length; r += 5) {
                    full[r] = (short)in.readUnsignedByte();
                    for (int k = 1; k < 5; k++) {
                        full[r + k] = in.readShort();
                    }
                }
            }
        }
        return anim;
    }

    /** The ids GameData lists for the level; the level data names every animation it uses. */
    public static int[] getLevelAnimations(int levelId) {
        short[] list = GameData.levelAnimations[levelId];
        int[] ids = new int[list.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list[i];
        }
        return ids;
    }

    /** Sets bit n of bits for each image set n this animation draws from. */
    public final void markImages(long[] bits) {
        for (int a = 0; a < frames.length; a++) {
            for (int f = 0; f < frames[a].length; f++) {
                short[] frame = frames[a][f];
                for (int p = 3; p < 3 + frame[2] * 6; p += 6) {
                    bits[frame[p] / 64] |= 1L << frame[p] % 64;
                }
            }
        }
    }

    public final short[] getParts() {
        return parts;
    }

    public final void release() {
        parts = null;
        loops = null;
        frames = null;
    }
}
