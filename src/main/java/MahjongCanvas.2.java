import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class MahjongCanvas extends GameCanvas implements Runnable {
    private Graphics g;
    private int gameState = 0;
    private byte subState = 0;
    /**
     * The values are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);
    /**
     * Field initialisers run in textual order, so fontH and spriteSizes must stay above the layout
     * fields that read them, or those would see 0. The byte cast wraps for font heights above 127.
     */
    private final byte fontH = (byte) font.getHeight();
    private final byte fontW = (byte) font.charWidth('\u53e3');
    private DirectGraphics directGraphics;
    private boolean running = true;
    /**
     * At 10 frames a second a long will not overflow in practice.
     */
    public long frame = 0L;
    private boolean slowMode = false;
    private int step = 0;
    private int cursor;
    private int tileCount;
    private byte[] tiles = new byte[136];
    private boolean specialScreen;
    private final byte[] spriteSizes = {5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
    private boolean needCleanup = true;
    private final int listTop = fontH + 20;
    private final int lineHeight = fontH + 4;
    /**
     * For example, fontH 12 gives listTop 32 and lineHeight 16, so (320 - 32 - 12 - 10) / 20 = 13
     * lines.
     */
    private final int visibleLines = (320 - listTop - fontH - 10) / (lineHeight + 4);
    private final int rowHeight = fontH + 1;
    public int points = 0;
    public int pointsMax;
    public int progress = 0;
    public int progressMax;
    private String message = "";
    private int[] history = new int[100];
    private final byte[] stepPair = {1, 7};
    private final byte[] ruleValues = {1, 2, 2, 20};
    private boolean[] options = new boolean[6];
    private boolean paused = false;
    private boolean waiting = false;
    private int waitTimer = 0;
    private boolean dealing = false;
    private int[] items = new int[10];
    private int[][] playerItems = new int[4][10];
    private int[] playerScores = new int[4];
    private int dealer = 0;
    private int[] claimInfo = new int[3];
    private int[] discardInfo = new int[3];
    private final byte[] meldTable = {0, 1, 0, 0, 13, 1, 3, 1, 2, 15, 2, 5, 2, 4, 17, 3, 7, 3, 6, 19};
    private final byte[] pairTable = {2, 3, 14, 15, 4, 5, 16, 17, 6, 7, 18, 19};
    private final byte[] sequenceTable = {1, 0, 9, 15, 2, 2, 1, 10, 17, 4, 3, 2, 11, 19, 6};
    private final byte[] offsetTable = {2, 0, 4, 1, 6, 2};
    private int discardCount = 0;
    private int turnCount = 0;
    private int pickIndex;
    private int pickTile;
    private int pickPlayer;
    private boolean gameOver = false;
    private boolean roundOver = false;
    // indices of the terminal and honor tiles
    private final int[] terminalsAndHonors = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    private boolean checkingWin = false;
    /**
     * There is one row per pattern, in the same order as patternScores and patternsUnlocked, and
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
    private int patternIndex;
    private boolean[] patternsUnlocked = new boolean[80];
    private boolean patternChanged = false;
    /**
     * Scores never rise with the index, from 88 at the first pattern down to 1 at the last.
     */
    private final int[] patternScores = {88, 88, 88, 88, 88, 88, 88, 64, 64, 64, 64, 64, 64, 48, 48, 32, 32, 32, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6,
            6, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int level = 1;
    private int levelExp;
    private int levelTarget;
    private int bonus;
    private boolean[] riichi = new boolean[4];
    private byte effectFrame;
    private byte effectType;
    private int[] effectX = new int[4];
    private int[] effectY = new int[4];
    private short[] effectTimer = new short[4];
    private boolean[] effectActive = new boolean[4];
    private boolean effectPending;
    private byte menuIndex;
    private boolean[] flags = new boolean[26];
    private byte[] settings = new byte[9];
    private boolean settingsChanged;
    private byte cursorX;
    private byte cursorY;
    private byte cursorMax;
    private final byte[] columnWidths = {17, 65, 80, 22};
    /**
     * (303 - 17 - 65 - 80 - 22) / 5 = 23, split across the five gaps around four columns.
     */
    private final int columnGap = (303 - columnWidths[0] - columnWidths[1] - columnWidths[2] - columnWidths[3]) / 5;
    private int[] records = new int[40];
    private int[] recordTotals = new int[4];
    private int recordOffset;
    private final int itemHeight = fontH + 4;
    /**
     * For example, fontH 12 gives 192 / 18 = 10 items.
     */
    private final int itemsPerPage = 192 / (itemHeight + 2);
    private byte[] seatWinds = new byte[4];
    private final byte[][] costTable = {{3, 4, 5}, {3, 6, 8}};
    private byte shopIndex;
    private byte shopPage;
    private final int[] shopColumns = {36 + spriteSizes[5], (spriteSizes[5] << 1) + 2, 96};
    /**
     * Shift binds looser than subtraction, so the whole leftover width is quartered: 303 - 52 - 34
     * - 96 = 121, and 121 >> 2 = 30.
     */
    private final int shopGap = 303 - shopColumns[0] - shopColumns[1] - shopColumns[2] >> 2;
    private final int slotWidth = 18 + spriteSizes[0] * 3 + 2;
    /**
     * This parses as (slotWidth + 1) << 2. With slotWidth 35 the leftover is 240 - 144 = 96, so
     * the gap is 24. A leftover under 80 gives no gap.
     */
    private final int slotGap = 240 - (slotWidth + 1 << 2) < 80 ? 0 : 240 - (slotWidth + 1 << 2) >> 2;
    private int scrollX;
    private int scrollY;
    /**
     * This works out to 18 + 23 + 8 = 49.
     */
    private final int panelHeight = 18 + Math.max(23, 19) + 8;
    private byte panelIndex;
    private boolean panelOpen;
    private boolean panelClosing;
    /**
     * Each bar takes four values. The last value of each group spans its list's rows less the
     * trailing gap, e.g. 13 * 20 - 4 = 256.
     */
    private final int[] scrollBars = {236, listTop, 2, visibleLines * (lineHeight + 4) - 4, 236, fontH + 16, 2, 303 - fontH - 16, 236, 10, 2, (itemHeight + 2) * itemsPerPage - 2};
    private byte scrollIndex;
    private final short[] seatPositions = {60, 130, 98, 120, 142, 120, 180, 130};
    private final byte[] seatOffsets = {40, 39, 30, 39};
    private final byte[] rewardTable = {1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13};
    private byte rewardIndex;
    private short[][] animations = new short[8][6];
    private final int dialogLineHeight = fontH + 6;
    private final short[] buttonRects = {7, 162, 4, 257, 6, 262, 2, 241};
    private InputStream soundStream;
    private Player player;
    private final String[] soundFiles = {"key.mid", "bAtk.mid", "weaponhit.mid", "throwbrick.mid", "tech.mid", "num.mid",
            "stagewin.mid", "stagelose.mid", "remind.mid", "cancel.mid", "ok.mid", "remind2.mid", "sel.mid",
            "gamewin.mid", "gamelose.mid", "battlewin.mid", "battlelose.mid", "1.mid", "2.mid", "3.mid", "4.mid"};
    private int currentSound = -1;
    public int musicVolume = 0;
    public int effectVolume = 0;
    private int soundTimer;
    // DirectGraphics flip and rotation transforms
    public static final int[] TRANSFORMS = {0, 8192, 16384, 24576, 8462, 270, 90, 8282};

    public MahjongCanvas() {
        // Passing false keeps key events flowing to the key handlers alongside getKeyStates.
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        g = graphics;
        // This is fetched again on every paint because the Graphics passed in may differ between
        // calls.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        if (specialScreen) {
            drawSpecialScreen();
            return;
        }
        drawScreen();
    }

    public final void run() {
        gameState = 0;
        running = true;
        while (running) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                Thread.yield();
                // hold each frame at 100 ms, 200 ms in slow mode
                while (System.currentTimeMillis() - currentTimeMillis < 100 + (slowMode ? 100 : 0)) {
                    Thread.yield();
                }
                frame += 1L;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleanup and quitApp run only after running goes false, on this thread.
        if (needCleanup) {
            cleanup();
        }
        CMidlet.quitApp();
    }

    // removes the first matching tile by moving the last one into its place
    private void removeTile(int tile) {
        for (int i = 0; i < tileCount; i++) {
            if (tiles[i] == tile) {
                // The last tile fills the gap, so removal does not keep order. Only the first
                // match goes, and an absent tile leaves the array unchanged.
                tiles[i] = tiles[--tileCount];
                return;
            }
        }
    }
}
