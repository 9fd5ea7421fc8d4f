/*
 * Draws a pie chart once per call to setData. setData supplies the slices and their total and sets
 * state 1. onDraw then fills the skin color, draws one wedge per item and moves to state 2, after
 * which later draws paint nothing until setState or setData sets 1 again. The drawing rectangle
 * comes from setLayout, not from the view's measured size.
 */
package com.ixsatra.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class PieChartView extends View {
    private Paint fillPaint, strokePaint;
    private List<PieDetailsItem> items;
    private int total;
    private float startAngle;
    private float sweepAngle;
    private int state = 0;
    private int width, height, paddingLeft, paddingRight, paddingTop, paddingBottom;
    private RectF bounds;
    private int skinColor;

    public PieChartView(Context context) {
        super(context);
        fillPaint = new Paint();
        strokePaint = new Paint();
        this.state = 0;
        bounds = new RectF();
    }

    public void setData(List<PieDetailsItem> items, int total) {
        this.items = items;
        this.total = total;
        this.state = 1;
    }

    public void setLayout(int width, int height, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        this.width = width;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(state != 1) return;

        canvas.drawColor(skinColor);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x88ff0000);
        fillPaint.setStrokeWidth(0);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xff000000);
        strokePaint.setStrokeWidth(0);

        bounds.left = paddingLeft;
        bounds.top = paddingTop;
        // Right and bottom are the given width and height minus their padding, so setLayout has to
        // be called before drawing.
        bounds.right  = width-paddingRight;
        bounds.bottom = height-paddingBottom;

        startAngle = -90.0f;
        for(PieDetailsItem item : items) {
            fillPaint.setColor(item.color);
            // Each wedge's angle is its share of total: a value of 25 out of 100 gives 90 degrees.
            // Drawing starts at -90, which is twelve o'clock, and goes clockwise.
            sweepAngle = (float)(item.value) / total * 360.0f;
            canvas.drawArc(bounds, startAngle, sweepAngle, true, fillPaint);
            startAngle += sweepAngle;
        }
        state = 2;
    }

    public void setSkinParams(int skinColor) {
        this.skinColor = skinColor;
    }

    public void setState(int state) {
        this.state = state;
    }
}
