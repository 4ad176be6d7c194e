/*
 * Declares the state of a full-screen Nokia canvas that also runs as a Runnable, for a game that
 * pairs tile hands with a 26-city map. Tile state sits in byte rows 34 wide, such as hand,
 * fullHand, kongTypes and tileCounts, so one tile index is valid in each of them. City geometry
 * and adjacency are tables indexed by a city number from 0 to 25, and neighbors lists each link in
 * both rows it joins. Many final layout values are computed from fontHeight and charWidth as the
 * object is built, so the textual order of these fields matters.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas draws over the whole display, and implementing Runnable obliges the class to supply
 * run(), so an instance can be passed to a Thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private Graphics graphics;
	/**
	 * Both state codes are bytes that start at 0, so every code value must lie within -128 to 127.
	 */
	private byte phase = 0;
	private byte gamestatus = 0;
	/**
	 * Nine rows of 34 entries each, all zero-filled by Java at allocation, as are hand, fullHand
	 * and kongTypes below.
	 */
	private byte[][] tileCounts = new byte[9][34];
	private byte[] hand = new byte[34];
	private byte[] fullHand = new byte[34];
	/**
	 * Four rows, each indexed by the same 34 tile numbers as hand.
	 */
	private byte[][] kongTypes = new byte[4][34];
	private boolean pairTaken = false;
	/**
	 * Java sets this to 0 until it is assigned.
	 */
	private byte currentPlayer;
	/**
	 * Field initializers run in textual order and may not name a later field, so font must stay
	 * above fontHeight and every field derived from it. The metrics are read once per instance.
	 */
	private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * The cast to byte would wrap any font height above 127 to a negative value. This value feeds
	 * listTop, listItemHeight, listRows, lineHeight, iconHeight and playerPanelY.
	 */
	private final byte fontHeight = (byte) font.getHeight();
	/**
	 * Measured on one wide ideograph, so columnWidth and iconWidth size their cells for text of
	 * that width.
	 */
	private final byte charWidth = (byte) font.charWidth('口');
	private DirectGraphics directGraphics;
	private boolean runningflag = true;
	public long frameCounter = 0;
	private byte dealerSeat;
	/**
	 * Four fixed values, kept in a final array and read by position.
	 */
	private final byte[] nav = { 27, 30, 29, 28 };
	private byte subIndex = 0;
	private byte choice = 0;
	private int chowChoice = 0;
	private byte claimTile;
	private byte drawnTile;
	private byte pairTile;
	private byte discardSlot;
	private byte concealedCount;
	/**
	 * A short can hold 136, the length of wallTiles and discardHistory, which is beyond the byte
	 * maximum of 127.
	 */
	private short wallCount;
	private byte kongTile;
	private byte frameTimer = 0;
	private Image bkg, titleImage;
	private byte multiplier;
	private byte battleOutcome;
	private byte troopsLost;
	private boolean mapShown;
	private Random rnd;
	/**
	 * Ten slots. stateDepth starts at 0 and is used as the index, so a depth of 10 is past the
	 * last slot and would throw ArrayIndexOutOfBoundsException.
	 */
	private byte[] stateStack = new byte[10];
	private byte stateDepth = 0;
	/**
	 * Only the outer array is allocated here, so reading img[i][j] before row i is assigned throws
	 * NullPointerException.
	 */
	private Image[][] img = new Image[7][];
	/**
	 * imageCounts, imgfilename and img each have seven entries and pair up by index. The rows of img
	 * start as null.
	 */
	private final byte[] imageCounts = { 8, 1, 2, 8, 2, 2, 3 };
	/**
	 * imageCounts sums to 8 + 1 + 2 + 8 + 2 + 2 + 3 = 26 entries across the seven names. Each name
	 * starts with a slash and has no extension.
	 */
	private final String[] imgfilename = { "/ui", "/head", "/number", "/m",
			"/force", "/brick", "/title" };
	private byte ownedCityCount;
	/**
	 * 136 = 4 × 34, which gives four entries per column of the 34-wide rows used by hand, fullHand
	 * and kongTypes.
	 */
	private byte[] wallTiles = new byte[136];
	/**
	 * The same length as wallTiles, 136, so a separate index per array can run over the same range
	 * of positions.
	 */
	private byte[] discardHistory = new byte[136];
	private int loadProgress;
	private boolean repainting;
	private final byte[] digitSizes = { 4, 5, 7, 9, 4, 9 };
	private int mapwidth, mapheight;
	private int cameraX, cameraY;
	private int cameraTargetX;
	private int cameraTargetY;
	/**
	 * These three grids and the two tile counts below are unallocated, so they are null or 0 until
	 * assigned.
	 */
	private byte[][] mapTileIds;
	private byte[][] mapOverlayIds;
	private byte[][] mapTileTransforms;
	private int mapTilesHigh, mapTilesWide;
	/**
	 * Both flags start true and hasSave starts false.
	 */
	private boolean sl = true;
	private boolean autoSave = true;
	private boolean hasSave = false;
	private int year;
	private final byte listTop = (byte) (fontHeight + 20);
	private final byte listItemHeight = (byte) (fontHeight + 4);
	/**
	 * The cast to byte limits this width. With charWidth 12 it is 12 × 5 + 4 = 64, and with
	 * charWidth 25 it would be 129, which wraps to -127.
	 */
	private final byte columnWidth = (byte) (charWidth * 5 + 4);
	/**
	 * With a font height of 12, listTop = 32 and listItemHeight = 16, so this is (128 - 32 - 12 -
	 * 10) / 20 = 74 / 20 = 3 after truncation.
	 */
	private final byte listRows = (byte) ((128 - listTop
			- fontHeight - 10) / (listItemHeight + 4));
	/**
	 * Scroll position for a list shown listRows rows at a time (3 with a 12-pixel font).
	 */
	private int listScroll;
	private short animCounter = 0;
	private boolean animating;
	private final byte[] sectionWidths = { 16, 18, 50, 16, 19 };
	/**
	 * The five widths in sectionWidths sum to 16 + 18 + 50 + 16 + 19 = 119, so this is 122 - 119 = 3.
	 */
	private final int spareWidth = 122 - (sectionWidths[0] + sectionWidths[1] + sectionWidths[2] + sectionWidths[3] + sectionWidths[4]);
	/**
	 * Integer division on spareWidth = 3 gives { 0, 1, 1, 2, 2 }. Any change to sectionWidths moves all five
	 * values.
	 */
	private final int[] sectionOffsets = { spareWidth / 6, spareWidth / 3, spareWidth / 2, (spareWidth << 1) / 3, spareWidth * 5 / 6 };
	private byte playerForce;
	/**
	 * Twenty-six rows of six shorts, indexed by the same city numbers as neighbors, and cityStats
	 * holds 26 × 4 entries. The second value in each row equals its row index, from 0 to 25. The
	 * first column reaches 332 and the fifth reaches 448, both beyond the byte range, which is why
	 * the rows are short. The last two values in every row are multiples of 16; for example, row 0
	 * has 384 = 24 × 16 and 80 = 5 × 16.
	 */
	private final short[][] cityData = { { 150, 0, 80, 5, 384, 80 },
			{ 299, 1, 74, 14, 368, 112 },
			{ 199, 2, 84, 35, 400, 208 },
			{ 140, 3, 78, 52, 384, 272 },
			{ 80, 4, 64, 67, 320, 336 },
			{ 160, 5, 61, 57, 304, 288 },
			{ 200, 6, 91, 55, 448, 288 },
			{ 255, 7, 53, 44, 288, 240 },
			{ 332, 8, 64, 32, 320, 192 },
			{ 99, 9, 49, 16, 256, 128 },
			{ 100, 10, 43, 36, 240, 208 },
			{ 188, 11, 41, 45, 224, 240 },
			{ 50, 12, 49, 67, 256, 336 },
			{ 88, 13, 47, 53, 256, 272 },
			{ 99, 14, 29, 34, 176, 208 },
			{ 99, 15, 38, 60, 208, 304 },
			{ 77, 16, 14, 44, 112, 240 },
			{ 300, 17, 15, 24, 128, 144 },
			{ 77, 18, 5, 17, 80, 112 },
			{ 250, 19, 6, 92, 80, 432 },
			{ 100, 20, 5, 32, 80, 192 },
			{ 1, 21, 6, 65, 80, 320 },
			{ 128, 22, 17, 73, 128, 352 },
			{ 140, 23, 36, 86, 208, 416 },
			{ 180, 24, 53, 92, 272, 448 },
			{ 66, 25, 64, 80, 320, 384 } };
	/**
	 * In every row the third value counts the entries after it. For example, { 3, 5, 3, 1, 1, 1 }
	 * has three, and the all-zero rows have none. Every trailing entry is below 34, the row width
	 * of hand and fullHand.
	 */
	private final byte[][] commanderData = {
			{ 3, 5, 3, 1, 1, 1 },
			{ 5, 6, 3, 2, 2, 2 },
			{ 0, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8 },
			{ 4, 4, 3, 3, 3, 3 },
			{ 4, 7, 3, 0, 0, 0 },
			{ 4, 8, 3, 4, 4, 4 },
			{ 5, 5, 4, 32, 32, 32, 32 },
			{ 5, 6, 4, 31, 31, 31, 31 },
			{ 7, 5, 4, 27, 28, 29, 30 },
			{ 9, 2, 3, 28, 28, 28 },
			{ 9, 3, 3, 13, 13, 13 },
			{ 2, 8, 4, 9, 9, 9, 9 },
			{ 4, 9, 4, 17, 17, 17, 17 },
			{ 6, 6, 4, 33, 33, 33, 33 },
			{ 7, 0, 6, 6, 6, 7, 7, 8, 8 },
			{ 10, 3, 3, 27, 27, 27 },
			{ 2, 9, 4, 26, 26, 26, 26 },
			{ 5, 7, 3, 21, 22, 23 },
			{ 4, 9, 6, 19, 19, 19, 10, 10, 10 },
			{ 4, 7, 6, 21, 21, 22, 22, 23, 23 },
			{ 3, 9, 6, 20, 20, 20, 11, 11, 11 },
			{ 0, 0, 0 },
			{ 8, 6, 3, 30, 30, 30 },
			{ 1, 8, 4, 18, 18, 18, 18 },
			{ 7, 3, 3, 29, 29, 29 },
			{ 2, 7, 8, 19, 20, 24, 25, 10, 11, 15, 16 },
			{ 0, 0, 0 },
	};
	/**
	 * 104 = 26 × 4, which gives four entries per row of cityData.
	 */
	private short[] cityStats = new short[104];
	/**
	 * There are 26 flags, one per commander.
	 */
	private boolean[] generalActed = new boolean[26];
	private short cursorX, cursorY;
	/**
	 * Starts at -1, which is no row of cityData or neighbors, so it must be set to 0–25 before it
	 * is used as an index.
	 */
	private byte targetCity = -1;
	/**
	 * Read in order and wrapped, these give 0, 1, 2, 1, 0, 1, 2, 1 and so on, moving back and
	 * forth over three values with no jump from 2 straight to 0.
	 */
	private final byte[] animframes = { 0, 1, 2, 1 };
	private int infoPanelX;
	private boolean infoPanelShown;
	private boolean badgesShown;
	private byte badgeStep;
	private byte lastHoveredCity;
	private byte infoPanelStep = 16;
	private byte cursorIdleTicks;
	private boolean alreadyActed;
	private byte animIndex;
	/**
	 * spriteSizeTable and spriteOffsetTable both have eight entries, and the last four offsets are
	 * 0.
	 */
	private final byte[] spriteSizeTable = { 8, 14, 22, 22, 22, 22, 25, 16 };
	private final byte[] spriteOffsetTable = { 4, 13, 11, 11, 0, 0, 0, 0 };
	private final byte[] spriteImageTable = { 2, 3 };
	private int savedCameraX;
	private int savedCameraY;
	private short pickedX;
	private short pickedY;
	private byte attackerCity, defaultAction;
	/**
	 * A cell three characters wide and six pixels taller than a line; with a 12-pixel font both
	 * are 36 × 18. These are ints, so unlike columnWidth they do not wrap.
	 */
	private final int iconWidth = charWidth * 3;
	private final int iconHeight = fontHeight + 6;
	private int candidateCount;
	/**
	 * Seven slots, the most entries any row of neighbors holds (row 3 lists 6, 4, 2, 1, 8, 7, 5).
	 * That means a full copy of any city's neighbor list fits.
	 */
	private byte[] candidates = new byte[7];
	// cities bordering each city, indexed by city
	private final byte[][] neighbors = { { 1, 9 }, { 3, 2, 8, 0 }, { 3, 1, 8 }, { 6, 4, 2, 1, 8, 7, 5 },
			{ 25, 6, 3, 5, 12 }, { 4, 12, 3, 7, 13 }, { 3, 4 }, { 3, 5, 8, 10, 13, 11 }, { 7, 10, 3, 2, 1, 9 },
			{ 8, 0 }, { 11, 7, 8, 14 }, { 15, 13, 7, 10, 14 }, { 23, 4, 5, 15, 22 }, { 5, 7, 11 },
			{ 11, 10, 17 }, { 12, 22, 11 }, { 22, 20, 21 }, { 20, 14, 18 }, { 17, 20 }, { 22, 21 },
			{ 16, 17, 18 }, { 19, 16 }, { 19, 12, 15, 16 }, { 24, 12 }, { 25, 23 }, { 24, 4 } };
	/**
	 * Shorts, matching the short type of cityData and cityStats.
	 */
	private short sourceOwner, attackTroops, attackRange;
	private byte attackStep;
	private short playerPanelX;
	/**
	 * Shift binds more loosely than subtraction, so this is (46 - fontHeight - 20) >> 1. With
	 * fontHeight 12 that gives 14 >> 1 = 7, and with a font taller than 26 the result becomes
	 * negative, since >> keeps the sign.
	 */
	private final int playerPanelY = 46 - fontHeight - 4 - 16 >> 1;
	private byte buttonIndex;
	/**
	 * This has six entries, the same length as frameColors.
	 */
	private final byte[] borderInsets = { 5, 13, 8, 15, 8, 14 };
	/**
	 * All six values are below 16777216, so each fits in 24 bits as an 0xRRGGBB colour.
	 */
	private final int[] frameColors = { 11360832, 16234544, 2646096, 4834376, 3512918, 2654288 };
	/**
	 * These are the same four values as frameColors[1] through frameColors[4], so edit both arrays together.
	 */
	private final int[] popcolors = { 16234544, 2646096, 4834376, 3512918 };
	/**
	 * The strings are read by position, so inserting or removing an entry shifts every later index
	 * and changes what every lookup past that point returns.
	 */
	private final String[] texts = { "\u5927\u56db\u559c", "\u5927\u4e09\u5143", "\u7eff\u4e00\u8272",
			"\u4e5d\u83b2\u5b9d\u706f", "\u56db\u6760", "\u8fde\u4e03\u5bf9", "\u5341\u4e09\u5e7a",
			"\u6e05\u5e7a\u4e5d", "\u5c0f\u56db\u559c", "\u5c0f\u4e09\u5143", "\u5b57\u4e00\u8272",
			"\u56db\u6697\u523b", "\u4e00\u8272\u53cc\u9f99\u4f1a", "\u4e00\u8272\u56db\u540c\u987a",
			"\u4e00\u8272\u56db\u8282\u9ad8", "\u4e00\u8272\u56db\u6b65\u9ad8", "\u4e09\u6760", "\u6df7\u5e7a\u4e5d",
			"\u4e03\u5bf9", "\u4e03\u661f\u4e0d\u9760", "\u5168\u53cc\u523b", "\u6e05\u4e00\u8272",
			"\u4e00\u8272\u4e09\u540c\u987a", "\u4e00\u8272\u4e09\u8282\u9ad8", "\u5168\u5927", "\u5168\u4e2d",
			"\u5168\u5c0f", "\u6e05\u9f99", "\u4e09\u8272\u53cc\u9f99\u4f1a", "\u4e00\u8272\u4e09\u6b65\u9ad8",
			"\u5168\u5e26\u4e94", "\u4e09\u540c\u523b", "\u4e09\u6697\u523b", "\u5168\u4e0d\u9760",
			"\u7ec4\u5408\u9f99", "\u5927\u4e8e\u4e94", "\u5c0f\u4e8e\u4e94", "\u4e09\u98ce\u523b", "\u82b1\u9f99",
			"\u63a8\u4e0d\u5012", "\u4e09\u8272\u4e09\u540c\u987a", "\u4e09\u8272\u4e09\u8282\u9ad8",
			"\u65e0\u756a\u548c", "\u5999\u624b\u56de\u6625", "\u6d77\u5e95\u635e\u6708", "\u6760\u4e0a\u5f00\u82b1",
			"\u62a2\u6760\u548c", "\u78b0\u78b0\u548c", "\u6df7\u4e00\u8272", "\u4e09\u8272\u4e09\u6b65\u9ad8",
			"\u4e94\u95e8\u9f50", "\u5168\u6c42\u4eba", "\u53cc\u6697\u6760", "\u53cc\u7bad\u523b",
			"\u5168\u5e26\u5e7a", "\u4e0d\u6c42\u4eba", "\u53cc\u660e\u6760", "\u548c\u7edd\u5f20", "\u7bad\u523b",
			"\u5708\u98ce\u523b", "\u95e8\u98ce\u523b", "\u95e8\u524d\u6e05", "\u5e73\u548c", "\u56db\u5f52\u4e00",
			"\u53cc\u540c\u523b", "\u53cc\u6697\u523b", "\u6697\u6760", "\u65ad\u5e7a", "\u4e00\u822c\u9ad8",
			"\u559c\u76f8\u9022", "\u8fde\u516d", "\u8001\u5c11\u526f", "\u5e7a\u4e5d\u523b", "\u660e\u6760",
			"\u7f3a\u4e00\u95e8", "\u65e0\u5b57", "\u8fb9\u5f20", "\u574e\u5f20", "\u5355\u9493\u5c06", "\u81ea\u6478",
			" \u672c\u6e38\u620f\u662f\u7ed3\u5408\u4e86\u9ebb\u5c06\u548c\u8c0b\u7565\u7684\u4e09\u56fd\u6e38\u620f\u3002\u5728\u4e09\u56fd\u4e71\u4e16\uff0c\u5929\u4e0b\u670926\u4e2a\u540d\u57ce\uff0c\u6bcf\u4e2a\u57ce\u67091\u4f4d\u4e09\u56fd\u540d\u4eba\u9547\u5b88\uff0c\u73a9\u5bb6\u9009\u62e9\u4e00\u540d\u8fdb\u5165\u6e38\u620f\uff0c\u5f00\u59cb\u53ea\u6709\u4e00\u5ea7\u57ce\u6c60\uff0c\u5982\u679c\u80fd\u591f\u653b\u4e0b\u654c\u4eba\u7684\u57ce\u6c60\uff0c\u654c\u4eba\u5c31\u4f1a\u5f52\u987a\u4f60\uff0c\u4ece\u800c\u589e\u5927\u81ea\u5df1\u7684\u52bf\u529b\uff0c\u4e00\u7edf\u5929\u4e0b\u3002\n\u6e38\u620f\u91c7\u7528\u56de\u5408\u5236\uff0c\u73a9\u5bb6\u6bcf\u56de\u5408\u53ef\u4ee5\u9009\u62e9\u51fa\u51fb\uff0c\u7535\u8111\u4e4b\u95f4\u4e5f\u4f1a\u5f81\u6218\u6216\u8005\u4e3b\u52a8\u653b\u51fb\u73a9\u5bb6\uff0c\u653b\u57ce\u6218\u7528\u9ebb\u5c06\u724c\u6765\u51b3\u80dc\u8d1f\u3002\u73a9\u5bb6\u5728\u724c\u684c\u4e0a\u9760\u80e1\u724c\u7684\u7ffb\u6570\u6740\u4f24\u654c\u4eba\u7684\u5175\u529b\uff0c\u5175\u529b\u4e3a0\u8005\u51fa\u5c40\u3002\u5982\u679c\u653b\u57ce\u65b9\u5148\u4e3a0\u5219\u653b\u57ce\u5931\u8d25\u9000\u5175\uff0c\u5982\u679c\u5b88\u57ce\u65b9\u5148\u4e3a0\u5219\u5b88\u57ce\u5931\u8d25\u5f52\u987a\u653b\u57ce\u65b9\u3002\n\u6bcf\u4e2a\u57ce\u6c60\u6bcf\u5e74\uff08\u56de\u5408\uff09\u56de\u590d\u603b\u5175\u529b\u76841/4\u3002\u4e0d\u540c\u7684\u6b66\u5c06\u6709\u4e0d\u540c\u7684\u201c\u5929\u751f\u724c\u201d\uff0c\u5373\u5fc5\u80fd\u6293\u5230\u7684\u724c\uff0c\u597d\u597d\u5229\u7528\uff0c\u4f60\u5c06\u6240\u5411\u65e0\u654c\uff01\n\u6218\u6c14\uff1a\u6218\u6c14\u6bcf\u573a\u724c\u52a01\uff0c\u4f53\u73b0\u4e86\u6218\u6597\u7684\u6fc0\u70c8\u7a0b\u5ea6\uff0c\u540e\u671f\u5373\u4f7f\u5c0f\u724c\u4e58\u4ee5\u9ad8\u6218\u6c14\u4e5f\u80fd\u83b7\u5f97\u5f88\u9ad8\u6740\u4f24\u3002\n\u81ea\u52a8\u6218\u6597\uff1a\u653b\u57ce\u65f6\u73a9\u5bb6\u5175\u529b\u5982\u679c\u9ad8\u4e8e\u654c\u4eba\uff0c\u53ef\u4ee5\u59d4\u6258\u7535\u8111\u8fdb\u884c\u81ea\u52a8\u6218\u6597\u3002\u5b88\u57ce\u53ef\u4ee5\u81ea\u52a8\u6218\u6597\u3002\n\n\u64cd\u4f5c\uff1a\n\u5927\u5730\u56fe\uff1a\n\u4e0a\u4e0b\u5de6\u53f3\uff1a\u79fb\u52a8\u6e38\u6807\n\u5de6\u8f6f\u952e\u6216\u4e2d\u952e\uff1a\u56de\u57ce \u6e38\u6807\u4f4d\u4e8e\u81ea\u5df1\u57ce\u6c60\u65f6\uff1a\u57ce\u6c60\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u83dc\u5355\n\n\u9ebb\u5c06\u4e2d\uff1a\n\u5de6\u53f3\uff1a\u9009\u62e9\u724c\n\u4e2d\u952e\uff1a\u51fa\u724c\n\u5de6\u8f6f\u952e\uff1a\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u72b6\u6001/\u8ba1\u8c0b\n\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670dEmail:\nhelp@game.example",
			"\u7248\u6743\u6240\u6709\uff1a\n示例游戏工作室\n\u7248\u672c\uff1aV 1.0.0\n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\n样例发行商\n\u72ec\u5bb6\u53d1\u884c\n\u5236\u4f5c\u4eba\uff1a王明\n\u7a0b\u5e8f\u8bbe\u8ba1\uff1a李强\n\u7f8e\u672f\u8bbe\u8ba1\uff1a刘洋\n\u6d4b\u8bd5\uff1a孙浩",
			"\u5f81\u6218\u5929\u4e0b", "\u8bbe\u7f6e", "\u756a\u6570\u5217\u8868", "\u5e2e\u52a9", "\u5173\u4e8e",
			"\u9000\u51fa", "\u5317\u5e73", "\u5357\u76ae", "\u4e0b\u90b3", "\u5e90\u6c5f", "\u67f4\u6851",
			"\u6c5f\u590f", "\u5efa\u4e1a", "\u8bb8\u660c", "\u6fee\u9633", "\u664b\u9633", "\u6d1b\u9633",
			"\u5b9b\u57ce", "\u6c5f\u9675", "\u65b0\u91ce", "\u957f\u5b89", "\u8944\u9633", "\u6c49\u4e2d",
			"\u5b89\u5b9a", "\u6b66\u5a01", "\u4e91\u5357", "\u5929\u6c34", "\u6210\u90fd", "\u6c5f\u5dde",
			"\u96f6\u9675", "\u6842\u9633", "\u957f\u6c99", "\u516c\u5b59\u74d2", "\u8881\u7ecd", "\u5415\u5e03",
			"\u8881\u672f", "\u5b59\u575a", "\u5b59\u7b56", "\u5b59\u6743", "\u66f9\u64cd", "\u5f20\u89d2",
			"\u90ed\u5609", "\u53f8\u9a6c\u61ff", "\u5178\u97e6", "\u5173\u7fbd", "\u5218\u5907", "\u8c82\u5a75",
			"\u8bf8\u845b\u4eae", "\u5f20\u98de", "\u8463\u5353", "\u8d75\u4e91", "\u5b5f\u83b7", "\u9a6c\u8d85",
			"\u5218\u7985", "\u5468\u745c", "\u8bb8\u891a", "\u9c81\u8083", "\u9ec4\u5fe0", "\u5c71\u8d3c",
			"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb",
			"\u91cd\u65b0\u5f00\u59cb\u5c06\u5220\u9664\u65e7\u7684\u5b58\u6863\uff0c\u786e\u5b9a\u7ee7\u7eed\u5417\uff1f",
			"\u51fa\u51fb", "\u8c03\u9063", "\u7ed3\u675f", "\u662f\u5426\u8fdb\u5165\u81ea\u52a8\u6218\u6597?",
			"\u4ece ", " \u51fa\u5175\u653b\u51fb ", ",\u83b7\u5f97\u6210\u529f!", " ,\u672a\u80fd\u653b\u4e0b!",
			" ,\u635f\u5931\u5175\u529b", "\u56de\u5408\u7ed3\u675f", "\u8fd4\u56de\u4e3b\u83dc\u5355",
			"\u50a8\u5b58\u8fdb\u5ea6", "\u4e71\u4e16\u9010\u9e7f\u56fe",
			"\u6218\u8d25\uff01\u6e38\u620f\u7ed3\u675f\uff01", "\u56de\u5230\u6e38\u620f", "\u64a4\u5175",
			"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u6295\u964d",
			"\u51fb\u9000\u5c71\u8d3c\uff0c\u7687\u5e1d\u8d4f\u5fa1\u6797\u519b100\u4eba\u968f\u884c\uff01",
			"\u6218\u8d25\uff0c\u5c71\u8d3c\u52a0\u5165\u4e71\u6218\uff01", " \u906d\u5230 ", " \u7387\u9886\u7684 ",
			" \u519b\u653b\u51fb,", "\u8c03\u914d\u6b66\u5c06\u53ca\u5175\u529b", "\u786e\u8ba4\u6d3e ", " \u53ca",
			"\u58eb\u5175\u7559\u5b88", "?", "\u4ee4", "\u4e71\u4e16\u9010\u9e7f\u56fe",
			"\u8fdb\u5ea6\u50a8\u5b58\u5b8c\u6210\uff01", "\u6d41\u5c40", "\u58f0\u97f3\uff1a", "\u5f00", "\u5173",
			"\u81ea\u52a8\u5b58\u50a8\uff1a", "\u5e26", "\u5175", "\u653b\u51fb", ",\u5f00\u59cb\u884c\u52a8?",
			"\u8c03\u914d", "\u53ca", "\u5230", ",", "\u539f\u5b88\u5c06", "\u8c03\u81f3",
			"\u672a\u505a\u4efb\u4f55\u8c03\u914d\uff01", "\u4e00\u7edf\u5929\u4e0b\uff01",
			"\u8d25\u5bc7\u4e4b\u547d\uff01", "\u786e\u5b9a", "\u8fd4\u56de", "\u57ce\u5e02", "\u83dc\u5355",
			"\u6218\u6597", "\u52a0\u901f", "\u51cf\u901f", "\u6700\u5927", "\u5269\u724c:", "\u6218\u6c14:", "\u80e1",
			"\u6760", "\u78b0", "\u5403", "\u8fc7", "\u6253", "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", "\u6218\u6c14",
			"\u4e1c", "\u5317", "\u897f", "\u5357", "\u5175" };
	/**
	 * One pixel more than fontHeight, so with a 12-pixel font each line takes 13 pixels.
	 */
	private final int lineHeight = fontHeight + 1;
	/**
	 * This and the three fields below are public and mutable, so code outside the class can change
	 * them directly.
	 */
	public int lineCount = 0;
	public int linesPerPage;
	public int textScroll = 0;
	public int lastTextLength;
	private String lastText = "";
}
