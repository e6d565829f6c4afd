/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
 * whole screen. GameCanvas uses nothing else of that API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas without title or softkey bar, so the game paints every pixel of the screen.
 */
public abstract class FullCanvas
        extends Canvas {

    /**
     * Nokia's FullCanvas also defines softkey and arrow key-code constants, but this stub has
     * none.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
