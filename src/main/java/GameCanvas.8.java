/*
 * Runs one part of a handheld game that joins a tile game to a war over countries on a
 * 128-pixel-wide screen. Claims, discards and scored hands come from tileCounts, the meld arrays
 * and fanList. A confirmed win turns fanTotal into damage for each player on another team.
 * resolveBattle drains that damage from troops and writes the survivors and any change of owner
 * back into cityStats. runOpponentTurns moves the other forces one country per call. Handlers read
 * pendingKey and change phase or push numbered states, and the draw methods render whatever those
 * fields hold.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private Graphics graphics;
	/**
	 * Selects the current screen; the values set here include 2, 3, 13, 22, 31 and 35, and further
	 * screens are pushed over it with pushState.
	 */
	private byte phase = 0;
	private byte subState = 0;
	// tile counts; rows 2n and 2n + 1 belong to player n
	private byte[][] tileCounts = new byte[9][34];
	private boolean pairTaken = false;
	private byte currentPlayer;
	private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final byte fontHeight = (byte) font.getHeight();
	private final byte charWidth = (byte) font.charWidth('\u53e3');
	/**
	 * Only its lowest bit is read here, to make the player's countries blink on alternate frames.
	 */
	public long frameCounter = 0L;
	private byte dealerSeat;
	private byte subIndex = 0;
	private byte choice = 0;
	private int chowChoice = 0;
	/**
	 * Tile offered by the last discard; the chow runs and the discard swap are built from it.
	 */
	private byte claimTile;
	private byte drawnTile;
	private byte pairTile;
	private byte discardSlot;
	private byte concealedCount;
	private byte frameTimer = 0;
	private Image backImage;
	/**
	 * Scales each scored hand's fanTotal and goes up by one whenever a fan result is confirmed.
	 */
	private byte multiplier;
	private byte battleOutcome;
	private byte troopsLost;
	/**
	 * One image group per entry of imagePaths; loadImages and unloadImages take the group index.
	 */
	private Image[][] images = new Image[7][];
	private final String[] imagePaths = {"/ui", "/head", "/number", "/m", "/force", "/brick", "/title"};
	private byte ownedCityCount;
	private final byte[] digitSizes = {4, 5, 7, 9, 4, 9};
	private int mapWidth;
	private int mapHeight;
	private int cameraX;
	private int cameraY;
	/**
	 * When true, resolveBattle calls advanceTurn once a battle has settled.
	 */
	private boolean autoAdvance = true;
	private int year;
	private final byte columnWidth = (byte) (charWidth * 5 + 4);
	private int listScroll;
	private short animCounter = 0;
	private byte playerForce;
	// four values per country: troops, training, ruling general, owning force
	private short[] cityStats = new short[104];
	/**
	 * Indexed by general; marks who has already moved this year, and runOpponentTurns clears every
	 * entry when the year ends.
	 */
	private boolean[] generalActed = new boolean[26];
	private short cursorX;
	private short cursorY;
	private byte targetCity = -1;
	private byte badgeStep;
	private int savedCameraX;
	private int savedCameraY;
	private byte attackerCity;
	private byte defaultAction;
	private int candidateCount;
	/**
	 * Filled by findAttackTargets, with candidateCount saying how many entries are valid; in a
	 * battle, entries 0 and 1 also name the countries the two helpers return to.
	 */
	private byte[] candidates = new byte[7];
	private short attackTroops;
	private byte messageTimer;
	private final int lineHeight = fontHeight + 1;
	public int lineCount = 0;
	public int textScroll = 0;
	private byte discardScroll;
	/**
	 * The left and right key loops in handleActionKeys keep stepping until they land on a true
	 * entry.
	 */
	private boolean[] actionEnabled = new boolean[6];
	private boolean selfDrawn = false;
	private boolean drawPending = false;
	private boolean actionPending = false;
	private int[] currentMelds = new int[10];
	private int[][] playerMelds = new int[4][10];
	private int currentMeldCount = 0;
	private final byte[] discardSeatTable = {2, 0, 4, 1, 6, 2};
	private byte discardingPlayer = 0;
	private int discardCount = 0;
	private byte discardingSeat;
	private byte chowMask;
	private byte chowCount;
	private boolean discardOffered = false;
	private short fanTotal;
	private boolean[] fanCandidates = new boolean[80];
	private boolean fansCounted = false;
	private int bubbleLines = 1;
	private int bubbleTextLength;
	private int actionPlayer;
	private int actionKind;
	/**
	 * Index 0 colours an unavailable action, 1 an available one and 2 the selected one.
	 */
	private final int[] actionColors = {14474639, 10338748, 16733003};
	/**
	 * Damage from a won hand goes only to players whose team differs from the winner's.
	 */
	private int[] playerTeams = new int[4];
	/**
	 * Battle slots: 0 and 2 are the two leading generals, 1 and 3 their helpers.
	 */
	private short[] troops = new short[4];
	private int[] playerGenerals = new int[4];
	// entry 0 holds the number of fans listed after it
	private byte[] fanList = new byte[40];
	private int[] damage = new int[4];
	private final int rowHeight = fontHeight + 4;
	/**
	 * Rows that fit in a 60-pixel list; a font 10 pixels high gives rowHeight 14 and 60 / 16 = 3
	 * rows.
	 */
	private final int visibleRows = 60 / (rowHeight + 2);
	private byte fallenPlayer;
	private final int[] battleLayout = {16, 85};
	/**
	 * (111 - 16 - 85) / 3 = 3 pixels between the battle screen's blocks.
	 */
	private final int battleGap = (111 - battleLayout[0] - battleLayout[1]) / 3;
	/**
	 * 18 + 4 * 3 + 1 = 31 pixels per troop slot.
	 */
	private final int barSlotWidth = 18 + digitSizes[0] * 3 + 1;
	/**
	 * Four slots of 31 + 1 pixels fill 128 exactly, so 128 - 128 = 0 is below 80 and the margin is
	 * 0.
	 */
	private final int portraitMargin = 128 - (barSlotWidth + 1 << 2) < 80 ? 0 : 128 - (barSlotWidth + 1 << 2) >> 2;
	private byte pendingDiscardSeat;
	private byte pendingDiscardTile;
	/**
	 * 18 + 15 + 8 = 41 pixels.
	 */
	private final int claimPanelHeight = 18 + Math.max(15, 13) + 8;
	private byte scanCity;
	private boolean aiTurn;
	private boolean targetChosen;
	// x, y, width and height of each scroll bar
	private final int[] scrollBars = {124, listTop, 2, listRows * (listItemHeight + 4) - 4, 124, fontHeight + 16, 2,
			111 - fontHeight - 16, 124, 10, 2, (rowHeight + 2) * visibleRows - 2};
	/**
	 * Code of the key being handled; the handlers here match it against the soft, fire, direction
	 * and number keys.
	 */
	public int pendingKey = 0;

	/**
	 * Messages narrower than 88 pixels sit in a box centred at (64, 55); longer ones are wrapped
	 * into a box whose height comes from the line count of the previous frame.
	 */
	private void drawMessage(String message) {
		if (font.stringWidth(message) < 88) {
			drawAnchoredFrame(64, 55, font.stringWidth(message) + 20, 40, 1, 12);
			graphics.setColor(0);
			drawText(message, 64, 55, 12);
			return;
		}
		// a new long message starts wrapping from the top
		if (bubbleTextLength != message.length()) {
			bubbleTextLength = message.length();
			bubbleLines = 1;
			textScroll = 0;
		}
		// Centres the box in the 111-pixel area; two lines with lineHeight 11 give a top of (111 -
		// 22 - 16) >> 1 = 36.
		drawFrame(10, 111 - bubbleLines * lineHeight - 16 >> 1,
				108, bubbleLines * lineHeight + 16,
				1);
		graphics.setColor(0);
		drawWrappedText(message, textScroll,
				20, 111 - bubbleLines * lineHeight >> 1,
				88, bubbleLines * lineHeight + 8);
		// lineCount is read after drawWrappedText, so the next frame sizes the box to the wrapped
		// text.
		bubbleLines = lineCount;
	}

	/**
	 * Nokia key codes: -6 left soft key, -5 fire, -1 to -4 the directions, KEY_NUM2 to KEY_NUM8 the
	 * number keys.
	 */
	private void handleActionKeys() {
		// Choices 0 to 3 start the phase 22 action for player 0 with actionKind equal to the
		// choice. Choice 4 passes on the offered discard, and choice 5 goes to phase 13 to pick a
		// discard.
		keys: switch (pendingKey) {
		case -6:
			pushState((byte) 4);
			subIndex = 0;
			break;
		case -5:
		case KEY_NUM5:
			switch (choice) {
			case 0:
				// actionPending blocks a second choice while the phase 22 animation of the first
				// runs.
				if (!actionPending) {
					actionPending = true;
					phase = 22;
					actionPlayer = 0;
					actionKind = 0;
					break keys;
				}
				break;
			case 1:
				if (!actionPending) {
					actionPending = true;
					phase = 22;
					actionPlayer = 0;
					actionKind = 1;
					break keys;
				}
				break;
			case 2:
				if (!actionPending) {
					actionPending = true;
					phase = 22;
					actionPlayer = 0;
					actionKind = 2;
					break keys;
				}
				break;
			case 3:
				if (!actionPending) {
					actionPending = true;
					phase = 22;
					actionPlayer = 0;
					actionKind = 3;
					break keys;
				}
				break;
			case 4:
				discardOffered = false;
				recordAction(discardingSeat);
				break keys;
			case 5:
				phase = 13;
				concealedCount = pickDiscard(tileCounts[0]);
				discardSlot = 13;
				break;
			default:
				break;
			}
			return;
		case -4:
		case KEY_NUM6:
			// Wraps around, for example 5 + 1 = 6 goes back to 0.
			if (++choice > 5) {
				choice = 0;
			}
			// skip actions that are not available
			while (!actionEnabled[choice]) {
				if (++choice > 5) {
					choice = 0;
				}
			}
			chowChoice = 0;
			return;
		case -3:
		case KEY_NUM4:
			if (--choice < 0) {
				choice = 5;
			}
			while (!actionEnabled[choice]) {
				if (--choice < 0) {
					choice = 5;
				}
			}
			chowChoice = 0;
			return;
		case -2:
		case KEY_NUM8:
			// Up and down only cycle the chow runs while choice 3 is selected; with chowCount 3,
			// stepping below 0 lands on 2.
			if (choice == 3 && --chowChoice < 0) {
				chowChoice = chowCount - 1;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			if (choice == 3 && ++chowChoice >= chowCount) {
				chowChoice = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void drawActionBar() {
		drawMap();
		drawFrame(7, 84, 113, 21, 1);
		int textY = 84 + (21 - fontHeight >> 1);
		graphics.setColor(16711680);
		// Red box around the selected action's label; labels are 18 pixels apart, starting at x =
		// 12.
		graphics.drawRect(12 + choice * 18 - 1, 84, charWidth + 1, 20);
		for (int n = 0; n < 6; n++) {
			graphics.setColor(actionColors[actionEnabled[n] ? choice == n ? 2 : 1 : 0]);
			graphics.drawString(texts[206 + n], 12 + n * 18, textY, 0);
		}
		// one row per possible chow run
		if (choice == 3 && chowCount > 1) {
			for (int n = 0; n < chowCount; n++) {
				drawFrame(46, 84 - (n + 1) * 21, 48, 21, 1);
			}
			int row = 1;
			if ((chowMask & 4) > 0) {
				drawChowRun(this.claimTile, 58, 66);
				row++;
			}
			if ((chowMask & 2) > 0) {
				drawChowRun(this.claimTile - 1, 58, 84 - row * 21 + 3);
				row++;
			}
			if ((chowMask & 1) > 0) {
				drawChowRun(this.claimTile - 2, 58, 84 - row * 21 + 3);
			}
			drawCursor(46, 84 - (chowChoice + 1) * 21, 48, 21, true);
		}
	}

	private void drawChowRun(int firstTile, int x, int y) {
		for (int n = 0; n < 3; n++) {
			drawTile(x + 8 * n, y, firstTile + n);
		}
	}

	private void drawGeneralCard(int general, int x, int y, int anchor) {
		int left;
		// Aligns a 40 by 65 box at (x, y) by the anchor, then insets the 20 by 63 card 10 pixels
		// right and 1 down.
		int top = alignCoordinate(left = alignCoordinate(x, y, 40, 65, anchor, true), y, 40, 65, anchor, false);
		left += 10;
		top++;
		drawFrame(left, top, 20, 63, 1);
		drawHead(general, left + 1, top + 3);
		graphics.setColor(0);
		drawName(general, left + 10, top + 40, 1, 12);
	}

	/**
	 * The first call scores the hand and resets pendingKey, so the key that opened this screen
	 * does not also confirm it. Later calls scroll the fan list or confirm it.
	 */
	private void handleFanResult() {
		if (!fansCounted) {
			int n = currentMeldCount;
			int m = 0;
			// The player's melds are copied in after the first currentMeldCount entries; only their first
			// 10 - currentMeldCount are copied.
			while (n < 10) {
				currentMelds[n] = playerMelds[currentPlayer][m];
				n++;
				m++;
			}
			// The winning tile is drawnTile for a self-drawn hand, otherwise the claimed discard.
			evaluateHand(tileCounts[currentPlayer << 1], tileCounts[currentPlayer * 2 + 1], selfDrawn ? drawnTile : this.claimTile);
			for (byte fan = 0; fan < 80; fan++) {
				if (fanCandidates[fan] && hasFan(fan)) {
					fanTotal += fanValues[fan];
					fanList[++fanList[0]] = fan;
				}
				// Repaints after each of the 80 fans so the list visibly fills while it is
				// counted.
				repaint();
				serviceRepaints();
			}
			// no fan matched: fall back to fan 42
			if (fanTotal == 0) {
				fanTotal += fanValues[42];
				fanList[++fanList[0]] = 42;
			}
			// Fans worth 2 and 6 with multiplier 2 give (2 + 6) * 2 = 16.
			fanTotal *= multiplier;
			fansCounted = true;
			pendingKey = 0;
		}
		switch (pendingKey) {
		case -6:
		case -5:
		case KEY_NUM5:
			// On a self-drawn win, every player on another team takes fanTotal. On a win from a
			// discard, only the discarder takes it, and only when that player is on another team.
			multiplier++;
			phase = 35;
			for (int n = 0; n < 4; n++) {
				damage[n] = 0;
			}
			if (selfDrawn) {
				if (currentPlayer == 0) {
					for (int n = 1; n < 4; n++) {
						if (playerTeams[n] != playerTeams[0]) {
							damage[n] += fanTotal;
						}
					}
					return;
				}
				for (int n = 1; n < 4; n++) {
					if (n != currentPlayer && playerTeams[n] != playerTeams[currentPlayer]) {
						damage[n] += fanTotal;
					}
				}
				if (playerTeams[0] != playerTeams[currentPlayer]) {
					damage[0] += fanTotal;
					return;
				}
				break;
			}
			if (currentPlayer == 0) {
				if (playerTeams[discardingPlayer] != playerTeams[currentPlayer]) {
					damage[discardingPlayer] += fanTotal;
					return;
				}
				break;
			}
			if (discardingPlayer != 0) {
				if (playerTeams[discardingPlayer] != playerTeams[currentPlayer]) {
					damage[discardingPlayer] += fanTotal;
					return;
				}
				break;
			}
			if (playerTeams[0] != playerTeams[currentPlayer]) {
				damage[0] += fanTotal;
			}
			break;
		case -2:
		case KEY_NUM8:
			// Stops when the last fan is on screen; with 5 fans and 3 rows, listScroll goes no
			// higher than 2.
			if (listScroll + visibleRows < fanList[0]) {
				listScroll++;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			if (listScroll > 0) {
				listScroll--;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void drawFanResult() {
		drawPanelBackground();
		int visibleCount = Math.min(visibleRows, fanList[0]);
		for (int n = 0; n < visibleCount; n++) {
			int rowY = 10 + (rowHeight + 2) * n + (rowHeight >> 1);
			drawDigitsAligned(n + 1 + listScroll, 2, rowY, 1, 8);
			drawAnchoredFrame(61, rowY, columnWidth, rowHeight, 1, 12);
			graphics.setColor(8276278);
			// Fan numbers index the text table directly.
			drawText(texts[0 + fanList[n + listScroll + 1]], 61, rowY, 12);
			drawDigitsAligned(fanValues[fanList[n + listScroll + 1]], 120, rowY, 1, 9);
		}
		drawScrollBar(listScroll, visibleRows, fanList[0], 2);
		drawHead(playerGenerals[currentPlayer], 2, 70);
		if (fansCounted) {
			drawAnchoredFrame(64, 70, charWidth * 3, 18, 1, 1);
			graphics.setColor(0);
			drawText(texts[213], 128 - charWidth * 3 >> 1, 79, 12);
			drawDigits(-1, 64, 74, 1);
			drawDigits(multiplier, 64 + digitSizes[5], 74, 1);
		}
		drawDigitsAligned(fanTotal, 107, 74, 1, 1);
		drawSoftKeys(9);
	}

	/**
	 * A force number equals its ruler's general number. When the lost country's ruler was the
	 * player's force, the first other country of that force makes its ruler the new force, and
	 * every later country of the old force is moved to it.
	 */
	private void loseCity(int country) {
		ownedCityCount--;
		// the player's ruler was lost: the first remaining country's ruler takes over the force
		if (cityStats[(country << 2) + 2] == playerForce) {
			byte oldForce = -1;
			for (int n = 0; n < 26; n++) {
				if (n != country && cityStats[(n << 2) + 3] == (oldForce == -1 ? playerForce : oldForce)) {
					if (oldForce == -1) {
						oldForce = playerForce;
						playerForce = (byte) cityStats[(n << 2) + 2];
					}
					cityStats[(n << 2) + 3] = playerForce;
				}
			}
		}
	}

	/**
	 * Each call takes one point of damage and one troop from every slot that has both, so losses
	 * count down over frames. A call in which nothing changed settles the battle.
	 */
	private void resolveBattle() {
		int settled = 1;
		// Taken before this call's losses. When both leaders end at 0, slot 0 loses only if it
		// started the call weaker; with 1 troop each, slot 2 loses.
		int defenderWeaker = troops[0] < troops[2] ? 1 : 0;
		for (int n = 0; n < 4; n++) {
			if (damage[n] > 0 && troops[n] > 0) {
				damage[n]--;
				troops[n]--;
				settled = 0;
			}
		}
		if (settled == 0) {
			switch (pendingKey) {
			case -6:
			case -5:
			case KEY_NUM5:
				// skip the count-down and apply the remaining damage at once
				for (int n = 0; n < 4; n++) {
					if (damage[n] > 0 && troops[n] > 0) {
						if (damage[n] <= troops[n]) {
							troops[n] -= damage[n];
							damage[n] = 0;
						} else {
							damage[n] -= troops[n];
							troops[n] = 0;
						}
					}
				}
				break;
			default:
				break;
			}
		}
		if (settled != 0) {
			// The attacker's side is slot 2 on the AI's turn and slot 0 on the player's.
			// battleOutcome becomes 0 when the attacker wins and 2 when the defender holds.
			if (troops[0] <= 0 && (troops[2] > 0 || defenderWeaker != 0)) {
				if (aiTurn) {
					cityStats[(targetCity << 2) + 3] = cityStats[(attackerCity << 2) + 3];
					generalActed[playerGenerals[2]] = true;
					// The winning AI's survivors are split; 7 troops send 3 home and leave 4 in
					// the taken country.
					cityStats[attackerCity << 2] += troops[2] >> 1;
					cityStats[targetCity << 2] = (short) (troops[2] - (troops[2] >> 1));
					loseCity(targetCity);
				} else {
					cityStats[targetCity << 2] = troops[2];
				}
				// 26 marks an empty helper slot. A helper's survivors return to its own country in
				// candidates[0] or candidates[1].
				if (playerGenerals[1] != 26) {
					cityStats[candidates[0] << 2] += troops[1];
				}
				if (playerGenerals[3] != 26) {
					cityStats[candidates[1] << 2] += troops[3];
				}
				clearStateStack();
				phase = 31;
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				generalActed[playerGenerals[0]] = true;
				battleOutcome = aiTurn ? (byte) 0 : (byte) 2;
				pushState((byte) 48);
				unloadImages(5, -1);
				saveState();
			} else if (troops[2] <= 0) {
				if (!aiTurn) {
					cityStats[(targetCity << 2) + 3] = playerForce;
					cityStats[targetCity << 2] = 0;
					ownedCityCount++;
					generalActed[playerGenerals[0]] = true;
					// Counts how many of the troops sent into this attack did not survive.
					troopsLost = (byte) (attackTroops - troops[0]);
				} else {
					cityStats[targetCity << 2] = troops[0];
				}
				if (playerGenerals[1] != 26) {
					cityStats[candidates[0] << 2] += troops[1];
				}
				if (playerGenerals[3] != 26) {
					cityStats[candidates[1] << 2] += troops[3];
				}
				clearStateStack();
				phase = 31;
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				battleOutcome = aiTurn ? (byte) 2 : (byte) 0;
				pushState((byte) 48);
				unloadImages(5, -1);
				saveState();
				generalActed[playerGenerals[2]] = true;
			} else if (troops[1] <= 0) {
				if (playerGenerals[1] == 26) {
					if (playerGenerals[currentPlayer] != 26) {
						troops[currentPlayer] += 100;
						pushState((byte) 52);
					}
				} else {
					pushState((byte) 25);
					fallenPlayer = 1;
				}
			} else if (troops[3] <= 0) {
				if (playerGenerals[3] == 26) {
					if (playerGenerals[currentPlayer] != 26) {
						troops[currentPlayer] += 100;
						pushState((byte) 52);
					}
				} else {
					pushState((byte) 25);
					fallenPlayer = 3;
				}
			}
			// Countries keep at least 1 troop, so a country emptied by the battle ends with 1.
			if (cityStats[targetCity << 2] == 0) {
				cityStats[targetCity << 2] = 1;
			}
			if (cityStats[attackerCity << 2] == 0) {
				cityStats[attackerCity << 2] = 1;
			}
			if (autoAdvance) {
				advanceTurn();
			}
			if (phase != 48) {
				switch (pendingKey) {
				case -6:
				case -5:
				case KEY_NUM5:
					// Unless phase is 48, the confirm key runs the AI sequence and returns to
					// phase 3.
					runAiSequence();
					phase = 3;
					break;
				default:
					break;
				}
			}
		}
	}

	private void drawTeamStatus() {
		drawPanelBackground();
		int top = battleGap;
		// The opponent is slot 2 or slot 0 for a self-drawn hand, depending on the winner, and
		// otherwise the discarder.
		byte opponent = selfDrawn ? currentPlayer == 0 ? (byte) 2 : (byte) 0 : discardingPlayer;
		int shakeX = 0;
		int shakeY = 0;
		// shake the opponent's card while it takes damage
		if (damage[opponent] > 0) {
			// nextRandom() & 7 gives 0 to 7, so the card moves between -3 and 4 pixels each frame.
			shakeX = -3 + (nextRandom() & 7);
			shakeY = -3 + (nextRandom() & 7);
		}
		drawAnchoredFrame(49, top, 48, 16, 1, 1);
		drawName(playerGenerals[currentPlayer], 25, top + 2, 0, 4);
		drawFrame(79, top, 48, 16, 1);
		drawName(selfDrawn ? currentPlayer == 0 ? playerGenerals[2] : playerGenerals[0] : playerGenerals[discardingPlayer],
				103, top + 2, 0, 4);
		int cardTop = top + (16 + battleGap);
		drawGeneralCard(playerGenerals[currentPlayer], portraitMargin, cardTop + 2, portraitMargin == 0 ? 0 : 4);
		drawGeneralCard(playerGenerals[opponent], 128 - portraitMargin + shakeX, cardTop + 2 + shakeY,
				portraitMargin == 0 ? 1 : 4);
		// With the four slots filling 128 pixels, this starts at x = 0.
		int slotX = 128 - (barSlotWidth + 1 << 2) >> 1;
		int slotY = cardTop + (battleLayout[1] - 18);
		for (int n = 0; n < 4; n++) {
			drawFrame(slotX, slotY, barSlotWidth, 18, 7);
			drawHead(playerGenerals[n], slotX + barSlotWidth - 18 - 1, slotY);
			drawDigitsAligned(troops[n], slotX, slotY + 9, 0, 8);
			// Scales troops so 340 fill 60 pixels; 170 troops give 30 pixels, and any count shows
			// at least 1.
			int barHeight = Math.max(1, troops[n] * 60 / 340);
			graphics.setColor(16711680);
			graphics.fillRect(slotX + (barSlotWidth - 4 >> 1), slotY - 1 - barHeight, 4, barHeight);
			graphics.setColor(16773632);
			graphics.drawRect(slotX + (barSlotWidth - 4 >> 1) - 1, slotY - 1 - barHeight - 1, 5, barHeight + 1);
			slotX += barSlotWidth + 1;
		}
	}

	/**
	 * Shows the discard for five frames in state 34; finishDiscard applies the stored seat and
	 * tile afterwards.
	 */
	private void startDiscard(byte seat, byte tile) {
		pushState((byte) 34);
		animCounter = 0;
		pendingDiscardSeat = seat;
		pendingDiscardTile = tile;
	}

	/**
	 * Each call is one frame; the fifth pops state 34 and applies the discard.
	 */
	private void finishDiscard() {
		if (++animCounter >= 5) {
			popState();
			discardAndAdvance(pendingDiscardSeat, pendingDiscardTile);
			// discardScroll is recomputed once per 14 moves: moves 1 to 28 stay at 0, and move 29
			// gives 29 / 14 - 1 = 1.
			if (discardCount % 14 == 1) {
				discardScroll = (byte) Math.max(discardCount / 14 - 2 + 1, 0);
			}
			if (!discardOffered) {
				recordAction(pendingDiscardSeat);
			}
			// Seat 8 swaps tiles in row 0, the first row of player 0.
			if (pendingDiscardSeat == 8) {
				// discardSlot 13 means no slot is held. Otherwise drawnTile goes back into the hand
				// in place of the discard.
				if (discardSlot != 13) {
					tileCounts[0][this.claimTile]--;
					tileCounts[0][drawnTile]++;
				}
				selfDrawn = false;
				drawPending = false;
				discardSlot = 13;
				return;
			}
			if (discardSlot != 13) {
				// Action 9, 10 and any other type read entries 0, 2 and 4 of discardSeatTable, i.e. rows
				// 2, 4 and 6, the first rows of players 1 to 3. Only even entries are read here.
				int idx = (pendingDiscardSeat == 9 ? 0 : pendingDiscardSeat == 10 ? 1 : 2) << 1;
				tileCounts[discardSeatTable[idx]][this.claimTile]--;
				tileCounts[discardSeatTable[idx]][drawnTile]++;
			}
			selfDrawn = false;
			drawPending = false;
			discardSlot = 13;
		}
	}

	/**
	 * Panels sit at fixed spots per player. With showLabel they show the action name at texts[206
	 * + value], otherwise the tile numbered value.
	 */
	private void drawClaimPanel(boolean showLabel, int player, int value) {
		int x = 0;
		int y = 0;
		switch (player) {
		case 0:
			x = 52;
			y = 128 - claimPanelHeight;
			break;
		case 1:
			x = 104;
			y = 1;
			break;
		case 2:
			x = 52;
			y = 21;
			break;
		case 3:
			x = 0;
			y = 41;
			break;
		default:
			break;
		}
		drawFrame(x, y, 24, claimPanelHeight, 1);
		drawHead(playerGenerals[player], x + 3, y + 3);
		if (showLabel) {
			graphics.setColor(actionColors[2]);
			drawText(texts[206 + value], x + 12, y + 5 + 18, 4);
			return;
		}
		drawTile(x + 8, y + 5 + 18, value);
	}

	/**
	 * Each call handles one country, so a full year of opponent moves spans many frames. An attack
	 * takes two calls on the same country: the first picks it and focuses the camera, the second
	 * picks a random target.
	 */
	private void runOpponentTurns() {
		if (scanCity < 26) {
			aiTurn = true;
			if (cityStats[(scanCity << 2) + 3] != playerForce && !generalActed[cityStats[(scanCity << 2) + 2]]) {
				if (!targetChosen) {
					// The more troops a country holds, the more likely this random draw lets it
					// attack.
					if (nextRandom() < cityStats[scanCity << 2]) {
						attackerCity = scanCity;
						findAttackTargets(scanCity, 0);
						if (candidateCount > 0) {
							focusCell(scanCity);
							targetChosen = true;
							return;
						}
						scanCity++;
						return;
					}
					scanCity++;
					return;
				}
				// candidateCount is above 0 here, since targetChosen is set only when candidates were
				// found.
				targetCity = candidates[nextRandom() % candidateCount];
				// At most 88 troops leave the attacker. scanCity is not advanced, so this
				// country is checked again on the next call.
				attackTroops = (short) Math.min(88, cityStats[attackerCity << 2]);
				cityStats[attackerCity << 2] -= attackTroops;
				pushState((byte) 47);
				if (cityStats[(targetCity << 2) + 3] == playerForce) {
					pushState((byte) 51);
				}
				animCounter = 0;
				targetChosen = false;
				return;
			}
			scanCity++;
			return;
		}
		aiTurn = false;
		clearStateStack();
		phase = 31;
		// player's countries regain a quarter of their maximum troops and gain training
		for (int n = 0; n < 26; n++) {
			generalActed[n] = false;
			if (cityStats[(n << 2) + 3] == playerForce) {
				// A country whose maximum is 80 regains 20 troops, capped at 80.
				cityStats[n << 2] += cityData[n][0] >> 2;
				if (cityStats[n << 2] > cityData[n][0]) {
					cityStats[n << 2] = cityData[n][0];
				}
				cityStats[(n << 2) + 1] += 5;
			}
		}
		pushState((byte) 43);
		loadImages(4, -1);
		year++;
		// The camera moves to the first country ruled by the player's force.
		for (int n = 0; n < 26; n++) {
			if (cityStats[(n << 2) + 2] == playerForce) {
				focusCell(n);
				break;
			}
		}
		for (int n = 0; n < 26; n++) {
			if (cityStats[n << 2] == 0) {
				cityStats[n << 2] = 1;
			}
		}
	}

	/**
	 * Centres the 128 by 111 view on the country's point, clamped to the map; a point at x = 40
	 * gives -24, which is raised to 0. State 38 is pushed to show the focused country.
	 */
	private void focusCell(int country) {
		cursorX = (short) (cityData[country][4] + 8);
		cursorY = (short) (cityData[country][5] + 8);
		cameraX = cursorX - 64;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + 128 > mapWidth) {
			cameraX = mapWidth - 128;
		}
		cameraY = cursorY - 55;
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + 111 > mapHeight) {
			cameraY = mapHeight - 111;
		}
		pushState((byte) 38);
		badgeStep = 0;
	}

	private void drawMiniMap() {
		drawBackground();
		graphics.drawImage(images[4][0], 13, 5, 0);
		for (int n = 0; n < 26; n++) {
			// the player's countries blink
			if (cityStats[(n << 2) + 3] == playerForce && (frameCounter & 1L) == 0L) {
				graphics.setColor(16777215);
				graphics.fillRect(13 + cityData[n][2], 5 + cityData[n][3], 3, 3);
			} else {
				drawMapDot(13 + cityData[n][2], 5 + cityData[n][3], cityStats[(n << 2) + 3]);
			}
		}
	}

	/**
	 * Image 1 holds a strip of 3-pixel dots, one per force, and the clip shows only this force's
	 * dot; force 4 shifts the strip 12 pixels left.
	 */
	private void drawMapDot(int x, int y, int force) {
		graphics.setClip(x, y, 3, 3);
		graphics.drawImage(images[4][1], x - force * 3, y, 0);
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Bar index picks four values from scrollBars. With height 60 and 6 items, step is 60 * 256 /
	 * 6 = 2560, so 3 shown items give a 30-pixel thumb and first = 1 starts it 10 pixels down. The
	 * last page is pinned to the bottom edge so rounding leaves no gap.
	 */
	private void drawScrollBar(int first, int shown, int total, int bar) {
		if (total > shown) {
			int barX = scrollBars[(bar << 2) + 0];
			int barY = scrollBars[(bar << 2) + 1];
			int barWidth = scrollBars[(bar << 2) + 2];
			int barHeight = scrollBars[(bar << 2) + 3];
			graphics.setColor(2654288);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			// height per item in 8.8 fixed point
			int step = Math.max(1, (barHeight << 8) / total);
			graphics.setColor(1559808);
			if (first + shown == total) {
				graphics.fillRect(barX, barY + barHeight - (step * shown >> 8), barWidth, step * shown >> 8);
				return;
			}
			graphics.fillRect(barX, barY + (step * first >> 8), barWidth, step * shown >> 8);
		}
	}

	private void handleTitleScreen() {
		if (animCounter < 100) {
			animCounter++;
		}
		// Keys are ignored for the first 17 calls. A key then drops image group 6 and loads groups
		// 0 to 2.
		if (animCounter > 16 && pendingKey != 0) {
			phase = 2;
			unloadImages(6, -1);
			loadImages(0, -1);
			loadImages(1, -1);
			loadImages(2, -1);
		}
	}
}
