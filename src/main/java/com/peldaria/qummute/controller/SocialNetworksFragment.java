/*
 * Shows a sectioned list of social network links taken from the shared SocialNetworks singleton,
 * limited to the five networks enabled by the boolean arguments passed to newInstance. onResume
 * starts a fetch, and the results arrive as EventBus messages on the main thread. Those messages
 * rebuild mListItems (for each enabled, non-empty network a header and then its entries, with one
 * footer at the end) and update the progress bar, the empty-list text and the adapter. Adapter
 * updates asked for while a fragment transition animation runs are held back by mFragmentAnimating
 * and mRefreshAdapter and applied when the animation ends. Tapping an entry row opens that
 * network's URL with an ACTION_VIEW intent.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.SocialNetwork;
import com.peldaria.qummute.model.SocialNetworks;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SocialNetworksFragment extends BaseFragment {
    public static final String TAG = "QM_SocialNetworksFrag";

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String ARGUMENT_FACEBOOK = "facebook";
    private static final String ARGUMENT_TWITTER = "twitter";
    private static final String ARGUMENT_INSTAGRAM = "instagram";
    private static final String ARGUMENT_LINKEDIN = "linkedin";
    private static final String ARGUMENT_YOUTUBE = "youtube";

    /**
     * Section visibility flags filled from the arguments; they default to false, so a section
     * whose key is missing stays hidden.
     */
    private boolean mFacebook;
    private boolean mTwitter;
    private boolean mInstagram;
    private boolean mLinkedIn;
    private boolean mYouTube;

    /**
     * Row kinds stored in ListItem.listItem: 1 to 5 are entry rows, 6 to 10 are section headers
     * and 11 is the footer. getItemViewType folds them into the three view types below.
     */
    private static final int LIST_ITEM_FACEBOOK = 1;
    private static final int LIST_ITEM_TWITTER = 2;
    private static final int LIST_ITEM_INSTAGRAM = 3;
    private static final int LIST_ITEM_LINKEDIN = 4;
    private static final int LIST_ITEM_YOUTUBE = 5;
    private static final int LIST_ITEM_HEADER_FACEBOOK = 6;
    private static final int LIST_ITEM_HEADER_TWITTER = 7;
    private static final int LIST_ITEM_HEADER_INSTAGRAM = 8;
    private static final int LIST_ITEM_HEADER_LINKEDIN = 9;
    private static final int LIST_ITEM_HEADER_YOUTUBE = 10;
    private static final int LIST_ITEM_FOOTER = 11;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; they only need
     * to differ from each other.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 2;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private SocialNetworkAdapter mAdapter;
    /**
     * Created once in onCreate and shared with the adapter by reference. updateSectionsAndTitle
     * refills it in place, so the adapter sees new rows without getting a new list.
     */
    private List<ListItem> mListItems;
    /**
     * True from the start to the end of a fragment transition animation; while it is set,
     * updateAdapter only records that an update is pending.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was skipped during an animation, so that onAnimationEnd can run it
     * afterwards.
     */
    private boolean mRefreshAdapter;

    public static SocialNetworksFragment newInstance(boolean showFacebook, boolean showTwitter, boolean showInstagram,
                                                     boolean showLinkedIn, boolean showYouTube) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_FACEBOOK, showFacebook);
        args.putBoolean(ARGUMENT_TWITTER, showTwitter);
        args.putBoolean(ARGUMENT_INSTAGRAM, showInstagram);
        args.putBoolean(ARGUMENT_LINKEDIN, showLinkedIn);
        args.putBoolean(ARGUMENT_YOUTUBE, showYouTube);
        SocialNetworksFragment fragment = new SocialNetworksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_FACEBOOK)) {
                // putBoolean stores an autoboxed Boolean, so getSerializable returns that Boolean
                // and the cast unboxes it.
                mFacebook = (boolean) args.getSerializable(ARGUMENT_FACEBOOK);
            }
            if (args.containsKey(ARGUMENT_TWITTER)) {
                mTwitter = (boolean) args.getSerializable(ARGUMENT_TWITTER);
            }
            if (args.containsKey(ARGUMENT_INSTAGRAM)) {
                mInstagram = (boolean) args.getSerializable(ARGUMENT_INSTAGRAM);
            }

            if (args.containsKey(ARGUMENT_LINKEDIN)) {
                mLinkedIn = (boolean) args.getSerializable(ARGUMENT_LINKEDIN);
            }

            if (args.containsKey(ARGUMENT_YOUTUBE)) {
                mYouTube = (boolean) args.getSerializable(ARGUMENT_YOUTUBE);
            }
        }

        // Built here rather than in onCreateView, so the same list object outlives any recreation
        // of the view.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Swipe Refresh Layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to start a refresh comes from Device.swipeDistance().
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No second request starts while a load is running. In that case the swipe spinner
                // is cleared at once only when the centered progress bar is already showing;
                // otherwise it keeps spinning until a result or failure event clears it.
                if (!SocialNetworks.get().isGettingNetworks()) {
                    refreshSocialNetworks();
                } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // TextView
        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);

        // ProgressBar
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The progress bar starts visible, and updateProgressBar decides its state once the first
        // result or failure event arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of zero means there is no animation resource, so the default from super is
        // used and the animation flags are never set.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Applies the adapter update that was deferred while the animation was
                    // running.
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

        // Both setting the title and fetching happen only when updateMoreFragment() returns true.
        if (updateMoreFragment()) {
            setTitle();
            fetchSocialNetworks();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void fetchSocialNetworks() {
        SocialNetworks.get().fetchSocialNetworks(getActivity());
    }

    private void refreshSocialNetworks() {
        SocialNetworks.get().refreshSocialNetworks(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSocialNetworksMessage(SocialNetworks.GotSocialNetworksMessage message) {
        // The swipe indicator is stopped on success and on failure alike.
        mSwipeRefreshLayout.setRefreshing(false);
        // Only the success path rebuilds the sections. On failure, updateUI rebinds whatever list
        // was built last.
        updateSectionsAndTitle();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSocialNetworksMessage(SocialNetworks.FailedToGetSocialNetworksMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    /**
     * Builds the rows in a temporary list and then swaps them into mListItems. Example: with
     * mFacebook and mYouTube true, two Facebook entries and an empty YouTube list, the result is
     * [HEADER_FACEBOOK, FACEBOOK, FACEBOOK, FOOTER].
     */
    private void updateSectionsAndTitle() {
        List<ListItem> listItems = new ArrayList<>();

        // A section is added only when its flag is set and the singleton's list is non-null and
        // non-empty. Headers carry a null SocialNetwork.
        if (mFacebook && SocialNetworks.get().getFacebook() != null &&
                SocialNetworks.get().getFacebook().size() > 0) {
            ListItem itemHeader = new ListItem(LIST_ITEM_HEADER_FACEBOOK, null);
            listItems.add(itemHeader);

            for (SocialNetwork socialNetwork : SocialNetworks.get().getFacebook()) {
                ListItem item = new ListItem(LIST_ITEM_FACEBOOK, socialNetwork);
                listItems.add(item);
            }
        }

        if (mTwitter && SocialNetworks.get().getTwitter() != null &&
                SocialNetworks.get().getTwitter().size() > 0) {
            ListItem itemHeader = new ListItem(LIST_ITEM_HEADER_TWITTER, null);
            listItems.add(itemHeader);

            for (SocialNetwork socialNetwork : SocialNetworks.get().getTwitter()) {
                ListItem item = new ListItem(LIST_ITEM_TWITTER, socialNetwork);
                listItems.add(item);
            }
        }

        if (mInstagram && SocialNetworks.get().getInstagram() != null &&
                SocialNetworks.get().getInstagram().size() > 0) {
            ListItem itemHeader = new ListItem(LIST_ITEM_HEADER_INSTAGRAM, null);
            listItems.add(itemHeader);

            for (SocialNetwork socialNetwork : SocialNetworks.get().getInstagram()) {
                ListItem item = new ListItem(LIST_ITEM_INSTAGRAM, socialNetwork);
                listItems.add(item);
            }
        }

        if (mLinkedIn && SocialNetworks.get().getLinkedIn() != null && SocialNetworks.get().getLinkedIn().size() > 0) {
            ListItem itemHeader = new ListItem(LIST_ITEM_HEADER_LINKEDIN, null);
            listItems.add(itemHeader);

            for (SocialNetwork socialNetwork : SocialNetworks.get().getLinkedIn()) {
                ListItem item = new ListItem(LIST_ITEM_LINKEDIN, socialNetwork);
                listItems.add(item);
            }
        }

        if (mYouTube && SocialNetworks.get().getYouTube() != null && SocialNetworks.get().getYouTube().size() > 0) {
            ListItem itemHeader = new ListItem(LIST_ITEM_HEADER_YOUTUBE, null);
            listItems.add(itemHeader);

            for (SocialNetwork socialNetwork : SocialNetworks.get().getYouTube()) {
                ListItem item = new ListItem(LIST_ITEM_YOUTUBE, socialNetwork);
                listItems.add(item);
            }
        }

        // The footer is added even when no section qualifies, so the list always has at least one
        // row.
        ListItem item = new ListItem(LIST_ITEM_FOOTER, null); listItems.add(item);

        // Clearing and refilling keeps the same list object, which the adapter already references.
        mListItems.clear(); mListItems.addAll(listItems);
    }

    private void setTitle() {
        // getActivity() can be null when the fragment is detached, so the title is set only when
        // it is not.
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle("Connect");
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While a load runs, the empty text is cleared and the progress bar is hidden only if
        // Facebook, Twitter or Instagram already has entries; LinkedIn and YouTube are not part of
        // this check.
        if (SocialNetworks.get().isGettingNetworks()) {
            mEmptyListTextView.setText("");
            if (SocialNetworks.get().getFacebook().size() > 0 || SocialNetworks.get().getTwitter().size() > 0 ||
                    SocialNetworks.get().getInstagram().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // After loading, the empty text is cleared if any of the five singleton lists has
            // entries. These checks read the singleton directly, not the fragment's show flags.
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (SocialNetworks.get().getFacebook().size() > 0 || SocialNetworks.get().getTwitter().size() > 0 ||
                    SocialNetworks.get().getInstagram().size() > 0 ||
                    (SocialNetworks.get().getLinkedIn() != null && SocialNetworks.get().getLinkedIn().size() > 0) ||
                    (SocialNetworks.get().getYouTube() != null && SocialNetworks.get().getYouTube().size() > 0)) {
                mEmptyListTextView.setText("");
            } else {
                // With no entries at all, the message depends on whether isErrorGettingNetworks()
                // returns a non-null value.
                if (SocialNetworks.get().isErrorGettingNetworks() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15" + "  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE15" + "  Sorry, no social networks");
                }
            }
        }
    }

    private void updateAdapter() {
        // When the fragment is not added, the update is dropped rather than queued, because
        // mRefreshAdapter is left unchanged.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                // The adapter is created on the first call. Later calls pass in the same list and
                // reattach the adapter, so the RecyclerView rebinds every row from the current
                // contents.
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new SocialNetworkAdapter(mListItems);
                } else {
                    mAdapter.setListItems(mListItems);
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * The URL comes from SocialNetwork.getUrl with the activity as context, is parsed into a Uri
     * and is opened with ACTION_VIEW. A null network does nothing.
     */
    private void showSocialNetwork(SocialNetwork socialNetwork) {
        if (socialNetwork != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(i);
        }
    }

    /**
     * Base for all three row holders: it inflates the given layout and makes the row its own click
     * listener. A click reads the SocialNetwork from the row's tag, and only
     * TitleIconViewHolder.bind sets that tag.
     */
    private abstract class SocialNetworkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SocialNetworkHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            SocialNetwork socialNetwork = (SocialNetwork) view.getTag();
            if (socialNetwork != null) {
                showSocialNetwork(socialNetwork);
            }
        }
    }

    /**
     * Entry row showing the network's name and an icon chosen by row kind.
     */
    private class TitleIconViewHolder extends SocialNetworkHolder {
        private ImageView mImageView;
        private TextView mTitleTextView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);
            itemView.setOnClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_icon_textview);
            mImageView = (ImageView) itemView.findViewById(R.id.mode_image_view);
        }

        private void bind(ListItem listItem) {
            // The tag is set on every bind, so a recycled row opens the network it now shows and
            // not the one it showed before.
            itemView.setTag(listItem.socialNetwork);

            SocialNetwork socialNetwork = listItem.socialNetwork;
            mTitleTextView.setText(socialNetwork.getName());

            // Only kinds 1 to 5 reach this holder, because getItemViewType sends only those to the
            // title-icon type.
            switch (listItem.listItem) {
                case LIST_ITEM_FACEBOOK:
                    mImageView.setImageResource(R.drawable.ic_list_facebook);
                    break;
                case LIST_ITEM_TWITTER:
                    mImageView.setImageResource(R.drawable.ic_list_twitter);
                    break;
                case LIST_ITEM_INSTAGRAM:
                    mImageView.setImageResource(R.drawable.ic_list_instagram);
                    break;
                case LIST_ITEM_LINKEDIN:
                    mImageView.setImageResource(R.drawable.ic_list_linkedin);
                    break;
                case LIST_ITEM_YOUTUBE:
                    mImageView.setImageResource(R.drawable.ic_list_youtube);
                    break;
            }
        }
    }

    /**
     * Section header row showing the network's display name.
     */
    private class HeaderViewHolder extends SocialNetworkHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            // This must come after the base constructor: setOnClickListener there makes the view
            // clickable, and this line turns that off again. Swapping the order would leave
            // headers clickable.
            itemView.setClickable(false);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(ListItem listItem) {
            // Maps each header kind to its label. Entry and footer kinds never reach this holder.
            switch (listItem.listItem) {
                case LIST_ITEM_HEADER_FACEBOOK: {
                    mTitleTextView.setText("Facebook"); break;
                }
                case LIST_ITEM_HEADER_TWITTER: {
                    mTitleTextView.setText("Twitter"); break;
                }
                case LIST_ITEM_HEADER_INSTAGRAM: {
                    mTitleTextView.setText("Instagram"); break;
                }
                case LIST_ITEM_HEADER_LINKEDIN: {
                    mTitleTextView.setText("LinkedIn"); break;
                }
                case LIST_ITEM_HEADER_YOUTUBE: {
                    mTitleTextView.setText("YouTube"); break;
                }
            }
        }
    }

    /**
     * Non-clickable footer row whose layout has nothing to bind.
     */
    private class FooterViewHolder extends SocialNetworkHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * One row of the list: the row kind constant, plus the network for entry rows, which is null
     * for headers and the footer.
     */
    private class ListItem {
        int listItem;
        SocialNetwork socialNetwork;

        ListItem(int listItem, SocialNetwork socialNetwork) {
            this.listItem = listItem;
            this.socialNetwork = socialNetwork;
        }
    }

    /**
     * Binds the fragment's row list. The list is held by reference, so changes made through
     * updateSectionsAndTitle are visible here.
     */
    private class SocialNetworkAdapter extends RecyclerView.Adapter<SocialNetworkHolder> {
        private List<ListItem> mListItems;

        private SocialNetworkAdapter(List<ListItem> listItems) {
            mListItems = listItems;
        }

        @Override
        public SocialNetworkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the activity's LayoutInflater.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE_ICON:
                    return new TitleIconViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
            }

            // An unknown view type falls back to the title-icon holder, just as getItemViewType
            // falls back to that type.
            return new TitleIconViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(SocialNetworkHolder socialNetworkHolder, int position) {
            // Each cast is valid only because getItemViewType maps the same row kind to the holder
            // type created in onCreateViewHolder. Changing one mapping without the other causes a
            // ClassCastException here.
            ListItem item = mListItems.get(position);
            switch (item.listItem) {
                case LIST_ITEM_FACEBOOK: {
                    TitleIconViewHolder viewHolder = (TitleIconViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_TWITTER: {
                    TitleIconViewHolder viewHolder = (TitleIconViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_INSTAGRAM: {
                    TitleIconViewHolder viewHolder = (TitleIconViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_LINKEDIN: {
                    TitleIconViewHolder viewHolder = (TitleIconViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_YOUTUBE: {
                    TitleIconViewHolder viewHolder = (TitleIconViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_HEADER_FACEBOOK: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_HEADER_TWITTER: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_HEADER_INSTAGRAM: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_HEADER_LINKEDIN: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_HEADER_YOUTUBE: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) socialNetworkHolder;
                    viewHolder.bind(item); break;
                }
                case LIST_ITEM_FOOTER: {
                    FooterViewHolder viewHolder = (FooterViewHolder) socialNetworkHolder;
                    viewHolder.bind(); break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: a row of kind LIST_ITEM_HEADER_TWITTER (7) returns type 3, so
            // onCreateViewHolder builds a HeaderViewHolder, which onBindViewHolder then casts to.
            ListItem item = mListItems.get(position);
            switch(item.listItem) {
                case LIST_ITEM_FACEBOOK:
                case LIST_ITEM_TWITTER:
                case LIST_ITEM_INSTAGRAM:
                case LIST_ITEM_LINKEDIN:
                case LIST_ITEM_YOUTUBE:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON;
                case LIST_ITEM_HEADER_FACEBOOK:
                case LIST_ITEM_HEADER_TWITTER:
                case LIST_ITEM_HEADER_INSTAGRAM:
                case LIST_ITEM_HEADER_LINKEDIN:
                case LIST_ITEM_HEADER_YOUTUBE:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }

            return RECYCLER_VIEW_TYPE_TITLE_ICON;
        }

        void setListItems(List<ListItem> listItems) {
            // Only replaces the reference. updateAdapter calls this with the list the adapter
            // already holds, and then reattaches the adapter to refresh the rows.
            mListItems = listItems;
        }
    }
}
