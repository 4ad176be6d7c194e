import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that evaluates goal conditions against the tile counts in combinedTiles, handCounts and
 * cardIds.
 */
public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics graphics;  //绘图句柄
    private byte screenState = 0;
    /**
     * Row seat << 1 is read as a seat's own hand, so seat must stay within 0 to 4 to fit the nine
     * rows. Case 57 adds rows 1, 3, 5 and 7 to the count of tiles already seen.
     */
    private byte[][] handCounts=new byte[9][34];   //记录手牌情况:每种牌各张数
    /**
     * Tile counts indexed 0 to 33. Index 9 * suit + rank covers the three suits, 27 to 30 is the
     * group the code calls winds, and 31 to 33 is the last group of three.
     */
    private byte[] combinedTiles = new byte[34];
    private byte seat;
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('\u53e3');
    private int cursorCol;
    /**
     * Indexed by seat or cursorCol, so both must be 0 to 3. Seat 1 maps to tile 30 and seat 3 maps
     * to tile 28.
     */
    private final byte[] windTiles = {27, 30, 29, 28};
    private int cellX;
    private int lastTile;
    private int countA;
    private int drawCount;
    private Image titleImage;
    private boolean autoPlay;
    private int[] playerScores = new int[10];
    private final String[] resourcePaths = {"/load", "/ui", "/head", "/leader", "/sm", "/game", "/number", "/m", "/tech",
            "/force", "/word", "/selplayer", "/desk", "/icon", "/techimg", "/end", "/brick", "/title", "/mp"};
    /**
     * 136 is 34 tile kinds times four copies. Only the first discardCount entries are read.
     */
    private byte[] discardHistory = new byte[136];  //海底所有可见牌
    private boolean discardPending = false;
    private boolean claimed = false;
    /**
     * Five groups of two entries each. cardIds[2k] is a kind code and cardIds[2k+1] is a tile
     * index. Kind 0 is what cases 4 and 16 count as empty.
     */
    private int[] cardIds = new int[10];
    private int discardCount = 0;
    private boolean cardsHidden = false;
    /**
     * One flag per goal id 0 to 79. isGoalMet clears entries here as a side effect when certain
     * goals are met.
     */
    private boolean[] goalFlags = new boolean[80];

    //判断编号为goalId的条件是否成立,成立时清除goalFlags中相应的标记
    private boolean isGoalMet(int goalId) {
        // Every case that returns true may first clear one or more goalFlags entries, so calling
        // this changes state even when the result is ignored. Evaluating ids in a different order
        // can leave different flags set. Cases that return false never touch goalFlags.
        switch(goalId) {
            case 0:
                if (this.combinedTiles[27] >= 3 && this.combinedTiles[28] >= 3 && this.combinedTiles[29] >= 3 && this.combinedTiles[30] >= 3) {
                    this.goalFlags[59] = false;
                    this.goalFlags[60] = false;
                    this.goalFlags[37] = false;
                    this.goalFlags[47] = false;
                    return true;
                } else {
                    return false;
                }
            case 1:
                // Exactly 3 each, so holding four of any of these tiles fails.
                if (this.combinedTiles[31] == 3 && this.combinedTiles[32] == 3 && this.combinedTiles[33] == 3) {
                    this.goalFlags[58] = false;
                    return true;
                }

                return false;
            case 2:
                // All tiles held must come from indices 10, 11, 12, 14, 16 and 32. The total must
                // reach 14.
                if (this.combinedTiles[10] + this.combinedTiles[11] + this.combinedTiles[12] + this.combinedTiles[14] + this.combinedTiles[16] + this.combinedTiles[32] >= 14) {
                    this.goalFlags[48] = false;
                    if (this.combinedTiles[32] > 0) {
                        this.goalFlags[21] = false;
                    }

                    return true;
                }

                return false;
            case 3:
                for(int suit = 0; suit < 3; ++suit) {
                    int complete = 1;
                    // A single suit must have at least 3 of rank 0, at least 3 of rank 8, and one
                    // of each of ranks 1 to 7. That is 13 tiles minimum.
                    if (this.combinedTiles[9 * suit] < 3) {
                        complete = 0;
                    }

                    for(int rank = 1; rank < 8; ++rank) {
                        if (this.combinedTiles[rank + 9 * suit] <= 0) {
                            complete = 0;
                            break;
                        }
                    }

                    if (this.combinedTiles[9 * suit + 8] < 3) {
                        complete = 0;
                    }

                    if (complete != 0) {
                        this.goalFlags[21] = false;
                        return true;
                    }
                }

                return false;
            case 4: {
                int emptyCount = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 0) {
                        ++emptyCount;
                    }
                }

                if (emptyCount == 4) {
                    return true;
                }

                return false;
            }
            case 5: {
                int firstIndex = 0;

                for(int tile = 0; tile < 34; ++tile) {
                    if (this.combinedTiles[tile] > 0) {
                        firstIndex = tile;
                        break;
                    }
                }

                int allPairs = 1;

                // Starts at the lowest held tile and needs the seven consecutive indices each held
                // exactly twice.
                for(int tile = firstIndex; tile < firstIndex + 7; ++tile) {
                    if (this.combinedTiles[tile] != 2) {
                        allPairs = 0;
                        break;
                    }
                }

                if (allPairs != 0) {
                    this.goalFlags[21] = false;
                    this.goalFlags[55] = false;
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            }
            case 6:
                if (this.combinedTiles[0] > 0 && this.combinedTiles[8] > 0 && this.combinedTiles[9] > 0 && this.combinedTiles[17] > 0 && this.combinedTiles[18] > 0 && this.combinedTiles[26] > 0 && this.combinedTiles[27] > 0 && this.combinedTiles[28] > 0 && this.combinedTiles[29] > 0 && this.combinedTiles[30] > 0 && this.combinedTiles[31] > 0 && this.combinedTiles[32] > 0 && this.combinedTiles[33] > 0) {
                    this.goalFlags[50] = false;
                    this.goalFlags[55] = false;
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            case 7: {
                int terminalTriplets = 0;

                for(int suit = 0; suit < 3; ++suit) {
                    if (this.combinedTiles[suit * 9] == 3) {
                        ++terminalTriplets;
                    }

                    if (this.combinedTiles[suit * 9 + 8] == 3) {
                        ++terminalTriplets;
                    }
                }

                // Counts rank-0 and rank-8 triplets of exactly 3 across the three suits. Four of
                // the six are needed.
                if (terminalTriplets == 4) {
                    this.goalFlags[47] = false;
                    this.goalFlags[64] = false;
                    this.goalFlags[31] = false;
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            }
            case 8: {
                int windTriplets = 0;

                for(int tile = 27; tile < 31; ++tile) {
                    if (this.combinedTiles[tile] == 3) {
                        ++windTriplets;
                    }
                }

                if (windTriplets >= 3 && countPairs(this.combinedTiles) == 1) {
                    this.goalFlags[37] = false;
                    return true;
                }

                return false;
            }
            case 9: {
                int count = 0;
                int index = 0;
                return false;
            }
            case 13:
                if (countKongs(this.combinedTiles) == 3 && countTiles(this.combinedTiles) == 14) {
                    int firstKong = 0;

                    for(int tile = 0; tile < 27; ++tile) {
                        if (this.combinedTiles[tile] == 4) {
                            firstKong = tile;
                            break;
                        }
                    }

                    // firstKong % 9 <= 6 keeps firstKong + 2 inside the same suit. For example,
                    // rank 4 checks ranks 5 and 6. When no suit kong exists, firstKong stays 0.
                    if (firstKong % 9 <= 6 && this.combinedTiles[firstKong + 1] == 4 && this.combinedTiles[firstKong + 2] == 4) {
                        this.goalFlags[23] = false;
                        this.goalFlags[68] = false;
                        this.goalFlags[63] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 10:
                if (sumPrefix(this.combinedTiles, 27) == 0) {
                    this.goalFlags[47] = false;
                    return true;
                }

                return false;
            case 11:
                if (countDiscards(this.seat, 1) + countTriplets(this.handCounts[this.seat << 1]) == 4) {
                    this.goalFlags[47] = false;
                    this.goalFlags[61] = false;
                    return true;
                }

                return false;
            case 12:
                for(int suit = 0; suit < 3; ++suit) {
                    if (this.combinedTiles[suit * 9] > 0) {
                        int allPairs = 1;

                        for(int rank = 0; rank < 9; ++rank) {
                            // Ranks 3 and 5 are skipped. The other seven ranks of the suit must be
                            // pairs, which makes 14 tiles.
                            if (rank != 3 && rank != 5 && this.combinedTiles[suit * 9 + rank] != 2) {
                                allPairs = 0;
                                break;
                            }
                        }

                        if (allPairs != 0) {
                            this.goalFlags[62] = false;
                            this.goalFlags[18] = false;
                            this.goalFlags[21] = false;
                            return true;
                        }
                    }
                }

                return false;
            case 14: {
                int[] tiles = new int[4];
                int found = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 1 && this.cardIds[slot + 1] < 27) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found == 4) {
                    boolean[] marked = new boolean[34];

                    for(int tile = 0; tile < 27; ++tile) {
                        marked[tile] = false;
                    }

                    for(int k = 0; k < found; ++k) {
                        marked[tiles[k]] = true;
                    }

                    for(int suit = 0; suit < 3; ++suit) {
                        for(int rank = 0; rank < 6; ++rank) {
                            // rank < 6 keeps rank + 3 at or below 8, so the four marked tiles
                            // never span two suits. For example, tiles 2, 3, 4 and 5 match.
                            if (marked[suit * 9 + rank] && marked[suit * 9 + rank + 1] && marked[suit * 9 + rank + 2] && marked[suit * 9 + rank + 3]) {
                                this.goalFlags[22] = false;
                                this.goalFlags[47] = false;
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
            case 15: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 2) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found == 4) {
                    boolean[] marked = new boolean[34];

                    for(int tile = 0; tile < 27; ++tile) {
                        marked[tile] = false;
                    }

                    for(int k = 0; k < found; ++k) {
                        marked[tiles[k]] = true;
                    }

                    int suitStart = 0;

                    for(int start = 0; start < 27; start += 9) {
                        // The suit is taken from the first kind-2 tile. Only runs beginning at
                        // rank 0 of that suit are tested: four consecutive ranks, or ranks 0, 2, 4
                        // and 6.
                        if (tiles[0] < start + 9) {
                            suitStart = start;
                            break;
                        }
                    }

                    if (marked[suitStart] && marked[suitStart + 1] && marked[suitStart + 2] && marked[suitStart + 3] || marked[suitStart] && marked[suitStart + 2] && marked[suitStart + 4] && marked[suitStart + 6]) {
                        return true;
                    }
                }

                return false;
            }
            case 16: {
                int emptyCount = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 0) {
                        ++emptyCount;
                    }
                }

                if (emptyCount == 3) {
                    return true;
                }

                return false;
            }
            case 17: {
                int allTerminal = 1;

                for(int slot = 0; slot < 10; slot += 2) {
                    // Every slot must be kind 1 or 3 holding rank 0, rank 8 or a tile from 27 up.
                    // An empty slot fails.
                    if (this.cardIds[slot] != 1 && this.cardIds[slot] != 3 || this.cardIds[slot + 1] % 9 != 0 && this.cardIds[slot + 1] % 9 != 8 && this.cardIds[slot + 1] < 27) {
                        allTerminal = 0;
                        break;
                    }
                }

                if (allTerminal != 0) {
                    this.goalFlags[47] = false;
                    return true;
                }

                return false;
            }
            case 18:
                if (countPairs(this.combinedTiles) == 7) {
                    this.goalFlags[55] = false;
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            case 19:
                if (checkWinPattern(this.combinedTiles) == 3 && sumPrefix(this.combinedTiles, 27) == 7) {
                    this.goalFlags[50] = false;
                    this.goalFlags[55] = false;
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            case 20: {
                int allOdd = 1;

                for(int slot = 0; slot < 10; slot += 2) {
                    // Every slot must be kind 1 or 3 on a suit tile whose index modulo 9 is odd.
                    if (this.cardIds[slot] != 1 && this.cardIds[slot] != 3 || this.cardIds[slot + 1] % 9 % 2 != 1 || this.cardIds[slot + 1] >= 27) {
                        allOdd = 0;
                        break;
                    }
                }

                if (allOdd != 0) {
                    this.goalFlags[47] = false;
                    this.goalFlags[67] = false;
                    return true;
                }

                return false;
            }
            case 21: {
                int firstIndex = 0;

                for(int tile = 0; tile < 34; ++tile) {
                    if (this.combinedTiles[tile] > 0) {
                        firstIndex = tile;
                        break;
                    }
                }

                int suit = firstIndex / 9;
                if (sumPrefix(this.combinedTiles, suit * 9) == 0 && sumRange(this.combinedTiles, (suit + 1) * 9, 34) == 0) {
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            }
            case 22: {
                int[] tiles = new int[4];
                int found = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 2) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found >= 3) {
                    for(int i = 0; i < found - 2; ++i) {
                        int same = 0;

                        // j starts at 0, so tiles[i] counts itself. Three matching kind-2 tiles
                        // are needed.
                        for(int j = 0; j < found; ++j) {
                            if (tiles[i] == tiles[j]) {
                                ++same;
                            }
                        }

                        if (same >= 3) {
                            this.goalFlags[23] = false;
                            return true;
                        }
                    }
                }

                return false;
            }
            case 23: {
                int[] tiles = new int[4];
                int found = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 1 && this.cardIds[slot + 1] < 27) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found >= 3) {
                    boolean[] marked = new boolean[34];

                    for(int tile = 0; tile < 27; ++tile) {
                        marked[tile] = false;
                    }

                    for(int k = 0; k < found; ++k) {
                        marked[tiles[k]] = true;
                    }

                    for(int suit = 0; suit < 3; ++suit) {
                        for(int rank = 0; rank < 7; ++rank) {
                            // rank < 7 keeps rank + 2 inside the suit.
                            if (marked[suit * 9 + rank] && marked[suit * 9 + rank + 1] && marked[suit * 9 + rank + 2]) {
                                this.goalFlags[22] = false;
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
            case 24:
                // Only ranks 6 to 8 of each suit may be held.
                if (sumPrefix(this.combinedTiles, 6) == 0 && sumRange(this.combinedTiles, 9, 15) == 0 && sumRange(this.combinedTiles, 18, 24) == 0 && sumRange(this.combinedTiles, 27, 34) == 0) {
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            case 25:
                // Only ranks 3 to 5 of each suit may be held.
                if (sumPrefix(this.combinedTiles, 3) == 0 && sumRange(this.combinedTiles, 6, 12) == 0 && sumRange(this.combinedTiles, 15, 21) == 0 && sumRange(this.combinedTiles, 24, 34) == 0) {
                    this.goalFlags[67] = false;
                    return true;
                }

                return false;
            case 26:
                // Only ranks 0 to 2 of each suit may be held.
                if (sumRange(this.combinedTiles, 3, 9) == 0 && sumRange(this.combinedTiles, 12, 18) == 0 && sumRange(this.combinedTiles, 21, 34) == 0) {
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            case 27:
                for(int suit = 0; suit < 3; ++suit) {
                    // The first suit holding 9 or more tiles decides the result. Later suits are
                    // never checked.
                    if (sumRange(this.combinedTiles, suit * 9, suit * 9 + 9) >= 9) {
                        if (allNonZero(this.combinedTiles, suit * 9, suit * 9 + 9)) {
                            return true;
                        }

                        return false;
                    }
                }

                return false;
            case 28:
                if (countTiles(this.combinedTiles) == 14 && sumRange(this.combinedTiles, 27, 34) == 0) {
                    int valid = 1;

                    int suitCount;
                    for(int suit = 0; suit < 3; ++suit) {
                        // Each suit must either hold 6 tiles with all of ranks 0 to 2 and 6 to 8
                        // present, or hold exactly 2 tiles that are both rank 4.
                        if ((suitCount = sumRange(this.combinedTiles, suit * 9, suit * 9 + 9)) == 6) {
                            if (!allNonZero(this.combinedTiles, suit * 9, suit * 9 + 3) || !allNonZero(this.combinedTiles, suit * 9 + 6, suit * 9 + 9)) {
                                valid = 0;
                                break;
                            }
                        } else {
                            if (suitCount != 2) {
                                valid = 0;
                                break;
                            }

                            if (this.combinedTiles[suit * 9 + 4] != 2) {
                                valid = 0;
                                break;
                            }
                        }
                    }

                    if (valid != 0) {
                        this.goalFlags[69] = false;
                        this.goalFlags[71] = false;
                        this.goalFlags[75] = false;
                        this.goalFlags[62] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 29: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 2) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found >= 3) {
                    boolean[] marked = new boolean[34];

                    for(int tile = 0; tile < 27; ++tile) {
                        marked[tile] = false;
                    }

                    for(int k = 0; k < found; ++k) {
                        marked[tiles[k]] = true;
                    }

                    for(int k = 0; k < found; ++k) {
                        if (marked[tiles[k]] && marked[tiles[k] + 1] && marked[tiles[k] + 2] || marked[tiles[k]] && marked[tiles[k] + 2] && marked[tiles[k] + 4]) {
                            return true;
                        }
                    }
                }

                return false;
            }
            case 30:
                if (sumRange(this.combinedTiles, 27, 34) == 0) {
                    int triplets = countTriplets(this.combinedTiles);
                    int kongs = countKongs(this.combinedTiles);
                    // Needs the pair and each extra set to sit on rank 4. With one triplet and no
                    // kong the three rank-4 counts must total 6 + 2 = 8.
                    if (this.combinedTiles[4] + this.combinedTiles[13] + this.combinedTiles[22] == 6 + 2 * triplets + 3 * kongs) {
                        this.goalFlags[67] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 31:
                if (countTriplets(this.combinedTiles) + countKongs(this.combinedTiles) >= 3) {
                    for(int rank = 0; rank < 9; ++rank) {
                        // The same rank must be held at least three times in all three suits.
                        if (this.combinedTiles[rank] >= 3 && this.combinedTiles[rank + 9] >= 3 && this.combinedTiles[rank + 18] >= 3) {
                            return true;
                        }
                    }
                }

                return false;
            case 32:
                if (countTriplets(this.handCounts[this.seat << 1]) == 3) {
                    return true;
                }

                return false;
            case 33:
                if (checkWinPattern(this.combinedTiles) == 3) {
                    this.goalFlags[50] = false;
                    this.goalFlags[55] = false;
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            case 34:
                if (sumPrefix(this.combinedTiles, 9) >= 3 && sumRange(this.combinedTiles, 9, 18) >= 3 && sumRange(this.combinedTiles, 18, 27) >= 3) {
                    int firstSuit = 3;

                    for(int suit = 0; suit < 3; ++suit) {
                        // Suits are picked greedily. The first suit holding ranks 0, 3 and 6 is
                        // used, then the first other suit holding ranks 1, 4 and 7, and only the
                        // remaining suit is tested for ranks 2, 5 and 8.
                        if (this.combinedTiles[suit * 9] > 0 && this.combinedTiles[suit * 9 + 3] > 0 && this.combinedTiles[suit * 9 + 6] > 0) {
                            firstSuit = suit;
                            break;
                        }
                    }

                    if (firstSuit < 3) {
                        int secondSuit = 3;

                        for(int suit = 0; suit < 3; ++suit) {
                            if (suit != firstSuit && this.combinedTiles[suit * 9 + 1] > 0 && this.combinedTiles[suit * 9 + 4] > 0 && this.combinedTiles[suit * 9 + 7] > 0) {
                                secondSuit = suit;
                                break;
                            }
                        }

                        if (secondSuit < 3) {
                            for(int suit = 0; suit < 3; ++suit) {
                                if (suit != firstSuit && suit != secondSuit && this.combinedTiles[suit * 9 + 2] > 0 && this.combinedTiles[suit * 9 + 5] > 0 && this.combinedTiles[suit * 9 + 8] > 0) {
                                    return true;
                                }
                            }

                            return false;
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            case 35:
                // Only ranks 5 to 8 of each suit may be held.
                if (sumRange(this.combinedTiles, 27, 34) == 0 && sumPrefix(this.combinedTiles, 5) == 0 && sumRange(this.combinedTiles, 9, 14) == 0 && sumRange(this.combinedTiles, 18, 23) == 0) {
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            case 36:
                // Only ranks 0 to 3 of each suit may be held.
                if (sumRange(this.combinedTiles, 22, 34) == 0 && sumRange(this.combinedTiles, 4, 9) == 0 && sumRange(this.combinedTiles, 13, 18) == 0) {
                    this.goalFlags[75] = false;
                    return true;
                }

                return false;
            case 37:
                if (countTriplets(this.combinedTiles) >= 3) {
                    int windTriplets = 0;

                    for(int tile = 27; tile < 31; ++tile) {
                        if (this.combinedTiles[tile] == 3) {
                            ++windTriplets;
                        }
                    }

                    if (windTriplets >= 3) {
                        return true;
                    }

                    return false;
                }

                return false;
            case 38: {
                int firstSuit = 3;

                for(int suit = 0; suit < 3; ++suit) {
                    // Same greedy choice for ranks 0 to 2, then 3 to 5, then 6 to 8, each in a
                    // different suit.
                    if (allNonZero(this.combinedTiles, suit * 9, suit * 9 + 3)) {
                        firstSuit = suit;
                        break;
                    }
                }

                if (firstSuit < 3) {
                    int secondSuit = 3;

                    for(int suit = 0; suit < 3; ++suit) {
                        if (suit != firstSuit && allNonZero(this.combinedTiles, suit * 9 + 3, suit * 9 + 6)) {
                            secondSuit = suit;
                            break;
                        }
                    }

                    if (secondSuit < 3) {
                        for(int suit = 0; suit < 3; ++suit) {
                            if (suit != firstSuit && suit != secondSuit && allNonZero(this.combinedTiles, suit * 9 + 6, suit * 9 + 9)) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            }
            case 39:
                // Allowed tiles are 10, 12, 13, 14, 16 to 22, 25, 26 and 33. Any other tile fails.
                if (sumPrefix(this.combinedTiles, 10) == 0 && this.combinedTiles[11] == 0 && this.combinedTiles[15] == 0 && this.combinedTiles[23] == 0 && this.combinedTiles[24] == 0 && sumRange(this.combinedTiles, 27, 33) == 0) {
                    this.goalFlags[74] = false;
                    return true;
                }

                return false;
            case 40:
                if (countTriplets(this.combinedTiles) + countKongs(this.combinedTiles) <= 1) {
                    int firstSuitCount = sumPrefix(this.combinedTiles, 9);
                    int secondSuitCount = sumRange(this.combinedTiles, 9, 18);
                    int thirdSuitCount = sumRange(this.combinedTiles, 18, 27);
                    if (firstSuitCount >= 3 && secondSuitCount >= 3 && thirdSuitCount >= 3) {
                        int suit = firstSuitCount > secondSuitCount ? 1 : 0;

                        for(int start = suit * 9; start < suit * 9 + 7; ++start) {
                            if (allNonZero(this.combinedTiles, start, start + 3) && sumRange(this.combinedTiles, start, start + 3) <= 4) {
                                int rank = start % 9;
                                if (allNonZero(this.combinedTiles, rank, rank + 3) && allNonZero(this.combinedTiles, rank + 9, rank + 12) && allNonZero(this.combinedTiles, rank + 18, rank + 21)) {
                                    return true;
                                }
                                break;
                            }
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            case 41: {
                int found = 0;
                boolean[] marked = new boolean[34];

                for(int tile = 0; tile < 34; ++tile) {
                    marked[tile] = false;
                }

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 1 && this.cardIds[slot + 1] < 27) {
                        ++found;
                        marked[this.cardIds[slot + 1]] = true;
                    }
                }

                if (found >= 3) {
                    // Marked tiles must step up by one rank across the suits: rank r in one suit,
                    // r + 1 in another and r + 2 in the third.
                    for(int rank = 0; rank < 7; ++rank) {
                        int firstSuit = 3;

                        for(int suit = 0; suit < 3; ++suit) {
                            if (marked[suit * 9 + rank]) {
                                firstSuit = suit;
                                break;
                            }
                        }

                        if (firstSuit < 3) {
                            int secondSuit = 3;

                            for(int suit = 0; suit < 3; ++suit) {
                                if (suit != firstSuit && marked[suit * 9 + rank + 1]) {
                                    secondSuit = suit;
                                    break;
                                }
                            }

                            if (secondSuit < 3) {
                                for(int suit = 0; suit < 3; ++suit) {
                                    if (suit != firstSuit && suit != secondSuit && marked[suit * 9 + rank + 2]) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                return false;
            }
            // Ids without a case, including 42, 46 and anything outside 0 to 79, always return
            // false.
            default:
                return false;
            case 43:
                if (this.discardPending && this.drawCount == 0) {
                    this.goalFlags[79] = false;
                    return true;
                }

                return false;
            case 44:
                if (!this.discardPending && this.drawCount == 0) {
                    return true;
                }

                return false;
            case 45:
                if (this.discardPending && this.claimed) {
                    this.goalFlags[79] = false;
                    return true;
                }

                return false;
            case 77: {
                // The tile under test is lastTile while a discard is pending and cellX otherwise.
                // Cases 57, 76 and 78 make the same choice.
                int tile = this.discardPending ? this.lastTile : this.cellX;
                // && binds tighter than ||, so a tile of rank 7 passes the outer test without the
                // tile - 2 and tile + 2 checks. Ranks 1 to 6 need the tile next to the held run
                // empty on each side that exists; rank 1 has no left check.
                if (this.combinedTiles[tile] != 2 && tile < 27 && tile % 9 > 0 && tile % 9 < 8 && allNonZero(this.handCounts[this.seat << 1], tile - 1, tile + 2) && ((tile % 9 > 1 && this.handCounts[this.seat << 1][tile - 2] == 0 || tile % 9 == 1) && tile % 9 < 7 && this.handCounts[this.seat << 1][tile + 2] == 0 || tile % 9 == 7)) {
                    return true;
                }

                return false;
            }
            case 47:
                if (countTriplets(this.combinedTiles) + countKongs(this.combinedTiles) == 4 && countPairs(this.combinedTiles) == 1) {
                    return true;
                }

                return false;
            case 48: {
                int usedSuits = 0;

                for(int suit = 0; suit < 3; ++suit) {
                    if (sumRange(this.combinedTiles, suit * 9, suit * 9 + 9) > 0) {
                        ++usedSuits;
                    }
                }

                // Exactly one suit is held, and at least one tile from 27 to 33.
                if (usedSuits == 1 && sumRange(this.combinedTiles, 27, 34) > 0) {
                    return true;
                }

                return false;
            }
            case 49: {
                int firstSuitCount = sumPrefix(this.combinedTiles, 9);
                int secondSuitCount = sumRange(this.combinedTiles, 9, 18);
                int thirdSuitCount = sumRange(this.combinedTiles, 18, 27);
                if (firstSuitCount >= 3 && secondSuitCount >= 3 && thirdSuitCount >= 3) {
                    for(int suit = 0; suit < 3; ++suit) {
                        for(int rank = 0; rank <= 4; ++rank) {
                            if (allNonZero(this.combinedTiles, suit * 9 + rank, suit * 9 + rank + 3)) {
                                int nextSuit = suit + 1 > 2 ? suit - 2 : suit + 1;
                                int lastSuit = suit + 2 > 2 ? suit - 1 : suit + 2;
                                if (allNonZero(this.combinedTiles, nextSuit * 9 + rank + 1, nextSuit * 9 + rank + 4) && allNonZero(this.combinedTiles, lastSuit * 9 + rank + 2, lastSuit * 9 + rank + 5) || allNonZero(this.combinedTiles, nextSuit * 9 + rank + 1, nextSuit * 9 + rank + 4) && allNonZero(this.combinedTiles, lastSuit * 9 + rank + 2, lastSuit * 9 + rank + 5)) {
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }

                return false;
            }
            case 50:
                // Every group must be present: each of the three suits, 27 to 30, and 31 to 33.
                if (sumPrefix(this.combinedTiles, 9) > 0 && sumRange(this.combinedTiles, 9, 18) > 0 && sumRange(this.combinedTiles, 18, 27) > 0 && sumRange(this.combinedTiles, 27, 31) > 0 && sumRange(this.combinedTiles, 31, 34) > 0) {
                    return true;
                }

                return false;
            case 51:
                if (!this.discardPending && countTiles(this.handCounts[this.seat << 1]) < 3) {
                    this.goalFlags[78] = false;
                    return true;
                }

                return false;
            case 52:
                if (countDiscards(this.seat, 1) >= 2) {
                    return true;
                }

                return false;
            case 53: {
                int dragonTriplets = 0;

                for(int tile = 31; tile < 34; ++tile) {
                    if (this.combinedTiles[tile] >= 3) {
                        ++dragonTriplets;
                    }
                }

                if (dragonTriplets >= 2) {
                    return true;
                }

                return false;
            }
            case 54:
                if (!this.cardsHidden) {
                    int triplets = countTriplets(this.combinedTiles);
                    int kongs = countKongs(this.combinedTiles);
                    // Same formula as case 30 applied to the six terminals. With no triplets or
                    // kongs they must total exactly 6.
                    if (this.combinedTiles[0] + this.combinedTiles[8] + this.combinedTiles[9] + this.combinedTiles[17] + this.combinedTiles[18] + this.combinedTiles[26] == 6 + triplets * 2 + kongs * 3) {
                        return true;
                    }
                }

                return false;
            case 55:
                // Concealed tiles plus three per group counted by countDiscards(seat, 1) must be
                // 14 on a pending discard. For example, two such groups leave 8 tiles in hand.
                if (this.discardPending && countTiles(this.handCounts[this.seat << 1]) + countDiscards(this.seat, 1) * 3 == 14) {
                    return true;
                }

                return false;
            case 56:
                if (countDiscards(this.seat, 2) >= 2) {
                    return true;
                }

                return false;
            case 57: {
                int tile = this.discardPending ? this.lastTile : this.cellX;
                int seen = 0;

                for(int k = 0; k < this.discardCount; ++k) {
                    if (this.discardHistory[k] == tile) {
                        ++seen;
                    }
                }

                for(int row = 1; row <= 7; row += 2) {
                    seen += this.handCounts[row][tile];
                }

                // Counts copies already visible in the discards plus rows 1, 3, 5 and 7. With a
                // discard pending the tile itself is the fourth copy, so three seen is enough;
                // otherwise all four must be seen.
                if (seen == (this.discardPending ? 3 : 4)) {
                    return true;
                }

                return false;
            }
            case 58:
                for(int tile = 31; tile < 34; ++tile) {
                    if (this.combinedTiles[tile] == 3) {
                        return true;
                    }
                }

                return false;
            case 59:
                if (this.combinedTiles[this.windTiles[this.cursorCol]] == 3) {
                    return true;
                }

                return false;
            case 60:
                if (this.combinedTiles[this.windTiles[this.seat]] == 3) {
                    return true;
                }

                return false;
            case 61:
                // Same count as case 55 but with no discard pending, so the total is 13. For
                // example, one group leaves 10 tiles in hand.
                if (!this.discardPending && countTiles(this.handCounts[this.seat << 1]) + countDiscards(this.seat, 1) * 3 == 13) {
                    return true;
                }

                return false;
            case 62:
                if (sumRange(this.combinedTiles, 27, 34) == 0 && countPairs(this.combinedTiles) == 1 && countTriplets(this.combinedTiles) == 0 && countKongs(this.combinedTiles) == 0) {
                    return true;
                }

                return false;
            case 63:
                // Kongs beyond those counted by countDiscards(seat, 1) and countDiscards(seat, 2).
                if (countKongs(this.combinedTiles) - countDiscards(this.seat, 1) - countDiscards(this.seat, 2) >= 1) {
                    return true;
                }

                return false;
            case 64: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 1 && this.cardIds[slot + 1] < 27) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found >= 2) {
                    for(int i = 0; i < found - 1; ++i) {
                        for(int j = i + 1; j < found; ++j) {
                            if (tiles[i] % 9 == tiles[j] % 9) {
                                return true;
                            }
                        }
                    }

                    return false;
                }

                return false;
            }
            case 65:
                if (countTriplets(this.handCounts[this.seat << 1]) == 2) {
                    return true;
                }

                return false;
            case 66:
                if (countDiscards(this.seat, 1) == 1) {
                    return true;
                }

                return false;
            case 67:
                if (sumRange(this.combinedTiles, 27, 34) == 0 && this.combinedTiles[0] + this.combinedTiles[8] + this.combinedTiles[9] + this.combinedTiles[17] + this.combinedTiles[18] + this.combinedTiles[26] == 0) {
                    return true;
                }

                return false;
            case 68: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 2) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                for(int i = 0; i < found; ++i) {
                    for(int j = i + 1; j < found; ++j) {
                        if (tiles[i] == tiles[j]) {
                            return true;
                        }
                    }
                }

                return false;
            }
            case 69: {
                int[] tiles = new int[4];
                int found = 0;

                for(int k = 0; k < 5; ++k) {
                    if (this.cardIds[k << 1] == 2) {
                        tiles[found++] = this.cardIds[(k << 1) + 1];
                    }
                }

                if (found >= 2) {
                    for(int i = 0; i < found; ++i) {
                        for(int j = i + 1; j < found; ++j) {
                            // Java % keeps the sign, but any multiple of 9 still gives 0. Tiles 3
                            // and 21 differ by -18, and -18 % 9 == 0, so they match as the same
                            // rank in different suits.
                            if ((tiles[i] - tiles[j]) % 9 == 0 && tiles[i] != tiles[j]) {
                                return true;
                            }
                        }
                    }

                    return false;
                }

                return false;
            }
            case 70: {
                int maxCount = 0;
                int maxSuit = 0;

                // Strict < means a tie keeps the lower suit. Six consecutive ranks of that suit
                // must be present, starting at rank 0 up to rank 3.
                for(int suit = 0; suit < 3; ++suit) {
                    int suitCount = sumRange(this.combinedTiles, 9 * suit, 9 * suit + 9);
                    if (maxCount < suitCount) {
                        maxCount = suitCount;
                        maxSuit = suit;
                    }
                }

                for(int rank = 0; rank < 4; ++rank) {
                    if (allNonZero(this.combinedTiles, maxSuit * 9 + rank, maxSuit * 9 + rank + 6)) {
                        return true;
                    }
                }

                return false;
            }
            case 71: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.cardIds[slot] == 2 && (this.cardIds[slot + 1] % 9 == 0 || this.cardIds[slot + 1] % 9 == 6)) {
                        tiles[found++] = this.cardIds[slot + 1];
                    }
                }

                if (found >= 2) {
                    for(int i = 0; i < found; ++i) {
                        for(int j = i + 1; j < found; ++j) {
                            // One tile is rank 0 and the other rank 6, so a difference of exactly
                            // 6 only happens within one suit. For example, 9 and 15 match, but 0
                            // and 15 do not.
                            if (Math.abs(tiles[i] - tiles[j]) == 6) {
                                return true;
                            }
                        }
                    }

                    return false;
                }

                return false;
            }
            case 72:
                if (sumRange(this.combinedTiles, 27, 34) > 0) {
                    for(int tile = 0; tile < 27; ++tile) {
                        if ((tile % 9 == 0 || tile % 9 == 8) && this.combinedTiles[tile] >= 3) {
                            return true;
                        }
                    }

                    return false;
                }

                return false;
            case 73:
                if (countDiscards(this.seat, 2) >= 1) {
                    return true;
                }

                return false;
            case 74:
                for(int suit = 0; suit < 3; ++suit) {
                    if (sumRange(this.combinedTiles, suit * 9, suit * 9 + 9) == 0) {
                        return true;
                    }
                }

                return false;
            case 75:
                if (sumRange(this.combinedTiles, 27, 34) == 0) {
                    return true;
                }

                return false;
            case 76: {
                // Honours, and tiles already held as exactly a pair, are rejected before any
                // neighbour lookups.
                int tile = this.discardPending ? this.lastTile : this.cellX;
                if (this.combinedTiles[tile] == 2 || tile >= 27) {
                    return false;
                }

                int leftCount = 0;
                int rightCount = 0;
                int hasLeft = 0;
                int hasRight = 0;
                // The start is clamped at 0 so the range never goes negative. For ranks 0 and 1
                // this range reaches into the previous suit, but those ranks are decided by their
                // own branches below.
                boolean leftRun = allNonZero(this.handCounts[this.seat << 1], tile - 2 < 0 ? 0 : tile - 2, tile);
                boolean rightRun = allNonZero(this.handCounts[this.seat << 1], tile + 1, tile + 3);
                if (sumRange(this.handCounts[this.seat << 1], tile - 2 < 0 ? 0 : tile - 2, tile) > 0) {
                    hasLeft = 1;
                }

                if (sumRange(this.handCounts[this.seat << 1], tile + 1, tile + 3) > 0) {
                    hasRight = 1;
                }

                // For middle ranks this is true only when one side holds the two adjacent tiles
                // and the other side holds nothing. Held tiles on both sides return false.
                if (tile % 9 >= 2 && tile % 9 <= 6) {
                    if (!leftRun || hasRight != 0) {
                        if (hasLeft == 0 && rightRun) {
                            return true;
                        }

                        return false;
                    }

                    return true;
                }

                // Rank 1 has only one lower neighbour. Its test needs the two tiles above and an
                // empty rank 0; the rank-0 check covers indices tile / 9 * 9 up to tile.
                if (tile % 9 == 1) {
                    if (!allNonZero(this.handCounts[this.seat << 1], tile / 9 * 9, tile) && rightRun) {
                        return true;
                    }

                    return false;
                }

                // Mirror of rank 1: the two tiles below must be held and rank 8 must be absent.
                if (tile % 9 == 7) {
                    if (leftRun && !allNonZero(this.handCounts[this.seat << 1], tile + 1, tile / 9 * 9 + 9)) {
                        return true;
                    }

                    return false;
                }

                if (tile % 9 == 0) {
                    if (rightRun) {
                        return true;
                    }

                    return false;
                }

                if (leftRun) {
                    return true;
                }

                return false;
            }
            case 78: {
                int tile = this.discardPending ? this.lastTile : this.cellX;
                // countA holds the tile index compared against here.
                if (countPairs(this.combinedTiles) == 1 && tile == this.countA) {
                    return true;
                }

                return false;
            }
            case 79:
                if (this.discardPending) {
                    return true;
                }

                return false;
        }
    }
}
