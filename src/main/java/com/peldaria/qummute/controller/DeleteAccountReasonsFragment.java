/*
 * Shows the list of reasons a user can give for deleting their account and, on a tap, routes that
 * reason to either a rebuttal screen or the delete screen. onResume asks the DeleteReasons
 * singleton to fetch, and the result comes back over EventBus as either a GotDeleteReasonsMessage
 * or a FailedToGetDeleteReasonsMessage on the main thread. Both messages run updateUI, which sets
 * the progress bar and empty-list text from DeleteReasons state and then rebuilds the adapter.
 * Adapter rebuilds requested while the fragment transition animation runs are held back through
 * mFragmentAnimating and mRefreshAdapter, then replayed when the animation ends.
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
import com.peldaria.qummute.model.DeleteReason;
import com.peldaria.qummute.model.DeleteReasons;
import com.peldaria.qummute.model.Device;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeleteAccountReasonsFragment extends BaseFragment {

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_DeleteAccountReasons";

    /**
     * View type ids for the adapter; onCreateViewHolder checks only for the footer value and
     * builds a title holder for any other.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private DeleteReason mSelectedReason;

    private DeleteReasonAdapter mAdapter;

    /**
     * Set when updateAdapter is called mid-animation, so onAnimationEnd knows a rebuild was
     * skipped and must run it.
     */
    private boolean mRefreshAdapter;
    /**
     * True only between onAnimationStart and onAnimationEnd of an animation created in
     * onCreateAnimation.
     */
    private boolean mFragmentAnimating;


    public static DeleteAccountReasonsFragment newInstance() {
        return new DeleteAccountReasonsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so the subscriber methods run only
        // while the view fields they touch are set.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no fetch running, a pull starts a refresh, and the spinner stops when
                // either result message arrives. If a fetch is already running and the full-screen
                // progress bar is visible, the swipe spinner is stopped at once so the two loading
                // indicators don't show together. Otherwise it keeps spinning until the running
                // fetch posts its message.
                if (!DeleteReasons.get().isGettingReasons()) {
                    refreshReasons();
                } else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);

        // show the progress bar
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Visible from the start because no reasons are bound yet; updateProgressBar decides later
        // whether to hide it.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id, and 0 means none. In that case super handles the
        // transition and mFragmentAnimating is never set, so updateAdapter is never deferred.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag before the replay lets updateAdapter run instead of
                    // deferring again.
                    mFragmentAnimating = false;

                    // refresh list if necessary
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

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();

        // Runs on every resume, including a return from the screens this fragment opens; whether
        // cached reasons are reused is up to DeleteReasons.
        fetchReasons();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void fetchReasons() {
        DeleteReasons.get().fetchReasons(getActivity());
    }

    private void refreshReasons() {
        DeleteReasons.get().refreshReasons(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDeleteReasonsMessage(DeleteReasons.GotDeleteReasonsMessage deleteReasonsMessage) {
        // The spinner is stopped on both success and failure, since either message ends the fetch
        // started by a pull.
        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDeleteReasonsMessage(DeleteReasons.FailedToGetDeleteReasonsMessage getDeleteReasonsMessage) {
        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Why Are You Leaving?");
        }
    }

    private void updateUI() {
        updateProgressBar();

        updateAdapter();
    }

    /**
     * Picks one of four states. Fetching with reasons already cached hides the bar so the cached
     * list stays visible. Fetching with none shows the bar. Finished with reasons hides the bar
     * and text. Finished with none shows the connection message if getErrorFetchingReasons is
     * non-null, and the "got nothing" message otherwise.
     */
    private void updateProgressBar() {
        if (DeleteReasons.get().isGettingReasons()) {
            mEmptyListTextView.setText("");
            if (DeleteReasons.get().getReasons().size() > 0) {
                // the user has reasons to display so hide the progress bar
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                // no reasons to display so show a "loading" progress bar
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (DeleteReasons.get().getReasons().size() > 0) {
                // the user has reasons to display so clear the empty list text view
                mEmptyListTextView.setText("");
            } else {
                // set the empty list text view
                if (DeleteReasons.get().getErrorFetchingReasons() != null) {
                    mEmptyListTextView.setText("\ud83d\ude15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\ud83d\ude15  Sorry, we got nothing!");
                }
            }
        }
    }

    /**
     * Does nothing while the fragment is detached. During a transition it only sets
     * mRefreshAdapter, so onAnimationEnd calls it again. The adapter is created once and then has
     * the new list swapped in. Calling setAdapter again is the step that redraws the rows, because
     * setReasons sends no change notification.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new DeleteReasonAdapter(DeleteReasons.get().getReasons());
                } else {
                    mAdapter.setReasons(DeleteReasons.get().getReasons());
                }

                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * A reason with a non-empty rebuttal goes to DeleteAccountRebuttalFragment first, and any
     * other goes straight to DeleteAccountFragment. With no selection nothing happens.
     */
    private void showReason() {
        if (mSelectedReason != null) {
            if (mSelectedReason.getRebuttal() != null && mSelectedReason.getRebuttal().length() > 0) {
                DeleteAccountRebuttalFragment fragment = DeleteAccountRebuttalFragment.newInstance(mSelectedReason);
                showFragment(fragment, true);
            } else {
                DeleteAccountFragment deleteAccountFragment = DeleteAccountFragment.newInstance(mSelectedReason);
                showFragment(deleteAccountFragment, true);
            }
        }
    }

    /**
     * Each row registers itself as its own click listener; the empty default onClick means only
     * subclasses that override it react to taps.
     */
    private abstract class DeleteReasonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DeleteReasonHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private class TitleViewHolder extends DeleteReasonHolder {
        private DeleteReason mReason;
        private TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_textview);
        }

        private void bind(DeleteReason reason) {
            // A null reason leaves the holder's earlier reason and text in place.
            if (reason != null) {
                mReason = reason;
                mTitleTextView.setText(mReason.getReason());
            }
        }

        @Override
        public void onClick(View view) {

            // the user selected a reason
            mSelectedReason = mReason;

            // Reports the choice to DeleteReasons before navigating away.
            DeleteReasons.get().selectedReason(getActivity(), mSelectedReason);

            showReason();
        }
    }

    private class FooterViewHolder extends DeleteReasonHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            // setOnClickListener in the base constructor makes the row clickable, so this call has
            // to come after super to switch that off again.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Binds one title row per reason in list order plus a single footer row at the end. For
     * example, 3 reasons give 4 items: positions 0–2 are titles and position 3 is the footer. An
     * empty list still shows the footer.
     */
    private class DeleteReasonAdapter extends RecyclerView.Adapter<DeleteReasonHolder> {

        private List<DeleteReason> mReasons;

        private DeleteReasonAdapter(List<DeleteReason> reasons) {
            mReasons = reasons;
        }

        @Override
        public DeleteReasonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
                default:
                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DeleteReasonHolder holder, int position) {
            // The casts rely on getItemViewType using the same position < size split, so each
            // position always gets the matching holder type.
            if (position < mReasons.size()) {
                DeleteReason reason = mReasons.get(position);
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(reason);
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // add 1 for a footer list item
            return mReasons.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mReasons.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only replaces the reference; updateAdapter calls setAdapter afterwards to redraw.
         */
        void setReasons(List<DeleteReason> reasons) {
            mReasons = reasons;
        }
    }
}
