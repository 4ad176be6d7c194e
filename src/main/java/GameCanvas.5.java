import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    // ------------------------------------------------------------------
    // Constants, asset tables and gameplay data.
    // ------------------------------------------------------------------

    private Graphics graphics;
    private byte phase = 0;            // Current top-level phase.
    private byte stage = 0;
    private byte[] hand = new byte[34];
    private boolean pairTaken = false;
    private byte currentPlayer;

    // Cached font metrics for all text drawn on the canvas.
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final byte fontHeight = (byte) font.getHeight();   // Line height.
    private final byte charWidth  = (byte) font.charWidth('口'); // Full-width CJK glyph.

    // Frame counter: drives the arrow animation.
    public long frameCounter = 0L;

    private byte dealerSeat;
    private byte subIndex = 0;        // Selected row / step of the current dialog.
    private byte claimTile;
    private byte discardSlot;
    private byte multiplier;

    private Image[][] sprites = new Image[7][];

    private int cameraX;
    private int cameraY;

    private short animCounter = 0;
    private byte playerForce;

    // Four shorts per cell: [0] troop count, [2] commander, [3] owner.
    private short[] cityStats = new short[104];
    // Cursor position in map coordinates.
    private short cursorX;
    private short cursorY;
    private byte targetCity = -1;

    // Arrow animation frame sequence.
    private final byte[] animFrames = { 0, 1, 2, 1 };

    private byte badgeStep;
    private byte lastHoveredCity;

    private byte infoPanelStep = 16;
    private byte cursorIdleTicks;
    private byte animIndex;

    private byte attackerCity;

    // First action row shown in the action menu.
    private byte defaultAction;

    private final int iconWidth  = charWidth * 3;   // Width of each action tile.
    private final int iconHeight = fontHeight + 6;  // Height of each action tile.

    // Targets for the current selection (enemy adjacent cells, own cells etc.).
    private int candidateCount;
    private byte[] candidates = new byte[7];

    private short sourceOwner;
    private short attackTroops;
    private short attackRange;

    private byte attackStep;
    private short playerPanelX;

    // Vertical position of the player panels.
    private final int playerPanelY = ((46) - fontHeight - 4) - 16 >> 1;

    // Toggled by the direction keys; picks which commander is drawn on the left.
    private byte buttonIndex;

    // Corner sprite size for each frame style.
    private final byte[] borderInsets = { 5, 13, 8, 15, 8, 14 };

    // Stroke colours of frame styles 3 and 4, outermost first; the last
    // entry fills the inside.
    private final int[] frameColors = {
        0xAD5A40, 0xF7B830, 0x286050, 0x49C448, 0x359A56, 0x288050
    };

    // Stroke colours of frame style 5, outermost first.
    private final int[] altColors = {
        0xF7B830, 0x286050, 0x49C448, 0x359A56
    };

    // Line spacing for wrapped text.
    private final int lineHeight = fontHeight + 1;

    // Wrapped-text layout state: line count, visible lines and laid-out length.
    public int lineCount = 0;
    public int linesPerPage;
    public int lastTextLength;

    // First ten characters of the last laid-out text, used to detect a change,
    // and the character offset at which each wrapped line starts.
    private String lastText = "";
    private int[] lineStarts = new int[100];

    // Glyph offsets inside a chip for the two chip frames.
    private final byte[] markOffset    = new byte[] { 1, 4 };
    private final byte[] altMarkOffset = new byte[] { 1, 2 };

    // Four-slot participant data filled by beginBattle.
    private int[] playerTeams  = new int[4];
    private short[] troops = new short[4];
    private int[] playerGenerals  = new int[4];

    // Key codes consumed by the input handlers.
    public int lastKey = 0;
    public int pendingKey = 0;


    // ------------------------------------------------------------------
    // Action menu drawn beside the map cursor.
    // ------------------------------------------------------------------
    private void drawCommandMenu() {
        drawMap(true, false);

        // Position near the selection but keep the whole popup on screen.
        int boxX = cursorX - cameraX;
        int boxY = cursorY - cameraY;
        // A popup starting right of x 64 is moved left by one tile, and one starting below y 55 is
        // moved up by its full height; it is then clamped to rows 0..111.
        if (boxX > 64) {
            boxX -= iconWidth;
        }
        if (boxY > 55) {
            boxY -= iconHeight * (3 - defaultAction);
        }
        if (boxY < 0) {
            boxY = 0;
        } else if (boxY + iconHeight * (3 - defaultAction) > 111) {
            boxY = 111 - iconHeight * (3 - defaultAction);
        }

        // Grey out the middle action when there are no targets or too few troops.
        for (int i = defaultAction, row = 0; i < 3; i++, row++) {
            drawFrame(boxX, boxY + iconHeight * row, iconWidth, iconHeight, 1);
            graphics.setColor(0x7E4936);
            // The middle action is greyed when there are no targets or the cell holds one troop or
            // fewer.
            if ((candidateCount == 0 || cityStats[targetCity << 2] <= 1) && i == 1) {
                graphics.setColor(0xCCCCCC);
            }
            drawCenteredText(menuLabels[144 + i], boxX + (iconWidth >> 1), boxY + iconHeight * row + (iconHeight >> 1), 12);
        }
        // Selected item with directional arrows on both sides.
        drawArrowPair(boxX, boxY + iconHeight * (subIndex - defaultAction), iconWidth, iconHeight, true);
    }

    // ------------------------------------------------------------------
    // Flanks a selected box with two animated arrows pointing at it.
    // ------------------------------------------------------------------
    private void drawArrowPair(int boxX, int boxY, int w, int h, boolean inward) {
        // Centres the 10-pixel arrows on the box; the left one is 15 pixels wide and ends at the
        // box edge.
        int arrowY = boxY + (h - 10 >> 1);
        drawArrow(boxX - 15, arrowY, inward);
        drawArrow(boxX + w, arrowY, !inward);
    }

    // ------------------------------------------------------------------
    // Collect targets of the given cell: mode 0 enemy neighbours,
    // mode 1 own neighbours, mode 2 all neighbours except the current city.
    // ------------------------------------------------------------------
    private void collectCandidates(int city, int mode) {
        candidateCount = 0;
        // sourceOwner briefly holds the owner of city, and modes 0 and 1 compare each neighbour's owner
        // with it. candidates has 7 slots, so a cell may have at most 7 neighbours.
        sourceOwner = cityStats[(city << 2) + 3];
        for (int i = 0; i < adjacencyLists[city].length; i++) {
            byte neighbor = adjacencyLists[city][i];
            if (mode == 0) {
                if (cityStats[(neighbor << 2) + 3] != sourceOwner) {
                    candidates[candidateCount++] = neighbor;
                }
            } else if (mode == 1) {
                if (cityStats[(neighbor << 2) + 3] == sourceOwner) {
                    candidates[candidateCount++] = neighbor;
                }
            } else if (neighbor != attackerCity) {
                candidates[candidateCount++] = neighbor;
            }
        }
    }

    // ------------------------------------------------------------------
    // Adjusts the amount with the direction keys and confirms with the
    // select keys.
    // ------------------------------------------------------------------
    private void handleTransferSetup() {
        if (subIndex == 1) {
            // Adjustment reads lastKey while the one-shot actions below read pendingKey.
            switch (lastKey) {
              case -4:
                if (attackTroops < attackRange) {
                    attackTroops++;
                }
                break;
              case -3:
                // Here the amount may reach 0; confirming 0 with buttonIndex 0 pushes state 24,
                // anything else state 27.
                if (attackTroops > 0) {
                    attackTroops--;
                }
                break;
            }
            switch (pendingKey) {
              case -7:
                attackTroops = attackRange;
                break;
              case -6:
              case -5:
              case KEY_NUM5:
                if (attackTroops == 0 && buttonIndex == 0) {
                    pushState((byte) 24);
                } else {
                    pushState((byte) 27);
                }
                break;
            }
            return;
        }
        switch (pendingKey) {
          case -7:
          case -4:
          case -3:
            if (subIndex == 0) {
                // On the first row the direction keys and -7 only swap the two sides; a confirm
                // key moves on to the amount row.
                buttonIndex = (byte) (buttonIndex == 0 ? 1 : 0);
            }
            break;
          case -6:
          case -5:
          case KEY_NUM5:
            subIndex++;
            break;
        }
    }

    // ------------------------------------------------------------------
    // Troop transfer: choose the amount, animate, then resolve the attack.
    // ------------------------------------------------------------------
    private void handleAttackSetup() {
        switch (attackStep) {
          case 0:
            switch (lastKey) {
              case -4:
                if (attackTroops < attackRange) {
                    attackTroops++;
                }
                break;
              case -3:
                // The amount cannot drop below 1 here, so confirming always moves troops; -7 jumps
                // to the maximum attackRange.
                if (attackTroops > 1) {
                    attackTroops--;
                }
                break;
            }
            switch (pendingKey) {
              case -7:
                attackTroops = attackRange;
                break;
              case -6:
              case -5:
              case KEY_NUM5:
                // Troops leave attackerCity at confirmation, before the animation runs.
                cityStats[attackerCity << 2] -= attackTroops;
                attackStep = 1;
                playerPanelX = 32;
                break;
            } break;

          case 1:
            // The panel slides from x 32 toward 25 in steps of 15, clamped at 25: 32 reaches 25 on
            // the first frame and the next frame pushes state 27.
            if (playerPanelX > 25) {
                playerPanelX -= 15;
                if (playerPanelX < 25) {
                    playerPanelX = 25;
                    return;
                }
                break;
            }
            pushState((byte) 27);
            break;

          case 2:
            // Waits ten frames while the two panels move apart from 26 and 102 in doubling steps,
            // leaving the 128-pixel screen well before the count ends.
            if (animCounter < 10) {
                animCounter++;
                return;
            }
            popStateUntil(31);
            // The round only starts when the amount does not exceed the troops on targetCity;
            // otherwise state 46 is pushed.
            if (attackTroops > cityStats[targetCity << 2]) {
                pushState((byte) 46);
            } else {
                beginBattle(false);
            }
            // Recentres the cursor 8 pixels past targetCity's stored map position.
            cursorX = (short) (cityData[targetCity][4] + 8);
            cursorY = (short) (cityData[targetCity][5] + 8);
        }
    }

    private void drawAttackSetup() {
        drawScene();
        switch (attackStep) {
          case 0:
            drawCityPanel(attackerCity, 32, playerPanelY);
            drawGauge(96, 91, attackRange, attackTroops);
            drawHud(0, 7);
            break;

          case 1:
            drawCityPanel(attackerCity, playerPanelX, playerPanelY);
            drawHud(-1, -1);
            break;

          case 2:
            drawCityPanel(attackerCity, 25 + (1 << animCounter), playerPanelY);
            drawCityPanel(targetCity, 103 - (1 << animCounter), playerPanelY);
            drawHud(-1, -1);
        }
    }

    private void drawCityPanel(int city, int x, int y) {
        drawUnitStats(cityStats[(city << 2) + 2], x, y, 4);
        y += 65;
        // Keeps the plate (fontHeight + 4), a 1-pixel gap and the 16-pixel count row above y 111.
        if (y + fontHeight + 5 + 16 > 111) {
            y = 111 - fontHeight - 5 - 16;
        }
        drawAligned(x, y, charWidth * 3, fontHeight + 4, 1, 4);
        graphics.setColor(0x7C7C7C);
        drawCenteredText(menuLabels[88 + city], x, y + 2, 4);
        int rowY = y + (fontHeight + 5);
        drawLabelBox(x - 22, rowY, 4);
        drawFrame(x - 5, rowY, 26, 16, 6);
        // The mover's panel shows the chosen amount; the other panel shows the troops on
        // targetCity.
        drawDigitsAligned(city == attackerCity ? attackTroops : cityStats[targetCity << 2], x - 2, rowY + 8, 1, 8);
    }

    // ------------------------------------------------------------------
    // Sets up the participants of the battle round and switches to it.
    // ------------------------------------------------------------------
    private void beginBattle(boolean defending) {
        byte playerCity;
        byte opponentCity;
        // defending swaps which cell fills slot 0 and which fills slot 2; either way the attackerCity
        // side fights with the chosen amount attackTroops and the other side with its full cell count.
        if (defending) {
            playerCity = targetCity;
            opponentCity = attackerCity;
        } else {
            playerCity = attackerCity;
            opponentCity = targetCity;
        }
        dealerSeat = 3;
        playerGenerals[0] = cityStats[(playerCity << 2) + 2];
        troops[0] = defending ? cityStats[playerCity << 2] : attackTroops;
        // Slot 0's owner is playerForce, not the owner stored in playerCity's cell.
        playerTeams[0] = playerForce;
        troops[2] = defending ? attackTroops : cityStats[opponentCity << 2];
        playerGenerals[2] = cityStats[(opponentCity << 2) + 2];
        playerTeams[2] = cityStats[(opponentCity << 2) + 3];
        // Mode 2 skips attackerCity, so this lists the cells next to targetCity other than the
        // mover. At least one such neighbour is required, since candidates[0] is read without
        // checking candidateCount and collectCandidates never clears the array.
        collectCandidates(targetCity, 2);
        playerGenerals[1] = cityStats[(candidates[0] << 2) + 2];
        // Each neighbour lends half its troops, at least 1 and at most 88, and loses them from its
        // cell: 50 troops lends 25; 1 troop lends 1 and leaves 0.
        troops[1] = (short) Math.min(88, Math.max(1, cityStats[candidates[0] << 2] >> 1));
        cityStats[candidates[0] << 2] -= troops[1];
        playerTeams[1] = cityStats[(candidates[0] << 2) + 3];
        if (candidateCount >= 2) {
            playerGenerals[3] = cityStats[(candidates[1] << 2) + 2];
            troops[3] = (short) Math.min(88, Math.max(1, cityStats[candidates[1] << 2] >> 1));
            cityStats[candidates[1] << 2] -= troops[3];
            playerTeams[3] = cityStats[(candidates[1] << 2) + 3];
        } else {
            // With fewer than two neighbours the fourth slot gets fixed values instead of a
            // cell's.
            playerGenerals[3] = 26;
            troops[3] = 340;
            playerTeams[3] = 0x1A;
        }
        releaseImage(3, -1);
        releaseImage(5, -1);
        // sprites[5] is loaded again before the round starts because drawChip draws from it.
        loadImages(5, -1);
        multiplier = 1;
        startRound();
        phase = 3;
    }

    // ------------------------------------------------------------------
    // Rates an attack troops the troop difference (clamped city +-30) and the
    // two commanders' stats.
    // ------------------------------------------------------------------
    private int attackOdds(int general, int troops, int city) {
        int diff = 0;
        // Shift binds looser than minus, so this is (troops - troops on city) halved: troops 40 against
        // 10 troops gives 15. Clamping to -30..30 keeps room for the stat terms to swing the
        // score.
        if ((diff = troops - cityStats[city << 2] >> 1) > 0) {
            diff = Math.min(diff, 30);
        } else if (diff < 0) {
            diff = Math.max(diff, -30);
        }
        // Both stat differences compare general with the commander on targetCity, whatever
        // cell city is; an even matchup scores 50.
        return 50 + diff + (commanderData[general][1] - commanderData[cityStats[(targetCity << 2) + 2]][1]) + (commanderData[general][0] - commanderData[cityStats[(targetCity << 2) + 2]][0]);
    }

    // ------------------------------------------------------------------
    // Input handling for the troop-transfer dialog.
    // ------------------------------------------------------------------
    private void handleGarrisonSetup() {
        if (subIndex == 1) {
            // Unlike the stake dialog, every key in this row is read from lastKey, including
            // confirm, which pushes state 44.
            switch (lastKey) {
              case -7:
                attackTroops = attackRange;
                return;
              case -6:
              case -5:
              case KEY_NUM5:
                pushState((byte) 44);
                break;
              case -4:
                if (attackTroops < attackRange) {
                    attackTroops++;
                    return;
                }
                break;
              case -3:
                if (attackTroops > 0) {
                    attackTroops--;
                    return;
                }
                break;
            }
            return;
        }
        switch (pendingKey) {
          case -7:
          case -4:
          case -3:
            if (subIndex == 0) {
                buttonIndex = (byte) (buttonIndex == 0 ? 1 : 0);
            }
            break;
          case -6:
          case -5:
          case KEY_NUM5:
            subIndex++;
            break;
        }
    }

    // ------------------------------------------------------------------
    // Transfer dialog: both commanders with name plates and the troop
    // counts on each side.
    // ------------------------------------------------------------------
    private void drawTransferDialog(boolean clear) {
        drawScene();
        drawAligned(64, 3, 118, fontHeight + 6, 1, 4);
        graphics.setColor(0x7E4936);
        drawCenteredText(menuLabels[170], 64, 7, 4);
        // buttonIndex swaps which commander is drawn on the left and which on the right; the name
        // plates stay fixed.
        short initiatorCommander = cityStats[((buttonIndex == 0 ? attackerCity : targetCity) << 2) + 2];
        short targetCommander = cityStats[((buttonIndex == 1 ? attackerCity : targetCity) << 2) + 2];
        drawUnitStats(initiatorCommander, 4, 74, 2);
        drawUnitStats(targetCommander, 124, 74, 3);
        int plateY = 74;
        if (plateY + fontHeight + 4 + 16 > 111) {
            plateY = 111 - fontHeight - 5 - 16;
        }
        drawAligned(22, plateY, charWidth << 2, fontHeight + 4, 2, 4);
        drawAligned(106, plateY, charWidth << 2, fontHeight + 4, 2, 4);
        graphics.setColor(0xFFFFFF);
        drawCenteredText(menuLabels[88 + attackerCity], 22, plateY + 2, 4);
        drawCenteredText(menuLabels[88 + targetCity], 106, plateY + 2, 4);
        if (subIndex == 0) {
            drawArrow(45, 43, false);
            drawArrow(68, 43, true);
        }
        drawAligned(64, 64, charWidth + 4, 40, 0, 6);
        graphics.setColor(0x000000);
        drawCenteredText(menuLabels[175], 64, 44, 12);
        int transferY = plateY + (fontHeight + 6);

        // Transfer row: troop counts on both sides and the amount slider.
        if (subIndex == 1) {
            drawArrow(24, transferY + 3, false);
            drawArrow(89, transferY + 3, true);
        }
        drawLabelBox(-1, transferY, 4);
        drawFrame(15, transferY, 27, 16, 6);
        // When clear, the left shows attackerCity's troops minus the amount and the right the
        // target's troops plus it: 20 and 8 with amount 5 show 15 and 13.
        drawDigitsAligned(clear ? cityStats[attackerCity << 2] - attackTroops : attackRange - attackTroops + cityStats[attackerCity << 2], 18, transferY + 8, 1, 8);
        drawLabelBox(84, transferY, 4);
        drawFrame(100, transferY, 27, 16, 6);
        drawDigitsAligned(attackTroops + (clear ? cityStats[targetCity << 2] : 0), 103, transferY + 8, 1, 8);

        drawGauge(64, transferY, attackRange, attackTroops);
        if (subIndex == 0) {
            drawHud(0, -1);
        } else {
            drawHud(0, 7);
        }
    }

    private void drawGauge(int x, int rowY, int max, int value) {
        // Slider bar with a marker at value / max of its length.
        drawAlignedImage(sprites[0][4], x, rowY, 4);
        // The marker moves 34 pixels from empty to full: 5 of 10 gives 17. A zero range keeps it
        // at the start instead of dividing by zero.
        int tick = (max > 0) ? (value * 34) / max : 0;
        drawImageAt(sprites[0][5], x - 17 - 3 + tick, rowY - 3, 0);
    }

    private void drawArrow(int x, int rowY, boolean right) {
        // frameCounter & 3 walks 0, 1, 2, 1 so the arrow swings back and forth. The 15x10 clip
        // shows one 15-pixel cell of the arrow strip; the right arrow uses cell 2 - frame, so the
        // two arrows step in opposite directions.
        byte frame = animFrames[(int) frameCounter & 3];
        graphics.setClip(x, rowY, 15, 10);
        if (right) {
            drawImageAt(sprites[0][6], (x - (2 - frame) * 15), rowY, 1);
        } else {
            graphics.drawImage(sprites[0][6], (x - frame * 15), rowY, 0);
        }
        // Every helper that clips restores the full 128x128 clip, since later drawing assumes it.
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawFrame(int x, int y, int w, int h, int style) {
        switch (style) {
          case 0:
            graphics.setColor(0xE05828);
            graphics.drawRect(x, y, w - 1, h - 1);
            graphics.setColor(0xFFC300);
            graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
            drawCorners(x, y, w, h, 0);
            if (style == 3) {
                drawCorners(x + 3, y + 3, w - 6, h - 6, 3);
                break;
            } break;
          case 1:
            graphics.setColor(0xE05828);
            graphics.drawRect(x, y, w - 1, h - 1);
            graphics.setColor(0xF7B830);
            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
            graphics.setColor(0xC4E422);
            graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
            graphics.setColor(0xF8F8A0);
            graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
            drawCorners(x, y, w, h, 1);
            break;

          case 2:
            graphics.setColor(0x30B008);
            graphics.fillRect(x + 2, y + 1, w - 4, h - 2);
            graphics.setColor(0x60C840);
            graphics.drawLine(x + 2, y, x + w - 3, y);
            graphics.drawLine(x + 2, y + 2, x + w - 3, y + 2);
            graphics.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
            graphics.drawLine(x + 2, y + h - 3, x + w - 3, y + h - 3);
            graphics.setColor(0xFFF200);
            graphics.drawLine(x + 1, y + 3, x + 1, y + h - 6);
            graphics.drawLine(x + 3, y + 3, x + 3, y + h - 6);
            graphics.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 6);
            graphics.drawLine(x + w - 4, y + 3, x + w - 4, y + h - 6);
            graphics.setColor(0xC4E422);
            graphics.drawLine(x + 5, y + 3, x + 5, y + h - 6);
            graphics.drawLine(x + w - 6, y + 3, x + w - 6, y + h - 6);
            drawCorners(x, y, w, h, 2);
            break;

          case 3:
          case 4:
            for (int i = 0; i < 5; i++) {
                graphics.setColor(frameColors[i]);
                // Each ring sits one pixel inside the previous one and is two pixels smaller; the
                // fill starts inside the fifth ring.
                graphics.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
            }
            graphics.setColor(frameColors[5]);
            graphics.fillRect(x + 5, y + 5, w - 10, h - 10);
            drawCorners(x, y, w, h, style);
            break;

          case 5:
            for (int i = 0; i < 4; i++) {
                graphics.setColor(altColors[i]);
                graphics.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
            }
            drawCorners(x, y, w, h, style);
            break;

          case 6:
            graphics.setColor(0xD46060);
            graphics.drawLine(x, y, x, y + h - 1);
            graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            graphics.setColor(0xB33C3C);
            graphics.drawLine(x + 1, y, x + 1, y + h - 1);
            graphics.drawLine(x + w - 2, y, x + w - 2, y + h - 1);
            graphics.setColor(0xD1AA5C);
            graphics.drawRect(x + 2, y, w - 5, h - 1);
            graphics.setColor(0xF8DEA6);
            graphics.fillRect(x + 3, y + 1, w - 6, h - 2);
            break;
          case 7:
            graphics.setColor(0xE8D890);
            graphics.fillRoundRect(x, y, w, h, 4, 4);
            break;
        }

    }

    private void drawCorners(int x, int y, int w, int h, int style) {
        byte inset = borderInsets[style];
        // Each corner sprite is a square twice the inset wide, and one quarter of it is shown per
        // corner. A box narrower or shorter than two insets cuts the quarter to half the box so
        // corners do not overlap: style 1 (inset 13) on a 20-pixel-wide box shows 10 pixels.
        int cornerWidth = (w >= inset << 1) ? inset : w >> 1;
        int cornerHeight = (h >= inset << 1) ? inset : h >> 1;
        graphics.setClip(x, y, cornerWidth, cornerHeight);
        graphics.drawImage(sprites[0][0 + style], x, y, 0);
        graphics.setClip(x, y + h - cornerHeight, cornerWidth, cornerHeight);
        // Drawn two insets above the bottom edge so the sprite's lower quarter falls inside the
        // clip.
        graphics.drawImage(sprites[0][0 + style], x, y + h - (inset << 1), 0);
        graphics.setClip(x + w - cornerWidth, y, cornerWidth, cornerHeight);
        graphics.drawImage(sprites[0][0 + style], x + w - (inset << 1), y, 0);
        graphics.setClip(x + w - cornerWidth, y + h - cornerHeight, cornerWidth, cornerHeight);
        graphics.drawImage(sprites[0][0 + style], x + w - (inset << 1), y + h - (inset << 1), 0);
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawAligned(int x, int y, int w, int h, int style, int align) {
        // Flag 1 puts the right edge at x and 4 centres horizontally; 2 puts the bottom row at y
        // and 8 centres vertically. Width 118 centred on 64 starts at 5.
        if ((align & 1) != 0) {
            x -= w;
        } else if ((align & 0x4) != 0) {
            x -= w >> 1;
        }
        if ((align & 0x2) != 0) {
            y -= h - 1;
        } else if ((align & 0x8) != 0) {
            y -= h >> 1;
        }
        drawFrame(x, y, w, h, style);
    }

    // Wraps text at maxWidth and draws the visible lines; when record is
    // set the line starts are recomputed while the text is laid out.
    private final void layoutText(char[] chars, int charCount, int skipRows, int x, int y, int maxWidth, int viewHeight, boolean record) {
        int i;
        int lineStart;
        if (record) {
            lastTextLength = charCount;
            i = 0;
            lineStart = 0;
        } else {
            // Without measuring, drawing resumes at the saved start of row skipRows, so lineStarts
            // must come from an earlier measuring pass over the same text.
            i = lineStart = lineStarts[skipRows];
        }
        int lineWidth = 0;
        int maxLines = viewHeight / lineHeight;
        linesPerPage = maxLines;
        int rows = record ? 0 : skipRows;
        if (!record) {
            // Stops at the start of the first row below the page instead of walking the rest of
            // the text: with 10 rows, 4 per page and skipRows 2 it stops at lineStarts[6].
            int endRow = skipRows + Math.min(lineCount, maxLines);
            charCount = Math.min(lineStarts[Math.min(lineCount, endRow)], charCount);
        } else {
            lineStarts[0] = 0;
        }
        while (i < charCount) {
            int drawY = y + lineHeight * (rows - skipRows);
            char c;
            if ((c = chars[i]) == '\n') {
                // Consecutive newlines still count as rows but draw nothing.
                if (rows >= skipRows && rows < skipRows + maxLines && i > lineStart) {
                    graphics.drawChars(chars, lineStart, i - lineStart, x, drawY, 0);
                }
                rows++;
                i++;
                if (record) {
                    // lineStarts has 100 entries, so a measured text may wrap into at most 99
                    // rows.
                    lineStarts[rows] = i;
                }
                lineWidth = 0;
                lineStart = i;
                continue;
            }
            lineWidth += font.charWidth(c);
            // The overflowing character is not consumed; it becomes the first character of the
            // next row.
            if (lineWidth > maxWidth) {
                if (rows >= skipRows && rows < skipRows + maxLines) {
                    graphics.drawChars(chars, lineStart, i - lineStart, x, drawY, 0);
                }
                rows++;
                if (record) {
                    lineStarts[rows] = i;
                }
                lineWidth = 0;
                lineStart = i;
                continue;
            }
            i++;
        }
        if (i > lineStart) {
            if (rows >= skipRows && rows < skipRows + maxLines) {
                graphics.drawChars(chars, lineStart, i - lineStart, x, y + lineHeight * (rows - skipRows), 0);
            }
            rows++;
            if (record) {
                lineStarts[rows] = i;
            }
        }
        if (record) {
            // Only a measuring pass updates the row count.
            lineCount = rows;
        }
    }

    private final void drawWrappedText(String text, int skipRows, int x, int y, int maxWidth, int viewHeight) {
        char[] data = text.toCharArray();
        int len = data.length;
        // A new layout is measured when the length changes or, for texts longer than 10
        // characters, the first 10 characters change; a text with the same length and the same
        // opening reuses the stored line starts.
        boolean newLayout = (lastTextLength != len) || (len > 10 && lastText.compareTo(text.substring(0, 10)) != 0);
        if (len > 10 && newLayout) {
            lastText = text.substring(0, 10);
        }
        layoutText(data, len, skipRows, x, y, maxWidth, viewHeight, newLayout);
    }

    // Draws a single line of text placed by the given alignment flags.
    private void drawCenteredText(String s, int x, int y, int align) {
        int textWidth = font.stringWidth(s);
        x = alignCoordinate(x, y, textWidth, fontHeight, align, true);
        y = alignCoordinate(x, y, textWidth, fontHeight, align, false);
        graphics.drawString(s, x, y, 0);
    }

    // ------------------------------------------------------------------
    // Draws a chip sprite with its glyph; mode and cell pick the strip cells, tile the glyph.
    // ------------------------------------------------------------------
    private void drawChip(int x, int y, int tile, int mode, int cell) {
      try {
        switch (mode) {
          case 0:
            graphics.setClip(x, y, 10, 20);
            // Chip strip cells are 10 pixels wide and cell picks one; glyph cells are 8
            // pixels wide and picked by tile.
            graphics.drawImage(sprites[5][1], x - cell * 10, y, 0);
            if (cell == 0) {
                graphics.setClip(x + markOffset[0], y + markOffset[1], 8, 13);
                graphics.drawImage(sprites[5][0], x + markOffset[0] - tile * 8, y + markOffset[1], 0);
                break;
            }
            if (cell == 1) {
                graphics.setClip(x + altMarkOffset[0], y + altMarkOffset[1], 8, 13);
                graphics.drawImage(sprites[5][0], x + altMarkOffset[0] - tile * 8, y + altMarkOffset[1], 0);
            }
            break;

          case 1:
          case 2:
          case 3:
            if (cell == 0) {
                graphics.setClip(x, y, 10, 20);
                // Modes 1 to 3 with cell 0 show strip cell 3 and no glyph.
                graphics.drawImage(sprites[5][1], x - 30, y, 0);
                break;
            }
            graphics.setClip(x, y, 10, 20);
            graphics.drawImage(sprites[5][1], x - cell * 10, y, 0);
            if (cell == 1) {
                graphics.setClip(x + altMarkOffset[0], y + altMarkOffset[1], 8, 13);
                // These modes use glyph cell 33 - tile.
                drawImageAt(sprites[5][0], x + altMarkOffset[0] - (33 - tile) * 8, y + altMarkOffset[1], 3);
            }
            break;
        }
        graphics.setClip(0, 0, 128, 128);
      } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------
    // Glyph drawn on a white rounded tile.
    // ------------------------------------------------------------------
    private void drawSmallTile(int x, int y, int tile) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(x, y, 8, 14, 2, 2);
        // The 8x13 glyph sits one pixel below the top of the 14-pixel tile.
        graphics.setClip(x, y + 1, 8, 13);
        graphics.drawImage(sprites[5][0], x - tile * 8, y + 1, 0);
        graphics.setClip(0, 0, 128, 128);
    }

}
