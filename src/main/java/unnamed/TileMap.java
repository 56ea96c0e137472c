package unnamed;

import game.ImageLoader;

import java.io.DataInputStream;

/**
 * The level's tile layers and attributes. /bin/map.bin holds every level in id order
 * (DataInputStream, big-endian):
 * <pre>
 * per level: u2 columns, u2 rows, UTF tile set PNG (16x16 tiles numbered row by row),
 *            s1[columns * rows] back layer, s1[columns * rows] front layer (tile, -1 = empty),
 *            s1[columns * rows] attributes (10 solid, 17 one-way platform, 0 none)
 * </pre>
 * Cells run row by row. Tile t draws tile set frame t untransformed.
 */
public final class TileMap {
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    /** Tile sets of the map; kept across levels that use the same PNG. */
    public static ImageSet[] tileSets;
    private static TileMap instance;

    public int columns;
    public int rows;
    public int layerCount = 3;
    public int pixelWidth;
    public int pixelHeight;
    public byte[] backLayer;
    public byte[] frontLayer;
    private byte[] attributes;
    /** Per tile: (frame, transform); per frame: (tile set, frame in the set). */
    public short[] backTiles;
    public short[] frontTiles;
    public short[] backFrames;
    public short[] frontFrames;

    private TileMap() {
        backTiles = frontTiles = new short[512];
        backFrames = frontFrames = new short[512];
        for (int t = 0; t < 256; t++) {
            backTiles[t << 1] = (short)t;
            backFrames[(t << 1) + 1] = (short)t;
        }
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    public final void load(int levelId, String path) {
        try {
            DataInputStream in = new DataInputStream(ImageLoader.openStream(path));
            for (int level = 0; ; level++) {
                columns = in.readUnsignedShort();
                rows = in.readUnsignedShort();
                String tileSet = in.readUTF();
                int cells = columns * rows;
                if (level == levelId) {
                    in.readFully(backLayer = new byte[cells]);
                    in.readFully(frontLayer = new byte[cells]);
                    in.readFully(attributes = new byte[cells]);
                    if (tileSets == null || !tileSets[0].getName().equals(tileSet)) {
                        tileSets = new ImageSet[]{new ImageSet(tileSet, tileWidth)};
                    }
                    break;
                }
                in.readFully(new byte[cells * 3]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
    }

    /** Attribute of a cell; cells outside the map have none (0). */
    public final int getAttribute(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return attributes[row * columns + column];
    }

    /** Drops the layers; all also drops the tile images. */
    public final void release(boolean all) {
        backLayer = frontLayer = attributes = null;
        if (all && tileSets != null) {
            tileSets[0].release();
        }
    }
}
