// Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API (not served): the one call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon with the ARGB colour, blended over what is already drawn.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
