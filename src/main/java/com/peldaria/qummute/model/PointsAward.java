/*
 * Holds one points award parsed from JSON, with its icon loaded lazily from app resources and
 * cached on the instance. Parsing sets only the fields whose keys are present, and some fields use
 * -1 as a fallback for values that cannot be read.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.peldaria.qummute.R;

import java.util.Date;

import org.json.JSONObject;

public class PointsAward {
    private int                 mPointsAwardId;
    private Date                mDate;
    private int                 mPoints;
    private String              mNotes;
    /**
     * Filled on the first getIcon call and reused afterwards. As a transient field, it is left out
     * of Java serialization.
     */
    private transient Drawable  mIcon;

    // Nested Constructors
    public PointsAward() {
    }

    /**
     * A null object leaves the id and points at 0 and the date and notes null.
     */
    public PointsAward(JSONObject pointsAward) {
        savePointsAwardFromJSONObject(pointsAward);
    }

    // Methods
    public void savePointsAwardFromJSONObject(JSONObject pointsAwardJSONObject) {
        if (pointsAwardJSONObject != null) {
            if (pointsAwardJSONObject.has("id")) {
                // A present but non-numeric "id" gives -1, while an absent key leaves 0, so the
                // two cases can be told apart.
                mPointsAwardId = pointsAwardJSONObject.optInt("id", -1);
            }

            if (pointsAwardJSONObject.has("date")) {
                // The value is read as epoch milliseconds, since Date(long) expects that unit.
                long epochDate = pointsAwardJSONObject.optLong("date", 0);
                // Zero, negative or non-numeric values leave mDate unchanged, which is null for a
                // new instance.
                if (epochDate > 0) {
                    mDate = new Date(epochDate);
                }
            }

            if (pointsAwardJSONObject.has("points")) {
                // As with the id, a non-numeric value gives -1.
                mPoints = pointsAwardJSONObject.optInt("points", -1);
            }

            if (pointsAwardJSONObject.has("notes")) {
                mNotes = WebService.optString(pointsAwardJSONObject, "notes");
            }
        }
    }

    // Getters & Setters
    public int getPointsAwardId() {
        return mPointsAwardId;
    }

    public void setPointsAwardId(int pointsId) {
        this.mPointsAwardId = pointsId;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int mPoints) {
        this.mPoints = mPoints;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    public Drawable getIcon(Context context) {
        if (mIcon == null) {
            // Once cached, the icon is returned on later calls without using the context passed to
            // them.
            mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_bonus_points);
        }

        return mIcon;
    }
}
