package com.peldaria.qummute.controller;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.CalloutView;

public class RecordTripFragment extends BaseFragment {

    private AlertDialog mCommutingInfoDialog;
    private AlertDialog mDidDriveInfoDialog;
    private int mSelectedDidDrive;
    private int mSelectedCommuting;
    private int mSelectedRoundTrip;
    private int mSelectedSaveProfile;
    private int mSelectedModes;
    private int mSelectedRecordWeekly;

    private CalloutView mCalloutError;
    private boolean mCanEdit;

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {



        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

        private void bind(int position) {
            itemView.setTag(position);
        }
    }

    private class TitleSpinnerViewHolder extends RecordTripFragment.RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseSpinner mSpinner;
        private ModesSpinnerAdapter mModesSpinnerAdapter;

        private boolean mForceSelection;
        private int mListItem;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }
    }

    private class TitleRadioGroupViewHolder extends RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private ImageView mImageView;

        // True while the selection is being set from code, so the change isn't animated
        private boolean mForceSelection;
        private int mListItem;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_title_radiogroup_status);

            mListItem = position;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mStatusTextView = (TextView) itemView.findViewById(R.id.status_textview);

            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
            mRadioButton1 = (RadioButton) itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = (RadioButton) itemView.findViewById(R.id.radio_button2);

            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
            mRadioGroup.setClickable(false);

            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            switch (position) {
                case 14: {
                    mTitleTextView.setText("Commuting?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                if (mCommutingInfoDialog == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Commuting?");
                                    builder.setMessage("Select 'Yes' if this trip is between home and work.");
                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mCommutingInfoDialog = builder.create();
                                }

                                mCommutingInfoDialog.show();
                            }
                        }
                    });
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedCommuting = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedCommuting = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
                }
                case 15:
                    mTitleTextView.setText("Round trip?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setVisibility(View.GONE);
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedRoundTrip = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedRoundTrip = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });

                    break;
                case 22:
                    mTitleTextView.setText("Every week?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            explainRecordWeekly();

                        }
                    });

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedRecordWeekly = 2;
                                explainRecordWeekly();

                            } else if (id == mRadioButton2.getId()) {
                                mSelectedRecordWeekly = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });

                    break;
                case 23:
                    mTitleTextView.setText("You drive?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                if (mDidDriveInfoDialog == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("You drive?");
                                    builder.setMessage("Select 'Yes' if you drive the carpool or vanpool on this day.");
                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mDidDriveInfoDialog = builder.create();
                                }
                                mDidDriveInfoDialog.show();
                            }
                        }
                    });

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedDidDrive = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedDidDrive = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
                case 24:
                    mTitleTextView.setText("Save profile?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setVisibility(View.GONE);

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedSaveProfile = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedSaveProfile = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
            }
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        private void updateStatus() {
            String value = mRadioButton1.isChecked() ? "Yes" : mRadioButton2.isChecked() ? "No" : "";
            mStatusTextView.setText(value);

            if (mCanEdit) {
                mRadioGroup.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);

            } else {
                mRadioGroup.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        // A stored value of 2 checks "Yes", 1 checks "No", anything else leaves the group as it is
        private void updateLayout() {
            switch (mListItem) {
                case 14: {
                    switch (mSelectedCommuting) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 15: {
                    switch (mSelectedRoundTrip) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 22: {
                    switch (mSelectedRecordWeekly) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 23:
                    switch (mSelectedDidDrive) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (mSelectedSaveProfile) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            updateStatus();
        }
    }

    private class TitleRadioGroup3ViewHolder extends RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private RadioButton mRadioButton3;

        private boolean mForceSelection;
        private int mListItem;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleRadioGroup3ViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_title_radiogroup3);

            mListItem = position;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);

            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
            mRadioButton1 = (RadioButton) itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = (RadioButton) itemView.findViewById(R.id.radio_button2);
            mRadioButton3 = (RadioButton) itemView.findViewById(R.id.radio_button3);

            itemView.setClickable(false);
            mRadioGroup.setClickable(false);

            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mRadioButton3.setClickable(true);

            if (position == 4) {
                mTextView.setText("Modes:");
                RecordTripFragment.this.configureDetailsTitle(mTextView);

                updateLayout();

                mRadioButton1.setText("2");
                mRadioButton2.setText("3");
                mRadioButton3.setText("4");

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                        // Hide keyboard
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (id == mRadioButton1.getId()) {
                            mSelectedModes = 2;
                        } else if (id == mRadioButton2.getId()) {
                            mSelectedModes = 3;
                        } else if (id == mRadioButton3.getId()) {
                            mSelectedModes = 4;
                        } else {
                            mSelectedModes = 0;
                        }
                        updateSectionsAndTitlesAndAnimate(!mForceSelection);
                        updateMap();
                        mForceSelection = false;
                    }
                });
            }
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        private void updateLayout() {
            if (mListItem == 4) {
                switch (mSelectedModes) {
                    case 2:
                        mForceSelection = true;
                        mRadioButton1.setChecked(true);
                        break;
                    case 3:
                        mForceSelection = true;
                        mRadioButton2.setChecked(true);
                        break;
                    case 4:
                        mForceSelection = true;
                        mRadioButton3.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
