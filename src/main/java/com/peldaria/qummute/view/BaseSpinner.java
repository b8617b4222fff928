package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/**

 A spinner that tells a selection the user made (by opening the list and picking a row) from one
 the code made with setSelection() or setAdapter(). OnItemSelectedListeners ask userMadeSelection().

*/
public class BaseSpinner extends AppCompatSpinner {

    private boolean mUserOpenedList;
    private boolean mUserMadeSelection;


    public BaseSpinner(Context context) {
        super(context);
    }


    public BaseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BaseSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean performClick() {
        //The user touched the spinner: the list opens and the next selection is the row they pick.
        mUserOpenedList = true;

        return super.performClick();
    }


    @Override
    public void setSelection(int position) {
        //The list calls this for the row picked; the code calls it otherwise.
        mUserMadeSelection = mUserOpenedList;
        mUserOpenedList = false;

        super.setSelection(position);
    }


    @Override
    public void setSelection(int position, boolean animate) {
        mUserMadeSelection = mUserOpenedList;
        mUserOpenedList = false;

        super.setSelection(position, animate);
    }


    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        mUserMadeSelection = false;

        super.setAdapter(adapter);
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            //The list closed without a pick.
            mUserOpenedList = false;
        }
    }


    public boolean userMadeSelection() {
        return mUserMadeSelection;
    }
}
