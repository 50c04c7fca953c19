/*
 * Draws a horizontal LinearLayout of tab views with extra decoration: an 8dp colored bar under the
 * selected child, a bottom border across the full width, and vertical gray dividers. The dividers
 * are half the strip's height, centered between neighboring children. SelectingTabLayout owns the
 * strip and sets the selected index; each set triggers a redraw.
 */
package com.starmicronics.starwebprnt.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

class TabStrip extends LinearLayout {
    private final ColorPalette colorPalette;
    private int bottomBorderHeight;
    private int indicatorHeight;
    private Paint bottomPaint = new Paint();
    private Paint indicatorPaint = new Paint();
    private Paint dividerPaint = new Paint();
    private int selectedIndex = 0;

    public TabStrip(Context context) {
        this(context, null);
    }

    public TabStrip(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // LinearLayout skips onDraw by default; this enables the custom drawing.
        setWillNotDraw(false);
        int color = ContextCompat.getColor(context, android.R.color.holo_blue_light);
        this.colorPalette = new TabStrip.ColorPalette();
        // Only one color is supplied, so every index maps to holo blue light.
        this.colorPalette.setColors(color);
        float density = this.getResources().getDisplayMetrics().density;
        this.bottomBorderHeight = (int)(density * 0.0F);
        this.indicatorHeight = (int)(density * 8.0F);
        this.dividerPaint.setColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        this.bottomPaint.setColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        int strokeWidth = (int)(density * 1.0F);
        this.dividerPaint.setStrokeWidth(strokeWidth);
    }

    int getSelectedIndex() {
        return this.selectedIndex;
    }

    void setSelectedIndex(int position) {
        this.selectedIndex = position;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int stripHeight = this.getHeight();
        int stripWidth = this.getWidth();
        int childCount = this.getChildCount();
        int dividerHeight = (int)((float)stripHeight * 0.5F);
        if (childCount > 0) {
            // Clamps a selection past the last child, for example after tabs were removed, to the
            // last child; this also changes the value getSelectedIndex returns afterward.
            if (childCount <= this.selectedIndex) {
                this.selectedIndex = childCount - 1;
            }

            View selectedChild = this.getChildAt(this.selectedIndex);
            int selectedLeftX = selectedChild.getLeft();
            int selectedRightX = selectedChild.getRight();
            this.indicatorPaint.setColor(this.colorPalette.getColor(this.selectedIndex));
            float indicatorTop = (float)(stripHeight - this.indicatorHeight);
            canvas.drawRect((float)selectedLeftX, indicatorTop, (float)selectedRightX, (float)stripHeight, this.indicatorPaint);
        }

        canvas.drawRect(0.0F, (float)(stripHeight - this.bottomBorderHeight), (float)stripWidth, (float)stripHeight, this.bottomPaint);

        // vertically centered dividers between tabs
        int dividerTop = (stripHeight - dividerHeight) / 2;
        // Draws a divider at the right edge of each child except the last, so n tabs get n - 1
        // dividers.
        for(int i = 0; i < childCount - 1; ++i) {
            View child = getChildAt(i);
            canvas.drawLine((float)child.getRight(), (float)dividerTop, (float)child.getRight(), (float)(dividerTop + dividerHeight), this.dividerPaint);
        }
    }

    private class ColorPalette {
        private int[] colors;

        ColorPalette() {
        }

        /**
         * Wraps position around the color array, so any non-negative index picks a color.
         */
        public final int getColor(int position) {
            return this.colors[position % this.colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
