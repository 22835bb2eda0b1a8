import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] pixels;
	public static int imageWidth;
	public static int imageHeight;
	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] compressedData = new byte[233474];
	public static int compressedLength;
	public static int decodedLength;
	public static byte[] decodedData = new byte[233474];
	public static int resourceIndex = 0;
	public static Object[] resources;
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int animStep;
	public static int pendingAction = -1;
	public static int dirtyValueCount;
	public static int frameDelta;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static byte[] saveData;
	public static short[] lookupTable;
	public static byte settingsFlags;
	public static int stringCount;
	public static String[] strings = new String[2805];
	public static int stringOffset = 0;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static ByteArrayOutputStream byteStream;
	public static DataOutputStream dataOut;
	public static DataInputStream dataIn;
	public static boolean soundEnabled;
	public static boolean vibraEnabled;
	public static int menuDepth;
	public static boolean exitRequested;
	public static int itemCount;
	public static int labelY;
	public static int[] recordScores;
	public static String[] recordNames;
	public static short[] columnStart = new short[100];
	public static short[] boxRuns = new short[100];
	public static int messageTimer;
	public static int messageState;
	public static int finalY;
	public static int summaryPage;
	public static int statsPage;
	public static int categoryPage;
	public static int endMessageTimer;
	public static int themeId;
	public static String inputBuffer;
	public static int mapX;
	public static int mapY;
	public static int mapZoom;
	public static int mapAngle;
	public static int mapTargetX;
	public static int mapTargetY;
	public static int mapTargetZoom;
	public static int mapTargetAngle;
	public static int[] cellMaxLevel;
	public static int cursorRow;
	public static int cursorCol;
	public static int labelX;
	public static int bossHp;
	public static int drawOffsetY;
	public static int originY;
	public static int activeIndex;
	public static int maxIndex;
	public static boolean bossActive;
	public static int slotIndex;
	public static int cursorX2;
	public static int cursorY;
	public static Player[] players;
	public static int animCurrent;
	public static int animTarget;
	public static int animationIndex;
	public static int screenState;
	public static int animationTick;
	public static int gameMode;
	public static int currentPlayerIndex;
	public static int levelIndex;
	public static int difficulty2;
	public static int activePlayers;
	public static boolean cleared;
	public static int bgScrollX;
	public static int cursorIndex;
	public static int bgLayer;
	public static int bgSpeed;
	public static int[] bgOffsets;
	public static int bgWidth;
	public static int bgHeight;
	public static boolean bgVisible;
	public static int bgAlpha;
	public static int[] recordColors;
	public static short[] sineTable;
	public static int[] barColors;
	public static byte[] cachedData;

	private static void setState2(int param) {
		screenState = param;
		animationTick = 0;
		// Both score counters start at the current score on every state change.
		animCurrent = animTarget = players[currentPlayerIndex].score;

		switch (param) {
		case 1:

			players[currentPlayerIndex].rank++;
			updateLabelPosition();

			levelIndex = randomNonNegative() % 6 + 1;
			difficulty2 = randomNonNegative() % 3;

			buildMoves(currentPlayerIndex, levelIndex);

			playSound(1, 128, 1);
			return;
		case 2:

			animationIndex = players[currentPlayerIndex].wins + 1;

			projectPoint(cursorRow, cursorCol);

			drawOffsetY = cursorX2;
			originY = cursorY;
			// 65536 is 1.0 on the same 16.16 scale, the value case 1 ends on.
			activeIndex = 65536;
			bossActive = false;
			return;
		case 3:

			playSound(4, 128, 1);
			break;
		case 4:

			if (gameMode == 2) {
				loadWorld(randomNonNegative() % 6, randomNonNegative() % 3);
			} else {
				int worldID;
				// cellMaxLevel holds 12 entries per cellCol. A value of 6 picks a random world,
				// and values of 10 or more lose 10.
				if ((worldID = cellMaxLevel[players[currentPlayerIndex].cellCol * 12
						+ players[currentPlayerIndex].level]) == 6) {
					worldID = randomNonNegative() % 6;
				}
				if (worldID >= 10) {
					worldID -= 10;
				}
				loadWorld(worldID, difficulty2);
			}

			applyTheme();
			return;
		case 128:

			sortItems();

			showEndMessage();

			playSound(8, 128, 1);
			return;
		case 133:

			players[currentPlayerIndex].ownedMask |= 0x40;

			showIntro();

			saveSlots();
			return;
		case 138:

			showScoreMessage();

			saveSlots();

			cleared = false;
			for (int i = 0; i < activePlayers; i++) {
				int j;
				// In game mode 2 only the current player's score is submitted.
				if ((gameMode != 2 || i == currentPlayerIndex)
						&& (j = addScore(gameMode,
								players[i].name,
								players[i].score,
								players[i].colorIndex,
								0,
								null)) >= 0) {

					cleared = true;
					// j is the rank addScore inserted at in a ten-entry table. Colours from j down
					// shift by one so recordColors stays in step with the records, and the last
					// entry drops off.
					for (int k = 9; k > j; k--) {
						recordColors[k] = recordColors[k - 1];
					}
					recordColors[j] = players[i].colorIndex;

					// a top-three place unlocks extra options
					if (j < 3) {
						// Bit 1 is set on the first top-three place in any mode. Bit 2 then stops
						// the per-mode bits below from being touched again.
						if ((saveData[5] & 2) == 0) {
							bgScrollX |= 2;
							saveData[5] |= 2;
							saveOptions();
						}
						if ((saveData[5] & 4) == 0) {
							// Sets bit 3, 4 or 5 for game mode 0, 1 or 2. Once all three (0x38)
							// are set, bit 2 is set and also flagged in bgScrollX.
							saveData[5] |= 1 << 3 + gameMode;
							if ((saveData[5] & 0x38) == 56) {
								bgScrollX |= 4;
								saveData[5] |= 4;
							}
							saveOptions();
						}
					}
				}
			}

			if ((players[currentPlayerIndex].ownedMask & 0x3f) == 63
					&& players[currentPlayerIndex].lives > 0) {
				playSound(0, 128, 1);
			}
			return;
		case 140:
			showPlayerStats();
			return;
		case 141:
			showCategoryRates();
			return;
		case 142:
			showTurnSummary();
			return;
		case 148:
			if (activePlayers > 1) {
				setState2(142);
			} else {
				setState2(140);
			}
			return;
		case 150:
			showEndMessage2();
			return;
		default:
			break;
		}

	}

	/**
	 * Checks the players after the current one, wrapping, with the current player last. Returns
	 * the first whose active flag is false, or -1 if all are set.
	 */
	private static int findNextActivePlayer() {
		for (int i = 1; i <= activePlayers; i++) {
			int j = (currentPlayerIndex + i) % activePlayers;
			if (!players[j].active) {
				return j;
			}
		}

		return -1;

	}

	private static void advanceState() {
		switch (screenState) {
		case 1:
			setState2(2);
			return;
		case 3:
			if (players[currentPlayerIndex].level == 9) {
				setState2(1);
			} else {
				setState2(4);
				playSound(4, 128, 1);
			}
			return;
		case 4:
			// This is an exact compare. Once state 133 sets bit 0x40 it no longer matches, so 133
			// is entered at most once while that bit stays set.
			if (players[currentPlayerIndex].ownedMask == 63) {
				setState2(133);
				return;
			}
			break;
		case 150:
			// drop the lowest pending flag, then show the next one
			bgScrollX &= bgScrollX - 1;
		// Reached directly and by fall-through from 150. markReady runs once no flag bits remain.
		case 21:
			if (bgScrollX != 0) {
				setState2(150);
			} else {
				markReady();
			}
			return;
		case 128:
			players[currentPlayerIndex].skipped = false;

			if (gameMode == 2) {
				setState2(4);
			} else {
				setState2(1);
			}
			return;
		case 133:
			break;
		case 138: {
			int i;
			// -1 means every active flag is set, so play goes to the final summary.
			if ((i = findNextActivePlayer()) == -1) {
				setState2(148);
				return;
			}
			currentPlayerIndex = i;
			setState2(128);
			saveSlots();
			return;
		}
		case 140:
			setState2(141);
			return;
		case 141:
		case 142:
			if (cleared) {
				showOptionsScreen(gameMode, true, false);
				setState2(21);
			} else {
				markReady();
			}
			return;
		default:
			setState2(screenState + 1);
			return;
		}

		// A selected player whose active flag is clear keeps the turn, and its rank is not raised.
		boolean b = false;
		if (players[currentPlayerIndex].selected
				&& !players[currentPlayerIndex].active) {
			b = true;
		}

		if (!b) {
			players[currentPlayerIndex].rank++;
		}

		if (players[currentPlayerIndex].active) {
			setState2(138);
			return;
		}

		int i;
		if ((i = findNextActivePlayer()) == -1) {
			setState2(148);
			return;
		}

		if (b) {
			i = currentPlayerIndex;
		}

		// In game mode 0, a turn that comes back to the same player counts as a repeat.
		if (gameMode == 0 && currentPlayerIndex == i) {
			b = true;
		}

		currentPlayerIndex = i;
		if (gameMode == 2) {
			if (b) {
				setState2(4);
			} else {
				setState2(128);
			}
		} else if (b) {
			setState2(1);
		} else {
			setState2(128);
		}

		saveSlots();
	}

	private static void updateAnimation(int dt) {
		animationTick += dt;

		switch (screenState) {
			case 1: {
				// Progress is 16.16 fixed point over 1400 units of animationTick. At 700, the
				// argument is 32768, half way.
				int i = fadeBlend(0, 65536, (animationTick << 16) / 1400, 65536);

				// The start point mirrors the target about (labelX, bossHp). With labelX 5 and
				// cursorRow 3, the row goes from 7 to 3.
				projectPoint(lerpInt(2 * labelX - cursorRow, cursorRow, i, 65536),
						lerpInt(2 * bossHp - cursorCol, cursorCol, i, 65536));

				drawOffsetY = cursorX2;
				originY = cursorY;
				activeIndex = i;

				if (animationTick > 1400) {
					advanceState();
				}
				return;
			}
			case 3:
				if (animationTick > maxIndex) {
					advanceState();
				}
				return;
			case 4:
				updateState(dt);
				break;
			default:
				break;
		}

	}

	// bit 0 marks the slot as taken, bits 1-4 and 5+ count the free slots on either side
	private static void setSlotOccupied(int slot, boolean occupied) {

		// Only bit 0 of this slot changes here, but every other slot's counter still moves by one.
		// Calling it with the state the slot already has miscounts, so a slot must only go from
		// free to taken or back.
		bgOffsets[slot] = (occupied ? 1 : 0) | bgOffsets[slot] & 0xfffe;

		for (int i = slot - 1; i >= 0; i--) {
			int j = bgOffsets[i];
			// Precedence makes this ((j >> 5) ± 1) << 5. Slots below the changed one adjust their
			// count of free slots above them and keep bits 0-4.
			bgOffsets[i] = (j >> 5) + (occupied ? -1 : 1) << 5 | j & 0x1f;
		}

		for (int i = slot + 1; i < 9; i++) {
			int j = bgOffsets[i];
			// This does the same for slots above, on bits 1-4, and mask 0x1e1 keeps bit 0 and bits
			// 5-8. For example, slot 3 starts at 166 (3 << 1 | 5 << 5), and taking slot 1 makes it
			// 164.
			bgOffsets[i] = (j >> 1 & 0xf) + (occupied ? -1 : 1) << 1 | j & 0x1e1;
		}

	}

	/**
	 * Rebuilds the slot table from scratch before laying out the list.
	 */
	private static void showRules() {
		cursorIndex = 0;
		bgSpeed = 0;
		bgLayer = -1;
		bgWidth = getStringWidth(1024, "M");

		for (int i = 0; i < 9; i++) {
			// Every slot starts free, with bits 1-4 holding i, the slots below, and bits 5+
			// holding 8 - i, the slots above.
			bgOffsets[i] = i << 1 | 8 - i << 5;
		}

		for (int i = 0; i < activePlayers; i++) {
			setSlotOccupied(players[i].colorIndex, true);
		}

		// Slots 6 to 8 stay taken until bit 0, 1 or 2 of saveData[5] is set.
		for (int i = 0; i < 3; i++) {
			if ((saveData[5] & 1 << i) == 0) {
				setSlotOccupied(6 + i, true);
			}
		}

		StringBuffer rules;
		(rules = new StringBuffer()).append('\u0018');
		rules.append('\u0016');
		rules.append('\u001b');
		rules.append("1:");
		rules.append(strings[25]);
		rules.append('\u0018');
		rules.append("\n");
		rules.append('\u0018');
		rules.append('\u0014');
		rules.append('\u0019');
		rules.append("2:");
		rules.append('\u0015');
		rules.append('\u0019');
		rules.append("3:");
		rules.append('\u0016');
		rules.append('\u001b');
		rules.append("2:");
		rules.append(strings[39]);
		rules.append('\u0018');
		rules.append("\n");

		for (int i = 0; i < 6; i++) {

			int v = (i + 1) * 4;

			rules.append('\u0018');
			rules.append('\u0014');
			rules.append('\u0019');
			rules.append(v);
			rules.append(":");
			rules.append('\u0015');
			rules.append('\u0019');
			rules.append(v + 2);
			rules.append(":");
			rules.append('\u0019');
			rules.append(v + 1);
			rules.append(":");
			rules.append('\u0019');
			rules.append(v + 3);
			rules.append(":");
			rules.append('\u0018');
			rules.append("\n");
		}
		rules.append('\u0018');
		rules.append('\u0018');

		wrapLines(10, 1024, rules.toString(), 226,
				319 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)),
				true,
				false);

		new StringBuffer();
	}

	private static void drawPlayerList() {

		animStep = 0;

		graphics.setColor(11187917);
		drawLines(1024, 7, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), bgSpeed);
		// Scroll marks appear only when the last row's position exceeds the visible height.
		if (boxRuns[(2 + activePlayers) * 3 + 1]
				> 319 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))) {
			if (bgSpeed > 0) {
				drawTile(2, 120, 310, 33, 3);
			}
			if (cursorIndex < 1 + activePlayers) {
				drawTile(2, 120, 311, 17, 1);
			}
		}
		int leftKey, rightKey;
		if (bgLayer < 0) {
			// The left key matches handleMenuKeys: exit on row 0, rename on player rows, nothing
			// on the count row.
			leftKey = cursorIndex == 0 ? 5 : cursorIndex > 1 ? 7 : -1;
			rightKey = 6;
		} else {
			leftKey = 26;
			rightKey = 27;
		}

		drawSoftKeyLabels(leftKey, rightKey);
	}

	private static void renamePlayer(int i) {
		bgLayer = i;
		String name;

		// An empty result keeps the old name. bgLayer marks the row being edited while editText
		// runs, and -1 means no edit.
		if ((name = editText(strings[41], players[bgLayer].name, 26, 8)).length() > 0) {
			players[bgLayer].name = name;
		}

		bgLayer = -1;

	}

	private static void saveGame() {
		try {

			byteStream = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteStream);

			// All six entries are written, including unused ones, each as a name then a colour
			// index.
			for (int i = 0; i < 6; i++) {
				dataOut.writeUTF(players[i].name);
				dataOut.writeByte(players[i].colorIndex);
			}

			byte[] b = byteStream.toByteArray();
			byteStream = null;
			dataOut = null;

			// Write failures are ignored, and the exit still goes ahead.
			writeRecordStore("n", b);
		} catch (Exception ex) {
		}

		if (cachedData != null) {
			cachedData = null;
		}

		stopAllSounds();

		exitRequested = true;
	}

	private static void moveSlotLeft(int i) {
		int e = players[i].colorIndex;

		// This guard keeps the search below from looping forever. With six players and none of
		// bits 0-2 set, six player slots plus three locked ones fill all nine, leaving none free.
		if ((saveData[5] & 7) != 0 || activePlayers < 6) {
			int newValue;

			if ((newValue = e - 1) < 0) {
				newValue = 8;
			}

			// Walks down to the next slot with bit 0 clear, wrapping from 0 to 8. The player's own
			// slot is still marked taken, so it is never picked.
			while ((bgOffsets[newValue] & 1) != 0) {
				if (--newValue < 0) {
					newValue = 8;
				}
			}

			players[i].colorIndex = newValue;

			setSlotOccupied(e, false);
			setSlotOccupied(newValue, true);
		}
	}

	private static void moveSlotRight(int i) {
		int e = players[i].colorIndex;

		if ((saveData[5] & 7) != 0 || activePlayers < 6) {
			int newValue;

			if ((newValue = e + 1) > 8) {
				newValue = 0;
			}

			// Same as moveSlotLeft, but walking up and wrapping from 8 to 0.
			while ((bgOffsets[newValue] & 1) != 0) {
				if (++newValue > 8) {
					newValue = 0;
				}
			}

			players[i].colorIndex = newValue;

			setSlotOccupied(e, false);
			setSlotOccupied(newValue, true);
		}
	}

	private static void removePlayer() {

		if (activePlayers < 2) {
			return;
		}

		setSlotOccupied(players[activePlayers - 1].colorIndex, false);
		activePlayers--;

		// After dropping a player, this scrolls back while the list from the previous column would
		// still fit.
		while (bgSpeed > 0
				&& boxRuns[(2 + activePlayers) * 3 + 1] - columnStart[bgSpeed - 1]
						<= 319 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))) {
			bgSpeed--;
		}

	}

	private static void addPlayer() {

		if (activePlayers >= 6) {
			return;
		}

		// The next player keeps its earlier slot if it is free, otherwise it gets the lowest free
		// one. Fewer than six players and at most three locked slots leave at least one free (9 -
		// 3 - 5 = 1).
		if ((bgOffsets[players[activePlayers].colorIndex] & 1) != 0) {
			for (int i = 0; i < 9; i++) {
				if ((bgOffsets[i] & 1) == 0) {
					players[activePlayers].colorIndex = i;
					break;
				}
			}
		}

		setSlotOccupied(players[activePlayers].colorIndex, true);

		activePlayers++;
	}

	private static void handleMenuKeys(int keyCode) {
		boolean leftKey = isKeyMapped(keyCode, 196616);
		boolean rightKey = isKeyMapped(keyCode, 43);
		boolean upKey = isKeyMapped(keyCode, 131072);
		boolean downKey = isKeyMapped(keyCode, 131074);
		boolean leftDirKey = isKeyMapped(keyCode, 131076);
		boolean rightDirKey = isKeyMapped(keyCode, 131078);

		if (leftKey) {
			if (cursorIndex == 0) {
				saveGame();
			}

			if (cursorIndex > 1) {
				renamePlayer(cursorIndex - 2);
			}
		}

		if (rightKey) {
			popMenu();
		}

		if (upKey) {
			// cursorIndex runs from 0 to 1 + activePlayers and wraps at both ends. Row 0 exits,
			// row 1 is the player count, and rows 2 onward are players.
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 1 + activePlayers;
			}
		}

		if (downKey) {
			cursorIndex++;
			if (cursorIndex > 1 + activePlayers) {
				cursorIndex = 0;
			}
		}

		if (upKey || downKey) {
			// Keeps the selected row in view: scroll up to its column if it starts above, then
			// down until the following row fits.
			if (boxRuns[cursorIndex * 3 + 1] - columnStart[bgSpeed] < 0) {
				bgSpeed = boxRuns[cursorIndex * 3];
			}
			while (boxRuns[(cursorIndex + 1) * 3 + 1] - columnStart[bgSpeed]
					>= 319 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))) {
				bgSpeed++;
			}
		}

		if (leftDirKey) {
			if (cursorIndex == 1) {
				removePlayer();
			} else if (cursorIndex > 1) {
				moveSlotLeft(cursorIndex - 2);
			}
		}

		if (rightDirKey) {
			if (cursorIndex == 1) {
				addPlayer();
				return;
			}
			if (cursorIndex > 1) {
				moveSlotRight(cursorIndex - 2);
			}
		}

	}

	private static void drawPlayerRow(int i, int j, int k) {

		// skip rows outside the visible list area
		if (k < 3 * (getFontHeight(0) >> 2) + getFontHeight(0)
				|| k + getFontHeight(1024) > 3 * (getFontHeight(0) >> 2) + getFontHeight(0)
						+ (319 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)))) {
			return;
		}

		// i >> 2 is the row and i & 3 the column. Column 2 is the left arrow, 3 the right arrow, 1
		// the tile and 0 the name. Row 0 shows the count in column 1, and row r shows player r -
		// 1.
		if ((i & 3) == 2) {
			boolean b = false;

			if (i == 2 && cursorIndex == 1 && activePlayers > 1) {
				b = true;
			}

			if (cursorIndex > 1 && cursorIndex == 1 + (i >> 2) && bgLayer < 0
					&& ((saveData[5] & 7) != 0 || activePlayers < 6)) {
				b = true;
			}

			if (b) {
				drawTile(2, j, k, 20, 2);
			}
			return;
		}

		if ((i & 3) == 3) {
			boolean b = false;

			if (i == 3 && cursorIndex == 1 && activePlayers < 6) {
				b = true;
			}

			if (cursorIndex > 1 && cursorIndex == 1 + (i >> 2) && bgLayer < 0
					&& ((saveData[5] & 7) != 0 || activePlayers < 6)) {
				b = true;
			}

			if (b) {
				drawTile(2, j, k, 20, 0);
			}
			return;
		}

		if (i == 1) {

			graphics.setColor(cursorIndex == 1
					? blendColors(4983040, 16777215, sineTable[(dirtyValueCount << 8) / 1000 & 0x1ff] + 1024 >> 3)
					: 11187917);

			drawText(1024, "" + activePlayers, j, k, 20);
			return;
		}

		int nextVal = (i >> 2) - 1;

		if ((i & 3) == 1) {
			if (nextVal < activePlayers) {
				drawTile(3 + players[nextVal].colorIndex, 2 + j, k, 20, 0);
			}
			return;
		}

		if (bgLayer == nextVal) {
			graphics.setColor(blendColors(4983040, 16777215,
					sineTable[(dirtyValueCount << 8) / 1000 & 0x1ff] + 1024 >> 3));

			drawText(1024, "" + inputBuffer + '_', j, k, 20);

			return;
		}

		if (nextVal < activePlayers) {
			if (cursorIndex == 2 + nextVal) {
				graphics.setColor(blendColors(4983040, 16777215,
						sineTable[(dirtyValueCount << 8) / 1000 & 0x1ff] + 1024 >> 3));
			} else {
				graphics.setColor(barColors[players[nextVal].colorIndex]);
			}

			drawText(1024, "" + players[nextVal].name, j, k, 20);
		}

	}

	private static int headerColor(int i) {

		// This returns packed sizes rather than colours. The computed branches put bgWidth, times
		// 8 for column 0, in the upper 16 bits and the font height in the lower.
		if ((i & 3) > 1) {
			return 589841;
		}

		if (i == 1) {
			return bgWidth << 16 | getFontHeight(1024);
		}

		if ((i & 3) == 1) {
			return 1966099;
		}

		return bgWidth * 8 << 16 | getFontHeight(1024);

	}

	private static int selectedColor(int i) {

		if (cursorIndex == i - 1) {
			return blendColors(4983040, 16777215,
					sineTable[(dirtyValueCount << 8) / 1000 & 0x1ff] + 1024 >> 3);
		}

		return 11187917;

	}

	private static void showOptions() {
		showOptionsScreen(0, false, true);
	}

	private static void showOptionsScreen(int type, boolean b, boolean b2) {

		bgHeight = type;
		bgVisible = b2;
		bgAlpha = 0;

		loadRecords(bgHeight);

		StringBuffer o = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			o.append('\u0018');
			o.append('\u0014');
			o.append('\u0019');
			o.append(2 + i * 2);
			o.append(":");
			o.append('\u0015');
			o.append('\u0019');
			o.append(2 + i * 2 + 1);
			o.append(":");
			o.append('\u0018');
			o.append("\n");
		}

		o.append('\u0018');
		o.append('\u0018');

		wrapLines(11, 1024, o.toString(), 226,
				319 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)),
				true,
				false);
	}

	private static void drawOptions() {
		drawHorizon(false);

		graphics.setColor(11187917);
		animStep = 0;
		drawText(1024, strings[22], 120, getFontHeight(0) >> 2, 17);

		graphics.setColor(16777215);
		animStep = 0;
		drawText(1024, strings[35 + bgHeight], 120, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), 17);

		if (bgVisible) {
			drawTile(2, 7, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 6, 2);
			drawTile(2, 233, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 10, 0);
		}

		graphics.setColor(11187917);
		drawLines(1024, 7, 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024), boxRuns[bgAlpha * 3]);

		if (finalY > 319 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))) {
			if (bgAlpha > 0) {
				drawTile(2, 120, 310, 33, 3);
			}
			if (finalY - boxRuns[(bgAlpha + 1) * 3 + 1]
					> 319 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))) {
				drawTile(2, 120, 311, 17, 1);
			}
		}

		if (bgVisible) {
			drawSoftKeyLabels(-1, 6);
			return;
		}
		drawSoftKeyLabels(34, 6);

	}

	private static void handleOptionKeys(int i) {
		boolean rightKey = isKeyMapped(i, 43);
		boolean upKey = isKeyMapped(i, 131072);
		boolean downKey = isKeyMapped(i, 131074);
		boolean leftDirKey = isKeyMapped(i, 131076);
		boolean rightDirKey = isKeyMapped(i, 131078);

		// Keys do nothing unless the screen was opened with board switching, as showOptions does.
		if (!bgVisible) {
			return;
		}

		if (rightKey) {
			popMenu();
		}

		if (leftDirKey) {
			// bgHeight cycles 0 to 2 both ways, and each change reloads the records and scrolls to
			// the top.
			if (--bgHeight < 0) {
				bgHeight = 2;
			}
			bgAlpha = 0;
			loadRecords(bgHeight);
		}

		if (rightDirKey) {
			if (++bgHeight > 2) {
				bgHeight = 0;
			}
			bgAlpha = 0;
			loadRecords(bgHeight);
		}

		if (upKey) {
			scrollOptionsUp();
		}

		if (downKey) {
			scrollOptionsDown();
		}

	}

	private static void scrollOptionsUp() {
		if (bgAlpha > 0) {
			bgAlpha--;
		}
	}

	private static void scrollOptionsDown() {
		if (finalY - boxRuns[(bgAlpha + 1) * 3 + 1]
				> 319 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))) {
			bgAlpha++;
		}
	}

	private static void drawRankingRow(int i, int j, int k) {

		// skip rows outside the visible list area
		if (k < 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)
				|| k + getFontHeight(1024) > 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)
						+ (319 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)))) {
			return;
		}

		// Each record takes two rows: i = 2 and 3 give record 0, with the name on even rows and
		// the score on odd ones. Player colours show only while not browsing, and a negative entry
		// means the default colour.
		int i1 = i - 2 >> 1;
		if ((i & 1) == 0) {

			if (!bgVisible && recordColors[i1] >= 0) {
				graphics.setColor(barColors[recordColors[i1]]);
			} else {
				graphics.setColor(11187917);
			}

			drawText(1024,
					replacePlaceholder(replacePlaceholder(strings[42], "" + (i1 + 1), 1), recordNames[i1], 2),
					j, k, 20);

			return;
		}

		if (!bgVisible && recordColors[i1] >= 0) {
			graphics.setColor(barColors[recordColors[i1]]);
		} else {
			graphics.setColor(11187917);
		}

		drawText(1024, "" + recordScores[i1], j + 62, k, 24);
	}

}
