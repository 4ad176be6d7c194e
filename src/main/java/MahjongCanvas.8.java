import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas extends GameCanvas implements Runnable 
{
 private Graphics graphics;
 private int state = 0;
 private byte mode = 0;
 private byte seat;
 /**
  * Proportional face, plain style, small size.
  */
 private final Font font = Font.getFont(32, 0, 8);
 private final byte fontHeight = (byte)font.getHeight();
 private final byte charWidth = (byte)font.charWidth((char)21475);
 public long frameCounter = 0;
 private int cursorCol;
 private int actionStep = 0;
 private int cellX;
 private int countB;
 private byte direction;
 private Image[][] images = new Image[19][];
 private int cameraX;
 private int cameraY;
 private int boardHeight;
 private boolean autoAdvance = true;
 private int epoch;
 private final int columnWidth = fontHeight + 20;
 private final int rowHeight = fontHeight + 4;
 private final int buttonWidth = charWidth * 5 + 10;
 private byte difficulty;
 /**
  * Indexed by cityData[...][0], which must stay in 0..9 to match fanFlags.
  */
 private final byte[] costTable = { 1, 2, 4, 8, 10, 10, 7, 9, 5, 3 };
 private byte[] fanFlags = new byte[10];
 private short[] unitStats = new short[104];
 private boolean[] cityOwned = new boolean[26];
 private byte lastKey = -1;
 private final byte[] animFrames = { 0, 1, 2, 1 };
 private byte aiLevel;
 private byte[][] pathBuffer = new byte[26][181];
 private int animFrame;
 private int animX;
 private int animY;
 private byte animStep;
 private short damage;
 private short endTile;
 private int menuOffset;
 private byte difficultyLevel;
 private final byte[] cornerSizes = { 5, 13, 8, 15, 8, 14 };
 private final int[] frameColors = { 11360832, 16234544, 2646096, 4834376, 3512918, 2654288 };
 private final int[] innerColors = { 16234544, 2646096, 4834376, 3512918 };
 private final int lineHeight = fontHeight + 1;
 public int lineCount = 0;
 public int level;
 public int coins;
 private String cachedText = "";
 private int[] lineOffsets = new int[100];
 private final byte[] iconOffset = { 1, 7 };
 private final byte[] iconOffsetAlt = { 1, 2, 2, 20 };
 public int horizontalKey = 0;
 public int actionKey = 0;
	private void drawUnits()
	{
	drawMap2();
	for(int idx = 0;idx < 26;idx++)
			if(inRect(cityData[idx][5],cityData[idx][6],cameraX,cameraY,240,303))
				drawMoveArrow(cityData[idx][5]-cameraX,cityData[idx][6]-cameraY-11-(unitStats[(idx<<2)+3] == difficulty&&!cityOwned[unitStats[(idx<<2)+2]]?(int)(frameCounter&3):0),unitStats[(idx<<2)+3]);
		drawSelector(animX-cameraX, animY-cameraY);
	}

	private void drawSelector(int x, int y)
	{
	if(animStep > 0)
	{
	x -=  7;
	y -=  15;
	// pathBuffer rows hold two bytes per step, and the second byte of the current step gives the
	// direction. The sprite strip has three 14 px frames per direction.
	byte dir = pathBuffer[animFrame][(animStep-1<<1)+1];
	// animFrames runs 0,1,2,1, so the animation swings back and forth over four ticks.
	byte frame = animFrames[(int)(frameCounter&3)];
	graphics.setClip(x, y, 14, 21);
	graphics.drawImage(images[7][6], x-(dir*3+frame)*14, y, 0);
	graphics.setClip(0, 0, 240, 320);
	}
	}

	/**
	 * unitStats holds four shorts per entry for 26 entries. Slot 1 is summed here for entries
	 * whose slot 3 equals difficulty.
	 */
	private void sumStock()
	{
		menuOffset = 0;
		for(int idx = 0;idx < 26;idx++)
			if(unitStats[(idx<<2)+3] == difficulty)
				menuOffset += unitStats[(idx<<2)+1];
	}
	
	/**
	 * Takes the amount from matching entries in index order, emptying each before moving on. If
	 * their total is short, all of them end at 0 and the rest is dropped, so callers check
	 * sumStock first.
	 */
	private void deductStock(int amount)
	{
	for(int idx = 0;idx < 26;idx++)
			if(unitStats[(idx<<2)+3] == difficulty)
			{
			if(unitStats[(idx<<2)+1] >= amount)
			{
			unitStats[(idx<<2)+1] -= amount;
			break;
			}
			else
			{
			amount -= unitStats[(idx<<2)+1];
			unitStats[(idx<<2)+1] = 0;
			}
			}
	}
	
	private void handleSelect()
	{
		switch(actionKey)
		{
			case 53:
			case -5:
			case -6:
			// The stock must cover the cost before anything is deducted. It is summed again
			// afterwards so menuOffset shows the remaining total.
			sumStock();
			if(menuOffset >= costTable[cityData[lastKey][0]])
			{
				pushState(43);
				fanFlags[cityData[lastKey][0]]++;
				deductStock(costTable[cityData[lastKey][0]]);
				sumStock();
			if(autoAdvance)saveRecord();
			}
			else
				pushState(44);
			break;
			case -7:
			popState();
			break;
		}
	}
	
	private void drawDialog()
	{
	drawMap2();
	drawSidePanel(239,fontHeight+8,320-fontHeight-8-17-2,lastKey,true);
	// These states match the ones pushed by handleSelect: 43 after a purchase and 44 when stock is
	// short.
	switch(state)
	{
	case 42:
	drawLabelPanel(33,25,112,228,cityData[lastKey][0]);
	drawPortrait(27,2,303,2);
	drawHud(8,1);
	break;
	case 43:
	drawBanner(messages[248]+messages[221+cityData[lastKey][0]]+messages[249]);
	drawHud(0,-1);
	break;
	case 44:
	drawBanner(messages[250]);
	drawHud(0,-1);
	break;
	}
	}

	private void handleInput()
	{
// In step 1 horizontalKey moves damage within 0..endTile. Back sets damage to endTile, and confirm
// pushes state 55.
if(actionStep == 1)
{
switch(horizontalKey)
{
case 53://5
case -5:
case -6:
pushState(55);
break;
case -3://向左
if(damage > 0)damage--;
return;
case -4://向右
if(damage < endTile)damage++;
return;
case -7://返回
damage = endTile;
break;
}
return;
}
	switch(actionKey)
	{
case -7://返回
case -3://向左
// In step 0 left, right and back all toggle difficultyLevel between 0 and 1. Confirm advances to
// step 1.
if(actionStep == 0)difficultyLevel = (byte)(difficultyLevel == 0?1:0);
return;
case -4://向右
if(actionStep == 0)difficultyLevel = (byte)(difficultyLevel == 0?1:0);
return;
case 53:
case -5:
case -6:
actionStep++;
break;
	}
	}
	
	private void drawPanel(boolean reversed)
	{
	drawMap2();
	drawAlignedFrame(120,3,230,fontHeight+6,1,0x4);
	graphics.setColor((0x7E<<16)|(0x49<<8)|0x36);
	drawAlignedString(messages[274],120,7,0x4);
	// difficultyLevel decides which side shows aiLevel and which shows lastKey. The two lines pick
	// opposite sides.
	short left = unitStats[((difficultyLevel == 0?aiLevel:lastKey)<<2)+2];
	short right = unitStats[((difficultyLevel == 1?aiLevel:lastKey)<<2)+2];
	drawPortrait(left,40,170,2);
	drawAlignedFrame(100,164,17,46,1,0x3);
	drawIcons(left,92,141,1,12);
	drawTileIcon(84,101,4);
	drawPortrait(right,200,170,3);
	drawAlignedFrame(140,164,17,46,1,0x2);
	drawIcons(right,148,141,1,12);
	drawTileIcon(141,101,4);
	drawAlignedFrame(58,170,charWidth<<2,fontHeight+4,2,0x4);
	drawAlignedFrame(182,170,charWidth<<2,fontHeight+4,2,0x4);
	graphics.setColor((0xFF<<16)|(0xFF<<8)|0xFF);
	drawAlignedString(messages[169+aiLevel],58,172,0x4);
	drawAlignedString(messages[169+lastKey],182,172,0x4);
	if(actionStep == 0)
	{
drawArrow(101,139,false);
drawArrow(124,139,true);
}
drawImageAnchored(images[1][9],120,160,0x6);
int rowY = 170+fontHeight+6;
if(actionStep == 1)
{
drawArrow(80,rowY+3,false);
drawArrow(145,rowY+3,true);
}
drawTileIcon(35,rowY,5);
drawFrame(51,rowY,27,15,6);
// The left figure is either aiLevel's slot 0 minus damage, or endTile minus damage.
drawNumberAligned(reversed?unitStats[aiLevel<<2]-damage:endTile-damage,54,rowY+7,1,0x8);
drawTileIcon(160,rowY,5);
drawFrame(176,rowY,27,15,6);
drawNumberAligned(damage,179,rowY+7,1,0x8);
drawGauge(120,rowY,endTile,damage);
rowY += 16;
if(!reversed)
{
drawTileIcon(35,rowY,5);
drawFrame(51,rowY,27,15,6);
drawNumberAligned(unitStats[aiLevel<<2],54,rowY+7,1,0x8);
}
else
{
drawTileIcon(160,rowY,5);
drawFrame(176,rowY,27,15,6);
drawNumberAligned(unitStats[lastKey<<2],179,rowY+7,1,0x8);
}
if(actionStep == 0)
drawHud(0,-1);
else drawHud(0,11);
	}

	private void drawGauge(int x, int y, int max, int value)
	{
	drawImageAnchored(images[1][6], x, y, 0x4);
	// Maps value onto a 37 px track, e.g. value 5 of max 10 gives 18. The max>0 test avoids
	// dividing by zero.
	int fill = max > 0?value*37/max:0;
	drawWithAnchor(images[1][7], x-18-3+fill, y, 0x0);
	}

	private void drawArrow(int x, int y, boolean right)
	{
	byte frame = animFrames[(int)(frameCounter&3)];
	graphics.setClip(x, y, 15, 10);
	if(right)
	{
	// The right arrow uses frame 2-frame, so it animates opposite to the left one.
	drawWithAnchor(images[1][8], x-(2-frame)*15, y, 0x1);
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
	graphics.setColor(frameColors[k]);
	graphics.drawRect(x+k, y+k, w-1-(k<<1), h-1-(k<<1));
	}
	graphics.setColor(frameColors[5]);
	graphics.fillRect(x+5, y+5, w-10, h-10);
	drawCorners(x, y, w, h, style);
	break;
	case 5:
	for(int k = 0;k < 4;k++)
	{
	graphics.setColor(innerColors[k]);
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
	// A rebuild stores the text length in coins, which drawWrappedText compares to spot a changed
	// text. A redraw resumes at the recorded start of firstLine.
	if(record){this.coins = end;pos = 0;segStart = 0;}else{pos = lineOffsets[firstLine];segStart = pos;}
	int lineWidth = 0;
	int visibleLines = viewHeight/lineHeight;
	level = visibleLines;
	int line = record?0:firstLine;
	// When only redrawing, scanning stops at the start of the first line past the visible window,
	// e.g. firstLine 3 and 5 visible lines stop at lineOffsets[8], capped by lineCount.
	if(!record){end = Math.min(lineOffsets[Math.min(lineCount,firstLine+Math.min(lineCount,visibleLines))],end);}else{lineOffsets[0] = 0;}
	while(pos < end)
	{
	char ch;
	int baseY = drawY + lineHeight*(line-firstLine);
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
	graphics.drawChars(chars, segStart, pos-segStart, drawX, drawY + lineHeight*(line-firstLine), 0);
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
	if((changed = coins != length||(length > 10&&cachedText.compareTo(text.substring(0,10)) != 0)) && length > 10)cachedText = text.substring(0,10);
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

	private void drawIcon(int x, int y, int frame, int kind, int variant)
	{
		// Any exception skips the rest of the drawing silently.
		try 
		{
			switch(kind) 
			{
				case 0:
					graphics.setClip(x, y, 16, 30);
					graphics.drawImage(images[16][4], x-variant*16, y, 0);
					if(variant == 0) {
						graphics.setClip(x + iconOffset[0], y + iconOffset[1], 14, 21);
						graphics.drawImage(images[16][0], x + iconOffset[0] - frame*14, y + iconOffset[1], 0);
					} 
					else if(variant == 1) {
						graphics.setClip(x + iconOffsetAlt[0], y + iconOffsetAlt[1], 14, 21);
						graphics.drawImage(images[16][0], x + iconOffsetAlt[0] - frame*14, y + iconOffsetAlt[1], 0);
					}
					break;
				case 1:
					graphics.setClip(x, y, 25, 38);
					graphics.drawImage(images[16][5], x - variant*25, y, 0);
					if(variant == 1) {
						graphics.setClip(x + iconOffsetAlt[2], y + iconOffsetAlt[3], 21, 14);
						graphics.drawImage(images[16][1], x + iconOffsetAlt[2] - frame*21, y + iconOffsetAlt[3], 0);
					}
					break;
				case 2:
					graphics.setClip(x, y, 16, 30);
					graphics.drawImage(images[16][4], x - (variant + 3)*16, y, 0);
					if(variant == 1) {
						graphics.setClip(x + iconOffsetAlt[0], y + iconOffsetAlt[1], 14, 21);
						graphics.drawImage(images[16][2], x + iconOffsetAlt[0] - frame*14, y + iconOffsetAlt[1], 0);
					}
					break;
				case 3:
					graphics.setClip(x, y, 25, 38);
					graphics.drawImage(images[16][5], x - (variant + 3)*25, y, 0);
					if(variant == 1) {
						graphics.setClip(x + iconOffsetAlt[2], y + iconOffsetAlt[3], 21, 14);
						graphics.drawImage(images[16][3], x + iconOffsetAlt[2] - frame*21, y + iconOffsetAlt[3], 0);
					}
					break;
			}
			graphics.setClip(0, 0, 240, 320);
		} catch(Exception e) {
		
		}
	}

	private void drawSlot(int x, int y, int frame)
	{
		graphics.setColor((0xFF<<16)|(0xFF<<8)|0xFF);
		graphics.fillRoundRect(x, y, 14, 22, 8, 8);
		graphics.setClip(x, y+1, 14, 21);
		graphics.drawImage(images[16][0], x - frame*14, y+1, 0);
		graphics.setClip(0, 0, 240, 320);
	}
}
