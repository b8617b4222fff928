/*
 * Holds one display row of special event results: an icon id, value and label text, an explanation
 * and an order number. All of them are set once in the constructor and read through getters, with
 * no setters.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

public class SpecialEventResult implements Serializable {

    //PRIVATE FIELDS
    private int mIcon;
    private String mLabel;
    private String mValue;
    private String mExplanation;
    private int mOrder;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/
    public SpecialEventResult(int icon, String value, String label, String explanation,
                              int order) {
        // The value comes before the label in the parameter list, so swapping those two arguments
        // puts each string behind the other getter.
        super();
        mIcon = icon;
        mValue = value;
        mLabel = label;
        mExplanation = explanation;
        mOrder = order;
    }

    /**************************************************************************
     * GETTERS
     **************************************************************************/

    //GETTERS FOR PRIVATE FIELDS
    public int getIcon() {
        return mIcon;
    }

    public String getValue() { return mValue; }

    public String getLabel() {
        return mLabel;
    }

    public String getExplanation() { return mExplanation; }

    public int getOrder() { return mOrder; }

}
