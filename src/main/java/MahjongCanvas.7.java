import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable {
	private Graphics graphics;
	private int gameState = 0;
	private byte subState = 0;
	private byte[][] tileTable = new byte[9][34];
	private byte[] tileCounts = new byte[34];
	private int[][] playerTileCounts = new int[4][34];
	private boolean tilesReady = false;
	private byte menuIndex;
	/**
	 * Face 32 is FACE_MONOSPACE, style 0 is plain and size 8 is small.
	 */
	private final Font font = Font.getFont(32, 0, 8);
	private final byte fontHeight = (byte) font.getHeight();
	private final byte charWidth = (byte) font.charWidth('\u53e3');
	private int battleMode;
	private int cursor = 0;
	private int subCursor = 0;
	private int timer;
	private int battleStep;
	private byte animFrame;
	private Image[][] images = new Image[19][];
	private final byte[] glyphSizes = {5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
	private int mapWidth;
	private int mapHeight;
	private int cursorX;
	private int cursorY;
	private int cameraX;
	private int cameraY;
	private byte[][] mapTiles;
	private int mapRows;
	private int mapCols;
	private int listTop;
	private int animTick = 0;
	private byte activeTeam;
	private byte[] itemStock = new byte[10];
	// [0] holds the count, the items follow
	private byte[] equippedItems = new byte[20];
	private byte[] availableItems = new byte[10];
	// four entries per unit: value, -, type, team
	private short[] unitStats = new short[104];
	private short targetX;
	private short targetY;
	private byte targetUnit = -1;
	private final byte[] pulseSteps = {0, 1, 2, 1};
	private byte activeUnit;
	private int foundCount;
	private byte[] foundUnits = new byte[26];
	// per found unit: [0] segment count, then (direction, length) pairs
	private byte[][] foundPaths = new byte[26][181];
	private short[] pathCells = new short[500];
	private boolean[] closedDirs = new boolean[1000];
	private short pathDepth;
	private boolean[] passable = new boolean[165];
	private byte[][] tileWalls = new byte[165][];
	private int searchTeam;
	/**
	 * Row and column steps for directions 0 to 3; d and (d + 2) & 3 are opposites.
	 */
	private final short[] dirOffsets = {1, 0, 0, 1, -1, 0, 0, -1};
	private boolean searchDone;
	private int replayPath;
	private int markerX;
	private int markerY;
	private int markerTargetX;
	private int markerTargetY;
	private byte replayStep;
	private short amount;
	private short maxAmount;
	private byte attackPhase;
	private short slideX;
	private byte availableCount;
	/**
	 * Subtraction binds before >>; with a 16 px font this is (238 - 35) >> 1 = 101.
	 */
	private final int panelY = 238 - fontHeight - 4 - 15 >> 1;
	// 0: equipped items, 1: confirm button, 2: available items
	private byte focusArea;
	private boolean countFlash;
	private boolean skipReplay;
	private byte confirmChoice;
	private final int lineHeight = fontHeight + 1;
	private int[] battleTypes = new int[4];
	private int[] battleTeams = new int[4];
	private short[] battleValues = new short[4];
	private boolean aiTurn;
	public int heldKey = 0;
	public int pressedKey = 0;

	// Depth-first search over the map, recording the route to every unit that is reached
	private void searchPath(int row, int col, int dir, int mode) {
		if(row >= 0 && row < mapRows && col >= 0 && col < mapCols && !searchDone && checkTile(row, col, mode)) {
			// Each depth level owns four flags in closedDirs and a (row, col) pair in pathCells.
			// Both arrays hold 250 levels, which bounds the path length.
			pathDepth++;
			for(int k = 0; k < 4; k++) {
				closedDirs[(pathDepth << 2) + k] = false;
			}
			// Moves in the same direction as the open segment lengthen it, so three steps with
			// direction 1 become one pair (1, 3). The open segment sits at (count << 1) + 1, one
			// past the segments that count covers.
			if(dir == foundPaths[foundCount][(foundPaths[foundCount][0] << 1) + 1]) {
				foundPaths[foundCount][(foundPaths[foundCount][0] << 1) + 2]++;
			} else {
				foundPaths[foundCount][0]++;
				foundPaths[foundCount][(foundPaths[foundCount][0] << 1) + 1] = (byte) dir;
				foundPaths[foundCount][(foundPaths[foundCount][0] << 1) + 2] = 1;
			}
			pathCells[pathDepth << 1] = (short) row;
			pathCells[(pathDepth << 1) + 1] = (short) col;
			// (dir + 2) & 3 is the opposite direction, e.g. 1 and 3, so the search never steps
			// straight back. tileWalls lists the directions a tile blocks by itself.
			closedDirs[(pathDepth << 2) + (dir + 2 & 3)] = true;
			if(tileWalls[mapTiles[row][col] & 0xff] != null) {
				for(int k = 0; k < tileWalls[mapTiles[row][col] & 0xff].length; k++) {
					closedDirs[(pathDepth << 2) + tileWalls[mapTiles[row][col] & 0xff][k]] = true;
				}
			}
			if(pathDepth > 0) {
				closedDirs[(pathDepth - 1 << 2) + dir] = true;
			}
			for(int k = 0; k < 4 && !searchDone; k++) {
				if(!closedDirs[(pathDepth << 2) + k]) {
					searchPath(row + dirOffsets[k << 1], col + dirOffsets[(k << 1) + 1], k, mode);
				}
			}
			// Once the search is done, the path and depth are left as they stand rather than
			// unwound.
			if(searchDone) {
				return;
			}
			// Backtracking undoes the step: the open segment shrinks by one and is dropped once it
			// is empty.
			pathDepth--;
			if(--foundPaths[foundCount][(foundPaths[foundCount][0] << 1) + 2] == 0) {
				foundPaths[foundCount][0]--;
			}
		}
		// A negative depth means the search has unwound past its first cell, so it is over.
		if(pathDepth < 0) {
			searchDone = true;
		}
	}

	// Returns whether the search may continue through the cell; records units met on the way
	private boolean checkTile(int row, int col, int mode) {
		// Tile ids are read unsigned to index the 165-entry passable and tileWalls tables.
		if(passable[mapTiles[row][col] & 0xff]) {
			return true;
		}
		int unit;
		// Only units not marked done and other than the moving unit are recorded. Mode 0 records
		// units of another team and stops there. Mode 1 records units of searchTeam and continues
		// through them. Any other mode records every such unit and stops.
		if((unit = unitAt(row, col)) >= 0 && !isUnitDone(unit) && unit != activeUnit) {
			if(mode == 0) {
				if(unitStats[(unit << 2) + 3] != searchTeam) {
					foundUnits[foundCount++] = (byte) unit;
					// The current path is copied into the next slot so the search goes on from it.
					// Then the stored path's count is raised so that replay includes its open
					// segment. The unit's own cell is never part of the stored path, so the route
					// ends next to the unit.
					for(int k = 0; k <= (foundPaths[foundCount - 1][0] << 1) + 2; k++) {
						foundPaths[foundCount][k] = foundPaths[foundCount - 1][k];
					}
					foundPaths[foundCount - 1][0]++;
				}
			} else if(mode == 1) {
				if(unitStats[(unit << 2) + 3] == searchTeam) {
					foundUnits[foundCount++] = (byte) unit;
					for(int k = 0; k <= (foundPaths[foundCount - 1][0] << 1) + 2; k++) {
						foundPaths[foundCount][k] = foundPaths[foundCount - 1][k];
					}
					foundPaths[foundCount - 1][0]++;
					return true;
				}
			} else if(unit != activeUnit) {
				foundUnits[foundCount++] = (byte) unit;
				for(int k = 0; k <= (foundPaths[foundCount - 1][0] << 1) + 2; k++) {
					foundPaths[foundCount][k] = foundPaths[foundCount - 1][k];
				}
				foundPaths[foundCount - 1][0]++;
			}
		}
		return false;
	}

	private int unitAt(int row, int col) {
		// Only tile 131 can hold a unit. Cells are 16 px, so row 3, col 5 matches a unit at (80,
		// 48). The first of the 26 units found there wins.
		if((mapTiles[row][col] & 0xff) == 131) {
			int x = col << 4;
			int y = row << 4;
			for(int k = 0; k < 26; k++) {
				if(unitData[k][5] == x && unitData[k][6] == y) {
					return k;
				}
			}
		}
		return -1;
	}

	private void updateAmountInput() {
		if(cursor == 1) {
			// The amount stays within 0 to maxAmount.
			switch(heldKey) {
				case -4:
					if(amount < maxAmount) {
						amount++;
					}
					break;
				case -3:
					if(amount > 0) {
						amount--;
					}
					break;
				default:
					break;
			}
			switch(pressedKey) {
				case -7:
					amount = maxAmount;
					return;
				case -6:
				case -5:
				case 53:
					// A zero amount with confirmChoice 0 goes to state 63 instead of 61.
					if(amount == 0 && confirmChoice == 0) {
						enterState(63);
						return;
					}
					enterState(61);
					break;
				default:
					break;
			}
			return;
		}
		// At cursor 0, side and soft keys toggle confirmChoice, and confirm moves on to the
		// amount.
		switch(pressedKey) {
			case -7:
			case -4:
			case -3:
				if(cursor == 0) {
					confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
					return;
				}
				break;
			case -6:
			case -5:
			case 53:
				cursor++;
				break;
			default:
				break;
		}
	}

	private void returnEquippedItems() {
		for(int i = 0; i < equippedItems[0]; i++) {
			itemStock[equippedItems[i + 1]]++;
		}
		equippedItems[0] = 0;
	}

	private void updateAttackSetup() {
		phase: switch(attackPhase) {
			case 0:
				// Here the amount stays within 1 to maxAmount.
				switch(heldKey) {
					case -4:
						if(amount < maxAmount) {
							amount++;
						}
						break;
					case -3:
						if(amount > 1) {
							amount--;
						}
						break;
					default:
						break;
				}
				switch(pressedKey) {
					case -7:
						amount = maxAmount;
						break phase;
					case -6:
					case -5:
					case 53:
						// The amount is taken from the active unit's value right away, before
						// items are chosen.
						unitStats[activeUnit << 2] -= amount;
						attackPhase = 1;
						slideX = 120;
						break;
					default:
						break;
				}
				return;
			case 1:
				// The card slides 15 px per update from 120: 105, 90, and so on to 30, then it
				// clamps to 25, which takes seven updates. The item list is built on the update
				// after that.
				if(slideX > 25) {
					slideX -= 15;
					if(slideX < 25) {
						slideX = 25;
						return;
					}
					break;
				}
				availableCount = 0;
				for(byte item = 0; item < 10; item++) {
					if(itemStock[item] > 0) {
						availableItems[availableCount++] = item;
					}
				}
				equippedItems[0] = 0;
				// typeStats[type][0] is the number of items the unit can carry. With nothing in
				// stock or no capacity, the item step is skipped.
				if(availableCount > 0 && typeStats[unitStats[(activeUnit << 2) + 2]][0] > 0) {
					attackPhase = 2;
					focusArea = 2;
					cursor = 0;
					listTop = 0;
					return;
				}
				enterState(61);
				return;
			case 2:
				if(countFlash && animTick > 3) {
					countFlash = false;
				}
				if(animTick < 10) {
					animTick++;
				}
				switch(pressedKey) {
					case -6:
					case -5:
					case 53:
						switch(focusArea) {
							case 0:
								{
									byte returned = equippedItems[cursor + 1];
									itemStock[returned]++;
									for(int i = cursor + 1; i < equippedItems[0]; i++) {
										equippedItems[i] = equippedItems[i + 1];
									}
									equippedItems[0]--;
									if(equippedItems[0] == 0) {
										focusArea = 2;
									}
									// A stock of 1 means the item had left the available list, so
									// the list is rebuilt in item order.
									if(itemStock[returned] == 1) {
										availableCount = 0;
										for(byte item = 0; item < 10; item++) {
											if(itemStock[item] > 0) {
												availableItems[availableCount++] = item;
											}
										}
									}
									countFlash = true;
									animTick = 0;
									break;
								}
							case 1:
								enterState(61);
								return;
							case 2:
								// Adding does nothing at capacity. An item whose stock runs out
								// leaves the list, and once the list is empty focus moves to the
								// confirm button.
								if(equippedItems[0] < typeStats[unitStats[(activeUnit << 2) + 2]][0]) {
									equippedItems[++equippedItems[0]] = availableItems[cursor];
									if(--itemStock[availableItems[cursor]] == 0) {
										availableCount--;
										if(availableCount == 0) {
											focusArea = 1;
										} else {
											for(int i = cursor; i < availableCount; i++) {
												availableItems[i] = availableItems[i + 1];
											}
										}
									}
									countFlash = true;
									animTick = 0;
									break;
								}
								return;
							default:
								return;
						}
						break phase;
					case -4:
						switch(focusArea) {
							case 0:
								if(cursor < equippedItems[0] - 1) {
									cursor++;
									// Three entries are visible, listTop to listTop + 2; e.g.
									// moving to cursor 3 sets listTop to 1.
									if(listTop + 2 < cursor) {
										listTop = cursor - 2;
									}
								}
								break;
							case 2:
								if(cursor < availableCount - 1) {
									cursor++;
									if(listTop + 2 < cursor) {
										listTop = cursor - 2;
										return;
									}
								}
								break;
							default:
								break;
						}
						break phase;
					case -3:
						switch(focusArea) {
							case 0:
							case 2:
								if(cursor > 0) {
									cursor--;
									if(listTop > cursor) {
										listTop = cursor;
									}
								}
								break;
							default:
								break;
						}
						break phase;
					case -2:
						// Focus cycles 0, 1, 2, skipping the available list or the equipped list
						// when it is empty. Any change resets cursor and listTop.
						if(++focusArea > 2 || availableCount == 0 && focusArea == 2) {
							focusArea = 0;
							if(equippedItems[0] == 0) {
								focusArea = 1;
							}
						}
						cursor = 0;
						listTop = 0;
						break phase;
					case -1:
						if(--focusArea < 0 || equippedItems[0] == 0 && focusArea == 0) {
							focusArea = 2;
						}
						cursor = 0;
						listTop = 0;
						break phase;
					default:
						break;
				}
				return;
			case 3:
				if(animTick < 10) {
					animTick++;
					return;
				}
				enterState(41);
				// +8 puts the marker at the center of the unit's 16 px cell.
				markerTargetX = markerX = unitData[activeUnit][5] + 8;
				markerTargetY = markerY = unitData[activeUnit][6] + 8;
				replayStep = 0;
				// replayPath keeps its previous value if the target is not among the found units.
				for(int i = 0; i < foundCount; i++) {
					if(targetUnit == foundUnits[i]) {
						replayPath = i;
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawAttackSetup() {
		drawMapView();
		switch(attackPhase) {
			case 0:
				drawUnitCard(activeUnit, 120, panelY);
				drawAmountBar(120, 273, maxAmount, amount);
				drawSoftKeys(0, 11);
				return;
			case 1:
				drawUnitCard(activeUnit, slideX, panelY);
				drawSoftKeys(-1, -1);
				return;
			case 2:
				{
					drawUnitCard(activeUnit, 25, panelY);
					drawItemRow(false, 120, 303 - (panelY - 10 >> 1), focusArea == 2 ? listTop : 0, availableCount, focusArea == 2 ? cursor - listTop : -1);
					drawItemRow(true, 120, panelY - 10 >> 1, focusArea == 0 ? listTop : 0, equippedItems[0], focusArea == 0 ? cursor - listTop : -1);
					int rowY = panelY - 8;
					drawItemInfo(50, rowY, 140, 303 - (panelY << 1) + 10, focusArea == 0 ? (int) equippedItems[cursor + 1] : (int) availableItems[cursor]);
					graphics.setColor(16777215);
					graphics.fillRect(210 - (glyphSizes[0] << 1), rowY, (glyphSizes[0] << 2) + glyphSizes[8], glyphSizes[1]);
					if(countFlash && animTick < 4) {
						drawFlash(210 - (glyphSizes[4] >> 1), rowY, animTick, 4);
					}
					drawNumber(equippedItems[0], 210, rowY, countFlash ? 2 : 0, 1 | (countFlash ? 8 : 0));
					drawValue(-1, 210, rowY, 0);
					drawValue(typeStats[unitStats[(activeUnit << 2) + 2]][0], 210 + glyphSizes[8], rowY, 0);
					if(focusArea == 1) {
						graphics.setColor(9494264);
						graphics.drawRect(194, 136, 35, 35);
					}
					drawImageAnchored(images[8][1], 195, 151, 8);
					if(focusArea == 1) {
						drawImageAnchored(images[8][2], 195, 151, 8);
					}
					switch(focusArea) {
						case 0:
							drawSoftKeys(6, -1);
							return;
						case 1:
							drawSoftKeys(0, -1);
							break;
						case 2:
							drawSoftKeys(5, -1);
							return;
						default:
							break;
					}
					return;
				}
			case 3:
				// The band height pulses 16, 32, 48, 32 px over four ticks while the cards move
				// apart by 1 << animTick px, e.g. 16 px at tick 4.
				drawGradientBand(151, pulseSteps[animTick & 3] + 1 << 4, 2400534, 5952332, 4);
				drawUnitCard(activeUnit, 25 + (1 << animTick), panelY);
				drawUnitCard(targetUnit, 215 - (1 << animTick), panelY);
				drawSoftKeys(-1, -1);
				break;
			default:
				break;
		}
	}

	// Horizontal band fading from the outer color at its edges to the inner color in its middle
	private void drawGradientBand(int centerY, int height, int outerColor, int innerColor, int steps) {
		int outerR = outerColor >> 16 & 0xff;
		int outerG = outerColor >> 8 & 0xff;
		int outerB = outerColor & 0xff;
		int innerR = innerColor >> 16 & 0xff;
		int innerG = innerColor >> 8 & 0xff;
		int innerB = innerColor & 0xff;
		int stepR = innerR - outerR >> steps - 1;
		int stepG = innerG - outerG >> steps - 1;
		int stepB = innerB - outerB >> steps - 1;
		int stripe = Math.max(1, height >> steps);
		graphics.setColor(innerColor);
		graphics.fillRect(0, centerY - (height >> 1), 240, height);
		// Stripe k lies k stripes from the center and takes the outer color plus k steps. So the
		// center rows get outerColor and the colors move toward innerColor outward, and the
		// outermost stripe on each side keeps innerColor from the fill. With steps 4 and height
		// 64: stripes are 4 px, seven per side cover 28 px, and each step is an eighth of the
		// color difference.
		for(int k = 0; k < (1 << steps >> 1) - 1; k++) {
			graphics.setColor(outerR + stepR * k, outerG + stepG * k, outerB + stepB * k);
			graphics.fillRect(0, centerY - stripe * (k + 1), 240, stripe);
			graphics.fillRect(0, centerY + stripe * k, 240, stripe);
		}
	}

	// Draws up to three item icons, with scroll arrows when the list is longer
	private void drawItemRow(boolean equipped, int centerX, int y, int offset, int count, int selected) {
		y -= 17;
		int x = centerX - (count > 2 ? 55 : count > 1 ? 36 : 17);
		if(selected >= 0 && offset > 0) {
			drawImageAnchored(images[8][3], x - 2, y + 17, 9);
		}
		if(equipped) {
			for(int k = 0; k < Math.min(count, 3); k++) {
				// The list offset applies only to the focused row; an unfocused row shows its
				// first three entries.
				drawItemIcon(equippedItems[k + 1 + (selected >= 0 ? listTop : 0)], x, y);
				if(selected == k) {
					graphics.setColor(9494264);
					graphics.drawRect(x - 1, y - 1, 35, 35);
					graphics.drawRect(x - 2, y - 2, 37, 37);
				}
				x += 36;
			}
		} else {
			for(int k = 0; k < Math.min(count, 3); k++) {
				byte item = availableItems[k + (selected >= 0 ? listTop : 0)];
				drawItemIcon(item, x, y);
				if(itemStock[item] > 1) {
					drawImageAnchored(images[8][4], x + 34 - 1, y + 34 - 1, 3);
					drawNumber(itemStock[item], x + 34 - 1, y + 34 - 1, 0, 3);
				}
				if(selected == k) {
					graphics.setColor(9494264);
					graphics.drawRect(x - 1, y - 1, 35, 35);
					graphics.drawRect(x - 2, y - 2, 37, 37);
				}
				x += 36;
			}
		}
		if(selected >= 0 && offset + 3 < count) {
			drawImageTransformed(images[8][3], x, y + (34 - images[8][3].getHeight() >> 1), 1);
		}
	}

	private void drawItemInfo(int x, int y, int width, int height, int item) {
		drawImageAnchored(images[14][10], x + (width >> 1), y, 4);
		drawImageAnchored(images[14][item], x + (width >> 1), y + 15, 4);
		drawPanel(x - 15, y + height, width + 30, (lineHeight << 1) + 6, 1, 2);
		graphics.setColor(8276278);
		drawTextBox(texts[231 + item], 0, x - 8, y + height - (lineHeight << 1) - 2, width + 16, (lineHeight << 1) + 4);
	}

	private void drawUnitCard(int unit, int x, int y) {
		drawUnitPortrait(unitStats[(unit << 2) + 2], x, y, 4);
		y += 65;
		drawPanel(x, y, charWidth * 3, fontHeight + 4, 1, 4);
		graphics.setColor(8158332);
		drawText(texts[169 + unit], x, y + 2, 4);
		int valueY = y + (fontHeight + 5);
		drawStatusIcon(x - 22, valueY, 5);
		drawFrame(x - 5, valueY, 26, 15, 6);
		// Any card other than the active unit's shows the target unit's value, whichever unit is
		// passed.
		drawNumber(unit == activeUnit ? (int) amount : (int) unitStats[targetUnit << 2], x - 2, valueY + 7, 1, 8);
	}

	// Moves the marker along the recorded path to the target, scrolling the camera with it
	private void updateMoveReplay() {
		updateView();
		// Only during the AI's turn can -7 toggle skipping, which snaps each move to the end of
		// its segment.
		if(aiTurn) {
			switch(pressedKey) {
				case -7:
					skipReplay = !skipReplay;
					break;
				default:
					break;
			}
		}
		// The marker moves 4 px per update, x before y. The camera follows to keep it 102 px from
		// the 240 by 303 screen edges without passing the map bounds.
		if(markerX < markerTargetX) {
			markerX += 4;
			if(skipReplay) {
				markerX = markerTargetX;
			}
			if(cameraX < markerX + 102 - 240 && markerX + 102 < mapWidth) {
				cameraX = markerX + 102 - 240;
				return;
			}
		} else if(markerX > markerTargetX) {
			markerX -= 4;
			if(skipReplay) {
				markerX = markerTargetX;
			}
			if(cameraX > markerX - 102 && markerX - 102 >= 0) {
				cameraX = markerX - 102;
				return;
			}
		} else if(markerY < markerTargetY) {
			markerY += 4;
			if(skipReplay) {
				markerY = markerTargetY;
			}
			if(cameraY < markerY + 102 - 303 && markerY + 102 < mapHeight) {
				cameraY = markerY + 102 - 303;
				return;
			}
		} else if(markerY > markerTargetY) {
			markerY -= 4;
			if(skipReplay) {
				markerY = markerTargetY;
			}
			if(cameraY > markerY - 102 && markerY - 102 >= 0) {
				cameraY = markerY - 102;
				return;
			}
		} else {
			if(replayStep < foundPaths[replayPath][0]) {
				// Segment lengths are in cells; e.g. the pair (1, 3) moves the target 48 px along
				// x.
				int distance = foundPaths[replayPath][(replayStep << 1) + 2] << 4;
				switch(foundPaths[replayPath][(replayStep << 1) + 1]) {
					case 0:
						markerTargetY += distance;
						break;
					case 1:
						markerTargetX += distance;
						break;
					case 2:
						markerTargetY -= distance;
						break;
					case 3:
						markerTargetX -= distance;
						break;
					default:
						break;
				}
				replayStep++;
				return;
			}
			if(aiTurn) {
				resetSelection();
				enterState(47);
				if(unitStats[(targetUnit << 2) + 3] == activeTeam) {
					enterState(53);
					showNotice(1, 1);
				} else {
					showNotice(2, 1);
				}
				animTick = 0;
				return;
			}
			setEvent(31);
			// Against another team, an amount greater than the target's value goes to state 46;
			// otherwise the battle starts at once.
			if(unitStats[(targetUnit << 2) + 3] != activeTeam) {
				showNotice(2, 1);
				if(amount > unitStats[targetUnit << 2]) {
					enterState(46);
				} else {
					startBattle(false);
				}
			}
			targetX = (short) (unitData[targetUnit][5] + 8);
			targetY = (short) (unitData[targetUnit][6] + 8);
		}
	}

	private void startBattle(boolean targetLeads) {
		byte first;
		byte second;
		if(targetLeads) {
			first = this.targetUnit;
			second = this.activeUnit;
		} else {
			first = this.activeUnit;
			second = this.targetUnit;
		}
		// Slot 0 is the leading unit and slot 2 the other one. battleTeams[0] is activeTeam even
		// when the target leads.
		battleMode = 3;
		battleTypes[0] = unitStats[(first << 2) + 2];
		battleValues[0] = targetLeads ? unitStats[first << 2] : amount;
		battleTeams[0] = activeTeam;
		battleValues[2] = targetLeads ? amount : unitStats[second << 2];
		battleTypes[2] = unitStats[(second << 2) + 2];
		battleTeams[2] = unitStats[(second << 2) + 3];
		markUnit(this.targetUnit, 2);
		// units met along the path support with half their value, capped at 88
		battleTypes[1] = unitStats[(foundUnits[0] << 2) + 2];
		// E.g. a value of 50 sends 25, 300 sends 88 and 1 sends 1. The sent amount is taken from
		// the supporter. foundUnits[0] must be set.
		battleValues[1] = (short) Math.min(88, Math.max(1, unitStats[foundUnits[0] << 2] >> 1));
		unitStats[foundUnits[0] << 2] -= battleValues[1];
		battleTeams[1] = unitStats[(foundUnits[0] << 2) + 3];
		// Slot 3 only takes a second found unit when there is one; otherwise it gets fixed values.
		if(foundCount >= 2) {
			battleTypes[3] = unitStats[(foundUnits[1] << 2) + 2];
			battleValues[3] = (short) Math.min(88, Math.max(1, unitStats[foundUnits[1] << 2] >> 1));
			unitStats[foundUnits[1] << 2] -= battleValues[3];
			battleTeams[3] = unitStats[(foundUnits[1] << 2) + 3];
		} else {
			battleTypes[3] = 26;
			battleValues[3] = 340;
			battleTeams[3] = 26;
		}
		battleStep = 1;
		prepareBattle();
		gameState = 3;
	}

	private int evaluateAttack(int type, int power, int unit) {
		int bonus;
		// Half the value gap, floored and capped to ±30; e.g. power 100 against 30 gives 35,
		// capped to 30. The type stats are compared with the target unit's type, not with the type
		// of unit.
		if((bonus = power - unitStats[unit << 2] >> 1) > 0) {
			bonus = Math.min(bonus, 30);
		} else if(bonus < 0) {
			bonus = Math.max(bonus, -30);
		}
		return 50 + bonus + (typeStats[type][1] - typeStats[unitStats[(targetUnit << 2) + 2]][1]) + (typeStats[type][0] - typeStats[unitStats[(targetUnit << 2) + 2]][0]);
	}
}
