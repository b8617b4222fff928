/*
 * Shows a list of transportation options held by the shared TransportationOptions singleton, with
 * six category switches on top that filter the rows below. The fragment asks the singleton to
 * fetch or refresh, then rebuilds its row list when a success or failure message arrives on the
 * main thread through EventBus. updateSectionsAndTitle flattens the options into ListItem rows:
 * the switches, then a regional section, an other section and a footer. The fragment and
 * TransOptionAdapter share that one list object. Adapter updates wait until any enter or exit
 * animation ends, and tapping an option row opens its URL in an outside viewer.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TransportationOption;
import com.peldaria.qummute.model.TransportationOptions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransportationOptionsFragment extends BaseFragment {
    private static final String TAG = "QM_TransOptionsFrag";


    /**
     * Row kinds stored in ListItem.type; getItemViewType maps them to the RECYCLER_VIEW_TYPE_
     * values below, and the two sets are read separately even where their numbers coincide.
     */
    private static final int LIST_ITEM_CARPOOL = 1;
    private static final int LIST_ITEM_TRANSIT = 2;
    private static final int LIST_ITEM_TELECOMMUTE = 3;
    private static final int LIST_ITEM_WALK = 4;
    private static final int LIST_ITEM_BIKE = 5;
    private static final int LIST_ITEM_SHARE = 6;
    private static final int LIST_ITEM_REGIONAL_OPTION = 7;
    private static final int LIST_ITEM_OTHER_OPTION = 8;
    private static final int HEADER_REGIONAL = 9;
    private static final int HEADER_OTHER = 10;
    private static final int FOOTER = 11;


    /**
     * View types handed to the RecyclerView; each selects one holder class in onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON_SWITCH = 8;
    private static final int RECYCLER_VIEW_TYPE_TITLE_SUBTITLE = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 10;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 11;

    /**
     * Rows currently shown, rebuilt in place by updateSectionsAndTitle; the adapter keeps a
     * reference to this same list, so clearing and refilling it changes what the adapter reads.
     */
    private List<ListItem> mListItems;

    /**
     * Index of the first row after the six switch rows, so 6 once filled; updateOptions notifies
     * only from here on and leaves the switch rows alone.
     */
    private int mFirstVariableListItem;
    /**
     * Set when updateAdapter was called during an animation and still has to run once the
     * animation ends.
     */
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;

    private RecyclerView mRecyclerView;
    private TransOptionAdapter mAdapter;

    private TextView mEmptyListTextView;

    private ProgressBar mRecyclerProgressBar;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Category filters, one per switch row; while all six are true no filtering takes place.
     */
    private boolean mRideshare;
    private boolean mTransit;
    private boolean mTelecommute;
    private boolean mWalk;
    private boolean mBike;
    private boolean mShare;



    public static TransportationOptionsFragment newInstance() {
        return new TransportationOptionsFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListItems = new ArrayList<>();

        // Set here rather than in onCreateView, so the switch states last across view recreation
        // for as long as this fragment instance lives.
        mRideshare = true;
        mTransit = true;
        mTelecommute = true;
        mWalk = true;
        mBike = true;
        mShare = true;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so messages are received only while a view
        // exists to update.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Starts a refresh only if no fetch is running. Otherwise the swipe
                        // spinner is stopped only when the central progress bar is already
                        // showing, so one indicator is on screen.
                        if (!TransportationOptions.get().isGettingOptions()) {
                            refreshOptions();
                        } else {
                            if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }
        );

        mEmptyListTextView = v.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = v.findViewById(R.id.progress_bar);
        // Visible from the start; updateProgressBar hides it once options exist or the fetch ends.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);
        // Needed for onCreateOptionsMenu below to be called at all.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A positive nextAnim is an animation resource to load; otherwise there is nothing to
        // listen to and the default is used.
        if (nextAnim > 0) {

            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);


            anim.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mFragmentAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Runs any adapter update that updateAdapter put off while the
                            // animation was in progress.
                            mFragmentAnimating = false;
                            if (mRefreshAdapter) {
                                updateAdapter();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Do nothing.
                        }
                    }
            );
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

    }


    @Override
    public void onCreateOptionsMenu(@Nullable Menu menu, @Nullable MenuInflater inflater) {

        // Empties the menu, so this screen shows no action items of its own or from elsewhere.
        if (menu != null) {
            menu.clear();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Title and fetch happen only when updateMoreFragment() from the base class returns true.
        if (updateMoreFragment()) {
            setTitle();
            fetchOptions();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);

        // Stops the swipe spinner so it is not left running for a view that is gone.
        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Neither call returns data; the fragment reacts when one of the two messages handled below
     * arrives.
     */
    private void fetchOptions() {
        TransportationOptions.get().fetchOptions(getActivity());
    }


    private void refreshOptions() {
        TransportationOptions.get().refreshOptions(getActivity());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTransportationOptionsMessage(TransportationOptions.GotTransportationOptionsMessage gotTransportationOptionsMessage) {
        // Success and failure run the same steps: rebuild rows, stop the swipe spinner, then
        // update the progress bar, empty text and adapter.
        updateSectionsAndTitle();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTransportationOptionsMessage(TransportationOptions.FailedToGetTransportationOptionsMessage failedToGetTransportationOptionsMessage) {
        updateSectionsAndTitle();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }


    /**
     * Rebuilds mListItems from the singleton's options and the six flags. With no options, or a
     * null list, it is left empty, so no switches or footer appear either.
     */
    private void updateSectionsAndTitle() {

        mListItems.clear();

        if (TransportationOptions.get().getOptions() != null && TransportationOptions.get().getOptions().size() > 0) {

            mListItems.add(new ListItem(LIST_ITEM_CARPOOL, null));
            mListItems.add(new ListItem(LIST_ITEM_TRANSIT, null));
            mListItems.add(new ListItem(LIST_ITEM_TELECOMMUTE, null));
            mListItems.add(new ListItem(LIST_ITEM_WALK, null));
            mListItems.add(new ListItem(LIST_ITEM_BIKE, null));
            mListItems.add(new ListItem(LIST_ITEM_SHARE, null));

            // Marks where the filtered rows start; with the six switch rows above this is 6.
            mFirstVariableListItem = mListItems.size();

            List<TransportationOption> regionalOptions = new ArrayList<>();
            List<TransportationOption> otherOptions = new ArrayList<>();

            for (TransportationOption transportationOption : TransportationOptions.get().getOptions()) {

                // All switches on means every option passes, including options that match no
                // category.
                if (mRideshare && mTransit && mTelecommute && mWalk && mBike && mShare) {

                    if (transportationOption.isInfo()) {
                        regionalOptions.add(transportationOption);
                    } else {
                        otherOptions.add(transportationOption);
                    }

                } else {

                    // An option passes if any enabled category matches it; for example with only
                    // mWalk off, an option that is both walk and transit still passes through
                    // mTransit. With all six off none pass.
                    if ((mRideshare && transportationOption.isRideshare()) ||
                            (mTransit && transportationOption.isTransit()) ||
                            (mTelecommute && transportationOption.isTelecommute()) ||
                            (mWalk && transportationOption.isWalk()) ||
                            (mBike && transportationOption.isBike()) ||
                            (mShare && transportationOption.isShare())) {

                        // isInfo options go to the regional section, the rest to the other
                        // section, keeping their original order within each.
                        if (transportationOption.isInfo()) {
                            regionalOptions.add(transportationOption);
                        } else {
                            otherOptions.add(transportationOption);
                        }
                    }
                }
            }

            // A section's header is added only when the section has at least one row.
            if (regionalOptions.size() > 0) {
                mListItems.add(new ListItem(HEADER_REGIONAL, null));
                for (TransportationOption transportationOption : regionalOptions) {
                    mListItems.add(new ListItem(LIST_ITEM_REGIONAL_OPTION, transportationOption));
                }
            }

            if (otherOptions.size() > 0) {
                mListItems.add(new ListItem(HEADER_OTHER, null));
                for (TransportationOption transportationOption : otherOptions) {
                    mListItems.add(new ListItem(LIST_ITEM_OTHER_OPTION, transportationOption));
                }
            }

            mListItems.add(new ListItem(FOOTER, null));

        }
    }


    /**
     * Same updateMoreFragment() check as onResume, so the title is set only when that check passes
     * here as well.
     */
    private void setTitle() {
        if (updateMoreFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Transportation Options");
            }
        }
    }


    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }


    private void updateProgressBar() {
        // While a fetch runs the empty text is blank, and the central bar shows only when there is
        // no list to keep on screen yet.
        if (TransportationOptions.get().isGettingOptions()) {

            mEmptyListTextView.setText("");

            if (TransportationOptions.get().getOptions().size() > 0) {


                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {

                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }


        } else {

            // After a fetch the bar is hidden, and the empty text names a connection problem when
            // an error was recorded, otherwise reports that no options exist.
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (TransportationOptions.get().getOptions().size() > 0) {
                mEmptyListTextView.setText("");
            } else {

                if (TransportationOptions.get().getErrorGettingOptions() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no transportation options");
                }
            }
        }
    }


    /**
     * Called when a switch changes. It rebuilds the rows and tells the adapter which range
     * changed, instead of setting the adapter again.
     */
    private void updateOptions() {

        int size = mListItems.size();

        updateSectionsAndTitle();

        // Example: 20 rows grow to 23, so positions 6 to 19 are marked changed and 3 rows are
        // inserted at 20.
        int difference = mListItems.size() - size;

        if (difference == 0) {
            mAdapter.notifyItemRangeChanged(mFirstVariableListItem, size - mFirstVariableListItem);
        } else if (difference > 0) {
            mAdapter.notifyItemRangeChanged(mFirstVariableListItem, size - mFirstVariableListItem);
            mAdapter.notifyItemRangeInserted(size, difference);
        } else {
            // Example: 20 rows shrink to 15, so 5 rows are removed from position 15 and the 9 rows
            // from 6 to 14 are marked changed.
            mAdapter.notifyItemRangeRemoved(size + difference, -difference);
            mAdapter.notifyItemRangeChanged(mFirstVariableListItem, size - mFirstVariableListItem + difference);
        }
    }


    private void updateAdapter() {

        // Skipped when the fragment is not attached to an activity.
        if (isAdded()) {
            if (!mFragmentAnimating) {

                mRefreshAdapter = false;

                if (mAdapter == null) {
                    // The adapter is created once, then pointed at the list again on later calls.
                    mAdapter = new TransOptionAdapter(mListItems);
                } else {
                    mAdapter.setListItems(mListItems);
                }

                // Setting the adapter again each time makes the RecyclerView rebind every row.
                mRecyclerView.setAdapter(mAdapter);

            } else {
                mRefreshAdapter = true;
            }
        }
    }


    private void showOption(TransportationOption transportationOption) {

        // Only a non-null, non-empty URL is opened; otherwise the tap does nothing.
        if (transportationOption != null && transportationOption.getUrl() != null && transportationOption.getUrl().length() > 0) {

            // ACTION_VIEW with the URL as data lets the system pick an app that can show that
            // address.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(transportationOption.getUrl()));
            startActivity(intent);
        }
    }





    /**
     * Reads rows from the list given to it, which is the fragment's mListItems, and selects one
     * holder class per row kind.
     */
    private class TransOptionAdapter extends RecyclerView.Adapter<TransOptionHolder> {

        private List<ListItem> mListItems;


        private TransOptionAdapter(List<ListItem> listItems) {
            mListItems = listItems;
        }


        @Override
        public TransOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_TITLE_ICON_SWITCH:
                    return new TitleIconSwitchViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_SUBTITLE:
                    return new TitleSubtitleViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                default:
                    // Footer rows and any unknown view type, including the -1 from
                    // getItemViewType, get a footer holder.
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }


        @Override
        public void onBindViewHolder(TransOptionHolder transOptionHolder, int position) {

            // Each cast below relies on getItemViewType having chosen the matching holder class
            // for this row's type.
            ListItem item = mListItems.get(position);


            switch (item.type) {

                case LIST_ITEM_CARPOOL:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_carpool, "Carpool/vanpool", item.type);
                    break;
                case LIST_ITEM_TRANSIT:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_transit, "Transit", item.type);
                    break;
                case LIST_ITEM_TELECOMMUTE:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_telecommute, "Telecommuting", item.type);
                    break;
                case LIST_ITEM_WALK:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_walk, "Walking", item.type);
                    break;
                case LIST_ITEM_BIKE:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_bike, "Biking", item.type);
                    break;
                case LIST_ITEM_SHARE:
                    ((TitleIconSwitchViewHolder) transOptionHolder).bind(R.drawable.ic_trip_share, "Carshare/bikeshare", item.type);
                    break;
                case LIST_ITEM_REGIONAL_OPTION:
                    ((TitleSubtitleViewHolder) transOptionHolder).bind(item.transportationOption);
                    break;
                case LIST_ITEM_OTHER_OPTION:
                    ((TitleSubtitleViewHolder) transOptionHolder).bind(item.transportationOption);
                    break;
                case HEADER_REGIONAL:
                    ((HeaderViewHolder) transOptionHolder).bind("Regional services");
                    break;
                case HEADER_OTHER:
                    ((HeaderViewHolder) transOptionHolder).bind("Other options");
                    break;
                case FOOTER:
                    ((FooterViewHolder) transOptionHolder).bind();
                    break;
                default:
                    break;
            }
        }


        @Override
        public int getItemCount() {
            return mListItems.size();
        }


        @Override
        public int getItemViewType(int position) {

            switch (mListItems.get(position).type) {

                case LIST_ITEM_CARPOOL:
                case LIST_ITEM_TRANSIT:
                case LIST_ITEM_TELECOMMUTE:
                case LIST_ITEM_WALK:
                case LIST_ITEM_BIKE:
                case LIST_ITEM_SHARE:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON_SWITCH;
                case LIST_ITEM_REGIONAL_OPTION:
                case LIST_ITEM_OTHER_OPTION:
                    return RECYCLER_VIEW_TYPE_TITLE_SUBTITLE;
                case HEADER_REGIONAL:
                case HEADER_OTHER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                default:
                    // Unknown row types fall through to the footer holder in onCreateViewHolder.
                    return -1;
            }

        }


        public void setListItems(List<ListItem> listItems) {
            mListItems = listItems;
        }

    }


    /**
     * Base holder that inflates the given layout and sends taps on the row to showOption, using
     * the option stored as the view's tag.
     */
    private abstract class TransOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TransOptionHolder(LayoutInflater inflater, ViewGroup parent, int layout) {

            super(inflater.inflate(layout, parent, false));

            // Setting a listener makes the row clickable; subclasses that must not react to taps
            // turn clickability off afterwards.
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Only TitleSubtitleViewHolder sets a tag, so taps on other rows find null here and do
            // nothing.
            TransportationOption option = (TransportationOption) v.getTag();

            if (option != null) {
                showOption(option);
            }
        }

    }


    /**
     * A switch row for one category; its listener writes the matching flag and reloads the
     * filtered rows.
     */
    private class TitleIconSwitchViewHolder extends TransOptionHolder {

        private TextView mTitleTextView;
        private ImageView mImageView;
        private Switch mSwitch;


        private TitleIconSwitchViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_title_icon_switch);
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mImageView = itemView.findViewById(R.id.icon_imageview);
            mSwitch = (Switch) itemView.findViewById(R.id.switch_switch);

            // Must follow the listener setup, which made the row clickable, so that only the
            // switch takes taps.
            itemView.setClickable(false);

            mSwitch.setClickable(true);
        }


        private void bind(int resource, String title, int type) {

            mImageView.setImageResource(resource);
            mTitleTextView.setText(title);
            // The old listener is removed before setChecked. On a recycled holder it could belong
            // to another category and would otherwise fire, writing the wrong flag.
            mSwitch.setOnCheckedChangeListener(null);

            switch (type) {
                case LIST_ITEM_CARPOOL:
                    mSwitch.setChecked(mRideshare);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mRideshare = mSwitch.isChecked();
                                    // updateOptions notifies only rows from mFirstVariableListItem
                                    // on, so this switch row is not rebound by its own change.
                                    updateOptions();
                                }
                            }
                    );
                    break;
                case LIST_ITEM_TRANSIT:
                    mSwitch.setChecked(mTransit);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mTransit = mSwitch.isChecked();
                                    updateOptions();
                                }
                            }
                    );
                    break;
                case LIST_ITEM_TELECOMMUTE:
                    mSwitch.setChecked(mTelecommute);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mTelecommute = mSwitch.isChecked();
                                    updateOptions();
                                }
                            }
                    );
                    break;
                case LIST_ITEM_WALK:
                    mSwitch.setChecked(mWalk);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mWalk = mSwitch.isChecked();
                                    updateOptions();
                                }
                            }
                    );
                    break;
                case LIST_ITEM_BIKE:
                    mSwitch.setChecked(mBike);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mBike = mSwitch.isChecked();
                                    updateOptions();
                                }
                            }
                    );
                    break;
                case LIST_ITEM_SHARE:
                    mSwitch.setChecked(mShare);
                    mSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mShare = mSwitch.isChecked();
                                    updateOptions();
                                }
                            }
                    );
                    break;
            }
        }

    }


    /**
     * Row for one option, with name and details; it stores the option as the view tag for the base
     * class's tap handler.
     */
    private class TitleSubtitleViewHolder extends TransOptionHolder {

        private TextView mTitleTextView;
        private TextView mSubtitleTextView;

        private TransportationOption mOption;


        private TitleSubtitleViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_title_subtitle);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);

        }


        private void bind(TransportationOption option) {
            if (option != null) {
                itemView.setTag(option);
                mOption = option;
                mTitleTextView.setText(mOption.getName());
                mSubtitleTextView.setText(mOption.getDetails());
            }
        }

    }


    private class HeaderViewHolder extends TransOptionHolder {

        private TextView mTitleTextView;


        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_header);


            mTitleTextView = itemView.findViewById(R.id.list_header_textview);


            // Headers do not open anything when tapped.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }


        private void bind(String title) {

            mTitleTextView.setText(title);
        }

    }


    private class FooterViewHolder extends TransOptionHolder {


        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_footer);

            // The footer has no content to bind and takes no taps.
            itemView.setClickable(false);
        }

        private void bind() {

        }

    }

    /**
     * One row of the list; transportationOption is set only for LIST_ITEM_REGIONAL_OPTION and
     * LIST_ITEM_OTHER_OPTION rows and is null otherwise.
     */
    private class ListItem {

        int type;
        TransportationOption transportationOption;

        ListItem(int type, TransportationOption transportationOption) {
            this.type = type;
            this.transportationOption = transportationOption;
        }
    }


}
