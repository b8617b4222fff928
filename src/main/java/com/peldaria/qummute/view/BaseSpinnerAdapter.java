/*
 * Adapter that makes a spinner look like the app's edit text fields: it shifts each row's text by
 * the same left padding, colours it with the primary colour and shows placeholder text until a
 * choice is made. mSelectionNotMade drives both getItem and getView, and callers can also set it
 * directly.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldaria.qummute.R;

/**

 This is used to setup a spinner control to act like an edit text control.

*/
public class BaseSpinnerAdapter extends ArrayAdapter {

    /**
     * In pixels, either passed in or read with getPaddingLeft from a BaseEditText.
     */
    private int     mLeftPadding;
    private String  mNoSelectionText;
    private boolean mSelectionNotMade;
    private int     mEditTextTextColor;


    public BaseSpinnerAdapter(Context context, String noSelectionText, int leftPadding) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // -1 means no padding was given, so the left padding of a default BaseEditText is used to
        // line the spinner text up with those fields.
        if (leftPadding == -1) {
            //We make a fake control so we can pull out the stock Android left padding.

            BaseEditText fakeEditText = new BaseEditText(context);
            mLeftPadding = fakeEditText.getPaddingLeft();
        } else {
            mLeftPadding = leftPadding;
        }

        new BaseEditText(context);
        mEditTextTextColor = context.getResources().getColor(R.color.colorPrimary);

        mNoSelectionText = noSelectionText;
        mSelectionNotMade = true;
    }


    @Override
    public Object getItem(int position) {
        // The position is ignored: the placeholder is returned for every row while no selection is
        // made, and null afterwards.
        if (mSelectionNotMade) {
            return mNoSelectionText;
        } else {
            return null;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);

        if (result instanceof TextView) {
            TextView textView = (TextView)result;
            textView.setPadding(mLeftPadding, result.getPaddingTop(), result.getPaddingRight(), result.getPaddingBottom());

            textView.setTextColor(mEditTextTextColor);

            // The first time a rendered row shows the placeholder, the flag flips to false, so
            // later getItem calls return null.
            if (mSelectionNotMade && textView.getText().toString().equals(mNoSelectionText)) {
                mSelectionNotMade = false;
            }
        }

        return result;
    }


    public String getNoSelectionText() {
        return mNoSelectionText;
    }


    public void setNoSelectionText(String noSelectionText) {
        mNoSelectionText = noSelectionText;
    }


    public boolean isSelectionNotMade() {
        return mSelectionNotMade;
    }


    public void setSelectionNotMade(boolean selectionNotMade) {
        mSelectionNotMade = selectionNotMade;
    }


    public int getLeftPadding() {
        return mLeftPadding;
    }


    public void setLeftPadding(int leftPadding) {
        mLeftPadding = leftPadding;
    }


    public int getEditTextTextColor() {
        return mEditTextTextColor;
    }


    public void setEditTextTextColor(int editTextTextColor) {
        mEditTextTextColor = editTextTextColor;
    }
}
