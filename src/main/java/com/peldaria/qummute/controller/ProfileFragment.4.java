package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {
    private String mAboutMe;
    private List<Language> mLanguages;
    private List<Integer> mCommuteDays;
    private Location mHome;
    private Organization mOrganization;

    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleTextButtonViewHolder mAboutMeView;

    private RecyclerView mRecyclerView;
    private CalloutView mCalloutError;
    private SystemActivityDialog mSystemActivityDialog;

    private boolean mFetchingProfile;
    private boolean mChangingHomeLocation;

    private AlertDialog mOrgWebsiteDialog;
    private BottomSheetDialog mOrgWebsiteOptionsDialog;
    private BaseEditText mOrgWebsiteEditText;

    private boolean mFetchingOrgDetails;

    private boolean mGettingDuplicateOrgs;
    private boolean mSelectedDuplicateOrg;
    private Organizations mDuplicateOrgs;

    private boolean mChangingOrgLocation;
    private AlertDialog mOrgLocationDialog;

    private AlertDialog mCurrentAlertDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage e) {
        if(mFetchingProfile) {
            finishLoadingProfile();
        }else if(mFetchingOrgDetails){
            mSystemActivityDialog.hide();
            mFetchingOrgDetails = false;

            mChangingHomeLocation = false;
            mChangingOrgLocation = true;

            SelectLocationFragment f = SelectLocationFragment.newInstance(false,
                    false, false, mOrganization.getLocationsLocked(), null, mOrganization.getLocations());

            BottomNavActivity a = (BottomNavActivity)getActivity();
            if(a != null)
                a.changeFragment(f);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage e) {
        if(mFetchingOrgDetails) {
            onGotOrgDetailsMessage(null);
        }
    }

    private void selectOrgWebsite() {
        mCalloutError.hide();
        if(mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0) {
            showOrgWebsiteDialog();
        }else if(mOrganization.getOrganizationId() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mOrganization.getWebsite()));
            startActivity(intent);
        }else{
            showOrgWebsiteOptionsDialog();
        }
    }

    private void showOrgWebsiteOptionsDialog() {
        mCalloutError.hide();
        if(mOrgWebsiteOptionsDialog == null) {
            View v = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);

            LinearLayout option1Layout = (LinearLayout)v.findViewById(R.id.option1_layout);
            LinearLayout option2Layout = (LinearLayout)v.findViewById(R.id.option2_layout);
            LinearLayout option3Layout = (LinearLayout)v.findViewById(R.id.option3_layout);

            option3Layout.setVisibility(View.GONE);

            option1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsite();
                }
            });
            option2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsiteDialog();
                }
            });

            TextView headerTextView = (TextView)v.findViewById(R.id.header_textview);
            TextView option1TextView = (TextView)v.findViewById(R.id.option1_textview);
            TextView option2TextView = (TextView)v.findViewById(R.id.option2_textview);

            ImageView option1ImageView = (ImageView)v.findViewById(R.id.option1_imageview);
            ImageView option2ImageView = (ImageView)v.findViewById(R.id.option2_imageview);

            headerTextView.setText("What do you want to do?");
            option1TextView.setText("View website");
            option2TextView.setText("Edit website");

            int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);

            option1ImageView.setImageResource(R.drawable.ic_view);
            option1ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            option2ImageView.setImageResource(R.drawable.ic_edit);
            option2ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if(getActivity() != null) {
                mOrgWebsiteOptionsDialog = new BottomSheetDialog(getActivity());
                mOrgWebsiteOptionsDialog.setContentView(v);
            }
        }

        mOrgWebsiteOptionsDialog.show();
    }

    private void showOrgWebsite() {
        if(mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mOrganization.getWebsite()));
        startActivity(intent);
    }

    private void showOrgWebsiteDialog() {
        mCalloutError.hide();

        if (mOrgWebsiteDialog == null && getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);

            mOrgWebsiteEditText = (BaseEditText) v.findViewById(R.id.edit_text);
            mOrgWebsiteEditText.setHint("e.g., www.company.com");

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mOrgWebsiteEditText.getLayoutParams();
            mlp.leftMargin -= mOrgWebsiteEditText.getPaddingLeft();
            mlp.rightMargin -= mOrgWebsiteEditText.getPaddingRight();
            v.setLayoutParams(mlp);

            mOrgWebsiteEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mOrgWebsiteEditText.setMaxLength(50);
            mOrgWebsiteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (mOrgWebsiteDialog != null && mOrgWebsiteDialog.getButton(-1) != null)
                        mOrgWebsiteDialog.getButton(-1).setEnabled(s.toString().length() > 0);
                }
            });
            mOrgWebsiteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mOrgWebsiteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeDialog(mOrgWebsiteDialog);
                        changedOrgWebsite();
                    }
                    return true;
                }
            });

            dialogBuilder.setView(v);
            dialogBuilder.setMessage("Add Organization?");
            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mOrgWebsiteDialog);
                }
            });
            dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mOrgWebsiteDialog);
                    changedOrgWebsite();
                }
            });

            mOrgWebsiteDialog = dialogBuilder.create();
        }
        mOrgWebsiteEditText.setText(mOrganization != null && mOrganization.getWebsite() != null
                ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : "");
        mCurrentAlertDialog = mOrgWebsiteDialog;

        mCurrentAlertDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mOrgWebsiteDialog);
            }
        }, 300L);
    }

    private void changedOrgWebsite() {
        if(mOrgWebsiteEditText != null) {
            mOrganization.setWebsite(FormCheck.removeHTTPFromUrlString(mOrgWebsiteEditText.getText().toString()));
            updateOrgWebsiteButton();
        }
    }

    private String emailVerifyExplainerForOrg(String orgName, OrganizationAffiliation affiliation){
        StringBuilder builder = new StringBuilder();
        builder.append("In order to be affiliated with ").append(orgName);
        if(mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0 && affiliation.getAffiliationId() > 0) {
            for (OrganizationAffiliation org : mOrganization.getAffiliations()) {
                if (org.getAffiliationId() == affiliation.getAffiliationId()) {
                    builder.append(" as ").append(org.getName());
                    break;
                }
            }
        }
        builder.append(" you must have a verified email that ends in ");
        for(int i1=0; i1<mOrganization.getEmailVerifications().size(); i1++) {
            EmailVerify ev = mOrganization.getEmailVerifications().get(i1);
            if ((ev.getPostfixes() != null) && (ev.getPostfixes().size() > 0)
                    && ((ev.getAffiliationId() <= 0) || ((ev.getAffiliationId() > 0) && (ev.getAffiliationId() == affiliation.getAffiliationId())))) {
                for (int i2 = 0; i2 < ev.getPostfixes().size(); i2++) {
                    builder.append(ev.getPostfixes().get(i2));
                    switch (ev.getPostfixes().size()) {
                        case 1:
                            builder.append(".");
                            break;
                        case 2:
                            if (i2 == 0)
                                builder.append(" or ");
                            else
                                builder.append(".");
                            break;
                        default:
                            if ((i2 + 2) < ev.getPostfixes().size()){
                                builder.append(", ");
                            }else if ((i2 + 1) < ev.getPostfixes().size()) {
                                builder.append(" or ");
                            }else{
                                builder.append(".");
                            }
                            break;
                    }
                }
            }
        }

        return builder.toString();
    }

    private void selectOrgLocation() {
        mCalloutError.hide();
        if(mOrganization != null) {
            if (mOrganization.getOrganizationId() > 0) {
                checkExistingOrgLocationsDownloaded();
            }else if(mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0) {
                if (mOrgLocationDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("\ud83c\udfe2 Your Organization");
                    builder.setMessage("Enter a website for your organization first.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    mOrgLocationDialog = builder.create();
                }
                mCurrentAlertDialog = mOrgLocationDialog;
                mCurrentAlertDialog.show();
            }else {
                if(mDuplicateOrgs == null && getActivity() != null) {
                    mDuplicateOrgs = new Organizations(getActivity());
                }
                mSystemActivityDialog.showChecking(true);
                mGettingDuplicateOrgs = true;
                mDuplicateOrgs.searchForOrganizationsByURL(mOrganization.getWebsite());
            }
        }
    }

    private void checkExistingOrgLocationsDownloaded() {
        if(mOrganization != null) {
            if(mOrganization.getOrganizationId() > 0
                    && (mOrganization.getLocations() == null || mOrganization.getLocations().size() == 0)) {
                mFetchingOrgDetails = true;
                mOrganization.fetchDetails(getActivity());
            }else{
                mFetchingOrgDetails = true;
                onGotOrgDetailsMessage(null);
            }
        }
    }

    public void changedLanguages(List<Language> languages){
        if(languages != null) {
            mLanguages = languages;
            if (mLanguagesView != null)
                updateLanguagesButton();
        }
    }

    public void changedCommuteDays(List<Integer> commuteDays){
        if(commuteDays != null) {
            mCommuteDays = commuteDays;
            if (mCommuteDaysView != null)
                updateCommuteDaysButton();
        }
    }

    public void changedAboutMe(String aboutMe){
        if(aboutMe != null){
            mAboutMe = aboutMe;
            if(mAboutMeView != null)
                updateAboutMeButton();
        }
    }

    public void changedHomeLocation(Location l) {
        mChangingHomeLocation = false;
        if(l != null) {
            mHome = l;
            mHome.setName(User.get(getActivity()).getHome().getName());
            mHome.setLocationId(User.get(getActivity()).getHome().getLocationId());
            updateHomeLocation();
        }
    }

    public void changedOrganization(Organization o){
        if(o != null) {
            mOrganization = o;

            updateSectionsAndTitle();

            updateOrgNameButton();
            updateOrgWebsiteButton();
            updateOrgSubgroups();
            updateOrgAffiliations();

            updateOrgLocation();
            updateUI();
        }
    }

    public void changedOrgLocation(Location l) {
        mChangingOrgLocation = false;
        if(l != null && mOrganization != null) {
            mOrganization.setSelectedLocation(l);
            updateOrgLocation();
        }
    }

    public void useDuplicateOrg(Organization o) {
        if(o != null) {
            mOrganization.setOrganizationId(o.getOrganizationId());
            mOrganization.setName(o.getName());
            mOrganization.setWebsite(FormCheck.checkUrlStringForHTTP(o.getWebsite()));

            updateOrgNameButton();
            updateOrgWebsiteButton();
        }
        mSelectedDuplicateOrg = true;
    }
}
