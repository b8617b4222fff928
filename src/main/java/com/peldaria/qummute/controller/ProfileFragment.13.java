package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

public class ProfileFragment extends BaseFragment {

    private CalloutView mCalloutError;

    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private int mSmokes;
    private boolean mCarpoolingVehicle;

    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mOrgInfoDialog;
    private AlertDialog mVehicleInfoDialog;

    private SystemActivityDialog mSystemActivityDialog;

    private class TitleTextInputViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private BaseEditText mEditText;

        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_edit_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.title_textview);
            mEditText = itemView.findViewById(R.id.edit_text);


            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTextView.setClickable(false);
            mEditText.setClickable(true);


            // Touching the edit text hides the error callout
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mEditText.performClick();
                    mCalloutError.hide();

                    return false;
                }
            });


            switch (viewType) {

                case 2:
                    mTextView.setText("Username:");
                    configureGeneralTitle(mTextView);

                    mEditText.setHint("6 - 16 characters");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mEditText.setMaxLength(16);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mUsername = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case 3:
                    mTextView.setText("First name:");
                    configureGeneralTitle(mTextView);

                    mEditText.setHint("your first name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mFirstName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case 4:
                    mTextView.setText("Last name:");
                    configureGeneralTitle(mTextView);

                    mEditText.setHint("your last name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mLastName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                            boolean isHandled = true;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFormFocus();
                                closeKeyboard();
                            }

                            return isHandled;
                        }
                    });

                    break;
            }
        }

        private void bind(int viewType) {

            super.bind(viewType);

            String defaultText = "";

            switch (viewType) {

                case 2:
                    mEditText.setText((mUsername != null) ? mUsername : defaultText);
                    break;

                case 3:
                    mEditText.setText((mFirstName != null) ? mFirstName : defaultText);
                    break;

                case 4:
                    mEditText.setText((mLastName != null) ? mLastName : defaultText);
                    break;
            }
        }

        // Text set programmatically doesn't hide the error callout
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        void focusOnEditText() {

            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }



    private class TitleTextButtonViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }


        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_textbutton);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.text_textview);

            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            switch (viewType) {

                case 7:
                    mTitleTextView.setText("Languages:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectLanguages();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 8:
                    mTitleTextView.setText("About me:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            enterAboutMe();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 11:
                    mTitleTextView.setText("Address:");
                    configureHomeTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectHomeLocation();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 23:
                    mTitleTextView.setText("Days:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectCommuteDays();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 14:
                    mTitleTextView.setText("Name:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOrganizationOptions();
                        }
                    });
                    mTextViewButton.setText("");
                    break;

                case 18:
                    mTitleTextView.setText("Status:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mTextViewButton.getTag() != null && mTextViewButton.getTag() instanceof Integer) {

                                int verifyStatus = (int) mTextViewButton.getTag();
                                if (verifyStatus == 1) {
                                    // Chance to re-send email
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Verify Your Account");

                                    StringBuilder sb = new StringBuilder();
                                    sb.append(emailVerifyExplainerForOrg(
                                            User.get(getActivity()).getOrganization().getName(),
                                            User.get(getActivity()).getOrganization().getSelectedAffiliation()));
                                    sb.append("\n\n");
                                    sb.append("We recently sent an email to ");

                                    // Get unverified email
                                    if (User.get(getActivity()).getPrimaryEmailVerify() == 3
                                            || User.get(getActivity()).getPrimaryEmailVerify() == 2) {
                                        sb.append(User.get(getActivity()).getPrimaryEmail());
                                    }
                                    else if ((User.get(getActivity()).getSecondaryEmailVerify() == 3
                                            || User.get(getActivity()).getSecondaryEmailVerify() == 2)) {
                                        sb.append(User.get(getActivity()).getSecondaryEmail());
                                    }
                                    sb.append(" with a link that you must click on in order to verify your account.");
                                    sb.append("\n\n");
                                    sb.append("Please check your email and click the link to verify your account.");
                                    builder.setMessage(sb.toString());

                                    builder.setNegativeButton("Close", null);
                                    builder.setPositiveButton("Re-send Email", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mSystemActivityDialog.showSending(true);
                                            User.get(getActivity()).resendVerifyEmail(getActivity());
                                        }
                                    });

                                    mCurrentAlertDialog = builder.create();
                                    mCurrentAlertDialog.show();
                                }
                            }
                        }
                    });
                    mTextViewButton.setText("");
                    break;


                case 15:
                    mTitleTextView.setText("Website:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOrgWebsite();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 19:
                    mTitleTextView.setText("Address:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOrgLocation();
                        }
                    });
                    mTextViewButton.setText("");
                    break;
            }
        }

        private void bind(int viewType) {

            super.bind(viewType);

            switch (viewType) {

                case 7:
                    updateLanguagesButton();
                    break;

                case 8:
                    updateAboutMeButton();
                    break;

                case 11:
                    updateHomeLocation();
                    break;

                case 23:
                    updateCommuteDaysButton();
                    break;

                case 14:
                    updateOrgNameButton();
                    break;

                case 18:
                    updateVerifyStatusButton();
                    break;

                case 15:
                    updateOrgWebsiteButton();
                    break;

                case 19:
                    updateOrgLocation();
                    break;
            }
        }


        void updateText(String text) {
            mTextViewButton.setText(text);
        }
    }

    private class TitleTextButtonImageViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private BaseTextViewButton mTextViewButton;
        private ImageView mImageView;

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleTextButtonImageViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_textbutton_image);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.text_textview);
            mImageView = itemView.findViewById(R.id.image_view);

            mImageView.setColorFilter(ResourcesCompat.getColor(
                    getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);
            mImageView.setClickable(true);

            switch (viewType) {

                case 14:
                    mTitleTextView.setText("Name:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOrganizationOptions();
                        }
                    });
                    mTextViewButton.setText("");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mOrgInfoDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83C\uDFE2  Organization");
                                builder.setMessage("Your organization is your employer. " +
                                        "Or, if you're a student, it's where you go to school.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mOrgInfoDialog = builder.create();
                            }
                            mCurrentAlertDialog = mOrgInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;
            }
        }

        private void bind(int viewType) {

            super.bind(viewType);

            switch (viewType) {

                case 14:
                    updateOrgNameButton();
                    break;
            }
        }

        void updateText(String text) {
            mTextViewButton.setText(text);
        }
    }

    private class TitleRadioGroupViewHolder extends ProfileViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private ImageView mImageView;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_radiogroup_image);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.title_textview);
            mRadioGroup = itemView.findViewById(R.id.radio_group);
            mRadioButton1 = itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = itemView.findViewById(R.id.radio_button2);
            mImageView = itemView.findViewById(R.id.image_view);

            mImageView.setColorFilter(ResourcesCompat.getColor(
                    getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);


            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            switch (viewType) {

                case 6:
                    mTextView.setText("Smoker:");
                    configureGeneralTitle(mTextView);

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setVisibility(View.GONE);

                    // 3 = smoker, 2 = non-smoker
                    switch (mSmokes) {
                        case 3:
                            mRadioButton1.setChecked(true);
                            break;

                        case 2:
                            mRadioButton2.setChecked(true);
                            break;
                    }

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            mCalloutError.hide();
                            if (checkedId == mRadioButton1.getId()) {
                                mSmokes = 3;
                            }
                            else if (checkedId == mRadioButton2.getId()) {
                                mSmokes = 2;
                            }
                        }
                    });

                    break;

                case 29:
                    mTextView.setText("I have vehicle:");
                    configureGeneralTitle(mTextView);

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mVehicleInfoDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83D\uDE97  Your Vehicle");
                                builder.setMessage("Indicate if you have a vehicle you can drive." +
                                        "\n\nThen, go to the vehicles section of your account " +
                                        "and enter your exact vehicle, so we can show you " +
                                        "how much you save when you don't drive.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mVehicleInfoDialog = builder.create();
                            }
                            mCurrentAlertDialog = mVehicleInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    if (mCarpoolingVehicle) {
                        mRadioButton1.setChecked(true);
                    }
                    else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            mCalloutError.hide();
                            if (checkedId == mRadioButton1.getId()) {
                                mCarpoolingVehicle = true;
                            }
                            else if (checkedId == mRadioButton2.getId()) {
                                mCarpoolingVehicle = false;
                            }
                        }
                    });
            }
        }

        private void bind(int viewType) {

            super.bind(viewType);
        }
    }

    private abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        // The view type is kept as the item view's tag
        private void bind(int viewType) {
            itemView.setTag(Integer.valueOf(viewType));
        }

        @Override
        public void onClick(View view) {
        }
    }

}
