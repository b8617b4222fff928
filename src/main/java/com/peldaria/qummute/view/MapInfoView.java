/*
 * Draws a speech-bubble outline behind a LinearLayout: a rounded rectangle with a triangular notch
 * centred on its bottom edge, filled white and outlined with a thin light-grey stroke. init sets
 * the sizes and paints, and onSizeChanged marks the cached outline points stale. onDraw rebuilds
 * the points lazily through updatePointsToDraw, then traces one clockwise path through the corner
 * and notch points. The rectangle's bottom is raised by the notch height, so the notch tip lands
 * inside the view's bounds.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

import java.util.ArrayList;
import java.util.List;

public class MapInfoView extends LinearLayout {
    private float mCornerRadius;
    private float mNotchHeight;
    private float mNotchWidth;
    private float mNotchWidthHalf;
    private float mStrokeWidth;

    private Paint mFillPaint;
    private Paint mStrokePaint;

    /**
     * Two points per corner, clockwise from top-left: the Ex point lies on the side edge where the
     * arc starts or ends, and the In point on the top or bottom edge. onDraw reads them by fixed
     * index 0 to 7.
     */
    private List<PointF> mRoundedRectPts = new ArrayList<>();
    /**
     * Ordered right, tip, left, to match the right-to-left walk along the bottom edge.
     */
    private List<PointF> mNotchPts = new ArrayList<>();

    private boolean mNeedToUpdatePoints;
    /**
     * Insets of the rectangle from the view's bounds; only bottom is non-zero, and it reserves the
     * strip the notch is drawn into.
     */
    private Rect mNotchOffsets;

    /**
     * Reused across draws and reset at the start of each one.
     */
    Path mPath = new Path();

    public MapInfoView(Context context) {
        super(context);
        init(context);
    }

    public MapInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MapInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mStrokeWidth = Device.scaledDimension(1.0f);
        mCornerRadius = Device.scaledDimension(8.0f);
        mNotchHeight = Device.scaledDimension(12.0f);
        // The notch is 1.6 times as wide as it is tall; if the scaled height is 30, the width is
        // 48 and the half-width 24.
        mNotchWidth = mNotchHeight * 1.6f;
        mNotchWidthHalf = mNotchWidth / 2f;

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(context.getResources().getColor(R.color.colorWhite));

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(context.getResources().getColor(R.color.colorGrayLight));
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);

        // The int cast truncates the notch height, so the reserved strip can be up to one unit
        // shorter than the notch itself.
        mNotchOffsets = new Rect(0, 0, 0, (int)mNotchHeight);

        mNeedToUpdatePoints = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Points are rebuilt lazily on the next draw, not here.
        mNeedToUpdatePoints = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Update points if needed
        if (mNeedToUpdatePoints) {
            // Uses the canvas dimensions, and runs only when the size has changed or on the first
            // draw.
            updatePointsToDraw(canvas.getWidth(), canvas.getHeight());
        }

        // Draw the rounded rectangle with notch
        mPath.reset();

        // On an empty path this arc also sets the start point. Each corner arc sweeps 90 degrees
        // clockwise in the y-down canvas, here from the left edge (180) to the top edge (270),
        // inside an oval bounded by the corner points and the radius.
        mPath.arcTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(1).y, mRoundedRectPts.get(1).x + mCornerRadius, mRoundedRectPts.get(0).y + mCornerRadius, 180, 90, false);

        mPath.lineTo(mRoundedRectPts.get(2).x, mRoundedRectPts.get(2).y);
        mPath.arcTo(mRoundedRectPts.get(2).x - mCornerRadius, mRoundedRectPts.get(2).y, mRoundedRectPts.get(3).x, mRoundedRectPts.get(3).y + mCornerRadius, 270, 90, false);

        mPath.lineTo(mRoundedRectPts.get(4).x, mRoundedRectPts.get(4).y);
        mPath.arcTo(mRoundedRectPts.get(5).x - mCornerRadius, mRoundedRectPts.get(4).y - mCornerRadius, mRoundedRectPts.get(4).x, mRoundedRectPts.get(5).y, 0.0f, 90, false);

        // Along the bottom edge the path runs right to left, so it meets the notch's right base,
        // then the tip, then the left base.
        mPath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
        mPath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
        mPath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);

        mPath.lineTo(mRoundedRectPts.get(6).x, mRoundedRectPts.get(6).y);
        mPath.arcTo(mRoundedRectPts.get(7).x, mRoundedRectPts.get(7).y - mCornerRadius, mRoundedRectPts.get(6).x + mCornerRadius, mRoundedRectPts.get(6).y, 90, 90, false);

        mPath.lineTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(0).y);
        // Closing joins back to the start; the path is then filled first and stroked second, so
        // the outline sits on top of the fill.
        mPath.close();

        // Draw the fill
        canvas.drawPath(mPath, mFillPaint);

        // Draw the exterior stroke
        canvas.drawPath(mPath, mStrokePaint);
    }

    private void updatePointsToDraw(int width, int height) {
        PointF notchLeftPt = new PointF();
        PointF notchRightPt = new PointF();
        PointF notchTipPt = new PointF();
        PointF topLeftExPt;
        PointF topLeftInPt;
        PointF topRightExPt;
        PointF topRightInPt;
        PointF bottomRightExPt;
        PointF bottomRightInPt;
        PointF bottomLeftExPt;
        PointF bottomLeftInPt;

        float x1 = 0f;
        float y1 = 0f;
        float x2 = width;
        float y2 = height;

        // Insetting by half the stroke width keeps the whole stroke inside the view's bounds.
        float halfStrokeWidth = mStrokeWidth / 2f;

        // Top-left corner
        topLeftExPt = new PointF(x1 + halfStrokeWidth + mNotchOffsets.left, y1 + mCornerRadius + mNotchOffsets.top);
        topLeftInPt = new PointF(x1 + mCornerRadius + mNotchOffsets.left, y1 + halfStrokeWidth + mNotchOffsets.top);

        // Top-right corner
        topRightExPt = new PointF(x2 - halfStrokeWidth - mNotchOffsets.right, y1 + mCornerRadius + mNotchOffsets.top);
        topRightInPt = new PointF(x2 - mCornerRadius - mNotchOffsets.right, y1 + halfStrokeWidth + mNotchOffsets.top);

        // Bottom-right corner
        bottomRightExPt = new PointF(x2 - halfStrokeWidth - mNotchOffsets.right, y2 - mCornerRadius - mNotchOffsets.bottom);
        bottomRightInPt = new PointF(x2 - mCornerRadius - mNotchOffsets.right, y2 - halfStrokeWidth - mNotchOffsets.bottom);

        // Bottom-left corner
        bottomLeftInPt = new PointF(x1 + mCornerRadius + mNotchOffsets.left, y2 - halfStrokeWidth - mNotchOffsets.bottom);
        bottomLeftExPt = new PointF(x1 + halfStrokeWidth + mNotchOffsets.left, y2 - mCornerRadius - mNotchOffsets.bottom);

        // Notch
        notchTipPt.x = bottomLeftInPt.x + ((bottomRightInPt.x - bottomLeftInPt.x) / 2.0f);
        // The tip is centred between the bottom corner points and reaches the full notch height.
        // For example, height 100, stroke 1 and notch 12 put the rectangle's bottom at 87.5 and
        // the tip at 99.5; width 200 and radius 8 put the tip at x 100.
        notchTipPt.y = bottomLeftInPt.y + mNotchHeight;

        notchLeftPt.x = notchTipPt.x - mNotchWidthHalf;
        notchLeftPt.y = bottomLeftInPt.y;

        notchRightPt.x = notchLeftPt.x + mNotchWidth;
        notchRightPt.y = bottomLeftInPt.y;

        // Rounded rectangle points
        mRoundedRectPts.clear();
        // Insertion order matters: onDraw reads these lists by fixed index.
        mRoundedRectPts.add(topLeftExPt);
        mRoundedRectPts.add(topLeftInPt);
        mRoundedRectPts.add(topRightInPt);
        mRoundedRectPts.add(topRightExPt);
        mRoundedRectPts.add(bottomRightExPt);
        mRoundedRectPts.add(bottomRightInPt);
        mRoundedRectPts.add(bottomLeftInPt);
        mRoundedRectPts.add(bottomLeftExPt);

        // Notch points
        mNotchPts.clear();
        mNotchPts.add(notchRightPt);
        mNotchPts.add(notchTipPt);
        mNotchPts.add(notchLeftPt);

        // Cleared only after both lists are rebuilt; onSizeChanged sets it again.
        mNeedToUpdatePoints = false;
    }
}
