import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics graphics;
    private int state = 0;
    private byte facing = 0;
    private byte mode = 0;
    private byte[][] handCounts = new byte[9][34];
    private boolean dirty = false;
    private byte seat;
    /**
     * Face 32, style 0 and size 8 are the MIDP values FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('\u53e3');
    private boolean fastMode = false;
    private int cursorCol;
    private final byte[] windTiles = {27, 30, 29, 28};
    private int actionStep = 0;
    private int pendingCount = 0;
    private int waitTicks = 0;
    private int lastTile;
    private int tileCursor;
    private int attackCount;
    private int wallCount;
    private int cursorTile;
    private int frameTimer = 0;
    private Image titleImage;
    private Image backImage;
    private int turnCount;
    private boolean autoPlay;
    private int nextState;
    private byte direction;
    private Random random;
    private byte drawnTiles;
    /**
     * handCounts rows cover 34 tile kinds, and 34 × 4 = 136, so the wall and discard arrays can
     * hold every tile.
     */
    private byte[] wallTiles = new byte[136];
    private byte[] discardHistory = new byte[136];
    private int mapHeight;
    private int offsetY;
    private int originY;
    private int cameraX;
    private int cameraY;
    private int cameraX2;
    private int cameraY2;
    private int boardWidth;
    private boolean musicEnabled = true;
    private boolean autoAdvance = true;
    private final int columnWidth = fontHeight + 20;
    private final int buttonWidth = charWidth * 5 + 10;
    private final int visibleRows = (320 - columnWidth - fontHeight - 10) / (rowHeight + 4);
    private int scrollOffset;
    /**
     * The shift binds looser than subtraction, so this is (240 - the three panel sizes - 5) / 4.
     */
    private final int columnGap = 240 - panelSizes[0] - panelSizes[1] - panelSizes[2] - 5 >> 2;
    private int animTicks = 0;
    private boolean finished;
    private byte difficulty;
    private boolean[] flags = new boolean[10];
    /**
     * fanValues[0] is the item count, and items start at index 1.
     */
    private byte[] fanValues = new byte[20];
    // four entries per city: [0] is the troop count, [3] the owner
    private short[] unitStats = new short[104];
    private boolean[] cityOwned = new boolean[26];
    private short cursorX;
    private short cursorY;
    private byte lastKey = -1;
    private int pathStep;
    private int pathX;
    private int pathY;
    private byte aiLevel;
    private final int rightMargin = charWidth * 3;
    private int candidateCount;
    private byte[] candidates = new byte[26];
    private int animCounter;
    private int animFrame;
    private int animX;
    private int animY;
    private int targetX;
    private int targetY;
    private byte animStep;
    private short damage;
    private short endTile;
    private byte bonusTurns;
    private boolean autoWin;
    private byte difficultyLevel;
    public int lineCount = 0;
    public int level;
    public int actionCode = 0;
    private boolean discardPending = false;
    private int delay = 0;
    private int discardCount = 0;
    private boolean drawing = false;
    /**
     * A slot holding 26 is empty.
     */
    private int[] battleUnits = new int[4];
    private int[] ammo = new int[4];
    private short[] attackValues = new short[4];
    private int[] bonusValues = new int[4];
    private byte forcedSlot;
    private byte aiTurn;
    private boolean alternateLabel;
    public int horizontalKey = 0;
    public int actionKey = 0;

    /**
     * Runs one tick of the state machine, using pushState and popState to stack overlay screens.
     * The digit key codes 50, 52, 53, 54 and 56 (keys 2, 4, 5, 6 and 8) are accepted alongside -1,
     * -3, -5, -4 and -2.
     */
    private void updateState() {
        switch (state) {
            case 0:
                // Each title image stays for 20 ticks: /l0.png together with /lsp.png, then
                // /l1.png. After that the game starts.
                if (++this.frameTimer >= 20) {
                    if (this.mode >= 1) {
                        titleImage = null;
                        startGame();
                        state = 1;
                        break;
                    }
                    this.mode++;
                    titleImage = null;
                    this.backImage = null;
                }
                if (titleImage == null) {
                    try {
                        titleImage = Image.createImage(new StringBuffer().append("/l").append(this.mode).append(".png")
                                .toString());
                        this.frameTimer = 0;
                        if (this.mode == 0) {
                            this.backImage = Image.createImage("/lsp.png");
                        }
                    } catch (Exception e) {}
                }
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                updateMainScreen();
                break;
            case 3:
                // Only cursorCol 0 to 3 maps onto the draw states 8 to 11.
                state = 8 + cursorCol;
                break;
            case 4:
                switch (actionKey) {
                    case -7:
                        popState();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.actionStep) {
                            case 0:
                                popState();
                                break;
                            case 1:
                                if (alternateLabel) {
                                    // The defender (lastKey) takes the attacker's owner and
                                    // attackValues[0] troops, and attackValues[2] go back to
                                    // aiLevel. The else branch swaps which value goes to which
                                    // city.
                                    unitStats[(lastKey << 2) + 3] = unitStats[(aiLevel << 2) + 3];
                                    cityOwned[battleUnits[2]] = true;
                                    unitStats[lastKey << 2] = attackValues[0];
                                    unitStats[aiLevel << 2] += attackValues[2];
                                    removeLetter(lastKey);
                                } else {
                                    returnCardsToPool();
                                    unitStats[lastKey << 2] = attackValues[2];
                                    unitStats[aiLevel << 2] += attackValues[0];
                                }
                                // A slot value of 26, one past the last city index, marks an empty
                                // support slot; states 52 and 62 set it.
                                if (battleUnits[1] != 26) {
                                    unitStats[candidates[0] << 2] += attackValues[1];
                                }
                                if (battleUnits[3] != 26) {
                                    unitStats[candidates[1] << 2] += attackValues[3];
                                }
                                clearStateStack();
                                state = 31;
                                cameraX2 = pathX;
                                cameraY2 = pathY;
                                cityOwned[battleUnits[0]] = true;
                                nextState = alternateLabel ? 0 : 2;
                                pushState(48);
                                break;
                            case 2:
                                pushState(26);
                                this.actionStep = 0;
                                break;
                            case 3:
                                pushState(7);
                                actionCode = 0;
                                break;
                            case 4:
                                pushState(6);
                                actionCode = 0;
                                break;
                            case 5:
                                // In autoPlay the settlement is skipped and the menu only returns
                                // to the main screen.
                                if (!autoPlay) {
                                    if (alternateLabel) {
                                        unitStats[(lastKey << 2) + 3] = unitStats[(aiLevel << 2) + 3];
                                        cityOwned[battleUnits[2]] = true;
                                        unitStats[lastKey << 2] = attackValues[0];
                                        unitStats[aiLevel << 2] += attackValues[2];
                                    } else {
                                        returnCardsToPool();
                                        unitStats[lastKey << 2] = attackValues[2];
                                        unitStats[aiLevel << 2] += attackValues[0];
                                    }
                                    if (battleUnits[1] != 26) {
                                        unitStats[candidates[0] << 2] += attackValues[1];
                                    }
                                    if (battleUnits[3] != 26) {
                                        unitStats[candidates[1] << 2] += attackValues[3];
                                    }
                                }
                                popState();
                                state = 2;
                                this.actionStep = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // The menu cycles through steps 0 to 5. In autoPlay, step 1 is skipped by
                        // moving one step further in the same direction.
                        if (++this.actionStep > 5) {
                            this.actionStep = 0;
                        }
                        if (autoPlay && this.actionStep == 1) {
                            this.actionStep++;
                        }
                        playMusic(3, 1);
                        break;
                    case -1:
                    case 50:
                        if (--this.actionStep < 0) {
                            this.actionStep = 5;
                        }
                        if (autoPlay && this.actionStep == 1) {
                            this.actionStep--;
                        }
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                updateCommand();
                break;
            case 6:
            case 7:
                switch (actionKey) {
                    case -7:
                        // This sets the step that the menu restored by popState will show.
                        this.actionStep = state == 7 ? 4 : 5;
                        popState();
                        break;
                    case -2:
                    case 56:
                        // actionCode scrolls from 0 up to lineCount - level.
                        if (actionCode < lineCount - level) {
                            actionCode++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (actionCode > 0) {
                            actionCode--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    // flags[1], set by item 1 in state 24, lasts only until the next draw.
                    if (flags[1]) {
                        flags[1] = false;
                    }
                    discardPending = true;
                    // The drawing flag makes popPickTile run only once per draw, even if state 8
                    // is processed again. A negative tile means nothing was drawn, and the tick
                    // ends with no state change.
                    if (!drawing) {
                        lastTile = popPickTile();
                        if (lastTile < 0) {
                            return;
                        }
                        drawing = true;
                    }
                    // The drawn tile is counted only while the 14-tile hand is tested for a win.
                    // It is removed again right after the test, because it is otherwise kept in
                    // lastTile, outside handCounts.
                    handCounts[0][lastTile]++;
                    loadHand(handCounts[0]);
                    boolean canWin = false;
                    this.dirty = false;
                    if (checkWinPattern(handCounts[0]) != 0 || isCompleteHand()) {
                        canWin = true;
                    }
                    handCounts[0][lastTile]--;
                    // A meld is offered in three cases: the hand already holds three of the drawn
                    // tile, row 1 of handCounts (the row passed to meldTileCount) holds three of
                    // it, or some tile is held four times.
                    boolean canMeld = isExactlyThree(handCounts[0], lastTile);
                    if (handCounts[1][lastTile] == 3 || countKongs(handCounts[0]) > 0) {
                        canMeld = true;
                    }
                    if (!canWin && !canMeld) {
                        state = 13;
                        attackCount = countTiles(handCounts[0]);
                        // In state 13, tileCursor runs from 13 - attackCount up to 13, and slot 13
                        // is the drawn tile. With 10 tiles in hand the range is 3 to 13.
                        tileCursor = 13;
                        break;
                    }
                    if (countKongs(handCounts[0]) > 0) {
                        for (int i = 0; i < 34; i++) {
                            if (handCounts[0][i] == 4) {
                                cursorTile = i;
                                break;
                            }
                        }
                    } else {
                        cursorTile = lastTile;
                    }
                    state = 12;
                    setActionFlags(canWin, canMeld, false, false, false, true);
                    // pendingCount starts at 0 when a win is possible and at 1 when only a meld
                    // is.
                    pendingCount = canWin ? 0 : canMeld ? 1 : 4;
                    break;
                }
            case 9:
                drawAction(9);
                break;
            case 10:
                drawAction(10);
                break;
            case 11:
                drawAction(11);
                break;
            case 12:
                drawResult();
                break;
            case 13:
                switch (actionKey) {
                    case -7:
                        pushState(33);
                        animTicks = 0;
                        finished = false;
                        break;
                    case -6:
                        pushState(4);
                        this.actionStep = 0;
                        break;
                    case -5:
                    case 53:
                        if (tileCursor == 13) {
                            beginAttack(8, findTileToDiscard(0, tileCursor));
                            break;
                        }
                        beginAttack(8, findTileToDiscard(0, tileCursor));
                        break;
                    case -4:
                    case 54:
                        // The cursor wraps within the same 13 - attackCount to 13 range set on
                        // entering state 13.
                        if (++tileCursor > 13) {
                            tileCursor = 13 - attackCount;
                        }
                        playMusic(3, 1);
                        break;
                    case -3:
                    case 52:
                        if (--tileCursor < 13 - attackCount) {
                            tileCursor = 13;
                        }
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                checkCallOptions(9);
                break;
            case 15:
                selectTile(9);
                break;
            case 16:
                checkCallOptions(10);
                break;
            case 17:
                selectTile(10);
                break;
            case 18:
                checkCallOptions(11);
                break;
            case 19:
                selectTile(11);
                break;
            case 20:
                fastMode = false;
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        if (!autoPlay) {
                            // turnCount counts only the rounds dealt outside autoPlay.
                            turnCount++;
                        }
                        dealRound();
                        state = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                updateScoring();
                break;
            case 22:
                // delay is not reset here, so once it reaches 10, updateCallDisplay runs on every
                // tick until another path resets it.
                if (++delay >= 10) {
                    updateCallDisplay();
                }
                break;
            case 23:
                switch (actionKey) {
                    case -7:
                        state = 30;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        prepareMove();
                        state = 29;
                        cursorX = cityData[13][3];
                        cursorY = cityData[13][4];
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (actionKey) {
                    case -7:
                        popState();
                        finished = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (fanValues[0] > 0) {
                            playMusic(4, 1);
                            switch (fanValues[pendingCount + 1]) {
                                case 0:
                                case 9:
                                    {
                                        randomByte();
                                        int index = 0;
                                        int offset = 0;
                                        byte swapped;
                                        // Item 0 trades the selected tile for a random wall tile
                                        // and needs a non-zero wallCount for the modulo. Item 9
                                        // trades it for the latest discard and needs discardCount
                                        // above 0. The randomByte() result just above is
                                        // discarded.
                                        if (fanValues[pendingCount + 1] == 0) {
                                            int wallIndex = randomByte() % wallCount;
                                            swapped = wallTiles[wallIndex];
                                            wallTiles[wallIndex] = (byte) findTileToDiscard(0, tileCursor);
                                        } else {
                                            swapped = discardHistory[discardCount - 1];
                                            discardHistory[discardCount - 1] = (byte) findTileToDiscard(0, tileCursor);
                                        }
                                        // The drawn tile in slot 13 lives in lastTile, so only
                                        // lastTile is replaced and handCounts stays unchanged.
                                        if (tileCursor == 13) {
                                            lastTile = swapped;
                                            break;
                                        }
                                        handCounts[0][findTileToDiscard(0, tileCursor)]--;
                                        handCounts[0][swapped]++;
                                        // This moves the cursor to the new tile's sorted slot:
                                        // meld tiles plus all hand tiles of lower index. With 3
                                        // meld tiles and 4 lower tiles, it lands on 7.
                                        int position = meldTileCount(handCounts[1], 0);
                                        for (int tile = 0; tile < swapped; tile++) {
                                            position += handCounts[0][tile];
                                        }
                                        tileCursor = position;
                                        break;
                                    }
                                case 1:
                                    flags[1] = true;
                                    break;
                                case 2:
                                    if (discardCount > 0) {
                                        pushState(45);
                                        break;
                                    }
                                    dealRound();
                                    break;
                                case 3:
                                    flags[3] = true;
                                    break;
                                case 4:
                                    flags[4] = true;
                                    break;
                                case 5:
                                    flags[5] = true;
                                    break;
                                case 6:
                                    flags[6] = true;
                                    state = 27;
                                    this.facing = 2;
                                    break;
                                case 7:
                                    flags[7] = true;
                                    break;
                                case 8:
                                    flags[8] = true;
                                    break;
                                default:
                                    break;
                            }
                            // Neither case pops: item 6 has switched this tick to state 27 in
                            // place, and state 45 was pushed over the list.
                            if (fanValues[pendingCount + 1] != 6 && state != 45) {
                                popState();
                            }
                            // The used item is removed by shifting the rest down. fanValues[0]
                            // holds the item count and items start at index 1, so the count must
                            // stay below 20.
                            for (int i = pendingCount + 1; i < fanValues[0]; i++) {
                                fanValues[i] = fanValues[i + 1];
                            }
                            if (state != 45) {
                                fanValues[0]--;
                            }
                        }
                        break;
                    case -4:
                        if (pendingCount < fanValues[0] - 1) {
                            pendingCount++;
                            // This keeps the selection inside a three-row window; moving to item 5
                            // sets scrollOffset to 3.
                            if (scrollOffset + 2 < pendingCount) {
                                scrollOffset = pendingCount - 2;
                            }
                        }
                        break;
                    case -3:
                        if (pendingCount > 0) {
                            pendingCount--;
                            if (scrollOffset > pendingCount) {
                                scrollOffset = pendingCount;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                updateRanking();
                break;
            case 26:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        if (state == 2) {}
                        // Step 2 is the menu entry that opened these settings, so the menu reopens
                        // on it.
                        this.actionStep = 2;
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (this.actionStep == 0) {
                            // Row 0 toggles music and row 1 toggles auto-advance; left and right
                            // both flip the current row.
                            musicEnabled = !musicEnabled;
                            break;
                        }
                        autoAdvance = !autoAdvance;
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        this.actionStep = this.actionStep == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (horizontalKey) {
                    case -4:
                        this.facing = 1;
                        break;
                    case -3:
                        this.facing = 3;
                        break;
                    case -1:
                        this.facing = 2;
                        break;
                    default:
                        break;
                }
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        flags[6] = true;
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                updateMoveCursor();
                break;
            case 30:
                switch (actionKey) {
                    case -7:
                        state = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.actionStep) {
                            case 0:
                                confirmMove();
                                break;
                            case 1:
                                state = 23;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                        this.actionStep = this.actionStep + 1 & 1;
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                updateBattle(false);
                break;
            case 32:
                updateMarch();
                break;
            case 33:
                updateHelp();
                break;
            case 34:
                updateCityInfo();
                break;
            case 35:
                updateGeneralList();
                break;
            case 36:
                updateTroops();
                break;
            case 37:
                updateBattle(true);
                break;
            case 38:
                updateTransfer();
                break;
            case 39:
                updateAttackSetup();
                break;
            case 40:
                updateMoveSetup();
                break;
            case 41:
                updateMoveAnimation();
                break;
            case 42:
                updateMoveResult();
                break;
            case 43:
            case 44:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popStateUntil(37);
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 46:
                switch (actionKey) {
                    case -7:
                        popState();
                        startCombat(false);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        pushState(47);
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                {
                    int chance;
                    // There are three outcomes. A chance strictly between 40 and 60, together with
                    // a randomByte() below 128, gives a partial exchange (nextState 1). Otherwise
                    // a second roll, scaled by * 100 >> 8, that falls below chance gives a capture
                    // (nextState 0). Anything else is a repulse (nextState 2). For example, a roll
                    // of 200 scales to 78, so a capture needs a chance above 78.
                    if ((chance = evaluateMove(unitStats[(aiLevel << 2) + 2], damage, lastKey)) > 40 && chance < 60 && randomByte() < 128) {
                        nextState = 1;
                        int attackerLoss;
                        // The attacker loses three quarters of the committed troops, rounded down.
                        // The defender loses the same amount but at most half its garrison. With
                        // damage 40 and 50 defenders, attackerLoss is 30, defenderLoss is min(30,
                        // 25) = 25, and 10 troops return to the attacker.
                        int defenderLoss = Math.min(attackerLoss = damage * 3 >> 2, unitStats[lastKey << 2] >> 1);
                        unitStats[lastKey << 2] -= defenderLoss;
                        unitStats[aiLevel << 2] += damage - attackerLoss;
                        cityOwned[unitStats[(aiLevel << 2) + 2]] = true;
                    } else if (randomByte() * 100 >> 8 < chance) {
                        nextState = 0;
                        // Entry [1] of the formation is weighted by 8 and added to the troops.
                        // Formations 5 and 4, with damage 60 against 40 defenders, give 100
                        // against 72 and survivors 60 * 100 / 172 = 34.
                        int attackPower = (unitFormations[unitStats[(aiLevel << 2) + 2]][1] << 3) + damage;
                        int defensePower = (unitFormations[unitStats[(lastKey << 2) + 2]][1] << 3) + unitStats[lastKey << 2];
                        int survivors = attackPower * damage / (attackPower + defensePower);
                        unitStats[lastKey << 2] = 1;
                        if (unitStats[(aiLevel << 2) + 3] == difficulty) {
                            returnCardsToPool();
                            attackValues[0] = (short) survivors;
                            attackValues[2] = 0;
                            drawnTiles++;
                        } else {
                            // The captured city keeps half the survivors, capped by
                            // cityData[lastKey][1]. The rest go back to the attacking city.
                            int garrison = Math.min(survivors >> 1, cityData[lastKey][1]);
                            unitStats[aiLevel << 2] += survivors - garrison;
                            unitStats[lastKey << 2] = (short) garrison;
                            // This reads the defender's old owner, so it must run before the owner
                            // copy below overwrites it.
                            if (unitStats[(lastKey << 2) + 3] == difficulty) {
                                removeLetter(lastKey);
                            }
                        }
                        // Losses are cast to byte, so values above 127 wrap.
                        direction = (byte) (damage - survivors);
                        unitStats[(lastKey << 2) + 3] = unitStats[(aiLevel << 2) + 3];
                        cameraX2 = pathX;
                        cameraY2 = pathY;
                        cityOwned[unitStats[(aiLevel << 2) + 2]] = true;
                        cityOwned[unitStats[(lastKey << 2) + 2]] = true;
                    } else {
                        byte attackerStrength = unitFormations[unitStats[(aiLevel << 2) + 2]][0];
                        byte defenderStrength = unitFormations[unitStats[(lastKey << 2) + 2]][0];
                        // On a repulse the defender keeps its share by formation entry [0]. With
                        // 50 troops and strengths 8 for the attacker and 2 for the defender, 50 *
                        // 2 / 10 = 10 remain.
                        unitStats[lastKey << 2] = (short) (defenderStrength * unitStats[lastKey << 2] / (attackerStrength + defenderStrength));
                        if (unitStats[(aiLevel << 2) + 3] == difficulty) {
                            returnCardsToPool();
                        }
                        cameraX2 = pathX;
                        cameraY2 = pathY;
                        cityOwned[unitStats[(aiLevel << 2) + 2]] = true;
                        nextState = 2;
                    }
                    // No city ends a battle with zero troops; both sides are floored at 1.
                    if (unitStats[lastKey << 2] == 0) {
                        unitStats[lastKey << 2] = 1;
                    }
                    if (unitStats[aiLevel << 2] == 0) {
                        unitStats[aiLevel << 2] = 1;
                    }
                    popState();
                    pushState(48);
                    break;
                }
            case 48:
                // The result confirms itself after 5 ticks when alternateLabel and autoWin both
                // hold; animTicks counts only while they do.
                if (alternateLabel && autoWin && ++animTicks >= 5) {
                    actionKey = -6;
                }
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        // A drawnTiles value of 0 or 26 (the number of city entries) ends play in
                        // state 59 or 58 instead of continuing.
                        if (drawnTiles == 0) {
                            pushState(59);
                            animTicks = 0;
                            playMusic(14, 1);
                            break;
                        }
                        if (drawnTiles == 26) {
                            pushState(58);
                            animTicks = 0;
                            playMusic(13, 1);
                            break;
                        }
                        clearStateStack();
                        if (alternateLabel) {
                            pushState(49);
                            break;
                        }
                        state = 31;
                        if (nextState == 0) {
                            pushState(54);
                            // The occupying force is one less than attackValues[0], at least 1,
                            // and capped by cityData[lastKey][1], with the surplus returned to the
                            // attacker. attackValues[0] of 31 with a cap of 25 gives endTile 25,
                            // returns 5, and sets damage to 12.
                            endTile = (short) Math.max(1, attackValues[0] - 1);
                            if (endTile > cityData[lastKey][1]) {
                                unitStats[aiLevel << 2] += endTile - cityData[lastKey][1];
                                endTile = cityData[lastKey][1];
                            }
                            damage = (short) (endTile >> 1);
                            this.actionStep = 0;
                            difficultyLevel = 0;
                        }
                        // Track 17 + drawnTiles / 7 picks from 17 to 20: values 0 to 6 give 17,
                        // and 21 to 26 give 20.
                        playMusic(17 + drawnTiles / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                stepAiTurn();
                break;
            case 50:
                switch (actionKey) {
                    case -7:
                        popState();
                        playMusic(17 + drawnTiles / 7, -1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.actionStep) {
                            case 0:
                                pushState(49);
                                aiTurn = 0;
                                for (int i = 0; i < 26; i++) {
                                    // Ending the turn clears cityOwned for every city not owned by
                                    // difficulty. Those cities gain troops equal to a quarter of
                                    // cityData[i][1], never exceeding it, so a cap of 80 adds 20.
                                    // Their entry [1] gains 5.
                                    if (unitStats[(i << 2) + 3] != difficulty) {
                                        cityOwned[i] = false;
                                        unitStats[i << 2] += cityData[i][1] >> 2;
                                        if (unitStats[i << 2] > cityData[i][1]) {
                                            unitStats[i << 2] = cityData[i][1];
                                        }
                                        unitStats[(i << 2) + 1] += 5;
                                    }
                                }
                                break;
                            case 1:
                                popState();
                                state = 2;
                                this.actionStep = 0;
                                break;
                            case 2:
                                saveGame();
                                popState();
                                pushState(57);
                                playMusic(11, 1);
                                break;
                            case 3:
                                popState();
                                pushState(56);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        if (++this.actionStep > 3) {
                            this.actionStep = 0;
                        }
                        playMusic(3, 1);
                        break;
                    case -1:
                        if (--this.actionStep < 0) {
                            this.actionStep = 3;
                        }
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        clearStateStack();
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 52:
            case 62:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        // This clears the forced slot to the empty marker 26 that state 4 checks.
                        battleUnits[forcedSlot] = 26;
                        attackValues[forcedSlot] = 340;
                        ammo[forcedSlot] = 26;
                        bonusValues[forcedSlot] = 0;
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                switch (actionKey) {
                    case -7:
                        popStateUntil(31);
                        startCombat(true);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 54:
                updateAftermath();
                break;
            case 55:
                switch (actionKey) {
                    case -7:
                        popState();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The defender keeps at least 1 troop, and the attacker gets endTile -
                        // damage back; 25 and 12 return 13.
                        unitStats[lastKey << 2] = (short) Math.max(1, damage);
                        unitStats[aiLevel << 2] += endTile - damage;
                        if (unitStats[aiLevel << 2] == 0) {
                            unitStats[aiLevel << 2] = 1;
                        }
                        // With difficultyLevel 1, the two cities swap entry [2].
                        if (difficultyLevel == 1) {
                            short unitId = unitStats[(lastKey << 2) + 2];
                            unitStats[(lastKey << 2) + 2] = unitStats[(aiLevel << 2) + 2];
                            unitStats[(aiLevel << 2) + 2] = unitId;
                        }
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        playMusic(17 + drawnTiles / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        playMusic(17 + drawnTiles / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 58:
            case 59:
                // The message slides in until animTicks reaches half the message's pixel width.
                if (animTicks < font.stringWidth(messages[297 + (state == 58 ? 0 : 1)]) >> 1) {
                    animTicks++;
                }
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        clearStateStack();
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                switch (actionKey) {
                    case -7:
                        popState();
                        // After closing, scrollOffset is moved so that actionStep lies inside the
                        // visibleRows window.
                        if (scrollOffset > this.actionStep) {
                            scrollOffset = this.actionStep;
                            break;
                        }
                        if (scrollOffset + visibleRows - 1 < this.actionStep) {
                            scrollOffset = this.actionStep - visibleRows + 1;
                        }
                        break;
                    case -4:
                    case 54:
                        // There are 80 entries, wrapping both ways, and loadFormation reloads
                        // after each change.
                        if (++this.actionStep >= 80) {
                            this.actionStep = 0;
                        }
                        loadFormation();
                        break;
                    case -3:
                    case 52:
                        if (--this.actionStep < 0) {
                            this.actionStep = 79;
                        }
                        loadFormation();
                        break;
                    case -2:
                    case 56:
                        if (actionCode < lineCount - level) {
                            actionCode++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (actionCode > 0) {
                            actionCode--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (actionKey) {
                    case -7:
                        popState();
                        // After the pop, state is the screen under the dialog, either 39 or 40.
                        switch (state) {
                            case 39:
                                // Cancelling an attack returns the cards and the committed troops
                                // (damage) to aiLevel.
                                returnCardsToPool();
                                popStateUntil(31);
                                unitStats[aiLevel << 2] += damage;
                                break;
                            case 40:
                                popStateUntil(31);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        popState();
                        switch (state) {
                            case 39:
                                bonusTurns = 3;
                                animTicks = 0;
                                break;
                            case 40:
                                {
                                    // Confirming a move takes two presses; the first only sets
                                    // actionStep to 1.
                                    if (this.actionStep == 0) {
                                        this.actionStep = 1;
                                        break;
                                    }
                                    unitStats[lastKey << 2] += damage;
                                    unitStats[aiLevel << 2] -= damage;
                                    if (difficultyLevel == 1) {
                                        short unitId = unitStats[(lastKey << 2) + 2];
                                        unitStats[(lastKey << 2) + 2] = unitStats[(aiLevel << 2) + 2];
                                        unitStats[(aiLevel << 2) + 2] = unitId;
                                    }
                                    cityOwned[unitStats[((difficultyLevel == 1 ? lastKey : aiLevel) << 2) + 2]] = true;
                                    pushState(41);
                                    // The animation starts at the source city's coordinates plus
                                    // 8.
                                    targetX = animX = cityData[aiLevel][5] + 8;
                                    targetY = animY = cityData[aiLevel][6] + 8;
                                    animStep = 0;
                                    // animFrame becomes lastKey's index in candidates. It keeps
                                    // its old value if lastKey is not among the first
                                    // candidateCount entries.
                                    int i = 0;
                                    while (true) {
                                        if (i >= candidateCount) {
                                            break;
                                        }
                                        if (lastKey == candidates[i]) {
                                            animFrame = i;
                                            break;
                                        }
                                        i++;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 63:
                switch (actionKey) {
                    case -6:
                    case -5:
                    case 53:
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each handler reads actionKey at most once per tick. Clearing it here keeps one press
        // from firing again on the next tick. horizontalKey is not cleared here. The early return
        // in state 8 skips this line, so the key stays set for one more tick.
        actionKey = 0;
    }
}
