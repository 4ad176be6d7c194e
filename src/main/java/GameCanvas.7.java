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
     * tiles, and row 8 the counts takeTile takes from.
     */
    private byte[][] tileCounts = new byte[9][34];
    private byte[] hand = new byte[34];
    private byte[][] kongTypes = new byte[4][34];
    private boolean pairTaken = false;
    private byte currentPlayer;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('口');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private byte dealerSeat;
    private byte choice = 0;
    private int chowChoice = 0;
    private byte claimTile;
    private byte drawnTile;
    private byte pairTile;
    private byte discardSlot;
    private byte concealedCount;
    private short wallCount;
    private byte kongTile;
    private Image backgroundImage;
    private Random random;
    private Image[][] sprites = new Image[7][];
    private final String[] imagePaths = {"/ui", "/head", "/number", "/m", "/force", "/brick", "/title"};
    private byte[] wallTiles = new byte[136];
    private byte[] discardHistory = new byte[136];
    private int listScroll;
    private short[] cityStats = new short[104];
    private boolean[] generalActed = new boolean[26];
    private boolean[] actionEnabled = new boolean[6];
    private boolean selfDrawn = false;
    private boolean drawPending = false;
    private int idleTicks = 0;
    private boolean actionPending = false;
    private int[] currentMelds = new int[10];
    /**
     * Per player, (kind, tile) pairs of laid-down sets: kind 0 quad, 1 triplet, 2 run by its
     * lowest tile. meldCounts gives the next free entry.
     */
    private int[][] playerMelds = new int[4][10];
    private int[] meldCounts = new int[4];
    private int currentMeldCount = 0;
    private byte[] aiStrategy = new byte[3];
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
    /**
     * The first and last index of each block of nine, plus every index from 27 to 33.
     */
    private final byte[] terminalIndices = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean showHand = false;
    private int actionPlayer;
    private int actionKind;
    private int[] playerTeams = new int[4];
    private byte[] fanList = new byte[40];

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
     * Counts a laid-down row with a quad marked in kongTypes for that seat counted as three, so
     * each set fills three slots. Example: a triplet and a marked quad give 3 + 3 = 6.
     */
    private byte countMeldSlots(byte[] counts, int row) {
        byte total = 0;
        for (int tile = 0; tile < 34; tile++) {
            total += counts[tile];
            if (counts[tile] == 4 && kongTypes[row][tile] > 0) {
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

    private int countKongsOfType(int row, int kongType) {
        int total = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (kongTypes[row][tile] == kongType) {
                total++;
            }
        }
        return total;
    }

    /**
     * Carries out the claim staged in handleAiClaim for the given seat. actionKind 0 ends in phase
     * 21, 1 makes a quad, 2 a triplet, 3 a run. actionTable has five entries per seat: player
     * index, laid-down row, kongTypes row, hand row, next phase. Any seat other than 8, 9 or 10
     * uses the fourth group.
     */
    private void executeAction(byte seat) {
        int base = (seat == 8 ? 0 : seat == 9 ? 1 : seat == 10 ? 2 : 3) * 5;
        switch (actionKind) {
            case 0:
                phase = 21;
                currentPlayer = actionTable[base];
                listScroll = 0;
                fanList[0] = 0;
                return;
            case 1:
                // kongTypes marks the quad 1 when it comes wholly from the hand, with no discard
                // claimed and none laid down yet, and 2 otherwise.
                if (!discardOffered && tileCounts[actionTable[base + 1]][kongTile] == 0) {
                    kongTypes[actionTable[base + 2]][kongTile] = 1;
                } else {
                    kongTypes[actionTable[base + 2]][kongTile] = 2;
                }
                // Extending a laid-down triplet rewrites its existing kind 1 record to kind 0
                // instead of appending a new pair to playerMelds.
                if (tileCounts[actionTable[base + 1]][kongTile] == 3) {
                    for (int idx = 0; idx < meldCounts[actionTable[base]]; idx += 2) {
                        if (playerMelds[actionTable[base]][idx] == 1 && playerMelds[actionTable[base]][idx + 1] == kongTile) {
                            playerMelds[actionTable[base]][idx] = 0;
                            break;
                        }
                    }
                } else {
                    playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = 0;
                    playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = kongTile;
                }
                tileCounts[actionTable[base + 3]][kongTile] = 0;
                tileCounts[actionTable[base + 1]][kongTile] = 4;
                // A quad claimed from a discard drops that discard from discardHistory. A quad
                // from the hand puts back the drawn tile that handleDraw took out again, unless
                // the quad is of that tile.
                if (discardOffered) {
                    discardCount--;
                    discardOffered = false;
                } else if (kongTile != drawnTile) {
                    tileCounts[actionTable[base + 3]][drawnTile]++;
                }
                drawPending = true;
                // With drawing false, the seat's next draw pops a new tile instead of reusing
                // drawnTile.
                setState(seat, false);
                return;
            case 2:
                // Two tiles from the hand plus the discard make the laid-down triplet, and
                // discardCount-- takes the discard out of discardHistory.
                tileCounts[actionTable[base + 3]][claimTile] -= 2;
                tileCounts[actionTable[base + 1]][claimTile] += 3;
                playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = 1;
                playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = claimTile;
                discardCount--;
                phase = actionTable[base + 4];
                // After a claim, hand and counted laid-down tiles total fourteen, so slot 13
                // resolves to the highest-indexed tile in hand. It is taken out and rechecked as
                // drawnTile because drawing stays true.
                drawnTile = findTile(actionTable[base + 3], 13);
                tileCounts[actionTable[base + 3]][drawnTile]--;
                concealedCount = countTiles(tileCounts[actionTable[base + 3]]);
                if (seat == 8) {
                    discardSlot = 13;
                    discardOffered = false;
                }
                setState(seat, true);
                return;
            case 3:
                // chowChoice counts only the set bits of chowMask, in the order 4, 2, 1.
                // Example: chowMask 5 with chowChoice 1 selects claim 1, the run ending at
                // claimTile.
                int idx = 0;
                int claim = 0;
                if ((chowMask & 4) > 0) {
                    if (chowChoice == 0) {
                        claim = 4;
                    }
                    idx++;
                }
                if ((chowMask & 2) > 0) {
                    if (chowChoice == idx) {
                        claim = 2;
                    }
                    idx++;
                }
                if ((chowMask & 1) > 0 && chowChoice == idx) {
                    claim = 1;
                }
                // Each run record stores its lowest tile: claimTile - 2, claimTile - 1 or
                // claimTile.
                switch (claim) {
                    case 1:
                        tileCounts[actionTable[base + 3]][claimTile - 1]--;
                        tileCounts[actionTable[base + 3]][claimTile - 2]--;
                        tileCounts[actionTable[base + 1]][claimTile]++;
                        tileCounts[actionTable[base + 1]][claimTile - 1]++;
                        tileCounts[actionTable[base + 1]][claimTile - 2]++;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = claimTile - 2;
                        break;
                    case 2:
                        tileCounts[actionTable[base + 3]][claimTile + 1]--;
                        tileCounts[actionTable[base + 3]][claimTile - 1]--;
                        tileCounts[actionTable[base + 1]][claimTile]++;
                        tileCounts[actionTable[base + 1]][claimTile + 1]++;
                        tileCounts[actionTable[base + 1]][claimTile - 1]++;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = claimTile - 1;
                        break;
                    case 4:
                        tileCounts[actionTable[base + 3]][claimTile + 1]--;
                        tileCounts[actionTable[base + 3]][claimTile + 2]--;
                        tileCounts[actionTable[base + 1]][claimTile]++;
                        tileCounts[actionTable[base + 1]][claimTile + 1]++;
                        tileCounts[actionTable[base + 1]][claimTile + 2]++;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = 2;
                        playerMelds[actionTable[base]][meldCounts[actionTable[base]]++] = claimTile;
                        break;
                }
                discardCount--;
                phase = actionTable[base + 4];
                drawnTile = findTile(actionTable[base + 3], 13);
                tileCounts[actionTable[base + 3]][drawnTile]--;
                concealedCount = countTiles(tileCounts[actionTable[base + 3]]);
                if (seat == 8) {
                    discardSlot = 13;
                }
                setState(seat, true);
                return;
        }
    }

    /**
     * Handles a draw for seats 9, 10 and 11. drawSeatTable has four entries per seat: hand row,
     * laid-down row, claim phase, discard phase. Any other seat uses the third group. Example:
     * seat 10 gives slot 4, hand row 4, laid-down row 5.
     */
    private void handleDraw(int seat) {
        int slot = (seat == 9 ? 0 : seat == 10 ? 1 : 2) << 2;
        if (!drawing) {
            selfDrawn = true;
            drawnTile = popWallTile();
            if (drawnTile < 0) {
                return;
            }
            drawing = true;
        }
        // The drawn tile is counted in only for the win test. checkHandComplete empties the copy
        // in hand as it goes, and pairTaken must be cleared first because it marks a pair
        // already taken.
        tileCounts[drawSeatTable[slot]][drawnTile]++;
        setHand(tileCounts[drawSeatTable[slot]]);
        boolean canWin = false;
        pairTaken = false;
        if (checkWin(tileCounts[drawSeatTable[slot]]) != 0 || checkHandComplete()) {
            canWin = true;
        }
        tileCounts[drawSeatTable[slot]][drawnTile]--;
        // A triplet of the drawn tile in hand or laid down, or any quad in hand, offers a quad.
        // kongTile then names the first quad in index order, or else the drawn tile.
        boolean canKong = hasTriplet(tileCounts[drawSeatTable[slot]], drawnTile);
        if (tileCounts[drawSeatTable[slot + 1]][drawnTile] == 3 || countQuads(tileCounts[drawSeatTable[slot]]) > 0) {
            canKong = true;
        }
        if (!canWin && !canKong) {
            phase = drawSeatTable[slot + 3];
            concealedCount = countTiles(tileCounts[drawSeatTable[slot]]);
            return;
        }
        if (countQuads(tileCounts[drawSeatTable[slot]]) > 0) {
            for (byte tile = 0; tile < 34; tile++) {
                if (tileCounts[drawSeatTable[slot]][tile] == 4) {
                    kongTile = tile;
                    break;
                }
            }
        } else {
            kongTile = drawnTile;
        }
        phase = drawSeatTable[slot + 2];
        setClaims(canWin, canKong, false, false, false, true);
    }

    /**
     * Responds for a seat in priority order actionEnabled[0] to actionEnabled[3]. The first call for an
     * action stages it in phase 22, and actionPending keeps later calls from staging it again.
     * claimSeatTable per seat: player index at 0, aiStrategy index at 1, pass phase at 3, hand row at 4.
     * Any seat other than 9 or 10 uses the third group.
     */
    private void handleAiClaim(int seat) {
        int base = (seat == 9 ? 0 : seat == 10 ? 1 : 2) * 5;
        if (actionEnabled[0]) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionPlayer = claimSeatTable[base];
                actionKind = 0;
                return;
            }
        } else if (actionEnabled[1] && canClaim(1, aiStrategy[claimSeatTable[base + 1]], kongTile, claimSeatTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionPlayer = claimSeatTable[base];
                actionKind = 1;
                return;
            }
        } else if (actionEnabled[2] && canClaim(2, aiStrategy[claimSeatTable[base + 1]], claimTile, claimSeatTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionPlayer = claimSeatTable[base];
                actionKind = 2;
                return;
            }
        } else if (actionEnabled[3] && canClaim(3, aiStrategy[claimSeatTable[base + 1]], claimTile, claimSeatTable[base + 1])) {
            if (!actionPending) {
                actionPending = true;
                phase = 22;
                actionPlayer = claimSeatTable[base];
                actionKind = 3;
                return;
            }
        } else {
            // With actionEnabled[5], play moves to the seat's discard phase. Otherwise a waiting
            // discard claim is dropped and play goes to the seat after discardingSeat.
            if (actionEnabled[5]) {
                phase = claimSeatTable[base + 3];
                concealedCount = countTiles(tileCounts[claimSeatTable[base + 4]]);
                return;
            }
            if (discardOffered) {
                discardOffered = false;
                nextSeat(discardingSeat);
            }
        }
    }

    private void chooseTile(byte seat) {
        int base = (seat == 9 ? 0 : seat == 10 ? 1 : 2) << 1;
        discardSlot = chooseDiscard(discardSeatTable[base], aiStrategy[discardSeatTable[base + 1]]);
        discardTile(seat, findTile(discardSeatTable[base], discardSlot));
    }

    /**
     * Offers the discard to the other three seats in turn order, wrapping from 11 to 8. A win is
     * checked first, then a triplet or quad from a held pair or triplet, then a run for the next
     * seat only. The first seat that qualifies gets the claim.
     */
    private void discardAndAdvance(byte seat, byte tile) {
        discardHistory[discardCount++] = tile;
        this.claimTile = tile;
        kongTile = this.claimTile;
        discardingPlayer = (byte) (seat - 8);
        discardingSeat = seat;
        for (int turn = 0; turn < 3; turn++) {
            if (++seat > 11) {
                seat = 8;
            }
            int row = (seat - 8) * 2;
            tileCounts[row][this.claimTile]++;
            setHand(tileCounts[row]);
            int win = 0;
            pairTaken = false;
            if (checkHandComplete() || checkWin(tileCounts[row]) != 0) {
                win = 1;
            }
            tileCounts[row][this.claimTile]--;
            if (win != 0) {
                // Seat 8 chooses in phase 12, and it is offered a run only when seat 11 discarded.
                if (seat == 8) {
                    chowMask = getMeldMask(tileCounts[row], this.claimTile);
                    if (chowMask > 0) {
                        chowCount = 0;
                        if ((chowMask & 4) > 0) {
                            chowCount++;
                        }
                        if ((chowMask & 1) > 0) {
                            chowCount++;
                        }
                        if ((chowMask & 2) > 0) {
                            chowCount++;
                        }
                    }
                    setClaims(true, hasTriplet(tileCounts[row], this.claimTile), hasPair(tileCounts[row], this.claimTile), discardingSeat == 11 && chowMask != 0, true, false);
                    phase = 12;
                    chowChoice = 0;
                    discardOffered = true;
                    choice = 0;
                    return;
                }
                // Another seat takes the win only when its playerTeams entry differs from the
                // discarder's; otherwise the scan goes on.
                if (playerTeams[row >> 1] != playerTeams[discardingPlayer]) {
                    phase = 22;
                    actionPlayer = row >> 1;
                    actionKind = 0;
                    idleTicks = 0;
                    discardOffered = true;
                    return;
                }
            }
        }
        byte nextSeat = discardingSeat;
        int scan = 0;
        while (scan < 3) {
            if (++nextSeat > 11) {
                nextSeat = 8;
            }
            int row = (nextSeat - 8) * 2;
            boolean triplet = hasTriplet(tileCounts[row], this.claimTile);
            boolean pair = hasPair(tileCounts[row], this.claimTile);
            if (!triplet && !pair) {
                scan++;
                continue;
            }
            if (nextSeat == 8) {
                chowMask = getMeldMask(tileCounts[row], this.claimTile);
                if (chowMask > 0) {
                    chowCount = 0;
                    if ((chowMask & 4) > 0) {
                        chowCount++;
                    }
                    if ((chowMask & 1) > 0) {
                        chowCount++;
                    }
                    if ((chowMask & 2) > 0) {
                        chowCount++;
                    }
                }
                setClaims(false, triplet, pair, discardingSeat == 11 && chowMask != 0, true, false);
                phase = 12;
                chowChoice = 0;
                discardOffered = true;
                // choice is preset to 1 for a held triplet and 2 for a pair.
                choice = (byte) (triplet ? 1 : 2);
                return;
            }
            setClaims(false, triplet, pair, false, true, false);
            // Seats 9, 10 and 11 get phases 14, 16 and 18.
            phase = (byte) (12 + row);
            discardOffered = true;
            return;
        }
        byte second;
        if ((second = (byte) (discardingSeat + 1)) > 11) {
            second = 8;
        }
        int row = (second - 8) * 2;
        chowMask = getMeldMask(tileCounts[row], this.claimTile);
        if (chowMask > 0) {
            chowCount = 0;
            if ((chowMask & 4) > 0) {
                chowCount++;
            }
            if ((chowMask & 1) > 0) {
                chowCount++;
            }
            if ((chowMask & 2) > 0) {
                chowCount++;
            }
            setClaims(false, false, false, true, true, false);
            choice = 3;
            if (second != 8) {
                // chowMask > 0 makes chowCount at least 1, so the modulo is defined.
                chowChoice = nextRandomByte() % chowCount;
            }
            phase = (byte) (12 + row);
            discardOffered = true;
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
     * wallTiles is used top-down with wallCount as its size. When it is empty, phase 20 is set
     * and -1 returned, which handleDraw checks before using the tile.
     */
    private byte popWallTile() {
        if (wallCount > 0) {
            return wallTiles[--wallCount];
        }
        phase = 20;
        return -1;
    }

    /**
     * Maps a slot number to a tile index by walking the hand row in index order, after skipping
     * the laid-down tiles counted by countMeldSlots. Slot 13 is the held drawn tile when hand and
     * laid-down tiles total 13. Example: nothing laid down, one of tile 2 and two of tile 5, slot
     * 2: remaining starts at 3, drops to 2 at tile 2 and to 0 at tile 5, so 5 is returned. Returns
     * -1 when the slot lies past the last tile.
     */
    private byte findTile(int row, int slot) {
        byte meldSlots = countMeldSlots(tileCounts[row + 1], row >> 1);
        if (slot == 13 && countTiles(tileCounts[row]) + meldSlots == 13) {
            return drawnTile;
        }
        int remaining = slot - meldSlots;
        remaining++;
        for (byte tile = 0; tile < 34; tile++) {
            if (tileCounts[row][tile] > 0) {
                remaining -= tileCounts[row][tile];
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
    private byte takeTile(int start) {
        byte tile = (byte) start;
        while (tileCounts[8][tile] <= 0) {
            if ((tile += 3) >= 34) {
                tile -= 34;
            }
            if (tile == start) {
                return -1;
            }
        }
        tileCounts[8][tile]--;
        return tile;
    }

    // Checks a 14-tile hand for the special winning patterns; returns 0 when none applies.
    private int checkWin(byte[] counts) {
        if (countTiles(counts) != 14) {
            showHand = false;
            return 0;
        }
        int pairs;
        // A quad counts as two pairs: five pairs plus one quad give 5 + 2 = 7.
        if ((pairs = countPairs(counts)) + countQuads(counts) * 2 == 7) {
            showHand = true;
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
                showHand = true;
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
                showHand = true;
                return 3;
            }
        }
        showHand = false;
        return 0;
    }

    // Recursively splits the hand into melds and a single pair, recording each step in currentMelds.
    private boolean checkHandComplete() {
        // Success needs every tile used and exactly one pair taken, as marked by pairTaken.
        if (countTiles(hand) == 0) {
            if (pairTaken) {
                return true;
            }
            return false;
        }
        // Sets are tried as quad, triplet, pair, then run. Each failed branch restores hand and
        // pops its two currentMelds entries, so currentMeldCount returns to its starting value. Success
        // leaves the records in place, with pairTile on the pair tile.
        for (byte tile = 0; tile < 34; tile++) {
            if (hand[tile] != 0) {
                if (hand[tile] == 4) {
                    hand[tile] -= 4;
                    currentMelds[currentMeldCount++] = 0;
                    currentMelds[currentMeldCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    currentMeldCount -= 2;
                    hand[tile] += 4;
                }
                if (hand[tile] >= 3) {
                    hand[tile] -= 3;
                    currentMelds[currentMeldCount++] = 1;
                    currentMelds[currentMeldCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    currentMeldCount -= 2;
                    hand[tile] += 3;
                }
                if (!pairTaken && hand[tile] >= 2) {
                    pairTaken = true;
                    pairTile = tile;
                    hand[tile] -= 2;
                    currentMelds[currentMeldCount++] = 3;
                    currentMelds[currentMeldCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    currentMeldCount -= 2;
                    hand[tile] += 2;
                    pairTaken = false;
                }
                // Indices 27 and up cannot start a run, so once their sets fail there is no split.
                if (tile >= 27) {
                    return false;
                }
                if (tile % 9 != 7 && tile % 9 != 8 && hand[tile + 1] > 0 && hand[tile + 2] > 0) {
                    hand[tile]--;
                    hand[tile + 1]--;
                    hand[tile + 2]--;
                    currentMelds[currentMeldCount++] = 2;
                    currentMelds[currentMeldCount++] = tile;
                    if (checkHandComplete()) {
                        return true;
                    }
                    currentMeldCount -= 2;
                    hand[tile]++;
                    hand[tile + 1]++;
                    hand[tile + 2]++;
                }
            }
        }
        return false;
    }

}
