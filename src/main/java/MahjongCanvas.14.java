import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MahjongCanvas extends GameCanvas implements Runnable {

	private Graphics graphics;
	private int state = 0;	//遊戲運行狀態

	private byte mode = 0;

    private final Font font = Font.getFont(32, 0, 8);	//正常高度和字型
    private final byte FONT_HEIGHT = (byte) font.getHeight();
    private final byte FONT_WIDTH = (byte) font.charWidth('口');

    private boolean gameLoop = true;//遊戲迴圈控制
    private int cursor;//游標
    private int selectStep = 0;	//選單游標位置
    private int restTime = 0;
    private int round;
    private boolean combo1;
    private Image[][] images = new Image[19][];	//各種圖片

    private byte cruelty;
    private boolean musicAllowed = true;
    private boolean gameOver = false;

    private int textY1;
    private int progress = 0;

    private short cursor2X;
    private short cursor2Y;
    private int angle;

    private final int FOOTER_TEXT_Y = (238-FONT_HEIGHT-4-15)/2;
    private int goal;

    public int offsetY = 0;

    private boolean[] combo2 = new boolean[4];
    private byte form;
    private byte fill3;
    private int[] fillform2= new int[4];
    private boolean[] fill2 = new boolean[4];
    private boolean selectCard;
    private boolean[] combo3 = new boolean[26];
    private boolean atCard;

    /**
     * 選單每一列的高度
     */
    private final int MENU_LINE_HEIGHT = FONT_HEIGHT + 6;
    private final short[] MAIN_MENU = { 7, 162, 4, 257, 6, 262, 2, 241 };
    private InputStream is;
    private Player bgMusic; /* current midi music */
    private int lastMIDIName = -1; /* index of last music */

    /**
     * 目前按住的鍵值，放開時歸零
     */
    public int horizontalKey = 0;

    /**
     * 最後按下的鍵值
     */
    public int actionKey = 0;

    /**
     * 按鍵時歸零
     */
    private int gameKey;

    private void handleInput2() {
		switch (actionKey) {
			case -5: // KEY_CENTER
			case 53: // Keypad 5 key
			case -6:
				switch (selectStep) {
					case 0:
						atCard = false;
						if (gameOver && cruelty > 0) {
							state = 30;
						} else {
							state = 29;
							cursor2X = brickCenter[13][3];
							cursor2Y = brickCenter[13][4];
						}
						combo1 = false;
						break;
					// Clears all per-game flags and arrays before starting a fresh game.
					case 1:
						pushState(25);
						combo1 = true;
						round = 1;
						for (int i = 0; i < 4; i++) {
							combo2[i] = false;
						}
						fill3 = 0;
						for (int i = 0; i < 26; i++) {
							combo3[i] = false;
							if (i < 4) {
								fill2[i] = false;
							}
						}
						selectCard = false;
						form = 0;
						initGame((byte) 7);
						for (int i = 0; i < 4; i++) {
							fillform2[i] = i;
						}
						cursor = 3;
						break;
					case 2:
						pushState(26);
						selectStep = 0;
						break;
					case 3:
						pushState(5);
						selectStep = 0;
						textY1 = 0;
						break;
					case 4:
						pushState(7);
						offsetY = 0;
						break;
					case 5:
						pushState(6);
						offsetY = 0;
						break;
					case 6:
						gameLoop = false;
						break;
				}
				break;
			// The menu cursor wraps within 0 to 6, matching the seven cases above.
			case -1: // KEY_UP
			case 50: // Keypad 2 key
				selectStep -= 1;
				if (selectStep < 0) {
					selectStep = 6;
				}
				playMusic(3, 1);
				break;
			case -2: // KEY_DOWN
			case 56: // Keypad 8 key
				selectStep += 1;
				if (selectStep > 6) {
					selectStep = 0;
				}
				playMusic(3, 1);
				break;
		}
    }



    private void drawMenu(
    		byte menuID,
    		int iSelectCount) {

        drawBackground();
        drawFrame(0, 0, 240, 303, 5);

        final int subMenuHeight = MENU_LINE_HEIGHT * iSelectCount + 16;
        // The subtraction binds before the shift, so this is (303 - height) / 2 and centres the
        // box vertically; with a 20-pixel line height and 7 items the box is 156 high and starts
        // at y 73.
        final int SUB_MENU_Y = 303 - subMenuHeight >> 1;
        drawAlignedFrame(120, SUB_MENU_Y, FONT_WIDTH * 6, subMenuHeight, 5, 4);

        // MAIN_MENU holds pairs: the even entry is the item count and the odd entry is the first
        // message index, so menu 0 shows 7 items starting at message 162.
        for (int i = 0; i < (MAIN_MENU[menuID << 1]); i++) {
        	if (menuID == 2) {
        		// combo1 成立時不顯示第 1 項，之後的項目往上移一列
        		if(!(combo1 && (i == 1))){
        			if (selectStep == i) {
        				drawAlignedFrame(120, SUB_MENU_Y + 8 + MENU_LINE_HEIGHT
        						* (i - ((combo1 && (i > 0)) ? 1 : 0)) + (FONT_HEIGHT >> 1) - 1,
        						FONT_WIDTH * 6, FONT_HEIGHT + 6, 1,
        						12);
        				graphics.setColor(0x7e4936);
        			}
        			else {
        				graphics.setColor(0x7df07c);
        			}
        			drawAlignedString(
        					(i == 1 && atCard) ? messages[268] : messages[(262) + (i)],
        							120,
        							SUB_MENU_Y + 8 + MENU_LINE_HEIGHT
                        		* (i - ((combo1 && (i > 0)) ? 1 : 0)),
        							4);
        		}
        	}
        	else {
        		if (selectStep == i) {
        			drawAlignedFrame(120, SUB_MENU_Y + 8 + MENU_LINE_HEIGHT
                    		* i + (FONT_HEIGHT >> 1) - 1,
                    		FONT_WIDTH * 6, FONT_HEIGHT + 6, 1,
                    		12);
        			graphics.setColor(0x7e4936);
        		}
        		else {
        			graphics.setColor(0x7df07c);
        		}
				drawAlignedString(
						messages[(MAIN_MENU[(menuID << 1) + 1]) + (i)],
						120,
						SUB_MENU_Y + 8 + MENU_LINE_HEIGHT * i,
						4);
        	}
		}
    }

    private void drawProgress() {
        final int PROGRESS = progress - 3;
        final int iCombo2 = cruelty == 0 ? 0 : 1;
    	graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 303);

        drawImageAnchored(images[15][iCombo2 != 0 ? 0 : 1], 120, 151, 12);
        // The shift again applies after the addition or subtraction, giving the top and bottom
        // edges of an image of images[15][1]'s height centred on the screen.
        drawImageAnchored(images[15][2], 120, 303 - images[15][1].getHeight() >> 1, 6);
        drawImageAnchored(images[15][2], 120, 303 + images[15][1].getHeight() >> 1, 4);

        int iconX = 30;
        // This is one quarter of the height left after the centre image and the two border images;
        // the text row below mirrors it from the bottom.
        final int COL = 303 - images[15][1].getHeight() - (images[15][2].getHeight() << 1) >> 2;
        if (PROGRESS < 16) {
            // Each icon takes four progress steps: PROGRESS 9 draws 2 full icons at x 30 and 90,
            // then frame 1 of the next icon at x 150.
            final int PROGRESS1 = PROGRESS >> 2;
            final int PROGRESS2 = PROGRESS & 0x03;
            for (int i = 0; i < PROGRESS1; i++) {
                drawIcon2(
                		iconX,
                        COL,
                        i + (iCombo2 != 0 ? 0 : 4),
                        3);
                iconX += 60;
            }
            drawIcon2(
            		iconX,
                    COL,
                    PROGRESS2,
                    4);
        }
        else {
            for (int i = 0; i < 4; i++) {
                drawIcon2(
                		iconX,
                        COL,
                        i + (iCombo2 != 0 ? 0 : 4),
                        3);
                iconX += 60;
            }
        }
        final int textY = 303 - COL - FONT_HEIGHT;
        graphics.setClip(0, textY, 240, FONT_HEIGHT);
        graphics.setColor(0xffffff);
        // The message starts at the right edge and moves left by 2 pixels per progress step.
        graphics.drawString(
        		messages[297 + (iCombo2 != 0 ? 0 : 1)],
                240-(progress<<1),
                textY,
                0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * 以裁切方式繪製 images[15][imageId] 中的第 displayId 格圖示
     * @param x 中心 x
     * @param y 中心 y
     * @param displayId
     * @param imageId
     */
    private void drawIcon2(int x, int y, int displayId, int imageId) {
        // Frames are square and tw wide: 22 for strip 3 and 41 for others. Frame 2 of strip 3 is
        // drawn with the image 44 pixels left, so only that frame falls inside the clip.
        final int tw = imageId == 3 ? 22 : 41;
        final int tx = x - (tw >> 1);
        final int ty = y - (tw >> 1);
        graphics.setClip(tx, ty, tw, tw);
        graphics.drawImage(images[0x0f][imageId], tx - (displayId * tw), ty, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void playMusic(int index, int loopTime) {
    	if (musicAllowed) {
    		try {
    			// A player is built only when the tune changes; lastMIDIName is set only after a
    			// successful start.
    			if (index != lastMIDIName) {
    				if (lastMIDIName >= 0) {
						stopMusic();
    				}
    				is = getClass().getResourceAsStream(musicFiles[index]);
    				bgMusic = Manager.createPlayer(is, "audio/midi");
    				bgMusic.realize();
    				bgMusic.prefetch();
    			}
    			// setLoopCount is not allowed on a started player, which this state check rules
    			// out.
    			if (bgMusic.getState() == Player.PREFETCHED) {
    				bgMusic.setLoopCount(loopTime);
    				bgMusic.start();
    				lastMIDIName = index;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    private void stopMusic() {
        try {
            // Waits until the player has actually left STARTED before closing it.
            if (bgMusic.getState() == Player.STARTED) {
                bgMusic.stop();
                Thread.sleep(10);
                while (bgMusic.getState() == Player.STARTED) {
                	//wait;
                }
            }
            bgMusic.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // horizontalKey is cleared on release, while actionKey keeps the last key pressed.
        horizontalKey = keyCode;
        actionKey = keyCode;
        gameKey = 0;
    }

    public final void keyReleased(int keyCode) {
    	horizontalKey = 0;
    }
}
