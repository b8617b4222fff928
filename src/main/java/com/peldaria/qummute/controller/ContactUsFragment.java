/*
 * Shows a contact screen as a RecyclerView list of tappable help categories framed by a header row
 * and a footer row. Built with a positive type argument, it skips the list and opens the contact
 * form for that type after a delay in onResume. Otherwise it asks TopHelpTopics to fetch topics
 * and rebuilds the list when either the success or the failure event arrives on the main thread
 * through EventBus. The row codes in mListItems are shared by reference with the adapter, and
 * adapter updates wait while a fragment transition animation runs.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.TopHelpTopics;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactUsFragment extends BaseFragment {

  private static final String TAG = "QM_ContactUsFragment";

  /**
   * Value returned by getFragmentContainerType.
   */
  public static final int FRAGMENT_CONTAINER_TYPE = 2;

  private static final String ARGUMENT_TYPE = "contact_us_type";

  /**
   * View types returned by getItemViewType; they only choose which holder layout
   * onCreateViewHolder inflates, while the row codes below decide the text and the click action.
   */
  private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
  private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
  private static final int RECYCLER_VIEW_TYPE_TITLE = 3;

  /**
   * Row codes for the header and footer rows, kept apart from the 0 to 8 category codes so one
   * switch on a row code can tell every row apart.
   */
  private static final int HEADER_BRANDED = 18;
  private static final int HEADER_NOT_BRANDED = 19;
  private static final int FOOTER = 22;

  /**
   * Category row codes; each is also set as its row view's tag so onClick can map a tap back to an
   * action.
   */
  private static final int LIST_ITEM_SUPPORT = 0;
  private static final int LIST_ITEM_PARTNERING = 1;
  private static final int LIST_ITEM_MEDIA = 2;
  private static final int LIST_ITEM_GENERAL = 3;
  private static final int LIST_ITEM_BRAND = 4;
  private static final int LIST_ITEM_RIDEMATCHING = 5;
  private static final int LIST_ITEM_TRIPS = 6;
  private static final int LIST_ITEM_REWARD = 7;
  private static final int LIST_ITEM_ACCOUNT = 8;

  private RecyclerView mRecyclerView;
  private ContactUsAdapter mAdapter;

  /**
   * Ordered row codes for the list; the adapter holds a reference to this same list object.
   */
  private List<Integer> mListItems;

  /**
   * Type from newInstance, 0 when there are no arguments. A positive value makes onResume open the
   * form directly, and it is set to -1 after use so a later resume shows the list instead.
   */
  private int      mType;
  /**
   * Set when an adapter update was asked for mid-animation, so onAnimationEnd can apply it.
   */
  private boolean  mRefreshAdapter;
  private boolean  mFragmentAnimating;
  private SystemActivityDialog  mSystemActivityDialog;

  /**
   * The type goes into the arguments bundle so it is still there when the framework re-creates the
   * fragment.
   */
  public static ContactUsFragment newInstance(int type) {

    Bundle args = new Bundle();
    args.putInt(ARGUMENT_TYPE, type);

    ContactUsFragment fragment = new ContactUsFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      mType = args.getInt(ARGUMENT_TYPE);
    }

    // Starts empty; updateSectionsAndTitle fills it once a topics event arrives.
    mListItems = new ArrayList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Register on the event bus
    EventBus.getDefault().register(this);

    View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
    matchActivityBackgroundColor(view);

    mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    // Pull-to-refresh is turned off for this screen even though the layout includes it.
    swipeRefreshLayout.setEnabled(false);

    // The loading dialog shows as soon as the view exists; the topics event handlers hide it.
    mSystemActivityDialog = new SystemActivityDialog(getActivity());
    mSystemActivityDialog.showLoading(false);

    return view;
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

    // nextAnim is 0 when no animation resource was given, and only then is the superclass used.
    if (nextAnim > 0)  {

      Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
      animation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          mFragmentAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {

          // Applies any update that updateAdapter put off while the flag was true.
          mFragmentAnimating = false;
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
    // Example: newInstance(5) gives mType 5, so the first onResume posts showContactUsForm(5)
    // after the global delay and sets mType to -1; the next onResume fetches topics instead.
    if (mType > 0) {

      // The Handler binds to the thread calling onResume, the main thread, so the runnable runs
      // there.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {

          showContactUsForm(mType);
          mType = -1;
        }
      }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);

    } else {
      fetchTopHelpTopics();
    }
  }

  @Override
  public void onPause() {

    super.onPause();

    // Hidden rather than dismissed so the same dialog can show again after resume; onDestroyView
    // dismisses it.
    mSystemActivityDialog.hide();
  }

  @Override
  public void onDestroyView() {

    super.onDestroyView();

    mSystemActivityDialog.dismiss();

    // Unregister on the event bus
    EventBus.getDefault().unregister(this);
  }

  private void fetchTopHelpTopics () {

    mSystemActivityDialog.showLoading(false);
    // The result comes back as one of the two messages handled below.
    TopHelpTopics.get().fetchTopics(getActivity());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGotTopHelpTopicsMessage(TopHelpTopics.GotTopHelpTopicsMessage message) {

    // The rows built do not depend on the fetched topics; the topics only matter in onClick.
    mSystemActivityDialog.hide();
    updateSectionsAndTitle();
    updateUI();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFailedToGetTopHelpTopicsMessage(TopHelpTopics.FailedToGetTopHelpTopicsMessage message) {

    // On failure the same rows are built, so the screen still lists its categories.
    mSystemActivityDialog.hide();
    updateSectionsAndTitle();
    updateUI();
  }

  private void updateSectionsAndTitle () {

    // Clearing first keeps repeated events from adding the rows twice.
    mListItems.clear();
    // The branded list needs branding plus at least one of contact email or website. Example:
    // branded gives header, five categories and footer, 7 rows; otherwise header, four categories
    // and footer, 6 rows.
    if (Branding.get(getActivity()).isBranded() && (Branding.get(getActivity()).getContactEmail() != null || Branding.get(getActivity()).getContactWebsite() != null)) {
      mListItems.add(HEADER_BRANDED);
      mListItems.add(LIST_ITEM_RIDEMATCHING);
      mListItems.add(LIST_ITEM_TRIPS);
      mListItems.add(LIST_ITEM_REWARD);
      mListItems.add(LIST_ITEM_ACCOUNT);
      mListItems.add(LIST_ITEM_BRAND);
    } else {
      mListItems.add(HEADER_NOT_BRANDED);
      mListItems.add(LIST_ITEM_SUPPORT);
      mListItems.add(LIST_ITEM_PARTNERING);
      mListItems.add(LIST_ITEM_MEDIA);
      mListItems.add(LIST_ITEM_GENERAL);
    }

    mListItems.add(FOOTER);
  }

  private void setTitle () {

    if (getActivity() != null) {
      getActivity().setTitle("Contact us");
    }
  }

  private void updateUI() {

    updateAdapter();

  }

  private void updateAdapter() {

    // Does nothing while the fragment is not attached to an activity.
    if (isAdded()) {

      // During a transition animation the update is only flagged; onAnimationEnd calls this method
      // again.
      if (mFragmentAnimating == false) {
        mRefreshAdapter = false;

        if (mAdapter == null) {
          // The first call creates the adapter; later calls reuse it and hand it the list.
          mAdapter = new ContactUsAdapter(mListItems);
        } else {
          mAdapter.setListItems(mListItems);
        }

        // Setting the adapter again, even the same one, makes the RecyclerView reload its rows
        // from the current list.
        mRecyclerView.setAdapter(mAdapter);
      } else {
        mRefreshAdapter = true;
      }
    }
  }

  private void showContactUsForm (int type) {

    showFragment(ContactUsFormFragment.newInstance(type), true);
  }

  private void showContactUsTopHelpTopics () {

    showFragment(ContactUsTopHelpTopicsFragment.newInstance(), true);
  }

  @Override
  public int getFragmentContainerType() {
    return FRAGMENT_CONTAINER_TYPE;
  }

  @Override
  public String getTAG() {
    return TAG;
  }

  //region
  // Class RecyclerView.Adapter
  ////////////////////////////////////////////////

  private class ContactUsAdapter extends RecyclerView.Adapter<ContactUsHolder> {

    /**
     * The fragment's own list object, so clearing and refilling it there changes these rows too.
     */
    List<Integer> mListItems;

    private ContactUsAdapter(List<Integer> listItems) {

      mListItems = listItems;
    }

    @Override
    public ContactUsHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      ContactUsHolder holder;
      LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

      // Only header and footer have their own layouts; any other view type gets a title row.
      switch (viewType) {

        case RECYCLER_VIEW_TYPE_HEADER:
          holder = new HeaderViewHolder(layoutInflater, parent);
          break;
        case RECYCLER_VIEW_TYPE_FOOTER:
          holder = new FooterViewHolder(layoutInflater, parent);
          break;
        default:
          holder = new TitleViewHolder(layoutInflater, parent);
          break;
      }

      return holder;
    }

    @Override
    public void onBindViewHolder(ContactUsHolder holder, int position) {

      // The row code at this position picks the text. Each cast matches because getItemViewType
      // mapped the same code to the holder class created for it.
      int listItem = mListItems.get(position);
      switch (listItem) {
        //region
        case HEADER_BRANDED: {
          HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
          headerViewHolder.bind("I need help with", HEADER_BRANDED);
          break;
        }
        case HEADER_NOT_BRANDED: {
          HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
          headerViewHolder.bind("How can we help?", HEADER_NOT_BRANDED);
          break;
        }
        case LIST_ITEM_SUPPORT: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("I need to contact support", listItem);
          break;
        }
        case LIST_ITEM_PARTNERING: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("I'm interested in partnering", listItem);
          break;
        }
        case LIST_ITEM_MEDIA: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("I'm with the media", listItem);
          break;
        }
        case LIST_ITEM_GENERAL: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("I have a general inquiry", listItem);
          break;
        }
        case LIST_ITEM_RIDEMATCHING: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("Ride matching", listItem);
          break;
        }
        case LIST_ITEM_BRAND: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("Other", listItem);
          break;
        }
        case LIST_ITEM_ACCOUNT: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("My account", listItem);
          break;
        }
        case LIST_ITEM_TRIPS: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("Recording trips", listItem);
          break;
        }
        case LIST_ITEM_REWARD: {
          TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
          titleViewHolder.bind("Rewards", listItem);
          break;
        }
        case FOOTER: {
          FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
          footerViewHolder.bind(listItem);
          break;
        }
        //endregion
      }
    }

    @Override
    public int getItemCount() {
      return mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {

      int itemViewType;

      // Example: in the branded list position 0 holds 18 and becomes a header, position 1 holds 5
      // and becomes a title, and position 6 holds 22 and becomes the footer.
      int listItem = mListItems.get(position);
      switch (listItem) {

        case HEADER_BRANDED:
        case HEADER_NOT_BRANDED:
          itemViewType = RECYCLER_VIEW_TYPE_HEADER;
          break;
        case FOOTER:
          itemViewType = RECYCLER_VIEW_TYPE_FOOTER;
          break;
        default:
          itemViewType = RECYCLER_VIEW_TYPE_TITLE;
          break;
      }

      return itemViewType;
    }

    public void setListItems(List<Integer> listItems) {
      mListItems = listItems;
    }

  }

  //endregion
  // **********************************************


  //region
  // Class ContactUsHolder
  ////////////////////////////////////////////////

  private abstract class ContactUsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Every row view gets this holder as its click listener. setOnClickListener also makes the
     * view clickable, which the header and footer constructors turn off again.
     */
    private ContactUsHolder(LayoutInflater layoutInflater, ViewGroup parent, int resourceId) {

      super(layoutInflater.inflate(resourceId, parent, false));
      itemView.setOnClickListener(this);
    }

    /**
     * The tag carries the row code to onClick; rebinding a recycled holder overwrites it.
     */
    private void bind(int listItem) {
      itemView.setTag(listItem);
    }

    @Override
    public void onClick(View view) {

      // Unboxes the Integer set in bind; header and footer codes match no case below, so nothing
      // happens for them.
      int listItem = (int)view.getTag();
      switch (listItem) {

        case LIST_ITEM_SUPPORT:
        case LIST_ITEM_BRAND:
        case LIST_ITEM_RIDEMATCHING:
        case LIST_ITEM_ACCOUNT:
        case LIST_ITEM_TRIPS:
        case LIST_ITEM_REWARD:
          // Support and every branded category open the form with type 1 when no topics were
          // fetched or the user is not logged in; otherwise they open the top help topics screen.
          if (TopHelpTopics.get().getTopics().size() == 0 || !User.get(getActivity()).isLoggedIn()) {
            showContactUsForm(1);
          } else {
            showContactUsTopHelpTopics();
          }
          break;
        case LIST_ITEM_PARTNERING:
          // Each of these categories maps straight to its own form type, with no topics check.
          showContactUsForm(2);
          break;
        case LIST_ITEM_MEDIA:
          showContactUsForm(4);
          break;
        case LIST_ITEM_GENERAL:
          showContactUsForm(5);
          break;
      }
    }
  }

  //endregion
  // **********************************************


  //region
  // Class TitleViewHolder
  ////////////////////////////////////////////////

  private class TitleViewHolder extends ContactUsHolder {

    TextView mTitleTextView;

    private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.list_item_title);
      // Finds the text view inside the inflated list_item_title layout, which bind fills with the
      // row text.
      mTitleTextView = (TextView)itemView.findViewById(R.id.list_item_title_textview);
      itemView.setClickable(true);
    }

    private void bind(String title, int listItem) {

      super.bind(listItem);

      mTitleTextView.setText(title);
    }
  }

  //endregion
  // **********************************************


  //region
  // Class FooterViewHolder
  ////////////////////////////////////////////////

  private class FooterViewHolder extends ContactUsHolder {

    private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.list_item_footer);
      // Set after the base constructor's setOnClickListener, so touches on the footer no longer
      // reach onClick.
      itemView.setClickable(false);
    }

    /**
     * The footer shows no text, so only the tag is set.
     */
    private void bind(int listItem) {
      super.bind(listItem);

    }

  }

  //endregion
  // **********************************************


  //region
  // Class HeaderViewHolder
  ////////////////////////////////////////////////

  private class HeaderViewHolder extends ContactUsHolder {

    TextView mTitleTextView;

    private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {

      super(layoutInflater, parent, R.layout.list_item_header);
      mTitleTextView = (TextView)itemView.findViewById(R.id.list_header_textview);
      // Header taps are switched off the same way as the footer's, for the row and its text view.
      itemView.setClickable(false);
      mTitleTextView.setClickable(false);
    }

    private void bind(String title, int listItem) {

      super.bind(listItem);

      mTitleTextView.setText(title);

    }
  }

  //endregion
  // **********************************************

}
