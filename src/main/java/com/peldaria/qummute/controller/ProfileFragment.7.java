package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment
{
    private String mAboutMe;
    private BaselineCommuteDays mBaselineCommuteDays;
    private BaselineCommuteMode mBaselineCommuteMode;
    private boolean mBike;
    private CalloutView mCalloutError;
    private CarpoolingRole mCarpoolingRole;
    private boolean mCarpoolingVehicle;
    private List<Integer> mCommuteDays;
    private AlertDialog mCurrentAlertDialog;
    private EditText mAddEmailEditText;
    private String mEnteredSecondaryEmail;
    private String mFirstName;
    private TitleTextInputViewHolder mFirstNameView;
    private int mGender;
    private Location mHome;
    private List<Language> mLanguages;
    private String mLastName;
    private TitleTextInputViewHolder mLastNameView;
    private CommuteTime mLeaveTime;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private Organization mOrganization;
    private RecyclerView mRecyclerView;
    private CommuteTime mReturnTime;
    private boolean mRideshare;
    private SystemActivityDialog mSystemActivityDialog;
    private int mSmokes;
    private TimeZone mTimeZone;
    private boolean mTransit;
    private String mUsername;
    private TitleTextInputViewHolder mUsernameView;
    private boolean mWalk;

    private void addNewEmail() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        contactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());
        contactInfo.setMailingName(User.get(getActivity()).getMailingName());
        contactInfo.setMailingAddress(User.get(getActivity()).getMailingAddress());
        contactInfo.setPhone(User.get(getActivity()).getPhone());
        contactInfo.setPhone2(User.get(getActivity()).getPhone2());
        contactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        contactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        contactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());

        // overpower the secondary email address with new one
        mEnteredSecondaryEmail = mAddEmailEditText.getText().toString();
        contactInfo.setSecondaryEmail(mEnteredSecondaryEmail);

        mSystemActivityDialog.showSaving(true);
        User.get(getActivity()).changeContactInfo(getActivity(), contactInfo, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailDoneMessage(User.ResendVerifyEmailDoneMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Email In Use");
        builder.setMessage("Please check your email and click the link to verify your account.");
        builder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailFailedMessage(User.ResendVerifyEmailFailedMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops");
        builder.setMessage("\uD83D\uDE15  Sorry, we couldn't re-send your verification email. Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        checkOrgEmailVerify();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton("Close", null);

        switch (User.get(getActivity()).getErrorChangingContactInfo().getErrorCode())
        {
            case 505:
                builder.setTitle("Email In Use");
                builder.setMessage("The email " + mEnteredSecondaryEmail + " is already being used by another account. You can change your email or contact us if you think there is an error.");
                builder.setPositiveButton("Change Email", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkOrgEmailVerify();
                    }
                });
                break;

            default:
                builder.setTitle("Error Saving Email");
                builder.setMessage("Sorry, we're unable to add your new email address " + mEnteredSecondaryEmail + ".  Please check your Internet connection and try again.");
                break;
        }

        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    private void saveProfile() {
        mSystemActivityDialog.showSaving(true);

        Profile profile = new Profile();
        profile.setUserName(mUsername);
        profile.setFirstName(mFirstName);
        profile.setLastName(mLastName);
        profile.setGender(mGender);
        profile.setSmokes(mSmokes);
        profile.setTimeZoneId(mTimeZone.getTimeZoneId());

        profile.setBaselineSetup(User.get(getActivity()).isBaselineSetup());
        if (!profile.isBaselineSetup()) {
            profile.setBaselineDays(mBaselineCommuteDays.getValue());
            profile.setBaselineMode(mBaselineCommuteMode.getValue());
        }

        if (homeLocationChanged()) {
            profile.setHome(new Location(mHome));
        }
        else {
            profile.setHome(new Location(User.get(getActivity()).getHome()));
        }

        if (orgChanged()) {
            profile.setOrganization(new Organization(mOrganization));
            if ((profile.getOrganization().getOrganizationId() == 0) &&
                    (profile.getOrganization().getName() != null) &&
                    (profile.getOrganization().getName().length() > 0)) {
                profile.getOrganization().setOrganizationId(-1);
            }
        }
        else {
            profile.setOrganization(new Organization(User.get(getActivity()).getOrganization()));

            if (mOrganization != null) {
                if (mOrganization.getSelectedLocation() != null) {
                    profile.getOrganization().setSelectedLocation(new Location(mOrganization.getSelectedLocation()));
                }
                if (mOrganization.getSelectedSubgroup() != null) {
                    profile.getOrganization().setSelectedSubgroup(mOrganization.getSelectedSubgroup());
                }
                if (mOrganization.getSelectedAffiliation() != null) {
                    profile.getOrganization().setSelectedAffiliation(mOrganization.getSelectedAffiliation());
                }
            }
        }

        profile.setCommuteDays(mCommuteDays);
        profile.setDepartTime(mLeaveTime.getTime());
        profile.setReturnTime(mReturnTime.getTime());
        profile.getTravelCriteria().setBike(mBike);
        profile.getTravelCriteria().setRideshare(mRideshare);
        profile.getTravelCriteria().setTransit(mTransit);
        profile.getTravelCriteria().setWalk(mWalk);
        profile.getTravelCriteria().setGender(mMatchPreferenceGender);
        profile.getTravelCriteria().setSmoke(mMatchPreferenceSmoking);
        profile.getTravelCriteria().setCarpoolingRole(mCarpoolingRole.getValue());
        profile.getTravelCriteria().setCarpoolingVehicle(mCarpoolingVehicle);
        profile.setAboutMe(mAboutMe);

        List<String> languages = new ArrayList<>();
        for (Language language : mLanguages) {
            languages.add(language.getLanguageId());
        }
        profile.setLanguages(languages);

        User.get(getActivity()).changeProfile(getActivity(), profile);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage message) {
        mSystemActivityDialog.hide();

        User.get(getActivity()).fetchContactInfo(getActivity());
        Messages.get().refreshMessages(getActivity());
        Cobranding.get().refreshCobranding(getActivity());
        Locations.get().refreshLocations(getActivity());

        if (getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDC4D  Changes Saved");
            builder.setMessage("Thanks for updating your profile!");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeProfileMessage(User.FailedToChangeProfileMessage message) {
        mSystemActivityDialog.hide();

        if (getActivity() != null) {

            String message2;
            DialogInterface.OnClickListener buttonListener;

            int errorCode;
            try {
                errorCode = User.get(getActivity()).getErrorChangingProfile().getErrorCode();
            }
            catch (Exception ex) {
                errorCode = -1;
            }

            switch (errorCode) {
                case 8001:
                    message2 = "There's inappropriate language in your 'about me.' Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(8);

                            if (positionCompletelyVisible(errorPosition)) {
                                showAboutMeDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showAboutMeDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8002:
                    message2 = "Your organization name is inappropriate. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(14);

                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showOrgNameDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8003:
                    message2 = "Your username name is invalid. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameServerInvalidError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameServerInvalidError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8004:
                    message2 = "Your organization location is invalid. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(19);

                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgAddressServerError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showOrgAddressServerError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8005:
                    message2 = "Your username name is inappropriate. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8006:
                    message2 = "Please try entering a different username.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameTakenError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameTakenError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                default:
                    message2 = "Sorry, we couldn't save your profile. Please check your Internet connection and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissFragment();
                        }
                    };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Error Saving Profile");
            builder.setMessage(message2);
            builder.setPositiveButton(android.R.string.ok, buttonListener);
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    private void showUserNameBlankError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 1)) {
            return;
        }

        // point the error callout's notch at the top of the username field
        mCalloutError.setText("Enter your username");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(1);
        mCalloutError.constrainView(editText, 6, mUsernameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }

    private void showFirstNameBlankError() {
        BaseEditText editText = mFirstNameView.getEditText();

        if (!editText.hasFocus()) {
            mFirstNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 3)) {
            return;
        }

        // point the error callout's notch at the top of the first name field
        mCalloutError.setText("Enter your first name");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(3);
        mCalloutError.constrainView(editText, 6, mFirstNameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mFirstNameView.getConstraintLayout());
    }

    private void showLastNameBlankError() {
        BaseEditText editText = mLastNameView.getEditText();

        if (!editText.hasFocus()) {
            mLastNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 5)) {
            return;
        }

        // point the error callout's notch at the top of the last name field
        mCalloutError.setText("Enter your last name");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(5);
        mCalloutError.constrainView(editText, 6, mLastNameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mLastNameView.getConstraintLayout());
    }

    private void showUserNameInvalidError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 2)) {
            return;
        }

        // place the error callout beside the username field
        mCalloutError.setText("Username must\nbe 6-16 char.");
        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22f));
        mCalloutError.setCalloutTag(2);
        mCalloutError.constrainView(null, 6, mUsernameView.getConstraintLayout(), 3, editText, 6, null, 4);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }
}
