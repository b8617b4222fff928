package com.peldaria.qummute.view;

import android.content.res.Resources;
import android.text.style.RelativeSizeSpan;
import android.text.style.TabStopSpan;

/**

 Spans shared by several screens.

*/
public class BaseSpans {

    private static final float SUBSCRIPT_SIZE = 0.7f;
    private static final int BENEFIT_TAB_STOP_DP = 24;


    //The smaller size of a subscript, e.g. the 2 of CO2.
    public static RelativeSizeSpan SubscriptSizeSpan() {
        return new RelativeSizeSpan(SUBSCRIPT_SIZE);
    }


    //The tab stop of the benefit explanations ("\tmiles not driven\nx\tmileage rate\n=\t..."):
    //the operators sit at the left and the terms line up after the tab.
    public static TabStopSpan BenefitTabStopSpan() {
        float density = Resources.getSystem().getDisplayMetrics().density;

        return new TabStopSpan.Standard((int)(BENEFIT_TAB_STOP_DP * density));
    }
}
