import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas for a four-seat tile table on a 240x320 screen. Tile kinds are indexed 0..33: kinds
 * 0..26 form three runs of nine (t*9+u), and kinds 27..33 are handled apart from them.
 */
public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics graphics;
    private int state = 0;
    private byte mode = 0;
    /**
     * Each row is a per-kind count array. A player's row p is paired with row p+1, and the tiles
     * of row p+1 are counted first when a hand position is computed.
     */
    private byte[][] handCounts = new byte[9][34];
    private byte[] rowFlags = new byte[34];
    private byte[] combinedTiles = new byte[34];
    private int[][] discardFlags = new int[4][34];
    private byte seat;
    private DirectGraphics directGraphics;
    private boolean running = true;
    private int cursorCol;
    private int actionStep = 0;
    private int claimStep = 0;
    private int claimOption = 0;
    private int cellX;
    private int lastTile;
    private int countB;
    private int cursorTile;
    private Image backImage;
    private Image[][] images = new Image[19][];
    private final String[] resourcePaths = {"/load", "/ui", "/head", "/leader", "/sm", "/game", "/number", "/m", "/tech", "/force", "/word", "/selplayer", "/desk", "/icon", "/techimg", "/end", "/brick", "/title", "/mp"};
    /**
     * Sized for 34 kinds times four copies.
     */
    private byte[] discardHistory = new byte[136];
    private final int visibleRows = (320 - columnWidth - fontHeight - 10) / (rowHeight + 4);
    private int scrollOffset;
    /**
     * The shift binds looser than the subtractions, so the whole leftover width is divided by
     * four.
     */
    private final int columnGap = 240 - columnX[0] - columnX[1] - columnX[2] - 5 >> 2;
    private boolean[] flags = new boolean[10];
    private boolean[] actionFlags = new boolean[6];
    private boolean discardPending = false;
    private int delay = 0;
    private boolean actionPending = false;
    private int[] cardIds = new int[10];
    private int[][] claimedTiles = new int[4][10];
    private int[] meldCounts = new int[4];
    private int meldSize = 0;
    private int[] aiDiscardHint = new int[3];
    private int discardCount = 0;
    private int chowMask;
    private boolean canPong = false;
    private boolean cardsHidden = false;
    private int actionType;
    private int attackSlot;

    private void drawSection(int section) {
        int count = 0;
        // This is nonzero when flags[1] or flags[7] is set. Opponent tiles are then drawn with
        // mode 1 instead of 0.
        int flipped = !flags[1] && !flags[7] ? 0 : 1;
        switch (section) {
            case 0: {
                int pos = countHandTiles(handCounts[1], 0);
                if (state == 12 && (canPong || actionFlags[1])) {
                    int[] is = {0, 0};
                    int[] is1 = {0, 0};
                    // Chooses which hand tiles are lifted by 3 pixels as a preview. Step 1 lifts
                    // every copy of cursorTile, and step 2 lifts two copies of cellX.
                    switch (claimStep) {
                        case 1:
                            is[0] = cursorTile;
                            is1[0] = handCounts[0][cursorTile];
                            break;
                        case 2:
                            is[0] = cellX;
                            is1[0] = 2;
                            break;
                        case 3:
                            // The options are the set bits of chowMask in the order 4, 2, 1, and
                            // claimOption counts only set bits. With mask 5 and claimOption 1, v
                            // becomes 1, so cellX-2 and cellX-1 are lifted.
                            int u = 0;
                            int v = 0;
                            if ((chowMask & 4) > 0) {
                                if (claimOption == 0) v = 4;
                                u++;
                            }
                            if ((chowMask & 2) > 0) {
                                if (claimOption == u) v = 2;
                                u++;
                            }
                            if ((chowMask & 1) > 0 && claimOption == u) v = 1;
                            // Bit 4 pairs the claimed tile with the two kinds above it, bit 2 with
                            // one on each side, and bit 1 with the two below it.
                            switch (v) {
                                case 1:
                                    is[0] = cellX - 1;
                                    is[1] = cellX - 2;
                                    break;
                                case 2:
                                    is[0] = cellX + 1;
                                    is[1] = cellX - 1;
                                    break;
                                case 4:
                                    is[0] = cellX + 1;
                                    is[1] = cellX + 2;
                                    break;
                            }
                            break;
                    }
                    // In the run preview only the first copy of each partner kind is lifted, and
                    // the drawn-tile slot at x=219 is not painted.
                    if (claimStep == 3) {
                        for (int tile = 0; tile < 34; tile++) {
                            if (handCounts[0][tile] > 0) for (int copy = 0; copy < handCounts[0][tile]; copy++) {
                                drawIcon(20 + pos * 15, 287 - ((tile == is[0] || tile == is[1]) && copy == 0 ? 3 : 0), tile, 0, 0);
                                pos++;
                            }
                        }
                        break;
                    }
                    for (int tile = 0; tile < 34; tile++) {
                        if (handCounts[0][tile] > 0) for (int copy = 0; copy < handCounts[0][tile]; copy++) {
                            drawIcon(20 + pos * 15, 287 - (tile == is[0] && copy < is1[0] ? 3 : 0), tile, 0, 0);
                            pos++;
                        }
                    }
                    if (discardPending) drawIcon(219, 287 - (countB == 13 ? 3 : 0), lastTile, 0, 0);
                    break;
                }
                for (int tile = 0; tile < 34; tile++)
                    if (handCounts[0][tile] > 0) for (int copy = 0; copy < handCounts[0][tile]; copy++) {
                        // Position countB is lifted in states 13 and 24. A countB of 13 means the
                        // drawn tile at x=219, which is painted separately below.
                        drawIcon(20 + pos * 15, 287 - ((state == 13 || state == 24) && pos == countB ? 3 : 0), tile, 0, 0);
                        pos++;
                    }
                if (state == 13 || state == 24 || state == 34 && attackSlot - 8 == 0 || state == 22 && actionType == 0) drawIcon(219, 287 - (countB == 13 ? 3 : 0), lastTile, 0, 0);
                else if (state == 12 && actionFlags[0] && discardPending) drawIcon(219, 284, lastTile, 0, 0);
                break;
            }
            case 1: {
                int tile = 16;
                int copy = 0;
                // Meld entries are (type, tile) pairs, so meldCounts holds twice the number of
                // melds.
                for (int idx = 0; idx < meldCounts[0]; idx += 2) {
                    switch (claimedTiles[0][idx]) {
                        // Type 0 draws three tiles with a fourth raised over the middle, type 1
                        // draws three equal tiles, and type 2 draws a run starting at the stored
                        // kind.
                        case 0:
                            for (int part = 0; part < 3; part++) drawIcon(tile + part * 15, 286, claimedTiles[0][idx + 1], 0, discardFlags[0][claimedTiles[0][idx + 1]] == 1 ? 2 : 1);
                            drawIcon(tile + 15, 279, claimedTiles[0][idx + 1], 0, 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawIcon(tile + part * 15, 286, claimedTiles[0][idx + 1], 0, 1);
                            tile += 46;
                            // The continue skips the shared advance after the switch, so this case
                            // advances by itself. Unknown types take no space.
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawIcon(tile + part * 15, 286, claimedTiles[0][idx + 1] + part, 0, 1);
                            break;
                        default:
                            continue;
                    }
                    tile += 46;
                }
                break;
            }
            case 2: {
                // Thirteen positions, 12 down to 0, are placed upward from y=214 in steps of 15.
                // Kinds are walked from 33 down.
                int pos2 = 12;
                if (state == 15) drawIcon(214, 19 - (countB == 13 ? 3 : 0) - 4, flipped != 0 ? lastTile : 13, 1, flipped != 0 ? 1 : 0);
                for (int tile3 = 33; tile3 >= 0; tile3--) {
                    if (handCounts[2][tile3] > 0) for (int i = 0; i < handCounts[2][tile3]; i++) {
                        drawIcon(214, 214 - pos2 * 15 - (state == 15 && pos2 == countB ? 3 : 0), tile3, 1, flipped != 0 ? 1 : 0);
                        pos2--;
                    }
                }
                break;
            }
            case 3: {
                int pos3 = 0;
                // The right-side start depends on that player's hand size. Melds here are walked
                // last to first, and runs are drawn from high to low.
                int copy2 = 218 - (countHandTiles(handCounts[3], 1) - 1) * 15 - (meldCounts[1] / 2 - 1);
                for (int idx2 = meldCounts[1] - 2; idx2 >= 0; idx2 -= 2) {
                    switch (claimedTiles[1][idx2]) {
                        case 0:
                            for (int part = 0; part < 3; part++)
                                drawIcon(206, copy2 + part * 15, claimedTiles[1][idx2 + 1], 1, discardFlags[1][claimedTiles[1][idx2 + 1]] == 1 ? 2 : 1);
                            drawIcon(205, copy2 + 15 - 3, claimedTiles[1][idx2 + 1], 1, flipped == 0 && discardFlags[1][claimedTiles[1][idx2 + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawIcon(206, copy2 + part * 15, claimedTiles[1][idx2 + 1], 1, 1);
                            copy2 += 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++)
                                drawIcon(206, copy2 + part * 15, claimedTiles[1][idx2 + 1] + 2 - part, 1, 1);
                            break;
                        default:
                            continue;
                    }
                    copy2 += 46;
                }
                break;
            }
            case 4: {
                int pos5 = countHandTiles(handCounts[5], 2);
                for (int tile5 = 0; tile5 < 34; tile5++) {
                    if (handCounts[4][tile5] > 0) for (int i = 0; i < handCounts[4][tile5]; i++) {
                        drawIcon(210 - pos5 * 15, 2 - (state == 17 && pos5 == countB ? 3 : 0), tile5, 2, flipped != 0 ? 1 : 0);
                        pos5++;
                    }
                }
                if (state == 17) drawIcon(11, 2 - (countB == 13 ? 3 : 0), lastTile, 2, flipped != 0 ? 1 : 0);
                break;
            }
            case 5: {
                int pos4 = 0;
                int copy3 = 214;
                for (int idx3 = 0; idx3 < meldCounts[2]; idx3 += 2) {
                    switch (claimedTiles[2][idx3]) {
                        case 0:
                            for (int part = 0; part < 3; part++)
                                drawIcon(copy3 - part * 15, 3, claimedTiles[2][idx3 + 1], 2, discardFlags[2][claimedTiles[2][idx3 + 1]] == 1 ? 2 : 1);
                            drawIcon(copy3 - 15, -3, claimedTiles[2][idx3 + 1], 2, flipped == 0 && discardFlags[2][claimedTiles[2][idx3 + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawIcon(copy3 - part * 15, 3, claimedTiles[2][idx3 + 1], 2, 1);
                            copy3 -= 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawIcon(copy3 - part * 15, 3, claimedTiles[2][idx3 + 1] + part, 2, 1);
                            break;
                        default:
                            continue;
                    }
                    copy3 -= 46;
                }
                break;
            }
            case 6: {
                int pos6 = countHandTiles(handCounts[7], 3);
                for (int tile6 = 0; tile6 < 34; tile6++) {
                    if (handCounts[6][tile6] > 0) for (int i = 0; i < handCounts[6][tile6]; i++) {
                        drawIcon(4, 45 + pos6 * 15 - (state == 19 && pos6 == countB ? 3 : 0), flipped != 0 ? tile6 : lastTile, 3, flipped != 0 ? 1 : 0);
                        pos6++;
                    }
                }
                if (state == 19) drawIcon(4, 240 - (countB == 13 ? 3 : 0) + 4, lastTile, 3, flipped != 0 ? 1 : 0);
                break;
            }
            case 7: {
                int pos7 = 0;
                int copy4 = 41;
                for (int idx4 = 0; idx4 < meldCounts[3]; idx4 += 2) {
                    switch (claimedTiles[3][idx4]) {
                        case 0:
                            for (int part = 0; part < 3; part++) drawIcon(12, copy4 + part * 15, claimedTiles[3][idx4 + 1], 3, discardFlags[3][claimedTiles[3][idx4 + 1]] == 1 ? 2 : 1);
                            drawIcon(13, copy4 + 15 - 3, claimedTiles[3][idx4 + 1], 3, flipped == 0 && discardFlags[3][claimedTiles[3][idx4 + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawIcon(12, copy4 + part * 15, claimedTiles[3][idx4 + 1], 3, 1);
                            copy4 += 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawIcon(12, copy4 + part * 15, claimedTiles[3][idx4 + 1] + part, 3, 1);
                            break;
                        default:
                            continue;
                    }
                    copy4 += 46;
                }
                break;
            }
            case 8: {
                int y = 36;
                int x = 40;
                int rowCount = 0;
                // Ten discards fit per row, 15 pixels apart, with rows 23 pixels apart. The 25th
                // discard sits in the third row at x=40+4*15=100, y=36+2*23=82.
                for (int idx5 = 0; idx5 < discardCount; idx5++) {
                    drawSlot(x, y, discardHistory[idx5]);
                    x += 15;
                    if (++rowCount >= 10) {
                        rowCount = 0;
                        y += 23;
                        x = 40;
                    }
                }
                break;
            }
            case 9:
                if (!cardsHidden) {
                    int x = 10;
                    for (int slot = 0; slot < 5; slot++) {
                        // cardIds holds five (type, tile) pairs. Type 3 is two tiles, 32 pixels
                        // wide; the other types are three tiles, 47 wide.
                        switch (cardIds[slot << 1]) {
                            case 0:
                                for (int part = 0; part < 3; part++) drawIcon(x + part * 15, 270, cardIds[(slot << 1) + 1], 0, 1);
                                drawIcon(x + 15, 263, cardIds[(slot << 1) + 1], 0, 1);
                                x += 47;
                                break;
                            case 1:
                                for (int part = 0; part < 3; part++) drawIcon(x + part * 15, 270, cardIds[(slot << 1) + 1], 0, 1);
                                x += 47;
                                break;
                            case 2:
                                for (int part = 0; part < 3; part++)
                                    drawIcon(x + part * 15, 270, cardIds[(slot << 1) + 1] + part, 0, 1);
                                x += 47;
                                break;
                            case 3:
                                for (int part = 0; part < 2; part++) drawIcon(x + part * 15, 270, cardIds[(slot << 1) + 1], 0, 1);
                                x += 32;
                                break;
                        }
                    }
                } else {
                    // Otherwise the merged counts from mergeHands are laid out one tile per 15
                    // pixels.
                    for (int tile = 0; tile < 34; tile++)
                        if (combinedTiles[tile] > 0) for (int copy = 0; copy < combinedTiles[tile]; copy++) {
                            drawIcon(20 + count * 15, 270, tile, 0, 1);
                            count++;
                        }
                }
                break;
        }
        // Every section ends with the clip set to the full 240x320 screen, whatever clip was set
        // while drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Sections paint back to front, and later ones cover earlier ones where they overlap. That is
     * why the own hand, with its lifted tiles, goes last.
     */
    private void drawAll() {
        drawBackground();
        drawSection(4);
        drawSection(5);
        drawSection(2);
        drawSection(3);
        drawSection(7);
        drawSection(6);
        drawSection(8);
        drawSection(1);
        drawSection(0);
    }

    private void drawBackground() {
        // 33536 is 0x008300, a green fill painted under the table image.
        graphics.setColor(33536);
        graphics.fillRect(0, 0, 240, 320);
        drawImageAnchored(images[12][0], 120, 160, 12);
    }

    /**
     * This also resets the choice, the pending flag and the delay, so each new action offer starts
     * at its first option.
     */
    private void setActionFlags(boolean z, boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
        actionFlags[0] = z;
        actionFlags[1] = z1;
        actionFlags[2] = z2;
        actionFlags[3] = z3;
        actionFlags[4] = z4;
        actionFlags[5] = z5;
        claimOption = 0;
        actionPending = false;
        delay = 0;
    }

    /**
     * Reads the first 34 entries of bs; a shorter array throws.
     */
    private void loadHand(byte[] bs) {
        for (int i = 0; i < 34; i++) rowFlags[i] = bs[i];
        meldSize = 0;
    }

    /**
     * Sums two count rows and adds one copy of kind i. For example, counts of 2 and 1 for a kind,
     * plus i naming that kind, give 4.
     */
    private void mergeHands(byte[] bs, byte[] bs1, int i) {
        for (int i1 = 0; i1 < 34; i1++) combinedTiles[i1] = (byte) (bs[i1] + bs1[i1]);
        combinedTiles[i]++;
    }

    // Picks the hand position to discard; 13 stands for the freshly drawn tile.
    private int chooseDiscard(int player, int phase) {
        int t;
        // Every position returned here is the offset of the first copy of kind t. The tiles of row
        // player+1 come first, then the held tiles of lower kinds in row player.
        switch (phase) {
            case 0:
                // Lone tiles among kinds 27..33 go first. If the drawn tile is such a kind and the
                // row holds none of it, the drawn slot itself is thrown.
                for (t = 27; t < 34; t++) {
                    if (t != lastTile && handCounts[player][t] == 1) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t);
                    if (handCounts[player][t] == 0 && t == lastTile) return 13;
                }
                // Next comes a lone suit tile with no held neighbour on either side. The u bounds
                // keep u-1 and u+1 inside the same run of nine.
                for (t = 0; t < 3; t++)
                    for (int u = 0; u < 9; u++) {
                        if (t * 9 + u != lastTile && handCounts[player][t * 9 + u] == 1 && (u > 0 && handCounts[player][t * 9 + u - 1] == 0 || u == 0) && (u < 8 && handCounts[player][t * 9 + u + 1] == 0 || u == 8)) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t * 9 + u);
                    }
                for (t = 0; t < 34; t++) {
                    if (t != lastTile && handCounts[player][t] == 1) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t);
                    if (handCounts[player][t] == 0 && t == lastTile) return 13;
                }
                break;
            case 1:
                // A drawn tile at either end of its run (positions 0-1 or 7-8) is thrown when its
                // edge window sums to exactly one.
                if (lastTile < 27) {
                    if (lastTile % 9 < 2) {
                        t = lastTile / 9 * 9;
                        if (sumRange(handCounts[player], t, lastTile % 9 == 0 ? t + 2 : t + 3) == 1) return 13;
                    } else if (lastTile % 9 > 6) {
                        t = lastTile / 9 * 9 + 7;
                        if (sumRange(handCounts[player], lastTile % 9 == 7 ? t - 1 : t, t + 2) == 1) return 13;
                    }
                }
                for (t = 0; t < 3; t++) {
                    if (sumRange(handCounts[player], t * 9, t * 9 + 2) == 1 && !allNonZero(handCounts[player], t * 9 + 1, t * 9 + 3)) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t * 9);
                    if (sumRange(handCounts[player], t * 9 + 7, t * 9 + 9) == 1 && !allNonZero(handCounts[player], t * 9 + 6, t * 9 + 8)) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t * 9 + 7);
                }
                return chooseDiscard(player, 0);
            case 4:
                for (t = 0; t < 34; t++) {
                    if (handCounts[player][t] == 1 && lastTile != t) return sumPrefix(handCounts[player], t) + countHandTiles(handCounts[player + 1], player >> 1);
                }
                break;
            case 5:
                // Phase 5 never throws kinds 27..30. It throws a single other than the drawn kind,
                // or a kind held three or more times; failing that, any held kind.
                for (t = 0; t < 34; t++) {
                    if ((t < 27 || t > 30) && (handCounts[player][t] > 2 || handCounts[player][t] == 1 && lastTile != t)) return sumPrefix(handCounts[player], t) + countHandTiles(handCounts[player + 1], player >> 1);
                }
                for (t = 0; t < 34; t++) if ((t < 27 || t > 30) && handCounts[player][t] > 0) return sumPrefix(handCounts[player], t) + countHandTiles(handCounts[player + 1], player >> 1);
                break;
            case 6:
                // Run positions 1..7 go before 0 and 8. The returns in phases 6 and 7 do not add
                // the row player+1 offset.
                for (t = 0; t < 3; t++)
                    for (int u = 1; u < 8; u++) {
                        if (handCounts[player][t * 9 + u] > 0) return sumPrefix(handCounts[player], t * 9 + u);
                    }
                // From here t marks whether a pair has been seen, so the second pair found is the
                // one broken.
                t = 0;
                for (int u = 0; u < 34; u++) {
                    if (handCounts[player][u] > 2) return sumPrefix(handCounts[player], u);
                    if (handCounts[player][u] == 2) if (t != 0) return sumPrefix(handCounts[player], u);
                    else t = 1;
                }
                break;
            case 2:
                // Phases 2 and 3 keep the nine-kind run starting at aiDiscardHint[(player>>1)-1].
                // player must be 2, 4 or 6, since 0 would give index -1.
                if (lastTile >= aiDiscardHint[(player >> 1) - 1] && lastTile < aiDiscardHint[(player >> 1) - 1] + 9) {
                    for (t = 0; t < 34; t++) if (t < aiDiscardHint[(player >> 1) - 1] || t >= aiDiscardHint[(player >> 1) - 1] + 9) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t);
                    return chooseDiscard(player, 0);
                }
                // A drawn tile outside the kept run is thrown straight away.
                return 13;
            case 7:
                if (handCounts[player][lastTile] == 2) return 13;
                for (t = 0; t < 34; t++) {
                    if (handCounts[player][t] > 2) return sumPrefix(handCounts[player], t);
                }
                for (t = 0; t < 34; t++)
                    if (handCounts[player][t] == 1 && lastTile != t) return sumPrefix(handCounts[player], t);
                break;
            case 3:
                // Phase 3 also keeps kinds 27 and up, and only throws held tiles outside both
                // ranges.
                if (lastTile >= aiDiscardHint[(player >> 1) - 1] && (lastTile < aiDiscardHint[(player >> 1) - 1] + 9 || lastTile >= 27)) {
                    for (t = 0; t < 34; t++)
                        if (handCounts[player][t] > 0 && (t < aiDiscardHint[(player >> 1) - 1] || t >= aiDiscardHint[(player >> 1) - 1] + 9 && t < 27)) return countHandTiles(handCounts[player + 1], player >> 1) + sumPrefix(handCounts[player], t);
                    return chooseDiscard(player, 0);
                }
                return 13;
        }
        return 13;
    }

    /**
     * i2 is a tile kind and i3 an index into aiDiscardHint. The ranges match what chooseDiscard
     * keeps; for example, i1 of 5 accepts 27..30, the kinds phase 5 never throws.
     */
    private boolean canCallTile(int i, int i1, int i2, int i3) {
        switch (i) {
            case 1:
            case 2:
                switch (i1) {
                    case 0:
                    case 1:
                    case 4:
                        return true;
                    case 2:
                        // The inclusive bound hint+8 is the same as the exclusive hint+9 used in
                        // chooseDiscard.
                        return i2 >= aiDiscardHint[i3] && i2 <= aiDiscardHint[i3] + 8;
                    case 3:
                        return i2 >= aiDiscardHint[i3] && i2 <= aiDiscardHint[i3] + 8 || i2 >= 27;
                    case 5:
                        return i2 >= 27 && i2 <= 30;
                }
                break;
            case 3:
                switch (i1) {
                    case 0:
                    case 1:
                        return true;
                    case 2:
                    case 3:
                        return i2 >= aiDiscardHint[i3] && i2 <= aiDiscardHint[i3] + 8;
                }
                break;
        }
        return false;
    }

    /**
     * actionType values 0..3 map to performMeld(8..11). Any other value performs nothing but still
     * clears canPong.
     */
    private void updateCallDisplay() {
        switch (actionType) {
            case 0:
                performMeld(8);
                break;
            case 1:
                performMeld(9);
                break;
            case 2:
                performMeld(10);
                break;
            case 3:
                performMeld(11);
                break;
        }
        if (canPong) canPong = false;
    }
}
