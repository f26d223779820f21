/*
 * Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * It is a plain MIDP 2.0 Canvas that turns on full-screen mode, so the game draws on the whole
 * display; nothing else of the Nokia UI API is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands can still be added here, unlike Nokia's FullCanvas, which throws.
        setFullScreenMode(true);
    }
}
