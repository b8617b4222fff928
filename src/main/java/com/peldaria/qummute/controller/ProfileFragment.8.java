package com.peldaria.qummute.controller;

import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.CalloutView;

public class ProfileFragment extends BaseFragment {
  private TitleTextInputViewHolder mUsernameView;
  private TitleTextInputViewHolder mFirstNameView;
  private TitleTextInputViewHolder mLastNameView;
  private TitleSpinnerViewHolder mGenderView;
  private TitleRadioGroupViewHolder mSmokerView;
  private TitleTextButtonViewHolder mAboutMeView;
  private TitleTextButtonViewHolder mHomeAddressView;
  private TitleSpinnerSpinnerViewHolder mBaselineView;
  private TitleSpinnerImageViewHolder mLeaveTimeView;
  private TitleSpinnerImageViewHolder mReturnTimeView;
  private TitleSpinnerViewHolder mOrgAffiliationView;
  private TitleTextButtonViewHolder mOrgAddressView;
  private TitleSpinnerViewHolder mOrgSubgroupView;
  private TitleTextButtonViewHolder mOrgWebsiteView;
  private TitleTextButtonImageViewHolder mOrgNameView;
  private ModesViewHolder mModesView;
  private Organization mOrganization;
  private CalloutView mCalloutError;

  private void showUserNameServerInvalidError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Invalid name");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  private void showUserNameDirtyError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Use approriate\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  private void showUserNameTakenError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Try different\nusername");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  private void showFirstNameInvalidError() {
    final BaseEditText editText = mFirstNameView.getEditText();

    if (!editText.hasFocus()) {
      mFirstNameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 4) {
      mCalloutError.setText("First name is\n1-32 char.");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(4);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mFirstNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mFirstNameView.getConstraintLayout());
    }
  }

  private void showLastNameInvalidError() {
    final BaseEditText editText = mLastNameView.getEditText();

    if (!editText.hasFocus()) {
      mLastNameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 6) {
      mCalloutError.setText("Last name is\n1-32 char.");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(6);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mLastNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mLastNameView.getConstraintLayout());
    }
  }

  private void showGenderNotSelectedError() {
    final BaseSpinner spinner = mGenderView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 7) {
      mCalloutError.setText("Select gender");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(7);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mGenderView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mGenderView.getConstraintLayout());
    }
  }

  private void showSmokesNotSelectedError() {
    final RadioGroup radioGroup = mSmokerView.getRadioGroup();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 8) {
      mCalloutError.setText("Select smoker");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(8);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mSmokerView.getConstraintLayout(),
          ConstraintSet.TOP,
          radioGroup,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mSmokerView.getConstraintLayout());
    }
  }

  private void showAboutMeDirtyError() {
    final TextView textView = mAboutMeView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 19) {
      mCalloutError.setText("Use approriate\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(19);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mAboutMeView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mAboutMeView.getConstraintLayout());
    }
  }

  private void showHomeAddressError() {
    final TextView textView = mHomeAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 9) {
      mCalloutError.setText("Home\naddress");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(9);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mHomeAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mHomeAddressView.getConstraintLayout());
    }
  }

  private void showBaselineModeNotSelectedError() {
    final BaseSpinner spinner = mBaselineView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 10) {
      mCalloutError.setText("Select commute");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(10);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mBaselineView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mBaselineView.getConstraintLayout());
    }
  }

  private void showBaselineDaysNotSelectedError() {
    final BaseSpinner spinner = mBaselineView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 11) {
      mCalloutError.setText("Select days");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(66.0f));
      mCalloutError.setCalloutTag(11);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mBaselineView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mBaselineView.getConstraintLayout());
    }
  }

  private void showLeaveTimeNotSelectedError() {
    final BaseSpinner spinner = mLeaveTimeView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 12) {
      mCalloutError.setText("Select time");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(12);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mLeaveTimeView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mLeaveTimeView.getConstraintLayout());
    }
  }

  private void showReturnTimeNotSelectedError() {
    final BaseSpinner spinner = mReturnTimeView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 13) {
      mCalloutError.setText("Select time");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(13);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mReturnTimeView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }
  }

  private void showOrgNameDirtyError() {
    final TextView textView = mOrgNameView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 18) {
      mCalloutError.setText("Use approp.\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(18);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgNameView.getConstraintLayout());
    }
  }

  private void showOrgWebsiteError() {
    final TextView textView = mOrgWebsiteView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 18) {
      mCalloutError.setText("Org.\nwebsite");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(18);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgWebsiteView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgWebsiteView.getConstraintLayout());
    }
  }

  private void showOrgAddressError() {
    final TextView textView = mOrgAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 14) {
      mCalloutError.setText("Enter valid\naddress");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(14);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }
  }

  private void showOrgSubgroupError() {
    final Spinner spinner = mOrgSubgroupView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 15) {
      mCalloutError.setText("Select\n" + mOrganization.getSubgroupDescriptor());
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(15);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgSubgroupView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgSubgroupView.getConstraintLayout());
    }
  }

  private void showOrgAffiliationError() {
    final Spinner spinner = mOrgAffiliationView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 16) {
      mCalloutError.setText("Select\naffiliation");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(16);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAffiliationView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAffiliationView.getConstraintLayout());
    }
  }

  private void showOrgAddressServerError() {
    final TextView textView = mOrgAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 14) {
      mCalloutError.setText("Invalid\nlocation");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(14);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }
  }

  private void showModeRideshareNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 20) {
      mCalloutError.setText("Select car/vanpool");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(47.0f));
      mCalloutError.setCalloutTag(20);
      mCalloutError.constrainView(
          mModesView.getRideshareRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeBikeNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 21) {
      mCalloutError.setText("Select bike");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(87.0f));
      mCalloutError.setCalloutTag(21);
      mCalloutError.constrainView(
          mModesView.getBikeRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeWalkNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 22) {
      mCalloutError.setText("Select walk");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(127.0f));
      mCalloutError.setCalloutTag(22);
      mCalloutError.constrainView(
          mModesView.getWalkRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeTransitNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 23) {
      mCalloutError.setText("Select transit");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(167.0f));
      mCalloutError.setCalloutTag(23);
      mCalloutError.constrainView(
          mModesView.getTransitRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }
}
