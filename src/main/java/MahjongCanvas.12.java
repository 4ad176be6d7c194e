import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable {

	// 变量定义
	private Graphics graphics;	// 图形对象
	private int state = 0;			// 当前状态
	private byte dealerIndex = 0;
	private byte mode = 0;
	private byte[][] handCounts = new byte[9][34];
	private byte seat;				// 当前座位
	private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);		// 默认字体
	private final byte fontHeight = (byte) font.getHeight();	// 字体高度
	private final byte charWidth = (byte) font.charWidth('\u53E3'); // 字宽
	public long frameCounter = 0;
	private boolean fastMode = false;

	private int cursorCol;
	private int actionStep = 0;
	private int pendingCount = 0;
	private int gameTick = 0;
	private int cellX;
	private int lastTile;
	private int countA;
	private int countB;
	private int attackCount;
	private int mapWidth;
	private int cardX;
	private boolean autoPlay;
	private int[] playerScores = new int[10];
	
	private Image[][] images = new Image[19][];		// 贴图数组
	
	private byte exitLevel;
	private final byte[] cardWidths = {5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
	private final int buttonWidth = charWidth * 5 + 10;	// 按钮宽度
	private final int visibleRows = (320 -  columnWidth - fontHeight - 10) / (rowHeight + 4);
	private int scrollOffset;
	// 列宽数组
	private final int[] columnX = {cardWidths[2] << 1, buttonWidth, (cardWidths[4] << 1) + 13};
	private final int columnGap = (240 - columnX[0] - columnX[1] - columnX[2] - 5) >> 2;	// 区块间隔

	private int storedValue = 0;
	private final int bottomY = 122 - (sectionHeights[0] + sectionHeights[1] + sectionHeights[2] + sectionHeights[3] + sectionHeights[4]);

	private byte difficulty;
	private boolean[] flags = new boolean[10];
	private short[] unitStats = new short[104];
	private int slideOffset;
	private int pathX;
	private int pathY;
	private int minStep;

	private final int lineHeight = fontHeight + 1;
	public int lineCount = 0;
	public int actionCode = 0;


	private boolean[] actionFlags = new boolean[6];
	private boolean discardPending = false;
	private boolean actionPending = false;

	private int[] cardIds = new int[10];
	private int[][] claimedTiles = new int[4][10];
	private int meldSize = 0;
	private int dealer = 0;
	private int lastDiscard;
	private int chowMask;
	private int listSize;
	private boolean canPong = false;
	private int cursorIndex;
	private boolean[] goalFlags = new boolean[80];
	private boolean dealt = false;
	private int lineCount2 = 1;
	private int startX;
	private int actionType;
	private int actionStage;
	private boolean[] alive = new boolean[4];
	private byte filledCount;
	private byte focusSeat;
	private int[] cardIds2 = new int[4];
	private int[] ammo = new int[4];
	private short[] attackValues = new short[4];
	private boolean[] exploded = new boolean[4];

	private boolean bossActive;
	private byte bossPhase;
	private boolean[] bricks = new boolean[26];
	private byte[] buffer = new byte[9];
	private boolean slideLeft;
	private byte animStep2;
	private byte animOffsetA;
	private byte animOffsetB;
	private final byte[] panelSizes = {17, 65, 80, 22};
	/**
	 * This works out to (303 - 184) / 5 = 23 pixels between and around the four panels.
	 */
	private final int panelGap = (303 - panelSizes[0] - panelSizes[1] - panelSizes[2] - panelSizes[3]) / 5;
	private int[] particles = new int[40];
	private int[] bonusValues = new int[4];
	private int bulletIndex;
	private final int cellSize = fontHeight + 4;
	private final int cellsPerRow = 192 / (cellSize + 2);
	private byte[] iconList = new byte[4];
	private final byte[][] comboTable = {{3, 4, 5}, {3, 6, 8}};

  private boolean alternateLabel;
	public int actionKey = 0;
	
	// 绘制提示文字
	private void drawBanner(String text) {
		if (font.stringWidth(text) < 200) {
			// 单行显示
			drawAlignedFrame(120, 151, font.stringWidth(text) + 20, 40, 1, 12);
			graphics.setColor(0);
			drawAlignedString(text, 120, 151, 12);
		} else {
			// 多行显示
			if (startX != text.length()) {
				startX = text.length();
				lineCount2 = 1;
				actionCode = 0;
			}
			drawFrame(10, (303 - lineCount2 * lineHeight - 16) >> 1, 220, lineCount2 * lineHeight + 16, 1);
			graphics.setColor(0);
			drawWrappedText(text, actionCode, 20, (303 - lineCount2 * lineHeight) >> 1, 200, lineCount2 * lineHeight + 8);
			// The frame height uses the line count from the previous frame, so a new long message
			// is boxed for one line on its first frame.
			lineCount2 = lineCount;
		}
	}

	// 更新玩家动作
	private void handleActionKey() {
			switch (actionKey) {
			case -3:
			case KEY_NUM4:
				if (--pendingCount < 0) {
					pendingCount = 5;
				}

				// At least one of the six action flags must be set, or this search never ends.
				while (!actionFlags[pendingCount]) {
					if (--pendingCount < 0) {
						pendingCount = 5;
					}
				}

				// A newly chosen action starts its choice list at the first entry.
				gameTick = 0;
				break;
			case -4:
			case KEY_NUM6:
			if (++pendingCount > 5) {
					pendingCount = 0;
				}

				while (!actionFlags[pendingCount]) {
				if (++pendingCount > 5) {
						pendingCount = 0;
					}
				}

				gameTick = 0;
				break;
			case -2:
			case KEY_NUM8:
				// 上一项
				if (pendingCount == 3 && --gameTick < 0) {
					gameTick = listSize - 1;
				}
				break;
			case -1:
			case KEY_NUM2:
				// 下一项
				if (pendingCount == 3 && ++gameTick >= listSize) {
					gameTick = 0;
				}
				break;
			case KEY_NUM5:
			case -5:
				switch (pendingCount) {
					case 0:
						// The guard stops repeated presses from restarting state 22 while an
						// action is pending.
						if (!actionPending) {
							actionPending = true;
							state = 22;
							actionType = 0;
							actionStage = 0;
						}
						break;
					case 1:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							actionType = 0;
							actionStage = 1;
						}
						break;
					case 2:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							actionType = 0;
							actionStage = 2;
						}
						break;
					case 3:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							actionType = 0;
							actionStage = 3;
						}
						break;
					case 4:
						canPong = false;
						advanceTurn(lastDiscard);
						break;
					case 5:
						state = 13;
						attackCount = countTiles(handCounts[0]);
						countB = 13;
						break;
				}
				break;
			case -6:
				pushState(4);
				actionStep = 0;
				break;
		}

	}

 // 画面
	private void drawMenu() {
		drawAll();
		graphics.drawImage(images[5][0], 39, 259, 0);
		// 菜单框
		for (int i = 0; i < 6; ++i) {
			if (actionFlags[i]) {
				// 图标条中按列裁剪
				graphics.setClip(48 + i * 25, 262, 19, 19);
				graphics.drawImage(images[5][pendingCount == i ? 2 : 1], 48 + i * 6, 262, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(images[5][3], 48 + pendingCount * 25 - 4, 258, 0);
		if (pendingCount == 3 && listSize > 1) {
			for (int i = 0; i < listSize; ++i) {
				drawFrame(87, 259 - (i + 1) * 29, 84, 29, 1);
			}
			int index = 0;
			// Bits 4, 2 and 1 select runs that start at cellX, cellX - 1 and cellX - 2. They stack
			// upward in that order, so gameTick indexes them in the same order.
			if ((chowMask & 4) > 0) {
				drawSymbolRow(cellX, 108, 233);
				index++;
			}
			if ((chowMask & 2) > 0) {
				drawSymbolRow(cellX - 1, 108, 259 - (index + 1) * 29 + 3);
				index++;
			}
			if ((chowMask & 1) > 0) {
				drawSymbolRow(cellX - 2, 108, 259 - (index + 1) * 29 + 3);
			}
			drawButtonPair(87, 259 - (gameTick + 1) * 29, 84, 29, true);
		}

	}

	private void drawSymbolRow(int first, int x, int y) {
		for (int i = 0; i < 3; ++i) {
			drawSlot(x + 14 * i, y, first + i);
		}
	}

	// 以未占用的格子为中心，向两侧各取四个未占用的格子
	private void layoutSlots(byte start) {
		int cursor = start;
		while (bricks[cursor]) {
			if (++cursor >= 26) {
				cursor = 0;
			}
		}
		buffer[4] = (byte) cursor;
		byte next = (byte) cursor;
		byte prev = (byte) cursor;
		for (int i = 1; i <= 4; ++i) {
			if (++next >= 26) {
				next = 0;
			}
			while (bricks[next]) {
				if (++next >= 26) {
					next = 0;
				}
			}
			buffer[4 + i] = next;
			if (--prev < 0) {
				prev = 25;
			}
			while (bricks[prev]) {
				if (--prev < 0) {
					prev = 25;
				}
			}
			buffer[4 - i] = prev;
		}

	}

	private void handleSlotKey() {
		// 处理按键
		switch (actionKey) {
			case -7:
				popState();
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				if (bossActive) {
					bricks[cardIds2[bossPhase]] = false;
					--filledCount;
					exploded[bossPhase] = false;
					focusSeat = bossPhase;
					bossActive = false;
				} else {
					++filledCount;
					bossActive = true;
					bossPhase = focusSeat;
					exploded[focusSeat] = true;
					cardIds2[focusSeat] = buffer[4];
					bricks[buffer[4]] = true;
				}
				playMusic(8, 1);
				if (filledCount == 4) {
					for (int i = 0; i < 4; ++i) {
						attackValues[i] = 100;
					}
					dealRound();
					popState();
					state = 3;
					// Leaving the switch here skips recentring once all four seats hold a slot.
					break;
				}
				// The slot just taken is now set in bricks, so recentring moves to the next free
				// slot.
				layoutSlots(buffer[4]);
				break;
			case -4:
			case -3:
				playMusic(12, 1);
				if (bossActive) {
					switch (actionKey) {
						case -4:
							if (bossPhase < 3) {
								++bossPhase;
							}
							// Moving right onto a seat that holds no slot drops the selection and
							// gives that seat the focus. Moving left keeps the selection.
							if (!exploded[bossPhase]) {
								bossActive = false;
								focusSeat = bossPhase;
							}
							break;
						case -3:
							if (bossPhase > 0) {
								--bossPhase;
							}
							break;
					}
				} else {
					pushState(32);
					slideLeft = actionKey == -3;
				}				
				break;
			case -2:
			case -1:
				alive[bossActive ? bossPhase : focusSeat] = !alive[bossActive ? bossPhase : focusSeat];
				break;
		}

	}

	private void animateStep() {
		// 动画
		if (animStep2 < 5) {
			// The offsets grow linearly over five frames. At step 4 they reach 18 and 32, and then
			// the strip recentres.
			animOffsetA = (byte) (23 * animStep2 / 5);
			animOffsetB = (byte) (41 * animStep2 / 5);
			++animStep2;
		} else {
			// 还原
			popState();
			animStep2 = 0;
			animOffsetB = 0;
			animOffsetA = 0;
			// Recentring on the left or right neighbour finishes the slide that the offsets
			// animated.
			layoutSlots(buffer[slideLeft ? 3 : 5]);
		}

	}

	// 绘制四个座位面板
	private void drawSeats(boolean revealAll) {
		drawBackground();
		int y = 0;
		for (int i = 0; i < 4; ++i) {
			// When this is true the panel contents are drawn. This covers seats that already hold
			// a slot and, outside reveal mode, the focus seat's preview of buffer[4].
			boolean hide = exploded[i] || (!revealAll && i == focusSeat);
			int cardId = exploded[i] ? cardIds2[i] : buffer[4];
			int top = panelGap;
			int x = 3 + 59 * i;
			drawFrame(x, top, 57, panelSizes[0], 1);
			if (hide) {
				drawIcons(cardId, x + 28, top + (panelSizes[0] >> 1), 0, 12);
			}
			top += panelSizes[0] + panelGap;
			if (hide) {
				drawIcon(cardId, x + 28, top + panelSizes[1], 6);
				if (exploded[i]) {
					drawImageAnchored(images[11][1], x + 28, top + panelSizes[1], 6);
				}
			}

			y = top + (panelSizes[1] + panelGap);
			drawFrame(x, y, 57, panelSizes[2], 3);
			if (hide) {
				if (alive[i]) {
					int sx = x + 6;
					// Formations use three per row, with rows 23 pixels apart. Five units make two
					// rows, so sy = y + (80 - 46 - 2) / 2 = y + 16.
					int sy = y + (panelSizes[2] - 23 * (unitFormations[cardId][2] / 3 + (unitFormations[cardId][2] % 3 == 0 ? 0 : 1)) - 2 >> 1);
					for (int j = 0; j < unitFormations[cardId][2]; j++) {
						drawSlot(sx + j % 3 * 15, sy + j / 3 * 24, unitFormations[cardId][3 + j]);
					}
				} else {
					drawImageAnchored(images[11][2], x + 28, y + (panelSizes[2] >> 1), 12);
				}
			}
		}

		y += panelSizes[2] + panelGap;
		// The focus frame flashes red on even frames while a seat is selected.
		graphics.setColor(bossActive && (frameCounter & 1) == 0 ? 0xFF0000 : 0xFFFFFF);
		graphics.drawRect(3 + 59 * (bossActive ? bossPhase : focusSeat) - 1, panelGap - 1, 58, y - (panelGap << 1) + 1);
		drawImageAnchored(images[11][0], 120, y + 9, 12);
		drawSlots(y);
		if (!revealAll) {
			if (bossActive) {
				drawHud(6, 1);
			} else {
				drawHud(5, 1);
			}

		}

	}

	// 绘制一排九个格子，中间一格加宽
	private void drawSlots(int y) {
		int offsetA = animOffsetA * (slideLeft ? 1 : -1), offsetB = animOffsetB * (slideLeft ? 1 : -1);
		for (int i = 0; i < 9; ++i) {
			int x = 1 + i * 23 + offsetA;
			if (i == 4) {
				// The middle cell sits 18 pixels further right, and the cells after it sit 36
				// further, which leaves it a wider gap on each side.
				x += 18 + offsetB - offsetA;
			} else if (i > 4) {
				x += 36;
			}

			// The neighbour sliding into the middle moves at the faster rate.
			if (slideLeft && i == 3 || !slideLeft && i == 5) {
				x += offsetB - offsetA;
			}

			drawDiscardIcon(buffer[i], x, y);
		}

	}

	// 在坐标绘制图片
	private void drawIcon(int index, int x, int y, int size) {
		drawImageAnchored(images[3][index], x, y, size);
	}

	private void updateScoring() {
		fastMode = false;
		// Scoring runs once. Each goal check forces a repaint so the progress counter advances
		// goal by goal.
		if (!dealt) {
			int fill = meldSize;
			int src = 0;
			while (fill < 10) {
				cardIds[fill] = claimedTiles[seat][src];
				++fill;
				++src;
			}

			mergeHands(handCounts[seat << 1], handCounts[(seat << 1) + 1], discardPending ? lastTile : cellX);
			bulletIndex = 0;

			// 逐项检查达成条件并累计分值
			for (int i = 0; i < 80; ++i) {
				if (goalFlags[i] && isGoalMet(i)) {
					cursorIndex += speeds[i];
					// particles[0] holds the count, and the entries start at index 1, so at most
					// 39 fit.
					particles[++particles[0]] = i;
				}
				bulletIndex = i + 1;
				repaint();
				serviceRepaints();
			}

			// When no goal is met, goal 42 is counted so the score is never zero before the
			// multiplier.
			if (cursorIndex == 0) {
				cursorIndex += speeds[42];
				particles[++particles[0]] = 42;
			}

			cursorIndex *= mapWidth;
			dealt = true;
			actionKey = 0;
		}
		switch (actionKey) {
			case -6:
			case -5:
			case KEY_NUM5:
				if (!autoPlay) {
					++mapWidth;
				}
				state = 35;

				if (!autoPlay && !alternateLabel) {
					collectEnabled(seat == 0);
				}
				// cardX keeps the score before the seat-0 multipliers and the flat bonus.
				cardX = cursorIndex;

				if (seat == 0) {
					if (flags[4]) {
						// With both flags set the score is multiplied by 8. For example, 5 becomes
						// 40, and then 50 with flags[3].
						cursorIndex <<= 2;
					}
					if (flags[5]) {
						cursorIndex <<= 1;
					}
				}

				if (flags[3]) {
					cursorIndex += 10;
				}

				if (flags[8] && (seat != 0 && (discardPending || dealer == 0))) {
					cursorIndex = 0;
				}
				for (int i = 0; i < 4; ++i) {
					bonusValues[i] = 0;
				}

				if (discardPending) {
					if (seat == 0) {
						// Only seats whose ammo value differs from the winner's are charged.
						for (int i = 1; i < 4; ++i) {
							if (ammo[i] != ammo[0]) {
								bonusValues[i] += cursorIndex;
							}
						}
					} else {
						for (int i = 1; i < 4; ++i) {
							if (i != seat && ammo[i] != ammo[seat]) {
								bonusValues[i] += cursorIndex;
							}
						}

						if (flags[6]) {
							bonusValues[dealerIndex] += cursorIndex;
						} else if (ammo[0] != ammo[seat]) {
							bonusValues[0] += cursorIndex;
						}
					}
				} else {
					if (seat == 0) {
						if (ammo[dealer] != ammo[seat]) {
							bonusValues[dealer] += cursorIndex;
						}
					} else if (dealer != 0) {
						if (ammo[dealer] != ammo[seat]) {
							bonusValues[dealer] += cursorIndex;
						}
					} else if (flags[6]) {
						bonusValues[dealerIndex] += cursorIndex;
					} else if (ammo[0] != ammo[seat]) {
						bonusValues[0] += cursorIndex;
					}
				}
				break;
			case -2:
			case KEY_NUM8:
				// Scrolling stops once the last entry is on screen.
				if (scrollOffset + cellsPerRow < particles[0]) {
					++scrollOffset;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (scrollOffset > 0) {
					--scrollOffset;
				}
				break;
		}

	}

	 // 绘制结算数据
	private void drawResults() {
		drawBackground();
		if (dealt) {
			int row = 0;
			int rows = Math.min(cellsPerRow, particles[0]);
			for (int r = 0; r < rows; ++r) {
				int columnLeft = columnGap + columnX[0], rowTop = 10 + (cellSize + 2) * r + (cellSize >> 1);
				drawNumberAligned(r + 1 + scrollOffset, columnLeft, rowTop, 1, 9);
				int nameX = columnLeft + columnGap;
				drawAlignedFrame(nameX, rowTop, buttonWidth, cellSize, 1, 8);
				graphics.setColor(0x7E4936);
				// Messages come in pairs per goal, and only the first of each pair is shown here.
				drawAlignedString(messages[0 + (particles[r + scrollOffset + 1] << 1)], nameX + (buttonWidth >> 1), rowTop, 12);
				int valueX = nameX + (columnGap + columnX[1]);
				drawNumberAligned(speeds[particles[r + scrollOffset + 1]], valueX, rowTop, 2, 8);
				drawImageAnchored(images[10][2], valueX + (cardWidths[4] << 1), rowTop, 8);
			}

			fillBar(scrollOffset, cellsPerRow, particles[0], 2);
		} else {
			// 显示进度
			drawCounter(bulletIndex);
		}

		drawIcon(cardIds2[seat], 40, 202, 4);
		drawAlignedFrame(120, 263, 44, fontHeight + 4, 1, 6);
		drawIcons(cardIds2[seat], 120, 267 - ((fontHeight + 4) >> 1) - 4, 0, 12);

		if (dealt) {
			drawImageAnchored(images[10][5], 120, 206, 4);
			drawNumber(-1, 200 - cardWidths[10], 206, 2);
			drawNumber(mapWidth, 200, 206, 2);
		}
		// 显示分数
		drawNumberAligned(cursorIndex, 200, 263, 2, 3);
		drawImageAnchored(images[10][2], 200, 263, 2);
		drawSection(9);
	}

	// 绘制进度图
	private void drawCounter(int value) {
		graphics.drawImage(images[18][0], 80, 10, 0);
		drawImageAnchored(images[18][1], 160, 10, 1);
		graphics.setColor(0xF2B072);
		graphics.drawLine(95, 16, 150, 16);
		graphics.drawLine(95, 50, 150, 50);
		graphics.setColor(0xD49359);
		graphics.fillRect(95, 17, 56, 2);
		graphics.fillRect(95, 48, 56, 2);
		graphics.setColor(0xFFDF8E);
		graphics.fillRect(95, 19, 56, 29);
		graphics.setColor(0);
		graphics.drawLine(95, 51, 150, 51);
		// A value of 37 gives a width of 12 + 3 * 5 = 27 and a fill height of 7 * 23 / 10 = 16.
		int width = 12 + value / 10 * 5;
		int fillHeight = value % 10 * 23 / 10;
		drawImageAnchored(images[18][4], 149 - width - 5, 21 + fillHeight, 2);
		graphics.setClip(149 - width, 21, width, 23);
		graphics.drawImage(images[18][2], 97, 21, 0);
		graphics.setClip(149 - width - 5, 21, 5, fillHeight);
		graphics.drawImage(images[18][2], 97, 21, 0);
		graphics.setClip(0, 0, 240, 320);
		drawImageAnchored(images[18][3], 149 - width - 5, 21 + fillHeight, 2);

	}

	// 收集已开启的选项
	private void collectEnabled(boolean seatZero) {
		iconList[0] = 0;
		// Row 0 applies to seat 0 and row 1 to the others. iconList[0] holds the count, and at
		// most three entries follow.
		for (int i = 0; i < comboTable[seatZero ? 0 : 1].length; i++) {
			if (flags[comboTable[seatZero ? 0 : 1][i]]) {
				iconList[++iconList[0]] = comboTable[seatZero ? 0 : 1][i];
			}
		}

	}

	/**
	 * Each of the 26 entries owns four shorts in unitStats, from index * 4. When the removed
	 * entry's third field equals difficulty, the first other entry whose fourth field equals
	 * difficulty gives its third field as the new difficulty. Every other entry whose fourth field
	 * held the old value is then pointed at the new one.
	 */
	private void removeLetter(int index) {
		--exitLevel;
		if (unitStats[(index << 2) + 2] == difficulty) {
			byte newDifficulty = -1;
			for (int j = 0; j < 26; ++j) {
				if (j != index && unitStats[(j << 2) + 3] == (newDifficulty == -1 ? difficulty : newDifficulty)) {
					if (newDifficulty == -1) {
						newDifficulty = difficulty;
						difficulty = (byte) unitStats[(j << 2) + 2];
					}

					unitStats[(j << 2) + 3] = difficulty;
				}
			}
		}

	}
}
