package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import java.util.List;

public class ProfileFragment extends BaseFragment {
  private abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
      super(inflater.inflate(layoutId, parent, false));
      itemView.setOnClickListener(this);
    }

    private void bind(int position) {
      itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {}

  }

  private class TitleSpinnerImageViewHolder extends ProfileViewHolder {
    private ImageView mImageView;
    private TextView mTextView;
    private BaseSpinner mSpinner;
    private ConstraintLayout mConstraintLayout;

    public ConstraintLayout getConstraintLayout() {
      return mConstraintLayout;
    }

    public BaseSpinner getSpinner() {
      return mSpinner;
    }

    private TitleSpinnerImageViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
      super(inflater, parent, R.layout.list_item_title_spinner_image);

      mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.constraint_layout);
      mTextView = (TextView)itemView.findViewById(R.id.title_textview);
      mSpinner = (BaseSpinner)itemView.findViewById(R.id.spinner);
      mImageView = (ImageView)itemView.findViewById((R.id.image_view));

      mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

      itemView.setClickable(false);
      mTextView.setClickable(false);
      mSpinner.setClickable(true);
      mImageView.setClickable(true);

      mSpinner.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          mSpinner.performClick();
          mCalloutError.hide();
          return false;
        }
      });

      switch (position) {
        case 24: // leave time row
          mTextView.setText("Leave at:");
          configureCommuteTitle(mTextView);

          BaseSpinnerAdapter leaveTimeSpinnerAdapter = new LeaveTimeSpinnerAdapter();
          mSpinner.setAdapter(leaveTimeSpinnerAdapter);
          mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view , int position, long id) {
              if (!mSpinner.userMadeSelection())
                return;

              mLeaveTime = mCommuteTimes.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });

          mImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              if (mLeaveTimeInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\ud83d\udd56  Leave time");
                builder.setMessage("This is the time you leave your house and start your commute.");
                builder.setPositiveButton(android.R.string.ok, null);
                mLeaveTimeInfoDialog = builder.create();
              }

              mCurrentAlertDialog = mLeaveTimeInfoDialog;
              mCurrentAlertDialog.show();
            }
          });
          break;
        case 25: // return time row
          mTextView.setText("Return at:");
          configureCommuteTitle(mTextView);

          BaseSpinnerAdapter returnTimeSpinnerAdapter = new ReturnTimeSpinnerAdapter();
          mSpinner.setAdapter(returnTimeSpinnerAdapter);
          mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view , int position, long id) {
              if (!mSpinner.userMadeSelection())
                return;

              mReturnTime = mCommuteTimes.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });

          mImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              if (mReturnTimeInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\ud83d\udd54  Return time");
                builder.setMessage("This is the time you start your commute home.");
                builder.setPositiveButton(android.R.string.ok, null);
                mReturnTimeInfoDialog = builder.create();
              }

              mCurrentAlertDialog = mReturnTimeInfoDialog;
              mCurrentAlertDialog.show();
            }
          });
          break;
      }
    }

    private void bind(int position) {
      super.bind(position);

      switch (position) {
        case 24: // leave time row
          if (null == mLeaveTime || null == mLeaveTimeView)
            break;

          for (int i = 0; i < mCommuteTimes.size(); i++) {
            if (mCommuteTimes.get(i).getTime() == mLeaveTime.getTime()) {
              mLeaveTimeView.getSpinner().setSelection(i);
              break;
            }
          }
          break;
        case 25: // return time row
          if (null == mReturnTime || null == mReturnTimeView)
            break;

          for (int i = 0; i < mCommuteTimes.size(); i++) {
            if (mCommuteTimes.get(i).getTime() == mReturnTime.getTime()) {
              mReturnTimeView.getSpinner().setSelection(i);
              break;
            }
          }
          break;
      }
    }
  }

  private class OrgAffiliationSpinnerAdapter extends BaseSpinnerAdapter {
    private OrgAffiliationSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), null, 0);
    }

    public int getCount() {
      if (mOrganization == null || mOrganization.getAffiliations() == null)
        return 0;

      if (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() > 0)
        return mOrganization.getAffiliations().size();

      return mOrganization.getAffiliations().size() + 1;
    }

    public Object getItem(int position) {
      if (mOrganization == null || mOrganization.getAffiliations() == null)
        return 0;

      if (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() > 0)
        return mOrganization.getAffiliations().get(position).getName();

      if (position == 0)
        return "- Select -";

      return mOrganization.getAffiliations().get(position - 1).getName();
    }
  }

  private class OrgSubgroupSpinnerAdapter extends BaseSpinnerAdapter {
    private OrgSubgroupSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), null, 0);
    }

    public int getCount() {
      if (mOrganization == null || mOrganization.getSubgroups() == null)
        return 0;

      if (mOrganization.getSelectedSubgroup() != null && mOrganization.getSelectedSubgroup().getSubgroupId() != 0)
        return mOrganization.getSubgroups().size() + 1;

      return mOrganization.getSubgroups().size() + 2;
    }

    public Object getItem(int position) {
      if (mOrganization == null || mOrganization.getSubgroups() == null)
        return 0;

      if (mOrganization.getSelectedSubgroup() != null && mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
        if (position < mOrganization.getSubgroups().size())
          return mOrganization.getSubgroups().get(position).getName();
        return "Other";
      }

      if (position == 0)
        return "- Select -";

      if (position <= mOrganization.getSubgroups().size())
        return mOrganization.getSubgroups().get(position - 1).getName();

      return "Other";
    }
  }

  private class TimeZoneSpinnerAdapter extends BaseSpinnerAdapter {
    private TimeZoneSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), null, 0);
    }

    public int getCount() {
      return TimeZones.get().getTimeZones().size();
    }

    public Object getItem(int position) {
      return TimeZones.get().getTimeZones().get(position).getName();
    }
  }

  private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {
    private ReturnTimeSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), "No preference", 0);
    }

    public int getCount() {
      return mCommuteTimes.size();
    }

    public Object getItem(int position) {
      return mCommuteTimes.get(position).getName();
    }
  }

  private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
    private LeaveTimeSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), "No preference", 0);
    }

    public int getCount() {
      return mCommuteTimes.size();
    }

    public Object getItem(int position) {
      return mCommuteTimes.get(position).getName();
    }
  }

  private Organization mOrganization;
  private List<CommuteTime> mCommuteTimes;
  private CommuteTime mReturnTime;
  private CommuteTime mLeaveTime;
  private CalloutView mCalloutError;
  private TitleSpinnerImageViewHolder mReturnTimeView;
  private TitleSpinnerImageViewHolder mLeaveTimeView;
  private AlertDialog mCurrentAlertDialog;
  private AlertDialog mLeaveTimeInfoDialog;
  private AlertDialog mReturnTimeInfoDialog;
}
