/*
 * Lists FAQ questions from the shared FAQs singleton and opens the chosen one in FAQFragment. Each
 * resume asks FAQs to fetch, and pulling down asks it to refresh. Success and failure both come
 * back as EventBus messages on the main thread, and each updates the progress bar, the empty-list
 * text and the adapter. While the fragment's transition animation runs, adapter updates are
 * postponed and then applied when the animation ends.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FAQ;
import com.peldaria.qummute.model.FAQs;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FAQsFragment extends BaseFragment {
    private static final String TAG = "QM_FAQsFragment";

    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private RecyclerView mRecyclerView;
    private FAQAdapter mAdapter;
    private TextView mEmptyListTextView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;

    /**
     * mFragmentAnimating is true between the start and end of the transition animation.
     * mRefreshAdapter records that an adapter update was skipped during that time.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * Set by the tapped row and read by showFAQ.
     */
    private FAQ mSelectedFAQ;

    public static FAQsFragment newInstance() {
        return new FAQsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the message handlers only run
        // while the views they change exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a refresh only when no fetch is running. Otherwise the swipe spinner is
                // stopped, but only when the in-list progress bar is already showing.
                if (FAQs.get().isGettingFaqs() == false) {
                    refreshFAQs();
                } else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // The list starts with its progress bar visible, and it stays until the first message
        // reaches updateProgressBar.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim names an animation resource, and it gets a listener that tracks the
        // running transition. When it ends, any adapter update that was held back is applied.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment()) {
            setTitle();
            // Fetches on every resume that passes updateMoreFragment(); the list is redrawn when a
            // message arrives.
            fetchFAQs();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    private void fetchFAQs() {
        FAQs.get().fetchFAQs(getContext());
    }

    private void refreshFAQs() {
        FAQs.get().refreshFaqs(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFAQsMessage(FAQs.GotFAQsMessage message) {
        // Success and failure are handled the same way, because updateProgressBar reads the state
        // of FAQs to choose what to show.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetFAQsMessage(FAQs.FailedToGetFAQsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        if ( updateMoreFragment() ) {
            if (getActivity() != null) {
                getActivity().setTitle("FAQs");
            }
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While a fetch is running, the bar shows only if no FAQs are loaded yet. Once it is done,
        // an empty list shows the connection message when getErrorGettingFaqs() is non-null, and
        // the no-FAQs message otherwise.
        if (FAQs.get().isGettingFaqs()) {
            mEmptyListTextView.setText("");
            if (FAQs.get().getFAQS().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (FAQs.get().getFAQS().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (FAQs.get().getErrorGettingFaqs() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no FAQs");
                }
            }
        }
    }

    private void updateAdapter() {
        if (isAdded()) {
            // During a transition the update is only flagged, and onAnimationEnd calls this again.
            // When applied, the flag is cleared and the adapter is re-set so every row is redrawn.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new FAQAdapter(FAQs.get().getFAQS());
                } else {
                    mAdapter.setFAQs(FAQs.get().getFAQS());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private abstract class FAQHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FAQHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleViewHolder extends FAQHolder {
        private TextView mTitleTextView;
        private FAQ mFAQ;

        private TitleViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_textview);
        }

        /**
         * The FAQ is kept so onClick can open it; a null FAQ leaves the row unchanged.
         */
        private void bind(FAQ faq) {
            if (faq != null) {
                mFAQ = faq;

                mTitleTextView.setText(mFAQ.getQuestionSpanned());
            }
        }

        @Override
        public void onClick(View v) {
            // This goes through the fragment's shared mSelectedFAQ field, which showFAQ then
            // reads.
            mSelectedFAQ = mFAQ;
            showFAQ();
        }
    }

    private class FooterViewHolder extends FAQHolder {

        private FooterViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    private class FAQAdapter extends RecyclerView.Adapter<FAQHolder> {
        private List<FAQ> mFAQS;

        private FAQAdapter(List<FAQ> faqs) {
            mFAQS = faqs;
        }

        @NonNull
        @Override
        public FAQHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
            case RECYCLER_VIEW_TYPE_TITLE:
                return new TitleViewHolder(inflater, parent);

            default:
                return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull FAQHolder holder, int position) {
            // Positions below the list size are questions, and the single position after them is
            // the footer. An empty list shows only the footer.
            if (position < mFAQS.size()) {
                FAQ faq = mFAQS.get(position);
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(faq);
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // Adds one row for the footer.
            return mFAQS.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mFAQS.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only replaces the reference; updateAdapter re-sets the adapter to redraw.
         */
        void setFAQs(List<FAQ> faqs) {
            mFAQS = faqs;
        }
    }

    private void showFAQ() {
        // Nothing opens if a row was tapped before it was bound to an FAQ.
        if (mSelectedFAQ != null) {
            FAQFragment faqFragment =  FAQFragment.newInstance(mSelectedFAQ);
            showFragment(faqFragment, false);
        }
    }
}
