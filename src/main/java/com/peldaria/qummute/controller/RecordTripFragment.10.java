package com.peldaria.qummute.controller;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BaseTextViewButton;
import java.util.ArrayList;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private boolean mCanEdit;

    private TripProfile mTripProfile;
    private List<Member> mSelectedMembers;

    private List<Boolean> mSelectedDays;
    private List<Integer> mSelectedDrivers;
    private int mSelectedDayDriverIndex;

    private int mSelectedTravelers;
    private int mSelectedMemberIndex;
    private Member mSelectedMember;






    private abstract class RecordTripViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, @LayoutRes int res) {
            super(inflater.inflate(res, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {

        }

    }



    // day - driver view holder

    private class DaysDriversViewHolder extends RecordTripViewHolder {

        private int mListItem;

        private ConstraintLayout mConstraintLayout;

        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private ConstraintLayout mSwitchesConstraintLayout;
        private List<Switch> mDaySwitches;
        private List<TextView> mDayTextViews;
        private TabStopSpan mTabStopSpan;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public ConstraintLayout getSwitchesConstraintLayout() {
            return mSwitchesConstraintLayout;
        }

        private DaysDriversViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_days_drivers);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mSwitchesConstraintLayout = itemView.findViewById(R.id.switches_layout);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);

            mDaySwitches = new ArrayList<>();
            mDaySwitches.add((Switch) itemView.findViewById(R.id.sun_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.mon_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.tue_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.wed_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.thu_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.fri_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.sat_switch));

            mDayTextViews = new ArrayList<>();
            mDayTextViews.add((TextView) itemView.findViewById(R.id.sun_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.mon_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.tue_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.wed_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.thu_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.fri_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.sat_button));

            configureDetailsTitle(mTitleTextView);

            updateLayout();

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            for (int i = 0; i < mDaySwitches.size(); i++) {
                Switch daySwitch = mDaySwitches.get(i);
                daySwitch.setText("");
                daySwitch.setClickable(true);
                daySwitch.setTag(i);

                daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = buttonView.getTag();
                        if(tagObject instanceof Integer) {
                            int day = (int) tagObject;
                            mSelectedDays.set(day, isChecked);

                            updateLayout();
                        }
                    }

                });
            }

            for (int i = 0; i < mDayTextViews.size(); i++) {
                TextView daytextView = mDayTextViews.get(i);
                daytextView.setClickable(true);
                daytextView.setTag(i);

                daytextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = view.getTag();
                        if (tagObject instanceof Integer) {
                            mSelectedDayDriverIndex = (int) tagObject;
                            showDayDriverOptionsDialog();
                        }
                    }
                });
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateLayout() {
            boolean includeRideshare = ridesharingInvolved();
            mTitleTextView.setText(includeRideshare ? "Days/drivers:" : "Days:");

            for (int i = 0; i < 7; i++) {
                Switch daySwitch = mDaySwitches.get(i);
                TextView dayTextView = mDayTextViews.get(i);

                boolean switchIsChecked = mSelectedDays.get(i);
                daySwitch.setChecked(switchIsChecked);

                if (switchIsChecked && includeRideshare) {
                    dayTextView.setVisibility(View.VISIBLE);

                    // driver codes: 0 = alternate, 1 = I drive, 2 = they drive
                    int driverTag = mSelectedDrivers.get(i);
                    switch(driverTag) {
                        case 0:
                            dayTextView.setText("–  alternate");
                            break;
                        case 1:
                            dayTextView.setText("–  I drive");
                            break;
                        case 2:
                            dayTextView.setText("–  they drive");
                            break;
                        default:
                            dayTextView.setText("");
                            break;
                    }

                } else {
                    dayTextView.setVisibility(View.INVISIBLE);
                }
            }

            if(mCanEdit) {
                mSwitchesConstraintLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            } else {
                if(mTripProfile != null && mTripProfile.getRecurrence() != null) {
                    StringBuilder builder = new StringBuilder();
                    for(int i = 0; i < mTripProfile.getRecurrence().getDays().size(); i++) {
                        int day = mTripProfile.getRecurrence().getDays().get(i);
                        if(includeRideshare) {
                            // one line per day: two-letter day, tab, driver
                            builder.append(Calendar.get().dayOfWeek2Letter(day));
                            if(i < mTripProfile.getRecurrence().getDrivers().size()) {
                                String driverString = "";
                                int driverCode = mTripProfile.getRecurrence().getDrivers().get(i);
                                switch (driverCode) {
                                    case 0:
                                        driverString = "alternate";
                                        break;
                                    case 1:
                                        driverString = "I drive";
                                        break;
                                    case 2:
                                        driverString = "they drive";
                                        break;
                                    default:
                                        break;
                                }
                                builder.append("\t -  " + driverString);
                                if (i < mTripProfile.getRecurrence().getDrivers().size() - 1) {
                                    builder.append("\n");
                                }
                            }
                        } else {
                            // day format depends on how many days are selected
                            boolean finished = false;
                            switch (mTripProfile.getRecurrence().getDays().size()) {
                                case 1:
                                    // full day name
                                    builder.append(Calendar.get().dayOfWeek(day));
                                    finished = true;
                                    break;
                                case 2:
                                    //Sun & Mon
                                    builder.append(Calendar.get().dayOfWeek3Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append(" & ");
                                    }
                                    break;
                                case 6:
                                    // one-letter days joined with "-"
                                    builder.append(Calendar.get().dayOfWeek1Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append("-");
                                    }
                                    break;
                                case 7:
                                    builder.append("Everyday");
                                    finished = true;
                                    break;
                                default:
                                    // two-letter days joined with "-"
                                    builder.append(Calendar.get().dayOfWeek2Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append("-");
                                    }
                                    break;
                            }
                            if(finished) {
                                break;
                            }
                        }
                    }
                    SpannableString spannableString = new SpannableString(builder.toString());
                    if(mTabStopSpan == null) {
                        mTabStopSpan = new TabStopSpan.Standard((int) Device.scaledDimension(25));
                    }
                    spannableString.setSpan(mTabStopSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mStatusTextView.setText(spannableString);
                }
                mSwitchesConstraintLayout.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

    }








    // rideshare members view holder

    private class RideshareMembersViewHolder extends RecordTripViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private List<BaseTextViewButton> mNameTextViewButtons;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private RideshareMembersViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_rideshare_members);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mNameTextViewButtons = new ArrayList<>();
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview1));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview2));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview3));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview4));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview5));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview6));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview7));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview8));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview9));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview10));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview11));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview12));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview13));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview14));

            configureDetailsTitle(mTitleTextView);

            mTitleTextView.setText("Members:");

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            for(int i = 0; i < mNameTextViewButtons.size(); i++) {
                BaseTextViewButton nameTextViewButton = mNameTextViewButtons.get(i);

                configureButtonPadding(nameTextViewButton);

                nameTextViewButton.setClickable(true);
                nameTextViewButton.setTag(i);

                updateLayout();

                nameTextViewButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = view.getTag();
                        if (tagObject instanceof Integer) {
                            int index = (int) tagObject;
                            if (mSelectedMembers == null || mSelectedMembers.size() <= 0 || index >= mSelectedMembers.size()) {
                                mSelectedMemberIndex = index;
                                SelectMemberFragment selectMemberFragment = SelectMemberFragment.newInstance(false, false, true, mSelectedMembers);
                                BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                                if (bottomNavActivity != null) {
                                    bottomNavActivity.changeFragment(selectMemberFragment);
                                }
                            } else {
                                mSelectedMember = mSelectedMembers.get(index);
                                if (mCanEdit) {
                                    showMemberOptionsDialog();
                                } else {
                                    viewMemberDetails();
                                }
                            }
                        }
                    }

                });
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        private void updateLayout() {
            for(int i = 0; i < mNameTextViewButtons.size(); i++) {
                BaseTextViewButton nameTextViewButton = mNameTextViewButtons.get(i);

                String name = "";
                if(mSelectedMembers == null) {
                    if(i == 0) {
                        nameTextViewButton.setVisibility(View.VISIBLE);
                    } else {
                        nameTextViewButton.setVisibility(View.GONE);
                    }
                } else {
                    if(i < mSelectedMembers.size()) {
                        name = mSelectedMembers.get(i).getFullname();
                    }

                    if(i < mSelectedMembers.size() || (i == mSelectedMembers.size() && mCanEdit)) {
                        if(i < mSelectedTravelers) {
                            nameTextViewButton.setVisibility(View.VISIBLE);
                        } else {
                            nameTextViewButton.setVisibility(View.GONE);
                        }
                    } else {
                        nameTextViewButton.setVisibility(View.GONE);
                    }
                }

                updateTextViewButton(nameTextViewButton, name, "enter name");
            }
        }

    }


}
