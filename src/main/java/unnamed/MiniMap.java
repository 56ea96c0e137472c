/*
 * Draws the scrolling tile map and a small overview map for one shared TileMap. The main view
 * comes from an off-screen image used as a wrap-around cache: updateBuffer repaints only the tile
 * strips that scrolled into view, and drawMap copies the 400 by 240 view out of it in up to four
 * pieces where it crosses the image edges. When a level has a background, camera positions are
 * scaled for the cache and front tiles are drawn straight to the screen on each drawMap call. The
 * overview shows cells with attributes 10 and 17 as white and yellow runs, with actor markers
 * queued by addMarker and flushed by drawMarkers. initBuffer must run before any drawing, and
 * layoutMiniMap before drawMiniMap.
 */
package unnamed;

import game.CGame;
import game.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap {
    /**
     * Set to 416 by initBuffer, as bufferHeight is to 272; tiles are placed in the buffer at their
     * pixel position modulo these sizes.
     */
    public static int bufferWidth;
    private static Graphics bufferGraphics;
    public static Image backgroundImage;
    /**
     * Shared by every instance and by the static methods; each constructor call replaces it.
     */
    public static TileMap tileMap;
    /**
     * drawMap copies or draws tiles only while this is true.
     */
    public static boolean drawEnabled;
    public static int bufferHeight;
    private static Image buffer;
    /**
     * True when loadBackground took a background for the level; the front layer is then left out
     * of the buffer and the camera is scaled into background space.
     */
    private static boolean hasBackground;
    public static int counter;
    /**
     * Inclusive tile range last painted into the buffer by updateBuffer, compared with the new
     * range to find the strips to repaint.
     */
    private static int cachedStartX;
    private static int cachedEndX;
    private static int cachedStartY;
    private static int cachedEndY;
    private static int backgroundWidth;
    private static int backgroundHeight;
    /**
     * Extent drawTiles covers past its start tile; it draws one more row and column than this,
     * inclusive, to cover partly visible tiles.
     */
    private static int visibleRows;
    private static int visibleColumns;
    /**
     * Tile window shown by the overview, set by drawMiniMap and read by addMarker to keep markers
     * inside it.
     */
    private static int miniStartX;
    private static int miniEndX;
    private static int miniStartY;
    private static int miniEndY;
    /**
     * Pairs of background width and height in pixels, indexed by level * 2.
     */
    private static short[] backgroundSizes =
        new short[]{464,320,464,320,464,320,464,
                    320,464,320,464,320,464,320,
                    464,320,464,320,464,320,464,
                    320,464,320,464,320,464,320,
                    464,320,464,320,464,320,464,
                    320,464,320,464,320,464,320};
    private static short[] levelSizes =
        new short[]{320,320,320,224,224,320,320,
                    320,320,320,320,320,320,320,
                    320,320,320,320,320,320,320,
                    320};
    /**
     * Image name per level, passed to ImageLoader.loadImage.
     */
    private static String[] backgroundNames = new String[]{"huoshan", "senlin", "senlin", "chengzheng", "chengzheng", "senlin", "senlin", "didongz", "didongz", "senlin", "didongz", "didongz", "didongz", "huoshan", "huoshan", "huoshan", "huoshan", "", "senlin", "didongz", "huoshan", "chengzheng"};
    /**
     * Layer numbers in the order redrawTiles walks them: back tiles, front tiles, then the
     * attribute layer.
     */
    private static byte layerBack = 0;
    private static byte layerFront = 1;
    private static byte layerFlags = 2;
    /**
     * When false, drawMap skips the buffer and draws tiles directly with drawTiles.
     */
    private static boolean useBuffer = true;
    /**
     * Pixels per map cell in the overview, 2 or 1; toggleZoom switches it.
     */
    public static byte miniScale = 2;
    private static short miniHalfColumns = 0;
    private static short miniHalfRows = 0;
    private static short miniRows = 0;
    private static short miniColumns = 0;
    /**
     * True when the whole map fits in the overview along that axis, so drawMiniMap shows all of it
     * instead of following the camera.
     */
    private static boolean miniFitsWidth = false;
    private static boolean miniFitsHeight = false;
    /**
     * Size of the overview box in pixels; layoutMiniMap derives the row and column counts from it.
     */
    private int miniWidth = 50;
    private int miniHeight = 50;
    private int miniX = 0;
    private int miniY = 0;
    private Image frameImage = null;
    /**
     * Up to 30 queued markers, each holding x, y and color; markerIndex is the last filled slot.
     */
    private int[][] markers = new int[30][3];
    public int markerIndex = 0;

    public MiniMap(TileMap map) {
        tileMap = map;
    }

    /**
     * Creates the 416 by 272 cache, which holds 26 by 17 cells at the 16-pixel spacing redrawTiles
     * uses. It must run before redrawTiles, copyBuffer or drawMap touch buffer or bufferGraphics.
     */
    public static void initBuffer() {
        bufferWidth = 416;
        bufferHeight = 272;

        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        visibleRows = 15;
        visibleColumns = 25;
    }

    public static void loadBackground(int level) {
        // A background is used only when flag 2 or flag 4 is set; otherwise the image reference is
        // cleared and the front layer is cached with the back layer.
        if(!CGame.hasFlag((byte)2) && !CGame.hasFlag((byte)4)) {
            hasBackground = false;
            backgroundImage = null;
        } else {
            hasBackground = true;
            // Width and height sit at level * 2 and level * 2 + 1 in backgroundSizes.
            backgroundWidth = backgroundSizes[level << 1];
            backgroundHeight = backgroundSizes[(level << 1) + 1];
            backgroundImage = ImageLoader.loadImage(backgroundNames[level]);
        }

    }

    // Redraws a tile range into the wrap-around buffer image.
    private void redrawTiles(int startX, int startY, int endX, int endY) {
        int tile = 0;
        // The range is clamped to the map, so callers may pass strips that start below zero or run
        // past its edges.
        if(startX < 0) {
            startX = 0;
        }

        if(startY < 0) {
            startY = 0;
        }

        if(endX >= tileMap.columns) {
            endX = tileMap.columns - 1;
        }

        if(endY >= tileMap.rows) {
            endY = tileMap.rows - 1;
        }

        // The row start in the buffer is row * 16 wrapped by the buffer height, so row 20 lands at
        // 320 % 272 = 48.
        int drawY = (startY << 4) % bufferHeight;

        while(startY <= endY) {
            // The column start wraps the same way, so column 27 lands at 432 % 416 = 16; each row
            // restarts from startX.
            int drawX = (startX << 4) % bufferWidth;

            for(int column = startX; column <= endX; ++column) {
                for(int layer = 0; layer < tileMap.layerCount; ++layer) {
                    int cell = tileMap.columns * startY + column;
                    if(layer == layerBack) {
                        tile = tileMap.backLayer[cell];
                        // Ids below -1 are read as unsigned bytes; -1 stays and marks an empty
                        // cell.
                        if(tile < -1) {
                            tile &= 255;
                        }
                    } else if(layer == layerFront) {
                        tile = tileMap.frontLayer[cell];
                        if(tile < -1) {
                            tile &= 255;
                        }
                    } else if(layer == layerFlags) {
                        tile = tileMap.getAttribute(column, startY);
                    }

                    if(tile >= 0) {
                        int frame;
                        int transform;
                        if(layer == layerBack) {
                            // Each tile id owns two entries in backTiles, a frame index and a
                            // transform; each frame index owns two entries in backFrames, the tile
                            // set and the frame within it.
                            frame = tileMap.backTiles[tile << 1] & 255;
                            transform = tileMap.backTiles[(tile << 1) + 1];
                            TileMap.tileSets[tileMap.backFrames[frame << 1]].drawFrame(bufferGraphics,tileMap.backFrames[(frame << 1) + 1] & 255,drawX,drawY, Graphics.TOP | Graphics.LEFT,transform);
                        } else if(layer == layerFront && !hasBackground) {
                            frame = tileMap.frontTiles[tile << 1] & 255;
                            transform = tileMap.frontTiles[(tile << 1) + 1];
                            TileMap.tileSets[tileMap.frontFrames[frame << 1]].drawFrame(bufferGraphics,tileMap.frontFrames[(frame << 1) + 1] & 255,drawX,drawY,Graphics.TOP | Graphics.LEFT,transform);
                        }
                    } else if(layer == layerBack) {
                        // An empty back cell is filled black so pixels left from an earlier wrap
                        // do not show through.
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileHeight);
                        bufferGraphics.fillRect(drawX, drawY, TileMap.tileWidth, TileMap.tileHeight);
                    }
                }

                drawX += TileMap.tileWidth;
                // Wraps back to the buffer's left edge instead of drawing past it.
                if(drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }

            drawY += TileMap.tileHeight;
            if(drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }

            ++startY;
        }

    }

    /**
     * Draws straight to g without the cache, over rows startY to startY + visibleRows and columns
     * startX to startX + visibleColumns, inclusive. Tiles are shifted up and left by the sub-tile
     * offsets so partly visible tiles line up. Cells left of or above the map are skipped, and
     * reaching the last map row ends the whole call.
     */
    private static void drawTiles(Graphics g, int startX, int startY, int offsetX, int offsetY) {
        int lastRow = startY + visibleRows;
        int lastColumn = startX + visibleColumns;

        for(int row = startY; row <= lastRow; ++row) {
            if(row >= 0) {
                if(row >= tileMap.rows) {
                    return;
                }

                for(int column = startX; column <= lastColumn; ++column) {
                    if(column >= 0) {
                        if(column >= tileMap.columns) {
                            break;
                        }

                        int x = (column - startX) * TileMap.tileWidth - offsetX;
                        int y = (row - startY) * TileMap.tileHeight - offsetY;
                        int tile = tileMap.backLayer[tileMap.columns * row + column];
                        // -1 marks an empty cell; other ids are masked to their unsigned byte
                        // value.
                        if(tile != -1) {
                            tile &= 255;
                        }

                        // With a background the back layer is skipped here and only the front
                        // layer is drawn.
                        if(!hasBackground && tile >= 0) {
                            int backFrame = tileMap.backTiles[tile << 1];
                            int backTransform = tileMap.backTiles[(tile << 1) + 1];
                            TileMap.tileSets[tileMap.backFrames[backFrame << 1]].drawFrame(g,tileMap.backFrames[(backFrame << 1) + 1],x,y,Graphics.TOP | Graphics.LEFT,backTransform);
                        }

                        tile = tileMap.frontLayer[tileMap.columns * row + column];
                        if(tile != -1) {
                            tile &= 255;
                        }

                        if(tile >= 0) {
                            int frontFrame = tileMap.frontTiles[tile << 1] & 255;
                            int frontTransform = tileMap.frontTiles[(tile << 1) + 1];
                            TileMap.tileSets[tileMap.frontFrames[frontFrame << 1]].drawFrame(g,tileMap.frontFrames[(frontFrame << 1) + 1] & 255,x,y,Graphics.TOP | Graphics.LEFT,frontTransform);
                        }
                    }
                }
            }
        }

    }

    /**
     * Clips to the destination rectangle, then draws the whole buffer shifted so buffer point
     * (srcX, srcY) lands on (destX, destY); only the clipped part shows.
     */
    private static void copyBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawMiniMap(int cameraX, int cameraY, Graphics g) {
        // Anchor TOP | RIGHT puts the frame's top-right corner at x 400.
        g.drawImage(this.frameImage, 400, 0, Graphics.TOP | Graphics.RIGHT);
        int firstRow = 0;
        int firstColumn = 0;
        // A map no taller than the overview is shown whole. Otherwise the window is centred on the
        // camera's tile row and kept within 0 to rows - miniRows, and a start above the map leaves
        // it at 0.
        if(miniFitsHeight) {
            miniStartY = 0;
            miniEndY = tileMap.rows;
        } else {
            miniStartY = cameraY / TileMap.tileHeight - miniHalfRows;
            if(miniStartY >= 0) {
                if(miniStartY < tileMap.rows - miniRows) {
                    firstRow = miniStartY;
                } else {
                    firstRow = tileMap.rows - miniRows;
                }
            }

            miniStartY = firstRow;
            miniEndY = firstRow + miniRows;
        }

        if(miniFitsWidth) {
            miniStartX = 0;
            miniEndX = tileMap.columns;
        } else {
            // Columns are centred and clamped the same way as rows.
            miniStartX = cameraX / TileMap.tileWidth - miniHalfColumns;
            if(miniStartX >= 0) {
                if(miniStartX < tileMap.columns - miniColumns) {
                    firstColumn = miniStartX;
                } else {
                    firstColumn = tileMap.columns - miniColumns;
                }
            }

            miniStartX = firstColumn;
            miniEndX = firstColumn + miniColumns;
        }

        // Cells are scanned bottom to top and right to left with both bounds inclusive, so the
        // window covers miniRows + 1 rows and miniColumns + 1 columns.
        for(int row = miniEndY - miniStartY; row >= 0; --row) {
            int column = miniEndX - miniStartX;

            while(column >= 0) {
                // Runs of equal attribute to the left merge into one rectangle. If cells 5, 4 and
                // 3 hold 10 and cell 2 does not, runLength reaches 3, column becomes 2, and a
                // white rectangle three cells wide is drawn from slot 2, one slot left of the
                // run's own cells; addMarker applies the same one-slot shift.
                int runLength = 1;
                switch(tileMap.getAttribute(miniStartX + column, miniStartY + row)) {
                case 10:
                    while(tileMap.getAttribute(miniStartX + column - runLength, miniStartY + row) == 10 && column - runLength - miniStartX >= 0) {
                        ++runLength;
                    }

                    column -= runLength;
                    g.setColor(0xFFFFFF);
                    break;
                case 17:
                    while(tileMap.getAttribute(miniStartX + column - runLength, miniStartY + row) == 17 && column - runLength - miniStartX >= 0) {
                        ++runLength;
                    }

                    column -= runLength;
                    g.setColor(0xFFFF00);
                    break;
                // Other attributes draw nothing, and the scan steps one cell left.
                default:
                    --column;
                    continue;
                }

                g.fillRect(this.miniX + miniScale * column, this.miniY + miniScale * row, runLength * miniScale, miniScale);
            }
        }

    }

    /**
     * Repaints the buffer for a camera position so drawMap can copy from it; the tile range covers
     * 26 columns and 17 rows from the camera tile. With redrawAll the whole range is painted and
     * cached, so the checks below find nothing to do; otherwise only newly exposed columns, then
     * newly exposed rows, are painted.
     */
    public final void updateBuffer(int cameraX, int cameraY, boolean redrawAll) {
        int startX;
        int endX;
        int startY;
        int endY;
        if(hasBackground) {
            // With a background the camera is scaled from map space into background space: for a
            // background 464 wide, a map 800 wide and camera x 200, the result is (464 - 400) *
            // 200 / (800 - 400) = 32.
            cameraX = (backgroundWidth - 400) * cameraX / (tileMap.pixelWidth - 400);
            cameraY = (backgroundHeight - 240) * cameraY / (tileMap.pixelHeight + 1 - 240);
        }

        startX = cameraX / TileMap.tileWidth;
        endX = startX + 25;
        startY = cameraY / TileMap.tileHeight;
        endY = startY + 15 + 1;
        if(redrawAll) {
            this.redrawTiles(startX, startY, endX, endY);
            cachedStartX = startX;
            cachedStartY = startY;
            cachedEndX = endX;
            cachedEndY = endY;
        }

        int from;
        int to;
        if(cachedStartX != startX || cachedEndX != endX) {
            // Moving right paints from the old end plus one to the new end, and moving left paints
            // from the new start to the old start minus one. With cached columns 3..28 and new
            // columns 5..30, columns 29 and 30 are painted over the slots that held 3 and 4.
            if(cachedStartX < startX) {
                from = cachedEndX + 1;
                to = endX;
            } else {
                to = cachedStartX - 1;
                from = startX;
            }

            // The column strip uses the new rows and the row strip below uses the new columns, so
            // a diagonal move also covers the corner.
            this.redrawTiles(from, startY, to, endY);
            cachedStartX = startX;
            cachedEndX = endX;
        }

        if(cachedStartY != startY || cachedEndY != endY) {
            if(cachedStartY < startY) {
                from = cachedEndY + 1;
                to = endY;
            } else {
                to = cachedStartY - 1;
                from = startY;
            }

            this.redrawTiles(startX, from, endX, to);
            cachedStartY = startY;
            cachedEndY = endY;
        }

    }

    /**
     * Draws the queued markers from markerIndex down to slot 0, each a miniScale-wide bar starting
     * two pixels above its cell. It leaves markerIndex at -1, so the next addMarker fills slot 0.
     */
    public final void drawMarkers(Graphics g) {
        while(this.markerIndex >= 0) {
            g.setColor(this.markers[this.markerIndex][2]);
            g.fillRect(this.markers[this.markerIndex][0], this.markers[this.markerIndex][1] - 2, miniScale, miniScale + 2);
            --this.markerIndex;
        }

    }

    /**
     * Copies the current view from the cache to the screen. With a background it then draws the
     * front layer on top at the unscaled camera position.
     */
    public final void drawMap(Graphics g, int cameraX, int cameraY) {
        int srcY;
        int wrapX;
        int srcX;
        if(hasBackground) {
            int scrolledX = (backgroundWidth - 400) * cameraX / (tileMap.pixelWidth - 400);
            srcY = (backgroundHeight - 240) * cameraY / (tileMap.pixelHeight - 240);
            // wrapX is where the right screen edge falls in the buffer; when it is not past srcX,
            // the 400-pixel span crosses the buffer's right edge.
            srcX = scrolledX % bufferWidth;
            wrapX = (scrolledX + 400) % bufferWidth;
        } else {
            srcX = cameraX % bufferWidth;
            wrapX = (cameraX + 400) % bufferWidth;
            srcY = cameraY;
        }

        int wrapY;
        if(hasBackground) {
            // With a background, the source row stops at the bottom of the background; wrapY 0
            // then gives the split copy below a zero-height second piece.
            if(srcY >= backgroundHeight - 240) {
                srcY = backgroundHeight - 240;
                wrapY = 0;
            } else {
                wrapY = (srcY + 240) % bufferHeight;
            }
        } else {
            // Without a background the source row is the camera row wrapped by the buffer height,
            // and wrapY is the bottom screen edge wrapped the same way.
            int reducedY = srcY % bufferHeight;
            srcY += 240;
            wrapY = srcY % bufferHeight;
            srcY = reducedY;
        }

        if(drawEnabled) {
            if(!useBuffer) {
                short tileY = (short)(cameraY / TileMap.tileHeight);
                short tileX = (short)(cameraX / TileMap.tileWidth);
                byte offsetY = (byte)(cameraY % TileMap.tileHeight);
                drawTiles(g, tileX, tileY, (byte)(cameraX % TileMap.tileWidth), offsetY);
            } else if(wrapX > srcX) {
                if(wrapY > srcY) {
                    copyBuffer(g, srcX, srcY, 400, 240, 0, 0);
                } else {
                    copyBuffer(g, srcX, srcY, 400, 240 - wrapY, 0, 0);
                    copyBuffer(g, srcX, 0, 400, wrapY, 0, 240 - wrapY);
                }
            } else if(wrapY > srcY) {
                copyBuffer(g, srcX, srcY, 400 - wrapX, 240, 0, 0);
                copyBuffer(g, 0, srcY, wrapX, 240, 400 - wrapX, 0);
            } else {
                copyBuffer(g, srcX, srcY, 400 - wrapX, 240 - wrapY, 0, 0);
                copyBuffer(g, srcX, 0, 400 - wrapX, wrapY, 0, 240 - wrapY);
                copyBuffer(g, 0, srcY, wrapX, 240 - wrapY, 400 - wrapX, 0);
                copyBuffer(g, 0, 0, wrapX, wrapY, 400 - wrapX, 240 - wrapY);
            }
        }

        // drawTiles skips the back layer here because hasBackground is true, so only front tiles
        // go over the copied view.
        if(hasBackground && drawEnabled) {
            short tileY = (short)(cameraY / TileMap.tileHeight);
            short tileX = (short)(cameraX / TileMap.tileWidth);
            byte offsetY = (byte)(cameraY % TileMap.tileHeight);
            drawTiles(g, tileX, tileY, (byte)(cameraX % TileMap.tileWidth), offsetY);
        }

    }

    public final void addMarker(Actor actor, int color) {
        if(color >= 0) {
            // Actor positions are 8.8 fixed point.
            int column = (actor.posX >> 8) / TileMap.tileWidth;
            int row = (actor.posY >> 8) / TileMap.tileHeight;
            // Only actors inside the current overview window are queued; once all 30 slots are
            // used, further markers are dropped.
            if(column >= miniStartX && column <= miniEndX && row >= miniStartY && row <= miniEndY) {
                ++this.markerIndex;
                if(this.markerIndex >= this.markers.length) {
                    --this.markerIndex;
                } else {
                    // x is shifted one cell left to match the runs drawn by drawMiniMap.
                    this.markers[this.markerIndex][0] = this.miniX + (column - miniStartX - 1) * miniScale;
                    this.markers[this.markerIndex][1] = this.miniY + (row - miniStartY) * miniScale;
                    this.markers[this.markerIndex][2] = color;
                }
            }
        }

    }

    /**
     * Loads the frame image on first use, then derives the overview grid from the 50 by 50 pixel
     * box. At scale 2 that gives 25 columns and 24 rows, with two pixels of height held back;
     * either count is capped at the map size, which sets the matching fits flag. The grid is
     * centred on point (375, 25): with 25 columns, miniX = 400 - 25 - 12 * 2 = 351.
     */
    public final void layoutMiniMap() {
        if(this.frameImage == null) {
            this.frameImage = ImageLoader.loadImage("smallmap");
        }

        int width = this.miniWidth;
        int height = this.miniHeight;
        miniColumns = (short)(width / miniScale);
        miniRows = (short)((height - 2) / miniScale);
        if(miniRows > tileMap.rows) {
            miniRows = (short)tileMap.rows;
            miniFitsHeight = true;
        } else {
            miniFitsHeight = false;
        }

        if(miniColumns > tileMap.columns) {
            miniColumns = (short)tileMap.columns;
            miniFitsWidth = true;
        } else {
            miniFitsWidth = false;
        }

        miniHalfColumns = (short)(miniColumns / 2);
        miniHalfRows = (short)(miniRows / 2);
        this.miniX = 400 - width / 2 - miniHalfColumns * miniScale;
        this.miniY = height / 2 - miniHalfRows * miniScale;
    }

    /**
     * Switches to scale 1 only when the map is wider than the window and has more than 60 columns;
     * scale 1 returns to 2 under the same width check. Each change re-runs layoutMiniMap.
     */
    public final void toggleZoom() {
        if(!miniFitsWidth) {
            if(miniScale == 2 && 60 < tileMap.columns) {
                miniScale = 1;
                this.layoutMiniMap();
            } else if(miniScale == 1) {
                miniScale = 2;
                this.layoutMiniMap();
            }

        }
    }
}
