package com.peldaria.qummute.controller;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Coordinates;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private RecyclerView mRecyclerView;

    private TripMode mSelectedMode;
    private int mSelectedModes;
    private int mSelectedRecordWeekly;
    private List<Boolean> mSelectedDays;
    private List<Location> mSelectedLocations;
    private Date mSelectedDepartDate;
    private Date mSelectedReturnDate;
    private String mSelectedTripProfileName;

    private TitleTextInputViewHolder mTripNameView;

    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    
    private Directions mDirections;
    private Directions mHomeOrgDirections;
    private boolean mCheckingHomeOrgDistance;

    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;
    private SystemActivityDialog mSystemActivityDialog;

    private AlertDialog mLongTripWarningDialog;

    private void checkToRecordOrSave() {

        /**
         * are the waypoints good?
         */
        int nWPs = 2;

        switch (mSelectedMode.getMode()) {
            case 8:
            case 12:
            case 15:
                nWPs = 0;
                break;
            case 14:
                nWPs = mSelectedModes + 1;
                break;
            default:
                break;
        }

        boolean saveOk = true;

        if(nWPs > 0) {
            final int errorPosition;

            if (!mSelectedLocations.get(0).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(6);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress1View.getConstraintLayout(),
                            mAddress1View.getTextViewButton(), 1);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress1View.getConstraintLayout(),
                                        mAddress1View.getTextViewButton(), 1);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 1 && !mSelectedLocations.get(1).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(7);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress2View.getConstraintLayout(),
                            mAddress2View.getTextViewButton(), 2);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress2View.getConstraintLayout(),
                                        mAddress2View.getTextViewButton(), 2);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 2 && !mSelectedLocations.get(2).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(8);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress3View.getConstraintLayout(),
                            mAddress3View.getTextViewButton(), 3);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress3View.getConstraintLayout(),
                                        mAddress3View.getTextViewButton(), 3);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 3 && !mSelectedLocations.get(3).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(9);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress4View.getConstraintLayout(),
                            mAddress4View.getTextViewButton(), 4);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress4View.getConstraintLayout(),
                                        mAddress4View.getTextViewButton(), 4);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 4 && !mSelectedLocations.get(4).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(10);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress5View.getConstraintLayout(),
                            mAddress5View.getTextViewButton(), 5);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress5View.getConstraintLayout(),
                                        mAddress5View.getTextViewButton(), 5);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
        }

        /**
         * has depart time if needed?
         */
        if (saveOk && Branding.get(getActivity()).isRecordTripTime() &&
                itemIncluded(17)) {
            if (mSelectedDepartTime == null) {
                saveOk = false;
                final int errorPosition = positionForListItem(17);
                if (positionCompletelyVisible(errorPosition)) {
                    showDepartTimeError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showDepartTimeError();
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (itemIncluded(19)) {
                if (mSelectedReturnTime == null) {
                    saveOk = false;
                    final int errorPosition = positionForListItem(19);
                    if (positionCompletelyVisible(errorPosition)) {
                        showReturnTimeError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                        positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showReturnTimeError();
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                } else {
                    if (mSelectedDepartTime != null && mSelectedReturnTime != null) {
                        int minutes = mSelectedDepartTime.getTime() % 60;
                        int hours = (mSelectedDepartTime.getTime() - minutes) / 60;
                        final Date departDate =
                                Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate, hours,
                                        minutes);

                        minutes = mSelectedReturnTime.getTime() % 60;
                        hours = (mSelectedReturnTime.getTime() - minutes) / 60;
                        final Date returnDate =
                                Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate, hours,
                                        minutes);

                        if (returnDate.after(departDate)) {
                            /* ok now */
                        } else {
                            saveOk = false;

                            final int errorPosition = positionForListItem(19);
                            if (positionCompletelyVisible(errorPosition)) {
                                showDepartReturnTimeError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                                positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showDepartReturnTimeError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    }
                }
            }
        }

        /**
         * has days if needed?
         */
        if (saveOk) {
            boolean dayFound = true;

            if (mSelectedRecordWeekly == 2 && mSelectedMode.getMode() != 12) {
                dayFound = false;
                for (int i = 0; i < mSelectedDays.size(); ++i) {
                    if (mSelectedDays.get(i)) {
                        dayFound = true;
                        break;
                    }
                }
            }

            if (!dayFound) {
                saveOk = false;

                final int errorPosition = positionForListItem(30);
                if (positionCompletelyVisible(errorPosition)) {
                    showNoRecurringDaysError();
                } else {
                    mRecyclerView.addOnScrollListener(new
                                                              RecyclerView.OnScrollListener() {
                                                                  @Override
                                                                  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                                      super.onScrollStateChanged(recyclerView, newState);

                                                                      if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                                                              positionCompletelyVisible(errorPosition)) {
                                                                          mRecyclerView.removeOnScrollListener(this);
                                                                          showNoRecurringDaysError();
                                                                      }
                                                                  }
                                                              });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
        }

        /**
         * has a non-empty name if needed?
         */
        if (saveOk) {
            if (itemIncluded(31)) {
                if (mSelectedTripProfileName != null) {
                    mSelectedTripProfileName = mSelectedTripProfileName.trim();
                }

                if (mTripNameView != null) {
                    mTripNameView.updateEditText(mSelectedTripProfileName);
                }

                if (mSelectedTripProfileName == null ||
                        mSelectedTripProfileName.length() == 0) {
                    saveOk = false;

                    final int errorPosition = positionForListItem(31);
                    if (positionCompletelyVisible(errorPosition)) {
                        showTripProfileNameBlankError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                        positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showTripProfileNameBlankError();
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                }
            }
        }

        /**
         * check the distance
         */
        if (saveOk) {
            if (mSelectedMode.getMode() == 8 ||
                    mSelectedMode.getMode() == 12 ||
                    mSelectedMode.getMode() == 15) {
                /**
                 * saving waits for the home/org distance check
                 */
                saveOk = false;

                /**
                 * calculate distance
                 */
                Location home = Locations.get().homeLocation();
                Location org = Locations.get().organizationLocation();
                if (home != null && home.haveLatitudeAndLongitude() &&
                        org != null && org.haveLatitudeAndLongitude()) {
                    mSystemActivityDialog.showSaving(true);
                    mCheckingHomeOrgDistance = true;

                    List<Location> locations = new ArrayList<>();
                    locations.add(home);
                    locations.add(org);
                    List<TripMode> modes = new ArrayList<>();
                    modes.add(TripModes.get().getRideshare(getActivity()));
                    modes.add(TripModes.get().getRideshare(getActivity()));

                    mHomeOrgDirections = new Directions();
                    mHomeOrgDirections.fetchDirections(getActivity(), locations,
                            modes);
                } else {
                    /** alert user */
                    String msg = "There appears to be a problem with your home and organization addresses.";
                    if (home != null && home.haveLatitudeAndLongitude()) {
                        msg = "There appears to be a problem with your organization address.";
                    } else if (org != null && org.haveLatitudeAndLongitude()) {
                        msg = "There appears to be a problem with your home address.";
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle("\uD83D\uDE15  Oops");
                        builder.setMessage(msg);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                }
            } else {
                int nWPsForDistance = 1;
                double meters = 0;

                switch (mSelectedMode.getMode()) {
                    case 14:
                        nWPsForDistance = mSelectedModes;
                        break;
                    default:
                        break;
                }

                if (mDirections != null && mDirections.getPolylines() != null
                        && mDirections.getPolylines().size() > 0) {
                    meters = mDirections.getDistanceInMeters();
                } else {
                    /**
                     * straight-line distance between waypoints
                     */
                    for (int i = 0; i < nWPsForDistance; ++i) {
                        double lastSegmentMeters = 0.0;

                        if ((i + 1) < mSelectedLocations.size()) {
                            final Location wp1 = mSelectedLocations.get(i);
                            final Location wp2 = mSelectedLocations.get(i + 1);

                            if (wp1.haveLatitudeAndLongitude() && wp2.haveLatitudeAndLongitude()) {
                                lastSegmentMeters = Coordinates.distanceInMeters(wp1.getLatLng(),
                                        wp2.getLatLng());
                            }
                        }

                        if (lastSegmentMeters > 0.0) {
                            meters += lastSegmentMeters;
                        } else {
                            /**
                             * was a problem, distance not available
                             */
                            meters = 0;
                            break;
                        }
                    }
                }

                /**
                 * start and end of a multi-leg trip too close?
                 */
                if (meters > 0.0 && nWPsForDistance > 1
                        && nWPsForDistance < mSelectedLocations.size()) {
                    final Location starting = mSelectedLocations.get(0);
                    final Location ending = mSelectedLocations.get(nWPsForDistance);
                    if (starting.haveLatitudeAndLongitude() &&
                            ending.haveLatitudeAndLongitude()) {
                        final double distanceInMeters = Coordinates.distanceInMeters(starting.getLatLng(),
                                ending.getLatLng());
                        if (distanceInMeters < 45.72 /* 150 feet */) {
                            meters = 0;
                        }
                    }
                }

                /**
                 * all good?
                 */
                if (meters < 45.72 /* 150 feet */) {
                    /**
                     * alert error
                     */
                    if (getActivity() != null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle("Locations Too Close");
                        builder.setMessage("You need to travel at least " + Format.get().numberWithSignificantDigits(150.0, 0)
                                + " feet between locations.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    saveOk = false;
                } else {
                    /**
                     * see if trip is really long
                     */
                    final double warnDistanceInMiles = TripValidations.get().warnDistanceInMilesForMode(mSelectedMode.getMode());

                    if (meters > warnDistanceInMiles / 0.000621371) {
                        saveOk = false;
                        warnAboutTripBeingLong(warnDistanceInMiles);
                    }
                }
            }
        }

        /**
         * save
         */
        if (saveOk) {
            saveTripOrProfile();
        }
    }

    private void checkHomeOrgDistance() {
        mCheckingHomeOrgDistance = false;

        double distanceMeters = -1.0;
        if (mHomeOrgDirections != null) {
            distanceMeters = mHomeOrgDirections.getDistanceInMeters();
        }

        if (distanceMeters > -1.0) {
            /**
             * home/org too close?
             */
            boolean tooClose = (getActivity() != null && distanceMeters < 45.72 /* 150 feet */);

            /**
             * check with user
             */
            if (tooClose) {
                mSystemActivityDialog.hide();

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83C\uDFE0  Locations the same");

                final String message;

                switch (mSelectedMode.getMode()) {
                    case 15:
                        message = "Sorry, but we’re unable to record your brown bag lunch because your home and organization locations are the same.\n\n" +
                                "A brown bag lunch is only valid if you avoid going out to lunch while at work. Therefore, your home and organization locations must be different.\n\n" +
                                "If you are brown bagging your lunch, simply go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    case 12:
                        message = "Sorry, but we’re unable to record your compressed work week because your home and organization locations are the same.\n\n" +
                                "A compressed work week is only valid if you do not travel to your organization at least one day by working a compressed schedule. Therefore, the two locations must be different.\n\n" +
                                "If you are working a compressed schedule and avoiding a trip to work, simply go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    case 8:
                        message = "Sorry, but we’re unable to record your telecommute because your home and organization locations are the same.\n\n" +
                                "A telecommute is only valid if you work from home instead of traveling to your organization. Therefore, the two locations must be different.\n\n" +
                                "If you are preventing a trip by telecommuting, go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    default:
                        message = "To record this trip, your home and organization must be at least " + Format.get().numberWithSignificantDigits(150.0, 0) + " feet apart";
                        break;
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            } else {
                /**
                 * see if trip is really long
                 */
                final double warnDistanceInMiles = TripValidations.get().warnDistanceInMilesForMode(mSelectedMode.getMode());

                if (distanceMeters > warnDistanceInMiles / 0.000621371) {
                    mSystemActivityDialog.hide();
                    warnAboutTripBeingLong(warnDistanceInMiles);
                } else {
                    /**
                     * save
                     */
                    saveTripOrProfile();
                }
            }
        } else {
            saveTripOrProfile();
        }
    }

    private void warnAboutTripBeingLong(double warnDistanceInMiles) {
        /**
         * build trip name
         */
        StringBuilder builder = new StringBuilder();
        builder.append("Your ");
        switch (mSelectedMode.getMode()) {
            case 15:
                builder.append("brown bag lunch");
                break;
            case 12:
                builder.append("compressed week");
                break;
            case 4:
            case 5:
                builder.append("rideshare trip");
                break;
            case 8:
                builder.append("telecommute");
                break;
            case 13:
                builder.append("transit trip");
                break;
            case 6:
                builder.append("bike trip");
                break;
            case 7:
                builder.append("walk trip");
                break;
            default:
                builder.append("trip");
                break;
        }

        builder.append(" is more than ")
                .append(Format.get().miles(warnDistanceInMiles))
                .append(" miles one-way, which is very long. Do you want to proceed?");

        /**
         * show warning
         */
        if (mLongTripWarningDialog == null && getActivity() != null) {
            AlertDialog.Builder builderLong =
                    new AlertDialog.Builder(getActivity());
            builderLong.setTitle("\uD83D\uDED1  Whoa Nellie!");
            builderLong.setNegativeButton("No", null);
            builderLong.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveTripOrProfile();
                }
            });

            mLongTripWarningDialog = builderLong.create();
        }

        if (mLongTripWarningDialog != null) {
            mLongTripWarningDialog.setMessage(builder);
            mLongTripWarningDialog.show();
        }
    }
}
