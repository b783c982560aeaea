/*
 * ThumbView that, after its normal drawing, fills a small triangle on its left or right edge,
 * pointing into the view near its vertical center. The side comes from a "position" XML attribute
 * read in the constructor, or from setPosition. With no position set, only the base view is drawn.
 * Triangle size and vertical offset are read from dimension resources on each draw.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.bridavik.R;
import com.solronex.ui.widgets.ThumbView;

/**
 * Library extension for drawing a triangular arrow on the left or right edge (default black)
 *
 */
public class ThumbViewWithArrow extends ThumbView {

    public static final String POSITION_RIGHT = "right";
    public static final String POSITION_LEFT = "left";


    private int mArrowColor = Color.BLACK;
    private String mPosition = null;

    public ThumbViewWithArrow(Context context) {
        this(context, null);
    }

    public ThumbViewWithArrow(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ThumbViewWithArrow(Context context, AttributeSet attrs, int defaultValue) {
        super(context, attrs, defaultValue);
        reflectAttrs(attrs);
    }

    private String getAttributeValue(AttributeSet attr, int index, String attrName) {
        // Matches the attribute name case-insensitively and returns its raw string, so any value
        // other than left or right later draws nothing.
        if(attr.getAttributeName(index).equalsIgnoreCase(attrName))
            return attr.getAttributeValue(index);
        return null;
    }

    private void reflectAttrs(AttributeSet attrs) {
        if(attrs != null) {
            int attrCount = attrs.getAttributeCount();

            for(int index = 0; index < attrCount; ++index) {
                // The first matching attribute wins; later ones are skipped once mPosition is set.
                if(mPosition == null)
                    mPosition = getAttributeValue(attrs, index, "position");
            }
        }
    }

    /**
     * Overriding onDraw method for creating arrow
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mPosition == null)
            return;
        Paint paint = new Paint();
        Path path = new Path();

        int width = getWidth();
        int height = getHeight();

        int arrowSize = getContext().getResources().getDimensionPixelSize(R.dimen.single_dm_arrow_size);
        // Negated so that a positive resource value moves the triangle upward on screen.
        int arrowNegativeOffset = -getContext().getResources().getDimensionPixelSize(R.dimen.single_dm_arrow_negative_offset);

        if(mPosition != null) {
            if(mPosition.equals(POSITION_RIGHT)) {
                // Example for the right edge: a height of 100, an arrowSize of 20 and an offset of
                // -4 give points (width, 36), (width - 10, 46) and (width, 56); odd sizes round
                // down in the integer division.
                path.moveTo(width, height / 2 - arrowSize / 2 + arrowNegativeOffset);
                path.lineTo(width - arrowSize / 2, height / 2 + arrowNegativeOffset);
                path.lineTo(width, height / 2 + arrowSize / 2 + arrowNegativeOffset);
            } else if(mPosition.equals(POSITION_LEFT)) {
                path.moveTo(0, height / 2 - arrowSize / 2 + arrowNegativeOffset);
                path.lineTo(arrowSize / 2, height / 2 + arrowNegativeOffset);
                path.lineTo(0, height / 2 + arrowSize / 2 + arrowNegativeOffset);
            }
        }

        // With an unknown position, the path stays empty, so nothing is drawn.
        path.close();

        paint.setStrokeWidth((float) 1.0);
        paint.setAntiAlias(true);
        paint.setColor(mArrowColor);
        paint.setStyle(Paint.Style.FILL);


        canvas.drawPath(path, paint);
    }

    public void setArrowColor(int color) {
        // Takes effect on the next draw; no redraw is requested here.
        this.mArrowColor = color;
    }


    /**
     * Predefined positions derived from POSITION_LEFT or POSITION_RIGHT string constants
     * within the library
     * @param position
     */
    public void setPosition(String position) {
        mPosition = position;
    }
}
