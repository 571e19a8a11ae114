/*
 * Stand-in for the phone vendor's full-screen canvas class, which no registry serves: a MIDP
 * Canvas shown in full-screen mode. Only what the client calls is here (repaint, getGameAction,
 * getWidth and getHeight come from Canvas).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
