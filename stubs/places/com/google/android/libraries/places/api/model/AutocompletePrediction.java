// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final List<String> mMatchedWords;  // the typed words, lower case

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, List<String> matchedWords) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mMatchedWords = matchedWords;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    // the name of the place (or its street address), with the style applied to the parts that match the typed text
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimaryText, matchStyle);
    }

    // the rest of the address, styled the same way
    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(mSecondaryText, matchStyle);
    }

    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString spannable = new SpannableString(text);
        if (matchStyle != null) {
            String lower = text.toLowerCase(Locale.US);
            for (String word : mMatchedWords) {
                int start = lower.indexOf(word);
                if (start >= 0) {
                    spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }
}
