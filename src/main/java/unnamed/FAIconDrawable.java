package unnamed;

import android.content.Context;
import android.graphics.Rect;

/**
 * A glyph icon for menus and the action bar: a colour, a square intrinsic size and an inner padding.
 */
public class FAIconDrawable extends GlyphDrawable {

    private int size = -1;
    private int padding;
    private final Rect glyphBounds = new Rect();

    public FAIconDrawable(Context context, FontIcon icon) {
        super(context, icon);
    }

    public void setColor(int color) {
        setGlyphColor(color);
    }

    public void setPadding(int padding) {
        this.padding = padding;
        invalidateSelf();
    }

    public void setSize(int size) {
        this.size = size;
        invalidateSelf();
    }

    @Override
    protected Rect getGlyphBounds() {
        glyphBounds.set(getBounds());
        glyphBounds.inset(padding, padding);
        return glyphBounds;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
