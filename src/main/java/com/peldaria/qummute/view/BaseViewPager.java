package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**

 A view pager whose page changes can scroll at a set speed (setScrollerSpeedInMilliseconds), through
 BaseViewPageScroller, and go back to the stock speed (useDefaultScrollerSpeed).

*/
public class BaseViewPager extends ViewPager {

    private static final String TAG = "QM_BaseViewPager";

    //The same curve as ViewPager's own scroller.
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private Scroller mDefaultScroller;
    private BaseViewPageScroller mBaseScroller;


    public BaseViewPager(Context context) {
        super(context);
    }


    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setScrollerSpeedInMilliseconds(int scrollSpeedInMilliseconds) {
        if (mBaseScroller == null) {
            mBaseScroller = new BaseViewPageScroller(getContext(), sInterpolator);
        }

        mBaseScroller.setScrollerSpeedInMilliseconds(scrollSpeedInMilliseconds);

        Scroller scroller = setScroller(mBaseScroller);
        if (mDefaultScroller == null && scroller != mBaseScroller) {
            mDefaultScroller = scroller;
        }
    }


    public void useDefaultScrollerSpeed() {
        if (mDefaultScroller != null) {
            setScroller(mDefaultScroller);
        }
    }


    //ViewPager keeps its scroller in a private field; returns the one it replaced.
    private Scroller setScroller(Scroller scroller) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Scroller previous = (Scroller)field.get(this);
            field.set(this, scroller);

            return previous;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "setScroller: ", e);

            return null;
        }
    }
}
