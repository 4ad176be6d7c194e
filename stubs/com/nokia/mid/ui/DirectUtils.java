// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls is here; the drawing is done by MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
        }

        // Nokia turns counter-clockwise and flips first; Sprite mirrors first, then turns clockwise.
        // A vertical flip is a mirror turned 180 degrees.
        private static int transform(int manipulation) {
            switch (manipulation) {
                case FLIP_HORIZONTAL:                 return Sprite.TRANS_MIRROR;
                case FLIP_VERTICAL:                   return Sprite.TRANS_MIRROR_ROT180;
                case FLIP_HORIZONTAL | FLIP_VERTICAL: return Sprite.TRANS_ROT180;
                case ROTATE_90:                       return Sprite.TRANS_ROT270;
                case ROTATE_270:                      return Sprite.TRANS_ROT90;
                case FLIP_HORIZONTAL | ROTATE_90:     return Sprite.TRANS_MIRROR_ROT270;
                case FLIP_HORIZONTAL | ROTATE_270:    return Sprite.TRANS_MIRROR_ROT90;
                default:                              return Sprite.TRANS_NONE;
            }
        }
    }
}
