package com.peldaria.qummute.controller;

import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.User;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private int mGender;
    private int mSmokes;
    private Location mHome;
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;
    private Organization mOrganization;
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;

    private List<Gender> mGenders;
    private RecyclerView mRecyclerView;

    private ModesViewHolder mModesView;
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;

    private void checkToSave() {
        if (mUsername != null) {
            mUsername = mUsername.trim();
        }
        if (mFirstName != null) {
            mFirstName = mFirstName.trim();
        }
        if (mLastName != null) {
            mLastName = mLastName.trim();
        }

        if (mUsernameView != null) {
            mUsernameView.updateEditText(mUsername);
        }

        if (mFirstNameView != null) {
            mFirstNameView.updateEditText(mFirstName);
        }

        if (mLastNameView != null) {
            mLastNameView.updateEditText(mLastName);
        }

        boolean setUserName = true;
        boolean setFirstName = true;
        boolean setLastName = true;
        boolean inputUserNameValid = true;
        boolean inputFirstNameValid = true;
        boolean inputLastNameValid = true;
        boolean genderIsSelected = false;
        boolean smokesIsSelected = false;

        boolean baselineModeIsSet;
        boolean baselineDaysIsSet;
        boolean isBaselineIsSet = User.get(getActivity()).isBaselineSetup();
        if (isBaselineIsSet) {
            baselineModeIsSet = true;
            baselineDaysIsSet = true;
        } else {
            if (mBaselineCommuteMode != null) {
                baselineModeIsSet = true;
            } else {
                baselineModeIsSet = false;
            }
            if (mBaselineCommuteDays != null) {
                baselineDaysIsSet = true;
            } else {
                baselineDaysIsSet = false;
            }
        }

        boolean leaveTimeIsSelected = false;
        boolean returnTimeIsSelected = false;

        boolean rideshareIsSelected = true;
        boolean bikeshareIsSelected = true;
        boolean walkshareIsSelected = true;
        boolean transitshareIsSelected = true;

        if (mUsername != null && mUsername.length() == 0) {
            setUserName = false;
        }
        if (mFirstName != null && mFirstName.length() == 0) {
            setFirstName = false;
        }
        if (mLastName != null && mLastName.length() == 0) {
            setLastName = false;
        }

        // A missing value counts as invalid here
        if (!(mUsername != null &&
            mUsername.length() >= 6 && mUsername.length() <= 16)) {
            inputUserNameValid = false;
        }
        if (!(mFirstName != null &&
            mFirstName.length() >= 1 && mFirstName.length() <= 32)) {
            inputFirstNameValid = false;
        }
        if (!(mLastName != null &&
            mLastName.length() >= 1 && mLastName.length() <= 32)) {
            inputLastNameValid = false;
        }

        for (Gender gender : mGenders) {
            if (gender.getValue() == mGender) {
                genderIsSelected = true;
                break;
            }
        }

        // Only smoking codes 2 and 3 count as an answer
        if (mSmokes == 2 ||
            mSmokes == 3) {
            smokesIsSelected = true;
        }

        leaveTimeIsSelected = (mLeaveTime != null &&
                !mLeaveTime.getName().equals("No preference"));
        returnTimeIsSelected = (mReturnTime != null &&
                !mReturnTime.getName().equals("No preference"));

        if ((!User.get(getActivity()).isBaselineSetup() && Branding.get(getActivity()).isForceModeSelection()) ||
            (User.get(getActivity()).isBaselineSetup() && User.get(getActivity()).isProfileExpired() && User.get(getActivity()).isProfileModeSelectRequired())) {
            if (mModesView != null) {
                rideshareIsSelected = (mModesView.getRideshareYesButton().isChecked() ||
                        mModesView.getRideshareNoButton().isChecked());
                bikeshareIsSelected = (mModesView.getBikeYesButton().isChecked() ||
                        mModesView.getBikeNoButton().isChecked());
                walkshareIsSelected = (mModesView.getWalkYesButton().isChecked() ||
                        mModesView.getWalkNoButton().isChecked());
                transitshareIsSelected = (mModesView.getTransitYesButton().isChecked() ||
                        mModesView.getTransitNoButton().isChecked());
            } else {
                rideshareIsSelected = false;
                bikeshareIsSelected = false;
                walkshareIsSelected = false;
                transitshareIsSelected = false;
            }
        }

        // Each error scrolls its list row into view before the error is shown
        if (!setUserName) {

            final int positionForErrorInList = positionForListItem(2);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showUserNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUserNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!setFirstName) {

            final int positionForErrorInList = positionForListItem(3);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showFirstNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showFirstNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!setLastName) {

            final int positionForErrorInList = positionForListItem(4);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLastNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLastNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputUserNameValid) {

            final int positionForErrorInList = positionForListItem(2);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showUserNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUserNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputFirstNameValid) {

            final int positionForErrorInList = positionForListItem(3);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showFirstNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showFirstNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputLastNameValid) {

            final int positionForErrorInList = positionForListItem(4);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLastNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLastNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!genderIsSelected) {

            final int positionForErrorInList = positionForListItem(5);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showGenderNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showGenderNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!smokesIsSelected) {

            final int positionForErrorInList = positionForListItem(6);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showSmokesNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showSmokesNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!(mHome != null &&
                mHome.haveLatitudeAndLongitude())) {

            final int positionForErrorInList = positionForListItem(11);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showHomeAddressError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showHomeAddressError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!baselineModeIsSet) {

            final int positionForErrorInList = positionForListItem(22);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showBaselineModeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                                newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showBaselineModeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!baselineDaysIsSet) {

            final int positionForErrorInList = positionForListItem(22);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showBaselineDaysNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                                newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showBaselineDaysNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!leaveTimeIsSelected && returnTimeIsSelected) {

            final int positionForErrorInList = positionForListItem(24);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLeaveTimeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLeaveTimeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!returnTimeIsSelected && leaveTimeIsSelected) {

            final int positionForErrorInList = positionForListItem(25);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showReturnTimeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showReturnTimeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!rideshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeRideshareNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeRideshareNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!bikeshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeBikeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeBikeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!walkshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeWalkNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeWalkNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!transitshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeTransitNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeTransitNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else {

            if (mOrganization != null && mOrganization.getName() != null &&
                mOrganization.getName().length() > 0) {
                if (mOrganization.getOrganizationId() > 0) {
                    if (!(mOrganization.getSelectedLocation() != null &&
                            mOrganization.getSelectedLocation().haveLatitudeAndLongitude())) {
                        gotoOrgAddressError();
                    } else {
                        if (mOrganization.getSubgroups() != null &&
                            mOrganization.getSubgroups().size() > 0 &&
                            (mOrganization.getSelectedSubgroup() == null ||
                            (mOrganization.getSelectedSubgroup() != null &&
                             mOrganization.getSelectedSubgroup().getSubgroupId() == 0))) {
                            gotoOrgSubgroupError();
                        } else {
                            if (mOrganization.getAffiliations() != null &&
                                mOrganization.getAffiliations().size() > 0 &&
                                (mOrganization.getSelectedAffiliation() == null ||
                                 (mOrganization.getSelectedAffiliation() != null &&
                                  mOrganization.getSelectedAffiliation().getAffiliationId() <= 0))) {
                                gotoOrgAffiliationError();
                            } else {
                                checkForAffectedTripProfiles();
                            }
                        }
                    }
                } else {

                    if (!(mOrganization.getWebsite() != null &&
                            mOrganization.getWebsite().length() != 0)) {

                        final int positionForErrorInList =
                                positionForListItem(15);
                        if (positionCompletelyVisible(positionForErrorInList)) {
                            showOrgWebsiteError();
                        } else {
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(
                                        RecyclerView recyclerView, int newState) {
                                    super.onScrollStateChanged(recyclerView, newState);

                                    if (positionForErrorInList >= 0 &&
                                        newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        if (positionCompletelyVisible(positionForErrorInList)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgWebsiteError();
                                        }
                                    }
                                }
                            });
                            mRecyclerView.smoothScrollToPosition(positionForErrorInList);
                        }
                    } else {

                        if (!(mOrganization.getSelectedLocation() != null &&
                                mOrganization.getSelectedLocation().haveLatitudeAndLongitude())) {
                            gotoOrgAddressError();
                        } else {
                            clearFormFocus();
                            closeKeyboard();
                            checkForAffectedTripProfiles();
                        }
                    }
                }
            } else {
                checkForAffectedTripProfiles();
            }
        }
    }
}
