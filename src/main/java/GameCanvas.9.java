/*
 * Draws the title screen, main menu and scrolling menu lists of a 128x128 game canvas, and turns
 * key presses into menu moves. keyPressed stores each key in lastKey and pendingKey, and handleKey
 * reads pendingKey to move subIndex through six entries or, on a select key, change phase, push a
 * state or clear running. drawTitleScreen layers the scrolling banner from drawBanner with up to
 * four slot frames that appear as animCounter grows. Title artwork sits in sprites row 6, and
 * releaseImage can drop one cell or a whole row.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private Graphics graphics;
	private byte phase = 0;// 绘制节点
	private byte stage = 0;
	private boolean pairTaken = false;
	private byte currentPlayer;

	private final byte fontHeight = (byte) font.getHeight();
	private final byte charWidth = (byte) font.charWidth('口');

	private boolean running = true;
	public long frameCounter = 0L;// 累计帧计数

	private byte dealerSeat;
	private byte subIndex = 0;
	private byte mode;
	private Image[][] sprites = new Image[7][];
	private byte ownedCityCount;
	private boolean hasSave = false;
	private int listScroll;
	private short animCounter = 0;
	private short cursorX;
	private short cursorY;
	private byte barrageIndex;
	public int textScroll = 0;
	// 選單標籤替換
	private boolean labelSwapped;

	private final int[] slotCenters = { 14, 44, 47, 34, 81, 34, 114, 44 };
	private final byte[] bannerClipRects = { 1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13 };
	private final int menuLineHeight = fontHeight + 6;
	// 每个选单的项目数与标签起始下标
	private final short[] menuSpecs = { 6, 82, 4, 153, 6, 158, 2, 141 };
	// 一屏可显示的行数
	private final byte visibleLines = (byte) (95 / menuLineHeight);

	public int lastKey = 0;// 最后一次按下的键
	public int pendingKey = 0;
	private int frameTick;

	private void drawTitleScreen() {
		clearScreen();
		drawBanner(128 - sprites[6][0].getWidth() >> 1, 64 - sprites[6][0].getHeight());
		int remaining;
		if ((remaining = animCounter - 1) >= 0) {
			// A new slot appears every four counts: animCounter 9 gives remaining 8 and two slots,
			// and from 17 on all four are drawn.
			int count = Math.min(4, remaining >> 2);
			for (int slot = 0; slot < count; slot++) {
				drawSlot(slotCenters[slot << 1], slotCenters[(slot << 1) + 1], slot);
			}
		}
		// The prompt blinks, shown while frameCounter mod 8 is 0 to 3, and only once animCounter
		// passes 16.
		if (animCounter > 16 && (frameCounter & 7L) < 4L) {
			graphics.setColor(62890);
			drawCenteredText(menuLabels[212], 64, 108, 6);
		}
	}

	private void drawSlot(int x, int y, int index) {
		// x and y arrive as slot centres, so half of the 29x25 cell is subtracted to get its
		// corner.
		x -= 14;
		y -= 12;
		graphics.setClip(x, y, 29, 25);
		// The strip is shifted left by index*29 so the clip shows frame index of the sheet.
		graphics.drawImage(sprites[6][2], x - index * 29, y, 0);
		graphics.setClip(0, 0, 128, 128);
	}

	// 绘制标题横幅及滚动光效
	private void drawBanner(int x, int y) {
		// offset runs 0 to 116 in steps of 4 and wraps every 30 frames, so it still fits in a
		// byte.
		byte offset = (byte) ((frameCounter % 30L) << 2);
		for (int k = 0; k < 5; k++) {
			// Each of the 5 clip rectangles takes 4 bytes of bannerClipRects: x, y, width, height,
			// relative to the banner.
			graphics.setClip(x + bannerClipRects[k << 2], y + bannerClipRects[(k << 2) + 1], bannerClipRects[(k << 2) + 2],
					bannerClipRects[(k << 2) + 3]);
			graphics.drawImage(sprites[6][1], x - offset, y + 1, 0);
			// A second copy 120 pixels to the right fills the gap left as the first slides out.
			graphics.drawImage(sprites[6][1], x - offset + 120, y + 1, 0);
		}
		// The clip is reset before the banner image is drawn over the strips.
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(sprites[6][0], x, y, 0);
	}

	// 主选单按键处理
	private void handleKey() {
		switch (pendingKey) {
		case -1:
		case KEY_NUM2:
			subIndex--;
			if (subIndex < 0) {
				subIndex = 5;
			}
			return;
		case -2:
		case KEY_NUM8:
			subIndex++;
			if (subIndex > 5) {
				subIndex = 0;
			}
			return;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (subIndex) {
			case 0:
				labelSwapped = false;
				// A save with at least one owned city goes to phase 30; otherwise phase 29 starts
				// with the cursor at city 13 and its images loaded.
				if (hasSave && ownedCityCount > 0) {
					phase = 30;
					return;
				} else {
					phase = 29;
					cursorX = cityData[13][2];
					cursorY = cityData[13][3];
					loadImages(4, -1);
					loadImages(5, 0);
				}
				return;
			case 1:
				pushState((byte) 26);
				subIndex = 0;
				return;
			case 2:
				pushState((byte) 5);
				subIndex = 0;
				listScroll = 0;
				return;
			case 3:
				pushState((byte) 7);
				textScroll = 0;
				return;
			case 4:
				pushState((byte) 6);
				textScroll = 0;
				return;
			case 5:
				running = false;
				return;
			default:
				return;
			}
		}
	}

	// 绘制可滚动的选单列表
	private void drawList(byte menu, int itemCount) {
		clearScreen();
		drawFrame(0, 0, 128, 111, 4);
		int listHeight = menuLineHeight * Math.min(visibleLines, itemCount) + 16;
		int top = (111 - listHeight) >> 1;
		drawAligned(64, top, charWidth * 6, listHeight, 4, 4);
		// The window starts one row above the selection, clamped to 0 and to count minus
		// visibleLines; with 6 items, 4 visible lines and subIndex 5, rows 2 to 5 show.
		int first = Math.max(0, Math.min(menuSpecs[menu << 1] - visibleLines, subIndex - 1));
		// Row bounds come from menuSpecs, while itemCount only sizes the box height.
		int last = Math.min(menuSpecs[menu << 1], first + visibleLines);
		for (int row = first; row < last; ++row) {
			if (menu == 2) {
				if (subIndex == row) {
					drawAligned(64, top + 8 + menuLineHeight * (row - first) + (fontHeight >> 1) - 1, charWidth * 6,
							fontHeight + 6, 1, 12);
					graphics.setColor(8276278);
				} else {
					graphics.setColor(8253564);
				}
				// Menu 2 labels start at 158, but row 1 shows label 164 while labelSwapped is set.
				drawCenteredText(row == 1 && labelSwapped ? menuLabels[164] : menuLabels[158 + row], 64,
						top + 8 + menuLineHeight * (row - first), 4);
			} else {
				if (subIndex == row) {
					drawAligned(64, top + 8 + menuLineHeight * (row - first) + (fontHeight >> 1) - 1, charWidth * 6,
							fontHeight + 6, 1, 12);
					graphics.setColor(8276278);
				} else {
					graphics.setColor(8253564);
				}
				drawCenteredText(menuLabels[menuSpecs[(menu << 1) + 1] + row], 64,
						top + 8 + menuLineHeight * (row - first), 4);
			}
		}
	}

	private void drawEndScreen() {
		clearScreen();
		// Label 194 is shown when any city is owned, 195 when none.
		drawText(menuLabels[194 + (ownedCityCount != 0 ? 0 : 1)]);
	}

	// 释放图片（col < 0 时释放整组）并触发回收
	private void releaseImage(int row, int col) {
		if (col >= 0) {
			sprites[row][col] = null;
		} else {
			sprites[row] = null;
		}
		System.gc();
	}

	// 按键检测
	public final void keyPressed(int key) {
		lastKey = key;
		pendingKey = key;
		// Each press restarts frameTick.
		frameTick = 0;
	}

	public final void keyReleased(int key) {
		// Releasing clears only lastKey; pendingKey keeps its value.
		lastKey = 0;
	}
}
