package com.peldaria.qummute.controller;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Date mSelectedDepartDate;
    private TripTime mSelectedDepartTime;

    private Date mSelectedReturnDate;
    private TripTime mSelectedReturnTime;

    private List<Date> mAllowableTripDates;
    private List<TripTime> mTripTimes;
    private List<TripMode> mModes;
    private TripMode mSelectedMode;
    private TripProfile mSelectedSavedProfile;
    private int mSelectedTravelers;

    private Date mSelectedStartingDate;

    private TitleSpinnerViewHolder mModeView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mStartingDateView;
    private RideshareMembersViewHolder mMembersView;

    private CalloutView mCalloutError;

    private SystemActivityDialog mSystemActivityDialog;

    private class TravelersSpinnerAdapter extends BaseSpinnerAdapter {
        private TravelersSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTravelers.size();
        }

        @Override
        public Object getItem(int position) {
            return mTravelers.get(position);
        }
    }//End TravelersSpinnerAdapter

    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {
        private TimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTripTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTripTimes.get(position).getName();
        }
    }//End TimeSpinnerAdapter

    private class DateSpinnerAdapter extends BaseSpinnerAdapter {
        private DateSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mAllowableTripDates.size();
        }

        @Override
        public Object getItem(int position) {
            Date date = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(date);
        }
    }//End DateSpinnerAdapter

    // =================================
    //       mSavedProfilesView
    // =================================

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {
        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), "new trip", 0);
        }

        @Override
        public int getCount() {
            return (TripProfiles.get().getProfiles().size() + 1);
        }

        @Override
        public Object getItem(int position) {
            Object object = super.getItem(position);
            if (object != null) {
                return object;

            } else if (position == 0) {
                return (getNoSelectionText());

            } else {
                return (TripProfiles.get().getProfiles().get(position - 1).getName());
            }
        }

    }//End SavedProfilesSpinnerAdapter

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {

        }
    }//End RecordTripViewHolder

    private class TitleSpinnerViewHolder extends RecordTripViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseSpinner mSpinner;

        private boolean mForceSelection;//When set, the next mode change is not animated; cleared after each selection

        private ModesSpinnerAdapter mModesSpinnerAdapter;

        private int mListItem;

        private TitleSpinnerViewHolder(LayoutInflater layoutinflater, ViewGroup parent, int listItem) {
            super(layoutinflater, parent, R.layout.list_item_title_spinner_status);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mSpinner = itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            mSpinner.performClick();

                            mCalloutError.hide();
                            return (false);
                        }
                    });

            switch (listItem) {
                case 3://Mode
                    mTitleTextView.setText("Mode:");
                    configureTypeTitle(mTitleTextView);

                    mModesSpinnerAdapter = new ModesSpinnerAdapter();
                    mSpinner.setAdapter(mModesSpinnerAdapter);
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true) {
                                        if (mSelectedMode == null) {
                                            if (position > 0) {
                                                mSelectedMode = mModes.get(position - 1);
                                            }
                                        } else {
                                            mSelectedMode = mModes.get(position);
                                        }

                                        if (mSelectedMode != null) {
                                            //These modes need an organization location
                                            if (Locations.get().haveOrganizationLocation() == false
                                                    && (mSelectedMode.getMode() == 8
                                                    || mSelectedMode.getMode() == 12
                                                    || mSelectedMode.getMode() == 15)) {

                                                if (mSelectedMode.getMode() == 15) {
                                                    showOrgRequiredForBrownBagDialog();
                                                } else {
                                                    showOrgRequiredForTelecommuteCompWeekDialog();
                                                }

                                                mSelectedMode = null;
                                                mModeView.getSpinner().setSelection(0);
                                            } else {
                                                updateSectionsAndTitlesAndAnimate(!mForceSelection);

                                                if (mSelectedMode != null) {
                                                    updateMap();
                                                }
                                            }
                                        }
                                    }

                                    mForceSelection = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 2://Saved profiles
                    mTitleTextView.setText("New/saved?");
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(new SavedProfilesSpinnerAdapter());
                    updateLayout();
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true) {
                                        if (position > 0) {
                                            TripProfileListing tripProfileListing = TripProfiles.get().getProfiles().get(position - 1);

                                            //These modes need an organization location
                                            if (Locations.get().haveOrganizationLocation() == false
                                                    && (tripProfileListing.getMode() == 8
                                                    || tripProfileListing.getMode() == 12
                                                    || tripProfileListing.getMode() == 15)) {

                                                if (tripProfileListing.getMode() == 15) {
                                                    showOrgRequiredForBrownBagDialog();
                                                } else {
                                                    showOrgRequiredForTelecommuteCompWeekDialog();
                                                }

                                                mSelectedSavedProfile = null;
                                                mSavedProfilesView.getSpinner().setSelection(0);
                                            } else {
                                                mSelectedSavedProfile = new TripProfile();
                                                mSelectedSavedProfile.setTripProfileId(tripProfileListing.getTripProfileId());
                                                mSelectedSavedProfile.setName(tripProfileListing.getName());

                                                mSystemActivityDialog.showLoading(false);
                                                mSelectedSavedProfile.fetchTripProfile(getActivity());
                                            }
                                        }
                                    }

                                    mForceSelection = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 16://Depart date
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedDepartDate = mAllowableTripDates.get(position);

                                        mSelectedReturnDate = new Date(mSelectedDepartDate.getTime());
                                        if (mReturnDateView != null) {
                                            mReturnDateView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 18://Return date
                    mTitleTextView.setText("Return date:");
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedReturnDate = mAllowableTripDates.get(position);
                                        if (mReturnDateView != null) {
                                            mReturnDateView.updateLayout();
                                        }

                                        if (mSelectedDepartDate == null || mSelectedDepartDate.getTime() > mSelectedReturnDate.getTime()) {
                                            mSelectedDepartDate = new Date(mSelectedReturnDate.getTime());
                                            if (mDepartDateView != null) {
                                                mDepartDateView.updateLayout();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 17://Depart time
                    mTitleTextView.setText("Depart time:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    mSpinner.performClick();

                                    mCalloutError.hide();

                                    if (mSelectedDepartTime == null) {
                                        hideSpinnerDropDown(mSpinner);

                                        for (TripTime tripTime : mTripTimes) {
                                            if (tripTime.getTime() == 7 * 60 + 30) {//7:30a
                                                mSelectedDepartTime = tripTime;
                                                selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);
                                                updateStatus(null, mSelectedDepartTime);

                                                break;
                                            }
                                        }
                                        return (true);
                                    }

                                    return (false);
                                }
                            });
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mTripTimes.size()) {
                                        mSelectedDepartTime = mTripTimes.get(position);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 19://Return time
                    mTitleTextView.setText("Return time:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    mSpinner.performClick();

                                    mCalloutError.hide();

                                    if (mSelectedReturnTime == null) {
                                        hideSpinnerDropDown(mSpinner);

                                        for (TripTime tripTime : mTripTimes) {
                                            if (tripTime.getTime() == 16 * 60) {//4:00p
                                                mSelectedReturnTime = tripTime;
                                                selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);
                                                updateStatus(null, mSelectedReturnTime);

                                                break;
                                            }
                                        }
                                        return (true);
                                    }

                                    return (false);
                                }
                            });
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mTripTimes.size()) {
                                        mSelectedReturnTime = mTripTimes.get(position);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 20://Travelers
                    mTitleTextView.setText("Travelers:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TravelersSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true) {
                                        mSelectedTravelers = position + 1;

                                        if (mMembersView != null) {
                                            mMembersView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 26://Starting date
                    mTitleTextView.setText("Starting on:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedStartingDate = mAllowableTripDates.get(position);

                                        if (mStartingDateView != null) {
                                            mStartingDateView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

    }//End TitleSpinnerViewHolder

}//End RecordTripFragment
