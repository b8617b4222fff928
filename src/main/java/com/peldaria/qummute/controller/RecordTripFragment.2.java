package com.peldaria.qummute.controller;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Trip mTrip; // the Trip object we're viewing
    private RecyclerView mRecyclerView; // the RecyclerView that displays the child Views

    // the dialog that displays benefit details
    private AlertDialog mBenefitDetailsDialog; // the AlertDialog used to display benefit details
    private TextView mBenefitDetailsTextView; // the TextView in the AlertDialog used to display benefit details

    // the last member selected and the ability to view details or remove them as an option
    private Member mSelectedMember; // the last Member to displays a Member option dialog
    private List<Member> mSelectedMembers; // reference to all of the Members currently part of the Rideshare District trip
    private BottomSheetDialog mMemberOptionsDialog; // the BottomSheetDialog used when selecting a member
    private TextView mMemberOptionsTitleTextView; // the TextView header for the dialog used to select members

    // the days and drivers in the weekly view
    private List<Integer> mSelectedDrivers; // the drivers of each day in a weekly trip
    private BottomSheetDialog mDayDriversOptionsDialog; // the BottomSheetDialog displays options when selecting days/drivers
    private TextView mDayDriverOptionsTitleTextView; // the TextView header for the dialog used to select days/drivers
    private int mSelectedDayDriverIndex; // the last day/driver index selected
    private DaysDriversViewHolder mDaysDriversView; // the DaysDriversViewHolder for updating the days/drivers of weekly trip

    // the members of a Rideshare District trip
    private RideshareMembersViewHolder mMembersView; // the RideshareMembersView for adding members to a Rideshare District trip

    // a dialog to explain recording weekly trips
    private AlertDialog mRecordWeeklyInfoDialog; // information about what it mean to record a trip every week

    // a dialog to explain how the route on the map is calculated
    private AlertDialog mRouteDisclaimerDialog;

    private void explainPoints() {
        String content;
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                if (mTrip.getPoints() == 0) {
                    content = "You didn't get points for this trip because you already have two trips recorded on this day, or because your drive alone trip does not earn any points.\n\nOnly two trips a day are able to receive points (sorry).";
                } else {
                    content = "The points you earned for this drive-alone trip.";
                }
            } else {
                switch (mTrip.getPoints()) {
                    case 0:
                        content = "You didn't get points for this trip because you already have two trips recorded on this day.\n\nOnly two trips a day are able to receive points (sorry).";
                        break;
                    case 100:
                        content = "One-way trips earn 100 points each.\n\nEasy peasy.";
                        break;
                    case 200:
                        int firstMode = (Integer) mTrip.getModes().get(0);
                        switch (firstMode) {
                            case 8:
                                content = "Telecommutes earn 200 points because they prevent two trips (driving back and forth from work).\n\nPretty nice not having to commute to work, huh?";
                                break;
                            case 12:
                                content = "Compressed work weeks earn 200 points because you don't have to drive back and forth to work on one day (lucky you!).";
                                break;
                            case 15:
                                content = "Brown bag lunches earn 200 points because they prevent two trips (driving back and forth to home or restaurant for lunch).\n\nSo, what did you have for lunch?";
                                break;
                            default:
                                content = "Well this is embarrasing (doh!). We have no idea how you got this many points.";
                        }
                        break;
                    default:
                        // if we somehow ended up here, it means we don't have the correct amount of points for the trip
                        content = "Well this is embarrasing (doh!). We have no idea how you got this many points.";
                }
            }
        } else {
            content = "Your points will be calculated the day after your trip is completed.";
        }
        explainBenefit("Points", new SpannableString(content));
    }

    private void explainMiles() {
        int numModes = mTrip.getModes().size();
        String content = "This is the distance of your trip.";
        if (numModes <= 1 && mTrip.getMode() != 16) {
            int startingPoint = 0;
            int firstMode = (Integer) mTrip.getModes().get(startingPoint);
            switch (firstMode) {
                case 4:
                case 5:
                    if (!mTrip.isYouDrove()) {
                        content = "This is the number of miles you didn't have to drive.\n\nSo did you get to nap instead?";
                    }
                    break;
                case 8:
                    content = "This is the number of miles you didn't drive because you worked from home.\n\nSo, did you work in your PJs?";
                    break;
                case 12:
                    content = "This is the number of miles you did not drive on the day you didn't go to work. Good for you!";
                    break;
                case 15:
                    content = "This is an estimate of the number of miles you didn't drive to go get lunch.";
                    break;
                default:
                    content = "This is the number of miles you did not drive, which is a good thing!";
            }
        }
        explainBenefit("Miles", new SpannableString(content));
    }

    private void explainGas() {
        if (mTrip.getGas() == 0) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Gas", new SpannableString("Sorry, but you don't save any gas when you drive alone."));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only save gas when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Gas", new SpannableString(spannableString));
            } else {
                explainBenefit("Gas", new SpannableString("Sorry, but you don't save any gas when you drive."));
            }
        } else {
            final String primaryVehicle = "primary vehicle";
            String mpg = "MPG of " + primaryVehicle;
            String content = "\tmiles you didn't drive\n÷\t" + mpg + "\n=\tgallons of gas you saved!";
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final int primaryVehicleIndex = content.indexOf(primaryVehicle);
            spannableString.setSpan(benefitGotoVehiclesClickableSpan(), primaryVehicleIndex, primaryVehicleIndex + primaryVehicle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final int mpgIndex = content.indexOf(mpg);
            spannableString.setSpan(new UnderlineSpan(), mpgIndex, mpgIndex + mpg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            explainBenefit("Gas", new SpannableString(spannableString));
        }
    }

    private void explainSavings() {
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Savings", new SpannableString("Sorry, but you don't save any money when you drive alone."));
            } else if (mTrip.getSavings() > 0) {
                String mileageRate = "U.S. gov't mileage rate";
                String content = "\tmiles not driven\nx\t" + mileageRate + "\n=\tmoney you saved!";
                SpannableString spannableString = new SpannableString(content);
                spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final int mileageRateIndex = content.indexOf(mileageRate);
                spannableString.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"), mileageRateIndex, mileageRateIndex + mileageRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), mileageRateIndex, mileageRateIndex + mileageRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Savings", new SpannableString(spannableString));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only save money when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Savings", new SpannableString(spannableString));
            } else {
                String youDrove = "Sorry, but you don't save any money when you drive.\n\nHowever, you could ask your passengers to help out with cash or donuts (we prefer glazed)!";
                explainBenefit("Savings", new SpannableString(youDrove));
            }
        } else {
            explainBenefit("Savings", new SpannableString("The money you save will be calculated the day after your trip is completed."));
        }
    }

    private void explainCalories() {
        if (mTrip.isCompleted()) {
            boolean includesWalking = false;
            boolean includesBiking = false;
            for (Integer mode : mTrip.getModes()) {
                if (mode == 6) {
                    includesBiking = true;
                }
                if (mode == 7) {
                    includesWalking = true;
                }
            }
            String content = "";
            boolean isMale = (User.get(getActivity()).getGender() == 2);
            boolean isFemale = (User.get(getActivity()).getGender() == 3);
            String gender = "(estimate)";
            if (isMale) {
                gender = "male";
            } else if (isFemale) {
                gender = "female";
            }
            String walkingCalories = null;
            if (includesWalking) {
                int calsPerHr = 230; // default to average between male/female
                if (isMale) {
                    calsPerHr = 255;
                } else if (isFemale) {
                    calsPerHr = 204;
                }
                walkingCalories = calsPerHr + " cal/hr " + gender;
                content = "\tmiles you walked\n÷\t2 MPH walking\nx\t" + walkingCalories + "\n=\tcalories burned walking!";
            }
            String bikingCalories = null;
            if (includesBiking) {
                int calsPerHr = 328; // default to average between male/female
                if (isMale) {
                    calsPerHr = 364;
                } else if (isFemale) {
                    calsPerHr = 292;
                }
                bikingCalories = calsPerHr + " cal/hr " + gender;
                if (content.length() > 0) {
                    content += "\n\n";
                }
                content += "\tmiles you biked\n÷\t10 MPH biking\nx\t" + bikingCalories + "\n=\tcalories burned biking!";
            }
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (walkingCalories != null) {
                final int walkingCaloriesIndex = content.indexOf(walkingCalories);
                spannableString.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), walkingCaloriesIndex, walkingCaloriesIndex + walkingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), walkingCaloriesIndex, walkingCaloriesIndex + walkingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (bikingCalories != null) {
                final int bikingCaloriesIndex = content.lastIndexOf(bikingCalories);
                spannableString.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), bikingCaloriesIndex, bikingCaloriesIndex + bikingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), bikingCaloriesIndex, bikingCaloriesIndex + bikingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            explainBenefit("Calories", new SpannableString(spannableString));
        } else {
            explainBenefit("Calories", new SpannableString("The calories you burned will be calculated the day after your trip is completed."));
        }
    }

    private void explainEmissions() {
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Emissions", new SpannableString("Sorry, but you don't prevent any emissions when you drive alone."));
            } else if (mTrip.getEmissions() > 0) {
                String pounds = "19.6 lbs CO2  per gallon";
                String content = "\tgallons of gas saved\nx\t" + pounds + "\n=\tlbs of CO2  prevented!";
                SpannableString gas = new SpannableString(content);
                gas.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int poundsIndex = content.indexOf(pounds);
                gas.setSpan(new UnderlineSpan(), poundsIndex, poundsIndex + pounds.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int firstIndex = content.indexOf("2");
                gas.setSpan(BaseSpans.SubscriptSizeSpan(), firstIndex, firstIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                gas.setSpan(new BaseSubscriptSpan(), firstIndex, firstIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int lastIndex = content.lastIndexOf("2");
                gas.setSpan(BaseSpans.SubscriptSizeSpan(), lastIndex, lastIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                gas.setSpan(new BaseSubscriptSpan(), lastIndex, lastIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Emissions", new SpannableString(gas));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only prevent emissions when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Emissions", new SpannableString(spannableString));
            } else {
                String youDrove = "Sorry, but you don't prevent any emissions when you drive.";
                explainBenefit("Emissions", new SpannableString(youDrove));
            }
        } else {
            explainBenefit("Emissions", new SpannableString("The emissions you prevent will be calculated the day after your trip is completed."));
        }
    }

    private void explainRecordWeekly() {
        if (getActivity() != null) {
            if (mRecordWeeklyInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Every Week?");
                builder.setMessage("This will automatically record your trip every week, so you don't have to!");
                builder.setPositiveButton(android.R.string.ok, null);
                mRecordWeeklyInfoDialog = builder.create();
            }
            mRecordWeeklyInfoDialog.show();
        }
    }

    private void explainBenefit(String title, SpannableString content) {
        if (mBenefitDetailsDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_view, mRecyclerView, false);
                mBenefitDetailsTextView = dialogView.findViewById(R.id.textView);
                mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(dialogView);
                builder.setPositiveButton(android.R.string.ok, null);
                mBenefitDetailsDialog = builder.create();
            }
        }
        mBenefitDetailsDialog.setTitle(title);
        mBenefitDetailsTextView.setText(content);
        mBenefitDetailsDialog.show();
    }

    private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                mBenefitDetailsDialog.hide();
                showVehicles();
            }
        };
    }

    private BaseClickableSpan explainRouteClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                if (mRouteDisclaimerDialog == null) {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Route");
                        builder.setMessage("The route shown on the map is calculated based on your travel mode, orgin, and destination.\n\nIn order to display a more accurate route, we'd need to store your entire route, which we don't do at this time.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        mRouteDisclaimerDialog = builder.create();
                    }
                }
                mRouteDisclaimerDialog.show();
            }
        };
    }

    private void viewMemberDetails() {
        if (mSelectedMember != null) {
            boolean hideRecord = true;
            showFragment(MemberFragment.newInstance(mSelectedMember, hideRecord), true);
        }
    }

    private void showMemberOptionsDialog() {
        if (mSelectedMember != null) {
            if (mMemberOptionsDialog == null) { // the first Member to show the dialog, initialize it
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = view.findViewById(R.id.option2_layout);
                LinearLayout option3Layout = view.findViewById(R.id.option3_layout);
                option3Layout.setVisibility(View.GONE); // not used for Members
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMemberOptionsDialog.hide();
                        viewMemberDetails();
                    }
                });
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMemberOptionsDialog.hide();
                        if (mSelectedMember != null) {
                            Member memberToRemove = null;
                            for (Member member : mSelectedMembers) {
                                if (member.getMemberId() == mSelectedMember.getMemberId()) {
                                    memberToRemove = member;
                                    break;
                                }
                            }
                            if (memberToRemove != null) {
                                mSelectedMembers.remove(memberToRemove);
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                        }
                    }
                });
                mMemberOptionsTitleTextView = view.findViewById(R.id.header_textview);
                TextView option1TextView = view.findViewById(R.id.option1_textview); // view
                TextView option2TextView = view.findViewById(R.id.option2_textview); // remove
                ImageView option1ImageView = view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = view.findViewById(R.id.option2_imageview);
                option1TextView.setText("View");
                option2TextView.setText("Remove from trip");
                int colorBlack = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_view);
                option1ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_action_delete);
                option2ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mMemberOptionsDialog = new BottomSheetDialog(getActivity());
                    mMemberOptionsDialog.setContentView(view);
                }
            }
            mMemberOptionsTitleTextView.setText(mSelectedMember.getFullname());
            mMemberOptionsDialog.show();
        }
    }

    private void showDayDriverOptionsDialog() {
        if (mSelectedDayDriverIndex >= 0 && mSelectedDayDriverIndex < 7) {
            if (mDayDriversOptionsDialog == null) { // first time the dialog is shown, initialize it
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = view.findViewById(R.id.option2_layout);
                LinearLayout option3Layout = view.findViewById(R.id.option3_layout);
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(1); // I drive
                    }
                });
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(2); // they drive
                    }
                });
                option3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(0); // alternate
                    }
                });
                mDayDriverOptionsTitleTextView = view.findViewById(R.id.header_textview);
                TextView option1TextView = view.findViewById(R.id.option1_textview);
                TextView option2TextView = view.findViewById(R.id.option2_textview);
                TextView option3TextView = view.findViewById(R.id.option3_textview);
                ImageView option1ImageView = view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = view.findViewById(R.id.option2_imageview);
                ImageView option3ImageView = view.findViewById(R.id.option3_imageview);
                option1TextView.setText("I drive");
                option2TextView.setText("they drive");
                option3TextView.setText("alternate (i.e., we take turns)");
                int colorBlack = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_drive_me);
                option1ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_drive_other);
                option2ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option3ImageView.setImageResource(R.drawable.ic_drive_alternate);
                option3ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mDayDriversOptionsDialog = new BottomSheetDialog(getActivity());
                    mDayDriversOptionsDialog.setContentView(view);
                }
            }
            String day = "Who drives the carpool or vanpool on " + Calendar.get().dayOfWeek(mSelectedDayDriverIndex) + "s?";
            mDayDriverOptionsTitleTextView.setText(day);
            mDayDriversOptionsDialog.show();
        }
    }

    private void updateDaysDrivers(int driver) {
        mDayDriversOptionsDialog.hide();
        if (mSelectedDayDriverIndex >= 0 && mSelectedDayDriverIndex < 7 && mSelectedDayDriverIndex < mSelectedDrivers.size()) {
            mSelectedDrivers.set(mSelectedDayDriverIndex, driver);
            if (mDaysDriversView != null) {
                mDaysDriversView.updateLayout();
            }
        }
    }
}
