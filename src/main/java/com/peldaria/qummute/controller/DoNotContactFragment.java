/*
 * Shows the user's do-not-contact members in a list backed by the DoNotContact singleton, with
 * pull-to-refresh, swipe-left-to-delete and a menu item for adding more. Loads and deletes are
 * started through DoNotContact, and their results arrive as EventBus messages on the main thread.
 * Those handlers refresh the add menu item, the progress bar, the empty-list text and the adapter.
 * The fragment registers with the bus when its view is created and unregisters when the view is
 * destroyed, so the handlers only run while the views exist. Adapter updates requested during a
 * fragment transition animation are held back and replayed when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoNotContactFragment extends BaseFragment {

    private static final String TAG = "QM_DoNotContactFragment";

    /**
     * View types for the adapter: positions below the member count are member rows, and the one
     * position after them is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_MEMBER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private DoNotContactAdapter mAdapter;
    /**
     * True from the start to the end of a transition animation built in onCreateAnimation; while
     * it is true, updateAdapter only sets mRefreshAdapter.
     */
    private boolean mFragmentAnimating;
    private ProgressBar mRecyclerProgressBar;
    /**
     * Set when updateAdapter was called during an animation, so onAnimationEnd knows it must run
     * the update that was skipped.
     */
    private boolean mRefreshAdapter;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Picasso instance owned by this fragment, built in onCreate and shut down in onDestroy.
     */
    private Picasso mPicasso;
    /**
     * Built on the first delete failure and reused for later failures, so repeated failures show
     * the same dialog instead of stacking new ones.
     */
    private Dialog mErrorDeletingDoNotContactDialog;
    private MenuItem mAddDoNotContactMenuItem;
    private Member mSelectedDoNotContact;

    public static DoNotContactFragment newInstance() {
        return new DoNotContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView; EventBus throws if the same subscriber
        // registers twice, so the two calls must stay in matching lifecycle callbacks.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_recyclerview,
                container,
                false);
        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine divider = new DividerItemHorizontalLine(mRecyclerView.getContext(),
                1);
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setHasFixedSize(true);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to trigger a refresh comes from Device.swipeDistance() rather
        // than the widget default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is only started when no download is running, so a second pull during a
                // load cannot start an overlapping request.
                if (!DoNotContact.get().isGettingDoNotContact()) {
                    refreshDoNotContact();
                } else {
                    // Already downloading; drop the swipe spinner while the progress bar is showing
                    if (mRecyclerProgressBar != null) {
                        if (mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            }
        });

        // Drag flags of 0 disable reordering, and LEFT is the only swipe direction, so a row can
        // only be swiped to the left to delete it.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                          int actionState) {
                if (viewHolder != null) {
                    if (viewHolder instanceof MemberViewHolder) {
                        // Passing mForegroundView instead of the whole item view to the default UI
                        // util makes only that child slide, while the rest of the row stays in
                        // place beneath it.
                        final View foregroundView = ((MemberViewHolder) viewHolder).mForegroundView;
                        getDefaultUIUtil().onSelected(foregroundView);
                    }
                }
            }

            @Override
            public void onChildDrawOver(Canvas c,
                                        RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder,
                                        float dX,
                                        float dY,
                                        int actionState,
                                        boolean isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof MemberViewHolder) {
                        final View foregroundView = ((MemberViewHolder) viewHolder).mForegroundView;
                        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder) {
                if (viewHolder != null) {
                    if (viewHolder instanceof MemberViewHolder) {
                        final View foregroundView = ((MemberViewHolder) viewHolder).mForegroundView;
                        getDefaultUIUtil().clearView(foregroundView);
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c,
                                    RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX,
                                    float dY,
                                    int actionState,
                                    boolean isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof MemberViewHolder) {
                        final View foregroundView = ((MemberViewHolder) viewHolder).mForegroundView;
                        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }

            @Override
            public int convertToAbsoluteDirection(int flags,
                                                  int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                 int direction) {
                // Only member rows trigger a delete. The row is not removed from the adapter here;
                // the list is redrawn when the delete-done or delete-failed message calls
                // updateUI.
                if (viewHolder instanceof MemberViewHolder) {
                    MemberViewHolder memberViewHolder = (MemberViewHolder) viewHolder;
                    final Member doNotContactToDelete = memberViewHolder.mDoNotContact;
                    deleteDoNotContact(doNotContactToDelete);
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The bar is visible from the first layout until updateProgressBar runs after the first
        // message arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);
        mSystemActivityDialog =  new SystemActivityDialog(getActivity());

        // Without this call the menu callbacks below are never invoked and the add item never
        // appears.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit,
                                       boolean enter,
                                       int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the default is used and the animating
        // flag is never set.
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
                    // Replays an adapter update that arrived while the animation was running, so
                    // data that arrived mid-transition is still shown.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.single_option, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item reference is cached so updateOptionMenuItems can change it later; until the
        // menu is prepared, that method does nothing.
        mAddDoNotContactMenuItem = menu.findItem(R.id.menu_item1);
        mAddDoNotContactMenuItem.setTitle("Add do not contact");
        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.menu_item1:
                showAddDoNotContact();
                returnValue = true;
                break;
        }

        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and fetch only happen when updateMeFragment() from the base class returns true.
        if (updateMeFragment()) {
            setTitle();
            fetchDoNotContact();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the deleting dialog while paused; it is only fully dismissed in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();
        // Unregistering here stops message handlers from touching this view's widgets after they
        // are destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPicasso != null) {
            // Shutting down this private instance releases its threads; calling it again would
            // throw, which is why it is only done once, in onDestroy.
            mPicasso.shutdown();
        }
    }

    private void fetchDoNotContact() {
        // The outcome reaches this fragment only through the subscribed message handlers below.
        DoNotContact.get().fetchDoNotContact(getActivity());
    }

    private void refreshDoNotContact() {
        DoNotContact.get().refreshDoNotContact(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDoNotContactMessage(DoNotContact.GotDoNotContactMessage message) {
        // Stops the pull spinner whether the download was started by a pull or by onResume.
        mSwipeRefreshLayout.setRefreshing(false);
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDoNotContactMessage(DoNotContact.FailedToGetDoNotContactMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        // The fragment may already be detached when the message arrives, so no dialog is built
        // without an activity.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your do-not-contact list. " +
                    "Please check your Internet connection and try again.");

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK closes this screen, because there is no list to show.
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    private void deleteDoNotContact(Member doNotContact) {
        // The deleting dialog stays up until onDeleteDoNotContactDoneMessage or
        // onFailedToDeleteDoNotContactMessage hides it.
        mSystemActivityDialog.showDeleting(true);
        DoNotContact.get().deleteDoNotContact(getActivity(), doNotContact);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteDoNotContactDoneMessage(DoNotContact.DeleteDoNotContactDoneMessage message) {
        mSystemActivityDialog.hide();
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteDoNotContactMessage(DoNotContact.FailedToDeleteDoNotContactMessage message) {
        // The UI is still refreshed on failure: updateUI reassigns the adapter, which rebinds
        // every row, so a swiped-away member that is still in the list is drawn back in place.
        mSystemActivityDialog.hide();
        updateOptionMenuItems();
        updateUI();

        // The dialog is created lazily on the first failure and kept for later ones.
        if (mErrorDeletingDoNotContactDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't remove this person from your do-not-contact list. " +
                    "Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingDoNotContactDialog = builder.create();
        }
        mErrorDeletingDoNotContactDialog.show();
    }

    private void updateOptionMenuItems() {
        if (mAddDoNotContactMenuItem != null) {
            // Adding is blocked until a download has finished at least once (updated date
            // non-null) and while one is running. For example, on first open during the initial
            // fetch the item is disabled and shows the grey icon.
            if (DoNotContact.get().getUpdatedDate() == null || DoNotContact.get().isGettingDoNotContact()) {
                mAddDoNotContactMenuItem.setEnabled(false);
                mAddDoNotContactMenuItem.setIcon(R.drawable.ic_add_disabled);
            } else {
                mAddDoNotContactMenuItem.setEnabled(true);
                mAddDoNotContactMenuItem.setIcon(R.drawable.ic_add);
            }
        }
    }

    private void setTitle() {
        if (updateMeFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Do Not Contact");
            }
        }
    }

    public void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While loading, the bar only shows over an empty list. With 5 cached members, a refresh
        // keeps the list visible and hides the bar; with 0 members, the bar is shown.
        if (DoNotContact.get().isGettingDoNotContact()) {
            mEmptyListTextView.setText("");

            if (DoNotContact.get().getDoNotContact().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (DoNotContact.get().getDoNotContact().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                // An empty list with a recorded download error shows a connection hint; an empty
                // list with no error shows blank text.
                if (DoNotContact.get().getErrorGettingDoNotContact() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("");
                }
            }
        }
    }

    private void updateAdapter() {
        // Skips the update when the fragment is not attached, because the adapter inflates rows
        // from getActivity().
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    // The adapter holds the list reference that DoNotContact returns. setAdapter
                    // is called on both paths, so the RecyclerView rebinds every row from that
                    // list.
                    mAdapter = new DoNotContactAdapter(DoNotContact.get().getDoNotContact());
                } else {
                    mAdapter.setDoNotContact(DoNotContact.get().getDoNotContact());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                // Refresh once the fragment animation has ended
                mRefreshAdapter = true;
            }
        }
    }

    private void showAddDoNotContact() {
        // The current list is handed to the member picker along with its flags.
        SelectMemberFragment selectMemberFragment = SelectMemberFragment.newInstance(false, true, false, DoNotContact.get().getDoNotContact());
        // The cast assumes the host activity is a BottomNavActivity; any other host would throw
        // ClassCastException here.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(selectMemberFragment);
        }
    }


    private class DoNotContactAdapter extends RecyclerView.Adapter<DoNotContactHolder> {

        private List<Member> mDoNotContact;

        private DoNotContactAdapter(List<Member> doNotContact) {
            mDoNotContact = doNotContact;
        }

        @Override
        public DoNotContactHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Any view type other than the member type gets a footer holder, matching
            // getItemViewType.
            if (viewType != RECYCLER_VIEW_TYPE_MEMBER) {
                return new FooterViewHolder(layoutInflater, parent);
            } else {
                return new MemberViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DoNotContactHolder doNotContactHolder,
                                     int position) {
            // With 3 members, positions 0 to 2 bind members and position 3 binds the footer, so
            // the casts match the holders that onCreateViewHolder made for those view types.
            if (position < mDoNotContact.size()) {
                Member doNotContact = mDoNotContact.get(position);
                ((MemberViewHolder) doNotContactHolder).bind(doNotContact);
            } else {
                ((FooterViewHolder) doNotContactHolder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // Add 1 for footer
            return mDoNotContact.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mDoNotContact.size()) {
                return RECYCLER_VIEW_TYPE_MEMBER;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list without notifying observers; updateAdapter follows this with
         * setAdapter, which triggers the rebind.
         */
        void setDoNotContact(List<Member> doNotContact) {
            mDoNotContact = doNotContact;
        }
    }


    /**
     * The base holder inflates the given layout and registers itself as the row's click listener.
     * Its onClick does nothing, so only subclasses that override it react to taps.
     */
    private abstract class DoNotContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DoNotContactHolder(LayoutInflater inflater,
                                   ViewGroup parent,
                                   int resource) {
            super(inflater.inflate(resource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }


    private class MemberViewHolder extends DoNotContactHolder {

        private Member mDoNotContact;
        private ProgressBar mProgressBar;
        private ImageView mPhotoImageView;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;
        private View mForegroundView;

        private MemberViewHolder(LayoutInflater inflater,
                                 ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_member);
            mForegroundView = itemView.findViewById(R.id.view_foreground);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            mPhotoImageView = (ImageView) itemView.findViewById(R.id.photo_imageview);
            mTitleTextView = (TextView) itemView.findViewById(R.id.name_textview);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon_imageview);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }

        /**
         * A null member leaves the holder as it was, including the member from its previous
         * binding.
         */
        private void bind(Member doNotContact) {
            if (doNotContact != null) {
                mDoNotContact = doNotContact;

                // The spinner stays visible until the photo loads or a placeholder replaces it.
                mProgressBar.setVisibility(View.VISIBLE);
                mTitleTextView.setText(mDoNotContact.getFullname());
                String usernameString = "(" + mDoNotContact.getUsername() + ")";
                mSubtitleTextView.setText(usernameString);
                mIconImageView.setImageResource(R.drawable.ic_list_do_not_contact);

                if (mDoNotContact.getMemberPhoto().getSmallURL() != null) {
                    // On success the photo is already set, so only the spinner is hidden; on error
                    // the gender placeholder is used instead.
                    mPicasso.load(mDoNotContact.getMemberPhoto().getSmallURL()).into(mPhotoImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            loadPhotoPlaceholder();
                        }
                    });
                } else {
                    // Cancelling any request left from this recycled view's earlier binding stops
                    // a late-arriving photo from replacing the placeholder.
                    mPicasso.cancelRequest(mPhotoImageView);
                    loadPhotoPlaceholder();
                }
            }
        }

        private void loadPhotoPlaceholder() {
            // Gender codes 2 and 3 select their own placeholder images; every other value uses the
            // generic one.
            switch (mDoNotContact.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_male);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_female);
                    break;
                default:
                    mPhotoImageView.setImageResource(R.drawable.no_photo);
                    break;
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            // A tap opens the member's details for the member bound to this row.
            MemberFragment memberFragment = MemberFragment.newInstance(mDoNotContact, true);
            showFragment(memberFragment, false);
        }
    }


    private class FooterViewHolder extends DoNotContactHolder {

        private TextView mTitleTextView;

        private FooterViewHolder(LayoutInflater inflater,
                                 ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);
            // The footer is informational: it is not clickable, and it takes the activity
            // background color so it does not look like a list row.
            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.list_footer_textview);
            mTitleTextView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // The footer text uses the app name from Branding at bind time, and the size is fixed
            // at 16sp.
            mTitleTextView.setText("This is a list of members who are not allowed to contact you through " +
                Branding.get(getActivity()).getAppName() + ".");
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }
}
