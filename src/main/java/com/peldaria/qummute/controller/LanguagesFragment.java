/*
 * Shows every language from the shared Languages list in a RecyclerView and marks a row with a
 * checkmark when its id matches one in the selected list. Row clicks add languages to that list or
 * remove them, except that a marked English row cannot be unmarked. The selected list comes in
 * through the arguments bundle, and each click edits it in place and sets a changed flag. A Save
 * action in the options menu passes the list to a ProfileFragment in the overlay container, but
 * only if something changed, and then dismisses this fragment. While an enter or exit animation
 * runs, adapter setup waits until the animation ends, and menu items hidden on entry are shown
 * again when the view is destroyed.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;

import java.util.ArrayList;
import java.util.List;

public class LanguagesFragment extends BaseFragment {
    private static final String TAG = "QM_LanguagesFragment";

    /**
     * Bundle key for the serialized ArrayList of languages already selected. It is absent when the
     * caller passed null or an empty list.
     */
    private static final String ARGUMENT_SELECTED_LANGUAGES = "selected_languages";

    /**
     * Row types returned by getItemViewType: one per language and one trailing footer.
     * onCreateViewHolder builds a footer holder for any type other than TITLE.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Item id of the Save action, added in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SAVE = 2001;

    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    private LanguageAdapter mAdapter;
    /**
     * Items already in the menu when this fragment prepared it. They are hidden then, and made
     * visible and enabled again in onDestroyView.
     */
    private List<MenuItem> mInitialMenuItems;
    /**
     * True between the start and end of a custom fragment animation. updateAdapter leaves the
     * RecyclerView alone while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was called during an animation, so that onAnimationEnd runs it once
     * the animation finishes.
     */
    private boolean mRefreshAdapter;
    /**
     * Set by any add or removal from a row click. saveLanguages notifies ProfileFragment only when
     * this is true.
     */
    private boolean mChangedLanguages;

    private RecyclerView mRecyclerView;
    /**
     * Languages shown with a checkmark. Rows compare against this list by language id, and clicks
     * add to it or remove from it directly.
     */
    private List<Language> mSelectedLanguages;


    public static LanguagesFragment newInstance(List<Language> languages) {
        Bundle bundle = new Bundle();

        // The list is copied into an ArrayList because putSerializable needs a Serializable and
        // List is not one. An empty list stores nothing, so onCreate falls back to a new empty
        // list.
        if (languages != null && languages.size() > 0) {
            ArrayList<Language> auxArray = new ArrayList<>(languages);

            bundle.putSerializable(ARGUMENT_SELECTED_LANGUAGES, auxArray);
        }

        LanguagesFragment languagesFragment = new LanguagesFragment();

        languagesFragment.setArguments(bundle);

        return languagesFragment;
    }


    /*------------------------------------------------------------------------------------*/


    /*---------- Lifecycle methods ----------*/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey(ARGUMENT_SELECTED_LANGUAGES)) {
                mSelectedLanguages = (ArrayList<Language>) bundle.getSerializable(ARGUMENT_SELECTED_LANGUAGES);
            }
        }

        // Keeps the selected list non-null, so bind and onClick can iterate over it and add to it
        // without checks.
        if (mSelectedLanguages == null)
            mSelectedLanguages = new ArrayList<>();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // This screen offers no pull-to-refresh and shows no loading indicator.
        swipeRefreshLayout.setEnabled(false);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // Lets this fragment take part in the options menu, so onPrepareOptionsMenu can add Save.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        // nextAnim is an animation resource id. A value of 0 means no custom animation, so the
        // default is used and mFragmentAnimating is never set.
        if (nextAnim > 0) {
            final Context context = this.getActivity();

            animation = AnimationUtils.loadAnimation(context, nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {
                    mFragmentAnimating = true;
                }


                @Override
                public void onAnimationEnd(Animation anim) {
                    mFragmentAnimating = false;

                    // Runs the refresh that onResume asked for while the animation was still
                    // playing.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }


                @Override
                public void onAnimationRepeat(Animation anim) {
                    // Do nothing
                }
            });
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only used for adding options menu items in onPrepareOptionsMenu.
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int numberOfMenuItems = menu.size();

        // Set menu item visibility false if this menu has menu items and save them.
        if (numberOfMenuItems > 0) {
            // The list is rebuilt each time the menu is prepared and holds whatever items were in
            // the menu at that moment.
            mInitialMenuItems = new ArrayList<>();

            for (int i = 0; i < numberOfMenuItems; i++) {
                MenuItem menuItem = menu.getItem(i);

                mInitialMenuItems.add(menuItem);

                menuItem.setVisible(false);
            }
        }

        // Added after the loop so that Save is not among the hidden items.
        MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, "Save");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ITEM_SAVE:
                saveLanguages();

                return true;

            default:
                // Returning false leaves every item other than Save for other handlers to process.
                return false;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        setTitle();

        updateUI();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the items hidden in onPrepareOptionsMenu. Each one is also enabled, whatever
        // its earlier state.
        if (mInitialMenuItems != null && mInitialMenuItems.size() > 0) {
            for (MenuItem menuItem : mInitialMenuItems) {
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
            }
        }
    }


    /*--------------------------*/


    private void setTitle() {
        Activity activity = getActivity();

        if (activity != null)
            activity.setTitle("Languages You Speak");
    }


    private void updateUI() {
        updateAdapter();
    }


    private void updateAdapter() {
        // If the fragment is not attached, nothing happens and mRefreshAdapter keeps its value.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // The adapter is built once and reused, so later calls only attach it again. It
                // reads the list returned by Languages.get().
                if (mAdapter == null) {
                    mAdapter = new LanguageAdapter(Languages.get().getLanguages());
                }

                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void saveLanguages() {
        FragmentActivity activity = getActivity();

        if (mChangedLanguages && activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Looks up the profile screen in the overlay container. If another fragment or no
            // fragment is there, the change is dropped, but this fragment is still dismissed.
            Fragment fragment = fragmentManager.findFragmentById(R.id.overlay_fragment_container);

            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment) fragment).changedLanguages(mSelectedLanguages);
            }
        }

        // Runs whether or not anything changed, so Save always closes this screen.
        dismissFragment();
    }


    // Implemented abstract methods ----- BEGIN------
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }


    @Override
    public String getTAG() {
        return TAG;
    }
    // ------ END ------


    private class LanguageAdapter extends RecyclerView.Adapter<LanguageHolder> {
        /**
         * Full list of languages to show. The selected subset is kept separately in
         * mSelectedLanguages.
         */
        private List<Language> mLanguages;


        private LanguageAdapter(List<Language> languages) {
            mLanguages = languages;
        }


        @Override
        public LanguageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleImageViewHolder(layoutInflater, viewGroup);

                default:
                    return new FooterViewHolder(layoutInflater, viewGroup);
            }
        }


        @Override
        public void onBindViewHolder(LanguageHolder languageHolder, int position) {
            // Positions 0 to size-1 are languages and position size is the footer. For example,
            // with 3 languages, positions 0 to 2 bind a language and position 3 binds the footer.
            if (position < mLanguages.size()) {    // For items
                Language language = mLanguages.get(position);

                ((TitleImageViewHolder) languageHolder).bind(language);
            } else {    // For footer
                ((FooterViewHolder) languageHolder).bind();
            }
        }


        @Override
        public int getItemCount() {
            // An empty language list still produces one row, the footer.
            return mLanguages.size() + 1;   // Add 1 for footer
        }


        @Override
        public int getItemViewType(int position) {
            if (position < mLanguages.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }


        void setLanguages(List<Language> languages) {
            mLanguages = languages;
        }
    }


    /**
     * Inflates the given layout and sends every row click to onClick. Subclasses override onClick,
     * and the base version does nothing.
     */
    private abstract class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LanguageHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int layoutId) {
            super(layoutInflater.inflate(layoutId, viewGroup, false));

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Defined in implementing class.
        }
    }


    private class TitleImageViewHolder extends LanguageHolder {
        private Language mLanguage;

        private TextView mTitleTextView;
        private ImageView mCheckImageView;


        private TitleImageViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);

            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // Tints the checkmark with the primary color. It starts hidden, and bind decides
            // whether to show it.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }


        private void bind(Language language) {
            // A null language leaves the row and mLanguage showing whatever they held before.
            if (language != null) {
                mLanguage = language;

                mTitleTextView.setText(language.getName());

                boolean mark = false;

                // Matches by id rather than by object, so a Language that came in through the
                // arguments still matches its entry in the full list.
                for (Language l : mSelectedLanguages) {
                    if (language.getLanguageId().equals(l.getLanguageId())) {
                        mark = true;

                        break;
                    }
                }

                // Both branches are needed because a recycled holder keeps the visibility from its
                // previous row.
                if (mark) {
                    mCheckImageView.setVisibility(View.VISIBLE);
                } else {
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }


        @Override
        public void onClick(View view) {
            // The checkmark's visibility serves as the row's selection state.
            int visibility = mCheckImageView.getVisibility();

            if (visibility == View.VISIBLE) {   // If already selected, remove from the list
                // Clicking a marked English row does nothing: the checkmark stays and the changed
                // flag is not touched.
                if (!mLanguage.getLanguageId().equals(Languages.get().getEnglishLanguageId())) {    // Not allowed to remove English
                    int markedPosition = -1;

                    for (int i = 0; i < mSelectedLanguages.size(); i++) {
                        if (mSelectedLanguages.get(i).getLanguageId().equals(mLanguage.getLanguageId())) {
                            markedPosition = i;

                            break;
                        }
                    }

                    // A value of -1 means no entry with this id was found. The checkmark is still
                    // hidden and the changed flag still set.
                    if (markedPosition >= 0) {
                        mSelectedLanguages.remove(markedPosition);
                    }

                    mCheckImageView.setVisibility(View.INVISIBLE);
                    mChangedLanguages = true;
                }
            } else {    // If not added, add to the list.
                // Adds the row's own Language object, so the list keeps the order in which
                // languages were clicked.
                mSelectedLanguages.add(mLanguage);
                mCheckImageView.setVisibility(View.VISIBLE);
                mChangedLanguages = true;
            }
        }
    }


    private class FooterViewHolder extends LanguageHolder {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.list_item_footer);

            // The base constructor's setOnClickListener made the view clickable. This reverses
            // that, so the footer does not respond to taps.
            itemView.setClickable(false);
        }


        /**
         * The footer has no data to bind.
         */
        private void bind() {
        }
    }
}
