/*
 * Shows a dialog that estimates a yearly commuting saving from two sliders, one for one-way miles
 * and one for days per week. The constructor inflates the layout, wires both sliders to
 * updateSavings and calls it once so the labels are filled before the dialog appears.
 * updateSavings combines the slider values with the rate from CommuteMileageRate and formats the
 * text through Format. The Details button replaces this dialog with a second one that explains the
 * formula and can open the rate page in a browser.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CommuteMileageRate;

public class CommuteCalculator extends AlertDialog implements DialogInterface.OnClickListener
{

    //
    // Constants
    //
    public static final String TAG = "QM_CommuteCalculator";

    private TextView mDistanceTextView, mDaysTextView, mSavingsAmountTextView;
    private SeekBar mDistanceSeekBar, mDaysSeekBar;
    /**
     * Kept so the Details dialog and the browser intent can still run against the host activity
     * after this dialog is dismissed.
     */
    private Activity mActivity;

    public CommuteCalculator(Activity activity)
    {
        super(activity);

        mActivity = activity;

        View v = getLayoutInflater().inflate(R.layout.dialog_commute_calculator, null);
        setView(v);
        setButton(BUTTON_POSITIVE, "Close", this);
        setButton(BUTTON_NEGATIVE, "Details", this);

        mDistanceTextView = (TextView)v.findViewById(R.id.calculator_distance_textView);
        mDaysTextView = (TextView)v.findViewById(R.id.calculator_days_textView);
        mSavingsAmountTextView = (TextView)v.findViewById(R.id.calculator_savings_amount_textView);
        TextView savingsDetailTextView = (TextView)v.findViewById(R.id.calculator_savings_details_textView);

        savingsDetailTextView.setText("yearly savings from not driving alone!");

        mDistanceSeekBar = (SeekBar)v.findViewById(R.id.calculator_distance_seekBar);
        // Distance runs from 0 to 100 miles one-way and starts at 15.
        mDistanceSeekBar.setMax(100);
        mDistanceSeekBar.setProgress(15);
        mDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSavings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mDaysSeekBar = (SeekBar)v.findViewById(R.id.calculator_days_seekBar);
        // Days run from 0 to 7 and start at 5. Both sliders recompute the saving on every change,
        // whether it comes from the user or from code.
        mDaysSeekBar.setMax(7);
        mDaysSeekBar.setProgress(5);
        mDaysSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSavings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both setProgress calls ran before the listeners were attached, so this call is what
        // fills the text views at first.
        updateSavings();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE: {
                dialog.dismiss();
                break;
            }

            case AlertDialog.BUTTON_NEGATIVE: {
                // This dialog is closed before the explanation appears, so only one of the two is
                // on screen at a time.
                dialog.dismiss();

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setMessage("Savings are calculated as:\n\nmiles not driven  x  mileage rate");

                // The confirm button has no action of its own and only closes the explanation.
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                // View Rate passes a web address to whatever app handles ACTION_VIEW, starting it
                // from the stored activity.
                alert.setNegativeButton("View Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent browse = new Intent( Intent.ACTION_VIEW ,  Uri.parse("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"));
                        mActivity.startActivity( browse );
                    }
                });

                alert.show();
                break;
            }

            case AlertDialog.BUTTON_NEUTRAL: {
                dialog.dismiss();
                break;
            }
        }
    }

    private void updateSavings() {
        double miles = mDistanceSeekBar.getProgress();
        double days = mDaysSeekBar.getProgress();

        // The doubling for a round trip and the halving cancel, so the result equals miles × days
        // × 50 × rate. With the defaults of 15 miles and 5 days, that is 3750 times the rate.
        double totalSavings = (2 * miles * days * 50 * CommuteMileageRate.get().getRate()) / 2;

        // The labels are rewritten on each call so they stay in step with the current slider
        // positions.
        String text = "I commute: " + Format.get().numberWithSignificantDigits(miles, 0) + " miles one-way";
        mDistanceTextView.setText(text);

        text = "I drive alone: " + Format.get().numberWithSignificantDigits(days, 0) + " days a week";
        mDaysTextView.setText(text);

        mSavingsAmountTextView.setText(Format.get().moneyDollars(totalSavings));
    }
}
