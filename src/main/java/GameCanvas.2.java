/*
 * A full-screen MIDP canvas whose run() loop calls update(), then repaints and waits until about
 * 100 ms have passed, and repeats until running is cleared. update() is a state machine on the
 * byte phase: each frame runs one branch, which reads pendingKey for the key press of that frame
 * and then clears it. The phases cover a timed loading sequence, a tile game kept as arrays of 34
 * counts per row with a 136-entry wall, and a map and battle part kept in cityStats as four shorts
 * for each of 26 slots. Menu cursors (subIndex, buttonIndex), the two active slots (attackerCity,
 * targetCity) and the amounts attackTroops and attackRange are shared fields, set in one phase and
 * read in later ones. paint() draws either a progress bar or the scene, depending on repainting.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Graphics graphics;
    /**
     * Selects the branch update() runs each frame. It is set directly or through pushState,
     * popStateUntil, clearStateStack and updateTurnPhase.
     */
    private byte phase = 0;
    private byte stage = 0;
    /**
     * Nine rows of 34 counts. Phase 8 adds and removes the drawn tile in row 0 and compares row 1
     * against 3 when it checks for a kong.
     */
    private byte[][] tileCounts = new byte[9][34];
    private byte[] hand = new byte[34];
    private byte[][] kongTypes = new byte[4][34];
    private boolean pairTaken = false;
    private byte currentPlayer;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('\u53e3');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private byte dealerSeat;
    private byte subIndex = 0;
    private byte choice = 0;
    private byte claimTile;
    private byte drawnTile;
    private byte pairTile;
    private byte discardSlot;
    private byte concealedCount;
    /**
     * Number of live entries at the front of wallTiles. removeFromWall shrinks it, and entries
     * past it are never scanned.
     */
    private short wallCount;
    private byte kongTile;
    private byte frameTimer = 0;
    private Image backgroundImage;
    private Image titleImage;
    /**
     * Raised by one each time a new round is started from phase 20.
     */
    private byte multiplier;
    private byte battleOutcome;
    private byte troopsLost;
    private Random random;
    private byte stateDepth = 0;
    private final String[] imagePaths = {"/ui", "/head", "/number", "/m", "/force", "/brick", "/title"};
    /**
     * State 48 compares this with 0 and with 26 to choose the two end screens. Phase 47 raises it
     * when the playerForce side wins.
     */
    private byte ownedCityCount;
    private byte[] wallTiles = new byte[136];
    /**
     * While set, paint() draws only the progress bar and skips the scene.
     */
    private boolean repainting;
    private final byte[] digitSizes = {4, 5, 7, 9, 4, 9};
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Toggled by left and right in phase 26. When the loop ends, releaseAll runs only while it is
     * set.
     */
    private boolean autoSave = true;
    /**
     * With fontHeight 12, listTop is 32 and listItemHeight is 16, so listRows is (128-32-12-10)/20
     * = 74/20 = 3.
     */
    private final byte listTop = (byte) (fontHeight + 20);
    private final byte listItemHeight = (byte) (fontHeight + 4);
    private final byte listRows = (byte) ((128 - listTop - fontHeight - 10) / (listItemHeight + 4));
    private short animCounter = 0;
    private boolean animating;
    private byte playerForce;
    /**
     * Four shorts per slot for 26 slots. Entry 0 is an amount kept at 1 or more after combat,
     * entry 3 is compared with playerForce, and entry 2 indexes generalActed and commanderData.
     */
    private short[] cityStats = new short[104];
    /**
     * One flag per value 0..25. It is indexed by entry 2 of a cityStats slot or by playerGenerals,
     * and phase 50 clears it by slot index for slots not owned by playerForce.
     */
    private boolean[] generalActed = new boolean[26];
    private short cursorX;
    private short cursorY;
    private byte targetCity = -1;
    private byte defenderCount;
    private byte infoPanelStep = 16;
    private byte animIndex;
    private int savedCameraX;
    private int savedCameraY;
    private byte attackerCity;
    private byte[] candidates = new byte[7];
    private short attackTroops;
    private short attackRange;
    private byte attackStep;
    private byte buttonIndex;
    /**
     * lineCount, linesPerPage and textScroll drive the text pages of phases 6 and 7, where
     * textScroll is kept within 0..lineCount-linesPerPage.
     */
    public int lineCount = 0;
    public int linesPerPage;
    public int textScroll = 0;
    private int[] lineStarts = new int[100];
    private final byte[] markOffset = {1, 4};
    private final byte[] altMarkOffset = {1, 2};
    private byte discardScroll;
    private boolean[] actionEnabled = new boolean[6];
    private boolean selfDrawn = false;
    private boolean drawPending = false;
    private int idleTicks = 0;
    private boolean actionPending = false;
    private int[] currentMelds = new int[10];
    private int[][] playerMelds = new int[4][10];
    private int[] meldCounts = new int[4];
    private int currentMeldCount = 0;
    private byte[] aiStrategy = new byte[3];
    private byte[] aiSuit = new byte[3];
    private final byte[] actionTable = {0, 1, 0, 0, 13, 1, 3, 1, 2, 15, 2, 5, 2, 4, 17, 3, 7, 3, 6, 19};
    private final byte[] drawSeatTable = {2, 3, 14, 15, 4, 5, 16, 17, 6, 7, 18, 19};
    private final byte[] claimSeatTable = {1, 0, 9, 15, 2, 2, 1, 10, 17, 4, 3, 2, 11, 19, 6};
    private final byte[] discardSeatTable = {2, 0, 4, 1, 6, 2};
    private byte discardingPlayer = 0;
    private int discardCount = 0;
    private byte discardingSeat;
    private byte chowMask;
    private byte chowCount;
    private boolean discardOffered = false;
    private boolean drawing = false;
    private final byte[] terminalIndices = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean showHand = false;
    private short fanTotal;
    private boolean[] fanCandidates = new boolean[80];
    private boolean fansCounted = false;
    /**
     * 80 values in non-increasing order, the same length as fanCandidates.
     */
    private final byte[] fanValues = {88, 88, 88, 88, 88, 88, 88, 64, 64, 64, 64, 64, 64, 48, 48, 32, 32, 32, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6,
            6, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int bubbleLines = 1;
    private int bubbleTextLength;
    private int actionPlayer;
    private int actionKind;
    /**
     * Colours packed as 0xRRGGBB ints.
     */
    private final int[] actionColors = {14474639, 10338748, 16733003};
    private int[] playerTeams = new int[4];
    private short[] troops = new short[4];
    /**
     * 26 marks an empty entry. Phase 25 writes it for the fallen seat, and the battle result in
     * phase 4 skips crediting candidates while it is 26.
     */
    private int[] playerGenerals = new int[4];
    private byte[] fanList = new byte[40];
    private int[] damage = new int[4];
    private final int rowHeight = fontHeight + 4;
    /**
     * With fontHeight 12: rowHeight 16, so 60/18 = 3 rows.
     */
    private final int visibleRows = 60 / (rowHeight + 2);
    private byte fallenPlayer;
    private final int[] battleLayout = {16, 85};
    /**
     * (111-16-85)/3 = 10/3, so the gap is 3.
     */
    private final int battleGap = (111 - battleLayout[0] - battleLayout[1]) / 3;
    /**
     * With digitSizes[0] = 4 this is 18+12+1 = 31.
     */
    private final int barSlotWidth = 18 + digitSizes[0] * 3 + 1;
    /**
     * Addition binds before the shifts, and the subtraction before >> 2. With barSlotWidth 31,
     * (31+1) << 2 is 128, 128-128 = 0 is below 80, so the margin is 0.
     */
    private final int portraitMargin = 128 - (barSlotWidth + 1 << 2) < 80 ? 0 : 128 - (barSlotWidth + 1 << 2) >> 2;
    private byte pendingDiscardSeat;
    private byte pendingDiscardTile;
    /**
     * 18 + 15 + 8 = 41.
     */
    private final int claimPanelHeight = 18 + Math.max(15, 13) + 8;
    private byte scanCity;
    private boolean aiTurn;
    private boolean targetChosen;
    /**
     * Three groups of four values, each group starting with 124 and then 2 as its third entry.
     * With fontHeight 12 they are {124,32,2,56}, {124,28,2,83} and {124,10,2,52}.
     */
    private final int[] scrollBars = {124, listTop, 2, listRows * (listItemHeight + 4) - 4, 124, fontHeight + 16, 2, 111 - fontHeight - 16, 124, 10, 2,
            (rowHeight + 2) * visibleRows - 2};
    private final int[] slotCenters = {14, 44, 47, 34, 81, 34, 114, 44};
    private final byte[] bannerClipRects = {1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13};
    private final int menuLineHeight = fontHeight + 6;
    private final short[] menuSpecs = {6, 82, 4, 153, 6, 158, 2, 141};
    /**
     * With fontHeight 12: menuLineHeight 18, so 95/18 = 5 visible lines.
     */
    private final byte visibleLines = (byte) (95 / menuLineHeight);
    /**
     * lastKey is read by the scrolling in phases 6 and 7 and is not cleared by update().
     * pendingKey is cleared at the end of each update(), so a press acts in one frame only.
     */
    public int lastKey = 0;
    public int pendingKey = 0;
    private int frameTick;
    // DirectGraphics flip and rotation manipulations
    public static final int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
            DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

    /**
     * DirectGraphics is fetched again from each Graphics passed in. While repainting is set, only
     * the progress bar is drawn.
     */
    public final void paint(Graphics g) {
        graphics = g;
        // The DirectGraphics wrapper is tied to the Graphics it was made from, so it is rebuilt
        // each time a new Graphics arrives.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (repainting) {
            drawProgressBar();
            return;
        }
        paintScene();
    }

    // Main loop: one update and repaint about every 100 ms until stopped.
    public final void run() {
        // Resetting phase means each start of the thread begins at the loading sequence.
        phase = 0;
        running = true;
        while (running) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                update();
                // A garbage collection is requested every frame before painting.
                System.gc();
                repaint();
                // serviceRepaints blocks until paint() has run, so each update is drawn before the
                // wait starts.
                serviceRepaints();
                Thread.yield();
                // Spins with yields until 100 ms have passed since the frame began. A frame that
                // already took longer than that starts the next one at once.
                while (System.currentTimeMillis() - currentTimeMillis < 100L) {
                    Thread.yield();
                }
                // An exception thrown inside the frame skips this increment, and the loop carries
                // on with the next frame.
                frameCounter += 1L;
            } catch (Exception ignored) {}
        }
        // Loaded resources are released on exit only while autoSave is set.
        if (autoSave) {
            releaseAll();
        }
        // Reached only after running has been cleared, once the optional release has been done.
        CMidlet.quit();
    }

    // Removes the first matching entry by moving the last entry into its slot.
    private void removeFromWall(int tile) {
        // Scans only the first wallCount entries. Order is not preserved, and a tile not present
        // leaves the queue unchanged.
        for (int idx = 0; idx < wallCount; idx++) {
            // Example: wallCount 5 and [3,7,9,7,2]; removing 7 copies 2 into index 1 and wallCount
            // becomes 4, leaving [3,2,9,7].
            if (wallTiles[idx] == tile) {
                wallTiles[idx] = wallTiles[--wallCount];
                return;
            }
        }
    }

    // Advances the current state by one frame and consumes the pending key.
    private void update() {
        switch (phase) {
            case 0:
                // Each loading image stays up for 20 frames, about two seconds. Stage 0 shows
                // /l0.png with /lsp.png, then stage 1 shows /l1.png, and when stage 1's time is up
                // initGame runs and phase 1 begins.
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
                // The image is loaded on the first frame after it was cleared, and after that only
                // while it is still null.
                if (backgroundImage == null) {
                    try {
                        backgroundImage = Image.createImage(new StringBuffer().append("/l").append(this.stage).append(".png")
                                .toString());
                        // frameTimer restarts only when a load succeeds. If a load throws, the
                        // timer is not reset and stays at its old count.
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
                // dealerSeat 0..3 selects phases 8..11, so dealerSeat 0 runs phase 8 and dealerSeat 3 runs
                // phase 11.
                phase = (byte) (8 + dealerSeat);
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
                                // When aiTurn is set, the active slot takes the current seat's owner and
                                // troops[0], and troops[2] returns to the current seat.
                                // Otherwise the two amounts go the other way.
                                if (aiTurn) {
                                    cityStats[(this.targetCity << 2) + 3] = cityStats[(attackerCity << 2) + 3];
                                    generalActed[playerGenerals[2]] = true;
                                    cityStats[this.targetCity << 2] = troops[0];
                                    cityStats[attackerCity << 2] += troops[2];
                                    markTaken(this.targetCity);
                                } else {
                                    cityStats[this.targetCity << 2] = troops[2];
                                    cityStats[attackerCity << 2] += troops[0];
                                }
                                // 26 is the "no slot" value for playerGenerals (phase 25 resets to it), so
                                // candidates are credited only when a rank was set.
                                if (playerGenerals[1] != 26) {
                                    cityStats[candidates[0] << 2] += troops[1];
                                }
                                if (playerGenerals[3] != 26) {
                                    cityStats[candidates[1] << 2] += troops[3];
                                }
                                clearStateStack();
                                phase = 31;
                                cameraTargetX = savedCameraX;
                                cameraTargetY = savedCameraY;
                                generalActed[playerGenerals[0]] = true;
                                // Only battleOutcome 0 makes state 48 open the follow-up pick in
                                // phase 45.
                                battleOutcome = aiTurn ? (byte) 0 : (byte) 2;
                                pushState((byte) 48);
                                releaseImage(5, -1);
                                initEntries();
                                break;
                            case 2:
                                pushState((byte) 26);
                                subIndex = 0;
                                break;
                            case 3:
                                // States 7 and 6 are the two text pages. Their exit in phase 6/7
                                // sets subIndex back to 3 or 4, so the cursor returns to the entry
                                // that opened them.
                                pushState((byte) 7);
                                textScroll = 0;
                                break;
                            case 4:
                                pushState((byte) 6);
                                textScroll = 0;
                                break;
                            case 5:
                                updateTurnPhase();
                                // updateTurnPhase runs first, and phase is then forced to 2 with
                                // the menu cursor back at the top.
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
                // Phase 5 is handled entirely by handleScroll, which reads the key fields itself.
                handleScroll();
                break;
            case 6:
            case 7:
                switch (lastKey) {
                    case -2:
                    case KEY_NUM8:
                        // textScroll stays within 0..lineCount-linesPerPage. If everything fits on
                        // one page it never moves down.
                        if (textScroll < lineCount - linesPerPage) {
                            textScroll++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        break;
                    default:
                        break;
                }
                switch (pendingKey) {
                    case -7:
                        subIndex = phase == 7 ? (byte) 3 : (byte) 4;
                        updateTurnPhase();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    // The drawn tile is kept across frames while drawing is set. If popWallTile
                    // returns a negative value, update() returns at once, before pendingKey is
                    // cleared.
                    selfDrawn = true;
                    if (!drawing) {
                        drawnTile = popWallTile();
                        if (drawnTile < 0) {
                            return;
                        }
                        drawing = true;
                    }
                    // The drawn tile is added to row 0 only while the win tests run and is taken
                    // out again, so the kong test sees the hand without it.
                    tileCounts[0][drawnTile]++;
                    setHand(tileCounts[0]);
                    boolean hasWin = false;
                    pairTaken = false;
                    if (checkWin(tileCounts[0]) != 0 || checkHandComplete()) {
                        hasWin = true;
                    }
                    tileCounts[0][drawnTile]--;
                    // A kong is offered if the hand already holds a triplet of the drawn tile, if
                    // row 1 has three of it, or if any kind in the hand has four.
                    boolean canKong = hasTriplet(tileCounts[0], drawnTile);
                    if (tileCounts[1][drawnTile] == 3 || countQuads(tileCounts[0]) > 0) {
                        canKong = true;
                    }
                    // With nothing to claim, play goes to the discard phase with the cursor on
                    // slot 13 and concealedCount set from row 0.
                    if (!hasWin && !canKong) {
                        phase = 13;
                        concealedCount = countTiles(tileCounts[0]);
                        discardSlot = 13;
                        break;
                    }
                    if (countQuads(tileCounts[0]) > 0) {
                        // The first kind with four copies, scanning from index 0, becomes
                        // kongTile. Otherwise the drawn tile is used.
                        for (byte idx = 0; idx < 34; idx++) {
                            if (tileCounts[0][idx] == 4) {
                                kongTile = idx;
                                break;
                            }
                        }
                    } else {
                        kongTile = drawnTile;
                    }
                    phase = 12;
                    setClaims(hasWin, canKong, false, false, false, true);
                    // The claim cursor starts on the best option: 0 for a win, 1 for a kong, and 4
                    // otherwise.
                    choice = (byte) (hasWin ? 0 : canKong ? 1 : 4);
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
                        if (discardSlot == 13) {
                            // Action code 8 is applied to the tile that findTile returns for row 0
                            // at discardSlot.
                            applyAction((byte) 8, findTile(0, discardSlot));
                            break;
                        }
                        applyAction((byte) 8, findTile(0, discardSlot));
                        break;
                    case -4:
                    case KEY_NUM6:
                        // discardSlot cycles through 13-concealedCount..13. For example, concealedCount 5 gives slots
                        // 8..13.
                        if (++discardSlot > 13) {
                            discardSlot = (byte) (13 - concealedCount);
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (--discardSlot < 13 - concealedCount) {
                            discardSlot = 13;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Rows of 14. With discardCount 30, discardScroll can go 0→1 (30 > 28) but not
                        // 1→2 (30 > 42 is false).
                        if (discardCount > (discardScroll + 2) * 14) {
                            discardScroll++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (discardScroll > 0) {
                            discardScroll--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Phases 14..19 alternate for seats 9, 10 and 11: each even phase runs
                // handleAiClaim and the odd phase after it runs chooseTile.
                handleAiClaim(9);
                break;
            case 15:
                chooseTile((byte) 9);
                break;
            case 16:
                handleAiClaim(10);
                break;
            case 17:
                chooseTile((byte) 10);
                break;
            case 18:
                handleAiClaim(11);
                break;
            case 19:
                chooseTile((byte) 11);
                break;
            case 20:
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // The new round then starts through phase 3, which picks the draw phase
                        // from dealerSeat.
                        multiplier++;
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
                // The claim is dispatched once idleTicks reaches 10, about one second at 100 ms
                // per frame.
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
                        // The map cursor starts at entries 2 and 3 of cityData row 13, and the
                        // images under index 4 are loaded for phase 29.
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
                        // Confirming pops states until phase 31 is on top again.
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
                            // Only phase 25 resets the fallen seat: general 26, troops 340, team
                            // 26 and damage 0. Phase 52 only returns.
                            playerGenerals[fallenPlayer] = 26;
                            troops[fallenPlayer] = 340;
                            playerTeams[fallenPlayer] = 26;
                            damage[fallenPlayer] = 0;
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
                        // After returning, the cursor is put on entry 1 if the phase is now 2, and
                        // on entry 2 otherwise.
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
                        autoSave = !autoSave;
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
                                // Cancelling in phase 39 gives the amount held in attackTroops back to
                                // the current seat.
                                cityStats[attackerCity << 2] += attackTroops;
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
                                attackStep = 2;
                                animCounter = 0;
                                break;
                            case 40:
                                // Two presses are needed: the first only sets subIndex to 1, and
                                // the second moves attackTroops from the current seat to the active slot.
                                if (subIndex == 0) {
                                    subIndex = 1;
                                    break;
                                }
                                cityStats[this.targetCity << 2] += attackTroops;
                                cityStats[attackerCity << 2] -= attackTroops;
                                // buttonIndex 1 swaps entry 2 between the two slots before the
                                // resulting one is marked in generalActed.
                                if (buttonIndex == 1) {
                                    short tmp = cityStats[(this.targetCity << 2) + 2];
                                    cityStats[(this.targetCity << 2) + 2] = cityStats[(attackerCity << 2) + 2];
                                    cityStats[(attackerCity << 2) + 2] = tmp;
                                }
                                // After the swap for buttonIndex 1, the active slot holds the
                                // value that the current seat held before. In both cases, the
                                // value that was in the current seat's entry 2 is the one marked.
                                generalActed[cityStats[((buttonIndex == 1 ? this.targetCity : attackerCity) << 2) + 2]] = true;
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
                // animCounter grows one step per frame up to half the pixel width of the label:
                // menuLabels[194] for phase 32 and menuLabels[195] for phase 28.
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
                                // Entry 0 centres the cursor. Entry 1 goes to phase 23 and loads
                                // images for index 5.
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
                        // Up and down flip subIndex between 0 and 1. For example, 1+1 = 2 and 2 &
                        // 1 = 0.
                        subIndex = (byte) (subIndex + 1 & 1);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Phases 31 and 37 share updateTurn and differ only in the flag passed.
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
                handleTransferSetup();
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
                        // attackRange 10 and attackTroops 4 give 4 to the slot and 6 to the seat; a seat
                        // left at 0 is raised to 1.
                        cityStats[this.targetCity << 2] = (short) Math.max(1, attackTroops);
                        cityStats[attackerCity << 2] += attackRange - attackTroops;
                        if (cityStats[attackerCity << 2] == 0) {
                            cityStats[attackerCity << 2] = 1;
                        }
                        // Same swap of entry 2 between the two slots as in phase 40, made after
                        // the amounts are set.
                        if (buttonIndex == 1) {
                            short tmp = cityStats[(this.targetCity << 2) + 2];
                            cityStats[(this.targetCity << 2) + 2] = cityStats[(attackerCity << 2) + 2];
                            cityStats[(attackerCity << 2) + 2] = tmp;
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
                        // Soft key -7 goes straight to beginBattle(false), and confirm opens state
                        // 47, which resolves the attack.
                        beginBattle(false);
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
                    // The first outcome needs score strictly between 40 and 60 and a random byte
                    // below 128. Otherwise a fresh random byte decides the second outcome and the
                    // third is the fallback.
                    if ((score = attackOdds(cityStats[(attackerCity << 2) + 2], attackTroops, this.targetCity)) > 40 && score < 60 && nextRandomByte() < 128) {
                        battleOutcome = 1;
                        int gain;
                        // gain is 3/4 of attackTroops. The slot loses at most half its amount, while the
                        // seat always gets attackTroops-gain back. For example, attackTroops 20 gives gain 15,
                        // and the seat gets 5.
                        cityStats[this.targetCity << 2] -= Math.min(gain = attackTroops * 3 >> 2, cityStats[this.targetCity << 2] >> 1);
                        cityStats[attackerCity << 2] += attackTroops - gain;
                        generalActed[cityStats[(attackerCity << 2) + 2]] = true;
                    } else if (nextRandomByte() * 100 >> 8 < score) {
                        battleOutcome = 0;
                        // Power is commanderData[..][1]*8 plus the amount. For example, 3*8+10 = 34
                        // against 2*8+30 = 46 with attackTroops 10 gives share 34*10/80 = 4.
                        int attackerPower = (commanderData[cityStats[(attackerCity << 2) + 2]][1] << 3) + attackTroops;
                        int defenderPower = (commanderData[cityStats[(this.targetCity << 2) + 2]][1] << 3) + cityStats[this.targetCity << 2];
                        int share = attackerPower * attackTroops / (attackerPower + defenderPower);
                        cityStats[this.targetCity << 2] = 1;
                        // For the playerForce side the share is held in troops[0] and ownedCityCount
                        // counts up. State 48 checks ownedCityCount against 0 and 26.
                        if (cityStats[(attackerCity << 2) + 3] == playerForce) {
                            troops[0] = (short) share;
                            troops[2] = 0;
                            ownedCityCount++;
                        } else {
                            // For the other side, the active slot keeps half the share, capped at
                            // cityData[slot][0], and the seat gets the rest. For example, share 4
                            // gives kept 2 and 2 back.
                            int kept = Math.min(share >> 1, cityData[this.targetCity][0]);
                            cityStats[attackerCity << 2] += share - kept;
                            cityStats[this.targetCity << 2] = (short) kept;
                            if (cityStats[(this.targetCity << 2) + 3] == playerForce) {
                                markTaken(this.targetCity);
                            }
                        }
                        // With attackTroops 10 and share 4, troopsLost is 6.
                        troopsLost = (byte) (attackTroops - share);
                        // The active slot passes to the current seat's owner in entry 3.
                        cityStats[(this.targetCity << 2) + 3] = cityStats[(attackerCity << 2) + 3];
                        cameraTargetX = savedCameraX;
                        cameraTargetY = savedCameraY;
                        generalActed[cityStats[(attackerCity << 2) + 2]] = true;
                        generalActed[cityStats[(this.targetCity << 2) + 2]] = true;
                    } else {
                        byte attackBase = commanderData[cityStats[(attackerCity << 2) + 2]][0];
                        byte defendBase = commanderData[cityStats[(this.targetCity << 2) + 2]][0];
                        // The active slot keeps its share of the two bases. For example,
                        // attackBase 3, defendBase 2 and amount 30 give 2*30/5 = 12.
                        cityStats[this.targetCity << 2] = (short) (defendBase * cityStats[this.targetCity << 2] / (attackBase + defendBase));
                        cameraTargetX = savedCameraX;
                        cameraTargetY = savedCameraY;
                        generalActed[cityStats[(attackerCity << 2) + 2]] = true;
                        battleOutcome = 2;
                    }
                    // All three outcomes end with neither slot left at 0.
                    if (cityStats[this.targetCity << 2] == 0) {
                        cityStats[this.targetCity << 2] = 1;
                    }
                    if (cityStats[attackerCity << 2] == 0) {
                        cityStats[attackerCity << 2] = 1;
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
                        if (ownedCityCount == 0) {
                            pushState((byte) 28);
                            animCounter = 0;
                            releaseImage(3, -1);
                            break;
                        }
                        if (ownedCityCount == 26) {
                            pushState((byte) 32);
                            animCounter = 0;
                            releaseImage(3, -1);
                            break;
                        }
                        clearStateStack();
                        if (aiTurn) {
                            pushState((byte) 49);
                            break;
                        }
                        phase = 31;
                        if (battleOutcome == 0) {
                            pushState((byte) 45);
                            // attackRange is troops[0]-1, at least 1. Any excess over
                            // cityData[slot][0] returns to the current seat, and attackTroops starts at
                            // half the range.
                            attackRange = (short) Math.max(1, troops[0] - 1);
                            if (attackRange > cityData[this.targetCity][0]) {
                                cityStats[attackerCity << 2] += attackRange - cityData[this.targetCity][0];
                                attackRange = cityData[this.targetCity][0];
                            }
                            attackTroops = (short) (attackRange >> 1);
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
                                // Confirming entry 0 starts the opponents' turns in state 49 from
                                // scanCity 0, after the per-slot refresh below.
                                pushState((byte) 49);
                                scanCity = 0;
                                // For each slot not owned by playerForce: clear its mark, add a
                                // quarter of cityData[slot][0] capped at that value, and add 5 to
                                // entry 1. For example, cap 40 adds 10.
                                for (byte slot = 0; slot < 26; slot++) {
                                    if (cityStats[(slot << 2) + 3] != playerForce) {
                                        generalActed[slot] = false;
                                        cityStats[slot << 2] += cityData[slot][0] >> 2;
                                        if (cityStats[slot << 2] > cityData[slot][0]) {
                                            cityStats[slot << 2] = cityData[slot][0];
                                        }
                                        cityStats[(slot << 2) + 1] += 5;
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
                                // Loaded images are released before state 42 is shown.
                                releaseAll();
                                updateTurnPhase();
                                pushState((byte) 42);
                                break;
                            case 3:
                                updateTurnPhase();
                                pushState((byte) 43);
                                // These images are released again when phase 43 is confirmed.
                                loadImages(4, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        // This menu has four entries, 0..3, and only the arrow key codes move it.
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
                        // Soft key -7 unwinds to phase 31 and starts a battle with true. Confirm
                        // only returns.
                        beginBattle(true);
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
        // Clearing the key makes each press act in one frame only. The early return in phase 8
        // skips this line.
        pendingKey = 0;
    }
}
