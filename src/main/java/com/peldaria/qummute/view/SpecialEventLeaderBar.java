/*
 * A plain View that fills its whole area with one colour set through setFillColor, with corners
 * softened by a CornerPathEffect. Each constructor calls init, which builds the fill paint and a
 * reusable path. onDraw retraces a rectangle matching the canvas size on every draw, so the shape
 * follows the view's size.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.peldaria.qummute.model.Device;

public class SpecialEventLeaderBar extends View {
    // *********************************************************************************************
// Constructors
// *********************************************************************************************
    public SpecialEventLeaderBar(Context context) {
        super(context);
        init();
    }

    public SpecialEventLeaderBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialEventLeaderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpecialEventLeaderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    // *********************************************************************************************
// Instance Variables
// *********************************************************************************************
    private int mFillColor;

    private Path mPath;
    private Paint mFillPaint;

    // *********************************************************************************************
// Private Methods
// *********************************************************************************************
    private void init() {
        mFillPaint = new Paint();
        mFillPaint.setDither(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setStrokeJoin(Paint.Join.ROUND);
        mFillPaint.setStrokeCap(Paint.Cap.ROUND);
        mFillPaint.setAntiAlias(true);
        // The CornerPathEffect rounds each corner of the traced rectangle, using the radius
        // Device.scaledDimension returns for 3.0.
        mFillPaint.setPathEffect(new CornerPathEffect(Device.scaledDimension(3.0F)));

        mPath = new Path();
    }

    // *********************************************************************************************
// Public Methods
// *********************************************************************************************
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset so segments from earlier draws do not pile up in the reused Path; the rectangle
        // then runs clockwise from the top-left corner back to it.
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(canvas.getWidth(), 0);
        mPath.lineTo(canvas.getWidth(), canvas.getHeight());
        mPath.lineTo(0, canvas.getHeight());
        mPath.lineTo(0, 0);
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);
    }

    // *********************************************************************************************
// Accessors
// *********************************************************************************************
    public int getFillColor() {
        return mFillColor;
    }

    /**
     * Stores the colour and applies it to the fill paint; the new colour shows on the view's next
     * draw.
     */
    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        mFillPaint.setColor(fillColor);
    }
}
