package com.peldaria.qummute.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**

 A link in text that runs code. Subclasses override onClick() and call super.onClick().
 It draws in the link colour without an underline; callers add an UnderlineSpan where they want one.

*/
public abstract class BaseClickableSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {

    }


    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }
}
