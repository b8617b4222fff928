package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BorderTextView;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Date mToday;

    private Date mDate;

    private boolean mCanEdit;

    private int mSelectedDaysHours;

    private Date mSelectedDepartDate;

    private int mSelectedCompDay;

    private Trip mTrip;

    private TripProfile mTripProfile;

    private CalloutView mCalloutError;

    //---- RecordTripViewHolder ----------------------------------------------------------------//

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder
                                               implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater layoutInflater,
                                     ViewGroup parent,
                                     int layoutId) {
            super(layoutInflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int position) {
            itemView.setTag(position);
        }

        @Override
        public void onClick(View view) {
        }

    }

    //---- DaysHoursViewHolder -----------------------------------------------------------------//

    private class DaysHoursViewHolder extends RecordTripViewHolder {

        private int mListItem;

        private ConstraintLayout mConstraintLayout;
        private ConstraintLayout mConstraintLayout440;
        private ConstraintLayout mConstraintLayout980;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private List<ConstraintLayout> m440SelectDateLayouts;
        private List<ConstraintLayout> m980SelectDateLayouts;

        private int mPrimaryColor;

        private boolean mIsTripProfile;
        private List<TextView> m440DateTextViews;
        private List<ImageView> m440CheckImageViews;
        private List<TextView> m980DateTextViews;
        private List<ImageView> m980CheckImageViews;
        private List<Date> mDates;

        private boolean mForceSelection;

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

        private DaysHoursViewHolder(LayoutInflater layoutInflater,
                                    ViewGroup parent,
                                    int listItem) {
            super(layoutInflater, parent, R.layout.list_item_comp_days_hours);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mConstraintLayout440 = itemView.findViewById(R.id.layout_440);
            mConstraintLayout980 = itemView.findViewById(R.id.layout_980);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mRadioGroup = itemView.findViewById(R.id.radio_group);
            mRadioButton1 = itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = itemView.findViewById(R.id.radio_button2);

            m440SelectDateLayouts = new ArrayList<>();
            m440SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_440));

            m980SelectDateLayouts = new ArrayList<>();
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_980_2));

            itemView.setClickable(false);

            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);

            BorderTextView title440 = itemView.findViewById(R.id.title_440);
            title440.strokeEdges(true, true, true, true);

            BorderTextView title980 = itemView.findViewById(R.id.title_980);
            title980.strokeEdges(true, true, true, true);

            BorderTextView week1980 = itemView.findViewById(R.id.week1_980);
            week1980.strokeEdges(false, false, true, true);

            BorderTextView week2980 = itemView.findViewById(R.id.week2_980);
            week2980.strokeEdges(false, false, true, true);

            mPrimaryColor = ResourcesCompat.getColor(getResources(),
                                                     R.color.colorPrimary,
                                                     null);

            mIsTripProfile = mTripProfile != null || (mTrip == null && mDate == null);

            m440DateTextViews = new ArrayList<>();
            m440CheckImageViews = new ArrayList<>();
            m980DateTextViews = new ArrayList<>();
            m980CheckImageViews = new ArrayList<>();

            addImageAndTextViews(m440SelectDateLayouts,
                                 m440CheckImageViews,
                                 m440DateTextViews,
                                 (int)Device.scaledDimension(50));
            addImageAndTextViews(m980SelectDateLayouts,
                                 m980CheckImageViews,
                                 m980DateTextViews,
                                 (int)Device.scaledDimension(12));

            if(!mIsTripProfile) {
                Date firstDate;
                int firstIndex;
                if(mSelectedDepartDate != null && mSelectedCompDay >= 0) {
                    firstDate = mSelectedDepartDate;
                    firstIndex = mSelectedCompDay;
                } else if(mDate != null) {
                    firstDate = mDate;
                    firstIndex = Calendar.get().dayOfWeekForDate(firstDate);
                } else {
                    firstDate = mToday;
                    firstIndex = Calendar.get().dayOfWeekForDate(firstDate);
                }

                mDates = new ArrayList<>();
                for(int i = 0; i < m980DateTextViews.size(); i++) {
                    if(i == firstIndex) {
                        mDates.add(firstDate);
                    } else if(i < firstIndex) {
                        mDates.add(Calendar.get().dateDaysBefore(firstIndex - i, firstDate));
                    } else if(i > firstIndex) {
                        mDates.add(Calendar.get().dateDaysAfter(i - firstIndex, firstDate));
                    }
                }

                for(int i = 0; i < m440DateTextViews.size(); i++) {
                    m440DateTextViews.get(i).setText(Format.get().dateDDMM(mDates.get(i)));
                }

                for(int i = 0; i < m980DateTextViews.size(); i++) {
                    m980DateTextViews.get(i).setText(Format.get().dateDDMM(mDates.get(i)));
                }
            }

            configureDetailsTitle(mTitleTextView);

            updateLayout();

            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    closeKeyboard();
                    clearFormFocus();
                    mCalloutError.hide();

                    // 3 = 4/40 schedule, 4 = 9/80 schedule
                    if (checkedId == mRadioButton1.getId()) {
                        mSelectedDaysHours = 3;
                    } else if (checkedId == mRadioButton2.getId()) {
                        mSelectedDaysHours = 4;
                    }

                    updateSectionsAndTitlesAndAnimate(!mForceSelection);

                    mForceSelection = false;
                }
            });
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        private void addImageAndTextViews(List<ConstraintLayout> layouts,
                                          List<ImageView> imageViews,
                                          List<TextView> dateTextViews,
                                          int checkSideMargin) {

            int checkWidth = (int)Device.scaledDimension(30);
            int textViewSideMargin = (int)Device.scaledDimension(8);

            for(int i = 0; i < layouts.size(); i++) {
                final ConstraintLayout layout = layouts.get(i);
                layout.setTag(i);

                layout.setClickable(true);

                ImageView imageView = new ImageView(getActivity());
                imageView.setId(View.generateViewId());
                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(checkWidth, 0));
                imageView.setImageResource(R.drawable.ic_checkmark);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                imageView.setVisibility(View.VISIBLE);

                TextView textView = new TextView(getActivity());
                textView.setId(View.generateViewId());
                textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(mPrimaryColor);

                layout.addView(imageView);
                layout.addView(textView);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);
                constraintSet.connect(imageView.getId(), ConstraintSet.TOP,
                                      layout.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM,
                                      layout.getId(), ConstraintSet.BOTTOM, 0);
                if(mIsTripProfile) {
                    constraintSet.connect(imageView.getId(), ConstraintSet.START,
                                          layout.getId(), ConstraintSet.START, 0);
                    constraintSet.connect(imageView.getId(), ConstraintSet.END,
                                          layout.getId(), ConstraintSet.END, 0);
                    textView.setVisibility(View.GONE);
                } else {
                    constraintSet.connect(imageView.getId(), ConstraintSet.START,
                                          layout.getId(), ConstraintSet.START, checkSideMargin);
                    constraintSet.connect(textView.getId(), ConstraintSet.TOP,
                                          layout.getId(), ConstraintSet.TOP, 0);
                    constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM,
                                          layout.getId(), ConstraintSet.BOTTOM, 0);
                    constraintSet.connect(textView.getId(), ConstraintSet.START,
                                          imageView.getId(), ConstraintSet.END, textViewSideMargin);
                    constraintSet.connect(textView.getId(), ConstraintSet.END,
                                          layout.getId(), ConstraintSet.END, textViewSideMargin);
                }
                constraintSet.applyTo(layout);

                dateTextViews.add(textView);
                imageViews.add(imageView);

                updateCheck(mSelectedCompDay, imageViews);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if(tag instanceof Integer) {
                            mSelectedCompDay = (int) tag;
                            updateCheck(mSelectedCompDay, imageViews);
                        }
                    }
                });
            }
        }

        private void updateCheck(int selected, List<ImageView> imageViews) {
            for(int i = 0; i < imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if(i == selected) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void updateLayout() {
            switch(mSelectedDaysHours) {
                default: {
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    break;
                }

                // 4/40 schedule
                case 3: {
                    mConstraintLayout440.setVisibility(View.VISIBLE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    mForceSelection = true;
                    mRadioButton1.setChecked(true);
                    break;
                }

                // 9/80 schedule
                case 4: {
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.VISIBLE);
                    mForceSelection = true;
                    mRadioButton2.setChecked(true);
                    break;
                }
            }

            if(mCanEdit) {
                mStatusTextView.setVisibility(View.GONE);
                mRadioGroup.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setVisibility(View.VISIBLE);
                mRadioGroup.setVisibility(View.GONE);
                mConstraintLayout440.setVisibility(View.GONE);
                mConstraintLayout980.setVisibility(View.GONE);
            }

            String status = "";
            if(mRadioButton1.isChecked()) {
                status = "4/40";
            } else if(mRadioButton2.isChecked()) {
                status = "9/80";
            }

            mStatusTextView.setText(status);
        }

        private Date selectedDate() {
            if(mSelectedCompDay > -1 && mDates != null && mSelectedCompDay < mDates.size()) {
                return mDates.get(mSelectedCompDay);
            }
            return null;
        }

    }

}
