// Stand-in for the phone's own com.nokia.mid.ui.DirectUtils, which no registry serves: only the
// member the game calls, drawing through the MIDP Graphics that MicroEmulator gives.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
