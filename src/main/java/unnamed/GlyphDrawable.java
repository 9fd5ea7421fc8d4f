/*
 * Draws one icon-font glyph as text, centred in the rectangle from getGlyphBounds. Subclasses
 * override that method to shrink the area. A null icon draws an empty string with the default
 * typeface.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the glyph of a {@link FontIcon} centred in its bounds, as large as the bounds allow.
 */
public class GlyphDrawable extends Drawable {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;

    public GlyphDrawable(Context context, FontIcon icon) {
        // Character.toChars gives a surrogate pair for code points above U+FFFF, so such glyphs
        // still form one character.
        glyph = icon == null ? "" : new String(Character.toChars(icon.getCodePoint()));
        if (icon != null) {
            paint.setTypeface(icon.getTypeface(context));
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setGlyphColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    protected Rect getGlyphBounds() {
        return getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getGlyphBounds();
        // Sizes the text to the shorter side: bounds of 48×32 give a text size of 32.
        paint.setTextSize(Math.min(b.width(), b.height()));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average centres the glyph
        // vertically. Example: ascent -28 and descent 8 put the baseline 10 px below centre.
        canvas.drawText(glyph, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
