/*
 * Shows a speech-bubble style text callout with a pointing notch inside a caller-supplied
 * ViewGroup. Setters store style values and raise a dirty flag. show() builds a TextView whose
 * background is the inner drawable, and pads the text so it stays inside the bubble body. After
 * the first layout pass, a delayed task computes the outline points and, for a ConstraintLayout
 * parent, sets margins so the notch tip lands on the point given to pointNotchTo(). show() reads
 * position, text and anchors when it runs or shortly after, so those setters belong before it;
 * hide() removes the view and clears the anchors.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all callout state in one object that can be shown, hidden and shown again; the inner
 * drawable reads these fields directly, so setter changes reach the next draw.
 */
public class CalloutView {

    // constants for callout styles
    public static final int CALLOUT_STYLE_TIP = 1;
    public static final int CALLOUT_STYLE_SPEECH = 2;

    // constants for the notch position
    public static final int CALLOUT_NOTCH_POSITION_NONE = 0;
    /**
     * The first word names the side the notch sits on, the second where along that side;
     * setNotchPosition and updatePointsToDraw switch on these values.
     */
    public static final int CALLOUT_NOTCH_POSITION_TOP_LEFT = 1;
    public static final int CALLOUT_NOTCH_POSITION_TOP_CENTER = 2;
    public static final int CALLOUT_NOTCH_POSITION_TOP_RIGHT = 3;
    public static final int CALLOUT_NOTCH_POSITION_RIGHT_TOP = 4;
    public static final int CALLOUT_NOTCH_POSITION_RIGHT_MIDDLE = 5;
    public static final int CALLOUT_NOTCH_POSITION_RIGHT_BOTTOM = 6;
    public static final int CALLOUT_NOTCH_POSITION_BOTTOM_LEFT = 7;
    public static final int CALLOUT_NOTCH_POSITION_BOTTOM_CENTER = 8;
    public static final int CALLOUT_NOTCH_POSITION_BOTTOM_RIGHT = 9;
    public static final int CALLOUT_NOTCH_POSITION_LEFT_TOP = 10;
    public static final int CALLOUT_NOTCH_POSITION_LEFT_MIDDLE = 11;
    public static final int CALLOUT_NOTCH_POSITION_LEFT_BOTTOM = 12;

    /**
     * Eight points in the order leftTop, topLeft, topRight, rightTop, rightBottom, bottomRight,
     * bottomLeft, leftBottom, where straight edges meet corner arcs; draw() reads them by index 0
     * to 7, so the order must not change.
     */
    private List<PointF> mRoundedRectPts = new ArrayList<PointF>();
    /**
     * Notch start, tip and end in the clockwise order the outline is drawn; index 1 is the tip in
     * view coordinates, which show() subtracts to place the view.
     */
    private List<PointF> mNotchPts = new ArrayList<PointF>();

    /**
     * Anchor view for each side of the callout in a ConstraintLayout parent; a null view leaves
     * that side unconnected.
     */
    private View mLeftConstraintView;
    private View mTopConstraintView;
    private View mRightConstraintView;
    private View mBottomConstraintView;

    /**
     * ConstraintSet side constants on the anchor views that the matching callout side connects to.
     */
    private int mLeftConstraintEdge;
    private int mTopConstraintEdge;
    private int mRightConstraintEdge;
    private int mBottomConstraintEdge;

    /**
     * Set whenever size, text or notch settings change, so the outline points are rebuilt before
     * their next use.
     */
    private boolean mNeedToUpdatePoints;
    private Context mContext;
    private Paint mFillPaint;
    private Paint mStrokePaint;
    /**
     * Target for the notch tip, measured from the left and top anchor edges; zero until
     * pointNotchTo is called.
     */
    private Point mNotchTip;

    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;
    private float mCornerRadius;

