/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a Canvas
 * that takes the whole screen, with only the members the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Allows addCommand, which Nokia's FullCanvas rejects with IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
