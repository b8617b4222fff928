/*
 * Shows the shared HelpTopics list in a RecyclerView, with heading rows, clickable title rows and
 * one footer row at the end. The fragment registers on EventBus when its view is created. On the
 * main thread it handles the success and failure messages from HelpTopics by stopping the swipe
 * spinner and updating the progress bar, the empty-list text and the adapter. onResume starts a
 * fetch, and pull-to-refresh asks for a refresh unless a load is already running. Adapter updates
 * that arrive while a fragment animation plays are held back and applied when it ends. A positive
 * topic id passed in the arguments opens that topic after a delay, once loading has finished.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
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
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.HelpTopics;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpTopicsFragment extends BaseFragment {

	/**
	 * These view type values must stay distinct, because getItemViewType returns them and
	 * onCreateViewHolder switches on them.
	 */
	private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
	private static final int RECYCLER_VIEW_TYPE_HEADER = 3;
	private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

	private static final String ARGUMENT_TOPIC_ID = "topic";
	private static final String TAG = "QM_HelpTopicsFrag";

	private RecyclerView mRecyclerView;
	private ProgressBar mRecyclerProgressBar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mEmptyListTextView;

	private HelpTopic mSelectedTopic;
	/**
	 * Holds 0 or -1 when no topic should open. It is set only from a positive argument and reset
	 * to -1 once used, so the topic opens only once.
	 */
	private int mPreSelectedTopicId;

	private HelpTopicAdapter mAdapter;
	/**
	 * mFragmentAnimating is set for the length of a transition animation, and mRefreshAdapter
	 * records that updateAdapter was skipped during it.
	 */
	private boolean mFragmentAnimating;
	private boolean mRefreshAdapter;

	public static HelpTopicsFragment newInstance(int topicId) {

		Bundle args = new Bundle();
		args.putInt(ARGUMENT_TOPIC_ID, topicId);

		HelpTopicsFragment fragment = new HelpTopicsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Ids of zero or below are ignored, so the field stays 0 and checkToShowPreselectedTopic
		// does nothing.
		if (args != null && args.containsKey(ARGUMENT_TOPIC_ID)) {
			int topicId = args.getInt(ARGUMENT_TOPIC_ID);
			if (topicId > 0) {
				mPreSelectedTopicId = topicId;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

		// Paired with the unregister in onDestroyView, so the message handlers only run while the
		// views inflated here exist.
		EventBus.getDefault().register(this);

		View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

		mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// During a running load the swipe spinner is cleared only if the full-screen
				// progress bar is already visible, so only one indicator shows. Otherwise the
				// spinner keeps going until a message handler stops it.
				if (!HelpTopics.get().isGettingTopics()) {
					refreshTopics();
				} else {
					if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}
		});

		mEmptyListTextView = (TextView)view.findViewById(R.id.empty_text_view);

		mRecyclerProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		// The bar starts visible and stays so until updateProgressBar runs after the first
		// message.
		mRecyclerProgressBar.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		// A nextAnim of 0 means there is no animation resource, so the default is used and
		// mFragmentAnimating is never set.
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
					// Applies an adapter update that updateAdapter deferred because it arrived
					// mid-animation.
					if (mRefreshAdapter) {
						updateAdapter();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			return anim;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (updateMoreFragment()) {

			setTitle();

			fetchTopics();

			// If topics are still loading, this call does nothing and onGotHelpTopicsMessage makes
			// the same check later.
			checkToShowPreselectedTopic();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	private class TitleViewHolder extends HelpTopicHolder {

		private TextView mTitleTextView;
		private HelpTopic mTopic;

		private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.list_item_title);
			mTitleTextView = (TextView)itemView.findViewById(R.id.list_item_title_textview);
		}

		private void bind(HelpTopic topic) {

			// A null topic leaves the holder's text and stored topic unchanged.
			if (topic != null) {
				mTopic = topic;

				mTitleTextView.setText(topic.getTitle());
			}
		}

		@Override
		public void onClick(View v) {
			// The click hands the holder's topic to the fragment field, and showTopic consumes it.
			mSelectedTopic = mTopic;
			showTopic();
		}
	}

	private class HeaderViewHolder extends HelpTopicHolder {

		private TextView mTitleTextView;

		private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.list_item_header);
			// Header rows keep the base class listener, but since they do not override the base
			// onClick, a click does nothing.
			itemView.setClickable(false);

			mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
			mTitleTextView.setClickable(false);
		}

		private void bind(HelpTopic topic) {
			mTitleTextView.setText(topic.getTitle());
		}
	}

	private class FooterViewHolder extends HelpTopicHolder {

		private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.list_item_footer);
			itemView.setClickable(false);
		}

		private void bind() {
		}
	}

	private abstract class HelpTopicHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {

		/**
		 * Every holder registers itself as its row's click listener. Only TitleViewHolder gives
		 * onClick a body.
		 */
		private HelpTopicHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
			super(inflater.inflate(layoutId, parent, false));
			itemView.setOnClickListener(this);
		}

		public void onClick(View v) {
		}
	}

	private class HelpTopicAdapter extends RecyclerView.Adapter<HelpTopicHolder> {

		private List<HelpTopic> mTopics;

		private HelpTopicAdapter(List<HelpTopic> topics) {
			mTopics = topics;
		}

		@Override
		public HelpTopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

			HelpTopicHolder viewHolder;

			switch (viewType) {
				case RECYCLER_VIEW_TYPE_TITLE:
					viewHolder = new TitleViewHolder(layoutInflater, parent);
					break;
				case RECYCLER_VIEW_TYPE_HEADER:
					viewHolder = new HeaderViewHolder(layoutInflater, parent);
					break;
				case RECYCLER_VIEW_TYPE_FOOTER:
					viewHolder = new FooterViewHolder(layoutInflater, parent);
					break;
				default:
					// Any unrecognised type falls back to a title row.
					viewHolder = new TitleViewHolder(layoutInflater, parent);
					break;
			}

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(HelpTopicHolder holder, int position) {

			// These casts hold because getItemViewType gives the same position the matching type.
			// A position equal to the list size is the footer.
			if (position < mTopics.size()) {
				HelpTopic topic = mTopics.get(position);
				if (topic.isTopicHeading()) {
					((HeaderViewHolder) holder).bind(topic);
				} else {
					((TitleViewHolder) holder).bind(topic);
				}
			} else {
				((FooterViewHolder) holder).bind();
			}
		}

		@Override
		public int getItemCount() {
			// There is always one extra row for the footer. For example, with 3 topics there are 4
			// rows and position 3 is the footer, and an empty list shows only the footer.
			return mTopics.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {

			if (position < mTopics.size()) {
				if (mTopics.get(position).isTopicHeading()) {
					return RECYCLER_VIEW_TYPE_HEADER;
				} else {
					return RECYCLER_VIEW_TYPE_TITLE;
				}
			} else {
				return RECYCLER_VIEW_TYPE_FOOTER;
			}
		}

		/**
		 * No notify call is made here, because updateAdapter calls setAdapter again afterwards,
		 * which makes the list bind its rows again.
		 */
		void setTopics(List<HelpTopic> topics) {
			mTopics = topics;
		}
	}

	private void checkToShowPreselectedTopic() {

		// Handler() binds to the Looper of the calling thread, which is the main thread in
		// onResume and in the MAIN-mode handler. The id is reset before showTopic, so later calls
		// do not reopen the topic.
		if (mPreSelectedTopicId > 0 && !HelpTopics.get().isGettingTopics()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSelectedTopic = HelpTopics.get().topicWithId(mPreSelectedTopicId);
					mPreSelectedTopicId = -1;
					showTopic();
				}
			}, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
		}
	}

	private void fetchTopics() {
		HelpTopics.get().fetchTopics(getActivity());
	}

	private void refreshTopics() {
		HelpTopics.get().refreshTopics(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotHelpTopicsMessage(HelpTopics.GotHelpTopicsMessage message) {

		checkToShowPreselectedTopic();
		// Stops the swipe spinner whether or not the load was started by a swipe.
		mSwipeRefreshLayout.setRefreshing(false);
		updateUI();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetHelpTopicsMessage(HelpTopics.FailedToGetHelpTopicsMessage message) {

		mSwipeRefreshLayout.setRefreshing(false);
		updateUI();
	}

	private void setTitle() {

		if (updateMoreFragment()) {

			if (getActivity() != null) {
				getActivity().setTitle("Help Topics");
			}
		}
	}

	private void updateUI() {
		updateProgressBar();
		updateAdapter();
	}

	private void updateProgressBar() {

		// The four outcomes are as follows. Loading with no topics shows the bar, and loading with
		// topics hides it over the existing list. A finished load with topics clears the text. A
		// finished load with none shows the connection message if an error was recorded, or else
		// the no-topics message.
		if (HelpTopics.get().isGettingTopics()) {
			mEmptyListTextView.setText("");
			if (HelpTopics.get().getTopics().size() > 0) {
				mRecyclerProgressBar.setVisibility(View.INVISIBLE);
			} else {
				mRecyclerProgressBar.setVisibility(View.VISIBLE);
			}
		} else {
			mRecyclerProgressBar.setVisibility(View.INVISIBLE);
			if (HelpTopics.get().getTopics().size() > 0) {
				mEmptyListTextView.setText("");
			} else {
				if (HelpTopics.get().getErrorGettingTopics() != null) {
					mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
				} else {
					mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no help topics");
				}
			}
		}
	}

	private void updateAdapter() {

		// Skipped when the fragment is not attached, because onCreateViewHolder builds its
		// inflater from getActivity().
		if (isAdded()) {

			if (!mFragmentAnimating) {
				mRefreshAdapter = false;
				if (mAdapter == null) {
					mAdapter = new HelpTopicAdapter(HelpTopics.get().getTopics());
				} else {
					mAdapter.setTopics(HelpTopics.get().getTopics());
				}
				mRecyclerView.setAdapter(mAdapter);
			} else {
				// Deferred until onAnimationEnd, which calls this method again.
				mRefreshAdapter = true;
			}
		}
	}

	private void showTopic() {

		// When no topic is selected, nothing happens. The field is cleared before navigating, so
		// each selection opens only one fragment.
		if (mSelectedTopic != null) {
			HelpTopicFragment fragment = HelpTopicFragment.newInstance(mSelectedTopic);
			mSelectedTopic = null;
			showFragment(fragment, false);
		}
	}
}
