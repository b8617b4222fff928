/*
 * Shows a special event in one of three modes, chosen from the options menu: an about HTML page, a
 * leader board, or a rules/prizes HTML page. onCreate picks which about HTML to use from the
 * current time and login state, wraps both HTML bodies with the event's CSS, and chooses the
 * starting mode. onResume then calls updateUI, which either loads HTML into the WebView or shows
 * the RecyclerView. The leader board uses LeaderAdapter on a linear layout for the selected race,
 * or AggregateAdapter on a grid for cumulative results. Adapter refreshes that arrive during the
 * fragment transition animation are held back until it ends, and EventBus messages trigger
 * relayout or a jump to rules/prizes.
 */
package com.peldaria.qummute.controller;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseWebViewClient;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventRaceCriterion;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.model.SpecialEvents;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SpecialEventLeaderBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Show a special event's about page, race leader board and rules/prizes.
 */
public class SpecialEventFragment extends BaseFragment
{
	public static final String TAG = "QM_SpecialEventFragment";

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARGUMENT_SPECIAL_EVENT = "special_event";
	private static final String ARGUMENT_GOTO_RULES_PRIZES = "go_to_rules_prizes";
	private static final String ARGUMENT_GOTO_LEADERBOARD = "go_to_leaderboard";

	/**
	 * Values of mDisplayType; updateUI switches on them, and 0 (no content found) matches none of
	 * them.
	 */
	private static final int DISPLAY_TYPE_ABOUT = 1;
	private static final int DISPLAY_TYPE_LEADERS = 2;
	private static final int DISPLAY_TYPE_RULES_PRIZES = 3;

	/**
	 * View types returned by getItemViewType. The aggregate values repeat the race values 2 and 3,
	 * but each set is only compared inside its own adapter.
	 */
	private static final int RECYCLER_VIEW_TYPE_RACE_HEADER = 1;
	private static final int RECYCLER_VIEW_TYPE_RACE_ITEM = 2;
	private static final int RECYCLER_VIEW_TYPE_RACE_FOOTER = 3;
	private static final int RECYCLER_VIEW_TYPE_AGGREGATE_ITEM = 2;
	private static final int RECYCLER_VIEW_TYPE_AGGREGATE_FOOTER = 3;
	/**
	 * Values of mWebViewContentType, recording which HTML the WebView holds. 0 means nothing is
	 * loaded, so the first updateUI in about or rules mode always loads its page.
	 */
	private static final int WEBVIEW_CONTENT_TYPE_ABOUT = 6;
	private static final int WEBVIEW_CONTENT_TYPE_RULES_PRIZES = 7;

	private WebView mWebView;
	private TextView mLeaderTextView;
	private AlertDialog mExplanationDialog;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private GridLayoutManager mGridLayoutManager;
	private LeaderAdapter mLeaderAdapter;
	private AggregateAdapter mAggregateAdapter;

	private DividerItemHorizontalLine mDividerItemHorizontalLine;

	private int mDisplayType;
	private boolean mGotoRulesPrizes;
	private boolean mGotoLeaderboard;

	private SpecialEvent mSpecialEvent;
	private int mWebViewContentType;
	private String mAbout;
	private String mRulesPrizes;
	/**
	 * Elevation saved when the drop shadow is removed in onResume, and put back in onPause.
	 */
	private float mActionBarElevation;
	/**
	 * Set by the transition animation listener. While it is true, updateAdapter only sets
	 * mRefreshAdapter, and onAnimationEnd replays the refresh.
	 */
	private boolean mFragmentAnimating;
	private boolean mRefreshAdapter;

	/**
	 * Created lazily on first use, both with the pattern "M/d @ h:mm a" in Locale.US, which gives
	 * for example "3/7 @ 2:05 PM".
	 */
	private SimpleDateFormat mLeaderHeaderDateFormatter;
	private SimpleDateFormat mAggregateHeaderDateFormatter;

	/**
	 * mScreenWidth and mResultBarMargin are computed in the first leader bind and cached, with 0
	 * meaning "recompute". A configuration change resets both to 0. mMinResultBarWidth is fixed in
	 * onCreate.
	 */
	private int mScreenWidth;
	private int mMinResultBarWidth;
	private int mResultBarMargin;

	/**
	 * Open about view by default
	 */
	public static SpecialEventFragment newInstance(SpecialEvent specialEvent, boolean gotoLeaderboard, boolean gotoRulesPrizes)
	{
		// onCreate reads these back. When both flags are true, rules/prizes wins because onCreate
		// checks that flag first.
		Bundle args = new Bundle();
		args.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);
		args.putBoolean(ARGUMENT_GOTO_RULES_PRIZES, gotoRulesPrizes);
		args.putBoolean(ARGUMENT_GOTO_LEADERBOARD, gotoLeaderboard);

