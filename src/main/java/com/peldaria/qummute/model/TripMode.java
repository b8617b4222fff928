/*
 * Bundles a mode number with its long and short names and its icon, kept both as a loaded Drawable
 * and as a resource id. nameWithIcon renders the long name with that icon drawn in front of it.
 */
package com.peldaria.qummute.model;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

public class TripMode {

    private int mMode;
    private String mFullName;
    private String mShortName;
    private Drawable mIcon;
    private int mIconResource;

    public TripMode(int mode, String fullName, String shortName,  Drawable icon, int iconResource) {
        mMode = mode;
        mFullName = fullName;
        mShortName = shortName;
        mIcon = icon;
        mIconResource = iconResource;
    }

    /**
     * Prefixes five spaces and lays the icon over the first three, leaving two spaces as a gap
     * before the name. The icon is sized to a square whose side is Device.scaledDimension(20.0f)
     * truncated to int. setBounds changes the Drawable itself, so every holder of the same icon
     * sees the new bounds. A null icon throws a NullPointerException.
     */
    public SpannableString nameWithIcon() {
        SpannableString chip = new SpannableString("     " + this.getFullName());
        int size = (int) Device.scaledDimension(20.0f);
        this.getIcon().setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(this.getIcon(), DynamicDrawableSpan.ALIGN_BOTTOM);
        chip.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return chip;
    }

    /**
     * @return the mMode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * @return the mFullName
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @return the mShortName
     */
    public String getShortName() {
        return mShortName;
    }

    /**
     * @return the mIcon
     */
    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * @return the mIconResource
     */
    public int getIconResource() {
        return mIconResource;
    }

}
