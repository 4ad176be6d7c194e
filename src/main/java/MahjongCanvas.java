import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that also runs as its own thread; all game state lives in the fields below.
 */
public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics graphics;
    private int state = 0;
    private byte subState = 0;
    private byte menuIndex = 0;
    private byte[][] tileCounts = new byte[9][34];
    private byte[] tilePool = new byte[34];
    private byte[] tileBuffer = new byte[34];
    private int[][] playerTileCounts = new int[4][34];
    private boolean paused = false;
    private byte currentPlayer;
    /**
     * Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL); the layout sizes below are all
     * derived from this font.
     */
    private final Font font = Font.getFont(32, 0, 8);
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
    private boolean is2D_graphics_on = false;
    private int keyState;
    private final byte[] windOrder = {27, 30, 29, 28};
    private int counter = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int areaWidth;
    private int areaHeight;
    private int step;
    private int timer = 0;
    private Image backgroundImage;
    private Image overlayImage;
    private int dialogX;
    private int dialogY;
    private boolean dialogShown;
    private int dialogTimer;
    private byte dialogType;
    private boolean soundOn;
    private Random random;
    private int[] scores = new int[10];
    private int loadProgress = 0;
    private Image[][] images = new Image[19][];
    /**
     * imageCounts, imagePaths and images each have 19 entries and line up by index, so an image
     * group is added to all three together.
     */
    private final byte[] imageCounts = {3, 14, 1, 28, 3, 4, 4, 11, 7, 2, 9, 3, 1, 2, 11, 5, 6, 16, 5};
    private final String[] imagePaths = {"/load", "/ui", "/head", "/leader", "/sm", "/game", "/number", "/m", "/tech",
            "/force", "/word", "/selplayer", "/desk", "/icon", "/techimg", "/end", "/brick", "/title", "/mp"};
    private byte wallIndex;
    /**
     * 136 slots hold four copies of each of the 34 tile kinds; wallFlags runs parallel with the
     * same length.
     */
    private byte[] wall = new byte[136];
    private byte[] wallFlags = new byte[136];
    private int wallPosition;
    private boolean wallShuffled;
    private boolean dealing;
    private final byte[] glyphWidths = {5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
    private Graphics bufferGraphics;
    private Image bufferImage;
    private int bufferX;
    private int bufferY;
    private boolean bufferDirty;
    private int handX;
    private int handY;
    private int discardX;
    private int discardY;
    private int meldX;
    private int meldY;
    private int tileWidth;
    private int tileHeight;
    private byte[][] hands;
    private byte[][] discards;
    private int handSize;
    private int discardCount;
    private boolean showHints = true;
    private boolean autoSort = true;
    private boolean fastMode = false;
    private int listScroll;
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
    private int listIndex;
    /**
     * Widths are 14, columnWidth and 35, e.g. charWidth 12 gives 14, 70 and 35.
     */
    private final int[] columnWidths = {glyphWidths[2] << 1, columnWidth, (glyphWidths[4] << 1) + 13};
    /**
     * Shift binds after the subtractions: (240-14-70-35-5)>>2 = 29 for charWidth 12.
     */
    private final int columnGap = 240 - columnWidths[0] - columnWidths[1] - columnWidths[2] - 5 >> 2;
    /**
     * The first byte of each group equals the number of entries after it.
     */
    private final byte[][] menuGroups = {{3, 0, 1, 2}, {2, 3, 4}, {2, 5, 6}, {2, 3, 7}, {2, 1, 8}, {2, 1, 9}, {2, 1, 10},
            {2, 11, 12}, {2, 13, 14}, {2, 15, 16}, {3, 17, 18, 19}, {2, 20, 21}, {2, 22, 23}, {2, 24, 25}, {2, 26, 27},
            {3, 28, 29, 30}, {2, 13, 31}, {2, 32, 33}, {2, 34, 35}, {2, 36, 37}, {2, 18, 38}, {2, 24, 39}, {2, 40, 41},
            {2, 42, 43}, {2, 44, 45}, {2, 46, 47}, {2, 48, 49}};
    private int menuSelection = 0;
    private boolean menuOpen;
    private final byte[] barWidths = {15, 18, 46, 15, 19};
    /**
     * Bar widths sum to 113, leaving 9 pixels, so barSteps come out as 1, 3, 4, 6 and 7 by integer
     * division.
     */
    private final int barSpace = 122 - (barWidths[0] + barWidths[1] + barWidths[2] + barWidths[3] + barWidths[4]);
    private final int[] barSteps = {barSpace / 6, barSpace / 3, barSpace / 2, (barSpace << 1) / 3, barSpace * 5 / 6};
    private byte selectedItem;
    private boolean[] unlocked = new boolean[10];
    private final byte[] itemLevels = {1, 2, 4, 8, 10, 10, 7, 9, 5, 3};
    /**
     * 26 rows, matching regionOwned and the 104 = 26*4 regionValues; the third value of each row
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
    private final byte[][] stageData = {{3, 5, 3, 1, 1, 1}, {5, 6, 3, 2, 2, 2}, {0, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8},
            {4, 4, 3, 3, 3, 3}, {4, 7, 3, 0, 0, 0}, {4, 8, 3, 4, 4, 4}, {5, 5, 4, 32, 32, 32, 32},
            {5, 6, 4, 31, 31, 31, 31}, {7, 5, 4, 27, 28, 29, 30}, {9, 2, 3, 28, 28, 28}, {9, 3, 3, 13, 13, 13},
            {2, 8, 4, 9, 9, 9, 9}, {4, 9, 4, 17, 17, 17, 17}, {6, 6, 4, 33, 33, 33, 33}, {7, 0, 6, 6, 6, 7, 7, 8, 8},
            {10, 3, 3, 27, 27, 27}, {2, 9, 4, 26, 26, 26, 26}, {5, 7, 3, 21, 22, 23}, {4, 9, 6, 19, 19, 19, 10, 10, 10},
            {4, 7, 6, 21, 21, 22, 22, 23, 23}, {3, 9, 6, 20, 20, 20, 11, 11, 11}, {0, 0, 0}, {8, 6, 3, 30, 30, 30},
            {1, 8, 4, 18, 18, 18, 18}, {7, 3, 3, 29, 29, 29}, {2, 7, 8, 19, 20, 24, 25, 10, 11, 15, 16}, {0, 0, 0}};
    private byte[] stageFlags = new byte[10];
    private byte[] pointList = new byte[20];
    private byte[] rankList = new byte[10];
    private short[] regionValues = new short[104];
    private boolean[] regionOwned = new boolean[26];
    private short money;
    private short bet;
    private byte selectedRegion = -1;
    private final byte[] animFrames = {0, 1, 2, 1};
    private int animTick;
    private boolean animating;
    private boolean flashing;
    private byte popupType;
    private byte popupIndex;
    private byte popupWidth = 16;
    private byte popupLine;
    private boolean popupVisible;
    private byte tutorialStep;
    private final byte[] tutorialLengths = {8, 14, 22, 22, 22, 22, 25, 16};
    private final byte[] tutorialIcons = {4, 13, 11, 11, 0, 0, 0, 0};
    private final byte[] fanValues = {2, 3, 5, 4};
    private int scoreX;
    private int scoreY;
    private short roundScore;
    private short totalScore;
    private byte winner;
    private int resultTimer;
    private final int labelWidth = charWidth * 3;
    private final int lineHeight = fontHeight + 6;
    private int textScroll;
    private byte[] textLengths = new byte[26];
    private byte[][] textData = new byte[26][181];
    private short[] textOffsets = new short[500];
    private boolean[] eventFlags = new boolean[1000];
    private short eventCount;
    private boolean[] techLearned = new boolean[165];
    private byte[][] techData = new byte[165][];
    // ASCII codes of the letters 'a', 'b', 'i', 'l', 'm', 't', 'u', 'v', 'w', 'x'
    private final byte[] codeLetters = {97, 98, 105, 108, 109, 116, 117, 118, 119, 120};
    /**
     * One row per entry of codeLetters, so both arrays keep ten entries.
     */
    private final byte[][] letterGroups = {{0}, {2}, {3, 1}, {3, 2}, {2, 1}, {2, 0}, {2, 0}, {3, 1}, {3, 0}, {0, 1}};
    private int codeIndex;
    // (dx, dy) pairs for the four directions
    private final short[] directions = {1, 0, 0, 1, -1, 0, 0, -1};
    private boolean moving;
    private int moveX;
    private int moveY;
    private int targetX;
    private int targetY;
    private int moveSteps;
    private byte moveDirection;
    private short mapX;
    private short mapY;
    private byte mapLayer;
    private short mapScroll;
    private byte messageType;
    /**
     * Shift binds after the subtractions; fontHeight 14 gives (238-14-4-15)>>1 = 102.
     */
    private final int messageWidth = 238 - fontHeight - 4 - 15 >> 1;
    private byte messageLines;
    private boolean messageShown;
    private boolean messageWaiting;
    private int messageTimer;
    private byte colorIndex;
    private final byte[] colorSteps = {5, 13, 8, 15, 8, 14};
    private final int[] panelColors = {11360832, 16234544, 2646096, 4834376, 3512918, 2654288};
    /**
     * These four entries repeat panelColors[1] to panelColors[4] in order.
     */
    private final int[] borderColors = {16234544, 2646096, 4834376, 3512918};
}
