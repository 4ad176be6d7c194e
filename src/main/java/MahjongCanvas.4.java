import com.nokia.mid.ui.DirectGraphics;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable {
   private Graphics graphics;

   private int state = 0;

   private byte dealerIndex = 0;
   private byte mode = 0;
   private byte[][] handCounts = new byte[9][34];
   private byte[] combinedTiles = new byte[34];
   private int[][] discardFlags = new int[4][34];

   private byte seat;
   private final Font font = Font.getFont(32, 0, 8);
   private final byte fontHeight = (byte) this.font.getHeight();
   private final byte charWidth = (byte) this.font.charWidth('口');
   private DirectGraphics directGraphics;
   public long frameCounter = 0L;
   private int cursorCol;
   private int actionStep = 0;
   private int pendingCount = 0;
   private int gameTick = 0;

   private int cellX;
   private int lastTile;
   private int countA;
   private int drawCount;
   private int cursorTile;
   private int frameTimer = 0;
   private Image titleImage;
   private Image backImage;
   private int cardX;
   private boolean autoPlay;
   private int nextState;
   private byte direction;
   private boolean collectEnabled;
   private Random random;
   // Stack of previously shown screen states
   private int[] playerScores = new int[10];
   /**
    * Depth of the playerScores state stack, which is also the index of the next free slot.
    */
   private int idleTicks = 0;
   private Image[][] images = new Image[19][];
   private final byte[] imageCounts = new byte[]{3, 14, 1, 28, 3, 4, 4, 11, 7, 2, 9, 3, 1, 2, 11, 5, 6, 16, 5};
   private final String[] imagePaths = new String[]{"/load", "/ui", "/head", "/leader", "/sm", "/game", "/number", "/m", "/tech", "/force", "/word", "/selplayer", "/desk", "/icon", "/techimg", "/end", "/brick", "/title", "/mp"};
   private byte exitLevel;
   private byte[] entries = new byte[136];
   private int loadProgress;
   private boolean drawLoading;
   private boolean loadComplete;
   private int cursorX;
   private int cameraX;
   private int cameraY;
   private int cameraY2;
   private int boardHeight;
   private boolean musicEnabled = true;
   private boolean autoAdvance = true;
   private int epoch;
   private final int rowHeight = fontHeight + 4;
   private final int visibleRows = (320 - topBarHeight - fontHeight - 10) / (rowHeight + 4);
   private int scrollOffset;
   private final int bottomY = 122 - (barHeights[0] + barHeights[1] + barHeights[2] + barHeights[3] + barHeights[4]);
   private byte difficulty;
   private boolean[] flags = new boolean[10];
   private byte[] fanFlags = new byte[10];
   private byte[] fanValues = new byte[20];
   private short[] unitStats = new short[104];
   private boolean[] cityOwned = new boolean[26];
   private byte lastKey = -1;
   private byte aiLevel;
   private int forceFrom;
   private final int rowSpacing = fontHeight + 6;
   private boolean[] blocked = new boolean[165];
   private byte[][] terrainNeighbors = new byte[165][];
   private final byte[] keyCodes = new byte[]{97, 98, 105, 108, 109, 116, 117, 118, 119, 120};
   private final byte[][] neighbors = new byte[][]{{0}, {2}, {3, 1}, {3, 2}, {2, 1}, {2, 0}, {2, 0}, {3, 1}, {3, 0}, {0, 1}};
   private int animFrame;
   private int animY;
   private short damage;
   /**
    * Shift binds after the subtractions: with fontHeight 16 this is (238 - 16 - 4 - 15) >> 1 =
    * 101.
    */
   private final int footerY = 238 - fontHeight - 4 - 15 >> 1;
   private boolean animating;
   private byte difficultyLevel;
   public int lineCount = 0;
   public int level;
   public int actionCode = 0;
   private int[][] claimedTiles = new int[4][10];
   private int[] meldCounts = new int[4];
   private int[] aiStrategy = new int[3];
   private int[] aiDiscardHint = new int[3];
   private int discardCount = 0;
   private boolean canPong = false;
   private boolean drawing = false;
   private int cursorIndex;
   private boolean[] goalFlags = new boolean[80];
   private boolean dealt = false;
   private int actionType;
   private int actionStage;
   private boolean[] alive = new boolean[4];
   private int[] cardIds2 = new int[4];
   private byte focusRegion;
   private byte forcedSlot;
   private int attackSlot;
   private int attackTarget;
   private boolean alternateLabel;
   /**
    * Nokia DirectGraphics manipulations: 8192 flips horizontally, 16384 flips vertically, 24576
    * does both, 270 and 90 rotate, and 8462 and 8282 flip plus rotate. Index 0 draws unchanged.
    */
   public static final int[] anchorFlags = new int[]{0, 8192, 16384, 24576, 8462, 270, 90, 8282};

private void drawDialog(String tag) {
        drawBackground();
        drawAlignedFrame(120, 4, this.charWidth * 5, this.fontHeight + 8, 2, 4);
        this.graphics.setColor('\u00ff' << 16 | '\u00ff' << 8 | 255);
        // Message 166 titles state 7 and message 167 every other caller.
        drawAlignedString(messages[162 + (this.state == 7?4:5)], 120, 8, 4);
        this.graphics.setColor(16514949);
        drawWrappedText(tag, this.actionCode, 10, this.fontHeight + 16, '\u00d7', 303 - this.fontHeight - 16);
        fillBar(this.actionCode, this.level, this.lineCount, 1);
    }

    /**
     * Half-open: the right and bottom edges are outside.
     */
    private static boolean inRect(int a, int b, int x, int y, int width, int height) {
        return a >= x && a < x + width && b >= y && b < y + height;
    }

/**
 * images[1][13] is a row of 15-px cells. The clip shows one cell and the image is shifted left by
 * tile * 15, so tile 3 draws at x - 45. The full-screen clip is restored afterwards.
 */
private void drawTileIcon(int x, int y, int tile) {
         this.graphics.setClip(x, y, 15, 15);
         this.graphics.drawImage(this.images[1][13], x - tile * 15, y, 0);
         this.graphics.setClip(0, 0, 240, 320);
    }

    private void drawWithAnchor(Image image, int x, int y, int anchor) {
        this.directGraphics.drawImage(image, x, y, 0, anchorFlags[anchor]);
    }

    /**
     * Bit 1 right-aligns, or else bit 4 centres horizontally. Bit 2 bottom-aligns so the last row
     * lands on y (height 20 gives y - 19), or else bit 8 centres vertically.
     */
    private void drawImageAnchored(Image image, int x, int y, int position) {
        int width = image.getWidth();
        int height = image.getHeight();
        if((position & 1) != 0) {
            x -= width;
        } else if((position & 4) != 0) {
            x -= width >> 1;
        }

        if((position & 2) != 0) {
            y -= height - 1;
        } else if((position & 8) != 0) {
            y -= height >> 1;
        }

        this.graphics.drawImage(image, x, y, 0);
    }

private void drawScreen() {
        this.collectEnabled = false;
        switch(this.state) {
        case 0:
           if(this.titleImage != null) {
              if(this.mode == 0) {
                 this.graphics.setColor(16777215);
              } else {
                 this.graphics.setColor(0);
              }

              this.graphics.fillRect(0, 0, 240, 320);
              this.graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 320 - this.titleImage.getHeight() >> 1, 0);
              if(this.mode == 0) {
                 // The back image slides in from the right: frameTimer 0 puts it at 200, 9 at 128,
                 // and from 10 on it rests at 120.
                 this.graphics.drawImage(this.backImage, 120 + (this.frameTimer < 10?(10 - this.frameTimer) * 8:0), 160, 0);
                 return;
              }
           }
           break;
        case 1:
           drawMainMenu();
           return;
        case 2:
           drawMenuList((byte) 0, 7);
           drawSoftKeys(0, -1);
           return;
        case 3:
        case 8:
           drawAll();
           return;
        case 4:
           drawMenuList((byte) 2, this.autoPlay?5:6);
           drawSoftKeys(0, 1);
           return;
        case 5:
           drawOptionsScreen();
           drawSoftKeys(0, 1);
           return;
        case 6:
           drawDialog(this.messages[161]);
           drawSoftKeys(-1, 1);
           return;
        case 7:
           drawDialog(this.messages[160]);
           drawSoftKeys(-1, 1);
           return;
        case 12:
           drawRecordsScreen();
           drawAltSoftKeys(0, -1);
           return;
        case 13:
           drawAll();
           drawAltSoftKeys(0, 1);
           return;
        case 20:
           drawBackground();
           drawBanner(this.messages[281]);
           drawSoftKeys(0, -1);
           return;
        case 21:
           drawInfoScreen();
           drawSoftKeys(0, -1);
           return;
        case 22:
           drawPointer(true, this.actionType, this.actionStage);
           return;
        case 23:
           drawBackground();
           drawBanner(this.messages[243]);
           drawSoftKeys(0, 1);
           return;
        case 24:
           drawGameBoard();
           if(this.fanValues[0] > 0) {
              // fanValues[0] is the entry count and entries start at index 1, so the selected
              // entry is pendingCount + 1.
              drawScrollBar(true, 120, 269, this.scrollOffset, this.fanValues[0], this.pendingCount - this.scrollOffset);
              drawInfoBox(50, this.footerY - 20, 140, 303 - (this.footerY << 1) + 10, this.fanValues[this.pendingCount + 1]);
              drawSoftKeys(4, 1);
              return;
           }
           drawSoftKeys(-1, 1);
           return;
        case 25:
           drawTable(false);
           return;
        case 26:
           drawBackground();
           drawAlignedFrame(120, 148, 100, this.fontHeight + 8, 2, 6);
           drawAlignedFrame(120, 154, 100, this.fontHeight + 8, 2, 4);
           this.graphics.setColor(16777215);
           drawAlignedString(new StringBuffer().append(this.messages[282]).append(this.musicEnabled?this.messages[283]:this.messages[284]).toString(), 120, 144, 6);
           drawAlignedString(new StringBuffer().append(this.messages[285]).append(this.autoAdvance?this.messages[283]:this.messages[284]).toString(), 120, 158, 4);
           // With actionStep 0 the frame moves up one row to the upper option.
           drawSelectionFrame(70, 154 - (this.actionStep == 0?6 + this.fontHeight + 8:0), 100, this.fontHeight + 8, false);
           drawSoftKeys(0, -1);
           return;
        case 27:
           drawGameBoard();
           switch(this.dealerIndex) {
           case 1:
              drawWithAnchor(this.images[8][6], 219 - this.images[8][6].getWidth(), 151, 1);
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
           drawSoftKeys(5, -1);
           return;
        case 29:
           drawResultScreen();
           drawSoftKeys(0, 1);
           return;
        case 30:
           drawMenuList((byte) 3, 2);
           drawSoftKeys(0, 1);
           return;
        case 31:
           drawScoreBoard(false, false);
           drawSoftKeys(3, 2);
           return;
        case 32:
           drawTable(true);
           return;
        case 33:
           drawGameBoard();
           return;
        case 34:
           drawAll();
           drawPointer(false, this.attackSlot - 8, this.attackTarget);
           return;
        case 35:
           drawSidePanel();
           drawSoftKeys(0, -1);
           return;
        case 36:
           drawStatsScreen();
           drawSoftKeys(0, 1);
           return;
        case 37:
           drawScoreBoard(false, true);
           drawSoftKeys(0, 1);
           return;
        case 38:
           drawMap2();
           for(int i = 0; i < 26; ++i) {
              // Only cities inside the 240x303 view are drawn, relative to the camera. Markers for
              // the current difficulty whose owning city is not yet owned bob 0..3 px with
              // frameCounter.
              if(inRect(this.cityData[i][5], this.cityData[i][6], this.cameraX, this.cameraY, 240, 303)) {
                 drawUnitMarker(this.cityData[i][5] - this.cameraX,
                       this.cityData[i][6] - this.cameraY - 11
                       - (this.unitStats[(i << 2) + 3] == this.difficulty && !this.cityOwned[this.unitStats[(i << 2) + 2]]?(int)(this.frameCounter & 3L):0),
                       this.unitStats[(i << 2) + 3]);
              }
           }
           if(this.alternateLabel) {
              drawSoftKeys(-1, this.animating?10:9);
              return;
           }
           drawSoftKeys(-1, -1);
           return;
        case 39:
           drawBattleScreen();
           return;
        case 40:
           drawBattleResult(true);
           return;
        case 41:
           drawUnits();
           if(this.alternateLabel) {
              drawSoftKeys(-1, this.animating?10:9);
              return;
           }
           drawSoftKeys(-1, -1);
           return;
        case 42:
        case 43:
        case 44:
           drawPopup();
           return;
        case 45:
           drawBackground();
           drawBanner(this.messages[299]);
           drawSoftKeys(0, -1);
           return;
        case 46:
           drawUnits();
           drawBanner(this.messages[251]);
           drawSoftKeys(0, 7);
           return;
        case 47:
           return;
        case 48:
           drawMap2();
           // A negative direction is shown as 0.
           drawBanner(new StringBuffer().append(this.messages[195 + this.unitStats[(this.aiLevel << 2) + 2]]).append(this.messages[252]).append(this.messages[169 + this.aiLevel]).append(this.messages[253]).append(this.messages[169 + this.lastKey]).append(this.nextState == 0?new StringBuffer().append(this.messages[256]).append(this.direction < 0?0:(int)this.direction).toString():"").append(this.messages[252 + (this.nextState == 0?2:3)]).toString());
           drawSoftKeys(0, -1);
           return;
        case 49:
           drawScoreBoard(false, false);
           drawSoftKeys(-1, -1);
           return;
        case 50:
           drawMenuList((byte) 1, 4);
           drawSoftKeys(0, 1);
           return;
        case 51:
           drawSidePanel();
           drawBanner(new StringBuffer().append(this.messages[195 + this.cardIds2[this.focusRegion]]).append(this.messages[261]).toString());
           drawSoftKeys(0, -1);
           return;
        case 52:
        case 62:
           drawSidePanel();
           if(this.state == 52) {
              drawBanner(new StringBuffer().append(this.messages[195 + this.cardIds2[this.seat]]).append(this.messages[269]).toString());
           } else {
              drawBanner(new StringBuffer().append(this.messages[195 + this.cardIds2[this.forcedSlot]]).append(this.messages[270]).toString());
           }
           drawSoftKeys(0, -1);
           return;
        case 53:
           drawUnits();
           drawBanner(new StringBuffer().append(this.messages[169 + this.lastKey]).append(this.messages[271]).append(this.messages[195 + this.unitStats[(this.aiLevel << 2) + 2]]).append(this.messages[272]).append(this.damage).append(this.messages[169 + this.aiLevel]).append(this.messages[273]).append(this.messages[251]).toString());
           drawSoftKeys(0, 7);
           return;
        case 54:
           drawBattleResult(false);
           return;
        case 55:
           drawMap2();
           drawBanner(new StringBuffer().append(this.messages[275]).append(this.messages[195 + this.unitStats[((this.difficultyLevel == 1?this.aiLevel:this.lastKey) << 2) + 2]]).append(this.messages[276]).append(this.damage).append(this.messages[277]).append(this.messages[169 + this.lastKey]).append(this.messages[278]).toString());
           drawSoftKeys(0, 1);
           return;
        case 56:
           drawMap();
           drawSoftKeys(0, -1);
           return;
        case 57:
           drawMap2();
           this.graphics.setColor(0);
           drawBanner(this.messages[280]);
           drawSoftKeys(0, -1);
           return;
        case 58:
        case 59:
           this.drawProgress();
           drawSoftKeys(0, -1);
           return;
        case 60:
           this.drawCityScreen();
           drawSoftKeys(-1, 1);
           return;
        case 61:
           drawMap2();
           // The wording depends on whether the state under this one on the stack is 39.
           String text = this.peekState() == 39?new StringBuffer().append(this.messages[195 + this.unitStats[(this.aiLevel << 2) + 2]]).append(this.messages[286]).append(this.damage).append(this.messages[287]).append(this.messages[288]).append(this.messages[169 + this.lastKey]).toString():new StringBuffer().append(this.messages[290]).append(this.damage > 0?new StringBuffer().append(this.damage).append(this.messages[169 + this.aiLevel]).append(this.messages[287]).toString():"").append(this.difficultyLevel == 1?new StringBuffer().append(this.damage > 0?this.messages[291]:"").append(this.messages[195 + this.unitStats[(this.aiLevel << 2) + 2]]).toString():"").append(this.messages[292]).append(this.messages[169 + this.lastKey]).append(this.difficultyLevel == 1?new StringBuffer().append(this.messages[293]).append(this.messages[169 + this.lastKey]).append(this.messages[294]).append(this.messages[195 + this.unitStats[(this.lastKey << 2) + 2]]).append(this.messages[295]).append(this.messages[169 + this.aiLevel]).toString():"").toString();
           this.drawBanner(new StringBuffer().append(text).append(this.messages[289]).toString());
           drawSoftKeys(0, 1);
           return;
        case 63:
           drawMap2();
           this.drawBanner(this.messages[296]);
           drawSoftKeys(0, -1);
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
private void drawDiscardIcon(int tile, int x, int y) {
       this.graphics.setClip(x, y, 18, 18);
       this.graphics.drawImage(this.images[2][0], x - tile * 18, y, 0);
       this.graphics.setClip(0, 0, 240, 320);
    }

 /**
  * playerScores is a stack of up to ten earlier states and idleTicks is its depth, so more than
  * ten pushes without a pop run past the array.
  */
 private void pushState(int newState) {
       this.playerScores[this.idleTicks] = this.state;
       this.state = newState;
       ++this.idleTicks;
    }

 private void popStateUntil(int target) {
       // Pops entries until one equals target, and the matching entry is removed too, so the next
       // push overwrites it. If no entry matches, the loop stops at depth 0 and the state becomes
       // the bottom entry.
       while(this.idleTicks > 0 && this.playerScores[--this.idleTicks] != target) {
          ;
       }

       this.state = this.playerScores[this.idleTicks];
    }

 /**
  * Has no empty check, so callers must only pop after a matching push.
  */
 private void popState() {
       --this.idleTicks;
       this.state = this.playerScores[this.idleTicks];
    }

 /**
  * Returns -1 when the stack is empty, so callers can compare it against any real state number.
  */
 private int peekState() {
       return this.idleTicks > 0?this.playerScores[this.idleTicks - 1]:-1;
    }

   private void clearStateStack() {
      this.idleTicks = 0;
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
            short w = readShort(stream);
            // One buffer is reused for every image in the file and only grows. createImage is
            // given the exact length w, so leftover bytes from a larger earlier image are ignored.
            if(datas == null || datas.length < w) {
               datas = new byte[w];
            }
         
            stream.read(datas, 0, w);
            this.images[imageId][i] = Image.createImage(datas, 0, w);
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
      this.cursorCol = 3;
      this.actionStep = 0;
      this.pendingCount = 0;
     
      this.showLoading(0);
      this.loadRecord();
      this.sumStock();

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

     
      // keyCodes and neighbors are parallel and must stay the same length. Every key code must be
      // below 165, the size of blocked.
      for(i = 0; i < this.keyCodes.length; ++i) {
         this.blocked[this.keyCodes[i]] = true;
         this.terrainNeighbors[this.keyCodes[i]] = new byte[this.neighbors[i].length];

         for(int j = 0; j < this.neighbors[i].length; ++j) {
            this.terrainNeighbors[this.keyCodes[i]][j] = this.neighbors[i][j];
         }
      }

      this.showLoading(100);
     
   }

private void initRoundState() {

      for(int i = 0; i < 26; ++i) {
         // Four shorts per city at i << 2, which is why unitStats has 104 = 26 * 4 slots. Slot 0
         // is half of cityData[i][1], at least 1: 5 gives 2 and 1 gives 1.
         this.unitStats[i << 2] = (short)Math.max(1, this.cityData[i][1] >> 1);
         this.unitStats[(i << 2) + 1] = 0;
         short[] team = this.unitStats;
         short[] id = this.unitStats;
         short value = this.cityData[i][2];
         // Slots 2 and 3 both start as cityData[i][2]. drawScreen uses slot 2 as an index into
         // cityOwned.
         id[(i << 2) + 3] = value;
         team[(i << 2) + 2] = value;
         this.cityOwned[i] = false;
      }
      for(int i = 0; i < 10; ++i) {
         this.fanFlags[i] = 0;
      }
      this.exitLevel = 1;
      this.epoch = 184;
      this.sumStock();
   }

   private void resetTiles() {
      int i;
      int j;
      for(i = 0; i < 8; ++i) {
         for(j = 0; j < 34; ++j) {
            this.handCounts[i][j] = 0;
         }
      }

      for(j = 0; j < 34; ++j) {
         this.handCounts[8][j] = 4;
      }
      // Row 8 is set to four of each of the 34 kinds (136 tiles) before shuffleWall and set again
      // after it, so whatever shuffleWall leaves in that row does not carry into the round.
      this.shuffleWall();
      for(j = 0; j < 34; ++j) {
          this.handCounts[8][j] = 4;
       }
      // entries[0..135] now hold the wall order. Dealing and drawing take from the end, counting
      // drawCount down.
      this.drawCount = 136;
   }

   private void shuffleWall() {
      for(int i = 0; i < 136; ++i) {
         // randomByte() is 0..255, so % 34 yields 0..33. Since 256 = 7*34 + 18, kinds 0..17 come
         // up eight ways and kinds 18..33 seven ways.
         int tile = this.randomByte() % 34;
         this.entries[i] = this.takeTileFromWall(tile);
      }

   }

   private void dealRound() {
      this.resetTiles();
      this.cellX = -1;
      this.discardCount = 0;
      this.canPong = false;
      this.drawing = false;
      this.cursorIndex = 0;
      this.dealt = false;
      // Cycles 0..3. startGame sets it to 3, so the first round gets 0.
      ++this.cursorCol;
      if(this.cursorCol > 3) {
         this.cursorCol = 0;
      }

      int i;
      for(i = 0; i < 10; ++i) {
         this.flags[i] = false;
      }

      for(i = 0; i < 4; ++i) {
         // Players are stored in even rows (i << 1). Preset tiles come from the formation: slot 2
         // is the count and the tiles start at slot 3.
         if(!this.autoPlay || this.alive[i]) {
            for(int j = 0; j < this.unitFormations[this.cardIds2[i]][2]; ++j) {
               ++this.handCounts[i << 1][this.unitFormations[this.cardIds2[i]][3 + j]];
               this.removeEntry((int) this.unitFormations[this.cardIds2[i]][3 + j]);
            }
         }
      }

      for(i = 0; i < 4; ++i) {
         // Each hand is topped up to 13. A formation with 4 preset tiles draws 9 more, and a
         // player skipped under autoPlay draws all 13.
         for(int j = this.autoPlay && !this.alive[i]?0:(int) this.unitFormations[this.cardIds2[i]][2]; j < 13; ++j) {
            --this.drawCount;
            ++this.handCounts[i << 1][this.entries[this.drawCount]];
         }
      }

      for(i = 0; i < 4; ++i) {
         for(int k = 0; k < 34; ++k) {
            this.discardFlags[i][k] = 0;
         }

         this.meldCounts[i] = 0;

         // Only the even slots are reset to -1; odd slots keep their earlier values.
         for(int k = 0; k < 10; k += 2) {
            this.claimedTiles[i][k] = -1;
         }
      }

      for(i = 0; i < 80; ++i) {
         this.goalFlags[i] = true;
      }

      // choose a strategy for each computer player from its starting hand
      for(i = 1; i < 4; ++i) {
         int firstSuit = this.sumPrefix(this.handCounts[i << 1], 9);
         int secondSuit = this.sumRange(this.handCounts[i << 1], 9, 18);
         int thirdSuit = this.sumRange(this.handCounts[i << 1], 18, 27);
         int winds = this.sumRange(this.handCounts[i << 1], 27, 31);
         int pairs = this.countPairs(this.handCounts[i << 1]);
         int triplets = this.countTriplets(this.handCounts[i << 1]);
         int kongs = this.countKongs(this.handCounts[i << 1]);
         if(this.countNonZero(this.handCounts[i << 1], 27, 34) >= 4) {
            this.aiStrategy[i - 1] = 6;
         } else if(firstSuit <= 8 && secondSuit <= 8 && thirdSuit <= 8) {
            if(pairs + triplets + kongs >= 4) {
               this.aiStrategy[i - 1] = 7;
            } else if(pairs + triplets + kongs >= 4) {
               this.aiStrategy[i - 1] = 4;
            } else if(winds > 8) {
               this.aiStrategy[i - 1] = 5;
            } else if(firstSuit > 6 || secondSuit > 6 || thirdSuit > 6 || this.randomByte() < 200) {
               this.aiStrategy[i - 1] = 3;
               // The hint is the first kind of the largest suit, and ties go to the later suit:
               // counts 5, 5, 3 give 9.
               this.aiDiscardHint[i - 1] = firstSuit > secondSuit?(firstSuit > thirdSuit?0:18):(secondSuit > thirdSuit?9:18);
            } else if(this.randomByte() < 128) {
               this.aiStrategy[i - 1] = 0;
            } else {
               this.aiStrategy[i - 1] = 1;
            }
         } else {
            this.aiStrategy[i - 1] = 2;
            // A 13-tile hand can have only one suit above 8, and the others then total at most 4,
            // so this picks the start of that suit.
            this.aiDiscardHint[i - 1] = firstSuit > 6?0:(secondSuit > 6?9:18);
         }
      }

   }

   private final void showLoading(int limit) {
      // Steps one percent at a time and forces a synchronous paint for each, so the bar visibly
      // fills. If limit is not above the current progress, nothing is painted.
      while(this.loadProgress < limit) {
         this.loadProgress++;
         this.drawLoading = true;
         this.loadComplete = this.loadProgress >= limit;
         this.repaint();
         this.serviceRepaints();
         this.drawLoading = false;
      }

      // Reaching 100 resets progress, so the next loading sequence starts from an empty bar.
      if(this.loadProgress == 100) {
         this.loadProgress = 0;
      }

   }

   private final void drawLoadingScreen() {
       this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 240, 320);
      if(this.loadProgress > 0) {
         int left = 240 - this.images[0][0].getWidth() >> 1;
         int top = 320 - this.images[0][0].getHeight() >> 1;
         // The clip reveals part of the bar in proportion to progress: a 200-px bar at 42 shows 84
         // px.
         int offset = this.loadProgress * this.images[0][0].getWidth() / 100;
         this.graphics.setClip(left, top, offset, this.images[0][0].getHeight());
         this.graphics.drawImage(this.images[0][0], left, top, 0);
         if(this.loadComplete) {
             this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawImage(this.images[0][2], left + offset, top - 34, 0);
         } else {
            this.graphics.setClip(left + offset, top - 34, 34, 98);
            // images[0][1] is a strip of 34-px frames, and progress & 3 picks one of four frames.
            this.graphics.drawImage(this.images[0][1], left + offset - (this.loadProgress & 3) * 34, top - 34, 0);
            this.graphics.setClip(0, 0, 240, 320);
         }
      }

   }
}
