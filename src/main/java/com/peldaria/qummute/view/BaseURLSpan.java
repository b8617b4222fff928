package com.peldaria.qummute.view;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**

 A link in text that opens a web address. Like BaseClickableSpan it has no underline of its own;
 callers add an UnderlineSpan where they want one.

*/
public class BaseURLSpan extends URLSpan {

    public BaseURLSpan(String url) {
        super(url);
    }


    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }
}
