package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    private CalloutView mCalloutError;

    private String mSelectLabel;
    private List<Gender> mGenders;
    private BaselineCommute mBaselineCommute;
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;

    private boolean mShowedBaselineClarification;

    private AlertDialog mCurrentAlertDialog;

    private int mGender;
    private boolean mRideshare;
    private boolean mBike;
    private boolean mWalk;
    private boolean mTransit;

    private Bundle mSavedInstanceState;

    private MapView mHomeMapView;
    private MapView mOrgMapView;

    private abstract class ProfileViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }

        private void bind(int position) {
            itemView.setTag(position);
        }

        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }
    }

    private class BaselineDaysSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return mBaselineCommute.getDays().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object superItem = super.getItem(position);
            if (superItem != null) {
                return superItem;
            }

            if (position == 0) {
                return mSelectLabel;
            } else {
                BaselineCommuteDays baselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                return baselineCommuteDays.getName();
            }
        }

        private BaselineDaysSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
            if (mBaselineCommute == null) {
                mBaselineCommute = new BaselineCommute();
            }
        }
    }

    private class BaselineModesSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return mBaselineCommute.getModes().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object superItem = super.getItem(position);
            if (superItem != null) {
                return superItem;
            }

            if (position == 0) {
                return mSelectLabel;
            } else {
                BaselineCommuteMode baselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                return baselineCommuteMode.getName();
            }
        }

        private BaselineModesSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
            if (mBaselineCommute == null) {
                mBaselineCommute = new BaselineCommute();
            }
        }
    }

    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        @Override
        public int getCount() {
            if (mGender == 1) {
                return mGenders.size() + 1;
            } else {
                return mGenders.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mGender == 1) {
                if (position == 0) {
                    return mSelectLabel;
                } else {
                    Gender gender = mGenders.get(position - 1);
                    return gender.getName();
                }
            } else {
                Gender gender = mGenders.get(position);
                return gender.getName();
            }
        }

        private GenderSpinnerAdapter() {
            super(getActivity(), mGender == 1 ? mSelectLabel : null, 0);
        }
    }

    private class ModesViewHolder extends ProfileViewHolder {
        private RadioGroup mRideshareRadioGroup;
        private RadioGroup mBikeRadioGroup;
        private RadioGroup mWalkRadioGroup;
        private RadioGroup mTransitRadioGroup;

        private RadioButton mRideshareYesButton;
        private RadioButton mRideshareNoButton;
        private RadioButton mBikeYesButton;
        private RadioButton mBikeNoButton;
        private RadioButton mWalkYesButton;
        private RadioButton mWalkNoButton;
        private RadioButton mTransitYesButton;
        private RadioButton mTransitNoButton;

        private TextView mTitleTextView;
        private TextView mRideshareTextView;
        private TextView mBikeTextView;
        private TextView mWalkTextView;
        private TextView mTransitTextView;

        private boolean mSettingInitialState;
        private ConstraintLayout mConstraintLayout;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public RadioGroup getRideshareRadioGroup() {
            return mRideshareRadioGroup;
        }

        public RadioGroup getBikeRadioGroup() {
            return mBikeRadioGroup;
        }

        public RadioGroup getWalkRadioGroup() {
            return mWalkRadioGroup;
        }

        public RadioGroup getTransitRadioGroup() {
            return mTransitRadioGroup;
        }

        public RadioButton getRideshareYesButton() {
            return mRideshareYesButton;
        }

        public RadioButton getRideshareNoButton() {
            return mRideshareNoButton;
        }

        public RadioButton getBikeYesButton() {
            return mBikeYesButton;
        }

        public RadioButton getBikeNoButton() {
            return mBikeNoButton;
        }

        public RadioButton getWalkYesButton() {
            return mWalkYesButton;
        }

        public RadioButton getWalkNoButton() {
            return mWalkNoButton;
        }

        public RadioButton getTransitYesButton() {
            return mTransitYesButton;
        }

        public RadioButton getTransitNoButton() {
            return mTransitNoButton;
        }

        private void bind(int position) {
            super.bind(position);

            mSettingInitialState = true;

            if (User.get(getActivity()).getProfileUpdatedDate() == null) {
                if (!Branding.get(getActivity()).isForceModeSelection()) {
                    mRideshareYesButton.setChecked(true);
                    mBikeYesButton.setChecked(true);
                    mWalkYesButton.setChecked(true);
                    mTransitYesButton.setChecked(true);
                }
            } else {
                if (!User.get(getActivity()).isProfileExpired() || (User.get(getActivity()).isProfileExpired() && !User.get(getActivity()).isProfileModeSelectRequired())) {
                    if (mRideshare) {
                        mRideshareYesButton.setChecked(true);
                    } else {
                        mRideshareNoButton.setChecked(true);
                    }

                    if (mBike) {
                        mBikeYesButton.setChecked(true);
                    } else {
                        mBikeNoButton.setChecked(true);
                    }

                    if (mWalk) {
                        mWalkYesButton.setChecked(true);
                    } else {
                        mWalkNoButton.setChecked(true);
                    }

                    if (mTransit) {
                        mTransitYesButton.setChecked(true);
                    } else {
                        mTransitNoButton.setChecked(true);
                    }
                }
            }

            mSettingInitialState = false;
        }

        private ModesViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_profile_modes);

            itemView.setClickable(false);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.modes_constraint_layout);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textView);
            mRideshareTextView = (TextView) itemView.findViewById(R.id.rideshare_textView);
            mBikeTextView = (TextView) itemView.findViewById(R.id.bike_textView);
            mWalkTextView = (TextView) itemView.findViewById(R.id.walk_textView);
            mTransitTextView = (TextView) itemView.findViewById(R.id.transit_textView);

            mRideshareRadioGroup = (RadioGroup) itemView.findViewById(R.id.carvanpool_radio_group);
            mBikeRadioGroup = (RadioGroup) itemView.findViewById(R.id.bike_radio_group);
            mWalkRadioGroup = (RadioGroup) itemView.findViewById(R.id.walk_radio_group);
            mTransitRadioGroup = (RadioGroup) itemView.findViewById(R.id.transit_radio_group);

            mRideshareYesButton = (RadioButton) itemView.findViewById(R.id.carvanpool_yes_button);
            mRideshareNoButton = (RadioButton) itemView.findViewById(R.id.carvanpool_no_button);
            mBikeYesButton = (RadioButton) itemView.findViewById(R.id.bike_yes_button);
            mBikeNoButton = (RadioButton) itemView.findViewById(R.id.bike_no_button);
            mWalkYesButton = (RadioButton) itemView.findViewById(R.id.walk_yes_button);
            mWalkNoButton = (RadioButton) itemView.findViewById(R.id.walk_no_button);
            mTransitYesButton = (RadioButton) itemView.findViewById(R.id.transit_yes_button);
            mTransitNoButton = (RadioButton) itemView.findViewById(R.id.transit_no_button);

            mTitleTextView.setClickable(false);
            mRideshareTextView.setClickable(false);
            mBikeTextView.setClickable(false);
            mWalkTextView.setClickable(false);
            mTransitTextView.setClickable(false);

            mRideshareYesButton.setClickable(true);
            mRideshareNoButton.setClickable(true);

            mBikeYesButton.setClickable(true);
            mBikeNoButton.setClickable(true);

            mWalkYesButton.setClickable(true);
            mWalkNoButton.setClickable(true);

            mTransitYesButton.setClickable(true);
            mTransitNoButton.setClickable(true);

            mTitleTextView.setText("who want to ...");
            configureCommuteTitle(mTitleTextView);

            mRideshareTextView.setText("car/vanpool:");
            configureCommuteTitle(mRideshareTextView);

            mBikeTextView.setText("bike:");
            configureCommuteTitle(mBikeTextView);

            mWalkTextView.setText("walk:");
            configureCommuteTitle(mWalkTextView);

            mTransitTextView.setText("transit:");
            configureCommuteTitle(mTransitTextView);

            mRideshareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mRideshareYesButton.getId()) {
                        mRideshare = true;
                    } else if (checkedId == mRideshareNoButton.getId()) {
                        mRideshare = false;
                    }

                    if (!mSettingInitialState) {
                        updateSectionsAndTitle();
                        updateUI();
                    }
                }
            });

            mBikeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mBikeYesButton.getId()) {
                        mBike = true;
                    } else if (checkedId == mBikeNoButton.getId()) {
                        mBike = false;
                    }
                }
            });

            mWalkRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mWalkYesButton.getId()) {
                        mWalk = true;
                    } else if (checkedId == mWalkNoButton.getId()) {
                        mWalk = false;
                    }
                }
            });

            mTransitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mTransitYesButton.getId()) {
                        mTransit = true;
                    } else if (checkedId == mTransitNoButton.getId()) {
                        mTransit = false;
                    }
                }
            });
        }
    }

    private class MapViewHolder extends ProfileViewHolder implements OnMapReadyCallback {
        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_map);

            itemView.setClickable(false);

            // 12: home map, 20: organization map
            if (listItem == 12) {
                mListItem = listItem;

                mHomeMapView = (MapView) itemView.findViewById(R.id.mapView);
                mHomeMapView.setVisibility(View.INVISIBLE);
                mHomeMapView.onCreate(mSavedInstanceState);

                mHomeMapView.getMapAsync(this);
            } else if (listItem == 20) {
                mListItem = listItem;

                mOrgMapView = (MapView) itemView.findViewById(R.id.mapView);
                mOrgMapView.setVisibility(View.INVISIBLE);
                mOrgMapView.onCreate(mSavedInstanceState);

                mOrgMapView.getMapAsync(this);
            }
        }

        private void bind(int position) {
            super.bind(position);

            if (position == 12) {
                mListItem = position;
                updateHomeMap();
            } else if (position == 20) {
                mListItem = position;
                updateOrgMap();
            } else {
                showDefaultMap(mMap);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            if (mMap != null) {
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                mMap.setOnMapClickListener(
                        new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                );

                if (LocationServices.servicesEnabled(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }

                if (mListItem == 12) {
                    updateHomeMap();

                    mHomeMapView.setVisibility(View.VISIBLE);
                } else if (mListItem == 20) {
                    updateOrgMap();

                    mOrgMapView.setVisibility(View.VISIBLE);
                } else {
                    showDefaultMap(mMap);
                }
            }
        }
    }

    private class TitleSpinnerSpinnerViewHolder extends ProfileViewHolder {
        private BaseSpinner mSpinner;
        private BaseSpinner mSpinner2;
        private TextView mTextView;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public BaseSpinner getSpinner2() {
            return mSpinner2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private ConstraintLayout mConstraintLayout;

        private void bind(int position) {
            super.bind(position);
        }

        private TitleSpinnerSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_profile_baseline);

            itemView.setClickable(false);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.spinner);
            mSpinner2 = (BaseSpinner) itemView.findViewById(R.id.spinner2);

            mTextView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner2.setClickable(true);

            mSpinner.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mSpinner.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    }
            );

            mSpinner2.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mSpinner2.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    }
            );

            // 22: baseline commute item
            if (listItem == 22) {

                mTextView.setText("I commute by:");
                configureCommuteTitle(mTextView);

                mSpinner.setAdapter(new BaselineModesSpinnerAdapter());
                mSpinner.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (!mShowedBaselineClarification) {
                                        mShowedBaselineClarification = true;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Your Typical Commute");
                                        builder.setMessage("Please specify how you typically commuted, prior to joining " + Branding.get(getActivity()).getAppName() + ", and outside of any unusual circumstances.");
                                        builder.setPositiveButton("Close", null);
                                        mCurrentAlertDialog = builder.create();
                                        mCurrentAlertDialog.show();
                                    }
                                }

                                // Need to return false here so spinner opens.
                                return false;
                            }
                        }
                );
                mSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (mSpinner.userMadeSelection()) {
                                    if (position == 0) {
                                        mBaselineCommuteMode = null;
                                    } else {
                                        mBaselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        }
                );

                mSpinner2.setAdapter(new BaselineDaysSpinnerAdapter());
                mSpinner2.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (mSpinner2.userMadeSelection()) {
                                    if (position == 0) {
                                        mBaselineCommuteDays = null;
                                    } else {
                                        mBaselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        }
                );
            }

        }
    }
}
