import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] workInts;
    public static int workValue;
    public static int workLimit;
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean stateFlag = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[233474];
    public static boolean decodeFlag;
    public static int decodeOffset;
    public static int decodeLength;
    public static byte[] pngWorkBuffer = new byte[233474];
    public static Image[] images = new Image[222];
    public static int soundEndTime = 0;
    public static int soundPriority = 0;
    public static byte[] soundGroupStates;
    public static Player streamPlayer;
    public static int volume = 100;
    public static Object[] soundData;
    public static boolean soundInitialized = false;
    /**
     * The arguments are face, style and size: proportional bold in small, medium and large, then
     * system plain small.
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSmallPlain = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameCount;
    public static int gameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int realTime;
    public static int lastGameTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameTimes = new int[4];
    public static byte[] saveData;
    public static byte[] soundTypes;
    public static short[] dataShorts;
    public static int[] dataInts;
    public static boolean started;
    public static byte savedOptionState;
    public static boolean loadingPending;
    public static int loadingDots;
    public static DataInputStream dataIn;
    public static String[] strings = new String[2805];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyStates = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static boolean needsRedraw = false;
    public static boolean paintDone;
    public static boolean autoRepeat;
    public static boolean drawingLoading;
    public static boolean lockVisibility;
    public static boolean becameVisible;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean lockVisibility2;
    public static boolean inGame;
    public static int auxCounter;
    public static boolean overlayMode;
    public static int extraCount;
    public static int extraIndex;
    public static int extraOffset;
    public static int extraLimit;
    public static int extraTimer;

    // Loads every sound of the groups that were requested but not loaded yet.
    private static void loadPendingSounds() {
        if (!soundInitialized) {
            initSound();
        }
        for (int group = 0; group < 2; group++) {
            if (soundGroupStates[group] == 1) {
                // A group's sounds are read one after another from a single stream, so they must
                // be stored back to back from the group's start offset in "s".
                short first = dataShorts[276 + group];
                short count = dataShorts[274 + group];
                openResource("s", dataInts[112 + first]);
                System.gc();
                for (int index = first; index < first + count; index++) {
                    // Reports progress on every sound so the loading screen keeps moving.
                    advanceFrame(3, index);
                    byte type = soundTypes[index];
                    int size = dataInts[130 + index];
                    short slot = dataShorts[278 + index];
                    try {
                        byte[] data = new byte[size];
                        readResourceBytes(0, size, data);
                        try {
                            // Type 0 keeps an empty slot, and type 3 is built once into a
                            // prefetched Player. Other types keep their raw bytes and get a player
                            // each time they are played.
                            if (type == 0) {
                                soundData[slot] = null;
                            } else if (type != 3) {
                                soundData[slot] = data;
                            } else {
                                soundData[slot] = Manager.createPlayer(new ByteArrayInputStream(data), getContentType(type));
                                ((Player) soundData[slot]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) soundData[slot]).getControl("VolumeControl")).setLevel(volume);
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }
                }
                // The group counts as loaded even if some sounds failed; their slots keep what
                // they held before.
                soundGroupStates[group] = 2;
            }
        }
    }

    private static void requestSoundGroup(int group) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundGroupStates[group] > 0) {
            return;
        }
        soundGroupStates[group] = 1;
        // While saveData[0] is 0, a request only marks the group with 1; it is loaded later by
        // loadPendingSounds.
        if (saveData[0] != 0) {
            loadPendingSounds();
        }
    }

    private static void stopSoundGroupIfReady(int group) {
        if (!soundInitialized) {
            return;
        }
        stopSoundGroup(group);
    }

    // A looping count of 0 plays forever; a lower priority sound does not cut a running one.
    private static void playSound(int index, int priority, int loops) {
        byte type = soundTypes[index];
        if (saveData[0] != 0 && type != 0) {
            // Type 3 sounds skip the priority check and never change soundEndTime. Other sounds
            // are dropped if their priority is lower and the current one has not ended.
            if (type != 3 && priority < soundPriority && gameTime < soundEndTime) {
                return;
            }
            if (type != 3) {
                // The end time is the sound's length times its loops. A length of 500 played twice
                // from gameTime 1000 ends at 2000.
                soundEndTime = loops == 0 ? Integer.MAX_VALUE : gameTime + dataInts[121 + index] * loops;
                soundPriority = priority;
            }
            short slot = dataShorts[278 + index];
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                try {
                    if (soundData[slot] instanceof Player) {
                        if (loops != 1) {
                            try {
                                ((Player) soundData[slot]).setLoopCount(loops == 0 ? -1 : loops);
                            } catch (Exception ex) {
                            }
                        }
                        ((Player) soundData[slot]).setMediaTime(0L);
                        ((Player) soundData[slot]).start();
                    } else {
                        // Only one player built from raw bytes exists at a time, so starting
                        // another one closes the previous one.
                        if (streamPlayer != null) {
                            streamPlayer.close();
                        }
                        streamPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[slot]), getContentType(type));
                        streamPlayer.realize();
                        try {
                            ((VolumeControl) streamPlayer.getControl("VolumeControl")).setLevel(volume);
                        } catch (Exception ex) {
                        }
                        streamPlayer.prefetch();
                        if (loops != 1) {
                            streamPlayer.setLoopCount(loops == 0 ? -1 : loops);
                        }
                        streamPlayer.setMediaTime(0L);
                        streamPlayer.start();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void stopSound(int index) {
        short slot = dataShorts[278 + index];
        byte type = soundTypes[index];
        if (saveData[0] == 0) {
            return;
        }
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (type != 3) {
                // Pushing the end time to the far past lets the next sound play whatever its
                // priority.
                soundEndTime = -2147483647;
            }
            try {
                if (soundData[slot] instanceof Player) {
                    ((Player) soundData[slot]).stop();
                } else if (streamPlayer != null) {
                    streamPlayer.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundGroupStates[group] == 2) {
            short first = dataShorts[276 + group];
            short count = dataShorts[274 + group];
            for (int index = first; index < first + count; index++) {
                stopSound(index);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int group = 0; group < 2; group++) {
                stopSoundGroup(group);
            }
        }
    }

    // Horizontal shift for the HCENTER and RIGHT anchor bits.
    private static int anchorOffsetX(int anchor, int width) {
        // HCENTER wins if both horizontal bits are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical shift for the VCENTER and BOTTOM anchor bits.
    private static int anchorOffsetY(int anchor, int height) {
        // VCENTER wins if both vertical bits are set.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // The low 7 bits select the font, bit 0x400 adds an outline.
    private static void drawText(int fontFlags, String text, int x, int y, int anchor) {
        applyFont(graphics, fontFlags & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // Four copies offset by one pixel in outlineColor form the outline under the main text.
        if ((fontFlags & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int fontId, String text) {
        Font font = getFont(fontId);
        return font.stringWidth(text);
    }

    private static Font getFont(int fontId) {
        // Only ids 0, 1, 2 and 16 are defined; any other id gives null here and -1 from
        // fontHeight.
        switch (fontId & 0x7f) {
            case 0:
                return fontSmallBold;
            case 1:
                return fontMediumBold;
            case 2:
                return fontLargeBold;
            case 16:
                return fontSmallPlain;
            default:
                return null;
        }
    }

    private static void applyFont(Graphics target, int fontId) {
        int id = fontId & 0x7f;
        // The cache is also invalid on a new frame, and paint resets currentFontId, so the first
        // call in each paint always sets the font.
        if (fontGraphics == target && fontFrame == frameCount && currentFontId == id) {
            return;
        }
        fontGraphics = target;
        fontFrame = frameCount;
        currentFontId = id;
        target.setFont(getFont(id));
    }

    private static int fontHeight(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return fontSmallBold.getHeight();
            case 1:
                return fontMediumBold.getHeight();
            case 2:
                return fontLargeBold.getHeight();
            case 16:
                return fontSmallPlain.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        screenWidth = width;
        screenHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    private static void initTiming() {
        startTime = (int) System.currentTimeMillis();
        gameTime = 0;
        realTime = 0;
        lastGameTime = 0;
        resetFrameTiming();
    }

    private static void resetFrameTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerPaused = false;
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; index++) {
            frameTimes[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frame times.
    private static void updateFrameTiming() {
        frameCount++;
        lastGameTime = gameTime;
        // Times are ints taken relative to startTime, so the truncated millisecond clock cancels
        // out in the subtraction for runs shorter than about 24 days.
        realTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = realTime - lastGameTime;
        for (int index = 0; index < 3; index++) {
            frameTimes[index] = frameTimes[index + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // The divisor counts intervals, not samples. With frameTimes 100, 140, 180 and 220,
            // the average is (220 - 100) / 3 = 40.
            averageFrameTime = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        frameDelta = gameTime;
        gameTime += averageFrameTime;
        // gameTime first moves by the average step, then closes a quarter of the remaining gap to
        // the real clock; the shift binds after the subtraction. With gameTime 1000, an average of
        // 40 and realTime 1080, gameTime becomes 1040 and then 1050.
        gameTime += realTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        // A clock jump of more than a second either way gives a fixed step of 10 ms, so one long
        // stall does not move playTime by a large amount.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (autoRepeat && !timerPaused) {
            playTime += frameDelta;
        }
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void loadOptions() {
        saveData = readRecordStore("ropt");
        // A missing record, or one that is not exactly 6 bytes long, is replaced by the defaults.
        if (saveData == null || saveData.length != 6) {
            saveData = new byte[6];
            for (int index = 0; index < 6; index++) {
                saveData[index] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 0;
        }
        // Sound always starts off after loading, whatever was saved. The third byte is moved to
        // savedOptionState and then cleared.
        saveData[0] = 0;
        savedOptionState = saveData[2];
        saveData[2] = 0;
    }

    private static void saveOptions() {
        writeRecordStore("ropt", saveData);
    }

    private static void loadIndex() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readResourceBytes(0, 9, soundTypes);
            dataShorts = new short[482];
            // The index file holds 9 type bytes, then 482 shorts, then 139 ints, all big-endian.
            // An I/O error leaves the rest at zero.
            for (int index = 0; index < 482; index++) {
                dataShorts[index] = dataIn.readShort();
            }
            dataInts = new int[139];
            for (int index = 0; index < 139; index++) {
                dataInts[index] = dataIn.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    private static void paintScreen() {
        if (drawingLoading) {
            if (loadingPending) {
                String text = strings[19];
                // The text shows 1 to 3 dots, in a cycle.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = text + '.';
                }
                loadingDots++;
                int fullWidth = textWidth(0, strings[19] + "...");
                // The box is sized for the text with three dots plus a quarter, so it keeps its
                // size as the dots change. Text 80 wide gives a box 100 wide.
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = fontSmallBold.getHeight();
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                // This rectangle, one pixel left and two down, shows as a shadow behind the box.
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(11187917);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // The x position comes from the full-width text, so the left edge stays put as the
                // dots grow.
                drawText(0, text, 120 - (textWidth(0, strings[19] + "...") >> 1), 160, 36);
                loadingPending = false;
                return;
            }
            paintForcedFrame();
            return;
        }
        if (overlayMode) {
            paintOverlay();
            return;
        }
        if (!autoRepeat) {
            paintMenu();
            return;
        }
        paintGame();
    }

    private static void advanceFrame(int step, int value) {
        // Does nothing until initGame has finished its setup; step and value are not used.
        if (!started) {
            return;
        }
        updateFrameTiming();
        updateLoadingProgress();
    }

    private static void showLoading() {
        loadingPending = true;
        forceRepaint();
    }

    public final void hideNotify() {
        if (lockVisibility2 && !inGame) {
            // Subtracting 50 cancels the offset that keyPressed adds, so the stored table value
            // ends up in keyStates unchanged.
            instance.keyPressed(dataShorts[15] - 50);
        }
        stopAllSounds();
        if (autoRepeat) {
            pauseGame();
        }
        lockVisibility = true;
    }

    public final void showNotify() {
        resetKeys();
        becameVisible = true;
        if (lockVisibility2 && !inGame) {
            instance.keyPressed(dataShorts[15] - 50);
        }
        lockVisibility = false;
    }

    private static byte[] readRecordStore(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Options live in record 1. A missing store or record returns null.
            data = rs.getRecord((int) 1);
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
        return data;
    }

    private static boolean writeRecordStore(String name, byte[] data) {
        RecordStore rs = null;
        boolean success = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(data, (int) 0, (int) data.length);
            byte[] out = b.toByteArray();
            // The first record added to a new store gets id 1, and later writes overwrite it. Any
            // failure returns false, and the store is closed in every case.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(out, (int) 0, (int) out.length);
            } else {
                rs.setRecord((int) 1, out, (int) 0, (int) out.length);
            }
        } catch (Exception ex) {
            success = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
        return success;
    }

    private static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static void closeResourceStream() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception ex) {
            }
            dataIn = null;
        }
    }

    private static void openResource(String fName, long skip) {
        try {
            advanceFrame((int) 4, (int) skip);
            // The previous stream is closed first; if opening fails, dataIn stays null.
            closeResourceStream();
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + fName));
            long lIn = skip;
            // skip may pass over fewer bytes than asked, so it is repeated until the offset is
            // reached.
            while (lIn > 0) {
                lIn -= dis.skip(lIn);
            }
            dataIn = dis;
        } catch (Exception ex) {
        }
    }

    private static void readResourceBytes(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so reading continues until length bytes are in.
        while (length > 0) {
            int btRead = dataIn.read(buffer, offset, length);
            offset += btRead;
            length -= btRead;
        }
    }

    private static byte[] readResourceBlock(int id, int offset, int length, byte[] buffer) {
        // A given buffer is reused only if it is large enough; the result may be longer than
        // length.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource("b" + id, (long) offset);
            readResourceBytes(0, length, buffer);
            closeResourceStream();
        } catch (IOException ex) {
        }
        return buffer;
    }

    private static int[] readIntBlock(int id, int offset, int length, int[] buffer) {
        if (buffer == null || buffer.length < (length >> 2)) {
            buffer = new int[length >> 2];
        }
        byte[] byteBuffer = readResourceBlock(id, offset, length, (byte[]) null);
        // Bytes are read as big-endian ints, and length should be a multiple of 4. The bytes 00 00
        // 01 02 give 258.
        for (int i = 0; i < length; i += 4) {
            buffer[i >> 2] = ((byteBuffer[i] & 255) << 24) + ((byteBuffer[i + 1] & 255) << 16) + ((byteBuffer[i + 2] & 255) << 8) + (byteBuffer[i + 3] & 255);
        }
        return buffer;
    }

    private static void vibrate(int duration) {
        // saveData[1] gates vibration. Stopping first lets a new call restart the vibration at
        // strength 50.
        if (saveData[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
            }
        }
    }

    private static void loadStrings(int labelIndex) {
        // All 2805 strings are loaded at once, and only if the string this label points to is
        // still missing.
        if (strings[dataShorts[28 + labelIndex]] != null) {
            return;
        }
        try {
            openResource("l", dataInts[0]);
            for (int index = 0; index < 2805; index++) {
                strings[index] = dataIn.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    // Replaces the first "%n" in the text with the given value.
    private static String replacePlaceholder(String text, String value, int number) {
        int index = text.indexOf("%" + number);
        if (index == -1) {
            return text;
        }
        // The placeholder is taken as two characters, so only single-digit numbers work. "Level
        // %1" with "5" gives "Level 5".
        return text.substring(0, index) + value + text.substring(index + 2, text.length());
    }

    private static void resetKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 111; index++) {
            keyStates[index] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Any key press wakes threads waiting on keyLock, even one whose code is out of range.
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Key codes -50 to 60 are kept and shifted by 50 into 0 to 110, the range of keyStates.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        // The queue holds 20 entries. When it is nearly full, pending events and held keys are
        // dropped, so the write below always stays in range.
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processKeyQueue() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyStates[key] = true;
                if (overlayMode) {
                    overlayKeyPressed(key);
                } else if (!autoRepeat) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
            }
        }
        keyQueueLength = 0;
    }

    // Values from 65536 up hold a count in the high bits and a table offset in the low 16 bits.
    private static boolean isKeyDown(int keySpec) {
        // A value of 0x30010, for example, checks the three keys listed at dataShorts[16] to
        // dataShorts[18].
        if (keySpec < 65536) {
            return keyStates[keySpec];
        }
        for (int index = 0; index < keySpec >> 16; index++) {
            if (keyStates[dataShorts[(keySpec & (char) -1) + index]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int key, int keySpec) {
        if (keySpec < 65536) {
            boolean matches = false;
            if (key == keySpec) {
                matches = true;
            }
            return matches;
        }
        for (int index = 0; index < keySpec >> 16; index++) {
            if (dataShorts[(keySpec & (char) -1) + index] == key) {
                return true;
            }
        }
        return false;
    }

    private static int digitForKey(int key) {
        // The number keys 0 to 9 have codes 48 to 57; with the offset of 50 they arrive as 98 to
        // 107.
        int digit = key - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestRepaint() {
        paintDone = false;
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics target) {
        currentFontId = -1;
        // Repaints not asked for through requestRepaint draw nothing.
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        DirectUtils.getDirectGraphics(target);
        graphics = target;
        screenGraphics = target;
        paintScreen();
        paintDone = true;
    }

    private static void forceRepaint() {
        // Runs only after the last paint has finished. It then yields until this paint is done,
        // with drawingLoading set so the loading box is drawn.
        if (!paintDone) {
            return;
        }
        becameVisible = false;
        drawingLoading = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintDone);
        drawingLoading = false;
    }

    private static void initGame() {
        if (started) {
            return;
        }
        initTiming();
        // The options must load before the sound request, which reads saveData[0].
        loadOptions();
        requestSoundGroup((int) 0);
        initDefaults();
        drawTitleScreen();
        loadStrings((int) 0);
        // Set before the tile load so that its resource reads advance the timing and the loading
        // display.
        started = true;
        loadTileGroup((int) 0);
    }
}
