/*
 * Stand-in for the phone vendor's full-screen canvas class, which no registry serves: a MIDP
 * Canvas shown in full-screen mode. It extends the other vendor's stand-in, FullCn, so that the
 * client's casts of its canvas to FullCn hold.
 */
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {
    protected FullCanvas() {
    }
}
