/*
 * Shows one member's profile as a vertical list and lets the signed-in user flag the account or
 * set a do-not-contact preference on it. Each refresh rebuilds an ordered list of row constants
 * from the Member. An inner adapter maps each constant to a view type and to a holder that fills
 * the row from that same Member. Loading, flag changes and preference changes are started through
 * Member or User. They finish in EventBus handlers on the main thread, which retitle the screen,
 * redraw the flag menu item and refresh the list. A list refresh requested while a transition
 * animation runs is held until the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Needs the Member argument passed to newInstance, because many methods use mMember without a null
 * check.
 */
public class MemberFragment extends BaseFragment {

    public static final String TAG = "QM_MemberFragment";

    /**
     * Bundle keys read back in onCreate; both values travel as Serializable.
     */
    private static final String ARGUMENT_MEMBER        = "member";
    private static final String ARGUMENT_PREVENT_CONTACT = "prevent_contact";

    /**
     * Menu item id used both to add the flag item in onPrepareOptionsMenu and to recognise it in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_FLAG = 1001;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private boolean mPreventContact;
    /**
     * Set by updateSectionsAndTitle when the row count changed; updateAdapter reattaches the
     * adapter when it is set and then clears it.
     */
    private boolean mUpdatedListItems;
    /**
     * True from the start to the end of a fragment transition animation; updateAdapter holds off
     * while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that a refresh was held back during an animation, so onAnimationEnd runs
     * updateAdapter once the animation finishes.
     */
    private boolean mRefreshAdapter;
    /**
     * Ordered LIST_ITEM_* values that describe the rows. The same list object is handed to
     * MemberAdapter, so it is refilled in place rather than replaced.
     */
    private List<Integer> mListItems;
    /**
     * The explain dialog, the error dialog and the preference bottom sheet are each built on first
     * use and reused for later showings.
     */
    private AlertDialog mExplainPreferenceDialog;
    private AlertDialog mErrorChangingPreferenceDialog;
    private BottomSheetDialog mSetPreferenceDialog;
    /**
     * Created by the first updateAdapter call that has rows to show; null until then.
     */
    private MemberAdapter mAdapter;

    private Member mMember;
    /**
     * Read by the done and failed flag handlers to learn which change was requested, since neither
     * handler reads its message.
     */
    private boolean mNewFlag; // whether or not to set or remove the flag
    /**
     * Copied into mMember only when the done message arrives; a failed save leaves the member's
     * preference as it was.
     */
    private int mNewPreference; // new preference being saved
    /**
     * Kept so updateOptionMenuItems can change the item's visibility and icon after the menu is
     * built; null until onPrepareOptionsMenu runs.
     */
    private MenuItem mFlagMenuItem;

    /**
     * Progress dialog shown while a flag or preference change is in flight; hidden in onPause and
     * dismissed in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Row identities, listed in no required order: updateSectionsAndTitle decides the row order,
     * and each MemberHolder stores one of these values as its tag.
     */
    private static final int LIST_ITEM_HEADER_PHOTO  = 1;
    private static final int LIST_ITEM_GENDER        = 2;
    private static final int LIST_ITEM_SMOKES        = 3;
    private static final int LIST_ITEM_JOINED        = 4;
    private static final int LIST_ITEM_ACTIVE        = 5;
    private static final int LIST_ITEM_SPEAKS        = 6;
    private static final int LIST_ITEM_ORGANIZATION  = 7;
    private static final int LIST_ITEM_ORG_SUBGROUP  = 8;
    private static final int LIST_ITEM_ORG_AFFILIATION = 9;
    private static final int LIST_ITEM_COMMUTE_DAYS    = 10;
    private static final int LIST_ITEM_DEPART_TIME = 11;
    private static final int LIST_ITEM_RETURN_TIME = 12;
    private static final int LIST_ITEM_PREFERENCE = 13;
    private static final int LIST_ITEM_HEADER_CONTACT  = 14;
    private static final int LIST_ITEM_CONTACT         = 15;
    private static final int LIST_ITEM_FOOTER          = 16;

