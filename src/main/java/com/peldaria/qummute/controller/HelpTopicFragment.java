/*
 * Shows one help topic in a web view and lets the user step to the previous or next topic,
 * skipping headings, or share it. onCreate takes the topic from the arguments and scans the shared
 * HelpTopics list once for the first and last non-heading ids, which serve as the bounds for
 * stepping. fetchTopic either renders content the topic already holds or shows a loading dialog
 * and asks the topic to download itself. The result comes back as an EventBus message on the main
 * thread. Menu items are enabled or disabled from the topic's fetch state and its position against
 * those bounds.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.HelpTopics;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpTopicFragment extends BaseWebViewFragment {

	public static final String TAG = "QM_HelpTopicFrag";
	private static final String ARGUMENT_HELP_TOPIC = "help_topic";

	private HelpTopic mTopic;
	private SystemActivityDialog mSystemActivityDialog;

	/**
	 * Ids of the first and last non-heading topics; they stay 0 when the list is empty or holds
	 * only headings.
	 */
	private int mFirstTopicId;
	private int mLastTopicId;

	public static HelpTopicFragment newInstance(HelpTopic topic) {

		Bundle args = new Bundle();

		// A null topic leaves the argument unset, so mTopic is then null after onCreate.
		if (topic != null) {
			args.putSerializable(ARGUMENT_HELP_TOPIC, topic);
		}

		HelpTopicFragment fragment = new HelpTopicFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mTopic = (HelpTopic) args.getSerializable(ARGUMENT_HELP_TOPIC);
		}

		// A forward scan finds the first non-heading topic and a backward scan finds the last; for
		// [heading, topic 5, topic 7, heading] the bounds become 5 and 7.
		if (HelpTopics.get().getTopics().size() > 0) {
			for (HelpTopic topic : HelpTopics.get().getTopics()) {
				if (!topic.isTopicHeading()) {
					mFirstTopicId = topic.getTopicId();
					break;
				}
			}

			for (int i = HelpTopics.get().getTopics().size() - 1; i >= 0; i--) {
				HelpTopic topic = HelpTopics.get().getTopics().get(i);
				if (!topic.isTopicHeading()) {
					mLastTopicId = topic.getTopicId();
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

		// Registration here pairs with unregistration in onDestroyView, so fetch results are
		// received only while the view exists.
		EventBus.getDefault().register(this);

		View view = super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);
		mSystemActivityDialog = new SystemActivityDialog(getActivity());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Title and loading are updated only when updateMoreFragment reports true.
		if (updateMoreFragment()) {
			setTitle();
			fetchTopic();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The delete item is hidden before the superclass prepares the menu, and the other items
		// are refreshed afterwards.
		MenuItem deleteMenuItem = menu.findItem(R.id.delete_item);
		deleteMenuItem.setVisible(false);

		super.onPrepareOptionsMenu(menu);

		updateOptionMenuItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		int i;
		HelpTopic topic;

		switch (item.getItemId()) {

			case R.id.prev_item:

				// At the lower bound nothing happens; otherwise the loop walks back from the
				// current index past headings to the nearest real topic.
				if (mTopic.getTopicId() == mFirstTopicId) {
					break;
				}

				i = HelpTopics.get().indexForTopic(mTopic.getTopicId());
				--i;

				while (i >= 0) {
					topic = HelpTopics.get().getTopics().get(i);
					if (!topic.isTopicHeading()) {
						mTopic = topic;
						fetchTopic();
						break;
					}

					--i;
				}

				break;

			case R.id.next_item:

				// Mirrors the previous case, walking forward from the current index until a
				// non-heading topic is found or the list ends.
				if (mTopic.getTopicId() == mLastTopicId) {
					break;
				}

				i = HelpTopics.get().indexForTopic(mTopic.getTopicId());
				++i;

				while (i < HelpTopics.get().getTopics().size()) {
					topic = HelpTopics.get().getTopics().get(i);
					if (!topic.isTopicHeading()) {
						mTopic = topic;
						fetchTopic();
						break;
					}

					++i;
				}

				break;

			case R.id.share_item:

				// Share
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, Branding.get(getActivity()).getAppName() + " help topic");
				intent.putExtra(Intent.EXTRA_TITLE, mTopic.getTitle());
				intent.putExtra(Intent.EXTRA_TEXT, getShareableContent());
				startActivity(Intent.createChooser(intent, "Share Help Topic"));

				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		mSystemActivityDialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mSystemActivityDialog.dismiss();

		EventBus.getDefault().unregister(this);
	}

	private void fetchTopic() {

		// Content already present is rendered at once; otherwise the dialog and menu state are set
		// before the download is started.
		if (mTopic.getContent()!= null && mTopic.getContent().length() > 0) {
			showTopic();
		} else {
			mSystemActivityDialog.showLoading(false);
			updateOptionMenuItems();
			mTopic.fetchTopic(getActivity());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotHelpTopicMessage(HelpTopic.GotHelpTopicMessage message) {

		// Hides the loading dialog, refreshes the menu items and renders the downloaded content.
		mSystemActivityDialog.hide();
		updateOptionMenuItems();
		showTopic();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetHelpTopicMessage(HelpTopic.FailedToGetHelpTopicMessage message) {

		mSystemActivityDialog.hide();

		// The activity may be gone when the failure arrives, so the alert is only built while it
		// exists; confirming it closes the fragment.
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("No Help Topic");
			builder.setMessage("Sorry, we couldn't download the help topic. Please check your Internet connection and try again.");
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissFragment();
				}
			});
			builder.show();
		}
	}

	private void setTitle() {

		if (updateMoreFragment()) {

			if (getActivity() != null) {
				getActivity().setTitle("Help Topic");
			}
		}
	}

	private void showTopic() {

		// Empty or missing content renders nothing, leaving the web view as it was.
		if (mTopic != null && mTopic.getContent() != null && mTopic.getContent().length() > 0) {
			updateWebView(HTML.get(getActivity()).wrapHelpTopic(mTopic));
		}
	}

	private void updateOptionMenuItems() {

		// While a download is running, every item is disabled; otherwise previous and next are
		// disabled only at their bounds and share is enabled.
		if (mTopic.isGettingTopic()) {
			disableOptionsMenuItems();
		} else {
			if (mTopic.getTopicId() == mFirstTopicId) {
				disablePreviousMenuItem();
			} else {
				enablePreviousMenuItem();
			}

			if (mTopic.getTopicId() == mLastTopicId) {
				disableNextMenuItem();
			} else {
				enableNextMenuItem();
			}

			enableShareMenuItem();
		}
	}
	
	/**
	 * Negative ids are ignored, and an id not in the list leaves the current topic unchanged; the
	 * first topic with a matching id is shown.
	 */
	public void changeTopic(int topicId) {

		if (topicId < 0) {
			return;
		}

		for (HelpTopic topic : HelpTopics.get().getTopics()) {
			if (topic.getTopicId() == topicId) {
				mTopic = topic;
				fetchTopic();
				break;
			}
		}
	}
}
