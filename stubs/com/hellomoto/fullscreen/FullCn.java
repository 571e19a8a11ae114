/*
 * Stand-in for the phone vendor's full-screen canvas class, which no registry serves: a MIDP
 * Canvas shown in full-screen mode. Only what the client calls is here (repaint, getGameAction,
 * getWidth and getHeight come from Canvas).
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
