/*
 * Shows the shared legal-document list in a RecyclerView with pull-to-refresh, a progress bar and
 * an empty-state message, and opens a detail fragment when a row is tapped. The data lives in the
 * LegalDocuments singleton: onResume asks it to fetch, a swipe asks it to refresh, and the
 * fragment redraws when EventBus delivers a success or failure message on the main thread. Adapter
 * updates that arrive while the enter animation runs are held back by a flag and applied when the
 * animation ends. The adapter adds one footer row after the documents, and its text depends on
 * Branding.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.model.LegalDocuments;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LegalDocumentsFragment extends BaseFragment {
    private static final String TAG = "QM_LegalDocumentsFrag";

    /**
     * Row view types returned by getItemViewType. onCreateViewHolder treats any unknown type as a
     * title row.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * True from the start to the end of the enter animation set up in onCreateAnimation. While it
     * is true, updateAdapter only records a pending update.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was skipped during the animation. onAnimationEnd replays the update,
     * and updateAdapter clears the flag once it runs.
     */
    private boolean mRefreshAdapter;
    /**
     * Footer sentence built on the first branded bind and reused by every later footer bind, so
     * later changes to the app name are not picked up.
     */
    private String mLegalFooterText;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private LegalDocumentAdapter mAdapter;
    /**
     * Written by a title row's click and read by showLegalDocument.
     */
    private LegalDocument mSelectedLegalDocument;

    public static LegalDocumentsFragment newInstance() {
        LegalDocumentsFragment frag = new LegalDocumentsFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the result handlers run only while
        // the views they touch exist.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A second request is never started while one is already running. The
                        // swipe spinner is stopped at once only if the central progress bar is
                        // visible; otherwise it keeps spinning until the pending result message
                        // calls setRefreshing(false).
                        if (!LegalDocuments.get().isGettingDocuments()) {
                            refreshLegalDocuments();
                        } else {
                            if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }
        );

        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Starts visible until the first result message lets updateProgressBar choose the real
        // state.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextInAnim) {
        // Only a non-zero animation resource gets the tracking listener. Without one,
        // mFragmentAnimating stays false and adapter updates apply at once.
        if (nextInAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextInAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Applies an adapter update that arrived while the animation was running.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextInAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and the fetch happen only when updateMoreFragment() reports true.
        if (updateMoreFragment()) {
            setTitle();
            fetchLegalDocuments();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void fetchLegalDocuments() {
        LegalDocuments.get().fetchDocuments(getActivity());
    }

    private void refreshLegalDocuments() {
        LegalDocuments.get().refreshDocuments(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLegalDocumentsMessage(LegalDocuments.GotLegalDocumentsMessage gotLegalDocumentsMessage) {
        // Success and failure are handled the same way here. updateProgressBar tells them apart
        // through getErrorGettingDocuments when it chooses the empty text.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLegalDocumentsMessage(LegalDocuments.FailedToGetLegalDocumentsMessage gotLegalDocumentsMessage) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle("Legal Documents");
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While loading, the progress bar shows only when no documents are cached, so rows already on
     * screen stay visible. When idle, the empty text is chosen in order: documents present gives
     * no text, a stored error gives the connection hint, and otherwise the no-documents text.
     * Example: idle, 0 documents, non-null error gives "Check your Internet connection".
     */
    private void updateProgressBar() {
        if (LegalDocuments.get().isGettingDocuments()) {
            mEmptyListTextView.setText("");

            if (LegalDocuments.get().getDocuments().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (LegalDocuments.get().getDocuments().size() > 0) {
                mEmptyListTextView.setText("");
            } else if (LegalDocuments.get().getErrorGettingDocuments() != null) {
                mEmptyListTextView.setText("😕  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("😕  Sorry, no legal documents");
            }
        }
    }

    /**
     * Skipped when the fragment is not attached. The existing adapter only swaps its list
     * reference and gets no notify call, so setting it on the RecyclerView again is what refreshes
     * the rows.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new LegalDocumentAdapter(LegalDocuments.get().getDocuments());
                } else {
                    mAdapter.setLegalDocuments(LegalDocuments.get().getDocuments());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void showLegalDocument() {
        if (mSelectedLegalDocument != null) {
            showFragment(LegalDocumentFragment.newInstance(mSelectedLegalDocument), false);
        }
    }

    /**
     * Every row registers itself as the click listener for its whole item view. The default
     * onClick does nothing, so footer taps are ignored.
     */
    private abstract class LegalDocumentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LegalDocumentHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class TitleViewHolder extends LegalDocumentHolder {
        private LegalDocument mDocument;
        private TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_textview);
        }

        /**
         * A null document leaves the holder's earlier title and mDocument in place.
         */
        private void bind(LegalDocument document) {
            if (document != null) {
                mDocument = document;
                mTitleTextView.setText(mDocument.getTitle());
            }
        }

        @Override
        public void onClick(View view) {
            // Records the tapped document before opening it, because showLegalDocument reads the
            // field rather than taking an argument.
            mSelectedLegalDocument = mDocument;
            showLegalDocument();
        }
    }

    private class FooterTextViewHolder extends LegalDocumentHolder {
        private TextView mTitleTextView;

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_footer_textview);
            // The footer is made non-clickable, on top of the empty onClick it inherits.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind() {
            if (Branding.get(getActivity()).isBranded()) {
                if (mLegalFooterText == null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(Branding.get(getActivity()).getAppName());
                    // Makes the app name possessive from its last letter, ignoring case. Example:
                    // "Metro" becomes "Metro's" and "Wheels" becomes "Wheels'".
                    if (builder.substring(builder.length() - 1).toLowerCase().equals("s")) {
                        builder.append("'");
                    } else {
                        builder.append("'s");
                    }
                    builder.append(" ride matching and rewards service is provided by Example Transit, Inc. In order to use this service, you agree to be bound by Example Transit's member agreement, privacy policy, and terms of service.");
                    mLegalFooterText = builder.toString();
                }
                mTitleTextView.setText(mLegalFooterText);
            } else {
                // Unbranded builds keep the footer row but leave it blank.
                mTitleTextView.setText("");
            }
        }
    }

    private class LegalDocumentAdapter extends RecyclerView.Adapter<LegalDocumentHolder> {
        private List<LegalDocument> mLegalDocuments;

        private LegalDocumentAdapter(List<LegalDocument> legalDocuments) {
            mLegalDocuments = legalDocuments;
        }

        @Override
        public LegalDocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LegalDocumentHolder holder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                // Unknown view types fall through to a title row.
                default:
                    holder = new TitleViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_FOOTER:
                    holder = new FooterTextViewHolder(inflater, parent);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(LegalDocumentHolder holder, int position) {
            // Positions below the document count are titles and the one extra position is the
            // footer. The casts match what getItemViewType returned. Example: 3 documents gives
            // positions 0 to 2 as titles and position 3 as the footer, out of 4 items.
            if (position < mLegalDocuments.size()) {
                LegalDocument legalDocument = mLegalDocuments.get(position);
                TitleViewHolder viewHolder = (TitleViewHolder) holder;
                viewHolder.bind(legalDocument);
            } else {
                FooterTextViewHolder viewHolder = (FooterTextViewHolder) holder;
                viewHolder.bind();
            }
        }

        // One extra row for the footer text after the documents.
        @Override
        public int getItemCount() {
            return mLegalDocuments.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mLegalDocuments.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list reference without notifying observers. updateAdapter re-sets the
         * adapter afterwards.
         */
        void setLegalDocuments(List<LegalDocument> legalDocuments) {
            mLegalDocuments = legalDocuments;
        }
    }
}
