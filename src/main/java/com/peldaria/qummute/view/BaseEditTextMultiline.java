/*
 * Variant of BaseEditText whose constructors turn off the clear button, so the icon is never shown
 * and taps near the right edge never clear the text.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;

public class BaseEditTextMultiline extends BaseEditText {

    public BaseEditTextMultiline(Context context) {
        super(context);
        init(context);
    }


    public BaseEditTextMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public BaseEditTextMultiline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        disableClearButton();
    }
}
