import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas
  extends GameCanvas
  implements Runnable
{
  private Graphics graphics;
  private int state = 0;
  private byte dealerIndex = 0;
  private byte mode = 0;
  private byte[][] handCounts = new byte[9][34];
  private byte seat;
  private final Font font = Font.getFont(32, 0, 8);
  private final byte fontHeight = (byte)this.font.getHeight();
  private final byte charWidth = (byte)this.font.charWidth('口');
  public long frameCounter = 0L;
  private int cursorCol;
  private int actionStep = 0;
  private int pendingCount = 0;
  private int gameTick = 0;
  private int cellX;
  private int lastTile;
  private int countB;
  private int attackCount;
  private int drawCount;
  private int cardX;
  private boolean autoPlay;
  private int nextState;
  private byte direction;
  private Image[][] images = new Image[19][];
  private byte exitLevel;
  private final byte[] cardWidths = { 5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12 };
  private int mapWidth2;
  private int mapHeight;
  private int cameraY;
  private int cameraX2;
  private int cameraY2;
  private boolean autoAdvance = true;
  private int epoch;
  private int scrollOffset;
  private int phaseTick = 0;
  private byte difficulty;
  private short[] unitStats = new short[104];
  private boolean[] cityOwned = new boolean[26];
  private short cursorX2;
  private short cursorY;
  private byte lastKey = -1;
  private final byte[] animFrames = { 0, 1, 2, 1 };
  private byte cursorPhase;
  private int pathX;
  private int pathY;
  private byte aiLevel;
  private final int rightMargin = this.charWidth * 3;
  private final int rowSpacing = this.fontHeight + 6;
  private int candidateCount;
  private byte[] candidates = new byte[26];
  private int counter2;
  private int animFrame;
  private int animX;
  private int animY;
  private int targetX;
  private int targetY;
  private byte animStep;
  private short damage;
  private int menuOffset;
  private boolean discardPending = false;
  private boolean claimed = false;
  private final byte[] pileIndexMap = { 2, 0, 4, 1, 6, 2 };
  private int dealer = 0;
  private boolean canPong = false;
  private int cursorIndex;
  private int[] cardIds2 = new int[4];
  private short[] attackValues = new short[4];
  private int[] bonusValues = new int[4];
  private byte[] iconList = new byte[4];
  private byte deadSlot;
  private byte forcedSlot;
  private final int[] lanes = { 36 + this.cardWidths[5], (this.cardWidths[5] << 1) + 2, 96 };
  /**
   * The three lanes are 52, 34 and 96 pixels tall. The 121 pixels left of 303 are split into four
   * gaps of 30.
   */
  private final int boardTop = 303 - this.lanes[0] - this.lanes[1] - this.lanes[2] >> 2;
  private final int cardPixelWidth = 18 + this.cardWidths[0] * 3 + 2;
  /**
   * Four bars of 35 + 1 pixels use 144 of 240, leaving 96. That is not below 80, so the offset is
   * 24.
   */
  private final int hudOffset = 240 - (this.cardPixelWidth + 1 << 2) < 80 ? 0 : 240 - (this.cardPixelWidth + 1 << 2) >> 2;
  private int attackSlot;
  private int attackTarget;
  /**
   * Evaluates to 49.
   */
  private final int menuHeight = 18 + Math.max(23, 19) + 8;
  private byte counter;
  private boolean alternateLabel;
  private boolean awaitingPick;
  private final int[] barRects = { 236, this.columnWidth, 2, this.visibleRows * (this.rowHeight + 4) - 4, 236, this.fontHeight + 16, 2, 303 - this.fontHeight - 16, 236, 10, 2, (this.cellSize + 2) * this.cellsPerRow - 2 };
  private byte introPhase;
  private final short[] enemyX = { 60, 130, 98, 120, 142, 120, 180, 130 };
  private final byte[] animWidths = { 40, 39, 30, 39 };
  private final byte[] spawnTable = { 1, 2, 3, 13, 4, 1, 41, 15, 45, 5, 5, 11, 50, 1, 20, 15, 70, 2, 3, 13 };
  private byte spawnIndex;
  private short[][] grid = new short[8][6];
  public int scene = 0;
  
  private void advanceBattle()
  {
    int idle = 1;
    // Captured before this tick's drain. If slots 0 and 2 both reach zero, slot 0's side loses
    // only if it started lower. On a tie the check falls through to the slot 2 branch.
    boolean leftFirst = this.attackValues[0] < this.attackValues[2];
    // Each tick, every slot with both values positive loses one from each. idle stays 1 only when
    // no slot changed, and only then is the outcome decided.
    for (int slot = 0; slot < 4; slot++) {
      if ((this.bonusValues[slot] > 0) && (this.attackValues[slot] > 0))
      {
        this.bonusValues[slot] -= 1;
        this.attackValues[slot] -= 1;
        idle = 0;
      }
    }
    if (idle == 0)
    {
      switch (this.scene)
      {
      case -6: 
      case -5: 
      case 53: 
        // In these scenes the remaining bonus is settled in one step instead of one point per
        // tick.
        for (int slot = 0; slot < 4; slot++) {
          if ((this.bonusValues[slot] > 0) && (this.attackValues[slot] > 0)) {
            if (this.bonusValues[slot] <= this.attackValues[slot])
            {
              this.attackValues[slot] = ((short)(this.attackValues[slot] - this.bonusValues[slot]));
              this.bonusValues[slot] = 0;
            }
            else
            {
              this.bonusValues[slot] -= this.attackValues[slot];
              this.attackValues[slot] = 0;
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
    if (this.autoPlay)
    {
      for (byte slot = 0; slot < 4; slot = (byte)(slot + 1)) {
        if (this.attackValues[slot] <= 0)
        {
          this.deadSlot = slot;
          this.state = 51;
          return;
        }
      }
    }
    else if (idle != 0)
    {
      if ((this.attackValues[0] <= 0) && ((this.attackValues[2] > 0) || (leftFirst)))
      {
        playMusic(16, 1);
        if (this.alternateLabel)
        {
          this.unitStats[((this.lastKey << 2) + 3)] = this.unitStats[((this.aiLevel << 2) + 3)];
          this.cityOwned[this.cardIds2[2]] = true;
          // The surviving value is split, with the odd point staying behind. For attackValues[2] =
          // 7, aiLevel gains 3 and lastKey keeps 4.
          this.unitStats[(this.aiLevel << 2)] = ((short)(this.unitStats[(this.aiLevel << 2)] + (this.attackValues[2] >> 1)));
          this.unitStats[(this.lastKey << 2)] = ((short)(this.attackValues[2] - (this.attackValues[2] >> 1)));
          removeLetter(this.lastKey);
        }
        else
        {
          returnCardsToPool();
          this.unitStats[(this.lastKey << 2)] = this.attackValues[2];
        }
        // A card id of 26 means the slot holds nothing. Otherwise the surviving values of slots 1
        // and 3 go back to candidates[0] and candidates[1].
        if (this.cardIds2[1] != 26) {
          this.unitStats[(this.candidates[0] << 2)] = ((short)(this.unitStats[(this.candidates[0] << 2)] + this.attackValues[1]));
        }
        if (this.cardIds2[3] != 26) {
          this.unitStats[(this.candidates[1] << 2)] = ((short)(this.unitStats[(this.candidates[1] << 2)] + this.attackValues[3]));
        }
        clearStateStack();
        this.state = 31;
        this.cameraX2 = this.pathX;
        this.cameraY2 = this.pathY;
        this.cityOwned[this.cardIds2[0]] = true;
        this.nextState = this.alternateLabel ? 0 : 2;
        pushState(48);
      }
      else if (this.attackValues[2] <= 0)
      {
        playMusic(15, 1);
        if (!this.alternateLabel)
        {
          this.unitStats[((this.lastKey << 2) + 3)] = ((short)this.difficulty);
          this.unitStats[(this.lastKey << 2)] = 0;
          this.exitLevel = ((byte)(this.exitLevel + 1));
          returnCardsToPool();
          this.cityOwned[this.cardIds2[0]] = true;
          this.direction = ((byte)(this.damage - this.attackValues[0]));
        }
        else
        {
          this.unitStats[(this.lastKey << 2)] = this.attackValues[0];
        }
        if (this.cardIds2[1] != 26) {
          this.unitStats[(this.candidates[0] << 2)] = ((short)(this.unitStats[(this.candidates[0] << 2)] + this.attackValues[1]));
        }
        if (this.cardIds2[3] != 26) {
          this.unitStats[(this.candidates[1] << 2)] = ((short)(this.unitStats[(this.candidates[1] << 2)] + this.attackValues[3]));
        }
        clearStateStack();
        this.state = 31;
        this.cameraX2 = this.pathX;
        this.cameraY2 = this.pathY;
        this.nextState = this.alternateLabel ? 2 : 0;
        pushState(48);
        this.cityOwned[this.cardIds2[2]] = true;
      }
      else if (this.attackValues[1] <= 0)
      {
        if (this.cardIds2[1] == 26)
        {
          // Only the seat slot gets the 100 point boost, and only when it holds a card.
          if (this.cardIds2[this.seat] != 26)
          {
            this.attackValues[this.seat] = ((short)(this.attackValues[this.seat] + 100));
            pushState(52);
          }
        }
        else
        {
          pushState(62);
          this.forcedSlot = 1;
        }
      }
      else if (this.attackValues[3] <= 0) {
        if (this.cardIds2[3] == 26)
        {
          if (this.cardIds2[this.seat] != 26)
          {
            this.attackValues[this.seat] = ((short)(this.attackValues[this.seat] + 100));
            pushState(52);
          }
        }
        else
        {
          pushState(62);
          this.forcedSlot = 3;
        }
      }
      if (!this.autoPlay)
      {
        // Keeps both cities' stat at least 1 after a battle.
        if (this.unitStats[(this.lastKey << 2)] == 0) {
          this.unitStats[(this.lastKey << 2)] = 1;
        }
        if (this.unitStats[(this.aiLevel << 2)] == 0) {
          this.unitStats[(this.aiLevel << 2)] = 1;
        }
      }
      if (this.autoAdvance) {
        saveRecord();
      }
    }
    // Skipped while state 48 is set, so a decided battle is not dealt into a new round.
    if ((idle != 0) && (this.state != 48)) {
      switch (this.scene)
      {
      case -6: 
      case -5: 
      case 53: 
        dealRound();
        this.state = 3;
      }
    }
  }
  
  private void drawBattle()
  {
    drawBackground();
    int boardY = this.boardTop;
    if ((!this.autoPlay) && (!this.alternateLabel))
    {
      // Centres iconList[0] icons, each 36 pixels wide. Their ids follow the count in iconList.
      int startX = 240 - 36 * this.iconList[0] >> 1;
      for (int icon = 0; icon < this.iconList[0]; icon++)
      {
        drawBox(this.iconList[(icon + 1)], startX, this.boardTop);
        switch (this.iconList[(icon + 1)])
        {
        case 3: 
          drawNumberAligned(10, startX + 17, this.boardTop + 34 + 2, 2, 4);
          break;
        case 4: 
        case 5: 
          drawNumber(-1, startX, this.boardTop + 34 + 2, 2);
          drawNumberAligned(this.iconList[(icon + 1)] == 4 ? 4 : 2, startX + 34, this.boardTop + 34 + 2, 2, 1);
          break;
        case 6: 
          drawDiscardIcon(this.cardIds2[this.dealerIndex], startX + 8, this.boardTop + 34 + 2);
        }
        startX += 36;
      }
    }
    int rowY = boardY + (this.lanes[0] + this.boardTop);
    this.graphics.drawImage(this.images[10][6], 10, rowY, 0);
    drawImageAnchored(this.images[10][7], 230, rowY, 1);
    int row2 = rowY + this.cardWidths[5];
    drawNumberAligned(this.cardX, 10 + this.cardWidths[4] * 3, row2, 2, 1);
    this.graphics.drawImage(this.images[10][2], 10 + this.cardWidths[4] * 3, row2, 0);
    drawNumberAligned(this.cursorIndex, 220, row2, 2, 1);
    this.graphics.drawImage(this.images[10][8], 220, row2, 0);
    int row3 = row2 + (this.lanes[1] + this.boardTop - this.cardWidths[5]);
    int slotA = this.discardPending ? this.seat == 0 ? 2 : 0 : this.dealer;
    int shakeX = 0;
    int shakeY = 0;
    if (this.bonusValues[slotA] > 0)
    {
      // Offsets run from -3 to 4 while the opponent still has bonus left.
      shakeX = -3 + (randomByte() & 0x7);
      shakeY = -3 + (randomByte() & 0x7);
    }
    drawIcon(this.cardIds2[this.seat], this.hudOffset, row3 + 11 + 2, this.hudOffset == 0 ? 0 : 4);
    drawIcon(this.cardIds2[slotA], 240 - this.hudOffset + shakeX, row3 + 11 + 2 + shakeY, this.hudOffset == 0 ? 1 : 4);
    drawAlignedFrame(105, row3, 44, 15, 1, 1);
    drawIcons(this.cardIds2[this.seat], 83, row3 + 2, 0, 4);
    drawFrame(135, row3, 44, 15, 1);
    drawIcons(this.discardPending ? this.seat == 0 ? this.cardIds2[2] : this.cardIds2[0] : this.cardIds2[this.dealer], 157, row3 + 2, 0, 4);
    // Centres the four bars, each one pixel wider than cardPixelWidth.
    int barX = 240 - (this.cardPixelWidth + 1 << 2) >> 1;
    int barY = row3 + (this.lanes[2] - 18);
    for (int bar = 0; bar < 4; bar++)
    {
      drawFrame(barX, barY, this.cardPixelWidth, 18, 7);
      drawDiscardIcon(this.cardIds2[bar], barX + this.cardPixelWidth - 18 - 1, barY);
      drawNumberAligned(this.attackValues[bar], barX, barY + 9, 0, 8);
      // Maps values onto at most about 60 pixels, with a floor of 1. A value of 170 gives 30.
      int max = Math.max(1, this.attackValues[bar] * 60 / 340);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(barX + (this.cardPixelWidth - 4 >> 1), barY - 1 - max, 4, max);
      this.graphics.setColor(16773632);
      this.graphics.drawRect(barX + (this.cardPixelWidth - 4 >> 1) - 1, barY - 1 - max - 1, 5, max + 1);
      barX += this.cardPixelWidth + 1;
    }
  }
  
  private void beginAttack(int slot, int target)
  {
    pushState(34);
    this.phaseTick = 0;
    this.attackSlot = slot;
    this.attackTarget = target;
  }
  
  private void commitMove()
  {
    this.phaseTick += 1;
    // The move is applied only after 5 ticks of this state.
    if (this.phaseTick >= 5)
    {
      popState();
      evaluateDraw(this.attackSlot, this.attackTarget);
      if (!this.canPong) {
        advanceTurn(this.attackSlot);
      }
      // Slot 8 moves one count in hand row 0. Slots 9, 10 and others use rows 2, 4 and 6 through
      // pileIndexMap.
      if (this.attackSlot == 8)
      {
        if (this.countB != 13)
        {
          this.handCounts[0][this.cellX] -= 1;
          this.handCounts[0][this.lastTile] += 1;
        }
        this.discardPending = false;
        this.claimed = false;
        // 13 means no tile move is pending.
        this.countB = 13;
        return;
      }
      if (this.countB != 13)
      {
        int pile = (this.attackSlot == 9 ? 0 : this.attackSlot == 10 ? 1 : 2) << 1;
        this.handCounts[this.pileIndexMap[pile]][this.cellX] -= 1;
        this.handCounts[this.pileIndexMap[pile]][this.lastTile] += 1;
      }
      this.discardPending = false;
      this.claimed = false;
      this.countB = 13;
    }
  }
  
  private void drawSlot(boolean highlight, int slot, int row)
  {
    int slotX = 0;
    int slotY = 0;
    // Slots 0 to 3 sit at the bottom, right, top and left of the 240 by 320 screen.
    switch (slot)
    {
    case 0: 
      slotX = 105;
      slotY = 320 - this.menuHeight;
      break;
    case 1: 
      slotX = 210;
      slotY = 320 - this.menuHeight >> 1;
      break;
    case 2: 
      slotX = 105;
      slotY = 0;
      break;
    case 3: 
      slotX = 0;
      slotY = 320 - this.menuHeight >> 1;
    }
    drawFrame(slotX, slotY, 30, this.menuHeight, 1);
    drawDiscardIcon(this.cardIds2[slot], slotX + 6, slotY + 3);
    if (highlight)
    {
      this.graphics.setClip(slotX + 5, slotY + 5 + 18, 19, 19);
      // The clip shows one 19 pixel column of the strip, chosen by row.
      this.graphics.drawImage(this.images[5][2], slotX + 5 - row * 19, slotY + 5 + 18, 0);
      this.graphics.setClip(0, 0, 240, 320);
    }
    else
    {
      drawSlotIcon(slotX + 8, slotY + 5 + 18, row);
    }
  }
  
  private void stepAiTurn()
  {
    if (this.counter < 26)
    {
      this.alternateLabel = true;
      // One city per call: cities whose slot 3 equals difficulty, or whose slot 2 entry is marked
      // in cityOwned, are skipped. The counter advances on every path except the pending pick.
      if ((this.unitStats[((this.counter << 2) + 3)] == this.difficulty) || (this.cityOwned[this.unitStats[((this.counter << 2) + 2)]]))
      {
        this.counter = ((byte)(this.counter + 1));
        return;
      }
      if (!this.awaitingPick)
      {
        // A higher slot 0 value makes the random draw more likely to fall under it.
        if (randomByte() < this.unitStats[(this.counter << 2)])
        {
          this.aiLevel = this.counter;
          findReachable(this.counter, 0);
          if (this.candidateCount > 0)
          {
            centerOnCard(this.counter);
            // The pick is deferred to the next call, so the camera move pushed by centerOnCard
            // runs first.
            this.awaitingPick = true;
            return;
          }
          this.counter = ((byte)(this.counter + 1));
          return;
        }
        this.counter = ((byte)(this.counter + 1));
        return;
      }
      int pick = randomByte() % this.candidateCount;
      this.lastKey = this.candidates[pick];
      // At most 88 leaves the city per move, and the same amount is stored as damage.
      this.damage = ((short)Math.min(88, this.unitStats[(this.aiLevel << 2)]));
      this.unitStats[(this.aiLevel << 2)] = ((short)(this.unitStats[(this.aiLevel << 2)] - this.damage));
      pushState(41);
      this.targetX = (this.animX = this.cityData[this.aiLevel][5] + 8);
      this.targetY = (this.animY = this.cityData[this.aiLevel][6] + 8);
      this.animStep = 0;
      this.animFrame = pick;
      this.awaitingPick = false;
      return;
    }
    // All 26 cities are done: the round ends and per-round flags reset.
    this.alternateLabel = false;
    clearStateStack();
    this.state = 31;
    for (int city = 0; city < 26; city++)
    {
      this.cityOwned[city] = false;
      if (this.unitStats[((city << 2) + 3)] == this.difficulty)
      {
        // Cities whose slot 3 equals difficulty regain a quarter of cityData[city][1], capped at
        // that value. With a cap of 200, each round adds 50.
        this.unitStats[(city << 2)] += (this.cityData[city][1] >> 2);
        if (this.unitStats[(city << 2)] > this.cityData[city][1]) {
          this.unitStats[(city << 2)] = this.cityData[city][1];
        }
        this.unitStats[((city << 2) + 1)] = ((short)(this.unitStats[((city << 2) + 1)] + 5));
      }
    }
    pushState(56);
    this.epoch += 1;
    sumStock();
    for (int city = 0; city < 26; city++) {
      if (this.unitStats[((city << 2) + 2)] == this.difficulty)
      {
        centerOnCard(city);
        break;
      }
    }
    // Raises any zero slot 0 value to 1.
    for (int city = 0; city < 26; city++) {
      if (this.unitStats[(city << 2)] == 0) {
        this.unitStats[(city << 2)] = 1;
      }
    }
  }
  
  private void centerOnCard(int city)
  {
    this.cursorX2 = ((short)(this.cityData[city][5] + 8));
    this.cursorY = ((short)(this.cityData[city][6] + 8));
    // Centres a 240 by 303 view on the card, then clamps it to the map edges.
    this.cameraX2 = (this.cursorX2 - 120);
    if (this.cameraX2 < 0) {
      this.cameraX2 = 0;
    } else if (this.cameraX2 + 240 > this.mapWidth2) {
      this.cameraX2 = (this.mapWidth2 - 240);
    }
    this.cameraY2 = (this.cursorY - 151);
    if (this.cameraY2 < 0) {
      this.cameraY2 = 0;
    } else if (this.cameraY2 + 303 > this.mapHeight) {
      this.cameraY2 = (this.mapHeight - 303);
    }
    pushState(38);
    this.cursorPhase = 0;
  }
  
  private void drawMap2()
  {
    drawMap();
    drawAlignedFrame(120, 20, this.charWidth << 3, this.fontHeight + 8, 1, 12);
    this.graphics.setColor(0);
    drawAlignedString(this.messages[279], 120, 20, 12);
    this.graphics.drawImage(this.images[9][0], 69, 101, 0);
    for (int city = 0; city < 26; city++) {
      if ((this.unitStats[((city << 2) + 3)] == this.difficulty) && ((this.frameCounter & 1L) == 0L))
      {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(69 + this.cityData[city][3], 101 + this.cityData[city][4], 3, 3);
      }
      else
      {
        drawMarker(69 + this.cityData[city][3], 101 + this.cityData[city][4], this.unitStats[((city << 2) + 3)]);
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
  
  private void fillBar(int value, int max, int total, int index)
  {
    // Nothing is drawn when everything fits.
    if (total <= max) {
      return;
    }
    int barX = this.barRects[((index << 2) + 0)];
    int barY = this.barRects[((index << 2) + 1)];
    int barW = this.barRects[((index << 2) + 2)];
    int barH = this.barRects[((index << 2) + 3)];
    this.graphics.setColor(2654288);
    this.graphics.fillRect(barX, barY, barW, barH);
    // Thumb size uses 8-bit fixed point: units per item are barH * 256 / total, kept at least 1.
    // For barH 100, total 20 and max 5, the thumb is 25 pixels tall.
    int max2 = Math.max(1, (barH << 8) / total);
    this.graphics.setColor(1559808);
    // At the last position the thumb is pinned to the bottom, so rounding leaves no gap.
    if (value + max == total) {
      this.graphics.fillRect(barX, barY + barH - (max2 * max >> 8), barW, max2 * max >> 8);
    } else {
      this.graphics.fillRect(barX, barY + (max2 * value >> 8), barW, max2 * max >> 8);
    }
  }
  
  private void updateIntro()
  {
    switch (this.introPhase)
    {
    case 0: 
      this.phaseTick += 1;
      // Phase 0 lasts 6 ticks, and drawIntro swaps its image at tick 4.
      if (this.phaseTick >= 6)
      {
        this.introPhase = 1;
        this.phaseTick = 0;
      }
      return;
    case 1: 
      tickTweens();
      if (this.phaseTick == 0)
      {
        // Rows 0 to 2 are the three icons drawn by drawIntro.
        addTween(260, 130, 135, 130, 4);
        addTween(-20, 140, 105, 140, 4);
        addTween(120, 355, 120, 150, 4);
      }
      else if (this.phaseTick == 22)
      {
        // Rows 3 to 6 place images 7 to 10 of set 17. They are drawn once spawnIndex passes 3.
        addTween(43, 84, 74, 125, 2);
        addTween(69, 72, 82, 107, 2);
        addTween(172, 67, 155, 108, 2);
        addTween(197, 84, 169, 115, 2);
      }
      else if (this.phaseTick == 24)
      {
        // Row 7 carries the banner's y position.
        addTween(0, 420, 0, 320, 4);
      }
      // The tick stops at 100, so the checks against fixed ticks stay false afterwards.
      if (this.phaseTick < 100) {
        this.phaseTick += 1;
      }
      if ((this.spawnIndex > 7) && (this.scene != 0)) {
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
      if (this.phaseTick < 4) {
        drawImageAnchored(this.images[17][0], 120, 160, 6);
      } else {
        drawImageAnchored(this.images[17][1], 120, 150, 6);
      }
      return;
    case 1: 
      boolean 
      
        flash = (this.phaseTick == 0) || (this.phaseTick == 24) || (this.phaseTick == 26);
      drawGradientBar(320, 640, flash ? 12507586 : 26894, flash ? 12503491 : 11027, 5);
      if (this.phaseTick > 4) {
        drawImageAnchored(this.images[17][4], 120, 150, 3);
      }
      if (this.phaseTick > 5) {
        drawImageAnchored(this.images[17][5], 120, 150, 2);
      }
      drawIcon(6, this.grid[0][0], this.grid[0][1], 6);
      drawIcon(13, this.grid[1][0], this.grid[1][1], 6);
      drawIcon(7, this.grid[2][0], this.grid[2][1], 6);
      drawWheel(240 - this.images[17][2].getWidth() >> 1, 150 - this.images[17][2].getHeight());
      if (this.spawnIndex > 3) {
        for (int k = 0; k < 4; k++) {
          drawImageAnchored(this.images[17][(7 + k)], this.grid[(k + 3)][0], this.grid[(k + 3)][1], 12);
        }
      }
      int step;
      if ((step = this.phaseTick - 7) >= 0) {
        if (step < 16)
        {
          // Four frames per spark over 16 ticks. Earlier sparks are drawn finished, and the
          // current one animates. At step 9, sparks 0 and 1 are done and spark 2 shows frame 1.
          int group = step >> 2;
          int sub = step & 0x3;
          for (int g = 0; g < group; g++) {
            drawSpark(this.enemyX[(g << 1)], this.enemyX[((g << 1) + 1)], g);
          }
          drawIcon2(this.enemyX[(group << 1)], this.enemyX[((group << 1) + 1)], sub, 4);
        }
        else
        {
          for (int g = 0; g < 4; g++) {
            drawSpark(this.enemyX[(g << 1)], this.enemyX[((g << 1) + 1)], g);
          }
        }
      }
      if (this.spawnIndex > 7)
      {
        drawBanner(this.grid[7][1]);
        if ((this.frameCounter & 0x7) < 4L) {
          drawImageAnchored(this.images[17][15], 120, 250, 6);
        }
      }
      break;
    }
  }
  
  private void drawBanner(int y)
  {
    drawImageAnchored(this.images[17][11], 0, y, 2);
    drawImageAnchored(this.images[17][12], 9, (int)(y - 36 + (this.frameCounter & 0x3)), 2);
    drawFlicker(38, y - 75, (int)this.frameCounter & 0x3, 0);
    drawFlicker(146, y - 75, (int)this.frameCounter & 0x3, 1);
  }
  
  private void drawFlicker(int x, int y, int frame, int index)
  {
    // animWidths holds a width and height pair per index. animFrames plays frames 0, 1, 2, 1 back
    // and forth.
    this.graphics.setClip(x, y, this.animWidths[(index << 1)], this.animWidths[((index << 1) + 1)]);
    this.graphics.drawImage(this.images[17][(13 + index)], x - this.animFrames[frame] * this.animWidths[(index << 1)], y, 0);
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
      // spawnTable is read here as five x, y, width, height clip rectangles.
      this.graphics.setClip(x + this.spawnTable[(i << 2)], y + this.spawnTable[((i << 2) + 1)], this.spawnTable[((i << 2) + 2)], this.spawnTable[((i << 2) + 3)]);
      this.graphics.drawImage(this.images[17][3], x - offset, y + 1, 0);
      this.graphics.drawImage(this.images[17][3], x - offset + 120, y + 1, 0);
    }
    this.graphics.setClip(0, 0, 240, 320);
    this.graphics.drawImage(this.images[17][2], x, y, 0);
  }
  
  // Each grid row holds x, y, target x, target y, current step and step count.
  private void addTween(int fromX, int fromY, int toX, int toY, int duration)
  {
    // Only eight rows exist, so further tweens are dropped. Once spawnIndex passes 7, updateIntro
    // may leave the intro and drawIntro shows the banner driven by row 7.
    if (this.spawnIndex >= 8) {
      return;
    }
    this.grid[this.spawnIndex][0] = ((short)fromX);
    this.grid[this.spawnIndex][1] = ((short)fromY);
    this.grid[this.spawnIndex][2] = ((short)toX);
    this.grid[this.spawnIndex][3] = ((short)toY);
    this.grid[this.spawnIndex][5] = ((short)duration);
    this.grid[this.spawnIndex][4] = 0;
    this.spawnIndex = ((byte)(this.spawnIndex + 1));
  }
  
  private void tickTweens()
  {
    for (int i = 0; i < this.spawnIndex; i++) {
      // Steps run from 0 to duration inclusive, so a tween takes duration + 1 ticks. Step 0 leaves
      // the point where it is.
      if (this.grid[i][4] <= this.grid[i][5])
      {
        // Each tick moves the point by step/duration of the distance still left, so motion slows
        // toward the end and lands exactly on the target when step equals duration. For 260 to 135
        // over 4 steps, x goes 260, 229, 182, 147, 135. Integer division truncates toward zero.
        // Duration must be at least 1, because step 0 also divides by it.
        this.grid[i][0] = ((short)(this.grid[i][0] + (this.grid[i][2] - this.grid[i][0]) * this.grid[i][4] / this.grid[i][5]));
        this.grid[i][1] = ((short)(this.grid[i][1] + (this.grid[i][3] - this.grid[i][1]) * this.grid[i][4] / this.grid[i][5]));
        this.grid[i][4] = ((short)(this.grid[i][4] + 1));
      }
    }
  }
}
