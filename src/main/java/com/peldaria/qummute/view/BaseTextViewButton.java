package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

/**

 A text view used as a button (callers set its text, tag, colour, clickable and click listener).

*/
public class BaseTextViewButton extends AppCompatTextView {

    public BaseTextViewButton(Context context) {
        super(context);
    }


    public BaseTextViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BaseTextViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }
}
