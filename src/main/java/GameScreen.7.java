import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static final int FONT_HIGH_X2 = 1024;
	private static final int MODE_SKIRMISH = 2;

	public static int[] pixelData;
	public static int imageWidth;
	public static int imageHeight;
	public static int paletteSize;
	public static boolean hasTransparency;
	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static boolean imageLoaded = false;
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] compressedData = new byte[233474];
	public static int compressedLength;
	public static int readPosition;
	public static byte[] inflatedData = new byte[233474];
	public static int bitBuffer = 0;
	public static int bitCount = 0;
	public static int animStep;
	public static int loadedResource = -1;
	public static int frameTime;
	public static int elapsedTime;
	public static int frameCount;
	public static byte[] saveData;
	public static DataInputStream resourceStream;
	public static String[] strings = new String[2805];
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static boolean paused;
	public static boolean repaintNeeded;
	public static int keyState;
	public static int animFrame;
	public static int pressedKeys;
	public static int finalY;
	public static int layoutX;
	public static int layoutY;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int menuSelection;
	public static int menuItemCount;
	public static int menuScroll;
	public static int menuTop;
	public static int cursorX;
	public static int cursorY;
	public static int cursorTarget;
	public static int cursorTimer;
	public static int activeIndex;
	public static int[] cellValues;
	public static int[] cellChoice;
	public static int[] cellTimes;
	public static int firstIndex;
	public static int[] cellIndexTable;
	public static int bitIndex;
	public static int gridOffset;
	public static int gridAreaType;
	public static PlayerSlot[] players;
	public static int scrollX;
	public static int targetScore;
	public static int highlightIndex;
	public static int effectDelay;
	public static boolean effectsOn;
	public static int currentState;
	public static int elapsed;
	public static int scrollY;
	public static int transitionType;
	public static boolean fallBack;
	public static boolean gameOverPending;
	public static boolean fireHeld;
	public static int colorFrom;
	public static int colorMid;
	public static int colorBase;
	public static int colorAccent;
	public static int colorAccent2;
	public static int colorAccentDark;
	public static int bgColorTop;
	public static int bgColorBottom;
	public static int fadeStart;
	public static int lastTurnScore;
	public static int penaltyStart;
	public static int bonusA;
	public static int castleBonus;
	public static int accelX;
	public static int nextStreak;
	public static int displayedLives;
	public static int[] historyX;
	public static int[] historyY;
	public static int messageOffset;
	public static int messageScroll;
	public static int baseY;
	public static int obstacleCount;
	public static int spawnCountdown;
	public static int[] obstacles;
	public static int screenState;
	public static int animationTick;
	public static int gameMode;
	public static int currentPlayerIndex;
	public static int activePlayers;
	public static boolean hasEffects;
	public static int unlockFlags;
	public static short[] sineTable;
	public static int[] barColors;
	public static int lastPlayerIndex;

	private static void showIntro() {
		effectDelay = 0;
		effectsOn = true;
		drawMessage(strings[80]);
	}

	private static void showTurnSummary() {
		effectDelay = 0;
		effectsOn = true;
		// After sorting, cellValues holds player indices, and the loop below indexes players with
		// them.
		sortMoves(cellValues, activePlayers, 2);
		String message = "\u0016" + strings[94] + "\n\n";
		for (int i = 0; i < activePlayers; i++) {
			int player = cellValues[i];
			// Each name sits in an escape pair: ESC, number and ':' opens it, and ESC followed by
			// ':' alone closes it.
			message += "\u0014" + (i + 1) + ". " + "\u001b" + (10 + players[player].colorIndex) + ":"
					+ players[player].name + "\u0015" + "\u001b" + "1:" + players[player].score + "\u001b" + ":" + "\n";
		}
		effectsOn = false;
		drawMessage(message);
	}

	private static void showPlayerStats() {
		effectDelay = 0;
		effectsOn = true;
		String message = "\u0016" + strings[93] + "\n\n";
		message += "\u001b" + (10 + players[currentPlayerIndex].colorIndex) + ":" + players[currentPlayerIndex].name
				+ "\u001b" + ":" + "\n";
		if (gameMode != MODE_SKIRMISH) {
			message += (replacePlaceholder(strings[95], players[currentPlayerIndex].score + "", 1) + "\n");
		}
		message += (replacePlaceholder(strings[96], players[currentPlayerIndex].kills + "", 1) + "\n");
		if (gameMode != MODE_SKIRMISH) {
			message += (replacePlaceholder(strings[97],
					(players[currentPlayerIndex].kills + players[currentPlayerIndex].losses) + "", 1) + "\n");
			message += (replacePlaceholder(strings[98],
					(players[currentPlayerIndex].kills * 100
							/ (players[currentPlayerIndex].kills + players[currentPlayerIndex].losses)) + "",
					1) + "\n");
		}
		effectsOn = false;
		drawMessage(message);
	}

	private static void showCategoryRates() {
		effectDelay = 0;
		effectsOn = true;
		for (int i = 0; i < 6; i++) {
			int correct = players[currentPlayerIndex].slotLevels[i];
			int wrong = players[currentPlayerIndex].slotValues[i];
			// Overwrites the correct-answer counts with whole percentages, so the counts are lost
			// after this call. For example, 3 correct and 1 wrong gives 75. A slot with no answers
			// shows 0 instead of dividing by zero.
			int accuracy = (correct + wrong == 0) ? 0 : (100 * correct / (correct + wrong));
			players[currentPlayerIndex].slotLevels[i] = accuracy;
		}
		String message = "\u0016" + strings[89] + "\n\n";
		message += "\u0014";
		for (int i = 0; i < 6; i++) {
			message += strings[63 + i];
			message += "\n";
			message += "\u0019" + (10 + i) + ":";
			message += "\u001b" + "1:" + replacePlaceholder(strings[88],
					players[currentPlayerIndex].slotLevels[i] + "", 1) + "\u001b" + ":" + "\n";
		}
		effectsOn = false;
		drawMessage(message);
	}

	private static void showEndMessage2() {
		effectDelay = 0;
		effectsOn = true;
		effectsOn = false;
		drawMessage((unlockFlags & 1) != 0 ? strings[99]
				: (unlockFlags & 2) != 0 ? strings[100] : strings[101]);
	}

	private static void drawMainFrame() {
		drawBackground();
		int top = finalY;
		// Clamps the text top so the block cannot run past the frame's bottom edge.
		if (top > 305 - (7 + getFontHeight(FONT_HIGH_X2)))
			top = 305 - (7 + getFontHeight(FONT_HIGH_X2));
		graphics.setColor(16777215); // white
		graphics.drawLine(14, 7, 225, 7);
		graphics.drawLine(7, 14, 7, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7);
		graphics.drawLine(232, 14, 232, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7);
		graphics.drawLine(14, 320 - (7 + getFontHeight(FONT_HIGH_X2)), 225,
				320 - (7 + getFontHeight(FONT_HIGH_X2)));
		// Each 8x8 clip shows only one quarter of a full circle. That quarter rounds the corner
		// where the frame lines stop 7 px short.
		setClipRect(6, 6, 8, 8);
		graphics.drawArc(7, 7, 14, 14, 0, 360);
		setClipRect(225, 6, 8, 8);
		graphics.drawArc(218, 7, 14, 14, 0, 360);
		setClipRect(6, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7, 8, 8);
		graphics.drawArc(7, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7 - 7, 14, 14, 0, 360);
		setClipRect(225, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7, 8, 8);
		graphics.drawArc(218, 320 - (7 + getFontHeight(FONT_HIGH_X2)) - 7 - 7, 14, 14, 0, 360);
		setClipRect(0, 0, 240, 320);
		graphics.setColor(11187917); // grey
		animStep = 0;
		// With effects on, text is centred between the top and the frame bottom. The shift applies
		// to the whole difference. Without effects the text starts at the fixed top of 15.
		int textY = effectsOn ? 320 - (7 + getFontHeight(FONT_HIGH_X2)) - top >> 1 : 15;
		setClipRect(15, textY, 210, 305 - (7 + getFontHeight(FONT_HIGH_X2)));
		drawLines(FONT_HIGH_X2, 15, textY, effectDelay);
		setClipRect(0, 0, 240, 320);
		if (animFrame > 1) {
			if (effectDelay > 0)
				drawTile(2, 120, 310, 33, 3);
			if (effectDelay < animFrame - 1)
				drawTile(2, 120, 311, 17, 1);
		}
		int row0 = 62;
		int softRight = 61;
		if (screenState == 138)
			row0 = 31;
		else if (screenState == 140)
			row0 = 31;
		else if (screenState == 141) {
			row0 = hasEffects ? 31 : 34;
			softRight = 6;
		} else if (screenState == 142)
			row0 = hasEffects ? 31 : 34;
		drawSoftKeyLabels(row0, softRight);
	}

	// Returns the row's size packed as width << 16 | height.
	private static int getRowColor(int row) {
		if (row == 2)
			return (players[currentPlayerIndex].lives
					+ (players[currentPlayerIndex].skipped ? 1 : 0)) * 28 + 6 << 16 | 0x19;
		if ((row == 1) || ((row == 5) && (gameMode != MODE_SKIRMISH)))
			return 3145764; // 0x300024
		if ((row >= 10) && (row <= 15)) {
			int i = players[currentPlayerIndex].slotLevels[row - 10];
			// The bar width scales with the slot percentage over the room left beside the widest
			// "100" label, plus 11 px of padding.
			return ((203 - getStringWidth(FONT_HIGH_X2, replacePlaceholder(strings[88], "100", 1)) - 4) * i
					/ 100 + 4 + 7 << 16) | getFontHeight(FONT_HIGH_X2);
		}
		if ((row >= 16) && (row < 19))
			return 3145776; // 0x300030
		return 0;
	}

	private static void drawRowItem(int type, int x, int y) {
		if (type == 2) {
			int hearts = players[currentPlayerIndex].lives;
			if (screenState == 4)
				hearts = displayedLives & 0xf;
			// A pending skip blinks one extra heart for the first 1000 ms, visible for the first
			// 100 ms of every 200.
			if (players[currentPlayerIndex].skipped && (animationTick < 1000 && (animationTick
					% 200) < 100))
				hearts++;
			int skipOffset = 0;
			// After 1000 ms the hearts slide right over 300 ms, up to 14 px. For example, a tick
			// of 1150 gives an offset of 7.
			if (players[currentPlayerIndex].skipped && animationTick > 1000) {
				skipOffset = 14;
				if (animationTick < 1300)
					skipOffset = 14 * (animationTick - 1000) / 300;
			}
			for (int i = 0; i < hearts; i++)
				drawTile(3 + players[currentPlayerIndex].colorIndex,
						skipOffset + x + 28 * i + 3,
						y + 3, 20, 0);
		}
		if ((type == 1) || ((type == 5) && (gameMode != MODE_SKIRMISH)))
			drawItemSprite(x + 24, y + 18, 2,
					players[currentPlayerIndex].colorIndex,
					players[currentPlayerIndex].ownedMask, 0, false);

		if ((type >= 10) && (type <= 15)) {
			int i = type - 10;
			int level = players[currentPlayerIndex].slotLevels[i];
			int maxW = 203 - getStringWidth(FONT_HIGH_X2, replacePlaceholder(strings[88], "100", 1));
			int[] activeColors = { 16252158, 16513785, 16252153, 15661051, 16710649, 16776952 };
			fillGradientRect(x + 1, y + 2, 4 + (maxW - 4) * level / 100 - 2, getFontHeight(FONT_HIGH_X2) - 4,
					barColors[i],
					(((activeColors[i] & 16711935) * 128
							+ (barColors[i] & 16711935) * 128 & -16711936)
							| ((activeColors[i] & 65280) * 128 + (barColors[i] & 65280) * 128
									& 16711680))
							>> 8,
					32);
			graphics.setColor(0);
			graphics.drawRect(x, y + 1, 4 + (maxW - 4) * level / 100 - 1,
					getFontHeight(FONT_HIGH_X2) - 3);
		}
		if ((type >= 16) && (type < 19))
			drawItemSprite(x + 24, y + 18 + 6, 2, type - 10,
					0, 0, false);
	}

	private static int getBarColor(int row) {
		if (row == 1)
			return 16777215;
		// barColors must hold at least 9 entries, because rows 10..18 index it.
		if ((row >= 10) && (row < 19))
			return barColors[row - 10];
		return 11187917;
	}

	private static void scrollBy(int delta) {
		effectDelay += delta;
		if (effectDelay < 0)
			effectDelay = 0;
		// Clamps the scroll to 0..animFrame-1. If animFrame is 0, the scroll ends at -1.
		if (effectDelay > animFrame - 1)
			effectDelay = animFrame - 1;
	}

	private static void initLayout() {
		createTileImage(220, 147, 112);
		createTileImage(221, 147, 112);
		baseY = 47
				+ (319 - getFontHeight(FONT_HIGH_X2)
						- 14 - 36 - 11)
						/ 2;
		// 20 obstacles of 3 ints each, matching the 20 written when state 1 starts. setState(1)
		// needs these arrays, so initLayout must run before it.
		obstacles = new int[60];
		historyX = new int[52];
		historyY = new int[52];
		initShapeTemplate();
	}

	private static void releaseLayout() {
		releaseTile(220);
		releaseTile(221);
		historyX = null;
		historyY = null;
		obstacles = null;
	}

	private static void applyTheme() {
		switch (bitIndex) {
			case 0:
				colorFrom = 16252158;
				colorMid = 4760519;
				colorBase = 39638;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 746652;
				break;
			case 1:
				colorFrom = 16513785;
				colorMid = 9796188;
				colorBase = 9199921;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 6110774;
				break;
			case 2:
				colorFrom = 16252153;
				colorMid = 4431471;
				colorBase = 105805;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 745541;
				break;
			case 3:
				colorFrom = 15661051;
				colorMid = 12475516;
				colorBase = 14682238;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 9767009;
				break;
			case 4:
				colorFrom = 16710649;
				colorMid = 14192489;
				colorBase = 15561524;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 10767411;
				break;
			case 5:
				colorFrom = 16776952;
				colorMid = 14669409;
				colorBase = 16509980;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 10786859;
				break;
		}
		switch (gridOffset) {
			case 0:
				colorAccent2 = 16715035;
				colorAccentDark = 10488589;
				break;
			case 1:
				colorAccent2 = 16715035;
				colorAccentDark = 10488589;
				break;
			case 2:
				colorAccent2 = 16715035;
				colorAccentDark = 10488589;
				break;
		}
		int i = 1;
		setState(i);
	}

	/**
	 * Every state change restarts the state timer and pushes fadeStart far into the past before
	 * the state-specific setup.
	 */
	private static void setState(int newState) {
		currentState = newState;
		elapsed = 0;
		fadeStart = -100000;

		switch (newState) {
			case 1:
				scrollY = 0;
				transitionType = 0;
				gameOverPending = false;
				nextStreak = players[currentPlayerIndex].wins + 1;
				accelX = -1;
				castleBonus = -1;
				bonusA = -1;
				penaltyStart = -1;
				lastTurnScore = -1;
				drawLevelList();
				drawTransition(221);
				drawHint();
				drawTransition(220);
				spawnCountdown = 0;
				obstacleCount = 0;
				for (int i = 0; i < 20; i++) {
					obstacles[obstacleCount * 3] = -65536 + randomNonNegative() * 2 % 131072;
					obstacles[obstacleCount * 3 + 1] = -65536 + randomNonNegative() * 2 % 131072;
					int sprite = randomNonNegative() & 1;
					int i3 = currentState < 4 ? 0 : 2;
					int i8 = (sprite == 0 ? 5 : 10) + randomNonNegative() % 5 << 2;
					// The packed word holds the sprite in bit 0, a flag in bit 1 and a size in
					// bits 2 and up. Sprite 0 draws a size of 5..9 and sprite 1 draws 10..14. For
					// example, sprite 1 with a remainder of 3 gives 13 << 2 | 1 = 53. currentState
					// is 1 here, so bit 1 stays clear.
					obstacles[obstacleCount * 3 + 2] = i3 | sprite | i8;
					// Rewritten on every pass, so only the last draw survives, in the range
					// 600..999.
					spawnCountdown = 600 + randomNonNegative() % 400;
					obstacleCount++;
				}
				resetParticles();
				return;

			case 2:
				activeIndex = -1;
				// Set only on the first entry of a round. State 1 resets it to -1.
				if (lastTurnScore < 0)
					lastTurnScore = elapsedTime;
				return;

			case 3:
				drawTransition(220);
				scrollY = 0;
				transitionType = 0;
				drawLevelList();
				drawTransition(221);
				playSound(5, 128, 1);
				return;

			case 4:
				// The time stamp and sound occur only once per round, because state 1 resets
				// penaltyStart to -1.
				if (penaltyStart < 0) {
					penaltyStart = elapsedTime;
					if (gameMode == 1)
						playSound(6, 128, 1);
				}
				return;

			case 5:
				drawTransition(221);
				scrollY = 0;
				drawHint();
				drawTransition(220);
				playSound(5, 128, 1);
				return;

			case 6: {
				drawTransition(221);
				messageScroll = 0;
				messageOffset = 0;

				StringBuffer message = new StringBuffer();
				message.append('\u0016');

				if ((gameMode != 1) || !gameOverPending) {
					message.append('\u0018');
					message.append('\u001b');
					message.append("1:");
					// cellIndexTable stores two ints per choice, with 6 choices per gridOffset and
					// 3 gridOffsets per bitIndex. The odd int is a base string index. For example,
					// bitIndex 1, gridOffset 2 and choice 4 read entry (18 + 12 + 4) * 2 + 1 = 69.
					message.append(strings[cellIndexTable[(bitIndex * 3 * 6 + gridOffset * 6
							+ cellChoice[bitIndex * 3 + gridOffset]) * 2 + 1]
							+ 5 * gridAreaType + cellTimes[transitionType] + 1]);
					message.append('\u001b');
					message.append(":");
					message.append('\u0018');
					message.append("\n");
				}
				if (fallBack) {
					if (gameMode == 2) {
						bonusA = 1;
						players[currentPlayerIndex].score++;
						fireHeld = false;
						players[currentPlayerIndex].wins = 0;
						players[currentPlayerIndex].selected = false;
					} else {
						// The streak bonus grows with consecutive wins. For example, a third win
						// in a row (wins == 2) gives 150.
						bonusA = (gridOffset == 0 ? 50 : 50)
								* (players[currentPlayerIndex].wins + 1);
						players[currentPlayerIndex].score += bonusA;
						if (gameMode == 1) {
							// Converts the time stamp taken on entering state 4 at 200 points per
							// 7000 units. For example, 3500 gives 100.
							accelX = penaltyStart * 200 / 7000;
							players[currentPlayerIndex].score += accelX;
						}
						if ((players[currentPlayerIndex].level == 0)
								&& (players[currentPlayerIndex].ownedMask & 0x3f) == 63) {
							for (int i = 0; i < activePlayers; i++) {
								players[i].active = true;
							}
							// Bit 0 of saveData[5] persists the unlock, so the unlock message
							// (strings[99] via unlockFlags) appears only once.
							if ((saveData[5] & 1) == 0) {
								unlockFlags |= 1;
								saveData[5] |= 1;
								saveOptions();
							}
						}
						boolean newCategory = false;
						if ((gameMode == 1 || players[currentPlayerIndex].level == 6)
								&& (players[currentPlayerIndex].ownedMask & 1 << bitIndex) == 0) {
							newCategory = true;
						}
						fireHeld = newCategory;
						if (fireHeld) {
							castleBonus = 100;
							players[currentPlayerIndex].score += 100;
						}
						players[currentPlayerIndex].wins++;
						players[currentPlayerIndex].selected = true;
					}

					players[currentPlayerIndex].kills++;
					players[currentPlayerIndex].slotLevels[bitIndex]++;
					lastPlayerIndex++;

					message.append('\u0018');
					message.append('\u001b');
					message.append("2:");
					message.append(strings[70]);
					message.append('\u001b');
					message.append(":");
					message.append('\u0018');
					message.append("\n");
					message.append('\u0018');
					message.append(replacePlaceholder(strings[75], bonusA + "", 1));
					message.append('\u0018');
					message.append("\n");

					if (gameMode == 1) {
						message.append('\u0018');
						message.append(replacePlaceholder(strings[74], accelX + "", 1));
						message.append('\u0018');
						message.append("\n");
					}
				} else {
					players[currentPlayerIndex].wins = 0;
					players[currentPlayerIndex].selected = false;
					players[currentPlayerIndex].losses++;
					players[currentPlayerIndex].slotValues[bitIndex]++;
					lastPlayerIndex++;
					fireHeld = false;
					if (gameMode == 1 || gameMode == 2) {
						players[currentPlayerIndex].lives--;
						// A lone player is flagged so the lost heart is animated out.
						if (activePlayers == 1)
							players[currentPlayerIndex].skipped = true;
						if (players[currentPlayerIndex].lives <= 0)
							players[currentPlayerIndex].active = true;
					}

					message.append('\u0018');
					message.append('\u001b');
					message.append("3:");
					if ((gameMode == 1) && gameOverPending)
						message.append(strings[76]);
					else
						message.append(strings[71]);
					message.append('\u001b');
					message.append("4:");
					message.append('\u0018');
					message.append("\n");
					if (saveData[4] == 0) {
						message.append('\u0018');
						message.append(replacePlaceholder(strings[72],
								strings[cellIndexTable[(bitIndex * 3 * 6 + gridOffset * 6
										+ cellChoice[bitIndex * 3 + gridOffset]) * 2 + 1]
										+ 5 * gridAreaType + cellTimes[firstIndex] + 1],
								1));
						message.append('\u0018');
						message.append("\n");
					}
				}
				wrapLines(3, FONT_HIGH_X2, message.toString(), 180, baseY + 56, true, false);
				return;
			}

			case 7:
				playSound(2, 128, 1);
				return;

			case 8:
				highlightIndex = -1;
				for (int i = 0; i < obstacleCount; i++) {
					// Keeps the two flag bits and replaces the field above them with -16 times its
					// old value. For example, a field of 13 becomes -208. The new value is
					// negative, so any reader must shift it arithmetically.
					obstacles[i * 3 + 2] = obstacles[i * 3 + 2] & 3 | -(obstacles[i * 3 + 2] >> 2) << 4 << 2;
				}
				playSound(3, 128, 1);
				return;

			case 9: {
				highlightIndex = -1;
				// The counter starts below the new score by the category bonus.
				scrollX = targetScore = players[currentPlayerIndex].score - castleBonus;
				players[currentPlayerIndex].ownedMask = players[currentPlayerIndex].ownedMask | 1 << bitIndex;

				StringBuffer fullText = new StringBuffer();
				fullText.append('\u0018');
				fullText.append('\u0016');
				fullText.append(replacePlaceholder(strings[73], strings[63 + bitIndex], 1));
				fullText.append('\u0018');
				fullText.append("\n");
				fullText.append('\u0018');
				fullText.append(replacePlaceholder(strings[75], castleBonus + "", 1));
				fullText.append('\u0018');
				fullText.append("\n");
				fullText.append('\u0018');
				fullText.append('\u0019');
				fullText.append(9);
				fullText.append(":");
				fullText.append('\u0018');
				fullText.append("\n");

				wrapLines(3, FONT_HIGH_X2, fullText.toString(), 180, baseY + 56, true, false);
				playSound(7, 128, 1);
				return;
			}

			case 10: {
				highlightIndex = -1;
				scrollX = targetScore = players[currentPlayerIndex].score;
				int b = 0;
				// The rank bonus is 10000 minus 100 per rank and never goes below zero. For
				// example, rank 25 gives 7500, and any rank over 100 gives 0.
				if (10000 >= 100 * players[currentPlayerIndex].rank)
					b = 10000 - 100 * players[currentPlayerIndex].rank;
				players[currentPlayerIndex].score += b;
				startAnimation(b, 4000);
				wrapLines(3, FONT_HIGH_X2,
						replacePlaceholder(replacePlaceholder(strings[85], b + "", 1),
								players[currentPlayerIndex].rank + "", 2),
						180, baseY + 56, true, false);
				return;
			}

			case 11: {
				displayedLives = players[currentPlayerIndex].lives;
				scrollX = targetScore = players[currentPlayerIndex].score;
				if (gameMode != 0) {
					for (int i = 0; i < activePlayers; i++) {
						// Every active player banks 1000 per remaining life, but not in mode 0.
						players[i].score += players[i].lives * 1000;
					}
				}
				int b = players[currentPlayerIndex].lives * 1000;
				wrapLines(3, FONT_HIGH_X2, replacePlaceholder(strings[86], b + "", 1),
						180, baseY + 56, true, false);
				return;
			}

			case 12:
				scrollX = targetScore = players[currentPlayerIndex].score;
				wrapLines(3, FONT_HIGH_X2,
						replacePlaceholder(strings[87], players[currentPlayerIndex].score + "", 1),
						180, baseY + 56, true, false);
				resetParticles();
				for (int i = 0; i < 20; i++) {
					// A 9-bit angle indexes the 512-entry table. Adding 128 gives the quarter-turn
					// cosine, and >> 10 treats the entries as having 10 fractional bits. Particles
					// land within 79 px of (120, baseY).
					int angle = randomNonNegative() & 0x1ff;
					int radius = randomNonNegative() % 80;
					spawnParticle(1, 120 + (sineTable[angle] * radius >> 10),
							baseY + (sineTable[angle + 128 & 0x1ff] * radius >> 10));
					fadeStart = elapsed;
				}
				return;

			case 13:
				highlightIndex = -1;
				scrollX = targetScore = players[currentPlayerIndex].score;
				// Stays in state 13 while categories remain and either the current player won
				// without being unlocked or, in mode 0, no other active player is found. Otherwise
				// it moves on.
				if (players[currentPlayerIndex].ownedMask != 63
						&& (players[currentPlayerIndex].selected && !players[currentPlayerIndex].active
								|| gameMode == 0 && findNextActivePlayer() == currentPlayerIndex))
					break;
				advanceState();
				break;

			default:
				break;
		}
	}

}
