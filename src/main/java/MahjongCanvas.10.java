import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable
{
    private Graphics graphics;
    private int state = 0;
    private byte dealerIndex = 0;
    private byte mode = 0;
    /**
     * Tile kinds are 0–26 (three suits of nine) and 27–33. Position p (8–11) uses row (p - 8) * 2
     * for concealed tiles and the next row for melded tiles. Row 8 is the pool takeTileFromWall
     * draws from.
     */
    private byte[][] handCounts = new byte[9][34];
    private byte[] rowFlags = new byte[34];
    private int[][] discardFlags = new int[4][34];
    private boolean dirty = false;
    private byte seat;
    private final byte fontHeight = (byte) font.getHeight();
    private final byte fontWidth = (byte) font.charWidth('\u53e3');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private boolean fullScreen = false;
    private int cursorCol;
    private final byte[] windTiles =
    {
        27, 30, 29, 28
    };
    private int index = 0;
    private int timer = 0;
    private int pengAiTileCount = 0;
    private int cellX;
    private int lastTile;
    private int countA;
    private int countB;
    private int attackCount;
    private int drawCount;
    private int cursorTile;
    private Image titleImage, backImage;
    private boolean autoPlay;
    private byte direction;
    private Random random;
    private Image[][] images = new Image[19][];
    private final String[] imgPath =
    {
        "/load", "/ui", "/head", "/leader", "/sm", "/game", "/number",
        "/m", "/tech", "/force", "/word", "/selplayer", "/desk", "/icon",
        "/techimg", "/end", "/brick", "/title", "/mp"
    };
    private byte[] entries = new byte[136];
    private byte[] discardHistory = new byte[136];
    private int cursor;
    private boolean[] actionFlags = new boolean[6];
    private boolean discardPending = false;
    private boolean claimed = false;
    private int delay = 0;
    private boolean opn = false;
    private int[] cardIds = new int[10];
    /**
     * Per player (type, tile) pairs: 0 kong, 1 pong, 2 run from its lowest tile. meldCounts is the
     * next free index and steps by two.
     */
    private int[][] claimedTiles = new int[4][10];
    private int[] meldCounts = new int[4];
    private int meldSize = 0;
    private int[] aiStrategy = new int[3];
    /**
     * Per row of five: claimedTiles owner, meld row, discardFlags row, hand row, follow-up state.
     */
    private final byte[] pongTable =
    {
        0, 1, 0, 0, 13,
        1, 3, 1, 2, 15,
        2, 5, 2, 4, 17,
        3, 7, 3, 6, 19
    };
    /**
     * Per row of four: hand row, meld row, state when a win or kong is offered, and state
     * otherwise.
     */
    private final byte[] chiTable =
    {
        2, 3, 14, 15,
        4, 5, 16, 17,
        6, 7, 18, 19
    };
    /**
     * Per row of five: action type, aiStrategy index, an unused value, the state to go on with,
     * and the hand row.
     */
    private final byte[] kongTable =
    {
        1, 0, 9, 15, 2,
        2, 1, 10, 17, 4,
        3, 2, 11, 19, 6
    };
    /**
     * Per row of two: hand row and aiStrategy index.
     */
    private final byte[] pileIndexMap =
    {
        2, 0,
        4, 1,
        6, 2
    };
    private int dealer = 0;
    private int discardCount = 0;
    private int lastDiscard;
    private int chowMask;
    private int listSize;
    private boolean canPong = false;
    private boolean drawing = false;
    /**
     * The first and last kind of each suit plus the seven kinds 27–33.
     */
    private final int[] terminalTiles =
    {
        0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33
    };
    private boolean cardsHidden = false;
    private int actionType;
    private int actionStage;
    private int[] ammo = new int[4];
    private int[] particles = new int[10 * 4];

    //执行杠、碰、吃
    private void performMeld(int actionType)
    {
        // Maps 8, 9 and 10 to rows 0–2 of pongTable. Any other value uses row 3.
        int aiPlayerIndex = actionType == 8 ? 0 : actionType == 9 ? 1 : actionType == 10 ? 2 : 3;
        int base = aiPlayerIndex * 5;
        switch(actionStage)
        {
            case 0:
                state = 21;
                seat = pongTable[base];
                cursor = 0;
                particles[0] = 0;
                if(aiPlayerIndex == 0)
                    playMusic(6, 1);
                else
                    playMusic(7, 1);
                break;
            case 1:

                // 2 marks a kong made from a discard or grown from a melded pong, and 1 marks one
                // formed in the hand. countHandTiles counts both as three tiles.
                if(canPong || handCounts[pongTable[base+1]][cursorTile] != 0)
                {
                    discardFlags[pongTable[base+2]][cursorTile] = 2;
                }
                else
                {
                    discardFlags[pongTable[base+2]][cursorTile] = 1;
                }
                //已碰过的牌补成杠
                if(handCounts[pongTable[base+1]][cursorTile] == 3)
                {
                    for(int i=0; i<meldCounts[pongTable[base]]; i = i+2)
                    {
                        if(claimedTiles[pongTable[base]][i] == 1 && claimedTiles[pongTable[base]][i+1] == cursorTile)
                        {
                            claimedTiles[pongTable[base]][i] = 0;
                            break;
                        }
                    }
                }
                else
                {
                    claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = 0;
                    claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = cursorTile;
                }
                handCounts[pongTable[base+3]][cursorTile] = 0;
                handCounts[pongTable[base+1]][cursorTile] = 4;
                //清理现场
                if(canPong)
                {
                    discardCount--;
                    canPong = false;
                }
                else if(cursorTile != lastTile)
                {
                    handCounts[pongTable[base+3]][lastTile]++;
                }
                claimed = true;
                // drawing false makes the player draw a replacement tile.
                setState(actionType,false);
                break;
            case 2:

                // The claimed discard is the third tile, so the hand gives up two and the meld
                // gains three.
                handCounts[pongTable[base+3]][cellX]-=2;
                handCounts[pongTable[base+1]][cellX]+=3;
                claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = 1;
                claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = cellX;
                discardCount--;
                state = pongTable[base + 4];
                lastTile = findTileToDiscard(pongTable[base+3],13);
                handCounts[pongTable[base+3]][lastTile]--;
                attackCount = countTiles(handCounts[pongTable[base+3]]);
                if(actionType == 8)
                {
                    countB = 13;
                    canPong = false;
                }
                setState(actionType,true);
                break;
            case 3:

                // Options are numbered in the order 4, 2, 1 among those present in chowMask, and
                // pengAiTileCount picks one of them. If no number matches, optk stays 0 and no
                // tiles move.
                int cnt = 0,  optk = 0;
                if((chowMask & 4) > 0)
                {
                    if(pengAiTileCount == cnt)
                    {
                        optk = 4;
                    }
                    cnt++;
                }
                if((chowMask & 2) > 0)
                {
                    if(pengAiTileCount== cnt)
                    {
                        optk = 2;
                    }
                    cnt++;
                }
                if((chowMask & 1) > 0)
                {
                    if(pengAiTileCount == cnt)
                    {
                        optk = 1;
                    }
                }
                switch(optk)
                {
                    // Each run is recorded by its lowest tile, so cellX - 1 or cellX - 2 is stored
                    // when the discard is not the lowest.
                    case 4:
                        handCounts[pongTable[base+3]][cellX+1]--;
                        handCounts[pongTable[base+3]][cellX+2]--;
                        handCounts[pongTable[base+1]][cellX]++;
                        handCounts[pongTable[base+1]][cellX+1]++;
                        handCounts[pongTable[base+1]][cellX+2]++;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = 2;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = cellX;
                        break;
                    case 2:
                        handCounts[pongTable[base+3]][cellX+1]--;
                        handCounts[pongTable[base+3]][cellX-1]--;
                        handCounts[pongTable[base+1]][cellX]++;
                        handCounts[pongTable[base+1]][cellX+1]++;
                        handCounts[pongTable[base+1]][cellX-1]++;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = 2;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = cellX-1;
                        break;
                    case 1:
                        handCounts[pongTable[base+3]][cellX-1]--;
                        handCounts[pongTable[base+3]][cellX-2]--;
                        handCounts[pongTable[base+1]][cellX]++;
                        handCounts[pongTable[base+1]][cellX-1]++;
                        handCounts[pongTable[base+1]][cellX-2]++;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = 2;
                        claimedTiles[pongTable[base]][meldCounts[pongTable[base]]++] = cellX - 2;
                        break;
                    default:
                        break;
                }
                // The claimed discard leaves the discard history.
                discardCount--;
                state = pongTable[base+4];
                lastTile = findTileToDiscard(pongTable[base+3],13);
                handCounts[pongTable[base+3]][lastTile]--;
                attackCount = countTiles(handCounts[pongTable[base+3]]);
                if(actionType == 8)
                {
                    countB = 13;
                }
                setState(actionType,true);
                break;
            default:
                break;
        }
    }

    //AI摸牌函数
    private void drawAction(int paramInt)
    {
        int i = (paramInt == 9 ? 0 : paramInt == 10 ? 1 : 2) << 2;
        // drawing keeps a second pass in the same turn from drawing again. An empty wall returns
        // here after popPickTile has set state 20.
        if (!drawing)
        {
            discardPending = true;
            lastTile = popPickTile();
            if (lastTile < 0)
            {
                return;
            }
            drawing = true;
        }
        // The drawn tile is added only for the win test and removed again below, so the hand row
        // holds 13 while the kong test runs.
        handCounts[chiTable[i]][lastTile]++;
        loadHand(handCounts[chiTable[i]]);
        boolean canWin = false;
        dirty = false;
        if (checkWinPattern(handCounts[chiTable[i]]) != 0 || isCompleteHand())
        {
            canWin = true;
        }
        handCounts[chiTable[i]][lastTile]--;
        boolean pong = isExactlyThree(handCounts[chiTable[i]], lastTile);
        // A kong is possible when the draw makes four in hand, when a pong of that kind is already
        // melded, or when any kind already has four in hand.
        if (handCounts[chiTable[i + 1]][lastTile] == 3 ||
                countKongs(handCounts[chiTable[i]]) > 0)
        {
            pong = true;
        }

        if (canWin || pong)
        {
            // This else belongs to the countKongs test. A four already in hand takes priority over
            // the drawn tile.
            if (countKongs(handCounts[chiTable[i]]) > 0)
                for (int k = 0; k < 34; k++)
                {
                    if (handCounts[chiTable[i]][k] == 4)
                    {
                        cursorTile = k;
                        break;
                    }
                }
            else
                cursorTile = lastTile;
            state = chiTable[i + 2];
            setActionFlags(canWin, pong, false, false, false, true);
        }
        else
        {
            state = chiTable[i + 3];
            attackCount = countTiles(handCounts[chiTable[i]]);
        }
    }

    private void checkCallOptions(int paramInt)
    {
        int aiPlayerIndex = paramInt == 9 ? 0 : paramInt == 10 ? 1 : 2;
        int base = aiPlayerIndex * 5;
        if (actionFlags[0])
        {
            // opn makes the action start only once while the claim plays out.
            if (!opn)
            {
                opn = true;
                state = 22;
                actionType = kongTable[base];
                actionStage = 0;
            }
        }
        else if (actionFlags[1] && canCallTile(1, aiStrategy[kongTable[base + 1]], cursorTile, kongTable[base + 1]))
        {
            if (!opn)
            {
                opn = true;
                state = 22;
                actionType = kongTable[base];
                actionStage = 1;
            }
        }
        else if (actionFlags[2] && canCallTile(2, aiStrategy[kongTable[base + 1]], cellX, kongTable[base + 1]))
        {
            if (!opn)
            {
                opn = true;
                state = 22;
                actionType = kongTable[base];
                actionStage = 2;
            }
        }
        else if (actionFlags[3] && canCallTile(3, aiStrategy[kongTable[base + 1]], cellX, kongTable[base + 1]))
        {
            if (!opn)
            {
                opn = true;
                state = 22;
                actionType = kongTable[base];
                actionStage = 3;
            }
        }
        else
        {
            if (actionFlags[5])
            {
                state = kongTable[base + 3];
                attackCount = countTiles(handCounts[kongTable[base + 4]]);
            }
            else if (canPong)
            {
                canPong = false;
                advanceTurn(lastDiscard);
            }
        }
    }

    private void selectTile(int paramInt)
    {
        int p = paramInt == 9 ? 0 : paramInt == 10 ? 1 : 2;
        int aiPlayerIndex = p << 1;
        // Runs over two calls. The first picks the slot into countB, and the second resolves it to
        // a kind and starts the discard.
        if (!fullScreen)
        {
            countB = chooseDiscard(pileIndexMap[aiPlayerIndex], aiStrategy[pileIndexMap[aiPlayerIndex + 1]]);
            fullScreen = true;
        }
        else
        {
            fullScreen = false;
            int idx = findTileToDiscard(pileIndexMap[aiPlayerIndex], countB);
            beginAttack(paramInt, idx);
        }
    }

    private void evaluateDraw(int position, int discardedTile)
    {
        playMusic(3, 1);
        discardHistory[discardCount++] = (byte) discardedTile;
        cellX = discardedTile;
        cursorTile = cellX;
        dealer = position - 8;
        lastDiscard = position;
        int winner = lastDiscard, check = lastDiscard;
        // Wins are checked first, for the three other positions in turn order, wrapping 11 to 8.
        for (int k = 0; k < 3; k++)
        {
            if (++check > 11)
                check = 8;
            int base = (check - 8) << 1;
            handCounts[base][cellX]++;
            boolean canHu = false;
            loadHand(handCounts[base]);
            dirty = false;
            if (isCompleteHand() || checkWinPattern(handCounts[base]) != 0)
                canHu = true;
            handCounts[base][cellX]--;
            if (canHu)
            {
                if (check == 8)
                {
                    chowMask = getSequenceFlags(handCounts[base], cellX);
                    if (chowMask > 0)
                    {
                        listSize = 0;
                        if ((chowMask & 4) > 0)
                        {
                            listSize++;
                        }
                        if ((chowMask & 1) > 0)
                        {
                            listSize++;
                        }
                        if ((chowMask & 2) > 0)
                        {
                            listSize++;
                        }
                    }
                    setActionFlags(true, isExactlyThree(handCounts[base], cellX), hasAtLeast(handCounts[base], cellX), lastDiscard == 11 && chowMask != 0, true, false);
                    state = 12;
                    pengAiTileCount = 0;
                    canPong = true;
                    timer = 0;
                    return;
                }
                // An AI player claims the win only when its ammo value differs from the
                // discarder's.
                if (ammo[base >> 1] != ammo[dealer])
                {
                    state = 22;
                    actionType = base >> 1;
                    actionStage = 0;
                    delay = 0;
                    canPong = true;
                    return;
                }

            }
        }

        for (int x = 0; x < 3; x++)
        {
            if (++winner > 11)
                winner = 8;
            int base = (winner - 8) * 2;
            // Holding three allows a kong and holding two or more allows a pong, despite the
            // names.
            boolean ponged = isExactlyThree(handCounts[base], cellX);
            boolean canChi = hasAtLeast(handCounts[base], cellX);
            if (ponged || canChi)
            {
                if (winner == 8)
                {
                    chowMask = getSequenceFlags(handCounts[base], cellX);
                    if (chowMask > 0)
                    {
                        listSize = 0;
                        if ((chowMask & 4) > 0)
                            listSize++;
                        if ((chowMask & 1) > 0)
                            listSize++;
                        if ((chowMask & 2) > 0)
                            listSize++;
                    }
                    setActionFlags(false, ponged, canChi, lastDiscard == 11 && chowMask != 0, true, false);
                    state = 12;
                    pengAiTileCount = 0;
                    canPong = true;
                    timer = ponged ? 1 : 2;
                    return;
                }
                setActionFlags(false, ponged, canChi, false, true, false);
                state = 12 + base;
                canPong = true;
                return;
            }

        }

        // Only the next position may take a run.
        winner = lastDiscard;
        winner++;
        if (winner > 11)
            winner = 8;
        int base = (winner - 8) << 1;
        chowMask = getSequenceFlags(handCounts[base], cellX);
        if (chowMask > 0)
        {
            listSize = 0;
            if ((chowMask & 4) > 0)
                listSize++;
            if ((chowMask & 1) > 0)
                listSize++;
            if ((chowMask & 2) > 0)
                listSize++;
            setActionFlags(false, false, false, true, true, false);
            timer = 3;
            if (winner != 8)
                pengAiTileCount = randomByte() % listSize;
            state = 12 + base;
            canPong = true;
        }
    }

    private void advanceTurn(int position)
    {
        // Positions run 8–11 and wrap from 11 to 8. drawing false means the next player draws.
        position++;
        if (position > 11)
            position = 8;
        state = position;
        drawing = false;
    }

    private void setState(int newState, boolean setDrawFlag)
    {
        state = newState;
        drawing = setDrawFlag;
    }

    private int popPickTile()
    {
        // entries is a stack. Tiles are taken from its end and drawCount is the number left.
        if (drawCount > 0)
            return entries[--drawCount];
        state = 20;
        return -1;
    }

    private int findTileToDiscard(int playerIndex, int discardCount)
    {
        int available = countHandTiles(handCounts[playerIndex + 1], playerIndex >> 1);
        // Slot 13 with exactly 13 tiles counted means the kept drawn tile, which is not in the
        // hand row.
        if (discardCount == 13 && countTiles(handCounts[playerIndex]) + available == 13)
        {
            return lastTile;
        }
        // The target is a slot in a layout where the melded tiles take the first `available` slots
        // and the sorted concealed tiles follow. Example: one pong (available 3) and discardCount
        // 5 give left 3, which returns the kind holding the third concealed tile. -1 means the
        // slot lies past the last tile.
        int left = discardCount - available;
        left++;
        for (int i = 0; i < 34; i++)
        {
            if (handCounts[playerIndex][i] > 0)
                left -= handCounts[playerIndex][i];
            if (left <= 0)
                return i;
        }
        return -1;
    }

    private byte takeTileFromWall(int start)
    {
        byte index = (byte) start;
        while (handCounts[8][index] <= 0)
        {
            // Steps by 3 modulo 34. Since 3 and 34 share no factor, every one of the 34 kinds is
            // visited before the walk returns to start, so -1 means the whole pool row is empty.
            // Example: start 32 visits 32, 1, 4, and so on. start must be 0–33.
            if ((index += 3) >= 34)
                index = (byte) (index - 34);
            if (index == start)
                return -1;
        }
        handCounts[8][index]--;
        return index;
    }

    // 1: seven pairs, 2: thirteen orphans, 3: tiles of each suit three apart, 0: none
    private int checkWinPattern(byte[] hand)
    {
        // Every call overwrites cardsHidden, which is true only when a special pattern matched.
        if (countTiles(hand) != 14)
        {
            cardsHidden = false;
            return 0;
        }
        int pairs = countPairs(hand);
        // A four counts as two pairs. With exactly 14 tiles this means seven pairs in all.
        if (pairs + countKongs(hand) * 2 == 7)
        {
            cardsHidden = true;
            return 1;
        }
        // With 14 tiles, one pair plus all 13 kinds present leaves room for no other tile.
        if (pairs == 1)
        {
            boolean allZero = true;
            for (int k = 0; k < terminalTiles.length; k++)
                if (hand[terminalTiles[k]] == 0)
                {
                    allZero = false;
                    break;
                }
            if (allZero)
            {
                cardsHidden = true;
                return 2;
            }
        }
        // isFlowers is keyed by rank within the suit, so each rank position may be used by only
        // one suit. There are no repeats and at most nine suited tiles.
        if (pairs == 0 && countKongs(hand) == 0 && countTriplets(hand) == 0 && sumPrefix(hand, 27) <= 9)
        {
            boolean hasAuthor = true;

            boolean isFlowers[] = new boolean[9];

            // Clear the per-position marks
            for (int i = 0; i < 9; i++)
            {
                isFlowers[i] = false;
            }

            // First suit: held tiles must be three apart
            for (int i = 0; i < 9; i++)
            {
                if (hand[i] > 0)
                {
                    isFlowers[i] = true;
                    // The next tile must be absent
                    if (i + 1 < 9 && hand[i + 1] == 0)
                    {
                        // ...and so must the one after it
                        if (i + 2 < 9 && hand[i + 2] > 0)
                        {
                            hasAuthor = false;
                            break;
                        }
                    }
                    else if (i + 1 < 9 && hand[i + 1] > 0)
                    {
                        hasAuthor = false;
                        break;
                    }
                    i++; // Skip next
                }
            }

            if (hasAuthor)
            {
                // Second suit: same spacing, on positions the first suit left free
                for (int i = 9; i < 18; i++)
                {
                    if (hand[i] > 0)
                    {
                        if (isFlowers[i - 9])
                        {
                            hasAuthor = false;
                            break;
                        }
                        isFlowers[i - 9] = true;
                        // The next two tiles must be absent
                        if (i + 1 < 18 && hand[i + 1] == 0)
                        {
                            if (i + 2 < 18 && hand[i + 2] > 0)
                            {
                                hasAuthor = false;
                                break;
                            }
                        }
                        else if (i + 1 < 18 && hand[i + 1] > 0)
                        {
                            hasAuthor = false;
                            break;
                        }
                        i++; // Skip next
                    }
                }

                if (hasAuthor)
                {
                    // Third suit: same spacing, on positions the other suits left free
                    for (int i = 18; i < 27; i++)
                    {
                        if (hand[i] > 0)
                        {
                            if (isFlowers[i - 18])
                            {
                                hasAuthor = false;
                                break;
                            }
                            isFlowers[i - 18] = true;
                            // The next two tiles must be absent
                            if (i + 1 < 27 && hand[i + 1] == 0)
                            {
                                if (i + 2 < 27 && hand[i + 2] > 0)
                                {
                                    hasAuthor = false;
                                    break;
                                }
                            }
                            else if (i + 1 < 27 && hand[i + 1] > 0)
                            {
                                hasAuthor = false;
                                break;
                            }
                            i++; // Skip next
                        }
                    }
                }
            }

            if (hasAuthor)
            {
                cardsHidden = true;
                return 3;
            }
        }
        cardsHidden = false;
        return 0;
    }

    /**
     * Backtracks over rowFlags, trying kong, triplet, the single pair and then a run at each kind.
     * On success rowFlags stays consumed and cardIds holds (type, tile) pairs: 0 kong, 1 triplet,
     * 2 run, 3 pair, with countA the pair. On failure every count is restored. Callers must clear
     * dirty first. cardIds fits five entries.
     */
    private boolean isCompleteHand()
    {
        if (countTiles(rowFlags) == 0)
        {
            // The hand is complete only when every count is used up and exactly one pair was
            // taken.
            if (dirty)
                return true;
            return false;
        }
        for (int idx = 0; idx < 34; idx++)
        {
            if (rowFlags[idx] == 0) continue;
            if (rowFlags[idx] == 4)
            {
                rowFlags[idx] -= 4;
                cardIds[meldSize++] = 0;
                cardIds[meldSize++] = idx;
                if (isCompleteHand())
                    return true;
                meldSize -= 2;
                rowFlags[idx] += 4;
            }
            if (rowFlags[idx] >= 3)
            {
                rowFlags[idx] -= 3;
                cardIds[meldSize++] = 1;
                cardIds[meldSize++] = idx;
                if (isCompleteHand())
                    return true;
                meldSize -= 2;
                rowFlags[idx] += 3;
            }
            if (!dirty && rowFlags[idx] >= 2)
            {
                dirty = true;
                countA = idx;
                rowFlags[idx] -= 2;
                cardIds[meldSize++] = 3;
                cardIds[meldSize++] = idx;
                if (isCompleteHand())
                    return true;
                meldSize -= 2;
                rowFlags[idx] += 2;
                dirty = false;
            }
            // Honour kinds 27–33 never form runs, so the scan at this level stops at the first
            // honour it reaches.
            if (idx >= 27)
            {
                break;
            }
            // A run starting at rank 8 or 9 would cross into the next suit.
            if (idx % 9 == 7 || idx % 9 == 8)
            {
                continue;
            }
            if (rowFlags[idx + 1] > 0 && rowFlags[idx + 2] > 0)
            {
                rowFlags[idx]--;
                rowFlags[idx + 1]--;
                rowFlags[idx + 2]--;
                cardIds[meldSize++] = 2;
                cardIds[meldSize++] = idx;
                if (isCompleteHand())
                    return true;
                meldSize -= 2;
                rowFlags[idx]++;
                rowFlags[idx + 1]++;
                rowFlags[idx + 2]++;
            }
        }
        return false;
    }

    private static boolean hasAtLeast(byte[] hand, int tile)
    {
        if (hand[tile] >= 2)
        {
            return true;
        }
        return false;
    }

    private static boolean isExactlyThree(byte[] hand, int tile)
    {
        if (hand[tile] == 3)
        {
            return true;
        }
        return false;
    }

    private static int getSequenceFlags(byte[] hand, int tile)
    {
        if (tile >= 27)
        {
            return 0;
        }
        int flags = 0;
        // The tile % 9 bounds keep all three tiles in one suit. Flag 4 means the tile is the
        // lowest of the run, 2 the middle and 1 the highest. Example: tile 4 with kinds 5 and 6
        // held gives 4, and with 3 and 5 held gives 2.
        if (tile % 9 < 7 && hand[tile + 1] > 0 && hand[tile + 2] > 0)
        {
            flags = 4;
        }
        if (tile % 9 < 8 && tile % 9 > 0 && hand[tile - 1] > 0 && hand[tile + 1] > 0)
        {
            flags |= 2;
        }
        if (tile % 9 > 1 && hand[tile - 1] > 0 && hand[tile - 2] > 0)
        {
            flags |= 1;
        }
        return flags;
    }

    private static int countTiles(byte[] hand)
    {
        int total = 0;
        for (int k = 0; k < 34; k++)
        {
            total += hand[k];
        }
        return total;
    }

    private int countHandTiles(byte[] hand, int playerIndex)
    {
        int total = 0;
        for (int k = 0; k < 34; k++)
        {
            total += hand[k];
            // Each kong flagged in discardFlags counts as three tiles.
            if (hand[k] == 4 && discardFlags[playerIndex][k] > 0)
            {
                total--;
            }
        }
        return total;
    }

    private static int sumPrefix(byte[] hand, int limit)
    {
        int total = 0;
        for (int k = 0; k < limit; k++)
        {
            total += hand[k];
        }
        return total;
    }

    private static int sumRange(byte[] hand, int start, int end)
    {
        int total = 0;
        for (int k = start; k < end; k++)
        {
            total += hand[k];
        }
        return total;
    }

    private static boolean allNonZero(byte[] hand, int start, int end)
    {
        for (int k = start; k < end; k++)
            if (hand[k] == 0)
                return false;
        return true;
    }

    private static int countNonZero(byte[] hand, int start, int end)
    {
        int count = 0;
        for (int k = start; k < end; k++)
            if (hand[k] > 0)
                count++;
        return count;
    }

    private static int countPairs(byte[] hand)
    {
        int count = 0;
        for (int k = 0; k < 34; k++)
        {
            if (hand[k] == 2)
            {
                count++;
            }
        }
        return count;
    }

    private static int countTriplets(byte[] hand)
    {
        int count = 0;
        for (int k = 0; k < 34; k++)
        {
            if (hand[k] == 3)
            {
                count++;
            }
        }
        return count;
    }

    private static int countKongs(byte[] hand)
    {
        int count = 0;
        for (int k = 0; k < 34; k++)
            if (hand[k] == 4)
                count++;
        return count;
    }

    private int countDiscards(int playerIndex, int value)
    {
        int count = 0;
        for (int k = 0; k < 34; k++)
        {
            if (discardFlags[playerIndex][k] == value)
            {
                count++;
            }
        }
        return count;
    }
}
