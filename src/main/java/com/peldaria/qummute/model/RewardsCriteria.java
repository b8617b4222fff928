/*
 * Holds the category, sort and type that Rewards uses to filter and order its list, plus a flag
 * recording whether any of them changed since Rewards last applied them. Setters raise the flag
 * only on a real change, and Rewards clears it after filtering or fetching.
 */
package com.peldaria.qummute.model;

import android.content.Context;

/**
 * Qummute
 * <p>
 * Contains criteria used to filter and sort rewards list
 */

public class RewardsCriteria {
    // category constants
    public static final int RWD_CATEGORY_ALL = 0;

    // sort constants
    public static final int RWD_SORT_NEWEST = 2001;
    public static final int RWD_SORT_POPULAR = 2002;
    public static final int RWD_SORT_DIST = 2003;
    public static final int RWD_SORT_DIST_HOME = 2004;
    public static final int RWD_SORT_DIST_ORG = 2005;
    public static final int RWD_SORT_OLDEST = 2013;
    public static final int RWD_SORT_NAZ = 2006;
    public static final int RWD_SORT_NZA = 2007;
    public static final int RWD_SORT_PLH = 2008;
    public static final int RWD_SORT_PHL = 2009;
    public static final int RWD_SORT_ILH = 2010;
    public static final int RWD_SORT_IHL = 2011;
    public static final int RWD_SORT_EXP = 2012;

    // reward type constants
    public static final int RWD_TYPE_ALL = 0;

    /**
     * RWD_CATEGORY_ALL (0) turns off the category test in Rewards.includeReward.
     */
    private int mCategoryId; // id of the currently set category
    private int mSort; // type of sort to apply to list for display
    /**
     * RWD_TYPE_ALL (0) turns off the type test in Rewards.includeReward.
     */
    private int mType; // type of reward to display; all, just merchants, or just entertainment

    private boolean mCriteriaChanged; // flag indicating criteria has changed but haven't re-filtered/sorted rewards

    /**
     * Starts from the defaults with the changed flag false.
     */
    public RewardsCriteria(Context context) {
        resetCriteria(context);
    }

    /**
     * Copies only the three values, so the changed flag starts false. A null argument leaves all
     * three at 0: category all and type all, but a sort value that matches no sort constant.
     */
    public RewardsCriteria(RewardsCriteria criteria) {
        if (criteria != null) {
            mCategoryId = criteria.getCategoryId();
            mSort = criteria.getSort();
            mType = criteria.getType();
        }
    }

    /**
     * Compares only the three values; the changed flag is ignored.
     */
    public boolean isEqualToRewardsCriteria(RewardsCriteria criteria) {
        boolean isEqual = true;

        if (mCategoryId != criteria.getCategoryId() || mSort != criteria.getSort() || mType != criteria.getType())
            isEqual = false;

        return isEqual;
    }

    /**
     * Entertainment branding defaults to the home-distance sort, other apps to newest; the flag is
     * cleared, so a reset alone does not make Rewards re-filter.
     */
    public void resetCriteria(Context context) {
        mCategoryId = RWD_CATEGORY_ALL;

        if (Branding.get(context).isUseEntertainment()) {
            mSort = RWD_SORT_DIST_HOME;
        } else {
            mSort = RWD_SORT_NEWEST;
        }

        mType = RWD_TYPE_ALL;

        mCriteriaChanged = false;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        // Setting the current value again, such as setSort(2001) while already sorted newest,
        // leaves the flag untouched and triggers no re-filter.
        if (categoryId != mCategoryId) {
            mCategoryId = categoryId;
            mCriteriaChanged = true;
        }
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        if (sort != mSort) {
            mSort = sort;
            mCriteriaChanged = true;
        }
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        if (type != mType) {
            mType = type;
            mCriteriaChanged = true;
        }
    }

    public boolean isCriteriaChanged() {
        return mCriteriaChanged;
    }

    /**
     * Rewards sets this to false once it has applied the criteria.
     */
    public void setCriteriaChanged(boolean criteriaChanged) {
        mCriteriaChanged = criteriaChanged;
    }
}
