/*
 * A full-screen canvas for a two-layer game. One layer is a strategy map of 26 cities, each
 * holding four shorts in cityStats. The other is a tile game with 34 tile kinds, four copies of
 * each, dealt from a 136-tile wall. paintScene picks what to draw from the current phase.
 * pushState, popState and popStateUntil move between phases through a ten-entry stack. loadImages
 * fills the shared sprites table from packed resources, and loadMap reads the tile map that
 * drawMap scrolls using cameraX and cameraY. initGame loads everything behind a progress bar, and
 * startRound resets the wall, deals the hands and picks a strategy for each of seats 1–3.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game's states and draws each of them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Pixel size of one tile in a sprite strip; drawSprite multiplies tile indexes by it to find a
     * tile's offset.
     */
    private static final byte TILE_SIZE = 16;
    /**
     * Number of tile cells in a strip; drawSprite uses it for transforms that count the offset
     * from the far end.
     */
    private static final byte TILE_OBJECT_COUNT = 36;
    private Graphics graphics;
    private byte phase = 0;
    private byte stage = 0;
    /**
     * Nine rows of per-kind counts for the 34 kinds. resetDeck clears rows 0–7 and fills row 8
     * with 4 of each kind. startRound deals seat s into row 2*s.
     */
    private byte[][] tileCounts = new byte[9][34];
    private byte[] hand = new byte[34];
    /**
     * Per-seat, per-kind values; startRound sets them all to 0 at the start of each round.
     */
    private byte[][] kongTypes = new byte[4][34];
    private boolean pairTaken = false;
    private byte currentPlayer;
    private final byte fontHeight = (byte) font.getHeight();
    private final byte charWidth = (byte) font.charWidth('口');
    private DirectGraphics directGraphics;
    /**
     * Read by the city-marker bob in phase 38, which uses its low two bits.
     */
    public long frameCounter = 0L;
    private byte dealerSeat;
    private byte subIndex = 0;
    private byte choice = 0;
    private byte claimTile;
    private byte drawnTile;
    private byte pairTile;
    private byte discardSlot;
    private byte concealedCount;
    private short wallCount;
    private byte kongTile;
    /**
     * Drives the title slide in phase 0; the title reaches its resting place once the value is 10
     * or more.
     */
    private byte frameTimer = 0;
    private Image backgroundImage;
    private Image titleImage;
    private byte battleOutcome;
    private byte troopsLost;
    private boolean mapShown;
    private Random rng;
    /**
     * Saved phases, with stateDepth as the number in use. Every push writes at stateDepth, so at
     * most ten phases can be saved.
     */
    private byte[] stateStack = new byte[10];
    private byte stateDepth = 0;
    /**
     * One image array per resource kind, indexed the same way as imageCounts and imagePaths.
     * loadImages creates each array on first use.
     */
    private Image[][] sprites = new Image[7][];
    private final byte[] imageCounts = { 8, 1, 2, 8, 2, 2, 3 };
    private final String[] imagePaths = { "/ui", "/head", "/number", "/m", "/force", "/brick", "/title" };
    private byte ownedCityCount;
    /**
     * Tile kinds in wall order. Dealing takes from the top, wallTiles[--wallCount], so wallCount
     * is also how many tiles are left to draw.
     */
    private byte[] wallTiles = new byte[136];
    private int loadProgress;
    private boolean repainting;
    /**
     * For each style s, entry 2s is the cell width and 2s+1 the height (style 0 is 4x5, style 1 is
     * 7x9). Entries 4+s give the width of the extra glyph.
     */
    private final byte[] digitSizes = { 4, 5, 7, 9, 4, 9 };
    /**
     * Map size in pixels, set by loadMap as the tile count times 16.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Scroll position in map pixels of the screen's top-left corner.
     */
    private int cameraX;
    private int cameraY;
    private byte[][] mapTileIds;
    private byte[][] mapOverlayIds;
    private byte[][] mapTileTransforms;
    private int mapTilesHigh;
    private int mapTilesWide;
    private boolean autoSave = true;
    private int year;
    private final byte listTop = (byte) (fontHeight + 20);
    private byte playerForce;
    /**
     * Four shorts per city for 26 cities. Entry 2 is used as a name index from 114, and entry 3 is
     * compared with playerForce.
     */
    private short[] cityStats = new short[104];
    /**
     * Indexed by city in initEntries, but in phase 38 it is indexed by a city's entry 2.
     */
    private boolean[] generalActed = new boolean[26];
    private byte targetCity = -1;
    private byte attackerCount;
    private byte attackTarget;
    private byte attackerCity;
    private byte defaultAction;
    private short attackTroops;
    private byte buttonIndex;
    public int lineCount = 0;
    public int linesPerPage;
    public int textScroll = 0;
    private byte discardScroll;
    /**
     * Ten ints per seat. startRound sets the even slots to -1 and leaves the odd slots as they
     * were.
     */
    private int[][] playerMelds = new int[4][10];
    private int[] meldCounts = new int[4];
    private byte[] aiStrategy = new byte[3];
    private byte[] aiSuit = new byte[3];
    private int discardCount = 0;
    private byte turnCount;
    private byte victoryCount;
    private boolean discardOffered = false;
    private boolean drawing = false;
    private short fanTotal;
    /**
     * startRound sets all 80 flags to true at the start of each round.
     */
    private boolean[] fanCandidates = new boolean[80];
    private boolean fansCounted = false;
    private int actionPlayer;
    private int actionKind;
    private int[] playerGenerals = new int[4];
    private byte fallenPlayer;
    private byte pendingDiscardSeat;
    private byte pendingDiscardTile;
    private final byte visibleLines = (byte) (95 / menuLineHeight);
    // DirectGraphics flip and rotation manipulations for dir 0–7
    public static final int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
            DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

    /**
     * Clears the canvas and draws a framed pop-up with a caption and message.
     */
    private void drawDialog(String text) {
        // The caption is label 85 in phase 7 and 86 otherwise. The text area runs from
        // fontHeight+16 down to y 111, the top of the soft-key panels, and textScroll picks the
        // first line shown.
        clearScreen();
        drawPanel(64, 4, charWidth * 5, fontHeight + 8, 2, 4);
        graphics.setColor(16777215);
        drawCenteredText(menuLabels[82 + (phase == 7 ? 3 : 4)], 64, 8, 4);
        graphics.setColor(16514949);
        drawWrappedText(text, textScroll, 10, fontHeight + 16, 103, 111 - fontHeight - 16);
        drawCounterBox(textScroll, linesPerPage, lineCount, 1);
    }

    /**
     * The test is half-open: left and top count as inside, but left+width and top+height do not.
     * So x 128 is outside a rectangle at 0 that is 128 wide.
     */
    private static boolean isInsideRect(int x, int y, int left, int top, int width, int height) {
        if (x >= left && x < left + width && y >= top && y < top + height) return true;
        else return false;
    }

    /** Draws a 16x16 frame with a centered label. */
    private void drawLabelBox(int x, int y, int tile) {
        drawFrame(x, y, 16, 16, 0);
        graphics.setColor(0);
        // The label is menuLabels[214 + tile], centred on the box with anchor 12.
        drawCenteredText(menuLabels[214 + tile], x + 8, y + 8, 12);
    }

    /** Draws an image with a direct-graphics transform. */
    private void drawImageAt(Image image, int x, int y, int transform) {
        // transform must be 0–7, because it indexes the transforms table.
        directGraphics.drawImage(image, x, y, 0, transforms[transform]);
    }

    /**
     * The anchor bits are read by alignCoordinate. The second call passes xPos as x, which the
     * vertical branch ignores.
     */
    private void drawAlignedImage(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int xPos = alignCoordinate(x, y, width, height, anchor, true);
        int yPos = alignCoordinate(xPos, y, width, height, anchor, false);
        graphics.drawImage(image, xPos, yPos, 0);
    }

    /** Converts an anchor value into the top-left coordinate used for drawing. */
    private static int alignCoordinate(int x, int y, int width, int height, int anchor, boolean horizontal) {
        if (horizontal) {
            // Bit 1 aligns the right edge and wins over bit 4, which centres. For example, anchor
            // 12 with width 14 at x 69 gives 62.
            if ((anchor & 1) != 0) x -= width;
            else if ((anchor & 4) != 0) x -= width >> 1;
            return x;
        } else {
            // Bit 2 makes y the bottom row of the image rather than one past it: height 17 at y
            // 127 starts at 111. Bit 8 centres, so height 9 at 118 starts at 114.
            if ((anchor & 2) != 0) y -= height - 1;
            else if ((anchor & 8) != 0) y -= height >> 1;
            return y;
        }
    }

    /**
     * Each phase draws its whole screen. Most phases add the soft-key bar last so it sits on top
     * of the scene.
     */
    private void paintScene() {
        // Cleared on every paint, so drawSoftKeys shows the owned-city count only when drawMap ran
        // earlier in the same frame. Keep drawMap before drawSoftKeys in each case.
        mapShown = false;
        switch (phase) {
            case 0:
                if (backgroundImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    // Subtraction binds tighter than the shift, so this is (128 - width) >> 1,
                    // which centres the background on the 128x128 screen.
                    graphics.drawImage(backgroundImage, 128 - backgroundImage.getWidth() >> 1, 128 - backgroundImage.getHeight() >> 1, 0);
                    if (stage == 0) {
                        // The title slides in from the right by 8 pixels per frameTimer step. At 0
                        // it starts at x 144, off-screen, and it stays at 64 from step 10 onward.
                        graphics.drawImage(titleImage, 64 + (frameTimer < 10 ? (10 - frameTimer) * 8 : 0), 64, 0);
                        return;
                    }
                }
                break;
            case 1:
                renderHelp();
                return;
            case 2:
                drawMenu((byte) 0, 6);
                drawSoftKeys(0, -1);
                return;
            case 3:
            case 8:
                renderFrame();
                return;
            case 4:
                drawMenu((byte) 2, 6);
                drawSoftKeys(0, 1);
                return;
            case 5:
                drawInfoPage();
                drawSoftKeys(-1, 1);
                return;
            case 6:
                drawDialog(menuLabels[81]);
                drawSoftKeys(-1, 1);
                return;
            case 7:
                drawDialog(menuLabels[80]);
                drawSoftKeys(-1, 1);
                return;
            case 12:
                drawRoundScreen();
                return;
            case 13:
                renderFrame();
                return;
            case 20:
                clearScreen();
                drawMessage(menuLabels[178]);
                drawSoftKeys(0, -1);
                return;
            case 21:
                drawListScreen();
                drawSoftKeys(0, -1);
                return;
            case 22:
                drawPointer(true, actionPlayer, actionKind);
                return;
            case 23:
                clearScreen();
                drawMessage(menuLabels[143]);
                drawSoftKeys(0, 1);
                return;
            case 24:
                drawMap();
                drawMessage(menuLabels[193]);
                drawSoftKeys(0, -1);
                return;
            case 25:
            case 52:
                drawPortraits();
                if (phase == 52) {
                    drawMessage(new StringBuffer().append(menuLabels[114 + playerGenerals[currentPlayer]]).append(menuLabels[165]).toString());
                } else {
                    drawMessage(new StringBuffer().append(menuLabels[114 + playerGenerals[fallenPlayer]]).append(menuLabels[166]).toString());
                }
                drawSoftKeys(0, -1);
                return;
            case 26:
                clearScreen();
                drawPanel(64, 55, 100, fontHeight + 8, 2, 12);
                graphics.setColor(16777215);
                drawCenteredText(new StringBuffer().append(menuLabels[182]).append(autoSave ? menuLabels[180] : menuLabels[181]).toString(), 64, 55, 12);
                // This parses as (111 - fontHeight - 8) >> 1, which centres the arrow box
                // vertically in the 111 pixels above the soft keys.
                drawArrows(14, 111 - fontHeight - 8 >> 1, 100, fontHeight + 8, false);
                drawSoftKeys(0, -1);
                return;
            case 27: {
                drawMap();
                StringBuffer buffer;
                String tail;
                // When the phase saved just below this one is 39, the message takes the form used
                // from the battle screen. Otherwise it is built from attackTroops and buttonIndex.
                if (peekState() == 39) {
                    buffer = new StringBuffer().append(menuLabels[114 + cityStats[(attackerCity << 2) + 2]]).append(menuLabels[183]).append(attackTroops)
                            .append(menuLabels[184]).append(menuLabels[185]);
                    tail = menuLabels[88 + targetCity];
                } else {
                    // The troop part appears only when attackTroops is above 0. The general part
                    // appears only when buttonIndex is 1, joined by label 188 when both appear.
                    buffer = new StringBuffer().append(menuLabels[187])
                            .append(attackTroops > 0
                            ? new StringBuffer().append(attackTroops).append(menuLabels[88 + attackerCity]).append(menuLabels[184]).toString() : "")
                            .append(buttonIndex == 1
                            ? new StringBuffer().append(attackTroops > 0 ? menuLabels[188] : "")
                            .append(menuLabels[114 + cityStats[(attackerCity << 2) + 2]]).toString() : "").append(menuLabels[189])
                            .append(menuLabels[88 + targetCity]);
                    // The tail names the target city's general and the attacker city, and is added
                    // only when buttonIndex is 1. Otherwise it is empty.
                    tail = buttonIndex == 1
                            ? new StringBuffer().append(menuLabels[190]).append(menuLabels[88 + targetCity]).append(menuLabels[191])
                            .append(menuLabels[114 + cityStats[(targetCity << 2) + 2]]).append(menuLabels[192]).append(menuLabels[88 + attackerCity]).toString()
                            : "";
                }
                drawMessage(buffer.append(tail).append(menuLabels[186]).toString());
                drawSoftKeys(0, 1);
                return;
            }
            case 28:
            case 32:
                drawSelection();
                drawSoftKeys(0, -1);
                return;
            case 29:
                drawSettings();
                drawSoftKeys(0, 1);
                return;
            case 30:
                drawMenu((byte) 3, 2);
                drawSoftKeys(0, 1);
                return;
            case 31:
                drawBoard(false, false);
                drawSoftKeys(3, 2);
                return;
            case 33:
                drawStatusPage();
                drawSoftKeys(-1, 1);
                return;
            case 34:
                renderFrame();
                // The seat passed is pendingDiscardSeat minus 8.
                drawPointer(false, pendingDiscardSeat - 8, pendingDiscardTile);
                return;
            case 35:
                drawPortraits();
                drawSoftKeys(0, -1);
                return;
            case 36:
                drawScoreScreen();
                drawSoftKeys(0, 1);
                return;
            case 37:
                drawBoard(false, true);
                drawSoftKeys(0, 1);
                return;
            case 38:
                drawMap();
                for (int i = 0; i < 26; i++) {
                    // Only cities whose map point lies in the 128x111 view above the soft-key bar
                    // get a marker; cityData entries 4 and 5 hold the point in map pixels.
                    if (isInsideRect(cityData[i][4], cityData[i][5], cameraX, cameraY, 128, 111)) {
                        // Markers sit 11 pixels above the city point. A city whose entry 3 equals
                        // playerForce and whose capture flag is clear bobs by frameCounter & 3, that
                        // is 0 to 3 pixels.
                        drawCityMarker(cityData[i][4] - cameraX,
                                cityData[i][5] - cameraY - 11
                                - (cityStats[(i << 2) + 3] == playerForce && !generalActed[cityStats[(i << 2) + 2]] ? (int) (frameCounter & 3L) : 0),
                                cityStats[(i << 2) + 3]);
                    }
                }
                drawSoftKeys(-1, -1);
                return;
            case 39:
                drawBattleScreen();
                return;
            case 40:
                drawBattleResult(true);
                return;
            case 42:
                drawMap();
                graphics.setColor(0);
                drawMessage(menuLabels[177]);
                drawSoftKeys(0, -1);
                return;
            case 43:
                drawSummary();
                drawSoftKeys(0, -1);
                return;
            case 44:
                drawMap();
                // The general named is the attacker city's when buttonIndex is 1, and the target
                // city's otherwise.
                drawMessage(new StringBuffer().append(menuLabels[171]).append(menuLabels[114 + cityStats[((buttonIndex == 1 ? attackerCity : targetCity) << 2) + 2]])
                        .append(menuLabels[172]).append(attackTroops).append(menuLabels[173]).append(menuLabels[88 + targetCity]).append(menuLabels[174]).toString());
                drawSoftKeys(0, 1);
                return;
            case 45:
                drawBattleResult(false);
                return;
            case 46:
                drawMap();
                drawMessage(menuLabels[147]);
                drawSoftKeys(0, 4);
                return;
            case 47:
                // Phase 47 draws nothing.
                return;
            case 48:
                drawMap();
                drawMessage(new StringBuffer().append(menuLabels[114 + cityStats[(attackerCity << 2) + 2]]).append(menuLabels[148]).append(menuLabels[88 + attackerCity])
                        .append(menuLabels[149]).append(menuLabels[88 + targetCity])
                        .append(battleOutcome == 0 ? new StringBuffer().append(menuLabels[152]).append(troopsLost).toString() : "")
                        .append(menuLabels[148 + (battleOutcome == 0 ? 2 : 3)]).toString());
                drawSoftKeys(0, -1);
                return;
            case 49:
                drawBoard(false, false);
                drawSoftKeys(-1, -1);
                return;
            case 50:
                drawMenu((byte) 1, 4);
                drawSoftKeys(0, 1);
                return;
            case 51:
                drawMap();
                drawMessage(new StringBuffer().append(menuLabels[88 + targetCity]).append(menuLabels[167]).append(menuLabels[114 + cityStats[(attackerCity << 2) + 2]])
                        .append(menuLabels[168]).append(attackTroops).append(menuLabels[88 + attackerCity]).append(menuLabels[169]).append(menuLabels[147]).toString());
                drawSoftKeys(0, 4);
                return;
            default:
                // Phases not listed above, such as 9–11, fall back to the shared frame renderer.
                renderFrame();
                break;
        }
    }

    private final int nextRandomByte() {
        // Keeps only the low 8 bits, so results run from 0 to 255. For example, the check "at
        // least 200" in startRound passes for 56 of the 256 values.
        return rng.nextInt() & 255;
    }

    /** Draws one 18x18 portrait from the head sprite strip. */
    private void drawHead(int index, int x, int y) {
        // The clip limits drawing to one 18-pixel cell. Shifting the strip left by index*18 brings
        // that portrait into the cell: index 2 draws the strip at x-36.
        graphics.setClip(x, y, 18, 18);
        graphics.drawImage(sprites[1][0], x - index * 18, y, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /** Remembers the current state on the stack and switches to a new one. */
    private void pushState(byte newPhase) {
        // The current phase is saved before the switch, so popState can return to it.
        stateStack[stateDepth] = phase;
        phase = newPhase;
        stateDepth++;
    }

    /** Unwinds the state stack until the given state is found. */
    private void popStateUntil(int target) {
        // Pops entries until one equals target; that entry is removed too and becomes the phase.
        // With stack [2,29,31] and target 29, depth ends at 1 and phase is 29. If target is
        // absent, the phase becomes the bottom entry and depth becomes 0.
        while (stateDepth > 0 && stateStack[--stateDepth] != target) {}
        phase = stateStack[stateDepth];
    }

    private void popState() {
        // The caller must make sure the stack is not empty, or stateStack is read at -1.
        stateDepth--;
        phase = stateStack[stateDepth];
    }

    private int peekState() {
        // Returns -1 for an empty stack, which no stored phase uses, so a test such as peekState()
        // == 39 simply fails.
        if (stateDepth > 0) return stateStack[stateDepth - 1];
        else return -1;
    }

    private void clearStateStack() {
        stateDepth = 0;
    }

    /**
     * Loads one image (index >= 0) or all images (index < 0) of a packed resource;
     * each entry is a little-endian length followed by the image bytes.
     */
    private void loadImages(int kind, int index) {

        try {

            if (sprites[kind] == null) {

                // Created once per kind and kept. Later calls only fill slots that are still null.
                sprites[kind] = new Image[imageCounts[kind]];

            }

            InputStream raw = getClass().getResourceAsStream(imagePaths[kind]);

            byte[] buffer = null;

            if (index >= 0) {

                // Skips each earlier entry by reading its two-byte length and skipping that many
                // bytes.
                for (int skipped = 0; skipped < index; skipped++) {

                    raw.skip(readShort(raw));

                }

                short length;
                byte[] data = new byte[length = readShort(raw)];
                raw.read(data, 0, length);

                // An image already loaded is kept, even though its bytes were read again.
                if (sprites[kind][index] == null) {

                    sprites[kind][index] = Image.createImage(data, 0, length);

                }

            } else {

                for (int entry = 0; entry < imageCounts[kind]; entry++) {

                    short length = readShort(raw);
                    // One buffer serves every entry and grows only when an entry is larger.
                    // createImage decodes the bytes into a new immutable image, so reusing the
                    // buffer does not alter the images made earlier.
                    if (buffer == null || buffer.length < length) {

                        buffer = new byte[length];

                    }

                    raw.read(buffer, 0, length);

                    if (sprites[kind][entry] == null) {

                        sprites[kind][entry] = Image.createImage(buffer, 0, length);

                    }

                }

            }

            raw.close();
            return;

        } catch (Exception ignored) {

            return;

        }

    }

    private static short readShort(InputStream raw) throws IOException {

        // The low byte comes first. Bytes 0x34 then 0x12 give 0x1234, which is 4660.
        int low = raw.read() & 0x00FF;
        int high = raw.read();

        // This parses as low | ((high << 8) & 0xFF00). At end of stream both reads give -1, and
        // the result is -1.
        return (short) (low | high << 8 & 0xFF00);

    }

    private void initGame() {

        // The generator is created before any loading, and every random draw, such as in
        // shuffleWall and startRound, uses it.
        rng = new Random();
        rng.setSeed(System.currentTimeMillis());

        // Starts at 3 so the first startRound increments it past 3 and wraps to 0, giving seat 0
        // the first deal.
        dealerSeat = 3;
        subIndex = 0;
        choice = 0;

        // Does nothing unless progress is below 0; the bar then climbs to 100 after the data,
        // images and map are loaded.
        waitProgress(0);

        loadData();
        loadImages(6, -1);
        loadMap();

        waitProgress(100);

    }

    private void initEntries() {

        for (int i = 0; i < 26; i++) {

            // Each city takes four shorts at i*4. Entry 0 is half of cityData[i][0], at least 1: a
            // value of 1 gives 1, and 9 gives 4.
            cityStats[i << 2] = (short) Math.max(1, cityData[i][0] >> 1);
            cityStats[(i << 2) + 1] = 0;

            // Entries 2 and 3 start equal, both taken from cityData[i][1].
            cityStats[(i << 2) + 3] = cityStats[(i << 2) + 2] = cityData[i][1];

            generalActed[i] = false;

        }

        // One city owned and year 184 are the starting values for a new campaign.
        ownedCityCount = 1;
        year = 184;

    }

    private void resetDeck() {

        // Rows 0–7 of tileCounts are cleared. Row 8 is set to 4 copies of each kind, shuffleWall
        // takes from it, and then it is set back to 4 for the new round.
        for (int i = 0; i < 8; i++) {

            for (int j = 0; j < 34; j++) {

                tileCounts[i][j] = 0;

            }

        }

        for (int k = 0; k < 34; k++) {

            tileCounts[8][k] = 4;

        }

        shuffleWall();

        for (int l = 0; l < 34; l++) {

            tileCounts[8][l] = 4;

        }

        // The whole wall of 136 is available, so the first draw reads index 135.
        wallCount = 136;

    }

    private void shuffleWall() {

        for (int i = 0; i < 136; i++) {

            // Each slot gets takeTile of a random kind from 0 to 33, since nextRandomByte gives
            // 0–255.
            wallTiles[i] = takeTile(nextRandomByte() % 34);

        }

    }

    private void startRound() {

        discardScroll = 0;
        // resetDeck must run before dealing, because it rebuilds the wall that the deal below
        // takes from.
        resetDeck();
        claimTile = -1;
        discardCount = 0;
        discardOffered = false;
        drawing = false;
        fanTotal = 0;
        fansCounted = false;
        // The dealer rotates 0, 1, 2, 3 and then back to 0.
        if (++dealerSeat > 3) {

            dealerSeat = 0;

        }

        for (int i = 0; i < 4; i++) {

            for (int j = 0; j < commanderData[playerGenerals[i]][2]; j++) {

                // Each seat's hand lives in the even row 2*seat. Character tiles go in first:
                // commanderData[c][2] is how many there are, listed from index 3.
                tileCounts[i << 1][commanderData[playerGenerals[i]][3 + j]]++;
                removeFromWall(commanderData[playerGenerals[i]][3 + j]);

            }

        }

        for (int i = 0; i < 4; i++) {

            // Each seat is filled up to 13 tiles from the top of the wall. A general with 3
            // character tiles draws 10, and wallCount drops by the same amount.
            for (int j = commanderData[playerGenerals[i]][2]; j < 13; j++) {

                wallCount--;
                tileCounts[i << 1][wallTiles[wallCount]]++;

            }

        }

        for (int i = 0; i < 4; i++) {

            for (int j = 0; j < 34; j++) {

                kongTypes[i][j] = 0;

            }

            meldCounts[i] = 0;
            for (int j = 0; j < 10; j += 2) {

                playerMelds[i][j] = -1;

            }

        }

        for (int k = 0; k < 80; k++) {

            fanCandidates[k] = true;

        }

        // Choose a playing strategy for each computer-controlled seat.
        for (int i = 1; i < 4; i++) {

            // Tile counts per group: firstSuit for kinds 0–8, secondSuit for 9–17, thirdSuit for 18–26, winds for 27–30.
            // aiStrategy and aiSuit index seats 1–3 as 0–2.
            byte firstSuit = sumPrefix(tileCounts[i << 1], 9);
            byte secondSuit = sumRange(tileCounts[i << 1], 9, 18);
            byte thirdSuit = sumRange(tileCounts[i << 1], 18, 27);
            byte winds = sumRange(tileCounts[i << 1], 27, 31);

            int pairs = countPairs(tileCounts[i << 1]);
            int trips = countTriplets(tileCounts[i << 1]);
            int quads = countQuads(tileCounts[i << 1]);

            // When countPresent over kinds 27–33 returns at least 4, the seat gets strategy 6 and
            // the suit checks are skipped.
            if (countPresent(tileCounts[i << 1], 27, 34) >= 4) {

                aiStrategy[i - 1] = 6;

            } else {

                // This branch runs when no suit group holds more than 8 tiles. Otherwise the seat
                // gets strategy 2.
                if (firstSuit <= 8 && secondSuit <= 8 && thirdSuit <= 8) {

                    if (pairs + trips + quads >= 4) {

                        aiStrategy[i - 1] = 7;

                    } else {

                        if (pairs + trips + quads >= 4) {

                            aiStrategy[i - 1] = 4;

                        } else {

                            if (winds > 8) {

                                aiStrategy[i - 1] = 5;

                            } else {

                                // Strategy 0 or 1 needs every suit group at 6 or fewer and a first
                                // draw of at least 200 (56 in 256). A second draw below 128 then
                                // picks 0, otherwise 1.
                                if (firstSuit <= 6 && secondSuit <= 6 && thirdSuit <= 6 && nextRandomByte() >= 200) {

                                    if (nextRandomByte() < 128) {

                                        aiStrategy[i - 1] = 0;

                                    } else {

                                        aiStrategy[i - 1] = 1;

                                    }

                                } else {

                                    aiStrategy[i - 1] = 3;
                                    // Sets the offset of the first kind of the largest group. Ties
                                    // go to the later group, so firstSuit equal to thirdSuit picks 18.
                                    aiSuit[i - 1] = firstSuit > secondSuit ? firstSuit > thirdSuit ? (byte) 0 : (byte) 18 : secondSuit > thirdSuit ? (byte) 9 : (byte) 18;

                                }

                            }

                        }

                    }

                } else {

                    aiStrategy[i - 1] = 2;
                    // Picks the first suit group holding more than 6 tiles. For example, firstSuit
                    // 5 and secondSuit 9 give 9. This branch means some group holds more than 8,
                    // so one group always qualifies.
                    aiSuit[i - 1] = firstSuit > 6 ? (byte) 0 : secondSuit > 6 ? (byte) 9 : (byte) 18;

                }

            }

        }

    }

    /** Advances the loading progress to the given value, repainting each step. */
    private final void waitProgress(int target) {

        // Each step repaints and waits in serviceRepaints until the paint has finished, so every
        // value from the start up to target is shown. repainting is true only during that paint.
        while (loadProgress < target) {

            loadProgress++;
            repainting = true;
            repaint();
            serviceRepaints();
            repainting = false;

        }

        // Reaching 100 resets progress to 0. The next load then starts from empty, and
        // drawProgressBar draws no bar while it is 0.
        if (loadProgress == 100) {

            loadProgress = 0;

        }

    }

    private final void drawProgressBar() {

        clearScreen();
        if (loadProgress > 0) {

            graphics.setColor(16777215);
            // The outline is 101 wide so a 1-pixel inset fill of up to 100 pixels fits inside.
            // loadProgress is the fill width in pixels.
            graphics.drawRoundRect(13, 59, 101, 9, 8, 8);

            graphics.setColor(0x00FFFF);
            graphics.fillRoundRect(14, 60, loadProgress, 8, 8, 8);

        }

    }

    /** Draws a number from the digit strip; -1 draws the strip's extra glyph. */
    private void drawDigits(int value, int x, int y, int style) {

        if (value == -1) {

            // The extra glyph sits in the strip's eleventh cell, just after digits 0–9, at offset
            // 10 cell widths.
            graphics.setClip(x, y, digitSizes[4 + style], digitSizes[(style << 1) + 1]);
            graphics.drawImage(sprites[2][style], x - digitSizes[style << 1] * 10, y, 0);

        } else {

            String s = Integer.toString(value);
            for (int pos = 0; pos < s.length(); pos++) {

                // Subtracting 48, the code of '0', turns a character into its digit.
                int digit = s.charAt(pos) - 48;
                graphics.setClip(x + pos * digitSizes[style << 1], y, digitSizes[style << 1], digitSizes[(style << 1) + 1]);
                // The clip shows one cell, and the strip is shifted so that this digit's cell
                // lands there. For 42 in style 0, 4 is drawn at x-16 and 2 at x-4, giving cells at
                // x and x+4.
                graphics.drawImage(sprites[2][style], x + (pos - digit) * digitSizes[style << 1], y, 0);

            }

        }

        // Restores the full-screen clip so later drawing is not cut to the last digit cell.
        graphics.setClip(0, 0, 128, 128);

    }

    private void drawDigitsAligned(int value, int x, int y, int style, int anchor) {

        String s = Integer.toString(value);

        // The width is one cell per character. For example, 12 in style 1 is 14 wide and 9 high.
        int width = digitSizes[style << 1] * s.length();
        byte height = digitSizes[(style << 1) + 1];

        int left = alignCoordinate(x, y, width, height, anchor, true);
        int top = alignCoordinate(left, y, width, height, anchor, false);

        drawDigits(value, left, top, style);

    }

    /** Draws the soft-key bar; -1 leaves a key without a label. */
    private void drawSoftKeys(int left, int right) {

        // The left and right key panels and the centre panel. Key labels are menuLabels[196 +
        // key], centred in each side panel.
        drawPanel(0, 127, 38, 17, 1, 2);
        drawPanel(128, 127, 38, 17, 1, 3);
        drawPanel(64, 111, 52, 17, 4, 4);
        graphics.setColor(24792);
        if (left != -1) {

            drawCenteredText(menuLabels[196 + left], 19, 119, 12);

        }

        if (right != -1) {

            drawCenteredText(menuLabels[196 + right], 109, 119, 12);

        }

        graphics.setClip(0, 0, 128, 128);
        // mapShown is set only by drawMap, so the city-count badge appears only on map screens.
        if (mapShown) {

            drawAlignedImage(sprites[3][7], 44, 119, 8);
            drawFrame(56, 114, 27, 11, 6);
            drawDigitsAligned(ownedCityCount, 69, 118, 1, 12);

        }

    }

    private void loadBaseImages() {

        loadImages(3, -1);
        loadImages(5, 0);

    }

    /** Draws the visible part of the tile map at the current scroll position. */
    private void drawMap() {

        mapShown = true;

        // Shifting by 4 divides by 16, giving the row and column of the tile under the top-left
        // corner.
        int row = cameraY >> 4;
        int column = cameraX >> 4;

        // A negative sub-tile offset lets a partly scrolled first tile start off-screen. cameraX
        // 20 gives column 1 at drawX -4.
        int drawX = (cameraX & 0xf) == 0 ? 0 : -(cameraX & 0xf);
        int drawY = (cameraY & 0xf) == 0 ? 0 : -(cameraY & 0xf);

        // Enough columns to cover 128 pixels from drawX. This parses as ((128 - drawX) & 15) == 0.
        // With drawX -4, 132 pixels need 8 full tiles plus 1, so 9.
        int columns = (128 - drawX & 0xf) == 0 ? 128 - drawX >> 4 : (128 - drawX >> 4) + 1;
        int rows = (128 - drawY & 0xf) == 0 ? 128 - drawY >> 4 : (128 - drawY >> 4) + 1;

        // Trims the counts at the map's right and bottom edges so the arrays are never read past
        // their size.
        if (row + rows > mapTilesHigh) rows = mapTilesHigh - row;
        if (column + columns > mapTilesWide) columns = mapTilesWide - column;

        for (int c = 0; c < columns; c++) {

            for (int r = 0; r < rows; r++) {

                // Tile ids are stored from 1, so tile - 1 selects the strip cell.
                byte tile = mapTileIds[row + r][c + column];

                graphics.setClip(drawX, drawY, 16, 16);
                drawSprite(sprites[3][0], drawX, drawY, tile - 1, mapTileTransforms[row + r][c + column]);

                byte overlay;
                // Overlay 0 means none. Any other value draws strip cell overlay-1 untransformed
                // inside the same 16x16 clip.
                if ((overlay = mapOverlayIds[row + r][c + column]) != 0) graphics.drawImage(sprites[3][0], drawX - (overlay - 1 << 4), drawY, 0);
                drawY += 16;

            }

            drawX += 16;
            // Tiles are drawn column by column, so drawY returns to the top of the column before
            // the next one.
            drawY -= rows << 4;

        }

        // Restores the full-screen clip left narrowed to the last tile.
        graphics.setClip(0, 0, 128, 128);

    }

    /** Draws one tile from a sprite strip, offset to match the strip's transform. */
    private void drawSprite(Image image, int x, int y, int index, int transform) {

        // The strip holds 36 tiles of 16 pixels. For the rotated transforms 4–7 the offset moves
        // to y. For 1, 3, 6 and 7 it is counted from the far end of the strip. A transform outside 0–7
        // throws when transforms is indexed.
        switch (transform) {

            case 0:
            case 2:
                x -= index * TILE_SIZE;
                break;

            case 1:
            case 3:
                x -= (TILE_OBJECT_COUNT - index) * TILE_SIZE;
                break;

            case 4:
            case 5:
                y -= index * TILE_SIZE;
                break;

            case 6:
            case 7:
                y -= (TILE_OBJECT_COUNT - index) * TILE_SIZE;
                break;

            default:
                break;

        }

        directGraphics.drawImage(image, x, y, 0, transforms[transform]);

    }

    private void loadMap() {

        try {

            mapTileIds = null;
            mapOverlayIds = null;

            InputStream raw = getClass().getResourceAsStream("/wmap");

            mapTilesWide = raw.read();
            // The map is stored as single-byte tile counts, each read as 0–255. The byte after
            // each count is read and discarded.
            mapWidth = mapTilesWide << 4;
            raw.read();
            mapTilesHigh = raw.read();
            mapHeight = mapTilesHigh << 4;
            raw.read();

            // Three planes of mapTilesHigh by mapTilesWide bytes follow in row-major order: tile
            // ids, overlay ids, then transforms.
            mapTileIds = new byte[mapTilesHigh][mapTilesWide];
            mapOverlayIds = new byte[mapTilesHigh][mapTilesWide];

            mapTileTransforms = new byte[mapTilesHigh][mapTilesWide];

            for (int i = 0; i < mapTilesHigh; i++) {

                for (int j = 0; j < mapTilesWide; j++) {

                    // At end of stream read gives -1, which is stored as the byte -1.
                    mapTileIds[i][j] = (byte) (raw.read() & 0xFF);

                }

            }

            for (int j = 0; j < mapTilesHigh; j++) {

                for (int l = 0; l < mapTilesWide; l++) {

                    mapOverlayIds[j][l] = (byte) (raw.read() & 0xFF);

                }

            }

            for (int k = 0; k < mapTilesHigh; k++) {

                for (int m = 0; m < mapTilesWide; m++) {

                    mapTileTransforms[k][m] = (byte) raw.read();

                }

            }

            raw.close();
            return;

        } catch (Exception ignored) {

            return;

        }

    }

}
