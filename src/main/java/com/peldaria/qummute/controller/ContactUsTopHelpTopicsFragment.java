/*
 * Shows a "Contact us" list of top help topics, fetched through the TopHelpTopics singleton and
 * reported back as EventBus messages. onResume shows a loading dialog and starts a fetch, and a
 * success or a failure message both lead to gotTopHelpTopics. That method opens the contact form
 * when no topics exist, and otherwise binds the adapter. While a fragment transition animation
 * runs, adapter updates are held back by mFragmentAnimating and mRefreshAdapter and replayed when
 * it ends. The list is a header, one row per topic, a help files row, an email row and a footer.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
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
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.TopHelpTopics;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactUsTopHelpTopicsFragment extends BaseFragment {

  /**
   * View types returned by getItemViewType; every value other than header or footer inflates a
   * TitleViewHolder.
   */
  private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
  private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
  private static final int RECYCLER_VIEW_TYPE_TITLE = 3;

  /**
   * Tags set on header and footer item views; the LIST_ITEM values below are the tags of title
   * rows, which TitleViewHolder.onClick switches on.
   */
  private static final int HEADER = 1;
  private static final int FOOTER = 2;

  private static final int LIST_ITEM_HELP_TOPIC = 3;
  private static final int LIST_ITEM_HELP_FILES = 4;
  private static final int LIST_ITEM_EMAIL_US = 5;

  private RecyclerView mRecyclerView;
  private ContactUsTopHelpTopicsAdapter mAdapter;

  /**
   * Set when an update arrives during an animation, so onAnimationEnd can run the skipped
   * updateAdapter.
   */
  private boolean mRefreshAdapter;
  private boolean mFragmentAnimating;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private SystemActivityDialog mSystemActivityDialog;

  public static ContactUsTopHelpTopicsFragment newInstance() {

    return new ContactUsTopHelpTopicsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Register on the event bus
    EventBus.getDefault().register(this);

    // The bus registration above is paired with the unregister in onDestroyView, so messages can
    // arrive any time the view exists.
    View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
    matchActivityBackgroundColor(view);

    mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    mSwipeRefreshLayout.setEnabled(true);
    mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {

        // While a fetch is already running, the spinner is stopped here instead of starting a
        // second request; otherwise the spinner stays until gotTopHelpTopics clears it.
        if (!TopHelpTopics.get().isGettingTopics()) {
          TopHelpTopics.get().refreshTopics(getActivity());
        } else {
          mSwipeRefreshLayout.setRefreshing(false);
        }
      }
    });

    mSystemActivityDialog = new SystemActivityDialog(getActivity());

    return view;
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

    // A nextAnim of 0 means no animation resource, so only real animations get the listener that
    // tracks the animating state.
    if (nextAnim > 0)  {

      Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
      animation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          mFragmentAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {

          // The flag is cleared first because updateAdapter checks it and would otherwise just
          // defer again.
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

    // Runs on every resume, so returning to this screen fetches the topics again and shows the
    // loading dialog.
    setTitle();
    fetchTopHelpTopics();
  }

  @Override
  public void onPause() {

    super.onPause();

    // Only hidden here; the dialog is dismissed for good in onDestroyView.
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
    TopHelpTopics.get().fetchTopics(getActivity());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGotTopHelpTopicsMessage(TopHelpTopics.GotTopHelpTopicsMessage message) {

    gotTopHelpTopics();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFailedToGetTopHelpTopicsMessage(TopHelpTopics.FailedToGetTopHelpTopicsMessage message) {

    gotTopHelpTopics();
  }

  private void gotTopHelpTopics () {

    mSystemActivityDialog.hide();

    mSwipeRefreshLayout.setRefreshing(false);
    // No topics means there is nothing to list, so the contact form of type 1, the same one the
    // email row opens, is shown instead.
    if (TopHelpTopics.get().getTopics().size() == 0) {
      showContactUsForm(1);
    } else {
      updateUI();
    }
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

    // Messages can come while the fragment is detached, and the adapter's inflater needs
    // getActivity, so nothing is done then.
    if (isAdded()) {

      if (mFragmentAnimating == false) {
        mRefreshAdapter = false;

        if (mAdapter == null) {
          mAdapter = new ContactUsTopHelpTopicsAdapter(TopHelpTopics.get().getTopics());
        } else {
          mAdapter.setTopics(TopHelpTopics.get().getTopics());
        }

        // Setting the adapter again makes the list rebind with the new topics, since setTopics
        // sends no change notification.
        mRecyclerView.setAdapter(mAdapter);
      } else {
        mRefreshAdapter = true;
      }
    }
  }

  private void showContactUsForm (int type) {

    showFragment(ContactUsFormFragment.newInstance(type), true);
  }

  private void showHelpTopic(int topicId) {

    clearBackStack();

    showFragment(HelpTopicsFragment.newInstance(topicId), false);
  }

  private void showHelpTopics() {

    // A topic id of -1 is passed to open the help topics screen from the "View help files" row.
    showHelpTopic(-1);
  }

  //region
  // Class RecyclerView.Adapter
  ////////////////////////////////////////////////

  private class ContactUsTopHelpTopicsAdapter extends RecyclerView.Adapter<ContactUsTopHelpTopicsHolder> {

    /**
     * Its size drives the row count and positions, though topic rows read their data from
     * TopHelpTopics.get().getTopics().
     */
    List<HelpTopic> mTopics;

    private ContactUsTopHelpTopicsAdapter(List<HelpTopic> topics) {

      mTopics = topics;
    }

    @Override
    public ContactUsTopHelpTopicsHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      ContactUsTopHelpTopicsHolder holder;
      LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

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
    public void onBindViewHolder(ContactUsTopHelpTopicsHolder holder, int position) {


      // Worked example with 3 topics: 7 rows, where 0 is the header, 1 to 3 are topics, 4 is help
      // files, 5 is email us and 6 is the footer; these casts rely on getItemViewType giving the
      // same split.
      if (position == 0) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
        headerViewHolder.bind("Maybe these will help:");
      } else if (position <= mTopics.size()) {
        // Position minus one skips the header, so position 1 maps to topic index 0.
        HelpTopic topic = TopHelpTopics.get().getTopics().get(position-1);
        TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
        titleViewHolder.bind(topic.getTitle(), topic, LIST_ITEM_HELP_TOPIC);
      } else if (position == (mTopics.size() + 1)) {
        TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
        titleViewHolder.bind("View help files", null, LIST_ITEM_HELP_FILES);
      } else if (position == (mTopics.size() + 2)) {
        TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
        titleViewHolder.bind("Still need help? Email us!", null, LIST_ITEM_EMAIL_US);
      } else {
        FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
        footerViewHolder.bind();
      }

    }

    @Override
    public int getItemCount() {
      // Four fixed rows (header, help files, email us and footer) wrap the topic rows, so an empty
      // list still yields 4 rows.
      return (mTopics.size() + 4);
    }

    @Override
    public int getItemViewType(int position) {

      int itemViewType;

      if (position == 0) {
        itemViewType = RECYCLER_VIEW_TYPE_HEADER;
      } else if (position <= (mTopics.size() + 2)) {
        itemViewType = RECYCLER_VIEW_TYPE_TITLE;
      } else {
        itemViewType = RECYCLER_VIEW_TYPE_FOOTER;
      }

      return itemViewType;
    }

    void setTopics(List<HelpTopic> topics) {
      mTopics = topics;
    }

  }

  //endregion
  // **********************************************


  //region
  // Class ContactUsTopHelpTopicsHolder
  ////////////////////////////////////////////////

  private abstract class ContactUsTopHelpTopicsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ContactUsTopHelpTopicsHolder(LayoutInflater layoutInflater, ViewGroup parent, int resourceId) {

      super(layoutInflater.inflate(resourceId, parent, false));
      // setOnClickListener also makes the item view clickable, which is why subclasses that must
      // not react call setClickable(false) after this.
      itemView.setOnClickListener(this);
    }

    private void bind(int listItem) {
      // The tag carries the row kind from bind to onClick, since holders are reused across
      // positions.
      itemView.setTag(listItem);
    }

    @Override
    public void onClick(View view) {}
  }

  //endregion
  // **********************************************


  //region
  // Class TitleViewHolder
  ////////////////////////////////////////////////

  private class TitleViewHolder extends ContactUsTopHelpTopicsHolder {

    TextView mTitleTextView;
    /**
     * Only topic rows bind a non-null topic; the help files and email rows bind null.
     */
    private HelpTopic mTopic;

    private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.list_item_title);
      mTitleTextView = (TextView)itemView.findViewById(R.id.list_item_title_textview);
      itemView.setClickable(true);
    }

    private void bind(String title, HelpTopic topic, int listItem) {

      super.bind(listItem);

      mTitleTextView.setText(title);
      mTopic = topic;

    }

    @Override
    public void onClick(View view) {

      // The listener is attached to itemView, so view here is the item view whose tag bind set.
      int listItem = (int) view.getTag();
      switch (listItem) {

        case LIST_ITEM_HELP_TOPIC:
          // Reached only for LIST_ITEM_HELP_TOPIC, the one case where mTopic was bound non-null.
          showHelpTopic(mTopic.getTopicId());
          break;
        case LIST_ITEM_HELP_FILES:
          showHelpTopics();
          break;
        case LIST_ITEM_EMAIL_US:
          showContactUsForm(1);
          break;
      }
    }
  }

  //endregion
  // **********************************************


  //region
  // Class FooterViewHolder
  ////////////////////////////////////////////////

  private class FooterViewHolder extends ContactUsTopHelpTopicsHolder {

    private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.list_item_footer);
      // Undoes the clickable state set by the base constructor so the footer ignores taps.
      itemView.setClickable(false);
    }

    private void bind() {
      super.bind(FOOTER);

    }

  }

  //endregion
  // **********************************************


  //region
  // Class HeaderViewHolder
  ////////////////////////////////////////////////

  private class HeaderViewHolder extends ContactUsTopHelpTopicsHolder {

    TextView mTitleTextView;

    private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.list_item_header);
      mTitleTextView = (TextView)itemView.findViewById(R.id.list_header_textview);
      // Header and its text are made non-clickable so taps on the header do nothing.
      itemView.setClickable(false);
      mTitleTextView.setClickable(false);
    }

    private void bind(String title) {

      super.bind(HEADER);

      mTitleTextView.setText(title);

    }
  }

  //endregion
  // **********************************************

}
