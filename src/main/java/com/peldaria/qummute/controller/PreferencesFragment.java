/*
 * Shows a one-row settings list whose switch controls whether the launch screen is skipped, stored
 * as a boolean in the default shared preferences. onCreate builds the list of item ids,
 * onCreateView hands that list to an adapter, and the adapter creates a title-info-switch holder
 * for each row and binds the item id to it. Each holder reads the stored flag when it is created
 * and writes it back on every toggle, while its info button opens an explanatory dialog. onResume
 * sets the activity title only when updateMoreFragment returns true.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends BaseFragment {

    public static final String TAG = "QM_PreferencesFragment";

    /**
     * View type returned by getItemViewType for every row; onCreateViewHolder never checks it.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE_INFO_SWITCH = 2;

    /**
     * Item id stored in mListItems and matched in both adapter switches and in the holder's bind
     * to choose the row's title.
     */
    private static final int LIST_ITEM_SKIP_LAUNCH_SCREEN = 1;

    /**
     * Item ids in display order; the adapter keeps a reference to this same list, so its size is
     * the row count.
     */
    private List<Integer> mListItems;

    public PreferencesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create list items.
        mListItems = new ArrayList<>();
        // A single entry, so getItemCount returns 1.
        mListItems.add(LIST_ITEM_SKIP_LAUNCH_SCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the list built in onCreate, so onCreate must have run before this
        // point.
        recyclerView.setAdapter(new PreferencesAdapter(mListItems));

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is disabled because the rows are fixed and nothing reloads them.
        swipeContainer.setEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set only when the base-class check passes and the fragment is still
        // attached, since getActivity returns null after detach.
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle("Preferences");
        }
    }

    /**
     * RecyclerView
     */

    private abstract class PreferenceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PreferenceHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            super(inflater.inflate(layoutId, parent, false));
        }

        /**
         * Tags the item view with its list item.
         *
         * @param positionInt - the list item.
         */
        private void bind(int positionInt) {
            // Set item tag in order to recognize me onClick.
            itemView.setTag(positionInt);
        }

        /**
         * Reads back the item id stored by bind, so the cast assumes bind ran before any click.
         */
        @Override
        public void onClick(View v) {
            // Get clicked list item from the tag.
            int item = (int) v.getTag();
        }
    }

    private class TitleInfoSwitchViewHolder extends PreferenceHolder {

        private TextView mTitleTextView;
        private ImageButton mInfoImageButton;
        private Switch mSwitch;

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_title_info_switch);

            // Registering a click listener makes the view clickable again, so this call must come
            // before setClickable(false) or the whole row would react to taps.
            itemView.setOnClickListener(this);

            // Only the switch and the info button respond to clicks.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_info_switch_textview);

            mInfoImageButton = itemView.findViewById(R.id.list_item_title_info_switch_imageButton);
            // Tints the info icon grey; SRC_IN keeps only the icon's own shape.
            mInfoImageButton.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            mInfoImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Launch Screen");
                    builder.setMessage("Skip the launch screen when you start the app.");
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                // The dialog closes by default when a button is pressed, so this
                                // empty handler just lets Yes dismiss it.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                    );
                    builder.show();
                }
            });
            mInfoImageButton.setClickable(true);

            mSwitch = itemView.findViewById(R.id.list_item_title_info_switch_switch);
            // Make switch clickable.
            mSwitch.setClickable(true);

            // The stored flag is read once, when the holder is created, not in bind.
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // Must match the key written in the change listener below, or the switch would not
            // show the saved choice next time.
            String keyName = "User Default Key Preference Skip Launch Screen";
            // Default to not skipping launch screen.
            boolean defaultValue = false;
            boolean value = preferences.getBoolean(keyName, defaultValue);
            // The state is set before the listener is attached, so loading the saved value does
            // not trigger a write.
            mSwitch.setChecked(value);
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .edit();
                    String keyName = "User Default Key Preference Skip Launch Screen";
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.putBoolean(keyName, isChecked).apply();
                }
            });
        }

        /**
         * Being private, this hides rather than overrides the base bind; callers need a
         * TitleInfoSwitchViewHolder reference to reach it, and super.bind still stores the tag.
         */
        private void bind(int position) {
            super.bind(position);

            // An id with no case leaves the title as the layout provides it.
            switch (position) {
                case LIST_ITEM_SKIP_LAUNCH_SCREEN:
                    mTitleTextView.setText("Skip launch screen");
                    break;
            }
        }

    }

    /**
     * Adapter
     */

    private class PreferencesAdapter extends RecyclerView.Adapter<PreferenceHolder> {

        private List<Integer> mListItems;

        private PreferencesAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public PreferenceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row gets a new TitleInfoSwitchViewHolder whatever the viewType.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // There is only one view type.
            return new TitleInfoSwitchViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(PreferenceHolder holder, int position) {
            // Get list item
            int listItem = mListItems.get(position);

            // An id with no case leaves the holder unbound, keeping any text and tag from its
            // previous use.
            switch (listItem) {
                case LIST_ITEM_SKIP_LAUNCH_SCREEN:
                    // The cast is needed to reach the subclass's private bind; calling bind
                    // through PreferenceHolder would set only the tag.
                    TitleInfoSwitchViewHolder notificationHolder = (TitleInfoSwitchViewHolder) holder;
                    notificationHolder.bind(listItem);

                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Get list item
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_SKIP_LAUNCH_SCREEN:
                // default falls through to the same return, so every id, known or not, maps to
                // view type 2.
                default:
                    return RECYCLER_VIEW_TYPE_TITLE_INFO_SWITCH;
            }
        }

    }
}
