import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MahjongCanvas
extends GameCanvas
implements Runnable {

    private Graphics graphics;

    private int state = 0;

    private byte mode = 0;

    private byte[][] handCounts = new byte[9][34];

    private byte seat;

    /**
     * In MIDP Font constants this is monospace, plain, small.
     */
    private final Font font = Font.getFont(32, 0, 8);

    private final byte fontHeight = (byte)this.font.getHeight();

    private final byte charWidth = (byte)this.font.charWidth('\u53e3');

    public long frameCounter = 0L;

    private int cursorCol;

    private int actionStep = 0;

    private int cellX;

    private int countB;

    private int attackCount;

    private int nextState;

    private byte direction;

    private int idleTicks = 0;

    private Image[][] images = new Image[19][];

    private byte exitLevel;

    private int cameraX3;

    private final byte[] cardWidths = new byte[]{5, 7, 7, 9, 11, 16, 12, 10, 6, 6, 17, 12};

    private int mapWidth2;

    private int mapHeight;

    private boolean inMenu;

    private int offsetY;

    private int originY;

    private int cursorX;

    private int originX;

    private int cameraX;

    private int cameraY;

    private int cameraX2;

    private int cameraY2;

    private boolean autoAdvance = true;

    private byte difficulty;

    private final byte[] costTable = new byte[]{1, 2, 4, 8, 10, 10, 7, 9, 5, 3};

    /**
     * Each of the 26 entries uses four shorts, from k << 2 to (k << 2) + 3.
     */
    private short[] unitStats = new short[104];

    private boolean[] cityOwned = new boolean[26];

    private short cursorX2;

    private short cursorY;

    private byte lastKey = -1;

    /**
     * This ping-pong sequence is indexed with frameCounter & 3 or animIndex.
     */
    private final byte[] animFrames = new byte[]{0, 1, 2, 1};

    private int slideOffset;

    private boolean hasPending;

    private boolean autoMode;

    private byte cursorPhase;

    private byte armor;

    private byte maxEnergy = 16;

    private byte idleCounter;

    private boolean finished2;

    private byte animIndex;

    private final byte[] overlaySizes = new byte[]{8, 14, 22, 22, 22, 22, 25, 16};

    private final byte[] overlayOffsets = new byte[]{4, 13, 11, 11, 0, 0, 0, 0};

    private final byte[] overlayIcons = new byte[]{2, 3, 5, 4};

    private int pathX;

    private int pathY;

    private short endX;

    private short endY;

    private byte aiLevel;

    private int minStep;

    /**
     * Menus are three wide glyphs across.
     */
    private final int rightMargin = this.charWidth * 3;

    private final int rowSpacing = this.fontHeight + 6;

    private int candidateCount;

    private byte[] candidates = new byte[26];

    private byte[][] pathBuffer = new byte[26][181];

    private boolean[] visited = new boolean[1000];

    private short depth;

    private int counter2;

    private final short[] directionOffsets = new short[]{1, 0, 0, 1, -1, 0, 0, -1};

    private boolean blocked2;

    private short damage;

    private short endTile;

    private byte pendingCost;

    private boolean autoWin;

    private byte difficultyLevel;

    private final int lineHeight = this.fontHeight + 1;

    private byte counter;

    private boolean alternateLabel;

    public int horizontalKey = 0;

    public int actionKey = 0;

    private int keyRepeat;

    /**
     * Map picker: the cursor moves over the map image, and an entry is picked when the cursor lies
     * inside the 7 by 7 box starting 2 pixels up and left of its point in cityData columns 3 and
     * 4.
     */
    private void tickSelection() {
        int step;
        byte i = 0;
        while (i < 26) {
            if (MahjongCanvas.inRect(this.cursorX2, this.cursorY, this.cityData[i][3] - 2, this.cityData[i][4] - 2, 7, 7)) {
                // The sound plays only when a selection appears, not while it stays.
                if (this.lastKey == -1) {
                    this.playMusic(8, 1);
                }
                this.lastKey = i;
                break;
            }
            // lastKey clears only after all 26 entries miss.
            if (i == 25) {
                this.lastKey = -1;
            }
            ++i;
        }
        // the cursor speeds up while a direction key is held
        step = ++this.keyRepeat > 6 ? 6 : 2;
        switch (this.horizontalKey) {
            case -4: {
                this.cursorX2 = (short)(this.cursorX2 + step);
                // The cursor stays within 0 to 100 on both axes.
                if (this.cursorX2 < 101) break;
                this.cursorX2 = 100;
                break;
            }
            case -3: {
                this.cursorX2 = (short)(this.cursorX2 - step);
                if (this.cursorX2 >= 0) break;
                this.cursorX2 = 0;
                break;
            }
            case -2: {
                this.cursorY = (short)(this.cursorY + step);
                if (this.cursorY < 101) break;
                this.cursorY = 100;
                break;
            }
            case -1: {
                this.cursorY = (short)(this.cursorY - step);
                if (this.cursorY >= 0) break;
                this.cursorY = 0;
            }
        }
        switch (this.actionKey) {
            case -7: {
                this.state = 2;
                break;
            }
            case -6: 
            // 53 is the MIDP key code of the 5 key.
            case 53: 
            case -5: {
                if (this.lastKey < 0) break;
                // enterLevel reads difficulty, so it is set first.
                this.initRoundState();
                this.difficulty = this.lastKey;
                if (this.autoAdvance) {
                    this.saveRecord();
                }
                this.enterLevel();
            }
        }
    }

    private void drawFrame() {
        // This centers the map image and three text lines in the height left under the title, once
        // 17 + 2 pixels, the 101-pixel map, three lines and 4 pixels are taken.
        int panelY = this.fontHeight + 8 + (320 - this.fontHeight - 8 - 17 - 2 - 101 - this.lineHeight * 3 - 4 >> 1);
        this.graphics.setColor(0xD27A1A);
        this.graphics.fillRect(1, 1, 238, 301);
        this.graphics.setColor(0xFFF5DF);
        this.graphics.drawRect(0, 0, 239, 302);
        this.graphics.fillRect(4, this.fontHeight + 8, 232, 320 - this.fontHeight - 8 - 17 - 2);
        this.drawImageAnchored(this.images[4][1], 67, this.fontHeight + 8 >> 1, 12);
        this.graphics.drawImage(this.images[4][0], 17, panelY, 0);
        if (this.lastKey >= 0) {
            // The color alternates red and white on every frame.
            this.graphics.setColor((this.frameCounter & 1L) == 0L ? 16711680 : 16777215);
            // A 6 by 6 drawRect outlines 7 by 7 pixels, the same box tickSelection tests.
            this.graphics.drawRect(this.cityData[this.lastKey][3] - 2 + 17, this.cityData[this.lastKey][4] - 2 + panelY, 6, 6);
            this.drawImageAnchored(this.images[4][2], 118, panelY + 101 + 2, 1);
            this.graphics.setColor(0x7E4936);
            this.drawWrappedText(this.messages[231 + this.cityData[this.lastKey][0]], 0, 17, panelY + 101 + 2, 89, this.lineHeight << 1);
        } else {
            this.graphics.setColor(0xFF0000);
            this.graphics.fillRoundRect(this.cursorX2 - 1 + 17, this.cursorY - 1 + panelY, 3, 3, 3, 3);
        }
        this.drawSidePanel(223, this.fontHeight + 8, 320 - this.fontHeight - 8 - 17 - 2, this.lastKey, true);
    }

    private void drawSidePanel(int x, int y, int height, int index, boolean shadow) {
        if (shadow) {
            this.drawAlignedFrame(x + 1, 0, 92, 303, 3, 1);
        }
        int innerX = x - 45;
        this.drawAlignedFrame(innerX, 2, this.charWidth << 2, this.fontHeight + 4, 2, 4);
        int bottomY = height - 30 - 34 - 3;
        int rowY = y;
        this.drawTileIcon(x - 90, rowY, 5);
        this.drawAlignedFrame(x, rowY + 1, 74, 14, 6, 1);
        if (index >= 0) {
            // The shift binds after the addition, so with cardWidths[8] = 6 this is x - 40, that
            // is (74 + 6) / 2.
            int labelX = x - (74 + this.cardWidths[8] >> 1);
            int labelY = rowY + 7;
            this.drawNumberAligned(this.cityData[index][1], labelX + this.cardWidths[8], labelY, 0, 8);
            this.drawNumber(-1, labelX, labelY - (this.cardWidths[1] >> 1) + 1, 0);
            this.drawNumberAligned(this.unitStats[index << 2], labelX, labelY, 0, 9);
        }
        this.drawTileIcon(x - 90, rowY += 16, 4);
        this.drawAlignedFrame(x, rowY, 74, 15, 1, 1);
        this.drawAlignedFrame(x, rowY += 16, 90, bottomY, 1, 1);
        if (index >= 0) {
            int tileX = innerX - 37;
            int tileY = rowY + bottomY - 3 - 46;
            byte[] formation = this.unitFormations[this.cityData[this.unitStats[(index << 2) + 2]][2]];
            // Up to five slots form one row shifted down 11 pixels. More slots wrap five per row,
            // 15 pixels apart and 21 pixels down.
            if (formation[2] <= 5) {
                tileY += 11;
            }
            int k = 0;
            while (k < formation[2]) {
                this.drawSlot(tileX + 15 * (k % 5), tileY + 21 * (k / 5), formation[3 + k]);
                ++k;
            }
        }
        int bottomRowY = rowY + (bottomY + 1);
        if (index >= 0) {
            this.graphics.setColor(0xffffff);
            this.drawAlignedString(this.messages[169 + index], innerX, 4, 4);
            this.drawIcons(this.unitStats[(index << 2) + 2], innerX + 8, y + 15 + 1 + 7, 0, 12);
            this.drawIcon(this.unitStats[(index << 2) + 2], innerX, y + 32 + bottomY - 46, 6);
            this.drawBox(this.cityData[index][0], x - 34 - 1, bottomRowY);
            this.graphics.drawImage(this.images[1][10], x - 90 + 2, bottomRowY, 0);
            // A costTable value of 10 is shown as 0.
            this.drawNumberAligned(this.costTable[this.cityData[index][0]] == 10 ? 0 : this.costTable[this.cityData[index][0]], x - 90 + 2, bottomRowY + 34 - 2, 3, 2);
            this.drawNumberAligned(-1, x - 90 + this.cardWidths[6] + 2, bottomRowY + 34 - 2, 3, 2);
        }
    }

    private void update(boolean pressed) {
        // The counter saturates at 100 so the byte cannot wrap past 127 while the cursor rests.
        if (this.idleCounter < 100) {
            ++this.idleCounter;
        }
        // This keeps last tick's entry, so paintScene can still show it while the panel slides out
        // after lastKey has dropped to -1.
        this.armor = this.lastKey;
        byte i = 0;
        // Every miss sets lastKey to -1, so it ends as -1 unless the cursor lies in some 16 by 16
        // area at cityData columns 5 and 6.
        while (i < 26) {
            if (MahjongCanvas.inRect(this.cursorX2, this.cursorY, this.cityData[i][5], this.cityData[i][6], 16, 16)) {
                this.lastKey = i;
                // The panel starts sliding in only after the cursor has rested more than two
                // ticks.
                if (!this.hasPending && this.idleCounter > 2) {
                    this.hasPending = true;
                    this.slideOffset = 240;
                }
                break;
            }
            this.lastKey = -1;
            ++i;
        }
        // After seven idle ticks with nothing under the cursor, cursorPhase climbs to 7. Once
        // autoMode ends it counts back down to 0, and drawHint uses it as the animation step.
        if (this.idleCounter > 6 && this.lastKey == -1 && !this.autoMode) {
            this.autoMode = true;
            this.cursorPhase = 0;
        }
        if (this.autoMode || this.cursorPhase > 0) {
            if (this.autoMode) {
                if (this.cursorPhase < 7) {
                    ++this.cursorPhase;
                }
            } else {
                --this.cursorPhase;
            }
        }
        // slide the side panel in while a city is under the cursor, out otherwise
        if (this.hasPending) {
            // With maxEnergy at 16, sliding in from 240 reaches 144 after six ticks and is clamped
            // to 147. Sliding out reaches 243 after six ticks and stops drawing the panel.
            if (this.lastKey >= 0 && this.slideOffset > 147) {
                this.slideOffset -= this.maxEnergy;
                if (this.slideOffset < 147) {
                    this.slideOffset = 147;
                }
            } else if (this.lastKey == -1 && this.slideOffset < 240) {
                this.slideOffset += this.maxEnergy;
                if (this.slideOffset >= 240) {
                    this.hasPending = false;
                }
            }
        }
        this.scrollCamera();
        switch (this.horizontalKey) {
            case -4: {
                // The cursor moves one 16-pixel tile at a time and keeps at least 32 pixels from
                // the map edges. The camera target follows only when the cursor comes within 102
                // pixels of the edge of the 240 by 303 view and the map extends that far.
                if (this.cursorX2 < this.mapWidth2 - 32) {
                    this.cursorX2 = (short)(this.cursorX2 + 16);
                    if (this.cameraX2 >= this.cursorX2 + 102 - 240 || this.cursorX2 + 102 >= this.mapWidth2) break;
                    this.cameraX2 = this.cursorX2 + 102 - 240;
                }
                break;
            }
            case -3: {
                if (this.cursorX2 <= 32) break;
                this.cursorX2 = (short)(this.cursorX2 - 16);
                if (this.cameraX2 <= this.cursorX2 - 102 || this.cursorX2 - 102 < 0) break;
                this.cameraX2 = this.cursorX2 - 102;
                break;
            }
            case -2: {
                if (this.cursorY >= this.mapHeight - 32) break;
                this.cursorY = (short)(this.cursorY + 16);
                if (this.cameraY2 >= this.cursorY + 102 - 303 || this.cursorY + 102 >= this.mapHeight) break;
                this.cameraY2 = this.cursorY + 102 - 303;
                break;
            }
            case -1: {
                if (this.cursorY <= 32) break;
                this.cursorY = (short)(this.cursorY - 16);
                if (this.cameraY2 <= this.cursorY - 102 || this.cursorY - 102 < 0) break;
                this.cameraY2 = this.cursorY - 102;
            }
        }
        if (pressed) {
            switch (this.actionKey) {
                case -7: {
                    // Cancelling restores the view and cursor saved in handleAction, reselects the
                    // source and rebuilds its candidate list.
                    this.popState();
                    this.resetCursor();
                    this.lastKey = this.aiLevel;
                    this.findReachable(this.lastKey, 1);
                    break;
                }
                case -6: 
                case -5: 
                case 53: {
                    // Acting needs an entry under the cursor that the last findReachable listed as
                    // a candidate.
                    if (this.lastKey < 0 || !this.isInPath(this.lastKey)) break;
                    switch (this.actionStep) {
                        case 0: {
                            this.pushState(39);
                            this.endTile = (short)Math.min(88, this.unitStats[this.aiLevel << 2]);
                            this.pendingCost = 0;
                            break;
                        }
                        case 1: {
                            this.pushState(40);
                            // The amount is capped by the room left on the target (cityData column
                            // 1 minus its slot 0) and by one less than the source's slot 0.
                            this.endTile = (short)Math.min(this.cityData[this.lastKey][1] - this.unitStats[this.lastKey << 2], this.unitStats[this.aiLevel << 2] - 1);
                            this.actionStep = 0;
                        }
                    }
                    // Half of endTile, but at least 1: an endTile of 7 gives 3, and an endTile of
                    // 1 gives 0, which is raised to 1.
                    this.damage = (short)Math.max(1, this.endTile >> 1);
                    this.resetCursor();
                    break;
                }
            }
        } else {
            switch (this.actionKey) {
                case -7: 
                case -5: 
                case 53: {
                    if (this.lastKey < 0 || this.unitStats[(this.lastKey << 2) + 3] != this.difficulty) {
                        int k = 0;
                        while (k < 26) {
                            if (this.unitStats[(k << 2) + 2] == this.difficulty) {
                                this.centerOnCard(k);
                                break;
                            }
                            ++k;
                        }
                        break;
                    }
                    this.aiLevel = this.lastKey;
                    this.findReachable(this.lastKey, 1);
                    this.pushState(36);
                    this.finished2 = this.cityOwned[this.unitStats[(this.lastKey << 2) + 2]];
                    // Menu rows start at minStep. It is 2 once cityOwned is set for this entry's
                    // slot 2, 1 when slot 0 is zero or exitLevel is 26, and 0 otherwise.
                    this.actionStep = this.minStep = this.finished2 ? 2 : (int)(this.unitStats[this.lastKey << 2] != 0 && this.exitLevel != 26 ? (byte)0 : 1);
                    break;
                }
                case -6: {
                    this.pushState(50);
                    this.actionStep = 0;
                    this.playMusic(0, 1);
                }
            }
        }
        if (this.horizontalKey == 0) {
            ++this.animIndex;
            if (this.animIndex >= this.animFrames.length) {
                this.animIndex = 0;
            }
        } else {
            this.idleCounter = 0;
            this.animIndex = 0;
            if (this.autoMode) {
                this.autoMode = false;
            }
        }
    }

    private void resetCursor() {
        this.cameraX2 = this.pathX;
        this.cameraY2 = this.pathY;
        this.cursorX2 = this.endX;
        this.cursorY = this.endY;
        this.pushState(38);
        this.cursorPhase = 0;
    }

    private void scrollCamera() {
        // The camera eases toward its target by 16 pixels per tick and snaps when it would
        // overshoot: going from 0 to 40 it steps 16, 32, 40.
        if (this.cameraX < this.cameraX2) {
            this.cameraX += 16;
            if (this.cameraX > this.cameraX2) {
                this.cameraX = this.cameraX2;
            }
        } else if (this.cameraX > this.cameraX2) {
            this.cameraX -= 16;
            if (this.cameraX < this.cameraX2) {
                this.cameraX = this.cameraX2;
            }
        }
        if (this.cameraY < this.cameraY2) {
            this.cameraY += 16;
            if (this.cameraY > this.cameraY2) {
                this.cameraY = this.cameraY2;
            }
        } else if (this.cameraY > this.cameraY2) {
            this.cameraY -= 16;
            if (this.cameraY < this.cameraY2) {
                this.cameraY = this.cameraY2;
            }
        }
    }

    private void animateCamera() {
        if (this.alternateLabel) {
            switch (this.actionKey) {
                case -7: {
                    this.autoWin = !this.autoWin;
                }
            }
        }
        // still is set when X needs no move; the state pops only when Y needs none either.
        boolean still = false;
        if (this.cameraX < this.cameraX2) {
            this.cameraX += 16;
            if (this.cameraX > this.cameraX2) {
                this.cameraX = this.cameraX2;
            }
        } else if (this.cameraX > this.cameraX2) {
            this.cameraX -= 16;
            if (this.cameraX < this.cameraX2) {
                this.cameraX = this.cameraX2;
            }
        } else {
            still = true;
        }
        if (this.cameraY < this.cameraY2) {
            this.cameraY += 16;
            if (this.cameraY > this.cameraY2) {
                this.cameraY = this.cameraY2;
            }
        } else if (this.cameraY > this.cameraY2) {
            this.cameraY -= 16;
            if (this.cameraY < this.cameraY2) {
                this.cameraY = this.cameraY2;
            }
        } else if (still) {
            // the camera has reached its target on both axes
            this.popState();
            if (this.state == 56) {
                this.playMusic(8, 1);
            }
        }
    }

    private boolean isInPath(int index) {
        int k = 0;
        // Only the first candidateCount slots are valid, so with a count of 0 every index,
        // including -1, is outside the path.
        while (k < this.candidateCount) {
            if (index == this.candidates[k]) {
                return true;
            }
            ++k;
        }
        return false;
    }

    private void enterLevel() {
        this.state = 31;
        this.inMenu = true;
        // The cursor goes to the middle of the entry's 16-pixel tile, and the camera is clamped so
        // the 240 by 303 view stays on the map.
        this.cursorX2 = (short)(this.cityData[this.difficulty][5] + 8);
        this.cursorY = (short)(this.cityData[this.difficulty][6] + 8);
        this.cameraX = this.cursorX2 - 120;
        this.cameraY = this.cursorY - 151;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX + 240 > this.mapWidth2) {
            this.cameraX = this.mapWidth2 - 240;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY + 303 > this.mapHeight) {
            this.cameraY = this.mapHeight - 303;
        }
        // With target equal to position, the camera starts at rest with no scroll.
        this.cameraX2 = this.cameraX;
        this.cameraY2 = this.cameraY;
        this.autoMode = false;
        this.cursorPhase = 0;
        this.hasPending = false;
        // Integer division changes the track every seven levels: exitLevel 0 to 6 plays 17, and 7
        // to 13 plays 18.
        this.playMusic(17 + this.exitLevel / 7, -1);
    }

    private void paintScene(boolean noHints, boolean showCursor) {
        this.drawMap2();
        int k = 0;
        while (k < 26) {
            if (MahjongCanvas.inRect(this.cityData[k][5], this.cityData[k][6], this.cameraX, this.cameraY, 240, 303)) {
                // An entry whose slot 3 equals difficulty, while cityOwned for its slot 2 is
                // unset, bobs up by frameCounter & 3, which is 0 to 3 pixels.
                this.drawMoveArrow(this.cityData[k][5] - this.cameraX, this.cityData[k][6] - this.cameraY - 11 - (this.unitStats[(k << 2) + 3] == this.difficulty && !this.cityOwned[this.unitStats[(k << 2) + 2]] ? (int)(this.frameCounter & 3L) : 0), this.unitStats[(k << 2) + 3]);
                if (!(noHints || this.cursorPhase <= 0)) {
                    this.drawHint(this.cityData[k][5] - this.cameraX, this.cityData[k][6] - this.cameraY, k, this.cursorPhase);
                }
            }
            ++k;
        }
        this.drawOverlayIcon(1, this.cursorX2 - this.cameraX, this.cursorY - this.cameraY, this.animIndex);
        boolean inPath = this.isInPath(this.lastKey);
        if (showCursor && this.lastKey >= 0 && (this.actionStep == 0 || !inPath)) {
            if (inPath) {
                // The clip limits the sprite strip to one frame and must be reset to the full 240
                // by 320 screen afterwards, or later drawing would be cut off.
                this.graphics.setClip(this.cursorX2 - this.cameraX - 9, this.cursorY - this.cameraY - 10, 18, 20);
                // frameCounter & 3 indexes animFrames, giving frames 0, 1, 2, 1 of an 18-pixel
                // strip.
                this.graphics.drawImage(this.images[7][7], this.cursorX2 - this.cameraX - 9 - 18 * this.animFrames[(int)this.frameCounter & 3], this.cursorY - this.cameraY - 10, 0);
            } else {
                this.graphics.setClip(this.cursorX2 - this.cameraX - 8, this.cursorY - this.cameraY - 8, 16, 16);
                this.graphics.drawImage(this.images[7][8], this.cursorX2 - this.cameraX - 8 - ((int)this.frameCounter & 1) * 16, this.cursorY - this.cameraY - 8, 0);
            }
            this.graphics.setClip(0, 0, 240, 320);
        } else {
            this.drawOverlayIcon(0, this.cursorX2 - this.cameraX, this.cursorY - this.cameraY, this.animIndex);
        }
        if (this.hasPending && !noHints) {
            // When no entry is under the cursor, armor keeps the previous one on the panel while
            // it slides out.
            this.drawSidePanel(this.slideOffset + 90 + 2, this.fontHeight + 8, 320 - this.fontHeight - 8 - 17 - 2, this.alternateLabel ? (int)this.aiLevel : (int)(this.lastKey >= 0 ? this.lastKey : this.armor), true);
        }
    }

    private void drawHint(int x, int y, int index, int count) {
        if (count <= 5) {
            // Counts 1 to 5 grow the hint through frames 0 to 4. Counts 6 and 7 hold frame 4 and
            // add the detail box, and the numbers appear only at 7.
            this.drawOverlayIcon(2, x + 12, y - 16, count - 1);
        } else if (count <= 7) {
            this.drawOverlayIcon(2, x + 12, y - 14, 4);
            this.drawDiscardIcon(this.unitStats[(index << 2) + 2], x + 16, y - 14);
            this.drawOverlayIcon(3, x + 5, y + 5, count - 6);
            if (count == 7) {
                this.drawNumber(this.cityData[index][1], x + 5 + 12, y + 5 + 9, 0);
                this.drawNumberAligned(this.unitStats[index << 2], x + 5 + 13, y + 5 + 2, 0, 1);
            }
        }
    }

    /**
     * overlaySizes and overlayOffsets hold a width and height pair and an x and y anchor pair per
     * kind, read at 2k and 2k+1. Example: kind 1 is a 22 by 22 frame anchored 11, 11 from the
     * point, and step 2 shifts the strip left by 44.
     */
    private void drawOverlayIcon(int kind, int x, int y, int step) {
        this.graphics.setClip(x - this.overlayOffsets[kind << 1], y - this.overlayOffsets[(kind << 1) + 1], this.overlaySizes[kind << 1], this.overlaySizes[(kind << 1) + 1]);
        this.graphics.drawImage(this.images[7][this.overlayIcons[kind]], x - this.overlayOffsets[kind << 1] - step * this.overlaySizes[kind << 1], y - this.overlayOffsets[(kind << 1) + 1], 0);
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void drawMoveArrow(int x, int y, int icon) {
        // Arrow frames are 14 by 11 and sit side by side; icon picks one.
        this.graphics.setClip(x, y, 14, 11);
        this.graphics.drawImage(this.images[7][1], x - icon * 14, y, 0);
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void handleAction() {
        switch (this.actionKey) {
            case -7: {
                this.popState();
                break;
            }
            case -6: 
            case -5: 
            case 53: {
                switch (this.actionStep) {
                    case 0: {
                        // Steps 0 and 1 save the camera, cursor and source so that resetCursor can
                        // return here after a target is chosen. They differ only in the start
                        // value passed to findReachable.
                        this.pathX = this.cameraX;
                        this.pathY = this.cameraY;
                        this.endX = this.cursorX2;
                        this.endY = this.cursorY;
                        this.aiLevel = this.lastKey;
                        this.findReachable(this.lastKey, 0);
                        this.pushState(37);
                        break;
                    }
                    case 1: {
                        this.pathX = this.cameraX;
                        this.pathY = this.cameraY;
                        this.endX = this.cursorX2;
                        this.endY = this.cursorY;
                        this.aiLevel = this.lastKey;
                        this.findReachable(this.lastKey, 1);
                        this.pushState(37);
                        this.difficultyLevel = 0;
                        break;
                    }
                    case 2: {
                        this.pushState(42);
                        break;
                    }
                    case 3: {
                        this.pushState(49);
                        this.counter = 0;
                        // Every entry whose slot 3 differs from difficulty recovers. Slot 0 gains
                        // a quarter of cityData column 1, capped at that value, and slot 1 gains
                        // 5. Example: with column 1 at 40 and slot 0 at 35, slot 0 becomes 45 and
                        // is capped to 40.
                        int k = 0;
                        while (k < 26) {
                            if (this.unitStats[(k << 2) + 3] != this.difficulty) {
                                this.cityOwned[k] = false;
                                short[] stats = this.unitStats;
                                int slot = k << 2;
                                stats[slot] = (short)(stats[slot] + (this.cityData[k][1] >> 2));
                                if (this.unitStats[k << 2] > this.cityData[k][1]) {
                                    this.unitStats[k << 2] = this.cityData[k][1];
                                }
                                short[] stats2 = this.unitStats;
                                int slot2 = (k << 2) + 1;
                                stats2[slot2] = (short)(stats2[slot2] + 5);
                            }
                            ++k;
                        }
                    }
                }
                break;
            }
            // Moving down wraps from 3 back to minStep. Row 1 is unavailable when there are no
            // candidates or slot 0 of the entry is 1 or less, which matches the grey row in
            // drawChoiceMenu. Example: with minStep 0, row 0 moves to 1, which is unavailable, so
            // it lands on 2.
            case -2: {
                if (++this.actionStep > 3) {
                    this.actionStep = this.minStep;
                }
                // option 1 is skipped while it is unavailable
                if (this.candidateCount != 0 && this.unitStats[this.lastKey << 2] > 1 || this.actionStep != 1 || ++this.actionStep <= 3) break;
                this.actionStep = this.minStep;
                break;
            }
            // Moving up mirrors this: going below minStep wraps to 3, and an unavailable row 1
            // steps once more, wrapping to 3 if that falls below minStep.
            case -1: {
                if (--this.actionStep < this.minStep) {
                    this.actionStep = 3;
                }
                if (this.candidateCount != 0 && this.unitStats[this.lastKey << 2] > 1 || this.actionStep != 1 || --this.actionStep >= this.minStep) break;
                this.actionStep = 3;
            }
        }
    }

    private void drawChoiceMenu() {
        this.paintScene(true, false);
        int x = this.cursorX2 - this.cameraX;
        int y = this.cursorY - this.cameraY;
        // The menu opens left of the cursor in the right half and above it in the lower half, then
        // is clamped inside the 303-pixel view. It has 4 - minStep rows.
        if (x > 120) {
            x -= this.rightMargin;
        }
        if (y > 151) {
            y -= this.rowSpacing * (4 - this.minStep);
        }
        if (y < 0) {
            y = 0;
        } else if (y + this.rowSpacing * (4 - this.minStep) > 303) {
            y = 303 - this.rowSpacing * (4 - this.minStep);
        }
        int row = this.minStep;
        int k = 0;
        while (row < 4) {
            this.drawFrame(x, y + this.rowSpacing * k, this.rightMargin, this.rowSpacing, 1);
            this.graphics.setColor(0x7E4936);
            if ((this.candidateCount == 0 || this.unitStats[this.lastKey << 2] <= 1) && row == 1) {
                this.graphics.setColor(0xCCCCCC);
            }
            this.drawAlignedString(this.messages[244 + row], x + (this.rightMargin >> 1), y + this.rowSpacing * k + (this.rowSpacing >> 1), 12);
            ++row;
            ++k;
        }
        // The first row drawn is minStep, so actionStep - minStep gives the highlighted row.
        this.drawButtonPair(x, y + this.rowSpacing * (this.actionStep - this.minStep), this.rightMargin, this.rowSpacing, true);
    }

    private void drawButtonPair(int x, int y, int width, int height, boolean leftFirst) {
        // The shift applies to height - 10, which centers a 10-pixel arrow.
        int innerY = y + (height - 10 >> 1);
        this.drawArrow(x - 15, innerY, leftFirst);
        this.drawArrow(x + width, innerY, !leftFirst);
    }

    /**
     * One search runs per direction. visited, depth and the current pathBuffer row are reset
     * before each search, so directions share no marks.
     */
    private void findReachable(int index, int startDepth) {
        this.candidateCount = 0;
        this.counter2 = this.unitStats[(index << 2) + 3];
        // Pixel positions become 16-pixel tiles: 40 becomes 2.
        int tileX = this.cityData[index][5] >> 4;
        int tileY = this.cityData[index][6] >> 4;
        int dir = 0;
        while (dir < 4) {
            this.clearVisited();
            this.pathBuffer[this.candidateCount][1] = (byte)dir;
            this.pathBuffer[this.candidateCount][2] = 0;
            // The directionOffsets pairs are added to row then column: row +1, column +1, row -1,
            // column -1.
            this.explorePath(tileY + this.directionOffsets[dir << 1], tileX + this.directionOffsets[(dir << 1) + 1], dir, startDepth);
            ++dir;
        }
    }

    private void clearVisited() {
        int length = this.visited.length;
        int k = 0;
        while (k < length) {
            this.visited[k] = false;
            ++k;
        }
        this.depth = -1;
        this.blocked2 = false;
        this.pathBuffer[this.candidateCount][0] = 0;
    }
}
