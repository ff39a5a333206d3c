/*
 * Wraps an LCDUI Graphics, held in the graphics field, which must be set before any call. It turns
 * logical coordinates into screen pixels with the shared ScreenScale ratio. Drawing methods scale
 * positions and sizes unless a scaled flag is false, while translation, clip, font and color pass
 * through unchanged.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {

    public Graphics graphics;

    public static int scale(int value) {

        // Multiplies before dividing so integer division truncates only once; with multiplier 3
        // and divisor 2, 7 becomes 21 / 2 = 10.
        return value * ScreenScale.scaleMultiplier / ScreenScale.scaleDivisor;

    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        // Only the anchor point is scaled; the image is drawn at its own pixel size.
        if (ScreenScale.scaleMultiplier != 1) {
            x = scale(x);
            y = scale(y);
        }
        this.graphics.drawImage(image, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor, boolean scaled) {
        if (scaled && ScreenScale.scaleMultiplier != 1) {
            x = scale(x);
            y = scale(y);
        }
        this.graphics.drawImage(image, x, y, anchor);
    }

    public final void drawString(String text, int x, int y, int anchor, boolean scaled) {

        // Unlike drawImage, this scales whenever asked, even when the multiplier is 1.
        if (scaled) {
            x = scale(x);
            y = scale(y);
        }
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        // Scales every argument without a flag, so the size follows the ratio as well as the
        // corner.
        int sx = scale(x);
        int sy = scale(y);
        int sw = scale(w);
        int sh = scale(h);
        this.graphics.fillRect(sx, sy, sw, sh);
    }

    public final void fillRectScaled(int x, int y, int w, int h, boolean scaled) {
        if (scaled) {
            x = scale(x);
            y = scale(y);
            w = scale(w);
            h = scale(h);
        }
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawRectScaled(int x, int y, int w, int h, boolean scaled) {
        if (scaled) {
            x = scale(x);
            y = scale(y);
            w = scale(w);
            h = scale(h);
        }
        this.graphics.drawRect(x, y, w, h);
    }

    /**
     * Offsets are raw pixels and do not go through scale.
     */
    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public final int getOffsetX() {
        return this.graphics.getTranslateX();
    }

    public final int getOffsetY() {
        return this.graphics.getTranslateY();
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }
}
