import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game canvas that also runs as its own thread; all game state lives in the fields below.
 */
public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics graphics;
    private int state = 0;
    private byte targetSeat = 0;
    private byte splashIndex = 0;
    private byte[][] tileCounts = new byte[9][34];
    private byte[] splitCounts = new byte[34];
    private byte[] fullHandCounts = new byte[34];
    private int[][] kongTypes = new int[4][34];
    private boolean pairTaken = false;
    private byte winnerSeat;
    /**
     * The layout sizes below are all derived from this font.
     */
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The byte cast assumes a font height of at most 127 pixels; anything taller would wrap
     * negative.
     */
    private final byte fontHeight = (byte) font.getHeight();
    // width of one full-width character
    private final byte charWidth = (byte) font.charWidth('\u53e3');
    private DirectGraphics directGraphics;
    private boolean running = true;
    public long frameCounter = 0L;
    private boolean aiDiscardChosen = false;
    private int dealerSeat;
    private final byte[] windOrder = {27, 30, 29, 28};
    private int selectedRow = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private int lastDiscardTile;
    private int drawnTile;
    private int pairTile;
    private int discardSlot;
    private int concealedCount;
    private int wallCount;
    private int kongTile;
    private int timer = 0;
    private Image backgroundImage;
    private Image overlayImage;
    private int morale;
    private int baseScore;
    private boolean freeMatch;
    private int attackOutcome;
    private byte troopsLost;
    private boolean mapDrawn;
    private Random random;
    private int[] stateStack = new int[10];
    private int stateStackDepth = 0;
    private Image[][] images = new Image[19][];
    /**
     * imageCounts, imagePaths and images each have 19 entries and line up by index, so an image
     * group is added to all three together.
     */
    private final byte[] imageCounts = {3, 14, 1, 28, 3, 4, 4, 11, 7, 2, 9, 3, 1, 2, 11, 5, 6, 16, 5};
    private final String[] imagePaths = {"/load", "/ui", "/head", "/leader", "/sm", "/game", "/number", "/m", "/tech",
            "/force", "/word", "/selplayer", "/desk", "/icon", "/techimg", "/end", "/brick", "/title", "/mp"};
    private byte ownedCityCount;
    /**
     * 136 slots hold four copies of each of the 34 tile kinds; discardPile has the same length.
     */
    private byte[] wall = new byte[136];
    private byte[] discardPile = new byte[136];
    private int loadPercent;
    private boolean loadingShown;
    private boolean loadStepDone;
    private final byte[] glyphSizes = {5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
    private Graphics bufferGraphics;
    private Image bufferImage;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private boolean bufferDirty;
    private int ringOffsetY;
    private int bufferOriginY;
    private int ringOffsetX;
    private int bufferOriginX;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private byte[][] mapTiles;
    private byte[][] mapOverlay;
    private int mapRows;
    private int mapColumns;
    private boolean soundEnabled = true;
    private boolean autoSave = true;
    private boolean saveLoaded = false;
    private int year;
    /**
     * These layout values must stay below fontHeight and charWidth, because instance initializers
     * run in textual order.
     */
    private final int listTopMargin = fontHeight + 20;
    private final int rowHeight = fontHeight + 4;
    private final int columnWidth = charWidth * 5 + 10;
    /**
     * Rows that fit on a 320-pixel height; e.g. fontHeight 14 gives margin 34, row 18 and
     * (320-34-14-10)/22 = 11 rows.
     */
    private final int visibleRows = (320 - listTopMargin - fontHeight - 10) / (rowHeight + 4);
    private int scrollOffset;
    /**
     * Widths are 14, columnWidth and 35, e.g. charWidth 12 gives 14, 70 and 35.
     */
    private final int[] columnWidths = {glyphSizes[2] << 1, columnWidth, (glyphSizes[4] << 1) + 13};
    /**
     * Shift binds after the subtractions: (240-14-70-35-5)>>2 = 29 for charWidth 12.
     */
    private final int columnGap = 240 - columnWidths[0] - columnWidths[1] - columnWidths[2] - 5 >> 2;
    /**
     * The first byte of each group equals the number of entries after it.
     */
    private final byte[][] generalAttributes = {{3, 0, 1, 2}, {2, 3, 4}, {2, 5, 6}, {2, 3, 7}, {2, 1, 8}, {2, 1, 9}, {2, 1, 10},
            {2, 11, 12}, {2, 13, 14}, {2, 15, 16}, {3, 17, 18, 19}, {2, 20, 21}, {2, 22, 23}, {2, 24, 25}, {2, 26, 27},
            {3, 28, 29, 30}, {2, 13, 31}, {2, 32, 33}, {2, 34, 35}, {2, 36, 37}, {2, 18, 38}, {2, 24, 39}, {2, 40, 41},
            {2, 42, 43}, {2, 44, 45}, {2, 46, 47}, {2, 48, 49}};
    private int stateTicks = 0;
    private boolean sidePanelClosing;
    private final byte[] barWidths = {15, 18, 46, 15, 19};
    /**
     * Bar widths sum to 113, leaving 9 pixels, so barSteps come out as 1, 3, 4, 6 and 7 by integer
     * division.
     */
    private final int barSpace = 122 - (barWidths[0] + barWidths[1] + barWidths[2] + barWidths[3] + barWidths[4]);
    private final int[] barSteps = {barSpace / 6, barSpace / 3, barSpace / 2, (barSpace << 1) / 3, barSpace * 5 / 6};
    private byte playerTeam;
    private boolean[] itemActive = new boolean[10];
    private final byte[] itemCosts = {1, 2, 4, 8, 10, 10, 7, 9, 5, 3};
    /**
     * 26 rows, matching generalActed and the 104 = 26*4 regionValues; the third value of each row
     * equals its own index.
     */
    private final short[][] regions = {{0, 150, 0, 80, 5, 384, 80}, {1, 299, 1, 74, 14, 368, 112},
            {0, 199, 2, 84, 35, 400, 208}, {2, 140, 3, 78, 52, 384, 272}, {3, 80, 4, 64, 67, 320, 336},
            {4, 160, 5, 61, 57, 304, 288}, {1, 200, 6, 91, 55, 448, 288}, {4, 255, 7, 53, 44, 288, 240},
            {3, 332, 8, 64, 32, 320, 192}, {5, 99, 9, 49, 16, 256, 128}, {2, 100, 10, 43, 36, 240, 208},
            {5, 188, 11, 41, 45, 224, 240}, {1, 50, 12, 49, 67, 256, 336}, {6, 88, 13, 47, 53, 256, 272},
            {7, 99, 14, 29, 34, 176, 208}, {8, 99, 15, 38, 60, 208, 304}, {9, 77, 16, 14, 44, 112, 240},
            {0, 300, 17, 15, 24, 128, 144}, {6, 77, 18, 5, 17, 80, 112}, {9, 250, 19, 6, 92, 80, 432},
            {9, 100, 20, 5, 32, 80, 192}, {0, 1, 21, 6, 65, 80, 320}, {5, 128, 22, 17, 73, 128, 352},
            {3, 140, 23, 36, 86, 208, 416}, {0, 180, 24, 53, 92, 272, 448}, {9, 66, 25, 64, 80, 320, 384}};
    /**
     * The third byte of each row equals the number of values after it; {0, 0, 0} rows have none.
     */
    private final byte[][] generalData = {{3, 5, 3, 1, 1, 1}, {5, 6, 3, 2, 2, 2}, {0, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8},
            {4, 4, 3, 3, 3, 3}, {4, 7, 3, 0, 0, 0}, {4, 8, 3, 4, 4, 4}, {5, 5, 4, 32, 32, 32, 32},
            {5, 6, 4, 31, 31, 31, 31}, {7, 5, 4, 27, 28, 29, 30}, {9, 2, 3, 28, 28, 28}, {9, 3, 3, 13, 13, 13},
            {2, 8, 4, 9, 9, 9, 9}, {4, 9, 4, 17, 17, 17, 17}, {6, 6, 4, 33, 33, 33, 33}, {7, 0, 6, 6, 6, 7, 7, 8, 8},
            {10, 3, 3, 27, 27, 27}, {2, 9, 4, 26, 26, 26, 26}, {5, 7, 3, 21, 22, 23}, {4, 9, 6, 19, 19, 19, 10, 10, 10},
            {4, 7, 6, 21, 21, 22, 22, 23, 23}, {3, 9, 6, 20, 20, 20, 11, 11, 11}, {0, 0, 0}, {8, 6, 3, 30, 30, 30},
            {1, 8, 4, 18, 18, 18, 18}, {7, 3, 3, 29, 29, 29}, {2, 7, 8, 19, 20, 24, 25, 10, 11, 15, 16}, {0, 0, 0}};
    private byte[] itemStock = new byte[10];
    private byte[] carriedItems = new byte[20];
    private byte[] stockItems = new byte[10];
    private short[] regionValues = new short[104];
    private boolean[] generalActed = new boolean[26];
    private short mapCursorX;
    private short mapCursorY;
    private byte selectedRegion = -1;
    private final byte[] animFrames = {0, 1, 2, 1};
    private int panelSlideX;
    private boolean animating;
    private boolean hintsShown;
    private byte hintStep;
    private byte popupIndex;
    private byte panelSlideStep = 16;
    private byte cursorIdleTicks;
    private boolean sourceActed;
    private byte cursorFrame;
    private final byte[] overlaySizes = {8, 14, 22, 22, 22, 22, 25, 16};
    private final byte[] overlayOffsets = {4, 13, 11, 11, 0, 0, 0, 0};
    private final byte[] overlayIcons = {2, 3, 5, 4};
    private int savedCameraX;
    private int savedCameraY;
    private short savedCursorX;
    private short savedCursorY;
    private byte sourceRegion;
    private int firstMenuRow;
    private final int labelWidth = charWidth * 3;
    private final int lineHeight = fontHeight + 6;
    private int reachableCount;
    private byte[] reachableRegions = new byte[26];
    private byte[][] reachablePaths = new byte[26][181];
    private short[] pathCells = new short[500];
    private boolean[] closedDirs = new boolean[1000];
    private short pathDepth;
    private boolean[] passableTiles = new boolean[165];
    private byte[][] tileWalls = new byte[165][];
    // the /wmap tile ids of the road tiles
    private final byte[] roadTiles = {97, 98, 105, 108, 109, 116, 117, 118, 119, 120};
    /**
     * One row per entry of roadTiles, so both arrays keep ten entries.
     */
    private final byte[][] roadWalls = {{0}, {2}, {3, 1}, {3, 2}, {2, 1}, {2, 0}, {2, 0}, {3, 1}, {3, 0}, {0, 1}};
    private int searchTeam;
    // (row, column) pairs for the four directions
    private final short[] directions = {1, 0, 0, 1, -1, 0, 0, -1};
    private boolean searchDone;
    private int replayPath;
    private int markerX;
    private int markerY;
    private int markerTargetX;
    private int markerTargetY;
    private byte replayStep;
    private short troopAmount;
    private short maxTroops;
    private byte attackPhase;
    private short cardSlideX;
    private byte stockItemCount;
    /**
     * Shift binds after the subtractions; fontHeight 14 gives (238-14-4-15)>>1 = 102.
     */
    private final int cardY = 238 - fontHeight - 4 - 15 >> 1;
    private byte focusArea;
    private boolean countFlash;
    private boolean fastForward;
    private int goldTotal;
    private byte swapGenerals;
    private final byte[] cornerSizes = {5, 13, 8, 15, 8, 14};
    private final int[] panelColors = {11360832, 16234544, 2646096, 4834376, 3512918, 2654288};
    /**
     * These four entries repeat panelColors[1] to panelColors[4] in order.
     */
    private final int[] borderColors = {16234544, 2646096, 4834376, 3512918};
    private final int tightLineHeight = fontHeight + 1;
    public int lineCount = 0;
    public int visibleLineCount;
    public int topLine = 0;
    public int wrappedLength;
    private String wrappedPrefix = "";
    private int[] lineOffsets = new int[100];
    private final byte[] uprightFaceOffset = {1, 7};
    private final byte[] faceOffsets = {1, 2, 2, 20};
    private boolean[] options = new boolean[6];
    private boolean discardPending = false;
    private boolean afterKong = false;
    private int waitTimer = 0;
    private boolean actionPending = false;
    private int[] handMelds = new int[10];
    private int[][] playerMelds = new int[4][10];
    private int[] playerMeldSizes = new int[4];
    private int handMeldSize = 0;
    private int[] aiStrategies = new int[3];
    private int[] aiSuitStarts = new int[3];
    private final byte[] meldTable = {0, 1, 0, 0, 13, 1, 3, 1, 2, 15, 2, 5, 2, 4, 17, 3, 7, 3, 6, 19};
    private final byte[] aiDrawTable = {2, 3, 14, 15, 4, 5, 16, 17, 6, 7, 18, 19};
    private final byte[] aiClaimTable = {1, 0, 9, 15, 2, 2, 1, 10, 17, 4, 3, 2, 11, 19, 6};
    private final byte[] aiDiscardTable = {2, 0, 4, 1, 6, 2};
    private int lastDiscarder = 0;
    private int discardPileSize = 0;
    private int discarderPosition;
    private int chowMask;
    private int chowOptionCount;
    private boolean claimOffered = false;
    private boolean tileDrawn = false;
    // indices of the terminal and honor tiles
    private final int[] terminalsAndHonors = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean specialHand = false;
    /**
     * There is one row per pattern, in the same order as patternScores and patternsAllowed, and
     * all three hold 80 entries. Rows starting with 1 carry ten more values, rows starting with 0
     * carry fourteen.
     */
    private final int[][] handPatterns = {{1, 1, 27, 1, 28, 1, 29, 1, 30, 3, 0}, {1, 1, 31, 1, 32, 1, 33, 2, 2, 3, 5},
            {1, 2, 10, 1, 14, 1, 16, 1, 32, 3, 11}, {1, 2, 0, 2, 3, 2, 6, 1, 0, 3, 8},
            {1, 0, 3, 0, 9, 0, 13, 0, 23, 3, 28}, {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7},
            {0, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33}, {1, 3, 0, 1, 8, 1, 9, 1, 17, 1, 18},
            {1, 1, 27, 1, 28, 1, 29, 3, 30, 1, 0}, {1, 1, 31, 1, 32, 3, 33, 2, 2, 1, 5},
            {1, 1, 27, 1, 28, 1, 30, 1, 32, 3, 33}, {1, 1, 2, 1, 5, 1, 7, 1, 15, 3, 8},
            {1, 2, 0, 2, 0, 2, 6, 2, 6, 3, 4}, {1, 2, 11, 2, 11, 2, 11, 2, 11, 3, 20},
            {1, 1, 0, 1, 1, 1, 2, 1, 3, 3, 8}, {1, 2, 0, 2, 2, 2, 4, 2, 6, 3, 10}, {1, 0, 2, 0, 8, 0, 10, 1, 20, 3, 27},
            {1, 3, 0, 1, 8, 1, 9, 1, 27, 1, 28}, {0, 2, 2, 4, 4, 6, 6, 11, 11, 14, 14, 22, 22, 33, 33},
            {0, 0, 3, 6, 10, 13, 16, 20, 27, 28, 29, 30, 31, 32, 33}, {1, 1, 3, 1, 7, 1, 10, 1, 12, 3, 16},
            {1, 1, 0, 2, 2, 1, 6, 1, 8, 3, 7}, {1, 2, 12, 2, 12, 2, 12, 1, 15, 3, 7},
            {1, 1, 2, 1, 3, 1, 4, 2, 6, 3, 10}, {1, 1, 6, 1, 16, 1, 17, 1, 25, 3, 26},
            {1, 1, 3, 1, 5, 1, 12, 1, 22, 3, 23}, {1, 1, 1, 1, 2, 1, 9, 1, 18, 3, 19},
            {1, 2, 0, 2, 3, 2, 6, 2, 12, 3, 10}, {1, 2, 0, 2, 6, 2, 9, 2, 15, 3, 22},
            {1, 2, 10, 2, 11, 2, 12, 1, 4, 3, 8}, {1, 2, 2, 2, 4, 2, 12, 1, 13, 3, 22},
            {1, 1, 2, 1, 11, 1, 20, 1, 22, 3, 24}, {1, 1, 3, 1, 14, 1, 20, 1, 25, 3, 24},
            {0, 0, 3, 6, 10, 13, 16, 20, 23, 28, 29, 30, 31, 32, 33},
            {0, 0, 3, 6, 10, 13, 16, 20, 23, 26, 4, 5, 6, 32, 32}, {1, 1, 5, 1, 7, 1, 14, 1, 15, 3, 23},
            {1, 1, 1, 1, 3, 1, 9, 1, 12, 3, 20}, {1, 1, 27, 1, 28, 1, 29, 2, 4, 3, 13},
            {1, 2, 0, 2, 12, 2, 24, 1, 27, 3, 30}, {1, 2, 12, 2, 12, 2, 18, 2, 18, 3, 33},
            {1, 2, 3, 2, 12, 2, 21, 2, 24, 3, 32}, {1, 1, 2, 1, 12, 1, 22, 1, 15, 3, 17},
            {1, 1, 1, 2, 14, 1, 25, 1, 28, 3, 8}, {1, 2, 1, 2, 4, 2, 12, 2, 21, 3, 7},
            {1, 2, 1, 2, 4, 2, 12, 2, 21, 3, 7}, {1, 2, 1, 0, 4, 2, 12, 2, 21, 3, 7},
            {1, 2, 1, 2, 4, 2, 12, 2, 21, 3, 7}, {1, 1, 2, 1, 12, 1, 22, 1, 15, 3, 17},
            {1, 1, 2, 1, 4, 1, 5, 1, 28, 3, 29}, {1, 2, 2, 2, 12, 2, 22, 1, 15, 3, 17},
            {1, 2, 2, 2, 12, 2, 22, 1, 28, 3, 32}, {1, 2, 2, 2, 12, 2, 22, 1, 28, 3, 32},
            {1, 0, 2, 0, 12, 2, 22, 1, 28, 3, 32}, {1, 2, 2, 2, 12, 1, 31, 1, 32, 3, 33},
            {1, 2, 0, 2, 6, 2, 9, 1, 15, 3, 18}, {1, 2, 2, 2, 12, 2, 22, 1, 28, 3, 32},
            {1, 0, 2, 0, 12, 2, 22, 1, 28, 3, 32}, {1, 2, 2, 2, 12, 1, 31, 1, 32, 3, 33},
            {1, 2, 2, 2, 12, 1, 21, 1, 32, 3, 33}, {1, 2, 2, 2, 12, 1, 31, 1, 27, 3, 33},
            {1, 2, 2, 2, 12, 1, 31, 1, 28, 3, 33}, {1, 1, 2, 1, 4, 1, 5, 1, 28, 3, 29},
            {1, 2, 2, 2, 12, 2, 21, 1, 25, 3, 15}, {1, 2, 2, 2, 12, 2, 22, 1, 2, 3, 32},
            {1, 2, 2, 1, 13, 1, 22, 1, 28, 3, 32}, {1, 2, 2, 1, 13, 1, 22, 1, 28, 3, 32},
            {1, 0, 2, 1, 13, 1, 22, 1, 28, 3, 32}, {1, 2, 2, 1, 13, 1, 22, 1, 28, 3, 32},
            {1, 2, 2, 2, 2, 1, 22, 1, 28, 3, 32}, {1, 2, 2, 2, 11, 1, 22, 1, 28, 3, 32},
            {1, 2, 2, 2, 5, 1, 22, 1, 28, 3, 32}, {1, 2, 0, 2, 6, 1, 22, 1, 28, 3, 32},
            {1, 1, 0, 1, 13, 1, 22, 1, 28, 3, 32}, {1, 0, 2, 1, 13, 1, 22, 1, 28, 3, 32},
            {1, 2, 2, 1, 13, 1, 15, 1, 8, 3, 32}, {1, 2, 2, 1, 13, 1, 22, 1, 18, 3, 12},
            {1, 2, 0, 1, 13, 1, 22, 1, 28, 3, 32}, {1, 2, 3, 1, 13, 1, 22, 1, 28, 3, 32},
            {1, 2, 2, 1, 13, 1, 22, 1, 28, 3, 32}, {1, 2, 2, 1, 13, 1, 22, 1, 28, 3, 32}};
    private int handScore;
    private boolean[] patternsAllowed = new boolean[80];
    private boolean handScored = false;
    /**
     * Scores never rise with the index, from 88 at the first pattern down to 1 at the last.
     */
    private final int[] patternScores = {88, 88, 88, 88, 88, 88, 88, 64, 64, 64, 64, 64, 64, 48, 48, 32, 32, 32, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6,
            6, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int bannerLines = 1;
    private int bannerLength;
    private int claimSeat;
    private int claimKind;
    private boolean[] presetTilesOn = new boolean[4];
    private byte filledSeatCount;
    private byte focusSeat;
    private int[] seatGenerals = new int[4];
    private int[] seatTeams = new int[4];
    private short[] seatTroops = new short[4];
    private boolean[] seatHasGeneral = new boolean[4];
    private boolean seatSelected;
    private byte selectedSeat;
    private boolean[] generalTaken = new boolean[26];
    private byte[] pickerGenerals = new byte[9];
    private boolean slideLeft;
    private byte slideStep;
    private byte slideOffset;
    private byte centerSlideOffset;
    private final byte[] panelSizes = {17, 65, 80, 22};
    /**
     * (303 - 17 - 65 - 80 - 22) / 5 = 23, split across the five gaps around four columns.
     */
    private final int panelGap = (303 - panelSizes[0] - panelSizes[1] - panelSizes[2] - panelSizes[3]) / 5;
    private int[] scoredPatterns = new int[40];
    private int[] seatDamage = new int[4];
    private int patternsChecked;
    private final int itemHeight = fontHeight + 4;
    /**
     * For example, fontHeight 12 gives 192 / 18 = 10 items.
     */
    private final int itemsPerPage = 192 / (itemHeight + 2);
    private byte[] resultItems = new byte[4];
    private final byte[][] scoringItems = {{3, 4, 5}, {3, 6, 8}};
    private byte defeatedSeat;
    private byte routedSeat;
    private final int[] battleRowHeights = {36 + glyphSizes[5], (glyphSizes[5] << 1) + 2, 96};
    /**
     * Shift binds looser than subtraction, so the whole leftover width is quartered: 303 - 52 - 34
     * - 96 = 121, and 121 >> 2 = 30.
     */
    private final int battleRowGap = 303 - battleRowHeights[0] - battleRowHeights[1] - battleRowHeights[2] >> 2;
    private final int slotWidth = 18 + glyphSizes[0] * 3 + 2;
    /**
     * This parses as (slotWidth + 1) << 2. With slotWidth 35 the leftover is 240 - 144 = 96, so
     * the gap is 24. A leftover under 80 gives no gap.
     */
    private final int slotGap = 240 - (slotWidth + 1 << 2) < 80 ? 0 : 240 - (slotWidth + 1 << 2) >> 2;
    private int discardPosition;
    private int discardTile;
    /**
     * This works out to 18 + 23 + 8 = 49.
     */
    private final int panelHeight = 18 + Math.max(23, 19) + 8;
    private byte aiCityIndex;
    private boolean aiTurn;
    private boolean aiAttackPending;
    /**
     * Each bar takes four values. The last value of each group spans its list's rows less the
     * trailing gap, e.g. 13 * 20 - 4 = 256.
     */
    private final int[] scrollBars = {236, listTopMargin, 2, visibleRows * (rowHeight + 4) - 4, 236, fontHeight + 16, 2, 303 - fontHeight - 16, 236, 10, 2, (itemHeight + 2) * itemsPerPage - 2};
    private byte introPhase;
    private final short[] sparkPoints = {60, 130, 98, 120, 142, 120, 180, 130};
    private final byte[] flickerSizes = {40, 39, 30, 39};
    private final byte[] wheelClips = {1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13};
    private byte tweenCount;
    private short[][] animations = new short[8][6];
    private final int dialogLineHeight = fontHeight + 6;
    private final short[] menuEntries = {7, 162, 4, 257, 6, 262, 2, 241};
    private InputStream soundStream;
    private Player player;
    private final String[] soundFiles = {"key.mid", "bAtk.mid", "weaponhit.mid", "throwbrick.mid", "tech.mid", "num.mid",
            "stagewin.mid", "stagelose.mid", "remind.mid", "cancel.mid", "ok.mid", "remind2.mid", "sel.mid",
            "gamewin.mid", "gamelose.mid", "battlewin.mid", "battlelose.mid", "1.mid", "2.mid", "3.mid", "4.mid"};
    private int currentSound = -1;
    public int heldKey = 0;
    public int pressedKey = 0;
    private int keyHoldTicks;
    // DirectGraphics flip and rotation transforms
    public static final int[] TRANSFORMS = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
            DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};
    // 0-159 fans (name 2i, rule 2i+1), 160 help, 161 about, 162-168 main menu, 169-194 cities, 195-220 generals,
    // 221-230 计谋 names, 231-240 计谋 descriptions, 241-299 menus, prompts and reports
    private final String[] messages = {"大四喜",
            "由4副风刻(杠)组成的和牌。不计圈风刻、门风刻、三风刻、碰碰和、幺九刻。",
            "大三元", "和牌中有中、发、白3副刻子(杠)。不计箭刻、双箭刻。",
            "绿一色", "由二、三、四、六、八条及发字中的任何牌组成的和牌。不计混一色。",
            "九莲宝灯",
            "由一种花色序数牌按1112345678999组成，听同花色任何1张序数牌即可和牌。不计清一色、门前清、幺九刻。",
            "四杠", "和牌中有4个杠。不计三杠、双明杠、双暗杠、明杠、暗杠、单钓将。",
            "连七对", "由一种花色序数牌组成序数相连的7个对子的和牌。不计清一色、七对、门前清、单钓将。",
            "十三幺",
            "由3种序数牌的一、九牌及7种字牌各1张，再加其中任意1张作将组成的和牌。不计五门齐、门前清、单钓将、混幺九。",
            "清幺九", "由序数牌一、九的刻子(杠)及将牌组成的和牌。不计碰碰和、双同刻、幺九刻、无字、全带幺。",
            "小四喜", "和牌中有风牌的3副刻子(杠)，另一种风牌作将。不计三风刻、幺九刻。",
            "小三元", "和牌中有箭牌的2副刻子(杠)，另一种箭牌作将。不计箭刻、双箭刻。",
            "字一色", "全部由字牌的刻子(杠)及将牌组成的和牌。不计碰碰和、混幺九、全带幺、幺九刻。",
            "四暗刻", "和牌中有4个暗刻(暗杠)。不计门前清、碰碰和、三暗刻、双暗刻。",
            "一色双龙会",
            "一种花色的两副老少副(123、789各两副)，以该花色的5作将。不计平和、七对、清一色、一般高、老少副。",
            "一色四同顺", "和牌中有一种花色4副序数相同的顺子。不计一色三节高、一般高、四归一、一色三同顺。",
            "一色四节高", "和牌中有一种花色4副依次递增一位数的刻子(杠)。不计一色三同顺、一色三节高、碰碰和。",
            "一色四步高", "和牌中有一种花色4副依次递增一位数或依次递增二位数的顺子。不计一色三步高。",
            "三杠", "和牌中有3个杠。不计双明杠、双暗杠、明杠、暗杠。",
            "混幺九", "由字牌和序数牌一、九的刻子(杠)及将牌组成的和牌。不计碰碰和、幺九刻、全带幺。",
            "七对", "由7个对子组成的和牌。不计门前清、单钓将。",
            "七星不靠", "由东南西北中发白7张各1张，加上3种花色按147、258、369不能错位的7张序数牌组成的和牌，" +
            "没有将牌。不计五门齐、门前清、全不靠、单钓将。",
            "全双刻", "由二、四、六、八序数牌的刻子(杠)及将牌组成的和牌。不计碰碰和、断幺。",
            "清一色", "由一种花色的序数牌组成的和牌。不计无字、缺一门。",
            "一色三同顺", "和牌中有一种花色3副序数相同的顺子。不计一色三节高、一般高。",
            "一色三节高", "和牌中有一种花色3副依次递增一位数的刻子(杠)。不计一色三同顺。",
            "全大", "由序数牌七、八、九组成的顺子、刻子(杠)及将牌的和牌。不计大于五、无字。",
            "全中", "由序数牌四、五、六组成的顺子、刻子(杠)及将牌的和牌。不计断幺、无字。",
            "全小", "由序数牌一、二、三组成的顺子、刻子(杠)及将牌的和牌。不计小于五、无字。",
            "清龙", "和牌中有一种花色1至9相连的序数牌(123、456、789三副顺子)。不计连六、老少副。",
            "三色双龙会", "两种花色各一副老少副，另一种花色的5作将的和牌。不计喜相逢、老少副、无字、平和。",
            "一色三步高", "和牌中有一种花色3副依次递增一位数或依次递增二位数的顺子。",
            "全带五", "每副顺子、刻子及将牌都带有序数牌5的和牌。不计断幺。",
            "三同刻", "和牌中有3副序数相同的刻子(杠)，分属3种花色。不计双同刻。",
            "三暗刻", "和牌中有3个暗刻(暗杠)。不计双暗刻。",
            "全不靠", "由3种花色按147、258、369不能错位的序数牌及东南西北中发白中的任意14张单张牌组成的和牌。" +
            "不计五门齐、门前清、单钓将。",
            "组合龙", "和牌中有3种花色按147、258、369不能错位的9张序数牌。",
            "大于五", "由序数牌六至九的顺子、刻子(杠)及将牌组成的和牌。不计无字。",
            "小于五", "由序数牌一至四的顺子、刻子(杠)及将牌组成的和牌。不计无字。",
            "三风刻", "和牌中有3副风刻(杠)。",
            "花龙", "3种花色的3副顺子连成1至9的序数牌。",
            "推不倒", "由牌面上下对称的牌组成的和牌，包括1234589饼、245689条及白板。不计缺一门。",
            "三色三同顺", "和牌中有3种花色3副序数相同的顺子。",
            "三色三节高", "和牌中有3种花色3副依次递增一位数的刻子(杠)。",
            "无番和", "和牌后数不出任何番种。",
            "妙手回春", "自摸牌墙上最后一张牌和牌。不计自摸。",
            "海底捞月", "和别人打出的最后一张牌。",
            "杠上开花", "开杠后补进的牌成和牌。不计自摸。",
            "抢杠和", "和别人加杠的那张牌。不计和绝张。",
            "碰碰和", "由4副刻子(杠)及将牌组成的和牌。",
            "混一色", "由一种花色的序数牌及字牌组成的和牌。",
            "三色三步高", "和牌中有3种花色3副依次递增一位数的顺子。",
            "五门齐", "和牌中万、条、饼、风、箭五种牌齐全。",
            "全求人", "全靠吃、碰、明杠，最后单钓别人打出的牌和牌。不计单钓将。",
            "双暗杠", "和牌中有2个暗杠。不计双暗刻、暗杠。",
            "双箭刻", "和牌中有2副箭刻(杠)。不计箭刻。",
            "全带幺", "每副顺子、刻子及将牌都带有一、九或字牌的和牌。",
            "不求人", "没有吃、碰、明杠，自摸和牌。不计门前清、自摸。",
            "双明杠", "和牌中有2个明杠。不计明杠。",
            "和绝张", "和桌面上已亮明3张后剩下的第4张牌。",
            "箭刻", "由中、发、白中3张相同的牌组成的刻子(杠)。",
            "圈风刻", "与圈风相同的风刻(杠)。",
            "门风刻", "与本门风相同的风刻(杠)。",
            "门前清", "没有吃、碰、明杠，和别人打出的牌。",
            "平和", "由4副顺子及序数牌作将组成的和牌。不计无字。",
            "四归一", "和牌中有4张相同的牌，且没有开杠。",
            "双同刻", "和牌中有2副序数相同的刻子(杠)。",
            "双暗刻", "和牌中有2个暗刻(暗杠)。",
            "暗杠", "自己摸到4张相同的牌开杠。",
            "断幺", "和牌中没有一、九及字牌。不计无字。",
            "一般高", "和牌中有一种花色2副相同的顺子。",
            "喜相逢", "和牌中有2种花色2副序数相同的顺子。",
            "连六", "和牌中有一种花色6张相连的序数牌。",
            "老少副", "和牌中有一种花色的123、789两副顺子。",
            "幺九刻", "由一、九序数牌或字牌组成的刻子(杠)。",
            "明杠", "碰别人打出的牌开杠，或摸到与已碰刻子相同的牌开杠。",
            "缺一门", "和牌中缺少一种花色的序数牌。",
            "无字", "和牌中没有风牌和箭牌。",
            "边张", "只和123中的3或789中的7。",
            "坎张", "只和两张牌中间的那张牌，如46和5。",
            "单钓将", "单钓一张牌作将成和。",
            "自摸", "自己摸到的牌成和牌。",
            " 本游戏是结合了麻将和谋略的三国游戏。在三国乱世，天下有26个名城，每个城有1位三国名人镇守，" +
            "玩家选择一名进入游戏，开始只有一座城池，如果能够攻下敌人的城池，敌人就会归顺你，从而增大自己的势力，" +
            "一统天下。\n游戏采用回合制，玩家每回合可以选择出击，电脑之间也会征战或者主动攻击玩家，" +
            "攻城战用麻将牌来决胜负。玩家在牌桌上靠胡牌的翻数杀伤敌人的兵力，兵力为0者出局。" +
            "如果攻城方先为0则攻城失败退兵，如果守城方先为0则守城失败归顺攻城方。\n" +
            "每个城池每年（回合）回复总兵力的1/4。不同的武将有不同的“天生牌”，即必能抓到的牌，好好利用，" +
            "你将所向无敌！\n战气：战气每场牌加1，体现了战斗的激烈程度，后期即使小牌乘以高战气也能获得很高杀伤。\n" +
            "自动战斗：攻城时玩家兵力如果高于敌人，可以委托电脑进行自动战斗。守城可以自动战斗。\n" +
            "计谋：在自己城池的城池菜单中可花金钱购买该城的计谋，出击时携带上阵，在牌桌上按右软键使用。\n" +
            "自由对战：任选4名武将，各带100兵互相对战，有人兵力为0即结束。\n\n操作：\n大地图：\n" +
            "上下左右：移动游标\n右软键或中键：回城 游标位于自己城池时：城池菜单\n左软键：菜单\n\n麻将中：\n" +
            "左右：选择牌\n中键：出牌\n左软键：菜单\n右软键：状态/计谋\n\n客服电话：\n000-00000000\n客服Email:\n" +
            "help@game.example",
            "版权所有：\n示例游戏工作室\n版本：V 1.0.0\n中国大陆地区由\n样例发行商\n独家发行\n制作人：王明\n" +
            "程序设计：李强\n美术设计：刘洋\n测试：孙浩",
            "征战天下", "自由对战", "设置", "番数列表", "帮助", "关于", "退出",
            "北平", "南皮", "下邳", "庐江", "柴桑", "江夏", "建业", "许昌", "濮阳", "晋阳", "洛阳", "宛城", "江陵",
            "新野", "长安", "襄阳", "汉中", "安定", "武威", "云南", "天水", "成都", "江州", "零陵", "桂阳", "长沙",
            "公孙瓒", "袁绍", "吕布", "袁术", "孙坚", "孙策", "孙权", "曹操", "张角", "郭嘉", "司马懿", "典韦", "关羽",
            "刘备", "貂婵", "诸葛亮", "张飞", "董卓", "赵云", "孟获", "马超", "刘禅", "周瑜", "许褚", "鲁肃", "黄忠",
            "偷梁换柱", "刺探军情", "重整旗鼓", "锦上添花", "火烧连营", "乘胜追击", "借刀杀人", "知己知彼", "金蝉脱壳",
            "顺手牵羊",
            "选中牌换成牌墙中随机一张", "偷看对手手牌至你下次摸牌", "重新发牌，仅限无人出牌前", "本局和牌得分加10",
            "本局你和牌得分乘4", "本局你和牌得分乘2", "指定一名对手代你承受损失", "本局可看到对手的手牌",
            "对手自摸或和你牌时不损兵", "选中牌与最后打出的牌互换",
            "继续游戏", "重新开始", "重新开始将删除旧的存档，确定继续吗？", "出击", "调遣", "购买", "结束",
            "获得计谋【", "】！", "金钱不足，无法购买！", "是否进入自动战斗?", "从 ", " 出兵攻击 ", ",获得成功!",
            " ,未能攻下!", " ,损失兵力", "回合结束", "返回主菜单", "储存进度", "乱世逐鹿图", "战败！游戏结束！",
            "回到游戏", "撤兵", "设置", "帮助", "关于", "退出", "投降", "击退山贼，皇帝赏御林军100人随行！",
            "战败，山贼加入乱战！", " 遭到 ", " 率领的 ", " 军攻击,", "调配武将及兵力", "确认派 ", " 及", "士兵留守",
            "?", "乱世逐鹿图", "进度储存完成！", "流局", "声音：", "开", "关", "自动存储：", "带", "兵", "攻击",
            ",开始行动?", "调配", "及", "到", ",", "原守将", "调至", "未做任何调配！", "一统天下！", "败寇之命！",
            "已有人出牌，不能重新发牌！"};

    public MahjongCanvas() {
        // Passing false keeps key events flowing to the key handlers alongside getKeyStates.
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        // This is fetched again on every paint because the Graphics passed in may differ between
        // calls.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (loadingShown) {
            drawLoadingScreen();
            return;
        }
        drawScreen();
    }

    public final void run() {
        state = 0;
        running = true;
        while (running) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                updateState();
                repaint();
                serviceRepaints();
                Thread.yield();
                // hold each frame at 100 ms, 200 ms while aiDiscardChosen is set
                while (System.currentTimeMillis() - currentTimeMillis < 100 + (aiDiscardChosen ? 100 : 0)) {
                    Thread.yield();
                }
                frameCounter += 1L;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The save and shutDown run only after running goes false, on this thread.
        if (autoSave) {
            saveRecord();
        }
        CMidlet.shutDown();
    }

    // removes the first matching tile by moving the last one into its place
    private void removeTile(int tile) {
        for (int i = 0; i < wallCount; i++) {
            if (wall[i] == tile) {
                // The last tile fills the gap, so removal does not keep order. Only the first
                // match goes, and an absent tile leaves the array unchanged.
                wall[i] = wall[--wallCount];
                return;
            }
        }
    }

    /**
     * Runs one tick of the state machine, using pushState and popState to stack overlay screens.
     * The digit keys KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8 are accepted alongside -1,
     * -3, -5, -4 and -2.
     */
    private void updateState() {
        switch (state) {
            case 0:
                // Each title image stays for 20 ticks: /l0.png together with /lsp.png, then
                // /l1.png. After that the game starts.
                if (++this.timer >= 20) {
                    if (this.splashIndex >= 1) {
                        backgroundImage = null;
                        startGame();
                        state = 1;
                        break;
                    }
                    this.splashIndex++;
                    backgroundImage = null;
                    this.overlayImage = null;
                }
                if (backgroundImage == null) {
                    try {
                        backgroundImage = Image.createImage(new StringBuffer().append("/l").append(this.splashIndex).append(".png")
                                .toString());
                        this.timer = 0;
                        if (this.splashIndex == 0) {
                            this.overlayImage = Image.createImage("/lsp.png");
                        }
                    } catch (Exception e) {}
                }
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                handleMainMenuKey();
                break;
            case 3:
                // Only dealerSeat 0 to 3 maps onto the draw states 8 to 11.
                state = 8 + dealerSeat;
                break;
            case 4:
                switch (pressedKey) {
                    case -7:
                        popState();
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (this.selectedRow) {
                            case 0:
                                popState();
                                break;
                            case 1:
                                if (aiTurn) {
                                    // The defender (selectedRegion) takes the attacker's owner and
                                    // seatTroops[0] troops, and seatTroops[2] go back to
                                    // sourceRegion. The else branch swaps which value goes to which
                                    // city.
                                    regionValues[(selectedRegion << 2) + 3] = regionValues[(sourceRegion << 2) + 3];
                                    generalActed[seatGenerals[2]] = true;
                                    regionValues[selectedRegion << 2] = seatTroops[0];
                                    regionValues[sourceRegion << 2] += seatTroops[2];
                                    loseCity(selectedRegion);
                                } else {
                                    returnEquippedItems();
                                    regionValues[selectedRegion << 2] = seatTroops[2];
                                    regionValues[sourceRegion << 2] += seatTroops[0];
                                }
                                // A slot value of 26, one past the last city index, marks an empty
                                // support slot; states 52 and 62 set it.
                                if (seatGenerals[1] != 26) {
                                    regionValues[reachableRegions[0] << 2] += seatTroops[1];
                                }
                                if (seatGenerals[3] != 26) {
                                    regionValues[reachableRegions[1] << 2] += seatTroops[3];
                                }
                                clearStateStack();
                                state = 31;
                                cameraTargetX = savedCameraX;
                                cameraTargetY = savedCameraY;
                                generalActed[seatGenerals[0]] = true;
                                attackOutcome = aiTurn ? 0 : 2;
                                pushState(48);
                                break;
                            case 2:
                                pushState(26);
                                this.selectedRow = 0;
                                break;
                            case 3:
                                pushState(7);
                                topLine = 0;
                                break;
                            case 4:
                                pushState(6);
                                topLine = 0;
                                break;
                            case 5:
                                // With freeMatch set, the settlement is skipped and the menu only returns
                                // to the main screen.
                                if (!freeMatch) {
                                    if (aiTurn) {
                                        regionValues[(selectedRegion << 2) + 3] = regionValues[(sourceRegion << 2) + 3];
                                        generalActed[seatGenerals[2]] = true;
                                        regionValues[selectedRegion << 2] = seatTroops[0];
                                        regionValues[sourceRegion << 2] += seatTroops[2];
                                    } else {
                                        returnEquippedItems();
                                        regionValues[selectedRegion << 2] = seatTroops[2];
                                        regionValues[sourceRegion << 2] += seatTroops[0];
                                    }
                                    if (seatGenerals[1] != 26) {
                                        regionValues[reachableRegions[0] << 2] += seatTroops[1];
                                    }
                                    if (seatGenerals[3] != 26) {
                                        regionValues[reachableRegions[1] << 2] += seatTroops[3];
                                    }
                                }
                                popState();
                                state = 2;
                                this.selectedRow = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // The menu cycles through steps 0 to 5. With freeMatch set, step 1 is skipped by
                        // moving one step further in the same direction.
                        if (++this.selectedRow > 5) {
                            this.selectedRow = 0;
                        }
                        if (freeMatch && this.selectedRow == 1) {
                            this.selectedRow++;
                        }
                        playMusic(3, 1);
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (--this.selectedRow < 0) {
                            this.selectedRow = 5;
                        }
                        if (freeMatch && this.selectedRow == 1) {
                            this.selectedRow--;
                        }
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                updateFanList();
                break;
            case 6:
            case 7:
                switch (pressedKey) {
                    case -7:
                        // This sets the step that the menu restored by popState will show.
                        this.selectedRow = state == 7 ? 4 : 5;
                        popState();
                        break;
                    case -2:
                    case KEY_NUM8:
                        // topLine scrolls from 0 up to lineCount - visibleLineCount.
                        if (topLine < lineCount - visibleLineCount) {
                            topLine++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (topLine > 0) {
                            topLine--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    // itemActive[1], set by item 1 in state 24, lasts only until the next draw.
                    if (itemActive[1]) {
                        itemActive[1] = false;
                    }
                    discardPending = true;
                    // The tileDrawn flag makes popPickTile run only once per draw, even if state 8
                    // is processed again. A negative tile means nothing was drawn, and the tick
                    // ends with no state change.
                    if (!tileDrawn) {
                        drawnTile = popPickTile();
                        if (drawnTile < 0) {
                            return;
                        }
                        tileDrawn = true;
                    }
                    // The drawn tile is counted only while the 14-tile hand is tested for a win.
                    // It is removed again right after the test, because it is otherwise kept in
                    // drawnTile, outside tileCounts.
                    tileCounts[0][drawnTile]++;
                    loadHand(tileCounts[0]);
                    boolean canWin = false;
                    this.pairTaken = false;
                    if (checkWinPattern(tileCounts[0]) != 0 || isCompleteHand()) {
                        canWin = true;
                    }
                    tileCounts[0][drawnTile]--;
                    // A meld is offered in three cases: the hand already holds three of the drawn
                    // tile, row 1 of tileCounts (the row passed to countMeldTiles) holds three of
                    // it, or some tile is held four times.
                    boolean canMeld = isExactlyThree(tileCounts[0], drawnTile);
                    if (tileCounts[1][drawnTile] == 3 || countKongs(tileCounts[0]) > 0) {
                        canMeld = true;
                    }
                    if (!canWin && !canMeld) {
                        state = 13;
                        concealedCount = countTiles(tileCounts[0]);
                        // In state 13, discardSlot runs from 13 - concealedCount up to 13, and slot 13
                        // is the drawn tile. With 10 tiles in hand the range is 3 to 13.
                        discardSlot = 13;
                        break;
                    }
                    if (countKongs(tileCounts[0]) > 0) {
                        for (int i = 0; i < 34; i++) {
                            if (tileCounts[0][i] == 4) {
                                kongTile = i;
                                break;
                            }
                        }
                    } else {
                        kongTile = drawnTile;
                    }
                    state = 12;
                    setActionFlags(canWin, canMeld, false, false, false, true);
                    // cursorX starts at 0 when a win is possible and at 1 when only a meld
                    // is.
                    cursorX = canWin ? 0 : canMeld ? 1 : 4;
                    break;
                }
            case 9:
                aiDrawTile(9);
                break;
            case 10:
                aiDrawTile(10);
                break;
            case 11:
                aiDrawTile(11);
                break;
            case 12:
                handleActionKey();
                break;
            case 13:
                switch (pressedKey) {
                    case -7:
                        pushState(33);
                        stateTicks = 0;
                        sidePanelClosing = false;
                        break;
                    case -6:
                        pushState(4);
                        this.selectedRow = 0;
                        break;
                    case -5:
                    case KEY_NUM5:
                        if (discardSlot == 13) {
                            beginDiscard(8, findTileToDiscard(0, discardSlot));
                            break;
                        }
                        beginDiscard(8, findTileToDiscard(0, discardSlot));
                        break;
                    case -4:
                    case KEY_NUM6:
                        // The cursor wraps within the same 13 - concealedCount to 13 range set on
                        // entering state 13.
                        if (++discardSlot > 13) {
                            discardSlot = 13 - concealedCount;
                        }
                        playMusic(3, 1);
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (--discardSlot < 13 - concealedCount) {
                            discardSlot = 13;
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
                aiDiscardChosen = false;
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (!freeMatch) {
                            // morale counts only the rounds dealt outside a free match.
                            morale++;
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
                // waitTimer is not reset here, so once it reaches 10, resolveClaim runs on every
                // tick until another path resets it.
                if (++waitTimer >= 10) {
                    resolveClaim();
                }
                break;
            case 23:
                switch (pressedKey) {
                    case -7:
                        state = 30;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        initCampaign();
                        state = 29;
                        mapCursorX = regions[13][3];
                        mapCursorY = regions[13][4];
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (pressedKey) {
                    case -7:
                        popState();
                        sidePanelClosing = true;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (carriedItems[0] > 0) {
                            playMusic(4, 1);
                            switch (carriedItems[cursorX + 1]) {
                                case 0:
                                case 9:
                                    {
                                        randomByte();
                                        byte swapped;
                                        // Item 0 trades the selected tile for a random wall tile
                                        // and needs a non-zero wallCount for the modulo. Item 9
                                        // trades it for the latest discard and needs discardPileSize
                                        // above 0. The randomByte() result just above is
                                        // discarded.
                                        if (carriedItems[cursorX + 1] == 0) {
                                            int wallSlot = randomByte() % wallCount;
                                            swapped = wall[wallSlot];
                                            wall[wallSlot] = (byte) findTileToDiscard(0, discardSlot);
                                        } else {
                                            swapped = discardPile[discardPileSize - 1];
                                            discardPile[discardPileSize - 1] = (byte) findTileToDiscard(0, discardSlot);
                                        }
                                        // The drawn tile in slot 13 lives in drawnTile, so only
                                        // drawnTile is replaced and tileCounts stays unchanged.
                                        if (discardSlot == 13) {
                                            drawnTile = swapped;
                                            break;
                                        }
                                        tileCounts[0][findTileToDiscard(0, discardSlot)]--;
                                        tileCounts[0][swapped]++;
                                        // This moves the cursor to the new tile's sorted slot:
                                        // meld tiles plus all hand tiles of lower index. With 3
                                        // meld tiles and 4 lower tiles, it lands on 7.
                                        int position = countMeldTiles(tileCounts[1], 0);
                                        for (int tile = 0; tile < swapped; tile++) {
                                            position += tileCounts[0][tile];
                                        }
                                        discardSlot = position;
                                        break;
                                    }
                                case 1:
                                    itemActive[1] = true;
                                    break;
                                case 2:
                                    if (discardPileSize > 0) {
                                        pushState(45);
                                        break;
                                    }
                                    dealRound();
                                    break;
                                case 3:
                                    itemActive[3] = true;
                                    break;
                                case 4:
                                    itemActive[4] = true;
                                    break;
                                case 5:
                                    itemActive[5] = true;
                                    break;
                                case 6:
                                    itemActive[6] = true;
                                    state = 27;
                                    this.targetSeat = 2;
                                    break;
                                case 7:
                                    itemActive[7] = true;
                                    break;
                                case 8:
                                    itemActive[8] = true;
                                    break;
                                default:
                                    break;
                            }
                            // Neither case pops: item 6 has switched this tick to state 27 in
                            // place, and state 45 was pushed over the list.
                            if (carriedItems[cursorX + 1] != 6 && state != 45) {
                                popState();
                            }
                            // The used item is removed by shifting the rest down. carriedItems[0]
                            // holds the item count and items start at index 1, so the count must
                            // stay below 20.
                            for (int i = cursorX + 1; i < carriedItems[0]; i++) {
                                carriedItems[i] = carriedItems[i + 1];
                            }
                            if (state != 45) {
                                carriedItems[0]--;
                            }
                        }
                        break;
                    case -4:
                        if (cursorX < carriedItems[0] - 1) {
                            cursorX++;
                            // This keeps the selection inside a three-row window; moving to item 5
                            // sets scrollOffset to 3.
                            if (scrollOffset + 2 < cursorX) {
                                scrollOffset = cursorX - 2;
                            }
                        }
                        break;
                    case -3:
                        if (cursorX > 0) {
                            cursorX--;
                            if (scrollOffset > cursorX) {
                                scrollOffset = cursorX;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                handleSlotKey();
                break;
            case 26:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popState();
                        // Step 2 is the menu entry that opened these settings, so the menu reopens
                        // on it.
                        this.selectedRow = 2;
                        break;
                    case -4:
                    case -3:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        if (this.selectedRow == 0) {
                            // Row 0 toggles music and row 1 toggles auto-save; left and right
                            // both flip the current row.
                            soundEnabled = !soundEnabled;
                            break;
                        }
                        autoSave = !autoSave;
                        break;
                    case -2:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        this.selectedRow = this.selectedRow == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (heldKey) {
                    case -4:
                        this.targetSeat = 1;
                        break;
                    case -3:
                        this.targetSeat = 3;
                        break;
                    case -1:
                        this.targetSeat = 2;
                        break;
                    default:
                        break;
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        itemActive[6] = true;
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                tickSelection();
                break;
            case 30:
                switch (pressedKey) {
                    case -7:
                        state = 2;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (this.selectedRow) {
                            case 0:
                                enterWorldMap();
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
                        this.selectedRow = this.selectedRow + 1 & 1;
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                updateWorldMap(false);
                break;
            case 32:
                animateStep();
                break;
            case 33:
                updateTransition();
                break;
            case 34:
                commitMove();
                break;
            case 35:
                advanceBattle();
                break;
            case 36:
                updateCityMenu();
                break;
            case 37:
                updateWorldMap(true);
                break;
            case 38:
                animateCamera();
                break;
            case 39:
                updateAttackSetup();
                break;
            case 40:
                updateAmountInput();
                break;
            case 41:
                updateMoveReplay();
                break;
            case 42:
                updateShop();
                break;
            case 43:
            case 44:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popStateUntil(37);
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 46:
                switch (pressedKey) {
                    case -7:
                        popState();
                        startBattle(false);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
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
                    // a randomByte() below 128, gives a partial exchange (attackOutcome 1). Otherwise
                    // a second roll, scaled by * 100 >> 8, that falls below chance gives a capture
                    // (attackOutcome 0). Anything else is a repulse (attackOutcome 2). For example, a roll
                    // of 200 scales to 78, so a capture needs a chance above 78.
                    if ((chance = evaluateAttack(regionValues[(sourceRegion << 2) + 2], troopAmount, selectedRegion)) > 40 && chance < 60 && randomByte() < 128) {
                        attackOutcome = 1;
                        int attackerLoss;
                        // The attacker loses three quarters of the committed troops, rounded down.
                        // The defender loses the same amount but at most half its garrison. With
                        // troopAmount 40 and 50 defenders, attackerLoss is 30, defenderLoss is min(30,
                        // 25) = 25, and 10 troops return to the attacker.
                        int defenderLoss = Math.min(attackerLoss = troopAmount * 3 >> 2, regionValues[selectedRegion << 2] >> 1);
                        regionValues[selectedRegion << 2] -= defenderLoss;
                        regionValues[sourceRegion << 2] += troopAmount - attackerLoss;
                        generalActed[regionValues[(sourceRegion << 2) + 2]] = true;
                    } else if (randomByte() * 100 >> 8 < chance) {
                        attackOutcome = 0;
                        // Entry [1] of the formation is weighted by 8 and added to the troops.
                        // Formations 5 and 4, with troopAmount 60 against 40 defenders, give 100
                        // against 72 and survivors 60 * 100 / 172 = 34.
                        int attackPower = (generalData[regionValues[(sourceRegion << 2) + 2]][1] << 3) + troopAmount;
                        int defensePower = (generalData[regionValues[(selectedRegion << 2) + 2]][1] << 3) + regionValues[selectedRegion << 2];
                        int survivors = attackPower * troopAmount / (attackPower + defensePower);
                        regionValues[selectedRegion << 2] = 1;
                        if (regionValues[(sourceRegion << 2) + 3] == playerTeam) {
                            returnEquippedItems();
                            seatTroops[0] = (short) survivors;
                            seatTroops[2] = 0;
                            ownedCityCount++;
                        } else {
                            // The captured city keeps half the survivors, capped by
                            // regions[selectedRegion][1]. The rest go back to the attacking city.
                            int garrison = Math.min(survivors >> 1, regions[selectedRegion][1]);
                            regionValues[sourceRegion << 2] += survivors - garrison;
                            regionValues[selectedRegion << 2] = (short) garrison;
                            // This reads the defender's old owner, so it must run before the owner
                            // copy below overwrites it.
                            if (regionValues[(selectedRegion << 2) + 3] == playerTeam) {
                                loseCity(selectedRegion);
                            }
                        }
                        // Losses are cast to byte, so values above 127 wrap.
                        troopsLost = (byte) (troopAmount - survivors);
                        regionValues[(selectedRegion << 2) + 3] = regionValues[(sourceRegion << 2) + 3];
                        cameraTargetX = savedCameraX;
                        cameraTargetY = savedCameraY;
                        generalActed[regionValues[(sourceRegion << 2) + 2]] = true;
                        generalActed[regionValues[(selectedRegion << 2) + 2]] = true;
                    } else {
                        byte attackerStrength = generalData[regionValues[(sourceRegion << 2) + 2]][0];
                        byte defenderStrength = generalData[regionValues[(selectedRegion << 2) + 2]][0];
                        // On a repulse the defender keeps its share by formation entry [0]. With
                        // 50 troops and strengths 8 for the attacker and 2 for the defender, 50 *
                        // 2 / 10 = 10 remain.
                        regionValues[selectedRegion << 2] = (short) (defenderStrength * regionValues[selectedRegion << 2] / (attackerStrength + defenderStrength));
                        if (regionValues[(sourceRegion << 2) + 3] == playerTeam) {
                            returnEquippedItems();
                        }
                        cameraTargetX = savedCameraX;
                        cameraTargetY = savedCameraY;
                        generalActed[regionValues[(sourceRegion << 2) + 2]] = true;
                        attackOutcome = 2;
                    }
                    // No city ends a battle with zero troops; both sides are floored at 1.
                    if (regionValues[selectedRegion << 2] == 0) {
                        regionValues[selectedRegion << 2] = 1;
                    }
                    if (regionValues[sourceRegion << 2] == 0) {
                        regionValues[sourceRegion << 2] = 1;
                    }
                    popState();
                    pushState(48);
                    break;
                }
            case 48:
                // The result confirms itself after 5 ticks when aiTurn and fastForward both
                // hold; stateTicks counts only while they do.
                if (aiTurn && fastForward && ++stateTicks >= 5) {
                    pressedKey = -6;
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // An ownedCityCount value of 0 or 26 (the number of city entries) ends play in
                        // state 59 or 58 instead of continuing.
                        if (ownedCityCount == 0) {
                            pushState(59);
                            stateTicks = 0;
                            playMusic(14, 1);
                            break;
                        }
                        if (ownedCityCount == 26) {
                            pushState(58);
                            stateTicks = 0;
                            playMusic(13, 1);
                            break;
                        }
                        clearStateStack();
                        if (aiTurn) {
                            pushState(49);
                            break;
                        }
                        state = 31;
                        if (attackOutcome == 0) {
                            pushState(54);
                            // The occupying force is one less than seatTroops[0], at least 1,
                            // and capped by regions[selectedRegion][1], with the surplus returned to the
                            // attacker. seatTroops[0] of 31 with a cap of 25 gives maxTroops 25,
                            // returns 5, and sets troopAmount to 12.
                            maxTroops = (short) Math.max(1, seatTroops[0] - 1);
                            if (maxTroops > regions[selectedRegion][1]) {
                                regionValues[sourceRegion << 2] += maxTroops - regions[selectedRegion][1];
                                maxTroops = regions[selectedRegion][1];
                            }
                            troopAmount = (short) (maxTroops >> 1);
                            this.selectedRow = 0;
                            swapGenerals = 0;
                        }
                        // Track 17 + ownedCityCount / 7 picks from 17 to 20: values 0 to 6 give 17,
                        // and 21 to 26 give 20.
                        playMusic(17 + ownedCityCount / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                stepAiTurn();
                break;
            case 50:
                switch (pressedKey) {
                    case -7:
                        popState();
                        playMusic(17 + ownedCityCount / 7, -1);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (this.selectedRow) {
                            case 0:
                                pushState(49);
                                aiCityIndex = 0;
                                for (int i = 0; i < 26; i++) {
                                    // Ending the turn clears generalActed for every city not owned by
                                    // playerTeam. Those cities gain troops equal to a quarter of
                                    // regions[i][1], never exceeding it, so a cap of 80 adds 20.
                                    // Their entry [1] gains 5.
                                    if (regionValues[(i << 2) + 3] != playerTeam) {
                                        generalActed[i] = false;
                                        regionValues[i << 2] += regions[i][1] >> 2;
                                        if (regionValues[i << 2] > regions[i][1]) {
                                            regionValues[i << 2] = regions[i][1];
                                        }
                                        regionValues[(i << 2) + 1] += 5;
                                    }
                                }
                                break;
                            case 1:
                                popState();
                                state = 2;
                                this.selectedRow = 0;
                                break;
                            case 2:
                                saveRecord();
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
                        if (++this.selectedRow > 3) {
                            this.selectedRow = 0;
                        }
                        playMusic(3, 1);
                        break;
                    case -1:
                        if (--this.selectedRow < 0) {
                            this.selectedRow = 3;
                        }
                        playMusic(3, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        clearStateStack();
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 52:
            case 62:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // This clears the routedSeat slot to the empty marker 26 that state 4 checks.
                        seatGenerals[routedSeat] = 26;
                        seatTroops[routedSeat] = 340;
                        seatTeams[routedSeat] = 26;
                        seatDamage[routedSeat] = 0;
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                switch (pressedKey) {
                    case -7:
                        popStateUntil(31);
                        startBattle(true);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popState();
                        break;
                    default:
                        break;
                }
                break;
            case 54:
                updateGarrisonSetup();
                break;
            case 55:
                switch (pressedKey) {
                    case -7:
                        popState();
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // The defender keeps at least 1 troop, and the attacker gets maxTroops -
                        // troopAmount back; 25 and 12 return 13.
                        regionValues[selectedRegion << 2] = (short) Math.max(1, troopAmount);
                        regionValues[sourceRegion << 2] += maxTroops - troopAmount;
                        if (regionValues[sourceRegion << 2] == 0) {
                            regionValues[sourceRegion << 2] = 1;
                        }
                        // With swapGenerals 1, the two cities swap entry [2].
                        if (swapGenerals == 1) {
                            short unitId = regionValues[(selectedRegion << 2) + 2];
                            regionValues[(selectedRegion << 2) + 2] = regionValues[(sourceRegion << 2) + 2];
                            regionValues[(sourceRegion << 2) + 2] = unitId;
                        }
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popState();
                        playMusic(17 + ownedCityCount / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popState();
                        playMusic(17 + ownedCityCount / 7, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 58:
            case 59:
                // The message slides in until stateTicks reaches half the message's pixel width.
                if (stateTicks < font.stringWidth(messages[297 + (state == 58 ? 0 : 1)]) >> 1) {
                    stateTicks++;
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        clearStateStack();
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                switch (pressedKey) {
                    case -7:
                        popState();
                        // After closing, scrollOffset is moved so that selectedRow lies inside the
                        // visibleRows window.
                        if (scrollOffset > this.selectedRow) {
                            scrollOffset = this.selectedRow;
                            break;
                        }
                        if (scrollOffset + visibleRows - 1 < this.selectedRow) {
                            scrollOffset = this.selectedRow - visibleRows + 1;
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // There are 80 entries, wrapping both ways, and loadExampleHand reloads
                        // after each change.
                        if (++this.selectedRow >= 80) {
                            this.selectedRow = 0;
                        }
                        loadExampleHand();
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (--this.selectedRow < 0) {
                            this.selectedRow = 79;
                        }
                        loadExampleHand();
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (topLine < lineCount - visibleLineCount) {
                            topLine++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (topLine > 0) {
                            topLine--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (pressedKey) {
                    case -7:
                        popState();
                        // After the pop, state is the screen under the dialog, either 39 or 40.
                        switch (state) {
                            case 39:
                                // Cancelling an attack returns the cards and the committed troops
                                // (troopAmount) to sourceRegion.
                                returnEquippedItems();
                                popStateUntil(31);
                                regionValues[sourceRegion << 2] += troopAmount;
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
                        popState();
                        switch (state) {
                            case 39:
                                attackPhase = 3;
                                stateTicks = 0;
                                break;
                            case 40:
                                {
                                    // Confirming a move takes two presses; the first only sets
                                    // selectedRow to 1.
                                    if (this.selectedRow == 0) {
                                        this.selectedRow = 1;
                                        break;
                                    }
                                    regionValues[selectedRegion << 2] += troopAmount;
                                    regionValues[sourceRegion << 2] -= troopAmount;
                                    if (swapGenerals == 1) {
                                        short unitId = regionValues[(selectedRegion << 2) + 2];
                                        regionValues[(selectedRegion << 2) + 2] = regionValues[(sourceRegion << 2) + 2];
                                        regionValues[(sourceRegion << 2) + 2] = unitId;
                                    }
                                    generalActed[regionValues[((swapGenerals == 1 ? selectedRegion : sourceRegion) << 2) + 2]] = true;
                                    pushState(41);
                                    // The animation starts at the source city's coordinates plus
                                    // 8.
                                    markerTargetX = markerX = regions[sourceRegion][5] + 8;
                                    markerTargetY = markerY = regions[sourceRegion][6] + 8;
                                    replayStep = 0;
                                    // replayPath becomes selectedRegion's index in reachableRegions. It keeps
                                    // its old value if selectedRegion is not among the first
                                    // reachableCount entries.
                                    int i = 0;
                                    while (true) {
                                        if (i >= reachableCount) {
                                            break;
                                        }
                                        if (selectedRegion == reachableRegions[i]) {
                                            replayPath = i;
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
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        popStateUntil(31);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each handler reads pressedKey at most once per tick. Clearing it here keeps one press
        // from firing again on the next tick. heldKey is not cleared here. The early return
        // in state 8 skips this line, so the key stays set for one more tick.
        pressedKey = 0;
    }

private void drawTextPage(String text) {
        drawBackground();
        drawAlignedFrame(120, 4, this.charWidth * 5, this.fontHeight + 8, 2, 4);
        this.graphics.setColor(16777215);
        // Message 166 titles state 7 and message 167 every other caller.
        drawAlignedString(messages[162 + (this.state == 7?4:5)], 120, 8, 4);
        this.graphics.setColor(16514949);
        drawWrappedText(text, this.topLine, 10, this.fontHeight + 16, 215, 303 - this.fontHeight - 16);
        fillBar(this.topLine, this.visibleLineCount, this.lineCount, 1);
    }

    /**
     * Half-open: the right and bottom edges are outside.
     */
    private static boolean inRect(int pointX, int pointY, int x, int y, int width, int height) {
        return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
    }

/**
 * images[1][13] is a row of 15-px cells. The clip shows one cell and the image is shifted left by
 * icon * 15, so icon 3 draws at x - 45. The full-screen clip is restored afterwards.
 */
private void drawStatIcon(int x, int y, int icon) {
         this.graphics.setClip(x, y, 15, 15);
         this.graphics.drawImage(this.images[1][13], x - icon * 15, y, 0);
         this.graphics.setClip(0, 0, 240, 320);
    }

    private void drawTransformed(Image image, int x, int y, int transform) {
        this.directGraphics.drawImage(image, x, y, 0, TRANSFORMS[transform]);
    }

    /**
     * Bit 1 right-aligns, or else bit 4 centres horizontally. Bit 2 bottom-aligns so the last row
     * lands on y (height 20 gives y - 19), or else bit 8 centres vertically.
     */
    private void drawImageAnchored(Image image, int x, int y, int align) {
        int width = image.getWidth();
        int height = image.getHeight();
        if((align & 1) != 0) {
            x -= width;
        } else if((align & 4) != 0) {
            x -= width >> 1;
        }

        if((align & 2) != 0) {
            y -= height - 1;
        } else if((align & 8) != 0) {
            y -= height >> 1;
        }

        this.graphics.drawImage(image, x, y, 0);
    }

private void drawScreen() {
        this.mapDrawn = false;
        switch(this.state) {
        case 0:
           if(this.backgroundImage != null) {
              if(this.splashIndex == 0) {
                 this.graphics.setColor(16777215);
              } else {
                 this.graphics.setColor(0);
              }

              this.graphics.fillRect(0, 0, 240, 320);
              this.graphics.drawImage(this.backgroundImage, 240 - this.backgroundImage.getWidth() >> 1, 320 - this.backgroundImage.getHeight() >> 1, 0);
              if(this.splashIndex == 0) {
                 // overlayImage slides in from the right: timer 0 puts it at 200, 9 at 128,
                 // and from 10 on it rests at 120.
                 this.graphics.drawImage(this.overlayImage, 120 + (this.timer < 10?(10 - this.timer) * 8:0), 160, 0);
                 return;
              }
           }
           break;
        case 1:
           drawIntro();
           return;
        case 2:
           drawMenu((byte) 0, 7);
           drawHud(0, -1);
           return;
        case 3:
        case 8:
           drawAll();
           return;
        case 4:
           drawMenu((byte) 2, this.freeMatch?5:6);
           drawHud(0, 1);
           return;
        case 5:
           drawListScreen();
           drawHud(0, 1);
           return;
        case 6:
           drawTextPage(this.messages[161]);
           drawHud(-1, 1);
           return;
        case 7:
           drawTextPage(this.messages[160]);
           drawHud(-1, 1);
           return;
        case 12:
           drawActionBar();
           drawArrows(0, -1);
           return;
        case 13:
           drawAll();
           drawArrows(0, 1);
           return;
        case 20:
           drawBackground();
           drawBanner(this.messages[281]);
           drawHud(0, -1);
           return;
        case 21:
           drawResults();
           drawHud(0, -1);
           return;
        case 22:
           drawSeatCallout(true, this.claimSeat, this.claimKind);
           return;
        case 23:
           drawBackground();
           drawBanner(this.messages[243]);
           drawHud(0, 1);
           return;
        case 24:
           drawPlayerPanels();
           if(this.carriedItems[0] > 0) {
              // carriedItems[0] is the entry count and entries start at index 1, so the selected
              // entry is cursorX + 1.
              drawItemRow(true, 120, 269, this.scrollOffset, this.carriedItems[0], this.cursorX - this.scrollOffset);
              drawItemInfo(50, this.cardY - 20, 140, 303 - (this.cardY << 1) + 10, this.carriedItems[this.cursorX + 1]);
              drawHud(4, 1);
              return;
           }
           drawHud(-1, 1);
           return;
        case 25:
           drawSeats(false);
           return;
        case 26:
           drawBackground();
           drawAlignedFrame(120, 148, 100, this.fontHeight + 8, 2, 6);
           drawAlignedFrame(120, 154, 100, this.fontHeight + 8, 2, 4);
           this.graphics.setColor(16777215);
           drawAlignedString(new StringBuffer().append(this.messages[282]).append(this.soundEnabled?this.messages[283]:this.messages[284]).toString(), 120, 144, 6);
           drawAlignedString(new StringBuffer().append(this.messages[285]).append(this.autoSave?this.messages[283]:this.messages[284]).toString(), 120, 158, 4);
           // With selectedRow 0 the frame moves up one row to the upper option.
           drawArrowPair(70, 154 - (this.selectedRow == 0?6 + this.fontHeight + 8:0), 100, this.fontHeight + 8, false);
           drawHud(0, -1);
           return;
        case 27:
           drawPlayerPanels();
           switch(this.targetSeat) {
           case 1:
              drawTransformed(this.images[8][6], 219 - this.images[8][6].getWidth(), 151, 1);
              break;
           case 2:
              drawImageAnchored(this.images[8][5], 120, 21, 4);
              break;
           case 3:
              drawImageAnchored(this.images[8][6], 21, 151, 8);
              break;
           default:
              break;
           }
           drawHud(5, -1);
           return;
        case 29:
           drawLordPicker();
           drawHud(0, 1);
           return;
        case 30:
           drawMenu((byte) 3, 2);
           drawHud(0, 1);
           return;
        case 31:
           paintScene(false, false);
           drawHud(3, 2);
           return;
        case 32:
           drawSeats(true);
           return;
        case 33:
           drawPlayerPanels();
           return;
        case 34:
           drawAll();
           drawSeatCallout(false, this.discardPosition - 8, this.discardTile);
           return;
        case 35:
           drawBattle();
           drawHud(0, -1);
           return;
        case 36:
           drawChoiceMenu();
           drawHud(0, 1);
           return;
        case 37:
           paintScene(false, true);
           drawHud(0, 1);
           return;
        case 38:
           drawWorldMap();
           for(int i = 0; i < 26; ++i) {
              // Only cities inside the 240x303 view are drawn, relative to the camera. Markers for
              // playerTeam's cities whose general has not yet acted (generalActed) bob 0..3 px with
              // frameCounter.
              if(inRect(this.regions[i][5], this.regions[i][6], this.cameraX, this.cameraY, 240, 303)) {
                 drawCityMarker(this.regions[i][5] - this.cameraX,
                       this.regions[i][6] - this.cameraY - 11
                       - (this.regionValues[(i << 2) + 3] == this.playerTeam && !this.generalActed[this.regionValues[(i << 2) + 2]]?(int)(this.frameCounter & 3L):0),
                       this.regionValues[(i << 2) + 3]);
              }
           }
           if(this.aiTurn) {
              drawHud(-1, this.fastForward?10:9);
              return;
           }
           drawHud(-1, -1);
           return;
        case 39:
           drawAttackSetup();
           return;
        case 40:
           drawAllocationPanel(true);
           return;
        case 41:
           drawUnits();
           if(this.aiTurn) {
              drawHud(-1, this.fastForward?10:9);
              return;
           }
           drawHud(-1, -1);
           return;
        case 42:
        case 43:
        case 44:
           drawShop();
           return;
        case 45:
           drawBackground();
           drawBanner(this.messages[299]);
           drawHud(0, -1);
           return;
        case 46:
           drawUnits();
           drawBanner(this.messages[251]);
           drawHud(0, 7);
           return;
        case 47:
           return;
        case 48:
           drawWorldMap();
           // A negative troopsLost is shown as 0.
           drawBanner(new StringBuffer().append(this.messages[195 + this.regionValues[(this.sourceRegion << 2) + 2]]).append(this.messages[252]).append(this.messages[169 + this.sourceRegion]).append(this.messages[253]).append(this.messages[169 + this.selectedRegion]).append(this.attackOutcome == 0?new StringBuffer().append(this.messages[256]).append(this.troopsLost < 0?0:this.troopsLost).toString():"").append(this.messages[252 + (this.attackOutcome == 0?2:3)]).toString());
           drawHud(0, -1);
           return;
        case 49:
           paintScene(false, false);
           drawHud(-1, -1);
           return;
        case 50:
           drawMenu((byte) 1, 4);
           drawHud(0, 1);
           return;
        case 51:
           drawBattle();
           drawBanner(new StringBuffer().append(this.messages[195 + this.seatGenerals[this.defeatedSeat]]).append(this.messages[261]).toString());
           drawHud(0, -1);
           return;
        case 52:
        case 62:
           drawBattle();
           if(this.state == 52) {
              drawBanner(new StringBuffer().append(this.messages[195 + this.seatGenerals[this.winnerSeat]]).append(this.messages[269]).toString());
           } else {
              drawBanner(new StringBuffer().append(this.messages[195 + this.seatGenerals[this.routedSeat]]).append(this.messages[270]).toString());
           }
           drawHud(0, -1);
           return;
        case 53:
           drawUnits();
           drawBanner(new StringBuffer().append(this.messages[169 + this.selectedRegion]).append(this.messages[271]).append(this.messages[195 + this.regionValues[(this.sourceRegion << 2) + 2]]).append(this.messages[272]).append(this.troopAmount).append(this.messages[169 + this.sourceRegion]).append(this.messages[273]).append(this.messages[251]).toString());
           drawHud(0, 7);
           return;
        case 54:
           drawAllocationPanel(false);
           return;
        case 55:
           drawWorldMap();
           drawBanner(new StringBuffer().append(this.messages[275]).append(this.messages[195 + this.regionValues[((this.swapGenerals == 1?this.sourceRegion:this.selectedRegion) << 2) + 2]]).append(this.messages[276]).append(this.troopAmount).append(this.messages[277]).append(this.messages[169 + this.selectedRegion]).append(this.messages[278]).toString());
           drawHud(0, 1);
           return;
        case 56:
           drawOverviewMap();
           drawHud(0, -1);
           return;
        case 57:
           drawWorldMap();
           this.graphics.setColor(0);
           drawBanner(this.messages[280]);
           drawHud(0, -1);
           return;
        case 58:
        case 59:
           this.drawEnding();
           drawHud(0, -1);
           return;
        case 60:
           this.drawFanDetail();
           drawHud(-1, 1);
           return;
        case 61:
           drawWorldMap();
           // The wording depends on whether the state under this one on the stack is 39.
           String text = this.peekState() == 39?new StringBuffer().append(this.messages[195 + this.regionValues[(this.sourceRegion << 2) + 2]]).append(this.messages[286]).append(this.troopAmount).append(this.messages[287]).append(this.messages[288]).append(this.messages[169 + this.selectedRegion]).toString():new StringBuffer().append(this.messages[290]).append(this.troopAmount > 0?new StringBuffer().append(this.troopAmount).append(this.messages[169 + this.sourceRegion]).append(this.messages[287]).toString():"").append(this.swapGenerals == 1?new StringBuffer().append(this.troopAmount > 0?this.messages[291]:"").append(this.messages[195 + this.regionValues[(this.sourceRegion << 2) + 2]]).toString():"").append(this.messages[292]).append(this.messages[169 + this.selectedRegion]).append(this.swapGenerals == 1?new StringBuffer().append(this.messages[293]).append(this.messages[169 + this.selectedRegion]).append(this.messages[294]).append(this.messages[195 + this.regionValues[(this.selectedRegion << 2) + 2]]).append(this.messages[295]).append(this.messages[169 + this.sourceRegion]).toString():"").toString();
           this.drawBanner(new StringBuffer().append(text).append(this.messages[289]).toString());
           drawHud(0, 1);
           return;
        case 63:
           drawWorldMap();
           this.drawBanner(this.messages[296]);
           drawHud(0, -1);
           return;
        default:
           drawAll();
           break;
        }

    }

private final int randomByte() {
        return this.random.nextInt() & 255;
    }

/**
 * Same cell technique on images[2][0] with 18-px cells.
 */
private void drawHeadIcon(int general, int x, int y) {
       this.graphics.setClip(x, y, 18, 18);
       this.graphics.drawImage(this.images[2][0], x - general * 18, y, 0);
       this.graphics.setClip(0, 0, 240, 320);
    }

 /**
  * stateStack holds up to ten earlier states and stateStackDepth is its depth, so more than
  * ten pushes without a pop run past the array.
  */
 private void pushState(int newState) {
       this.stateStack[this.stateStackDepth] = this.state;
       this.state = newState;
       ++this.stateStackDepth;
    }

 private void popStateUntil(int target) {
       // Pops entries until one equals target, and the matching entry is removed too, so the next
       // push overwrites it. If no entry matches, the loop stops at depth 0 and the state becomes
       // the bottom entry.
       while(this.stateStackDepth > 0 && this.stateStack[--this.stateStackDepth] != target) {
          ;
       }

       this.state = this.stateStack[this.stateStackDepth];
    }

 /**
  * Has no empty check, so callers must only pop after a matching push.
  */
 private void popState() {
       --this.stateStackDepth;
       this.state = this.stateStack[this.stateStackDepth];
    }

 /**
  * Returns -1 when the stack is empty, so callers can compare it against any real state number.
  */
 private int peekState() {
       return this.stateStackDepth > 0?this.stateStack[this.stateStackDepth - 1]:-1;
    }

   private void clearStateStack() {
      this.stateStackDepth = 0;
   }

   private void loadImages(int imageId) {
      try {
         // imageCounts and imagePaths are parallel to images by group index, and all three must
         // keep 19 entries.
         this.images[imageId] = new Image[this.imageCounts[imageId]];
         InputStream stream = this.getClass().getResourceAsStream(this.imagePaths[imageId]);
         byte[] datas = null;
         
         for(int i = 0; i < this.imageCounts[imageId]; ++i) {
            // each image is prefixed by its little-endian 16-bit length
            short imageSize = readShort(stream);
            // One buffer is reused for every image in the file and only grows. createImage is
            // given the exact length imageSize, so leftover bytes from a larger earlier image are ignored.
            if(datas == null || datas.length < imageSize) {
               datas = new byte[imageSize];
            }
         
            stream.read(datas, 0, imageSize);
            this.images[imageId][i] = Image.createImage(datas, 0, imageSize);
         }
         
         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
    
   }
   private static short readShort(InputStream stream) throws IOException {
	     // Low byte first. The result is a signed short, so each stored length must be below
	     // 32768.
	     return (short) (stream.read() & 0xff | stream.read() << 8 & 0xff00);
	 }
   private void startGame() {
      this.random = new Random();
      this.random.setSeed(System.currentTimeMillis());
      this.dealerSeat = 3;
      this.selectedRow = 0;
      this.cursorX = 0;
     
      this.showLoading(0);
      this.loadRecord();
      this.sumGold();

      int i;
      // Progress is shown every fourth group: i = 0, 4, 8, 12, 16 gives 0, 21, 42, 63, 84 percent.
      for(i = 0; i < 19; ++i) {
         if((i & 3) == 0) {
            this.showLoading(i * 100 / 19);
         }

         this.loadImages(i);
      }

      this.loadMap();
      this.ensureMapBuffer();

     
      // roadTiles and roadWalls are parallel and must stay the same length. Every road tile must be
      // below 165, the size of passableTiles.
      for(i = 0; i < this.roadTiles.length; ++i) {
         this.passableTiles[this.roadTiles[i]] = true;
         this.tileWalls[this.roadTiles[i]] = new byte[this.roadWalls[i].length];

         for(int j = 0; j < this.roadWalls[i].length; ++j) {
            this.tileWalls[this.roadTiles[i]][j] = this.roadWalls[i][j];
         }
      }

      this.showLoading(100);
     
   }

private void initCampaign() {

      for(int i = 0; i < 26; ++i) {
         // Four shorts per city at i << 2, which is why regionValues has 104 = 26 * 4 slots. Slot 0
         // is half of regions[i][1], at least 1: 5 gives 2 and 1 gives 1.
         this.regionValues[i << 2] = (short)Math.max(1, this.regions[i][1] >> 1);
         this.regionValues[(i << 2) + 1] = 0;
         short value = this.regions[i][2];
         // Slots 2 and 3 both start as regions[i][2]. drawScreen uses slot 2 as an index into
         // generalActed.
         this.regionValues[(i << 2) + 3] = value;
         this.regionValues[(i << 2) + 2] = value;
         this.generalActed[i] = false;
      }
      for(int i = 0; i < 10; ++i) {
         this.itemStock[i] = 0;
      }
      this.ownedCityCount = 1;
      this.year = 184;
      this.sumGold();
   }

   private void resetTiles() {
      int i;
      int j;
      for(i = 0; i < 8; ++i) {
         for(j = 0; j < 34; ++j) {
            this.tileCounts[i][j] = 0;
         }
      }

      for(j = 0; j < 34; ++j) {
         this.tileCounts[8][j] = 4;
      }
      // Row 8 is set to four of each of the 34 kinds (136 tiles) before shuffleWall and set again
      // after it, so whatever shuffleWall leaves in that row does not carry into the round.
      this.shuffleWall();
      for(j = 0; j < 34; ++j) {
          this.tileCounts[8][j] = 4;
       }
      // wall[0..135] now hold the wall order. Dealing and drawing take from the end, counting
      // wallCount down.
      this.wallCount = 136;
   }

   private void shuffleWall() {
      for(int i = 0; i < 136; ++i) {
         // randomByte() is 0..255, so % 34 yields 0..33. Since 256 = 7*34 + 18, kinds 0..17 come
         // up eight ways and kinds 18..33 seven ways.
         int tile = this.randomByte() % 34;
         this.wall[i] = this.takeTileFromPool(tile);
      }

   }

   private void dealRound() {
      this.resetTiles();
      this.lastDiscardTile = -1;
      this.discardPileSize = 0;
      this.claimOffered = false;
      this.tileDrawn = false;
      this.handScore = 0;
      this.handScored = false;
      // Cycles 0..3. startGame sets it to 3, so the first round gets 0.
      ++this.dealerSeat;
      if(this.dealerSeat > 3) {
         this.dealerSeat = 0;
      }

      int i;
      for(i = 0; i < 10; ++i) {
         this.itemActive[i] = false;
      }

      for(i = 0; i < 4; ++i) {
         // Players are stored in even rows (i << 1). Preset tiles come from the formation: slot 2
         // is the count and the tiles start at slot 3.
         if(!this.freeMatch || this.presetTilesOn[i]) {
            for(int j = 0; j < this.generalData[this.seatGenerals[i]][2]; ++j) {
               ++this.tileCounts[i << 1][this.generalData[this.seatGenerals[i]][3 + j]];
               this.removeTile(this.generalData[this.seatGenerals[i]][3 + j]);
            }
         }
      }

      for(i = 0; i < 4; ++i) {
         // Each hand is topped up to 13. A formation with 4 preset tiles draws 9 more, and a
         // player skipped under freeMatch draws all 13.
         for(int j = this.freeMatch && !this.presetTilesOn[i]?0:this.generalData[this.seatGenerals[i]][2]; j < 13; ++j) {
            --this.wallCount;
            ++this.tileCounts[i << 1][this.wall[this.wallCount]];
         }
      }

      for(i = 0; i < 4; ++i) {
         for(int k = 0; k < 34; ++k) {
            this.kongTypes[i][k] = 0;
         }

         this.playerMeldSizes[i] = 0;

         // Only the even slots are reset to -1; odd slots keep their earlier values.
         for(int k = 0; k < 10; k += 2) {
            this.playerMelds[i][k] = -1;
         }
      }

      for(i = 0; i < 80; ++i) {
         this.patternsAllowed[i] = true;
      }

      // choose a strategy for each computer player from its starting hand
      for(i = 1; i < 4; ++i) {
         int firstSuit = this.sumPrefix(this.tileCounts[i << 1], 9);
         int secondSuit = this.sumRange(this.tileCounts[i << 1], 9, 18);
         int thirdSuit = this.sumRange(this.tileCounts[i << 1], 18, 27);
         int winds = this.sumRange(this.tileCounts[i << 1], 27, 31);
         int pairs = this.countPairs(this.tileCounts[i << 1]);
         int triplets = this.countTriplets(this.tileCounts[i << 1]);
         int kongs = this.countKongs(this.tileCounts[i << 1]);
         if(this.countNonZero(this.tileCounts[i << 1], 27, 34) >= 4) {
            this.aiStrategies[i - 1] = 6;
         } else if(firstSuit <= 8 && secondSuit <= 8 && thirdSuit <= 8) {
            if(pairs + triplets + kongs >= 4) {
               this.aiStrategies[i - 1] = 7;
            } else if(pairs + triplets + kongs >= 4) {
               this.aiStrategies[i - 1] = 4;
            } else if(winds > 8) {
               this.aiStrategies[i - 1] = 5;
            } else if(firstSuit > 6 || secondSuit > 6 || thirdSuit > 6 || this.randomByte() < 200) {
               this.aiStrategies[i - 1] = 3;
               // The suit start is the first kind of the largest suit, and ties go to the later suit:
               // counts 5, 5, 3 give 9.
               this.aiSuitStarts[i - 1] = firstSuit > secondSuit?(firstSuit > thirdSuit?0:18):(secondSuit > thirdSuit?9:18);
            } else if(this.randomByte() < 128) {
               this.aiStrategies[i - 1] = 0;
            } else {
               this.aiStrategies[i - 1] = 1;
            }
         } else {
            this.aiStrategies[i - 1] = 2;
            // A 13-tile hand can have only one suit above 8, and the others then total at most 4,
            // so this picks the start of that suit.
            this.aiSuitStarts[i - 1] = firstSuit > 6?0:(secondSuit > 6?9:18);
         }
      }

   }

   private final void showLoading(int limit) {
      // Steps one percent at a time and forces a synchronous paint for each, so the bar visibly
      // fills. If limit is not above the current progress, nothing is painted.
      while(this.loadPercent < limit) {
         this.loadPercent++;
         this.loadingShown = true;
         this.loadStepDone = this.loadPercent >= limit;
         this.repaint();
         this.serviceRepaints();
         this.loadingShown = false;
      }

      // Reaching 100 resets progress, so the next loading sequence starts from an empty bar.
      if(this.loadPercent == 100) {
         this.loadPercent = 0;
      }

   }

   private final void drawLoadingScreen() {
       this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 240, 320);
      if(this.loadPercent > 0) {
         int left = 240 - this.images[0][0].getWidth() >> 1;
         int top = 320 - this.images[0][0].getHeight() >> 1;
         // The clip reveals part of the bar in proportion to progress: a 200-px bar at 42 shows 84
         // px.
         int offset = this.loadPercent * this.images[0][0].getWidth() / 100;
         this.graphics.setClip(left, top, offset, this.images[0][0].getHeight());
         this.graphics.drawImage(this.images[0][0], left, top, 0);
         if(this.loadStepDone) {
             this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawImage(this.images[0][2], left + offset, top - 34, 0);
         } else {
            this.graphics.setClip(left + offset, top - 34, 34, 98);
            // images[0][1] is a strip of 34-px frames, and loadPercent & 3 picks one of four frames.
            this.graphics.drawImage(this.images[0][1], left + offset - (this.loadPercent & 3) * 34, top - 34, 0);
            this.graphics.setClip(0, 0, 240, 320);
         }
      }

   }

 // Draws a number from the digit strip; -1 draws the glyph at index 10 instead.
 private void drawNumber(int value, int x, int y, int style) {
  int digit;
  int index;
  if(value == -1) {
   this.graphics.setClip(x, y, this.glyphSizes[8 + style], this.glyphSizes[1 + (style << 1)]);
   this.graphics.drawImage(this.images[6][style], x - this.glyphSizes[style << 1] * 10, y, 0);
  } else {
   String text = Integer.toString(value);
   index = 0;

   while(true) {
    if(index >= text.length()) {
     break;
    }

    // Clip to one digit cell, then shift the strip left so that digit's cell falls inside it.
    // Example: digit 3 at index 0 with width 7 draws the strip at x - 21.
    digit = text.charAt(index) - 48;
    this.graphics.setClip(x + index * this.glyphSizes[style << 1], y, this.glyphSizes[style << 1], this.glyphSizes[1 + (style << 1)]);
    this.graphics.drawImage(this.images[6][style], x + (index - digit) * this.glyphSizes[style << 1], y, 0);
    ++index;
   }
  }

  // Every clipped draw restores the full 240x320 clip so later drawing is not cut off.
  this.graphics.setClip(0, 0, 240, 320);
 }

 private void drawNumberAligned(int value, int x, int y, int style, int anchor) {
  String text = Integer.toString(value);
  int width = this.glyphSizes[style << 1] * text.length();
  int height = this.glyphSizes[1 + (style << 1)];
  // Anchor bits: 1 right-aligns, 4 centres horizontally, 2 bottom-aligns, 8 centres vertically.
  // Example: 123 in style 1 is 21 wide, so bit 1 moves x left by 21.
  if((anchor & 1) != 0) {
   x -= width;
  } else if((anchor & 4) != 0) {
   x -= width >> 1;
  }

  if((anchor & 2) != 0) {
   y -= height - 1;
  } else if((anchor & 8) != 0) {
   y -= (height >> 1) - 1;
  }

  this.drawNumber(value, x, y, style);
 }

 private void drawHud(int leftIcon, int rightIcon) {
  this.drawAlignedFrame(0, 319, 38, 17, 1, 2);
  this.drawAlignedFrame(240, 319, 38, 17, 1, 3);
  this.drawAlignedFrame(120, 303, 164, 17, 4, 4);
  if(leftIcon != -1) {
   this.graphics.setClip(7, 306, 24, 11);
   this.graphics.drawImage(this.images[13][0], 7 - 24 * leftIcon, 306, 0);
  }

  if(rightIcon != -1) {
   this.graphics.setClip(209, 306, 24, 11);
   this.graphics.drawImage(this.images[13][0], 209 - 24 * rightIcon, 306, 0);
  }

  this.graphics.setClip(0, 0, 240, 320);
  if(this.mapDrawn) {
   this.drawImageAnchored(this.images[7][9], 88, 311, 9);
   this.drawFrame(89, 306, 30, 11, 6);
   this.drawNumberAligned(this.ownedCityCount, 104, 310, 1, 12);
   this.drawImageAnchored(this.images[7][10], 121, 311, 8);
   this.drawFrame(133, 306, 30, 11, 6);
   this.drawNumberAligned(this.goldTotal, 148, 310, 1, 12);
  }
 }

 private void drawArrows(int left, int right) {
  if(left != -1) {
   this.graphics.setClip(2, 310, 8, 8);
   this.graphics.drawImage(this.images[13][1], 2 - 8 * left, 310, 0);
  }

  if(right != -1) {
   this.graphics.setClip(230, 310, 8, 8);
   this.graphics.drawImage(this.images[13][1], 230 - 8 * right, 310, 0);
  }

  this.graphics.setClip(0, 0, 240, 320);
 }

 private void ensureMapBuffer() {
  if(this.bufferImage == null) {
   this.bufferImage = Image.createImage(256, 320);
   this.bufferGraphics = this.bufferImage.getGraphics();
   this.ringOffsetY = 0;
   this.bufferOriginY = 0;
   this.ringOffsetX = 0;
   this.bufferOriginX = 0;
  }

 }

 // The map buffer is a 256x320 ring; only the strips that scrolled into view are redrawn.
 private void drawWorldMap() {
  this.mapDrawn = true;
  if(this.bufferDirty) {
   this.bufferDirty = false;
   // A full redraw snaps the ring origin to the 16-pixel tile that holds the camera and fills all
   // 20 rows.
   int startRow = this.cameraY >> 4;
   int startCol = this.cameraX >> 4;
   this.bufferOriginX = startCol << 4;
   this.bufferOriginY = startRow << 4;

   for(int row = startRow; row < startRow + 20; ++row) {
    this.drawTileBlock(row, startCol, 0);
   }
  } else {
   int overshoot;
   int steps;
   if(this.cameraX < this.bufferOriginX) {
    // Rounds the move up to whole tiles: a 20-pixel move gives 2 steps, so 32 pixels of columns
    // are redrawn.
    steps = (this.bufferOriginX - this.cameraX >> 4) + ((this.bufferOriginX - this.cameraX & 15) == 0?0:1);
    this.ringOffsetX -= steps << 4;
    this.bufferOriginX -= steps << 4;
    // ringOffsetX is where bufferOriginX sits inside the 256-wide ring, so it wraps rather than going
    // negative.
    if(this.ringOffsetX < 0) {
     this.ringOffsetX += 256;
    }

    // Clamped at the map edge; the loop below still redraws steps columns from the new origin.
    if(this.bufferOriginX < 0) {
     this.bufferOriginX = 0;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock(this.bufferOriginY >> 4, (this.bufferOriginX >> 4) + n, 1);
    }
   } else if(this.cameraX + 240 > this.bufferOriginX + 256) {
    overshoot = this.cameraX + 240 - this.bufferOriginX - 256;
    steps = (overshoot >> 4) + ((overshoot & 15) == 0?0:1);
    this.bufferOriginX += steps << 4;
    this.ringOffsetX += steps << 4;
    if(this.ringOffsetX >= 256) {
     this.ringOffsetX -= 256;
    }

    // Keeps the 256-pixel window inside the map, which must be at least 256 pixels wide for this
    // to stay non-negative.
    if(this.bufferOriginX + 256 > this.mapPixelWidth) {
     this.bufferOriginX = this.mapPixelWidth - 256;
    }

    for(int n = 0; n < steps; ++n) {
     // Scrolling right brings in columns at the far edge of the window, so they are drawn from the
     // last column inward.
     this.drawTileBlock(this.bufferOriginY >> 4, (this.bufferOriginX >> 4) + 16 - 1 - n, 1);
    }
   }

   if(this.cameraY < this.bufferOriginY) {
    steps = (this.bufferOriginY - this.cameraY >> 4) + ((this.bufferOriginY - this.cameraY & 15) == 0?0:1);
    this.ringOffsetY -= steps << 4;
    this.bufferOriginY -= steps << 4;
    if(this.ringOffsetY < 0) {
     this.ringOffsetY += 320;
    }

    if(this.bufferOriginY < 0) {
     this.bufferOriginY = 0;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock((this.bufferOriginY >> 4) + n, this.bufferOriginX >> 4, 0);
    }
   } else if(this.cameraY + 303 > this.bufferOriginY + 320) {
    overshoot = this.cameraY + 303 - this.bufferOriginY - 320;
    steps = (overshoot >> 4) + ((overshoot & 15) == 0?0:1);
    this.bufferOriginY += steps << 4;
    this.ringOffsetY += steps << 4;
    if(this.ringOffsetY >= 320) {
     this.ringOffsetY -= 320;
    }

    if(this.bufferOriginY + 320 > this.mapPixelHeight) {
     this.bufferOriginY = this.mapPixelHeight - 320;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock((this.bufferOriginY >> 4) + 20 - 1 - n, this.bufferOriginX >> 4, 0);
    }
   }
  }

  this.graphics.setClip(0, 0, 240, 303);
  // The buffer is drawn four times in a 2x2 grid so the view stays covered wherever the ring seam
  // falls.
  int drawX = -this.ringOffsetX + this.bufferOriginX - this.cameraX;
  int drawY = -this.ringOffsetY + this.bufferOriginY - this.cameraY;
  this.graphics.drawImage(this.bufferImage, drawX, drawY, 0);
  this.graphics.drawImage(this.bufferImage, drawX, drawY + 320, 0);
  this.graphics.drawImage(this.bufferImage, drawX + 256, drawY, 0);
  this.graphics.drawImage(this.bufferImage, drawX + 256, drawY + 320, 0);
  this.graphics.setClip(0, 0, 240, 320);
  this.graphics.drawImage(this.images[1][11], 4, 2, 0);
  this.drawNumberAligned(this.year, 21, 8, 1, 12);
 }

 // axis 0 draws a horizontal strip of 16 tiles, axis 1 a vertical strip of 20 tiles.
 private void drawTileBlock(int row, int col, int axis) {
  // Converts map coordinates to ring coordinates; one wrap is enough because x and y start inside
  // the window.
  int x = (col << 4) - this.bufferOriginX + this.ringOffsetX;
  int y = (row << 4) - this.bufferOriginY + this.ringOffsetY;
  if(x >= 256) {
   x -= 256;
  }

  if(y >= 320) {
   y -= 320;
  }

  int n;
  int tile;
  int overlay;
  if(axis == 0) {
   for(n = 0; n < 16; ++n) {
    // mapColumns bounds columns and mapRows bounds rows here, matching the array shapes made
    // in loadMap.
    if(n + col < this.mapColumns) {
     tile = this.mapTiles[row][n + col] & 255;
     if(x >= 256) {
      x -= 256;
     }

     this.bufferGraphics.setClip(x, y, 16, 16);
     // Tile values are 1-based cells of the 16-pixel strip; an overlay of 0 means nothing is drawn
     // on top.
     this.bufferGraphics.drawImage(this.images[7][0], x - (tile - 1 << 4), y, 0);
     if((overlay = this.mapOverlay[row][n + col] & 255) != 0) {
      this.bufferGraphics.drawImage(this.images[7][0], x - (overlay - 1 << 4), y, 0);
     }
    }

    x += 16;
   }
  } else {
   for(n = 0; n < 20; ++n) {
    if(n + row < this.mapRows) {
     tile = this.mapTiles[row + n][col] & 255;
     if(y >= 320) {
      y -= 320;
     }

     this.bufferGraphics.setClip(x, y, 16, 16);
     this.bufferGraphics.drawImage(this.images[7][0], x - (tile - 1 << 4), y, 0);
     if((overlay = this.mapOverlay[row + n][col] & 255) != 0) {
      this.bufferGraphics.drawImage(this.images[7][0], x - (overlay - 1 << 4), y, 0);
     }
    }

    y += 16;
   }
  }

 }

 private void loadMap() {
  try {
   InputStream in = null;
   // Cleared first, so a failed load leaves the arrays null, or allocated but only partly filled.
   this.mapTiles = null;
   this.mapOverlay = null;
   in = this.getClass().getResourceAsStream("/wmap");
   // Header: column count, one skipped byte, row count, one skipped byte. Each count is a single
   // byte, so at most 255.
   this.mapColumns = in.read();
   this.mapPixelWidth = this.mapColumns << 4;
   in.read();
   this.mapRows = in.read();
   this.mapPixelHeight = this.mapRows << 4;
   in.read();
   this.mapTiles = new byte[this.mapRows][this.mapColumns];
   this.mapOverlay = new byte[this.mapRows][this.mapColumns];

   int row;
   int col;
   for(row = 0; row < this.mapRows; ++row) {
    for(col = 0; col < this.mapColumns; ++col) {
     this.mapTiles[row][col] = (byte)(in.read() & 255);
    }
   }

   // The overlay layer follows the tile layer in the same row-major order and size.
   for(row = 0; row < this.mapRows; ++row) {
    for(col = 0; col < this.mapColumns; ++col) {
     this.mapOverlay[row][col] = (byte)(in.read() & 255);
    }
   }

   in.close();
  } catch (Exception e) {
  }

 }

 private final void loadRecord() {
  try {
   try {
    RecordStore store = RecordStore.openRecordStore("sanguomj", false);
    byte[] data = store.getRecord(1);
    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(bytes);
    this.soundEnabled = in.readBoolean();
    this.autoSave = in.readBoolean();
    this.playerTeam = in.readByte();
    // Field order must match saveRecord exactly; record 1 is 200 bytes: 8 header, 26 x 6 stats, 26
    // generalActed flags, 10 itemStock counts.
    this.year = in.readInt();
    this.ownedCityCount = in.readByte();

    int i;
    for(i = 0; i < 26; ++i) {
     this.regionValues[i << 2] = in.readShort();
     this.regionValues[(i << 2) + 1] = in.readShort();
     // The third and fourth values of each group are stored as bytes, so only -128..127 survives a
     // save and load.
     this.regionValues[(i << 2) + 2] = in.readByte();
     this.regionValues[(i << 2) + 3] = in.readByte();
    }

    for(i = 0; i < 26; ++i) {
     this.generalActed[i] = in.readBoolean();
    }

    for(i = 0; i < 10; ++i) {
     this.itemStock[i] = in.readByte();
    }

    in.close();
    bytes.close();
    store.closeRecordStore();
    // Set only after the whole record has been read; a read error partway leaves earlier fields
    // loaded and this unset.
    this.saveLoaded = true;
   } catch (RecordStoreNotFoundException e) {
    // No saved store yet, so the campaign starts from fresh state; other errors are silently ignored.
    this.initCampaign();
   }
  } catch (Exception e) {
  }

 }

 private void saveRecord() {
  try {
   RecordStore store = null;
   boolean created = false;

   try {
    store = RecordStore.openRecordStore("sanguomj", false);
    created = false;
   } catch (RecordStoreNotFoundException e) {
    // A store created here is empty, so addRecord below receives record ID 1, which later saves
    // overwrite with setRecord.
    store = RecordStore.openRecordStore("sanguomj", true);
    created = true;
   }

   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   DataOutputStream out = new DataOutputStream(bytes);
   out.writeBoolean(this.soundEnabled);
   out.writeBoolean(this.autoSave);
   out.writeByte(this.playerTeam);
   out.writeInt(this.year);
   out.writeByte(this.ownedCityCount);

   int i;
   for(i = 0; i < 26; ++i) {
    out.writeShort(this.regionValues[i << 2]);
    out.writeShort(this.regionValues[(i << 2) + 1]);
    out.writeByte(this.regionValues[(i << 2) + 2]);
    out.writeByte(this.regionValues[(i << 2) + 3]);
   }

   for(i = 0; i < 26; ++i) {
    out.writeBoolean(this.generalActed[i]);
   }

   for(i = 0; i < 10; ++i) {
    out.writeByte(this.itemStock[i]);
   }

   if(created) {
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
   } else {
    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
   }

   out.close();
   bytes.close();
   store.closeRecordStore();
  } catch (Exception e) {
  }

 }

 private void updateFanList() {
  byte itemCount = 80;
  switch(this.heldKey) {
   case -2:
    ++this.selectedRow;
    // The 80-entry list wraps around, and scrollOffset keeps the selected row inside the
    // visibleRows window.
    if(this.selectedRow >= itemCount) {
     this.selectedRow = 0;
     this.scrollOffset = 0;
    }

    if(this.scrollOffset + this.visibleRows - 1 < this.selectedRow) {
     this.scrollOffset = this.selectedRow - this.visibleRows + 1;
    }
    break;
   case -1:
    --this.selectedRow;
    if(this.selectedRow < 0) {
     this.selectedRow = itemCount - 1;
     this.scrollOffset = this.selectedRow - this.visibleRows + 1;
    }

    if(this.scrollOffset > this.selectedRow) {
     this.scrollOffset = this.selectedRow;
    }
  }

  switch(this.pressedKey) {
   case -7:
    this.popState();
    this.selectedRow = 3;
    break;
   case -6:
   case -5:
   // The 5 key is handled like the two soft keys.
   case KEY_NUM5:
    this.pushState(60);
    this.loadExampleHand();
  }

 }

 private void loadExampleHand() {
  this.topLine = 0;
  int i;
  // A first entry of 0 means the next 14 entries are tile kinds, counted into a 34-slot histogram;
  // otherwise the next 10 are the five (type, tile) pairs of handMelds.
  if(handPatterns[this.selectedRow][0] == 0) {
   for(i = 0; i < 34; ++i) {
    this.fullHandCounts[i] = 0;
   }

   for(i = 0; i < 14; ++i) {
    ++this.fullHandCounts[handPatterns[this.selectedRow][i + 1]];
   }

   this.specialHand = true;
  } else {
   for(i = 0; i < 10; ++i) {
    this.handMelds[i] = handPatterns[this.selectedRow][i + 1];
   }

   this.specialHand = false;
  }

 }

 private void drawListScreen() {
  this.drawBackground();
  this.drawAlignedFrame(120, 4, this.charWidth * 5, this.fontHeight + 8, 2, 4);
  this.graphics.setColor(16777215);
  this.drawAlignedString(messages[165], 120, 8, 4);

  for(int row = 0; row < this.visibleRows; ++row) {
   int x = this.columnGap + this.columnWidths[0];
   int y = this.listTopMargin + (this.rowHeight + 4) * row + (this.rowHeight >> 1);
   this.drawAlignedFrame(x - this.glyphSizes[1], y + 1, this.glyphSizes[1] << 2, this.rowHeight - 4, 2, 12);
   this.drawNumberAligned(row + 1 + this.scrollOffset, x, y, 1, 9);
   x += this.columnGap;
   this.drawAlignedFrame(x, y, this.columnWidth, this.rowHeight, 1, 8);
   // The selected row gets its own colour; the row index is relative to scrollOffset.
   this.graphics.setColor(row == this.selectedRow - this.scrollOffset?24792:8276278);
   // messages holds pairs per entry: the even index is the name and the odd index is the text
   // shown by drawFanDetail.
   this.drawAlignedString(messages[0 + (row + this.scrollOffset << 1)], x + (this.columnWidth >> 1), y, 12);
   x += this.columnGap + this.columnWidths[1];
   this.drawNumberAligned(patternScores[row + this.scrollOffset], x, y, 2, 8);
   this.drawImageAnchored(this.images[10][2], x + (this.glyphSizes[4] << 1), y, 8);
  }

  this.fillBar(this.scrollOffset, this.visibleRows, 80, 0);
 }

 private void drawFanDetail() {
  this.drawBackground();
  this.drawAlignedFrame(120, 4, this.charWidth * 6, this.fontHeight + 6, 2, 4);
  this.drawArrowPair(120 - (this.charWidth * 6 >> 1), 4, this.charWidth * 6, this.fontHeight + 6, false);
  this.graphics.setColor(16777215);
  this.drawAlignedString(messages[0 + (this.selectedRow << 1)], 120, 7, 4);
  this.graphics.setColor(16514949);
  this.drawWrappedText(messages[1 + (0 + (this.selectedRow << 1))], this.topLine, 10, this.fontHeight + 16, 215, 270 - this.fontHeight - 16);
  this.drawSection(9);
  this.fillBar(this.topLine, this.visibleLineCount, this.lineCount, 1);
 }

 // orientation 0 lays the icons out horizontally, 1 vertically.
 private void drawIcons(int group, int x, int y, int orientation, int anchor) {
  // Entry 0 of a group is its icon count and the ids follow. Icons are 11 pixels on a 12-pixel
  // pitch, so 3 horizontal icons are 36 wide.
  byte count = generalAttributes[group][0];
  int width = orientation == 0?12 * count:11;
  int height = orientation == 1?12 * count:11;
  if((anchor & 1) != 0) {
   x -= width;
  } else if((anchor & 4) != 0) {
   x -= width >> 1;
  }

  if((anchor & 2) != 0) {
   y -= height - 1;
  } else if((anchor & 8) != 0) {
   y -= height >> 1;
  }

  int n;
  if(orientation == 0) {
   for(n = 0; n < count; ++n) {
    this.drawIcon(generalAttributes[group][n + 1], x + n * 12, y);
   }
  } else {
   for(n = 0; n < count; ++n) {
    this.drawIcon(generalAttributes[group][n + 1], x, y + n * 12);
   }
  }

 }

 private void drawIcon(int index, int x, int y) {
  this.graphics.setClip(x, y, 11, 11);
  this.graphics.drawImage(this.images[1][12], x - 11 * index, y, 0);
  this.graphics.setClip(0, 0, 240, 320);
 }

 private void updateTransition() {
  // stateTicks runs 0..5: it climbs to 5 while opening, then pushes state 24 with the list reset.
  // Once sidePanelClosing is set it falls back to 0, then pops the state.
  if(!this.sidePanelClosing && this.stateTicks < 5) {
   ++this.stateTicks;
  } else if(this.sidePanelClosing && this.stateTicks > 0) {
   --this.stateTicks;
  } else if(this.sidePanelClosing) {
   this.popState();
  } else {
   this.pushState(24);
   this.scrollOffset = 0;
   this.cursorX = 0;
  }

 }

 private void drawPlayerPanels() {
  // The panels slide in proportionally. At stateTicks 5 the bottom panel centre is at 320 - 38 +
  // 10 = 292 and the top one at 21 - 10 = 11.
  int inset = 21 * this.stateTicks / 5;
  int slide = 38 * this.stateTicks / 5;
  this.drawAll();
  this.drawPlayerPanel(0, 120, 320 - slide + 10, 0);
  this.drawPlayerPanel(2, 120, inset - 10, 0);
  this.drawPlayerPanel(1, 240 - inset + 10, 161, 1);
  this.drawPlayerPanel(3, inset - 10, 161, 1);
  // Counters appear only when the panels are fully in; the left ones are hidden in a free match.
  if(this.stateTicks >= 5) {
   if(!this.freeMatch) {
    this.drawAlignedFrame(14, 0, 20, 45, 2, 4);
    this.drawImageAnchored(this.images[10][0], 14, 3, 4);
    this.drawNumberAligned(this.morale, 14, 17, 2, 4);
    this.drawImageAnchored(this.images[10][1], 14, 32, 4);
    this.drawAlignedFrame(14, 289, 28, 25, 2, 12);
    this.drawImageAnchored(this.images[10][4], 14, 289, 6);
    this.drawNumberAligned(this.morale, 14, 289, 2, 4);
   }

   this.drawAlignedFrame(226, 0, 20, 45, 2, 4);
   this.drawImageAnchored(this.images[10][3], 226, 3, 4);
   this.drawNumberAligned(this.wallCount, 226, 31, 2, 4);
  }

 }

 // orientation 0 draws a horizontal panel centred on (x, y), 1 a vertical one.
 private void drawPlayerPanel(int player, int x, int y, int orientation) {
  switch(orientation) {
   case 0: {
    int left = x - 61;
    int top = y - 10;
    this.drawFrame(left, top, 122, 21, 0);
    // Segments are laid out in sequence using barWidths and barSteps: player icon, head icon, icon
    // group, label, troops.
    this.drawStatIcon(left + this.barSteps[0], top + 3, player);
    int iconX = left + this.barWidths[0];
    this.drawHeadIcon(this.seatGenerals[player], iconX + this.barSteps[1], top + 1);
    int groupX = iconX + this.barWidths[1];
    this.drawAlignedFrame(groupX + this.barSteps[2], top + 10, this.barWidths[2], 17, 1, 8);
    this.drawIcons(this.seatGenerals[player], groupX + this.barSteps[2] + (this.barWidths[2] >> 1), top + 10, 0, 12);
    int labelX = groupX + this.barWidths[2];
    this.drawStatIcon(labelX + this.barSteps[3], top + 3, 5);
    int valueX = labelX + this.barWidths[3];
    this.drawAlignedFrame(valueX + this.barSteps[4], top + 10, this.barWidths[4], 10, 6, 8);
    this.drawNumberAligned(this.seatTroops[player], valueX + this.barSteps[4] + this.barWidths[4] - 1, top + 10 - 1, 1, 9);
    break;
   }
   case 1: {
    int pos = y - 61;
    int left = x - 10;
    this.drawFrame(left, pos, 21, 122, 0);
    pos += 3;
    this.drawStatIcon(left + 3, pos + this.barSteps[0], player);
    pos += this.barWidths[0];
    this.drawHeadIcon(this.seatGenerals[player], left + 1, pos + this.barSteps[1]);
    pos += this.barWidths[1];
    this.drawAlignedFrame(left + 10, pos + this.barSteps[2], 17, this.barWidths[2], 1, 4);
    this.drawIcons(this.seatGenerals[player], left + 10, pos + this.barSteps[2] + (this.barWidths[2] >> 1), 1, 12);
    pos += this.barWidths[2];
    this.drawStatIcon(left + 3, pos + this.barSteps[3], 5);
    pos += this.barWidths[3];
    this.drawAlignedFrame(left + 10, pos + this.barSteps[4], this.barWidths[4], 10, 6, 4);
    this.drawNumberAligned(this.seatTroops[player], left + 10, pos + this.barSteps[4] + 4, 1, 12);
    break;
   }
   default:
  }
 }

 private void drawItemIcon(int item, int x, int y) {
  this.graphics.setClip(x, y, 34, 34);
  // Picks the item's 34x34 cell from the /tech strip.
  this.graphics.drawImage(this.images[8][0], x - item * 34, y, 0);
  this.graphics.setClip(0, 0, 240, 320);
 }

    /**
     * Map picker: the cursor moves over the map image, and an entry is picked when the cursor lies
     * inside the 7 by 7 box starting 2 pixels up and left of its point in regions columns 3 and
     * 4.
     */
    private void tickSelection() {
        int step;
        byte i = 0;
        while (i < 26) {
            if (MahjongCanvas.inRect(this.mapCursorX, this.mapCursorY, this.regions[i][3] - 2, this.regions[i][4] - 2, 7, 7)) {
                // The sound plays only when a selection appears, not while it stays.
                if (this.selectedRegion == -1) {
                    this.playMusic(8, 1);
                }
                this.selectedRegion = i;
                break;
            }
            // selectedRegion clears only after all 26 entries miss.
            if (i == 25) {
                this.selectedRegion = -1;
            }
            ++i;
        }
        // the cursor speeds up while a direction key is held
        step = ++this.keyHoldTicks > 6 ? 6 : 2;
        switch (this.heldKey) {
            case -4: {
                this.mapCursorX = (short)(this.mapCursorX + step);
                // The cursor stays within 0 to 100 on both axes.
                if (this.mapCursorX < 101) break;
                this.mapCursorX = 100;
                break;
            }
            case -3: {
                this.mapCursorX = (short)(this.mapCursorX - step);
                if (this.mapCursorX >= 0) break;
                this.mapCursorX = 0;
                break;
            }
            case -2: {
                this.mapCursorY = (short)(this.mapCursorY + step);
                if (this.mapCursorY < 101) break;
                this.mapCursorY = 100;
                break;
            }
            case -1: {
                this.mapCursorY = (short)(this.mapCursorY - step);
                if (this.mapCursorY >= 0) break;
                this.mapCursorY = 0;
            }
        }
        switch (this.pressedKey) {
            case -7: {
                this.state = 2;
                break;
            }
            case -6: 
            case KEY_NUM5: 
            case -5: {
                if (this.selectedRegion < 0) break;
                // enterWorldMap reads playerTeam, so it is set first.
                this.initCampaign();
                this.playerTeam = this.selectedRegion;
                if (this.autoSave) {
                    this.saveRecord();
                }
                this.enterWorldMap();
            }
        }
    }

    private void drawLordPicker() {
        // This centers the map image and three text lines in the height left under the title, once
        // 17 + 2 pixels, the 101-pixel map, three lines and 4 pixels are taken.
        int panelY = this.fontHeight + 8 + (320 - this.fontHeight - 8 - 17 - 2 - 101 - this.tightLineHeight * 3 - 4 >> 1);
        this.graphics.setColor(0xD27A1A);
        this.graphics.fillRect(1, 1, 238, 301);
        this.graphics.setColor(0xFFF5DF);
        this.graphics.drawRect(0, 0, 239, 302);
        this.graphics.fillRect(4, this.fontHeight + 8, 232, 320 - this.fontHeight - 8 - 17 - 2);
        this.drawImageAnchored(this.images[4][1], 67, this.fontHeight + 8 >> 1, 12);
        this.graphics.drawImage(this.images[4][0], 17, panelY, 0);
        if (this.selectedRegion >= 0) {
            // The color alternates red and white on every frame.
            this.graphics.setColor((this.frameCounter & 1L) == 0L ? 16711680 : 16777215);
            // A 6 by 6 drawRect outlines 7 by 7 pixels, the same box tickSelection tests.
            this.graphics.drawRect(this.regions[this.selectedRegion][3] - 2 + 17, this.regions[this.selectedRegion][4] - 2 + panelY, 6, 6);
            this.drawImageAnchored(this.images[4][2], 118, panelY + 101 + 2, 1);
            this.graphics.setColor(0x7E4936);
            this.drawWrappedText(this.messages[231 + this.regions[this.selectedRegion][0]], 0, 17, panelY + 101 + 2, 89, this.tightLineHeight << 1);
        } else {
            this.graphics.setColor(0xFF0000);
            this.graphics.fillRoundRect(this.mapCursorX - 1 + 17, this.mapCursorY - 1 + panelY, 3, 3, 3, 3);
        }
        this.drawSidePanel(223, this.fontHeight + 8, 320 - this.fontHeight - 8 - 17 - 2, this.selectedRegion, true);
    }

    private void drawSidePanel(int x, int y, int height, int index, boolean shadow) {
        if (shadow) {
            this.drawAlignedFrame(x + 1, 0, 92, 303, 3, 1);
        }
        int panelCenterX = x - 45;
        this.drawAlignedFrame(panelCenterX, 2, this.charWidth << 2, this.fontHeight + 4, 2, 4);
        int boxHeight = height - 30 - 34 - 3;
        int rowY = y;
        this.drawStatIcon(x - 90, rowY, 5);
        this.drawAlignedFrame(x, rowY + 1, 74, 14, 6, 1);
        if (index >= 0) {
            // The shift binds after the addition, so with glyphSizes[8] = 6 this is x - 40, that
            // is (74 + 6) / 2.
            int labelX = x - (74 + this.glyphSizes[8] >> 1);
            int labelY = rowY + 7;
            this.drawNumberAligned(this.regions[index][1], labelX + this.glyphSizes[8], labelY, 0, 8);
            this.drawNumber(-1, labelX, labelY - (this.glyphSizes[1] >> 1) + 1, 0);
            this.drawNumberAligned(this.regionValues[index << 2], labelX, labelY, 0, 9);
        }
        this.drawStatIcon(x - 90, rowY += 16, 4);
        this.drawAlignedFrame(x, rowY, 74, 15, 1, 1);
        this.drawAlignedFrame(x, rowY += 16, 90, boxHeight, 1, 1);
        if (index >= 0) {
            int tileX = panelCenterX - 37;
            int tileY = rowY + boxHeight - 3 - 46;
            byte[] formation = this.generalData[this.regions[this.regionValues[(index << 2) + 2]][2]];
            // Up to five slots form one row shifted down 11 pixels. More slots wrap five per row,
            // 15 pixels apart and 21 pixels down.
            if (formation[2] <= 5) {
                tileY += 11;
            }
            int k = 0;
            while (k < formation[2]) {
                this.drawSmallTile(tileX + 15 * (k % 5), tileY + 21 * (k / 5), formation[3 + k]);
                ++k;
            }
        }
        int bottomRowY = rowY + (boxHeight + 1);
        if (index >= 0) {
            this.graphics.setColor(0xffffff);
            this.drawAlignedString(this.messages[169 + index], panelCenterX, 4, 4);
            this.drawIcons(this.regionValues[(index << 2) + 2], panelCenterX + 8, y + 15 + 1 + 7, 0, 12);
            this.drawPortrait(this.regionValues[(index << 2) + 2], panelCenterX, y + 32 + boxHeight - 46, 6);
            this.drawItemIcon(this.regions[index][0], x - 34 - 1, bottomRowY);
            this.graphics.drawImage(this.images[1][10], x - 90 + 2, bottomRowY, 0);
            // An itemCosts value of 10 is shown as 0.
            this.drawNumberAligned(this.itemCosts[this.regions[index][0]] == 10 ? 0 : this.itemCosts[this.regions[index][0]], x - 90 + 2, bottomRowY + 34 - 2, 3, 2);
            this.drawNumberAligned(-1, x - 90 + this.glyphSizes[6] + 2, bottomRowY + 34 - 2, 3, 2);
        }
    }

    private void updateWorldMap(boolean pickingTarget) {
        // cursorIdleTicks saturates at 100 so the byte cannot wrap past 127 while the cursor rests.
        if (this.cursorIdleTicks < 100) {
            ++this.cursorIdleTicks;
        }
        // This keeps last tick's entry, so paintScene can still show it while the panel slides out
        // after selectedRegion has dropped to -1.
        this.popupIndex = this.selectedRegion;
        byte i = 0;
        // Every miss sets selectedRegion to -1, so it ends as -1 unless the cursor lies in some 16 by 16
        // area at regions columns 5 and 6.
        while (i < 26) {
            if (MahjongCanvas.inRect(this.mapCursorX, this.mapCursorY, this.regions[i][5], this.regions[i][6], 16, 16)) {
                this.selectedRegion = i;
                // The panel starts sliding in only after the cursor has rested more than two
                // ticks.
                if (!this.animating && this.cursorIdleTicks > 2) {
                    this.animating = true;
                    this.panelSlideX = 240;
                }
                break;
            }
            this.selectedRegion = -1;
            ++i;
        }
        // After seven idle ticks with nothing under the cursor, hintStep climbs to 7. Once
        // hintsShown clears it counts back down to 0, and drawHint uses it as the animation step.
        if (this.cursorIdleTicks > 6 && this.selectedRegion == -1 && !this.hintsShown) {
            this.hintsShown = true;
            this.hintStep = 0;
        }
        if (this.hintsShown || this.hintStep > 0) {
            if (this.hintsShown) {
                if (this.hintStep < 7) {
                    ++this.hintStep;
                }
            } else {
                --this.hintStep;
            }
        }
        // slide the side panel in while a city is under the cursor, out otherwise
        if (this.animating) {
            // With panelSlideStep at 16, sliding in from 240 reaches 144 after six ticks and is clamped
            // to 147. Sliding out reaches 243 after six ticks and stops drawing the panel.
            if (this.selectedRegion >= 0 && this.panelSlideX > 147) {
                this.panelSlideX -= this.panelSlideStep;
                if (this.panelSlideX < 147) {
                    this.panelSlideX = 147;
                }
            } else if (this.selectedRegion == -1 && this.panelSlideX < 240) {
                this.panelSlideX += this.panelSlideStep;
                if (this.panelSlideX >= 240) {
                    this.animating = false;
                }
            }
        }
        this.scrollCamera();
        switch (this.heldKey) {
            case -4: {
                // The cursor moves one 16-pixel tile at a time and keeps at least 32 pixels from
                // the map edges. The camera target follows only when the cursor comes within 102
                // pixels of the edge of the 240 by 303 view and the map extends that far.
                if (this.mapCursorX < this.mapPixelWidth - 32) {
                    this.mapCursorX = (short)(this.mapCursorX + 16);
                    if (this.cameraTargetX >= this.mapCursorX + 102 - 240 || this.mapCursorX + 102 >= this.mapPixelWidth) break;
                    this.cameraTargetX = this.mapCursorX + 102 - 240;
                }
                break;
            }
            case -3: {
                if (this.mapCursorX <= 32) break;
                this.mapCursorX = (short)(this.mapCursorX - 16);
                if (this.cameraTargetX <= this.mapCursorX - 102 || this.mapCursorX - 102 < 0) break;
                this.cameraTargetX = this.mapCursorX - 102;
                break;
            }
            case -2: {
                if (this.mapCursorY >= this.mapPixelHeight - 32) break;
                this.mapCursorY = (short)(this.mapCursorY + 16);
                if (this.cameraTargetY >= this.mapCursorY + 102 - 303 || this.mapCursorY + 102 >= this.mapPixelHeight) break;
                this.cameraTargetY = this.mapCursorY + 102 - 303;
                break;
            }
            case -1: {
                if (this.mapCursorY <= 32) break;
                this.mapCursorY = (short)(this.mapCursorY - 16);
                if (this.cameraTargetY <= this.mapCursorY - 102 || this.mapCursorY - 102 < 0) break;
                this.cameraTargetY = this.mapCursorY - 102;
            }
        }
        if (pickingTarget) {
            switch (this.pressedKey) {
                case -7: {
                    // Cancelling restores the view and cursor saved in updateCityMenu, reselects the
                    // source and rebuilds its candidate list.
                    this.popState();
                    this.resetCursor();
                    this.selectedRegion = this.sourceRegion;
                    this.findReachable(this.selectedRegion, 1);
                    break;
                }
                case -6: 
                case -5: 
                case KEY_NUM5: {
                    // Acting needs an entry under the cursor that the last findReachable listed as
                    // a candidate.
                    if (this.selectedRegion < 0 || !this.isReachable(this.selectedRegion)) break;
                    switch (this.selectedRow) {
                        case 0: {
                            this.pushState(39);
                            this.maxTroops = (short)Math.min(88, this.regionValues[this.sourceRegion << 2]);
                            this.attackPhase = 0;
                            break;
                        }
                        case 1: {
                            this.pushState(40);
                            // The amount is capped by the room left on the target (regions column
                            // 1 minus its slot 0) and by one less than the source's slot 0.
                            this.maxTroops = (short)Math.min(this.regions[this.selectedRegion][1] - this.regionValues[this.selectedRegion << 2], this.regionValues[this.sourceRegion << 2] - 1);
                            this.selectedRow = 0;
                        }
                    }
                    // Half of maxTroops, but at least 1: a maxTroops of 7 gives 3, and a maxTroops of
                    // 1 gives 0, which is raised to 1.
                    this.troopAmount = (short)Math.max(1, this.maxTroops >> 1);
                    this.resetCursor();
                    break;
                }
            }
        } else {
            switch (this.pressedKey) {
                case -7: 
                case -5: 
                case KEY_NUM5: {
                    if (this.selectedRegion < 0 || this.regionValues[(this.selectedRegion << 2) + 3] != this.playerTeam) {
                        int k = 0;
                        while (k < 26) {
                            if (this.regionValues[(k << 2) + 2] == this.playerTeam) {
                                this.centerOnCity(k);
                                break;
                            }
                            ++k;
                        }
                        break;
                    }
                    this.sourceRegion = this.selectedRegion;
                    this.findReachable(this.selectedRegion, 1);
                    this.pushState(36);
                    this.sourceActed = this.generalActed[this.regionValues[(this.selectedRegion << 2) + 2]];
                    // Menu rows start at firstMenuRow. It is 2 once generalActed is set for this entry's
                    // slot 2, 1 when slot 0 is zero or ownedCityCount is 26, and 0 otherwise.
                    this.selectedRow = this.firstMenuRow = this.sourceActed ? 2 : (this.regionValues[this.selectedRegion << 2] != 0 && this.ownedCityCount != 26 ? 0 : 1);
                    break;
                }
                case -6: {
                    this.pushState(50);
                    this.selectedRow = 0;
                    this.playMusic(0, 1);
                }
            }
        }
        if (this.heldKey == 0) {
            ++this.cursorFrame;
            if (this.cursorFrame >= this.animFrames.length) {
                this.cursorFrame = 0;
            }
        } else {
            this.cursorIdleTicks = 0;
            this.cursorFrame = 0;
            if (this.hintsShown) {
                this.hintsShown = false;
            }
        }
    }

    private void resetCursor() {
        this.cameraTargetX = this.savedCameraX;
        this.cameraTargetY = this.savedCameraY;
        this.mapCursorX = this.savedCursorX;
        this.mapCursorY = this.savedCursorY;
        this.pushState(38);
        this.hintStep = 0;
    }

    private void scrollCamera() {
        // The camera eases toward its target by 16 pixels per tick and snaps when it would
        // overshoot: going from 0 to 40 it steps 16, 32, 40.
        if (this.cameraX < this.cameraTargetX) {
            this.cameraX += 16;
            if (this.cameraX > this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        } else if (this.cameraX > this.cameraTargetX) {
            this.cameraX -= 16;
            if (this.cameraX < this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        }
        if (this.cameraY < this.cameraTargetY) {
            this.cameraY += 16;
            if (this.cameraY > this.cameraTargetY) {
                this.cameraY = this.cameraTargetY;
            }
        } else if (this.cameraY > this.cameraTargetY) {
            this.cameraY -= 16;
            if (this.cameraY < this.cameraTargetY) {
                this.cameraY = this.cameraTargetY;
            }
        }
    }

    private void animateCamera() {
        if (this.aiTurn) {
            switch (this.pressedKey) {
                case -7: {
                    this.fastForward = !this.fastForward;
                }
            }
        }
        // still is set when X needs no move; the state pops only when Y needs none either.
        boolean still = false;
        if (this.cameraX < this.cameraTargetX) {
            this.cameraX += 16;
            if (this.cameraX > this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        } else if (this.cameraX > this.cameraTargetX) {
            this.cameraX -= 16;
            if (this.cameraX < this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        } else {
            still = true;
        }
        if (this.cameraY < this.cameraTargetY) {
            this.cameraY += 16;
            if (this.cameraY > this.cameraTargetY) {
                this.cameraY = this.cameraTargetY;
            }
        } else if (this.cameraY > this.cameraTargetY) {
            this.cameraY -= 16;
            if (this.cameraY < this.cameraTargetY) {
                this.cameraY = this.cameraTargetY;
            }
        } else if (still) {
            // the camera has reached its target on both axes
            this.popState();
            if (this.state == 56) {
                this.playMusic(8, 1);
            }
        }
    }

    private boolean isReachable(int index) {
        int k = 0;
        // Only the first reachableCount slots are valid, so with a count of 0 every index,
        // including -1, is outside the path.
        while (k < this.reachableCount) {
            if (index == this.reachableRegions[k]) {
                return true;
            }
            ++k;
        }
        return false;
    }

    private void enterWorldMap() {
        this.state = 31;
        this.bufferDirty = true;
        // The cursor goes to the middle of the entry's 16-pixel tile, and the camera is clamped so
        // the 240 by 303 view stays on the map.
        this.mapCursorX = (short)(this.regions[this.playerTeam][5] + 8);
        this.mapCursorY = (short)(this.regions[this.playerTeam][6] + 8);
        this.cameraX = this.mapCursorX - 120;
        this.cameraY = this.mapCursorY - 151;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX + 240 > this.mapPixelWidth) {
            this.cameraX = this.mapPixelWidth - 240;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY + 303 > this.mapPixelHeight) {
            this.cameraY = this.mapPixelHeight - 303;
        }
        // With target equal to position, the camera starts at rest with no scroll.
        this.cameraTargetX = this.cameraX;
        this.cameraTargetY = this.cameraY;
        this.hintsShown = false;
        this.hintStep = 0;
        this.animating = false;
        // Integer division changes the track every seven owned cities: ownedCityCount 0 to 6 plays 17, and 7
        // to 13 plays 18.
        this.playMusic(17 + this.ownedCityCount / 7, -1);
    }

    private void paintScene(boolean noHints, boolean pickingTarget) {
        this.drawWorldMap();
        int k = 0;
        while (k < 26) {
            if (MahjongCanvas.inRect(this.regions[k][5], this.regions[k][6], this.cameraX, this.cameraY, 240, 303)) {
                // An entry whose slot 3 equals playerTeam, while generalActed for its slot 2 is
                // unset, bobs up by frameCounter & 3, which is 0 to 3 pixels.
                this.drawCityMarker(this.regions[k][5] - this.cameraX, this.regions[k][6] - this.cameraY - 11 - (this.regionValues[(k << 2) + 3] == this.playerTeam && !this.generalActed[this.regionValues[(k << 2) + 2]] ? (int)(this.frameCounter & 3L) : 0), this.regionValues[(k << 2) + 3]);
                if (!(noHints || this.hintStep <= 0)) {
                    this.drawHint(this.regions[k][5] - this.cameraX, this.regions[k][6] - this.cameraY, k, this.hintStep);
                }
            }
            ++k;
        }
        this.drawOverlayIcon(1, this.mapCursorX - this.cameraX, this.mapCursorY - this.cameraY, this.cursorFrame);
        boolean inPath = this.isReachable(this.selectedRegion);
        if (pickingTarget && this.selectedRegion >= 0 && (this.selectedRow == 0 || !inPath)) {
            if (inPath) {
                // The clip limits the sprite strip to one frame and must be reset to the full 240
                // by 320 screen afterwards, or later drawing would be cut off.
                this.graphics.setClip(this.mapCursorX - this.cameraX - 9, this.mapCursorY - this.cameraY - 10, 18, 20);
                // frameCounter & 3 indexes animFrames, giving frames 0, 1, 2, 1 of an 18-pixel
                // strip.
                this.graphics.drawImage(this.images[7][7], this.mapCursorX - this.cameraX - 9 - 18 * this.animFrames[(int)this.frameCounter & 3], this.mapCursorY - this.cameraY - 10, 0);
            } else {
                this.graphics.setClip(this.mapCursorX - this.cameraX - 8, this.mapCursorY - this.cameraY - 8, 16, 16);
                this.graphics.drawImage(this.images[7][8], this.mapCursorX - this.cameraX - 8 - ((int)this.frameCounter & 1) * 16, this.mapCursorY - this.cameraY - 8, 0);
            }
            this.graphics.setClip(0, 0, 240, 320);
        } else {
            this.drawOverlayIcon(0, this.mapCursorX - this.cameraX, this.mapCursorY - this.cameraY, this.cursorFrame);
        }
        if (this.animating && !noHints) {
            // When no entry is under the cursor, popupIndex keeps the previous one on the panel while
            // it slides out.
            this.drawSidePanel(this.panelSlideX + 90 + 2, this.fontHeight + 8, 320 - this.fontHeight - 8 - 17 - 2, this.aiTurn ? this.sourceRegion : (this.selectedRegion >= 0 ? this.selectedRegion : this.popupIndex), true);
        }
    }

    private void drawHint(int x, int y, int index, int stage) {
        if (stage <= 5) {
            // Stages 1 to 5 grow the hint through frames 0 to 4. Stages 6 and 7 hold frame 4 and
            // add the detail box, and the numbers appear only at 7.
            this.drawOverlayIcon(2, x + 12, y - 16, stage - 1);
        } else if (stage <= 7) {
            this.drawOverlayIcon(2, x + 12, y - 14, 4);
            this.drawHeadIcon(this.regionValues[(index << 2) + 2], x + 16, y - 14);
            this.drawOverlayIcon(3, x + 5, y + 5, stage - 6);
            if (stage == 7) {
                this.drawNumber(this.regions[index][1], x + 5 + 12, y + 5 + 9, 0);
                this.drawNumberAligned(this.regionValues[index << 2], x + 5 + 13, y + 5 + 2, 0, 1);
            }
        }
    }

    /**
     * overlaySizes and overlayOffsets hold a width and height pair and an x and y anchor pair per
     * kind, read at 2k and 2k+1. Example: kind 1 is a 22 by 22 frame anchored 11, 11 from the
     * point, and step 2 shifts the strip left by 44.
     */
    private void drawOverlayIcon(int kind, int x, int y, int step) {
        this.graphics.setClip(x - this.overlayOffsets[kind << 1], y - this.overlayOffsets[(kind << 1) + 1], this.overlaySizes[kind << 1], this.overlaySizes[(kind << 1) + 1]);
        this.graphics.drawImage(this.images[7][this.overlayIcons[kind]], x - this.overlayOffsets[kind << 1] - step * this.overlaySizes[kind << 1], y - this.overlayOffsets[(kind << 1) + 1], 0);
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void drawCityMarker(int x, int y, int owner) {
        // Marker frames are 14 by 11 and sit side by side; owner picks one.
        this.graphics.setClip(x, y, 14, 11);
        this.graphics.drawImage(this.images[7][1], x - owner * 14, y, 0);
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void updateCityMenu() {
        switch (this.pressedKey) {
            case -7: {
                this.popState();
                break;
            }
            case -6: 
            case -5: 
            case KEY_NUM5: {
                switch (this.selectedRow) {
                    case 0: {
                        // Rows 0 and 1 save the camera, cursor and source so that resetCursor can
                        // return here after a target is chosen. They differ only in the search
                        // mode passed to findReachable.
                        this.savedCameraX = this.cameraX;
                        this.savedCameraY = this.cameraY;
                        this.savedCursorX = this.mapCursorX;
                        this.savedCursorY = this.mapCursorY;
                        this.sourceRegion = this.selectedRegion;
                        this.findReachable(this.selectedRegion, 0);
                        this.pushState(37);
                        break;
                    }
                    case 1: {
                        this.savedCameraX = this.cameraX;
                        this.savedCameraY = this.cameraY;
                        this.savedCursorX = this.mapCursorX;
                        this.savedCursorY = this.mapCursorY;
                        this.sourceRegion = this.selectedRegion;
                        this.findReachable(this.selectedRegion, 1);
                        this.pushState(37);
                        this.swapGenerals = 0;
                        break;
                    }
                    case 2: {
                        this.pushState(42);
                        break;
                    }
                    case 3: {
                        this.pushState(49);
                        this.aiCityIndex = 0;
                        // Every entry whose slot 3 differs from playerTeam recovers. Slot 0 gains
                        // a quarter of regions column 1, capped at that value, and slot 1 gains
                        // 5. Example: with column 1 at 40 and slot 0 at 35, slot 0 becomes 45 and
                        // is capped to 40.
                        int k = 0;
                        while (k < 26) {
                            if (this.regionValues[(k << 2) + 3] != this.playerTeam) {
                                this.generalActed[k] = false;
                                this.regionValues[k << 2] = (short)(this.regionValues[k << 2] + (this.regions[k][1] >> 2));
                                if (this.regionValues[k << 2] > this.regions[k][1]) {
                                    this.regionValues[k << 2] = this.regions[k][1];
                                }
                                this.regionValues[(k << 2) + 1] = (short)(this.regionValues[(k << 2) + 1] + 5);
                            }
                            ++k;
                        }
                    }
                }
                break;
            }
            // Moving down wraps from 3 back to firstMenuRow. Row 1 is unavailable when there are no
            // candidates or slot 0 of the entry is 1 or less, which matches the grey row in
            // drawChoiceMenu. Example: with firstMenuRow 0, row 0 moves to 1, which is unavailable, so
            // it lands on 2.
            case -2: {
                if (++this.selectedRow > 3) {
                    this.selectedRow = this.firstMenuRow;
                }
                // option 1 is skipped while it is unavailable
                if (this.reachableCount != 0 && this.regionValues[this.selectedRegion << 2] > 1 || this.selectedRow != 1 || ++this.selectedRow <= 3) break;
                this.selectedRow = this.firstMenuRow;
                break;
            }
            // Moving up mirrors this: going below firstMenuRow wraps to 3, and an unavailable row 1
            // steps once more, wrapping to 3 if that falls below firstMenuRow.
            case -1: {
                if (--this.selectedRow < this.firstMenuRow) {
                    this.selectedRow = 3;
                }
                if (this.reachableCount != 0 && this.regionValues[this.selectedRegion << 2] > 1 || this.selectedRow != 1 || --this.selectedRow >= this.firstMenuRow) break;
                this.selectedRow = 3;
            }
        }
    }

    private void drawChoiceMenu() {
        this.paintScene(true, false);
        int x = this.mapCursorX - this.cameraX;
        int y = this.mapCursorY - this.cameraY;
        // The menu opens left of the cursor in the right half and above it in the lower half, then
        // is clamped inside the 303-pixel view. It has 4 - firstMenuRow rows.
        if (x > 120) {
            x -= this.labelWidth;
        }
        if (y > 151) {
            y -= this.lineHeight * (4 - this.firstMenuRow);
        }
        if (y < 0) {
            y = 0;
        } else if (y + this.lineHeight * (4 - this.firstMenuRow) > 303) {
            y = 303 - this.lineHeight * (4 - this.firstMenuRow);
        }
        int row = this.firstMenuRow;
        int k = 0;
        while (row < 4) {
            this.drawFrame(x, y + this.lineHeight * k, this.labelWidth, this.lineHeight, 1);
            this.graphics.setColor(0x7E4936);
            if ((this.reachableCount == 0 || this.regionValues[this.selectedRegion << 2] <= 1) && row == 1) {
                this.graphics.setColor(0xCCCCCC);
            }
            this.drawAlignedString(this.messages[244 + row], x + (this.labelWidth >> 1), y + this.lineHeight * k + (this.lineHeight >> 1), 12);
            ++row;
            ++k;
        }
        // The first row drawn is firstMenuRow, so selectedRow - firstMenuRow gives the highlighted row.
        this.drawArrowPair(x, y + this.lineHeight * (this.selectedRow - this.firstMenuRow), this.labelWidth, this.lineHeight, true);
    }

    private void drawArrowPair(int x, int y, int width, int height, boolean pointInward) {
        // The shift applies to height - 10, which centers a 10-pixel arrow.
        int innerY = y + (height - 10 >> 1);
        this.drawArrow(x - 15, innerY, pointInward);
        this.drawArrow(x + width, innerY, !pointInward);
    }

    /**
     * One search runs per direction. closedDirs, pathDepth and the current reachablePaths row are reset
     * before each search, so directions share no marks.
     */
    private void findReachable(int index, int searchMode) {
        this.reachableCount = 0;
        this.searchTeam = this.regionValues[(index << 2) + 3];
        // Pixel positions become 16-pixel tiles: 40 becomes 2.
        int tileX = this.regions[index][5] >> 4;
        int tileY = this.regions[index][6] >> 4;
        int dir = 0;
        while (dir < 4) {
            this.clearVisited();
            this.reachablePaths[this.reachableCount][1] = (byte)dir;
            this.reachablePaths[this.reachableCount][2] = 0;
            // The directions pairs are added to row then column: row +1, column +1, row -1,
            // column -1.
            this.searchPath(tileY + this.directions[dir << 1], tileX + this.directions[(dir << 1) + 1], dir, searchMode);
            ++dir;
        }
    }

    private void clearVisited() {
        int length = this.closedDirs.length;
        int k = 0;
        while (k < length) {
            this.closedDirs[k] = false;
            ++k;
        }
        this.pathDepth = -1;
        this.searchDone = false;
        this.reachablePaths[this.reachableCount][0] = 0;
    }

	// Depth-first search over the map, recording the route to every unit that is reached
	private void searchPath(int row, int col, int dir, int mode) {
		if(row >= 0 && row < mapRows && col >= 0 && col < mapColumns && !searchDone && checkTile(row, col, mode)) {
			// Each depth level owns four flags in closedDirs and a (row, col) pair in pathCells.
			// Both arrays hold 250 levels, which bounds the path length.
			pathDepth++;
			for(int k = 0; k < 4; k++) {
				closedDirs[(pathDepth << 2) + k] = false;
			}
			// Moves in the same direction as the open segment lengthen it, so three steps with
			// direction 1 become one pair (1, 3). The open segment sits at (count << 1) + 1, one
			// past the segments that count covers.
			if(dir == reachablePaths[reachableCount][(reachablePaths[reachableCount][0] << 1) + 1]) {
				reachablePaths[reachableCount][(reachablePaths[reachableCount][0] << 1) + 2]++;
			} else {
				reachablePaths[reachableCount][0]++;
				reachablePaths[reachableCount][(reachablePaths[reachableCount][0] << 1) + 1] = (byte) dir;
				reachablePaths[reachableCount][(reachablePaths[reachableCount][0] << 1) + 2] = 1;
			}
			pathCells[pathDepth << 1] = (short) row;
			pathCells[(pathDepth << 1) + 1] = (short) col;
			// (dir + 2) & 3 is the opposite direction, e.g. 1 and 3, so the search never steps
			// straight back. tileWalls lists the directions a tile blocks by itself.
			closedDirs[(pathDepth << 2) + (dir + 2 & 3)] = true;
			if(tileWalls[mapTiles[row][col] & 0xff] != null) {
				for(int k = 0; k < tileWalls[mapTiles[row][col] & 0xff].length; k++) {
					closedDirs[(pathDepth << 2) + tileWalls[mapTiles[row][col] & 0xff][k]] = true;
				}
			}
			if(pathDepth > 0) {
				closedDirs[(pathDepth - 1 << 2) + dir] = true;
			}
			for(int k = 0; k < 4 && !searchDone; k++) {
				if(!closedDirs[(pathDepth << 2) + k]) {
					searchPath(row + directions[k << 1], col + directions[(k << 1) + 1], k, mode);
				}
			}
			// Once the search is done, the path and depth are left as they stand rather than
			// unwound.
			if(searchDone) {
				return;
			}
			// Backtracking undoes the step: the open segment shrinks by one and is dropped once it
			// is empty.
			pathDepth--;
			if(--reachablePaths[reachableCount][(reachablePaths[reachableCount][0] << 1) + 2] == 0) {
				reachablePaths[reachableCount][0]--;
			}
		}
		// A negative depth means the search has unwound past its first cell, so it is over.
		if(pathDepth < 0) {
			searchDone = true;
		}
	}

	// Returns whether the search may continue through the cell; records units met on the way
	private boolean checkTile(int row, int col, int mode) {
		// Tile ids are read unsigned to index the 165-entry passableTiles and tileWalls tables.
		if(passableTiles[mapTiles[row][col] & 0xff]) {
			return true;
		}
		int unit;
		// Only units not marked done and other than the moving unit are recorded. Mode 0 records
		// units of another team and stops there. Mode 1 records units of searchTeam and continues
		// through them. Any other mode records every such unit and stops.
		if((unit = unitAt(row, col)) >= 0 && !isReachable(unit) && unit != sourceRegion) {
			if(mode == 0) {
				if(regionValues[(unit << 2) + 3] != searchTeam) {
					reachableRegions[reachableCount++] = (byte) unit;
					// The current path is copied into the next slot so the search goes on from it.
					// Then the stored path's count is raised so that replay includes its open
					// segment. The unit's own cell is never part of the stored path, so the route
					// ends next to the unit.
					for(int k = 0; k <= (reachablePaths[reachableCount - 1][0] << 1) + 2; k++) {
						reachablePaths[reachableCount][k] = reachablePaths[reachableCount - 1][k];
					}
					reachablePaths[reachableCount - 1][0]++;
				}
			} else if(mode == 1) {
				if(regionValues[(unit << 2) + 3] == searchTeam) {
					reachableRegions[reachableCount++] = (byte) unit;
					for(int k = 0; k <= (reachablePaths[reachableCount - 1][0] << 1) + 2; k++) {
						reachablePaths[reachableCount][k] = reachablePaths[reachableCount - 1][k];
					}
					reachablePaths[reachableCount - 1][0]++;
					return true;
				}
			} else if(unit != sourceRegion) {
				reachableRegions[reachableCount++] = (byte) unit;
				for(int k = 0; k <= (reachablePaths[reachableCount - 1][0] << 1) + 2; k++) {
					reachablePaths[reachableCount][k] = reachablePaths[reachableCount - 1][k];
				}
				reachablePaths[reachableCount - 1][0]++;
			}
		}
		return false;
	}

	private int unitAt(int row, int col) {
		// Only tile 131 can hold a unit. Cells are 16 px, so row 3, col 5 matches a unit at (80,
		// 48). The first of the 26 units found there wins.
		if((mapTiles[row][col] & 0xff) == 131) {
			int x = col << 4;
			int y = row << 4;
			for(int k = 0; k < 26; k++) {
				if(regions[k][5] == x && regions[k][6] == y) {
					return k;
				}
			}
		}
		return -1;
	}

	private void updateAmountInput() {
		if(selectedRow == 1) {
			// The amount stays within 0 to maxTroops.
			switch(heldKey) {
				case -4:
					if(troopAmount < maxTroops) {
						troopAmount++;
					}
					break;
				case -3:
					if(troopAmount > 0) {
						troopAmount--;
					}
					break;
				default:
					break;
			}
			switch(pressedKey) {
				case -7:
					troopAmount = maxTroops;
					return;
				case -6:
				case -5:
				case KEY_NUM5:
					// A zero amount with swapGenerals 0 goes to state 63 instead of 61.
					if(troopAmount == 0 && swapGenerals == 0) {
						pushState(63);
						return;
					}
					pushState(61);
					break;
				default:
					break;
			}
			return;
		}
		// At cursor 0, side and soft keys toggle swapGenerals, and confirm moves on to the
		// amount.
		switch(pressedKey) {
			case -7:
			case -4:
			case -3:
				if(selectedRow == 0) {
					swapGenerals = (byte) (swapGenerals == 0 ? 1 : 0);
					return;
				}
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				selectedRow++;
				break;
			default:
				break;
		}
	}

	private void returnEquippedItems() {
		for(int i = 0; i < carriedItems[0]; i++) {
			itemStock[carriedItems[i + 1]]++;
		}
		carriedItems[0] = 0;
	}

	private void updateAttackSetup() {
		phase: switch(attackPhase) {
			case 0:
				// Here the amount stays within 1 to maxTroops.
				switch(heldKey) {
					case -4:
						if(troopAmount < maxTroops) {
							troopAmount++;
						}
						break;
					case -3:
						if(troopAmount > 1) {
							troopAmount--;
						}
						break;
					default:
						break;
				}
				switch(pressedKey) {
					case -7:
						troopAmount = maxTroops;
						break phase;
					case -6:
					case -5:
					case KEY_NUM5:
						// The amount is taken from the active unit's value right away, before
						// items are chosen.
						regionValues[sourceRegion << 2] -= troopAmount;
						attackPhase = 1;
						cardSlideX = 120;
						break;
					default:
						break;
				}
				return;
			case 1:
				// The card slides 15 px per update from 120: 105, 90, and so on to 30, then it
				// clamps to 25, which takes seven updates. The item list is built on the update
				// after that.
				if(cardSlideX > 25) {
					cardSlideX -= 15;
					if(cardSlideX < 25) {
						cardSlideX = 25;
						return;
					}
					break;
				}
				stockItemCount = 0;
				for(byte item = 0; item < 10; item++) {
					if(itemStock[item] > 0) {
						stockItems[stockItemCount++] = item;
					}
				}
				carriedItems[0] = 0;
				// generalData[...][0] is the number of items the unit can carry. With nothing in
				// stock or no capacity, the item step is skipped.
				if(stockItemCount > 0 && generalData[regionValues[(sourceRegion << 2) + 2]][0] > 0) {
					attackPhase = 2;
					focusArea = 2;
					selectedRow = 0;
					scrollOffset = 0;
					return;
				}
				pushState(61);
				return;
			case 2:
				if(countFlash && stateTicks > 3) {
					countFlash = false;
				}
				if(stateTicks < 10) {
					stateTicks++;
				}
				switch(pressedKey) {
					case -6:
					case -5:
					case KEY_NUM5:
						switch(focusArea) {
							case 0:
								{
									byte returned = carriedItems[selectedRow + 1];
									itemStock[returned]++;
									for(int i = selectedRow + 1; i < carriedItems[0]; i++) {
										carriedItems[i] = carriedItems[i + 1];
									}
									carriedItems[0]--;
									if(carriedItems[0] == 0) {
										focusArea = 2;
									}
									// A stock of 1 means the item had left the available list, so
									// the list is rebuilt in item order.
									if(itemStock[returned] == 1) {
										stockItemCount = 0;
										for(byte item = 0; item < 10; item++) {
											if(itemStock[item] > 0) {
												stockItems[stockItemCount++] = item;
											}
										}
									}
									countFlash = true;
									stateTicks = 0;
									break;
								}
							case 1:
								pushState(61);
								return;
							case 2:
								// Adding does nothing at capacity. An item whose stock runs out
								// leaves the list, and once the list is empty focus moves to the
								// confirm button.
								if(carriedItems[0] < generalData[regionValues[(sourceRegion << 2) + 2]][0]) {
									carriedItems[++carriedItems[0]] = stockItems[selectedRow];
									if(--itemStock[stockItems[selectedRow]] == 0) {
										stockItemCount--;
										if(stockItemCount == 0) {
											focusArea = 1;
										} else {
											for(int i = selectedRow; i < stockItemCount; i++) {
												stockItems[i] = stockItems[i + 1];
											}
										}
									}
									countFlash = true;
									stateTicks = 0;
									break;
								}
								return;
							default:
								return;
						}
						break phase;
					case -4:
						switch(focusArea) {
							case 0:
								if(selectedRow < carriedItems[0] - 1) {
									selectedRow++;
									// Three entries are visible, scrollOffset to scrollOffset + 2; e.g.
									// moving to cursor 3 sets scrollOffset to 1.
									if(scrollOffset + 2 < selectedRow) {
										scrollOffset = selectedRow - 2;
									}
								}
								break;
							case 2:
								if(selectedRow < stockItemCount - 1) {
									selectedRow++;
									if(scrollOffset + 2 < selectedRow) {
										scrollOffset = selectedRow - 2;
										return;
									}
								}
								break;
							default:
								break;
						}
						break phase;
					case -3:
						switch(focusArea) {
							case 0:
							case 2:
								if(selectedRow > 0) {
									selectedRow--;
									if(scrollOffset > selectedRow) {
										scrollOffset = selectedRow;
									}
								}
								break;
							default:
								break;
						}
						break phase;
					case -2:
						// Focus cycles 0, 1, 2, skipping the available list or the equipped list
						// when it is empty. Any change resets cursor and scrollOffset.
						if(++focusArea > 2 || stockItemCount == 0 && focusArea == 2) {
							focusArea = 0;
							if(carriedItems[0] == 0) {
								focusArea = 1;
							}
						}
						selectedRow = 0;
						scrollOffset = 0;
						break phase;
					case -1:
						if(--focusArea < 0 || carriedItems[0] == 0 && focusArea == 0) {
							focusArea = 2;
						}
						selectedRow = 0;
						scrollOffset = 0;
						break phase;
					default:
						break;
				}
				return;
			case 3:
				if(stateTicks < 10) {
					stateTicks++;
					return;
				}
				pushState(41);
				// +8 puts the marker at the center of the unit's 16 px cell.
				markerTargetX = markerX = regions[sourceRegion][5] + 8;
				markerTargetY = markerY = regions[sourceRegion][6] + 8;
				replayStep = 0;
				// replayPath keeps its previous value if the target is not among the found units.
				for(int i = 0; i < reachableCount; i++) {
					if(selectedRegion == reachableRegions[i]) {
						replayPath = i;
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawAttackSetup() {
		drawWorldMap();
		switch(attackPhase) {
			case 0:
				drawUnitCard(sourceRegion, 120, cardY);
				drawGauge(120, 273, maxTroops, troopAmount);
				drawHud(0, 11);
				return;
			case 1:
				drawUnitCard(sourceRegion, cardSlideX, cardY);
				drawHud(-1, -1);
				return;
			case 2:
				{
					drawUnitCard(sourceRegion, 25, cardY);
					drawItemRow(false, 120, 303 - (cardY - 10 >> 1), focusArea == 2 ? scrollOffset : 0, stockItemCount, focusArea == 2 ? selectedRow - scrollOffset : -1);
					drawItemRow(true, 120, cardY - 10 >> 1, focusArea == 0 ? scrollOffset : 0, carriedItems[0], focusArea == 0 ? selectedRow - scrollOffset : -1);
					int rowY = cardY - 8;
					drawItemInfo(50, rowY, 140, 303 - (cardY << 1) + 10, focusArea == 0 ? carriedItems[selectedRow + 1] : stockItems[selectedRow]);
					graphics.setColor(16777215);
					graphics.fillRect(210 - (glyphSizes[0] << 1), rowY, (glyphSizes[0] << 2) + glyphSizes[8], glyphSizes[1]);
					if(countFlash && stateTicks < 4) {
						drawStripFrame(210 - (glyphSizes[4] >> 1), rowY, stateTicks, 4);
					}
					drawNumberAligned(carriedItems[0], 210, rowY, countFlash ? 2 : 0, 1 | (countFlash ? 8 : 0));
					drawNumber(-1, 210, rowY, 0);
					drawNumber(generalData[regionValues[(sourceRegion << 2) + 2]][0], 210 + glyphSizes[8], rowY, 0);
					if(focusArea == 1) {
						graphics.setColor(9494264);
						graphics.drawRect(194, 136, 35, 35);
					}
					drawImageAnchored(images[8][1], 195, 151, 8);
					if(focusArea == 1) {
						drawImageAnchored(images[8][2], 195, 151, 8);
					}
					switch(focusArea) {
						case 0:
							drawHud(6, -1);
							return;
						case 1:
							drawHud(0, -1);
							break;
						case 2:
							drawHud(5, -1);
							return;
						default:
							break;
					}
					return;
				}
			case 3:
				// The band height pulses 16, 32, 48, 32 px over four ticks while the cards move
				// apart by 1 << stateTicks px, e.g. 16 px at tick 4.
				drawGradientBand(151, animFrames[stateTicks & 3] + 1 << 4, 2400534, 5952332, 4);
				drawUnitCard(sourceRegion, 25 + (1 << stateTicks), cardY);
				drawUnitCard(selectedRegion, 215 - (1 << stateTicks), cardY);
				drawHud(-1, -1);
				break;
			default:
				break;
		}
	}

	// Horizontal band fading from the outer color at its edges to the inner color in its middle
	private void drawGradientBand(int centerY, int height, int outerColor, int innerColor, int steps) {
		int outerR = outerColor >> 16 & 0xff;
		int outerG = outerColor >> 8 & 0xff;
		int outerB = outerColor & 0xff;
		int innerR = innerColor >> 16 & 0xff;
		int innerG = innerColor >> 8 & 0xff;
		int innerB = innerColor & 0xff;
		int stepR = innerR - outerR >> steps - 1;
		int stepG = innerG - outerG >> steps - 1;
		int stepB = innerB - outerB >> steps - 1;
		int stripe = Math.max(1, height >> steps);
		graphics.setColor(innerColor);
		graphics.fillRect(0, centerY - (height >> 1), 240, height);
		// Stripe k lies k stripes from the center and takes the outer color plus k steps. So the
		// center rows get outerColor and the colors move toward innerColor outward, and the
		// outermost stripe on each side keeps innerColor from the fill. With steps 4 and height
		// 64: stripes are 4 px, seven per side cover 28 px, and each step is an eighth of the
		// color difference.
		for(int k = 0; k < (1 << steps >> 1) - 1; k++) {
			graphics.setColor(outerR + stepR * k, outerG + stepG * k, outerB + stepB * k);
			graphics.fillRect(0, centerY - stripe * (k + 1), 240, stripe);
			graphics.fillRect(0, centerY + stripe * k, 240, stripe);
		}
	}

	// Draws up to three item icons, with scroll arrows when the list is longer
	private void drawItemRow(boolean equipped, int centerX, int y, int offset, int count, int selected) {
		y -= 17;
		int x = centerX - (count > 2 ? 55 : count > 1 ? 36 : 17);
		if(selected >= 0 && offset > 0) {
			drawImageAnchored(images[8][3], x - 2, y + 17, 9);
		}
		if(equipped) {
			for(int k = 0; k < Math.min(count, 3); k++) {
				// The list offset applies only to the focused row; an unfocused row shows its
				// first three entries.
				drawItemIcon(carriedItems[k + 1 + (selected >= 0 ? scrollOffset : 0)], x, y);
				if(selected == k) {
					graphics.setColor(9494264);
					graphics.drawRect(x - 1, y - 1, 35, 35);
					graphics.drawRect(x - 2, y - 2, 37, 37);
				}
				x += 36;
			}
		} else {
			for(int k = 0; k < Math.min(count, 3); k++) {
				byte item = stockItems[k + (selected >= 0 ? scrollOffset : 0)];
				drawItemIcon(item, x, y);
				if(itemStock[item] > 1) {
					drawImageAnchored(images[8][4], x + 34 - 1, y + 34 - 1, 3);
					drawNumberAligned(itemStock[item], x + 34 - 1, y + 34 - 1, 0, 3);
				}
				if(selected == k) {
					graphics.setColor(9494264);
					graphics.drawRect(x - 1, y - 1, 35, 35);
					graphics.drawRect(x - 2, y - 2, 37, 37);
				}
				x += 36;
			}
		}
		if(selected >= 0 && offset + 3 < count) {
			drawTransformed(images[8][3], x, y + (34 - images[8][3].getHeight() >> 1), 1);
		}
	}

	private void drawItemInfo(int x, int y, int width, int height, int item) {
		drawImageAnchored(images[14][10], x + (width >> 1), y, 4);
		drawImageAnchored(images[14][item], x + (width >> 1), y + 15, 4);
		drawAlignedFrame(x - 15, y + height, width + 30, (tightLineHeight << 1) + 6, 1, 2);
		graphics.setColor(8276278);
		drawWrappedText(messages[231 + item], 0, x - 8, y + height - (tightLineHeight << 1) - 2, width + 16, (tightLineHeight << 1) + 4);
	}

	private void drawUnitCard(int unit, int x, int y) {
		drawPortrait(regionValues[(unit << 2) + 2], x, y, 4);
		y += 65;
		drawAlignedFrame(x, y, charWidth * 3, fontHeight + 4, 1, 4);
		graphics.setColor(8158332);
		drawAlignedString(messages[169 + unit], x, y + 2, 4);
		int valueY = y + (fontHeight + 5);
		drawStatIcon(x - 22, valueY, 5);
		drawFrame(x - 5, valueY, 26, 15, 6);
		// Any card other than the active unit's shows the target unit's value, whichever unit is
		// passed.
		drawNumberAligned(unit == sourceRegion ? troopAmount : regionValues[selectedRegion << 2], x - 2, valueY + 7, 1, 8);
	}

	// Moves the marker along the recorded path to the target, scrolling the camera with it
	private void updateMoveReplay() {
		scrollCamera();
		// Only during the AI's turn can -7 toggle skipping, which snaps each move to the end of
		// its segment.
		if(aiTurn) {
			switch(pressedKey) {
				case -7:
					fastForward = !fastForward;
					break;
				default:
					break;
			}
		}
		// The marker moves 4 px per update, x before y. The camera follows to keep it 102 px from
		// the 240 by 303 screen edges without passing the map bounds.
		if(markerX < markerTargetX) {
			markerX += 4;
			if(fastForward) {
				markerX = markerTargetX;
			}
			if(cameraTargetX < markerX + 102 - 240 && markerX + 102 < mapPixelWidth) {
				cameraTargetX = markerX + 102 - 240;
				return;
			}
		} else if(markerX > markerTargetX) {
			markerX -= 4;
			if(fastForward) {
				markerX = markerTargetX;
			}
			if(cameraTargetX > markerX - 102 && markerX - 102 >= 0) {
				cameraTargetX = markerX - 102;
				return;
			}
		} else if(markerY < markerTargetY) {
			markerY += 4;
			if(fastForward) {
				markerY = markerTargetY;
			}
			if(cameraTargetY < markerY + 102 - 303 && markerY + 102 < mapPixelHeight) {
				cameraTargetY = markerY + 102 - 303;
				return;
			}
		} else if(markerY > markerTargetY) {
			markerY -= 4;
			if(fastForward) {
				markerY = markerTargetY;
			}
			if(cameraTargetY > markerY - 102 && markerY - 102 >= 0) {
				cameraTargetY = markerY - 102;
				return;
			}
		} else {
			if(replayStep < reachablePaths[replayPath][0]) {
				// Segment lengths are in cells; e.g. the pair (1, 3) moves the target 48 px along
				// x.
				int distance = reachablePaths[replayPath][(replayStep << 1) + 2] << 4;
				switch(reachablePaths[replayPath][(replayStep << 1) + 1]) {
					case 0:
						markerTargetY += distance;
						break;
					case 1:
						markerTargetX += distance;
						break;
					case 2:
						markerTargetY -= distance;
						break;
					case 3:
						markerTargetX -= distance;
						break;
					default:
						break;
				}
				replayStep++;
				return;
			}
			if(aiTurn) {
				popState();
				pushState(47);
				if(regionValues[(selectedRegion << 2) + 3] == playerTeam) {
					pushState(53);
					playMusic(1, 1);
				} else {
					playMusic(2, 1);
				}
				stateTicks = 0;
				return;
			}
			popStateUntil(31);
			// Against another team, an amount greater than the target's value goes to state 46;
			// otherwise the battle starts at once.
			if(regionValues[(selectedRegion << 2) + 3] != playerTeam) {
				playMusic(2, 1);
				if(troopAmount > regionValues[selectedRegion << 2]) {
					pushState(46);
				} else {
					startBattle(false);
				}
			}
			mapCursorX = (short) (regions[selectedRegion][5] + 8);
			mapCursorY = (short) (regions[selectedRegion][6] + 8);
		}
	}

	private void startBattle(boolean targetLeads) {
		byte first;
		byte second;
		if(targetLeads) {
			first = this.selectedRegion;
			second = this.sourceRegion;
		} else {
			first = this.sourceRegion;
			second = this.selectedRegion;
		}
		// Slot 0 is the leading unit and slot 2 the other one. seatTeams[0] is playerTeam even
		// when the target leads.
		dealerSeat = 3;
		seatGenerals[0] = regionValues[(first << 2) + 2];
		seatTroops[0] = targetLeads ? regionValues[first << 2] : troopAmount;
		seatTeams[0] = playerTeam;
		seatTroops[2] = targetLeads ? troopAmount : regionValues[second << 2];
		seatGenerals[2] = regionValues[(second << 2) + 2];
		seatTeams[2] = regionValues[(second << 2) + 3];
		findReachable(this.selectedRegion, 2);
		// units met along the path support with half their value, capped at 88
		seatGenerals[1] = regionValues[(reachableRegions[0] << 2) + 2];
		// E.g. a value of 50 sends 25, 300 sends 88 and 1 sends 1. The sent amount is taken from
		// the supporter. reachableRegions[0] must be set.
		seatTroops[1] = (short) Math.min(88, Math.max(1, regionValues[reachableRegions[0] << 2] >> 1));
		regionValues[reachableRegions[0] << 2] -= seatTroops[1];
		seatTeams[1] = regionValues[(reachableRegions[0] << 2) + 3];
		// Slot 3 only takes a second found unit when there is one; otherwise it gets fixed values.
		if(reachableCount >= 2) {
			seatGenerals[3] = regionValues[(reachableRegions[1] << 2) + 2];
			seatTroops[3] = (short) Math.min(88, Math.max(1, regionValues[reachableRegions[1] << 2] >> 1));
			regionValues[reachableRegions[1] << 2] -= seatTroops[3];
			seatTeams[3] = regionValues[(reachableRegions[1] << 2) + 3];
		} else {
			seatGenerals[3] = 26;
			seatTroops[3] = 340;
			seatTeams[3] = 26;
		}
		morale = 1;
		dealRound();
		state = 3;
	}

	private int evaluateAttack(int general, int power, int unit) {
		int bonus;
		// Half the value gap, floored and capped to ±30; e.g. power 100 against 30 gives 35,
		// capped to 30. The general's stats are compared with those of the general in selectedRegion,
		// not of the general in unit.
		if((bonus = power - regionValues[unit << 2] >> 1) > 0) {
			bonus = Math.min(bonus, 30);
		} else if(bonus < 0) {
			bonus = Math.max(bonus, -30);
		}
		return 50 + bonus + (generalData[general][1] - generalData[regionValues[(selectedRegion << 2) + 2]][1]) + (generalData[general][0] - generalData[regionValues[(selectedRegion << 2) + 2]][0]);
	}
	private void drawUnits()
	{
	drawWorldMap();
	for(int idx = 0;idx < 26;idx++)
			if(inRect(regions[idx][5],regions[idx][6],cameraX,cameraY,240,303))
				drawCityMarker(regions[idx][5]-cameraX,regions[idx][6]-cameraY-11-(regionValues[(idx<<2)+3] == playerTeam&&!generalActed[regionValues[(idx<<2)+2]]?(int)(frameCounter&3):0),regionValues[(idx<<2)+3]);
		drawMarcher(markerX-cameraX, markerY-cameraY);
	}

	private void drawMarcher(int x, int y)
	{
	if(replayStep > 0)
	{
	x -=  7;
	y -=  15;
	// reachablePaths rows hold two bytes per step, and the second byte of the current step gives the
	// direction. The sprite strip has three 14 px frames per direction.
	byte dir = reachablePaths[replayPath][(replayStep-1<<1)+1];
	// animFrames runs 0,1,2,1, so the animation swings back and forth over four ticks.
	byte frame = animFrames[(int)(frameCounter&3)];
	graphics.setClip(x, y, 14, 21);
	graphics.drawImage(images[7][6], x-(dir*3+frame)*14, y, 0);
	graphics.setClip(0, 0, 240, 320);
	}
	}

	/**
	 * regionValues holds four shorts per entry for 26 entries. Slot 1 is summed here for entries
	 * whose slot 3 equals playerTeam.
	 */
	private void sumGold()
	{
		goldTotal = 0;
		for(int idx = 0;idx < 26;idx++)
			if(regionValues[(idx<<2)+3] == playerTeam)
				goldTotal += regionValues[(idx<<2)+1];
	}
	
	/**
	 * Takes the amount from matching entries in index order, emptying each before moving on. If
	 * their total is short, all of them end at 0 and the rest is dropped, so callers check
	 * sumGold first.
	 */
	private void spendGold(int amount)
	{
	for(int idx = 0;idx < 26;idx++)
			if(regionValues[(idx<<2)+3] == playerTeam)
			{
			if(regionValues[(idx<<2)+1] >= amount)
			{
			regionValues[(idx<<2)+1] -= amount;
			break;
			}
			else
			{
			amount -= regionValues[(idx<<2)+1];
			regionValues[(idx<<2)+1] = 0;
			}
			}
	}
	
	private void updateShop()
	{
		switch(pressedKey)
		{
			case KEY_NUM5:
			case -5:
			case -6:
			// The gold must cover the cost before anything is deducted. It is summed again
			// afterwards so goldTotal shows the remaining total.
			sumGold();
			if(goldTotal >= itemCosts[regions[selectedRegion][0]])
			{
				pushState(43);
				itemStock[regions[selectedRegion][0]]++;
				spendGold(itemCosts[regions[selectedRegion][0]]);
				sumGold();
			if(autoSave)saveRecord();
			}
			else
				pushState(44);
			break;
			case -7:
			popState();
			break;
		}
	}
	
	private void drawShop()
	{
	drawWorldMap();
	drawSidePanel(239,fontHeight+8,320-fontHeight-8-17-2,selectedRegion,true);
	// These states match the ones pushed by updateShop: 43 after a purchase and 44 when gold is
	// short.
	switch(state)
	{
	case 42:
	drawItemInfo(33,25,112,228,regions[selectedRegion][0]);
	drawPortrait(27,2,303,2);
	drawHud(8,1);
	break;
	case 43:
	drawBanner(messages[248]+messages[221+regions[selectedRegion][0]]+messages[249]);
	drawHud(0,-1);
	break;
	case 44:
	drawBanner(messages[250]);
	drawHud(0,-1);
	break;
	}
	}

	private void updateGarrisonSetup()
	{
// In step 1 heldKey moves troopAmount within 0..maxTroops. Back sets troopAmount to maxTroops, and confirm
// pushes state 55.
if(selectedRow == 1)
{
switch(heldKey)
{
case KEY_NUM5:
case -5:
case -6:
pushState(55);
break;
case -3://向左
if(troopAmount > 0)troopAmount--;
return;
case -4://向右
if(troopAmount < maxTroops)troopAmount++;
return;
case -7://返回
troopAmount = maxTroops;
break;
}
return;
}
	switch(pressedKey)
	{
case -7://返回
case -3://向左
// In step 0 left, right and back all toggle swapGenerals between 0 and 1. Confirm advances to
// step 1.
if(selectedRow == 0)swapGenerals = (byte)(swapGenerals == 0?1:0);
return;
case -4://向右
if(selectedRow == 0)swapGenerals = (byte)(swapGenerals == 0?1:0);
return;
case KEY_NUM5:
case -5:
case -6:
selectedRow++;
break;
	}
	}
	
	private void drawAllocationPanel(boolean isTransfer)
	{
	drawWorldMap();
	drawAlignedFrame(120,3,230,fontHeight+6,1,0x4);
	graphics.setColor((0x7E<<16)|(0x49<<8)|0x36);
	drawAlignedString(messages[274],120,7,0x4);
	// swapGenerals decides which side shows sourceRegion and which shows selectedRegion. The two lines pick
	// opposite sides.
	short left = regionValues[((swapGenerals == 0?sourceRegion:selectedRegion)<<2)+2];
	short right = regionValues[((swapGenerals == 1?sourceRegion:selectedRegion)<<2)+2];
	drawPortrait(left,40,170,2);
	drawAlignedFrame(100,164,17,46,1,0x3);
	drawIcons(left,92,141,1,12);
	drawStatIcon(84,101,4);
	drawPortrait(right,200,170,3);
	drawAlignedFrame(140,164,17,46,1,0x2);
	drawIcons(right,148,141,1,12);
	drawStatIcon(141,101,4);
	drawAlignedFrame(58,170,charWidth<<2,fontHeight+4,2,0x4);
	drawAlignedFrame(182,170,charWidth<<2,fontHeight+4,2,0x4);
	graphics.setColor((0xFF<<16)|(0xFF<<8)|0xFF);
	drawAlignedString(messages[169+sourceRegion],58,172,0x4);
	drawAlignedString(messages[169+selectedRegion],182,172,0x4);
	if(selectedRow == 0)
	{
drawArrow(101,139,false);
drawArrow(124,139,true);
}
drawImageAnchored(images[1][9],120,160,0x6);
int rowY = 170+fontHeight+6;
if(selectedRow == 1)
{
drawArrow(80,rowY+3,false);
drawArrow(145,rowY+3,true);
}
drawStatIcon(35,rowY,5);
drawFrame(51,rowY,27,15,6);
// The left figure is either regionValues[sourceRegion<<2] minus troopAmount, or maxTroops minus troopAmount.
drawNumberAligned(isTransfer?regionValues[sourceRegion<<2]-troopAmount:maxTroops-troopAmount,54,rowY+7,1,0x8);
drawStatIcon(160,rowY,5);
drawFrame(176,rowY,27,15,6);
drawNumberAligned(troopAmount,179,rowY+7,1,0x8);
drawGauge(120,rowY,maxTroops,troopAmount);
rowY += 16;
if(!isTransfer)
{
drawStatIcon(35,rowY,5);
drawFrame(51,rowY,27,15,6);
drawNumberAligned(regionValues[sourceRegion<<2],54,rowY+7,1,0x8);
}
else
{
drawStatIcon(160,rowY,5);
drawFrame(176,rowY,27,15,6);
drawNumberAligned(regionValues[selectedRegion<<2],179,rowY+7,1,0x8);
}
if(selectedRow == 0)
drawHud(0,-1);
else drawHud(0,11);
	}

	private void drawGauge(int x, int y, int max, int value)
	{
	drawImageAnchored(images[1][6], x, y, 0x4);
	// Maps value onto a 37 px track, e.g. value 5 of max 10 gives 18. The max>0 test avoids
	// dividing by zero.
	int fill = max > 0?value*37/max:0;
	drawTransformed(images[1][7], x-18-3+fill, y, 0x0);
	}

	private void drawArrow(int x, int y, boolean right)
	{
	byte frame = animFrames[(int)(frameCounter&3)];
	graphics.setClip(x, y, 15, 10);
	if(right)
	{
	// The right arrow uses frame 2-frame, so it animates opposite to the left one.
	drawTransformed(images[1][8], x-(2-frame)*15, y, 0x1);
	}
	else
	graphics.drawImage(images[1][8], x-frame*15, y, 0);
	graphics.setClip(0, 0, 240, 320);
	}

	private void drawFrame(int x, int y, int w, int h, int style)
	{
	switch(style)
	{
	case 0:
	graphics.setColor((0xE0<<16)|(0x58<<8)|0x28);
	graphics.drawRect(x, y, w-1, h-1);
	graphics.setColor((0xFF<<16)|(0xC3<<8)|0x00);
	graphics.fillRect(x+1, y+1, w-2, h-2);
	drawCorners(x, y, w, h, 0);
	if(style == 3)drawCorners(x+3, y+3, w-6, h-6, 3);
	break;
	case 1:
	graphics.setColor((0xE0<<16)|(0x58<<8)|0x28);
	graphics.drawRect(x, y, w-1, h-1);
	graphics.setColor((0xF7<<16)|(0xB8<<8)|0x30);
	graphics.drawRect(x+1, y+1, w-3, h-3);
	graphics.setColor((0xC4<<16)|(0xE4<<8)|0x22);
	graphics.drawRect(x+2, y+2, w-5, h-5);
	graphics.setColor((0xF8<<16)|(0xF8<<8)|0xA0);
	graphics.fillRect(x+3, y+3, w-6, h-6);
	drawCorners(x, y, w, h, 1);
	break;
	case 2:
	graphics.setColor((0x30<<16)|(0xB0<<8)|0x08);
	graphics.fillRect(x+2, y+1, w-4, h-2);
	graphics.setColor((0x60<<16)|(0xC8<<8)|0x40);
	graphics.drawLine(x+2, y, x+w-3, y);
	graphics.drawLine(x+2, y+2, x+w-3, y+2);
	graphics.drawLine(x+2, y+h-1, x+w-3, y+h-1);
	graphics.drawLine(x+2, y+h-3, x+w-3, y+h-3);
	graphics.setColor((0xFF<<16)|(0xF2<<8)|0x00);
	graphics.drawLine(x+1, y+3, x+1, y+h-6);
	graphics.drawLine(x+3, y+3, x+3, y+h-6);
	graphics.drawLine(x+w-2, y+3, x+w-2, y+h-6);
	graphics.drawLine(x+w-4, y+3, x+w-4, y+h-6);
	graphics.setColor((0xC4<<16)|(0xE4<<8)|0x22);
	graphics.drawLine(x+5, y+3, x+5, y+h-6);
	graphics.drawLine(x+w-6, y+3, x+w-6, y+h-6);
	drawCorners(x, y, w, h, 2);
	break;
	case 3:
	case 4:
	for(int k = 0;k < 5;k++)
	{
	graphics.setColor(panelColors[k]);
	graphics.drawRect(x+k, y+k, w-1-(k<<1), h-1-(k<<1));
	}
	graphics.setColor(panelColors[5]);
	graphics.fillRect(x+5, y+5, w-10, h-10);
	drawCorners(x, y, w, h, style);
	break;
	case 5:
	for(int k = 0;k < 4;k++)
	{
	graphics.setColor(borderColors[k]);
	graphics.drawRect(x+k, y+k, w-1-(k<<1), h-1-(k<<1));
	}
	drawCorners(x, y, w, h, style);
	break;
	case 6:
	graphics.setColor((0xD4<<16)|(0x60<<8)|0x60);
	graphics.drawLine(x, y, x, y+h-1);
	graphics.drawLine(x+w-1, y, x+w-1, y+h-1);
	graphics.setColor((0xB3<<16)|(0x3C<<8)|0x3C);
	graphics.drawLine(x+1, y, x+1, y+h-1);
	graphics.drawLine(x+w-2, y, x+w-2, y+h-1);
	graphics.setColor((0xD1<<16)|(0xAA<<8)|0x5C);
	graphics.drawRect(x+2, y, w-5, h-1);
	graphics.setColor((0xF8<<16)|(0xDE<<8)|0xA6);
	graphics.fillRect(x+3, y+1, w-6, h-2);
	break;
	case 7:
	graphics.setColor((0xE8<<16)|(0xD8<<8)|0x90);
	graphics.fillRoundRect(x, y, w, h, 4, 4);
	break;
	}
	}

	private void drawCorners(int x, int y, int w, int h, int style)
	{
	byte size = cornerSizes[style];
	// The corner image is 2*size square. Each corner shows at most size pixels, or half the box if
	// the box is smaller, e.g. size 5 with w 8 gives cw 4, so corners never overlap.
	int cw = w>=size<<1?size:w>>1;
	int ch = h>=size<<1?size:h>>1;
	graphics.setClip(x, y, cw, ch);
	graphics.drawImage(images[1][0+style], x, y, 0);
	graphics.setClip(x, y+h-ch, cw, ch);
	graphics.drawImage(images[1][0+style], x, y+h-(size<<1), 0);
	graphics.setClip(x+w-cw, y, cw, ch);
	graphics.drawImage(images[1][0+style], x+w-(size<<1), y, 0);
	graphics.setClip(x+w-cw, y+h-ch, cw, ch);
	graphics.drawImage(images[1][0+style], x+w-(size<<1), y+h-(size<<1), 0);
	// The clip is reset to the full 240x320 screen so later drawing is not cut off.
	graphics.setClip(0, 0, 240, 320);
	}

	private void drawAlignedFrame(int x, int y, int w, int h, int style, int align)
	{
	// Bit 0x1 right-aligns and takes precedence over 0x4 centering. Bit 0x2 bottom-aligns and
	// takes precedence over 0x8.
	if((align&0x1) != 0)
	x -= w;
	else if((align&0x4) != 0)
	x -= w>>1;
	if((align&0x2) != 0)
	y -= h-1;
	else if((align&0x8) != 0)
	y -= h>>1;	
	drawFrame(x, y, w, h, style);	
	}

	// Draws the visible lines of word-wrapped text; when record is set, the line start table is rebuilt first
	private final void wrapText(char[] chars, int end, int firstLine, int drawX, int drawY, int maxWidth, int viewHeight, boolean record)
	{
	int pos;
	int segStart;
	// A rebuild stores the text length in wrappedLength, which drawWrappedText compares to spot a changed
	// text. A redraw resumes at the recorded start of firstLine.
	if(record){this.wrappedLength = end;pos = 0;segStart = 0;}else{pos = lineOffsets[firstLine];segStart = pos;}
	int lineWidth = 0;
	int visibleLines = viewHeight/tightLineHeight;
	visibleLineCount = visibleLines;
	int line = record?0:firstLine;
	// When only redrawing, scanning stops at the start of the first line past the visible window,
	// e.g. firstLine 3 and 5 visible lines stop at lineOffsets[8], capped by lineCount.
	if(!record){end = Math.min(lineOffsets[Math.min(lineCount,firstLine+Math.min(lineCount,visibleLines))],end);}else{lineOffsets[0] = 0;}
	while(pos < end)
	{
	char ch;
	int baseY = drawY + tightLineHeight*(line-firstLine);
	if((ch=chars[pos]) == '\n')
	{
	if(line >= firstLine && line < firstLine+visibleLines && pos > segStart)
	graphics.drawChars(chars, segStart, pos-segStart, drawX, baseY, 0);
	line++;pos++;if(record)lineOffsets[line] = pos;
	lineWidth = 0;segStart = pos;continue;
	}
	if((lineWidth += font.charWidth(ch)) > maxWidth)
	{
	if(line >= firstLine && line < firstLine+visibleLines)
	graphics.drawChars(chars, segStart, pos-segStart, drawX, baseY, 0);
	// pos is not advanced, so the character that overflowed starts the next line. The next line's
	// start is recorded in a table of 100 entries.
	line++;if(record)lineOffsets[line] = pos;lineWidth = 0;segStart = pos;continue;
	}
	pos++;
	}
	if(pos > segStart)
	{
	if(line >= firstLine && line < firstLine+visibleLines)
	graphics.drawChars(chars, segStart, pos-segStart, drawX, drawY + tightLineHeight*(line-firstLine), 0);
	line++;if(record)lineOffsets[line] = pos;
	}
	// lineCount is only updated on a rebuild, so redraws depend on the table from the last
	// rebuild.
	if(record)lineCount = line;
	}

	private final void drawWrappedText(String text, int firstLine, int x, int y, int maxWidth, int viewHeight)
	{
	char[] chars;
	int length = (chars=text.toCharArray()).length;
	boolean changed;
	// The line table is rebuilt only when the length differs or, for texts over 10 chars, the
	// first 10 chars differ. The same length with the same prefix reuses the old table.
	if((changed = wrappedLength != length||(length > 10&&wrappedPrefix.compareTo(text.substring(0,10)) != 0)) && length > 10)wrappedPrefix = text.substring(0,10);
	wrapText(chars, length, firstLine, x, y, maxWidth, viewHeight, changed);
	}

	private void drawAlignedString(String text, int x, int y, int align)
	{
	int stringWidth = font.stringWidth(text);
	if((align&0x1) != 0)
	x -= stringWidth;
	else if((align&0x4) != 0)
	x -= stringWidth >> 1;
	if((align&0x2) != 0)
	y -= fontHeight-1;
	else if((align&0x8) != 0)
	y -= (fontHeight >> 1)-1;
	graphics.drawString(text, x, y, 0);
	}

	private void drawTile(int x, int y, int tileKind, int side, int pose)
	{
		// Any exception skips the rest of the drawing silently.
		try 
		{
			switch(side) 
			{
				case 0:
					graphics.setClip(x, y, 16, 30);
					graphics.drawImage(images[16][4], x-pose*16, y, 0);
					if(pose == 0) {
						graphics.setClip(x + uprightFaceOffset[0], y + uprightFaceOffset[1], 14, 21);
						graphics.drawImage(images[16][0], x + uprightFaceOffset[0] - tileKind*14, y + uprightFaceOffset[1], 0);
					} 
					else if(pose == 1) {
						graphics.setClip(x + faceOffsets[0], y + faceOffsets[1], 14, 21);
						graphics.drawImage(images[16][0], x + faceOffsets[0] - tileKind*14, y + faceOffsets[1], 0);
					}
					break;
				case 1:
					graphics.setClip(x, y, 25, 38);
					graphics.drawImage(images[16][5], x - pose*25, y, 0);
					if(pose == 1) {
						graphics.setClip(x + faceOffsets[2], y + faceOffsets[3], 21, 14);
						graphics.drawImage(images[16][1], x + faceOffsets[2] - tileKind*21, y + faceOffsets[3], 0);
					}
					break;
				case 2:
					graphics.setClip(x, y, 16, 30);
					graphics.drawImage(images[16][4], x - (pose + 3)*16, y, 0);
					if(pose == 1) {
						graphics.setClip(x + faceOffsets[0], y + faceOffsets[1], 14, 21);
						graphics.drawImage(images[16][2], x + faceOffsets[0] - tileKind*14, y + faceOffsets[1], 0);
					}
					break;
				case 3:
					graphics.setClip(x, y, 25, 38);
					graphics.drawImage(images[16][5], x - (pose + 3)*25, y, 0);
					if(pose == 1) {
						graphics.setClip(x + faceOffsets[2], y + faceOffsets[3], 21, 14);
						graphics.drawImage(images[16][3], x + faceOffsets[2] - tileKind*21, y + faceOffsets[3], 0);
					}
					break;
			}
			graphics.setClip(0, 0, 240, 320);
		} catch(Exception e) {
		
		}
	}

	private void drawSmallTile(int x, int y, int tileKind)
	{
		graphics.setColor((0xFF<<16)|(0xFF<<8)|0xFF);
		graphics.fillRoundRect(x, y, 14, 22, 8, 8);
		graphics.setClip(x, y+1, 14, 21);
		graphics.drawImage(images[16][0], x - tileKind*14, y+1, 0);
		graphics.setClip(0, 0, 240, 320);
	}

    private void drawSection(int section) {
        int count = 0;
        // This is nonzero when itemActive[1] or itemActive[7] is set. Opponent tiles are then drawn with
        // pose 1 instead of 0.
        int flipped = !itemActive[1] && !itemActive[7] ? 0 : 1;
        switch (section) {
            case 0: {
                int pos = countMeldTiles(tileCounts[1], 0);
                if (state == 12 && (claimOffered || options[1])) {
                    int[] liftTiles = {0, 0};
                    int[] liftCopies = {0, 0};
                    // Chooses which hand tiles are lifted by 3 pixels as a preview. cursorX 1 lifts
                    // every copy of kongTile, and cursorX 2 lifts two copies of lastDiscardTile.
                    switch (cursorX) {
                        case 1:
                            liftTiles[0] = kongTile;
                            liftCopies[0] = tileCounts[0][kongTile];
                            break;
                        case 2:
                            liftTiles[0] = lastDiscardTile;
                            liftCopies[0] = 2;
                            break;
                        case 3:
                            // The options are the set bits of chowMask in the order 4, 2, 1, and
                            // cursorY counts only set bits. With mask 5 and cursorY 1, chowBit
                            // becomes 1, so lastDiscardTile-2 and lastDiscardTile-1 are lifted.
                            int optionIndex = 0;
                            int chowBit = 0;
                            if ((chowMask & 4) > 0) {
                                if (cursorY == 0) chowBit = 4;
                                optionIndex++;
                            }
                            if ((chowMask & 2) > 0) {
                                if (cursorY == optionIndex) chowBit = 2;
                                optionIndex++;
                            }
                            if ((chowMask & 1) > 0 && cursorY == optionIndex) chowBit = 1;
                            // Bit 4 pairs the claimed tile with the two kinds above it, bit 2 with
                            // one on each side, and bit 1 with the two below it.
                            switch (chowBit) {
                                case 1:
                                    liftTiles[0] = lastDiscardTile - 1;
                                    liftTiles[1] = lastDiscardTile - 2;
                                    break;
                                case 2:
                                    liftTiles[0] = lastDiscardTile + 1;
                                    liftTiles[1] = lastDiscardTile - 1;
                                    break;
                                case 4:
                                    liftTiles[0] = lastDiscardTile + 1;
                                    liftTiles[1] = lastDiscardTile + 2;
                                    break;
                            }
                            break;
                    }
                    // In the run preview only the first copy of each partner kind is lifted, and
                    // the drawn-tile slot at x=219 is not painted.
                    if (cursorX == 3) {
                        for (int tile = 0; tile < 34; tile++) {
                            if (tileCounts[0][tile] > 0) for (int copy = 0; copy < tileCounts[0][tile]; copy++) {
                                drawTile(20 + pos * 15, 287 - ((tile == liftTiles[0] || tile == liftTiles[1]) && copy == 0 ? 3 : 0), tile, 0, 0);
                                pos++;
                            }
                        }
                        break;
                    }
                    for (int tile = 0; tile < 34; tile++) {
                        if (tileCounts[0][tile] > 0) for (int copy = 0; copy < tileCounts[0][tile]; copy++) {
                            drawTile(20 + pos * 15, 287 - (tile == liftTiles[0] && copy < liftCopies[0] ? 3 : 0), tile, 0, 0);
                            pos++;
                        }
                    }
                    if (discardPending) drawTile(219, 287 - (discardSlot == 13 ? 3 : 0), drawnTile, 0, 0);
                    break;
                }
                for (int tile = 0; tile < 34; tile++)
                    if (tileCounts[0][tile] > 0) for (int copy = 0; copy < tileCounts[0][tile]; copy++) {
                        // Position discardSlot is lifted in states 13 and 24. A discardSlot of 13 means the
                        // drawn tile at x=219, which is painted separately below.
                        drawTile(20 + pos * 15, 287 - ((state == 13 || state == 24) && pos == discardSlot ? 3 : 0), tile, 0, 0);
                        pos++;
                    }
                if (state == 13 || state == 24 || state == 34 && discardPosition - 8 == 0 || state == 22 && claimSeat == 0) drawTile(219, 287 - (discardSlot == 13 ? 3 : 0), drawnTile, 0, 0);
                else if (state == 12 && options[0] && discardPending) drawTile(219, 284, drawnTile, 0, 0);
                break;
            }
            case 1: {
                int meldPos = 16;
                // Meld entries are (type, tile) pairs, so playerMeldSizes holds twice the number of
                // melds.
                for (int idx = 0; idx < playerMeldSizes[0]; idx += 2) {
                    switch (playerMelds[0][idx]) {
                        // Type 0 draws three tiles with a fourth raised over the middle, type 1
                        // draws three equal tiles, and type 2 draws a run starting at the stored
                        // kind.
                        case 0:
                            for (int part = 0; part < 3; part++) drawTile(meldPos + part * 15, 286, playerMelds[0][idx + 1], 0, kongTypes[0][playerMelds[0][idx + 1]] == 1 ? 2 : 1);
                            drawTile(meldPos + 15, 279, playerMelds[0][idx + 1], 0, 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawTile(meldPos + part * 15, 286, playerMelds[0][idx + 1], 0, 1);
                            meldPos += 46;
                            // The continue skips the shared advance after the switch, so this case
                            // advances by itself. Unknown types take no space.
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawTile(meldPos + part * 15, 286, playerMelds[0][idx + 1] + part, 0, 1);
                            break;
                        default:
                            continue;
                    }
                    meldPos += 46;
                }
                break;
            }
            case 2: {
                // Thirteen positions, 12 down to 0, are placed upward from y=214 in steps of 15.
                // Kinds are walked from 33 down.
                int pos = 12;
                if (state == 15) drawTile(214, 19 - (discardSlot == 13 ? 3 : 0) - 4, flipped != 0 ? drawnTile : 13, 1, flipped != 0 ? 1 : 0);
                for (int tile = 33; tile >= 0; tile--) {
                    if (tileCounts[2][tile] > 0) for (int i = 0; i < tileCounts[2][tile]; i++) {
                        drawTile(214, 214 - pos * 15 - (state == 15 && pos == discardSlot ? 3 : 0), tile, 1, flipped != 0 ? 1 : 0);
                        pos--;
                    }
                }
                break;
            }
            case 3: {
                // The right-side start depends on that player's melded tile count. Melds here are walked
                // last to first, and runs are drawn from high to low.
                int meldPos = 218 - (countMeldTiles(tileCounts[3], 1) - 1) * 15 - (playerMeldSizes[1] / 2 - 1);
                for (int idx = playerMeldSizes[1] - 2; idx >= 0; idx -= 2) {
                    switch (playerMelds[1][idx]) {
                        case 0:
                            for (int part = 0; part < 3; part++)
                                drawTile(206, meldPos + part * 15, playerMelds[1][idx + 1], 1, kongTypes[1][playerMelds[1][idx + 1]] == 1 ? 2 : 1);
                            drawTile(205, meldPos + 15 - 3, playerMelds[1][idx + 1], 1, flipped == 0 && kongTypes[1][playerMelds[1][idx + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawTile(206, meldPos + part * 15, playerMelds[1][idx + 1], 1, 1);
                            meldPos += 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++)
                                drawTile(206, meldPos + part * 15, playerMelds[1][idx + 1] + 2 - part, 1, 1);
                            break;
                        default:
                            continue;
                    }
                    meldPos += 46;
                }
                break;
            }
            case 4: {
                int pos = countMeldTiles(tileCounts[5], 2);
                for (int tile = 0; tile < 34; tile++) {
                    if (tileCounts[4][tile] > 0) for (int i = 0; i < tileCounts[4][tile]; i++) {
                        drawTile(210 - pos * 15, 2 - (state == 17 && pos == discardSlot ? 3 : 0), tile, 2, flipped != 0 ? 1 : 0);
                        pos++;
                    }
                }
                if (state == 17) drawTile(11, 2 - (discardSlot == 13 ? 3 : 0), drawnTile, 2, flipped != 0 ? 1 : 0);
                break;
            }
            case 5: {
                int meldPos = 214;
                for (int idx = 0; idx < playerMeldSizes[2]; idx += 2) {
                    switch (playerMelds[2][idx]) {
                        case 0:
                            for (int part = 0; part < 3; part++)
                                drawTile(meldPos - part * 15, 3, playerMelds[2][idx + 1], 2, kongTypes[2][playerMelds[2][idx + 1]] == 1 ? 2 : 1);
                            drawTile(meldPos - 15, -3, playerMelds[2][idx + 1], 2, flipped == 0 && kongTypes[2][playerMelds[2][idx + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawTile(meldPos - part * 15, 3, playerMelds[2][idx + 1], 2, 1);
                            meldPos -= 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawTile(meldPos - part * 15, 3, playerMelds[2][idx + 1] + part, 2, 1);
                            break;
                        default:
                            continue;
                    }
                    meldPos -= 46;
                }
                break;
            }
            case 6: {
                int pos = countMeldTiles(tileCounts[7], 3);
                for (int tile = 0; tile < 34; tile++) {
                    if (tileCounts[6][tile] > 0) for (int i = 0; i < tileCounts[6][tile]; i++) {
                        drawTile(4, 45 + pos * 15 - (state == 19 && pos == discardSlot ? 3 : 0), flipped != 0 ? tile : drawnTile, 3, flipped != 0 ? 1 : 0);
                        pos++;
                    }
                }
                if (state == 19) drawTile(4, 240 - (discardSlot == 13 ? 3 : 0) + 4, drawnTile, 3, flipped != 0 ? 1 : 0);
                break;
            }
            case 7: {
                int meldPos = 41;
                for (int idx = 0; idx < playerMeldSizes[3]; idx += 2) {
                    switch (playerMelds[3][idx]) {
                        case 0:
                            for (int part = 0; part < 3; part++) drawTile(12, meldPos + part * 15, playerMelds[3][idx + 1], 3, kongTypes[3][playerMelds[3][idx + 1]] == 1 ? 2 : 1);
                            drawTile(13, meldPos + 15 - 3, playerMelds[3][idx + 1], 3, flipped == 0 && kongTypes[3][playerMelds[3][idx + 1]] == 1 ? 2 : 1);
                            break;
                        case 1:
                            for (int part = 0; part < 3; part++) drawTile(12, meldPos + part * 15, playerMelds[3][idx + 1], 3, 1);
                            meldPos += 46;
                            continue;
                        case 2:
                            for (int part = 0; part < 3; part++) drawTile(12, meldPos + part * 15, playerMelds[3][idx + 1] + part, 3, 1);
                            break;
                        default:
                            continue;
                    }
                    meldPos += 46;
                }
                break;
            }
            case 8: {
                int y = 36;
                int x = 40;
                int rowCount = 0;
                // Ten discards fit per row, 15 pixels apart, with rows 23 pixels apart. The 25th
                // discard sits in the third row at x=40+4*15=100, y=36+2*23=82.
                for (int idx = 0; idx < discardPileSize; idx++) {
                    drawSmallTile(x, y, discardPile[idx]);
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
                if (!specialHand) {
                    int x = 10;
                    for (int slot = 0; slot < 5; slot++) {
                        // handMelds holds five (type, tile) pairs. Type 3 is two tiles, 32 pixels
                        // wide; the other types are three tiles, 47 wide.
                        switch (handMelds[slot << 1]) {
                            case 0:
                                for (int part = 0; part < 3; part++) drawTile(x + part * 15, 270, handMelds[(slot << 1) + 1], 0, 1);
                                drawTile(x + 15, 263, handMelds[(slot << 1) + 1], 0, 1);
                                x += 47;
                                break;
                            case 1:
                                for (int part = 0; part < 3; part++) drawTile(x + part * 15, 270, handMelds[(slot << 1) + 1], 0, 1);
                                x += 47;
                                break;
                            case 2:
                                for (int part = 0; part < 3; part++)
                                    drawTile(x + part * 15, 270, handMelds[(slot << 1) + 1] + part, 0, 1);
                                x += 47;
                                break;
                            case 3:
                                for (int part = 0; part < 2; part++) drawTile(x + part * 15, 270, handMelds[(slot << 1) + 1], 0, 1);
                                x += 32;
                                break;
                        }
                    }
                } else {
                    // Otherwise the merged counts from mergeHands are laid out one tile per 15
                    // pixels.
                    for (int tile = 0; tile < 34; tile++)
                        if (fullHandCounts[tile] > 0) for (int copy = 0; copy < fullHandCounts[tile]; copy++) {
                            drawTile(20 + count * 15, 270, tile, 0, 1);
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
    private void setActionFlags(boolean allowWin, boolean allowKong, boolean allowPong, boolean allowChow, boolean allowPass, boolean allowDiscard) {
        options[0] = allowWin;
        options[1] = allowKong;
        options[2] = allowPong;
        options[3] = allowChow;
        options[4] = allowPass;
        options[5] = allowDiscard;
        cursorY = 0;
        actionPending = false;
        waitTimer = 0;
    }

    /**
     * Reads the first 34 entries of concealedCounts; a shorter array throws.
     */
    private void loadHand(byte[] concealedCounts) {
        for (int i = 0; i < 34; i++) splitCounts[i] = concealedCounts[i];
        handMeldSize = 0;
    }

    /**
     * Sums two count rows and adds one copy of kind winTile. For example, counts of 2 and 1 for a kind,
     * plus winTile naming that kind, give 4.
     */
    private void mergeHands(byte[] concealedCounts, byte[] meldedCounts, int winTile) {
        for (int k = 0; k < 34; k++) fullHandCounts[k] = (byte) (concealedCounts[k] + meldedCounts[k]);
        fullHandCounts[winTile]++;
    }

    // Picks the hand position to discard; 13 stands for the freshly drawn tile.
    private int chooseDiscard(int handRow, int strategy) {
        int t;
        // Every position returned here is the offset of the first copy of kind t. The tiles of row
        // handRow+1 come first, then the held tiles of lower kinds in row handRow.
        switch (strategy) {
            case 0:
                // Lone tiles among kinds 27..33 go first. If the drawn tile is such a kind and the
                // row holds none of it, the drawn slot itself is thrown.
                for (t = 27; t < 34; t++) {
                    if (t != drawnTile && tileCounts[handRow][t] == 1) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t);
                    if (tileCounts[handRow][t] == 0 && t == drawnTile) return 13;
                }
                // Next comes a lone suit tile with no held neighbour on either side. The u bounds
                // keep u-1 and u+1 inside the same run of nine.
                for (t = 0; t < 3; t++)
                    for (int u = 0; u < 9; u++) {
                        if (t * 9 + u != drawnTile && tileCounts[handRow][t * 9 + u] == 1 && (u > 0 && tileCounts[handRow][t * 9 + u - 1] == 0 || u == 0) && (u < 8 && tileCounts[handRow][t * 9 + u + 1] == 0 || u == 8)) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t * 9 + u);
                    }
                for (t = 0; t < 34; t++) {
                    if (t != drawnTile && tileCounts[handRow][t] == 1) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t);
                    if (tileCounts[handRow][t] == 0 && t == drawnTile) return 13;
                }
                break;
            case 1:
                // A drawn tile at either end of its run (positions 0-1 or 7-8) is thrown when its
                // edge window sums to exactly one.
                if (drawnTile < 27) {
                    if (drawnTile % 9 < 2) {
                        t = drawnTile / 9 * 9;
                        if (sumRange(tileCounts[handRow], t, drawnTile % 9 == 0 ? t + 2 : t + 3) == 1) return 13;
                    } else if (drawnTile % 9 > 6) {
                        t = drawnTile / 9 * 9 + 7;
                        if (sumRange(tileCounts[handRow], drawnTile % 9 == 7 ? t - 1 : t, t + 2) == 1) return 13;
                    }
                }
                for (t = 0; t < 3; t++) {
                    if (sumRange(tileCounts[handRow], t * 9, t * 9 + 2) == 1 && !allNonZero(tileCounts[handRow], t * 9 + 1, t * 9 + 3)) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t * 9);
                    if (sumRange(tileCounts[handRow], t * 9 + 7, t * 9 + 9) == 1 && !allNonZero(tileCounts[handRow], t * 9 + 6, t * 9 + 8)) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t * 9 + 7);
                }
                return chooseDiscard(handRow, 0);
            case 4:
                for (t = 0; t < 34; t++) {
                    if (tileCounts[handRow][t] == 1 && drawnTile != t) return sumPrefix(tileCounts[handRow], t) + countMeldTiles(tileCounts[handRow + 1], handRow >> 1);
                }
                break;
            case 5:
                // Strategy 5 never throws kinds 27..30. It throws a single other than the drawn kind,
                // or a kind held three or more times; failing that, any held kind.
                for (t = 0; t < 34; t++) {
                    if ((t < 27 || t > 30) && (tileCounts[handRow][t] > 2 || tileCounts[handRow][t] == 1 && drawnTile != t)) return sumPrefix(tileCounts[handRow], t) + countMeldTiles(tileCounts[handRow + 1], handRow >> 1);
                }
                for (t = 0; t < 34; t++) if ((t < 27 || t > 30) && tileCounts[handRow][t] > 0) return sumPrefix(tileCounts[handRow], t) + countMeldTiles(tileCounts[handRow + 1], handRow >> 1);
                break;
            case 6:
                // Run positions 1..7 go before 0 and 8. The returns in strategies 6 and 7 do not add
                // the row handRow+1 offset.
                for (t = 0; t < 3; t++)
                    for (int u = 1; u < 8; u++) {
                        if (tileCounts[handRow][t * 9 + u] > 0) return sumPrefix(tileCounts[handRow], t * 9 + u);
                    }
                // From here t marks whether a pair has been seen, so the second pair found is the
                // one broken.
                t = 0;
                for (int u = 0; u < 34; u++) {
                    if (tileCounts[handRow][u] > 2) return sumPrefix(tileCounts[handRow], u);
                    if (tileCounts[handRow][u] == 2) if (t != 0) return sumPrefix(tileCounts[handRow], u);
                    else t = 1;
                }
                break;
            case 2:
                // Strategies 2 and 3 keep the nine-kind run starting at aiSuitStarts[(handRow>>1)-1].
                // handRow must be 2, 4 or 6, since 0 would give index -1.
                if (drawnTile >= aiSuitStarts[(handRow >> 1) - 1] && drawnTile < aiSuitStarts[(handRow >> 1) - 1] + 9) {
                    for (t = 0; t < 34; t++) if (tileCounts[handRow][t] > 0 && (t < aiSuitStarts[(handRow >> 1) - 1] || t >= aiSuitStarts[(handRow >> 1) - 1] + 9)) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t);
                    return chooseDiscard(handRow, 0);
                }
                // A drawn tile outside the kept run is thrown straight away.
                return 13;
            case 7:
                if (tileCounts[handRow][drawnTile] == 2) return 13;
                for (t = 0; t < 34; t++) {
                    if (tileCounts[handRow][t] > 2) return sumPrefix(tileCounts[handRow], t);
                }
                for (t = 0; t < 34; t++)
                    if (tileCounts[handRow][t] == 1 && drawnTile != t) return sumPrefix(tileCounts[handRow], t);
                break;
            case 3:
                // Strategy 3 also keeps kinds 27 and up, and only throws held tiles outside both
                // ranges.
                if (drawnTile >= aiSuitStarts[(handRow >> 1) - 1] && (drawnTile < aiSuitStarts[(handRow >> 1) - 1] + 9 || drawnTile >= 27)) {
                    for (t = 0; t < 34; t++)
                        if (tileCounts[handRow][t] > 0 && (t < aiSuitStarts[(handRow >> 1) - 1] || t >= aiSuitStarts[(handRow >> 1) - 1] + 9 && t < 27)) return countMeldTiles(tileCounts[handRow + 1], handRow >> 1) + sumPrefix(tileCounts[handRow], t);
                    return chooseDiscard(handRow, 0);
                }
                return 13;
        }
        return 13;
    }

    /**
     * tile is a tile kind and aiIndex an index into aiSuitStarts. The ranges match what chooseDiscard
     * keeps; for example, strategy of 5 accepts 27..30, the kinds strategy 5 never throws.
     */
    private boolean canCallTile(int action, int strategy, int tile, int aiIndex) {
        switch (action) {
            case 1:
            case 2:
                switch (strategy) {
                    case 0:
                    case 1:
                    case 4:
                        return true;
                    case 2:
                        // The inclusive bound aiSuitStarts[aiIndex]+8 is the same as the exclusive +9 used in
                        // chooseDiscard.
                        return tile >= aiSuitStarts[aiIndex] && tile <= aiSuitStarts[aiIndex] + 8;
                    case 3:
                        return tile >= aiSuitStarts[aiIndex] && tile <= aiSuitStarts[aiIndex] + 8 || tile >= 27;
                    case 5:
                        return tile >= 27 && tile <= 30;
                }
                break;
            case 3:
                switch (strategy) {
                    case 0:
                    case 1:
                        return true;
                    case 2:
                    case 3:
                        return tile >= aiSuitStarts[aiIndex] && tile <= aiSuitStarts[aiIndex] + 8;
                }
                break;
        }
        return false;
    }

    /**
     * claimSeat values 0..3 map to performMeld(8..11). Any other value performs nothing but still
     * clears claimOffered.
     */
    private void resolveClaim() {
        switch (claimSeat) {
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
        if (claimOffered) claimOffered = false;
    }

    //执行杠、碰、吃
    private void performMeld(int position)
    {
        // Maps 8, 9 and 10 to rows 0–2 of meldTable. Any other value uses row 3.
        int seat = position == 8 ? 0 : position == 9 ? 1 : position == 10 ? 2 : 3;
        int base = seat * 5;
        switch(claimKind)
        {
            case 0:
                state = 21;
                winnerSeat = meldTable[base];
                scrollOffset = 0;
                scoredPatterns[0] = 0;
                if(seat == 0)
                    playMusic(6, 1);
                else
                    playMusic(7, 1);
                break;
            case 1:

                // 2 marks a kong made from a discard or grown from a melded pong, and 1 marks one
                // formed in the hand. countMeldTiles counts both as three tiles.
                if(claimOffered || tileCounts[meldTable[base+1]][kongTile] != 0)
                {
                    kongTypes[meldTable[base+2]][kongTile] = 2;
                }
                else
                {
                    kongTypes[meldTable[base+2]][kongTile] = 1;
                }
                //已碰过的牌补成杠
                if(tileCounts[meldTable[base+1]][kongTile] == 3)
                {
                    for(int i=0; i<playerMeldSizes[meldTable[base]]; i = i+2)
                    {
                        if(playerMelds[meldTable[base]][i] == 1 && playerMelds[meldTable[base]][i+1] == kongTile)
                        {
                            playerMelds[meldTable[base]][i] = 0;
                            break;
                        }
                    }
                }
                else
                {
                    playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = 0;
                    playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = kongTile;
                }
                tileCounts[meldTable[base+3]][kongTile] = 0;
                tileCounts[meldTable[base+1]][kongTile] = 4;
                //清理现场
                if(claimOffered)
                {
                    discardPileSize--;
                    claimOffered = false;
                }
                else if(kongTile != drawnTile)
                {
                    tileCounts[meldTable[base+3]][drawnTile]++;
                }
                afterKong = true;
                // tileDrawn false makes the player draw a replacement tile.
                setState(position,false);
                break;
            case 2:

                // The claimed discard is the third tile, so the hand gives up two and the meld
                // gains three.
                tileCounts[meldTable[base+3]][lastDiscardTile]-=2;
                tileCounts[meldTable[base+1]][lastDiscardTile]+=3;
                playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = 1;
                playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = lastDiscardTile;
                discardPileSize--;
                state = meldTable[base + 4];
                drawnTile = findTileToDiscard(meldTable[base+3],13);
                tileCounts[meldTable[base+3]][drawnTile]--;
                concealedCount = countTiles(tileCounts[meldTable[base+3]]);
                if(position == 8)
                {
                    discardSlot = 13;
                    claimOffered = false;
                }
                setState(position,true);
                break;
            case 3:

                // Options are numbered in the order 4, 2, 1 among those present in chowMask, and
                // cursorY picks one of them. If no number matches, chosenRun stays 0 and no
                // tiles move.
                int cnt = 0,  chosenRun = 0;
                if((chowMask & 4) > 0)
                {
                    if(cursorY == cnt)
                    {
                        chosenRun = 4;
                    }
                    cnt++;
                }
                if((chowMask & 2) > 0)
                {
                    if(cursorY== cnt)
                    {
                        chosenRun = 2;
                    }
                    cnt++;
                }
                if((chowMask & 1) > 0)
                {
                    if(cursorY == cnt)
                    {
                        chosenRun = 1;
                    }
                }
                switch(chosenRun)
                {
                    // Each run is recorded by its lowest tile, so lastDiscardTile - 1 or lastDiscardTile - 2 is stored
                    // when the discard is not the lowest.
                    case 4:
                        tileCounts[meldTable[base+3]][lastDiscardTile+1]--;
                        tileCounts[meldTable[base+3]][lastDiscardTile+2]--;
                        tileCounts[meldTable[base+1]][lastDiscardTile]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile+1]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile+2]++;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = 2;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = lastDiscardTile;
                        break;
                    case 2:
                        tileCounts[meldTable[base+3]][lastDiscardTile+1]--;
                        tileCounts[meldTable[base+3]][lastDiscardTile-1]--;
                        tileCounts[meldTable[base+1]][lastDiscardTile]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile+1]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile-1]++;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = 2;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = lastDiscardTile-1;
                        break;
                    case 1:
                        tileCounts[meldTable[base+3]][lastDiscardTile-1]--;
                        tileCounts[meldTable[base+3]][lastDiscardTile-2]--;
                        tileCounts[meldTable[base+1]][lastDiscardTile]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile-1]++;
                        tileCounts[meldTable[base+1]][lastDiscardTile-2]++;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = 2;
                        playerMelds[meldTable[base]][playerMeldSizes[meldTable[base]]++] = lastDiscardTile - 2;
                        break;
                    default:
                        break;
                }
                // The claimed discard leaves the discard history.
                discardPileSize--;
                state = meldTable[base+4];
                drawnTile = findTileToDiscard(meldTable[base+3],13);
                tileCounts[meldTable[base+3]][drawnTile]--;
                concealedCount = countTiles(tileCounts[meldTable[base+3]]);
                if(position == 8)
                {
                    discardSlot = 13;
                }
                setState(position,true);
                break;
            default:
                break;
        }
    }

    //AI摸牌函数
    private void aiDrawTile(int position)
    {
        int base = (position == 9 ? 0 : position == 10 ? 1 : 2) << 2;
        // tileDrawn keeps a second pass in the same turn from drawing again. An empty wall returns
        // here after popPickTile has set state 20.
        if (!tileDrawn)
        {
            discardPending = true;
            drawnTile = popPickTile();
            if (drawnTile < 0)
            {
                return;
            }
            tileDrawn = true;
        }
        // The drawn tile is added only for the win test and removed again below, so the hand row
        // holds 13 while the kong test runs.
        tileCounts[aiDrawTable[base]][drawnTile]++;
        loadHand(tileCounts[aiDrawTable[base]]);
        boolean canWin = false;
        pairTaken = false;
        if (checkWinPattern(tileCounts[aiDrawTable[base]]) != 0 || isCompleteHand())
        {
            canWin = true;
        }
        tileCounts[aiDrawTable[base]][drawnTile]--;
        boolean canKong = isExactlyThree(tileCounts[aiDrawTable[base]], drawnTile);
        // A kong is possible when the draw makes four in hand, when a pong of that kind is already
        // melded, or when any kind already has four in hand.
        if (tileCounts[aiDrawTable[base + 1]][drawnTile] == 3 ||
                countKongs(tileCounts[aiDrawTable[base]]) > 0)
        {
            canKong = true;
        }

        if (canWin || canKong)
        {
            // This else belongs to the countKongs test. A four already in hand takes priority over
            // the drawn tile.
            if (countKongs(tileCounts[aiDrawTable[base]]) > 0)
                for (int k = 0; k < 34; k++)
                {
                    if (tileCounts[aiDrawTable[base]][k] == 4)
                    {
                        kongTile = k;
                        break;
                    }
                }
            else
                kongTile = drawnTile;
            state = aiDrawTable[base + 2];
            setActionFlags(canWin, canKong, false, false, false, true);
        }
        else
        {
            state = aiDrawTable[base + 3];
            concealedCount = countTiles(tileCounts[aiDrawTable[base]]);
        }
    }

    private void checkCallOptions(int position)
    {
        int aiPlayerIndex = position == 9 ? 0 : position == 10 ? 1 : 2;
        int base = aiPlayerIndex * 5;
        if (options[0])
        {
            // actionPending makes the action start only once while the claim plays out.
            if (!actionPending)
            {
                actionPending = true;
                state = 22;
                claimSeat = aiClaimTable[base];
                claimKind = 0;
            }
        }
        else if (options[1] && canCallTile(1, aiStrategies[aiClaimTable[base + 1]], kongTile, aiClaimTable[base + 1]))
        {
            if (!actionPending)
            {
                actionPending = true;
                state = 22;
                claimSeat = aiClaimTable[base];
                claimKind = 1;
            }
        }
        else if (options[2] && canCallTile(2, aiStrategies[aiClaimTable[base + 1]], lastDiscardTile, aiClaimTable[base + 1]))
        {
            if (!actionPending)
            {
                actionPending = true;
                state = 22;
                claimSeat = aiClaimTable[base];
                claimKind = 2;
            }
        }
        else if (options[3] && canCallTile(3, aiStrategies[aiClaimTable[base + 1]], lastDiscardTile, aiClaimTable[base + 1]))
        {
            if (!actionPending)
            {
                actionPending = true;
                state = 22;
                claimSeat = aiClaimTable[base];
                claimKind = 3;
            }
        }
        else
        {
            if (options[5])
            {
                state = aiClaimTable[base + 3];
                concealedCount = countTiles(tileCounts[aiClaimTable[base + 4]]);
            }
            else if (claimOffered)
            {
                claimOffered = false;
                advanceTurn(discarderPosition);
            }
        }
    }

    private void selectTile(int position)
    {
        int base = (position == 9 ? 0 : position == 10 ? 1 : 2) << 1;
        // Runs over two calls. The first picks the slot into discardSlot, and the second resolves it to
        // a kind and starts the discard.
        if (!aiDiscardChosen)
        {
            discardSlot = chooseDiscard(aiDiscardTable[base], aiStrategies[aiDiscardTable[base + 1]]);
            aiDiscardChosen = true;
        }
        else
        {
            aiDiscardChosen = false;
            beginDiscard(position, findTileToDiscard(aiDiscardTable[base], discardSlot));
        }
    }

    private void evaluateDiscard(int position, int discardedTile)
    {
        playMusic(3, 1);
        discardPile[discardPileSize++] = (byte) discardedTile;
        lastDiscardTile = discardedTile;
        kongTile = lastDiscardTile;
        lastDiscarder = position - 8;
        discarderPosition = position;
        int claimant = discarderPosition, winCandidate = discarderPosition;
        // Wins are checked first, for the three other positions in turn order, wrapping 11 to 8.
        for (int k = 0; k < 3; k++)
        {
            if (++winCandidate > 11)
                winCandidate = 8;
            int base = (winCandidate - 8) << 1;
            tileCounts[base][lastDiscardTile]++;
            boolean canHu = false;
            loadHand(tileCounts[base]);
            pairTaken = false;
            if (isCompleteHand() || checkWinPattern(tileCounts[base]) != 0)
                canHu = true;
            tileCounts[base][lastDiscardTile]--;
            if (canHu)
            {
                if (winCandidate == 8)
                {
                    chowMask = getSequenceFlags(tileCounts[base], lastDiscardTile);
                    if (chowMask > 0)
                    {
                        chowOptionCount = 0;
                        if ((chowMask & 4) > 0)
                        {
                            chowOptionCount++;
                        }
                        if ((chowMask & 1) > 0)
                        {
                            chowOptionCount++;
                        }
                        if ((chowMask & 2) > 0)
                        {
                            chowOptionCount++;
                        }
                    }
                    setActionFlags(true, isExactlyThree(tileCounts[base], lastDiscardTile), hasAtLeastTwo(tileCounts[base], lastDiscardTile), discarderPosition == 11 && chowMask != 0, true, false);
                    state = 12;
                    cursorY = 0;
                    claimOffered = true;
                    cursorX = 0;
                    return;
                }
                // An AI player claims the win only when its seatTeams value differs from the
                // discarder's.
                if (seatTeams[base >> 1] != seatTeams[lastDiscarder])
                {
                    state = 22;
                    claimSeat = base >> 1;
                    claimKind = 0;
                    waitTimer = 0;
                    claimOffered = true;
                    return;
                }

            }
        }

        for (int x = 0; x < 3; x++)
        {
            if (++claimant > 11)
                claimant = 8;
            int base = (claimant - 8) * 2;
            // Holding three allows a kong and holding two or more allows a pong, as the
            // names say.
            boolean canKong = isExactlyThree(tileCounts[base], lastDiscardTile);
            boolean canPong = hasAtLeastTwo(tileCounts[base], lastDiscardTile);
            if (canKong || canPong)
            {
                if (claimant == 8)
                {
                    chowMask = getSequenceFlags(tileCounts[base], lastDiscardTile);
                    if (chowMask > 0)
                    {
                        chowOptionCount = 0;
                        if ((chowMask & 4) > 0)
                            chowOptionCount++;
                        if ((chowMask & 1) > 0)
                            chowOptionCount++;
                        if ((chowMask & 2) > 0)
                            chowOptionCount++;
                    }
                    setActionFlags(false, canKong, canPong, discarderPosition == 11 && chowMask != 0, true, false);
                    state = 12;
                    cursorY = 0;
                    claimOffered = true;
                    cursorX = canKong ? 1 : 2;
                    return;
                }
                setActionFlags(false, canKong, canPong, false, true, false);
                state = 12 + base;
                claimOffered = true;
                return;
            }

        }

        // Only the next position may take a run.
        claimant = discarderPosition;
        claimant++;
        if (claimant > 11)
            claimant = 8;
        int base = (claimant - 8) << 1;
        chowMask = getSequenceFlags(tileCounts[base], lastDiscardTile);
        if (chowMask > 0)
        {
            chowOptionCount = 0;
            if ((chowMask & 4) > 0)
                chowOptionCount++;
            if ((chowMask & 1) > 0)
                chowOptionCount++;
            if ((chowMask & 2) > 0)
                chowOptionCount++;
            setActionFlags(false, false, false, true, true, false);
            cursorX = 3;
            if (claimant != 8)
                cursorY = randomByte() % chowOptionCount;
            state = 12 + base;
            claimOffered = true;
        }
    }

    private void advanceTurn(int position)
    {
        // Positions run 8–11 and wrap from 11 to 8. tileDrawn false means the next player draws.
        position++;
        if (position > 11)
            position = 8;
        state = position;
        tileDrawn = false;
    }

    private void setState(int newState, boolean setDrawFlag)
    {
        state = newState;
        tileDrawn = setDrawFlag;
    }

    private int popPickTile()
    {
        // wall is a stack. Tiles are taken from its end and wallCount is the number left.
        if (wallCount > 0)
            return wall[--wallCount];
        state = 20;
        return -1;
    }

    private int findTileToDiscard(int handRow, int handSlot)
    {
        int meldedCount = countMeldTiles(tileCounts[handRow + 1], handRow >> 1);
        // Slot 13 with exactly 13 tiles counted means the kept drawn tile, which is not in the
        // hand row.
        if (handSlot == 13 && countTiles(tileCounts[handRow]) + meldedCount == 13)
        {
            return drawnTile;
        }
        // The target is a slot in a layout where the melded tiles take the first `meldedCount` slots
        // and the sorted concealed tiles follow. Example: one pong (meldedCount 3) and handSlot
        // 5 give left 3, which returns the kind holding the third concealed tile. -1 means the
        // slot lies past the last tile.
        int left = handSlot - meldedCount;
        left++;
        for (int i = 0; i < 34; i++)
        {
            if (tileCounts[handRow][i] > 0)
                left -= tileCounts[handRow][i];
            if (left <= 0)
                return i;
        }
        return -1;
    }

    private byte takeTileFromPool(int start)
    {
        byte tileKind = (byte) start;
        while (tileCounts[8][tileKind] <= 0)
        {
            // Steps by 3 modulo 34. Since 3 and 34 share no factor, every one of the 34 kinds is
            // visited before the walk returns to start, so -1 means the whole pool row is empty.
            // Example: start 32 visits 32, 1, 4, and so on. start must be 0–33.
            if ((tileKind += 3) >= 34)
                tileKind = (byte) (tileKind - 34);
            if (tileKind == start)
                return -1;
        }
        tileCounts[8][tileKind]--;
        return tileKind;
    }

    // 1: seven pairs, 2: thirteen orphans, 3: tiles of each suit three apart, 0: none
    private int checkWinPattern(byte[] hand)
    {
        // Every call overwrites specialHand, which is true only when a special pattern matched.
        if (countTiles(hand) != 14)
        {
            specialHand = false;
            return 0;
        }
        int pairs = countPairs(hand);
        // A four counts as two pairs. With exactly 14 tiles this means seven pairs in all.
        if (pairs + countKongs(hand) * 2 == 7)
        {
            specialHand = true;
            return 1;
        }
        // With 14 tiles, one pair plus all 13 kinds present leaves room for no other tile.
        if (pairs == 1)
        {
            boolean allPresent = true;
            for (int k = 0; k < terminalsAndHonors.length; k++)
                if (hand[terminalsAndHonors[k]] == 0)
                {
                    allPresent = false;
                    break;
                }
            if (allPresent)
            {
                specialHand = true;
                return 2;
            }
        }
        // rankTaken is keyed by rank within the suit, so each rank position may be used by only
        // one suit. There are no repeats and at most nine suited tiles.
        if (pairs == 0 && countKongs(hand) == 0 && countTriplets(hand) == 0 && sumPrefix(hand, 27) <= 9)
        {
            boolean threeApart = true;

            boolean rankTaken[] = new boolean[9];

            // Clear the per-position marks
            for (int i = 0; i < 9; i++)
            {
                rankTaken[i] = false;
            }

            // First suit: held tiles must be three apart
            for (int i = 0; i < 9; i++)
            {
                if (hand[i] > 0)
                {
                    rankTaken[i] = true;
                    // The next tile must be absent
                    if (i + 1 < 9 && hand[i + 1] == 0)
                    {
                        // ...and so must the one after it
                        if (i + 2 < 9 && hand[i + 2] > 0)
                        {
                            threeApart = false;
                            break;
                        }
                    }
                    else if (i + 1 < 9 && hand[i + 1] > 0)
                    {
                        threeApart = false;
                        break;
                    }
                    i++; // Skip next
                }
            }

            if (threeApart)
            {
                // Second suit: same spacing, on positions the first suit left free
                for (int i = 9; i < 18; i++)
                {
                    if (hand[i] > 0)
                    {
                        if (rankTaken[i - 9])
                        {
                            threeApart = false;
                            break;
                        }
                        rankTaken[i - 9] = true;
                        // The next two tiles must be absent
                        if (i + 1 < 18 && hand[i + 1] == 0)
                        {
                            if (i + 2 < 18 && hand[i + 2] > 0)
                            {
                                threeApart = false;
                                break;
                            }
                        }
                        else if (i + 1 < 18 && hand[i + 1] > 0)
                        {
                            threeApart = false;
                            break;
                        }
                        i++; // Skip next
                    }
                }

                if (threeApart)
                {
                    // Third suit: same spacing, on positions the other suits left free
                    for (int i = 18; i < 27; i++)
                    {
                        if (hand[i] > 0)
                        {
                            if (rankTaken[i - 18])
                            {
                                threeApart = false;
                                break;
                            }
                            rankTaken[i - 18] = true;
                            // The next two tiles must be absent
                            if (i + 1 < 27 && hand[i + 1] == 0)
                            {
                                if (i + 2 < 27 && hand[i + 2] > 0)
                                {
                                    threeApart = false;
                                    break;
                                }
                            }
                            else if (i + 1 < 27 && hand[i + 1] > 0)
                            {
                                threeApart = false;
                                break;
                            }
                            i++; // Skip next
                        }
                    }
                }
            }

            if (threeApart)
            {
                specialHand = true;
                return 3;
            }
        }
        specialHand = false;
        return 0;
    }

    /**
     * Backtracks over splitCounts, trying kong, triplet, the single pair and then a run at each kind.
     * On success splitCounts stays consumed and handMelds holds (type, tile) pairs: 0 kong, 1 triplet,
     * 2 run, 3 pair, with pairTile the pair. On failure every count is restored. Callers must clear
     * pairTaken first. handMelds fits five entries.
     */
    private boolean isCompleteHand()
    {
        if (countTiles(splitCounts) == 0)
        {
            // The hand is complete only when every count is used up and exactly one pair was
            // taken.
            if (pairTaken)
                return true;
            return false;
        }
        for (int idx = 0; idx < 34; idx++)
        {
            if (splitCounts[idx] == 0) continue;
            if (splitCounts[idx] == 4)
            {
                splitCounts[idx] -= 4;
                handMelds[handMeldSize++] = 0;
                handMelds[handMeldSize++] = idx;
                if (isCompleteHand())
                    return true;
                handMeldSize -= 2;
                splitCounts[idx] += 4;
            }
            if (splitCounts[idx] >= 3)
            {
                splitCounts[idx] -= 3;
                handMelds[handMeldSize++] = 1;
                handMelds[handMeldSize++] = idx;
                if (isCompleteHand())
                    return true;
                handMeldSize -= 2;
                splitCounts[idx] += 3;
            }
            if (!pairTaken && splitCounts[idx] >= 2)
            {
                pairTaken = true;
                pairTile = idx;
                splitCounts[idx] -= 2;
                handMelds[handMeldSize++] = 3;
                handMelds[handMeldSize++] = idx;
                if (isCompleteHand())
                    return true;
                handMeldSize -= 2;
                splitCounts[idx] += 2;
                pairTaken = false;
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
            if (splitCounts[idx + 1] > 0 && splitCounts[idx + 2] > 0)
            {
                splitCounts[idx]--;
                splitCounts[idx + 1]--;
                splitCounts[idx + 2]--;
                handMelds[handMeldSize++] = 2;
                handMelds[handMeldSize++] = idx;
                if (isCompleteHand())
                    return true;
                handMeldSize -= 2;
                splitCounts[idx]++;
                splitCounts[idx + 1]++;
                splitCounts[idx + 2]++;
            }
        }
        return false;
    }

    private static boolean hasAtLeastTwo(byte[] hand, int tile)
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

    private int countMeldTiles(byte[] hand, int playerIndex)
    {
        int total = 0;
        for (int k = 0; k < 34; k++)
        {
            total += hand[k];
            // Each kong flagged in kongTypes counts as three tiles.
            if (hand[k] == 4 && kongTypes[playerIndex][k] > 0)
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

    private int countKongsOfType(int playerIndex, int kongType)
    {
        int count = 0;
        for (int k = 0; k < 34; k++)
        {
            if (kongTypes[playerIndex][k] == kongType)
            {
                count++;
            }
        }
        return count;
    }

    //判断编号为goalId的条件是否成立,成立时清除patternsAllowed中相应的标记
    private boolean isGoalMet(int goalId) {
        // Every case that returns true may first clear one or more patternsAllowed entries, so calling
        // this changes state even when the result is ignored. Evaluating ids in a different order
        // can leave different flags set. Cases that return false never touch patternsAllowed.
        switch(goalId) {
            case 0:
                if (this.fullHandCounts[27] >= 3 && this.fullHandCounts[28] >= 3 && this.fullHandCounts[29] >= 3 && this.fullHandCounts[30] >= 3) {
                    this.patternsAllowed[59] = false;
                    this.patternsAllowed[60] = false;
                    this.patternsAllowed[37] = false;
                    this.patternsAllowed[47] = false;
                    return true;
                } else {
                    return false;
                }
            case 1:
                // Exactly 3 each, so holding four of any of these tiles fails.
                if (this.fullHandCounts[31] == 3 && this.fullHandCounts[32] == 3 && this.fullHandCounts[33] == 3) {
                    this.patternsAllowed[58] = false;
                    return true;
                }

                return false;
            case 2:
                // All tiles held must come from indices 10, 11, 12, 14, 16 and 32. The total must
                // reach 14.
                if (this.fullHandCounts[10] + this.fullHandCounts[11] + this.fullHandCounts[12] + this.fullHandCounts[14] + this.fullHandCounts[16] + this.fullHandCounts[32] >= 14) {
                    this.patternsAllowed[48] = false;
                    if (this.fullHandCounts[32] > 0) {
                        this.patternsAllowed[21] = false;
                    }

                    return true;
                }

                return false;
            case 3:
                for(int suit = 0; suit < 3; ++suit) {
                    int complete = 1;
                    // A single suit must have at least 3 of rank 0, at least 3 of rank 8, and one
                    // of each of ranks 1 to 7. That is 13 tiles minimum.
                    if (this.fullHandCounts[9 * suit] < 3) {
                        complete = 0;
                    }

                    for(int rank = 1; rank < 8; ++rank) {
                        if (this.fullHandCounts[rank + 9 * suit] <= 0) {
                            complete = 0;
                            break;
                        }
                    }

                    if (this.fullHandCounts[9 * suit + 8] < 3) {
                        complete = 0;
                    }

                    if (complete != 0) {
                        this.patternsAllowed[21] = false;
                        return true;
                    }
                }

                return false;
            case 4: {
                int kongCount = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 0) {
                        ++kongCount;
                    }
                }

                if (kongCount == 4) {
                    return true;
                }

                return false;
            }
            case 5: {
                int firstIndex = 0;

                for(int tile = 0; tile < 34; ++tile) {
                    if (this.fullHandCounts[tile] > 0) {
                        firstIndex = tile;
                        break;
                    }
                }

                int allPairs = 1;

                // Starts at the lowest held tile and needs the seven consecutive indices each held
                // exactly twice.
                for(int tile = firstIndex; tile < firstIndex + 7; ++tile) {
                    if (this.fullHandCounts[tile] != 2) {
                        allPairs = 0;
                        break;
                    }
                }

                if (allPairs != 0) {
                    this.patternsAllowed[21] = false;
                    this.patternsAllowed[55] = false;
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            }
            case 6:
                if (this.fullHandCounts[0] > 0 && this.fullHandCounts[8] > 0 && this.fullHandCounts[9] > 0 && this.fullHandCounts[17] > 0 && this.fullHandCounts[18] > 0 && this.fullHandCounts[26] > 0 && this.fullHandCounts[27] > 0 && this.fullHandCounts[28] > 0 && this.fullHandCounts[29] > 0 && this.fullHandCounts[30] > 0 && this.fullHandCounts[31] > 0 && this.fullHandCounts[32] > 0 && this.fullHandCounts[33] > 0) {
                    this.patternsAllowed[50] = false;
                    this.patternsAllowed[55] = false;
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            case 7: {
                int terminalTriplets = 0;

                for(int suit = 0; suit < 3; ++suit) {
                    if (this.fullHandCounts[suit * 9] == 3) {
                        ++terminalTriplets;
                    }

                    if (this.fullHandCounts[suit * 9 + 8] == 3) {
                        ++terminalTriplets;
                    }
                }

                // Counts rank-0 and rank-8 triplets of exactly 3 across the three suits. Four of
                // the six are needed.
                if (terminalTriplets == 4) {
                    this.patternsAllowed[47] = false;
                    this.patternsAllowed[64] = false;
                    this.patternsAllowed[31] = false;
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            }
            case 8: {
                int windTriplets = 0;

                for(int tile = 27; tile < 31; ++tile) {
                    if (this.fullHandCounts[tile] == 3) {
                        ++windTriplets;
                    }
                }

                if (windTriplets >= 3 && countPairs(this.fullHandCounts) == 1) {
                    this.patternsAllowed[37] = false;
                    return true;
                }

                return false;
            }
            case 9: {
                return false;
            }
            case 13:
                if (countKongs(this.fullHandCounts) == 3 && countTiles(this.fullHandCounts) == 14) {
                    int firstKong = 0;

                    for(int tile = 0; tile < 27; ++tile) {
                        if (this.fullHandCounts[tile] == 4) {
                            firstKong = tile;
                            break;
                        }
                    }

                    // firstKong % 9 <= 6 keeps firstKong + 2 inside the same suit. For example,
                    // rank 4 checks ranks 5 and 6. When no suit kong exists, firstKong stays 0.
                    if (firstKong % 9 <= 6 && this.fullHandCounts[firstKong + 1] == 4 && this.fullHandCounts[firstKong + 2] == 4) {
                        this.patternsAllowed[23] = false;
                        this.patternsAllowed[68] = false;
                        this.patternsAllowed[63] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 10:
                if (sumPrefix(this.fullHandCounts, 27) == 0) {
                    this.patternsAllowed[47] = false;
                    return true;
                }

                return false;
            case 11:
                if (countKongsOfType(this.winnerSeat, 1) + countTriplets(this.tileCounts[this.winnerSeat << 1]) == 4) {
                    this.patternsAllowed[47] = false;
                    this.patternsAllowed[61] = false;
                    return true;
                }

                return false;
            case 12:
                for(int suit = 0; suit < 3; ++suit) {
                    if (this.fullHandCounts[suit * 9] > 0) {
                        int allPairs = 1;

                        for(int rank = 0; rank < 9; ++rank) {
                            // Ranks 3 and 5 are skipped. The other seven ranks of the suit must be
                            // pairs, which makes 14 tiles.
                            if (rank != 3 && rank != 5 && this.fullHandCounts[suit * 9 + rank] != 2) {
                                allPairs = 0;
                                break;
                            }
                        }

                        if (allPairs != 0) {
                            this.patternsAllowed[62] = false;
                            this.patternsAllowed[18] = false;
                            this.patternsAllowed[21] = false;
                            return true;
                        }
                    }
                }

                return false;
            case 14: {
                int[] tiles = new int[4];
                int found = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 1 && this.handMelds[slot + 1] < 27) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                                this.patternsAllowed[22] = false;
                                this.patternsAllowed[47] = false;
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
                    if (this.handMelds[slot] == 2) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                int kongCount = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 0) {
                        ++kongCount;
                    }
                }

                if (kongCount == 3) {
                    return true;
                }

                return false;
            }
            case 17: {
                int allTerminal = 1;

                for(int slot = 0; slot < 10; slot += 2) {
                    // Every slot must be kind 1 or 3 holding rank 0, rank 8 or a tile from 27 up.
                    // An empty slot fails.
                    if (this.handMelds[slot] != 1 && this.handMelds[slot] != 3 || this.handMelds[slot + 1] % 9 != 0 && this.handMelds[slot + 1] % 9 != 8 && this.handMelds[slot + 1] < 27) {
                        allTerminal = 0;
                        break;
                    }
                }

                if (allTerminal != 0) {
                    this.patternsAllowed[47] = false;
                    return true;
                }

                return false;
            }
            case 18:
                if (countPairs(this.fullHandCounts) == 7) {
                    this.patternsAllowed[55] = false;
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            case 19:
                if (checkWinPattern(this.fullHandCounts) == 3 && sumPrefix(this.fullHandCounts, 27) == 7) {
                    this.patternsAllowed[50] = false;
                    this.patternsAllowed[55] = false;
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            case 20: {
                int allOdd = 1;

                for(int slot = 0; slot < 10; slot += 2) {
                    // Every slot must be kind 1 or 3 on a suit tile whose index modulo 9 is odd.
                    if (this.handMelds[slot] != 1 && this.handMelds[slot] != 3 || this.handMelds[slot + 1] % 9 % 2 != 1 || this.handMelds[slot + 1] >= 27) {
                        allOdd = 0;
                        break;
                    }
                }

                if (allOdd != 0) {
                    this.patternsAllowed[47] = false;
                    this.patternsAllowed[67] = false;
                    return true;
                }

                return false;
            }
            case 21: {
                int firstIndex = 0;

                for(int tile = 0; tile < 34; ++tile) {
                    if (this.fullHandCounts[tile] > 0) {
                        firstIndex = tile;
                        break;
                    }
                }

                int suit = firstIndex / 9;
                if (sumPrefix(this.fullHandCounts, suit * 9) == 0 && sumRange(this.fullHandCounts, (suit + 1) * 9, 34) == 0) {
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            }
            case 22: {
                int[] tiles = new int[4];
                int found = 0;

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 2) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                            this.patternsAllowed[23] = false;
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
                    if (this.handMelds[slot] == 1 && this.handMelds[slot + 1] < 27) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                                this.patternsAllowed[22] = false;
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
            case 24:
                // Only ranks 6 to 8 of each suit may be held.
                if (sumPrefix(this.fullHandCounts, 6) == 0 && sumRange(this.fullHandCounts, 9, 15) == 0 && sumRange(this.fullHandCounts, 18, 24) == 0 && sumRange(this.fullHandCounts, 27, 34) == 0) {
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            case 25:
                // Only ranks 3 to 5 of each suit may be held.
                if (sumPrefix(this.fullHandCounts, 3) == 0 && sumRange(this.fullHandCounts, 6, 12) == 0 && sumRange(this.fullHandCounts, 15, 21) == 0 && sumRange(this.fullHandCounts, 24, 34) == 0) {
                    this.patternsAllowed[67] = false;
                    return true;
                }

                return false;
            case 26:
                // Only ranks 0 to 2 of each suit may be held.
                if (sumRange(this.fullHandCounts, 3, 9) == 0 && sumRange(this.fullHandCounts, 12, 18) == 0 && sumRange(this.fullHandCounts, 21, 34) == 0) {
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            case 27:
                for(int suit = 0; suit < 3; ++suit) {
                    // The first suit holding 9 or more tiles decides the result. Later suits are
                    // never checked.
                    if (sumRange(this.fullHandCounts, suit * 9, suit * 9 + 9) >= 9) {
                        if (allNonZero(this.fullHandCounts, suit * 9, suit * 9 + 9)) {
                            return true;
                        }

                        return false;
                    }
                }

                return false;
            case 28:
                if (countTiles(this.fullHandCounts) == 14 && sumRange(this.fullHandCounts, 27, 34) == 0) {
                    int valid = 1;

                    int suitCount;
                    for(int suit = 0; suit < 3; ++suit) {
                        // Each suit must either hold 6 tiles with all of ranks 0 to 2 and 6 to 8
                        // present, or hold exactly 2 tiles that are both rank 4.
                        if ((suitCount = sumRange(this.fullHandCounts, suit * 9, suit * 9 + 9)) == 6) {
                            if (!allNonZero(this.fullHandCounts, suit * 9, suit * 9 + 3) || !allNonZero(this.fullHandCounts, suit * 9 + 6, suit * 9 + 9)) {
                                valid = 0;
                                break;
                            }
                        } else {
                            if (suitCount != 2) {
                                valid = 0;
                                break;
                            }

                            if (this.fullHandCounts[suit * 9 + 4] != 2) {
                                valid = 0;
                                break;
                            }
                        }
                    }

                    if (valid != 0) {
                        this.patternsAllowed[69] = false;
                        this.patternsAllowed[71] = false;
                        this.patternsAllowed[75] = false;
                        this.patternsAllowed[62] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 29: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 2) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                if (sumRange(this.fullHandCounts, 27, 34) == 0) {
                    int triplets = countTriplets(this.fullHandCounts);
                    int kongs = countKongs(this.fullHandCounts);
                    // Needs the pair and each extra set to sit on rank 4. With one triplet and no
                    // kong the three rank-4 counts must total 6 + 2 = 8.
                    if (this.fullHandCounts[4] + this.fullHandCounts[13] + this.fullHandCounts[22] == 6 + 2 * triplets + 3 * kongs) {
                        this.patternsAllowed[67] = false;
                        return true;
                    }

                    return false;
                }

                return false;
            case 31:
                if (countTriplets(this.fullHandCounts) + countKongs(this.fullHandCounts) >= 3) {
                    for(int rank = 0; rank < 9; ++rank) {
                        // The same rank must be held at least three times in all three suits.
                        if (this.fullHandCounts[rank] >= 3 && this.fullHandCounts[rank + 9] >= 3 && this.fullHandCounts[rank + 18] >= 3) {
                            return true;
                        }
                    }
                }

                return false;
            case 32:
                if (countTriplets(this.tileCounts[this.winnerSeat << 1]) == 3) {
                    return true;
                }

                return false;
            case 33:
                if (checkWinPattern(this.fullHandCounts) == 3) {
                    this.patternsAllowed[50] = false;
                    this.patternsAllowed[55] = false;
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            case 34:
                if (sumPrefix(this.fullHandCounts, 9) >= 3 && sumRange(this.fullHandCounts, 9, 18) >= 3 && sumRange(this.fullHandCounts, 18, 27) >= 3) {
                    int firstSuit = 3;

                    for(int suit = 0; suit < 3; ++suit) {
                        // Suits are picked greedily. The first suit holding ranks 0, 3 and 6 is
                        // used, then the first other suit holding ranks 1, 4 and 7, and only the
                        // remaining suit is tested for ranks 2, 5 and 8.
                        if (this.fullHandCounts[suit * 9] > 0 && this.fullHandCounts[suit * 9 + 3] > 0 && this.fullHandCounts[suit * 9 + 6] > 0) {
                            firstSuit = suit;
                            break;
                        }
                    }

                    if (firstSuit < 3) {
                        int secondSuit = 3;

                        for(int suit = 0; suit < 3; ++suit) {
                            if (suit != firstSuit && this.fullHandCounts[suit * 9 + 1] > 0 && this.fullHandCounts[suit * 9 + 4] > 0 && this.fullHandCounts[suit * 9 + 7] > 0) {
                                secondSuit = suit;
                                break;
                            }
                        }

                        if (secondSuit < 3) {
                            for(int suit = 0; suit < 3; ++suit) {
                                if (suit != firstSuit && suit != secondSuit && this.fullHandCounts[suit * 9 + 2] > 0 && this.fullHandCounts[suit * 9 + 5] > 0 && this.fullHandCounts[suit * 9 + 8] > 0) {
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
                if (sumRange(this.fullHandCounts, 27, 34) == 0 && sumPrefix(this.fullHandCounts, 5) == 0 && sumRange(this.fullHandCounts, 9, 14) == 0 && sumRange(this.fullHandCounts, 18, 23) == 0) {
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            case 36:
                // Only ranks 0 to 3 of each suit may be held.
                if (sumRange(this.fullHandCounts, 22, 34) == 0 && sumRange(this.fullHandCounts, 4, 9) == 0 && sumRange(this.fullHandCounts, 13, 18) == 0) {
                    this.patternsAllowed[75] = false;
                    return true;
                }

                return false;
            case 37:
                if (countTriplets(this.fullHandCounts) >= 3) {
                    int windTriplets = 0;

                    for(int tile = 27; tile < 31; ++tile) {
                        if (this.fullHandCounts[tile] == 3) {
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
                    if (allNonZero(this.fullHandCounts, suit * 9, suit * 9 + 3)) {
                        firstSuit = suit;
                        break;
                    }
                }

                if (firstSuit < 3) {
                    int secondSuit = 3;

                    for(int suit = 0; suit < 3; ++suit) {
                        if (suit != firstSuit && allNonZero(this.fullHandCounts, suit * 9 + 3, suit * 9 + 6)) {
                            secondSuit = suit;
                            break;
                        }
                    }

                    if (secondSuit < 3) {
                        for(int suit = 0; suit < 3; ++suit) {
                            if (suit != firstSuit && suit != secondSuit && allNonZero(this.fullHandCounts, suit * 9 + 6, suit * 9 + 9)) {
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
                if (sumPrefix(this.fullHandCounts, 10) == 0 && this.fullHandCounts[11] == 0 && this.fullHandCounts[15] == 0 && this.fullHandCounts[23] == 0 && this.fullHandCounts[24] == 0 && sumRange(this.fullHandCounts, 27, 33) == 0) {
                    this.patternsAllowed[74] = false;
                    return true;
                }

                return false;
            case 40:
                if (countTriplets(this.fullHandCounts) + countKongs(this.fullHandCounts) <= 1) {
                    int firstSuitCount = sumPrefix(this.fullHandCounts, 9);
                    int secondSuitCount = sumRange(this.fullHandCounts, 9, 18);
                    int thirdSuitCount = sumRange(this.fullHandCounts, 18, 27);
                    if (firstSuitCount >= 3 && secondSuitCount >= 3 && thirdSuitCount >= 3) {
                        int suit = firstSuitCount > secondSuitCount ? 1 : 0;

                        for(int start = suit * 9; start < suit * 9 + 7; ++start) {
                            if (allNonZero(this.fullHandCounts, start, start + 3) && sumRange(this.fullHandCounts, start, start + 3) <= 4) {
                                int rank = start % 9;
                                if (allNonZero(this.fullHandCounts, rank, rank + 3) && allNonZero(this.fullHandCounts, rank + 9, rank + 12) && allNonZero(this.fullHandCounts, rank + 18, rank + 21)) {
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
                    if (this.handMelds[slot] == 1 && this.handMelds[slot + 1] < 27) {
                        ++found;
                        marked[this.handMelds[slot + 1]] = true;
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
                if (this.discardPending && this.wallCount == 0) {
                    this.patternsAllowed[79] = false;
                    return true;
                }

                return false;
            case 44:
                if (!this.discardPending && this.wallCount == 0) {
                    return true;
                }

                return false;
            case 45:
                if (this.discardPending && this.afterKong) {
                    this.patternsAllowed[79] = false;
                    return true;
                }

                return false;
            case 77: {
                // The tile under test is drawnTile while a discard is pending and lastDiscardTile otherwise.
                // Cases 57, 76 and 78 make the same choice.
                int tile = this.discardPending ? this.drawnTile : this.lastDiscardTile;
                // && binds tighter than ||, so a tile of rank 7 passes the outer test without the
                // tile - 2 and tile + 2 checks. Ranks 1 to 6 need the tile next to the held run
                // empty on each side that exists; rank 1 has no left check.
                if (this.fullHandCounts[tile] != 2 && tile < 27 && tile % 9 > 0 && tile % 9 < 8 && this.tileCounts[this.winnerSeat << 1][tile - 1] > 0 && this.tileCounts[this.winnerSeat << 1][tile + 1] > 0 && ((tile % 9 > 1 && this.tileCounts[this.winnerSeat << 1][tile - 2] == 0 || tile % 9 == 1) && tile % 9 < 7 && this.tileCounts[this.winnerSeat << 1][tile + 2] == 0 || tile % 9 == 7)) {
                    return true;
                }

                return false;
            }
            case 47:
                if (countTriplets(this.fullHandCounts) + countKongs(this.fullHandCounts) == 4 && countPairs(this.fullHandCounts) == 1) {
                    return true;
                }

                return false;
            case 48: {
                int usedSuits = 0;

                for(int suit = 0; suit < 3; ++suit) {
                    if (sumRange(this.fullHandCounts, suit * 9, suit * 9 + 9) > 0) {
                        ++usedSuits;
                    }
                }

                // Exactly one suit is held, and at least one tile from 27 to 33.
                if (usedSuits == 1 && sumRange(this.fullHandCounts, 27, 34) > 0) {
                    return true;
                }

                return false;
            }
            case 49: {
                int firstSuitCount = sumPrefix(this.fullHandCounts, 9);
                int secondSuitCount = sumRange(this.fullHandCounts, 9, 18);
                int thirdSuitCount = sumRange(this.fullHandCounts, 18, 27);
                if (firstSuitCount >= 3 && secondSuitCount >= 3 && thirdSuitCount >= 3) {
                    for(int suit = 0; suit < 3; ++suit) {
                        for(int rank = 0; rank <= 4; ++rank) {
                            if (allNonZero(this.fullHandCounts, suit * 9 + rank, suit * 9 + rank + 3)) {
                                int nextSuit = suit + 1 > 2 ? suit - 2 : suit + 1;
                                int lastSuit = suit + 2 > 2 ? suit - 1 : suit + 2;
                                if (allNonZero(this.fullHandCounts, nextSuit * 9 + rank + 1, nextSuit * 9 + rank + 4) && allNonZero(this.fullHandCounts, lastSuit * 9 + rank + 2, lastSuit * 9 + rank + 5) || allNonZero(this.fullHandCounts, nextSuit * 9 + rank + 1, nextSuit * 9 + rank + 4) && allNonZero(this.fullHandCounts, lastSuit * 9 + rank + 2, lastSuit * 9 + rank + 5)) {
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
                if (sumPrefix(this.fullHandCounts, 9) > 0 && sumRange(this.fullHandCounts, 9, 18) > 0 && sumRange(this.fullHandCounts, 18, 27) > 0 && sumRange(this.fullHandCounts, 27, 31) > 0 && sumRange(this.fullHandCounts, 31, 34) > 0) {
                    return true;
                }

                return false;
            case 51:
                if (!this.discardPending && countTiles(this.tileCounts[this.winnerSeat << 1]) < 3) {
                    this.patternsAllowed[78] = false;
                    return true;
                }

                return false;
            case 52:
                if (countKongsOfType(this.winnerSeat, 1) >= 2) {
                    return true;
                }

                return false;
            case 53: {
                int dragonTriplets = 0;

                for(int tile = 31; tile < 34; ++tile) {
                    if (this.fullHandCounts[tile] >= 3) {
                        ++dragonTriplets;
                    }
                }

                if (dragonTriplets >= 2) {
                    return true;
                }

                return false;
            }
            case 54:
                if (!this.specialHand) {
                    int triplets = countTriplets(this.fullHandCounts);
                    int kongs = countKongs(this.fullHandCounts);
                    // Same formula as case 30 applied to the six terminals. With no triplets or
                    // kongs they must total exactly 6.
                    if (this.fullHandCounts[0] + this.fullHandCounts[8] + this.fullHandCounts[9] + this.fullHandCounts[17] + this.fullHandCounts[18] + this.fullHandCounts[26] == 6 + triplets * 2 + kongs * 3) {
                        return true;
                    }
                }

                return false;
            case 55:
                // Concealed tiles plus three per group counted by countKongsOfType(winnerSeat, 1) must be
                // 13 on a pending discard (the drawn tile is not in the hand row). For example, two
                // such groups leave 7 tiles in hand.
                if (this.discardPending && countTiles(this.tileCounts[this.winnerSeat << 1]) + countKongsOfType(this.winnerSeat, 1) * 3 == 13) {
                    return true;
                }

                return false;
            case 56:
                if (countKongsOfType(this.winnerSeat, 2) >= 2) {
                    return true;
                }

                return false;
            case 57: {
                int tile = this.discardPending ? this.drawnTile : this.lastDiscardTile;
                int seen = 0;

                for(int k = 0; k < this.discardPileSize; ++k) {
                    if (this.discardPile[k] == tile) {
                        ++seen;
                    }
                }

                for(int row = 1; row <= 7; row += 2) {
                    seen += this.tileCounts[row][tile];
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
                    if (this.fullHandCounts[tile] == 3) {
                        return true;
                    }
                }

                return false;
            case 59:
                if (this.fullHandCounts[this.windOrder[this.dealerSeat]] == 3) {
                    return true;
                }

                return false;
            case 60:
                if (this.fullHandCounts[this.windOrder[this.winnerSeat]] == 3) {
                    return true;
                }

                return false;
            case 61:
                // Same count as case 55 but with no discard pending, so the total is 13. For
                // example, one group leaves 10 tiles in hand.
                if (!this.discardPending && countTiles(this.tileCounts[this.winnerSeat << 1]) + countKongsOfType(this.winnerSeat, 1) * 3 == 13) {
                    return true;
                }

                return false;
            case 62:
                if (sumRange(this.fullHandCounts, 27, 34) == 0 && countPairs(this.fullHandCounts) == 1 && countTriplets(this.fullHandCounts) == 0 && countKongs(this.fullHandCounts) == 0) {
                    return true;
                }

                return false;
            case 63:
                // Kongs beyond those counted by countKongsOfType(winnerSeat, 1) and countKongsOfType(winnerSeat, 2).
                if (countKongs(this.fullHandCounts) - countKongsOfType(this.winnerSeat, 1) - countKongsOfType(this.winnerSeat, 2) >= 1) {
                    return true;
                }

                return false;
            case 64: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 1 && this.handMelds[slot + 1] < 27) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                if (countTriplets(this.tileCounts[this.winnerSeat << 1]) == 2) {
                    return true;
                }

                return false;
            case 66:
                if (countKongsOfType(this.winnerSeat, 1) == 1) {
                    return true;
                }

                return false;
            case 67:
                if (sumRange(this.fullHandCounts, 27, 34) == 0 && this.fullHandCounts[0] + this.fullHandCounts[8] + this.fullHandCounts[9] + this.fullHandCounts[17] + this.fullHandCounts[18] + this.fullHandCounts[26] == 0) {
                    return true;
                }

                return false;
            case 68: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 2) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                    if (this.handMelds[k << 1] == 2) {
                        tiles[found++] = this.handMelds[(k << 1) + 1];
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
                    int suitCount = sumRange(this.fullHandCounts, 9 * suit, 9 * suit + 9);
                    if (maxCount < suitCount) {
                        maxCount = suitCount;
                        maxSuit = suit;
                    }
                }

                for(int rank = 0; rank < 4; ++rank) {
                    if (allNonZero(this.fullHandCounts, maxSuit * 9 + rank, maxSuit * 9 + rank + 6)) {
                        return true;
                    }
                }

                return false;
            }
            case 71: {
                int found = 0;
                int[] tiles = new int[4];

                for(int slot = 0; slot < 10; slot += 2) {
                    if (this.handMelds[slot] == 2 && (this.handMelds[slot + 1] % 9 == 0 || this.handMelds[slot + 1] % 9 == 6)) {
                        tiles[found++] = this.handMelds[slot + 1];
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
                if (sumRange(this.fullHandCounts, 27, 34) > 0) {
                    for(int tile = 0; tile < 27; ++tile) {
                        if ((tile % 9 == 0 || tile % 9 == 8) && this.fullHandCounts[tile] >= 3) {
                            return true;
                        }
                    }

                    return false;
                }

                return false;
            case 73:
                if (countKongsOfType(this.winnerSeat, 2) >= 1) {
                    return true;
                }

                return false;
            case 74:
                for(int suit = 0; suit < 3; ++suit) {
                    if (sumRange(this.fullHandCounts, suit * 9, suit * 9 + 9) == 0) {
                        return true;
                    }
                }

                return false;
            case 75:
                if (sumRange(this.fullHandCounts, 27, 34) == 0) {
                    return true;
                }

                return false;
            case 76: {
                // Honours, and tiles already held as exactly a pair, are rejected before any
                // neighbour lookups.
                int tile = this.discardPending ? this.drawnTile : this.lastDiscardTile;
                if (this.fullHandCounts[tile] == 2 || tile >= 27) {
                    return false;
                }

                int hasLeft = 0;
                int hasRight = 0;
                // The start is clamped at 0 so the range never goes negative. For ranks 0 and 1
                // this range reaches into the previous suit, but those ranks are decided by their
                // own branches below.
                boolean leftRun = allNonZero(this.tileCounts[this.winnerSeat << 1], tile - 2 < 0 ? 0 : tile - 2, tile);
                boolean rightRun = allNonZero(this.tileCounts[this.winnerSeat << 1], tile + 1, tile + 3);
                if (sumRange(this.tileCounts[this.winnerSeat << 1], tile - 2 < 0 ? 0 : tile - 2, tile) > 0) {
                    hasLeft = 1;
                }

                if (sumRange(this.tileCounts[this.winnerSeat << 1], tile + 1, tile + 3) > 0) {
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
                    if (!allNonZero(this.tileCounts[this.winnerSeat << 1], tile / 9 * 9, tile) && rightRun) {
                        return true;
                    }

                    return false;
                }

                // Mirror of rank 1: the two tiles below must be held and rank 8 must be absent.
                if (tile % 9 == 7) {
                    if (leftRun && !allNonZero(this.tileCounts[this.winnerSeat << 1], tile + 1, tile / 9 * 9 + 9)) {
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
                int tile = this.discardPending ? this.drawnTile : this.lastDiscardTile;
                // pairTile holds the tile index compared against here.
                if (countPairs(this.fullHandCounts) == 1 && tile == this.pairTile) {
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
	
	// 绘制提示文字
	private void drawBanner(String text) {
		if (font.stringWidth(text) < 200) {
			// 单行显示
			drawAlignedFrame(120, 151, font.stringWidth(text) + 20, 40, 1, 12);
			graphics.setColor(0);
			drawAlignedString(text, 120, 151, 12);
		} else {
			// 多行显示
			if (bannerLength != text.length()) {
				bannerLength = text.length();
				bannerLines = 1;
				topLine = 0;
			}
			drawFrame(10, (303 - bannerLines * tightLineHeight - 16) >> 1, 220, bannerLines * tightLineHeight + 16, 1);
			graphics.setColor(0);
			drawWrappedText(text, topLine, 20, (303 - bannerLines * tightLineHeight) >> 1, 200, bannerLines * tightLineHeight + 8);
			// The frame height uses the line count from the previous frame, so a new long message
			// is boxed for one line on its first frame.
			bannerLines = lineCount;
		}
	}

	// 更新玩家动作
	private void handleActionKey() {
			switch (pressedKey) {
			case -3:
			case KEY_NUM4:
				if (--cursorX < 0) {
					cursorX = 5;
				}

				// At least one of the six action flags must be set, or this search never ends.
				while (!options[cursorX]) {
					if (--cursorX < 0) {
						cursorX = 5;
					}
				}

				// A newly chosen action starts its choice list at the first entry.
				cursorY = 0;
				break;
			case -4:
			case KEY_NUM6:
			if (++cursorX > 5) {
					cursorX = 0;
				}

				while (!options[cursorX]) {
				if (++cursorX > 5) {
						cursorX = 0;
					}
				}

				cursorY = 0;
				break;
			case -2:
			case KEY_NUM8:
				// 上一项
				if (cursorX == 3 && --cursorY < 0) {
					cursorY = chowOptionCount - 1;
				}
				break;
			case -1:
			case KEY_NUM2:
				// 下一项
				if (cursorX == 3 && ++cursorY >= chowOptionCount) {
					cursorY = 0;
				}
				break;
			case KEY_NUM5:
			case -5:
				switch (cursorX) {
					case 0:
						// The guard stops repeated presses from restarting state 22 while an
						// action is pending.
						if (!actionPending) {
							actionPending = true;
							state = 22;
							claimSeat = 0;
							claimKind = 0;
						}
						break;
					case 1:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							claimSeat = 0;
							claimKind = 1;
						}
						break;
					case 2:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							claimSeat = 0;
							claimKind = 2;
						}
						break;
					case 3:
						if (!actionPending) {
							actionPending = true;
							state = 22;
							claimSeat = 0;
							claimKind = 3;
						}
						break;
					case 4:
						claimOffered = false;
						advanceTurn(discarderPosition);
						break;
					case 5:
						state = 13;
						concealedCount = countTiles(tileCounts[0]);
						discardSlot = 13;
						break;
				}
				break;
			case -6:
				pushState(4);
				selectedRow = 0;
				break;
		}

	}

 // 画面
	private void drawActionBar() {
		drawAll();
		graphics.drawImage(images[5][0], 39, 259, 0);
		// 菜单框
		for (int i = 0; i < 6; ++i) {
			if (options[i]) {
				// 图标条中按列裁剪
				graphics.setClip(48 + i * 25, 262, 19, 19);
				graphics.drawImage(images[5][cursorX == i ? 2 : 1], 48 + i * 6, 262, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(images[5][3], 48 + cursorX * 25 - 4, 258, 0);
		if (cursorX == 3 && chowOptionCount > 1) {
			for (int i = 0; i < chowOptionCount; ++i) {
				drawFrame(87, 259 - (i + 1) * 29, 84, 29, 1);
			}
			int index = 0;
			// Bits 4, 2 and 1 select runs that start at lastDiscardTile, lastDiscardTile - 1 and lastDiscardTile - 2.
			// They stack upward in that order, so cursorY indexes them in the same order.
			if ((chowMask & 4) > 0) {
				drawSymbolRow(lastDiscardTile, 108, 233);
				index++;
			}
			if ((chowMask & 2) > 0) {
				drawSymbolRow(lastDiscardTile - 1, 108, 259 - (index + 1) * 29 + 3);
				index++;
			}
			if ((chowMask & 1) > 0) {
				drawSymbolRow(lastDiscardTile - 2, 108, 259 - (index + 1) * 29 + 3);
			}
			drawArrowPair(87, 259 - (cursorY + 1) * 29, 84, 29, true);
		}

	}

	private void drawSymbolRow(int first, int x, int y) {
		for (int i = 0; i < 3; ++i) {
			drawSmallTile(x + 14 * i, y, first + i);
		}
	}

	// 以未占用的格子为中心，向两侧各取四个未占用的格子
	private void layoutSlots(byte start) {
		int cursor = start;
		while (generalTaken[cursor]) {
			if (++cursor >= 26) {
				cursor = 0;
			}
		}
		pickerGenerals[4] = (byte) cursor;
		byte next = (byte) cursor;
		byte prev = (byte) cursor;
		for (int i = 1; i <= 4; ++i) {
			if (++next >= 26) {
				next = 0;
			}
			while (generalTaken[next]) {
				if (++next >= 26) {
					next = 0;
				}
			}
			pickerGenerals[4 + i] = next;
			if (--prev < 0) {
				prev = 25;
			}
			while (generalTaken[prev]) {
				if (--prev < 0) {
					prev = 25;
				}
			}
			pickerGenerals[4 - i] = prev;
		}

	}

	private void handleSlotKey() {
		// 处理按键
		switch (pressedKey) {
			case -7:
				popState();
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				if (seatSelected) {
					generalTaken[seatGenerals[selectedSeat]] = false;
					--filledSeatCount;
					seatHasGeneral[selectedSeat] = false;
					focusSeat = selectedSeat;
					seatSelected = false;
				} else {
					++filledSeatCount;
					seatSelected = true;
					selectedSeat = focusSeat;
					seatHasGeneral[focusSeat] = true;
					seatGenerals[focusSeat] = pickerGenerals[4];
					generalTaken[pickerGenerals[4]] = true;
				}
				playMusic(8, 1);
				if (filledSeatCount == 4) {
					for (int i = 0; i < 4; ++i) {
						seatTroops[i] = 100;
					}
					dealRound();
					popState();
					state = 3;
					// Leaving the switch here skips recentring once all four seats hold a slot.
					break;
				}
				// The slot just taken is now set in generalTaken, so recentring moves to the next free
				// slot.
				layoutSlots(pickerGenerals[4]);
				break;
			case -4:
			case -3:
				playMusic(12, 1);
				if (seatSelected) {
					switch (pressedKey) {
						case -4:
							if (selectedSeat < 3) {
								++selectedSeat;
							}
							// Moving right onto a seat that holds no slot drops the selection and
							// gives that seat the focus. Moving left keeps the selection.
							if (!seatHasGeneral[selectedSeat]) {
								seatSelected = false;
								focusSeat = selectedSeat;
							}
							break;
						case -3:
							if (selectedSeat > 0) {
								--selectedSeat;
							}
							break;
					}
				} else {
					pushState(32);
					slideLeft = pressedKey == -3;
				}				
				break;
			case -2:
			case -1:
				presetTilesOn[seatSelected ? selectedSeat : focusSeat] = !presetTilesOn[seatSelected ? selectedSeat : focusSeat];
				break;
		}

	}

	private void animateStep() {
		// 动画
		if (slideStep < 5) {
			// The offsets grow linearly over five frames. At step 4 they reach 18 and 32, and then
			// the strip recentres.
			slideOffset = (byte) (23 * slideStep / 5);
			centerSlideOffset = (byte) (41 * slideStep / 5);
			++slideStep;
		} else {
			// 还原
			popState();
			slideStep = 0;
			centerSlideOffset = 0;
			slideOffset = 0;
			// Recentring on the left or right neighbour finishes the slide that the offsets
			// animated.
			layoutSlots(pickerGenerals[slideLeft ? 3 : 5]);
		}

	}

	// 绘制四个座位面板
	private void drawSeats(boolean sliding) {
		drawBackground();
		int y = 0;
		for (int i = 0; i < 4; ++i) {
			// When this is true the panel contents are drawn. This covers seats that already hold
			// a slot and, when not sliding, the focus seat's preview of pickerGenerals[4].
			boolean showContents = seatHasGeneral[i] || (!sliding && i == focusSeat);
			int cardId = seatHasGeneral[i] ? seatGenerals[i] : pickerGenerals[4];
			int top = panelGap;
			int x = 3 + 59 * i;
			drawFrame(x, top, 57, panelSizes[0], 1);
			if (showContents) {
				drawIcons(cardId, x + 28, top + (panelSizes[0] >> 1), 0, 12);
			}
			top += panelSizes[0] + panelGap;
			if (showContents) {
				drawPortrait(cardId, x + 28, top + panelSizes[1], 6);
				if (seatHasGeneral[i]) {
					drawImageAnchored(images[11][1], x + 28, top + panelSizes[1], 6);
				}
			}

			y = top + (panelSizes[1] + panelGap);
			drawFrame(x, y, 57, panelSizes[2], 3);
			if (showContents) {
				if (presetTilesOn[i]) {
					int sx = x + 6;
					// Formations use three per row, with rows 23 pixels apart. Five units make two
					// rows, so sy = y + (80 - 46 - 2) / 2 = y + 16.
					int sy = y + (panelSizes[2] - 23 * (generalData[cardId][2] / 3 + (generalData[cardId][2] % 3 == 0 ? 0 : 1)) - 2 >> 1);
					for (int j = 0; j < generalData[cardId][2]; j++) {
						drawSmallTile(sx + j % 3 * 15, sy + j / 3 * 24, generalData[cardId][3 + j]);
					}
				} else {
					drawImageAnchored(images[11][2], x + 28, y + (panelSizes[2] >> 1), 12);
				}
			}
		}

		y += panelSizes[2] + panelGap;
		// The focus frame flashes red on even frames while a seat is selected.
		graphics.setColor(seatSelected && (frameCounter & 1) == 0 ? 0xFF0000 : 0xFFFFFF);
		graphics.drawRect(3 + 59 * (seatSelected ? selectedSeat : focusSeat) - 1, panelGap - 1, 58, y - (panelGap << 1) + 1);
		drawImageAnchored(images[11][0], 120, y + 9, 12);
		drawSlots(y);
		if (!sliding) {
			if (seatSelected) {
				drawHud(6, 1);
			} else {
				drawHud(5, 1);
			}

		}

	}

	// 绘制一排九个格子，中间一格加宽
	private void drawSlots(int y) {
		int offsetA = slideOffset * (slideLeft ? 1 : -1), offsetB = centerSlideOffset * (slideLeft ? 1 : -1);
		for (int i = 0; i < 9; ++i) {
			int x = 1 + i * 23 + offsetA;
			if (i == 4) {
				// The middle cell sits 18 pixels further right, and the cells after it sit 36
				// further, which leaves it a wider gap on each side.
				x += 18 + offsetB - offsetA;
			} else if (i > 4) {
				x += 36;
			}

			// The neighbour sliding into the middle moves at the faster rate.
			if (slideLeft && i == 3 || !slideLeft && i == 5) {
				x += offsetB - offsetA;
			}

			drawHeadIcon(pickerGenerals[i], x, y);
		}

	}

	// 在坐标绘制图片
	private void drawPortrait(int index, int x, int y, int anchor) {
		drawImageAnchored(images[3][index], x, y, anchor);
	}

	private void updateScoring() {
		aiDiscardChosen = false;
		// Scoring runs once. Each goal check forces a repaint so the progress counter advances
		// goal by goal.
		if (!handScored) {
			int fill = handMeldSize;
			int src = 0;
			while (fill < 10) {
				handMelds[fill] = playerMelds[winnerSeat][src];
				++fill;
				++src;
			}

			mergeHands(tileCounts[winnerSeat << 1], tileCounts[(winnerSeat << 1) + 1], discardPending ? drawnTile : lastDiscardTile);
			patternsChecked = 0;

			// 逐项检查达成条件并累计分值
			for (int i = 0; i < 80; ++i) {
				if (patternsAllowed[i] && isGoalMet(i)) {
					handScore += patternScores[i];
					// scoredPatterns[0] holds the count, and the entries start at index 1, so at most
					// 39 fit.
					scoredPatterns[++scoredPatterns[0]] = i;
				}
				patternsChecked = i + 1;
				repaint();
				serviceRepaints();
			}

			// When no goal is met, goal 42 is counted so the score is never zero before the
			// multiplier.
			if (handScore == 0) {
				handScore += patternScores[42];
				scoredPatterns[++scoredPatterns[0]] = 42;
			}

			handScore *= morale;
			handScored = true;
			pressedKey = 0;
		}
		switch (pressedKey) {
			case -6:
			case -5:
			case KEY_NUM5:
				if (!freeMatch) {
					++morale;
				}
				state = 35;

				if (!freeMatch && !aiTurn) {
					collectEnabled(winnerSeat == 0);
				}
				// baseScore keeps the score before the seat-0 multipliers and the flat bonus.
				baseScore = handScore;

				if (winnerSeat == 0) {
					if (itemActive[4]) {
						// With both flags set the score is multiplied by 8. For example, 5 becomes
						// 40, and then 50 with itemActive[3].
						handScore <<= 2;
					}
					if (itemActive[5]) {
						handScore <<= 1;
					}
				}

				if (itemActive[3]) {
					handScore += 10;
				}

				if (itemActive[8] && (winnerSeat != 0 && (discardPending || lastDiscarder == 0))) {
					handScore = 0;
				}
				for (int i = 0; i < 4; ++i) {
					seatDamage[i] = 0;
				}

				if (discardPending) {
					if (winnerSeat == 0) {
						// Only seats whose seatTeams value differs from the winner's are charged.
						for (int i = 1; i < 4; ++i) {
							if (seatTeams[i] != seatTeams[0]) {
								seatDamage[i] += handScore;
							}
						}
					} else {
						for (int i = 1; i < 4; ++i) {
							if (i != winnerSeat && seatTeams[i] != seatTeams[winnerSeat]) {
								seatDamage[i] += handScore;
							}
						}

						if (itemActive[6]) {
							seatDamage[targetSeat] += handScore;
						} else if (seatTeams[0] != seatTeams[winnerSeat]) {
							seatDamage[0] += handScore;
						}
					}
				} else {
					if (winnerSeat == 0) {
						if (seatTeams[lastDiscarder] != seatTeams[winnerSeat]) {
							seatDamage[lastDiscarder] += handScore;
						}
					} else if (lastDiscarder != 0) {
						if (seatTeams[lastDiscarder] != seatTeams[winnerSeat]) {
							seatDamage[lastDiscarder] += handScore;
						}
					} else if (itemActive[6]) {
						seatDamage[targetSeat] += handScore;
					} else if (seatTeams[0] != seatTeams[winnerSeat]) {
						seatDamage[0] += handScore;
					}
				}
				break;
			case -2:
			case KEY_NUM8:
				// Scrolling stops once the last entry is on screen.
				if (scrollOffset + itemsPerPage < scoredPatterns[0]) {
					++scrollOffset;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (scrollOffset > 0) {
					--scrollOffset;
				}
				break;
		}

	}

	 // 绘制结算数据
	private void drawResults() {
		drawBackground();
		if (handScored) {
			int rows = Math.min(itemsPerPage, scoredPatterns[0]);
			for (int r = 0; r < rows; ++r) {
				int columnLeft = columnGap + columnWidths[0], rowTop = 10 + (itemHeight + 2) * r + (itemHeight >> 1);
				drawNumberAligned(r + 1 + scrollOffset, columnLeft, rowTop, 1, 9);
				int nameX = columnLeft + columnGap;
				drawAlignedFrame(nameX, rowTop, columnWidth, itemHeight, 1, 8);
				graphics.setColor(0x7E4936);
				// Messages come in pairs per goal, and only the first of each pair is shown here.
				drawAlignedString(messages[0 + (scoredPatterns[r + scrollOffset + 1] << 1)], nameX + (columnWidth >> 1), rowTop, 12);
				int valueX = nameX + (columnGap + columnWidths[1]);
				drawNumberAligned(patternScores[scoredPatterns[r + scrollOffset + 1]], valueX, rowTop, 2, 8);
				drawImageAnchored(images[10][2], valueX + (glyphSizes[4] << 1), rowTop, 8);
			}

			fillBar(scrollOffset, itemsPerPage, scoredPatterns[0], 2);
		} else {
			// 显示进度
			drawCounter(patternsChecked);
		}

		drawPortrait(seatGenerals[winnerSeat], 40, 202, 4);
		drawAlignedFrame(120, 263, 44, fontHeight + 4, 1, 6);
		drawIcons(seatGenerals[winnerSeat], 120, 267 - ((fontHeight + 4) >> 1) - 4, 0, 12);

		if (handScored) {
			drawImageAnchored(images[10][5], 120, 206, 4);
			drawNumber(-1, 200 - glyphSizes[10], 206, 2);
			drawNumber(morale, 200, 206, 2);
		}
		// 显示分数
		drawNumberAligned(handScore, 200, 263, 2, 3);
		drawImageAnchored(images[10][2], 200, 263, 2);
		drawSection(9);
	}

	// 绘制进度图
	private void drawCounter(int value) {
		graphics.drawImage(images[18][0], 80, 10, 0);
		drawImageAnchored(images[18][1], 160, 10, 1);
		graphics.setColor(0xF2B072);
		graphics.drawLine(95, 16, 150, 16);
		graphics.drawLine(95, 50, 150, 50);
		graphics.setColor(0xD49359);
		graphics.fillRect(95, 17, 56, 2);
		graphics.fillRect(95, 48, 56, 2);
		graphics.setColor(0xFFDF8E);
		graphics.fillRect(95, 19, 56, 29);
		graphics.setColor(0);
		graphics.drawLine(95, 51, 150, 51);
		// A value of 37 gives a width of 12 + 3 * 5 = 27 and a fill height of 7 * 23 / 10 = 16.
		int width = 12 + value / 10 * 5;
		int fillHeight = value % 10 * 23 / 10;
		drawImageAnchored(images[18][4], 149 - width - 5, 21 + fillHeight, 2);
		graphics.setClip(149 - width, 21, width, 23);
		graphics.drawImage(images[18][2], 97, 21, 0);
		graphics.setClip(149 - width - 5, 21, 5, fillHeight);
		graphics.drawImage(images[18][2], 97, 21, 0);
		graphics.setClip(0, 0, 240, 320);
		drawImageAnchored(images[18][3], 149 - width - 5, 21 + fillHeight, 2);

	}

	// 收集已开启的选项
	private void collectEnabled(boolean seatZero) {
		resultItems[0] = 0;
		// Row 0 applies to seat 0 and row 1 to the others. resultItems[0] holds the count, and at
		// most three entries follow.
		for (int i = 0; i < scoringItems[seatZero ? 0 : 1].length; i++) {
			if (itemActive[scoringItems[seatZero ? 0 : 1][i]]) {
				resultItems[++resultItems[0]] = scoringItems[seatZero ? 0 : 1][i];
			}
		}

	}

	/**
	 * Each of the 26 entries owns four shorts in regionValues, from city * 4. When the removed
	 * entry's third field equals playerTeam, the first other entry whose fourth field equals
	 * playerTeam gives its third field as the new playerTeam. Every other entry whose fourth field
	 * held the old value is then pointed at the new one.
	 */
	private void loseCity(int city) {
		--ownedCityCount;
		if (regionValues[(city << 2) + 2] == playerTeam) {
			byte oldFaction = -1;
			for (int j = 0; j < 26; ++j) {
				if (j != city && regionValues[(j << 2) + 3] == (oldFaction == -1 ? playerTeam : oldFaction)) {
					if (oldFaction == -1) {
						oldFaction = playerTeam;
						playerTeam = (byte) regionValues[(j << 2) + 2];
					}

					regionValues[(j << 2) + 3] = playerTeam;
				}
			}
		}

	}
  
  private void advanceBattle()
  {
    int idle = 1;
    // Captured before this tick's drain. If slots 0 and 2 both reach zero, slot 0's side loses
    // only if it started lower. On a tie the check falls through to the slot 2 branch.
    boolean leftFirst = this.seatTroops[0] < this.seatTroops[2];
    // Each tick, every slot with both values positive loses one from each. idle stays 1 only when
    // no slot changed, and only then is the outcome decided.
    for (int slot = 0; slot < 4; slot++) {
      if ((this.seatDamage[slot] > 0) && (this.seatTroops[slot] > 0))
      {
        this.seatDamage[slot] -= 1;
        this.seatTroops[slot] -= 1;
        idle = 0;
      }
    }
    if (idle == 0)
    {
      switch (this.pressedKey)
      {
      case -6: 
      case -5: 
      case KEY_NUM5: 
        // On these keys the remaining seatDamage is settled in one step instead of one point per
        // tick.
        for (int slot = 0; slot < 4; slot++) {
          if ((this.seatDamage[slot] > 0) && (this.seatTroops[slot] > 0)) {
            if (this.seatDamage[slot] <= this.seatTroops[slot])
            {
              this.seatTroops[slot] = ((short)(this.seatTroops[slot] - this.seatDamage[slot]));
              this.seatDamage[slot] = 0;
            }
            else
            {
              this.seatDamage[slot] -= this.seatTroops[slot];
              this.seatTroops[slot] = 0;
            }
          }
        }
        break;
      }
      playMusic(5, 1);
    }
    else
    {
      stopMusic();
    }
    if (this.freeMatch)
    {
      for (byte slot = 0; slot < 4; slot = (byte)(slot + 1)) {
        if (this.seatTroops[slot] <= 0)
        {
          this.defeatedSeat = slot;
          this.state = 51;
          return;
        }
      }
    }
    else if (idle != 0)
    {
      if ((this.seatTroops[0] <= 0) && ((this.seatTroops[2] > 0) || (leftFirst)))
      {
        playMusic(16, 1);
        if (this.aiTurn)
        {
          this.regionValues[((this.selectedRegion << 2) + 3)] = this.regionValues[((this.sourceRegion << 2) + 3)];
          this.generalActed[this.seatGenerals[2]] = true;
          // The surviving value is split, with the odd point staying behind. For seatTroops[2] =
          // 7, sourceRegion gains 3 and selectedRegion keeps 4.
          this.regionValues[(this.sourceRegion << 2)] = ((short)(this.regionValues[(this.sourceRegion << 2)] + (this.seatTroops[2] >> 1)));
          this.regionValues[(this.selectedRegion << 2)] = ((short)(this.seatTroops[2] - (this.seatTroops[2] >> 1)));
          loseCity(this.selectedRegion);
        }
        else
        {
          returnEquippedItems();
          this.regionValues[(this.selectedRegion << 2)] = this.seatTroops[2];
        }
        // A card id of 26 means the slot holds nothing. Otherwise the surviving values of slots 1
        // and 3 go back to reachableRegions[0] and reachableRegions[1].
        if (this.seatGenerals[1] != 26) {
          this.regionValues[(this.reachableRegions[0] << 2)] = ((short)(this.regionValues[(this.reachableRegions[0] << 2)] + this.seatTroops[1]));
        }
        if (this.seatGenerals[3] != 26) {
          this.regionValues[(this.reachableRegions[1] << 2)] = ((short)(this.regionValues[(this.reachableRegions[1] << 2)] + this.seatTroops[3]));
        }
        clearStateStack();
        this.state = 31;
        this.cameraTargetX = this.savedCameraX;
        this.cameraTargetY = this.savedCameraY;
        this.generalActed[this.seatGenerals[0]] = true;
        this.attackOutcome = this.aiTurn ? 0 : 2;
        pushState(48);
      }
      else if (this.seatTroops[2] <= 0)
      {
        playMusic(15, 1);
        if (!this.aiTurn)
        {
          this.regionValues[((this.selectedRegion << 2) + 3)] = this.playerTeam;
          this.regionValues[(this.selectedRegion << 2)] = 0;
          this.ownedCityCount = ((byte)(this.ownedCityCount + 1));
          returnEquippedItems();
          this.generalActed[this.seatGenerals[0]] = true;
          this.troopsLost = ((byte)(this.troopAmount - this.seatTroops[0]));
        }
        else
        {
          this.regionValues[(this.selectedRegion << 2)] = this.seatTroops[0];
        }
        if (this.seatGenerals[1] != 26) {
          this.regionValues[(this.reachableRegions[0] << 2)] = ((short)(this.regionValues[(this.reachableRegions[0] << 2)] + this.seatTroops[1]));
        }
        if (this.seatGenerals[3] != 26) {
          this.regionValues[(this.reachableRegions[1] << 2)] = ((short)(this.regionValues[(this.reachableRegions[1] << 2)] + this.seatTroops[3]));
        }
        clearStateStack();
        this.state = 31;
        this.cameraTargetX = this.savedCameraX;
        this.cameraTargetY = this.savedCameraY;
        this.attackOutcome = this.aiTurn ? 2 : 0;
        pushState(48);
        this.generalActed[this.seatGenerals[2]] = true;
      }
      else if (this.seatTroops[1] <= 0)
      {
        if (this.seatGenerals[1] == 26)
        {
          // Only the seat slot gets the 100 point boost, and only when it holds a card.
          if (this.seatGenerals[this.winnerSeat] != 26)
          {
            this.seatTroops[this.winnerSeat] = ((short)(this.seatTroops[this.winnerSeat] + 100));
            pushState(52);
            this.routedSeat = 1;
          }
        }
        else
        {
          pushState(62);
          this.routedSeat = 1;
        }
      }
      else if (this.seatTroops[3] <= 0) {
        if (this.seatGenerals[3] == 26)
        {
          if (this.seatGenerals[this.winnerSeat] != 26)
          {
            this.seatTroops[this.winnerSeat] = ((short)(this.seatTroops[this.winnerSeat] + 100));
            pushState(52);
            this.routedSeat = 3;
          }
        }
        else
        {
          pushState(62);
          this.routedSeat = 3;
        }
      }
      if (!this.freeMatch)
      {
        // Keeps both cities' stat at least 1 after a battle.
        if (this.regionValues[(this.selectedRegion << 2)] == 0) {
          this.regionValues[(this.selectedRegion << 2)] = 1;
        }
        if (this.regionValues[(this.sourceRegion << 2)] == 0) {
          this.regionValues[(this.sourceRegion << 2)] = 1;
        }
      }
      if (this.autoSave) {
        saveRecord();
      }
    }
    // Skipped while state 48 is set, so a decided battle is not dealt into a new round.
    if ((idle != 0) && (this.state != 48)) {
      switch (this.pressedKey)
      {
      case -6: 
      case -5: 
      case KEY_NUM5: 
        dealRound();
        this.state = 3;
      }
    }
  }
  
  private void drawBattle()
  {
    drawBackground();
    if ((!this.freeMatch) && (!this.aiTurn))
    {
      // Centres resultItems[0] icons, each 36 pixels wide. Their ids follow the count in resultItems.
      int startX = 240 - 36 * this.resultItems[0] >> 1;
      for (int icon = 0; icon < this.resultItems[0]; icon++)
      {
        drawItemIcon(this.resultItems[(icon + 1)], startX, this.battleRowGap);
        switch (this.resultItems[(icon + 1)])
        {
        case 3: 
          drawNumberAligned(10, startX + 17, this.battleRowGap + 34 + 2, 2, 4);
          break;
        case 4: 
        case 5: 
          drawNumber(-1, startX, this.battleRowGap + 34 + 2, 2);
          drawNumberAligned(this.resultItems[(icon + 1)] == 4 ? 4 : 2, startX + 34, this.battleRowGap + 34 + 2, 2, 1);
          break;
        case 6: 
          drawHeadIcon(this.seatGenerals[this.targetSeat], startX + 8, this.battleRowGap + 34 + 2);
        }
        startX += 36;
      }
    }
    int rowY = this.battleRowGap + (this.battleRowHeights[0] + this.battleRowGap);
    this.graphics.drawImage(this.images[10][6], 10, rowY, 0);
    drawImageAnchored(this.images[10][7], 230, rowY, 1);
    int valueRowY = rowY + this.glyphSizes[5];
    drawNumberAligned(this.baseScore, 10 + this.glyphSizes[4] * 3, valueRowY, 2, 1);
    this.graphics.drawImage(this.images[10][2], 10 + this.glyphSizes[4] * 3, valueRowY, 0);
    drawNumberAligned(this.handScore, 220, valueRowY, 2, 1);
    this.graphics.drawImage(this.images[10][8], 220, valueRowY, 0);
    int portraitRowY = valueRowY + (this.battleRowHeights[1] + this.battleRowGap - this.glyphSizes[5]);
    int opponent = this.discardPending ? this.winnerSeat == 0 ? 2 : 0 : this.lastDiscarder;
    int shakeX = 0;
    int shakeY = 0;
    if (this.seatDamage[opponent] > 0)
    {
      // Offsets run from -3 to 4 while the opponent still has seatDamage left.
      shakeX = -3 + (randomByte() & 0x7);
      shakeY = -3 + (randomByte() & 0x7);
    }
    drawPortrait(this.seatGenerals[this.winnerSeat], this.slotGap, portraitRowY + 11 + 2, this.slotGap == 0 ? 0 : 4);
    drawPortrait(this.seatGenerals[opponent], 240 - this.slotGap + shakeX, portraitRowY + 11 + 2 + shakeY, this.slotGap == 0 ? 1 : 4);
    drawAlignedFrame(105, portraitRowY, 44, 15, 1, 1);
    drawIcons(this.seatGenerals[this.winnerSeat], 83, portraitRowY + 2, 0, 4);
    drawFrame(135, portraitRowY, 44, 15, 1);
    drawIcons(this.discardPending ? this.winnerSeat == 0 ? this.seatGenerals[2] : this.seatGenerals[0] : this.seatGenerals[this.lastDiscarder], 157, portraitRowY + 2, 0, 4);
    // Centres the four bars, each one pixel wider than slotWidth.
    int barX = 240 - (this.slotWidth + 1 << 2) >> 1;
    int barY = portraitRowY + (this.battleRowHeights[2] - 18);
    for (int bar = 0; bar < 4; bar++)
    {
      drawFrame(barX, barY, this.slotWidth, 18, 7);
      drawHeadIcon(this.seatGenerals[bar], barX + this.slotWidth - 18 - 1, barY);
      drawNumberAligned(this.seatTroops[bar], barX, barY + 9, 0, 8);
      // Maps values onto at most about 60 pixels, with a floor of 1. A value of 170 gives 30.
      int barHeight = Math.max(1, this.seatTroops[bar] * 60 / 340);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(barX + (this.slotWidth - 4 >> 1), barY - 1 - barHeight, 4, barHeight);
      this.graphics.setColor(16773632);
      this.graphics.drawRect(barX + (this.slotWidth - 4 >> 1) - 1, barY - 1 - barHeight - 1, 5, barHeight + 1);
      barX += this.slotWidth + 1;
    }
  }
  
  private void beginDiscard(int position, int tile)
  {
    pushState(34);
    this.stateTicks = 0;
    this.discardPosition = position;
    this.discardTile = tile;
  }
  
  private void commitMove()
  {
    this.stateTicks += 1;
    // The move is applied only after 5 ticks of this state.
    if (this.stateTicks >= 5)
    {
      popState();
      evaluateDiscard(this.discardPosition, this.discardTile);
      if (!this.claimOffered) {
        advanceTurn(this.discardPosition);
      }
      // Slot 8 moves one count in hand row 0. Slots 9, 10 and others use rows 2, 4 and 6 through
      // aiDiscardTable.
      if (this.discardPosition == 8)
      {
        if (this.discardSlot != 13)
        {
          this.tileCounts[0][this.lastDiscardTile] -= 1;
          this.tileCounts[0][this.drawnTile] += 1;
        }
        this.discardPending = false;
        this.afterKong = false;
        // 13 means no tile move is pending.
        this.discardSlot = 13;
        return;
      }
      if (this.discardSlot != 13)
      {
        int pile = (this.discardPosition == 9 ? 0 : this.discardPosition == 10 ? 1 : 2) << 1;
        this.tileCounts[this.aiDiscardTable[pile]][this.lastDiscardTile] -= 1;
        this.tileCounts[this.aiDiscardTable[pile]][this.drawnTile] += 1;
      }
      this.discardPending = false;
      this.afterKong = false;
      this.discardSlot = 13;
    }
  }
  
  private void drawSeatCallout(boolean claim, int seat, int icon)
  {
    int slotX = 0;
    int slotY = 0;
    // Slots 0 to 3 sit at the bottom, right, top and left of the 240 by 320 screen.
    switch (seat)
    {
    case 0: 
      slotX = 105;
      slotY = 320 - this.panelHeight;
      break;
    case 1: 
      slotX = 210;
      slotY = 320 - this.panelHeight >> 1;
      break;
    case 2: 
      slotX = 105;
      slotY = 0;
      break;
    case 3: 
      slotX = 0;
      slotY = 320 - this.panelHeight >> 1;
    }
    drawFrame(slotX, slotY, 30, this.panelHeight, 1);
    drawHeadIcon(this.seatGenerals[seat], slotX + 6, slotY + 3);
    if (claim)
    {
      this.graphics.setClip(slotX + 5, slotY + 5 + 18, 19, 19);
      // The clip shows one 19 pixel column of the strip, chosen by icon.
      this.graphics.drawImage(this.images[5][2], slotX + 5 - icon * 19, slotY + 5 + 18, 0);
      this.graphics.setClip(0, 0, 240, 320);
    }
    else
    {
      drawSmallTile(slotX + 8, slotY + 5 + 18, icon);
    }
  }
  
  private void stepAiTurn()
  {
    if (this.aiCityIndex < 26)
    {
      this.aiTurn = true;
      // One city per call: cities whose slot 3 equals playerTeam, or whose slot 2 entry is marked
      // in generalActed, are skipped. aiCityIndex advances on every path except the pending pick.
      if ((this.regionValues[((this.aiCityIndex << 2) + 3)] == this.playerTeam) || (this.generalActed[this.regionValues[((this.aiCityIndex << 2) + 2)]]))
      {
        this.aiCityIndex = ((byte)(this.aiCityIndex + 1));
        return;
      }
      if (!this.aiAttackPending)
      {
        // A higher slot 0 value makes the random draw more likely to fall under it.
        if (randomByte() < this.regionValues[(this.aiCityIndex << 2)])
        {
          this.sourceRegion = this.aiCityIndex;
          findReachable(this.aiCityIndex, 0);
          if (this.reachableCount > 0)
          {
            centerOnCity(this.aiCityIndex);
            // The pick is deferred to the next call, so the camera move pushed by centerOnCity
            // runs first.
            this.aiAttackPending = true;
            return;
          }
          this.aiCityIndex = ((byte)(this.aiCityIndex + 1));
          return;
        }
        this.aiCityIndex = ((byte)(this.aiCityIndex + 1));
        return;
      }
      int pick = randomByte() % this.reachableCount;
      this.selectedRegion = this.reachableRegions[pick];
      // At most 88 leaves the city per move, and the same amount is stored in troopAmount.
      this.troopAmount = ((short)Math.min(88, this.regionValues[(this.sourceRegion << 2)]));
      this.regionValues[(this.sourceRegion << 2)] = ((short)(this.regionValues[(this.sourceRegion << 2)] - this.troopAmount));
      pushState(41);
      this.markerTargetX = (this.markerX = this.regions[this.sourceRegion][5] + 8);
      this.markerTargetY = (this.markerY = this.regions[this.sourceRegion][6] + 8);
      this.replayStep = 0;
      this.replayPath = pick;
      this.aiAttackPending = false;
      return;
    }
    // All 26 cities are done: the round ends and per-round flags reset.
    this.aiTurn = false;
    clearStateStack();
    this.state = 31;
    for (int city = 0; city < 26; city++)
    {
      this.generalActed[city] = false;
      if (this.regionValues[((city << 2) + 3)] == this.playerTeam)
      {
        // Cities whose slot 3 equals playerTeam regain a quarter of regions[city][1], capped at
        // that value. With a cap of 200, each round adds 50.
        this.regionValues[(city << 2)] += (this.regions[city][1] >> 2);
        if (this.regionValues[(city << 2)] > this.regions[city][1]) {
          this.regionValues[(city << 2)] = this.regions[city][1];
        }
        this.regionValues[((city << 2) + 1)] = ((short)(this.regionValues[((city << 2) + 1)] + 5));
      }
    }
    pushState(56);
    this.year += 1;
    sumGold();
    for (int city = 0; city < 26; city++) {
      if (this.regionValues[((city << 2) + 2)] == this.playerTeam)
      {
        centerOnCity(city);
        break;
      }
    }
    // Raises any zero slot 0 value to 1.
    for (int city = 0; city < 26; city++) {
      if (this.regionValues[(city << 2)] == 0) {
        this.regionValues[(city << 2)] = 1;
      }
    }
  }
  
  private void centerOnCity(int city)
  {
    this.mapCursorX = ((short)(this.regions[city][5] + 8));
    this.mapCursorY = ((short)(this.regions[city][6] + 8));
    // Centres a 240 by 303 view on the city, then clamps it to the map edges.
    this.cameraTargetX = (this.mapCursorX - 120);
    if (this.cameraTargetX < 0) {
      this.cameraTargetX = 0;
    } else if (this.cameraTargetX + 240 > this.mapPixelWidth) {
      this.cameraTargetX = (this.mapPixelWidth - 240);
    }
    this.cameraTargetY = (this.mapCursorY - 151);
    if (this.cameraTargetY < 0) {
      this.cameraTargetY = 0;
    } else if (this.cameraTargetY + 303 > this.mapPixelHeight) {
      this.cameraTargetY = (this.mapPixelHeight - 303);
    }
    pushState(38);
    this.hintStep = 0;
  }
  
  private void drawOverviewMap()
  {
    drawWorldMap();
    drawAlignedFrame(120, 20, this.charWidth << 3, this.fontHeight + 8, 1, 12);
    this.graphics.setColor(0);
    drawAlignedString(this.messages[279], 120, 20, 12);
    this.graphics.drawImage(this.images[9][0], 69, 101, 0);
    for (int city = 0; city < 26; city++) {
      if ((this.regionValues[((city << 2) + 3)] == this.playerTeam) && ((this.frameCounter & 1L) == 0L))
      {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(69 + this.regions[city][3], 101 + this.regions[city][4], 3, 3);
      }
      else
      {
        drawMarker(69 + this.regions[city][3], 101 + this.regions[city][4], this.regionValues[((city << 2) + 3)]);
      }
    }
  }
  
  private void drawMarker(int x, int y, int owner)
  {
    // Each owner uses its own 3 pixel column of the marker strip.
    this.graphics.setClip(x, y, 3, 3);
    this.graphics.drawImage(this.images[9][1], x - owner * 3, y, 0);
    this.graphics.setClip(0, 0, 240, 320);
  }
  
  private void fillBar(int value, int pageSize, int total, int index)
  {
    // Nothing is drawn when everything fits.
    if (total <= pageSize) {
      return;
    }
    int barX = this.scrollBars[((index << 2) + 0)];
    int barY = this.scrollBars[((index << 2) + 1)];
    int barW = this.scrollBars[((index << 2) + 2)];
    int barH = this.scrollBars[((index << 2) + 3)];
    this.graphics.setColor(2654288);
    this.graphics.fillRect(barX, barY, barW, barH);
    // Thumb size uses 8-bit fixed point: units per item are barH * 256 / total, kept at least 1.
    // For barH 100, total 20 and pageSize 5, the thumb is 25 pixels tall.
    int thumbUnit = Math.max(1, (barH << 8) / total);
    this.graphics.setColor(1559808);
    // At the last position the thumb is pinned to the bottom, so rounding leaves no gap.
    if (value + pageSize == total) {
      this.graphics.fillRect(barX, barY + barH - (thumbUnit * pageSize >> 8), barW, thumbUnit * pageSize >> 8);
    } else {
      this.graphics.fillRect(barX, barY + (thumbUnit * value >> 8), barW, thumbUnit * pageSize >> 8);
    }
  }
  
  private void updateIntro()
  {
    switch (this.introPhase)
    {
    case 0: 
      this.stateTicks += 1;
      // Phase 0 lasts 6 ticks, and drawIntro swaps its image at tick 4.
      if (this.stateTicks >= 6)
      {
        this.introPhase = 1;
        this.stateTicks = 0;
      }
      return;
    case 1: 
      tickTweens();
      if (this.stateTicks == 0)
      {
        // Rows 0 to 2 are the three icons drawn by drawIntro.
        addTween(260, 130, 135, 130, 4);
        addTween(-20, 140, 105, 140, 4);
        addTween(120, 355, 120, 150, 4);
      }
      else if (this.stateTicks == 22)
      {
        // Rows 3 to 6 place images 7 to 10 of set 17. They are drawn once tweenCount passes 3.
        addTween(43, 84, 74, 125, 2);
        addTween(69, 72, 82, 107, 2);
        addTween(172, 67, 155, 108, 2);
        addTween(197, 84, 169, 115, 2);
      }
      else if (this.stateTicks == 24)
      {
        // Row 7 carries the banner's y position.
        addTween(0, 420, 0, 320, 4);
      }
      // The tick stops at 100, so the checks against fixed ticks stay false afterwards.
      if (this.stateTicks < 100) {
        this.stateTicks += 1;
      }
      if ((this.tweenCount > 7) && (this.pressedKey != 0)) {
        this.state = 2;
      }
      return;
    }
  }
  
  private void drawIntro()
  {
    switch (this.introPhase)
    {
    case 0: 
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 240, 320);
      if (this.stateTicks < 4) {
        drawImageAnchored(this.images[17][0], 120, 160, 6);
      } else {
        drawImageAnchored(this.images[17][1], 120, 150, 6);
      }
      return;
    case 1: 
      boolean flash = (this.stateTicks == 0) || (this.stateTicks == 24) || (this.stateTicks == 26);
      drawGradientBand(320, 640, flash ? 12507586 : 26894, flash ? 12503491 : 11027, 5);
      if (this.stateTicks > 4) {
        drawImageAnchored(this.images[17][4], 120, 150, 3);
      }
      if (this.stateTicks > 5) {
        drawImageAnchored(this.images[17][5], 120, 150, 2);
      }
      drawPortrait(6, this.animations[0][0], this.animations[0][1], 6);
      drawPortrait(13, this.animations[1][0], this.animations[1][1], 6);
      drawPortrait(7, this.animations[2][0], this.animations[2][1], 6);
      drawWheel(240 - this.images[17][2].getWidth() >> 1, 150 - this.images[17][2].getHeight());
      if (this.tweenCount > 3) {
        for (int k = 0; k < 4; k++) {
          drawImageAnchored(this.images[17][(7 + k)], this.animations[(k + 3)][0], this.animations[(k + 3)][1], 12);
        }
      }
      int step;
      if ((step = this.stateTicks - 7) >= 0) {
        if (step < 16)
        {
          // Four frames per spark over 16 ticks. Earlier sparks are drawn finished, and the
          // current one animates. At step 9, sparks 0 and 1 are done and spark 2 shows frame 1.
          int group = step >> 2;
          int sub = step & 0x3;
          for (int g = 0; g < group; g++) {
            drawSpark(this.sparkPoints[(g << 1)], this.sparkPoints[((g << 1) + 1)], g);
          }
          drawStripFrame(this.sparkPoints[(group << 1)], this.sparkPoints[((group << 1) + 1)], sub, 4);
        }
        else
        {
          for (int g = 0; g < 4; g++) {
            drawSpark(this.sparkPoints[(g << 1)], this.sparkPoints[((g << 1) + 1)], g);
          }
        }
      }
      if (this.tweenCount > 7)
      {
        drawTitleBanner(this.animations[7][1]);
        if ((this.frameCounter & 0x7) < 4L) {
          drawImageAnchored(this.images[17][15], 120, 250, 6);
        }
      }
      break;
    }
  }
  
  private void drawTitleBanner(int y)
  {
    drawImageAnchored(this.images[17][11], 0, y, 2);
    drawImageAnchored(this.images[17][12], 9, (int)(y - 36 + (this.frameCounter & 0x3)), 2);
    drawFlicker(38, y - 75, (int)this.frameCounter & 0x3, 0);
    drawFlicker(146, y - 75, (int)this.frameCounter & 0x3, 1);
  }
  
  private void drawFlicker(int x, int y, int frame, int index)
  {
    // flickerSizes holds a width and height pair per index. animFrames plays frames 0, 1, 2, 1 back
    // and forth.
    this.graphics.setClip(x, y, this.flickerSizes[(index << 1)], this.flickerSizes[((index << 1) + 1)]);
    this.graphics.drawImage(this.images[17][(13 + index)], x - this.animFrames[frame] * this.flickerSizes[(index << 1)], y, 0);
    this.graphics.setClip(0, 0, 240, 320);
  }
  
  private void drawSpark(int x, int y, int frame)
  {
    // Centres a 29 by 25 frame on the point.
    x -= 14;
    y -= 12;
    this.graphics.setClip(x, y, 29, 25);
    this.graphics.drawImage(this.images[17][6], x - frame * 29, y, 0);
    this.graphics.setClip(0, 0, 240, 320);
  }
  
  private void drawWheel(int x, int y)
  {
    // The offset is 0 to 116 in steps of 4 and fits in a byte. The strip is drawn twice, 120
    // apart, so it wraps.
    byte offset = (byte)((int)(this.frameCounter % 30L) << 2);
    for (int i = 0; i < 5; i++)
    {
      // wheelClips is read here as five x, y, width, height clip rectangles.
      this.graphics.setClip(x + this.wheelClips[(i << 2)], y + this.wheelClips[((i << 2) + 1)], this.wheelClips[((i << 2) + 2)], this.wheelClips[((i << 2) + 3)]);
      this.graphics.drawImage(this.images[17][3], x - offset, y + 1, 0);
      this.graphics.drawImage(this.images[17][3], x - offset + 120, y + 1, 0);
    }
    this.graphics.setClip(0, 0, 240, 320);
    this.graphics.drawImage(this.images[17][2], x, y, 0);
  }
  
  // Each animations row holds x, y, target x, target y, current step and step count.
  private void addTween(int fromX, int fromY, int toX, int toY, int duration)
  {
    // Only eight rows exist, so further tweens are dropped. Once tweenCount passes 7, updateIntro
    // may leave the intro and drawIntro shows the banner driven by row 7.
    if (this.tweenCount >= 8) {
      return;
    }
    this.animations[this.tweenCount][0] = ((short)fromX);
    this.animations[this.tweenCount][1] = ((short)fromY);
    this.animations[this.tweenCount][2] = ((short)toX);
    this.animations[this.tweenCount][3] = ((short)toY);
    this.animations[this.tweenCount][5] = ((short)duration);
    this.animations[this.tweenCount][4] = 0;
    this.tweenCount = ((byte)(this.tweenCount + 1));
  }
  
  private void tickTweens()
  {
    for (int i = 0; i < this.tweenCount; i++) {
      // Steps run from 0 to duration inclusive, so a tween takes duration + 1 ticks. Step 0 leaves
      // the point where it is.
      if (this.animations[i][4] <= this.animations[i][5])
      {
        // Each tick moves the point by step/duration of the distance still left, so motion slows
        // toward the end and lands exactly on the target when step equals duration. For 260 to 135
        // over 4 steps, x goes 260, 229, 182, 147, 135. Integer division truncates toward zero.
        // Duration must be at least 1, because step 0 also divides by it.
        this.animations[i][0] = ((short)(this.animations[i][0] + (this.animations[i][2] - this.animations[i][0]) * this.animations[i][4] / this.animations[i][5]));
        this.animations[i][1] = ((short)(this.animations[i][1] + (this.animations[i][3] - this.animations[i][1]) * this.animations[i][4] / this.animations[i][5]));
        this.animations[i][4] = ((short)(this.animations[i][4] + 1));
      }
    }
  }

    private void handleMainMenuKey() {
		switch (pressedKey) {
			case -5: // fire
			case KEY_NUM5:
			case -6:
				switch (selectedRow) {
					case 0:
						aiTurn = false;
						if (saveLoaded && ownedCityCount > 0) {
							state = 30;
						} else {
							state = 29;
							mapCursorX = regions[13][3];
							mapCursorY = regions[13][4];
						}
						freeMatch = false;
						break;
					// Clears all per-game flags and arrays before starting a fresh game.
					case 1:
						pushState(25);
						freeMatch = true;
						morale = 1;
						for (int i = 0; i < 4; i++) {
							presetTilesOn[i] = false;
						}
						focusSeat = 0;
						for (int i = 0; i < 26; i++) {
							generalTaken[i] = false;
							if (i < 4) {
								seatHasGeneral[i] = false;
							}
						}
						seatSelected = false;
						filledSeatCount = 0;
						layoutSlots((byte) 7);
						for (int i = 0; i < 4; i++) {
							seatTeams[i] = i;
						}
						dealerSeat = 3;
						break;
					case 2:
						pushState(26);
						selectedRow = 0;
						break;
					case 3:
						pushState(5);
						selectedRow = 0;
						scrollOffset = 0;
						break;
					case 4:
						pushState(7);
						topLine = 0;
						break;
					case 5:
						pushState(6);
						topLine = 0;
						break;
					case 6:
						running = false;
						break;
				}
				break;
			// The menu cursor wraps within 0 to 6, matching the seven cases above.
			case -1: // up
			case KEY_NUM2:
				selectedRow -= 1;
				if (selectedRow < 0) {
					selectedRow = 6;
				}
				playMusic(3, 1);
				break;
			case -2: // down
			case KEY_NUM8:
				selectedRow += 1;
				if (selectedRow > 6) {
					selectedRow = 0;
				}
				playMusic(3, 1);
				break;
		}
    }



    private void drawMenu(
    		byte menuID,
    		int visibleItems) {

        drawBackground();
        drawFrame(0, 0, 240, 303, 5);

        final int subMenuHeight = dialogLineHeight * visibleItems + 16;
        // The subtraction binds before the shift, so this is (303 - height) / 2 and centres the
        // box vertically; with a 20-pixel line height and 7 items the box is 156 high and starts
        // at y 73.
        final int subMenuY = 303 - subMenuHeight >> 1;
        drawAlignedFrame(120, subMenuY, charWidth * 6, subMenuHeight, 5, 4);

        // menuEntries holds pairs: the even entry is the item count and the odd entry is the first
        // message index, so menu 0 shows 7 items starting at message 162.
        for (int i = 0; i < (menuEntries[menuID << 1]); i++) {
        	if (menuID == 2) {
        		// freeMatch 成立時不顯示第 1 項，之後的項目往上移一列
        		if(!(freeMatch && (i == 1))){
        			if (selectedRow == i) {
        				drawAlignedFrame(120, subMenuY + 8 + dialogLineHeight
        						* (i - ((freeMatch && (i > 0)) ? 1 : 0)) + (fontHeight >> 1) - 1,
        						charWidth * 6, fontHeight + 6, 1,
        						12);
        				graphics.setColor(0x7e4936);
        			}
        			else {
        				graphics.setColor(0x7df07c);
        			}
        			drawAlignedString(
        					(i == 1 && aiTurn) ? messages[268] : messages[262 + i],
        							120,
        							subMenuY + 8 + dialogLineHeight
                        		* (i - ((freeMatch && (i > 0)) ? 1 : 0)),
        							4);
        		}
        	}
        	else {
        		if (selectedRow == i) {
        			drawAlignedFrame(120, subMenuY + 8 + dialogLineHeight
                    		* i + (fontHeight >> 1) - 1,
                    		charWidth * 6, fontHeight + 6, 1,
                    		12);
        			graphics.setColor(0x7e4936);
        		}
        		else {
        			graphics.setColor(0x7df07c);
        		}
				drawAlignedString(
						messages[menuEntries[(menuID << 1) + 1] + i],
						120,
						subMenuY + 8 + dialogLineHeight * i,
						4);
        	}
		}
    }

    private void drawEnding() {
        final int iconStep = stateTicks - 3;
        final int victory = ownedCityCount == 0 ? 0 : 1;
    	graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 303);

        drawImageAnchored(images[15][victory != 0 ? 0 : 1], 120, 151, 12);
        // The shift again applies after the addition or subtraction, giving the top and bottom
        // edges of an image of images[15][1]'s height centred on the screen.
        drawImageAnchored(images[15][2], 120, 303 - images[15][1].getHeight() >> 1, 6);
        drawImageAnchored(images[15][2], 120, 303 + images[15][1].getHeight() >> 1, 4);

        int iconX = 30;
        // This is one quarter of the height left after the centre image and the two border images;
        // the text row below mirrors it from the bottom.
        final int iconY = 303 - images[15][1].getHeight() - (images[15][2].getHeight() << 1) >> 2;
        if (iconStep < 16) {
            // Each icon takes four progress steps: iconStep 9 draws 2 full icons at x 30 and 90,
            // then frame 1 of the next icon at x 150.
            final int doneIcons = iconStep >> 2;
            final int iconFrame = iconStep & 0x03;
            for (int i = 0; i < doneIcons; i++) {
                drawStripFrame(
                		iconX,
                        iconY,
                        i + (victory != 0 ? 0 : 4),
                        3);
                iconX += 60;
            }
            drawStripFrame(
            		iconX,
                    iconY,
                    iconFrame,
                    4);
        }
        else {
            for (int i = 0; i < 4; i++) {
                drawStripFrame(
                		iconX,
                        iconY,
                        i + (victory != 0 ? 0 : 4),
                        3);
                iconX += 60;
            }
        }
        final int textY = 303 - iconY - fontHeight;
        graphics.setClip(0, textY, 240, fontHeight);
        graphics.setColor(0xffffff);
        // The message starts at the right edge and moves left by 2 pixels per progress step.
        graphics.drawString(
        		messages[297 + (victory != 0 ? 0 : 1)],
                240-(stateTicks<<1),
                textY,
                0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * 以裁切方式繪製 images[15][strip] 中的第 frame 格圖示
     * @param x 中心 x
     * @param y 中心 y
     * @param frame
     * @param strip
     */
    private void drawStripFrame(int x, int y, int frame, int strip) {
        // Frames are square and tw wide: 22 for strip 3 and 41 for others. Frame 2 of strip 3 is
        // drawn with the image 44 pixels left, so only that frame falls inside the clip.
        final int tw = strip == 3 ? 22 : 41;
        final int tx = x - (tw >> 1);
        final int ty = y - (tw >> 1);
        graphics.setClip(tx, ty, tw, tw);
        graphics.drawImage(images[0x0f][strip], tx - (frame * tw), ty, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void playMusic(int index, int loopCount) {
    	if (soundEnabled) {
    		try {
    			// A player is built only when the tune changes; currentSound is set only after a
    			// successful start.
    			if (index != currentSound) {
    				if (currentSound >= 0) {
						stopMusic();
    				}
    				soundStream = getClass().getResourceAsStream(soundFiles[index]);
    				player = Manager.createPlayer(soundStream, "audio/midi");
    				player.realize();
    				player.prefetch();
    			}
    			// setLoopCount is not allowed on a started player, which this state check rules
    			// out.
    			if (player.getState() == Player.PREFETCHED) {
    				player.setLoopCount(loopCount);
    				player.start();
    				currentSound = index;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    private void stopMusic() {
        try {
            // Waits until the player has actually left STARTED before closing it.
            if (player.getState() == Player.STARTED) {
                player.stop();
                Thread.sleep(10);
                while (player.getState() == Player.STARTED) {
                	//wait;
                }
            }
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // heldKey is cleared on release, while pressedKey keeps the last key pressed.
        heldKey = keyCode;
        pressedKey = keyCode;
        keyHoldTicks = 0;
    }

    public final void keyReleased(int keyCode) {
    	heldKey = 0;
    }
}
