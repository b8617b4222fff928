/*
 * Draws a thin gray, anti-aliased line along the bottom edge of a ConstraintLayout, such as a
 * divider under an address row. Each constructor builds the paint and path once, and onDraw reuses
 * them to retrace a single bottom segment every frame. Because a ViewGroup runs onDraw before
 * drawing its children, any child that reaches the bottom edge paints over the line.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

public class RidesAddressConstraintLayout extends ConstraintLayout {

    // *********************************************************************************************
// Constructors
// *********************************************************************************************
    public RidesAddressConstraintLayout(Context context) {
        super(context);
        // All three constructors call init, so the paint and path exist before the first onDraw,
        // whichever constructor inflation uses.
        init(context);
    }

    public RidesAddressConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RidesAddressConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // *********************************************************************************************
// Instance Variables
// *********************************************************************************************
    private Path mPath;
    private Paint mStrokePaint;

    // *********************************************************************************************
// Private Methods
// *********************************************************************************************
    private void init(Context context) {
        // ViewGroups skip onDraw by default; without clearing this flag the bottom line would
        // never be painted.
        setWillNotDraw(false);
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(context.getResources().getColor(R.color.colorGray));
        mStrokePaint.setStrokeWidth(Device.scaledDimension(1.0F));
        mStrokePaint.setAntiAlias(true);

        // The path is allocated once and reused so onDraw does not allocate on every frame.
        mPath = new Path();
    }

    // *********************************************************************************************
// Public Methods
// *********************************************************************************************
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clearing first stops segments from earlier frames, such as those from a previous size,
        // from piling up in the path.
        mPath.reset();
        // The line sits exactly at y equal to the canvas height, so the stroke is centred on the
        // bottom edge and only the upper half shows: a stroke 2 pixels wide leaves about 1 visible
        // pixel.
        mPath.moveTo(0, canvas.getHeight());
        mPath.lineTo(canvas.getWidth(), canvas.getHeight());
        canvas.drawPath(mPath, mStrokePaint);
    }
}
