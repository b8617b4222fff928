package com.peldaria.qummute.view;

import android.text.style.SubscriptSpan;

/**

 Lowers text below the baseline, e.g. the 2 of CO2. Used with BaseSpans.SubscriptSizeSpan().

*/
public class BaseSubscriptSpan extends SubscriptSpan {

    public BaseSubscriptSpan() {
        super();
    }
}
