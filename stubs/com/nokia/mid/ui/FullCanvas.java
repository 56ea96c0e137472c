// Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API (not served), written from CGame's use.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Full screen, so the canvas gets the whole 400x240 display (MicroEmulator gives a normal
     * canvas 176x176).
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    // Multi-touch hooks that CGame overrides; MicroEmulator never calls them.
    protected void getCurrentPointer(int count, int[] xs, int[] ys) {
    }

    protected void pointer2Pressed(int x, int y) {
    }

    protected void pointer2Released(int x, int y) {
    }

    protected void pointerNotInRect(int x, int y) {
    }
}
