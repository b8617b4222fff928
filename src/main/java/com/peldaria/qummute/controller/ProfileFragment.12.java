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
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    private CalloutView mCalloutError;
    private CarpoolingRole mCarpoolingRole;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private List<CarpoolingRole> mCarpoolingRoles;
    private List<CommuteTime> mCommuteTimes;
    private int mGender;
    private TitleSpinnerViewHolder mGenderView;
    private List<Gender> mGenders;
    private MatchPreference mMatchPreference;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private Organization mOrganization;
    private String mSelectLabel;
    private TimeZone mTimeZone;
    private TitleSpinnerViewHolder mTimeZoneView;

    private class TitleSpinnerViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private BaseSpinner mSpinner;
        private TextView mTextView;

        public TextView getTextView() {
            return this.mTextView;
        }

        public BaseSpinner getSpinner() {
            return this.mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return this.mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int tag) {
            super(inflater, parent, R.layout.list_item_title_spinner);
            this.mConstraintLayout = (ConstraintLayout) this.itemView.findViewById(R.id.constraint_layout);
            this.mTextView = (TextView) this.itemView.findViewById(R.id.title_textview);
            this.mSpinner = (BaseSpinner) this.itemView.findViewById(R.id.spinner);
            this.itemView.setClickable(false);
            this.mTextView.setClickable(false);
            this.mSpinner.setClickable(true);
            this.mSpinner.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    TitleSpinnerViewHolder.this.mSpinner.performClick();
                    ProfileFragment.this.mCalloutError.hide();
                    return false;
                }
            });
            switch (tag) {
                case 5:
                    this.mTextView.setText("Gender:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new GenderSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                Gender gender = null;
                                if (ProfileFragment.this.mGender == 1) {
                                    if (position > 0) {
                                        int preferenceIndex = position - 1;
                                        if (preferenceIndex < ProfileFragment.this.mGenders.size()) {
                                            gender = (Gender) ProfileFragment.this.mGenders.get(preferenceIndex);
                                        }
                                    }
                                } else if (position < ProfileFragment.this.mGenders.size()) {
                                    gender = (Gender) ProfileFragment.this.mGenders.get(position);
                                }
                                if (gender != null) {
                                    ProfileFragment.this.mGender = gender.getValue();
                                } else {
                                    ProfileFragment.this.mGender = 1;
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 9:
                    this.mTextView.setText("Time zone:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new TimeZoneSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                ProfileFragment.this.mTimeZone = (TimeZone) TimeZones.get().getTimeZones().get(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 16:
                    this.mTextView.setText(ProfileFragment.this.orgSubgroupsLabel());
                    ProfileFragment.this.configureOrgTitle(this.mTextView);
                    this.mSpinner.setAdapter(new OrgSubgroupSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // A position past the last subgroup stands for "Other" (id -1).
                                if (ProfileFragment.this.mOrganization.getSelectedSubgroup() == null || ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() == 0) {
                                    if (ProfileFragment.this.mOrganization.getSelectedSubgroup() == null) {
                                        ProfileFragment.this.mOrganization.setSelectedSubgroup(new OrganizationSubgroup());
                                    }
                                    if (position == 0) {
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(0);
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("");
                                    } else if (position <= ProfileFragment.this.mOrganization.getSubgroups().size()) {
                                        ProfileFragment.this.mOrganization.setSelectedSubgroup((OrganizationSubgroup) ProfileFragment.this.mOrganization.getSubgroups().get(position - 1));
                                    } else {
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(-1);
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("Other");
                                    }
                                } else if (position < ProfileFragment.this.mOrganization.getSubgroups().size()) {
                                    ProfileFragment.this.mOrganization.setSelectedSubgroup((OrganizationSubgroup) ProfileFragment.this.mOrganization.getSubgroups().get(position));
                                } else {
                                    ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(-1);
                                    ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("Other");
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 17:
                    this.mTextView.setText("Affiliation:");
                    ProfileFragment.this.configureOrgTitle(this.mTextView);
                    this.mSpinner.setAdapter(new OrgAffiliationSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                if (ProfileFragment.this.mOrganization.getSelectedAffiliation() == null || ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId() <= 0) {
                                    if (ProfileFragment.this.mOrganization.getSelectedAffiliation() == null) {
                                        ProfileFragment.this.mOrganization.setSelectedAffiliation(new OrganizationAffiliation());
                                    }
                                    if (position == 0) {
                                        ProfileFragment.this.mOrganization.getSelectedAffiliation().setAffiliationId(0);
                                        ProfileFragment.this.mOrganization.getSelectedAffiliation().setName("");
                                    } else if (position <= ProfileFragment.this.mOrganization.getAffiliations().size()) {
                                        ProfileFragment.this.mOrganization.setSelectedAffiliation((OrganizationAffiliation) ProfileFragment.this.mOrganization.getAffiliations().get(position - 1));
                                    }
                                } else if (position < ProfileFragment.this.mOrganization.getAffiliations().size()) {
                                    ProfileFragment.this.mOrganization.setSelectedAffiliation((OrganizationAffiliation) ProfileFragment.this.mOrganization.getAffiliations().get(position));
                                }
                                ProfileFragment.this.updateSectionsAndTitle();
                                ProfileFragment.this.updateUI();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 26:
                    this.mTextView.setText("I'll respond to:");
                    ProfileFragment.this.configureCommuteTitle(this.mTextView);
                    this.mSpinner.setAdapter(new MembersSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                ProfileFragment.this.mMatchPreferenceGender = ProfileFragment.this.mMatchPreference.genderForPosition(position);
                                ProfileFragment.this.mMatchPreferenceSmoking = ProfileFragment.this.mMatchPreference.smokingOptionForPosition(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 28:
                    this.mTextView.setText("Carpooling:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new CarpoolingRoleSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                ProfileFragment.this.mCarpoolingRole = (CarpoolingRole) ProfileFragment.this.mCarpoolingRoles.get(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                default:
                    return;
            }
        }

        private void bind(int tag) {
            super.bind(tag);
            int i;
            switch (tag) {
                case 5:
                    if (ProfileFragment.this.mGenders != null && ProfileFragment.this.mGenderView != null) {
                        for (i = 0; i < ProfileFragment.this.mGenders.size(); i++) {
                            if (((Gender) ProfileFragment.this.mGenders.get(i)).getValue() == ProfileFragment.this.mGender) {
                                ProfileFragment.this.mGenderView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 9:
                    if (ProfileFragment.this.mTimeZone != null && ProfileFragment.this.mTimeZoneView != null) {
                        for (i = 0; i < TimeZones.get().getTimeZones().size(); i++) {
                            if (((TimeZone) TimeZones.get().getTimeZones().get(i)).getTimeZoneId() == ProfileFragment.this.mTimeZone.getTimeZoneId()) {
                                ProfileFragment.this.mTimeZoneView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 16:
                    if (ProfileFragment.this.mOrganization != null && ProfileFragment.this.mOrganization.getSubgroups() != null && ProfileFragment.this.mOrganization.getSubgroups().size() > 0 && ProfileFragment.this.mOrgSubgroupView != null && ProfileFragment.this.mOrganization.getSelectedSubgroup() != null) {
                        if (ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() == -1) {
                            ProfileFragment.this.mOrgSubgroupView.getSpinner().setSelection(ProfileFragment.this.mOrganization.getSubgroups().size());
                            return;
                        } else if (ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() > 0) {
                            for (i = 0; i < ProfileFragment.this.mOrganization.getSubgroups().size(); i++) {
                                if (((OrganizationSubgroup) ProfileFragment.this.mOrganization.getSubgroups().get(i)).getSubgroupId() == ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId()) {
                                    ProfileFragment.this.mOrgSubgroupView.getSpinner().setSelection(i);
                                    return;
                                }
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 17:
                    if (ProfileFragment.this.mOrganization != null && ProfileFragment.this.mOrganization.getAffiliations() != null && ProfileFragment.this.mOrganization.getAffiliations().size() > 0 && ProfileFragment.this.mOrgAffiliationView != null && ProfileFragment.this.mOrganization.getSelectedAffiliation() != null && ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                        for (i = 0; i < ProfileFragment.this.mOrganization.getAffiliations().size(); i++) {
                            if (((OrganizationAffiliation) ProfileFragment.this.mOrganization.getAffiliations().get(i)).getAffiliationId() == ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId()) {
                                ProfileFragment.this.mOrgAffiliationView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 26:
                    if (ProfileFragment.this.mMatchPreference != null && ProfileFragment.this.mMatchPreferenceView != null) {
                        int position = ProfileFragment.this.mMatchPreference.positionForGenderAndSmokingOption(ProfileFragment.this.mMatchPreferenceGender, ProfileFragment.this.mMatchPreferenceSmoking);
                        if (position >= 0) {
                            ProfileFragment.this.mMatchPreferenceView.getSpinner().setSelection(position);
                            return;
                        }
                        return;
                    }
                    return;
                case 28:
                    if (ProfileFragment.this.mCarpoolingRole != null && ProfileFragment.this.mCarpoolingRoleView != null) {
                        for (i = 0; i < ProfileFragment.this.mCarpoolingRoles.size(); i++) {
                            if (((CarpoolingRole) ProfileFragment.this.mCarpoolingRoles.get(i)).getValue() == ProfileFragment.this.mCarpoolingRole.getValue()) {
                                ProfileFragment.this.mCarpoolingRoleView.getSpinner().setSelection(i);
                            }
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            this.itemView.setOnClickListener(this);
        }

        public void onClick(View view) {
        }

        private void bind(int tag) {
            this.itemView.setTag(Integer.valueOf(tag));
        }
    }

    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {
        private CarpoolingRoleSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), ProfileFragment.this.mSelectLabel, 0);
        }

        public int getCount() {
            return ProfileFragment.this.mCarpoolingRoles.size();
        }

        public Object getItem(int i) {
            return ((CarpoolingRole) ProfileFragment.this.mCarpoolingRoles.get(i)).getName();
        }
    }

    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        private GenderSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), ProfileFragment.this.mGender == 1 ? ProfileFragment.this.mSelectLabel : null, 0);
        }

        public int getCount() {
            if (ProfileFragment.this.mGender == 1) {
                return ProfileFragment.this.mGenders.size() + 1;
            }
            return ProfileFragment.this.mGenders.size();
        }

        public Object getItem(int i) {
            if (ProfileFragment.this.mGender != 1) {
                return ((Gender) ProfileFragment.this.mGenders.get(i)).getName();
            }
            if (i == 0) {
                return ProfileFragment.this.mSelectLabel;
            }
            return ((Gender) ProfileFragment.this.mGenders.get(i - 1)).getName();
        }
    }

    private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private LeaveTimeSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), "No preference", 0);
        }

        public Object getItem(int i) {
            return ((CommuteTime) ProfileFragment.this.mCommuteTimes.get(i)).getName();
        }

        public int getCount() {
            return ProfileFragment.this.mCommuteTimes.size();
        }
    }

    private class MembersSpinnerAdapter extends BaseSpinnerAdapter {
        private MembersSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), ProfileFragment.this.mSelectLabel, 0);
        }

        public int getCount() {
            return ProfileFragment.this.mMatchPreference.getGenders().size() * ProfileFragment.this.mMatchPreference.getSmokingOptions().size();
        }

        public Object getItem(int position) {
            return ProfileFragment.this.mMatchPreference.titleForPosition(position);
        }
    }

    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private ReturnTimeSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), "No preference", 0);
        }

        public Object getItem(int i) {
            return ((CommuteTime) ProfileFragment.this.mCommuteTimes.get(i)).getName();
        }

        public int getCount() {
            return ProfileFragment.this.mCommuteTimes.size();
        }
    }

    private class TimeZoneSpinnerAdapter extends BaseSpinnerAdapter {
        private TimeZoneSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), null, 0);
        }

        public Object getItem(int i) {
            return ((TimeZone) TimeZones.get().getTimeZones().get(i)).getName();
        }

        public int getCount() {
            return TimeZones.get().getTimeZones().size();
        }
    }
}
