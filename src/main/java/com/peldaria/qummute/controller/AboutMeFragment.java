/*
 * Lets the member edit the About me text of their profile in a multiline field capped at
 * Globals.ABOUT_ME_LENGTH_MAX, with a live count of the characters left. The starting text comes
 * from the newInstance arguments, and a text watcher keeps mAboutMe in step with every edit. While
 * this fragment shows, onPrepareOptionsMenu hides the menu items already present and adds a single
 * Save item. Save trims the text, passes it to a ProfileFragment if one is in the overlay
 * container, and dismisses this fragment. onDestroyView shows and enables the hidden items again.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.view.BaseEditTextMultiline;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for writing the "About me" text of the member's profile.
 *
 *     Hands the text back to the ProfileFragment under it on Save
 */
public class AboutMeFragment extends BaseFragment {

    private static final String TAG = "QM_AboutMeFragment";
    /**
     * Returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    private static final String ARGUMENT_ABOUT_ME = "about_me";

    /**
     * Item id for Save. onPrepareOptionsMenu skips this id when it hides items, and checks for it
     * before adding one, so preparing the menu again never adds a second Save.
     */
    private static final int MENU_ITEM_SAVE = 2001;

    /**
     * Never null after onCreate, so updateCount and saveAboutMe can call length and trim on it
     * without a check.
     */
    private String mAboutMe;

    private BaseEditTextMultiline mEditText;
    private TextView mCountTextView;

    // Menu items of the fragment underneath, hidden while this one shows
    private List<MenuItem> mInitialMenuItems;

    public static AboutMeFragment newInstance(String aboutMe) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_ABOUT_ME, aboutMe);

        AboutMeFragment fragment = new AboutMeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mAboutMe = args.getString(ARGUMENT_ABOUT_ME);
        }
        // A missing bundle or a null value becomes empty text, so the count starts at the full
        // maximum.
        if (mAboutMe == null) {
            mAboutMe = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_me, container, false);
        matchActivityBackgroundColor(view);

        mCountTextView = view.findViewById(R.id.about_me_count_text_view);

        mEditText = view.findViewById(R.id.about_me_edit_text);
        mEditText.setMaxLength(Globals.ABOUT_ME_LENGTH_MAX);
        mEditText.setHint("A little bit about you");
        mEditText.setText(mAboutMe);
        // Puts the cursor after the existing text. If getText returns null, position 0 is used.
        mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saving reads this field rather than the view, so it must follow every edit.
                mAboutMe = editable.toString();
                updateCount();
            }
        });

        // Sets the count for the starting text before any edit fires the watcher.
        updateCount();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the hidden list from the current menu on each call. Save is left out so it
        // stays visible.
        if (menu.size() > 0) {
            mInitialMenuItems = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() != MENU_ITEM_SAVE) {
                    mInitialMenuItems.add(menuItem);
                    menuItem.setVisible(false);
                }
            }
        }

        // Adds Save only once, even though this method can run several times while the fragment
        // shows.
        if (menu.findItem(MENU_ITEM_SAVE) == null) {
            MenuItem menuSave = menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, "Save");
            menuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_ITEM_SAVE) {
            saveAboutMe();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the hiding from onPrepareOptionsMenu, so the fragment underneath gets its items
        // back both visible and enabled.
        if (mInitialMenuItems != null && mInitialMenuItems.size() > 0) {
            for (MenuItem initialMenuItem : mInitialMenuItems) {
                initialMenuItem.setVisible(true);
                initialMenuItem.setEnabled(true);
            }
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("About Me");
        }
    }

    private void updateCount() {
        // With a maximum of 300 and 299 characters typed, remaining is 1 and the label reads "1
        // character left". With 300 typed, it reads "0 characters left".
        int remaining = Globals.ABOUT_ME_LENGTH_MAX - mAboutMe.length();
        mCountTextView.setText(remaining + " character" + (remaining == 1 ? "" : "s") + " left");
    }

    private void saveAboutMe() {
        // Closes the keyboard before the fragment goes away.
        closeKeyboard();

        if (getActivity() != null) {
            // Whatever sits in the overlay container is checked. If it is not a ProfileFragment,
            // the text is dropped, but the fragment still dismisses.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment) fragment).changedAboutMe(mAboutMe.trim());
            }
        }

        dismissFragment();
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
