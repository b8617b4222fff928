/*
 * Builds an alert that shows the suggested mailing address above the one the member entered, and
 * asks which to keep. Callers set both addresses and then call show. The AlertDialog is built on
 * the first show only, while its message is rebuilt from the current addresses on every show, so
 * one instance can be shown again after the addresses change. The answer is not returned to the
 * caller: it is posted on the default EventBus as one of two empty message types, so whoever needs
 * it must be subscribed.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.peldaria.qummute.model.Address;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the member to choose between the mailing address as entered and the address suggested by USPS.
 *
 *     Posts USPSSelectOriginalAddressDoneMessage or USPSSelectSuggestedAddressDoneMessage with the choice
 */
public class AddressSelectionDialog {

    private static final String TAG = "QM_AddressSelectionDialog";

    /**
     * Empty marker classes: subscribers tell the choice apart by the message type alone.
     */
    public static class USPSSelectOriginalAddressDoneMessage {
    }

    public static class USPSSelectSuggestedAddressDoneMessage {
    }

    private Context mContext;
    private Address mOriginalAddress;
    private Address mSuggestedAddress;
    private AlertDialog mDialog;

    public AddressSelectionDialog(Context context) {
        mContext = context;
    }

    public void setOriginalAddress(Address originalAddress) {
        mOriginalAddress = originalAddress;
    }

    public void setSuggestedAddress(Address suggestedAddress) {
        mSuggestedAddress = suggestedAddress;
    }

    public void show() {
        // Without a context nothing is shown, and no message is posted.
        if (mContext == null) {
            return;
        }

        // Only the first show builds the dialog, so the button listeners are attached once.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Verify Mailing Address");
            // An empty message is given at build time so the dialog has a message view that the
            // setMessage call further down can fill.
            builder.setMessage("");
            builder.setPositiveButton("Use Suggested", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new USPSSelectSuggestedAddressDoneMessage());
                }
            });
            builder.setNegativeButton("Keep Mine", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new USPSSelectOriginalAddressDoneMessage());
                }
            });
            mDialog = builder.create();
        }

        StringBuilder message = new StringBuilder();
        message.append("The U.S. Postal Service suggests:\n\n");
        message.append(formattedAddress(mSuggestedAddress));
        message.append("\n\nYou entered:\n\n");
        message.append(formattedAddress(mOriginalAddress));

        mDialog.setMessage(message.toString());
        mDialog.show();
    }

    /**
     * Joins address1, address2 and the city, state and zip line with newlines, skipping null or
     * empty parts so no blank lines appear. For example, "12 Oak St" with an empty address2 and
     * "Springfield, IL 62701" gives two lines. A null address gives an empty string.
     */
    private String formattedAddress(Address address) {
        StringBuilder builder = new StringBuilder();

        if (address != null) {
            if (address.getAddress1() != null && address.getAddress1().length() > 0) {
                builder.append(address.getAddress1());
            }
            if (address.getAddress2() != null && address.getAddress2().length() > 0) {
                // A newline goes only between two present parts, never at the start.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(address.getAddress2());
            }
            String cityStateZip = address.cityStateZip();
            if (cityStateZip.length() > 0) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(cityStateZip);
            }
        }

        return builder.toString();
    }
}
