/*
 * Draws strokes along chosen edges of a ConstraintLayout. Four edge flags pick the sides, and
 * updateStrokePaint rebuilds the shared Paint whenever the width or colour changes. onDraw turns
 * the flags into one reused Path and strokes it before the children are drawn. By default only the
 * right and bottom edges are stroked.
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

/**

 Draws a border along the selected edges of a constraint layout.
*/
public class BorderConstraintLayout extends ConstraintLayout {

    private float mStrokeWidth;
    private int mStrokeColor;
    private Paint mStrokePaint;
    private boolean mLeft;
    private boolean mTop;
    private boolean mRight;
    private boolean mBottom;
    private Path mPath;


    public BorderConstraintLayout(Context context) {
        super(context);
        init(context);
    }


    public BorderConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public BorderConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default, so without this call the border would never appear.
        setWillNotDraw(false);
        // The width starts as 1 passed through Device.scaledDimension, and the colour comes from
        // the gray colour resource.
        mStrokeWidth = Device.scaledDimension(1);
        mStrokeColor = context.getResources().getColor(R.color.colorGray);
        updateStrokePaint();

        mLeft = false;
        mTop = false;
        mRight = true;
        mBottom = true;

        mPath = new Path();
    }


    private void updateStrokePaint() {
        // A fresh Paint is built on every width or colour change, so onDraw always strokes with
        // the latest pair of values.
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // Round caps fill the corner where two adjacent edge segments meet, such as right and
        // bottom.
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);
    }


    /**
     * Only the flags change here; the new set of edges shows on the next draw.
     */
    public void strokeEdges(boolean left, boolean top, boolean right, boolean bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is reused across frames, and reset drops the previous frame's segments so that
        // disabled edges disappear.
        mPath.reset();

        // Each edge is its own moveTo subpath, so any subset, such as top and left only, draws
        // without bridging the gap between them.
        if (mTop) {
            mPath.moveTo(0, 0);
            mPath.lineTo(canvas.getWidth(), 0);
        }

        if (mRight) {
            mPath.moveTo(canvas.getWidth(), 0);
            mPath.lineTo(canvas.getWidth(), canvas.getHeight());
        }

        if (mBottom) {
            mPath.moveTo(canvas.getWidth(), canvas.getHeight());
            mPath.lineTo(0, canvas.getHeight());
        }

        if (mLeft) {
            mPath.moveTo(0, canvas.getHeight());
            mPath.lineTo(0, 0);
        }

        canvas.drawPath(mPath, mStrokePaint);
    }


    public float getStrokeWidth() {
        return mStrokeWidth;
    }


    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        updateStrokePaint();
    }


    public int getStrokeColor() {
        return mStrokeColor;
    }


    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        updateStrokePaint();
    }


    public boolean isLeft() {
        return mLeft;
    }


    /**
     * This takes a boolean, so it overloads View's int position setter rather than replacing it;
     * the same holds for setRight, setTop and setBottom.
     */
    public void setLeft(boolean left) {
        mLeft = left;
    }


    public boolean isRight() {
        return mRight;
    }


    public void setRight(boolean right) {
        mRight = right;
    }


    public boolean isTop() {
        return mTop;
    }


    public void setTop(boolean top) {
        mTop = top;
    }


    public boolean isBottom() {
        return mBottom;
    }


    public void setBottom(boolean bottom) {
        mBottom = bottom;
    }
}
