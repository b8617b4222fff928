/*
 * One offer category, read from JSON "id" and "label". allCategories builds the id-0 entry that
 * RewardCategories puts at the head of its sorted list; a parsed entry lacking a numeric "id" also
 * gets 0.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

public class RewardCategory {

    static RewardCategory allCategories() {
        RewardCategory category = new RewardCategory();

        category.setCategoryId(0);
        category.setName("All categories");

        return category;
    }

    // MEMBER STUFF
    private int mCategoryId;
    private String mName;

    public RewardCategory() {
    }

    public RewardCategory(JSONObject jsonObject) {
        saveCategoryFromJSONObject(jsonObject);
    }

    /**
     * A null object leaves both fields unchanged, so an entry built from null has id 0 and a null
     * name.
     */
    public void saveCategoryFromJSONObject(JSONObject jsonObject) {
        if(jsonObject != null) {
            mCategoryId = jsonObject.optInt("id", 0);
            mName = WebService.optString(jsonObject, "label");
        }
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
