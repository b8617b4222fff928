package com.peldaria.qummute.controller;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.User;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {
    private List<Integer> mListItems;
    private List<Location> mSelectedLocations;
    private List<Member> mSelectedMembers;
    private List<TripMode> mSelectedMulitmodeModes;
    private TripMode mSelectedMode;
    private Date mDate;
    private Trip mTrip;
    private boolean mCanEdit;
    private TripProfile mTripProfile;
    private int mSelectedModes;
    private int mSelectedCommuting;
    private int mSelectedRoundTrip;
    private int mSelectedDidDrive;
    private int mSelectedRecordWeekly;
    private int mSelectedDaysHours;
    private int mSelectedSaveProfile;
    private Date mMinRecordTripDate;

    private RecordTripAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    private TitleSpinnerViewHolder mModeView;
    private TitleRadioGroup3ViewHolder mModesView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mTravelersView;
    private RideshareMembersViewHolder mMembersView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private TitleRadioGroupViewHolder mDidDriveView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private DaysHoursViewHolder mDaysHoursView;
    private TitleTextInputViewHolder mTripNameView;
    private ButtonViewHolder mRecordButtonView;
    private TitleSpinnerViewHolder mStartingDateView;
    private DaysDriversViewHolder mDaysDriversView;

    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;

    private int mSelectedAddressIndex;
    private int mSelectedMemberIndex;

    private void updateSectionsAndTitlesAndAnimate(boolean animate) {

        // Row types shown in the list, in display order
        List<Integer> newItems = new ArrayList<>();

        newItems.add(1);

        if(mDate != null && TripProfiles.get().getProfiles() != null && TripProfiles.get().getProfiles().size() > 0) {
            newItems.add(2);
        }

        newItems.add(3);

        if(mModeView != null) {
            mModeView.updateLayout();
        }

        if(mSelectedMode != null) {
            boolean showModeSections = true;
            boolean showRouteSections = true;
            boolean showTimeSections = true;
            boolean showDidDrive = false;
            boolean showTripName = false;
            boolean showRecordButton = false;
            boolean ridesharingInvolved = ridesharingInvolved();
            switch (mSelectedMode.getMode()) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 13:
                case 16:
                case 17:
                    newItems.add(5);
                    if(mCanEdit) {
                        newItems.add(6);
                        newItems.add(7);
                        if (mAddress1View != null) {
                            mAddress1View.updateAddress();
                        }
                        if (mAddress2View != null) {
                            mAddress2View.updateAddress();
                        }
                    }
                    newItems.add(11);
                    newItems.add(12);
                    newItems.add(13);
                    newItems.add(14);
                    if (mCommutingView != null) {
                        mCommutingView.updateLayout();
                    }
                    break;
                case 8:
                case 12:
                case 15:
                    newItems.add(13);
                    showRouteSections = false;
                    break;
                case 14:
                    if(mCanEdit) {
                        newItems.add(4);
                        if (mModesView != null) {
                            mModesView.updateLayout();
                        }
                    }
                    if (mSelectedModes >= 2) {
                        newItems.add(5);
                        if(mCanEdit) {
                            newItems.add(6);
                            newItems.add(7);
                            newItems.add(8);
                            if (mSelectedModes >= 3) {
                                newItems.add(9);
                                if (mSelectedModes == 4) {
                                    newItems.add(10);
                                }
                            }
                        }
                        if (mAddress1View != null) {
                            mAddress1View.updateAddress();
                        }
                        if (mAddress2View != null) {
                            mAddress2View.updateAddress();
                        }
                        if (mAddress3View != null) {
                            mAddress3View.updateAddress();
                        }
                        if (mAddress4View != null) {
                            mAddress4View.updateAddress();
                        }
                        if (mAddress5View != null) {
                            mAddress5View.updateAddress();
                        }
                        newItems.add(11);
                        newItems.add(12);
                        newItems.add(13);
                        newItems.add(14);
                        if (mCommutingView != null) {
                            mCommutingView.updateLayout();
                        }
                    } else {
                        showModeSections = false;
                    }
                    break;
            }
            if(showModeSections) {
                if(showRouteSections && mSelectedCommuting != 0) {
                    newItems.add(15);
                    if (mRoundTripView != null) {
                        mRoundTripView.updateLayout();
                    }
                }
                if(!showRouteSections || mSelectedRoundTrip != 0) {
                    if(mDate != null || mTrip != null) {
                        newItems.add(16);
                        if (mDepartDateView != null) {
                            mDepartDateView.updateLayout();
                        }
                    }
                    if(Branding.get(getActivity()).isRecordTripTime() && (showRouteSections)) {
                        if(mCanEdit || (mTrip != null && mTrip.isUseTripTime()) || (mTripProfile != null && mTripProfile.isUseTripTime())) {
                            newItems.add(17);
                            if (mDepartTimeView != null) {
                                mDepartTimeView.updateLayout();
                            }
                        }
                    }
                    switch (mSelectedMode.getMode()) {
                        case 8:
                        case 15:
                            break;
                        case 12:
                            newItems.add(28);
                            if (mDaysHoursView != null) {
                                mDaysHoursView.updateLayout();
                            }
                            if(!mCanEdit) {
                                newItems.add(29);
                            }
                            showTimeSections = (mSelectedDaysHours != 0);
                            break;
                        default:
                            if(mSelectedRoundTrip == 2) {
                                if(mDate != null || mTrip != null) {
                                    newItems.add(18);
                                    if (mReturnDateView != null) {
                                        mReturnDateView.updateLayout();
                                    }
                                }
                                if(Branding.get(getActivity()).isRecordTripTime()) {
                                    if(mCanEdit || (mTrip != null && mTrip.isUseTripTime()) || (mTripProfile != null && mTripProfile.isUseTripTime())) {
                                        newItems.add(19);
                                        if (mReturnTimeView != null) {
                                            mReturnTimeView.updateLayout();
                                        }
                                    }
                                }
                            }
                            if(ridesharingInvolved) {
                                newItems.add(20);
                                if (mTravelersView != null) {
                                    mTravelersView.updateLayout();
                                }
                                if(!mCanEdit && mSelectedMembers != null && mSelectedMembers.size() > 0 || mCanEdit) {
                                    newItems.add(21);
                                }
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                            break;
                    }
                    if(showTimeSections && mTrip == null) {
                        newItems.add(22);
                        if (mRecordWeeklyView != null) {
                            mRecordWeeklyView.updateLayout();
                        }
                    }
                } else {
                    showTimeSections = false;
                }
                if (showTimeSections) {
                    switch (mSelectedRecordWeekly) {
                        case 0:
                            break;
                        case 1:
                            showDidDrive = true;
                            if(ridesharingInvolved) {
                                newItems.add(23);
                                if (mDidDriveView != null) {
                                    mDidDriveView.updateLayout();
                                }
                                showDidDrive = (mSelectedDidDrive != 0);
                            }
                            break;
                        case 2:
                            showTripName = true;
                            showRecordButton = true;
                            if (mDate == null && mTrip == null) {
                                newItems.add(26);
                                if (mStartingDateView != null) {
                                    mStartingDateView.updateLayout();
                                }
                            }
                            if (mSelectedMode.getMode() != 12) {
                                newItems.add(30);
                                if (mDaysDriversView != null) {
                                    mDaysDriversView.updateLayout();
                                }
                            }
                            break;
                    }
                }

                if (showDidDrive) {
                    if(mCanEdit && mDate != null) {
                        newItems.add(24);
                        if (mSaveProfileView != null) {
                            mSaveProfileView.updateLayout();
                        }
                    }
                    switch (mSelectedSaveProfile) {
                        case 0:
                            break;
                        default:
                            showRecordButton = true;
                            if(mSelectedSaveProfile == 2) {
                                showTripName = true;
                            }
                            break;
                    }
                }

                if (showTripName) {
                    newItems.add(31);
                    if (mTripNameView != null) {
                        mTripNameView.updateLayout();
                    }
                }
                if(mTrip != null && !mCanEdit) {
                    newItems.add(36);
                    newItems.add(37);
                    if(mTrip.isCompleted()) {
                        newItems.add(38);
                        newItems.add(39);
                    }
                    newItems.add(40);
                    for(int mode : mTrip.getModes()) {
                        if(mode == 6 || mode == 7) {
                            newItems.add(41);
                            break;
                        }
                    }
                    newItems.add(42);
                }
                if (showRecordButton) {
                    newItems.add(32);
                    if (mCanEdit) {
                        newItems.add(33);
                        if (mRecordButtonView != null) {
                            mRecordButtonView.updateLayout();
                        }
                    } else {
                        if (mTrip != null && mTrip.getDepartDate().getTime() > mMinRecordTripDate.getTime() || mTripProfile != null) {
                            boolean showCancel = true;
                            if(mTrip != null || mTripProfile != null) {
                                int mode;
                                if(mTrip != null) {
                                    mode = mTrip.getMode();
                                } else {
                                    mode = mTripProfile.getMode();
                                }
                                // Modes 15 and 16 only get this row when branding enables them
                                if ((mode != 15 || !Branding.get(getActivity()).isBrownBag()) && (mode != 16 || !Branding.get(getActivity()).isDriveAlone()) && (mode == 15 || mode == 16)) {
                                    showCancel = false;
                                }
                            } else {
                                showCancel = false;
                            }

                            if(showCancel) {
                                newItems.add(34);
                            }
                            newItems.add(35);
                        }
                    }
                }
            }
        }

        newItems.add(43);

        if(mRecyclerView.getAdapter() != null && mAdapter != null) {
            List<Integer> itemsAdded = new ArrayList<>();
            List<Integer> itemsRemoved = new ArrayList<>();

            int smallestPositionChanged = -1;

            List<Integer> allItems = new ArrayList<>(newItems.size() > mListItems.size() ? newItems : mListItems);

            for (int i = 0; i < allItems.size(); i++) {
                int addressId = i < mListItems.size() ? mListItems.get(i) : -1;
                int newAddressId = i < newItems.size() ? newItems.get(i) : -1;

                if (newAddressId > -1) {
                    if (addressId > -1) {
                        if(newAddressId != addressId) {
                            itemsRemoved.add(i);
                            itemsAdded.add(i);
                        }
                    } else {
                        itemsAdded.add(i);
                        if (smallestPositionChanged == -1) {
                            smallestPositionChanged = i;
                        }
                    }
                } else {
                    if (addressId > -1) {
                        itemsRemoved.add(i);
                    }
                }
            }

            mListItems.clear();
            mListItems.addAll(newItems);

            mAdapter.setListItems(mListItems);

            if(itemsRemoved.size() > 0) {
                for(Integer i : itemsRemoved) {
                    mAdapter.notifyItemRemoved(i);
                }
            }

            if(itemsAdded.size() > 0) {
                for(Integer i : itemsAdded) {
                    mAdapter.notifyItemInserted(i);
                }

                if(smallestPositionChanged > 0) {
                    mRecyclerView.smoothScrollToPosition(smallestPositionChanged);
                }
            }
        } else {
            mListItems.clear();
            mListItems.addAll(newItems);

            updateUI();
        }
    }

    private boolean ridesharingInvolved() {
        switch (mSelectedMode.getMode()) {
            case 4:
            case 5:
                return true;
            case 14:
                for (TripMode mode : mSelectedMulitmodeModes) {
                    switch (mode.getMode()) {
                        case 4:
                        case 5:
                            return true;
                    }
                }
                break;
        }
        return false;
    }

    private void selectionLocation() {
        SelectLocationFragment fragment = SelectLocationFragment.newInstance(true, true, false, false, null, null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    public void changedLocation(Location location) {
        if(location != null && mSelectedAddressIndex < mSelectedLocations.size()) {
            mSelectedLocations.set(mSelectedAddressIndex, location);
            switch (mSelectedAddressIndex) {
                case 0:
                    if (mAddress1View != null) {
                        mAddress1View.updateAddress();
                    }
                    break;
                case 1:
                    if (mAddress2View != null) {
                        mAddress2View.updateAddress();
                    }
                    break;
                case 2:
                    if (mAddress3View != null) {
                        mAddress3View.updateAddress();
                    }
                    break;
                case 3:
                    if (mAddress4View != null) {
                        mAddress4View.updateAddress();
                    }
                    break;
                case 4:
                    if (mAddress5View != null) {
                        mAddress5View.updateAddress();
                    }
                    break;
            }
            updateMap();
        }
    }

    public void changedMembers(Member member) {
        if(mSelectedMemberIndex < mSelectedMembers.size()) {
            if(member != null) {
                mSelectedMembers.set(mSelectedMemberIndex, member);
            } else {
                mSelectedMembers.remove(mSelectedMemberIndex);
            }
        } else if(member != null) {
            mSelectedMembers.add(member);
        }
        if(mMembersView != null) {
            mMembersView.updateLayout();
        }
    }

    private void setTitle() {
        if(getActivity() != null) {
            if(mTrip != null && mTrip.getTripId() > 0) {
                getActivity().setTitle("Trip");
            } else if(mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
                getActivity().setTitle("Trip Profile");
            } else {
                if(mDate != null) {
                    getActivity().setTitle("Record Trip");
                } else {
                    getActivity().setTitle("Trip Profile");
                }
            }
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        if((User.get(getActivity()).isGettingRecordTripInfo()) || (mTrip != null && mTrip.isGettingTrip()) || (mTripProfile != null && mTripProfile.isGettingProfile())) {
            if(mListItems == null || mListItems.size() == 0) {
                User.get(getActivity()).isGettingRecordTripInfo();
                mEmptyListTextView.setText("");
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mEmptyListTextView.setText("");
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAdapter() {
        if(isAdded()) {
            if (mListItems != null && mListItems.size() > 0) {
                if (mAdapter == null) {
                    if(!mFragmentAnimating) {
                        mAdapter = new RecordTripAdapter(mListItems);
                        mAdapter.setHasStableIds(true);

                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRefreshAdapter = true;
                    }
                } else {
                    if(mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
