package com.peldaria.qummute.controller;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.google.android.gms.maps.model.Polyline;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Polyline mRoute;

    private List<Integer> mListItems;

    private HeaderViewHolder mHeaderTypeView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mModeView;
    private TitleRadioGroup3ViewHolder mModesView;
    private HeaderViewHolder mHeaderRouteView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterView;
    private HeaderViewHolder mHeaderDetailsView;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleSpinnerViewHolder mTravelersView;
    private RideshareMembersViewHolder mMembersView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private TitleRadioGroupViewHolder mDidDriveView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private DaysHoursViewHolder mDaysHoursView;
    private TitleTextViewHolder mCompDayView;
    private DaysDriversViewHolder mDaysDriversView;
    private TitleTextInputViewHolder mTripNameView;
    private HeaderViewHolder mHeaderRecordView;
    private ButtonViewHolder mRecordButtonView;
    private ButtonViewHolder mEditButtonView;
    private ButtonViewHolder mDeleteButtonView;
    private HeaderViewHolder mHeaderBenefitsView;
    private TitleTextButtonViewHolder mPointsView;
    private TitleTextButtonViewHolder mMilesView;
    private TitleTextButtonViewHolder mGasView;
    private TitleTextButtonViewHolder mSavingsView;
    private TitleTextButtonViewHolder mCaloriesView;
    private TitleTextButtonViewHolder mEmissionsView;
    private FooterViewHolder mFooterView;

    @Override
    public String getTAG() {
        return "QM_RecordTripFragment";
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int mListItem) {
            super(inflater.inflate(mListItem, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int mListItem) {
            itemView.setTag(mListItem);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class RecordTripAdapter extends RecyclerView.Adapter<RecordTripViewHolder> {

        List<Integer> mListItems;

        private RecordTripAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public RecordTripViewHolder onCreateViewHolder(ViewGroup parent, int mListItem) {
            Log.d("QM_RecordTripFragment", "onCreateViewHolder: ");
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (mListItem) {
            case 101:
                if (mHeaderTypeView == null) mHeaderTypeView = new HeaderViewHolder(inflater, parent,
                        1);
                return mHeaderTypeView;
            case 102:
                if (mSavedProfilesView == null) mSavedProfilesView = new TitleSpinnerViewHolder(
                        inflater, parent, 2);
                return mSavedProfilesView;
            case 103:
                if (mModeView == null) mModeView = new TitleSpinnerViewHolder(
                        inflater, parent, 3);
                return mModeView;

            case 104:
                if (mModesView == null) mModesView = new TitleRadioGroup3ViewHolder(inflater,
                        parent, 4);
                return mModesView;
            case 105:
                if (mHeaderRouteView == null) mHeaderRouteView = new HeaderViewHolder(inflater,
                        parent, 5);
                return mHeaderRouteView;
            case 106:
                if (mAddress1View == null) mAddress1View = new TitleTextButtonViewHolder(inflater,
                        parent, 6);
                return mAddress1View;
            case 107:
                if (mAddress2View == null) mAddress2View = new TitleTextButtonViewHolder(inflater,
                        parent, 7);
                return mAddress2View;
            case 108:
                if (mAddress3View == null) mAddress3View = new TitleTextButtonViewHolder(inflater,
                        parent, 8);
                return mAddress3View;
            case 109:
                if (mAddress4View == null) mAddress4View = new TitleTextButtonViewHolder(inflater,
                        parent, 9);
                return mAddress4View;
            case 110:
                if (mAddress5View == null) mAddress5View = new TitleTextButtonViewHolder(inflater,
                        parent, 10);
                return mAddress5View;
            case 111:
                if (mMapViewHolder == null) mMapViewHolder = new MapViewHolder(inflater, parent,
                        11);
                return mMapViewHolder;
            case 112:
                if (mMapFooterView == null) mMapFooterView = new MapFooterViewHolder(inflater,
                        parent, 12);
                return mMapFooterView;

            case 113:
                if (mHeaderDetailsView == null) mHeaderDetailsView = new HeaderViewHolder(inflater,
                        parent, 13);
                return mHeaderDetailsView;
            case 114:
                if (mCommutingView == null) mCommutingView = new TitleRadioGroupViewHolder(inflater,
                        parent, 14);
                return mCommutingView;
            case 115:
                if (mRoundTripView == null) mRoundTripView = new TitleRadioGroupViewHolder(inflater,
                        parent, 15);
                return mRoundTripView;
            case 116:
                if (mDepartDateView == null) mDepartDateView = new TitleSpinnerViewHolder(inflater,
                        parent, 16);
                return mDepartDateView;
            case 117:
                if (mDepartTimeView == null) mDepartTimeView = new TitleSpinnerViewHolder(inflater,
                        parent, 17);
                return mDepartTimeView;
            case 118:
                if (mReturnDateView == null) mReturnDateView = new TitleSpinnerViewHolder(inflater,
                        parent, 18);
                return mReturnDateView;
            case 119:
                if (mReturnTimeView == null) mReturnTimeView = new TitleSpinnerViewHolder(inflater,
                        parent, 19);
                return mReturnTimeView;
            case 126:
                if (mStartingDateView == null) mStartingDateView = new TitleSpinnerViewHolder(
                        inflater, parent, 26);
                return mStartingDateView;
            case 120:
                if (mTravelersView == null) mTravelersView = new TitleSpinnerViewHolder(inflater,
                        parent, 20);
                return mTravelersView;
            case 121:
                if (mMembersView == null) mMembersView = new RideshareMembersViewHolder(inflater,
                        parent, 21);
                return mMembersView;
            case 122:
                if (mRecordWeeklyView == null) mRecordWeeklyView = new TitleRadioGroupViewHolder(
                        inflater, parent, 22);
                return mRecordWeeklyView;
            case 123:
                if (mDidDriveView == null) mDidDriveView = new TitleRadioGroupViewHolder(inflater,
                        parent, 23);
                return mDidDriveView;
            case 124:
                if (mSaveProfileView == null) mSaveProfileView = new TitleRadioGroupViewHolder(
                        inflater, parent, 24);
                return mSaveProfileView;

            case 128:
                if (mDaysHoursView == null) mDaysHoursView = new DaysHoursViewHolder(inflater,
                        parent, 28);
                return mDaysHoursView;
            case 129:
                if (mCompDayView == null) mCompDayView = new TitleTextViewHolder(inflater, parent,
                        29);
                return mCompDayView;
            case 130:
                if (mDaysDriversView == null) mDaysDriversView = new DaysDriversViewHolder(inflater,
                        parent, 30);
                return mDaysDriversView;
            case 131:
                if (mTripNameView == null) mTripNameView = new TitleTextInputViewHolder(inflater,
                        parent, 31);
                return mTripNameView;

            case 132:
                if (mHeaderRecordView == null) mHeaderRecordView = new HeaderViewHolder(inflater,
                        parent, 32);
                return mHeaderRecordView;
            case 133:
                if (mRecordButtonView == null) mRecordButtonView = new ButtonViewHolder(inflater,
                        parent, 33);
                return mRecordButtonView;
            case 134:
                if (mEditButtonView == null) mEditButtonView = new ButtonViewHolder(inflater, parent,
                        34);
                return mEditButtonView;
            case 135:
                if (mDeleteButtonView == null) mDeleteButtonView = new ButtonViewHolder(inflater,
                        parent, 35);
                return mDeleteButtonView;

            case 136:
                if (mHeaderBenefitsView == null) mHeaderBenefitsView = new HeaderViewHolder(
                        inflater, parent, 36);
                return mHeaderBenefitsView;
            case 137:
                if (mPointsView == null) mPointsView = new TitleTextButtonViewHolder(inflater,
                        parent, 37);
                return mPointsView;
            case 138:
                if (mMilesView == null) mMilesView = new TitleTextButtonViewHolder(inflater,
                        parent, 38);
                return mMilesView;
            case 139:
                if (mGasView == null) mGasView = new TitleTextButtonViewHolder(inflater,
                        parent, 39);
                return mGasView;
            case 140:
                if (mSavingsView == null) mSavingsView = new TitleTextButtonViewHolder(inflater,
                        parent, 40);
                return mSavingsView;
            case 141:
                if (mCaloriesView == null) mCaloriesView = new TitleTextButtonViewHolder(inflater,
                        parent, 41);
                return mCaloriesView;
            case 142:
                if (mEmissionsView == null) mEmissionsView = new TitleTextButtonViewHolder(
                        inflater, parent, 42);
                return mEmissionsView;

            default:
                if (mFooterView == null) mFooterView = new FooterViewHolder(inflater, parent);
                return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(RecordTripViewHolder holder,
                int position) {
            Log.d("QM_RecordTripFragment", "onBindViewHolder: ");
            int mListItem = mListItems.get(position);
            switch (mListItem) {
            case 1:
                mHeaderTypeView.bind(mListItem);
                break;
            case 3:
                mModeView.bind(mListItem);
                break;
            case 4:
                mModesView.bind(mListItem);
                break;
            case 6:
                mAddress1View.bind(mListItem);
                break;
            case 7:
                mAddress2View.bind(mListItem);
                break;
            case 8:
                mAddress3View.bind(mListItem);
                break;
            case 9:
                mAddress4View.bind(mListItem);
                break;
            case 10:
                mAddress5View.bind(mListItem);
                break;
            case 5:
                mHeaderRouteView.bind(mListItem);
                break;
            case 11:
                mMapViewHolder.bind(mListItem);
                break;
            case 12:
                mMapFooterView.bind(mListItem);
                break;
            case 13:
                mHeaderDetailsView.bind(mListItem);
                break;
            case 14:
                mCommutingView.bind(mListItem);
                break;
            case 15:
                mRoundTripView.bind(mListItem);
                break;
            case 16:
                mDepartDateView.bind(mListItem);
                break;
            case 17:
                mDepartTimeView.bind(mListItem);
                break;
            case 18:
                mReturnDateView.bind(mListItem);
                break;
            case 19:
                mReturnTimeView.bind(mListItem);
                break;
            case 20:
                mTravelersView.bind(mListItem);
                break;
            case 21:
                mMembersView.bind(mListItem);
                break;
            case 22:
                mRecordWeeklyView.bind(mListItem);
                break;
            case 23:
                mDidDriveView.bind(mListItem);
                break;
            case 24:
                mSaveProfileView.bind(mListItem);
                break;
            case 2:
                mSavedProfilesView.bind(mListItem);
                break;
            case 26:
                mStartingDateView.bind(mListItem);
                break;
            case 28:
                mDaysHoursView.bind(mListItem);
                break;
            case 29:
                mCompDayView.bind(mListItem);
                break;
            case 30:
                mDaysDriversView.bind(mListItem);
                break;
            case 31:
                mTripNameView.bind(mListItem);
                break;
            case 32:
                mHeaderRecordView.bind(mListItem);
                break;
            case 33:
                mRecordButtonView.bind(mListItem);
                break;
            case 34:
                mEditButtonView.bind(mListItem);
                break;
            case 35:
                mDeleteButtonView.bind(mListItem);
                break;
            case 36:
                mHeaderBenefitsView.bind(mListItem);
                break;
            case 37:
                mPointsView.bind(mListItem);
                break;
            case 38:
                mMilesView.bind(mListItem);
                break;
            case 39:
                mGasView.bind(mListItem);
                break;
            case 40:
                mSavingsView.bind(mListItem);
                break;
            case 41:
                mCaloriesView.bind(mListItem);
                break;
            case 42:
                mEmissionsView.bind(mListItem);
                break;
            case 43:
                mFooterView.bind(mListItem);
                break;
            default:
                break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int pos) {
            Log.d("QM_RecordTripFragment", "getItemViewType: ");
            switch (mListItems.get(pos)) {
            case 1:
                return 101;
            case 3:
                return 103;
            case 4:
                return 104;
            case 6:
                return 106;
            case 7:
                return 107;
            case 8:
                return 108;
            case 9:
                return 109;
            case 10:
                return 110;
            case 5:
                return 105;
            case 11:
                return 111;
            case 12:
                return 112;
            case 13:
                return 113;
            case 14:
                return 114;
            case 15:
                return 115;
            case 16:
                return 116;
            case 17:
                return 117;
            case 18:
                return 118;
            case 19:
                return 119;
            case 20:
                return 120;
            case 21:
                return 121;
            case 22:
                return 122;
            case 23:
                return 123;
            case 24:
                return 124;
            case 2:
                return 102;
            case 26:
                return 126;
            case 28:
                return 128;
            case 29:
                return 129;
            case 30:
                return 130;
            case 31:
                return 131;
            case 32:
                return 132;
            case 33:
                return 133;
            case 34:
                return 134;
            case 35:
                return 135;
            case 36:
                return 136;
            case 37:
                return 137;
            case 38:
                return 138;
            case 39:
                return 139;
            case 40:
                return 140;
            case 41:
                return 141;
            case 42:
                return 142;
            default:
                return 143;
            }
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private class MapFooterViewHolder extends RecordTripViewHolder {

        private TextView mTextView;

        private MapFooterViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_map_footer);
            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.text_view);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance()); // Make link clickable

            // Hide map footer approximate disclaimer if no route on map
            if (mRoute == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
            }
            // Clickable part of string
            String defaultText = "Route shown is " + "approximate";
            SpannableString spannableText = new SpannableString(defaultText);
            int startIndex = defaultText.indexOf("approximate");
            int stopIndex = startIndex + 11;
            spannableText.setSpan(explainRouteClickableSpan(),
                    startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTextView.setText(spannableText);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        private void showRouteDisclaimer() {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    private class HeaderViewHolder extends RecordTripViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int mListItem) {
            super(inflater, parent, R.layout.list_item_header);
            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
            switch (mListItem) {
            case 1:
                mTitleTextView.setText("Type");
                break;
            case 5:
                mTitleTextView.setText("Route");
                break;
            case 13:
                mTitleTextView.setText("Details");
                break;
            case 32:
                mTitleTextView.setText("");
                break;
            case 36:
                mTitleTextView.setText("Benefits");
                break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class FooterViewHolder extends RecordTripViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

}
