// Stand-in for the phone's own com.nokia.mid.ui.DirectGraphics, which no registry serves: only
// fillTriangle, drawn on the wrapped MIDP Graphics in the colour given (the alpha byte is not
// blended).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = graphics.getColor();
        // Dropping the alpha byte draws a colour that Nokia's DirectGraphics would blend, or leave
        // unseen at alpha 0, as fully opaque.
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