		SpecialEventFragment fragment = new SpecialEventFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Lower bound for a leader's bar width, so a leader with a very small value still shows a
		// visible bar.
		mMinResultBarWidth = (int) Device.scaledDimension(10);

		Bundle args = getArguments();
		// Every argument is optional; a missing key leaves the default of a null event or a false
		// flag.
		if (args != null)
		{
			if (args.containsKey(ARGUMENT_SPECIAL_EVENT))
			{
				mSpecialEvent = (SpecialEvent) args.getSerializable(ARGUMENT_SPECIAL_EVENT);
			}
			if (args.containsKey(ARGUMENT_GOTO_RULES_PRIZES))
			{
				mGotoRulesPrizes = args.getBoolean(ARGUMENT_GOTO_RULES_PRIZES);
			}
			if (args.containsKey(ARGUMENT_GOTO_LEADERBOARD))
			{
				mGotoLeaderboard = args.getBoolean(ARGUMENT_GOTO_LEADERBOARD);
			}
		}

		if (mSpecialEvent != null)
		{
			// The generic about HTML is the fallback. The branches below replace it only with a
			// non-empty, more specific variant. For example, after the end date with an empty
			// final HTML, the generic page stays.
			if (mSpecialEvent.getAboutHTML() != null && mSpecialEvent.getAboutHTML().length() > 0)
			{
				mAbout = mSpecialEvent.getAboutHTML();
			}

			// After the end date the final HTML is used. Otherwise, whether the event is running
			// or not yet started, a logged-in user gets the member HTML.
			long currentTime = new Date().getTime();
			if (currentTime > mSpecialEvent.getEndDate().getTime())
			{
				if (mSpecialEvent.getAboutFinalHTML() != null && mSpecialEvent.getAboutFinalHTML().length() > 0)
				{
					mAbout = mSpecialEvent.getAboutFinalHTML();
				}
			}
			else if (currentTime > mSpecialEvent.getStartDate().getTime()) // current time is in event
			{
				if (User.get(getActivity()).isLoggedIn())
				{
					if (mSpecialEvent.getAboutMemberHTML() != null && mSpecialEvent.getAboutMemberHTML().length() > 0)
					{
						mAbout = mSpecialEvent.getAboutMemberHTML();
					}
				}
			}
			else
			{
				if (User.get(getActivity()).isLoggedIn())
				{
					if (mSpecialEvent.getAboutMemberHTML() != null && mSpecialEvent.getAboutMemberHTML().length() > 0)
					{
						mAbout = mSpecialEvent.getAboutMemberHTML();
					}
				}
			}

			if (mSpecialEvent.getRulesPrizesHTML() != null && mSpecialEvent.getRulesPrizesHTML().length() > 0)
			{
				mRulesPrizes = mSpecialEvent.getRulesPrizesHTML();
			}

			// Wrapping happens after the variant is chosen, so the event's CSS goes onto whichever
			// body was picked; null bodies stay null.
			if (mAbout != null)
			{
				mAbout = HTML.get(getActivity()).wrapSpecialEventAbout(mAbout, mSpecialEvent.getAboutCSS());
			}

			if (mRulesPrizes != null)
			{
				mRulesPrizes = HTML.get(getActivity()).wrapSpecialEventRulesPrizes(mRulesPrizes, mSpecialEvent.getRulesPrizesCSS());
			}

			// Pick the first available content as the initial display
			if (mAbout != null && mAbout.length() > 0)
			{
				mDisplayType = DISPLAY_TYPE_ABOUT;
			}
			else if ((mSpecialEvent.getRaces() != null && mSpecialEvent.getRaces().size() > 0) || mSpecialEvent.getResults() != null)
			{
				// Leaders count as available when there is at least one race or the results object
				// is non-null, even if that object holds nothing. onPrepareOptionsMenu uses the
				// same test.
				mDisplayType = DISPLAY_TYPE_LEADERS;
			}
			else if (mRulesPrizes != null && mRulesPrizes.length() > 0)
			{
				mDisplayType = DISPLAY_TYPE_RULES_PRIZES;
			}

			// Override using specific flags
			if (mGotoRulesPrizes)
			{
				// The flags override the availability-based choice above, whether or not that
				// content exists.
				mDisplayType = DISPLAY_TYPE_RULES_PRIZES;
			}
			else if (mGotoLeaderboard)
			{
				mDisplayType = DISPLAY_TYPE_LEADERS;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Registered here and unregistered in onDestroyView, so the subscriptions last exactly as
		// long as the view.
		EventBus.getDefault().register(this);

		View view = inflater.inflate(R.layout.fragment_special_event, container, false);

		// Override background color with layout color
		matchActivityBackgroundColor(view);

		mWebView = view.findViewById(R.id.web_view);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// JavaScript and DOM storage are turned on for the event HTML pages loaded later by
		// updateUI.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// The cast requires the host activity to be a BottomNavActivity; any other host throws
		// ClassCastException.
		mWebView.setWebViewClient(new BaseWebViewClient(getActivity(), (BottomNavActivity) getActivity(), mWebView));
		// Reset because this is a new WebView. Without it, a recreated view would skip loading the
		// page the old view had shown.
		mWebViewContentType = 0;

		mLeaderTextView = view.findViewById(R.id.leaders_text_view);
		mLeaderTextView.setClickable(true);
		// Tapping the leader summary line opens the leaders criteria screen.
		mLeaderTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showLeadersCriteria();
			}
		});

		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setBackgroundColor(getActivityBackgroundColor());

		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);

		return view;
	}

	// Track the fragment animation so adapter refreshes wait until it ends
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		// nextAnim is an animation resource id, and 0 means no animation. In that case super
		// decides, no listener is attached, and mFragmentAnimating is left unchanged.
		if (nextAnim > 0)
		{
			Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					mFragmentAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mFragmentAnimating = false;

					// Runs the refresh that updateAdapter put off while the animation was running.
					if (mRefreshAdapter)
					{
						updateAdapter();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			return anim;
		}
		else
		{
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.special_event, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem aboutItem = menu.findItem(R.id.about_item);
		MenuItem leadersItem = menu.findItem(R.id.leaders_item);
		MenuItem rulesPrizesItem = menu.findItem(R.id.rules_prizes_item);
		MenuItem findOrgItem = menu.findItem(R.id.find_org_item);

		// Each item is shown and enabled only when its content exists, so the menu never offers an
		// empty mode.
		boolean aboutVisible = (mAbout != null && mAbout.length() > 0);
		boolean leadersVisible = (mSpecialEvent.getRaces() != null && mSpecialEvent.getRaces().size() > 0) || mSpecialEvent.getResults() != null;
		boolean rulesPrizesVisible = mRulesPrizes != null && mRulesPrizes.length() > 0;
		// Organizations are offered if the event has a non-empty list or marks organizations as
		// available.
		boolean findOrgVisible = mSpecialEvent != null && ((mSpecialEvent.getOrganizations() != null && mSpecialEvent.getOrganizations().size() > 0) || mSpecialEvent.isOrganizationsAvailable());

		aboutItem.setVisible(aboutVisible).setEnabled(aboutVisible);
		leadersItem.setVisible(leadersVisible).setEnabled(leadersVisible);
		rulesPrizesItem.setVisible(rulesPrizesVisible).setEnabled(rulesPrizesVisible);
		findOrgItem.setVisible(findOrgVisible).setEnabled(findOrgVisible);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.about_item:
				// Picking the mode already shown does nothing, which avoids a redundant reload or
				// refresh.
				if (mDisplayType != DISPLAY_TYPE_ABOUT)
				{
					mDisplayType = DISPLAY_TYPE_ABOUT;
					updateUI();
				}
				break;
			case R.id.leaders_item:
				if (mDisplayType != DISPLAY_TYPE_LEADERS)
				{
					mDisplayType = DISPLAY_TYPE_LEADERS;
					updateUI();
				}
				break;
			case R.id.rules_prizes_item:
				if (mDisplayType != DISPLAY_TYPE_RULES_PRIZES)
				{
					mDisplayType = DISPLAY_TYPE_RULES_PRIZES;
					updateUI();
				}
				break;
			// Navigates to another fragment instead of changing the display mode.
			case R.id.find_org_item:
				showParticipatingOrgs();
				break;
			default:
				// Returning false lets other menu handlers process ids this fragment does not own.
				handled = false;
		}

		return handled;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (updateMoreFragment())
		{
			// Runs only when updateMoreFragment() returns true. With no event or no loaded
			// SpecialEvents data, the fragment dismisses itself instead of showing.
			if (SpecialEvents.get().getUpdatedDate() != null && mSpecialEvent != null)
			{
				// The shadow is removed before content is shown, and onPause restores the saved
				// elevation.
				removeActionBarDropShadow();
				setTitle();
				updateUI();
			}
			else
			{
				dismissFragment();
			}
		}
	}

	@Override
	public void onPause()
	{
		restoreActionBarDropShadow();

		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		EventBus.getDefault().unregister(this);
		// The layout managers are dropped with the view because a LayoutManager can belong to only
		// one RecyclerView. updateAdapter builds new ones for the next view. The adapters are kept
		// and reused.
		mLinearLayoutManager = null;
		mGridLayoutManager = null;
	}

	private void setTitle()
	{
		if (updateMoreFragment() && getActivity() != null)
		{
			// A single space leaves the action bar with no visible title text.
			getActivity().setTitle(" ");
		}
	}

	/**
	 * Shows the content for the current display type
	 */
	private void updateUI()
	{
		switch (mDisplayType)
		{
			case DISPLAY_TYPE_ABOUT:
				hideLeadersView();

				if (mWebViewContentType != WEBVIEW_CONTENT_TYPE_ABOUT)
				{
					// Leaders mode does not change the marker, so going from the leader board back
					// to about reuses the page already loaded instead of reloading it.
					mWebView.loadDataWithBaseURL("", mAbout, "text/html", "UTF-8", null);
					mWebViewContentType = WEBVIEW_CONTENT_TYPE_ABOUT;
				}
				break;
			case DISPLAY_TYPE_LEADERS:
				// The summary text is built before the list is refreshed.
				showLeadersView();
				updateAdapter();
				break;
			case DISPLAY_TYPE_RULES_PRIZES:
				hideLeadersView();

				if (mWebViewContentType != WEBVIEW_CONTENT_TYPE_RULES_PRIZES)
				{
					mWebView.loadDataWithBaseURL("", mRulesPrizes, "text/html", "UTF-8", null);
					mWebViewContentType = WEBVIEW_CONTENT_TYPE_RULES_PRIZES;
				}
				break;
		}
	}

	private void updateLeadersTextView()
	{
		// Builds the summary above the list. In cumulative mode it reads "cumulative results",
		// plus " as of <date>" when results carry an update date. Otherwise it joins the selected
		// race's metric name and "<name> organizations" with a bullet padded by two spaces on each
		// side. A non-empty summary ends with "  >"; an empty one stays blank.
		StringBuilder text = new StringBuilder();

		if (mSpecialEvent.isShowCumulativeResults())
		{
			text.append("cumulative results");

			if (mSpecialEvent.getResults() != null && mSpecialEvent.getResults().getUpdatedDate() != null)
			{
				text.append(" as of ");
				if (mAggregateHeaderDateFormatter == null)
				{
					mAggregateHeaderDateFormatter = new SimpleDateFormat("M/d @ h:mm a", Locale.US);
				}
				String date = mAggregateHeaderDateFormatter.format(mSpecialEvent.getResults().getUpdatedDate());
				text.append(date);
			}
		}
		else
		{
			if (mSpecialEvent.getSelectedRace() != null)
			{
				// A criterion value of 0 or less means the race sets none. The first metric whose
				// type matches supplies the name.
				if (mSpecialEvent.getSelectedRace().getCriterionMetric() > 0 && mSpecialEvent.getCriteria() != null && mSpecialEvent.getCriteria().getMetrics() != null)
				{
					for (SpecialEventRaceCriterion metric : mSpecialEvent.getCriteria().getMetrics())
					{
						if (metric.getType() == mSpecialEvent.getSelectedRace().getCriterionMetric())
						{
							text.append(metric.getName());
							break;
						}
					}
				}
				if (mSpecialEvent.getSelectedRace().getCriterionOrganizations() > 0 && mSpecialEvent.getCriteria() != null && mSpecialEvent.getCriteria().getOrganizations() != null)
				{
					for (SpecialEventRaceCriterion metric : mSpecialEvent.getCriteria().getOrganizations())
					{
						if (metric.getType() == mSpecialEvent.getSelectedRace().getCriterionOrganizations())
						{
							// For the all-organizations criterion, the name is added only when at
							// least two races share the selected race's metric. The count stops at
							// 2. For example, race metrics [1, 1, 2] with the selected metric 1
							// reach 2, so the organizations text is added.
							if (SpecialEventRace.isAllOrganizationsCriterion(metric.getType()))
							{
								int count = 0;
								for (SpecialEventRace race : mSpecialEvent.getRaces())
								{
									if (race.getCriterionMetric() == mSpecialEvent.getSelectedRace().getCriterionMetric())
									{
										count++;

										if (count > 1)
										{
											break;
										}
									}
								}

								if (count > 1)
								{
									if (text.toString().length() > 0)
									{
										text.append("  " + ((char) 0x2022) + "  ");
									}
									text.append(metric.getName()).append(" organizations");
								}
							}
							else
							{
								if (text.toString().length() > 0)
								{
									text.append("  " + ((char) 0x2022) + "  ");
								}
								text.append(metric.getName()).append(" organizations");
							}

							// Only the first matching organization criterion is used.
							break;
						}
					}
				}
			}
		}

		if (text.toString().length() > 0)
		{
			text.append("  >");
		}

		mLeaderTextView.setText(text.toString());
	}

	private void updateAdapter()
	{
		// Skipped when the fragment is detached, for example if an animation ends after removal.
		if (isAdded())
		{
			if (!mFragmentAnimating)
			{
				mRefreshAdapter = false;

				// Per-race leaders use a single-column list; cumulative results use a grid.
				if (!mSpecialEvent.isShowCumulativeResults())
				{
					if (mLinearLayoutManager == null)
					{
						mLinearLayoutManager = new LinearLayoutManager(getActivity());
					}
					mRecyclerView.setLayoutManager(mLinearLayoutManager);

					// The adapter is built once, from the selected race's leaders or an empty
					// list, and reused after that.
					if (mLeaderAdapter == null)
					{
						if (mSpecialEvent != null && mSpecialEvent.getSelectedRace() != null && mSpecialEvent.getSelectedRace().getLeaders() != null)
						{
							mLeaderAdapter = new LeaderAdapter(mSpecialEvent.getSelectedRace().getLeaders());
						}
						else
						{
							mLeaderAdapter = new LeaderAdapter(new ArrayList<SpecialEventLeader>());
						}
					}
					// Attaching covers the first display and a switch back from the cumulative
					// adapter. When already attached, the current leaders are swapped in. If the
					// race has no leaders, the old list stays.
					if (mRecyclerView.getAdapter() != mLeaderAdapter)
					{
						mRecyclerView.setAdapter(mLeaderAdapter);
					}
					else
					{
						if (mSpecialEvent != null && mSpecialEvent.getSelectedRace() != null && mSpecialEvent.getSelectedRace().getLeaders() != null)
						{
							mLeaderAdapter.setLeaders(mSpecialEvent.getSelectedRace().getLeaders());
							mLeaderAdapter.notifyDataSetChanged();
						}
					}

					// The count check keeps repeated refreshes from stacking more dividers.
					if (mRecyclerView.getItemDecorationCount() == 0)
					{
						mDividerItemHorizontalLine = new DividerItemHorizontalLine(mRecyclerView.getContext(), 1);
						mRecyclerView.addItemDecoration(mDividerItemHorizontalLine);
					}
				}
				else
				{
					if (mGridLayoutManager == null)
					{
						// 1 is only a starting span count; updateGridLayout sets the real count
						// from SpecialEvent.SpansForAggregateDisplay().
						mGridLayoutManager = new GridLayoutManager(getActivity(), 1);

						updateGridLayout();
					}
					mRecyclerView.setLayoutManager(mGridLayoutManager);

					if (mAggregateAdapter == null)
					{
						// Cumulative mode reads getResults().getResults() directly, so it expects
						// the results object to be present.
						mAggregateAdapter = new AggregateAdapter(mSpecialEvent.getResults().getResults());
					}
					if (mRecyclerView.getAdapter() != mAggregateAdapter)
					{
						mRecyclerView.setAdapter(mAggregateAdapter);
					}
					else
					{
						mAggregateAdapter.setResults(mSpecialEvent.getResults().getResults());
						mAggregateAdapter.notifyDataSetChanged();
					}

					// The divider line is taken off so grid cells have no separators.
					if (mRecyclerView.getItemDecorationCount() > 0 && mDividerItemHorizontalLine != null)
					{
						mRecyclerView.removeItemDecoration(mDividerItemHorizontalLine);
					}
				}
			}
			else
			{
				mRefreshAdapter = true;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message)
	{
		// Zeroing the cached widths makes the next bar bind recompute them for the new screen
		// size.
		mScreenWidth = 0;
		mResultBarMargin = 0;
		updateGridLayout();
		// Only the leader list is refreshed by this; the WebView content-type guard skips
		// reloading HTML.
		updateUI();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGoToSpecialEventRulesPrizes(BaseWebViewClient.GoToSpecialEventRulesPrizes goToSpecialEventRulesPrizes)
	{
		// Switches to rules/prizes without checking the current mode.
		mDisplayType = DISPLAY_TYPE_RULES_PRIZES;

		updateUI();
	}

	private void updateGridLayout()
	{
		if (mGridLayoutManager != null)
		{
			mGridLayoutManager.setSpanCount(SpecialEvent.SpansForAggregateDisplay());
		}
	}

	private void showLeadersView()
	{
		mLeaderTextView.setVisibility(View.VISIBLE);
		mRecyclerView.setVisibility(View.VISIBLE);

		updateLeadersTextView();
	}

	private void hideLeadersView()
	{
		// INVISIBLE rather than GONE, so the views keep their place in the layout.
		mLeaderTextView.setVisibility(View.INVISIBLE);
		mRecyclerView.setVisibility(View.INVISIBLE);
	}

	private void removeActionBarDropShadow()
	{
		if (getActivity() != null)
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null)
			{
				// The current elevation is saved before it is zeroed, so
				// restoreActionBarDropShadow can return to it.
				mActionBarElevation = actionBar.getElevation();
				actionBar.setElevation(0);
			}
		}
	}

	private void restoreActionBarDropShadow()
	{
		if (getActivity() != null)
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setElevation(mActionBarElevation);
			}
		}
	}

	private void showExplanation(String title, String message)
	{
		if (getActivity() != null)
		{
			// One dialog is built and reused; each call only replaces its title and message.
			if (mExplanationDialog == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(android.R.string.ok, null);

				mExplanationDialog = builder.create();
			}
		}

		mExplanationDialog.setTitle(title);
		mExplanationDialog.setMessage(message);
		mExplanationDialog.show();
	}

	private void showLeadersCriteria()
	{
		// Navigation goes through the host activity, and nothing happens when the fragment is
		// detached.
		SpecialEventLeadersCriteriaFragment moreFragment = SpecialEventLeadersCriteriaFragment.newInstance(mSpecialEvent);

		BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
		if (bottomNavActivity != null)
		{
			bottomNavActivity.changeFragment(moreFragment);
		}
	}

	private void showParticipatingOrgs()
	{
		SpecialEventOrganizationsFragment moreFragment = SpecialEventOrganizationsFragment.newInstance(mSpecialEvent);

		BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
		if (bottomNavActivity != null)
		{
			bottomNavActivity.changeFragment(moreFragment);
		}
	}

	private void showOrganizationAggregates(SpecialEventLeader specialEventLeader)
	{
		// Opened from a tapped leader row to show that leader's organization aggregates.
		SpecialEventOrganizationFragment moreFragment = SpecialEventOrganizationFragment.newInstance(mSpecialEvent, specialEventLeader);

		BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
		if (bottomNavActivity != null)
		{
			bottomNavActivity.changeFragment(moreFragment);
		}
	}

	/**
	 * Row layout is a header at position 0, leaders at 1 to n, and a footer at n + 1. For example,
	 * 3 leaders give 5 rows, with the footer at position 4.
	 */
	private class LeaderAdapter extends RecyclerView.Adapter<LeaderViewHolder>
	{
		private List<SpecialEventLeader> mLeaders;

		private LeaderAdapter(List<SpecialEventLeader> leaders)
		{
			mLeaders = leaders;
		}

		@Override
		public LeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			switch (viewType)
			{
				case RECYCLER_VIEW_TYPE_RACE_HEADER:
					return new LeaderHeaderViewHolder(layoutInflater, parent);
				case RECYCLER_VIEW_TYPE_RACE_ITEM:
					return new LeaderDetailsViewHolder(layoutInflater, parent);
				default:
					return new LeaderFooterViewHolder(layoutInflater, parent);
			}
		}

		@Override
		public void onBindViewHolder(LeaderViewHolder holder, int position)
		{
			// The casts rely on getItemViewType using the same position split, so each position
			// receives the holder type created for it.
			if (position == 0)
			{
				((LeaderHeaderViewHolder) holder).bind();
			}
			else if (position <= mLeaders.size())
			{
				((LeaderDetailsViewHolder) holder).bind(mLeaders.get(position - 1));
			}
			else
			{
				((LeaderFooterViewHolder) holder).bind();
			}
		}

		@Override
		public int getItemCount()
		{
			return mLeaders.size() + 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 0)
			{
				return RECYCLER_VIEW_TYPE_RACE_HEADER;
			}
			else if (position <= mLeaders.size())
			{
				return RECYCLER_VIEW_TYPE_RACE_ITEM;
			}
			else
			{
				return RECYCLER_VIEW_TYPE_RACE_FOOTER;
			}
		}

		/**
		 * Only swaps the list; the caller must call notifyDataSetChanged.
		 */
		void setLeaders(List<SpecialEventLeader> leaders)
		{
			mLeaders = leaders;
		}
	}

	private abstract class LeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		/**
		 * Every row sends clicks to onClick. The base version does nothing, and only the leader
		 * details holder overrides it.
		 */
		private LeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewLayout)
		{
			super(layoutInflater.inflate(viewLayout, parent, false));
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
		}
	}

	private class LeaderHeaderViewHolder extends LeaderViewHolder
	{
		private TextView mTextView;

		private LeaderHeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater, parent, R.layout.list_item_header);

			mTextView = itemView.findViewById(R.id.list_header_textview);

			// Turned off after the base constructor's setOnClickListener, which had made the row
			// clickable.
			itemView.setClickable(false);
			mTextView.setClickable(false);

			itemView.setBackgroundColor(getActivityBackgroundColor());
		}

		private void bind()
		{
			String date = "";
			if (mSpecialEvent.getSelectedRace() != null)
			{
				// If the race has no leaders or no update date, the header shows a
				// not-yet-available message. With no selected race it stays empty.
				if (mSpecialEvent.getSelectedRace().getLeaders() == null || mSpecialEvent.getSelectedRace().getLeaders().size() <= 0 || mSpecialEvent.getSelectedRace().getUpdatedDate() == null)
				{
					date = "Results are not yet available for this race.";
				}
				else
				{
					if (mSpecialEvent.getSelectedRace().getUpdatedDate() != null)
					{
						if (mLeaderHeaderDateFormatter == null)
						{
							mLeaderHeaderDateFormatter = new SimpleDateFormat("M/d @ h:mm a", Locale.US);
						}
						date = "Leaders as of " + mLeaderHeaderDateFormatter.format(mSpecialEvent.getSelectedRace().getUpdatedDate());
					}
				}
			}
			mTextView.setText(date);
		}
	}

	private class LeaderDetailsViewHolder extends LeaderViewHolder
	{
		private SpecialEventLeader mLeader;

		private TextView mNameTextView;
		private TextView mValueTextView;
		private SpecialEventLeaderBar mResultView;
		private ImageView mIconImageView;

		private LeaderDetailsViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater, parent, R.layout.list_item_special_event_leader);

			mNameTextView = itemView.findViewById(R.id.offer_text_view);
			mValueTextView = itemView.findViewById(R.id.value_text_view);
			mResultView = itemView.findViewById(R.id.result_view);
			mIconImageView = itemView.findViewById(R.id.check_image_view);

			// Set after the base constructor's setOnClickListener, so this decides whether leader
			// rows respond to taps.
			itemView.setClickable(mSpecialEvent.isOrganizationAggregatesAvailable());
		}

		private void bind(SpecialEventLeader leader)
		{
			if (leader != null)
			{
				mLeader = leader;

				// The formatted name and value are stored on the leader object itself, so later
				// binds reuse them instead of recomputing.
				if (mLeader.getFormattedName() == null || mLeader.getFormattedName().length() == 0)
				{
					mLeader.setFormattedName(mSpecialEvent.getSelectedRace().formattedLeaderNameString(mLeader, mSpecialEvent.getOrganizations()));
				}

				if (mLeader.getFormattedValue() == null || mLeader.getFormattedValue().length() == 0)
				{
					mLeader.setFormattedValue(mSpecialEvent.getSelectedRace().formatterLeaderValueString(mLeader.getValue()));
				}

				// The bar gets the screen width minus the name's left and right margins, the
				// icon's left margin and the icon's width.
				if (mResultBarMargin == 0)
				{
					ViewGroup.MarginLayoutParams marginLayoutParamsName = (ViewGroup.MarginLayoutParams) mNameTextView.getLayoutParams();
					ViewGroup.MarginLayoutParams marginLayoutParamsImage = (ViewGroup.MarginLayoutParams) mIconImageView.getLayoutParams();
					mResultBarMargin = marginLayoutParamsName.leftMargin + marginLayoutParamsName.rightMargin +
							marginLayoutParamsImage.leftMargin + mIconImageView.getLayoutParams().width;
				}
				if (mScreenWidth == 0)
				{
					mScreenWidth = (int) Device.scaledDimension(Device.screenWidth());
				}

				// Others
				mNameTextView.setText(mLeader.getFormattedName());
				mValueTextView.setText(mLeader.getFormattedValue() != null && mLeader.getFormattedValue().length() > 0 ? mLeader.getFormattedValue() : mLeader.getValueLabel());
				mIconImageView.setImageResource(mSpecialEvent.getSelectedRace().getIcon());

				// Result View
				mResultView.setFillColor(mSpecialEvent.getSelectedRace().getColor());

				SpecialEventLeader firstLeader = mSpecialEvent.getSelectedRace().getLeaders().get(0);
				// Width is the available space times this leader's value divided by the first
				// leader's value. For example, with screen 1000 and margin 200, the first leader's
				// ratio is 1, so its bar is 800.
				final int requestedResultBarWidth = (int) ((mScreenWidth - mResultBarMargin) * (mLeader.getValue() / firstLeader.getValue()));
				// Widths below the minimum are raised to mMinResultBarWidth.
				final int newWidth = requestedResultBarWidth < mMinResultBarWidth ? mMinResultBarWidth : requestedResultBarWidth;
				final View v = mResultView;
				// Animates over 500 ms from the view's current width, which may be left over from
				// a recycled row, to the new width, calling requestLayout on every frame.
				ValueAnimator anim = ValueAnimator.ofInt(v.getLayoutParams().width, newWidth);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
						layoutParams.width = (int) animation.getAnimatedValue();
						v.requestLayout();
					}
				});
				anim.setDuration(500);
				anim.start();
			}
		}

		@Override
		public void onClick(View view)
		{
			// mLeader stays null until bind receives a non-null leader, so taps on an unbound row
			// are ignored.
			if (mLeader != null)
			{
				showOrganizationAggregates(mLeader);
			}
		}
	}

	private class LeaderFooterViewHolder extends LeaderViewHolder
	{
		private LeaderFooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater, parent, R.layout.list_item_footer);
			itemView.setClickable(false);

			itemView.setBackgroundColor(getActivityBackgroundColor());
		}

		private void bind()
		{
		}
	}

	/**
	 * Results fill positions 0 to n - 1, and the count adds 2, so positions n and n + 1 are both
	 * footers. For example, 4 results give footers at 4 and 5.
	 */
	private class AggregateAdapter extends RecyclerView.Adapter<AggregateViewHolder>
	{
		private List<SpecialEventResult> mResults;

		private AggregateAdapter(List<SpecialEventResult> results)
		{
			mResults = results;
		}

		@Override
		public AggregateViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			switch (viewType)
			{
				case RECYCLER_VIEW_TYPE_AGGREGATE_ITEM:
					return new AggregateDetailsViewHolder(layoutInflater, parent);
				default:
					return new AggregateFooterViewHolder(layoutInflater, parent);
			}
		}

		@Override
		public void onBindViewHolder(AggregateViewHolder holder, int position)
		{
			if (position < mResults.size())
			{
				((AggregateDetailsViewHolder) holder).bind(mResults.get(position));
			}
			else
			{
				((AggregateFooterViewHolder) holder).bind();
			}
		}

		@Override
		public int getItemCount()
		{
			return mResults.size() + 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position < mResults.size())
			{
				return RECYCLER_VIEW_TYPE_AGGREGATE_ITEM;
			}
			else
			{
				return RECYCLER_VIEW_TYPE_AGGREGATE_FOOTER;
			}
		}

		void setResults(List<SpecialEventResult> results)
		{
			mResults = results;
		}
	}

	private abstract class AggregateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private AggregateViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewLayout)
		{
			super(layoutInflater.inflate(viewLayout, parent, false));
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
		}
	}

	private class AggregateDetailsViewHolder extends AggregateViewHolder
	{
		private ImageView mImageView;
		private TextView mValueTextView;
		private TextView mLabelTextView;
		private SpecialEventResult mResult;

		private AggregateDetailsViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater, parent, R.layout.list_item_special_event_result);

			mImageView = itemView.findViewById(R.id.image_view);
			mValueTextView = itemView.findViewById(R.id.value_text_view);
			mLabelTextView = itemView.findViewById(R.id.label_text_view);

			itemView.setClickable(false);
			mImageView.setClickable(false);
			mValueTextView.setClickable(false);

			// Only the label responds to taps. It opens the explanation dialog titled with the
			// label, each word capitalized.
			mLabelTextView.setClickable(true);
			mLabelTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showExplanation(Format.get().capitalizeFirstLetterForAllWords(mResult.getLabel()), mResult.getExplanation());
				}
			});
		}

		private void bind(SpecialEventResult result)
		{
			// Stored so the label's click listener reads the result bound most recently after the
			// row is recycled.
			mResult = result;

			// populate data into views
			mImageView.setImageResource(result.getIcon());
			mValueTextView.setText(mResult.getValue());
			mLabelTextView.setText(mResult.getLabel());
		}
	}

	private class AggregateFooterViewHolder extends AggregateViewHolder
	{
		private AggregateFooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater, parent, R.layout.list_item_footer);
			itemView.setClickable(false);

			itemView.setBackgroundColor(getActivityBackgroundColor());
		}

		private void bind()
		{
		}
	}
}
