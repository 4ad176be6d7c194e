/*
 * Draws a four-seat tile table on a 128x128 Nokia full-screen canvas and picks discards and claims
 * for the computer seats. Each seat's tile counts live in tileCounts, with concealed counts in
 * even rows and the seat's melded row just after. Meld lists live in playerMelds and the shared
 * discards in discardHistory. drawAll clears the screen and paints each area through
 * drawTableArea, finishing with the player's own row. chooseDiscard returns a position in the same
 * numbering drawTableArea uses to raise discardSlot, where 13 always means the separately held
 * drawnTile. canClaim checks claims by level and suit, setClaims resets the claim selection, and
 * dispatchClaim passes the acting seat to performBreath.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
   private Graphics graphics;
   private byte phase = 0, cursor = 0;
   /**
    * Indexed [row][kind] over 34 kinds: kinds 0..26 are treated as three runs of nine
    * (suit*9+rank) and 27..33 as separate kinds. Seat s keeps concealed counts in row 2*s, and row
    * 2*s+1 is the row passed to countMeldSlots for that seat.
    */
   private byte[][] tileCounts = new byte[9][34];
   private byte[] hand = new byte[34];
   /**
    * Filled by mergeCounts and drawn tile by tile in area 9 when showHand is set.
    */
   private byte[] fullHand = new byte[34];
   /**
    * Indexed [seat][kind]. A value of 1 switches that kind's kong chips to chip style 2 in the
    * meld areas.
    */
   private byte[][] kongTypes = new byte[4][34];
   private byte currentPlayer;
   private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private final byte fontHeight = (byte)font.getHeight();
   private final byte charWidth  = (byte)font.charWidth('口');
   private DirectGraphics directGraphics;
   private boolean looping = true;
   private byte subIndex = 0, choice = 0;
   private int  chowChoice = 0;
   /**
    * discardSlot uses drawTableArea's position numbering, which starts after the meld slots and
    * steps one per concealed tile; 13 selects drawnTile, which is drawn apart from the row.
    */
   private byte claimTile, drawnTile, discardSlot, kongTile;
   /**
    * img[0][7] serves as the scroll marker above and below the discard area.
    */
   private Image[][] img = new Image[7][];
   /**
    * This holds the discards in order; discardCount is how many are filled.
    */
   private byte[] discardHistory = new byte[136];
   private byte off;
   private byte shunt;
   /**
    * discardScroll is the first of the two 14-tile discard rows on screen, so the page starts at
    * discardHistory[discardScroll*14].
    */
   private byte no2, discardScroll;

   /**
    * Slots follow setClaims' parameters: 0 win, 1 kong, 2 pong, 3 chow, 4 pass, 5 discard.
    */
   private boolean[] actionEnabled = new boolean[6];
   private boolean selfDrawn = false;
   private int  idleTicks = 0;
   private boolean actionPending = false;

   /**
    * Five (type, tile) pairs shown by area 9. Type 3 is a two-tile pair, and the other types match
    * the meld types.
    */
   private int[] currentMelds = new int[10];
   /**
    * Each seat's melds are stored flat as (type, tile) pairs. meldCounts holds the number of ints
    * used, not the number of melds.
    */
   private int[][] playerMelds = new int[4][10];
   private int[] meldCounts = new int[4];
   private int currentMeldCount = 0;
   /**
    * One entry per computer seat (seat 1 at index 0), holding the first kind of the nine that seat
    * collects.
    */
   private byte[] aiSuit = new byte[3];

   private int discardCount = 0;
   /**
    * Only bits 0x04, 0x02 and 0x01 are read, each marking one available chow around claimTile.
    */
   private byte chowMask;
   private boolean discardOffered = false;
   private boolean showHand = false;
   /**
    * Seat 0..3 whose claim dispatchClaim carries out.
    */
   private int actionPlayer;
   private byte pendingDiscardSeat;

   /**
    * Paints one screen area: 0 is the player's concealed row, 1 the player's melds, 2 to 7 the
    * concealed rows and melds of seats 1..3, 8 the discards and 9 the hand summary. Any other
    * value only resets the clip.
    */
   private void drawTableArea(int area)
   {
      int offset = 0;
      switch(area)
      {
         //手牌
         case 0:
            // pos starts at the count countMeldSlots reports, so concealed tiles begin after those
            // slots, 9 pixels apart.
            int pos = countMeldSlots(tileCounts[1], 0);
            // In phase 12, when a discard is being offered or a kong is possible, the tiles that
            // the selected choice would use are lifted 3 pixels.
            if((phase == 0x0c) && (discardOffered||actionEnabled[1]))
            {
               int[] raisedTile = {0, 0};
               int[] raisedCount = {0, 0};
               switch(choice)
               {
                  case 1:
                     raisedTile[0] = kongTile;
                     // Kong raises every copy of kongTile held. For example, with three copies
                     // held, raisedCount[0] is 3.
                     raisedCount[0] = tileCounts[0][kongTile];
                     break;
                  case 2:
                     raisedTile[0] = claimTile;
                     raisedCount[0] = 2;
                     break;
                  case 3:
                     // pick the chow option selected by chowChoice among the bits set in chowMask
                     int bitIndex = 0, chowBit = 0;
                     if((chowMask&0x04)>0)
                     {
                        if(chowChoice==0) chowBit = 4;
                        bitIndex++;
                     }
                     if((chowMask&0x02)>0)
                     {
                        if(chowChoice==bitIndex) chowBit = 2;
                        bitIndex++;
                     }
                     if((chowMask&0x01)>0)
                     {
                        if(chowChoice==bitIndex) chowBit = 1;
                     }
                     // The chowMask bits map to chows in order: bit 4 holds claimTile+1 and +2,
                     // bit 2 holds claimTile-1 and +1, and bit 1 holds claimTile-1 and -2. chowChoice
                     // counts only the set bits. For example, with chowMask 0x05 and chowChoice 1, chowBit
                     // becomes 1.
                     switch(chowBit)
                     {
                        case 1:
                           raisedTile[0] = claimTile-1;
                           raisedTile[1] = claimTile-2;
                           break;
                        case 2:
                           raisedTile[0] = claimTile+1;
                           raisedTile[1] = claimTile-1;
                           break;
                        case 4:
                           raisedTile[0] = claimTile+1;
                           raisedTile[1] = claimTile+2;
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
               // A chow lifts just the first copy of each of its two tiles, so a duplicate stays
               // flat. The other choices raise by raisedCount instead.
               if(choice==3)
               {
                  for(int k = 0; k<34; k++)
                  {
                     if(tileCounts[0][k] > 0)
                     {
                        for(int x = 0; x<tileCounts[0][k]; x++)
                        {
                           drawChip(1+ pos*9, 108 - ((k==raisedTile[0] || k==raisedTile[1]) && x == 0 ? 3 : 0), k, 0, 0);
                           pos++;
                        }
                     }
                  }
               }
               else
               {
                  for(int k = 0; k<34; k++)
                  {
                     if(tileCounts[0][k] > 0)
                     {
                        for(int x = 0; x<tileCounts[0][k]; x++)
                        {
                           // The first raisedCount[0] copies of tile raisedTile[0] are raised. Choice 2 raises two
                           // copies of claimTile, and choice 1 raises every copy of kongTile. Any
                           // other choice leaves raisedCount[0] at 0, so nothing is raised.
                           drawChip(1+pos*9, 108 - (k == raisedTile[0] && x < raisedCount[0] ? 3 : 0), k, 0, 0);
                           pos++;
                        }
                     }
                  }
                  // In this phase, the self-drawn tile is lifted only when discardSlot is 13.
                  if(selfDrawn)
                  {
                     drawChip(119, 108 - (discardSlot == 13 ? 3 : 0), drawnTile, 0,0);
                  }
               }
            }
            else
            {
               for(int x = 0; x<34; x++)
               {
                  if(tileCounts[0][x] > 0)
                  {
                     for(int k = 0; k<tileCounts[0][x]; k++)
                     {
                        // During phase 13, the tile whose position equals discardSlot is lifted.
                        // Because pos starts after the meld slots, a discardSlot from
                        // chooseDiscard lines up with it.
                        drawChip(1+ pos*9, 108 - (phase == 0x0d && pos == discardSlot ? 3 : 0), x, 0, 0);
                        pos++;
                     }
                  }
               }
               // The drawn tile is shown at the end of the player's row only in these phases,
               // raised 3 pixels when discardSlot is 13.
               if(phase == 0x0d || (phase == 34 && pendingDiscardSeat - 8 == 0) || (phase == 22 && actionPlayer == 0))
               {
                  drawChip(119, 108 - (discardSlot == 13 ? 3 : 0), drawnTile, 0,0);
               }
               else if(phase == 12&&actionEnabled[0]&&selfDrawn)
               {
                  drawChip(119, 105, drawnTile, 0,0);
               }
            }
            break;
         // player's melds
         case 1:
            // The player's melds run rightwards from x 0 at y 107, in stored order.
            offset = 0;
            for(int k = 0; k<meldCounts[0]; k = k+2)
            {
               // A meld entry is a (type, tile) pair, which is why k steps by 2 up to meldCounts[0]. Type 0
               // draws four chips (three plus one stacked above), type 1 draws three equal chips,
               // and type 2 draws a run starting at the stored tile. Each meld advances 27 pixels.
               switch(playerMelds[0][k])
               {
                  case 0:
                     for(int x = 0; x<3; x++)
                        drawChip(offset + (x * 9), 107, playerMelds[0][k+1], 0, kongTypes[0][playerMelds[0][k+1]] == 1 ? 2 : 1);
                     // The fourth kong chip sits 4 pixels above the middle chip and always uses
                     // style 1, whatever kongTypes says.
                     drawChip(9 + offset, 103, playerMelds[0][k+1], 0, 1);
                     offset = offset + 27;
                     break;
                  case 1:
                     for(int x = 0; x<3; x++)
                        drawChip(offset + (x * 9), 107, playerMelds[0][k+1], 0, 1);
                     offset = offset + 27;
                     break;
                  case 2:
                     for(int x = 0; x<3; x++)
                        drawChip(offset + (x * 9), 107, playerMelds[0][k+1]+x, 0, 1);
                     offset = offset + 27;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 2:
            // Seat 1's concealed row runs leftwards from x 117 along the top edge (y 1). Phase 15
            // lifts its discardSlot tile to y -2, and its drawn tile sits at x -1.
            pos = countMeldSlots(tileCounts[3], 1);
            for(int k = 0; k<34; k++)
            {
               if(tileCounts[2][k] > 0)
               {
                  for(int x = 0; x<tileCounts[2][k]; x++)
                  {
                     drawChip(117 - (pos * 9), 1 - (phase == 0x0f && pos == discardSlot ? 3 : 0), k, 1, 0);
                     pos++;
                  }
               }
            }
            if(phase == 0x0f)
            {
               drawChip(-1, 1 - (discardSlot == 13 ? 3 : 0), drawnTile, 1,0);
            }
            break;
         case 3:
            // Seat 1's melds are laid leftwards from x 118 at y 2, 27 pixels per meld. Its kong
            // top chip follows kongTypes like the base chips.
            pos = 118;
            for(int k = 0; k<meldCounts[1]; k = k+2)
            {
               switch(playerMelds[1][k])
               {
                  case 0:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 2, playerMelds[1][k+1],  1, kongTypes[1][playerMelds[1][k+1]] == 1 ? 2 : 1);
                     drawChip(pos - 9, -1, playerMelds[1][k+1], 1, kongTypes[1][playerMelds[1][k+1]] == 1 ? 2 : 1);
                     pos = pos - 27;
                     break;
                  case 1:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 2, playerMelds[1][k+1], 1, 1);
                     pos = pos - 27;
                     break;
                  case 2:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 2, playerMelds[1][k+1]+x, 1, 1);
                     pos = pos - 27;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 4:
            // Seat 2 uses the same layout as seat 1 one band lower (y 21). Its discard phase is
            // 17.
            pos = countMeldSlots(tileCounts[5], 2);
            for(int k = 0; k<34; k++)
            {
               if(tileCounts[4][k] > 0)
               {
                  for(int x = 0; x<tileCounts[4][k]; x++)
                  {
                     drawChip(117 - (pos * 9), 21 - (phase == 0x11 && pos == discardSlot ? 3 : 0), k, 2, 0);
                     pos++;
                  }
               }
            }
            if(phase == 0x11)
            {
               drawChip(-1, 21 - (discardSlot == 13 ? 3 : 0), drawnTile, 2,0);
            }
            break;
         case 5:
            // Seat 2's melds are laid leftwards from x 118 at y 22.
            pos = 118;
            for(int k = 0; k<meldCounts[2]; k = k+2)
            {
               switch(playerMelds[2][k])
               {
                  case 0:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 22, playerMelds[2][k+1],  2, kongTypes[2][playerMelds[2][k+1]] == 1 ? 2 : 1);
                     drawChip(pos - 9, 19, playerMelds[2][k+1], 2, kongTypes[2][playerMelds[2][k+1]] == 1 ? 2 : 1);
                     pos = pos - 27;
                     break;
                  case 1:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 22, playerMelds[2][k+1], 2, 1);
                     pos = pos - 27;
                     break;
                  case 2:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 22, playerMelds[2][k+1]+x, 2, 1);
                     pos = pos - 27;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 6:
            // Seat 3 uses the same layout at y 41, with discard phase 19.
            pos = countMeldSlots(tileCounts[7], 3);
            for(int k = 0; k<34; k++)
            {
               if(tileCounts[6][k] > 0)
               {
                  for(int x = 0; x<tileCounts[6][k]; x++)
                  {
                     drawChip(117 - (pos * 9), 41 - (phase == 0x13 && pos == discardSlot ? 3 : 0), k, 3, 0);
                     pos++;
                  }
               }
            }
            if(phase == 0x13)
            {
               drawChip(-1, 41 - (discardSlot == 13 ? 3 : 0), drawnTile, 3,0);
            }
            break;
         case 7:
            // Seat 3's melds are laid leftwards from x 118 at y 42.
            pos = 118;
            for(int k = 0; k<meldCounts[3]; k = k+2)
            {
               switch(playerMelds[3][k])
               {
                  case 0:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 42, playerMelds[3][k+1], 3, kongTypes[3][playerMelds[3][k+1]] == 1 ? 2 : 1);
                     drawChip(pos - 9, 39, playerMelds[3][k+1], 3, kongTypes[3][playerMelds[3][k+1]] == 1 ? 2 : 1);
                     pos = pos - 27;
                     break;
                  case 1:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 42, playerMelds[3][k+1], 3, 1);
                     pos = pos - 27;
                     break;
                  case 2:
                     for(int x = 0; x<3; x++)
                        drawChip(pos - (x * 9), 42, playerMelds[3][k+1]+x, 3, 1);
                     pos = pos - 27;
                     break;
                  default:
                     break;
               }
            }
            break;
         // discardHistory tiles, two rows of 14 per page with scroll arrows
         case 8:
            // Discards start at (1, 72). Each tile steps 9 pixels right, and after 14 tiles the
            // row wraps 15 pixels down.
            int chipY = 72, chipX = 1;
            pos=0;
            // This shows two rows of 14 starting at row discardScroll. For example, discardScroll 1 shows discardHistory[14]
            // to discardHistory[41], or fewer when discardCount is smaller.
            int min = Math.min(discardCount, (discardScroll+2)*14);
            for(int k = (discardScroll)*14; k<min; k++)
            {
               drawSmallTile(chipX, chipY, discardHistory[k]);
               chipX = chipX + 9;
               pos++;
               if(pos>=14)
               {
                  pos=0;
                  chipY = chipY+15;
                  chipX = 1;
               }
            }
            // The shift binds after the subtraction, so x is (128 - width) / 2, which centres the
            // marker. Its bottom edge sits at y 72, just above the first discard row. For a width
            // of 8, x is 60.
            if(discardScroll>0)
               drawImageAt(img[0][7], 128-img[0][7].getWidth()>>1, 72-img[0][7].getHeight(), 2);
            // A second marker below the page appears only when discards extend past the two rows
            // on screen.
            if(discardCount>(discardScroll+2)*14)
               drawAlignedImage(img[0][7], 64, 106, 6);
            break;
         case 9:
            // Without showHand, the five currentMelds entries are shown left to right from x 1 at
            // y 88. With showHand, every tile counted in fullHand is shown in kind order.
            if(!showHand)
            {
               pos = 1;
               for(int k = 0; k<5; k++)
               {
                  // currentMelds holds five (type, tile) pairs. Type 3 draws a two-chip pair 18 pixels
                  // wide, and the other types match the meld layout.
                  switch(currentMelds[k<<1])
                  {
                     case 0:
                        for(int x = 0; x<3; x++)
                           drawChip(pos+(x * 9), 88, currentMelds[(k<<1)+1], 0, 1);
                        drawChip(pos+9, 81, currentMelds[(k<<1)+1], 0, 1);
                        pos = pos + 27;
                        break;
                     case 1:
                        for(int x = 0; x<3; x++)
                           drawChip(pos+(x * 9), 88, currentMelds[(k<<1)+1], 0,1);
                        pos = pos + 27;
                        break;
                     case 2:
                        for(int x = 0; x<3; x++)
                           drawChip(pos+(x * 9), 88, currentMelds[(k<<1)+1]+x, 0, 1);
                        pos = pos + 27;
                        break;
                     case 3:
                        for(int x = 0; x<2; x++)
                           drawChip(pos+(x * 9), 88, currentMelds[(k<<1)+1], 0, 1);
                        pos = pos + 18;
                        break;
                     default:
                        break;
                  }
               }
            }
            else
            {
               offset=0;
               for(int k = 0; k<34; k = k+1)
               {
                  if(fullHand[k] > 0)
                  {
                     for(int x = 0; x<fullHand[k]; x++)
                     {
                        drawChip(1+offset*9, 88, k, 0, 1);
                        offset++;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }
      // Resets the clip to the whole 128x128 screen, so each area and the next draw start
      // unclipped.
      graphics.setClip(0, 0, 128, 128);
   }
   /**
    * Paints seat 2, then seat 1, then seat 3, then the discards, and the player's melds and hand
    * last. Later areas draw over earlier ones, so the player's lifted tiles are never covered.
    */
   private void drawAll()
   {
      clearScreen();
      drawTableArea(4);
      drawTableArea(5);
      drawTableArea(2);
      drawTableArea(3);
      drawTableArea(7);
      drawTableArea(6);
      drawTableArea(8);
      drawTableArea(1);
      drawTableArea(0);
   }
   private void clearScreen()
   {
      // Fills the whole 128x128 canvas with green, which erases the previous frame before the
      // areas are repainted.
      graphics.setColor(0x008300);
      graphics.fillRect(0, 0, 128, 128);
   }
   /**
    * Stores the six claim options in actionEnabled in parameter order.
    */
   private void setClaims(boolean canWin, boolean canKong, boolean canPong, boolean canChow, boolean canPass, boolean canDiscard)
   {
      this.actionEnabled[0] = canWin;
      actionEnabled[1] = canKong;
      actionEnabled[2] = canPong;
      actionEnabled[3] = canChow;
      actionEnabled[4] = canPass;
      actionEnabled[5] = canDiscard;
      // New claim options always restart with the first choice selected and with actionPending and idleTicks
      // cleared.
      chowChoice = 0;
      actionPending = false;
      idleTicks = 0;
   }
   /**
    * Copies the first 34 counts from nums into hand, so nums needs at least 34 entries. It also
    * resets currentMeldCount to 0.
    */
   private void setHand(byte[] nums)
   {
      for(int k = 0; k<34; k++)
      {
         hand[k] = nums[k];
      }
      currentMeldCount = 0;
   }
   /**
    * Adds the melded and concealed counts kind by kind into fullHand. extraTile must be 0..33.
    */
   private void mergeCounts(byte[] melded, byte[] concealed, int extraTile)
   {
      for(int k = 0; k<34; k++)
         fullHand[k] = (byte)(melded[k]+concealed[k]);
      // The tile extraTile is counted once more on top of the melded and concealed counts. This total drives the
      // showHand view.
      fullHand[extraTile]++;
   }
   // returns the hand position of the tile to discard; 13 selects the drawn tile
   private byte chooseDiscard(int row, int strategy)
   {
      int k;
      // Each strategy scans kinds in ascending order and returns the first match. When nothing
      // matches, the method returns 13 at the end, which discards the drawn tile.
      switch(strategy)
      {
         case 0:
            // Strategy 0 first gives up a lone tile among kinds 27..33 other than the drawn one.
            // If the drawn tile is one of these kinds and none is held, it returns 13 at once.
            for(k = 27; k<34; k++)
            {
               if(k != drawnTile && tileCounts[row][k] == 1)
               {
                  // The position is the seat's meld slot count from countMeldSlots plus
                  // sumPrefix's offset for kind k, which matches how drawTableArea numbers the
                  // row.
                  return (byte)(countMeldSlots(tileCounts[row+1], row>>1)+sumPrefix(tileCounts[row], k));
               }
               if(tileCounts[row][k] == 0&&k == drawnTile)
               {
                  return 13;
               }
            }
            // Next comes a lone suited tile with no held neighbour of the same suit. y 0 and 8 are
            // suit ends, so only one side is checked there. For example, holding one of kind 12
            // and none of 11 or 13 picks kind 12.
            for(int x = 0; x<3; x++)
            {
               for(int y = 0; y<9; y++)
               {
                  if(x*9+y != drawnTile&&tileCounts[row][x*9+y] == 1&&((y>0&&tileCounts[row][x*9+y-1]==0)||y==0)&&((y<8&&tileCounts[row][x*9+y+1]==0)||y==8))
                  {
                     return (byte)(countMeldSlots(tileCounts[row+1], (row>>1))+sumPrefix(tileCounts[row], x*9+y));
                  }
               }
            }
            // Last, the first lone tile of any kind other than drawnTile is picked, or the drawn
            // tile if it is not held.
            for(k = 0; k<34; k++)
            {
               if(k != drawnTile && tileCounts[row][k] == 1)
               {
                  return (byte)(countMeldSlots(tileCounts[row+1], row>>1)+sumPrefix(tileCounts[row], k));
               }
               if(tileCounts[row][k] == 0&&k == drawnTile)
               {
                  return 13;
               }
            }
            break;
         case 1:
            // Strategy 1 throws a drawn suited tile at rank 0, 1, 7 or 8 when sumRange finds just
            // one tile in its end of the suit. For example, drawnTile 16 (rank 7) checks from 15,
            // and drawnTile 10 (rank 1) checks from 9.
            if(drawnTile<27)
            {
               if(drawnTile%9<2)
               {
                  int base = drawnTile/9*9;
                  if(sumRange(tileCounts[row], base, drawnTile%9==0 ? base+2 : base+3)==1)
                  {
                     return 13;
                  }
               }
               else if(drawnTile%9>6)
               {
                  int base = drawnTile/9*9+7;
                  if(sumRange(tileCounts[row], drawnTile%9==7 ? base-1 : base, base+2)==1)
                  {
                     return 13;
                  }
               }
            }
            // Then, in each suit, it gives up an end tile that is alone in its end range and has
            // no neighbour reported by containsAny. If none qualifies, it falls back to strategy
            // 0.
            for(k = 0; k<3; k++)
            {
               if(sumRange(tileCounts[row], k*9, k*9+2)==1&&!containsAny(tileCounts[row], k*9+1, k*9+3))
               {
                  return (byte)(countMeldSlots(tileCounts[row+1], (row>>1))+sumPrefix(tileCounts[row], k*9));
               }
               if(sumRange(tileCounts[row], k*9+7, k*9+9)==1&&!containsAny(tileCounts[row], k*9+6, k*9+8))
               {
                  return (byte)(countMeldSlots(tileCounts[row+1], (row>>1))+sumPrefix(tileCounts[row], k*9+7));
               }
            }
            return chooseDiscard(row, 0);
         case 2:
            // Strategies 2 and 3 treat aiSuit[(row>>1)-1] as the first of nine kinds to keep. row must
            // be at least 2 so the index stays in 0..2.
            if(drawnTile>=aiSuit[(row>>1)-1]&&drawnTile<aiSuit[(row>>1)-1]+9)
            {
               for(k = 0; k<34; k++)
               {
                  if(tileCounts[row][k] > 0&&(k<aiSuit[(row>>1)-1]||k>=aiSuit[(row>>1)-1]+9))
                  {
                     return (byte)(countMeldSlots(tileCounts[row+1], row>>1)+sumPrefix(tileCounts[row], k));
                  }
               }
               return chooseDiscard(row, 0);
            }
            return 13;
         case 3:
            // Strategy 3 also keeps kinds 27 and above, so only suited kinds outside the nine are
            // given up first.
            if(drawnTile>=aiSuit[(row>>1)-1]&&(drawnTile<aiSuit[(row>>1)-1]+9||drawnTile>=27))
            {
               for(k = 0; k<34; k++)
               {
                  if(tileCounts[row][k] > 0&& (k<aiSuit[(row>>1)-1]||(k>=aiSuit[(row>>1)-1]+9&&k<27)))
                  {
                     return (byte)(countMeldSlots(tileCounts[row+1], row>>1)+sumPrefix(tileCounts[row], k));
                  }
               }
               return chooseDiscard(row, 0);
            }
            return 13;
         case 4:
            // Strategy 4 throws the first lone held kind other than the drawn one, and otherwise
            // the drawn tile.
            for(k = 0; k<34; k++)
            {
               if((tileCounts[row][k] == 1&&drawnTile != k))
               {
                  return (byte)(sumPrefix(tileCounts[row], k)+countMeldSlots(tileCounts[row+1], row>>1));
               }
            }
            break;
         case 5:
            // Strategy 5 never gives up kinds 27..30. It first picks a kind held three or more
            // times or a lone tile, then any other held kind, and otherwise the drawn tile.
            for(k = 0; k<34; k++)
            {
               if((k<27||k>30)&&(tileCounts[row][k] > 2||(tileCounts[row][k] == 1 && drawnTile != k)))
               {
                  return (byte)(sumPrefix(tileCounts[row], k)+countMeldSlots(tileCounts[row+1], row>>1));
               }
            }
            for(k = 0; k<34; k++)
            {
               if((k<27||k>30)&&tileCounts[row][k] > 0)
               {
                  return (byte)(sumPrefix(tileCounts[row], k)+countMeldSlots(tileCounts[row+1], row>>1));
               }
            }
            break;
         case 6:
            // Strategy 6 returns sumPrefix alone, without the meld slot offset added by the other
            // strategies. It first gives up a held suited tile of rank 1..7.
            for(k = 0; k<3; k++)
            {
               for(int x = 1; x < 8; x++)
               {
                  if(tileCounts[row][k*9+x] > 0)
                  {
                     return sumPrefix(tileCounts[row], k*9+x);
                  }
               }
            }
            // With none of those, it picks the first kind held three or more times, or the second
            // kind held exactly twice. The first pair is kept.
            boolean pairSeen = false;
            for(k = 0; k<34; k++)
            {
               if(tileCounts[row][k] > 2)
               {
                  return sumPrefix(tileCounts[row], k);
               }
               if(tileCounts[row][k] == 2)
               {
                  if (pairSeen) return sumPrefix(tileCounts[row], k);
                  else pairSeen = true;
               }
            }
            break;
         case 7:
            // Strategy 7 throws the drawn tile when two copies are already held. Otherwise it
            // gives up a kind held three or more times, then a lone tile other than the drawn one.
            if(tileCounts[row][drawnTile] == 2)
            {
               return 13;
            }
            for(k = 0; k<34; k++)
            {
               if (tileCounts[row][k] > 2) return sumPrefix(tileCounts[row], k);
            }
            for(k = 0; k<34; k++)
            {
               if (tileCounts[row][k] == 1 && drawnTile != k) return sumPrefix(tileCounts[row], k);
            }
            break;
         default:
            break;
      }
      return 13;
   }
   /**
    * Says whether a computer seat at level strategy may claim tile.
    */
   private boolean canClaim(int claimKind, int strategy, int tile, int aiIndex)
   {
      // Rows 1 and 2 share one rule set, while claimKind 3 allows fewer levels. Any other claimKind or strategy
      // returns false. aiIndex indexes aiSuit, so it must be 0..2 for levels 2 and 3.
      switch(claimKind)
      {
         case 1:
         case 2:
            // Levels 0, 1 and 4 accept any tile. Level 2 accepts only the nine kinds from
            // aiSuit[aiIndex], and level 5 only kinds 27..30.
            switch(strategy)
            {
               case 0:
               case 1:
               case 4:
                  return true;
               case 2:
                  if(tile>=aiSuit[aiIndex]&&tile<=aiSuit[aiIndex]+8)
                  {
                     return true;
                  }
                  break;
               case 3:
                  // Level 3 in rows 1 and 2 also accepts honors (27 and above). In claimKind 3 it is
                  // limited to the nine kinds from aiSuit[aiIndex].
                  if((tile>=aiSuit[aiIndex]&&tile<=aiSuit[aiIndex]+8)||tile>=27)
                  {
                     return true;
                  }
                  break;
               case 5:
                  if(tile >= 27 && tile <= 30)
                  {
                     return true;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch(strategy)
            {
               case 0:
               case 1:
                  return true;
               case 2:
               case 3:
                  if(tile>=aiSuit[aiIndex]&&tile<=aiSuit[aiIndex]+8)
                  {
                     return true;
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      return false;
   }
   /**
    * Carries out the pending claim for actionPlayer, then ends any discard offer so the claim
    * highlighting in area 0 stops.
    */
   private void dispatchClaim()
   {
      // actionPlayer values 0 to 3 map to performBreath 8 to 11. Other values do nothing, but discardOffered is
      // still cleared.
      switch(actionPlayer)
      {
         case 0:
            performBreath((byte)8);
            break;
         case 1:
            performBreath((byte)9);
            break;
         case 2:
            performBreath((byte)10);
            break;
         case 3:
            performBreath((byte)11);
            break;
         default:
            break;
      }
      if(discardOffered) discardOffered = false;
   }

}
