// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_270 = 270;

    /**
     * Draws img flipped and/or rotated. Rotations are counter-clockwise; a flip is applied
     * before the rotation.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
