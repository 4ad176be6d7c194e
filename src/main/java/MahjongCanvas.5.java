import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MahjongCanvas extends GameCanvas implements Runnable {
 private Graphics g;
 private int state = 0;
 private byte mode = 0;
 private byte[] combinedTiles = new byte[34];
 private byte seat;
 /**
  * Proportional face, plain style, small size, in the MIDP Font constants.
  */
 private final Font font = Font.getFont(32, 0, 8);
 private final byte fontHeight = (byte)this.font.getHeight();
 private final byte charWidth = (byte)this.font.charWidth('口');
 private int cursorCol;
 private int actionStep = 0;
 private int cursorTile = 0;
 private int gameTick = 0;
 private int cellX;
 private int drawCount;
 private int frameTimer;
 private int cardY;
 private int cardX;
 private int rightCounter;
 private int menuOffset;
 private int turnCount = 0;
 private int leftCounter;
 private int turnIndex;
 private boolean autoPlay;
 private byte direction;
 private boolean moving;
 private Image[][] images = new Image[19][];
 private byte exitLevel;
 /**
  * Digit strip sizes in (width, height) pairs per style: style s uses [2s] and [2s+1], so style 1
  * digits are 7x9. Entries 8 onward give the clip width of the index-10 glyph for each style.
  */
 private final byte[] cardWidths = new byte[]{5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};
 private Graphics mapGraphics;
 private Image mapBuffer;
 private int mapWidth2;
 private int mapHeight;
 private boolean inMenu;
 private int offsetY;
 private int originY;
 private int cursorX;
 private int originX;
 private int cameraX;
 private int cameraY;
 private byte[][] mapTiles;
 private byte[][] board;
 private int boardWidth;
 private int boardHeight;
 private boolean musicEnabled = true;
 private boolean autoAdvance = true;
 private boolean gameOver = false;
 private int epoch;
 private final int columnWidth = fontHeight + 20;
 private final int rowHeight = fontHeight + 4;
 private final int buttonWidth = charWidth * 5 + 10;
 /**
  * Rows that fit below the title on a 320-pixel screen, each row taking rowHeight plus a 4-pixel
  * gap.
  */
 private final int visibleRows = (320 - columnWidth - fontHeight - 10) / (rowHeight + 4);
 private int scrollOffset;
 private final int[] columnX = new int[]{cardWidths[2] << 1, buttonWidth, (cardWidths[4] << 1) + 13};
 /**
  * Splits the width left over by the three list columns into four equal gaps.
  */
 private final int columnGap = 240 - columnX[0] - columnX[1] - columnX[2] - 5 >> 2;
 private int transition = 0;
 private boolean finished;
 private final byte[] panelWidths = new byte[]{15, 18, 46, 15, 19};
 private final int[] barPositions = new int[]{bottomY / 6, bottomY / 3, bottomY / 2, bottomY * 2 / 3, bottomY * 5 / 6};
 private byte difficulty;
 private byte[] fanFlags = new byte[10];
 private short[] unitStats = new short[104];
 private boolean[] cityOwned = new boolean[26];
 private int attackCount;
 public int lineCount = 0;
 public int level;
 public int actionCode = 0;
 private int[] cardIds = new int[10];
 private boolean cardsHidden = false;
 private int[] cardIds2 = new int[4];
 private short[] attackValues = new short[4];
 public int horizontalKey = 0;
 public int actionKey = 0;

 // Draws a number from the digit strip; -1 draws the glyph at index 10 instead.
 private void drawNumber(int value, int x, int y, int style) {
  int digit;
  int index;
  if(value == -1) {
   this.g.setClip(x, y, this.cardWidths[8 + style], this.cardWidths[1 + (style << 1)]);
   this.g.drawImage(this.images[6][style], x - this.cardWidths[style << 1] * 10, y, 0);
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
    this.g.setClip(x + index * this.cardWidths[style << 1], y, this.cardWidths[style << 1], this.cardWidths[1 + (style << 1)]);
    this.g.drawImage(this.images[6][style], x + (index - digit) * this.cardWidths[style << 1], y, 0);
    ++index;
   }
  }

  // Every clipped draw restores the full 240x320 clip so later drawing is not cut off.
  this.g.setClip(0, 0, 240, 320);
 }

 private void drawNumberAligned(int value, int x, int y, int style, int anchor) {
  String text = Integer.toString(value);
  int width = this.cardWidths[style << 1] * text.length();
  int height = this.cardWidths[1 + (style << 1)];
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
   this.g.setClip(7, 306, 24, 11);
   this.g.drawImage(this.images[13][0], 7 - 24 * leftIcon, 306, 0);
  }

  if(rightIcon != -1) {
   this.g.setClip(209, 306, 24, 11);
   this.g.drawImage(this.images[13][0], 209 - 24 * rightIcon, 306, 0);
  }

  this.g.setClip(0, 0, 240, 320);
  if(this.moving) {
   this.drawImageAnchored(this.images[7][9], 88, 311, 9);
   this.drawFrame(89, 306, 30, 11, 6);
   this.drawNumberAligned(this.exitLevel, 104, 310, 1, 12);
   this.drawImageAnchored(this.images[7][10], 121, 311, 8);
   this.drawFrame(133, 306, 30, 11, 6);
   this.drawNumberAligned(this.attackCount, 148, 310, 1, 12);
  }
 }

 private void drawArrows(int left, int right) {
  if(left != -1) {
   this.g.setClip(2, 310, 8, 8);
   this.g.drawImage(this.images[13][1], 2 - 8 * left, 310, 0);
  }

  if(right != -1) {
   this.g.setClip(230, 310, 8, 8);
   this.g.drawImage(this.images[13][1], 230 - 8 * right, 310, 0);
  }

  this.g.setClip(0, 0, 240, 320);
 }

 private void ensureMapBuffer() {
  if(this.mapBuffer == null) {
   this.mapBuffer = Image.createImage(256, 320);
   this.mapGraphics = this.mapBuffer.getGraphics();
   this.offsetY = 0;
   this.originY = 0;
   this.cursorX = 0;
   this.originX = 0;
  }

 }

 // The map buffer is a 256x320 ring; only the strips that scrolled into view are redrawn.
 private void drawMap2() {
  this.moving = true;
  if(this.inMenu) {
   this.inMenu = false;
   // A full redraw snaps the ring origin to the 16-pixel tile that holds the camera and fills all
   // 20 rows.
   int startRow = this.cameraY >> 4;
   int startCol = this.cameraX >> 4;
   this.originX = startCol << 4;
   this.originY = startRow << 4;

   for(int row = startRow; row < startRow + 20; ++row) {
    this.drawTileBlock(row, startCol, 0);
   }
  } else {
   int overshoot;
   int steps;
   if(this.cameraX < this.originX) {
    // Rounds the move up to whole tiles: a 20-pixel move gives 2 steps, so 32 pixels of columns
    // are redrawn.
    steps = (this.originX - this.cameraX >> 4) + ((this.originX - this.cameraX & 15) == 0?0:1);
    this.cursorX -= steps << 4;
    this.originX -= steps << 4;
    // cursorX is where originX sits inside the 256-wide ring, so it wraps rather than going
    // negative.
    if(this.cursorX < 0) {
     this.cursorX += 256;
    }

    // Clamped at the map edge; the loop below still redraws steps columns from the new origin.
    if(this.originX < 0) {
     this.originX = 0;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock(this.originY >> 4, (this.originX >> 4) + n, 1);
    }
   } else if(this.cameraX + 240 > this.originX + 256) {
    overshoot = this.cameraX + 240 - this.originX - 256;
    steps = (overshoot >> 4) + ((overshoot & 15) == 0?0:1);
    this.originX += steps << 4;
    this.cursorX += steps << 4;
    if(this.cursorX >= 256) {
     this.cursorX -= 256;
    }

    // Keeps the 256-pixel window inside the map, which must be at least 256 pixels wide for this
    // to stay non-negative.
    if(this.originX + 256 > this.mapWidth2) {
     this.originX = this.mapWidth2 - 256;
    }

    for(int n = 0; n < steps; ++n) {
     // Scrolling right brings in columns at the far edge of the window, so they are drawn from the
     // last column inward.
     this.drawTileBlock(this.originY >> 4, (this.originX >> 4) + 16 - 1 - n, 1);
    }
   }

   if(this.cameraY < this.originY) {
    steps = (this.originY - this.cameraY >> 4) + ((this.originY - this.cameraY & 15) == 0?0:1);
    this.offsetY -= steps << 4;
    this.originY -= steps << 4;
    if(this.offsetY < 0) {
     this.offsetY += 320;
    }

    if(this.originY < 0) {
     this.originY = 0;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock((this.originY >> 4) + n, this.originX >> 4, 0);
    }
   } else if(this.cameraY + 303 > this.originY + 320) {
    overshoot = this.cameraY + 303 - this.originY - 320;
    steps = (overshoot >> 4) + ((overshoot & 15) == 0?0:1);
    this.originY += steps << 4;
    this.offsetY += steps << 4;
    if(this.offsetY >= 320) {
     this.offsetY -= 320;
    }

    if(this.originY + 320 > this.mapHeight) {
     this.originY = this.mapHeight - 320;
    }

    for(int n = 0; n < steps; ++n) {
     this.drawTileBlock((this.originY >> 4) + 20 - 1 - n, this.originX >> 4, 0);
    }
   }
  }

  this.g.setClip(0, 0, 240, 303);
  // The buffer is drawn four times in a 2x2 grid so the view stays covered wherever the ring seam
  // falls.
  int drawX = -this.cursorX + this.originX - this.cameraX;
  int drawY = -this.offsetY + this.originY - this.cameraY;
  this.g.drawImage(this.mapBuffer, drawX, drawY, 0);
  this.g.drawImage(this.mapBuffer, drawX, drawY + 320, 0);
  this.g.drawImage(this.mapBuffer, drawX + 256, drawY, 0);
  this.g.drawImage(this.mapBuffer, drawX + 256, drawY + 320, 0);
  this.g.setClip(0, 0, 240, 320);
  this.g.drawImage(this.images[1][11], 4, 2, 0);
  this.drawNumberAligned(this.epoch, 21, 8, 1, 12);
 }

 // axis 0 draws a horizontal strip of 16 tiles, axis 1 a vertical strip of 20 tiles.
 private void drawTileBlock(int row, int col, int axis) {
  // Converts map coordinates to ring coordinates; one wrap is enough because x and y start inside
  // the window.
  int x = (col << 4) - this.originX + this.cursorX;
  int y = (row << 4) - this.originY + this.offsetY;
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
    // boardHeight bounds columns and boardWidth bounds rows here, matching the array shapes made
    // in loadMap.
    if(n + col < this.boardHeight) {
     tile = this.mapTiles[row][n + col] & 255;
     if(x >= 256) {
      x -= 256;
     }

     this.mapGraphics.setClip(x, y, 16, 16);
     // Tile values are 1-based cells of the 16-pixel strip; an overlay of 0 means nothing is drawn
     // on top.
     this.mapGraphics.drawImage(this.images[7][0], x - (tile - 1 << 4), y, 0);
     if((overlay = this.board[row][n + col] & 255) != 0) {
      this.mapGraphics.drawImage(this.images[7][0], x - (overlay - 1 << 4), y, 0);
     }
    }

    x += 16;
   }
  } else {
   for(n = 0; n < 20; ++n) {
    if(n + row < this.boardWidth) {
     tile = this.mapTiles[row + n][col] & 255;
     if(y >= 320) {
      y -= 320;
     }

     this.mapGraphics.setClip(x, y, 16, 16);
     this.mapGraphics.drawImage(this.images[7][0], x - (tile - 1 << 4), y, 0);
     if((overlay = this.board[row + n][col] & 255) != 0) {
      this.mapGraphics.drawImage(this.images[7][0], x - (overlay - 1 << 4), y, 0);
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
   this.mapTiles = (byte[][])null;
   this.board = (byte[][])null;
   in = this.getClass().getResourceAsStream("/wmap");
   // Header: column count, one skipped byte, row count, one skipped byte. Each count is a single
   // byte, so at most 255.
   this.boardHeight = in.read();
   this.mapWidth2 = this.boardHeight << 4;
   in.read();
   this.boardWidth = in.read();
   this.mapHeight = this.boardWidth << 4;
   in.read();
   this.mapTiles = new byte[this.boardWidth][this.boardHeight];
   this.board = new byte[this.boardWidth][this.boardHeight];

   int row;
   int col;
   for(row = 0; row < this.boardWidth; ++row) {
    for(col = 0; col < this.boardHeight; ++col) {
     this.mapTiles[row][col] = (byte)(in.read() & 255);
    }
   }

   // The overlay layer follows the tile layer in the same row-major order and size.
   for(row = 0; row < this.boardWidth; ++row) {
    for(col = 0; col < this.boardHeight; ++col) {
     this.board[row][col] = (byte)(in.read() & 255);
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
    this.musicEnabled = in.readBoolean();
    this.autoAdvance = in.readBoolean();
    this.difficulty = in.readByte();
    // Field order must match saveRecord exactly; record 1 is 200 bytes: 8 header, 26 x 6 stats, 26
    // ownership flags, 10 fan flags.
    this.epoch = in.readInt();
    this.exitLevel = in.readByte();

    int i;
    for(i = 0; i < 26; ++i) {
     this.unitStats[i << 2] = in.readShort();
     this.unitStats[(i << 2) + 1] = in.readShort();
     // The third and fourth values of each group are stored as bytes, so only -128..127 survives a
     // save and load.
     this.unitStats[(i << 2) + 2] = (short)in.readByte();
     this.unitStats[(i << 2) + 3] = (short)in.readByte();
    }

    for(i = 0; i < 26; ++i) {
     this.cityOwned[i] = in.readBoolean();
    }

    for(i = 0; i < 10; ++i) {
     this.fanFlags[i] = in.readByte();
    }

    in.close();
    bytes.close();
    store.closeRecordStore();
    // Set only after the whole record has been read; a read error partway leaves earlier fields
    // loaded and this unset.
    this.gameOver = true;
   } catch (RecordStoreNotFoundException e) {
    // No saved store yet, so the round starts from fresh state; other errors are silently ignored.
    this.initRoundState();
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
   out.writeBoolean(this.musicEnabled);
   out.writeBoolean(this.autoAdvance);
   out.writeByte(this.difficulty);
   out.writeInt(this.epoch);
   out.writeByte(this.exitLevel);

   int i;
   for(i = 0; i < 26; ++i) {
    out.writeShort(this.unitStats[i << 2]);
    out.writeShort(this.unitStats[(i << 2) + 1]);
    out.writeByte(this.unitStats[(i << 2) + 2]);
    out.writeByte(this.unitStats[(i << 2) + 3]);
   }

   for(i = 0; i < 26; ++i) {
    out.writeBoolean(this.cityOwned[i]);
   }

   for(i = 0; i < 10; ++i) {
    out.writeByte(this.fanFlags[i]);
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

 private void updateInput() {
  byte itemCount = 80;
  switch(this.horizontalKey) {
   case -2:
    ++this.actionStep;
    // The 80-entry list wraps around, and scrollOffset keeps the selected row inside the
    // visibleRows window.
    if(this.actionStep >= itemCount) {
     this.actionStep = 0;
     this.scrollOffset = 0;
    }

    if(this.scrollOffset + this.visibleRows - 1 < this.actionStep) {
     this.scrollOffset = this.actionStep - this.visibleRows + 1;
    }
    break;
   case -1:
    --this.actionStep;
    if(this.actionStep < 0) {
     this.actionStep = itemCount - 1;
     this.scrollOffset = this.actionStep - this.visibleRows + 1;
    }

    if(this.scrollOffset > this.actionStep) {
     this.scrollOffset = this.actionStep;
    }
  }

  switch(this.actionKey) {
   case -7:
    this.popState();
    this.actionStep = 3;
    break;
   case -6:
   case -5:
   // 53 is the MIDP key code for the 5 key, handled like the two soft keys.
   case 53:
    this.pushState(60);
    this.loadFormation();
  }

 }

 private void loadFormation() {
  this.actionCode = 0;
  int i;
  // A first entry of 0 means the next 14 entries are tile kinds, counted into a 34-slot histogram;
  // otherwise the next 10 are card ids.
  if(levelData[this.actionStep][0] == 0) {
   for(i = 0; i < 34; ++i) {
    this.combinedTiles[i] = 0;
   }

   for(i = 0; i < 14; ++i) {
    ++this.combinedTiles[levelData[this.actionStep][i + 1]];
   }

   this.cardsHidden = true;
  } else {
   for(i = 0; i < 10; ++i) {
    this.cardIds[i] = levelData[this.actionStep][i + 1];
   }

   this.cardsHidden = false;
  }

 }

 private void drawListScreen() {
  this.drawBackground();
  this.drawAlignedFrame(120, 4, this.charWidth * 5, this.fontHeight + 8, 2, 4);
  this.g.setColor(16777215);
  this.drawAlignedString(messages[165], 120, 8, 4);

  for(int row = 0; row < this.visibleRows; ++row) {
   int x = this.columnGap + this.columnX[0];
   int y = this.columnWidth + (this.rowHeight + 4) * row + (this.rowHeight >> 1);
   this.drawAlignedFrame(x - this.cardWidths[1], y + 1, this.cardWidths[1] << 2, this.rowHeight - 4, 2, 12);
   this.drawNumberAligned(row + 1 + this.scrollOffset, x, y, 1, 9);
   x += this.columnGap;
   this.drawAlignedFrame(x, y, this.buttonWidth, this.rowHeight, 1, 8);
   // The selected row gets its own colour; the row index is relative to scrollOffset.
   this.g.setColor(row == this.actionStep - this.scrollOffset?24792:8276278);
   // messages holds pairs per entry: the even index is the name and the odd index is the text
   // shown by drawCityScreen.
   this.drawAlignedString(messages[0 + (row + this.scrollOffset << 1)], x + (this.buttonWidth >> 1), y, 12);
   x += this.columnGap + this.columnX[1];
   this.drawNumberAligned(speeds[row + this.scrollOffset], x, y, 2, 8);
   this.drawImageAnchored(this.images[10][2], x + (this.cardWidths[4] << 1), y, 8);
  }

  this.fillBar(this.scrollOffset, this.visibleRows, 80, 0);
 }

 private void drawCityScreen() {
  this.drawBackground();
  this.drawAlignedFrame(120, 4, this.charWidth * 6, this.fontHeight + 6, 2, 4);
  this.drawButtonPair(120 - (this.charWidth * 6 >> 1), 4, this.charWidth * 6, this.fontHeight + 6, false);
  this.g.setColor(16777215);
  this.drawAlignedString(messages[0 + (this.actionStep << 1)], 120, 7, 4);
  this.g.setColor(16514949);
  this.drawWrappedText(messages[1 + (0 + (this.actionStep << 1))], this.actionCode, 10, this.fontHeight + 16, 215, 270 - this.fontHeight - 16);
  this.drawSection(9);
  this.fillBar(this.actionCode, this.level, this.lineCount, 1);
 }

 // orientation 0 lays the icons out horizontally, 1 vertically.
 private void drawIcons(int group, int x, int y, int orientation, int anchor) {
  // Entry 0 of a group is its icon count and the ids follow. Icons are 11 pixels on a 12-pixel
  // pitch, so 3 horizontal icons are 36 wide.
  byte count = cardGroups[group][0];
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
    this.drawIcon(cardGroups[group][n + 1], x + n * 12, y);
   }
  } else {
   for(n = 0; n < count; ++n) {
    this.drawIcon(cardGroups[group][n + 1], x, y + n * 12);
   }
  }

 }

 private void drawIcon(int index, int x, int y) {
  this.g.setClip(x, y, 11, 11);
  this.g.drawImage(this.images[1][12], x - 11 * index, y, 0);
  this.g.setClip(0, 0, 240, 320);
 }

 private void updateTransition() {
  // transition runs 0..5: it climbs to 5 while opening, then pushes state 24 with the list reset.
  // Once finished it falls back to 0, then pops the state.
  if(!this.finished && this.transition < 5) {
   ++this.transition;
  } else if(this.finished && this.transition > 0) {
   --this.transition;
  } else if(this.finished) {
   this.popState();
  } else {
   this.pushState(24);
   this.scrollOffset = 0;
   this.cursorTile = 0;
  }

 }

 private void drawSidePanel() {
  // The panels slide in proportionally. At transition 5 the bottom panel centre is at 320 - 38 +
  // 10 = 292 and the top one at 21 - 10 = 11.
  int inset = 21 * this.transition / 5;
  int slide = 38 * this.transition / 5;
  this.drawAll();
  this.drawPanel(0, 120, 320 - slide + 10, 0);
  this.drawPanel(2, 120, inset - 10, 0);
  this.drawPanel(1, 240 - inset + 10, 161, 1);
  this.drawPanel(3, inset - 10, 161, 1);
  // Counters appear only when the panels are fully in; the left ones are hidden during auto play.
  if(this.transition >= 5) {
   if(!this.autoPlay) {
    this.drawAlignedFrame(14, 0, 20, 45, 2, 4);
    this.drawImageAnchored(this.images[10][0], 14, 3, 4);
    this.drawNumberAligned(this.leftCounter, 14, 17, 2, 4);
    this.drawImageAnchored(this.images[10][1], 14, 32, 4);
    this.drawAlignedFrame(14, 289, 28, 25, 2, 12);
    this.drawImageAnchored(this.images[10][4], 14, 289, 6);
    this.drawNumberAligned(this.leftCounter, 14, 289, 2, 4);
   }

   this.drawAlignedFrame(226, 0, 20, 45, 2, 4);
   this.drawImageAnchored(this.images[10][3], 226, 3, 4);
   this.drawNumberAligned(this.rightCounter, 226, 31, 2, 4);
  }

 }

 // orientation 0 draws a horizontal panel centred on (x, y), 1 a vertical one.
 private void drawPanel(int player, int x, int y, int orientation) {
  switch(orientation) {
   case 0: {
    int left = x - 61;
    int top = y - 10;
    this.drawFrame(left, top, 122, 21, 0);
    // Segments are laid out in sequence using the panelWidths offsets: player tile, discard, icon
    // group, label, attack value.
    this.drawTileIcon(left + this.barPositions[0], top + 3, player);
    int iconX = left + this.panelWidths[0];
    this.drawDiscardIcon(this.cardIds2[player], iconX + this.barPositions[1], top + 1);
    int groupX = iconX + this.panelWidths[1];
    this.drawAlignedFrame(groupX + this.barPositions[2], top + 10, this.panelWidths[2], 17, 1, 8);
    this.drawIcons(this.cardIds2[player], groupX + this.barPositions[2] + (this.panelWidths[2] >> 1), top + 10, 0, 12);
    int labelX = groupX + this.panelWidths[2];
    this.drawTileIcon(labelX + this.barPositions[3], top + 3, 5);
    int valueX = labelX + this.panelWidths[3];
    this.drawAlignedFrame(valueX + this.barPositions[4], top + 10, this.panelWidths[4], 10, 6, 8);
    this.drawNumberAligned(this.attackValues[player], valueX + this.barPositions[4] + this.panelWidths[4] - 1, top + 10 - 1, 1, 9);
    break;
   }
   case 1: {
    int pos = y - 61;
    int left = x - 10;
    this.drawFrame(left, pos, 21, 122, 0);
    pos += 3;
    this.drawTileIcon(left + 3, pos + this.barPositions[0], player);
    pos += this.panelWidths[0];
    this.drawDiscardIcon(this.cardIds2[player], left + 1, pos + this.barPositions[1]);
    pos += this.panelWidths[1];
    this.drawAlignedFrame(left + 10, pos + this.barPositions[2], 17, this.panelWidths[2], 1, 4);
    this.drawIcons(this.cardIds2[player], left + 10, pos + this.barPositions[2] + (this.panelWidths[2] >> 1), 1, 12);
    pos += this.panelWidths[2];
    this.drawTileIcon(left + 3, pos + this.barPositions[3], 5);
    pos += this.panelWidths[3];
    this.drawAlignedFrame(left + 10, pos + this.barPositions[4], this.panelWidths[4], 10, 6, 4);
    this.drawNumberAligned(this.attackValues[player], left + 10, pos + this.barPositions[4] + 4, 1, 12);
    break;
   }
   default:
  }
 }

 private void drawBox(int index, int x, int y) {
  this.g.setClip(x, y, 34, 34);
  // Picks one 34x34 cell from the box strip by index.
  this.g.drawImage(this.images[8][0], x - index * 34, y, 0);
  this.g.setClip(0, 0, 240, 320);
 }
}
