import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  /**
   * Running CRC of the chunk being written.
   */
  public static int frameCounter;
  /**
   * Write position in imageBuffer while a PNG is built.
   */
  public static int bonusAmount;
  public static int cursor;
  public static boolean soundEnabled;
  public static final byte[] chunkTypeIhdr = "IHDR".getBytes();
  public static final byte[] chunkTypePlte = "PLTE".getBytes();
  public static final byte[] chunkTypeTrns = "tRNS".getBytes();
  public static final byte[] chunkTypeIend = "IEND".getBytes();
  public static final byte[] chunkTypeIdat = "IDAT".getBytes();
  public static short[][] levelTable;
  public static boolean paused = false;
  /**
   * Stages one chunk's data, so no chunk may exceed 4096 bytes.
   */
  public static byte[] readBuffer = new byte[4096];
  /**
   * Holds the PNG at its head and raw tile pixels at its tail.
   */
  public static byte[] imageBuffer = new byte[233474];
  /**
   * Palette index of the current tile; 255 means RGBA.
   */
  public static int cursorRow2;
  public static boolean dirty;
  public static int charHeight;
  public static int frameIndex;
  public static byte[] bufferB = new byte[233474];
  public static int animFrame2;
  public static Image[] images = new Image[222];
  public static int[] itemFlags = new int[220];
  public static int levelIndex2;
  public static int musicId = 0;
  public static int soundId = 0;
  public static byte[] levelData;
  public static Player musicPlayer;
  public static int volume = 100;
  public static Object[] cachedImages;
  public static boolean soundReady = false;
  /**
   * These are MIDP constants: face 64 is proportional, style 1 is bold, and sizes 8, 0 and 16 are
   * small, medium and large.
   */
  public static Font smallBoldFont = Font.getFont(64, 1, 8);
  public static Font mediumBoldFont = Font.getFont(64, 1, 0);
  public static Font largeBoldFont = Font.getFont(64, 1, 16);
  public static Font smallPlainFont = Font.getFont(0, 0, 8);
  public static int keyCode;
  public static int pressedKey = -1;
  public static int releasedKey = -1;
  public static Graphics bufferGraphics = null;
  public static int originX = 0;
  public static int originY = 0;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static boolean repaintPending;
  public static int tickCount;
  public static boolean running;
  public static int pointerX;
  public static int pointerY;
  public static int touchState;
  public static int touchStartX;
  public static int touchStartY;
  public static int[] areaBounds = new int[4];
  public static byte[] resourceData;
  public static byte[] resourceIndex;
  public static short[] gameFlags;
  public static int[] resourceOffsets;
  public static boolean resourceOpen;
  public static byte resourceType;
  public static boolean textLoaded;
  public static int textCount;
  public static DataInputStream dataIn;
  public static String[] texts = new String[2805];
  public static int[] intVars = new int[20];
  public static boolean[] flags = new boolean[111];
  public static boolean[] switches = new boolean[20];
  public static int stateTimer = 0;
  public static boolean paintLocked;
  public static Graphics graphics;
  public static Graphics screenGraphics;
  public static boolean savePending = false;
  public static boolean saveLoaded;
  public static ByteArrayOutputStream saveOut;
  public static DataOutputStream saveDataOut;
  public static ByteArrayInputStream saveIn;
  public static DataInputStream saveDataIn;
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyFire;
  public static GameMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int frameDelay;
  public static Object lock = new Object();
  public static boolean hidden;
  public static boolean interrupted;
  public static boolean exiting;
  public static boolean menuOpen;
  public static boolean dialogOpen;
  public static boolean loading;
  public static int menuIndex;
  public static String message;
  public static int[] menuItems = new int[5];
  public static int[] menuValues = new int[5];
  public static int[] options = new int[8];
  public static int level;
  public static int stage;
  public static int score;
  public static int highScore;
  public static int lives;
  public static int timeLeft;
  public static int gameMode;
  public static int difficulty;
  public static int selection;
  public static int scrollY;
  public static int scrollX;
  public static int textLine;
  public static int textPage;
  public static int[] textLines;
  public static String[] menuTexts;
  public static String title;
  public static short[] mapData = new short[600];
  public static short[] objectData = new short[100];
  public static short[] pathData = new short[120];
  public static short[] eventData = new short[100];
  public static int cameraX;
  public static int cameraY;
  public static int targetX;
  public static int targetY;
  public static int playerX;
  public static int playerY;
  public static int playerDir;
  public static int playerState;
  public static int playerFrame;
  public static int playerSpeed;
  public static int playerHealth;
  public static int playerPower;
  public static int coins;
  public static int combo;
  public static int bonus;
  public static int accelY;
  public static int accelZ;
  public static String statusText;
  public static boolean statusVisible;
  public static int statusTimer;
  public static int statusColor;
  public static boolean hintVisible;
  public static String hintText;
  public static boolean hintShown;
  public static int hintStart;
  public static int fadeStart;
  public static int fadeLength;
  public static int fadeColor;
  public static byte[] saveBytes;
  public static byte[] layoutOffsets;
  public static boolean layoutReady;
  public static Random random;
  public static int[] enemyX;
  public static int[] enemyY;
  public static int[] bulletX;
  public static int[] bulletY;
  public static int enemyCount;
  public static int bulletCount;
  public static int bulletIndex;
  public static int bossAlive;
  public static int bossHealth;
  public static int bossActive;
  public static int scoreMultiplier;
  public static int ballVelocity;
  public static int[] tileMap;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapOffsetX;
  public static int mapOffsetY;
  public static int visibleCols;
  public static int visibleRows;
  public static boolean mapDirty;
  public static int musicTempo;
  public static int screenState;
  public static int currentPlayerIndex;
  public static int sfxIndex;
  public static int[] playerOrder;
  public static int turnIndex;
  public static int turnCount;
  public static boolean[] activePlayers;
  public static int[] playerScores;
  public static boolean[] finishedPlayers;
  public static int[] playerPositions;
  public static int roundIndex;
  public static int roundCount;
  public static int[] diceValues;
  public static int diceCount;
  public static int diceSum;
  public static int diceTimer;
  public static GameObject[] gameObjects;
  public static int[] objectOrder;
  public static int objectCount;
  public static int objectIndex;
  public static int[] animFrames;
  public static int animIndex;
  public static int animTimer;
  public static int animX;
  public static int animY;
  public static int animStep;
  public static int animLength;
  public static boolean animating;
  public static int effectX;
  public static int effectY;
  public static int effectType;
  public static int effectTimer;
  public static boolean effectActive;
  public static boolean shaking;
  public static boolean flashing;
  public static int shakeX;
  public static int shakeY;
  public static int flashColor;
  public static int flashTimer;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public static int popupTimer;
  public static int popupType;
  public static int cursorX;
  public static int cursorY;
  public static int cursorCol;
  public static int cursorRow;
  public static int cursorTimer;
  public static int cursorFrame;
  public static int[] pathX;
  public static int[] pathY;
  public static int pathLength;
  public static int pathIndex;
  public static int pathTimer;
  public static int moveFrom;
  public static int moveTo;
  public static int[] moveSteps;
  public static int moveIndex;
  public static int moveTimer;
  public static int moveX;
  public static int moveY;
  public static int targetIndex;
  public static int targetTimer;
  public static int targetType;
  public static boolean targetSelected;
  public static int rewardType;
  public static int rewardValue;
  public static int rewardTimer;
  public static int rewardIndex;
  public static int[] rewardList;
  public static int rewardCount;
  public static int rewardSelected;
  public static boolean rewardShown;
  public static int shopIndex;
  public static int[] shopItems;
  public static int shopCount;
  public static int shopScroll;
  public static short[] shopPrices;
  public static boolean shopOpen;
  public static int[] inventory;
  public static byte[] recordData;
  public static byte[] recordBackup;
  public static int recordId;
  public static int recordSize;
  public static int recordVersion;
  public static int recordChecksum;

  private static void buildCrcTable() {
    crcTable = new int[256];

    for (int n = 0; n < 256; ++n) {
      int crc = n;

      for (int bit = 0; bit < 8; ++bit) {
        if ((crc & 1) != 0) {
          // This is the reflected CRC-32 polynomial PNG uses. The table is built only once, on
          // first use.
          crc = 0xEDB88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }

      crcTable[n] = crc;
    }
  }

  private static void updateCrc(byte[] buffer, int length) {
    if (crcTable == null) {
      buildCrcTable();
    }

    for (int i = 0; i < length; ++i) {
      // frameCounter carries the running CRC between calls, so type and data can be fed
      // separately.
      frameCounter = crcTable[(frameCounter ^ buffer[i]) & 0xFF] ^ frameCounter >>> 8;
    }
  }

  private static void writeIntAt(int pos, int val) {
    readBuffer[pos] = (byte)(val >>> 24);
    readBuffer[pos + 1] = (byte)(val >>> 16 & 255);
    readBuffer[pos + 2] = (byte)(val >>> 8 & 255);
    readBuffer[pos + 3] = (byte)(val & 255);
  }

  private static void appendBytes(byte[] arr, int count) {
    for (int i = 0; i < count; ++i) {
      imageBuffer[bonusAmount++] = arr[i];
    }
  }

  private static void appendInt(int val) {
    imageBuffer[bonusAmount++] = (byte)(val >>> 24);
    imageBuffer[bonusAmount++] = (byte)(val >>> 16);
    imageBuffer[bonusAmount++] = (byte)(val >>> 8);
    imageBuffer[bonusAmount++] = (byte)val;
  }

  // Appends a PNG chunk (length, type, data from readBuffer, CRC) to imageBuffer.
  private static void writeChunk(byte[] type, int length) {
    // CRC-32 starts at all ones and is inverted when written. It covers the type and data but not
    // the length field.
    frameCounter = -1;
    appendInt(length);
    appendBytes(type, 4);
    // Data always comes from readBuffer, so callers stage it at readBuffer[0], and length must not
    // exceed 4096.
    appendBytes(readBuffer, length);
    updateCrc(type, 4);
    updateCrc(readBuffer, length);
    appendInt(~frameCounter);
  }

  // Builds a PNG file at the start of imageBuffer from the raw pixels at bufOffset,
  // using uncompressed deflate blocks; returns the offset just past the pixels read.
  private static int encodePng(int bufOffset) throws Exception {
    bonusAmount = 0;
    byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    appendBytes(signature, 8);
    // After a transpose (dirty true), width and height change places.
    int width = dirty ? frameIndex : charHeight;
    int height = dirty ? charHeight : frameIndex;
    int paletteIndex = cursorRow2;
    writeIntAt(0, width);
    writeIntAt(4, height);
    readBuffer[8] = 8;
    boolean hasAlpha = false;
    // Palette index 255 marks a 32-bit RGBA tile, so a palette at index 255 is never used.
    if (paletteIndex == 255) {
      hasAlpha = true;
    }

    // soundEnabled holds the RGBA flag; mirrorImage and rotateImage read it to step 4 bytes per
    // pixel.
    soundEnabled = hasAlpha;
    if (soundEnabled) {
      // Colour type 6 is RGBA and 3 is indexed, both at bit depth 8.
      readBuffer[9] = 6;
    } else {
      readBuffer[9] = 3;
    }

    // Compression, filter and interlace method are all 0, meaning deflate, adaptive filtering and
    // no interlace.
    readBuffer[10] = 0;
    readBuffer[11] = 0;
    readBuffer[12] = 0;
    writeChunk(chunkTypeIhdr, 13);
    if (paletteIndex != 255) {
      // RGB565 palette entries expanded to 8 bits per channel
      for (int i = 1; i < levelTable[paletteIndex].length; ++i) {
        int color = levelTable[paletteIndex][i];
        // Each channel widens by repeating its top bits below, so 5-bit 31 becomes 255 and 0 stays
        // 0. The 6-bit green 63 also becomes 255.
        int component = color >> 11 & 31;
        readBuffer[i * 3] = (byte)((component << 3) + (component >> 2));
        component = color >> 5 & 63;
        readBuffer[i * 3 + 1] = (byte)((component << 2) + (component >> 4));
        component = color & 31;
        readBuffer[i * 3 + 2] = (byte)((component << 3) + (component >> 2));
      }

      writeChunk(chunkTypePlte, levelTable[paletteIndex].length * 3 + 3);
      // A one-byte tRNS gives an alpha only to palette index 0; all other entries stay opaque.
      writeChunk(chunkTypeTrns, 1);
    }

    // levelIndex2 is where pixels start relative to animFrame2; mirrorImage and rotateImage begin
    // there.
    levelIndex2 = bufOffset - animFrame2;
    // zlib stream header. PNG lets one zlib stream span several IDAT chunks, so the header goes
    // out alone.
    readBuffer[0] = 120;
    readBuffer[1] = (byte)-38;
    writeChunk(chunkTypeIdat, 2);
    // Adler-32 checksum of the uncompressed scanlines
    int adlerA = 1;
    int adlerB = 0;
    // Every scanline is one filter-type byte (0, no filtering) followed by width pixels. Positions
    // where offset is a multiple of width+1 are those filter bytes. Width 3 and height 2 give 8
    // positions.
    int remaining = (width + 1) * height;
    int offset = 0;

    do {
      int dataLen = remaining;
      // These caps keep each block inside readBuffer. An RGBA position expands to 4 bytes, so 1015
      // positions give at most 4060 bytes; the indexed cap is 4087 bytes. With the 5-byte block
      // header, both stay within 4092 of the 4096 bytes.
      if (paletteIndex == 255 && dataLen > 1015) {
        dataLen = 1015;
      } else if (dataLen > 4087) {
        dataLen = 4087;
      }

      remaining -= dataLen;
      if (paletteIndex == 255) {
        int i = 0;
        int j = 0;

        while (i < dataLen) {
          int val = 0;
          if (offset % (width + 1) != 0) {
            int valA = imageBuffer[bufOffset++];
            int valB = imageBuffer[bufOffset++];
            int valC = imageBuffer[bufOffset++];
            int valD = imageBuffer[bufOffset++];
            // Java bytes are signed, but Adler-32 sums unsigned values, so negatives are shifted
            // into 0..255 first.
            if (valD < 0) {
              valD += 256;
            }

            if (valC < 0) {
              valC += 256;
            }

            if (valB < 0) {
              valB += 256;
            }

            if (valA < 0) {
              valA += 256;
            }

            // Source pixels arrive as B, G, R, A and are written as R, G, B, A for PNG colour type
            // 6.
            readBuffer[j + 5] = (byte)valC;
            int sum = adlerA + valC;
            adlerB += sum;
            // Both sums are reduced modulo 65521 after every byte, so they never overflow an int.
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            readBuffer[j + 5] = (byte)valB;
            sum = adlerA + valB;
            adlerB += sum;
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            readBuffer[j + 5] = (byte)valA;
            sum = adlerA + valA;
            adlerB += sum;
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            val = valD;
          }

          ++offset;
          readBuffer[j + 5] = (byte)val;
          if (val < 0) {
            val += 256;
          }

          int sum = adlerA + val;
          adlerB += sum;
          adlerA = sum % 65521;
          adlerB %= 65521;
          ++i;
          ++j;
        }

        dataLen = j;
      } else {
        for (int i = 0; i < dataLen; ++i) {
          int val = 0;
          if (offset % (width + 1) != 0) {
            val = imageBuffer[bufOffset++];
          }

          ++offset;
          readBuffer[i + 5] = (byte)val;
          if (val < 0) {
            val += 256;
          }

          int sum = adlerA + val;
          adlerB += sum;
          adlerA = sum % 65521;
          adlerB %= 65521;
        }
      }

      if (remaining == 0) {
        // The first header byte is BFINAL with block type 00 (stored). Only the last block sets
        // BFINAL, so the inflater stops after it.
        readBuffer[0] = 1;
      } else {
        readBuffer[0] = 0;
      }

      readBuffer[1] = (byte)(dataLen & 255);
      readBuffer[2] = (byte)(dataLen >>> 8 & 255);
      // NLEN is the ones' complement of LEN, as a stored deflate block requires. For 4087 bytes,
      // LEN is written as 247, 15 and NLEN as 61448, written as 8, 240.
      readBuffer[3] = (byte)((char)65535 - dataLen & 255);
      readBuffer[4] = (byte)((char)65535 - dataLen >>> 8 & 255);
      writeChunk(chunkTypeIdat, dataLen + 5);
    } while (remaining > 0);

    // The zlib trailer is the Adler-32 of all uncompressed bytes, with B in the high half. It goes
    // out big-endian as its own IDAT chunk after the last stored block.
    writeIntAt(0, (adlerB << 16) + adlerA);
    writeChunk(chunkTypeIdat, 4);
    writeChunk(chunkTypeIend, 0);
    // cursor is the PNG's byte length, which callers pass to Image.createImage.
    cursor = bonusAmount;
    return bufOffset;
  }

  private static void loadPalette() {
    // paused also serves as the palettes-loaded flag. After a failure it stays false, and the next
    // call retries.
    if (!paused) {
      try {
        openResource("p", 0L);
        int paletteCount;
        if ((paletteCount = dataIn.readByte()) < 0) {
          paletteCount += 256;
        }

        levelTable = new short[paletteCount][];

        for (int i = 0; i < paletteCount; ++i) {
          int colorCount;
          if ((colorCount = dataIn.readByte()) < 0) {
            colorCount += 256;
          }

          levelTable[i] = new short[colorCount];

          // Entry 0 is never read and stays 0; the stream holds colorCount-1 values.
          for (int j = 1; j < colorCount; ++j) {
            levelTable[i][j] = dataIn.readShort();
          }
        }

        paused = true;
      } catch (Exception e) {
        return;
      }
    }
  }

  private static Image loadImage(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  private static void copyToRowBuf(int start, int length) {
    animFrame2 = start;
    for (int i = 0; i < length; ++i) {
      bufferB[i] = imageBuffer[i + start];
    }
  }

  // Writes the pixels from bufferB back into imageBuffer, mirrored horizontally and/or vertically.
  private static void mirrorImage(boolean flipX, boolean flipY) {
    dirty = false;
    int dstStep = 1;
    // rowStep stays 0 when both flips are set, because writing the whole image backwards already
    // turns it half round.
    int rowStep = 0;
    int srcIdx = animFrame2 + levelIndex2;
    int dstIdx = levelIndex2;
    if (flipX) {
      dstStep = -1;
      srcIdx = srcIdx + (soundEnabled ? (charHeight - 1) * 4 : charHeight - 1);
      // Rows are written right to left, and twice the width jumps to the last pixel of the next
      // row. With width 3, slots 2, 1, 0 are written, then 5, 4, 3.
      if (!flipY) rowStep = charHeight * 2;
    }

    if (flipY) {
      srcIdx = srcIdx + (soundEnabled ? charHeight * (frameIndex - 1) * 4 : charHeight * (frameIndex - 1));
      // Rows are written bottom up, and minus twice the width goes from just past this row to the
      // start of the row above.
      if (!flipX) rowStep = -charHeight * 2;
    }

    for (int cy = 0; cy < frameIndex; ++cy) {
      for (int cx = 0; cx < charHeight; ++cx) {
        // srcIdx is the write position in imageBuffer, while dstIdx reads bufferB in plain row
        // order.
        imageBuffer[srcIdx] = bufferB[dstIdx];
        if (soundEnabled) {
          imageBuffer[srcIdx + 1] = bufferB[dstIdx + 1];
          imageBuffer[srcIdx + 2] = bufferB[dstIdx + 2];
          imageBuffer[srcIdx + 3] = bufferB[dstIdx + 3];
          srcIdx += dstStep * 4;
          dstIdx += 4;
        } else {
          srcIdx += dstStep;
          ++dstIdx;
        }
      }
      srcIdx += soundEnabled ? rowStep * 4 : rowStep;
    }

  }

  // Writes the pixels from bufferB back into imageBuffer transposed (rotated), swapping the size header.
  private static void rotateImage(boolean flipX, boolean flipY) {
    dirty = true;
    imageBuffer[animFrame2] = bufferB[2];
    imageBuffer[animFrame2 + 1] = bufferB[3];
    imageBuffer[animFrame2 + 2] = bufferB[0];
    imageBuffer[animFrame2 + 3] = bufferB[1];
    int dstStep = frameIndex;
    // By default this is a plain transpose: step frameIndex per pixel, then go back a whole image
    // plus one to the next column. With width 2 and height 3, source row 0 fills slots 0 and 3,
    // and row 1 fills slots 1 and 4.
    int dstStep2 = -charHeight * frameIndex + 1;
    int srcIdx = animFrame2 + levelIndex2;
    int dstIdx = levelIndex2;
    if (flipX && flipY) {
      dstStep = -frameIndex;
      dstStep2 = frameIndex * charHeight - 1;
      srcIdx += soundEnabled ? (charHeight * frameIndex - 1) * 4 : charHeight * frameIndex - 1;
    } else if (flipX) {
      dstStep2 = -frameIndex * charHeight - 1;
      srcIdx += soundEnabled ? (frameIndex - 1) * 4 : frameIndex - 1;
    } else if (flipY) {
      dstStep2 = frameIndex * charHeight + 1;
      dstStep = -frameIndex;
      srcIdx += soundEnabled ? frameIndex * (charHeight - 1) * 4 : frameIndex * (charHeight - 1);
    }

    for (int ry = 0; ry < frameIndex; ++ry) {
      for (int rx = 0; rx < charHeight; ++rx) {
        imageBuffer[srcIdx] = bufferB[dstIdx];
        if (soundEnabled) {
          imageBuffer[srcIdx + 1] = bufferB[dstIdx + 1];
          imageBuffer[srcIdx + 2] = bufferB[dstIdx + 2];
          imageBuffer[srcIdx + 3] = bufferB[dstIdx + 3];
          srcIdx += dstStep * 4;
          dstIdx += 4;
        } else {
          srcIdx += dstStep;
          ++dstIdx;
        }
      }
      srcIdx += soundEnabled ? dstStep2 * 4 : dstStep2;
    }

  }

  /**
   * Mode 1 puts source pixel (x, y) at column frameIndex-1-y, row x. Mode 3 puts it at column y,
   * row charHeight-1-x. Mode 2 is a half turn, 4 and 5 are mirrors, and 6 and 7 transpose. The
   * result replaces the PNG at the head of imageBuffer.
   */
  private static void transformImage(int mode) throws Exception {
    for (int i = 0; i < levelIndex2; ++i) {
      imageBuffer[i + animFrame2] = bufferB[i];
    }

    switch (mode) {
      case 1:
        rotateImage(true, false);
        break;
      case 2:
        mirrorImage(true, true);
        break;
      case 3:
        rotateImage(false, true);
        break;
      case 4:
        mirrorImage(true, false);
        break;
      case 5:
        mirrorImage(false, true);
        break;
      case 6:
        rotateImage(false, false);
        break;
      case 7:
        rotateImage(true, true);
    }

    encodePng(animFrame2);
  }

  private static int findTileIndex(int tileIndex, int variant) {
    // Indices 129 and up are plain image slots and need no lookup.
    if (tileIndex >= 129) {
      return tileIndex;
    }

    // gameFlags[145 + n] is tile n's base image slot; variant 0 draws that base image.
    int index = gameFlags[145 + tileIndex];
    if (variant != 0) {
      int v;
      do {
        // Walks the modes stored from the base slot onward. A match returns the next slot, which
        // holds that variant's image. A missing mode stops at the 15 marker and returns that slot.
        if ((v = itemFlags[index]) == 15) {
          return index;
        }

        ++index;
      } while (v != variant);

      return index;
    }

    return index;
  }

  private static int getTileHeight(int tileIndex) {
    int index = findTileIndex(tileIndex, 0);
    return images[index].getHeight();
  }

  private static int getTileWidth(int tileIndex) {
    int index = findTileIndex(tileIndex, 0);
    return images[index].getWidth();
  }

  private static void loadTileGroup(int groupIndex) {
    int startIndex = gameFlags[141 + groupIndex];
    // Palettes must be in levelTable before any indexed tile is encoded.
    loadPalette();
    // A group's slots run from gameFlags[141+g] up to gameFlags[142+g]. The group loads only if
    // its first slot is empty.
    if (images[startIndex] == null) {
      try {
        openResource(new StringBuffer("g").append(groupIndex).toString(),
            0L);

        for (int i = startIndex; i < gameFlags[141 + (groupIndex + 1)]; i = loadTile(i)) {
          advanceFrame(2, i);
        }

        closeResourceStream();
      } catch (Exception e) {
        return;
      }
    }
  }

  private static int loadTile(int tileIndex) {
    try {
      charHeight = dataIn.readUnsignedShort();
      frameIndex = dataIn.readUnsignedShort();
      cursorRow2 = dataIn.readUnsignedByte();
      int pixelCount = cursorRow2 == 255
          ? charHeight * 4 * frameIndex
          : charHeight * frameIndex;
      // Raw pixels go to the tail of imageBuffer while the PNG grows from its head, so one buffer
      // holds both.
      int offset = 233474 - pixelCount - 1;
      readResourceBytes(offset, pixelCount, imageBuffer);
      dirty = false;
      // bufferB keeps the untouched pixels, so every variant is built from this copy, not from the
      // previous variant.
      copyToRowBuf(offset, pixelCount);
      encodePng(offset);
      images[tileIndex] = loadImage(imageBuffer, 0, cursor);
      int variantCount;
      // The low 4 bits hold the variant count, at most 15. Each following byte is a transformImage
      // mode.
      if ((variantCount = dataIn.readByte() & 15) > 0) {
        int[] variantOffsets = new int[variantCount];

        for (int i = 0; i < variantCount; ++i) {
          variantOffsets[i] = dataIn.readByte();
        }

        for (int i = 0; i < variantCount; ++i) {
          transformImage(variantOffsets[i]);
          images[tileIndex + 1] = loadImage(imageBuffer, 0, cursor);
          // itemFlags[k] holds the mode of the image at k+1. The list ends with 15, which is no
          // mode, so findTileIndex can stop on it.
          itemFlags[tileIndex] = variantOffsets[i];
          ++tileIndex;
        }

        itemFlags[tileIndex] = 15;
      }
    } catch (Exception e) {
    }
    // Returns the next free slot: base plus variant count plus one. On a read error it still
    // advances by one.
    return tileIndex + 1;
  }

  private static void drawTile(int tileIndex, int x, int y,
      int anchor, int variant) {
    int width;
    int height;
    // Modes 1, 3, 6 and 7 transpose the tile, so the anchor uses the base image's swapped width
    // and height.
    if (variant != 1 && variant != 3 && variant != 6
        && variant != 7) {
      width = getTileWidth(tileIndex);
      height = getTileHeight(tileIndex);
    } else {
      width = getTileHeight(tileIndex);
      height = getTileWidth(tileIndex);
    }

    x -= getHorizontalAnchor(anchor, width);
    y -= getVerticalAnchor(anchor, height);
    int index = findTileIndex(tileIndex, variant);
    // Anchor 0 counts as TOP|LEFT; the real anchor offset was already applied to x and y.
    graphics.drawImage(images[index], x, y, 0);
  }

  private static void createTileImage(int tileIndex, int width, int height) {
    images[tileIndex] = Image.createImage(width, height);
  }

  private static void releaseTile(int tileIndex) {
    images[tileIndex] = null;
  }

  private static void selectTileGraphics(int tileIndex) {
    // Only mutable images, as made by createTileImage, give a Graphics. Drawing goes there until
    // restoreScreenGraphics.
    graphics = images[tileIndex].getGraphics();
  }

  private static void restoreScreenGraphics() {
    graphics = screenGraphics;
  }

  private static String getMimeType(int type) {
    switch (type) {
      case 1:
        return "audio/midi";
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      default:
        // Unsupported types give null.
        return null;
      case 3:
        return "audio/x-wav";
      case 4:
        return "audio/amr";
      case 9:
        return "audio/mpeg";
      case 15:
        return "audio/aac";
      case 16:
        return "audio/mp4";
    }
  }

  private static void setVolume(int vol) {
    int level;
    if (!soundReady) {
      initSound();
    }

    // Maps 0..64 onto 0..100 as vol*100/64: 64 gives 100 and 32 gives 50. Values outside clamp,
    // and *256>>8 leaves the value unchanged.
    if ((level = (vol * 100 >> 6) * 256 >> 8) > 100) {
      level = 100;
    } else if (level < 0) {
      level = 0;
    }

    volume = level;

    for (int i = 0; i < 9; ++i) {
      if (cachedImages[i] instanceof Player) {
        try {
          ((VolumeControl) ((Player) cachedImages[i])
              .getControl("VolumeControl"))
              .setLevel(volume);
        } catch (Exception e) {
        }
      }
    }

    if (musicPlayer instanceof Player) {
      try {
        ((VolumeControl) musicPlayer
            .getControl("VolumeControl"))
            .setLevel(volume);
      } catch (Exception e) {
      }

    }
  }

  private static void initSound() {
    levelData = new byte[2];
    cachedImages = new Object[9];

    for (int i = 0; i < 2; ++i) {
      levelData[i] = 0;
    }

    // setVolume calls this once, before it scans the 9 cachedImages slots.
    soundReady = true;
  }
}
