package com.peldaria.qummute.controller;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.Format;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private List<Date> mAllowableTripDates;
    private boolean mCanEdit;
    private List<TripMode> mModes;
    private String mSelectLabel;
    private Date mSelectedDepartDate;
    private TripTime mSelectedDepartTime;
    private TripMode mSelectedMode;
    private Date mSelectedReturnDate;
    private TripTime mSelectedReturnTime;
    private int mSelectedRoundTrip;
    private TripProfile mSelectedSavedProfile;
    private Date mSelectedStartingDate;
    private int mSelectedTravelers;
    private List<String> mTravelers;
    private Trip mTrip;
    private List<TripTime> mTripTimes;

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int position) {
            itemView.setTag(position);
        }

        @Override
        public void onClick(View view) {
        }

    }

    private class TitleSpinnerViewHolder extends RecordTripViewHolder {

        private ModesSpinnerAdapter mModesSpinnerAdapter;
        // Set right before a selection is made from code.
        private boolean mForceSelection;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseSpinner mSpinner;
        private int mListItem;

        private void updateLayout() {

            switch (mListItem) {

                // Saved trip profiles.
                case 2:

                    if (mSelectedSavedProfile != null) {
                        for (int i = 0; i < TripProfiles.get().getProfiles().size(); i++) {
                            if (TripProfiles.get().getProfiles().get(i).getTripProfileId() == mSelectedSavedProfile.getTripProfileId()) {
                                mForceSelection = true;
                                getSpinner().setSelection(i);
                                break;
                            }
                        }
                    } else {
                        mForceSelection = true;
                        getSpinner().setSelection(0);
                    }

                    updateStatus(null, null);

                    break;

                // Number of travelers.
                case 20:

                    for (int i = 1; i <= mTravelers.size(); i++) {
                        if (mSelectedTravelers == i) {
                            mForceSelection = true;
                            getSpinner().setSelection(i - 1);
                            break;
                        }
                    }

                    updateStatus(null, null);

                    break;

                // Travel mode.
                case 3:

                    if (mSelectedMode != null) {
                        for (int i = 0; i < getSpinner().getCount(); i++) {
                            Object item = getSpinner().getItemAtPosition(i);
                            if (mSelectedMode.getFullName().equals(item)) {
                                mForceSelection = true;
                                getSpinner().setSelection(i);
                                mModesSpinnerAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        mForceSelection = true;
                        getSpinner().setSelection(0);
                    }

                    updateStatus(null, null);

                    break;

                // Starting date.
                case 26:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedStartingDate);

                    updateStatus(null, null);

                    break;

                // Depart date.
                case 16:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedDepartDate);

                    switch (mSelectedMode.getMode()) {
                        case 12:
                            mTitleTextView.setText("Week of:");
                            break;
                        case 8:
                        case 15:
                            mTitleTextView.setText("Date:");
                            break;
                        default:
                            if (mSelectedRoundTrip == 2) {
                                mTitleTextView.setText("Depart date:");
                            } else {
                                mTitleTextView.setText("Date:");
                            }
                            break;
                    }

                    updateStatus(mSelectedDepartDate, null);

                    break;

                // Depart time.
                case 17:

                    selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);

                    updateStatus(null, mSelectedDepartTime);

                    break;

                // Return date.
                case 18:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedReturnDate);

                    updateStatus(mSelectedReturnDate, null);

                    break;

                // Return time.
                case 19:

                    selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);

                    updateStatus(null, mSelectedReturnTime);

                    break;
            }
        }

        private void updateStatus(Date date, TripTime time) {

            if (mListItem == 3) {
                if (mSelectedMode != null) {
                    String modeName = mSelectedMode.getFullName();
                    // Name the service a read-only trip was imported from.
                    if (mTrip != null && !mCanEdit && !(mTrip.getMethod() == 3) && mTrip.getMethod() == 2) {
                        switch (mTrip.getSource()) {
                            case 2:
                                modeName += " (Strava)";
                                break;
                            case 4:
                                modeName += " (UberPOOL)";
                                break;
                            case 5:
                                modeName += " (Lyft Shared)";
                                break;
                            case 3:
                                if (mTrip.getSourceDescription() != null && mTrip.getSourceDescription().length() > 0) {
                                    String courseDescription = mTrip.getSourceDescription().toLowerCase();
                                    if (courseDescription.contains("mywalk")) {
                                        modeName += " (MapMyWalk)";
                                    } else if (courseDescription.contains("myride")) {
                                        modeName += " (MapMyRide)";
                                    } else if (courseDescription.contains("myhike")) {
                                        modeName += " (MapMyHike)";
                                    } else if (courseDescription.contains("myrun")) {
                                        modeName += " (MapMyRun)";
                                    } else if (courseDescription.contains("myfitness")) {
                                        modeName += " (MapMyFitness)";
                                    }
                                }
                                break;
                            case 6:
                                modeName += " (Hytch)";
                                break;
                            case 8:
                                modeName += " (Love to Ride)";
                                break;
                            case 7:
                                modeName += " (Scoop)";
                                break;
                        }
                    }
                    mStatusTextView.setText(modeName);
                } else {
                    mStatusTextView.setText(mModesSpinnerAdapter.getItemSpannableString(getSpinner().getSelectedItemPosition()));
                }
            } else {
                if (date != null) {
                    mStatusTextView.setText(Format.get().dateDDMM(date));
                } else if (time != null) {
                    mStatusTextView.setText(time.getName());
                } else {
                    mStatusTextView.setText((String) getSpinner().getSelectedItem());
                }
            }

            if (mCanEdit) {
                mSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            } else {
                mSpinner.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        private void selectSpinnerViewDate(List<Date> dates, Date selectedDate) {

            if (selectedDate != null) {
                for (int i = 0; i < dates.size(); i++) {
                    Date date = dates.get(i);
                    if (Calendar.get().dateSameAsDate(date, selectedDate)) {
                        mForceSelection = true;
                        getSpinner().setSelection(i);
                        break;
                    }
                }
            }
        }

        private void selectSpinnerViewTime(List<TripTime> times, TripTime selectedTime) {

            if (selectedTime != null) {
                for (int i = 0; i < times.size(); i++) {
                    TripTime time = times.get(i);
                    if (time.getTime() == selectedTime.getTime()) {
                        mForceSelection = true;
                        getSpinner().setSelection(i);
                        break;
                    }
                }
            }
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_spinner);

            mListItem = listItem;
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_spinner_title_textview);
            mStatusTextView = (TextView) itemView.findViewById(R.id.title_spinner_status_textview);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.title_spinner_spinner);
        }

        final RecordTripFragment getOuterFragment() {
            return RecordTripFragment.this;
        }

    }

    private class HeaderViewHolder extends RecordTripViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);

            mTitleTextView.setClickable(false);

            switch (listItem) {
                case 32:
                    mTitleTextView.setText("");
                    break;
                case 13:
                    mTitleTextView.setText("Details");
                    break;
                case 36:
                    mTitleTextView.setText("Benefits");
                    break;
                case 5:
                    mTitleTextView.setText("Route");
                    break;
                case 1:
                    mTitleTextView.setText("Type");
                    break;
            }

        }

        private void bind(int position) {
            super.bind(position);
        }

    }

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
            Date tripDate = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(tripDate);
        }

    }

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
            TripTime tripTime = mTripTimes.get(position);
            return tripTime.getName();
        }

    }

    private class ModesSpinnerAdapter extends BaseSpinnerAdapter {

        private ModesSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
        }

        @Override
        public int getCount() {
            if (mSelectedMode != null) {
                return mModes.size();
            } else {
                return mModes.size() + 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public Object getItem(int position) {
            if (mSelectedMode != null) {
                TripMode mode = mModes.get(position);
                return mode.getFullName();
            }
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }
            if (position == 0) {
                return getNoSelectionText();
            }
            TripMode mode = mModes.get(position - 1);
            return mode.getFullName();
        }

        public SpannableString getItemSpannableString(int position) {
            if (mSelectedMode != null) {
                TripMode mode = mModes.get(position);
                return mode.nameWithIcon();
            }
            Object item = super.getItem(position);
            if (item != null) {
                return null;
            }
            if (position == 0) {
                return new SpannableString(getNoSelectionText());
            }
            TripMode mode = mModes.get(position - 1);
            return mode.nameWithIcon();
        }

    }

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

    }

    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {

        private ReturnTimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            if (mSelectedReturnTime == null) {
                return mTripTimes.size() + 1;
            } else {
                return mTripTimes.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mSelectedReturnTime == null) {
                if (position == 0) {
                    return "- Select -";
                } else {
                    TripTime tripTime = mTripTimes.get(position - 1);
                    return tripTime.getName();
                }
            } else {
                TripTime tripTime = mTripTimes.get(position);
                return tripTime.getName();
            }
        }

    }

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {

        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), "new trip", 0);
        }

        @Override
        public int getCount() {
            return TripProfiles.get().getProfiles().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }
            if (position == 0) {
                return getNoSelectionText();
            }
            TripProfileListing profileListing = TripProfiles.get().getProfiles().get(position - 1);
            return profileListing.getName();
        }

    }

}
