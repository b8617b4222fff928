/*
 * Scroller that runs every scroll over a fixed duration set through
 * setScrollerSpeedInMilliseconds, whatever duration the caller passes.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class BaseViewPageScroller extends Scroller {

    /**
     * Stays 0 until the setter is called, so a scroll started before then gets a zero duration.
     */
    private int mSpeed;

    public BaseViewPageScroller(Context context) {
        super(context);
    }
    public BaseViewPageScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
    public BaseViewPageScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mSpeed);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mSpeed);
    }

    public void setScrollerSpeedInMilliseconds (int scrollSpeedInMilliseconds) {
        mSpeed = scrollSpeedInMilliseconds;
    }
}
