package com.peldaria.qummute.controller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CompressedWorkWeek;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripRecurrence;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordTripFragment extends BaseFragment {

    // VIEWS
    private CalloutView mCalloutError;
    private RecyclerView mRecyclerView;

    // LISTS
    private List<Integer> mListItems; // list of items to display on the form
    private List<Boolean> mSelectedDays; // list of days of the week that are selected for recurring trips
    private List<Integer> mSelectedDrivers; // list of drivers from the week day buttons
    private List<TripMode> mSelectedMulitmodeModes; // selected modes for multimodal trips
    private List<Location> mSelectedLocations; // locations the user selected for this trip
    private List<Member> mSelectedMembers; // list of travelers selected by the user

    // VIEW HOLDERS
    private TitleTextInputViewHolder mTripNameView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;

    // WHAT USER SELECTED
    private int mSelectedModes; // number of modes picked for a multi trip
    private int mSelectedCompDay; // comp week selected day
    private int mSelectedDidDrive; // whether the user rode (1) or drove (2) in the carpool
    private String mSelectedTripProfileName; // trip name typed by the user
    private TripMode mSelectedMode; // the type of trip this form is building
    private int mSelectedCommuting; // trip at least partially commuting to work
    private int mSelectedTravelers; // number of peeps with user on trip
    private int mSelectedRoundTrip; // if the trip is one-way or round trip
    private int mSelectedRecordWeekly; // if the trip is recurring on the same days each week
    private int mSelectedDaysHours; // days/hours option picked for a compressed work week
    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;
    private Date mSelectedDepartDate; // date of trip departure
    private Date mSelectedReturnDate; // date of trip return
    private Date mSelectedStartingDate; // starting date of the trip
    private Trip mTrip; // trip being edited
    private TripProfile mTripProfile; // trip profile being edited
    private TripProfile mTripSave; // the trip or trip profile being saved
    private Date mDate;

    // DIALOGS
    private AlertDialog mErrorPostTripOrProfileDialog;
    private SystemActivityDialog mSystemActivityDialog;

    //region SAVING DATA ===========================================================================

    private void saveTripOrProfile() {

        // show saving dialog
        mSystemActivityDialog.showSaving(true);

        // create a trip profile to save
        mTripSave = new TripProfile();

        // editing an existing trip?  set the trip id
        if (mTrip != null && mTrip.getTripId() > 0) {
            mTripSave.setTripId(mTrip.getTripId());

            // editing a trip profile?  set the trip profile id
        } else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            mTripSave.setTripProfileId(mTripProfile.getTripProfileId());
        }

        // if multimodal then add each selected mode to the trip modes list
        if (mSelectedMode.getMode() != 14) {
            mTripSave.getModes().add(mSelectedMode.getMode());
        } else {
            for (int i = 0; i < mSelectedModes; i++) {
                mTripSave.getModes().add(mSelectedMulitmodeModes.get(i).getMode());
            }
        }

        // these modes always count as a commute
        if (mSelectedMode.getMode() == 8
                || mSelectedMode.getMode() == 12) {
            mTripSave.setCommute(true);

            // this mode never counts as a commute
        } else if (mSelectedMode.getMode() == 15) {
            mTripSave.setCommute(false);

            // regular trips get their commute value from what the user picked
        } else {
            mTripSave.setCommute(mSelectedCommuting == 2);
        }

        // if user is editing Trip then is Trip time zone, if user edited trip profile then
        // TripProfile time zone or if user recording trip then just set the trip time zone to
        // the user's time zone id
        if (mTrip != null) {
            mTripSave.setTimeZone(mTrip.getTimeZone());
        } else if (mTripProfile != null) {
            mTripSave.setTimeZone(mTripProfile.getTimeZone());
        } else {
            mTripSave.setTimeZone(User.get(getActivity()).getTimeZoneId());
        }

        // record home and organization locations for these modes
        // or record the number of locations the user picked
        if (mSelectedMode.getMode() == 8
                || mSelectedMode.getMode() == 12
                || mSelectedMode.getMode() == 15) {

            mTripSave.getLocations().add(Locations.get().homeLocation());
            mTripSave.getLocations().add(Locations.get().organizationLocation());

        } else {
            int maxItems = 2;
            if (mSelectedMode.getMode() == 14) {
                maxItems = mSelectedModes + 1;
            }
            for (int i = 0; i < maxItems; i++) {
                mTripSave.getLocations().add(mSelectedLocations.get(i));
            }
        }

        // set carpoolers items if the form includes carpoolers
        if (itemIncluded(20)) {
            mTripSave.setCarpoolers(mSelectedTravelers + 1);

            // did the user drive a car that had carpoolers?
            if (itemIncluded(23)) {

                // user rode in a car, didn't drive?
                if (mSelectedDidDrive == 1) {
                    mTripSave.setYouDrove(false);

                    // switch driver modes to rider modes
                    for (int i = 0; i < mTripSave.getModes().size(); i++) {
                        if (mTripSave.getModes().get(i) == 4) {
                            mTripSave.getModes().set(i, 5);
                        }
                    }

                    // user drove car?
                } else if (mSelectedDidDrive == 2) {
                    mTripSave.setYouDrove(true);

                    // switch rider modes to driver modes
                    for (int i = 0; i < mTripSave.getModes().size(); i++) {
                        if (mTripSave.getModes().get(i) == 5) {
                            mTripSave.getModes().set(i, 4);
                        }
                    }
                }
            }

            // store the selected members who went on the trip
            mTripSave.setMembers(new ArrayList<>());

            for (int i = 0; i < mSelectedTravelers; i++) {
                if (i < mSelectedMembers.size()) {
                    Member member = mSelectedMembers.get(i);
                    if (member.getMemberId() > 0) {
                        mTripSave.getMembers().add(member);
                    }
                }
            }
        }

        // record time the user departed IF lists request it AND branding records time
        int departMinutes = 0;
        int departHours = 12;
        if (itemIncluded(17) && Branding.get(getActivity()).isRecordTripTime()) {

            mTripSave.setDepartTime(mSelectedDepartTime.getTime());

            int departTime = mSelectedDepartTime.getTime();
            departMinutes = departTime % 60;
            departHours = (departTime - departMinutes) / 60;

            if (departMinutes < 0 || departHours < 0) {
                departHours = 12;
                departMinutes = 0;
            }
        }

        // record time the user returned IF lists request it AND branding records time
        int returnMinutes = 0;
        int returnHours = 12;
        if (itemIncluded(19) && Branding.get(getActivity()).isRecordTripTime()) {

            mTripSave.setReturnTime(mSelectedReturnTime.getTime());

            int returnTime = mSelectedReturnTime.getTime();
            returnMinutes = returnTime % 60;
            returnHours = (returnTime - returnMinutes) / 60;

            if (returnMinutes < 0 || returnHours < 0) {
                returnHours = 12;
                returnMinutes = 0;
            }
        }

        // set depart and return dates with the user's selected date and times and
        // convert that value into the user's time zone when recording
        if (itemIncluded(16)) {

            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate, departHours, departMinutes));

            if (Branding.get(getActivity()).isRecordTripTime()) {
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getDepartDate()));
            }

            if (itemIncluded(18)) {
                mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate, returnHours, returnMinutes));
                if (Branding.get(getActivity()).isRecordTripTime()) {
                    mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getReturnDate()));
                }
            }

        } else if (itemIncluded(26)) {
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate, departHours, departMinutes));
            if (Branding.get(getActivity()).isRecordTripTime()) {
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getDepartDate()));
            }

            mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate, returnHours, returnMinutes));
            if (Branding.get(getActivity()).isRecordTripTime()) {
                mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getReturnDate()));
            }
        }

        // set compressed work week and if the compressed day is > -1 then just set the depart date for creating or updating a comp week trip
        if (mSelectedMode.getMode() == 12) {

            mTripSave.setCompressedWorkWeek(new CompressedWorkWeek());

            if (mSelectedDaysHours == 3) {
                mTripSave.getCompressedWorkWeek().setType(440);
            } else if (mSelectedDaysHours == 4) {
                mTripSave.getCompressedWorkWeek().setType(980);
            }

            // if the user selected a day then record that day
            if (mSelectedCompDay > -1) {
                mTripSave.getCompressedWorkWeek().setDay(mSelectedCompDay);

                // editing a trip or recording on a date?  then make the depart date for the selected day of the week
                if (mTrip != null || mDate != null) {

                    // if the days and hours view has a date then use that
                    if (mDaysHoursView != null && mDaysHoursView.selectedDate() != null) {
                        mTripSave.setDepartDate(mDaysHoursView.selectedDate());
                    } else {
                        Date previousSunday = Calendar.get().previousSunday(mSelectedStartingDate);
                        mTripSave.setDepartDate(Calendar.get().dateDaysAfter(mSelectedCompDay, previousSunday));
                    }
                }
            }
        }

        // set trip name that user entered
        if (itemIncluded(31)) {
            mTripSave.setName(mSelectedTripProfileName.trim());
        }

        // set round trip status
        mTripSave.setRoundTrip(mSelectedRoundTrip == 2);

        // add recurrence IF the form includes record weekly AND the user picked it
        if (itemIncluded(33) && mSelectedRecordWeekly == 2) {

            mTripSave.setRecurrence(new TripRecurrence());
            mTripSave.getRecurrence().setStartDate(mTripSave.getDepartDate());

            // add each selected day of the week and driver status if form requests carpoolers
            if (mSelectedMode.getMode() != 12) {
                for (int i = 0; i < mSelectedDays.size(); i++) {
                    if (mSelectedDays.get(i)) {
                        mTripSave.getRecurrence().getDays().add(i);
                        if (itemIncluded(20)) {
                            mTripSave.getRecurrence().getDrivers().add(mSelectedDrivers.get(i));
                        }
                    }
                }
            }
        }

        // ASSERT: trip and trip profile has been configured with all of the forms data

        // editing a trip profile, recording a recurring trip or a named trip without a date?
        // then post a trip profile
        if (mTripProfile != null || (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) || (mTripSave.getDepartDate() == null && mTripSave.getName().length() > 0)) {
            mTripSave.postTripProfile(getActivity());

            // otherwise post a single trip
        } else {
            mTripSave.postTrip(getActivity());
        }
    }

    //endregion

    //region SAVE TRIP EVENT BUS ===================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToPostTripMessage(Trip.FailedToPostTripMessage message) {
        failedToSaveTrip(false, mTripSave.getErrorPostingTrip().getErrorCode());
    }

    //endregion

    //region SAVE TRIP PROFILE EVENT BUS ===========================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToPostTripProfileMessage(TripProfile.FailedToPostTripProfileMessage message) {
        failedToSaveTrip(true, mTripSave.getErrorPostingTripProfile().getErrorCode());
    }

    public void failedToSaveTrip(boolean isProfile, int errorCode) {

        String message = "";

        switch (errorCode) {
            case 702:
                message += "You can only record trips " + Branding.get(getActivity()).getDaysBackToRecordTrip() + " days in the past.";
                break;

            case 704:
                TripProfile tripProf = mTripSave;
                message += "You can only have 1 recurring trip per day and you already have a recurring trip ";
                if (tripProf != null && tripProf.getRecurrence() != null && tripProf.getRecurrence().getDays() != null && tripProf.getRecurrence().getDays().size() > 0) {
                    if (tripProf.getRecurrence().getDays().size() == 1) {
                        message += "on this day";
                    } else {
                        message += "on these days";
                    }
                } else {
                    message += "on these day(s)";
                }
                message += ".";
                break;

            case 800:
                message += "You can only record one telecommute per day and you already have a telecommute recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these days.";
                } else {
                    message += Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 801:
                message += "You can only record one compressed work week per week and you already have one recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these weeks.";
                } else {
                    message += "this week.";
                }
                break;

            case 802:
                message += "You can only record one brown bag lunch per day and you already have a brown bag recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these days.";
                } else {
                    message += Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 804:
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "You can't record telecommutes on days when you have a brown bag lunch and you already have a brown bag lunch recorded on one of these days.";
                } else {
                    message += "You can't record a telecommute on a day when you have a brown bag lunch and you already have a brown bag lunch recorded on "
                            + Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 805:
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "You can't record brown bag lunches on days when you telecommute and you already have a telecommute recorded on one of these days.";
                } else {
                    message += "You can't record a brown bag lunch on a day when you telecommute and you already have a telecommute recorded on "
                            + Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            default:
                if (isProfile) {
                    if (mTripProfile != null || itemIncluded(22)) {
                        message += "Sorry, we couldn't save your trip profile.  Please check your Internet connection and try again.";
                    } else {
                        message += "Sorry, we couldn't record your trip profile.  Please check your Internet connection and try again.";
                    }
                } else {
                    if (mTrip != null) {
                        message += "Sorry, we couldn't save your trip.  Please check your Internet connection and try again.";
                    } else {
                        message += "Sorry, we couldn't record your trip.  Please check your Internet connection and try again.";
                    }
                }

                if (errorCode > 0) {
                    message += " (" + errorCode + ")";
                }
                break;
        }

        if (mErrorPostTripOrProfileDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorPostTripOrProfileDialog = builder.create();
        }
        mSystemActivityDialog.hide();
        mErrorPostTripOrProfileDialog.setMessage(message);
        mErrorPostTripOrProfileDialog.show();
    }

    //endregion

    //region BASE FORM FIELD ERRORS ================================================================

    /*************************************************************************
     * Shows location invalid error.
     */
    private void showLocation1InvalidError(ConstraintLayout constraintLayout, TextView locationSubtitle, int whichLocation) {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != whichLocation) {

            mCalloutError.setText("Enter address");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) locationSubtitle.getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(whichLocation);

            mCalloutError.constrainView(null,
                    6,
                    constraintLayout,
                    3,
                    locationSubtitle,
                    6,
                    null,
                    4);

            mCalloutError.show(constraintLayout);
        }
    }

    /*************************************************************************
     * Shows depart time invalid error.
     */
    private void showDepartTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 6) {

            mCalloutError.setText("Select time");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mDepartTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(6);

            mCalloutError.constrainView(null,
                    6,
                    mDepartTimeView.getConstraintLayout(),
                    3,
                    mDepartTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mDepartTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows return time invalid error.
     */
    private void showReturnTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 7) {

            mCalloutError.setText("Select time");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(7);

            mCalloutError.constrainView(null,
                    6,
                    mReturnTimeView.getConstraintLayout(),
                    3,
                    mReturnTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mReturnTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows depart/return time invalid error.
     */
    private void showDepartReturnTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 8) {

            mCalloutError.setText("Must be\nafter depart");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(8);

            mCalloutError.constrainView(null,
                    6,
                    mReturnTimeView.getConstraintLayout(),
                    3,
                    mReturnTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mReturnTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows no recurring days error.
     */
    private void showNoRecurringDaysError() {

        ConstraintLayout constraintLayout = mDaysDriversView.getSwitchesConstraintLayout();

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 9) {

            mCalloutError.setText("Select day");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) constraintLayout.getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(90));

            mCalloutError.setCalloutTag(9);

            mCalloutError.constrainView(null,
                    6,
                    mDaysDriversView.getConstraintLayout(),
                    3,
                    constraintLayout,
                    6,
                    null,
                    4);

            mCalloutError.show(mDaysDriversView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows trip name can't be blank error.
     */
    private void showTripProfileNameBlankError() {

        BaseEditText editText = mTripNameView.getEditText();

        if (!editText.hasFocus()) {
            mTripNameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 10) {

            mCalloutError.setText("Enter name");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            int notchPositionX = editText.getPaddingLeft() + (int) Device.scaledDimension(4);

            mCalloutError.pointNotchTo(notchPositionX,
                    params.topMargin + (int) Device.scaledDimension(15));

            mCalloutError.setCalloutTag(10);

            mCalloutError.constrainView(editText,
                    6,
                    mTripNameView.getConstraintLayout(),
                    3,
                    null,
                    2,
                    null,
                    4);

            mCalloutError.show(mTripNameView.getConstraintLayout());
        }
    }

    //endregion

    //region REUSABLE ==============================================================================

    /**
     * Returns the position of an item id in the list items that fragment has for the form.
     */
    private int positionForListItem(int listItemId) {
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItemId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Check if list item was passed into this fragment.
     */
    private boolean itemIncluded(int item) {
        boolean isIncluded = false;
        for (int i = 0; i < mListItems.size(); i++) {
            if (item == mListItems.get(i)) {
                isIncluded = true;
                break;
            }
        }
        return isIncluded;
    }

    /**
     * Returns true if the position desired is visible to the user.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (position < llm.findFirstCompletelyVisibleItemPosition() || position > llm.findLastCompletelyVisibleItemPosition()) {
            return false;
        }
        return true;
    }

    //endregion

}
