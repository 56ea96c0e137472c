// Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API (not served): getDirectGraphics only.
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is given here; Nokia's DirectUtils also offers createImage methods.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * The returned object wraps g and implements only fillPolygon, while Nokia's DirectGraphics
     * also draws pixels, triangles and transformed images.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            /**
             * Scan-converts the polygon (even-odd, pixel centres) into an ARGB buffer over its
             * bounding box and draws that as an alpha image, which MicroEmulator blends (its drawRGB
             * does not).
             */
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                if (nPoints < 3) {
                    return;
                }
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[i] + xOffset);
                    maxX = Math.max(maxX, xPoints[i] + xOffset);
                    minY = Math.min(minY, yPoints[i] + yOffset);
                    maxY = Math.max(maxY, yPoints[i] + yOffset);
                }
                int w = maxX - minX, h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] buf = new int[w * h];
                double[] xs = new double[nPoints];
                for (int row = 0; row < h; row++) {
                    double y = minY + row + 0.5;
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        double y1 = yPoints[i] + yOffset, y2 = yPoints[j] + yOffset;
                        if ((y1 <= y) != (y2 <= y)) {
                            double x1 = xPoints[i] + xOffset, x2 = xPoints[j] + xOffset;
                            xs[n++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                        }
                    }
                    Arrays.sort(xs, 0, n);
                    for (int k = 0; k + 1 < n; k += 2) {
                        int from = Math.max(0, (int) Math.ceil(xs[k] - 0.5 - minX));
                        int to = Math.min(w, (int) Math.ceil(xs[k + 1] - 0.5 - minX));
                        for (int x = from; x < to; x++) {
                            buf[row * w + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(buf, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
