import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private Graphics graphics;
    private byte phase = 0;
    private byte stage = 0;
    /**
     * Rows 0, 2, 4 and 6 hold the hands of seats 8 to 11, rows 1, 3, 5 and 7 their laid-down
     * tiles, and row 8 the counts drawFromWall takes from.
     */
    private byte[][] grid = new byte[9][34];
    private byte[] hand = new byte[34];
    private byte[][] handCounts = new byte[4][34];
    private boolean needsRedraw = false;
    private byte currentPlayer;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('口');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private byte cursor;
    private byte choice = 0;
    private int chosenIndex = 0;
    private byte selectedTile;
    private byte drawnTile;
    private byte bestIndex;
    private byte claimSlot;
    private byte bonus;
    private short coinCount;
    private byte cursor2;
    private Image backgroundImage;
    private Random random;
    private Image[][] sprites = new Image[7][];
    private final String[] imagePaths = {"/ui", "/head", "/number", "/m", "/force", "/brick", "/title"};
    private byte[] pendingStack = new byte[136];
    private byte[] discardHistory = new byte[136];
    private int lastKeyTime;
    private short[] cellData = new short[104];
    private boolean[] cityOccupied = new boolean[26];
    private boolean[] unlocked = new boolean[6];
    private boolean hasDiscard = false;
    private boolean discardAvailable = false;
    private int idleTicks = 0;
    private boolean actionPending = false;
    private int[] levelScores = new int[10];
    /**
     * Per player, (kind, tile) pairs of laid-down sets: kind 0 quad, 1 triplet, 2 run by its
     * lowest tile. meldCounts gives the next free entry.
     */
    private int[][] scoreTable = new int[4][10];
    private int[] meldCounts = new int[4];
    private int discardCount = 0;
    private byte[] keyCounts = new byte[3];
    private final byte[] actionTable = {0, 1, 0, 0, 13, 1, 3, 1, 2, 15, 2, 5, 2, 4, 17, 3, 7, 3, 6, 19};
    private final byte[] neighborTable = {2, 3, 14, 15, 4, 5, 16, 17, 6, 7, 18, 19};
    private final byte[] jumpTable = {1, 0, 9, 15, 2, 2, 1, 10, 17, 4, 3, 2, 11, 19, 6};
    private final byte[] bonusTable = {2, 0, 4, 1, 6, 2};
    private byte activeSide = 0;
    private int firstRow = 0;
    private byte drawQueue;
    private byte claimMask;
    private byte drawStats;
    private boolean confirmed = false;
    private boolean drawing = false;
    /**
     * The first and last index of each block of nine, plus every index from 27 to 33.
     */
    private final byte[] terminalIndices = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean attacking = false;
    private int actionTarget;
    private int actionKind;
    private int[] scores = new int[4];
    private byte[] cellStates = new byte[40];

    private static boolean hasPair(byte[] counts, int tile) {
        if (counts[tile] >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Needs exactly three, so a tile held four times fails; hasPair accepts two or more.
     */
    private static boolean hasTriplet(byte[] counts, int tile) {
        if (counts[tile] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Bit 4 means the tile starts a run, bit 2 that it is the middle, bit 1 that it ends one. The
     * tile % 9 checks keep a run inside one block of nine, so tile 8 never joins 9 and 10.
     */
    private static byte getMeldMask(byte[] counts, int tile) {
        if (tile >= 27) {
            return 0;
        }
        byte mask = 0;
        if (tile % 9 < 7 && counts[tile + 1] > 0 && counts[tile + 2] > 0) {
            mask = 4;
        }
        if (tile % 9 < 8 && tile % 9 > 0 && counts[tile - 1] > 0 && counts[tile + 1] > 0) {
            mask |= 2;
        }
        if (tile % 9 > 1 && counts[tile - 1] > 0 && counts[tile - 2] > 0) {
            mask |= 1;
        }
        return mask;
    }

    private static byte countTiles(byte[] counts) {
        byte total = 0;
        for (int i = 0; i < 34; i++) {
            total += counts[i];
        }
        return total;
    }

    /**
     * Counts a laid-down row with a quad marked in handCounts for that seat counted as three, so
     * each set fills three slots. Example: a triplet and a marked quad give 3 + 3 = 6.
     */
    private byte countAvailable(byte[] counts, int row) {
        byte total = 0;
        for (int tile = 0; tile < 34; tile++) {
            total += counts[tile];
            if (counts[tile] == 4 && handCounts[row][tile] > 0) {
                total--;
            }
        }
        return total;
    }

    private static byte sumPrefix(byte[] counts, int end) {
        byte total = 0;
        for (int tile = 0; tile < end; tile++) {
            total += counts[tile];
        }
        return total;
    }

    private static byte sumRange(byte[] counts, int start, int end) {
        byte total = 0;
        for (int tile = start; tile < end; tile++) {
            total += counts[tile];
        }
        return total;
    }

    private static boolean allPresent(byte[] counts, int start, int end) {
        for (int tile = start; tile < end; tile++) {
            if (counts[tile] == 0) {
                return false;
            }
        }
        return true;
    }

    private static int countPresent(byte[] counts, int start, int end) {
        int total = 0;
        for (int tile = start; tile < end; tile++) {
            if (counts[tile] > 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * The count helpers match exact counts, so a triplet is not also counted as a pair.
     */
    private static int countPairs(byte[] counts) {
        int total = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (counts[tile] == 2) {
                total++;
            }
        }
        return total;
    }

    private static int countTriplets(byte[] counts) {
        int total = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (counts[tile] == 3) {
                total++;
            }
        }
        return total;
    }

    private static int countQuads(byte[] counts) {
        int total = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (counts[tile] == 4) {
                total++;
            }
        }
        return total;
    }

    private int countInDiscards(int row, int value) {
        int total = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (handCounts[row][tile] == value) {
                total++;
            }
        }
        return total;
    }

    /**
     * Carries out the claim staged in handleKeyInput for seat action. actionKind 0 ends in phase
     * 21, 1 makes a quad, 2 a triplet, 3 a run. actionTable has five entries per seat: player
     * index, laid-down row, handCounts row, hand row, next phase. Any action other than 8, 9 or 10
     * uses the fourth group.
     */
    private void executeAction(byte action) {
        int base = (action == 8 ? 0 : action == 9 ? 1 : action == 10 ? 2 : 3) * 5;
        switch (actionKind) {
            case 0:
                phase = 21;
                currentPlayer = actionTable[base];
                lastKeyTime = 0;
                cellStates[0] = 0;
                return;
            case 1:
                // handCounts marks the quad 1 when it comes wholly from the hand, with no discard
                // claimed and none laid down yet, and 2 otherwise.
                if (!confirmed && grid[actionTable[base + 1]][cursor2] == 0) {
                    handCounts[actionTable[base + 2]][cursor2] = 1;
                } else {
                    handCounts[actionTable[base + 2]][cursor2] = 2;
                }
                // Extending a laid-down triplet rewrites its existing kind 1 record to kind 0
                // instead of appending a new pair to scoreTable.
                if (grid[actionTable[base + 1]][cursor2] == 3) {
                    for (int idx = 0; idx < meldCounts[actionTable[base]]; idx += 2) {
                        if (scoreTable[actionTable[base]][idx] == 1 && scoreTable[actionTable[base]][idx + 1] == cursor2) {
                            scoreTable[actionTable[base]][idx] = 0;
                            break;
                        }
                    }
                } else {
                    scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = 0;
                    scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = cursor2;
                }
                grid[actionTable[base + 3]][cursor2] = 0;
                grid[actionTable[base + 1]][cursor2] = 4;
                // A quad claimed from a discard drops that discard from discardHistory. A quad
                // from the hand puts back the drawn tile that handleDraw took out again, unless
                // the quad is of that tile.
                if (confirmed) {
                    firstRow--;
                    confirmed = false;
                } else if (cursor2 != drawnTile) {
                    grid[actionTable[base + 3]][drawnTile]++;
                }
                discardAvailable = true;
                // With drawing false, the seat's next draw pops a new tile instead of reusing
                // drawnTile.
                setState(action, false);
                return;
            case 2:
                // Two tiles from the hand plus the discard make the laid-down triplet, and
                // firstRow-- takes the discard out of discardHistory.
                grid[actionTable[base + 3]][selectedTile] -= 2;
                grid[actionTable[base + 1]][selectedTile] += 3;
                scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = 1;
                scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = selectedTile;
                firstRow--;
                phase = actionTable[base + 4];
                // After a claim, hand and counted laid-down tiles total fourteen, so slot 13
                // resolves to the highest-indexed tile in hand. It is taken out and rechecked as
                // drawnTile because drawing stays true.
                drawnTile = findTile(actionTable[base + 3], 13);
                grid[actionTable[base + 3]][drawnTile]--;
                bonus = countTiles(grid[actionTable[base + 3]]);
                if (action == 8) {
                    claimSlot = 13;
                    confirmed = false;
                }
                setState(action, true);
                return;
            case 3:
                // chosenIndex counts only the set bits of claimMask, in the order 4, 2, 1.
                // Example: claimMask 5 with chosenIndex 1 selects claim 1, the run ending at
                // selectedTile.
                int idx = 0;
                int claim = 0;
                if ((claimMask & 4) > 0) {
                    if (chosenIndex == 0) {
                        claim = 4;
                    }
                    idx++;
                }
                if ((claimMask & 2) > 0) {
                    if (chosenIndex == idx) {
                        claim = 2;
                    }
                    idx++;
                }
                if ((claimMask & 1) > 0 && chosenIndex == idx) {
                    claim = 1;
                }
                // Each run record stores its lowest tile: selectedTile - 2, selectedTile - 1 or
                // selectedTile.
                switch (claim) {
                    case 1:
                        grid[actionTable[base + 3]][selectedTile - 1]--;
                        grid[actionTable[base + 3]][selectedTile - 2]--;
                        grid[actionTable[base + 1]][selectedTile]++;
                        grid[actionTable[base + 1]][selectedTile - 1]++;
                        grid[actionTable[base + 1]][selectedTile - 2]++;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = selectedTile - 2;
                        break;
                    case 2:
                        grid[actionTable[base + 3]][selectedTile + 1]--;
                        grid[actionTable[base + 3]][selectedTile - 1]--;
                        grid[actionTable[base + 1]][selectedTile]++;
                        grid[actionTable[base + 1]][selectedTile + 1]++;
                        grid[actionTable[base + 1]][selectedTile - 1]++;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = selectedTile - 1;
                        break;
                    case 4:
                        grid[actionTable[base + 3]][selectedTile + 1]--;
                        grid[actionTable[base + 3]][selectedTile + 2]--;
                        grid[actionTable[base + 1]][selectedTile]++;
                        grid[actionTable[base + 1]][selectedTile + 1]++;
                        grid[actionTable[base + 1]][selectedTile + 2]++;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        scoreTable[actionTable[base]][meldCounts[actionTable[base]]++] = selectedTile;
                        break;
                }
                firstRow--;
                phase = actionTable[base + 4];
                drawnTile = findTile(actionTable[base + 3], 13);
                grid[actionTable[base + 3]][drawnTile]--;
                bonus = countTiles(grid[actionTable[base + 3]]);
                if (action == 8) {
                    claimSlot = 13;
                }
                setState(action, true);
                return;
        }
    }

    /**
     * Handles a draw for seats 9, 10 and 11. neighborTable has four entries per seat: hand row,
     * laid-down row, claim phase, discard phase. Any other seat uses the third group. Example:
     * seat 10 gives slot 4, hand row 4, laid-down row 5.
     */
    private void handleDraw(int seat) {
        int slot = (seat == 9 ? 0 : seat == 10 ? 1 : 2) << 2;
        if (!drawing) {
            hasDiscard = true;
            drawnTile = popPendingTile();
            if (drawnTile < 0) {
                return;
            }
            drawing = true;
        }
        // The drawn tile is counted in only for the win test. checkHandComplete empties the copy
        // in hand as it goes, and needsRedraw must be cleared first because it marks a pair
        // already taken.
        grid[neighborTable[slot]][drawnTile]++;
        setHand(grid[neighborTable[slot]]);
        boolean canWin = false;
        needsRedraw = false;
        if (checkWin(grid[neighborTable[slot]]) != 0 || checkHandComplete()) {
            canWin = true;
        }
        grid[neighborTable[slot]][drawnTile]--;
        // A triplet of the drawn tile in hand or laid down, or any quad in hand, offers a quad.
        // cursor2 then names the first quad in index order, or else the drawn tile.
        boolean hasMeld = hasTriplet(grid[neighborTable[slot]], drawnTile);
        if (grid[neighborTable[slot + 1]][drawnTile] == 3 || countQuads(grid[neighborTable[slot]]) > 0) {
            hasMeld = true;
        }
        if (!canWin && !hasMeld) {
            phase = neighborTable[slot + 3];
            bonus = countTiles(grid[neighborTable[slot]]);
            return;
        }
        if (countQuads(grid[neighborTable[slot]]) > 0) {
            for (byte tile = 0; tile < 34; tile++) {
                if (grid[neighborTable[slot]][tile] == 4) {
                    cursor2 = tile;
                    break;
                }
            }
        } else {
            cursor2 = drawnTile;
        }
        phase = neighborTable[slot + 2];
        setClaims(canWin, hasMeld, false, false, false, true);
    }

    /**
     * Responds for a seat in priority order unlocked[0] to unlocked[3]. The first call for an
     * action stages it in phase 22, and actionPending keeps later calls from staging it again.
     * jumpTable per seat: player index at 0, keyCounts index at 1, pass phase at 3, hand row at 4.
     * Any seat other than 9 or 10 uses the third group.
     */
    private void handleKeyInput(int seat) {
        int base = (seat == 9 ? 0 : seat == 10 ? 1 : 2) * 5;
        if (unlocked[0]) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionTarget = jumpTable[base];
                actionKind = 0;
                return;
            }
        } else if (unlocked[1] && canClaim(1, keyCounts[jumpTable[base + 1]], cursor2, jumpTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionTarget = jumpTable[base];
                actionKind = 1;
                return;
            }
        } else if (unlocked[2] && canClaim(2, keyCounts[jumpTable[base + 1]], selectedTile, jumpTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionTarget = jumpTable[base];
                actionKind = 2;
                return;
            }
        } else if (unlocked[3] && canClaim(3, keyCounts[jumpTable[base + 1]], selectedTile, jumpTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionTarget = jumpTable[base];
                actionKind = 3;
                return;
            }
        } else {
            // With unlocked[5], play moves to the seat's discard phase. Otherwise a waiting
            // discard claim is dropped and play goes to the seat after drawQueue.
            if (unlocked[5]) {
                phase = jumpTable[base + 3];
                bonus = countTiles(grid[jumpTable[base + 4]]);
                return;
            }
            if (confirmed) {
                confirmed = false;
                nextSeat(drawQueue);
            }
        }
    }

    private void chooseTile(byte seat) {
        int base = (seat == 9 ? 0 : seat == 10 ? 1 : 2) << 1;
        claimSlot = chooseDiscard(bonusTable[base], keyCounts[bonusTable[base + 1]]);
        discardTile(seat, findTile(bonusTable[base], claimSlot));
    }

    /**
     * Offers the discard to the other three seats in turn order, wrapping from 11 to 8. A win is
     * checked first, then a triplet or quad from a held pair or triplet, then a run for the next
     * seat only. The first seat that qualifies gets the claim.
     */
    private void discardAndAdvance(byte seat, byte tile) {
        discardHistory[firstRow++] = tile;
        this.selectedTile = tile;
        cursor2 = this.selectedTile;
        activeSide = (byte) (seat - 8);
        drawQueue = seat;
        for (int turn = 0; turn < 3; turn++) {
            if (++seat > 11) {
                seat = 8;
            }
            int row = (seat - 8) * 2;
            grid[row][this.selectedTile]++;
            setHand(grid[row]);
            int win = 0;
            needsRedraw = false;
            if (checkHandComplete() || checkWin(grid[row]) != 0) {
                win = 1;
            }
            grid[row][this.selectedTile]--;
            if (win != 0) {
                // Seat 8 chooses in phase 12, and it is offered a run only when seat 11 discarded.
                if (seat == 8) {
                    claimMask = getMeldMask(grid[row], this.selectedTile);
                    if (claimMask > 0) {
                        drawStats = 0;
                        if ((claimMask & 4) > 0) {
                            drawStats++;
                        }
                        if ((claimMask & 1) > 0) {
                            drawStats++;
                        }
                        if ((claimMask & 2) > 0) {
                            drawStats++;
                        }
                    }
                    setClaims(true, hasTriplet(grid[row], this.selectedTile), hasPair(grid[row], this.selectedTile), drawQueue == 11 && claimMask != 0, true, false);
                    phase = 12;
                    chosenIndex = 0;
                    confirmed = true;
                    choice = 0;
                    return;
                }
                // Another seat takes the win only when its scores entry differs from the
                // discarder's; otherwise the scan goes on.
                if (scores[row >> 1] != scores[activeSide]) {
                    phase = 22;
                    actionTarget = row >> 1;
                    actionKind = 0;
                    idleTicks = 0;
                    confirmed = true;
                    return;
                }
            }
        }
        byte nextSeat = drawQueue;
        int scan = 0;
        while (scan < 3) {
            if (++nextSeat > 11) {
                nextSeat = 8;
            }
            int row = (nextSeat - 8) * 2;
            boolean triplet = hasTriplet(grid[row], this.selectedTile);
            boolean pair = hasPair(grid[row], this.selectedTile);
            if (!triplet && !pair) {
                scan++;
                continue;
            }
            if (nextSeat == 8) {
                claimMask = getMeldMask(grid[row], this.selectedTile);
                if (claimMask > 0) {
                    drawStats = 0;
                    if ((claimMask & 4) > 0) {
                        drawStats++;
                    }
                    if ((claimMask & 1) > 0) {
                        drawStats++;
                    }
                    if ((claimMask & 2) > 0) {
                        drawStats++;
                    }
                }
                setClaims(false, triplet, pair, drawQueue == 11 && claimMask != 0, true, false);
                phase = 12;
                chosenIndex = 0;
                confirmed = true;
                // choice is preset to 1 for a held triplet and 2 for a pair.
                choice = (byte) (triplet ? 1 : 2);
                return;
            }
            setClaims(false, triplet, pair, false, true, false);
            // Seats 9, 10 and 11 get phases 14, 16 and 18.
            phase = (byte) (12 + row);
            confirmed = true;
            return;
        }
        byte second;
        if ((second = (byte) (drawQueue + 1)) > 11) {
            second = 8;
        }
        int row = (second - 8) * 2;
        claimMask = getMeldMask(grid[row], this.selectedTile);
        if (claimMask > 0) {
            drawStats = 0;
            if ((claimMask & 4) > 0) {
                drawStats++;
            }
            if ((claimMask & 1) > 0) {
                drawStats++;
            }
            if ((claimMask & 2) > 0) {
                drawStats++;
            }
            setClaims(false, false, false, true, true, false);
            choice = 3;
            if (second != 8) {
                // claimMask > 0 makes drawStats at least 1, so the modulo is defined.
                chosenIndex = nextRandomByte() % drawStats;
            }
            phase = (byte) (12 + row);
            confirmed = true;
            return;
        }
    }

    /**
     * Phases 8 to 11 are seat turns. Clearing drawing makes that seat pop a fresh tile.
     */
    private void nextSeat(byte seat) {
        byte next;
        if ((next = (byte) (seat + 1)) > 11) {
            next = 8;
        }
        phase = next;
        drawing = false;
    }

    private void setState(byte phase, boolean drawing) {
        this.phase = phase;
        this.drawing = drawing;
    }

    /**
     * pendingStack is used top-down with coinCount as its size. When it is empty, phase 20 is set
     * and -1 returned, which handleDraw checks before using the tile.
     */
    private byte popPendingTile() {
        if (coinCount > 0) {
            return pendingStack[--coinCount];
        }
        phase = 20;
        return -1;
    }

    /**
     * Maps a slot number to a tile index by walking the hand row in index order, after skipping
     * the laid-down tiles counted by countAvailable. Slot 13 is the held drawn tile when hand and
     * laid-down tiles total 13. Example: nothing laid down, one of tile 2 and two of tile 5, slot
     * 2: remaining starts at 3, drops to 2 at tile 2 and to 0 at tile 5, so 5 is returned. Returns
     * -1 when the slot lies past the last tile.
     */
    private byte findTile(int row, int count) {
        byte handSize = countAvailable(grid[row + 1], row >> 1);
        if (count == 13 && countTiles(grid[row]) + handSize == 13) {
            return drawnTile;
        }
        int remaining = count - handSize;
        remaining++;
        for (byte tile = 0; tile < 34; tile++) {
            if (grid[row][tile] > 0) {
                remaining -= grid[row][tile];
            }
            if (remaining <= 0) {
                return tile;
            }
        }
        return -1;
    }

    /**
     * Steps by 3 modulo 34 from start. Because 3 and 34 share no factor, all 34 indices are
     * visited before start comes round again. Example: 32 goes to 1, then 4. start must be 0 to
     * 33, and -1 means row 8 is empty.
     */
    private byte drawFromWall(int start) {
        byte tile = (byte) start;
        while (grid[8][tile] <= 0) {
            if ((tile += 3) >= 34) {
                tile -= 34;
            }
            if (tile == start) {
                return -1;
            }
        }
        grid[8][tile]--;
        return tile;
    }

    // Checks a 14-tile hand for the special winning patterns; returns 0 when none applies.
    private int checkWin(byte[] counts) {
        if (countTiles(counts) != 14) {
            attacking = false;
            return 0;
        }
        int pairs;
        // A quad counts as two pairs: five pairs plus one quad give 5 + 2 = 7.
        if ((pairs = countPairs(counts)) + countQuads(counts) * 2 == 7) {
            attacking = true;
            return 1;
        }
        // With fourteen tiles, all thirteen terminalIndices present plus exactly one count of two
        // leaves no room for any other tile.
        if (pairs == 1) {
            int ok = 1;
            for (int pos = 0; pos < terminalIndices.length; pos++) {
                if (counts[terminalIndices[pos]] == 0) {
                    ok = 0;
                    break;
                }
            }
            if (ok != 0) {
                attacking = true;
                return 2;
            }
        }
        // Only single tiles qualify, and at most nine may have indices below 27, so at least five
        // of the fourteen lie from 27 to 33.
        if (pairs == 0 && countQuads(counts) == 0 && countTriplets(counts) == 0 && sumPrefix(counts, 27) <= 9) {
            int ok = 1;
            boolean[] suitUsed = new boolean[9];
            for (int pos = 0; pos < 9; pos++) {
                suitUsed[pos] = false;
            }
            // Within a block of nine, each held tile must be followed by two empty places, so held
            // positions are at least three apart. suitUsed then forbids the same position in
            // another block. Example: 0, 3, 6 with 10, 13, 16 passes, since positions 1, 4, 7
            // differ from 0, 3, 6.
            for (int pos = 0; pos < 9; pos++) {
                if (counts[pos] > 0) {
                    suitUsed[pos] = true;
                    if (++pos < 9 && counts[pos] == 0) {
                        if (++pos < 9 && counts[pos] > 0) {
                            ok = 0;
                            break;
                        }
                    } else if (pos < 9 && counts[pos] > 0) {
                        ok = 0;
                        break;
                    }
                    if (pos >= 9) {
                        pos = 8;
                    }
                }
            }
            if (ok != 0) {
                for (int pos = 9; pos < 18; pos++) {
                    if (counts[pos] > 0) {
                        if (suitUsed[pos - 9]) {
                            ok = 0;
                            break;
                        }
                        suitUsed[pos - 9] = true;
                        if (++pos < 18 && counts[pos] == 0) {
                            if (++pos < 18 && counts[pos] > 0) {
                                ok = 0;
                                break;
                            }
                        } else if (pos < 18 && counts[pos] > 0) {
                            ok = 0;
                            break;
                        }
                        if (pos >= 18) {
                            pos = 17;
                        }
                    }
                }
                if (ok != 0) {
                    for (int pos = 18; pos < 27; pos++) {
                        if (counts[pos] > 0) {
                            if (suitUsed[pos - 18]) {
                                ok = 0;
                                break;
                            }
                            suitUsed[pos - 18] = true;
                            if (++pos < 27 && counts[pos] == 0) {
                                if (++pos < 27 && counts[pos] > 0) {
                                    ok = 0;
                                    break;
                                }
                            } else if (pos < 27 && counts[pos] > 0) {
                                ok = 0;
                                break;
                            }
                            if (pos >= 27) {
                                pos = 26;
                            }
                        }
                    }
                }
            }
            if (ok != 0) {
                attacking = true;
                return 3;
            }
        }
        attacking = false;
        return 0;
    }

    // Recursively splits the hand into melds and a single pair, recording each step in levelScores.
    private boolean checkHandComplete() {
        // Success needs every tile used and exactly one pair taken, as marked by needsRedraw.
        if (countTiles(hand) == 0) {
            if (needsRedraw) {
                return true;
            }
            return false;
        }
        // Sets are tried as quad, triplet, pair, then run. Each failed branch restores hand and
        // pops its two levelScores entries, so discardCount returns to its starting value. Success
        // leaves the records in place, with bestIndex on the pair tile.
        for (byte tile = 0; tile < 34; tile++) {
            if (hand[tile] != 0) {
                if (hand[tile] == 4) {
                    hand[tile] -= 4;
                    levelScores[discardCount++] = 0;
                    levelScores[discardCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    discardCount -= 2;
                    hand[tile] += 4;
                }
                if (hand[tile] >= 3) {
                    hand[tile] -= 3;
                    levelScores[discardCount++] = 1;
                    levelScores[discardCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    discardCount -= 2;
                    hand[tile] += 3;
                }
                if (!needsRedraw && hand[tile] >= 2) {
                    needsRedraw = true;
                    bestIndex = tile;
                    hand[tile] -= 2;
                    levelScores[discardCount++] = 3;
                    levelScores[discardCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    discardCount -= 2;
                    hand[tile] += 2;
                    needsRedraw = false;
                }
                // Indices 27 and up cannot start a run, so once their sets fail there is no split.
                if (tile >= 27) {
                    return false;
                }
                if (tile % 9 != 7 && tile % 9 != 8 && hand[tile + 1] > 0 && hand[tile + 2] > 0) {
                    hand[tile]--;
                    hand[tile + 1]--;
                    hand[tile + 2]--;
                    levelScores[discardCount++] = 2;
                    levelScores[discardCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    discardCount -= 2;
                    hand[tile]++;
                    hand[tile + 1]++;
                    hand[tile + 2]++;
                }
            }
        }
        return false;
    }

}
