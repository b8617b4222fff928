package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseEditText;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {

    @Override
    public String getTAG() {
        return "QM_ProfileFragment";
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }

    //view holder types
    private static final int GENERAL_HEADER_HOLDER = 51;
    private static final int USERNAME_HOLDER = 52;
    private static final int FIRST_NAME_HOLDER = 53;
    private static final int LAST_NAME_HOLDER = 54;
    private static final int GENDER_HOLDER = 55;
    private static final int SMOKER_HOLDER = 56;
    private static final int LANGUAGES_HOLDER = 57;
    private static final int ABOUT_ME_HOLDER = 58;
    private static final int TIMEZONE_HOLDER = 59;

    private static final int HOME_HEADER_HOLDER = 60;
    private static final int HOME_ADDRESS_HOLDER = 61;
    private static final int HOME_MAP_HOLDER = 62;

    private static final int ORG_HEADER_HOLDER = 63;
    private static final int ORG_NAME_HOLDER = 64;
    private static final int ORG_WEBSITE_HOLDER = 65;
    private static final int ORG_SUBGROUP_HOLDER = 66;
    private static final int ORG_AFFILIATION_HOLDER = 67;
    private static final int ORG_VERIFY_STATUS_HOLDER = 68;
    private static final int ORG_ADDRESS_HOLDER = 69;
    private static final int ORG_MAP_HOLDER = 70;

    private static final int COMMUTE_HEADER_HOLDER = 71;
    private static final int BASELINE_HOLDER = 72;
    private static final int COMMUTE_DAYS_HOLDER = 73;
    private static final int LEAVE_TIME_HOLDER = 74;
    private static final int RETURN_TIME_HOLDER = 75;
    private static final int MATCH_PREFERENCE_HOLDER = 76;
    private static final int MODES_HOLDER = 77;
    private static final int CARPOOLING_ROLE_HOLDER = 78;
    private static final int CARPOOLING_VEHICLE_HOLDER = 79;

    private static final int SAVE_HEADER_HOLDER = 80;
    private static final int SAVE_HOLDER = 81;

    private static final int FOOTER_HOLDER = 82;

    //view holders
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleRadioGroupViewHolder mSmokerView;
    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mAboutMeView;
    private TitleSpinnerViewHolder mTimeZoneView;
    private HeaderViewHolder mHeaderGeneralView;

    private HeaderViewHolder mHeaderHomeView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private MapViewHolder mHomeMapViewHolder;

    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private MapViewHolder mOrgMapViewHolder;

    private HeaderViewHolder mHeaderCommuteView;
    private TitleSpinnerSpinnerViewHolder mBaselineView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private ModesViewHolder mModesView;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private TitleRadioGroupViewHolder mCarpoolingVehicleView;

    private HeaderViewHolder mHeaderSaveView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    private List<Integer> mListItems;
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;

    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        clearFormFocus();
    }

    private void closeDialog(AlertDialog dialog) {
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    public boolean isChangingHomeLocation() {
        return mChangingHomeLocation;
    }

    public boolean isChangingOrgLocation() {
        return mChangingOrgLocation;
    }

    /**
     * Retrieve the logical position from the backing list, based on just an item Id.
     * @param listItem - the list id number (not position)
     * @return - the item's position in the list
     */
    private int positionForListItem(int listItem) {
        int position = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Determine whether a list item is completely visible.
     * @param position - the position of the item to check
     * @return - whether the item is fully visible within the recycler view
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        boolean completelyVisible;
        if (position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition()) {
            completelyVisible = true;
        } else {
            completelyVisible = false;
        }
        return completelyVisible;
    }

    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        List<Integer> mListItems;

        private ProfileAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case GENERAL_HEADER_HOLDER:
                    if (mHeaderGeneralView == null) {
                        mHeaderGeneralView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.GENERAL_HEADER_VIEW);
                    }
                    return mHeaderGeneralView;
                case USERNAME_HOLDER:
                    if (mUsernameView == null) {
                        mUsernameView = new TitleTextInputViewHolder(inflater, parent, 2);
                    }
                    return mUsernameView;
                case FIRST_NAME_HOLDER:
                    if (mFirstNameView == null) {
                        mFirstNameView = new TitleTextInputViewHolder(inflater, parent, 3);
                    }
                    return mFirstNameView;
                case LAST_NAME_HOLDER:
                    if (mLastNameView == null) {
                        mLastNameView = new TitleTextInputViewHolder(inflater, parent, 4);
                    }
                    return mLastNameView;
                case GENDER_HOLDER:
                    if (mGenderView == null) {
                        mGenderView = new TitleSpinnerViewHolder(inflater, parent, 5);
                    }
                    return mGenderView;
                case SMOKER_HOLDER:
                    if (mSmokerView == null) {
                        mSmokerView = new TitleRadioGroupViewHolder(inflater, parent, 6);
                    }
                    return mSmokerView;
                case LANGUAGES_HOLDER:
                    if (mLanguagesView == null) {
                        mLanguagesView = new TitleTextButtonViewHolder(inflater, parent, 7);
                    }
                    return mLanguagesView;
                case ABOUT_ME_HOLDER:
                    if (mAboutMeView == null) {
                        mAboutMeView = new TitleTextButtonViewHolder(inflater, parent, 8);
                    }
                    return mAboutMeView;
                case TIMEZONE_HOLDER:
                    if (mTimeZoneView == null) {
                        mTimeZoneView = new TitleSpinnerViewHolder(inflater, parent, 9);
                    }
                    return mTimeZoneView;
                case HOME_HEADER_HOLDER:
                    if (mHeaderHomeView == null) {
                        mHeaderHomeView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.HOME_HEADER_VIEW);
                    }
                    return mHeaderHomeView;
                case HOME_ADDRESS_HOLDER:
                    if (mHomeAddressView == null) {
                        mHomeAddressView = new TitleTextButtonViewHolder(inflater, parent, 11);
                    }
                    return mHomeAddressView;
                case HOME_MAP_HOLDER:
                    if (mHomeMapViewHolder == null) {
                        mHomeMapViewHolder = new MapViewHolder(inflater, parent, 12);
                    }
                    return mHomeMapViewHolder;
                case ORG_HEADER_HOLDER:
                    if (mHeaderOrgView == null) {
                        mHeaderOrgView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.ORG_HEADER_VIEW);
                    }
                    return mHeaderOrgView;
                case ORG_NAME_HOLDER:
                    if (mOrgNameView == null) {
                        mOrgNameView = new TitleTextButtonImageViewHolder(inflater, parent, 14);
                    }
                    return mOrgNameView;
                case ORG_WEBSITE_HOLDER:
                    if (mOrgWebsiteView == null) {
                        mOrgWebsiteView = new TitleTextButtonViewHolder(inflater, parent, 15);
                    }
                    return mOrgWebsiteView;
                case ORG_SUBGROUP_HOLDER:
                    if (mOrgSubgroupView == null) {
                        mOrgSubgroupView = new TitleSpinnerViewHolder(inflater, parent, 16);
                    }
                    return mOrgSubgroupView;
                case ORG_AFFILIATION_HOLDER:
                    if (mOrgAffiliationView == null) {
                        mOrgAffiliationView = new TitleSpinnerViewHolder(inflater, parent, 17);
                    }
                    return mOrgAffiliationView;
                case ORG_VERIFY_STATUS_HOLDER:
                    if (mOrgVerifyStatusView == null) {
                        mOrgVerifyStatusView = new TitleTextButtonViewHolder(inflater, parent, 18);
                    }
                    return mOrgVerifyStatusView;
                case ORG_ADDRESS_HOLDER:
                    if (mOrgAddressView == null) {
                        mOrgAddressView = new TitleTextButtonViewHolder(inflater, parent, 19);
                    }
                    return mOrgAddressView;
                case ORG_MAP_HOLDER:
                    if (mOrgMapViewHolder == null) {
                        mOrgMapViewHolder = new MapViewHolder(inflater, parent, 20);
                    }
                    return mOrgMapViewHolder;
                case COMMUTE_HEADER_HOLDER:
                    if (mHeaderCommuteView == null) {
                        mHeaderCommuteView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.COMMUTE_HEADER_VIEW);
                    }
                    return mHeaderCommuteView;
                case BASELINE_HOLDER:
                    if (mBaselineView == null) {
                        mBaselineView = new TitleSpinnerSpinnerViewHolder(inflater, parent, 22);
                    }
                    return mBaselineView;
                case COMMUTE_DAYS_HOLDER:
                    if (mCommuteDaysView == null) {
                        mCommuteDaysView = new TitleTextButtonViewHolder(inflater, parent, 23);
                    }
                    return mCommuteDaysView;
                case LEAVE_TIME_HOLDER:
                    if (mLeaveTimeView == null) {
                        mLeaveTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 24);
                    }
                    return mLeaveTimeView;
                case RETURN_TIME_HOLDER:
                    if (mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 25);
                    }
                    return mReturnTimeView;
                case MATCH_PREFERENCE_HOLDER:
                    if (mMatchPreferenceView == null) {
                        mMatchPreferenceView = new TitleSpinnerViewHolder(inflater, parent, 26);
                    }
                    return mMatchPreferenceView;
                case MODES_HOLDER:
                    if (mModesView == null) {
                        mModesView = new ModesViewHolder(inflater, parent, 27);
                    }
                    return mModesView;
                case CARPOOLING_ROLE_HOLDER:
                    if (mCarpoolingRoleView == null) {
                        mCarpoolingRoleView = new TitleSpinnerViewHolder(inflater, parent, 28);
                    }
                    return mCarpoolingRoleView;
                case CARPOOLING_VEHICLE_HOLDER:
                    if (mCarpoolingVehicleView == null) {
                        mCarpoolingVehicleView = new TitleRadioGroupViewHolder(inflater, parent, 29);
                    }
                    return mCarpoolingVehicleView;
                case SAVE_HEADER_HOLDER:
                    if (mHeaderSaveView == null) {
                        mHeaderSaveView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.SAVE_HEADER_VIEW);
                    }
                    return mHeaderSaveView;
                case SAVE_HOLDER:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(inflater, parent, ButtonViewHolder.SAVE_BUTTON_VIEW);
                    }
                    return mSaveView;
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }
        }

        /**
         * The binding is based on the item's returned viewtype above.
         * @param holder - one of the view holders above
         * @param position - the position in the backing list to bind/rebind
         */
        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {

            int listItem = mListItems.get(position);
            switch (listItem) {

                case HeaderViewHolder.GENERAL_HEADER_VIEW:
                    mHeaderGeneralView.bind(listItem);
                    break;
                case 2:
                    mUsernameView.bind(listItem);
                    break;
                case 3:
                    mFirstNameView.bind(listItem);
                    break;
                case 4:
                    mLastNameView.bind(listItem);
                    break;
                case 5:
                    mGenderView.bind(listItem);
                    break;
                case 6:
                    mSmokerView.bind(listItem);
                    break;
                case 7:
                    mLanguagesView.bind(listItem);
                    break;
                case 8:
                    mAboutMeView.bind(listItem);
                    break;
                case 9:
                    mTimeZoneView.bind(listItem);
                    break;

                case HeaderViewHolder.HOME_HEADER_VIEW:
                    mHeaderHomeView.bind(listItem);
                    break;
                case 11:
                    mHomeAddressView.bind(listItem);
                    break;
                case 12:
                    mHomeMapViewHolder.bind(listItem);
                    break;

                case HeaderViewHolder.ORG_HEADER_VIEW:
                    mHeaderOrgView.bind(listItem);
                    break;
                case 14:
                    mOrgNameView.bind(listItem);
                    break;
                case 15:
                    mOrgWebsiteView.bind(listItem);
                    break;
                case 16:
                    mOrgSubgroupView.bind(listItem);
                    break;
                case 17:
                    mOrgAffiliationView.bind(listItem);
                    break;
                case 18:
                    mOrgVerifyStatusView.bind(listItem);
                    break;
                case 19:
                    mOrgAddressView.bind(listItem);
                    break;
                case 20:
                    mOrgMapViewHolder.bind(listItem);
                    break;

                case HeaderViewHolder.COMMUTE_HEADER_VIEW:
                    mHeaderCommuteView.bind(listItem);
                    break;
                case 22:
                    mBaselineView.bind(listItem);
                    break;
                case 23:
                    mCommuteDaysView.bind(listItem);
                    break;
                case 24:
                    mLeaveTimeView.bind(listItem);
                    break;
                case 25:
                    mReturnTimeView.bind(listItem);
                    break;
                case 26:
                    mMatchPreferenceView.bind(listItem);
                    break;
                case 27:
                    mModesView.bind(listItem);
                    break;
                case 28:
                    mCarpoolingRoleView.bind(listItem);
                    break;
                case 29:
                    mCarpoolingVehicleView.bind(listItem);
                    break;

                case HeaderViewHolder.SAVE_HEADER_VIEW:
                    mHeaderSaveView.bind(listItem);
                    break;
                case ButtonViewHolder.SAVE_BUTTON_VIEW_ITEM:
                    mSaveView.bind(listItem);
                    break;
                case FooterViewHolder.FOOTER_VIEW:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * The viewtype is based on the list items, which correspond to the views in onCreateViewHolder().
         * It needs to be unique between every other viewtype.
         * @param position - position of the list item in the backing list
         * @return - the logical item id in the backing list, converted to a viewtype
         */
        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {

                case HeaderViewHolder.GENERAL_HEADER_VIEW:
                    return GENERAL_HEADER_HOLDER;
                case 2:
                    return USERNAME_HOLDER;
                case 3:
                    return FIRST_NAME_HOLDER;
                case 4:
                    return LAST_NAME_HOLDER;
                case 5:
                    return GENDER_HOLDER;
                case 6:
                    return SMOKER_HOLDER;
                case 7:
                    return LANGUAGES_HOLDER;
                case 8:
                    return ABOUT_ME_HOLDER;
                case 9:
                    return TIMEZONE_HOLDER;

                case HeaderViewHolder.HOME_HEADER_VIEW:
                    return HOME_HEADER_HOLDER;
                case 11:
                    return HOME_ADDRESS_HOLDER;
                case 12:
                    return HOME_MAP_HOLDER;

                case HeaderViewHolder.ORG_HEADER_VIEW:
                    return ORG_HEADER_HOLDER;
                case 14:
                    return ORG_NAME_HOLDER;
                case 15:
                    return ORG_WEBSITE_HOLDER;
                case 16:
                    return ORG_SUBGROUP_HOLDER;
                case 17:
                    return ORG_AFFILIATION_HOLDER;
                case 18:
                    return ORG_VERIFY_STATUS_HOLDER;
                case 19:
                    return ORG_ADDRESS_HOLDER;
                case 20:
                    return ORG_MAP_HOLDER;

                case HeaderViewHolder.COMMUTE_HEADER_VIEW:
                    return COMMUTE_HEADER_HOLDER;
                case 22:
                    return BASELINE_HOLDER;
                case 23:
                    return COMMUTE_DAYS_HOLDER;
                case 24:
                    return LEAVE_TIME_HOLDER;
                case 25:
                    return RETURN_TIME_HOLDER;
                case 26:
                    return MATCH_PREFERENCE_HOLDER;
                case 27:
                    return MODES_HOLDER;
                case 28:
                    return CARPOOLING_ROLE_HOLDER;
                case 29:
                    return CARPOOLING_VEHICLE_HOLDER;

                case HeaderViewHolder.SAVE_HEADER_VIEW:
                    return SAVE_HEADER_HOLDER;
                case ButtonViewHolder.SAVE_BUTTON_VIEW_ITEM:
                    return SAVE_HOLDER;

                default:
                    return FOOTER_HOLDER;
            }
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int resource) {
            super(inflater.inflate(resource, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * --------------------- HeaderViewHolder ---------------------
     */
    private class HeaderViewHolder extends ProfileViewHolder {

        private static final int GENERAL_HEADER_VIEW = 1;
        private static final int HOME_HEADER_VIEW = 10;
        private static final int ORG_HEADER_VIEW = 13;
        private static final int COMMUTE_HEADER_VIEW = 21;
        private static final int SAVE_HEADER_VIEW = 30;

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int whichTypeView) {
            super(inflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            mTitleTextView.setClickable(false);

            switch (whichTypeView) {
                case GENERAL_HEADER_VIEW:
                    mTitleTextView.setText("General");
                    break;
                case HOME_HEADER_VIEW:
                    mTitleTextView.setText("Home");
                    break;
                case ORG_HEADER_VIEW:
                    mTitleTextView.setText("Organization");
                    break;
                case COMMUTE_HEADER_VIEW:
                    mTitleTextView.setText("Commute");
                    break;
                case SAVE_HEADER_VIEW:
                    mTitleTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * --------------------- ButtonViewHolder ---------------------
     */
    private class ButtonViewHolder extends ProfileViewHolder {

        // list item id of the save button
        private static final int SAVE_BUTTON_VIEW = 31;
        private static final int SAVE_BUTTON_VIEW_ITEM = SAVE_BUTTON_VIEW;

        private Button mButton;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int whichTypeView) {
            super(inflater, parent, R.layout.list_item_button);

            itemView.setClickable(false);

            mButton = (Button) itemView.findViewById(R.id.button);

            mButton.setClickable(true);

            switch (whichTypeView) {
                case SAVE_BUTTON_VIEW:
                    mButton.setText("Save");

                    if (getActivity() != null) {
                        Resources resources = getActivity().getResources();
                        mButton.setBackgroundColor(resources.getColor(R.color.colorSecondary));
                    }

                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSave();
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * --------------------- FooterViewHolder ---------------------
     */
    private class FooterViewHolder extends ProfileViewHolder {

        private static final int FOOTER_VIEW = 32;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

}
