/*
 * Draws a single horizontal gray line across the top edge of the layout, on top of what the
 * ConstraintLayout itself draws. Every constructor shares init to set up one stroke paint and a
 * reusable path, and onDraw rebuilds the path on each pass.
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

public class VanpoolDetailsConstraintLayout extends ConstraintLayout {
    private Paint mStrokePaint;
    private Path mPath;

    public VanpoolDetailsConstraintLayout(Context context) {
        super(context);
        init(context);
    }

    public VanpoolDetailsConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VanpoolDetailsConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(context.getResources().getColor(R.color.colorGray));
        // Width comes from Device.scaledDimension(1), so the line thickness follows that scaling
        // rather than a fixed pixel count.
        mStrokePaint.setStrokeWidth(Device.scaledDimension(1));
        mStrokePaint.setAntiAlias(true);
        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears the previous frame's segment, since the same Path object is reused on every draw.
        mPath.reset();
        mPath.moveTo(0, 0);
        // Spans from x 0 to the full canvas width at y 0.
        mPath.lineTo(canvas.getWidth(), 0);

        canvas.drawPath(mPath, mStrokePaint);
    }
}
