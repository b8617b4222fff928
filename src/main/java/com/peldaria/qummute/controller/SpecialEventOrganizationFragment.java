/*
 * Shows one leader's results for a special event as a list of icon, value and label rows, followed
 * by two blank footer rows. The event and leader arrive in the argument bundle. Each onResume asks
 * the leader to fetch results for the event's id, and EventBus messages on the main thread report
 * success or failure. On success, updateUI sets the progress bar and empty-list text from the
 * leader's stored state, then updateAdapter swaps the starting linear layout manager for a grid
 * and binds an AggregateAdapter. While a transition animation runs, that refresh is held back
 * through mRefreshAdapter until the animation ends.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.view.Format;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpecialEventOrganizationFragment extends BaseFragment
{

    public static final String TAG = "QM_SpecialEventOrgFrag";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String ARGUMENT_SPECIAL_EVENT = "special_event";
    private static final String ARGUMENT_SPECIAL_EVENT_LEADER = "special_event_leader";
    /**
     * View-type codes are returned by getItemViewType and tested in onCreateViewHolder, where only
     * the item code is checked, so every other value produces a footer holder.
     */
    private static final int RECYCLER_VIEW_TYPE_AGGREGATE_ITEM = 2;
    private static final int RECYCLER_VIEW_TYPE_AGGREGATE_FOOTER = 3;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    private AlertDialog mExplanationDialog;
    private GridLayoutManager mGridLayoutManager;
    private AggregateAdapter mAdapter;
    /**
     * True from the start to the end of a transition animation loaded in onCreateAnimation; while
     * it is true, updateAdapter only marks mRefreshAdapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when an adapter update was skipped during an animation, and cleared once updateAdapter
     * actually runs with non-null results.
     */
    private boolean mRefreshAdapter;

    /**
     * Both are read from the arguments in onCreate and must be non-null, or onResume dismisses the
     * fragment.
     */
    private SpecialEvent mSpecialEvent;
    private SpecialEventLeader mLeader;


    /**
     * Passing both objects through the arguments bundle instead of fields lets them survive the
     * framework recreating the fragment, so both types must be Serializable.
     */
    public static SpecialEventOrganizationFragment newInstance(SpecialEvent specialEvent, SpecialEventLeader leader)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);
        args.putSerializable(ARGUMENT_SPECIAL_EVENT_LEADER, leader);

        SpecialEventOrganizationFragment fragment = new SpecialEventOrganizationFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // A missing key leaves its field null, which onResume treats as bad data.
        if (bundle != null)
        {
            if (bundle.containsKey(ARGUMENT_SPECIAL_EVENT))
            {
                mSpecialEvent = (SpecialEvent) bundle.getSerializable(ARGUMENT_SPECIAL_EVENT);
            }

            if (bundle.containsKey(ARGUMENT_SPECIAL_EVENT_LEADER))
            {
                mLeader = (SpecialEventLeader) bundle.getSerializable(ARGUMENT_SPECIAL_EVENT_LEADER);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Paired with the unregister in onDestroyView, so the three subscriber methods receive
        // messages only while a view exists.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        this.matchActivityBackgroundColor(view);

        // Create the recycler view.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // A plain linear manager is used until results exist; updateAdapter then replaces it with
        // mGridLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // No pull-to-refresh.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setEnabled(false);

        // Set up for an empty list text view.
        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);

        // Create the "please wait" progress bar.
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The spinner shows from the start; updateProgressBar hides it once results or an error
        // are known.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Enabling the options menu is what makes onPrepareOptionsMenu run, which hides the host's
        // items on this screen.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // nextAnim is an animation resource id, and 0 means none, so the listener is attached only
        // for a real transition; otherwise mFragmentAnimating stays false and updates are never
        // deferred.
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
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Clearing the flag before the replay lets updateAdapter proceed instead of
                    // deferring again.
                    mFragmentAnimating = false;

                    /*
                     *  If the adapter needs to be refreshed, update it now.
                     */
                    if (mRefreshAdapter)
                    {
                        updateAdapter();
                    }
                }
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Every item is hidden, so the screen shows no menu actions; an empty menu simply skips
        // the loop.
        if (menu.size() > 0)
        {
            for (int i=0; i<menu.size(); i++)
            {
                menu.getItem(i).setVisible(false);
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // The fetch runs on every resume, so coming back to this screen reloads the results.
        if (mSpecialEvent != null && mLeader != null)
        {
            setTitle();
            fetchOrgResults();
        }
        else
        {
            // Bad data, can't show the org results without an event and a leader.
            dismissFragment();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
        // A layout manager can be attached to only one RecyclerView, so clearing it makes the next
        // updateAdapter after a new view build a fresh grid manager.
        mGridLayoutManager = null;
    }


    private void fetchOrgResults()
    {
        // The answer comes back later as one of the two leader messages below, while the leader
        // itself keeps the results, the in-progress flag and any error.
        mLeader.fetchResults(getActivity(), mSpecialEvent.getEventId());
    }
    

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotSpecialEventOrgResultsMessage(SpecialEventLeader.GotSpecialEventOrgResultsMessage message)
    {
        // The message carries nothing that is used; the UI is rebuilt from the leader's stored
        // state.
        updateUI();
    }


    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialEventOrgResultsMessage(SpecialEventLeader.FailedToGetSpecialEventOrgResultsMessage message)
    {
        // The dialog is skipped when detached; its OK button leaves the screen, since there is
        // nothing to show.
        if (getActivity() != null)
        {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
            dialog.setTitle("\uD83D\uDE15  Oops");
            dialog.setMessage("Sorry, we're unable to access the results for this organization.  Please check your Internet connection and try again.");

            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // The network request failed, no point in staying on this view.
                    dismissFragment();
                }
            });
            dialog.show();
        }
    }


    private void setTitle()
    {
        if (getActivity() != null)
        {
            getActivity().setTitle(mLeader.getFormattedName());
        }
    }


    private void updateUI()
    {
        updateProgressBar();
        updateAdapter();
    }


    /**
     * While fetching, the spinner shows only if there is nothing to display yet. For example, with
     * 3 results already held, it is hidden and the list stays visible. When fetching is over, the
     * spinner hides, and an empty result picks the error text if the leader recorded an error,
     * otherwise the no-results text.
     */
    private void updateProgressBar()
    {
        if (mLeader.isGettingResults())
        {
            mEmptyListTextView.setText("");

            // A null result object, a null list and an empty list all count as nothing to show.
            if (mLeader.getResults() == null || mLeader.getResults().getResults() == null || mLeader.getResults().getResults().size() <= 0)
            {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mLeader.getResults() == null || mLeader.getResults().getResults() == null || mLeader.getResults().getResults().size() <= 0)
            {
                if (mLeader.getErrorGettingResults() != null)
                {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                }
                else
                {
                    mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no results for this organization.");
                }
            }
            else
            {
                mEmptyListTextView.setText("");
            }
        }
    }


    /**
     * Runs only when attached, not animating and the leader holds a result object; if that object
     * is null, nothing changes and mRefreshAdapter keeps its value.
     */
    private void updateAdapter()
    {
        if (isAdded())
        {
            if (!mFragmentAnimating)
            {
                if (mLeader.getResults() != null)
                {
                    mRefreshAdapter = false;

                    // Set up a grid layout manager.
                    if (mGridLayoutManager == null)
                    {
                        // The span count of 1 is replaced at once by updateGridLayout.
                        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                        updateGridLayout();
                    }

                    // Set the layout manager if required.
                    if (mRecyclerView.getLayoutManager() != mGridLayoutManager)
                    {
                        mRecyclerView.setLayoutManager(mGridLayoutManager);
                    }

                    // The adapter is built once per fragment instance; later updates hand it the
                    // leader's current list instead.
                    if (mAdapter == null)
                    {
                        mAdapter = new AggregateAdapter(mLeader.getResults().getResults());
                    }

                    // Set the adapter if required.
                    if (mRecyclerView.getAdapter() != mAdapter)
                    {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else
                    {
                        mAdapter.setResults(mLeader.getResults().getResults());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                // We're animating.  Make this adapter refresh once the animation is complete.
                mRefreshAdapter = true;
            }
        }
    }


    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message)
    {
        // After a rotation, the span count is recomputed first so the rebuilt rows use the new
        // grid; if no grid manager exists yet, updateAdapter sets it when it creates one.
        updateGridLayout();
        updateUI();
    }


    private void updateGridLayout()
    {
        if (mGridLayoutManager != null)
        {
            // Update the number of spans on the grid layout manager, in case the user just rotated the device.
            mGridLayoutManager.setSpanCount(SpecialEvent.SpansForAggregateDisplay());
        }
    }


    /**
     * One dialog is built lazily and reused; each call only replaces its title and message before
     * showing it.
     */
    private void showExplanation(String title, String message)
    {
        if (getActivity() != null)
        {
            if (mExplanationDialog == null)
            {
                // This alert dialog will provide further explanation for the aggregates.

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // With a null listener, OK just closes the dialog.
                dialog.setPositiveButton(android.R.string.ok, null);
                mExplanationDialog = dialog.create();
            }
        }

        mExplanationDialog.setTitle(title);
        mExplanationDialog.setMessage(message);
        mExplanationDialog.show();
    }


    @Override
    public int getFragmentContainerType()
    {
        return FRAGMENT_CONTAINER_TYPE;
    }


    @Override
    public String getTAG()
    {
        return TAG;
    }


    /**
     * Positions 0 to size-1 are results, and the next two positions are blank footers; for
     * example, 5 results give 7 items, with footers at positions 5 and 6.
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
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            if (viewType == RECYCLER_VIEW_TYPE_AGGREGATE_ITEM)
            {
                return new AggregateDetailsViewHolder(layoutInflater, parent);
            }
            else
            {
                return new AggregateFooterViewHolder(layoutInflater, parent);
            }
        }


        @Override
        public void onBindViewHolder(AggregateViewHolder holder, int position)
        {
            // The cast is correct only because getItemViewType uses the same size test, so the
            // holder created for this position has the matching type.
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
            // We include blank footer items to provide some space at the bottom of the recycler view.
            return (mResults.size() + 2);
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


        /**
         * Only swaps the list reference; the caller must notify the adapter, as updateAdapter does
         * right after.
         */
        void setResults(List<SpecialEventResult> results)
        {
            mResults = results;
        }
    }


    /**
     * Inflates the given layout and registers itself as the row's click listener, but onClick does
     * nothing, and both subclasses turn row clicks off.
     */
    private abstract class AggregateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private AggregateViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId)
        {
            super(inflater.inflate(layoutId, parent, false));

            itemView.setOnClickListener(this);
        }


        public void onClick(View v)
        {
            // Override for any recycler view item clicks.
        }
    }


    private class AggregateFooterViewHolder extends AggregateViewHolder
    {
        private AggregateFooterViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_footer);

            // The footer takes no clicks and uses the activity's background color, so it reads as
            // empty space under the last result.
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }


        private void bind()
        {
            // Nothing to do here.
        }
    }


    private class AggregateDetailsViewHolder extends AggregateViewHolder
    {
        /**
         * Set in bind; the label listener reads it at click time, so after recycling it explains
         * whichever result is bound now.
         */
        private SpecialEventResult mResult;
        private ImageView mImageView;
        private TextView mValueTextView;
        private TextView mLabelTextView;


        private AggregateDetailsViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_special_event_result);

            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mValueTextView = (TextView) itemView.findViewById(R.id.value_text_view);
            mLabelTextView = (TextView) itemView.findViewById(R.id.label_text_view);

            // Only the label reacts to taps; the row, icon and value are made non-clickable.
            itemView.setClickable(false);   // The embedded text view is the click worth watching.
            mImageView.setClickable(false);
            mValueTextView.setClickable(false);
            mLabelTextView.setClickable(true);
            mLabelTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog title is the label with each word capitalized, and the message is
                    // the result's explanation text.
                    showExplanation(Format.get().capitalizeFirstLetterForAllWords(mResult.getLabel()), mResult.getExplanation());
                }
            });
        }


        private void bind(SpecialEventResult result)
        {
            mResult = result;
            // getIcon supplies a drawable resource id, and getValue and getLabel supply the text
            // shown.
            mImageView.setImageResource(mResult.getIcon());
            mValueTextView.setText(mResult.getValue());
            mLabelTextView.setText(mResult.getLabel());
        }
    }
}
