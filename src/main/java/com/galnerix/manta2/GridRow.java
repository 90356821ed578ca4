/*
 * A custom view that draws one row of bordered cells, with text aligned to the left in each cell.
 * setTextHeight sets the row height, the text paint and the cell padding. setCellWidths then sums
 * the total width from those values. onMeasure reports the stored width and height whatever the
 * parent asks for. onDraw reads widths at the same indexes as cells, so widths needs at least as
 * many entries as cells.
 */
package com.galnerix.manta2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GridRow extends View {

    public static String TAG = "MantaGridRow";

    private Context ctx;
    private int w = 0, h = 32, bgcolor = Color.WHITE, elemw, elemcount;
    private String[] cells;
    private int[] widths;
    private Paint bgp, textp, borderp;
    private int textHeight, cellPadding, textDescent, textAscent;

    public GridRow(Context ctx) {
        super(ctx);
        init(ctx);
    }

    // use this one when constructed from xml
    public GridRow(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }

    public GridRow(Context ctx, AttributeSet attr, int defStyle) {
        super(ctx, attr, defStyle);
        init(ctx);
    }

    public void setBgColorResource(int resource) {
        // This replaces textHeight with 16sp in pixels, but h and the text size keep the values
        // set by setTextHeight.
        textHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        bgcolor = ctx.getResources().getColor(resource);
        bgp.setColor(bgcolor);
        invalidate();
    }
    /**
     * The width is the sum of (width + 2*cellPadding) plus the horizontal padding. For example,
     * widths {40,60} with cellPadding 3 give 46+66 = 112, plus padding.
     * cellPadding comes from setTextHeight, so call that first or the padding counts as 0.
     */
    public void setCellWidths(int[] widths) {
        this.widths = widths;
        w = 0;
        for (int ii=0; ii<this.widths.length; ii++) {
            w += this.widths[ii] + 2*cellPadding;
        }
        w += getPaddingLeft() + getPaddingRight();
    }
    public void setCells(String[] cells) {
        this.cells = cells;
    }
    public void setTextHeight(int height) {
        textHeight = height;
        // With a height of 20 and no vertical padding, h is 20 + 6 = 26 pixels.
        h = textHeight + getPaddingTop() + getPaddingBottom() + 6;
        textp.setTextSize(textHeight);
        textDescent = (int)textp.descent();
        textAscent = (int)textp.ascent();
        // This is 3 pixels at density 1 and 6 pixels at density 2.
        cellPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, ctx.getResources().getDisplayMetrics());
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        textp = new Paint(Paint.ANTI_ALIAS_FLAG);
        textp.setColor(Color.BLACK);
        textp.setTextAlign(Paint.Align.LEFT);
        borderp = new Paint();
        borderp.setColor(Color.BLACK);
        borderp.setStyle(Style.STROKE);
        bgp = new Paint();
        bgp.setColor(Color.WHITE);
        bgp.setStyle(Style.FILL);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the setters run, the view measures at 0 by 32.
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setCells has been called.
        if (cells == null) return;
        int x = 0;
        for (int ii=0; ii<cells.length; ii++) {
            // The bottom edge sits at h-1 so the stroked border stays inside the view.
            canvas.drawRect(x, 0, x+widths[ii]+2*cellPadding, h-1, borderp);
            // The baseline sits descent pixels above the bottom, so descenders end at the bottom
            // edge. The text starts cellPadding in from the cell's left border.
            canvas.drawText(cells[ii], x+cellPadding, h-textDescent, textp);
            x += (widths[ii] + 2*cellPadding);
        }
    }

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    }
}
