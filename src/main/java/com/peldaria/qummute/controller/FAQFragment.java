/*
 * Shows the answer to one FAQ in the inherited web view, with previous and next menu actions that
 * walk through the shared FAQs list and a share action that sends the FAQ as plain text. The FAQ
 * arrives through the arguments. onCreate records the ids of the first and last entries so the
 * menu can tell where the ends are. After each move, the answer is rendered again and the previous
 * and next items are enabled or disabled.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.FAQ;
import com.peldaria.qummute.model.FAQs;
import com.peldaria.qummute.view.HTML;

public class FAQFragment extends BaseWebViewFragment {
    private static final String ARGUMENT_FAQ = "faq";
    public static final String TAG = "QM_FAQFragment";

    private FAQ mFAQ;
    /**
     * Ids of the first and last FAQ in the shared list, taken once in onCreate. They stay 0 if the
     * list was empty at that point.
     */
    private int mFirstFAQId;
    private int mLastFAQId;

    public static FAQFragment newInstance(FAQ faq) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_FAQ, faq);

        FAQFragment fragment = new FAQFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if ( bundle != null && bundle.containsKey(ARGUMENT_FAQ) ) {
            mFAQ = (FAQ) bundle.getSerializable(ARGUMENT_FAQ);
        }

        // The ends are read only here, so later changes to the shared list do not move them.
        if (FAQs.get().getFAQS().size() > 0) {
            mFirstFAQId = FAQs.get().getFAQS().get(0).getFaqId();
            mLastFAQId = FAQs.get().getFAQS().get(FAQs.get().getFAQS().size() - 1).getFaqId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and content are set only when updateMoreFragment() returns true.
        if (updateMoreFragment()) {
            setTitle();
            showFAQ();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // This expects the inflated menu to contain delete_item, since the result is used without
        // a null check.
        item = menu.findItem(R.id.delete_item);
        item.setVisible(false);

        super.onPrepareOptionsMenu(menu);
        // Runs after the superclass has prepared the menu, so the enabled state of previous and
        // next reflects the FAQ now shown.
        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
        case R.id.prev_item: {
            // Moves by list index rather than by id. For example, if indexForFAQ gives 3, the FAQ
            // at index 2 is shown. The bounds check stops the move when the computed index falls
            // outside the list. The event is reported as handled even if nothing moved.
            if (mFAQ.getFaqId() != mFirstFAQId) {
                int newPos = FAQs.get().indexForFAQ(mFAQ.getFaqId()) - 1;
                if (newPos >= 0 && newPos < FAQs.get().getFAQS().size()) {
                    mFAQ = FAQs.get().getFAQS().get(newPos);
                    showFAQ();
                    updateOptionMenuItems();
                }
            }
            retValue = true;
            break;
        }
        case R.id.next_item: {
            // Mirrors the previous action: for example, index 3 becomes 4, and nothing moves when
            // already at the last id or past the end of the list.
            if (mFAQ.getFaqId() != mLastFAQId) {
                int newPos = FAQs.get().indexForFAQ(mFAQ.getFaqId()) + 1;
                if (newPos >= 0 && newPos < FAQs.get().getFAQS().size()) {
                    mFAQ = FAQs.get().getFAQS().get(newPos);
                    showFAQ();
                    updateOptionMenuItems();
                }
            }
            retValue = true;
            break;
        }
        case R.id.share_item: {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The subject is the app name from Branding followed by " FAQ". The title is the
            // question, and the body comes from getShareableContent().
            i.putExtra(Intent.EXTRA_SUBJECT, Branding.get(getActivity()).getAppName() + " FAQ");
            i.putExtra(Intent.EXTRA_TITLE, mFAQ.getQuestion());
            i.putExtra(Intent.EXTRA_TEXT, getShareableContent() );

            startActivity(Intent.createChooser(i, "Share FAQ"));

            retValue = true;
            break;
        }
        default:
            retValue = false;
            break;
        }

        return retValue;
    }

    private void setTitle() {
        if (updateMoreFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("FAQ");
            }
        }
    }

    private void updateOptionMenuItems() {
        // Compares ids against the ends recorded in onCreate. With a single FAQ, both previous and
        // next are disabled.
        if ( mFAQ.getFaqId() == mFirstFAQId ) {
            disablePreviousMenuItem();
        } else {
            enablePreviousMenuItem();
        }

        if ( mFAQ.getFaqId() == mLastFAQId ) {
            disableNextMenuItem();
        } else {
            enableNextMenuItem();
        }
    }

    private void showFAQ() {
        // An FAQ with a null or empty answer is not rendered, so the web view keeps whatever it
        // showed before.
        if ( mFAQ != null && mFAQ.getAnswer() != null && mFAQ.getAnswer().length() > 0 ) {
            String faqStr = HTML.get(getActivity()).wrapFAQ(mFAQ);
            updateWebView(faqStr);
        }
    }
}