    /**
     * View types returned by getItemViewType, one per row identity; a row value not listed there
     * gets the footer type.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_PHOTO  = 21;
    private static final int RECYCLER_VIEW_TYPE_GENDER        = 22;
    private static final int RECYCLER_VIEW_TYPE_SMOKES        = 23;
    private static final int RECYCLER_VIEW_TYPE_JOINED        = 24;
    private static final int RECYCLER_VIEW_TYPE_ACTIVE        = 25;
    private static final int RECYCLER_VIEW_TYPE_SPEAKS        = 26;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION  = 27;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP  = 28;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION = 29;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS  = 30;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME   = 31;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME   = 32;
    private static final int RECYCLER_VIEW_TYPE_PREFERENCE    = 33;
    private static final int RECYCLER_VIEW_TYPE_HEADER_CONTACT = 34;
    private static final int RECYCLER_VIEW_TYPE_CONTACT       = 35;
    private static final int RECYCLER_VIEW_TYPE_FOOTER        = 36;

    /**
     * Autoboxes preventContact to a Boolean so it can be stored with putSerializable, and onCreate
     * casts it back to boolean.
     */
    public static MemberFragment newInstance(Member member, boolean preventContact) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_MEMBER, member);
        args.putSerializable(ARGUMENT_PREVENT_CONTACT, preventContact);
        MemberFragment fragment = new MemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process arguments
        Bundle args = getArguments();
        // A missing key leaves mMember null or mPreventContact false.
        if (args != null) {
            if (args.containsKey(ARGUMENT_MEMBER)) {
                mMember = (Member) args.getSerializable(ARGUMENT_MEMBER);
            }
            if (args.containsKey(ARGUMENT_PREVENT_CONTACT)) {
                mPreventContact = (boolean) args.getSerializable(ARGUMENT_PREVENT_CONTACT);
            }
        }

        // Starts empty, so updateAdapter does nothing and the first updateSectionsAndTitle
        // compares its row count against zero.
        mListItems = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView. EventBus refuses to register the same
        // subscriber twice, so each view creation must be matched by that unregister.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // matchActivityBackgroundColor is inherited from BaseFragment.
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off; the profile reloads only through onResume.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Stays visible until updateProgressBar runs after a load has finished or failed.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Without this the framework never calls onPrepareOptionsMenu, where the flag item is
        // created.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Loads the requested animation here so a listener can watch its start and end, which drive
     * the deferred adapter refresh.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id; zero means none was requested, so the default
        // handling runs and mFragmentAnimating stays false.
        if (nextAnim>0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    // Replays the refresh that updateAdapter deferred while the animation ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return (anim);
        } else {
            return (super.onCreateAnimation(transit, enter, nextAnim));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Proceeds only when BaseFragment's updateMeFragment() is true or the overlay back stack
        // has entries; setTitle repeats the same test.
        if (updateMeFragment() || getOverlayBackStackCount() > 0) {

            setTitle();

            // A null updated date means the member was never loaded, so a fetch starts. Otherwise
            // the loaded data is drawn at once by calling the got-member handler directly.
            if (mMember.getUpdatedDate() == null) {
                fetchMember();
            } else {
                // trigger the UI to update
                onGotMemberMessage(null);
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds nothing here; the flag item is added in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item already in the menu, so the flag action is the only visible item on
        // this screen.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        // updateOptionMenuItems sets the new item's visibility and icon right away from the
        // member's load and flag state.
        mFlagMenuItem = menu.add(Menu.NONE, MENU_ITEM_FLAG, Menu.NONE, "Flag");
        mFlagMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        updateOptionMenuItems();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only the flag item returns true; any other id returns false and is left to other
        // handlers.
        switch (item.getItemId()) {
            case MENU_ITEM_FLAG:
                // user pressed the flag icon
                showFlagOptions();
                result = true;
                break;
            default:
                break;
        }

        return (result);
    }

    @Override
    public void onPause() {
        super.onPause();
        // hide keeps the dialog for later reuse; dismiss happens only when the view is destroyed.
        mSystemActivityDialog.hide();
    }

    /**
     * Ends the EventBus registration made in onCreateView, so the handlers below stop receiving
     * messages once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hands the load to the Member itself; onGotMemberMessage and onFailedToGetMemberMessage are
     * the handlers here that redraw afterwards.
     */
    private void fetchMember() {
        mMember.fetchMember(getContext());
    }

    /**
     * Never reads its message argument, which lets onResume call it with null.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotMemberMessage(Member.GotMemberMessage message) {
        setTitle();
        // Rows must be rebuilt before updateUI so the adapter sees the new row list and the
        // size-change flag.
        updateSectionsAndTitle();
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetMemberMessage(Member.FailedToGetMemberMessage message) {
        // The row list is not rebuilt here. After a failed first load the list stays empty, and
        // only the progress bar and empty-text message change.
        updateOptionMenuItems();
        updateUI();
    }

    /**
     * Rebuilds the row order from the member's current data. Example: a logged-out user viewing a
     * member with no organization, contact allowed, gets nine rows: photo, gender, smokes, joined,
     * speaks, preference, contact header, contact and footer. Logging in adds the active row, for
     * ten.
     */
    private void updateSectionsAndTitle() {
        List<Integer> listItems = new ArrayList<>();

        // Photo and about section
        listItems.add(LIST_ITEM_HEADER_PHOTO);

        // All other sections
        listItems.add(LIST_ITEM_GENDER);
        listItems.add(LIST_ITEM_SMOKES);
        listItems.add(LIST_ITEM_JOINED);
        // The last-active row is offered only to a logged-in user.
        if (User.get(getActivity()).isLoggedIn()) {
            listItems.add(LIST_ITEM_ACTIVE);
        }
        listItems.add(LIST_ITEM_SPEAKS);
        // Subgroup, affiliation, commute days, depart time and return time are all nested in this
        // block. A member without an organization name shows none of those rows, even if the
        // values are set.
        if (mMember.getOrganization() != null && mMember.getOrganization().getName() != null &&
                mMember.getOrganization().getName().length() > 0) {
            listItems.add(LIST_ITEM_ORGANIZATION);

            if (mMember.getOrganization().getSelectedSubgroup() != null &&
                    mMember.getOrganization().getSelectedSubgroup().getName() != null &&
                    mMember.getOrganization().getSelectedSubgroup().getName().length() > 0) {
                listItems.add(LIST_ITEM_ORG_SUBGROUP);
            }
            if (mMember.getOrganization().getSelectedAffiliation() != null &&
                    mMember.getOrganization().getSelectedAffiliation().getName() != null &&
                    mMember.getOrganization().getSelectedAffiliation().getName().length() > 0) {
                listItems.add(LIST_ITEM_ORG_AFFILIATION);
            }

            if (mMember.getCommuteDays() != null && mMember.getCommuteDays().size() > 0) {
                listItems.add(LIST_ITEM_COMMUTE_DAYS);
            }
            // A time of zero or below counts as unset and gets no row.
            if (mMember.getDepartTime() > 0) {
                listItems.add(LIST_ITEM_DEPART_TIME);
            }
            if (mMember.getReturnTime() > 0) {
                listItems.add(LIST_ITEM_RETURN_TIME);
            }
        }

        listItems.add(LIST_ITEM_PREFERENCE);
        // The contact header and contact row are dropped together when the fragment was opened
        // with preventContact.
        if (!mPreventContact) {
            listItems.add(LIST_ITEM_HEADER_CONTACT);
            listItems.add(LIST_ITEM_CONTACT);
        }
        listItems.add(LIST_ITEM_FOOTER);

        // force the adapter refresh?
        mUpdatedListItems = (listItems.size() != mListItems.size());

        // Only a change in size is detected above; a same-length list with different rows is
        // redrawn through notifyDataSetChanged. Clearing and refilling keeps the list object the
        // adapter already holds.
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    private void setTitle() {

        // When this test fails, the activity title is left unchanged.
        if (updateMeFragment() || getOverlayBackStackCount() > 0) {
            if (getActivity() != null) {

                Drawable drawable = null;
                // A preference of -1 is the do-not-contact state, shown as an icon before the
                // username.
                if (mMember.getMemberPreference() == -1) {
                    drawable = getResources().getDrawable(R.drawable.ic_list_do_not_contact);
                }

                if (drawable != null) {
                    // Five spaces pad the name, and the image span replaces the first three, so
                    // the title reads as the icon, two spaces, then the username.
                    SpannableString spanString = new SpannableString("     " + mMember.getUsername());
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    spanString.setSpan(span, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    getActivity().setTitle(spanString);
                } else {
                    getActivity().setTitle(mMember.getUsername());
                }
            }
        }
    }

    /**
     * Does nothing until onPrepareOptionsMenu has created the flag item.
     */
    private void updateOptionMenuItems() {
        if ( mFlagMenuItem != null ) {
            // The flag action is shown only when no load is running and the last load did not
            // fail; otherwise it is hidden.
            if ( !mMember.isGettingMember() && mMember.getErrorGettingMember() == null) {
                mFlagMenuItem.setVisible(true);
                mFlagMenuItem.setTitle("Flag");

                // MULTIPLY tints the drawable: the filled icon turns red when the member is
                // flagged, and the outline icon is tinted white otherwise.
                if ( mMember.getFlag().isRed()) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_action_flag_filled);
                    drawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorRed, null), PorterDuff.Mode.MULTIPLY);
                    mFlagMenuItem.setIcon(drawable);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_action_flag);
                    drawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null), PorterDuff.Mode.MULTIPLY);
                    mFlagMenuItem.setIcon(drawable);
                }
            } else {
                mFlagMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Called after loads and preference saves; the progress state is updated before the list.
     */
    public void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Once loading stops there are three outcomes. A loaded member clears the message, a failed
     * load with no data shows the connection hint, and any other state leaves the message blank.
     * INVISIBLE keeps the bar's layout space.
     */
    private void updateProgressBar() {

        if (mMember.isGettingMember()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            // stop progress bar
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            // and set note if we don't have any member
            if (mMember.getUpdatedDate() != null) {
                mEmptyListTextView.setText("");
            } else if (mMember.getErrorGettingMember() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("");
            }

        }

    }

    private void updateAdapter() {

        // Does nothing while the fragment is detached or before any rows exist, so an early
        // failure or a late message leaves the RecyclerView alone.
        if (isAdded() && mListItems != null && mListItems.size() > 0) {

            // While a transition runs the refresh is only recorded; onAnimationEnd calls this
            // method again when the animation finishes.
            if (mFragmentAnimating) {
                // Defer refresh until we're done animating
                mRefreshAdapter = true;
            } else {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new MemberAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || mRecyclerView.getAdapter() == null) {
                    // List item count changed so refresh the entire adapter
                    mUpdatedListItems = false;
                    // setListItems receives the same list object the adapter already holds.
                    // Calling setAdapter again makes the RecyclerView discard its holders and bind
                    // every row from scratch.
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    // List item count has not changed so repaint existing items
                    mAdapter.notifyDataSetChanged();
                }

            }

        }

    }

    /**
     * Chooses one of three dialogs: remove your own flag, already flagged by someone else, or
     * offer to flag. In each one the action sits on the negative button and Cancel or OK on the
     * positive button.
     */
    private void showFlagOptions() {
        if (getActivity() != null) {
            // deciding if we should present the option to set the flag or remove it

            if (mMember.getFlag().isRed()) {
                // the member is flagged, so the flag may be removed
                if (mMember.getFlag().getFlaggerId() == User.get(getActivity()).getMemberId()) {
                    // only we can remove it
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Flag");
                    // The -1 is passed to Format.dateWithTimeZoneId as it stands.
                    builder.setMessage("You flagged this on " + Format.get().dateWithTimeZoneId(mMember.getFlag().getDate(), -1));
                    builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            changeFlag(false);
                        }
                    });
                    builder.setPositiveButton(android.R.string.cancel, null);
                    builder.show();
                } else {
                    // some other user already flagged it
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Flag");
                    builder.setMessage("This account has already been flagged and we are looking into it.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            } else {
                // we can flag the member
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Flag");
                builder.setMessage("If you feel this member\u2019s account contains highly inappropriate information, please flag it.");
                builder.setNegativeButton("Flag", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changeFlag(true);
                    }
                });
                builder.setPositiveButton(android.R.string.cancel, null);
                builder.show();
            }

        }
    }

    /**
     * Stores the requested value before the call, so the later done or failed handler can act on
     * it.
     */
    private void changeFlag(boolean value){
        mNewFlag = value;

        mSystemActivityDialog.showUpdating(true);
        User.get(getActivity()).changeMemberFlag(getActivity(), mNewFlag, mMember.getMemberId());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onChangeMemberFlagDoneMessage(User.ChangeMemberFlagDoneMessage message) {
        if (mNewFlag) {
            mMember.getFlag().setRed(true);
            mMember.getFlag().setDate(new Date());
            mMember.getFlag().setFlaggerId(User.get(getActivity()).getMemberId());
        } else {
            mMember.getFlag().setRed(false);
            mMember.getFlag().setDate(null);
            mMember.getFlag().setFlaggerId(0);
        }

        mSystemActivityDialog.hide();
        updateOptionMenuItems();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToChangeMemberFlagMessage(User.FailedToChangeMemberFlagMessage message) {

        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15  Oops");
        if (mNewFlag) {
            builder.setMessage("Sorry, we couldn't flag this account. Please check your Internet connection and try again.");
        } else {
            builder.setMessage("Sorry, we couldn't remove your flag. Please check your Internet connection and try again.");
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();

    }

    /**
     * Its only callers check first that the website is non-empty; the parsed Uri goes to whatever
     * activity handles ACTION_VIEW for it.
     */
    private void showOrgWebsite() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mMember.getOrganization().getWebsite()));
        startActivity(i);
    }

    /**
     * The preference row calls this only when the preference is -1, the case this dialog sets a
     * title and message for; Change opens the bottom sheet.
     */
    private void showCurrentPreferenceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mMember.getMemberPreference() == -1) {
            builder.setTitle("Do-not-contact");
            builder.setMessage("You're not too fond of this member.");
        }

        builder.setNegativeButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showChangePreferenceDialog();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();

    }

    /**
     * Built once and reused, so its text and the Set Pref. action are fixed at first use.
     */
    private void showExplainPreferenceDialog() {

        if (mExplainPreferenceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Member Preference");
            builder.setMessage("This feature lets you set a member preference.  If you don't want them to contact you, specify \"do not contact\".");
            builder.setNegativeButton("Set Pref.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showChangePreferenceDialog();
                }
            });
            builder.setPositiveButton(android.R.string.cancel, null);
            mExplainPreferenceDialog = builder.create();
        }

        mExplainPreferenceDialog.show();

    }

    /**
     * Builds the bottom sheet once and shows the same instance after that. The first option saves
     * -1 (do not contact) and the second saves 0 (no preference); the third is shown with empty
     * text and no image.
     */
    private void showChangePreferenceDialog() {
        if (mMember != null) {

            if (mSetPreferenceDialog == null) {

                // Inflated with the RecyclerView as parent so its layout params resolve, but not
                // attached to it.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);

                LinearLayout option1 = dialogView.findViewById(R.id.option1_layout);
                LinearLayout option2 = dialogView.findViewById(R.id.option2_layout);
                LinearLayout option3 = dialogView.findViewById(R.id.option3_layout);

                option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the sheet first, then starts the save, which shows the progress
                        // dialog.
                        mSetPreferenceDialog.hide();
                        changePreference(-1);
                    }
                });
                option2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSetPreferenceDialog.hide();
                        changePreference(0);
                    }
                });

                TextView headerText          = dialogView.findViewById(R.id.header_textview);
                TextView option1TextView     = dialogView.findViewById(R.id.option1_textview);
                TextView option2TextView     = dialogView.findViewById(R.id.option2_textview);
                TextView option3TextView     = dialogView.findViewById(R.id.option3_textview);
                ImageView option1ImageView   = dialogView.findViewById(R.id.option1_imageview);
                ImageView option2ImageView   = dialogView.findViewById(R.id.option2_imageview);
                ImageView option3ImageView   = dialogView.findViewById(R.id.option3_imageview);

                headerText.setText("Set preference");
                option1TextView.setText("Do not contact");
                option2TextView.setText("No preference");
                option3TextView.setText("");

                option1ImageView.setImageResource(R.drawable.ic_list_do_not_contact);
                // A resource id of 0 clears any image.
                option2ImageView.setImageResource(0);
                option3ImageView.setImageResource(0);

                if (getActivity() != null) {
                    mSetPreferenceDialog = new BottomSheetDialog(getActivity());
                    mSetPreferenceDialog.setContentView(dialogView);
                }
            }

            mSetPreferenceDialog.show();
        }

    }

    /**
     * Keeps the value in mNewPreference, because only the done handler writes it into the member.
     */
    private void changePreference(int newPreference) {
        mSystemActivityDialog.showSaving(true);
        mNewPreference = newPreference;
        User.get(getActivity()).changeMemberPreference(getActivity(), newPreference, mMember.getMemberId());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onChangeMemberPreferenceDoneMessage(User.ChangeMemberPreferenceDoneMessage message) {

        // Applies the change locally from mNewPreference rather than from the message, then
        // redraws the title icon and the preference row.
        mMember.setMemberPreference(mNewPreference);

        mSystemActivityDialog.hide();

        setTitle();
        updateUI();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onChangeMemberPreferenceFailedMessage(User.ChangeMemberPreferenceFailedMessage message) {

        mSystemActivityDialog.hide();

        // Built on the first failure; later failures show the same dialog again.
        if (mErrorChangingPreferenceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't change your preference. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorChangingPreferenceDialog = builder.create();
        }

        mErrorChangingPreferenceDialog.show();

    }

    // Private classes

    private abstract class MemberHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Inflates the row layout and sends row clicks to onClick below; each subclass decides
         * whether its row is clickable.
         */
        private MemberHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Despite the parameter name, every subclass passes the row's LIST_ITEM_* value, not its
         * adapter position; onClick reads that value back from the tag.
         */
        private void bind (int position) {
            itemView.setTag(position);
        }

        @Override
        public void onClick(View view) {
            // The tag is the row constant set in bind, so only the contact row reacts to a click;
            // all other rows ignore it.
            int position = (int) view.getTag();

            if (position == LIST_ITEM_CONTACT) {
                ContactMemberFragment fragment = ContactMemberFragment.newInstance(mMember);
                // The cast assumes the host is a BottomNavActivity; the null check covers only a
                // fragment with no activity.
                BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                if (bottomNavActivity != null) {
                    bottomNavActivity.changeFragment( fragment );
                }
            }
        }

    }

    /**
     * Works on the fragment's shared row list; the constant at each position decides both the view
     * type and how the holder is bound.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberHolder> {

        /**
         * Shadows the fragment's field of the same name and refers to the same list object.
         */
        List<Integer> mListItems;

        private MemberAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public int getItemViewType(int position) {

            int itemViewType;
            // Footer is the default, so any value outside the listed constants is also drawn as a
            // footer.
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_PHOTO:
                    itemViewType = RECYCLER_VIEW_TYPE_HEADER_PHOTO;
                    break;
                case LIST_ITEM_GENDER:
                    itemViewType = RECYCLER_VIEW_TYPE_GENDER;
                    break;
                case LIST_ITEM_SMOKES:
                    itemViewType = RECYCLER_VIEW_TYPE_SMOKES;
                    break;
                case LIST_ITEM_JOINED:
                    itemViewType = RECYCLER_VIEW_TYPE_JOINED;
                    break;
                case LIST_ITEM_ACTIVE:
                    itemViewType = RECYCLER_VIEW_TYPE_ACTIVE;
                    break;
                case LIST_ITEM_SPEAKS:
                    itemViewType = RECYCLER_VIEW_TYPE_SPEAKS;
                    break;
                case LIST_ITEM_ORGANIZATION:
                    itemViewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    itemViewType = RECYCLER_VIEW_TYPE_ORG_SUBGROUP;
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    itemViewType = RECYCLER_VIEW_TYPE_ORG_AFFILIATION;
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    itemViewType = RECYCLER_VIEW_TYPE_COMMUTE_DAYS;
                    break;
                case LIST_ITEM_DEPART_TIME:
                    itemViewType = RECYCLER_VIEW_TYPE_DEPART_TIME;
                    break;
                case LIST_ITEM_RETURN_TIME:
                    itemViewType = RECYCLER_VIEW_TYPE_RETURN_TIME;
                    break;
                case LIST_ITEM_PREFERENCE:
                    itemViewType = RECYCLER_VIEW_TYPE_PREFERENCE;
                    break;
                case LIST_ITEM_HEADER_CONTACT:
                    itemViewType = RECYCLER_VIEW_TYPE_HEADER_CONTACT;
                    break;
                case LIST_ITEM_CONTACT:
                    itemViewType = RECYCLER_VIEW_TYPE_CONTACT;
                    break;
                default:
                    itemViewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
            }

            return(itemViewType);
        }

        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            MemberHolder holder;
            // Twelve detail row types share one title-text-image holder; bind decides what each
            // one shows.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_PHOTO:
                    holder = new PhotoAboutViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_CONTACT:
                    holder = new HeaderViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_CONTACT:
                    holder = new TitleIconViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_GENDER:
                case RECYCLER_VIEW_TYPE_SMOKES:
                case RECYCLER_VIEW_TYPE_JOINED:
                case RECYCLER_VIEW_TYPE_SPEAKS:
                case RECYCLER_VIEW_TYPE_ACTIVE:
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                case RECYCLER_VIEW_TYPE_ORG_SUBGROUP:
                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION:
                case RECYCLER_VIEW_TYPE_COMMUTE_DAYS:
                case RECYCLER_VIEW_TYPE_DEPART_TIME:
                case RECYCLER_VIEW_TYPE_RETURN_TIME:
                case RECYCLER_VIEW_TYPE_PREFERENCE:
                    holder = new TitleTextImageViewHolder(inflater, parent);
                    break;
                default:
                    holder = new FooterViewHolder(inflater, parent);
                    break;
            }

            return (holder);
        }

        @Override
        public void onBindViewHolder(MemberHolder holder, int position) {
            // The casts rely on getItemViewType having produced the matching holder for the same
            // constant. The two switches must stay in step, or a ClassCastException follows.
            int itemViewType = mListItems.get(position);
            switch (itemViewType) {
                case LIST_ITEM_HEADER_PHOTO:
                    ((PhotoAboutViewHolder) holder).bind(itemViewType);
                    break;
                case LIST_ITEM_HEADER_CONTACT:
                    ((HeaderViewHolder) holder).bind(itemViewType);
                    break;
                case LIST_ITEM_CONTACT:
                    ((TitleIconViewHolder) holder).bind(itemViewType);
                    break;
                case LIST_ITEM_GENDER:
                case LIST_ITEM_SMOKES:
                case LIST_ITEM_JOINED:
                case LIST_ITEM_SPEAKS:
                case LIST_ITEM_ACTIVE:
                case LIST_ITEM_ORGANIZATION:
                case LIST_ITEM_ORG_SUBGROUP:
                case LIST_ITEM_ORG_AFFILIATION:
                case LIST_ITEM_COMMUTE_DAYS:
                case LIST_ITEM_DEPART_TIME:
                case LIST_ITEM_RETURN_TIME:
                case LIST_ITEM_PREFERENCE:
                    ((TitleTextImageViewHolder) holder).bind(itemViewType);
                    break;
                default:
                    ((FooterViewHolder) holder).bind(itemViewType);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Its only caller passes the fragment's own list, so this reassigns the same object.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }

    }

    /**
     * Top row: the member photo with a loading spinner, and a text block built from the about text
     * and travel preferences.
     */
    private class PhotoAboutViewHolder extends MemberHolder {

        private ProgressBar mProgressBar;
        private TextView mTitleTextView;
        private ImageView mPhotoImageView;

        private PhotoAboutViewHolder (LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_member_details);

            // Find views
            mProgressBar     = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            mTitleTextView   = (TextView) itemView.findViewById(R.id.title_textview);
            mPhotoImageView  = (ImageView) itemView.findViewById(R.id.image_view);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mPhotoImageView.setClickable(false);

        }

        private void bind(int position) {
            super.bind( position );

            // When a large photo URL exists, Picasso loads it asynchronously: success hides the
            // spinner and failure falls back to the gender placeholder. With no URL the
            // placeholder is used at once.
            if (mMember.getMemberPhoto().getLargeURL() != null) {
                Picasso.get()
                        .load(mMember.getMemberPhoto().getLargeURL())
                        .into(mPhotoImageView, new Callback() {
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
                loadPhotoPlaceholder();
            }

            StringBuilder builder = new StringBuilder();

            // The about text is wrapped in double quotes when it is present.
            if (mMember.getAboutMe() != null && mMember.getAboutMe().length() > 0) {
                builder.append('"');
                builder.append(mMember.getAboutMe());
                builder.append('"');
            }

            List<String> results = new ArrayList<>();

            if (mMember.getTravelCriteria() != null) {
                // Rideshare adds two entries, so a member with only rideshare set reads
                // "carpooling or vanpooling".
                if (mMember.getTravelCriteria().isRideshare()) {
                    results.add("carpooling");
                    results.add("vanpooling");
                }
                if (mMember.getTravelCriteria().isBike()) {
                    results.add("biking");
                }
                if (mMember.getTravelCriteria().isWalk()) {
                    results.add("walking");
                }
                if (mMember.getTravelCriteria().isTransit()) {
                    results.add("taking transit");
                }
            }

            // The entries become one phrase: the first is plain, middle ones follow commas, and
            // the last follows "or". Example: rideshare and bike give "Will consider carpooling,
            // vanpooling or biking with ".
            if (results.size() > 0) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }

                builder.append("Will consider ");
                for (int i=0; i< results.size(); i++) {
                    String s = results.get(i);
                    if (i == 0) {
                        builder.append(s);
                    } else if (i+1 == results.size()) {
                        builder.append(" or ");
                        builder.append(s);
                    } else {
                        builder.append(", ");
                        builder.append(s);
                    }
                }
                builder.append(" with ");

                // Gender
                switch (mMember.getTravelCriteria().getGender()) {
                    case 2:
                        builder.append("male ");
                        break;
                    case 3:
                        builder.append("female ");
                        break;
                    case 4:
                        builder.append("non-binary ");
                        break;
                }

                // Smoking preference
                switch (mMember.getTravelCriteria().getSmoke()) {
                    case 2:
                        builder.append("non-smokers");
                        break;
                    case 3:
                        builder.append("smokers");
                        break;
                    default:
                        builder.append("members");
                        break;
                }

                builder.append(".");
            }

            // With no about text and no travel entries the builder is empty, and the text view is
            // cleared.
            mTitleTextView.setText(builder);
        }

        /**
         * Picks the placeholder from the member's gender code: 2 and 3 have their own images and
         * any other code gets the generic one. The spinner is hidden in every case.
         */
        private void loadPhotoPlaceholder() {
            // set default member placeholder image

            switch (mMember.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_male);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_female);
                    break;
                default:
                    mPhotoImageView.setImageResource(R.drawable.no_photo);
            }

            mProgressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shared holder for the twelve label, value and optional info-icon rows.
     */
    private class TitleTextImageViewHolder extends MemberHolder {

        private TextView mTitleTextView;
        private BaseTextViewButton mTextTextView;
        private ImageView mImageView;

        private TitleTextImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_text_image);

            itemView.setOnClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.offer_text_view);
            mTextTextView  = (BaseTextViewButton) itemView.findViewById(R.id.text_text_view);
            mImageView     = (ImageView) itemView.findViewById(R.id.image_view);

            // The info icon tint is applied once per holder, not on each bind.
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

        }

        private void bind(int listItemPosition) {
            super.bind( listItemPosition );

            // Holders are reused across row types, so each bind first resets clickability,
            // listeners and the value colour; the organization and preference rows then set their
            // own.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextTextView.setClickable(false);
            mTextTextView.setOnClickListener(null);
            mImageView.setClickable(false);
            mImageView.setOnClickListener(null);

            if (getActivity() != null) {
                mTextTextView.setTextColor(getActivity().getResources().getColor(R.color.colorGray));
            }

            // Switches on the row constant passed in through bind.
            switch (listItemPosition) {
                case LIST_ITEM_GENDER:
                    mTitleTextView.setText("Gender:");
                    // Gender codes 3, 2 and 4 map to words; any other code shows "-".
                    mTextTextView.setText(mMember.getGender() == 3 ? "female" :
                            (mMember.getGender() == 2 ? "male" :
                                    (mMember.getGender() == 4 ? "non-binary" : "-")));
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_SMOKES:
                    mTitleTextView.setText("Smokes:");
                    // Smokes code 2 shows "no" and 3 shows "yes"; anything else shows "-".
                    mTextTextView.setText(mMember.getSmokes() == 2 ? "no" :
                            (mMember.getSmokes() == 3 ? "yes" : "-"));
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_JOINED:
                    mTitleTextView.setText("Joined:");
                    // A null join date shows "-"; otherwise the date goes through
                    // Format.dateWithTimeZoneId with -1.
                    mTextTextView.setText(mMember.getJoinDate() != null ? Format.get().dateWithTimeZoneId(mMember.getJoinDate(), -1) : "-" );
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_ACTIVE:
                    mTitleTextView.setText("Active:");
                    mTextTextView.setText(mMember.getLastActiveDate() != null ? Format.get().dateWithTimeZoneId(mMember.getLastActiveDate(), -1) : "-" );
                    mImageView.setVisibility(View.VISIBLE);
                    // The info icon on the active row opens a dialog whose text depends on how
                    // long ago the member was active.
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String message;
                            String title;

                            Date now = new Date();
                            Date lastActiveDate = (mMember.getLastActiveDate() != null) ?
                                    mMember.getLastActiveDate(): new Date(0);
                            // A missing last-active date counts from the epoch, so it always falls
                            // in the long-idle branch. Example: a member last seen 120 days ago is
                            // 10,368,000 seconds back, above 8,640,000 (100 × 86,400), so the
                            // dialog says "Been a While".
                            long secondsSinceLastSeen = (now.getTime() - lastActiveDate.getTime()) / 1000;

                            // more than 100 days
                            if (secondsSinceLastSeen > 8640000L) {
                                title = "\uD83D\uDE34 Been a While";
                                message =  "This member hasn't used " +
                                        Branding.get(getActivity()).getAppName() +
                                        " recently.  However, you still might want to contact them." +
                                        " Heck, you might be just the person they've been waiting" +
                                        " to hear from!";

                            } else {
                                title = "\uD83D\uDE0E Active Member";
                                message = "This member has recently used " +
                                        Branding.get(getActivity()).getAppName() +
                                        " and is more likely to respond if you contact them.";
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_SPEAKS:
                    mTitleTextView.setText("Speaks:");
                    // Languages are joined with a comma and a space, so two entries show as "A,
                    // B".
                    mTextTextView.setText(TextUtils.join(", ", mMember.getLanguages()));
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mTitleTextView.setText("Org:");

                    // The organization name becomes a link only when a website is also set; the
                    // colour change and listener add back what the reset at the start of bind
                    // removed.
                    if (mMember.getOrganization() != null && mMember.getOrganization().getName() != null && mMember.getOrganization().getName().length() > 0) {
                        mTextTextView.setText(mMember.getOrganization().getName());
                        if (mMember.getOrganization().getWebsite() != null && mMember.getOrganization().getWebsite().length() > 0) {
                            mTextTextView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                            mTextTextView.setClickable(true);
                            mTextTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showOrgWebsite();
                                }
                            });
                        }
                    } else {
                        mTextTextView.setText("no organization");
                    }

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    // The info icon describes the organization; its "More" button, which opens the
                    // website, appears only when a website is set.
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mMember.getOrganization() != null && mMember.getOrganization().getName() != null && mMember.getOrganization().getName().length() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83C\uDFE2 Organization");
                                builder.setMessage("This member is affiliated with " + mMember.getOrganization().getName());
                                if (!TextUtils.isEmpty(mMember.getOrganization().getWebsite())) {
                                    builder.setNegativeButton("More", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showOrgWebsite();
                                        }
                                    });
                                }
                                builder.setPositiveButton(android.R.string.cancel, null);
                                builder.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83C\uDFE2 Organization");
                                builder.setMessage("This member hasn't told us where they work or commute.");
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.show();
                            }
                        }
                    });
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    // A non-empty subgroup descriptor becomes the label; for example, a descriptor
                    // of "Team" gives "Team:". Otherwise the label is "Subgroup:".
                    if (mMember.getOrganization() != null &&
                            mMember.getOrganization().getSubgroupDescriptor() != null &&
                            mMember.getOrganization().getSubgroupDescriptor().length() > 0) {
                        mTitleTextView.setText(mMember.getOrganization().getSubgroupDescriptor() + ":");
                    } else {
                        mTitleTextView.setText("Subgroup:");
                    }
                    if (mMember.getOrganization() != null &&
                            mMember.getOrganization().getSelectedSubgroup() != null &&
                            mMember.getOrganization().getSelectedSubgroup().getName() != null &&
                            mMember.getOrganization().getSelectedSubgroup().getName().length() > 0) {
                        mTextTextView.setText(mMember.getOrganization().getSelectedSubgroup().getName());
                    } else {
                        mTextTextView.setText("-");
                    }
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mTitleTextView.setText("Affiliation:");
                    if (mMember.getOrganization() != null &&
                            mMember.getOrganization().getSelectedAffiliation() != null &&
                            mMember.getOrganization().getSelectedAffiliation().getName() != null &&
                            mMember.getOrganization().getSelectedAffiliation().getName().length() > 0) {
                        mTextTextView.setText(mMember.getOrganization().getSelectedAffiliation().getName());
                    } else {
                        mTextTextView.setText("-");
                    }
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    mTitleTextView.setText("Commute:");
                    // Commute days are formatted by Calendar.daysOfWeek; this row exists only when
                    // the list is non-empty.
                    mTextTextView.setText(Calendar.get().daysOfWeek(mMember.getCommuteDays()));
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Commute Days");
                            builder.setMessage("These are the days of the week this member typically commutes.");
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_DEPART_TIME:
                    mTitleTextView.setText("Depart:");
                    // Zero or below would show "-", but updateSectionsAndTitle adds this row only
                    // for positive times; the same holds for the return row.
                    mTextTextView.setText((mMember.getDepartTime() > 0) ? Format.get().timeFromMinutes(mMember.getDepartTime()) : "-");
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mTitleTextView.setText("Return:");
                    mTextTextView.setText((mMember.getReturnTime() > 0) ? Format.get().timeFromMinutes(mMember.getReturnTime()) : "-");
                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_PREFERENCE:
                    mTitleTextView.setText("Pref:");
                    if (getActivity() != null) {
                        mTextTextView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    // A preference of -1 shows only the do-not-contact icon, drawn through a
                    // five-space string whose first three characters the image span covers; any
                    // other value shows "no preference".
                    Drawable drawable = null;
                    if (mMember.getMemberPreference() == -1) {
                        // Add do not contact icon
                        drawable = getResources().getDrawable(R.drawable.ic_list_do_not_contact);
                    }

                    if (drawable != null) {
                        SpannableString spanString = new SpannableString("     ");
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                        spanString.setSpan(span, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        mTextTextView.setText(spanString);
                    } else {
                        mTextTextView.setText("no preference");
                    }

                    // In this row the value is clickable whatever the preference is.
                    mTextTextView.setClickable(true);
                    mTextTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With do-not-contact set, the current-state dialog comes first and
                            // offers Change; otherwise the change sheet opens directly.
                            if (mMember.getMemberPreference() == -1) {
                                showCurrentPreferenceDialog();
                            } else {
                                showChangePreferenceDialog();
                            }
                        }
                    });

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    // The info icon opens the cached explanation dialog, whose Set Pref. button
                    // leads to the same change sheet.
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showExplainPreferenceDialog();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Contact row: a tinted message icon and a "Contact" label. Clicks reach MemberHolder.onClick,
     * which opens ContactMemberFragment.
     */
    private class TitleIconViewHolder extends MemberHolder {

        private TextView mTitleTextView;
        private ImageView mIconImageView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);

            itemView.setOnClickListener(this);
            // Made clickable, unlike the other rows, because this is the only row
            // MemberHolder.onClick acts on.
            itemView.setClickable(true);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = (ImageView) itemView.findViewById(R.id.mode_image_view);

        }

        private void bind(int listItemPosition) {
            super.bind(listItemPosition);

            // The icon, tint and label are applied again on each bind, since the holder may be
            // reused.
            mIconImageView.setImageResource(R.drawable.ic_list_messages);
            mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), PorterDuff.Mode.SRC_IN);
            mTitleTextView.setText("Contact");

        }

    }

    /**
     * Header shown above the contact row; bind sets its text to empty for the contact header
     * constant.
     */
    private class HeaderViewHolder extends MemberHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(int listItemPosition) {
            super.bind(listItemPosition);

            switch (listItemPosition) {
                case LIST_ITEM_HEADER_CONTACT:
                    mTitleTextView.setText("");
                    break;
            }
        }

    }

    /**
     * Footer row with no content of its own; bind only stores its tag.
     */
    private class FooterViewHolder extends MemberHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind( position );
        }

    }

}