    private int mNotchPosition;
    /**
     * Space reserved for the notch on each side; at most one side is non-zero and it holds the
     * notch height truncated to int.
     */
    private Rect mNotchOffsets;
    private float mNotchHeight;
    private float mNotchWidth;
    private float mNotchWidthHalf;
    /**
     * Distance from the end of a corner arc to the near base corner of an edge-aligned notch.
     */
    private float mNotchEdgeOffset;
    private String mText;
    private float mTextSizeSP;
    private int mTextAlignment;
    private int mTextColor;
    private int mTextPaddingLeftRight;
    private int mTextPaddingTopBottom;
    private TextView mTextView;
    private ViewGroup mParentViewGroup;

    /**
     * Value kept for callers only; nothing in this class reads it.
     */
    private int mCalloutTag;

    private static final String TAG = "QM_CalloutView";

    public CalloutView(Context context, int style) {
        init(context, style);
    }

    /**
     * Any style other than CALLOUT_STYLE_TIP takes the speech branch. Notch sizes follow from one
     * base value: in the speech style, if Device.scaledDimension(10) returned 30, the notch height
     * would be 45, the width 72, the half-width 36 and the edge offset 9.
     */
    private void init(Context context, int style) {
        mContext = context;

        if (style == CALLOUT_STYLE_TIP) {

            mFillColor = mContext.getResources().getColor(R.color.colorBlackOverlay);
            mStrokeColor = mContext.getResources().getColor(R.color.colorBlackOverlay);
            mStrokeWidth = Device.scaledDimension(1.0f);

            mCornerRadius = Device.scaledDimension(8.0f);
            mNotchHeight = Device.scaledDimension(8.0f);
            mNotchWidth = mNotchHeight * 1.6f;
            mNotchWidthHalf = mNotchWidth / 2.0f;
            mNotchEdgeOffset = mNotchHeight * 0.2f;

            mTextColor = mContext.getResources().getColor(R.color.colorWhite);
            mTextSizeSP = 14;
            mTextAlignment = TextView.TEXT_ALIGNMENT_TEXT_START;
            // Padding casts to int, so fractional scaled values are truncated.
            mTextPaddingTopBottom = (int) Device.scaledDimension(8.0f);
            mTextPaddingLeftRight = (int) Device.scaledDimension(14.0f);

        } else {  // CALLOUT_STYLE_SPEECH

            mFillColor = mContext.getResources().getColor(R.color.colorWhite);
            mStrokeColor = mContext.getResources().getColor(R.color.colorGrayLight);
            mStrokeWidth = Device.scaledDimension(1.0f);

            mCornerRadius = Device.scaledDimension(10.0f);
            mNotchHeight = mCornerRadius * 1.5f;
            mNotchWidth = mNotchHeight * 1.6f;
            mNotchWidthHalf = mNotchWidth / 2.0f;
            mNotchEdgeOffset = mNotchHeight * 0.2f;

            mTextColor = mContext.getResources().getColor(R.color.colorGrayDark);
            mTextSizeSP = 16;
            mTextAlignment = TextView.TEXT_ALIGNMENT_TEXT_START;
            mTextPaddingTopBottom = (int) Device.scaledDimension(8.0f);
            mTextPaddingLeftRight = (int) Device.scaledDimension(14.0f);
        }

        // Paints are built once here; the color and stroke setters update them in place rather
        // than rebuilding them.
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(mFillColor);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);

        // mNotchPosition starts at 0, which is CALLOUT_NOTCH_POSITION_NONE, so no side is reserved
        // for a notch until setNotchPosition is called.
        mNotchTip = new Point(0, 0);
        mNotchOffsets = new Rect(0, 0, 0, 0);

