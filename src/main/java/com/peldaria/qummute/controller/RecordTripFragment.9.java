package com.peldaria.qummute.controller;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private int mSelectedAddressIndex;
    private int mSelectedModes;
    private TripMode mSelectedMode;
    private List<TripMode> mSelectedMulitmodeModes;
    private List<Location> mSelectedLocations;
    private boolean mCanEdit;
    private Trip mTrip;

    private RecyclerView mRecyclerView;

    private CalloutView mCalloutError;
    private AlertDialog mSelectMultiModeForAddressDialog;

    private class TitleTextButtonViewHolder extends RecordTripViewHolder {

        private int mListItem;
        private ConstraintLayout mConstraintLayout;
        private BaseTextViewButton mTitleTextView;
        private BaseTextViewButton mTextViewButton;

        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_titlebutton_textbutton);

            mListItem = listItem;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            mTitleTextView = (BaseTextViewButton) itemView.findViewById(R.id.title_textview);

            mTextViewButton = (BaseTextViewButton) itemView.findViewById(R.id.text_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            switch (mListItem) {
                case 6: { // origin address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 0;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 0;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 7: { // destination address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 1;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 1;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 8: { // first stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 2;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 2;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 9: { // second stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 3;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 3;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 10: { // third stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 4;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 4;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 37: {
                    mTitleTextView.setText("Points:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().points(mTrip.getPoints()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainPoints();
                        }
                    });
                    break;
                }
                case 38: {
                    mTitleTextView.setText("Miles:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().miles(mTrip.getDistance()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainMiles();
                        }
                    });
                    break;
                }
                case 39: {
                    mTitleTextView.setText("Gas:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().gas(mTrip.getGas()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainGas();
                        }
                    });
                    break;
                }
                case 40: {
                    mTitleTextView.setText("Savings:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().moneyDollarsCents(mTrip.getSavings()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainSavings();
                        }
                    });
                    break;
                }
                case 41: {
                    mTitleTextView.setText("Calories:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().calories(mTrip.getCalories()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainCalories();
                        }
                    });
                    break;
                }
                case 42: {
                    mTitleTextView.setText("Emissions:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().emissions(mTrip.getEmissions()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainEmissions();
                        }
                    });
                    break;
                }
                default:
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateAddress() {

            switch (mListItem) {
                case 6: {
                    updateAddressButton(0);
                    break;
                }
                case 7: {
                    updateAddressButton(1);
                    break;
                }
                case 8: {
                    updateAddressButton(2);
                    break;
                }
                case 9: {
                    updateAddressButton(3);
                    break;
                }
                case 10: {
                    updateAddressButton(4);
                    break;
                }
                default:
            }
        }

        private void selectAddressMode() {

            // 14 is the multimode trip mode
            if (mSelectedMode.getMode() == 14) {
                if (mCanEdit) {

                    if ((mSelectMultiModeForAddressDialog == null) && (getActivity() != null)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_mode_selection,
                                mRecyclerView, false);

                        TextView walkTextView = (TextView) view.findViewById(R.id.walk_text_view);
                        TextView bikeTextView = (TextView) view.findViewById(R.id.bike_text_view);
                        TextView transitTextView = (TextView) view.findViewById(R.id.transit_text_view);
                        TextView rideshareTextView = (TextView) view.findViewById(R.id.rideshare_text_view);
                        TextView scooterTextView = (TextView) view.findViewById(R.id.scooter_text_view);
                        TextView driveAloneTextView = (TextView) view.findViewById(R.id.drive_alone_text_view);

                        ImageView walkImageView = (ImageView) view.findViewById(R.id.walk_image_view);
                        ImageView bikeImageView = (ImageView) view.findViewById(R.id.bike_image_view);
                        ImageView transitImageView = (ImageView) view.findViewById(R.id.transit_image_view);
                        ImageView rideshareImageView = (ImageView) view.findViewById(R.id.rideshare_image_view);
                        ImageView scooterImageView = (ImageView) view.findViewById(R.id.scooter_image_view);
                        ImageView driveAloneImageView = (ImageView) view.findViewById(R.id.drive_alone_image_view);

                        walkTextView.setText("walk");
                        bikeTextView.setText("bike");
                        transitTextView.setText("transit");
                        rideshareTextView.setText("rideshare");
                        scooterTextView.setText("scooter");
                        driveAloneTextView.setText("drive alone");

                        walkTextView.setTag(TripModes.get().getWalk(getActivity()));
                        bikeTextView.setTag(TripModes.get().getBike(getActivity()));
                        transitTextView.setTag(TripModes.get().getTransit(getActivity()));
                        rideshareTextView.setTag(TripModes.get().getRideshare(getActivity()));
                        scooterTextView.setTag(TripModes.get().getScooter(getActivity()));
                        driveAloneTextView.setTag(TripModes.get().getDriveAlone(getActivity()));
                        walkImageView.setTag(TripModes.get().getWalk(getActivity()));
                        bikeImageView.setTag(TripModes.get().getBike(getActivity()));
                        transitImageView.setTag(TripModes.get().getTransit(getActivity()));
                        rideshareImageView.setTag(TripModes.get().getRideshare(getActivity()));
                        scooterImageView.setTag(TripModes.get().getScooter(getActivity()));
                        driveAloneImageView.setTag(TripModes.get().getDriveAlone(getActivity()));

                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Object mode = view.getTag();

                                if (mode instanceof TripMode) {
                                    TripMode tripMode = (TripMode) mode;

                                    if (mSelectedAddressIndex < mSelectedMulitmodeModes.size()) {
                                        mSelectedMulitmodeModes.set(mSelectedAddressIndex, tripMode);
                                    }

                                    updateMap();
                                }

                                mSelectMultiModeForAddressDialog.hide();

                                updateSectionsAndTitlesAndAnimate(true);
                            }
                        };

                        walkTextView.setOnClickListener(onClickListener);
                        bikeTextView.setOnClickListener(onClickListener);
                        transitTextView.setOnClickListener(onClickListener);
                        rideshareTextView.setOnClickListener(onClickListener);
                        scooterTextView.setOnClickListener(onClickListener);
                        driveAloneTextView.setOnClickListener(onClickListener);
                        walkImageView.setOnClickListener(onClickListener);
                        bikeImageView.setOnClickListener(onClickListener);
                        transitImageView.setOnClickListener(onClickListener);
                        rideshareImageView.setOnClickListener(onClickListener);
                        scooterImageView.setOnClickListener(onClickListener);
                        driveAloneImageView.setOnClickListener(onClickListener);

                        if (!Branding.get(getActivity()).isDriveAlone()) {
                            driveAloneTextView.setVisibility(View.GONE);
                            driveAloneImageView.setVisibility(View.GONE);
                        }

                        builder.setTitle("Select Mode");
                        builder.setView(view);
                        builder.setPositiveButton(android.R.string.cancel, null);

                        mSelectMultiModeForAddressDialog = builder.create();
                    }

                    mSelectMultiModeForAddressDialog.show();
                }
            }
        }

        private void updateAddressButton(int index) {
            boolean colorPrimary = true;

            if ((index < mSelectedLocations.size()) && (getActivity() != null)) {
                Location selectedLocation = mSelectedLocations.get(index);

                updateTextViewButton(getTextViewButton(),
                        (selectedLocation != null) ? mSelectedLocations.get(index).formattedDescription() : null,
                        "enter address");

                // 14 is the multimode trip mode
                if (mSelectedMode.getMode() == 14) {

                    switch (index) {
                        case 0: {
                            getTitleTextView().setText(addressModeLabel("Start",
                                    mSelectedMulitmodeModes.get(index).getIcon()),
                                    TextView.BufferType.SPANNABLE);
                            break;
                        }
                        case 1: {
                            getTitleTextView().setText(addressModeLabel("then",
                                    mSelectedMulitmodeModes.get(index).getIcon()), TextView.BufferType.SPANNABLE);
                            break;
                        }
                        case 2:
                        case 3: {

                            if (mSelectedModes == index) {
                                getTitleTextView().setText("Stop  @:");
                                colorPrimary = false;
                            } else {
                                getTitleTextView().setText(addressModeLabel("then",
                                        mSelectedMulitmodeModes.get(index).getIcon()), TextView.BufferType.SPANNABLE);
                            }
                            break;
                        }
                        case 4: {
                            getTitleTextView().setText("Stop  @:");

                            colorPrimary = false;
                            break;
                        }
                        default:
                    }
                } else {

                    switch (index) {
                        case 0: {
                            getTitleTextView().setText("Origin:");
                            colorPrimary = false;
                            break;
                        }
                        case 1: {
                            getTitleTextView().setText("Destination:");
                            colorPrimary = false;
                            break;
                        }
                        default:
                            colorPrimary = false;
                    }
                }

                getTitleTextView().setTextColor(getActivity().getResources().getColor(colorPrimary ?
                        R.color.colorPrimary : R.color.colorBlack));
                getTitleTextView().setClickable(colorPrimary);
            }
        }

        private SpannableStringBuilder addressModeLabel(String action, Drawable image) {
            final String TEXT_TO_REPLACE = "@";
            String replaceTest = action + "     " + TEXT_TO_REPLACE + ":";

            int imageSize = (int) Device.scaledDimension(20.0f);
            image.setBounds(0, 0, imageSize, imageSize);

            SpannableStringBuilder spannable = new SpannableStringBuilder(replaceTest);

            // The icon takes the place of the third space after the action text
            int start = action.length() + 2;
            spannable.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), start, start + 1, Spanned
                    .SPAN_INCLUSIVE_INCLUSIVE);

            return spannable;
        }
    }

    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int resourceId) {
            super(inflater.inflate(resourceId, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
        }
    }

}
