/*
 * A full-screen game canvas for a turn-based map of 26 cities. It keeps the game in a record
 * store, runs a side-selection map, and runs the main scrolling map with a cursor, an easing
 * camera, a sliding info panel and badges. It also runs a three-entry command menu with target
 * picking, plus list and status screens. Screens change through pushState/popState and the phase
 * field, and each update method reads lastKey for cursor and list movement and pendingKey for
 * selection and key -7. handleCommand stores the camera and cursor before a target is picked, and
 * restoreView puts them back when picking ends.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {

    private Graphics graphics;
    private byte phase = 0;
    private byte stage = 0;
    private byte[][] tileCounts = new byte[9][34];
    private boolean pairTaken = false;
    private byte currentPlayer;
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('口');
    /**
     * Bit 0 makes the selected city flash on alternate frames, and the low two bits give the 0–3
     * px bob of the indicators in drawMap.
     */
    public long frameCounter = 0L;
    private byte dealerSeat;
    private byte subIndex = 0;
    private byte choice = 0;
    private byte claimTile;
    private byte pairTile;
    private byte discardSlot;
    private short wallCount;
    private byte kongTile;
    private byte frameTimer = 0;
    private byte multiplier;
    private byte battleOutcome;
    private byte troopsLost;
    private byte stateDepth = 0;
    private Image[][] sprites = new Image[7][];
    private byte ownedCityCount;
    private int mapWidth;
    private int mapHeight;
    /**
     * Top-left of the 128x111 map view in map pixels. easeView moves it toward
     * cameraTargetX/cameraTargetY.
     */
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private boolean showTitle = true;
    private boolean autoSave = true;
    private boolean hasSave = false;
    private int year;
    private final byte listTop = (byte) (fontHeight + 20);
    private final byte listItemHeight = (byte) (fontHeight + 4);
    private final byte columnWidth = (byte) (charWidth * 5 + 4);
    /**
     * Rows that fit under the title. For example, with fontHeight 12: listTop is 32 and
     * listItemHeight is 16, so (128-32-12-10)/20 = 3 rows.
     */
    private final byte listRows = (byte) ((128 - listTop - fontHeight - 10) / (listItemHeight + 4));
    private int listScroll;
    private short animCounter = 0;
    private boolean animating;
    private final byte[] sectionWidths = { 16, 18, 50, 16, 19 };
    private final int[] sectionOffsets = { spareWidth / 6, spareWidth / 3, spareWidth / 2, (spareWidth << 1) / 3, spareWidth * 5 / 6 };
    private byte playerForce;
    /**
     * Four entries per city at index i*4. Entry 0 is a value capped by cityData[i][0] at turn end,
     * and entry 1 grows by 5 per turn. Entry 2 indexes commanderData, the portrait and the general
     * name, and entry 3 is the owning side, compared with playerForce.
     */
    private short[] cityStats = new short[104];
    private boolean[] generalActed = new boolean[26];
    /**
     * On the side-selection map the cursor stays within 0..100. On the main map it is in map
     * pixels and moves in 16 px steps.
     */
    private short cursorX;
    private short cursorY;
    /**
     * -1 means the cursor is over no city. Every hit test rewrites it.
     */
    private byte targetCity = -1;
    /**
     * Only the length is used here. It sets the cycle of animIndex to 0..3.
     */
    private final byte[] animFrames = { 0, 1, 2, 1 };
    private int infoPanelX;
    private boolean infoPanelShown;
    private boolean badgesShown;
    private byte badgeStep;
    private byte lastHoveredCity;
    /**
     * Moves the info panel from 128 to 96, or back, in two ticks.
     */
    private byte infoPanelStep = 16;
    private byte cursorIdleTicks;
    private boolean alreadyActed;
    private byte animIndex;
    /**
     * Pairs per cursor sprite index: entry 2k is the width and 2k+1 the height. spriteOffsetTable
     * holds the matching anchor offsets.
     */
    private final byte[] spriteSizeTable = { 8, 14, 22, 22, 22, 22, 25, 16 };
    private final byte[] spriteOffsetTable = { 4, 13, 11, 11, 0, 0, 0, 0 };
    private final byte[] spriteImageTable = { 2, 3 };
    /**
     * Together with pickedX/pickedY, holds the view and cursor from before target picking so that
     * restoreView can put them back.
     */
    private int savedCameraX;
    private int savedCameraY;
    private short pickedX;
    private short pickedY;
    private byte attackerCity;
    private byte defaultAction;
    private int candidateCount;
    /**
     * Only the first candidateCount entries are valid. collectCandidates fills them and
     * isReachable searches them.
     */
    private byte[] candidates = new byte[7];
    private short attackTroops;
    private short attackRange;
    private byte attackStep;
    private byte buttonIndex;
    private short[] troops = new short[4];
    private int[] playerGenerals = new int[4];
    private byte scanCity;
    private boolean aiTurn;
    public int lastKey = 0;
    public int pendingKey = 0;

    private int frameTick;

    /**
     * Reads record 1 of the store in exactly the field order that saveState writes it. Any failure
     * other than a missing store is ignored, and any fields already read keep their new values.
     */
    private final void loadState() {
    	try {
		RecordStore store = null;
		try {
			// The false flag makes a missing store throw RecordStoreNotFoundException instead of
			// creating an empty one.
			store = RecordStore.openRecordStore("sanguomj", false);
			byte[] record = store.getRecord(1);

			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);

			showTitle = dis.readBoolean();
			autoSave = dis.readBoolean();
			playerForce = dis.readByte();
			year = dis.readInt();
			ownedCityCount = dis.readByte();

			for (int i = 0; i < 26; i++) {
				cityStats[i << 2] = dis.readShort();
				cityStats[(i << 2) + 1] = dis.readShort();
				// readByte sign-extends, so entries 2 and 3 come back in the range -128..127.
				cityStats[(i << 2) + 2] = dis.readByte();
				cityStats[(i << 2) + 3] = dis.readByte();
			}

			for (int i = 0; i < 26; i++) {
				generalActed[i] = dis.readBoolean();
			}

			dis.close();
			bais.close();
			store.closeRecordStore();

			// Set only after the whole record has been read and the store closed.
			hasSave = true;
		} catch (RecordStoreNotFoundException ex) {
			// With no saved store, fresh entries are built and hasSave stays false.
			initEntries();
		}
	} catch (Exception e) {}
    }

    /**
     * Writes every saved field as one record. Errors are swallowed, so a failed save leaves the
     * previous record as it was.
     */
    private void saveState() {
    	try {
		RecordStore store;
		boolean isNew = false;

		try {
			store = RecordStore.openRecordStore("sanguomj", false);
		} catch (RecordStoreNotFoundException ex) {
			// Creating the store here makes the record added below the store's first record, which
			// RMS numbers 1. That matches the id that loadState and setRecord use.
			store = RecordStore.openRecordStore("sanguomj", true);
			isNew = true;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The order and widths must match loadState exactly, or every later field is read from the
		// wrong offset.
		dos.writeBoolean(showTitle);
		dos.writeBoolean(autoSave);
		dos.writeByte(playerForce);
		dos.writeInt(year);
		dos.writeByte(ownedCityCount);

		for (int i = 0; i < 26; i++) {
			dos.writeShort(cityStats[i << 2]);
			dos.writeShort(cityStats[(i << 2) + 1]);
			// writeByte keeps only the low 8 bits, so entries 2 and 3 survive a round trip only
			// while they stay within -128..127.
			dos.writeByte(cityStats[(i << 2) + 2]);
			dos.writeByte(cityStats[(i << 2) + 3]);
		}

		for (int i = 0; i < 26; i++) {
			dos.writeBoolean(generalActed[i]);
		}

		if (isNew) {
			store.addRecord(baos.toByteArray(), 0,
					baos.size());
		} else {
			store.setRecord(1, baos.toByteArray(), 0,
					baos.size());
		}

		dos.close();
		baos.close();
		store.closeRecordStore();

	} catch (Exception e) {
	}
    }

    /**
     * Moves through an 80-entry list with wrap-around. listScroll is the first visible row and is
     * kept so that subIndex always stays within the visible window.
     */
    private void handleScroll() {
        switch (lastKey) {
            case -1:
                subIndex--;
                if (subIndex < 0) {
                    subIndex = 79;
                    // Wrapping to the bottom scrolls so that the last entry is in the bottom row.
                    // For example, with listRows 3, listScroll becomes 77 and rows 77..79 show.
                    listScroll = subIndex - listRows + 1;
                }
                if (listScroll > subIndex) {
                    listScroll = subIndex;
                }
                break;
            case -2:
                subIndex++;
                if (subIndex >= 80) {
                    subIndex = 0;
                    listScroll = 0;
                }
                // Scrolls down only when the selection falls below the last visible row. For
                // example, with listScroll 0, listRows 3 and subIndex 3, listScroll becomes 1.
                if (listScroll + listRows - 1 < subIndex) {
                    listScroll = subIndex - listRows + 1;
                }
                break;
        }


        // Key -7 leaves the list and sets subIndex to 2 for the state below.
        switch (pendingKey) {
        case -7:
            popState();
            subIndex = 2;
            break;
        }
    }

    /**
     * Draws the 80-entry list. Each visible row shows its 1-based number, the label from
     * menuLabels[row] and the number from fanValues[row].
     */
    private void drawFanList() {
        clearScreen();
        drawAligned(64, 4, charWidth * 5, fontHeight + 8, 2, 4);
        graphics.setColor(0xffffff);
        drawCenteredText(menuLabels[84], 64, 8, 4);

        for (int i = 0; i < listRows; i++) {
            // Vertical centre of row i. For example, with listItemHeight 16, row 0 is at listTop +
            // 8 and each later row is 20 px lower.
            int rowY = listTop + (listItemHeight + 4) * i + (listItemHeight >> 1);
            drawDigitsAligned(i + 1 + listScroll, 2, rowY, 1, 8);
            drawAligned(61, rowY, columnWidth, listItemHeight, 1, 12);
            // Only the row at subIndex - listScroll gets the highlight colour.
            graphics.setColor(i == subIndex - listScroll ? 0x60d8 : 0x7E4936);
            drawCenteredText(menuLabels[0 + (i + listScroll)], 61,
                    rowY, 12);
            drawDigitsAligned(fanValues[i + listScroll], 120, rowY, 1, 9);
        }

        drawScrollBar(listScroll, listRows, 80, 0);
    }


    /**
     * Draws menuLabels[114 + general] in black. Orientation 0 lays it out in a row 12 px per
     * character. Orientation 1 stacks the characters 13 px apart in a 12 px wide column.
     */
    private void drawGeneralName(int general, int x, int y, int orientation, int anchor) {
        graphics.setColor(0);
        int labelLength = menuLabels[114 + general].length();
        int labelWidth = orientation == 0 ? 12 * labelLength : 12;
        int labelHeight = orientation == 1 ? 13 * labelLength : 12;
        int drawX = alignCoordinate(x, y, labelWidth, labelHeight, anchor, true);
        int drawY = alignCoordinate(drawX, y, labelWidth, labelHeight, anchor, false);
        if (orientation == 0) { //horizontal text
            graphics.drawString(menuLabels[114 + general], drawX, drawY, 0);
        } else { //vertical text
            // Vertical text is drawn one character at a time, because drawString lays out only in
            // a row.
            for (int i = 0; i < labelLength; i++) {
                graphics.drawSubstring(menuLabels[114 + general], i, 1, drawX, drawY + i * 13, 0);
            }
        }
    }

    /**
     * A short pause screen. Keys are ignored until animCounter has counted up to 5. Key -7 then
     * starts a countdown, and the state is popped when the countdown reaches 0, five calls later.
     */
    private void updatePauseTimer() {
        if (!animating && animCounter < 5) {
            animCounter++;
        } else if (animating && animCounter > 0) {
            if (--animCounter <= 0) {
                popState();
            }
        } else {
            switch (pendingKey) {
            case -7:
                animating = true;
                break;
            }
        }
    }

    /**
     * Draws four unit rows: units 1–3 at y 13, 36 and 59, and unit 0 at y 101. Between them, at y
     * 79, a box shows wallCount and multiplier.
     */
    private void drawStatusPage() {
        clearScreen();
        int teamCount = 4, statusBoxWidth = 122, rowSpacing = 23;
        for (int i = 1; i < teamCount; i++) {
            drawUnitRow(i, 64, rowSpacing * i - 10);
        }
        drawUnitRow(0, 64, 101);
        drawAligned(64, 79, statusBoxWidth, fontHeight + 4, 1, 12);
        graphics.setColor(0);
        drawCenteredText(menuLabels[204], 44, 79, 9);
        drawDigitsAligned(wallCount, 44, 79, 1, 8);
        drawCenteredText(menuLabels[205], 70, 79, 8);
        drawDigitsAligned(multiplier, 99, 79, 1, 8);
    }


    /**
     * Lays out one 122x21 row centred on (centerX, centerY) as five columns whose widths come from
     * sectionWidths. The columns start at left+0, +16, +34, +84 and +100.
     */
    private void drawUnitRow(int unitIndex, int centerX, int centerY) {
        int left = centerX - 61;
        int top = centerY - 10;

        drawFrame(left, top, 122, 21, 0);

        drawLabelBox(left + sectionOffsets[0], top + 2, unitIndex);

        // Each column's left edge is the previous edge plus its gap. sectionOffsets then shifts the
        // drawing point within that column.
        int headLeft = left + sectionWidths[0];

        // The portrait and the name come from playerGenerals[unitIndex]. The troop number comes
        // from troops[unitIndex].
        drawCursorTile(playerGenerals[unitIndex], headLeft + sectionOffsets[1], top + 1);
        int nameLeft = headLeft + sectionWidths[1];

        drawAligned(nameLeft + sectionOffsets[2], top + 10, sectionWidths[2], 18, 1, 8);

        drawGeneralName(playerGenerals[unitIndex], nameLeft + sectionOffsets[2] + (sectionWidths[2] >> 1), top + 10, 0, 12);

        int troopIconLeft = nameLeft + sectionWidths[2];
        int digitX = troopIconLeft + sectionOffsets[3];
        int digitY = top + 2;
        drawLabelBox(digitX, digitY, 4);

        int healthLeft = troopIconLeft + sectionWidths[3];
        drawAligned(healthLeft + sectionOffsets[4], top + 10, sectionWidths[4], 10, 6, 8);
        drawDigitsAligned(troops[unitIndex], healthLeft + sectionOffsets[4] + sectionWidths[4] - 1, top + 10 - 1, 1, 9);

    }


    /**
     * The side-selection map. It hit-tests the cursor against the city points, moves the cursor
     * with lastKey, and on selection makes the hovered city the player's side.
     */
    private void updateCursor() {
        // The hit box is 7x7 around each city point. targetCity becomes -1 only after all 26
        // cities miss.
        for (byte i = 0; i < 26; i++) {
            if (isInsideRect(cursorX, cursorY, cityData[i][2] - 2, cityData[i][3] - 2, 7, 7)) {
                targetCity = i;
                break;
            }
            if (i == 25) {
                targetCity = -1;
            }
        }

        // the cursor speeds up after being held for a few frames
        int step = ++frameTick > 6 ? 6 : 2;

        switch (lastKey) {
            case -1: //up
                cursorY -= step;
                if (cursorY < 0)
                    cursorY = 0;
                break;
            case -2: //down
                cursorY += step;
                // The clamp keeps the cursor at most 100. For example, 98 + 6 = 104 becomes 100.
                if (cursorY >= 101)
                    cursorY = 100;
                break;
            case -3: //left
                cursorX -= step;
                if (cursorX < 0)
                    cursorX = 0;
                break;
            case -4: //right
                cursorX += step;
                if (cursorX >= 101)
                    cursorX = 100;
                break;
        }

        switch (pendingKey) {
            case -5: //fall through
            case -6:
            case KEY_NUM5:
                if (targetCity >= 0) {
                    // Releases the images of the selection screen before centerCursorOnUnit, which
                    // ends with loadBaseImages.
                    releaseImage(4, -1);
                    releaseImage(5, 0);
                    // Entries are rebuilt before playerForce is set, so the new side is applied to
                    // fresh data and then saved when autoSave is on.
                    initEntries();
                    playerForce = targetCity;
                    if (autoSave)
                        saveState();
                    centerCursorOnUnit();
                    return;
                }
                break;
            case -7:
                // Key -7 returns to phase 2 without changing the side.
                phase = 2;
                break;
        }
    }

    /**
     * The map image and the city markers are drawn 5 px down from the top. The cursor and
     * highlight rectangles add the same 5 px so they line up with the markers.
     */
    private void drawForceSelectMap() {
        graphics.setColor(13793818);
        graphics.fillRect(1, 1, 126, 109);
        graphics.drawImage(sprites[4][0], 0, 5, 0);

        for (int i = 0; i < 26; i++) {
            drawCityMarker(0 + cityData[i][2],
            		5 + cityData[i][3], i);
        }

        if (targetCity >= 0) {
            graphics.setColor((frameCounter & 1L) == 0L ? 0xFF0000 : 0xFFFFFF);
            graphics.drawRect(cityData[targetCity][2] - 2 + 0,
            		cityData[targetCity][3] - 2 + 5, 6, 6);
        } else {
            graphics.setColor(0xFF0000);
            graphics.fillRoundRect(cursorX - 1 + 0,
            		cursorY - 1 + 5, 3, 3, 3, 3);
        }

        // cursorY + 5 is the cursor's screen y, which drawUnitInfo uses to keep its name panel
        // away from the cursor.
        drawUnitInfo(targetCity, cursorY + 5);
    }

    /**
     * Draws the right-hand panel. When a city is given, it also shows that city's commander tiles,
     * its name box, the portrait and the general name.
     */
    private void drawUnitInfo(int slot, int cursorScreenY) {
        drawAligned(128, 0, 31, 111, 4, 1);

        if (slot >= 0) {
            int yBase = 48;
            byte[] commander;
            // commander[2] is the tile count. Each 3 tiles beyond the first row lift the grid 7
            // px, so the rows stay centred around y 48.
            if ((commander = commanderData[cityStats[(slot << 2) + 2]])[2] > 3) {
                yBase -= 7;
            }
            if (commander[2] > 6) {
                yBase -= 7;
            }

            // Tiles sit in a grid 3 wide, 9 px across and 13 px down. For example, with a count of
            // 5: yBase is 41, so the tiles sit at (100,41), (109,41), (118,41), (100,54) and
            // (109,54).
            for (int k = 0; k < commander[2]; k++) {
                drawSmallTile(100 + 9 * (k % 3), yBase + 13 * (k / 3), commander[3 + k]);
            }

            // place the panel away from the cursor
            int topY;
            // A cursor in the top half (screen y below 55) puts the name panel near the bottom.
            // Otherwise it goes at y 2.
            if (cursorScreenY < 50 + 5) {
                topY = 93 - fontHeight - 5;
            } else {
                topY = 2;
            }
            drawAligned(48, topY, charWidth * 3, fontHeight + 4, 2, 4);
            graphics.setColor(0xffffff);
            drawCenteredText(menuLabels[88 + slot], 48, topY + 2, 4);

            topY += fontHeight + 5;
            drawAligned(48, topY, 58, 18, 6, 4);
            drawCursorTile(cityStats[(slot << 2) + 2], 21, topY);
            drawGeneralName(cityStats[(slot << 2) + 2], 57, topY + 9, 0, 12);
        }
    }

    /**
     * The per-tick update of the main map. It hit-tests cities, runs the info panel and badge
     * timers, eases the camera and moves the cursor. With pickingTarget set it confirms or cancels
     * a target; otherwise it opens the command menu for an owned city.
     */
    private void updateTurn(boolean pickingTarget) {

        // Capped at 100 so the byte cannot overflow while the cursor stays still.
        if (cursorIdleTicks < 100) {
            cursorIdleTicks++;
        }

        // Kept so the info panel can keep showing the last city while it slides out.
        lastHoveredCity = targetCity;
        byte i = 0;
        // Uses a 16x16 tile hit test. targetCity is reset on every miss, so it ends as -1 when no
        // city is under the cursor.
        while (i < 26) {
            if (!isInsideRect(cursorX, cursorY, cityData[i][4],
            		cityData[i][5], 16, 16)) {
                targetCity = -1;
                i++;
                continue;
            }

            targetCity = i;
            // The panel starts its slide only after the cursor has rested more than 2 ticks over a
            // city.
            if (!infoPanelShown && cursorIdleTicks > 2) {
                infoPanelShown = true;
                infoPanelX = 128;
            }
            break;
        }

        // Badges appear once the cursor has rested more than 6 ticks over empty ground.
        if (cursorIdleTicks > 6) {
            if (targetCity == -1 && !badgesShown) {
                badgesShown = true;
                badgeStep = 0;
            }
        }

        // badgeStep rises to 7 while badges are shown and falls back to 0 after they hide. drawMap
        // draws badges while it is above 0.
        if (badgesShown || badgeStep > 0) {
            if (badgesShown) {
                if (badgeStep < 7) {
                    badgeStep++;
                }
            } else {
                badgeStep--;
            }
        }

        // The info panel slides between 128 and 96 by infoPanelStep per tick. It is shown only while a
        // city is under the cursor and hides once it is back at 128.
        if (infoPanelShown) {
            if (targetCity >= 0 && infoPanelX > 96) {
                infoPanelX -= infoPanelStep;
                if (infoPanelX < 96) {
                    infoPanelX = 96;
                }
            } else if (targetCity == -1 && infoPanelX < 128) {
                infoPanelX += infoPanelStep;
                if (infoPanelX >= 128) {
                    infoPanelShown = false;
                }
            }
        }

        easeView();
        switch (lastKey) {
            case -1:
                // The cursor moves a whole 16 px tile. The camera target moves only when the
                // cursor comes within 54 px of the view edge and the new target stays on the map.
                if (cursorY > 32) {
                    cursorY -= 16;
                    if (cameraTargetY > cursorY - 54
                            && cursorY - 54 >= 0) {
                        cameraTargetY = cursorY - 54;
                    }
                }
                break;
            case -2:
                if (cursorY < mapHeight - 16 - 16) {
                    cursorY += 16;
                    // 111 is the view height. For example, with cursorY 100 moving to 116 and
                    // cameraTargetY 0: the target becomes 116+54-111 = 59, as long as 170 is still
                    // inside mapHeight.
                    if (cameraTargetY < cursorY + 54 - 111
                            && cursorY + 54 < mapHeight) {
                        cameraTargetY = cursorY + 54 - 111;
                    }
                }
                break;
            case -3:
                if (cursorX > 32) {
                    cursorX -= 16;
                    if (cameraTargetX > cursorX - 54
                            && cursorX - 54 >= 0) {
                        cameraTargetX = cursorX - 54;
                    }
                }
                break;
            case -4:
                if (cursorX < mapWidth - 16 - 16) {
                    cursorX += 16;

                    if (cameraTargetX < cursorX + 54 - 128
                            && cursorX + 54 < mapWidth) {
                        cameraTargetX = cursorX + 54 - 128;
                    }
                }
                break;
        }

        // While a target is picked, key -7 cancels back to the attacking city. A select key on a
        // reachable city opens state 39 or 40, depending on the command in subIndex.
        if (pickingTarget) {
            switch (pendingKey) {
            case -7:
                popState();
                restoreView();
                // Candidates are rebuilt in mode 1 for the attacker so the command menu sees the
                // same list as when it was opened.
                targetCity = attackerCity;
                collectCandidates(targetCity, 1);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                {
                    if (targetCity >= 0
                            && isReachable(targetCity)) {
                        switch (subIndex) {
                            case 0:
                                pushState((byte) 39);
                                // Command 0 offers up to the attacker's entry 0, capped at 88.
                                attackRange = (short) Math.min(88, cityStats[attackerCity << 2]);
                                attackStep = 0;
                                break;
                            case 1:
                                pushState((byte) 40);
                                // Command 1 offers no more than the room left under the target's
                                // cap, and no more than the attacker's entry 0 minus 1. For
                                // example, cap 50, target 30 and attacker 25 give min(20, 24) =
                                // 20.
                                attackRange = (short) Math
                                        .min(cityData[targetCity][0]
                                                        - cityStats[targetCity << 2],
                                                cityStats[attackerCity << 2]
                                                        - 1);
                                subIndex = 0;
                                break;
                        }
                        // Starts at half the range but never below 1. For example, a range of 20
                        // gives 10, and a range of 0 or 1 gives 1.
                        attackTroops = (short) Math.max(1, attackRange >> 1);
                        // Puts the view back and pushes state 38 on top of the state just pushed.
                        restoreView();
                    }
                }
                break;
            }
        } else {
            switch (pendingKey) {
            // Key -6 opens state 50 with its first entry selected.
            case -6:
                pushState((byte) 50);
                subIndex = 0;
                break;
            case -7:
            case -5:
            case KEY_NUM5:
                {
                    // Only a city whose owner entry equals playerForce opens the command menu.
                    if (targetCity >= 0 && cityStats[(targetCity << 2) + 3] == playerForce) {
                        attackerCity = targetCity;
                        collectCandidates(targetCity, 1);
                        pushState((byte) 36);
                        alreadyActed = generalActed[cityStats[(targetCity << 2) + 2]];
                        // A city whose general has already acted offers only entry 2. A city with no strength, or when
                        // ownedCityCount is 26, starts at entry 1; otherwise it starts at entry 0.
                        defaultAction = alreadyActed ? (byte) 2 : cityStats[targetCity << 2] != 0 && ownedCityCount != 26 ? (byte) 0 : (byte) 1;
                        subIndex = defaultAction;
                    } else {
                        // Otherwise the first city whose entry 2 equals playerForce is selected.
                        for (int j = 0; j < 26; j++) {
                            if (cityStats[(j << 2) + 2] == playerForce) {
                                selectUnit(j);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        // While no key is held, the cursor cycles animIndex through 0..3. Any key resets the idle
        // timer and hides the badges.
        if (lastKey == 0) {
            if (++animIndex >= animFrames.length) {
                animIndex = 0;
            }
        } else {
            cursorIdleTicks = 0;
            animIndex = 0;
            if (badgesShown) {
                badgesShown = false;
            }
        }
    }

    /**
     * Only the camera target is restored, so easeView slides the view back while the cursor jumps
     * back at once.
     */
    private void restoreView() {
        cameraTargetX = savedCameraX;
        cameraTargetY = savedCameraY;
        cursorX = pickedX;
        cursorY = pickedY;
        pushState((byte) 38);
        badgeStep = 0;
    }

    /**
     * Moves the view 16 px per call toward cameraTargetX/cameraTargetY and clamps it so it never overshoots.
     */
    private void easeView() {
        // For example, cameraX 10 with target 40 becomes 26 and then 40; the clamp stops it from
        // passing 40.
        if (cameraX < cameraTargetX) {
            cameraX += 16;
            if (cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
        } else {
            if (cameraX > cameraTargetX) {
                cameraX -= 16;
                if (cameraX < cameraTargetX) {
                    cameraX = cameraTargetX;
                }
            }
        }

        if (cameraY < cameraTargetY) {
            cameraY += 16;
            if (cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
        } else {
            if (cameraY > cameraTargetY) {
                cameraY -= 16;
                if (cameraY < cameraTargetY) {
                    cameraY = cameraTargetY;
                }
            }
        }
    }

    /**
     * Like easeView, but it pops the state once the camera has arrived. The pop happens on the
     * first call that finds both axes already on target, which is one call after the last move.
     */
    private void easeViewAndFinish() {
        boolean xOnTarget = false;
        if (cameraX < cameraTargetX) {
            cameraX += 16;
            if (cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
        } else {
            if (cameraX > cameraTargetX) {
                cameraX -= 16;
                if (cameraX < cameraTargetX) {
                    cameraX = cameraTargetX;
                }
            } else {
                xOnTarget = true;
            }
        }

        if (cameraY < cameraTargetY) {
            cameraY += 16;
            if (cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
        } else {
            if (cameraY > cameraTargetY) {
                cameraY -= 16;
                if (cameraY < cameraTargetY) {
                    cameraY = cameraTargetY;
                }
            } else {
                // xOnTarget is true only when X was already equal at the start of this call. A
                // call that still moves either axis never pops.
                if (xOnTarget) {
                    popState();
                }
            }
        }
    }

    /**
     * A linear search of the first candidateCount candidates. With a count of 0 it always returns
     * false.
     */
    private boolean isReachable(int slot) {
        for (int i = 0; i < candidateCount; i++) {
            if (slot == candidates[i])
            	{
            	return true;
            }
        }
        return false;
    }

    /**
     * Enters phase 31 with the cursor in the centre of the player's 16x16 city tile and the view
     * centred on it. Only then are the base images loaded.
     */
    private void centerCursorOnUnit() {
        phase = 31;
        cursorX = (short) (cityData[playerForce][4] + 8);
        cursorY = (short) (cityData[playerForce][5] + 8);
        // 64 and 55 are about half the 128x111 view. The clamps below keep the view on the map.
        cameraX = cursorX - 64;
        cameraY = cursorY - 55;
        if (cameraX < 0) {
            cameraX = 0;
        } else {
            if (cameraX + 128 > mapWidth) {
                cameraX = mapWidth - 128;
            }
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else {
            if (cameraY + 111 > mapHeight) {
                cameraY = mapHeight - 111;
            }
        }
        // Setting the targets equal to the camera stops easeView from sliding after the jump.
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;
        badgesShown = false;
        badgeStep = 0;
        infoPanelShown = false;
        loadBaseImages();
    }

    /**
     * Draws the map, each visible city's side indicator and optional badge, the cursor, a
     * reachable or unreachable overlay, and the info panel. hideMarkers suppresses the badges and
     * the panel.
     */
    private void drawMap(boolean hideMarkers, boolean showCursor) {
        drawMapBackground();
        for (int i = 0; i < 26; i++) {
            if (isInsideRect(cityData[i][4],
                    cityData[i][5], cameraX, cameraY, 128, 111)) {
                // The indicator floats 11 px above the tile. For the player's cities whose general
                // has not acted, it also bobs up 0–3 px with frameCounter.
                drawIndicator(cityData[i][4] - cameraX,
                        cityData[i][5] - cameraY
                                - 11
                                - (cityStats[(i << 2) + 3] == playerForce
                                        && !generalActed[cityStats[(i << 2) + 2]] ? (int) (frameCounter & 3L)
                                        : 0),
                        cityStats[(i << 2) + 3]);
                if (!hideMarkers && badgeStep > 0) {
                    drawUnitBadge(cityData[i][4] - cameraX,
                            cityData[i][5] - cameraY, i);
                }
            }
        }

        drawCursorSprite(1, cursorX - cameraX, cursorY - cameraY,
                animIndex);
        boolean reachable = isReachable(targetCity);
        // With showCursor, over a city, the overlay appears for command 0 on any city and for
        // other commands only on unreachable cities. Otherwise sprite 0 is drawn.
        if (showCursor && targetCity >= 0 && (subIndex == 0 || !reachable)) {
            if (reachable) {
                graphics.drawImage(sprites[3][5],
                        cursorX - cameraX - (8 + 1),
                        cursorY - cameraY - (11 - 1), 0);
            } else {
                graphics.drawImage(sprites[3][6],
                        cursorX - cameraX - (5 + 3),
                        cursorY - cameraY - (14 - 6), 0);
            }
        } else {
            drawCursorSprite(0, cursorX - cameraX,
                    cursorY - cameraY, animIndex);
        }
        if (infoPanelShown && !hideMarkers) {
            // During the AI's turn the panel follows attackerCity. Otherwise it follows the
            // hovered city, or else the last hovered one.
            drawUnitInfo(aiTurn ? attackerCity : targetCity >= 0 ? targetCity : lastHoveredCity, cursorY - cameraY);
        }
    }
    
    /**
     * The portrait sits above and right of the tile. The badge image shows the cap from cityData
     * and the current entry 0.
     */
    private void drawUnitBadge(int x, int y, int index) {
        drawCursorTile(cityStats[(index << 2) + 2], x + 16, y - 14);
        graphics.drawImage(sprites[3][4], x + 5,
                y + 5, 0);
        drawDigits(cityData[index][0], x + 5 + 12, y + 5 + 9,
                0);
        drawDigitsAligned(cityStats[index << 2], x + 5 + 13,
                y + 5 + 2, 0, 1);
    }

    /**
     * Cuts one frame from a horizontal sprite strip. The clip is the frame size at the anchored
     * position, and the image shifts left by frame widths. For example, sprite 1 is 22x22 with
     * anchor (11,11), so frame 2 draws the strip at x-55.
     */
    private void drawCursorSprite(int spriteIndex, int x, int y, int frame) {
        graphics.setClip(x - spriteOffsetTable[spriteIndex << 1],
                y - spriteOffsetTable[(spriteIndex << 1) + 1],
                spriteSizeTable[spriteIndex << 1],
                spriteSizeTable[(spriteIndex << 1) + 1]);
        graphics.drawImage(
                sprites[3][spriteImageTable[spriteIndex]]
                        , x - spriteOffsetTable[spriteIndex << 1] -
                        frame * spriteSizeTable[spriteIndex << 1],
                y - spriteOffsetTable[(spriteIndex << 1) + 1],
                0);
        // Resets the clip to the full 128x128 screen for later drawing.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * The indicator strip has one 14x11 frame per side, chosen by shifting the strip left by
     * side*14.
     */
    private void drawIndicator(int x, int y, int side) {
        graphics.setClip(x, y, 14, 11);
        graphics.drawImage(sprites[3][1],
                x - side * 14, y, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * The three-entry command menu. pendingKey -1/-2 moves between defaultAction and 2, and a
     * select key opens target picking for entries 0 and 1 or ends the turn for entry 2.
     */
    private void handleCommand() {
        switch (pendingKey) {
            // For example, with defaultAction 0, subIndex 2 and entry 1 unavailable: -1 goes to 1
            // and is skipped to 0. From 0 it wraps to 2.
            case -1:
                subIndex--;
                if (subIndex < defaultAction)
                	subIndex = 2;

                // skip the second entry when it is not available
                if (candidateCount == 0 || cityStats[targetCity << 2] <= 1)
                	{
                    // With defaultAction 1, skipping entry 1 drops below the minimum, so the
                    // selection wraps to 2 and the method returns.
                    if (subIndex == 1) {
                        subIndex--;
                        if (subIndex < defaultAction)
                        	{
                            subIndex = 2;
                            return;
                        }
                    }
                }

                break;

            case -2:
                subIndex++;
                if (subIndex > 2)
                	{
                    subIndex = defaultAction;
                }

                if (candidateCount == 0 || cityStats[targetCity << 2] <= 1)
                	{
                    if (subIndex == 1) {
                        subIndex++;
                        if (subIndex > 2) {
                            subIndex = defaultAction;
                            return;
                        }
                    }
                }
                break;
        }

        // Key -7 closes the menu without changing anything.
        switch (pendingKey) {
            case -7:
                popState();
                break;

            case KEY_NUM5: //fall through
            case -5:
            case -6:
                switch (subIndex) {
                    // Entries 0 and 1 save the view and cursor for restoreView, then collect
                    // candidates in mode 0 or mode 1 before picking.
                    case 0:
                        savedCameraX = cameraX;
                        savedCameraY = cameraY;
                        pickedX = cursorX;
                        pickedY = cursorY;
                        attackerCity = targetCity;
                        collectCandidates(targetCity, 0);
                        pushState((byte) 37);
                        return;
                    case 1:
                        savedCameraX = cameraX;
                        savedCameraY = cameraY;
                        pickedX = cursorX;
                        pickedY = cursorY;
                        attackerCity = targetCity;
                        collectCandidates(targetCity, 1);
                        pushState((byte) 37);
                        buttonIndex = 0;
                        return;

                    // Entry 2 starts state 49 with scanCity at 0 and applies the end-of-turn
                    // growth below.
                    case 2:
                        pushState((byte) 49);
                        scanCity = 0;
                        // Ends the turn: every city not owned by playerForce regains a quarter of its
                        // cap, with no overshoot (cap 40 gives +10), and slot 1 grows by 5.
                        for (int i = 0; i < 26; i++) {
                            if (cityStats[(i << 2) + 3] != playerForce) {
                                // Also clears the acted flag at index i, but only for entries not
                                // owned by the player.
                                generalActed[i] = false;
                                cityStats[i << 2] += cityData[i][0] >> 2;
                                if (cityStats[i << 2] > cityData[i][0]) {
                                    cityStats[i << 2] = cityData[i][0];
                                }
                                cityStats[(i << 2) + 1] += 5;
                            }
                        }
                        break;
                }
                break;
        }
    }

}
