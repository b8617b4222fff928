package com.peldaria.qummute.controller;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    private boolean mFetchingProfile;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private ProfileAdapter mAdapter;
    private TextView mEmptyListTextView;
    private CalloutView mCalloutError;

    private List<Integer> mListItems;
    private Location mHome;
    private List<Language> mLanguages;
    private List<Integer> mCommuteDays;
    private String mAboutMe;
    private Organization mOrganization;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private boolean mRideshare;
    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleTextButtonViewHolder mAboutMeView;

    private MapView mHomeMapView;
    private MapViewHolder mHomeMapViewHolder;
    private Marker mHomeMarker;
    private MapView mOrgMapView;
    private MapViewHolder mOrgMapViewHolder;
    private Marker mOrgMarker;
    private Organizations mDuplicateOrgs;
    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;
    private BottomSheetDialog mOrganizationOptionsDialog;
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    private MenuItem mSaveMenuItem;

    // rebuild the list of item ids shown in the recycler view
    private void updateSectionsAndTitle() {
        List<Integer> listItems = new ArrayList<>();
        listItems.add(1);
        listItems.add(2);
        listItems.add(3);
        listItems.add(4);
        listItems.add(5);
        listItems.add(6);
        listItems.add(7);
        listItems.add(8);
        if (Branding.get(getActivity()).isShowTimeZone()) {
            listItems.add(9);
        }
        listItems.add(10);
        listItems.add(11);
        listItems.add(12);
        listItems.add(13);
        listItems.add(14);
        // organization items only when an organization has been chosen
        if (mOrganization != null && mOrganization.getName() != null && mOrganization.getName().length() > 0) {
            listItems.add(15);
            if (mOrganization.getSubgroups() != null && mOrganization.getSubgroups().size() > 0) {
                listItems.add(16);
            }
            if (mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0) {
                listItems.add(17);
            }
            // verify status only for the organization the user is registered with
            boolean showVerifyStatus = false;
            if (User.get(getActivity()).getOrganization() != null) {
                if (mOrganization != null && mOrganization.getOrganizationId() > 0
                        && User.get(getActivity()).getOrganization().getOrganizationId() == mOrganization.getOrganizationId()) {
                    if (mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0) {
                        if (mOrganization.getSelectedAffiliation().getAffiliationId() <= 0
                                || (mOrganization.getSelectedAffiliation().getAffiliationId() > 0
                                && mOrganization.getSelectedAffiliation().getAffiliationId()
                                == User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId())) {
                            showVerifyStatus = updateVerifyStatusButton();
                        }
                    } else {
                        showVerifyStatus = updateVerifyStatusButton();
                    }
                }
            }
            if (showVerifyStatus) {
                listItems.add(18);
            }
            listItems.add(19);
            listItems.add(20);
        }
        listItems.add(21);
        if (!User.get(getActivity()).isBaselineSetup()) {
            listItems.add(22);
        }
        listItems.add(23);
        listItems.add(24);
        listItems.add(25);
        listItems.add(26);
        listItems.add(27);
        if (mRideshare) {
            listItems.add(28);
            listItems.add(29);
        }
        listItems.add(30);
        listItems.add(31);
        listItems.add(32);
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Profile");
        }
    }

    private void updateOptionsMenu() {
        mSaveMenuItem.setVisible(!mFetchingProfile);
        mSaveMenuItem.setEnabled(!mFetchingProfile);
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        if (!User.get(getActivity()).isGettingProfile() && !User.get(getActivity()).isGettingContactInfo()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateAdapter() {
        if (isAdded()) {
            if (mListItems != null && mListItems.size() > 0) {
                if (mAdapter == null) {
                    // wait for the fragment animation to finish before setting the adapter
                    if (!mFragmentAnimating) {
                        mAdapter = new ProfileAdapter(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRefreshAdapter = true;
                    }
                } else if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // returns true if the verify status should be shown
    private boolean updateVerifyStatusButton() {
        if (User.get(getActivity()).getPrimaryEmailVerify() == 4 || User.get(getActivity()).getSecondaryEmailVerify() == 4) {
            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText("Verified!");
                mOrgVerifyStatusView.getTextViewButton().setTag(0);
                mOrgVerifyStatusView.getTextViewButton()
                        .setTextColor(getActivity().getResources().getColor(R.color.colorGray));
            }
            return true;
        }
        if (User.get(getActivity()).getPrimaryEmailVerify() == 3 || User.get(getActivity()).getSecondaryEmailVerify() == 3) {
            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText("Verification required");
                mOrgVerifyStatusView.getTextViewButton().setTag(1);
                mOrgVerifyStatusView.getTextViewButton()
                        .setTextColor(getActivity().getResources().getColor(R.color.colorRed));
            }
            return true;
        }
        return false;
    }

    private void updateLanguagesButton() {
        if (mLanguagesView != null && getActivity() != null) {
            StringBuilder builder = new StringBuilder();
            if (mLanguages != null && mLanguages.size() > 0) {
                for (int i = 0; i < mLanguages.size(); i++) {
                    Language language = mLanguages.get(i);
                    if (i != 0) {
                        if (i == mLanguages.size() - 1) {
                            if (mLanguages.size() > 2) {
                                builder.append(",");
                            }
                            builder.append(" & ");
                        } else {
                            builder.append(", ");
                        }
                    }
                    builder.append(language.getName());
                }
            }
            mLanguagesView.getTextViewButton().setText(builder.toString());
        }
    }

    private void updateCommuteDaysButton() {
        mCommuteDaysView.getTextViewButton().setText(Calendar.get().daysOfWeek(mCommuteDays));
    }

    private void updateAboutMeButton() {
        if (mAboutMeView != null) {
            updateTextViewButton(mAboutMeView.getTextViewButton(), mAboutMe, "A little bit about you");
        }
    }

    private void updateHomeLocation() {
        if (mHomeAddressView != null) {
            BaseTextViewButton textViewButton = mHomeAddressView.getTextViewButton();
            updateTextViewButton(textViewButton, mHome != null ? mHome.getAddress().getAddress() : null, "enter address");
            updateHomeMap();
        }
    }

    private void updateHomeMap() {
        if (mHomeMapViewHolder != null && mHomeMapView != null && mHomeMapViewHolder.getMap() != null
                && getActivity() != null) {
            if (mHome != null) {
                if (mHomeMarker == null) {
                    mHomeMarker = createLocationMarker(mHomeMapViewHolder.getMap());
                }
                mHomeMarker.setTitle(mHome.getName());
                mHomeMarker.setSnippet(mHome.getAddress().getAddress());
                updateLocationOnMap(mHome.getLatLng(), mHomeMarker, mHomeMapViewHolder.getMap());
            } else {
                updateLocationOnMap(null, mHomeMarker, mHomeMapViewHolder.getMap());
            }
        }
    }

    private void updateOrgNameButton() {
        if (mOrgNameView != null) {
            BaseTextViewButton textViewButton = mOrgNameView.getTextViewButton();
            updateTextViewButton(textViewButton, mOrganization != null ? mOrganization.getName() : null, "enter name");
        }
    }

    private void updateOrgWebsiteButton() {
        if (mOrgWebsiteView != null) {
            BaseTextViewButton textViewButton = mOrgWebsiteView.getTextViewButton();
            updateTextViewButton(textViewButton,
                    mOrganization != null ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : null,
                    "e.g., www.company.com");
        }
    }

    private void updateOrgLocation() {
        if (mOrgAddressView != null) {
            BaseTextViewButton textViewButton = mOrgAddressView.getTextViewButton();
            updateTextViewButton(textViewButton,
                    mOrganization != null && mOrganization.getSelectedLocation() != null
                            ? mOrganization.getSelectedLocation().getAddress().getAddress() : null, "enter address");
            updateOrgMap();
        }
    }

    private void updateOrgSubgroups() {
        if (mOrgSubgroupView != null) {
            if (mOrganization != null && mOrganization.getSubgroups() != null
                    && mOrganization.getSubgroups().size() > 0) {
                mOrgSubgroupView.getSpinner().setAdapter(new OrgSubgroupSpinnerAdapter());
                mOrgSubgroupView.getTextView().setText(orgSubgroupsLabel());
                mOrgSubgroupView.bind(16);
            }
        }
    }

    private String orgSubgroupsLabel() {
        return (mOrganization != null && mOrganization.getSubgroupDescriptor() != null
                && mOrganization.getSubgroupDescriptor().length() > 0 ? mOrganization.getSubgroupDescriptor()
                : "Subgroup") + ":";
    }

    private void updateOrgAffiliations() {
        if (mOrgAffiliationView != null) {
            if (mOrganization != null && mOrganization.getAffiliations() != null
                    && mOrganization.getAffiliations().size() > 0) {
                mOrgAffiliationView.getSpinner().setAdapter(new OrgAffiliationSpinnerAdapter());
                mOrgAffiliationView.bind(17);
            }
        }
    }

    private void updateOrgMap() {
        if (mOrgMapViewHolder != null && mOrgMapView != null && mOrgMapViewHolder.getMap() != null
                && getActivity() != null) {
            if (mOrganization != null && mOrganization.getSelectedLocation() != null
                    && mOrganization.getSelectedLocation().haveLatitudeAndLongitude()) {
                if (mOrgMarker == null) {
                    mOrgMarker = createLocationMarker(mOrgMapViewHolder.getMap());
                }
                mOrgMarker.setTitle(mOrganization.getName());
                mOrgMarker.setSnippet(mOrganization.getSelectedLocation().getAddress().getAddress());
                updateLocationOnMap(mOrganization.getSelectedLocation().getLatLng(), mOrgMarker,
                        mOrgMapViewHolder.getMap());
            } else {
                updateLocationOnMap(null, mOrgMarker, mOrgMapViewHolder.getMap());
            }
        }
    }

    private Marker createLocationMarker(GoogleMap map) {
        if (getActivity() == null) {
            return null;
        }
        return map.addMarker(new MarkerOptions().draggable(false).title("").snippet("")
                .position(new LatLng(0.0, 0.0))
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.map_marker_place))));
    }

    private void updateLocationOnMap(LatLng latLng, Marker marker, GoogleMap map) {
        if (map != null) {
            if (latLng != null) {
                if (marker != null) {
                    marker.setVisible(true);
                    marker.setPosition(latLng);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f));
            } else {
                if (marker != null) {
                    marker.setVisible(false);
                }
                showDefaultMap(map);
            }
        }
    }

    // show the text in the primary color, or the placeholder in light gray
    private void updateTextViewButton(TextView textView, String text, String placeholder) {
        if (textView != null && getActivity() != null) {
            if (text != null && text.length() > 0) {
                textView.setText(text);
                textView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
            } else {
                textView.setText(placeholder == null ? "" : placeholder);
                textView.setTextColor(getActivity().getResources().getColor(R.color.colorGrayLight));
            }
        }
    }

    private void gotoListItem(int listItem) {
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(positionForListItem(listItem), 0);
    }

    private void showDefaultMap(GoogleMap map) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                    Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom()));
        }
    }

    private void selectLanguages() {
        mCalloutError.hide();
        LanguagesFragment fragment = LanguagesFragment.newInstance(mLanguages);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectCommuteDays() {
        mCalloutError.hide();
        CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCommuteDays);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void enterAboutMe() {
        mCalloutError.hide();
        AboutMeFragment fragment = AboutMeFragment.newInstance(mAboutMe);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectHomeLocation() {
        mCalloutError.hide();
        mChangingHomeLocation = true;
        mChangingOrgLocation = false;
        SelectLocationFragment fragment = SelectLocationFragment.newInstance(false, true, false, false, null, null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void showOrganizationOptions() {
        mCalloutError.hide();
        if (mOrganization != null && mOrganization.getName() != null && mOrganization.getName().length() > 0) {
            if (mOrganizationOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = (LinearLayout) view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = (LinearLayout) view.findViewById(R.id.option2_layout);
                ((LinearLayout) view.findViewById(R.id.option3_layout)).setVisibility(View.GONE);
                // change organization
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrganizationOptionsDialog.hide();
                        if (mOrganization != null) {
                            selectNewOrganization();
                        }
                    }
                });
                // remove organization
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrganizationOptionsDialog.hide();
                        mOrganization = null;
                        updateSectionsAndTitle();
                        updateUI();
                    }
                });
                TextView headerTextView = (TextView) view.findViewById(R.id.header_textview);
                TextView option1TextView = (TextView) view.findViewById(R.id.option1_textview);
                TextView option2TextView = (TextView) view.findViewById(R.id.option2_textview);
                ImageView option1ImageView = (ImageView) view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = (ImageView) view.findViewById(R.id.option2_imageview);
                headerTextView.setText("What do you want to do?");
                option1TextView.setText("Change organization");
                option2TextView.setText("Remove organization");
                int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_edit);
                option1ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_action_delete);
                option2ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mOrganizationOptionsDialog = new BottomSheetDialog(getActivity());
                    mOrganizationOptionsDialog.setContentView(view);
                }
            }
            mOrganizationOptionsDialog.show();
        } else {
            selectNewOrganization();
        }
    }

    private void selectNewOrganization() {
        mCalloutError.hide();
        SelectOrganizationFragment fragment = SelectOrganizationFragment.newInstance(null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectDuplicateOrganization() {
        mCalloutError.hide();
        DuplicateOrgsFragment fragment = DuplicateOrgsFragment.newInstance(mDuplicateOrgs);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }
}
