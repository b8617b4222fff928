package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment{

    private AlertDialog mCurrentAlertDialog;
    private RecyclerView mRecyclerView;

    private Location mHome;
    private Organization mOrganization;

    private AlertDialog mTripProfilesDialog, mWarnIfNoOrgDialog, mAddEmailDialog;
    private SystemActivityDialog mSystemActivityDialog;
    private EditText mAddEmailEditText;

    private void gotoOrgAddressError() {
        final int errorPosition = positionForListItem(19);
        if (positionCompletelyVisible(errorPosition)){
            showOrgAddressError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgAddressError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    private void gotoOrgSubgroupError() {
        final int errorPosition = positionForListItem(16);
        if (positionCompletelyVisible(errorPosition)){
            showOrgSubgroupError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgSubgroupError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }


    private void gotoOrgAffiliationError() {
        final int errorPosition = positionForListItem(17);
        if (positionCompletelyVisible(errorPosition)){
            showOrgAffiliationError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgAffiliationError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    private Organizations mDuplicateOrgs;
    private boolean mGettingDuplicateOrgs;
    private boolean mSelectedDuplicateOrg;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage message){
        if (mGettingDuplicateOrgs){
            mGettingDuplicateOrgs = false;
            if (mDuplicateOrgs.getErrorGettingOrganizations() == null && mDuplicateOrgs.getOrganizations().size() > 0){
                mSystemActivityDialog.hide();
                if (mDuplicateOrgs.getOrganizations().size() == 1 &&
                        mOrganization.getName() != null &&
                        mDuplicateOrgs.getOrganizations().get(0).getName() != null &&
                        mOrganization.getName().equalsIgnoreCase(mDuplicateOrgs.getOrganizations().get(0).getName()) &&
                        mOrganization.getWebsite() != null &&
                        mDuplicateOrgs.getOrganizations().get(0).getWebsite() != null &&
                        FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()).equalsIgnoreCase(FormCheck.removeHTTPFromUrlString(mDuplicateOrgs.getOrganizations().get(0).getWebsite()))){
                    useDuplicateOrg(mDuplicateOrgs.getOrganizations().get(0));
                    mSelectedDuplicateOrg = false;
                    selectOrgLocation();
                } else {
                    selectDuplicateOrganization();
                }
            } else {
                checkExistingOrgLocationsDownloaded();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage message){
        onGotOrganizationsMessage(null);
    }

    private void checkForAffectedTripProfiles(){
        boolean homeLocationChanged = homeLocationChanged();
        boolean orgLocationChanged = orgLocationChanged();

        if (homeLocationChanged || orgLocationChanged) {
            List<String> affectedTripProfiles = new ArrayList<String>();

            if (homeLocationChanged && User.get(getActivity()).getHome() != null &&
                    User.get(getActivity()).getHome().getTripProfiles() != null &&
                    User.get(getActivity()).getHome().getTripProfiles().size() > 0){
                for (String tripProfile : User.get(getActivity()).getHome().getTripProfiles()){
                    boolean referenced = false;
                    for (String existingTripProfile : affectedTripProfiles){
                        if (tripProfile.equals(existingTripProfile)){
                            referenced = true;
                        }
                    }
                    if (!referenced) {
                        affectedTripProfiles.add(tripProfile);
                    }
                }
            }

            if (orgLocationChanged && User.get(getActivity()).getOrganization() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles().size() > 0){
                for (String tripProfile : User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles()){
                    boolean referenced = false;
                    for (String existingTripProfile : affectedTripProfiles){
                        if (tripProfile.equals(existingTripProfile)){
                            referenced = true;
                        }
                    }
                    if (!referenced) {
                        affectedTripProfiles.add(tripProfile);
                    }
                }
            }

            // We have some affected trip profiles... now let's show the notice
            if (affectedTripProfiles.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Your trip profile");
                if (affectedTripProfiles.size() != 1) {
                    stringBuilder.append("s");
                }
                stringBuilder.append(":\n\n");

                List<String> clickableItems = new ArrayList<>();
                for (int i = 0; i < affectedTripProfiles.size(); i++) {
                    String tripProfile = affectedTripProfiles.get(i);
                    if (affectedTripProfiles.size() < 3) {
                        clickableItems.add(tripProfile);
                        stringBuilder.append(tripProfile);
                        stringBuilder.append("\n");
                    } else {
                        if (i < 2) {
                            clickableItems.add(tripProfile);
                            stringBuilder.append(tripProfile);
                            stringBuilder.append("\n");
                        } else {
                            int remaining = affectedTripProfiles.size() - 2;
                            StringBuilder plusItem = new StringBuilder();
                            plusItem.append("plus ");
                            plusItem.append(remaining);
                            plusItem.append(" other");
                            if (remaining != 1) {
                                plusItem.append("s");
                            }
                            clickableItems.add(plusItem.toString());
                            stringBuilder.append(plusItem.toString());
                            stringBuilder.append("\n");
                            break;
                        }
                    }
                }

                stringBuilder.append("\n");
                stringBuilder.append("will be updated to use ");
                if (homeLocationChanged && orgLocationChanged) {
                    stringBuilder.append("your new home and organization locations");
                } else {
                    if (homeLocationChanged) {
                        stringBuilder.append("your new home location");
                    } else {
                        stringBuilder.append("your new organization location");
                    }
                }
                stringBuilder.append(" going forward.");

                SpannableString spannableString = new SpannableString(stringBuilder);
                for (String clickableItem : clickableItems){
                    int clickableItemStartIndex = stringBuilder.indexOf(clickableItem);
                    int clickableItemEndIndex = clickableItemStartIndex + clickableItem.length();
                    BaseClickableSpan clickableSpan = new BaseClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            closeDialog(mTripProfilesDialog);
                            BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
                            clearBackStack();
                            TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false, false, false, false,
                                    false, false, true, false, false, false, false, -1, null, null, null, null, -1);
                            if ( bottomNavActivity != null) {
                                bottomNavActivity.changeBottomNavFragment(tripsFragment);
                            }
                        }
                    };

                    spannableString.setSpan(clickableSpan, clickableItemStartIndex, clickableItemEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (spannableString.length() > 0 && getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_view, mRecyclerView, false);
                    TextView tripProfilesTextView = customView.findViewById(R.id.textView);
                    tripProfilesTextView.setText(spannableString);
                    tripProfilesTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    builder.setView(customView);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnIfNoOrganization();
                        }
                    });
                    mTripProfilesDialog = builder.create();
                    mCurrentAlertDialog = mTripProfilesDialog;
                    mCurrentAlertDialog.show();
                } else {
                    warnIfNoOrganization();
                }
            } else {
                warnIfNoOrganization();
            }
        } else {
            warnIfNoOrganization();
        }
    }

    private boolean homeLocationChanged(){
        return (mHome.getLatitude() != User.get(getActivity()).getHome().getLatitude() ||
                mHome.getLongitude() != User.get(getActivity()).getHome().getLongitude());
    }

    private boolean orgChanged() {
        boolean orgChanged =
                (mOrganization == null && User.get(getActivity()).getOrganization() != null) ||
                        (mOrganization != null && User.get(getActivity()).getOrganization() == null) ||
                        (mOrganization != null && User.get(getActivity()).getOrganization() != null &&
                                (mOrganization.getOrganizationId() != User.get(getActivity()).getOrganization().getOrganizationId() ||
                                        (mOrganization.getName() == null && User.get(getActivity()).getOrganization().getName() != null ||
                                                (mOrganization.getName() != null && User.get(getActivity()).getOrganization().getName() == null)) ||
                                        (mOrganization.getName() != null && User.get(getActivity()).getOrganization().getName() != null &&
                                                !mOrganization.getName().equals(User.get(getActivity()).getOrganization().getName()))));
        return orgChanged;
    }

    private boolean orgLocationChanged(){
        boolean orgLocationChanged = (mOrganization != null && mOrganization.getOrganizationId() > 0 &&
                (
                        User.get(getActivity()).getOrganization() == null ||
                                User.get(getActivity()).getOrganization().getSelectedLocation() == null ||
                                mOrganization.getSelectedLocation().getLatitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLatitude() ||
                                mOrganization.getSelectedLocation().getLongitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLongitude()
                        )
        );

        return orgLocationChanged;
    }

    private void warnIfNoOrganization(){
        if (mOrganization == null || mOrganization.getName() == null || mOrganization.getName().length() <= 0){
            if (mWarnIfNoOrgDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83C\uDFE2 Your Organization");
                builder.setMessage("We highly recommend entering the organization where you work, go to school, or commute." +
                        "\n\nYour organization is needed for carpool matching, makes you eligible for special rewards, and ensures your activity is properly attributed.");
                builder.setPositiveButton("Enter Org.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoListItem(13);
                    }
                });
                builder.setNegativeButton("Don't enter Org.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile();
                    }
                });
                mWarnIfNoOrgDialog = builder.create();
            }
            mCurrentAlertDialog = mWarnIfNoOrgDialog;
            mCurrentAlertDialog.show();
        } else {
            checkOrgEmailVerify();
        }
    }

    private boolean validVerificationEmail(String email){
        boolean validVerificationEmail = false;

        if (email.length() > 0){
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()){
                if ((emailVerify.getAffiliationId() <= 0 || emailVerify.getAffiliationId() == mOrganization.getSelectedAffiliation().getAffiliationId())) {
                    for (String postfix : emailVerify.getPostfixes()) {
                        int indexOfPostfix = email.lastIndexOf(postfix);
                        if (email.endsWith(postfix) && email.length() > postfix.length()) {
                            validVerificationEmail = true;
                        }
                    }
                }
            }
        }

        return validVerificationEmail;
    }

    private void checkOrgEmailVerify(){
        if (mOrganization != null && mOrganization.getEmailVerifications() != null && mOrganization.getEmailVerifications().size() > 0){
            EmailVerify emailVerifyChallenge = null;
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()){
                if (emailVerify.getPostfixes() != null && emailVerify.getPostfixes().size() > 0 &&
                        (emailVerify.getAffiliationId() <= 0 || (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() == emailVerify.getAffiliationId()))){
                    emailVerifyChallenge = emailVerify;
                    break;
                }
            }
            if (emailVerifyChallenge != null && emailVerifyChallenge.getPostfixes() != null &&
                    emailVerifyChallenge.getPostfixes().size() > 0){
                boolean email1Required = false, email1Verified = false, email2Required = false, email2Verified = false;

                if (User.get(getActivity()).getPrimaryEmail() != null &&
                        User.get(getActivity()).getPrimaryEmail().length() > 0 &&
                        User.get(getActivity()).isPrimaryEmailValid()) {
                    for (String postfix : emailVerifyChallenge.getPostfixes()) {
                        if (User.get(getActivity()).getPrimaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            email1Required = true;
                            if (User.get(getActivity()).getPrimaryEmailVerify() == 4) {
                                email1Verified = true;
                            }
                        }
                    }
                }
                if (User.get(getActivity()).getSecondaryEmail() != null &&
                        User.get(getActivity()).getSecondaryEmail().length() > 0 &&
                        User.get(getActivity()).isSecondaryEmailValid()) {
                    for (String postfix : emailVerifyChallenge.getPostfixes()) {

                        if (User.get(getActivity()).getSecondaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            email2Required = true;
                            if (User.get(getActivity()).getSecondaryEmailVerify() == 4) {
                                email2Verified = true;
                            }
                        }
                    }
                }

                // A verified email settles it; the primary is checked first
                if (email1Verified){
                    email2Required = false;
                    email2Verified = false;
                } else if (email2Verified){
                    email1Required = false;
                    email1Verified = false;
                }

                if (email1Required && !email1Verified){
                    showVerifyEmailNotice(User.get(getActivity()).getPrimaryEmail());
                } else if (email2Required && !email2Verified) {
                    showVerifyEmailNotice(User.get(getActivity()).getSecondaryEmail());
                } else if (!email1Required && !email1Verified && !email2Required && !email2Verified) {
                    if (mAddEmailDialog == null && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
                        mAddEmailEditText = customView.findViewById(R.id.edit_text);
                        mAddEmailEditText.setHint("enter your email");
                        mAddEmailEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String enteredText = s.toString();
                                if (enteredText.startsWith(" ") || enteredText.endsWith(" ")) {
                                    // Trim the text, which fires this watcher again
                                    mAddEmailEditText.setText(mAddEmailEditText.getText().toString().trim());
                                } else {
                                    mAddEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(validVerificationEmail(s.toString()));
                                }
                            }
                        });

                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mAddEmailEditText.getLayoutParams();
                        mlp.leftMargin -= mAddEmailEditText.getPaddingLeft();
                        mlp.rightMargin -= mAddEmailEditText.getPaddingRight();
                        customView.setLayoutParams(mlp);
                        mAddEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        mAddEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mAddEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = true;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (validVerificationEmail(mAddEmailEditText.getText().toString())) {
                                        mCurrentAlertDialog.dismiss();
                                        handled = false;
                                        addNewEmail();
                                    }
                                }
                                return handled;
                            }
                        });

                        builder.setTitle("Enter Your Email");
                        builder.setView(customView);
                        builder.setNegativeButton("Cancel", null);
                        builder.setPositiveButton("Add Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentAlertDialog.dismiss();
                                addNewEmail();
                            }
                        });

                        mAddEmailDialog = builder.create();
                    }

                    StringBuilder message = new StringBuilder();
                    message.append(emailVerifyExplainerForOrg(mOrganization.getName(), mOrganization.getSelectedAffiliation()));

                    message.append("\n\nPlease enter your ");
                    message.append(mOrganization.getName());
                    message.append(" email address below");
                    if (User.get(getActivity()).getSecondaryEmail() != null && User.get(getActivity()).getSecondaryEmail().length() > 0) {
                        message.append(", which will replace your ");
                        message.append(User.get(getActivity()).getSecondaryEmail());
                        message.append(" email address.");
                    } else {
                        message.append(". This will be added as a secondary email and will not replace your ");
                        message.append(User.get(getActivity()).getPrimaryEmail());
                        message.append(" email.");
                    }
                    mAddEmailDialog.setMessage(message.toString());
                    mCurrentAlertDialog = mAddEmailDialog;
                    mCurrentAlertDialog.show();
                    mCurrentAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(mCurrentAlertDialog);
                        }
                    }, 300);
                } else {
                    saveProfile();
                }
            } else {
                saveProfile();
            }
        } else {
            saveProfile();
        }
    }

    private void showVerifyEmailNotice(String email){
        AlertDialog.Builder verifyDialog = new AlertDialog.Builder(getActivity());
        verifyDialog.setTitle("Verify Your Email");
        verifyDialog.setMessage("When you save your profile, we'll send an email to " + email +
                " with a link that you must click on to verify your affiliation with " + mOrganization.getName() +
                ".\n\nYOUR AFFILIATION WITH " + mOrganization.getName().toUpperCase() + " WILL NOT BE COMPLETE UNTIL YOU VERIFY YOUR EMAIL.");
        verifyDialog.setNegativeButton("Cancel", null);
        verifyDialog.setPositiveButton("Save Profile", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProfile();
            }
        });
        mCurrentAlertDialog = verifyDialog.create();
        mCurrentAlertDialog.show();
    }

}
