package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Stand-in for the material-spinner library's MaterialSpinner (not served): a spinner that draws
 * its hint while no option is selected. Only the members the app calls.
 */
public class MaterialSpinner extends AppCompatSpinner {

    private CharSequence hint;
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        hintPaint.setColor(0xff9e9e9e);
        setWillNotDraw(false);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hint != null && getSelectedItemPosition() == INVALID_POSITION) {
            float y = (getHeight() - hintPaint.descent() - hintPaint.ascent()) / 2;
            canvas.drawText(hint.toString(), getPaddingLeft(), y, hintPaint);
        }
    }
}
