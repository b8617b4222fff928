/*
 * Shows a special event's participating organizations in a scrolling list, with an optional HTML
 * description header and a footer row after the organizations. The event arrives serialized in the
 * fragment arguments, onResume asks it to fetch its organizations, and the outcome comes back as
 * EventBus messages handled on the main thread, which update the progress bar, empty-list text and
 * adapter. Adapter updates requested while a fragment transition animation runs are deferred and
 * replayed when it ends. Tapping an organization row, when the event reports organization
 * aggregates, opens the per-organization fragment through the hosting activity. onPause asks the
 * event to clear its organization list and onResume fetches again.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.view.HTML;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpecialEventOrganizationsFragment extends BaseFragment
{
    public final static String TAG = "QM_SpecialEventOrgsF";


    private final static String ARGUMENT_SPECIAL_EVENT = "special_event";


    /**
     * Row view types used by OrgAdapter; onCreateViewHolder treats any type other than header or
     * title as a footer.
     */
    private final static int RECYCLER_VIEW_TYPE_HEADER = 4;
    private final static int RECYCLER_VIEW_TYPE_TITLE = 5;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 6;

    /**
     * Returned from getFragmentContainerType so the base class can tell which container this
     * fragment belongs in.
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;


    /**
     * Read from the arguments in onCreate; when absent it stays null and onResume dismisses the
     * fragment instead of fetching.
     */
    private SpecialEvent mSpecialEvent;
    /**
     * Set by a tapped organization row just before showOrgresults reads it.
     */
    private Organization mSelectedOrg;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private OrgAdapter mAdapter;
    /**
     * True between the start and end of a transition animation; updateAdapter must not touch the
     * RecyclerView while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Marks an adapter update that arrived during the animation, so onAnimationEnd can run it once
     * the animation is over.
     */
    private boolean mRefreshAdapter;


    /**
     * Stores the event in the arguments bundle rather than a field so it is restored with the
     * fragment when the system recreates it.
     */
    public static SpecialEventOrganizationsFragment newInstance(SpecialEvent specialEvent)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);

        SpecialEventOrganizationsFragment fragment = new SpecialEventOrganizationsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getFragmentArgs();
    }


    /**
     * Leaves mSpecialEvent untouched when there are no arguments or the key is missing.
     */
    private void getFragmentArgs()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey(ARGUMENT_SPECIAL_EVENT))
            {
                mSpecialEvent = (SpecialEvent) args.getSerializable(ARGUMENT_SPECIAL_EVENT);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registered here and unregistered in onDestroyView, so message handlers only run while
        // the views they update exist; registering the same subscriber twice makes EventBus throw.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // If no fetch is running, a swipe starts a refresh. If one is running and the centre
        // progress bar is already visible, the swipe spinner is stopped so two indicators are not
        // shown at once. Otherwise it keeps spinning until a result message stops it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (!mSpecialEvent.isGettingParticipatingOrgs())
                {
                    refreshParticipatingOrgs();
                }
                else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE)
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Visible from the start until the first updateProgressBar call decides otherwise.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
    {
        // nextAnim is an animation resource id; zero means no custom animation, so the default is
        // returned and the flags are never set.
        if (nextAnim > 0)
        {
            Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            a.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFragmentAnimating = false;

                    // Runs the update that updateAdapter skipped during the animation.
                    if (mRefreshAdapter)
                    {
                        updateAdapter();
                    }
                }
            });

            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Hides every item the activity put in the action bar; this callback only runs because
        // onCreateView calls setHasOptionsMenu(true).
        if (menu.size() > 0)
        {
            // turn off all actionbar buttons
            for (int i = 0; i < menu.size(); i++)
            {
                menu.getItem(i).setVisible(false);
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Without an event there is nothing to list, so the fragment removes itself.
        if (mSpecialEvent != null)
        {
            setTitle();
            fetchParticipatingOrgs();
        }
        else
        {
            dismissFragment();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the fetch in onResume: the list is cleared on the way out and fetched again
        // on return.
        mSpecialEvent.clearParticipatingOrganizations();
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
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


    private void fetchParticipatingOrgs()
    {
        mSpecialEvent.fetchParticipatingOrganizations(getActivity());
    }


    private void refreshParticipatingOrgs()
    {
        mSpecialEvent.refreshParticipatingOrganizations(getActivity());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotParticipatingOrganizationsMessage(SpecialEvent.GotParticipatingOrganizationsMessage message)
    {
        // Stops a swipe refresh if one triggered the fetch, then refreshes both the indicators and
        // the rows.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetParticipatingOrganizationsMessage(SpecialEvent.FailedToGetParticipatingOrganizationsMessage message)
    {
        // Unlike the success path, the list is not updated; the user only gets a dialog whose OK
        // button closes the fragment. The dialog is skipped when the fragment is detached, because
        // the builder needs an activity.
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle("\uD83D\uDE15  Oops");
            alertBuilder.setMessage("Sorry, we couldn't download the list of participating organizations. Please check your Internet connection and try again.");
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dismissFragment();
                }
            });
            alertBuilder.show();
        }
    }


    private void setTitle()
    {
        if (getActivity() != null)
        {
            // set title in action bar
            getActivity().setTitle("Organizations");
        }
    }


    private void updateUI()
    {
        updateProgressBar();
        updateAdapter();
    }


    /**
     * While fetching, the centre bar shows only when there are no rows yet; with rows already
     * listed the swipe spinner is the only indicator. After fetching, the empty text shows a
     * connection message only when the list is empty and an error was recorded, and otherwise a
     * "no organizations" message for an empty list.
     */
    private void updateProgressBar()
    {
        if (mSpecialEvent.isGettingParticipatingOrgs())
        {
            mEmptyListTextView.setText("");
            if (mSpecialEvent.getParticipatingOrgs().size() > 0)
            {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mSpecialEvent.getParticipatingOrgs().size() > 0)
            {
                mEmptyListTextView.setText("");
            }
            else if (mSpecialEvent.getErrorGettingParticipatingOrgs() != null)
            {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            }
            else
            {
                mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no participating organizations");
            }
        }
    }


    /**
     * Does nothing, not even flag a pending update, when the fragment is not attached. The first
     * call creates and attaches the adapter; later calls hand it the event's current list and
     * redraw every row.
     */
    private void updateAdapter()
    {
        if (isAdded())
        {
            if (!mFragmentAnimating)
            {
                mRefreshAdapter = false;

                if (mAdapter == null)
                {
                    mAdapter = new OrgAdapter(mSpecialEvent.getParticipatingOrgs());
                    mRecyclerView.setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.setOrganizations(mSpecialEvent.getParticipatingOrgs());
                    mAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                mRefreshAdapter = true;
            }
        }
    }


    /**
     * Wraps the selected organization's name and id in a SpecialEventLeader, the form the
     * organization fragment takes, and swaps fragments through the activity, which must be a
     * BottomNavActivity.
     */
    private void showOrgresults()
    {
        if (mSelectedOrg != null)
        {
            SpecialEventLeader orgLeader = new SpecialEventLeader();
            orgLeader.setFormattedName(mSelectedOrg.getName());
            orgLeader.setOrgId(mSelectedOrg.getOrganizationId());

            SpecialEventOrganizationFragment fragment = SpecialEventOrganizationFragment.newInstance(mSpecialEvent, orgLeader);

            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null)
            {
                activity.changeFragment(fragment);
            }
        }
    }


/*************************************************************
****************** RecyclerView & Adapters ******************
*************************************************************/
    private class OrgAdapter extends RecyclerView.Adapter<OrgHolder>
    {
        /**
         * Replaced through setOrganizations; position arithmetic in every method reads its current
         * size.
         */
        private List<Organization> mOrganizations;

        private OrgAdapter(List<Organization> organizations)
        {
            mOrganizations = organizations;
        }

        @NonNull
        @Override
        public OrgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            OrgHolder holder;
            switch (viewType)
            {
                case RECYCLER_VIEW_TYPE_HEADER:
                    holder = new HeaderTextViewHolder(layoutInflater, parent);
                    break;

                case RECYCLER_VIEW_TYPE_TITLE:
                    holder = new TitleViewHolder(layoutInflater, parent);
                    break;

                default:
                    holder = new FooterViewHolder(layoutInflater, parent);
                    break;

            }
            return holder;
        }


        /**
         * The casts hold because this branching mirrors getItemViewType. With a description and 3
         * organizations, position 0 binds the header, 1 to 3 bind organizations 0 to 2 (position
         * minus one) and 4 binds the footer. Without a description, 0 to 2 are organizations and 3
         * is the footer.
         */
        @Override
        public void onBindViewHolder(@NonNull OrgHolder holder, int position)
        {
            if (mSpecialEvent.getOrgsDescriptionHTML() != null && mSpecialEvent.getOrgsDescriptionHTML().length() > 0)
            {
                if (position == 0)
                {
                    ((HeaderTextViewHolder) holder).bind();
                }
                else if (position <= mOrganizations.size())
                {
                    Organization organization = mOrganizations.get(position-1);
                    ((TitleViewHolder) holder).bind(organization);
                }
                else
                {
                    ((FooterViewHolder) holder).bind();
                }
            }
            else
            {
                if (position < mOrganizations.size())
                {
                    Organization organization = mOrganizations.get(position);
                    ((TitleViewHolder) holder).bind(organization);
                }
                else
                {
                    ((FooterViewHolder) holder).bind();
                }
            }
        }


        /**
         * One extra row for the footer, plus one more for the header when the event has a
         * non-empty description. With a description and an empty list the count is 2: header then
         * footer.
         */
        @Override
        public int getItemCount()
        {
            if (mSpecialEvent.getOrgsDescriptionHTML() != null && mSpecialEvent.getOrgsDescriptionHTML().length() > 0)
            {
                return mOrganizations.size() + 2;
            }
            else
            {
                return mOrganizations.size() + 1;
            }
        }


        @Override
        public int getItemViewType(int position)
        {
            if (mSpecialEvent.getOrgsDescriptionHTML() != null && mSpecialEvent.getOrgsDescriptionHTML().length() > 0)
            {
                if (position == 0)
                {
                    return RECYCLER_VIEW_TYPE_HEADER;
                }
                else if (position <= mOrganizations.size())
                {
                    return RECYCLER_VIEW_TYPE_TITLE;
                }
                else
                {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
            else
            {
                if (position < mOrganizations.size())
                {
                    return RECYCLER_VIEW_TYPE_TITLE;
                }
                else
                {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }


        /**
         * Does not notify the RecyclerView itself; updateAdapter calls notifyDataSetChanged right
         * after.
         */
        void setOrganizations(List<Organization> organizations)
        {
            mOrganizations = organizations;
        }
    }


    /**
     * Each row registers itself as its own click listener; the default onClick does nothing, so
     * only subclasses that override it react to taps.
     */
    private abstract class OrgHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private OrgHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResId)
        {
            super(layoutInflater.inflate(layoutResId, parent, false));

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view)
        {
        }
    }


    private class HeaderTextViewHolder extends OrgHolder
    {
        // widgets
        private TextView mTextView;


        private HeaderTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_header_text);

            mTextView = itemView.findViewById(R.id.list_header_textview);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());    // enables tapping links
            // These come after setMovementMethod, which changes the TextView's clickable settings,
            // and after the base constructor's setOnClickListener, which makes itemView clickable.
            // The header therefore ignores row taps while links inside it stay tappable.
            itemView.setClickable(false);
            mTextView.setClickable(false);
        }


        private void bind()
        {
            // Rechecks the description so a header bound after it became empty keeps its old text
            // rather than failing.
            if (mSpecialEvent.getOrgsDescriptionHTML() != null && mSpecialEvent.getOrgsDescriptionHTML().length() > 0)
            {
                mTextView.setText(HTML.decodeHTMLFromString(mSpecialEvent.getOrgsDescriptionHTML()));
            }
        }
    }


    private class TitleViewHolder extends OrgHolder
    {
        // data objects
        private Organization mOrganization;

        // widgets
        private TextView mTitleTextView;


        private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_title);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_textview);
            // Must follow the base constructor, whose setOnClickListener made the row clickable.
            // Rows stay tappable only when the event reports organization aggregates.
            itemView.setClickable(mSpecialEvent.isOrganizationAggregatesAvailable());
        }


        private void bind(Organization organization)
        {
            // A null organization leaves the previous binding in place, including the organization
            // a tap would open.
            if (organization != null)
            {
                mOrganization = organization;

                mTitleTextView.setText(organization.getName());
            }
        }


        @Override
        public void onClick(View view)
        {
            // Passes the row's organization through the fragment field that showOrgresults reads.
            mSelectedOrg = mOrganization;
            showOrgresults();
        }
    }


    private class FooterViewHolder extends OrgHolder
    {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_footer);

            // Undoes the clickability that setOnClickListener in the base constructor gave the
            // row.
            itemView.setClickable(false);
        }


        /**
         * The footer's layout has no data to bind; this exists so onBindViewHolder can treat every
         * row type alike.
         */
        private void bind()
        {
        }
    }


}
