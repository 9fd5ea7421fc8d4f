package com.ixsatra.app.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.FAIcon;
import com.ixsatra.app.utils.ViewUtils;

import unnamed.GlyphDrawable;

/**
 * A view that draws its drawable masked by an icon glyph.
 */
public class FAIconView extends AppCompatImageView {
    /**
     * DST_IN keeps the destination only where the source is opaque. Drawing the glyph bitmap with
     * it leaves the drawable's pixels inside the glyph shape. It is static because the mode object
     * holds no per-view state.
     */
    private static final Xfermode DST_IN_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /** Glyph drawable used to render an icon into a bitmap (for the background and mask) */
    private GlyphDrawable glyphDrawable;
    /** Icon mask bitmap and paint used to apply the icon to the background */
    private RectF bounds;
    private Bitmap iconBitmap;
    private Bitmap maskedBitmap;
    private Drawable iconDrawable;
    private Paint paint;
    private int iconCodePoint;

    /**
     * Attributes are read during construction, so the icon attribute has to be set in the XML that
     * inflates this view.
     */
    public FAIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Render the icon into the icon background bitmap, using the glyph drawable
     *
     * @param width the width of the bitmap
     * @param height the height of the bitmap
     */
    private Bitmap renderIcon(int width, int height) {
        // The glyph drawable is built lazily and reused. setFAIcon clears it so that the next
        // render picks up the new code point.
        if (glyphDrawable == null) {
            glyphDrawable = new GlyphDrawable(getContext(), FAIcon.fromCodePoint(iconCodePoint));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Resources res = getContext().getResources();
        // DST_IN uses only the source alpha, so an opaque glyph color gives a full-strength mask.
        glyphDrawable.setGlyphColor(res.getColor(R.color.fa_white));
        glyphDrawable.setBounds(0, 0, width, height);
        glyphDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Render the mask after the view is resized
     */
    private void updateBitmaps(int width, int height) {
        // Ignore uninitialized view sizes
        if (width == 0 || height == 0) {
            // Bitmap.createBitmap throws on a zero width or height, so sizes before the first
            // layout are skipped.
            return;
        }

        // Calculate the active bounds from the padding
        int finalHeight = height - getPaddingTop() - getPaddingBottom();
        int finalWidth = width - getPaddingLeft() - getPaddingRight();

        // Recycle the icon bitmap
        if (iconBitmap != null) {
            iconBitmap.recycle();
        }

        // The mask covers only the padded content area. For example, a 100x100 view with 10 px
        // padding on every side gives an 80x80 glyph drawn at (10, 10).
        iconBitmap = renderIcon(finalWidth, finalHeight);
        paint = new Paint();
        bounds = new RectF(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + finalWidth, getPaddingTop() + finalHeight);

        // Reset the old bitmap
        if (maskedBitmap != null) {
            maskedBitmap.recycle();
        }

        // Prepare the view canvas
        maskedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskedBitmap);
        paint.setFilterBitmap(false);
        // saveLayer isolates the drawable and the mask, so DST_IN composites only against this
        // layer. restoreToCount merges the layer back.
        int state = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);

        // Draw the color
        Drawable newDrawable = getDrawable();
        if (newDrawable == null) {
            iconDrawable = null;
        } else {
            // getCurrent() picks the active child of a state list drawable. It is stored so that
            // onDraw can detect a state change.
            iconDrawable = newDrawable.getCurrent();
            iconDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    canvas.getWidth() - getPaddingRight(), canvas.getHeight() - getPaddingBottom());
            iconDrawable.draw(canvas);
        }

        // Cut out the character from color
        paint.setXfermode(DST_IN_XFERMODE);
        // The drawable must already be on the layer before this call, because DST_IN trims what is
        // beneath it.
        canvas.drawBitmap(iconBitmap, getPaddingLeft(), getPaddingTop(), paint);
        paint.setXfermode(null);
        canvas.restoreToCount(state);
    }

    /**
     * Reads the attribute set and store necessary properties
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FAIconView);
        // Index 0 is the first attribute of the FAIconView styleable. Only the first code point of
        // the string is used, so the value must be non-null and non-empty.
        String iconString = a.getString(0);
        a.recycle();
        iconCodePoint = iconString.codePointAt(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layout editor preview draws the plain image without masking.
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }

        // Return if there is no drawable to render
        Drawable newDrawable = getDrawable();
        if (newDrawable == null) {
            return;
        }

        // If the drawable was swapped (like with a state list drawable) then redraw
        if (!newDrawable.getCurrent().equals(iconDrawable)) {
            updateBitmaps(getWidth(), getHeight());
        }

        // The paint's xfermode was reset after masking, so this is a plain copy.
        canvas.drawBitmap(maskedBitmap, 0, 0, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }

        if (w != 0 && h != 0) {
            updateBitmaps(w, h);
        }
    }

    @Override
    public void setBackground(Drawable background){
        ViewUtils.resetDrawableLevels(background);
        super.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        ViewUtils.resetDrawableLevels(background);
        super.setBackgroundDrawable(background);
    }

    /**
     * Set the icon for this view.
     *
     * @param icon the icon to set
     */
    public void setFAIcon(FAIcon icon) {
        this.iconCodePoint = icon.getCodePoint();

        // If the icon bitmap has been initialized then update it
        if (iconBitmap != null) {
            // Clearing the glyph forces renderIcon to build one for the new code point. Before the
            // first size change there is nothing to redraw, and onSizeChanged renders later.
            glyphDrawable = null;
            updateBitmaps(getWidth(), getHeight());
        }
        invalidate();
    }
}
