/*
 * Shows one LegalDocument, passed in through the arguments bundle, as HTML in the web view that
 * BaseWebViewFragment provides. It sets the activity title to the document's title and offers a
 * Share action that sends the content as plain text. On each resume, the title and web view
 * content are refreshed only when updateMoreFragment returns true. The options menu hides the
 * previous, next and delete items and leaves the rest to the parent class.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.view.HTML;

public class LegalDocumentFragment extends BaseWebViewFragment {
    public static final String TAG = "QM_LegalDocumentFrag";

    private static final String ARGUMENT_LEGAL_DOCUMENT = "legal_document";

    private LegalDocument mLegalDocument;


    public static LegalDocumentFragment newInstance(LegalDocument legalDocument) {
        Bundle bundle = new Bundle();
        // The document is stored as a Serializable and read back in onCreate.
        bundle.putSerializable(ARGUMENT_LEGAL_DOCUMENT, legalDocument);

        LegalDocumentFragment legalDocumentFragment = new LegalDocumentFragment();
        legalDocumentFragment.setArguments(bundle);

        return legalDocumentFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null)
            mLegalDocument = (LegalDocument) bundle.getSerializable(ARGUMENT_LEGAL_DOCUMENT);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Content is reloaded only when updateMoreFragment returns true. mLegalDocument must be
        // set by then, because its title is read here and in the HTML wrapper.
        if (updateMoreFragment()) {
            Activity activity = getActivity();

            if (activity != null) {
                activity.setTitle(mLegalDocument.getTitle());
            }

            updateWebView(HTML.get(getActivity()).wrapLegalDocument(mLegalDocument));
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an id that is not in the menu, so the menu must already hold
        // these three items when this runs.
        menu.findItem(R.id.prev_item).setVisible(false);
        menu.findItem(R.id.next_item).setVisible(false);
        menu.findItem(R.id.delete_item).setVisible(false);
        // The parent prepares the menu after the three items are hidden.
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share_item:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // The subject is the app name from Branding and the document title joined by a
                // space, so a title of Terms gives the app name followed by " Terms".
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, Branding.get(getActivity()).getAppName() + " " + mLegalDocument.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TITLE, mLegalDocument.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareableContent());

                startActivity(Intent.createChooser(sendIntent, "Share " + mLegalDocument.getTitle()));

                return true;

            default:
                // Returning false leaves every other item for other handlers to process.
                return false;
        }
    }
}
