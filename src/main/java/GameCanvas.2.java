import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas with a single phase-driven state machine. run() calls update() and
 * repaints once per frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private Graphics graphics;
    private byte phase = 0;
    private byte stage = 0;
    /**
     * Nine rows of per-kind counts over 34 kinds. Phase 8 uses row 0 as the hand being tested and
     * row 1 for matching counts.
     */
    private byte[][] grid = new byte[9][34];
    private byte[] hand = new byte[34];
    private byte[][] handCounts = new byte[4][34];
    private boolean needsRedraw = false;
    private byte currentPlayer;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final byte fontHeight = (byte) font.getHeight();
    /**
     * Width of one full-width CJK glyph, used as the cell width for text.
     */
    private final byte charWidth = (byte) font.charWidth('\u53e3');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private byte cursor;
    private byte subIndex = 0;
    private byte choice = 0;
    private byte selectedTile;
    private byte drawnTile;
    private byte bestIndex;
    private byte claimSlot;
    private byte bonus;
    private short coinCount;
    private byte cursor2;
    private byte frameTimer = 0;
    private Image backgroundImage;
    private Image titleImage;
    private byte cost;
    private byte enemyIndex;
    private byte cityIndex;
    private Random random;
    private byte pendingAction = 0;
    private final String[] imagePaths = {"/ui", "/head", "/number", "/m", "/force", "/brick", "/title"};
    private byte animStep;
    private byte[] pendingStack = new byte[136];
    private boolean autoBattle;
    private final byte[] attackValues = {4, 5, 7, 9, 4, 9};
    private int lastX;
    private int lastY;
    private boolean autoPlay = true;
    private final byte headerHeight = (byte) (fontHeight + 20);
    private final byte rowHeight = (byte) (fontHeight + 4);
    /**
     * Rows that fit under the header on a 128-pixel-high screen. With fontHeight 12: header 32,
     * row 16, so (128-32-12-10)/20 = 3.
     */
    private final byte visibleRows = (byte) ((128 - headerHeight - fontHeight - 10) / (rowHeight + 4));
    private short animCounter = 0;
    private boolean animating;
    private byte ownerId;
    /**
     * Four shorts per slot for 26 slots. Entry 0 is an amount kept at 1 or more after combat,
     * entry 3 is compared with ownerId, and entry 2 indexes cityOccupied and typeStats.
     */
    private short[] cellData = new short[104];
    private boolean[] cityOccupied = new boolean[26];
    private short cursorX;
    private short cursorY;
    private byte activeSlot = -1;
    private byte defenderCount;
    private byte boardSize = 16;
    private byte animIndex;
    private int currentX;
    private int currentY;
    private byte currentSeat;
    private byte[] candidates = new byte[7];
    private short cityY;
    private short attackRange;
    private byte actionTimer;
    private byte buttonIndex;
    public int itemCount = 0;
    public int linesPerPage;
    public int hitCounter = 0;
    private int[] lineStarts = new int[100];
    private final byte[] markOffset = {1, 4};
    private final byte[] altMarkOffset = {1, 2};
    private byte drawMenu;
    private boolean[] unlocked = new boolean[6];
    private boolean hasDiscard = false;
    private boolean discardAvailable = false;
    private int idleTicks = 0;
    private boolean actionPending = false;
    private int[] levelScores = new int[10];
    private int[][] scoreTable = new int[4][10];
    private int[] meldCounts = new int[4];
    private int firstRow = 0;
    private byte[] keyCounts = new byte[3];
    private byte[] reserveB = new byte[3];
    private final byte[] actionTable = {0, 1, 0, 0, 13, 1, 3, 1, 2, 15, 2, 5, 2, 4, 17, 3, 7, 3, 6, 19};
    private final byte[] neighborTable = {2, 3, 14, 15, 4, 5, 16, 17, 6, 7, 18, 19};
    private final byte[] jumpTable = {1, 0, 9, 15, 2, 2, 1, 10, 17, 4, 3, 2, 11, 19, 6};
    private final byte[] bonusTable = {2, 0, 4, 1, 6, 2};
    private byte activeSide = 0;
    private int discardCount = 0;
    private byte drawQueue;
    private byte claimMask;
    private byte drawStats;
    private boolean confirmed = false;
    private boolean drawing = false;
    private final byte[] terminalIndices = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean attacking = false;
    private short bestScore;
    private boolean[] ruleDisabled = new boolean[80];
    private boolean scored = false;
    private final byte[] costTable = {88, 88, 88, 88, 88, 88, 88, 64, 64, 64, 64, 64, 64, 48, 48, 32, 32, 32, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6,
            6, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int linesShown = 1;
    private int cameraX;
    private int actionTarget;
    private int actionKind;
    private final int[] colors = {14474639, 10338748, 16733003};
    private int[] scores = new int[4];
    private short[] teamHealth = new short[4];
    private int[] ranks = new int[4];
    private byte[] cellStates = new byte[40];
    private int[] teamDamage = new int[4];
    private final int cardHeight = fontHeight + 4;
    /**
     * With fontHeight 12: cardHeight 16, so 60/18 = 3 rows.
     */
    private final int rowsPerScreen = 60 / (cardHeight + 2);
    private byte activeSeat;
    private final int[] margins = {16, 85};
    /**
     * (111-16-85)/3 = 3 pixels.
     */
    private final int gapSize = (111 - margins[0] - margins[1]) / 3;
    /**
     * With attackValues[0] = 4 this is 18+12+1 = 31.
     */
    private final int blockWidth = 18 + attackValues[0] * 3 + 1;
    /**
     * The shift binds after the addition: (31+1)<<2 = 128, so 128-128 = 0, which is below 80 and
     * yields 0.
     */
    private final int gapWidth = 128 - (blockWidth + 1 << 2) < 80 ? 0 : 128 - (blockWidth + 1 << 2) >> 2;
    private byte lastCellType;
    private byte drawMap;
    /**
     * 18+15+8 = 41.
     */
    private final int menuHeight = 18 + Math.max(15, 13) + 8;
    private byte pendingLevel;
    private boolean split;
    private boolean aiming;
    private final int[] barRects = {124, headerHeight, 2, visibleRows * (rowHeight + 4) - 4, 124, fontHeight + 16, 2, 111 - fontHeight - 16, 124, 10, 2,
            (cardHeight + 2) * rowsPerScreen - 2};
    private final int[] menuRects = {14, 44, 47, 34, 81, 34, 114, 44};
    private final byte[] alignBytes = {1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13};
    private final int lineHeight2 = fontHeight + 6;
    private final short[] hitBoxes = {6, 82, 4, 153, 6, 158, 2, 141};
    /**
     * With fontHeight 12: lineHeight2 18, so 95/18 = 5 columns.
     */
    private final byte columns = (byte) (95 / lineHeight2);
    public int lastKey = 0;
    public int pendingKey = 0;
    private int frameTick;
    // DirectGraphics flip and rotation manipulations
    public static final int[] alignFlags = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
            DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

    /**
     * DirectGraphics is fetched again from each Graphics passed in. While autoBattle is set, only
     * the progress bar is drawn.
     */
    public final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (autoBattle) {
            drawProgressBar();
            return;
        }
        paintScene();
    }

    // Main loop: one update and repaint about every 100 ms until stopped.
    public final void run() {
        phase = 0;
        running = true;
        while (running) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                update();
                // Runs a collection every frame to keep heap use low on small devices.
                System.gc();
                repaint();
                serviceRepaints();
                Thread.yield();
                // Spins until 100 ms have passed since the frame began. A frame whose update and
                // repaint take longer simply runs long; nothing is skipped.
                while (System.currentTimeMillis() - currentTimeMillis < 100L) {
                    Thread.yield();
                }
                frameCounter += 1L;
            } catch (Exception ignored) {}
        }
        // Loaded resources are released on exit only while autoPlay is set.
        if (autoPlay) {
            releaseAll();
        }
        CMidlet.quit();
    }

    // Removes the first matching entry by moving the last entry into its slot.
    private void removeFromQueue(int tile) {
        // Scans only the first coinCount entries. Order is not preserved, and a tile not present
        // leaves the queue unchanged.
        for (int idx = 0; idx < coinCount; idx++) {
            if (pendingStack[idx] == tile) {
                pendingStack[idx] = pendingStack[--coinCount];
                return;
            }
        }
    }

    // Advances the current state by one frame and consumes the pending key.
    private void update() {
        switch (phase) {
            case 0:
                // Each splash image stays up for 20 frames, about 2 s. After stage 1, the game is
                // initialised and phase 1 begins.
                if (++frameTimer >= 20) {
                    if (this.stage >= 1) {
                        backgroundImage = null;
                        initGame();
                        phase = 1;
                        break;
                    }
                    this.stage++;
                    backgroundImage = null;
                    titleImage = null;
                }
                // A failed load leaves backgroundImage null and is retried next frame. frameTimer
                // is reset only on success, so the splash still advances after 20 frames.
                if (backgroundImage == null) {
                    try {
                        backgroundImage = Image.createImage(new StringBuffer().append("/l").append(this.stage).append(".png")
                                .toString());
                        frameTimer = 0;
                        if (this.stage == 0) {
                            titleImage = Image.createImage("/lsp.png");
                        }
                    } catch (Exception ignored) {}
                }
                break;
            case 1:
                handleSetup();
                break;
            case 2:
                handleKey();
                break;
            case 3:
                // cursor 0..3 selects phases 8..11, so cursor 0 runs phase 8 and cursor 3 runs
                // phase 11.
                phase = (byte) (8 + cursor);
                break;
            case 4:
                // FullCanvas key codes: -7 and -6 are the soft keys, -5 is select, -1 to -4 are
                // the arrows. Digit keys KEY_NUM2, 4, 5, 6, 8 mirror them.
                switch (pendingKey) {
                    case -7:
                        updateTurnPhase();
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (subIndex) {
                            case 0:
                                updateTurnPhase();
                                break;
                            case 1:
                                // When split, the active slot takes the current seat's owner and
                                // teamHealth[0], and teamHealth[2] returns to the current seat.
                                // Otherwise the two amounts go the other way.
                                if (split) {
                                    cellData[(this.activeSlot << 2) + 3] = cellData[(currentSeat << 2) + 3];
                                    cityOccupied[ranks[2]] = true;
                                    cellData[this.activeSlot << 2] = teamHealth[0];
                                    cellData[currentSeat << 2] += teamHealth[2];
                                    markTaken(this.activeSlot);
                                } else {
                                    cellData[this.activeSlot << 2] = teamHealth[2];
                                    cellData[currentSeat << 2] += teamHealth[0];
                                }
                                // 26 is the "no slot" value for ranks (phase 25 resets to it), so
                                // candidates are credited only when a rank was set.
                                if (ranks[1] != 26) {
                                    cellData[candidates[0] << 2] += teamHealth[1];
                                }
                                if (ranks[3] != 26) {
                                    cellData[candidates[1] << 2] += teamHealth[3];
                                }
                                clearStateStack();
                                phase = 31;
                                lastX = currentX;
                                lastY = currentY;
                                cityOccupied[ranks[0]] = true;
                                // Only enemyIndex 0 makes state 48 open the follow-up pick in
                                // phase 45.
                                enemyIndex = split ? (byte) 0 : (byte) 2;
                                pushState((byte) 48);
                                releaseImage(5, -1);
                                initEntries();
                                break;
                            case 2:
                                pushState((byte) 26);
                                subIndex = 0;
                                break;
                            case 3:
                                pushState((byte) 7);
                                hitCounter = 0;
                                break;
                            case 4:
                                pushState((byte) 6);
                                hitCounter = 0;
                                break;
                            case 5:
                                updateTurnPhase();
                                phase = 2;
                                subIndex = 0;
                                releaseImage(5, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // The menu has six entries and wraps in both directions.
                        if (++subIndex > 5) {
                            subIndex = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (--subIndex < 0) {
                            subIndex = 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                handleScroll();
                break;
            case 6:
            case 7:
                switch (lastKey) {
                    case -2:
                    case KEY_NUM8:
                        // hitCounter stays within 0..itemCount-linesPerPage. If everything fits on
                        // one page it never moves down.
                        if (hitCounter < itemCount - linesPerPage) {
                            hitCounter++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (hitCounter > 0) {
                            hitCounter--;
                        }
                        break;
                    default:
                        break;
                }
                switch (pendingKey) {
                    case -7:
                        // Phase 7 was opened from menu entry 3 and phase 6 from entry 4, so the
                        // cursor returns to the entry that opened the view.
                        subIndex = phase == 7 ? (byte) 3 : (byte) 4;
                        updateTurnPhase();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    hasDiscard = true;
                    // drawing keeps drawnTile across frames. A negative draw means nothing was
                    // taken this frame, and the early return also skips clearing pendingKey.
                    if (!drawing) {
                        drawnTile = popPendingTile();
                        if (drawnTile < 0) {
                            return;
                        }
                        drawing = true;
                    }
                    // The drawn tile is counted only while the win checks run and is removed again
                    // before the other checks.
                    grid[0][drawnTile]++;
                    setHand(grid[0]);
                    boolean hasWin = false;
                    needsRedraw = false;
                    if (checkWin(grid[0]) != 0 || checkHandComplete()) {
                        hasWin = true;
                    }
                    grid[0][drawnTile]--;
                    boolean canDiscard = hasTriplet(grid[0], drawnTile);
                    // Options are also offered when row 1 already holds three of the drawn kind,
                    // or when the hand holds any kind four times.
                    if (grid[1][drawnTile] == 3 || countQuads(grid[0]) > 0) {
                        canDiscard = true;
                    }
                    if (!hasWin && !canDiscard) {
                        // With no option, the game goes straight to discard selection with the
                        // cursor on slot 13.
                        phase = 13;
                        bonus = countTiles(grid[0]);
                        claimSlot = 13;
                        break;
                    }
                    if (countQuads(grid[0]) > 0) {
                        // The first kind held four times takes priority over the drawn tile.
                        for (byte idx = 0; idx < 34; idx++) {
                            if (grid[0][idx] == 4) {
                                cursor2 = idx;
                                break;
                            }
                        }
                    } else {
                        cursor2 = drawnTile;
                    }
                    phase = 12;
                    setClaims(hasWin, canDiscard, false, false, false, true);
                    // The default choice prefers a win, then option 1, else option 4.
                    choice = (byte) (hasWin ? 0 : canDiscard ? 1 : 4);
                    break;
                }
            case 9:
                handleDraw(9);
                break;
            case 10:
                handleDraw(10);
                break;
            case 11:
                handleDraw(11);
                break;
            case 12:
                handleTurnEnd();
                break;
            case 13:
                switch (pendingKey) {
                    case -7:
                        pushState((byte) 33);
                        animCounter = 0;
                        animating = false;
                        break;
                    case -6:
                        pushState((byte) 4);
                        subIndex = 0;
                        break;
                    case -5:
                    case KEY_NUM5:
                        if (claimSlot == 13) {
                            applyAction((byte) 8, findTile(0, claimSlot));
                            break;
                        }
                        applyAction((byte) 8, findTile(0, claimSlot));
                        break;
                    case -4:
                    case KEY_NUM6:
                        // claimSlot cycles through 13-bonus..13. For example, bonus 5 gives slots
                        // 8..13.
                        if (++claimSlot > 13) {
                            claimSlot = (byte) (13 - bonus);
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (--claimSlot < 13 - bonus) {
                            claimSlot = 13;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Rows of 14. With discardCount 30, drawMenu can go 0→1 (30 > 28) but not
                        // 1→2 (30 > 42 is false).
                        if (discardCount > (drawMenu + 2) * 14) {
                            drawMenu++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (drawMenu > 0) {
                            drawMenu--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                handleKeyInput(9);
                break;
            case 15:
                chooseTile((byte) 9);
                break;
            case 16:
                handleKeyInput(10);
                break;
            case 17:
                chooseTile((byte) 10);
                break;
            case 18:
                handleKeyInput(11);
                break;
            case 19:
                chooseTile((byte) 11);
                break;
            case 20:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        cost++;
                        startRound();
                        phase = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                handleRoundEnd();
                break;
            case 22:
                // Waits 10 frames, about 1 s, before dispatching. idleTicks is not reset here.
                if (++idleTicks >= 10) {
                    dispatchClaim();
                }
                break;
            case 23:
                switch (pendingKey) {
                    case -7:
                        phase = 30;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        prepareMap();
                        phase = 29;
                        cursorX = cityData[13][2];
                        cursorY = cityData[13][3];
                        loadImages(4, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            case 25:
            case 52:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (phase == 25) {
                            // Resets the seat: rank 26 means none, and health returns to 340.
                            ranks[activeSeat] = 26;
                            teamHealth[activeSeat] = 340;
                            scores[activeSeat] = 26;
                            teamDamage[activeSeat] = 0;
                        }
                        updateTurnPhase();
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        updateTurnPhase();
                        // The menu entry to restore depends on which phase updateTurnPhase
                        // returned to.
                        if (phase == 2) {
                            subIndex = 1;
                            break;
                        }
                        subIndex = 2;
                        break;
                    case -4:
                    case -3:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        // Also decides whether run() releases resources on exit.
                        autoPlay = !autoPlay;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (pendingKey) {
                    case -7:
                        updateTurnPhase();
                        switch (phase) {
                            case 39:
                                popStateUntil(31);
                                // Cancelling in phase 39 gives the amount held in cityY back to
                                // the current seat.
                                cellData[currentSeat << 2] += cityY;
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
                    case KEY_NUM5:
                        updateTurnPhase();
                        switch (phase) {
                            case 39:
                                actionTimer = 2;
                                animCounter = 0;
                                break;
                            case 40:
                                // Two presses are needed: the first only sets subIndex to 1, and
                                // the second moves cityY from the current seat to the active slot.
                                if (subIndex == 0) {
                                    subIndex = 1;
                                    break;
                                }
                                cellData[this.activeSlot << 2] += cityY;
                                cellData[currentSeat << 2] -= cityY;
                                // buttonIndex 1 swaps entry 2 between the two slots before the
                                // resulting one is marked in cityOccupied.
                                if (buttonIndex == 1) {
                                    short tmp = cellData[(this.activeSlot << 2) + 2];
                                    cellData[(this.activeSlot << 2) + 2] = cellData[(currentSeat << 2) + 2];
                                    cellData[(currentSeat << 2) + 2] = tmp;
                                }
                                cityOccupied[cellData[((buttonIndex == 1 ? this.activeSlot : currentSeat) << 2) + 2]] = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
            case 32:
                // The counter grows until it reaches half the label's pixel width.
                if (animCounter < font.stringWidth(menuLabels[194 + (phase == 32 ? 0 : 1)]) >> 1) {
                    animCounter++;
                }
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        clearStateStack();
                        phase = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                updateCursor();
                break;
            case 30:
                switch (pendingKey) {
                    case -7:
                        phase = 2;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (subIndex) {
                            case 0:
                                centerCursorOnUnit();
                                break;
                            case 1:
                                phase = 23;
                                loadImages(5, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                        // Up and down toggle between entries 0 and 1.
                        subIndex = (byte) (subIndex + 1 & 1);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                updateTurn(false);
                break;
            case 33:
                updatePauseTimer();
                break;
            case 34:
                handleAfterBattle();
                break;
            case 35:
                handleCityChoice();
                break;
            case 36:
                handleCommand();
                break;
            case 37:
                updateTurn(true);
                break;
            case 38:
                easeViewAndFinish();
                break;
            case 39:
                handleTransferInput();
                break;
            case 40:
                handleStakeInput();
                break;
            case 42:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        updateTurnPhase();
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        updateTurnPhase();
                        releaseImage(4, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 44:
                switch (pendingKey) {
                    case -7:
                        updateTurnPhase();
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // The slot keeps at least 1, and the seat gets the rest. For example,
                        // attackRange 10 and cityY 4 give 4 to the slot and 6 to the seat; a seat
                        // left at 0 is raised to 1.
                        cellData[this.activeSlot << 2] = (short) Math.max(1, cityY);
                        cellData[currentSeat << 2] += attackRange - cityY;
                        if (cellData[currentSeat << 2] == 0) {
                            cellData[currentSeat << 2] = 1;
                        }
                        if (buttonIndex == 1) {
                            short tmp = cellData[(this.activeSlot << 2) + 2];
                            cellData[(this.activeSlot << 2) + 2] = cellData[(currentSeat << 2) + 2];
                            cellData[(currentSeat << 2) + 2] = tmp;
                        }
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                handleDiscardPick();
                break;
            case 46:
                switch (pendingKey) {
                    case -7:
                        updateTurnPhase();
                        beginTrick(false);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        updateTurnPhase();
                        pushState((byte) 47);
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                {
                    int score;
                    // Three outcomes. A score of 41..59 with a byte below 128 takes the first
                    // branch. Otherwise byte*100>>8 scales the byte to a percentage (128 gives 50)
                    // and is compared with the score. Anything else takes the last branch.
                    if ((score = scoreCandidate(cellData[(currentSeat << 2) + 2], cityY, this.activeSlot)) > 40 && score < 60 && nextRandomByte() < 128) {
                        enemyIndex = 1;
                        int gain;
                        // gain is 3/4 of cityY. The slot loses at most half its amount, while the
                        // seat always gets cityY-gain back. For example, cityY 20 gives gain 15,
                        // and the seat gets 5.
                        cellData[this.activeSlot << 2] -= Math.min(gain = cityY * 3 >> 2, cellData[this.activeSlot << 2] >> 1);
                        cellData[currentSeat << 2] += cityY - gain;
                        cityOccupied[cellData[(currentSeat << 2) + 2]] = true;
                    } else if (nextRandomByte() * 100 >> 8 < score) {
                        enemyIndex = 0;
                        // Power is typeStats[..][1]*8 plus the amount. For example, 3*8+10 = 34
                        // against 2*8+30 = 46 with cityY 10 gives share 34*10/80 = 4.
                        int attackerPower = (typeStats[cellData[(currentSeat << 2) + 2]][1] << 3) + cityY;
                        int defenderPower = (typeStats[cellData[(this.activeSlot << 2) + 2]][1] << 3) + cellData[this.activeSlot << 2];
                        int share = attackerPower * cityY / (attackerPower + defenderPower);
                        cellData[this.activeSlot << 2] = 1;
                        // For the ownerId side the share is held in teamHealth[0] and animStep
                        // counts up. State 48 checks animStep against 0 and 26.
                        if (cellData[(currentSeat << 2) + 3] == ownerId) {
                            teamHealth[0] = (short) share;
                            teamHealth[2] = 0;
                            animStep++;
                        } else {
                            // The slot keeps at most half the share, capped by cityData[slot][0],
                            // and the seat gets the rest.
                            int min = Math.min(share >> 1, cityData[this.activeSlot][0]);
                            cellData[currentSeat << 2] += share - min;
                            cellData[this.activeSlot << 2] = (short) min;
                            if (cellData[(this.activeSlot << 2) + 3] == ownerId) {
                                markTaken(this.activeSlot);
                            }
                        }
                        cityIndex = (byte) (cityY - share);
                        // The taken slot adopts the current seat's owner.
                        cellData[(this.activeSlot << 2) + 3] = cellData[(currentSeat << 2) + 3];
                        lastX = currentX;
                        lastY = currentY;
                        cityOccupied[cellData[(currentSeat << 2) + 2]] = true;
                        cityOccupied[cellData[(this.activeSlot << 2) + 2]] = true;
                    } else {
                        byte attackBase = typeStats[cellData[(currentSeat << 2) + 2]][0];
                        byte defendBase = typeStats[cellData[(this.activeSlot << 2) + 2]][0];
                        // The defender keeps defendBase/(attackBase+defendBase) of its amount. For
                        // example, bases 3 and 1 leave 20 at 5.
                        cellData[this.activeSlot << 2] = (short) (defendBase * cellData[this.activeSlot << 2] / (attackBase + defendBase));
                        lastX = currentX;
                        lastY = currentY;
                        cityOccupied[cellData[(currentSeat << 2) + 2]] = true;
                        enemyIndex = 2;
                    }
                    // Amounts never stay at 0 after combat.
                    if (cellData[this.activeSlot << 2] == 0) {
                        cellData[this.activeSlot << 2] = 1;
                    }
                    if (cellData[currentSeat << 2] == 0) {
                        cellData[currentSeat << 2] = 1;
                    }
                    updateTurnPhase();
                    pushState((byte) 48);
                    break;
                }
            case 48:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (animStep == 0) {
                            pushState((byte) 28);
                            animCounter = 0;
                            releaseImage(3, -1);
                            break;
                        }
                        if (animStep == 26) {
                            pushState((byte) 32);
                            animCounter = 0;
                            releaseImage(3, -1);
                            break;
                        }
                        clearStateStack();
                        if (split) {
                            pushState((byte) 49);
                            break;
                        }
                        phase = 31;
                        if (enemyIndex == 0) {
                            pushState((byte) 45);
                            // attackRange is teamHealth[0]-1, at least 1. Any excess over
                            // cityData[slot][0] returns to the current seat, and cityY starts at
                            // half the range.
                            attackRange = (short) Math.max(1, teamHealth[0] - 1);
                            if (attackRange > cityData[this.activeSlot][0]) {
                                cellData[currentSeat << 2] += attackRange - cityData[this.activeSlot][0];
                                attackRange = cityData[this.activeSlot][0];
                            }
                            cityY = (short) (attackRange >> 1);
                            subIndex = 0;
                            buttonIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                runOpponentTurns();
                break;
            case 50:
                switch (pendingKey) {
                    case -7:
                        updateTurnPhase();
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (subIndex) {
                            case 0:
                                pushState((byte) 49);
                                pendingLevel = 0;
                                // For each slot not owned by ownerId: clear its mark, add a
                                // quarter of cityData[slot][0] capped at that value, and add 5 to
                                // entry 1. For example, cap 40 adds 10.
                                for (byte slot = 0; slot < 26; slot++) {
                                    if (cellData[(slot << 2) + 3] != ownerId) {
                                        cityOccupied[slot] = false;
                                        cellData[slot << 2] += cityData[slot][0] >> 2;
                                        if (cellData[slot << 2] > cityData[slot][0]) {
                                            cellData[slot << 2] = cityData[slot][0];
                                        }
                                        cellData[(slot << 2) + 1] += 5;
                                    }
                                }
                                break;
                            case 1:
                                updateTurnPhase();
                                phase = 2;
                                subIndex = 0;
                                releaseImage(3, -1);
                                break;
                            case 2:
                                releaseAll();
                                updateTurnPhase();
                                pushState((byte) 42);
                                break;
                            case 3:
                                updateTurnPhase();
                                pushState((byte) 43);
                                loadImages(4, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        // This menu has four entries and reacts only to the arrow keys, not 2 and
                        // 8.
                        if (++subIndex > 3) {
                            subIndex = 0;
                        }
                        break;
                    case -1:
                        if (--subIndex < 0) {
                            subIndex = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (pendingKey) {
                    case -7:
                        popStateUntil(31);
                        beginTrick(true);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        updateTurnPhase();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // A key press is acted on only in the frame that consumes it.
        pendingKey = 0;
    }
}
