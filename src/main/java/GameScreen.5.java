import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] chunkTypePlte = "PLTE".getBytes();
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static byte[] imageBuffer = new byte[233474];
    public static int imageBufferPos;
    public static int imageBufferLength;
    public static byte[] bufferB = new byte[233474];
    public static int bufferBPos;
    public static int bufferBLength;
    public static int loadStage = 0;
    public static byte[] saveData;
    public static boolean loaded = false;
    public static int screenHeight = 320;
    public static int gameTime;
    public static int frameDelta;
    public static boolean paused;
    public static boolean frozen;
    public static int[] buttonHeld = new int[4];
    public static byte[] levelData;
    public static short[] gameFlags;
    public static byte animationSpeed;
    public static DataInputStream dataStream;
    public static Graphics graphics;
    public static DataInputStream dataIn;
    public static int menuIndex;
    public static int menuCount;
    public static int scrollOffset;
    public static int selectedOption;
    public static int keyCode;
    public static int lastKeyCode;
    public static int repeatTimer;
    public static int fontHeight;
    public static int textX;
    public static int textY;
    public static int soundVolume;
    public static Random random;
    /**
     * Parallel ring of 20 particles: enemyX holds the kind (0 marks a free slot), enemyY and
     * bulletX hold the origin x and y, and bulletY holds the milliseconds left.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int particleHead;
    /**
     * Camera offset: fadeTimer/lastDrawTime hold the current offset, enemyCount/bossHealth the
     * start of the ease, endX/difficulty the target, and lastSaveTime the milliseconds left of a
     * 1000 ms ease.
     */
    public static int fadeTimer;
    public static int lastDrawTime;
    public static int lastSaveTime;
    public static int endX;
    public static int difficulty;
    public static int enemyCount;
    public static int bossHealth;
    public static int cursorRow;
    public static int cursorCol;
    public static int labelX;
    public static int bossHp;
    public static int drawOffsetY;
    public static int originY;
    public static int activeIndex;
    public static int maxIndex;
    public static int cursorX2;
    public static int cursorY;
    public static int[] cellValues;
    public static int moveFromCol;
    public static int moveFromLevel;
    public static boolean[] cellFlags;
    public static int[] cellChoice;
    public static boolean[] cellFlags2;
    public static int[] cellTimes;
    public static PlayerSlot[] players;
    public static int screenState;
    public static int animationTick;
    public static int currentPlayerIndex;
    public static int levelIndex;
    public static int activePlayers;
    public static short[] sineTable;
    public static byte[] layoutOffsets;

    // Builds a 512-entry sine table by recurrence; with flat set it starts a quarter turn later (cosine).
    private static short[] buildSineTable(int precision, boolean flat) {
        short[] build = new short[512];
        int shift = 30 - precision;
        int start = flat ? 128 : 0;
        long sin0 = 1073741824L;
        long cos0 = 1073660973L;
        // Index start holds the peak 1.0 (1 << 30, scaled down to 1 << precision). So start = 128
        // gives the sine shape that callers read as sineTable[a], with sineTable[(a + 128) & 511]
        // as its cosine.
        build[start] = (short) (sin0 >> shift);
        build[start + 1] = (short) (cos0 >> shift);
        for (int i = 2; i < 128; i++) {
            // Recurrence s[n+1] = 2cos(d)*s[n] - s[n-1] in Q30, where d is one 512th of a turn.
            // The products stay below 2^62, so the long cannot overflow.
            long sin2 = ((cos0 * 2147321946L) >> 30) - sin0;
            build[(start + i) & 511] = (short) (sin2 >> shift);
            sin0 = cos0;
            cos0 = sin2;
        }
        for (int i2 = 127; i2 >= 0; i2--) {
            // Mirrors the first quarter about index start+256 with the sign flipped, filling
            // start+129..start+256. Index start+128 is never written and keeps the zero of the new
            // array.
            build[((start + 256) - i2) & 511] = (short) (-build[(start + i2) & 511]);
        }
        for (int i4 = 255; i4 > 0; i4--) {
            // Descending i reads only start+1..start+255, which the loops above have already
            // filled, so the second half is their negation.
            build[(start + 256 + i4) & 511] = (short) (-build[(start + i4) & 511]);
        }
        return build;
    }

    private static int abs(int x) {
        return x < 0 ? -x : x;
    }

    private static int randomNonNegative() {
        // Random is created on first use.
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Integer noise hash, non-negative result.
    private static int hashInt(int x) {
        int x2 = (x << 13) ^ x;
        return (x2 * (x2 * x2 * 15731 + 789221) + 1376312589) & 0x7fffffff;
    }

    // Newton iteration on x << 8; returns once the estimate changes by less than 256.
    private static int integerSqrt(int x) {
        int div = x;
        while (true) {
            if (div == 0) {
                div = 1;
            }
            // Converges toward 16*sqrt(x), and x must stay below 2^23 for x << 8 to fit. The stop
            // test is coarse: x = 100 returns 178 after one step, against an exact 160.
            int newValue = (div + ((x << 8) / div)) >> 1;
            int diff1 = div - newValue;
            int diff2 = newValue - div;
            if (diff1 < 256 && diff2 < 256) {
                return newValue;
            }
            div = newValue;
        }
    }

    private static void fillGradientRect(int pos, int y, int width, int height, int startColor, int endColor, int len) {
        // Culled against the 240 x 320 screen; a negative width or height draws nothing.
        if (pos < 240 && pos + width >= 0 && y < 320 && y + height >= 0 && width >= 0 && height >= 0) {
            // Bands are in 8.8 fixed point. Height 100 over len 10 gives step 2560 (10 px), and
            // each band is 11 px tall so truncation leaves no gaps. len must be non-zero.
            int step = (height << 8) / len;
            int rowHeight = (step >> 8) + 1;
            int rStart = (startColor >> 16) & 255;
            int gStart = (startColor >> 8) & 255;
            int bStart = startColor & 255;
            int rStep = ((((endColor >> 16) & 255) - rStart) << 8) / len;
            int gStep = ((((endColor >> 8) & 255) - gStart) << 8) / len;
            int bStep = (((endColor & 255) - bStart) << 8) / len;
            int rr = rStart << 8;
            int gg = gStart << 8;
            int bb = bStart << 8;
            for (int y2 = y << 8; y2 < (y + height) << 8; y2 += step) {
                if (y2 >> 8 >= 320) {
                    return;
                }
                // rr, gg and bb hold 8.8 channel values; these masks move their integer parts into
                // the red, green and blue bytes.
                graphics.setColor(((rr << 8) & 16711680) | (gg & 65280) | ((bb >> 8) & 255));
                graphics.fillRect(pos, y2 >> 8, width, rowHeight);
                rr += rStep;
                gg += gStep;
                bb += bStep;
            }
        }
    }

    private static int blendColors(int c1, int c2, int k) {
        int ih = 256 - k;
        // k runs from 0 (c1) to 256 (c2). Red and blue share one multiply through the 0xFF00FF
        // mask. The two weights sum to 256, so neither channel carries into the next byte. Input
        // alpha is ignored.
        return (((((c1 & 16711935) * ih) + ((c2 & 16711935) * k)) & (-16711936))
                | ((((c1 & 65280) * ih) + ((c2 & 65280) * k)) & 16711680)) >> 8;
    }

    private static void initParticles() {
        enemyX = new int[20];
        enemyY = new int[20];
        bulletX = new int[20];
        bulletY = new int[20];
        resetParticles();
    }

    private static void resetParticles() {
        for (int i = 0; i < 20; i++) {
            enemyX[i] = 0;
        }
        particleHead = 0;
    }

    private static void spawnParticle(int kind, int originX, int originY) {
        int i = particleHead;
        particleHead = i + 1;
        // When all 20 slots are live, the oldest one is overwritten.
        if (particleHead >= 20) {
            particleHead = 0;
        }
        enemyX[i] = kind;
        enemyY[i] = originX;
        bulletX[i] = originY;
        if ((kind & 255) == 1) {
            bulletY[i] = 3400;
        }
    }

    private static void updateParticles(int deltaMS) {
        for (int i = 0; i < 20; i++) {
            if (enemyX[i] != 0) {
                bulletY[i] = bulletY[i] - deltaMS;
                if (bulletY[i] < 0) {
                    enemyX[i] = 0;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int i = 0; i < 20; i++) {
            int kind = enemyX[i];
            int ox = enemyY[i];
            int oy = bulletX[i];
            int age = bulletY[i];
            int seed = ox;
            if ((kind & 255) == 1) {
                // life is the elapsed time. Each of the 25 sparks vanishes somewhere between 2550
                // and 3399 ms, staggered by its own hash.
                int life = 3400 - age;
                for (int j = 0; j < 25; j++) {
                    if (life <= 2550 + (hashInt(j * 3787 + 671) >> 1) % 850) {
                        int iAngle1 = (hashInt(seed + j * 2342 + 241) >> 1) & 511;
                        int iRad1 = ((hashInt(seed + j * 6543 + 645) >> 1) & 16383) >> 1;
                        int iSin1 = (sineTable[iAngle1] * iRad1) >> 10;
                        // The -4000 bias sends sparks upward. The seed is the origin x, so bursts
                        // at different x scatter differently.
                        int iCos1 = -4000 + ((sineTable[(iAngle1 + 128) & 511] * iRad1) >> 10);
                        int iAngle2 = (hashInt(seed + j * 7653 + 4654) >> 1) & 511;
                        int iRad2 = ((hashInt(seed + j * 2343 + 8753) >> 1) & 16383) >> 1;
                        int iSin2 = (sineTable[iAngle2] * iRad2) >> 10;
                        int iCos2 = (sineTable[(iAngle2 + 128) & 511] * iRad2) >> 10;
                        int velX = iSin1 + ((iSin2 * sineTable[((life >> 4) + 127) & 511]) >> 12);
                        int velY = iCos1 + ((iCos2 * sineTable[((life >> 4) + 127) & 511]) >> 12);
                        int ax = ox + ((((velX * life) >> 15) * 240) >> 10);
                        // vertical motion includes a gravity term
                        int ay = oy + ((((velY * life + ((293 * life) >> 8) * life) >> 15) * 240) >> 10);
                        int frame = 2 - (((life - (hashInt(seed + j) & 1023)) * 4) / 3400);
                        if (frame > 2) {
                            frame = 2;
                        }
                        if (frame < 0) {
                            frame = 0;
                        }
                        // Frames 2, 1, 0 over the lifetime (jittered by up to 1023 ms) map to
                        // tiles 13, 12, 14.
                        int frame2 = 2 - frame;
                        if (frame2 < 2) {
                            frame2 = 1 - frame2;
                        }
                        drawTile(12 + frame2, ax, ay, 3, 0);
                    }
                }
            }
        }
    }

    private static int getColor(int idx) {
        switch (idx) {
            case 0:
                return 361948;
            case 1:
                return 9917502;
            case 2:
                return 1873703;
            case 3:
                return 14102682;
            case 4:
                return 16547115;
            case 5:
                return 16509962;
            default:
                return -1;
        }
    }

    private static void initSortBuffers() {
        // activePlayers must be set first. cellValues holds player indexes in draw order.
        cellValues = new int[activePlayers];
        endX = 0;
        enemyCount = 0;
        fadeTimer = 0;
        difficulty = 0;
        enemyCount = 0;
        lastDrawTime = 0;
        // drawAllItems divides by maxIndex, so it must never be 0.
        maxIndex = 1;
    }

    private static int lerpInt(int value1, int value2, int step, int steps) {
        // steps must be non-zero; a step outside 0..steps extrapolates.
        return (((steps - step) * value1) + (step * value2)) / steps;
    }

    // Eased interpolation following a quarter sine wave.
    private static int fadeBlend(int x0, int x1, int step, int steps) {
        // (step << 7) / steps maps 0..steps onto a quarter turn (0..128). With a table peak of
        // 1024, >> 2 gives a weight of 0..256, so step 0 returns x0 and step == steps returns x1.
        int fade = sineTable[((step << 7) / steps) & 511] >> 2;
        int fadeEnd = (x0 * (256 - fade)) + (x1 * fade);
        return fadeEnd >> 8;
    }

    // Projects a board slot onto the screen; result goes to cursorX2/cursorY.
    private static void projectAngles(int slot, int index) {
        int piPhase = 0;
        // Radius by ring: index 0 is the centre and 1 is 50. Indexes 2..5 add 27 each (77, 104,
        // 131, 158). Above 5 the radius is 197, and the angle shifts by 0, 17, 30 and 43 for
        // indexes 6..9.
        int r = 50 * (1 < index ? 1 : index);
        int r2 = ((0 <= index - 1 ? index - 1 : 0) * 27) + r;
        if (index > 5) {
            r2 = 197;
            piPhase = (index > 6 ? 1 : 0) * 17 + (index > 7 ? index - 7 : 0) * 13;
        }
        // slot*512/6 places the six slots at 0, 85, 170, 256, 341 and 426.
        int local_x = (sineTable[((slot * 512 / 6) + piPhase) & 511] * r2) >> 10;
        int local_y = (sineTable[((slot * 512 / 6) + piPhase + 128) & 511] * r2) >> 10;
        // Larger y is stretched more. For example, with a table peak of 1024, slot 0 at index 1
        // gives local (0, 50), scales 1475 and 850, and a result of (0, -2). When local_y is
        // outside -98..99, the lerp extrapolates.
        int ax = (local_x * lerpInt(1270, 1543, local_y + 98, 197)) / 1024;
        int ay = ((local_y * lerpInt(737, 888, local_y + 98, 197)) / 1024) - 43;
        cursorX2 = ax;
        cursorY = ay;
    }

    private static void projectPoint(int x, int y) {
        int ax = (x * lerpInt(1270, 1543, y + 98, 197)) / 1024;
        int ay = ((y * lerpInt(737, 888, y + 98, 197)) / 1024) - 43;
        cursorX2 = ax;
        cursorY = ay;
    }

    private static void projectAndDraw(int slot, int index, boolean stable) {
        projectAngles(slot, index);
        setTargetOffset(cursorX2, cursorY, stable);
    }

    private static int clampOffsetX(int x, int k) {
        // k shifts the limits; with k = 0 the result lies in -218..218.
        int fullW = 218 << k;
        int fullH = 218 << k;
        if (fullW < 0) {
            fullW = 0;
        }
        if (fullH < 0) {
            fullH = 0;
        }
        int v = x;
        if (v < (-fullW)) {
            v = -fullH;
        }
        if (v > fullH - 1) {
            v = fullH;
        }
        return v;
    }

    private static int clampOffsetY(int y, int k) {
        int fullH = 35 << k;
        if (fullH < 0) {
            fullH = 0;
        }
        int v = y;
        if (v > fullH) {
            v = fullH;
        }
        int offLo = ((-35) - (4 * getFontHeight(1024))) << k;
        if (offLo > 0) {
            offLo = 0;
        }
        if (v < offLo) {
            v = offLo;
        }
        return v;
    }

    private static void setTargetOffset(int x, int y, boolean stable) {
        int v = clampOffsetX(x, 0);
        int v2 = clampOffsetY(y, 0);
        // The current offset becomes the ease start before the target changes.
        enemyCount = fadeTimer;
        bossHealth = lastDrawTime;
        if (stable) {
            fadeTimer = -v;
            lastDrawTime = -v2;
        }
        int oldEndX = endX;
        int oldDifficulty = difficulty;
        // Negated, so the offset moves the point toward the screen centre.
        endX = -v;
        difficulty = -v2;
        // Only a new target restarts the ease; repeating the same target lets a running ease
        // finish.
        if (oldEndX != endX || oldDifficulty != difficulty) {
            lastSaveTime = 1000;
        }
    }

    private static void updateOffsets() {
        // The time left is read before this frame's decrement, so the first frame after a new
        // target still shows the start.
        fadeTimer = fadeBlend(enemyCount, endX, 1000 - lastSaveTime, 1000);
        lastDrawTime = fadeBlend(bossHealth, difficulty, 1000 - lastSaveTime, 1000);
        lastSaveTime -= frameDelta;
        if (lastSaveTime < 0) {
            lastSaveTime = 0;
        }
    }

    private static void sortItems() {
        sortMoves(cellValues, activePlayers, 1);
    }

    private static void drawItem(int slot, int level, int frame, int fingerMask, int lift, boolean flag) {
        projectAngles(slot, level);
        int depth = 0;
        // Size band 0..2: one step each when cursorY + 195 passes 130 and 260.
        if (cursorY + 195 > 130) {
            depth++;
        }
        if (cursorY + 195 > 260) {
            depth++;
        }
        // 120, 160 is the centre of the 240 x 320 screen, plus the camera offset.
        drawItemSprite(cursorX2 + fadeTimer + 120, cursorY + lastDrawTime + 160, depth, frame, fingerMask, lift, flag);
    }

    private static void drawItemSprite(int x, int y, int depth, int frame, int fingerMask, int lift, boolean wouldBeEmpty) {
        if (wouldBeEmpty) {
            // The shadow moves up-left by 56/256 of the lift.
            drawTile(128, x + ((-56 * lift / 256) - 7), y + ((-56 * lift / 256) + 3), 3, 0);
            return;
        }
        drawTile(71 + (9 * depth) + frame, x, y - lift, 10, 0);
        drawTile(71 + (9 * depth) + frame, x, y - lift, 6, 4);
        int w = getTileWidth(71 + (9 * depth));
        int h = getTileHeight(71 + (9 * depth));
        // Bit n of fingerMask adds overlay n. layoutOffsets holds an (x, y) byte pair per band and
        // overlay, 36 pairs in all.
        for (int fing = 0; fing < 6; fing++) {
            if ((fingerMask & (1 << fing)) != 0) {
                drawTile(98 + (6 * depth) + fing, (x - w) + layoutOffsets[((depth * 6) + fing) * 2],
                        ((y - lift) - (h >> 1)) + layoutOffsets[(((depth * 6) + fing) * 2) + 1], 20, 0);
            }
        }
    }

    private static void drawCursor() {
        drawTile(61, 120 + fadeTimer, 160 + lastDrawTime, 10, 0);
        drawTile(62, 120 + fadeTimer, 160 + lastDrawTime, 6, 0);
    }

    private static void drawSun(boolean wouldBeEmpty) {
        int dh = 0;
        if (activeIndex < 32768) {
            // Drop curve: at activeIndex 0, dh is 131072, which is 240 px of height after the >>
            // 16 scaling below. It reaches 0 at 32768.
            dh = 131072 - ((activeIndex * activeIndex) >> 13);
        } else if (activeIndex < 56768) {
            int t = activeIndex - 32768 - 12000;
            // A second, smaller hop: t runs from -12000 to 12000, so dh rises from 0 to 32000 (58
            // px) at 44768 and is back to 0 by 56768. Beyond that, dh stays 0.
            dh = 32000 - (t * t * 2 / 9000);
        }
        if (wouldBeEmpty) {
            // The shadow moves up-left by up to 21 px (at dh 131072), following the height.
            drawTile(21, drawOffsetY - ((dh * 43) >> 18) + fadeTimer + 120 - 10,
                    originY - ((dh * 43) >> 18) + lastDrawTime + 160, 3, 0);
            return;
        }
        int frame;
        int phase;
        int anchor;
        if (activeIndex < 60768) {
            // Until 60768 the tile alternates every 3000, and a hashed index 0..5 changes every
            // 1500. After that it settles on levelIndex - 1, so levelIndex must be 1..6 to stay
            // within tiles 22..27.
            frame = (activeIndex / 3000) & 1;
            phase = (hashInt(activeIndex / 1500) / 2) % 6;
            anchor = (activeIndex / 1500) & 1;
        } else {
            frame = 0;
            phase = levelIndex - 1;
            anchor = 0;
        }
        drawTile(22 + (frame * 6) + phase, drawOffsetY + fadeTimer + 120,
                originY + lastDrawTime + 160 + 10 - ((dh * 120) >> 16), 33, anchor);
    }

    // Two passes: shadows first, then the items; the sun is drawn behind items lower on screen.
    private static void drawAllItems(boolean wouldBeEmpty) {
        // Here wouldBeEmpty asks for the sun; passing false leaves the sun out entirely.
        if (wouldBeEmpty) {
            drawSun(true);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < activePlayers; i++) {
                int item = cellValues[i];
                int lift = 0;
                int bounce = 0;
                // Each earlier item in cellValues order on the same spot raises this one by 12 px.
                // Every level-0 item counts as the same spot regardless of column, the same rule
                // countItemsOfType uses.
                for (int j = 0; j < i; j++) {
                    int other = cellValues[j];
                    if ((players[other].cellCol == players[item].cellCol || players[item].level == 0)
                            && players[other].level == players[item].level) {
                        lift += 12;
                    }
                }
                if (item == currentPlayerIndex) {
                    if (screenState == 2) {
                        // Bobs by up to 12 px.
                        bounce = abs((sineTable[(gameTime >> 1) & 511] * 12) >> 10);
                    } else if (screenState == 3) {
                        // Arc over the move: the angle goes from 0 to 256 (half a turn) across
                        // maxIndex ticks, and the peak grows with the move length. With a table
                        // peak of 1024, maxIndex 400 gives 36 px.
                        bounce = (sineTable[(animationTick * 256 / maxIndex) & 511] * (maxIndex * 36 / 400)) >> 10;
                    }
                    lift += bounce;
                }
                if (item == currentPlayerIndex && screenState == 3) {
                    int depth = 0;
                    projectAngles(moveFromCol, moveFromLevel);
                    int fromX = cursorX2 + fadeTimer + 120;
                    int fromY = cursorY + lastDrawTime + 160;
                    // The size band follows the source row for the first half of the move and the
                    // destination row for the second, so the sprite changes size at the midpoint.
                    if (animationTick < maxIndex / 2) {
                        if (cursorY + 195 > 130) {
                            depth++;
                        }
                        if (cursorY + 195 > 260) {
                            depth++;
                        }
                    }
                    projectAngles(players[item].cellCol, players[item].level);
                    int x = lerpInt(fromX, cursorX2 + fadeTimer + 120, animationTick, maxIndex);
                    int y = lerpInt(fromY, cursorY + lastDrawTime + 160, animationTick, maxIndex);
                    if (animationTick >= maxIndex / 2) {
                        if (cursorY + 195 > 130) {
                            depth++;
                        }
                        if (cursorY + 195 > 260) {
                            depth++;
                        }
                    }
                    drawItemSprite(x, y, depth, players[item].frame, players[item].fingerMask, lift, pass == 0);
                } else {
                    drawItem(players[item].cellCol, players[item].level, players[item].frame,
                            players[item].fingerMask, lift, pass == 0);
                }
                if (pass > 0 && wouldBeEmpty && cursorY > originY) {
                    drawSun(false);
                    wouldBeEmpty = false;
                    // The item just drawn is drawn again on top of the sun. Clearing wouldBeEmpty
                    // stops this from firing twice. cursorY comes from the last projection, which
                    // is the destination for a moving item.
                    i--;
                }
            }
        }
        // No item lay below the sun, so it is drawn in front of all of them.
        if (wouldBeEmpty) {
            drawSun(false);
        }
    }

    // Picks the label spot nearest to the current item that is not covered by it.
    private static void updateLabelPosition() {
        projectAngles(players[currentPlayerIndex].cellCol, players[currentPlayerIndex].level);
        int bx = cursorX2 + fadeTimer + 120;
        int by = cursorY + lastDrawTime + 160;
        int bestX = 0;
        int bestY = 0;
        int bestDistance = 1000000;
        for (int i2 = 0; i2 < 6; i2++) {
            int angleIndex = i2 * 512 / 6;
            int sin_i = sineTable[angleIndex & 511];
            int cos_i = sineTable[(angleIndex + 128) & 511];
            // Four candidates per direction: radius 80, radius 150 shifted 40 to either side, and
            // radius 150.
            int[] xs = {
                    (cos_i * 80) >> 10,
                    ((cos_i * 150) + (sin_i * -40)) >> 10,
                    ((cos_i * 150) + (sin_i * 40)) >> 10,
                    (cos_i * 150) >> 10};
            int[] ys = {
                    ((-sin_i) * 80) >> 10,
                    (((-sin_i) * 150) + (cos_i * -40)) >> 10,
                    (((-sin_i) * 150) + (cos_i * 40)) >> 10,
                    ((-sin_i) * 150) >> 10};
            for (int k = 0; k < 4; k++) {
                projectPoint(xs[k], ys[k]);
                int ax = cursorX2 + fadeTimer + 120;
                int ay = cursorY + lastDrawTime + 160;
                // Covered means inside a box reaching 108 px above the item and 48 px to either
                // side.
                boolean covered = ay < by && ay > by - 108 && ax > bx - 48 && ax < bx + 48;
                if (!covered) {
                    int d2 = (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
                    if (d2 < bestDistance) {
                        bestX = xs[k];
                        bestY = ys[k];
                        bestDistance = d2;
                    }
                }
            }
        }
        // If every candidate is covered, the label falls back to (0, 0).
        cursorRow = bestX;
        cursorCol = bestY;
        labelX = bestX + 20;
        bossHp = bestY + 140;
    }

    private static int countItemsOfType(int type, int level) {
        int count = 0;
        for (int i = 0; i < activePlayers; i++) {
            if ((players[i].cellCol == type || level == 0) && players[i].level == level) {
                count++;
            }
        }
        return count;
    }

    private static void initSlots() {
        cellFlags = new boolean[108];
        // 6 rows by 3 columns, indexed row * 3 + col.
        cellChoice = new int[18];
        cellFlags2 = new boolean[90];
        cellTimes = new int[4];
        for (int row = 0; row < 4; row++) {
            cellTimes[row] = row;
        }
        // A stored board replays each saved choice; otherwise every choice becomes -1 and each
        // cell is reset.
        if (loadBoard()) {
            for (int row2 = 0; row2 < 6; row2++) {
                for (int col = 0; col < 3; col++) {
                    releaseCell(row2, col, cellChoice[(row2 * 3) + col]);
                }
            }
            return;
        }
        for (int r = 0; r < 18; r++) {
            cellChoice[r] = -1;
        }
        for (int flat = 0; flat < 108; flat++) {
            cellFlags[flat] = false;
        }
        for (int row3 = 0; row3 < 6; row3++) {
            for (int col2 = 0; col2 < 3; col2++) {
                resetCell(row3, col2);
            }
        }
        refreshSlots();
    }

    private static void releaseSlots() {
        // initSlots must run again before these arrays are used.
        cellFlags = null;
        cellChoice = null;
        cellFlags2 = null;
        cellTimes = null;
    }
}