        // Points depend on the TextView's measured size, which does not exist yet, so they are
        // computed lazily.
        mNeedToUpdatePoints = true;
    }

    public void show(ViewGroup parent) {
        // Removes the view of an earlier show(), so repeated calls leave a single callout in the
        // parent.
        if (mTextView != null && mParentViewGroup != null) {
            mParentViewGroup.removeView(mTextView);
        }
        mParentViewGroup = parent;
        final ViewGroup parentGroup = parent;

        mTextView = new TextView(mContext);
        // A generated id is needed because ConstraintSet connects views by id.
        mTextView.setId(View.generateViewId());
        // Kept invisible so it can be measured and laid out before it is positioned.
        mTextView.setVisibility(View.INVISIBLE);

        CalloutDrawable background = new CalloutDrawable();
        mTextView.setBackground(background);
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The notch offset is added to the padding on its side so the text sits inside the rounded
        // body and not under the notch.
        int paddingLeft = mTextPaddingLeftRight + mNotchOffsets.left;
        int paddingTop = mTextPaddingTopBottom + mNotchOffsets.top;
        int paddingRight = mTextPaddingLeftRight + mNotchOffsets.right;
        int paddingBottom = mTextPaddingTopBottom + mNotchOffsets.bottom;

        mTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSP);
        mTextView.setTextColor(mTextColor);
        mTextView.setTextAlignment(mTextAlignment);
        // Text, size, color and alignment are copied only here, so later setter calls show up only
        // on the next show().
        mTextView.setText(mText);

        mParentViewGroup.addView(mTextView);

        ViewTreeObserver viewTreeObserver = mTextView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Waits for a layout pass so the TextView has a width and height for
            // updatePointsToDraw.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so later layout passes do not
                    // repeat the positioning.
                    parentGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // hide() may have run before this layout pass.
                    if (mTextView == null) {
                        return;
                    }

                    // Runs 100 ms later on a Handler bound to the calling thread's looper. Each
                    // step checks mTextView again because hide() can clear it during the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Points must exist before mNotchPts.get(1) is read below; if draw()
                            // already built them and nothing changed since, they are reused.
                            if (mNeedToUpdatePoints && mTextView != null) {
                                updatePointsToDraw();
                            }

                            if (mTextView != null && mParentViewGroup != null
                                    && mParentViewGroup instanceof ConstraintLayout) {
                                ConstraintLayout parent = (ConstraintLayout) mParentViewGroup;
                                ConstraintSet set = new ConstraintSet();
                                set.clone(parent);

                                // The start margin is the target x minus the tip's x inside the
                                // view, so the tip lands on mNotchTip.x. For example, a target of
                                // 200 and a tip at x 30 give a margin of 170. With no notch the
                                // tip is (0,0), so the margin is the target itself.
                                if (mLeftConstraintView != null) {
                                    set.connect(mTextView.getId(), ConstraintSet.START,
                                            mLeftConstraintView.getId(), mLeftConstraintEdge,
                                            mNotchTip.x - (int)mNotchPts.get(1).x);
                                }

                                if (mTopConstraintView != null) {
                                    set.connect(mTextView.getId(), ConstraintSet.TOP,
                                            mTopConstraintView.getId(), mTopConstraintEdge,
                                            mNotchTip.y - (int)mNotchPts.get(1).y);
                                }

                                // End and bottom use zero margins; only the start and top margins
                                // follow the notch tip.
                                if (mRightConstraintView != null) {
                                    set.connect(mTextView.getId(), ConstraintSet.END,
                                            mRightConstraintView.getId(), mRightConstraintEdge, 0);
                                }

                                if (mBottomConstraintView != null) {
                                    set.connect(mTextView.getId(), ConstraintSet.BOTTOM,
                                            mBottomConstraintView.getId(), mBottomConstraintEdge, 0);
                                }

                                // Applies the cloned parent constraints plus the new connections
                                // back to the parent.
                                set.applyTo(parent);
                            }

                            // The view is shown even when the parent is not a ConstraintLayout, in
                            // which case it stays where the parent placed it.
                            if (mTextView != null) {
                                mTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * Does nothing unless a view is showing. The anchors are cleared and the edges reset to
     * same-side defaults, so constrainView must be called again before the next show().
     */
    public void hide() {
        if (mTextView != null) {
            if (mParentViewGroup != null) {
                mParentViewGroup.removeView(mTextView);
            }

            mTextView = null;
            mLeftConstraintView = null;
            mTopConstraintView = null;
            mRightConstraintView = null;
            mBottomConstraintView = null;

            mLeftConstraintEdge = ConstraintSet.START;
            mTopConstraintEdge = ConstraintSet.TOP;
            mRightConstraintEdge = ConstraintSet.END;
            mBottomConstraintEdge = ConstraintSet.BOTTOM;
        }
    }

    /**
     * Also false during the 100 ms between show() and positioning, while the view is still
     * invisible.
     */
    public boolean isVisible() {
        return mTextView != null && mTextView.getVisibility() == View.VISIBLE && mParentViewGroup != null;
    }

    /**
     * Stored only; the positioning task reads it after layout, so it must be set before show() or
     * before that task runs.
     */
    public void pointNotchTo(int x, int y) {
        mNotchTip.x = x;
        mNotchTip.y = y;
    }

    // Set which edges of the constraint layout the view constrains to
    public void constrainView(View leftView, int leftEdge, View topView, int topEdge,
                              View rightView, int rightEdge, View bottomView, int bottomEdge) {
        // Any view may be null to leave that side free. The left side connects the callout's START
        // and the right side its END.
        mLeftConstraintView = leftView;
        mTopConstraintView = topView;
        mRightConstraintView = rightView;
        mBottomConstraintView = bottomView;

        mLeftConstraintEdge = leftEdge;
        mTopConstraintEdge = topEdge;
        mRightConstraintEdge = rightEdge;
        mBottomConstraintEdge = bottomEdge;
    }

    /**
     * Requires a laid-out mTextView, because every corner point uses its width and height. Outer
     * coordinates are inset by half the stroke width so the stroke is not clipped at the view
     * bounds. For example, with width 300, radius 30, stroke 3 and no offsets, topRight is (270,
     * 1.5) and rightTop is (298.5, 30).
     */
    private void updatePointsToDraw() {

        // load the member variables into local vars
        float strokeHalfWidth = mStrokeWidth / 2.0f;
        float notchEdgeOffset = mNotchEdgeOffset;
        float notchHeight = mNotchHeight;
        float notchWidth = mNotchWidth;
        float notchWidthHalf = mNotchWidthHalf;
        float cornerRadius = mCornerRadius;

        // define the points for the notch tip
        PointF notchStart = new PointF();
        PointF notchTip = new PointF();
        PointF notchEnd = new PointF();

        // define points for the round rect corners
        PointF leftTop = new PointF(0.0f + strokeHalfWidth + mNotchOffsets.left, cornerRadius + 0.0f + mNotchOffsets.top);
        PointF topLeft = new PointF(cornerRadius + mNotchOffsets.left, 0.0f + strokeHalfWidth + mNotchOffsets.top);
        PointF topRight = new PointF(mTextView.getWidth() - cornerRadius - mNotchOffsets.right, 0.0f + strokeHalfWidth + mNotchOffsets.top);
        PointF rightTop = new PointF(mTextView.getWidth() - strokeHalfWidth - mNotchOffsets.right, cornerRadius + mNotchOffsets.top);
        PointF rightBottom = new PointF(mTextView.getWidth() - strokeHalfWidth - mNotchOffsets.right, mTextView.getHeight() - cornerRadius - mNotchOffsets.bottom);
        PointF bottomRight = new PointF(mTextView.getWidth() - cornerRadius - mNotchOffsets.right, mTextView.getHeight() - strokeHalfWidth - mNotchOffsets.bottom);
        PointF bottomLeft = new PointF(cornerRadius + mNotchOffsets.left, mTextView.getHeight() - strokeHalfWidth - mNotchOffsets.bottom);
        PointF leftBottom = new PointF(0.0f + strokeHalfWidth + mNotchOffsets.left, mTextView.getHeight() - cornerRadius - mNotchOffsets.bottom);

        // Start and end follow the clockwise path: left to right on the top, downward on the
        // right, right to left on the bottom and upward on the left. That is why the bottom and
        // left cases put start after end in coordinates. A top notch's tip rises notchHeight above
        // an edge already pushed down by the truncated notch height, so it ends near the view's
        // top.
        switch (mNotchPosition) {
            // For example, with topLeft.x 30, edge offset 3 and width 24, the base runs from 33 to
            // 57 and the tip is at x 45.
            case CALLOUT_NOTCH_POSITION_TOP_LEFT:
                notchStart.x = topLeft.x + notchEdgeOffset;
                notchStart.y = topLeft.y;

                notchEnd.x = notchStart.x + notchWidth;
                notchEnd.y = topLeft.y;

                notchTip.x = notchStart.x + notchWidthHalf;
                notchTip.y = topLeft.y - notchHeight;
                break;

            case CALLOUT_NOTCH_POSITION_TOP_CENTER:
                notchTip.x = topLeft.x + (topRight.x - topLeft.x) / 2.0f;
                notchTip.y = topLeft.y - notchHeight;

                notchStart.x = notchTip.x - notchWidthHalf;
                notchStart.y = topLeft.y;

                notchEnd.x = notchStart.x + notchWidth;
                notchEnd.y = topLeft.y;
                break;

            case CALLOUT_NOTCH_POSITION_TOP_RIGHT:
                notchEnd.x = topRight.x - notchEdgeOffset;
                notchEnd.y = topRight.y;

                notchStart.x = notchEnd.x - notchWidth;
                notchStart.y = topRight.y;

                notchTip.x = notchStart.x + notchWidthHalf;
                notchTip.y = topRight.y - notchHeight;
                break;

            case CALLOUT_NOTCH_POSITION_RIGHT_TOP:
                notchStart.x = rightTop.x;
                notchStart.y = rightTop.y + notchEdgeOffset;

                notchEnd.x = rightTop.x;
                notchEnd.y = notchStart.y + notchWidth;

                notchTip.x = rightTop.x + notchHeight;
                notchTip.y = notchStart.y + notchWidthHalf;
                break;

            case CALLOUT_NOTCH_POSITION_RIGHT_MIDDLE:
                notchTip.x = rightTop.x + notchHeight;
                notchTip.y = rightTop.y + (rightBottom.y - rightTop.y) / 2.0f;

                notchStart.x = rightTop.x;
                notchStart.y = notchTip.y - notchWidthHalf;

                notchEnd.x = rightTop.x;
                notchEnd.y = notchTip.y + notchWidthHalf;
                break;

            // leftBottom.y equals rightBottom.y, so it marks the lower end of the right edge here
            // as well.
            case CALLOUT_NOTCH_POSITION_RIGHT_BOTTOM:
                notchEnd.x = rightTop.x;
                notchEnd.y = leftBottom.y - notchEdgeOffset;

                notchStart.x = rightTop.x;
                notchStart.y = notchEnd.y - notchWidth;

                notchTip.x = rightTop.x + notchHeight;
                notchTip.y = notchStart.y + notchWidthHalf;
                break;

            case CALLOUT_NOTCH_POSITION_BOTTOM_LEFT:
                notchEnd.x = bottomLeft.x + notchEdgeOffset;
                notchEnd.y = bottomLeft.y;

                notchStart.x = notchEnd.x + notchWidth;
                notchStart.y = bottomLeft.y;

                notchTip.x = notchEnd.x + notchWidthHalf;
                notchTip.y = bottomLeft.y + notchHeight;
                break;

            case CALLOUT_NOTCH_POSITION_BOTTOM_CENTER:
                notchTip.x = bottomLeft.x + (bottomRight.x - bottomLeft.x) / 2.0f;
                notchTip.y = bottomLeft.y + notchHeight;

                notchEnd.x = notchTip.x - notchWidthHalf;
                notchEnd.y = bottomLeft.y;

                notchStart.x = notchEnd.x + notchWidth;
                notchStart.y = bottomLeft.y;
                break;

            case CALLOUT_NOTCH_POSITION_BOTTOM_RIGHT:
                notchStart.x = bottomRight.x - notchEdgeOffset;
                notchStart.y = bottomRight.y;

                notchEnd.x = notchStart.x - notchWidth;
                notchEnd.y = bottomRight.y;

                notchTip.x = notchEnd.x + notchWidthHalf;
                notchTip.y = bottomRight.y + notchHeight;
                break;

            case CALLOUT_NOTCH_POSITION_LEFT_TOP:
                notchEnd.x = leftTop.x;
                notchEnd.y = leftTop.y + notchEdgeOffset;

                notchStart.x = leftTop.x;
                notchStart.y = notchEnd.y + notchWidth;

                notchTip.x = leftTop.x - notchHeight;
                notchTip.y = notchEnd.y + notchWidthHalf;
                break;

            case CALLOUT_NOTCH_POSITION_LEFT_MIDDLE:
                notchTip.x = leftTop.x - notchHeight;
                notchTip.y = leftTop.y + (leftBottom.y - leftTop.y) / 2.0f;

                notchEnd.x = leftTop.x;
                notchEnd.y = notchTip.y - notchWidthHalf;

                notchStart.x = leftTop.x;
                notchStart.y = notchTip.y + notchWidthHalf;
                break;

            case CALLOUT_NOTCH_POSITION_LEFT_BOTTOM:
                notchStart.x = leftTop.x;
                notchStart.y = leftBottom.y - notchEdgeOffset;

                notchEnd.x = leftTop.x;
                notchEnd.y = notchStart.y - notchWidth;

                notchTip.x = leftTop.x - notchHeight;
                notchTip.y = notchEnd.y + notchWidthHalf;
                break;

            // Notch points stay at (0,0); draw() skips them because no side matches, but show()
            // still reads index 1 as (0,0).
            case CALLOUT_NOTCH_POSITION_NONE:
            default:
                break;
        }

        // Both lists are rebuilt in the fixed order that draw() indexes.
        mRoundedRectPts.clear();
        mRoundedRectPts.add(leftTop);
        mRoundedRectPts.add(topLeft);
        mRoundedRectPts.add(topRight);
        mRoundedRectPts.add(rightTop);
        mRoundedRectPts.add(rightBottom);
        mRoundedRectPts.add(bottomRight);
        mRoundedRectPts.add(bottomLeft);
        mRoundedRectPts.add(leftBottom);

        mNotchPts.clear();
        mNotchPts.add(notchStart);
        mNotchPts.add(notchTip);
        mNotchPts.add(notchEnd);

        mNeedToUpdatePoints = false;
    }

    /**
     * Only the paint changes, since color does not affect the geometry; the new color appears on
     * the next draw.
     */
    public void setFillColor(int color) {
        if (color != mFillColor) {
            mFillColor = color;
            mFillPaint.setColor(color);
        }
    }

    public void setStrokeColor(int color) {
        if (color != mStrokeColor) {
            mStrokeColor = color;
            mStrokePaint.setColor(color);
        }
    }

    /**
     * Width changes the half-stroke inset of every point, so geometry is marked dirty.
     */
    public void setStrokeWidth(float width) {
        if (width != mStrokeWidth) {
            mStrokeWidth = width;
            mStrokePaint.setStrokeWidth(width);
            mNeedToUpdatePoints = true;
        }
    }

    public void setCornerRadius(float value) {
        if (value != mCornerRadius) {
            mCornerRadius = value;
            mNeedToUpdatePoints = true;
        }
    }

    /**
     * Reserves the truncated notch height on the notch's side; for example, a height of 15.6
     * reserves 15. The offsets use the notch height as it is at this call, so a later
     * setNotchHeight leaves them unchanged. show() reads them for padding, so call this first.
     */
    public void setNotchPosition(int notchPosition) {
        if (notchPosition != mNotchPosition) {
            mNotchPosition = notchPosition;

            mNotchOffsets.left = 0;
            mNotchOffsets.top = 0;
            mNotchOffsets.right = 0;
            mNotchOffsets.bottom = 0;

            switch (mNotchPosition) {
                case CALLOUT_NOTCH_POSITION_TOP_LEFT:
                case CALLOUT_NOTCH_POSITION_TOP_CENTER:
                case CALLOUT_NOTCH_POSITION_TOP_RIGHT:
                    mNotchOffsets.top = (int)mNotchHeight;
                    break;

                case CALLOUT_NOTCH_POSITION_RIGHT_TOP:
                case CALLOUT_NOTCH_POSITION_RIGHT_MIDDLE:
                case CALLOUT_NOTCH_POSITION_RIGHT_BOTTOM:
                    mNotchOffsets.right = (int)mNotchHeight;
                    break;

                case CALLOUT_NOTCH_POSITION_BOTTOM_LEFT:
                case CALLOUT_NOTCH_POSITION_BOTTOM_CENTER:
                case CALLOUT_NOTCH_POSITION_BOTTOM_RIGHT:
                    mNotchOffsets.bottom = (int)mNotchHeight;
                    break;

                case CALLOUT_NOTCH_POSITION_LEFT_TOP:
                case CALLOUT_NOTCH_POSITION_LEFT_MIDDLE:
                case CALLOUT_NOTCH_POSITION_LEFT_BOTTOM:
                    mNotchOffsets.left = (int)mNotchHeight;
                    break;
            }

            mNeedToUpdatePoints = true;
        }
    }

    public void setNotchHeight(float value) {
        if (value != mNotchHeight) {
            mNotchHeight = value;
            mNeedToUpdatePoints = true;
        }
    }

    /**
     * Keeps the half-width in step, since the centered cases place the base at half-width on each
     * side of the tip.
     */
    public void setNotchWidth(float value) {
        if (value != mNotchWidth) {
            mNotchWidth = value;
            mNotchWidthHalf = value / 2.0f;
            mNeedToUpdatePoints = true;
        }
    }

    public void setNotchEdgeOffset(float value) {
        if (value != mNotchEdgeOffset) {
            mNotchEdgeOffset = value;
            mNeedToUpdatePoints = true;
        }
    }

    /**
     * Equal non-null text is skipped; null always passes through and marks the geometry dirty.
     */
    public void setText(String string) {
        if (string != null && string.equals(mText)) {
            return;
        }

        mText = string;
        mNeedToUpdatePoints = true;
    }

    public void setTextSizeSP(float value) {
        if (value != mTextSizeSP) {
            mTextSizeSP = value;
            mNeedToUpdatePoints = true;
        }
    }

    /**
     * Alignment and text color are only stored; no points depend on them, and show() applies them.
     */
    public void setTextAlignment(int alignment) {
        if (alignment != mTextAlignment) {
            mTextAlignment = alignment;
        }
    }

    public void setTextColor(int color) {
        if (color != mTextColor) {
            mTextColor = color;
        }
    }

    /**
     * Getters return the stored settings, not values read back from the TextView.
     */
    public int getFillColor() {
        return mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public int getNotchPosition() {
        return mNotchPosition;
    }

    public float getNotchHeight() {
        return mNotchHeight;
    }

    public float getNotchWidth() {
        return mNotchWidth;
    }

    public float getNotchEdgeOffset() {
        return mNotchEdgeOffset;
    }

    public String getText() {
        return mText;
    }

    public float  getTextSizeSP() {
        return mTextSizeSP;
    }

    public int getTextAlignment() {
        return mTextAlignment;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getCalloutTag() {
        return mCalloutTag;
    }

    public void setCalloutTag(int calloutTag) {
        mCalloutTag = calloutTag;
    }

    /**
     * Background for the callout TextView; it draws from the outer object's fields, so it always
     * reflects the current settings.
     */
    public class CalloutDrawable extends Drawable {
        @Override
        public void draw(@NonNull Canvas canvas) {

            // Drawing may happen before the positioning task has run, so the points are built here
            // when they are missing or stale.
            if (mNeedToUpdatePoints) {
                updatePointsToDraw();
            }

            // The outline runs clockwise from the top-left corner. Each arcTo oval spans two
            // neighboring corner points widened by the radius, with start angles 180, 270, 0 and
            // 90 and a sweep of 90 each. With forceMoveTo false, each arc is joined to the
            // previous segment by a line.
            Path strokePath = new Path();
            strokePath.arcTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(1).y, mRoundedRectPts.get(1).x + mCornerRadius, mRoundedRectPts.get(0).y + mCornerRadius, 180.0f, 90.0f, false);
            // The notch is inserted after the corner arc and before the straight edge it belongs
            // to. Because start and end are stored in clockwise order, the lines go out to the tip
            // and back onto the same edge.
            if (mNotchPosition == CALLOUT_NOTCH_POSITION_TOP_LEFT || mNotchPosition == CALLOUT_NOTCH_POSITION_TOP_CENTER || mNotchPosition == CALLOUT_NOTCH_POSITION_TOP_RIGHT) {
                strokePath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
                strokePath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
                strokePath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);
            }
            strokePath.lineTo(mRoundedRectPts.get(2).x, mRoundedRectPts.get(2).y);
            strokePath.arcTo(mRoundedRectPts.get(2).x - mCornerRadius, mRoundedRectPts.get(2).y, mRoundedRectPts.get(3).x, mRoundedRectPts.get(3).y + mCornerRadius, 270.0f, 90.0f, false);
            if (mNotchPosition == CALLOUT_NOTCH_POSITION_RIGHT_BOTTOM || mNotchPosition == CALLOUT_NOTCH_POSITION_RIGHT_TOP || mNotchPosition == CALLOUT_NOTCH_POSITION_RIGHT_MIDDLE) {
                strokePath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
                strokePath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
                strokePath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);
            }
            strokePath.lineTo(mRoundedRectPts.get(4).x, mRoundedRectPts.get(4).y);
            strokePath.arcTo(mRoundedRectPts.get(5).x - mCornerRadius, mRoundedRectPts.get(4).y - mCornerRadius, mRoundedRectPts.get(4).x, mRoundedRectPts.get(5).y, 0.0f, 90.0f, false);
            if (mNotchPosition == CALLOUT_NOTCH_POSITION_BOTTOM_LEFT || mNotchPosition == CALLOUT_NOTCH_POSITION_BOTTOM_CENTER || mNotchPosition == CALLOUT_NOTCH_POSITION_BOTTOM_RIGHT) {
                strokePath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
                strokePath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
                strokePath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);
            }
            strokePath.lineTo(mRoundedRectPts.get(6).x, mRoundedRectPts.get(6).y);
            strokePath.arcTo(mRoundedRectPts.get(7).x, mRoundedRectPts.get(7).y - mCornerRadius, mRoundedRectPts.get(6).x + mCornerRadius, mRoundedRectPts.get(6).y, 90.0f, 90.0f, false);
            if (mNotchPosition == CALLOUT_NOTCH_POSITION_LEFT_BOTTOM || mNotchPosition == CALLOUT_NOTCH_POSITION_LEFT_TOP || mNotchPosition == CALLOUT_NOTCH_POSITION_LEFT_MIDDLE) {
                strokePath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
                strokePath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
                strokePath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);
            }
            // Returns to the first corner point and closes the shape, so the fill covers the body
            // and the notch as one region.
            strokePath.lineTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(0).y);
            strokePath.close();

            // Fill is drawn first so the stroke stays visible on top of it.
            canvas.drawPath(strokePath, mFillPaint);
            canvas.drawPath(strokePath, mStrokePaint);
        }

        /**
         * Alpha and color filter requests are ignored; drawing always uses the callout's own
         * paints.
         */
        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reports OPAQUE whatever the fill color is.
            return PixelFormat.OPAQUE;
        }
    }
}
