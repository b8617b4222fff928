/*
 * Shows an invite screen as a list with a header, four share options and a footer, and opens a
 * share intent when an option row is tapped. On resume it asks the InviteFriends singleton to
 * fetch invite data. Results come back as EventBus messages, whose handlers fill the shared
 * mListItems list and call updateUI to set the progress bar, the empty-list text and the adapter.
 * Adapter updates wait while the fragment's enter or exit animation runs and are replayed when it
 * ends. Each row stores its holder type as a view tag, and the shared click handler switches on
 * that tag to pick the share method.
 */
package com.peldaria.qummute.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.InviteFriends;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InviteFriendsFragment extends BaseFragment
{
    private static final String TAG = "QM_InviteFriendsFrag";

    // Holder type constants
    private static final int LIST_ITEM_FACEBOOK = 2;
    private static final int LIST_ITEM_TWITTER = 3;
    private static final int LIST_ITEM_EMAIL = 4;
    private static final int LIST_ITEM_TEXT_MESSAGE = 5;
    /**
     * Holder types are the values stored in mListItems and in each row's tag. The order of the
     * list, not these numbers, sets the order on screen, since onGotInviteFriendsMessage adds
     * HEADER first and FOOTER last.
     */
    private static final int HEADER = 1;
    private static final int FOOTER = 6;

    // RecyclerView item type constants
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 7;
    /**
     * View types use a separate range from holder types. getItemViewType folds the four share rows
     * into the single title-icon type 7, so they share one layout and can reuse each other's
     * holders.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 8;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 9;

    private RecyclerView mRecyclerView;
    private InviteFriendsAdapter mAdapter;
    /**
     * Created once in onCreate and kept when the view is recreated. The adapter holds this same
     * list object, so clearing and refilling it in place changes what the adapter reads.
     */
    private List<Integer> mListItems;

    // Views
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    // Booleans used for refreshing adapter
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter is called while mFragmentAnimating is true, so that onAnimationEnd
     * runs the skipped update. Cleared whenever the adapter is actually applied.
     */
    private boolean mRefreshAdapter;

    // --------------------------------- Lifecycle Methods  -------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registered here and unregistered in onDestroyView, so the event handlers, which touch
        // mSwipeRefreshLayout and the other views, only run while these views exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A new refresh starts only when no fetch is in progress. If a fetch is running
                // and the progress bar already shows it, the swipe spinner is turned off so only
                // one indicator is visible. Otherwise the spinner keeps going until a result
                // message turns it off.
                if (!InviteFriends.get().isGettingInvites())
                {
                    refreshInvites();
                }
                else
                {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE)
                    {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Starts visible. updateProgressBar hides it once a success or failure message arrives and
        // no fetch is running.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
    {
        // A positive nextAnim is loaded as an animation resource and watched. Zero falls back to
        // the base class, which leaves mFragmentAnimating unchanged.
        if (nextAnim > 0)
        {
            Animation anim = AnimationUtils.loadAnimation(getActivity(),nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFragmentAnimating = false;

                    // Replays an adapter update that updateAdapter skipped during the animation.
                    if (mRefreshAdapter)
                    {
                        updateAdapter();
                    }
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
    public void onResume()
    {
        super.onResume();

        // The title is set and a fetch started only when updateMeFragment from the base class
        // returns true. The results arrive later through onGotInviteFriendsMessage or
        // onFailedToGetInviteFriendsMessage.
        if (updateMeFragment())
        {
            setTitle();
            fetchInvites();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    // ------------------------------- Update methods -------------------------------------------

    private void fetchInvites()
    {
        // fetchInvites is used on resume and refreshInvites on pull-to-refresh. Both pass the
        // hosting activity to InviteFriends.
        InviteFriends.get().fetchInvites(getActivity());
    }

    private void refreshInvites()
    {
        InviteFriends.get().refreshInvites(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotInviteFriendsMessage(InviteFriends.GotInviteFriendsMessage event)
    {
        // Rebuilds the fixed six-row list: header, Facebook, Twitter, Email, Text message, footer.
        // Clearing first stops repeated messages from stacking duplicate rows, so a second success
        // still gives six items, not twelve.
        mListItems.clear();
        mListItems.add(HEADER);
        mListItems.add(LIST_ITEM_FACEBOOK);
        mListItems.add(LIST_ITEM_TWITTER);
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_TEXT_MESSAGE);
        mListItems.add(FOOTER);

        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetInviteFriendsMessage(InviteFriends.FailedToGetInviteFriendsMessage event)
    {
        // On failure the list is left as it was, so rows from an earlier success stay visible.
        // updateProgressBar picks the message shown when the list is empty.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle()
    {
        // getActivity() is null when the fragment is not attached, so the title is set only when
        // both checks pass.
        if (updateMeFragment() && getActivity() != null)
        {
            String title = "Invite Friends";
            getActivity().setTitle(title);
        }
    }

    private void updateUI()
    {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar()
    {
        // There are three outcomes. While a fetch runs, the spinner shows and the text is blank.
        // After a fetch, a non-null updated date keeps the text blank. With no date, a non-null
        // error shows the connection message, and any other case shows the no-options message.
        if (InviteFriends.get().isGettingInvites())
        {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (InviteFriends.get().getUpdatedDate() != null)
            {
                mEmptyListTextView.setText("");
            }
            else
            {
                if (InviteFriends.get().getErrorGettingInvites() != null)
                {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                }
                else
                {
                    mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no invite options at this time.");
                }
            }
        }
    }

    private void updateAdapter()
    {
        // Skipped entirely when the fragment is not added, since binding calls getResources, which
        // needs an attached fragment. mRefreshAdapter is not set in that case, so nothing is
        // replayed later.
        if (isAdded())
        {
            if (!mFragmentAnimating)
            {
                mRefreshAdapter = false;

                if (mAdapter == null)
                {
                    mAdapter = new InviteFriendsAdapter(mListItems);
                }
                else
                {
                    mAdapter.setListItems(mListItems);
                }
                // setAdapter is called every time, even with the same adapter, so the RecyclerView
                // rebinds all rows from the current list. This also attaches the kept adapter to a
                // RecyclerView created by a later onCreateView.
                mRecyclerView.setAdapter(mAdapter);
            }
            else
            {
                mRefreshAdapter = true;
            }
        }
    }

    // ---------------------------------------- Sharing ---------------------------------------------

    private void inviteViaFacebook()
    {
        if (getActivity() != null)
        {
            // The description and URL are joined with two spaces into a plain-text message. The
            // chooser offers apps that accept text/plain, and if no app can handle it, a toast is
            // shown instead of the exception escaping.
            String message = InviteFriends.get().getFacebookDescription() + "  " + InviteFriends.get().getFacebookURL();
            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                    .setType("text/plain")
                    .setText(message)
                    .getIntent();
            try
            {
                startActivity(Intent.createChooser(shareIntent, "Invite friends ..."));
            }
            catch (ActivityNotFoundException exception)
            {
                Toast.makeText(getActivity(), "There's no apps installed for sharing.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void inviteViaTwitter()
    {
        if (getActivity() != null)
        {
            // Same flow as inviteViaFacebook, using the Twitter description and URL.
            String message = InviteFriends.get().getTwitterDescription() + "  " + InviteFriends.get().getTwitterURL();
            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                    .setType("text/plain")
                    .setText(message)
                    .getIntent();
            try
            {
                startActivity(Intent.createChooser(shareIntent, "Invite friends ..."));
            }
            catch (ActivityNotFoundException exception)
            {
                Toast.makeText(getActivity(), "There's no apps installed for sharing.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void inviteViaEmail()
    {
        if (getActivity() != null)
        {
            // The message/rfc822 type narrows the chooser to apps that handle email. The subject
            // and body come from InviteFriends.
            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                    .setSubject(InviteFriends.get().getEmailSubject())
                    .setType("message/rfc822")
                    .setText(InviteFriends.get().getEmailBody())
                    .getIntent();
            try
            {
                startActivity(Intent.createChooser(shareIntent, "Send email..."));
            }
            catch (ActivityNotFoundException exception)
            {
                Toast.makeText(getActivity(), "There's no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void inviteViaTextMessage()
    {
        // Uses ACTION_VIEW on an smsto: URI with the body in the sms_body extra, instead of the
        // ShareCompat builder used by the other share methods. This method runs without a
        // getActivity() check.
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setType("vnd.android-dir/mms-sms");
        shareIntent.putExtra("sms_body", InviteFriends.get().getTextMessage());
        shareIntent.setData(Uri.parse("smsto:"));
        try
        {
            startActivity(Intent.createChooser(shareIntent, "Send text message..."));
        }
        catch (ActivityNotFoundException exception)
        {
            Toast.makeText(getActivity(), "There's no text messaging clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------- Adapter ---------------------------------------------

    private class InviteFriendsAdapter extends RecyclerView.Adapter<InviteFriendsHolder>
    {
        /**
         * Same list object as the fragment's mListItems. Each entry is a holder type, and
         * getItemCount returns the list's size.
         */
        private List<Integer> mListItems;

        private InviteFriendsAdapter(List<Integer> listItems)
        {
            mListItems = listItems;
        }

        @Override
        public InviteFriendsHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Picks the layout by view type. Any value other than header or footer, including 7,
            // gets the title-icon holder.
            switch (viewType)
            {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);
                default:
                    return new TitleIconViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(InviteFriendsHolder holder, int position)
        {
            // Binding switches on the holder type, not the view type, to pick content. The casts
            // hold because getItemViewType maps each holder type to the matching holder class. For
            // example, LIST_ITEM_EMAIL (4) maps to view type 7, which onCreateViewHolder builds as
            // a TitleIconViewHolder.
            int holderType = mListItems.get(position);

            switch (holderType)
            {
                case HEADER:
                    HeaderTextViewHolder headerTextViewHolder = (HeaderTextViewHolder) holder;
                    String text = InviteFriends.get().getPageContent();
                    headerTextViewHolder.bind(text, holderType);
                    break;
                case LIST_ITEM_FACEBOOK:
                    TitleIconViewHolder facebookViewHolder = (TitleIconViewHolder) holder;
                    // -1 tells TitleIconViewHolder.bind to clear any tint so the icon's own colors
                    // show. Email and Text message pass resolved color values instead.
                    facebookViewHolder.bind(R.drawable.ic_list_facebook, -1, "Facebook", holderType);
                    break;
                case LIST_ITEM_TWITTER:
                    TitleIconViewHolder twitterViewHolder = (TitleIconViewHolder) holder;
                    twitterViewHolder.bind(R.drawable.ic_list_twitter, -1, "Twitter", holderType);
                    break;
                case LIST_ITEM_EMAIL:
                    TitleIconViewHolder emailViewHolder = (TitleIconViewHolder) holder;
                    int color = ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null);
                    emailViewHolder.bind(R.drawable.ic_list_emails, color, "Email", holderType);
                    break;
                case LIST_ITEM_TEXT_MESSAGE:
                    TitleIconViewHolder smsViewHolder = (TitleIconViewHolder) holder;
                    int darkGreen = ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null);
                    smsViewHolder.bind(R.drawable.ic_chat_bubble, darkGreen, "Text message", holderType);
                    break;
                case FOOTER:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind(holderType);
                    break;
                default:
                    // Do nothing
            }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            int holderType = mListItems.get(position);
            switch (holderType)
            {
                case HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                default:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON;
            }
        }

        public void setListItems(List<Integer> items)
        {
            mListItems = items;
        }
    }

    // ---------------------------------------- ViewHolders -------------------------------------------

    private abstract class InviteFriendsHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Every row registers its holder as its click listener. The action depends only on the tag
         * that bind stores, so a recycled holder acts for whichever row it was last bound to.
         */
        private InviteFriendsHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutID)
        {
            super(layoutInflater.inflate(layoutID, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int holderType)
        {
            itemView.setTag(holderType);
        }

        @Override
        public void onClick(View v)
        {
            // The tag is the holder type set in bind. HEADER and FOOTER reach the default branch
            // and do nothing, and those rows are also made non-clickable.
            int tagInt = (int) v.getTag();

            switch (tagInt)
            {
                case LIST_ITEM_FACEBOOK:
                    inviteViaFacebook();
                    break;
                case LIST_ITEM_TWITTER:
                    inviteViaTwitter();
                    break;
                case LIST_ITEM_EMAIL:
                    inviteViaEmail();
                    break;
                case LIST_ITEM_TEXT_MESSAGE:
                    inviteViaTextMessage();
                    break;
                default:
                    // Do nothing
            }
        }
    }

    private class HeaderTextViewHolder extends InviteFriendsHolder
    {
        private TextView mTextView;

        private HeaderTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_header_text);
            // The header only shows text, so both the row and its text view are set non-clickable.
            itemView.setClickable(false);

            mTextView = itemView.findViewById(R.id.list_header_textview);
            mTextView.setClickable(false);
        }

        private void bind(String text, int holderType)
        {
            super.bind(holderType);
            mTextView.setText(text);
        }
    }

    private class TitleIconViewHolder extends InviteFriendsHolder
    {
        private ImageView mIconImageView;
        private TextView mTitleTextView;

        private TitleIconViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_title_icon);
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);
        }

        private void bind(int drawableResId, int color, String text, int holderType)
        {
            super.bind(holderType);
            mIconImageView.setImageResource(drawableResId);

            // Holders are recycled, so the filter must be cleared for -1. Otherwise a holder first
            // bound as Email with the yellow tint and later rebound as Facebook would keep the
            // yellow tint.
            if (color != -1)
            {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                mIconImageView.clearColorFilter();
            }

            mTitleTextView.setText(text);
        }
    }

    private class FooterViewHolder extends InviteFriendsHolder
    {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        /**
         * The footer has no views to fill, so bind only stores the tag. The row is set
         * non-clickable in the constructor, so tapping it does nothing.
         */
        private void bind(int holderType)
        {
            super.bind(holderType);
        }
    }
}
