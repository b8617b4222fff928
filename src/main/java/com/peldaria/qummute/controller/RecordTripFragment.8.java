package com.peldaria.qummute.controller;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.Date;

/***********************************************************************************************************************
 * The RecordTripFragment contains UI to show a Trip Profile to the user and to show options to
 * record a trip or save a trip profile from selected options, including editing and deleting.
 **********************************************************************************************************************/
public class RecordTripFragment extends BaseFragment
{
    private Bundle mSavedInstanceState;

    private MapView mMapView;

    private Date mDate;
    private TripProfile mTripProfile;
    private String mSelectedTripProfileName;
    private Date mSelectedDepartDate;
    private int mSelectedDaysHours;

    private boolean mCanEdit;

    private CalloutView mCalloutError;

    private TitleSpinnerViewHolder mSavedProfilesView;
    private MapViewHolder mMapViewHolder;
    private TitleSpinnerViewHolder mModeView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mTravelersView;
    private RideshareMembersViewHolder mMembersView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleRadioGroup3ViewHolder mModesView;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private TitleRadioGroupViewHolder mDidDriveView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;
    private TitleTextInputViewHolder mTripNameView;
    private ButtonViewHolder mRecordButtonView;

    /** Base ViewHolder Class **/
    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /** Private Constructor **/
        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int layout)
        {
            super(inflater.inflate(layout, viewGroup, false));

            itemView.setOnClickListener(this);
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            itemView.setTag(listItem);
        }

        /** Override OnClick Method **/
        @Override
        public void onClick(View view)
        {
            /** Subclasses can override this method to set click actions on each view. **/
        }
    }

    /** View Title TextView and EditText Holder **/
    private class TitleTextInputViewHolder extends RecordTripViewHolder
    {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseEditText mEditText;

        private int mListItem;

        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        BaseEditText getEditText()
        {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_title_edit_text_status);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mEditText = itemView.findViewById(R.id.edit_text);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mStatusTextView.setClickable(false);
            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;
                }
            });

            switch (mListItem)
            {
                case 31:
                    mTitleTextView.setText("Trip name:");
                    configureDetailsTitle(mTitleTextView);
                    mEditText.setHint("enter name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    mEditText.setMaxLength(32);
                    updateLayout();
                    mEditText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
                        {
                            /** Do nothing **/
                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count)
                        {
                            /** Do nothing **/
                        }

                        @Override
                        public void afterTextChanged(Editable editable)
                        {
                            mSelectedTripProfileName = editable.toString();

                            if (!mForceChangeText)
                            {
                                mCalloutError.hide();
                            }

                            else
                            {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent)
                        {
                            switch (actionID)
                            {
                                case EditorInfo.IME_ACTION_DONE:
                                {
                                    closeKeyboard();
                                    clearFormFocus();
                                    checkToRecordOrSave();
                                    break;
                                }
                            }

                            return true;
                        }
                    });
                    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus)
                        {
                            if (!hasFocus)
                            {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                    });
                    break;
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        /** Method Used To Update Layout Upon Changes To Present Fragment **/
        private void updateLayout()
        {
            if (mSelectedTripProfileName != null && mSelectedTripProfileName.length() > 0)
            {
                mEditText.setText(mSelectedTripProfileName);
                mStatusTextView.setText(mSelectedTripProfileName);
            }

            else
            {
                mEditText.setText("");
                mStatusTextView.setText("");
            }

            if (mCanEdit)
            {
                mEditText.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }

            else
            {
                mEditText.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        void updateEditText(String text)
        {
            mForceChangeText = true;

            mEditText.setText(text);
        }

        void focusOnEditText()
        {
            if (!mEditText.hasFocus())
            {
                mEditText.requestFocus();

                showKeyboard();
            }
        }
    }

    /** Map ViewHolder **/
    private class MapViewHolder extends RecordTripViewHolder implements OnMapReadyCallback
    {
        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap()
        {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_map);

            itemView.setClickable(false);

            if (listItem == 11)
            {
                mListItem = listItem;

                mMapView = itemView.findViewById(R.id.mapView);
                mMapView.setVisibility(View.INVISIBLE);
                mMapView.onCreate(mSavedInstanceState);
                mMapView.getMapAsync(this);
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            switch (listItem)
            {
                case 11:
                    mListItem = listItem;

                    break;
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            mMap = googleMap;

            if (mMap != null)
            {
                /** Disable Map Toolbar, Controls And Tilt/Rotate Gestures **/
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng latLng)
                    {
                        closeKeyboard();
                        clearFormFocus();
                    }
                });

                if (LocationServices.servicesEnabled(getActivity()))
                {
                    mMap.setMyLocationEnabled(true);
                }

                showDefaultMap(mMapViewHolder.getMap());

                if (mListItem == 11)
                {
                    updateMap();
                }
            }
        }
    }

    /** View Title-Text ViewHolder **/
    private class TitleTextViewHolder extends RecordTripViewHolder
    {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mTextTextView;

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleTextViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_title_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.offer_text_view);
            mTextTextView = itemView.findViewById(R.id.text_text_view);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextTextView.setClickable(false);

            switch (listItem)
            {
                case 29:
                    mTitleTextView.setText("Comp. day:");
                    StringBuilder builder = new StringBuilder();
                    if (mTripProfile != null && mTripProfile.getCompressedWorkWeek() != null)
                    {
                        int day = mTripProfile.getCompressedWorkWeek().getDay();
                        if (mSelectedDaysHours == 4)
                        {
                            if (day > 6)
                            {
                                builder.append("second ");
                                day = day - 7;
                            }

                            else
                            {
                                builder.append("first ");
                            }
                        }
                        builder.append(Calendar.get().dayOfWeek(day));
                    }
                    else if (mSelectedDepartDate != null)
                    {
                        builder.append(Format.get().dateDDMM(mSelectedDepartDate));
                    }
                    mTextTextView.setText(builder.toString());
                    configureDetailsTitle(mTitleTextView);
                    break;
            }
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    /** View Title-TextView-Button ViewHolder **/
    private class TitleTextButtonViewHolder extends RecordTripViewHolder
    {
        private BaseTextViewButton mTitleTextView;
        private BaseTextViewButton mTextViewButton;
        private ConstraintLayout mConstraintLayout;

        private int mListItem;

        public BaseTextViewButton getTitleTextView()
        {
            return mTitleTextView;
        }

        public BaseTextViewButton getTextViewButton()
        {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }
    }

    /** Button ViewHolder **/
    private class ButtonViewHolder extends RecordTripViewHolder
    {
        private Button mButton;

        private int mListItem;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_button);

            mListItem = listItem;

            mButton = itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            updateLayout();

            switch (listItem)
            {
                case 33:
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            checkToRecordOrSave();
                        }
                    });
                    break;
                case 34:
                    mButton.setText("Edit");
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            mCanEdit = true;
                            if (mSavedProfilesView != null) { mSavedProfilesView.updateLayout(); }
                            if (mModeView != null) { mModeView.updateLayout(); }
                            if (mDepartDateView != null) { mDepartDateView.updateLayout(); }
                            if (mReturnDateView != null) { mReturnDateView.updateLayout(); }
                            if (mTravelersView != null) { mTravelersView.updateLayout(); }
                            if (mMembersView != null) { mMembersView.updateLayout(); }
                            if (mStartingDateView != null) { mStartingDateView.updateLayout(); }
                            if (mModesView != null) { mModesView.updateLayout(); }
                            if (mCommutingView != null) { mCommutingView.updateLayout(); }
                            if (mRoundTripView != null) { mRoundTripView.updateLayout(); }
                            if (mRecordWeeklyView != null) { mRecordWeeklyView.updateLayout(); }
                            if (mDidDriveView != null) { mDidDriveView.updateLayout(); }
                            if (mSaveProfileView != null) { mSaveProfileView.updateLayout(); }
                            if (mDaysHoursView != null) { mDaysHoursView.updateLayout(); }
                            if (mDaysDriversView != null) { mDaysDriversView.updateLayout(); }
                            if (mTripNameView != null) { mTripNameView.updateLayout(); }
                            if (mRecordButtonView != null) { mRecordButtonView.updateLayout(); }
                            updateSectionsAndTitlesAndAnimate(false);
                        }
                    });
                    break;
                case 35:
                    mButton.setText("Delete");
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRed));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            deleteTripOrProfile();
                        }
                    });
                    break;
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        /** Method Used To Update Layout Upon Changes To Present Fragment **/
        private void updateLayout()
        {
            switch (mListItem)
            {
                case 33:
                    mButton.setText(mDate != null ? "Record" : "Save");
                    break;
            }
        }
    }
}
