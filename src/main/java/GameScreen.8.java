import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int bonusAmount;
    public static int cursor;
    public static final byte[] chunkTypePlte = "PLTE".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[233474];
    public static int levelIndex2;
    public static int animStep;
    public static int elapsedTime;
    public static boolean paused2;
    public static String[] strings = new String[2805];
    public static Graphics graphics;
    public static DataInputStream dataStream;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static short[] columnStart = new short[100];
    public static short[] boxRuns = new short[100];
    public static int cursorIndex2;
    public static int lastKeyTick;
    public static int cycleIndex;
    public static int lastDrawTime;
    public static int bitIndex;
    public static PlayerSlot[] players;
    public static int currentState;
    public static int elapsed;
    public static int maxX;
    public static int animIndex;
    public static int colorFrom;
    public static int colorMid;
    public static int colorBase;
    public static int colorAccent2;
    public static int colorAccentDark;
    public static int fadeStart;
    public static int accelZ;
    public static int[] historyX;
    public static int[] historyY;
    public static int ballY;
    public static int ballVelocity;
    public static int baseY;
    public static int currentPlayerIndex;
    public static int bgScrollX;
    public static int[] bgColors;
    public static short[] sineTable;

    /**
     * Projects the template at angle and fills the shape. mirror selects rotateShape's axis, and
     * offset is added to every projected y. historyY is rewritten on every call.
     */
    private static void drawHand(int angle, boolean mirror, int offset) {
        rotateShape(angle, mirror);
        for (int k = 0; k < 26; k++) {
            historyY[k * 2 + 1] += offset;
            // shake the projected points for a short while in state 8
            if (currentState == 8 && elapsed < 200) {
                // Shake amplitude decays from 21 px at elapsed 0 to 1 px near 200. The hash seed
                // changes every 33 time units, and the y seed is offset so the x and y jitter
                // differ.
                int range = 1 + (200 - elapsed) * 20 / 200;
                historyY[k * 2] += hashInt(elapsedTime / 33) / 1462 % range
                        - range / 2;
                historyY[k * 2 + 1] += hashInt(elapsedTime / 33 + 82375)
                        / 1462 % (range * 2) - range;
            }
        }
        int side = 0;
        // side is 1 when the cosine index (angle + 128) mod 512 lies in 256..511, i.e. angles
        // 128..383. The fills below then pair the corner points the other way round.
        if ((angle + 128 & 0x1ff) >= 256) {
            side = 1;
        }
        int flip = side;
        if (mirror) {
            if (flip != 0) {
                graphics.setColor(colorBase);
                graphics.fillRect(historyY[26], historyY[27], historyY[24] - historyY[26] + 1, historyY[31] - historyY[27] + 1);
                graphics.fillRect(historyY[20], historyY[23], historyY[22] - historyY[20] + 1, historyY[35] - historyY[23] + 1);
                fillTriangleBand(historyY[24], 
                        historyY[25], historyY[29], historyY[20], historyY[21], historyY[33], colorBase, colorBase);
                graphics.fillArc(historyY[26], historyY[25], 2 * (historyY[24] - historyY[26]) + 1, 2 * (historyY[27] - historyY[25]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[20] - historyY[22], 
                        historyY[21], 2 * (historyY[22] - historyY[20]) + 1, 2 * (historyY[23] - historyY[21]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[32] - historyY[34], 
                        2 * historyY[35] - historyY[33], 2 * (historyY[34] - historyY[32]) + 1, 2 * (historyY[33] - historyY[35]) + 1, 0, 
                        360);
                graphics.fillArc(historyY[30], 
                        2 * historyY[31] - historyY[29], 
                        2 * (historyY[28] - historyY[30]) + 1, 2 * (historyY[29] - historyY[31]) + 1, 0, 360);
                fillTriangleBand(historyY[16], historyY[17], historyY[19], historyY[8], historyY[9], historyY[15], colorAccent2, colorAccentDark);
                fillTriangleBand(historyY[10], historyY[11], historyY[13], historyY[16], historyY[17], historyY[19], colorFrom, colorMid);
                // Uses the larger of the two top ys and the smaller of the two bottom ys, so the
                // squeezed tile stays inside the quad at both ends.
                fillStripVertical(42, historyY[38], historyY[37] >= historyY[39] ? historyY[37] : historyY[39], historyY[42], historyY[43] <= historyY[41] ? historyY[43] : historyY[41], true);
                fillStripVertical(221, historyY[46], historyY[45] >= historyY[47] ? historyY[45] : historyY[47], historyY[50], historyY[51] <= historyY[49] ? historyY[51] : historyY[49], false);
            } else {
                graphics.setColor(colorBase);
                graphics.fillRect(historyY[22], historyY[23], historyY[20] - historyY[22] + 1, historyY[35] - historyY[23] + 1);
                graphics.fillRect(historyY[24], historyY[27], historyY[26] - historyY[24] + 1, historyY[31] - historyY[27] + 1);
                fillTriangleBand(historyY[20], 
                        historyY[21], historyY[33], historyY[24], historyY[25], historyY[29], colorBase, colorBase);
                graphics.fillArc(historyY[22], historyY[21], 2 * (historyY[20] - historyY[22]) + 1, 2 * (historyY[23] - historyY[21]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[24] - historyY[26], historyY[25], 2 * (historyY[26] - historyY[24]) + 1, 2 * (historyY[27] - historyY[25]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[28] - historyY[30], 2 * historyY[31] - historyY[29], 2 * (historyY[30] - historyY[28]) + 1, 2 * (historyY[29] - historyY[31]) + 1, 0, 360);
                graphics.fillArc(historyY[34], 2 * historyY[35] - historyY[33], 2 * (historyY[32] - historyY[34]) + 1, 2 * (historyY[33] - historyY[35]) + 1, 0, 360);
                fillTriangleBand(historyY[8], historyY[9], historyY[15], historyY[16], historyY[17], historyY[19], colorAccent2, colorAccentDark);
                fillTriangleBand(historyY[16], historyY[17], historyY[19], historyY[10], historyY[11], historyY[13], colorFrom, colorMid);
                fillStripVertical(42, historyY[36], historyY[39] >= historyY[37] ? historyY[39] : historyY[37], historyY[40], historyY[41] <= historyY[43] ? historyY[41] : historyY[43], false);
                fillStripVertical(220, historyY[44], historyY[47] >= historyY[45] ? historyY[47] : historyY[45], historyY[48], historyY[49] <= historyY[51] ? historyY[49] : historyY[51], false);
            }
        } else {
            if (flip != 0) {
                for (int j = 0; j < 26; j++) {
                    // Mirrors x about 240 so the same fills serve this side. From here on, left
                    // and right point roles are swapped.
                    historyY[j * 2] = 240 - historyY[j * 2];
                }
                graphics.setColor(colorBase);
                graphics.fillRect(historyY[28], historyY[29], historyY[32] - historyY[28] + 1, historyY[31] - historyY[29] + 1);
                graphics.fillRect(historyY[24], historyY[27], historyY[20] - historyY[24] + 1, historyY[25] - historyY[27] + 1);
                fillGradientRect(historyY[31], historyY[30], historyY[34], historyY[27], historyY[26], historyY[22], colorBase, colorBase);
                graphics.fillArc(historyY[30], historyY[29], 2 * (historyY[28] - historyY[30]) + 1, 2 * (historyY[31] - historyY[29]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[32] - historyY[34], historyY[33], 2 * (historyY[34] - historyY[32]) + 1, 2 * (historyY[35] - historyY[33]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[20] - historyY[22], 2 * historyY[23] - historyY[21], 2 * (historyY[22] - historyY[20]) + 1, 2 * (historyY[21] - historyY[23]) + 1, 0, 360);
                graphics.fillArc(historyY[26], 2 * historyY[27] - historyY[25], 2 * (historyY[24] - historyY[26]) + 1, 2 * (historyY[25] - historyY[27]) + 1, 0, 360);
                fillGradientRect(historyY[19], historyY[18], historyY[14], historyY[17], historyY[16], historyY[8], colorAccent2, colorAccentDark);
                fillGradientRect(historyY[13], historyY[12], historyY[18], historyY[11], historyY[10], historyY[16], colorFrom, colorMid);
            } else {
                graphics.setColor(colorBase);
                graphics.fillRect(historyY[20], historyY[21], historyY[24] - historyY[20] + 1, historyY[23] - historyY[21] + 1);
                graphics.fillRect(historyY[32], historyY[35], historyY[28] - historyY[32] + 1, historyY[33] - historyY[35] + 1);
                fillGradientRect(historyY[23], historyY[22], historyY[26], historyY[35], historyY[34], historyY[30], colorBase, colorBase);
                graphics.fillArc(historyY[22], historyY[21], 2 * (historyY[20] - historyY[22]) + 1, 2 * (historyY[23] - historyY[21]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[24] - historyY[26], historyY[25], 2 * (historyY[26] - historyY[24]) + 1, 2 * (historyY[27] - historyY[25]) + 1, 0, 360);
                graphics.fillArc(2 * historyY[28] - historyY[30], 2 * historyY[31] - historyY[29], 2 * (historyY[30] - historyY[28]) + 1, 2 * (historyY[29] - historyY[31]) + 1, 0, 360);
                graphics.fillArc(historyY[34], 2 * historyY[35] - historyY[33], 2 * (historyY[32] - historyY[34]) + 1, 2 * (historyY[33] - historyY[35]) + 1, 0, 360);
                fillGradientRect(historyY[9], historyY[8], historyY[16], historyY[15], historyY[14], historyY[18], colorAccent2, colorAccentDark);
                fillGradientRect(historyY[17], historyY[16], historyY[10], historyY[19], historyY[18], historyY[12], colorFrom, colorMid);
            }
            if (currentState != 2 && currentState != 4) {
                if (flip != 0) {
                    fillStripHorizontal(42, historyY[42] + historyY[40] >> 1, historyY[43], historyY[36] + historyY[38] >> 1, historyY[37], true);
                    fillStripHorizontal(221, historyY[50] + historyY[48] >> 1, historyY[51], historyY[44] + historyY[46] >> 1, historyY[45], false);
                } else {
                    fillStripHorizontal(42, historyY[36] + historyY[38] >> 1, historyY[37], historyY[42] + historyY[40] >> 1, historyY[43], false);
                    fillStripHorizontal(220, historyY[44] + historyY[46] >> 1, historyY[45], historyY[50] + historyY[48] >> 1, historyY[51], false);
                }
            } else {
                // Tile 42 is centred on the mean of four x values and two y values of the inner
                // outline.
                drawTile(42, historyY[8] + historyY[16] + historyY[14] + historyY[18] >> 2, historyY[9] + historyY[15] >> 1, 3, flip != 0 ? 2 : 0);
                int px = flip != 0 ? historyY[46] : historyY[44];
                int py = flip != 0 ? historyY[51] : historyY[45];
                if (currentState == 4) {
                    // boxRuns holds triples. Element 1 of entries animIndex and animIndex+1 bounds
                    // the highlighted band, shifted by columnStart[maxX]. The array size of 100
                    // keeps animIndex at 31 or below.
                    short s1 = boxRuns[animIndex * 3 + 1];
                    short s2 = boxRuns[(animIndex + 1) * 3 + 1];
                    fillGradientBlock(px - 3, py + s1 - columnStart[maxX] - 1, 154, s2 - s1 + 1, 16715035, 10488589, 32);
                }
                graphics.setColor(0);
                animStep = 0;
                drawLines(0, px, py, maxX);
            }
        }
        // Draws points 4..7 as the inner rectangle and 8..9 as the divider, after the fills so the
        // outline sits on top.
        graphics.setColor(0);
        graphics.drawLine(historyY[8], historyY[9], historyY[10], historyY[11]);
        graphics.drawLine(historyY[10], historyY[11], historyY[12], historyY[13]);
        graphics.drawLine(historyY[12], historyY[13], historyY[14], historyY[15]);
        graphics.drawLine(historyY[14], historyY[15], historyY[8], historyY[9]);
        graphics.drawLine(historyY[16], historyY[17], historyY[18], historyY[19]);
    }

    /**
     * Fills 26 (x, y) pairs, with point k at [2k, 2k+1]. Points 0..3 are the outer corners, 4..7
     * the inner rectangle and 8..9 a divider. Points 10..17 are corner pairs that size the
     * rounded-corner arcs, and 18..21 and 22..25 are two quads for the tile strips. drawHand reads
     * these positions directly.
     */
    private static void initShapeTemplate() {
        historyX[0] = -2240;
        historyX[1] = -1280;
        historyX[2] = 2240;
        historyX[3] = -1280;
        historyX[4] = 2240;
        historyX[5] = 1280;
        historyX[6] = -2240;
        historyX[7] = 1280;
        historyX[8] = -2090;
        historyX[9] = -1152;
        historyX[10] = 2090;
        historyX[11] = -1152;
        historyX[12] = 2090;
        historyX[13] = 1152;
        historyX[14] = -2090;
        historyX[15] = 1152;
        historyX[16] = -1344;
        historyX[17] = -1152;
        historyX[18] = -1344;
        historyX[19] = 1152;
        historyX[20] = -2090;
        historyX[21] = -1280;
        historyX[22] = -2240;
        historyX[23] = -1152;
        historyX[24] = 2090;
        historyX[25] = -1280;
        historyX[26] = 2240;
        historyX[27] = -1152;
        historyX[28] = 2090;
        historyX[29] = 1280;
        historyX[30] = 2240;
        historyX[31] = 1152;
        historyX[32] = -2090;
        historyX[33] = 1280;
        historyX[34] = -2240;
        historyX[35] = 1152;
        historyX[36] = -2026;
        historyX[37] = -1005;
        historyX[38] = -1429;
        historyX[39] = -1005;
        historyX[40] = -1429;
        historyX[41] = 987;
        historyX[42] = -2026;
        historyX[43] = 987;
        historyX[44] = -1194;
        historyX[45] = -1024;
        historyX[46] = 1941;
        historyX[47] = -1152;
        historyX[48] = 1941;
        historyX[49] = 1152;
        historyX[50] = -1194;
        historyX[51] = 1024;
    }

    // Rotates the 26 template points around one axis and projects them to the screen.
    private static void rotateShape(int angle, boolean xAxis) {
        // The table covers a full turn in 512 steps. Adding 128, a quarter turn, reads the cosine.
        short sinValue = sineTable[angle & 0x1ff];
        short cosValue = sineTable[angle + 128 & 0x1ff];
        for (int k = 0; k < 26; k++) {
            int x = historyX[k * 2];
            int y = historyX[k * 2 + 1];
            int px;
            int py;
            int depth;
            if (xAxis) {
                px = cosValue * x >> 10;
                py = y;
                depth = sinValue * x >> 12;
            } else {
                px = x;
                py = cosValue * y >> 10;
                depth = sinValue * y >> 12;
            }
            // Perspective divide with the eye at 5120. Depth is a quarter of the rotated value, so
            // the divisor stays well above zero for template values up to 2240.
            int sx = (px << 16) / (depth + 5120);
            int sy = (py << 16) / (depth + 5120);
            // Example with cosine 1024 and sine 0: x 2240 gives sx 28672, and 28672*210*8/7 >> 16
            // = 105, so screen x is 225. y 1280 gives sy 16384, so screen y is baseY + 70. X is
            // centred on 120, half the 240 width.
            historyY[k * 2] = (sx * 210 * 8 / 7 >> 16) + 120;
            historyY[k * 2 + 1] = (sy * 140 * 14 / 7 >> 16) + baseY;
        }
    }

    /**
     * Draws a tile squeezed vertically into rows top..bottom by drawing horizontal slices and
     * dropping source rows. If the span already fits the tile height, the tile is drawn once,
     * centred and unscaled.
     */
    private static void fillStripHorizontal(int tile, int left, int top,
            int right, int bottom, boolean flip) {
        if (bottom - top + 1 >= getTileHeight(tile)) {
            drawTile(tile, left + right >> 1, top + bottom >> 1, 3, flip ? 2 : 0);
            return;
        }
        int height = bottom - top + 1;
        int tileH;
        int acc = (tileH = getTileHeight(tile)) >> 1;
        int y = top;
        int done = 0;
        // The early return guarantees height < tileH, so tileH - height is positive and every pass
        // keeps at least one row, which ends the loop.
        while (done < tileH) {
            int run = 0;
            // Accumulator step: each kept row adds tileH - height, and once acc reaches tileH the
            // overflow rows are skipped in the source tile. Example: tileH 20, height 15 gives a
            // step of 5 and acc starting at 10, so 2 rows are kept and 1 skipped, then 3 kept and
            // 1 skipped repeatedly.
            for (; acc < tileH; acc += tileH - height) {
                run++;
            }
            // mid slides from left toward right as done advances through the tile, so the squeezed
            // tile follows a slanted quad.
            int mid = left + (done + run / 2) * (right - left) / tileH;
            setClipRect(0, y, 240, run);
            // Shifting the tile up by done puts source row done on screen row y. The clip limits
            // output to this run's rows. Anchor 17 is HCENTER|TOP.
            drawTile(tile, mid, y - done, 17, flip ? 2 : 0);
            y += run;
            done += run;
            while (acc >= tileH) {
                int rem;
                acc = (rem = acc - tileH) + (tileH - height);
                done++;
            }
        }
        // Restores the clip to the full 240x320 screen, not to any clip set before the call.
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Uses the same row-dropping scheme as fillStripHorizontal, applied to columns with anchor 6
     * (VCENTER|LEFT). The tile stays centred on midY.
     */
    private static void fillStripVertical(int tile, int left, int top,
            int right, int bottom, boolean flip) {
        int midY = top + bottom >> 1;
        if (right - left + 1 >= getTileWidth(tile)) {
            drawTile(tile, left + right >> 1, midY, 3, flip ? 2 : 0);
            return;
        }
        int width = right - left + 1;
        int tileW;
        int acc = (tileW = getTileWidth(tile)) >> 1;
        int x = left;
        int done = 0;
        while (done < tileW) {
            int run = 0;
            for (; acc < tileW; acc += tileW - width) {
                run++;
            }
            setClipRect(x, 0, run, 320);
            drawTile(tile, x - done, midY, 6, flip ? 2 : 0);
            x += run;
            done += run;
            while (acc >= tileW) {
                int rem;
                acc = (rem = acc - tileW) + (tileW - width);
                done++;
            }
        }
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Fills a trapezoid in about 128 bands from top to bottom. The left edge moves from left to
     * leftEnd and the right edge from right to rightEnd, while the colour goes from colorA toward
     * colorB. All of this is in 8.8 fixed point.
     */
    private static void fillGradientRect(int top, int left, int right,
            int bottom, int leftEnd, int rightEnd, int colorA, int colorB) {
        // An empty or inverted span draws nothing. Past this point the height is at least 2, so
        // step is at least 4.
        if (bottom <= top)
            return;
        int step;
        // rowHeight is the step's whole rows plus one, so adjacent bands overlap and leave no
        // gaps. Example: height 300 gives step 600 (2.34 rows) and rowHeight 3.
        int rowHeight = ((step = (bottom - top + 1 << 8) / 128) >> 8) + 1;
        int r = colorA >> 16 & 0xff;
        int g = colorA >> 8 & 0xff;
        int b = colorA & 0xff;
        int dr = ((colorB >> 16 & 0xff) - r << 8) / 128;
        int dg = ((colorB >> 8 & 0xff) - g << 8) / 128;
        int db = ((colorB & 0xff) - b << 8) / 128;
        int fr = r << 8;
        int fg = g << 8;
        int fb = b << 8;
        int slopeL = (leftEnd - left << 8) / 128;
        int slopeR = (rightEnd - right << 8) / 128;
        int xl = (left << 8) + 128;
        int xr = (right << 8) + 128;
        for (int y = top << 8; y < bottom + 1 << 8; y += step) {
            // Stops at the 320-row screen bottom. Rows above the screen top are still drawn.
            if (y >> 8 >= 320)
                return;
            // Takes the integer parts of the 8.8 channels. Red moves from bits 8..15 up to 16..23,
            // green is already in place, and blue shifts down.
            graphics.setColor(fr << 8 & 0xff0000 | fg & 0xff00 | fb >> 8 & 0xff);
            graphics.fillRect(xl >> 8, y >> 8, (xr >> 8) - (xl >> 8) + 1, rowHeight);
            fr += dr;
            fg += dg;
            fb += db;
            xl += slopeL;
            xr += slopeR;
        }
    }

    /**
     * Fills the column between left and right whose top edge runs from topA to topB and bottom
     * edge from bottomA to bottomB. It draws a colorA triangle above, a colorB triangle below, and
     * a colorA-to-colorB block between. DirectGraphics takes ARGB, so the alpha byte is forced
     * opaque.
     */
    private static void fillTriangleBand(int left, int topA, int bottomA,
            int right, int topB, int bottomB, int colorA, int colorB) {
        if (right <= left) {
            return;
        }
        graphics.setColor(colorA);
        int upper, lower;
        // upper becomes the lower-lying of the two top ys, so the block starts just below the
        // triangle.
        if (topA < topB) {
            upper = topB;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(left, 
                    topB + 1, right + 1, topB + 1, left, topA, graphics.getColor() & 0xffffff | 0xff000000);
        } else {
            upper = topA;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, 
                    topA + 1, left, topA + 1, right + 1, topB, graphics.getColor() & 0xffffff | 0xff000000);
        }
        graphics.setColor(colorB);
        if (bottomA > bottomB) {
            lower = bottomB;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(left, 
                    bottomB, right + 1, bottomB, left, bottomA + 1, graphics.getColor() & 0xffffff | 0xff000000);
        } else {
            lower = bottomA;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, 
                    bottomA, left, bottomA, right + 1, bottomB + 1, graphics.getColor() & 0xffffff | 0xff000000);
        }
        fillGradientBlock(left, upper + 1, right - left + 1, lower - upper - 1, colorA, colorB, 128);
    }

    private static void drawPanel() {
        projectAndDraw(players[currentPlayerIndex].cellCol,
                players[currentPlayerIndex].level, false);
        int scale = 256;
        // scale ramps from 0 to 256 over the first 1000 of state 1 and falls back in state 13.
        // Example: elapsed 500 gives 128.
        if (currentState == 1 && elapsed < 1000) {
            scale = (elapsed << 8) / 1000;
        } else if (currentState == 13) {
            scale = 256 - (elapsed << 8) / 1000;
        }
        int offsetY = baseY + lastDrawTime - 195 - 48;
        int moved = fadeBlend(0, 321 - offsetY, scale, 256);
        lastDrawTime += moved;
        if (currentState == 13 || currentState == 1) {
            ballY = moved;
            ballVelocity = 321 - offsetY;
        }
    }

    private static int getItemColor(int item) {
        if (item == 9) {
            return 3145764;
        } else {
            return getRowColor(item);
        }
    }

    private static void drawItem(int kind, int x, int y) {
        if (kind == 9) {
            int owned = players[currentPlayerIndex].ownedMask;
            // In state 9, unless paused2, the bit at bitIndex is cleared, so that slot draws as
            // not owned.
            if (currentState == 9 && !paused2) {
                owned &= ~(1 << bitIndex);
            }
            drawItemSprite(x + 24, y + 18, 2,
                    players[currentPlayerIndex].colorIndex, owned, 0, false);
        } else {
            drawRowItem(kind, x, y);
            // Bit 0x10 of accelZ is a one-shot request. The low 4 bits pick the 28 px column for
            // four particles, and clearing the bit stops them spawning again on the next call.
            if ((accelZ & 0x10) != 0) {
                for (int k = 0; k < 4; k++) {
                    spawnParticle(1, x + 28 * (accelZ & 0xf) + 3
                            + randomNonNegative() % 25, y + 3 + randomNonNegative() % 19);
                }
                fadeStart = elapsed;
                accelZ &= ~0x10;
            }
        }
    }

    private static void resetState() {
        currentPlayerIndex = 0;
        bgScrollX = 0;
        for (int k = 0; k < 10; k++) {
            bgColors[k] = -1;
        }
    }

}
