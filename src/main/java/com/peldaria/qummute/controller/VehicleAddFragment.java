/*
 * Runs a step-by-step form for adding a vehicle. Year, make, model and options are picked from
 * lists fetched through the EPAVehicles singleton, then a color, then MPG and a description, and
 * the result goes to Vehicles.get().addVehicle. Each fetch shows a loading dialog, and its
 * EventBus reply, handled on the main thread, hides the dialog and reveals the next row. Visible
 * rows are a list of LIST_ITEM codes swapped into the adapter; each row kind is backed by one
 * cached holder whose spinners and watchers write into the fragment's selection fields. "select"
 * marks no choice yet, and "other" skips the remaining lists and jumps to color.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EPAVehicles;
import com.peldaria.qummute.model.Vehicle;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VehicleAddFragment extends BaseFragment {

    /**
     * Returned by getTAG for the base fragment.
     */
    private static final String TAG = "QM_VehicleAddFragment";

    /**
     * Value reported through getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Adapter view types, one per row kind. getItemViewType maps each LIST_ITEM code to exactly
     * one of these, and onCreateViewHolder switches on them to pick the cached holder.
     */
    private static final int RECYCLER_VIEW_TYPE_YEAR = 20;
    private static final int RECYCLER_VIEW_TYPE_MAKE = 21;
    private static final int RECYCLER_VIEW_TYPE_MODEL = 22;
    private static final int RECYCLER_VIEW_TYPE_OPTIONS = 23;
    private static final int RECYCLER_VIEW_TYPE_COLOR = 24;
    private static final int RECYCLER_VIEW_TYPE_MPG = 25;
    private static final int RECYCLER_VIEW_TYPE_DESCRIPTION = 26;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 27;
    private static final int RECYCLER_VIEW_TYPE_ADD = 28;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 29;

    /**
     * Row codes placed in the adapter's list in display order. The show methods build lists of
     * these; for example, showModels gives [1, 2, 3] for the year, make and model rows.
     */
    private static final int LIST_ITEM_YEAR = 1;
    private static final int LIST_ITEM_MAKE = 2;
    private static final int LIST_ITEM_MODEL = 3;
    private static final int LIST_ITEM_OPTIONS = 4;
    private static final int LIST_ITEM_COLOR = 5;
    private static final int LIST_ITEM_MPG = 6;
    private static final int LIST_ITEM_DESCRIPTION = 7;
    private static final int LIST_ITEM_HEADER = 8;
    private static final int LIST_ITEM_ADD = 9;
    private static final int LIST_ITEM_FOOTER = 10;

    /**
     * Tags stored on the shared error callout, so a second request for the error already on screen
     * does not rebuild it.
     */
    private static final int ERROR_MPG_INVALID = 1;
    private static final int ERROR_DESCRIPTION_BLANK = 2;

    /**
     * Item id of the Add action that onPrepareOptionsMenu adds and onOptionsItemSelected matches.
     */
    private static final int MENU_ITEM_ADD = 1001;

    /**
     * Progress dialog shown before each EPA fetch and before saving; the reply handlers hide it
     * again.
     */
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Both error dialogs are built on the first failure and reused for later ones.
     */
    private Dialog mErrorDownloadingEPAVehiclesDialog;
    private Dialog mErrorAddingVehicleDialog;

    private RecyclerView mRecyclerView;
    /**
     * Used only as a focus target, so clearFormFocus can pull focus out of the text fields.
     */
    private TextView mEmptyListTextView;

    /**
     * One cached holder per row kind, created on the first onCreateViewHolder for that type and
     * reached directly from the fragment, for example to rewrite the MPG text. They are nulled in
     * onDestroyView so a new view gets fresh holders.
     */
    private TitleSpinnerViewHolder mYearView;
    private TitleSpinnerViewHolder mMakeView;
    private TitleSpinnerViewHolder mModelView;
    private TitleSpinnerViewHolder mOptionsView;
    private TitleSpinnerViewHolder mColorView;
    private TitleTextInputViewHolder mMPGView;
    private TitleTextInputViewHolder mDescriptionView;
    private HeaderViewHolder mHeaderView;
    private ButtonViewHolder mAddView;
    private FooterTextViewHolder mFooterView;

    /**
     * Fixed color choices for the color spinner. In the spinner they sit one position later,
     * behind the "select" entry.
     */
    private List<String> mColors;

    /**
     * Current selections, written by the spinner listeners. Null means the step was not reached or
     * was reset by an earlier step; a value can also be mSelectLabel or mOtherLabel.
     */
    private String mYearName;
    private String mMakeName;
    private String mModelName;
    private String mOptionsName;
    private String mColorName;
    /**
     * EPA id of the chosen options entry. It is set only when a real option is picked and cleared
     * whenever year, make, model or options change.
     */
    private String mVehicleId;
    /**
     * Both start as empty strings, so the trim and length calls in checkToSave never see null. The
     * field watchers keep them in sync with the text fields.
     */
    private String mMPG = "";
    private String mDescription = "";

    /**
     * Initial empty row list handed to the adapter. Later show calls replace the adapter's list,
     * not this one.
     */
    private List<Integer> mListItems;
    private SpecificationAdapter mAdapter;
    /**
     * Sentinel labels. "select" is the first entry of every spinner and means no choice; "other"
     * is the last entry of the EPA-backed spinners and means the vehicle is not listed.
     */
    private String mSelectLabel;
    private String mOtherLabel;

    /**
     * Held so updateOptionMenuItems can enable the item once every selection is made; it is null
     * until the menu is prepared.
     */
    private MenuItem mAddMenuItem;

    /**
     * One error callout shared by the MPG and description errors; its tag records which error it
     * currently shows.
     */
    private CalloutView mCalloutError;

    /* newInstance */

    public static VehicleAddFragment newInstance() {
        // Takes no arguments; all form state starts empty and is filled by the EPA fetches and the
        // user's choices.
        return new VehicleAddFragment();
    }

    /* onCreate */

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts empty, so the first adapter shows no rows until the years reply arrives.
        mListItems = new ArrayList<>();

        mSelectLabel = "select";
        mOtherLabel = "other";

        // Arrays.asList gives a fixed-size list, which is fine here because it is only read, by
        // positionForColor and ColorSpinnerAdapter.
        mColors = Arrays.asList("Beige",
                "Black", "Black/Blue", "Black/Gray", "Blue", "Brown", "Burgundy", "Gold",
                "Green", "Gray", "Orange", "Purple", "Red", "Silver", "White", "Yellow");

    }

    /* onCreateView */

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so EPA and vehicle replies are
        // delivered only while the view exists.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh from the shared layout is disabled for this form.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView)view.findViewById(R.id.empty_text_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Created once per view and hidden on pause and whenever a field is touched or edited.
        mCalloutError = new CalloutView(getActivity(), 1);

        // Needed for onPrepareOptionsMenu to be called, which is where the Add action is created.
        setHasOptionsMenu(true);

        return view;

    }

    /* onCreateOptionsMenu */

    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

    }

    /* onPrepareOptionsMenu */

    @Override

    public void onPrepareOptionsMenu(Menu menu) {

        // Hides items contributed by the activity or other fragments so only Add shows, then adds
        // Add again each time the menu is prepared.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        mAddMenuItem = menu.add(Menu.NONE, MENU_ITEM_ADD, Menu.NONE, "Add");
        mAddMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Sets Add's enabled state from the current selections right after it is created, so a
        // re-prepared menu reflects progress already made.
        updateOptionMenuItems();

    }

    /* onOptionsItemSelected */

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns false for any other id, so those items go on to other handlers.
        boolean isHandled = false;

        switch (item.getItemId()) {
            case MENU_ITEM_ADD:
                checkToSave();
                isHandled = true;
                break;
        }

        return isHandled;

    }

    /* onResume */

    @Override

    public void onResume() {

        super.onResume();

        setTitle();

        // Years are fetched only when no rows are shown yet, so coming back from another screen
        // keeps the form's progress.
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            fetchYears();
        }

        updateOptionMenuItems();

        // updateUI creates the adapter on the first resume and reattaches it to a re-created
        // RecyclerView on later ones.
        updateUI();

    }

    /* onPause */

    @Override

    public void onPause() {

        super.onPause();

        // Hides the error callout and progress dialog so neither stays over another screen.
        mCalloutError.hide();

        mSystemActivityDialog.hide();

    }

    /* onDestroyView */

    @Override

    public void onDestroyView() {

        super.onDestroyView();

        // These holders belong to the destroyed RecyclerView. Clearing them makes
        // onCreateViewHolder build new ones for the next view, while mAdapter and the selection
        // fields survive.
        mYearView = null;
        mMakeView = null;
        mModelView = null;
        mOptionsView = null;
        mColorView = null;
        mMPGView = null;
        mDescriptionView = null;
        mHeaderView = null;
        mAddView = null;
        mFooterView = null;

        // Dismissed rather than hidden, since this dialog is replaced when the view is re-created.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);

    }

    /* fetchYears */

    private void fetchYears() {

        // Each fetch follows the same pattern: show loading, ask EPAVehicles, then wait for a
        // Got... or FailedToGet... message.
        mSystemActivityDialog.showLoading(false);

        EPAVehicles.get().fetchYears();

    }

    /* onGotEPAVehicleYearsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onGotEPAVehicleYearsMessage(EPAVehicles.GotEPAVehicleYearsMessage message) {

        // Hides the dialog before swapping rows; YearSpinnerAdapter reads the fetched years
        // straight from EPAVehicles.
        mSystemActivityDialog.hide();

        showYears();

    }

    /* onFailedToGetEPAVehicleYearsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToGetEPAVehicleYearsMessage(EPAVehicles.FailedToGetEPAVehicleYearsMessage message) {

        // Every fetch failure ends at the same dialog, whose OK closes the fragment.
        showEPADownloadError();

    }

    /* fetchMakes */

    private void fetchMakes() {

        mSystemActivityDialog.showLoading(false);

        // Makes depend on the chosen year; the year listener clears the previously fetched makes
        // before calling this.
        EPAVehicles.get().fetchMakes(mYearName);

    }

    /* onGotEPAVehicleMakesMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onGotEPAVehicleMakesMessage(EPAVehicles.GotEPAVehicleMakesMessage message) {

        mSystemActivityDialog.hide();

        showMakes();

    }

    /* onFailedToGetEPAVehicleMakesMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToGetEPAVehicleMakesMessage(EPAVehicles.FailedToGetEPAVehicleMakesMessage message) {

        showEPADownloadError();

    }

    /* fetchModels */

    private void fetchModels() {

        mSystemActivityDialog.showLoading(false);

        // Needs both year and make, which the listeners set before calling this.
        EPAVehicles.get().fetchModels(mYearName, mMakeName);

    }

    /* onGotEPAVehicleModelsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onGotEPAVehicleModelsMessage(EPAVehicles.GotEPAVehicleModelsMessage message) {

        mSystemActivityDialog.hide();

        showModels();

    }

    /* onFailedToGetEPAVehicleModelsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToGetEPAVehicleModelsMessage(EPAVehicles.FailedToGetEPAVehicleModelsMessage message) {

        showEPADownloadError();

    }

    /* fetchOptions */

    private void fetchOptions() {

        mSystemActivityDialog.showLoading(false);

        // Needs year, make and model; the reply fills the options list that OptionSpinnerAdapter
        // reads.
        EPAVehicles.get().fetchOptions(mYearName, mMakeName, mModelName);

    }

    /* onGotEPAVehicleOptionsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onGotEPAVehicleOptionsMessage(EPAVehicles.GotEPAVehicleOptionsMessage message) {

        mSystemActivityDialog.hide();

        showOptions();

    }

    /* onFailedToGetEPAVehicleOptionsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToGetEPAVehicleOptionsMessage(EPAVehicles.FailedToGetEPAVehicleOptionsMessage message) {

        showEPADownloadError();

    }

    /* fetchDetails */

    private void fetchDetails() {

        mSystemActivityDialog.showLoading(false);

        // Uses the EPA id set by the options listener; the color listener calls this only when
        // that id is not null.
        EPAVehicles.get().fetchDetailsForVehicle(mVehicleId);

    }

    /* onGotEPAVehicleDetailsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onGotEPAVehicleDetailsMessage(EPAVehicles.GotEPAVehicleDetailsMessage message) {

        // Prefills MPG from EPA data; Float.toString gives "25.0" for 25. If the MPG row does not
        // exist yet, its holder's constructor reads mMPG when the row is created.
        mMPG = Float.toString(EPAVehicles.get().getVehicleMPG());

        if (mMPGView != null) {
            mMPGView.updateEditText(mMPG);
        }

        mSystemActivityDialog.hide();

        // Shows the full form, adding the MPG and description rows after the lookup rows.
        showMPGDescription();

    }

    /* onFailedToGetEPAVehicleDetailsMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToGetEPAVehicleDetailsMessage(EPAVehicles.FailedToGetEPAVehicleDetailsMessage message) {

        // Details failing is treated the same as any list failing.
        showEPADownloadError();

    }

    /* showEPADownloadError */

    private void showEPADownloadError() {

        mSystemActivityDialog.hide();

        // The dialog is built once and reused. Its OK button closes the whole fragment, so a
        // failed download abandons the form.
        if (mErrorDownloadingEPAVehiclesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            String message = "Sorry, we couldn't download the information needed to add your vehicle.  Please check your Internet connection and try again.";
            builder.setMessage(message);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dismissFragment();
                        }
                    }
            );
            mErrorDownloadingEPAVehiclesDialog = builder.create();
        }
        mErrorDownloadingEPAVehiclesDialog.show();

    }

    /* showYears */

    private void showYears() {

        // Arrays.asList gives a fixed-size list; only colorMenuItems builds a growable one.
        List<Integer> listItems = Arrays.asList(LIST_ITEM_YEAR);

        // Replaces the adapter's list and redraws every row; notifyDataSetChanged is used because
        // the list reference itself changes.
        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        updateOptionMenuItems();

    }

    /* showMakes */

    private void showMakes() {

        // Year and make rows; the make spinner reads the freshly fetched makes.
        List<Integer> listItems = Arrays.asList(LIST_ITEM_YEAR, LIST_ITEM_MAKE);

        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        updateOptionMenuItems();

    }

    /* showModels */

    private void showModels() {

        // Adds the model row, backed by the models just fetched for this year and make.
        List<Integer> listItems = Arrays.asList(LIST_ITEM_YEAR, LIST_ITEM_MAKE, LIST_ITEM_MODEL);

        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        updateOptionMenuItems();

    }

    /* showOptions */

    private void showOptions() {

        // Adds the options row, the last EPA-backed step before color.
        List<Integer> listItems = Arrays.asList(LIST_ITEM_YEAR, LIST_ITEM_MAKE, LIST_ITEM_MODEL, LIST_ITEM_OPTIONS);

        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        updateOptionMenuItems();

    }

    /* showColors */

    private void showColors() {

        // Which lookup rows stay depends on where the user chose "other"; colorMenuItems works
        // that out.
        List<Integer> listItems = colorMenuItems();

        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        updateOptionMenuItems();

    }

    /* colorMenuItems */

    private List<Integer> colorMenuItems() {

        // Returns an ArrayList so showMPGDescription can append more rows to it.
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_YEAR);

        // Each row is kept only if its value exists and the step before it was not "other".
        // Example: year "2015", make "other", model null gives [YEAR, MAKE, COLOR]. Year "other"
        // leaves make null and gives [YEAR, COLOR].
        if (mMakeName != null && !mYearName.equalsIgnoreCase(mOtherLabel)) {

            listItems.add(LIST_ITEM_MAKE);

            if (mModelName != null && !mMakeName.equalsIgnoreCase(mOtherLabel)) {

                listItems.add(LIST_ITEM_MODEL);

                if (mOptionsName != null && !mModelName.equalsIgnoreCase(mOtherLabel)) {

                    listItems.add(LIST_ITEM_OPTIONS);

                }

            }

        }

        // Color is always the last row of this list.
        listItems.add(LIST_ITEM_COLOR);

        return listItems;

    }

    /* showMPGDescription */

    private void showMPGDescription() {

        // Rebuilds the default description before showing the row, so each pass through color
        // overwrites any text typed earlier.
        updateVehicleDesription();

        List<Integer> listItems = colorMenuItems();

        // Appends the entry rows after the lookup rows. On the full EPA path this gives [YEAR,
        // MAKE, MODEL, OPTIONS, COLOR, MPG, DESCRIPTION, HEADER, ADD, FOOTER].
        listItems.add(LIST_ITEM_MPG);
        listItems.add(LIST_ITEM_DESCRIPTION);
        listItems.add(LIST_ITEM_HEADER);
        listItems.add(LIST_ITEM_ADD);
        listItems.add(LIST_ITEM_FOOTER);

        mAdapter.setListItems(listItems);
        mAdapter.notifyDataSetChanged();

        // The footer holder is cached, so its EPA link is refreshed here because mVehicleId may
        // have changed since the holder was built.
        if (mFooterView != null) {
            mFooterView.updateEPALink();
        }

        updateOptionMenuItems();

    }

    /* updateVehicleDesription */

    private void updateVehicleDesription() {

        // Builds "color year make model", skipping any part that is null or "other". Year and make
        // are both needed for any text. Example: Red, 2015, Honda, Civic gives "Red 2015 Honda
        // Civic". With no color the text begins with a space, which the trim in checkToSave later
        // removes.
        mDescription = "";

        if (mYearName != null && !mYearName.equals(mOtherLabel)) {

            if (mMakeName != null && !mMakeName.equals(mOtherLabel)) {

                if (mColorName != null && !mColorName.equals(mOtherLabel)) {
                    mDescription = mDescription + mColorName;
                }

                mDescription = mDescription + " " + mYearName + " " + mMakeName;

                if (mModelName != null && !mModelName.equals(mOtherLabel)) {
                    mDescription = mDescription + " " + mModelName;
                }

            }

        }

        // Cut to 40 characters, the same limit the description field sets with setMaxLength.
        if (mDescription.length() > 40) {
            mDescription = mDescription.substring(0, 40);
        }

        // updateEditText marks the change as programmatic, so the field's watcher does not hide
        // the error callout.
        if (mDescriptionView != null) {
            mDescriptionView.updateEditText(mDescription);
        }

    }

    /* onAddedVehicleMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onAddedVehicleMessage(Vehicles.AddedVehicleMessage message) {

        // A successful add ends at the confirmation dialog.
        vehicleAdded();

    }

    /* onSetPrimaryVehicleMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onSetPrimaryVehicleMessage(Vehicles.SetPrimaryVehicleMessage message) {

        // A set-primary reply, whether success or failure, shows the same confirmation as a
        // successful add.
        vehicleAdded();

    }

    /* onFailedToSetPrimaryVehicleMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToSetPrimaryVehicleMessage(Vehicles.FailedToSetPrimaryVehicleMessage message) {

        vehicleAdded();

    }

    /* vehicleAdded */

    private void vehicleAdded() {

        mSystemActivityDialog.hide();

        // Skipped when the fragment is detached. A new dialog is built for each reply, and its OK
        // closes the fragment.
        if (getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE97  Vehicle Added");
            String message = "Thanks for adding your hot rod!";
            builder.setMessage(message);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dismissFragment();
                        }
                    }
            );
            builder.show();

        }

    }

    /* onFailedToAddVehicleMessage */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onFailedToAddVehicleMessage(Vehicles.FailedToAddVehicleMessage message) {

        mSystemActivityDialog.hide();

        // Unlike the download errors, OK here only closes the dialog, so the form stays filled in
        // and the user can try Add again.
        if (mErrorAddingVehicleDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            String alertMessage = "Sorry, we couldn't add your vehicle.  Please check your Internet connection and try again.";
            builder.setMessage(alertMessage);
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorAddingVehicleDialog = builder.create();
        }
        mErrorAddingVehicleDialog.show();

    }

    /* updateOptionMenuItems */

    private void updateOptionMenuItems() {

        // Add is enabled only when year, make, model, options and color are all set and none is
        // "select". Example: year "other" leaves make null, so Add stays off. Options "other" with
        // a chosen color turns it on.
        if (mAddMenuItem != null) {

            boolean isEnabled = false;

            if (mYearName != null && !mYearName.equals(mSelectLabel)) {

                if (mMakeName != null && !mMakeName.equals(mSelectLabel)) {

                    if (mModelName != null && !mModelName.equals(mSelectLabel)) {

                        if (mOptionsName != null && !mOptionsName.equals(mSelectLabel)) {

                            if (mColorName != null && !mColorName.equals(mSelectLabel)) {

                                isEnabled = true;

                            }

                        }

                    }

                }

            }

            mAddMenuItem.setEnabled(isEnabled);

        }

    }

    /* setTitle */

    private void setTitle() {

        // Skipped when no activity is attached.
        if (getActivity() != null) {
            getActivity().setTitle("Add Vehicle");
        }

    }

    /* updateUI */

    private void updateUI() {

        // The only UI refresh step is keeping the adapter attached; rows change through the show
        // methods.
        updateAdapter();

    }

    /* updateAdapter */

    private void updateAdapter() {

        // The isAdded check skips all work when the fragment is not attached. The adapter is
        // created once and reused, and it is only reattached when the RecyclerView is a new one.
        if (isAdded()) {

            if (mAdapter == null) {

                mAdapter = new SpecificationAdapter(mListItems);

            }

            if (mRecyclerView.getAdapter() != mAdapter) {

                mRecyclerView.setAdapter(mAdapter);

            }

        }

    }

    /* onKeyboardDismissed */

    @Subscribe (threadMode = ThreadMode.MAIN)

    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {

        // Pulls focus off the text fields when the keyboard is dismissed.
        clearFormFocus();

    }

    /* clearFormFocus */

    private void clearFormFocus() {

        // Moving focus to a view outside the form takes it away from whichever field had it.
        mEmptyListTextView.requestFocus();

    }

    /* checkToSave */

    private void checkToSave() {

        // Trims the text and writes it back to the field, so the user sees the value that will be
        // validated and saved.
        mMPG = mMPG.trim();

        if (mMPGView != null) {
            mMPGView.updateEditText(mMPG);
        }

        boolean validMPG = false;

        // MPG is valid only if it parses as a float greater than zero. "25.5" passes; "0" and "-3"
        // fail the comparison, and "abc" fails with NumberFormatException, which is caught.
        if (mMPG.length() > 0) {

            try {
                float enteredMPG = Float.parseFloat(mMPG);
                if (enteredMPG > 0) {
                    validMPG = true;
                }
            }
            catch (Exception e) {}

        }

        mDescription = mDescription.trim();

        if (mDescriptionView != null) {
            mDescriptionView.updateEditText(mDescription);
        }

        // A description counts as blank only after trimming, so "   " is blank.
        boolean blankDescription = (mDescription.length() == 0);

        // MPG is checked first, so when both fields are wrong only the MPG error shows.
        if (!validMPG) {

            // If the row is already fully on screen, the callout is shown at once.
            int errorPosition = positionForListItem(LIST_ITEM_MPG);

            if (positionCompletelyVisible(errorPosition)) {
                showMPGInvalidError();
                return;
            }

            // Scroll error position into view.
            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    // positionForListItem never returns below zero, since it gives 0 when the code
                    // is missing. The listener waits until scrolling stops with the row fully
                    // visible, then removes itself so it fires only once.
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                        mRecyclerView.removeOnScrollListener(this);
                        showMPGInvalidError();
                    }

                }

            };
            // The listener is added before the scroll starts, so the idle state at the end of the
            // scroll is seen.
            mRecyclerView.addOnScrollListener(onScrollListener);
            mRecyclerView.smoothScrollToPosition(errorPosition);

        }
        else if (blankDescription) {

            // Same show-now-or-scroll-then-show pattern as the MPG branch, for the description
            // row.
            int errorPosition = positionForListItem(LIST_ITEM_DESCRIPTION);

            if (positionCompletelyVisible(errorPosition)) {
                showDescriptionBlankError();
                return;
            }

            // Scroll error position into view.
            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    // Removes itself before showing, as in the MPG branch.
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                        mRecyclerView.removeOnScrollListener(this);
                        showDescriptionBlankError();
                    }

                }

            };
            mRecyclerView.addOnScrollListener(onScrollListener);
            mRecyclerView.smoothScrollToPosition(errorPosition);

        }
        else {

            // All checks passed: focus and keyboard go away, any error callout is hidden, and the
            // adding dialog covers the form until a Vehicles reply arrives.
            clearFormFocus();

            closeKeyboard();

            mCalloutError.hide();

            mSystemActivityDialog.showAdding(true);

            Vehicle vehicle = new Vehicle();

            vehicle.setColor(mColorName);
            vehicle.setName(mDescription);

            // Parse failures fall back to 0. mVehicleId is null when "other" was picked at some
            // step, so the EPA id becomes 0; a year of "other" is likewise stored as 0.
            int epaID = 0;
            try {
                epaID = Integer.parseInt(mVehicleId);
            }
            catch (Exception e) {}

            vehicle.setEpaId(epaID);
            vehicle.setMake(mMakeName);
            vehicle.setModel(mModelName);

            // MPG already passed validation above, so this parse yields the same positive value.
            float mpg = 0;
            try {
                mpg = Float.parseFloat(mMPG);
            }
            catch (Exception e) {}

            vehicle.setMPG(mpg);

            int year = 0;
            try {
                year = Integer.parseInt(mYearName);
            }
            catch (Exception e) {}

            vehicle.setYear(year);

            // The result arrives as AddedVehicleMessage or FailedToAddVehicleMessage.
            Vehicles.get().addVehicle(getActivity(), vehicle);

        }

    }

    /* showMPGInvalidError */

    private void showMPGInvalidError() {

        // Focuses the MPG field and raises the keyboard before showing the callout.
        BaseEditText mpgEditText = mMPGView.getEditText();

        if (!mpgEditText.hasFocus()) {
            mMPGView.focusOnEditText();
        }

        // Skips rebuilding when this same error is already visible, for example when Add is tapped
        // twice in a row.
        if (! (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_MPG_INVALID)) {

            mCalloutError.setText("Enter MPG");

            mCalloutError.setTextAlignment(3);

            mCalloutError.setNotchPosition(5);

            // The notch points at a fixed scaled offset below the field's top margin, measured in
            // the row's ConstraintLayout.
            ConstraintLayout.LayoutParams mpgEditTextLP = (ConstraintLayout.LayoutParams) mpgEditText.getLayoutParams();
            int notchCenter = (int) Device.scaledDimension(22f);

            mCalloutError.pointNotchTo(0, mpgEditTextLP.topMargin + notchCenter);

            mCalloutError.setCalloutTag(ERROR_MPG_INVALID);

            // Anchors the callout inside the MPG row's layout, relative to the edit text, then
            // shows it there.
            mCalloutError.constrainView(null, ConstraintSet.START, mMPGView.getConstraintLayout(), ConstraintSet.TOP, mpgEditText, ConstraintSet.START, null, ConstraintSet.BOTTOM);

            mCalloutError.show(mMPGView.getConstraintLayout());

        }

    }

    /* showDescriptionBlankError */

    private void showDescriptionBlankError() {

        // Same steps as the MPG error, placed against the description field.
        BaseEditText descriptionEditText = mDescriptionView.getEditText();

        if (!descriptionEditText.hasFocus()) {
            mDescriptionView.focusOnEditText();
        }

        if (! (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_DESCRIPTION_BLANK)) {

            mCalloutError.setText("Enter description");

            mCalloutError.setTextAlignment(2);

            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams mpgEditTextLP = (ConstraintLayout.LayoutParams) descriptionEditText.getLayoutParams();
            // The horizontal notch position includes the field's left padding so it lines up with
            // where the text starts.
            int notchCenterX = (int) Device.scaledDimension(4f) + descriptionEditText.getPaddingLeft();
            int notchCenterY = (int) Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(notchCenterX, mpgEditTextLP.topMargin + notchCenterY);

            mCalloutError.setCalloutTag(ERROR_DESCRIPTION_BLANK);

            mCalloutError.constrainView(descriptionEditText, ConstraintSet.START, mDescriptionView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            mCalloutError.show(mDescriptionView.getConstraintLayout());

        }

    }

    /* positionCompletelyVisible */

    private boolean positionCompletelyVisible(int position) {

        int firstCompletelyVisibleItemPosition = 0;
        int lastCompletelyVisibleItemPosition = position;

        firstCompletelyVisibleItemPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        lastCompletelyVisibleItemPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

        // The layout manager returns RecyclerView.NO_POSITION (-1) for both ends when no row is
        // fully visible, so every row index of zero or more then reports false.
        return (position >= firstCompletelyVisibleItemPosition && position <= lastCompletelyVisibleItemPosition);

    }

    /* positionForListItem */

    private int positionForListItem(int listItem) {

        // Returns 0, the first row, when the code is not in the shown list.
        int position = 0;

        // The adapter holds the list that is currently shown.
        List<Integer> listItems = (mAdapter != null) ? mAdapter.getListItems() : mListItems;

        for (int i = 0; i < listItems.size(); i++) {
            // The Integer from the list is unboxed for the comparison with an int, so the match is
            // by value.
            if (listItems.get(i) == listItem) {
                position = i;
                break;
            }
        }

        return position;

    }

    /* positionForColor */

    public int positionForColor(String colorName) {

        // -1 means not found. Callers add one to skip the "select" entry, so "Black" at index 1
        // becomes spinner position 2.
        int position = -1;

        for (int i = 0; i < mColors.size(); i++) {
            if (mColors.get(i).equals(colorName)) {
                position = i;
                break;
            }
        }

        return position;

    }

    /*
    ** SpecificationAdapter
    */

    private class SpecificationAdapter extends RecyclerView.Adapter<SpecificationViewHolder> {

        private List<Integer> mListItems;

        /* getListItems */

        public List<Integer> getListItems() {
            // Read by positionForListItem to find a row within what is currently shown.
            return mListItems;
        }

        /* Constructor */

        private SpecificationAdapter(List<Integer> listItems) {

            // Keeps the list reference it is given; setListItems later swaps it.
            mListItems = listItems;

        }

        /* onCreateViewHolder */

        @Override

        public SpecificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            SpecificationViewHolder viewHolder;

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Returns the cached holder for the type and creates it only the first time, so each
            // row kind has one holder for as long as this view lives.
            switch (viewType) {

                case (RECYCLER_VIEW_TYPE_YEAR) :
                    if (mYearView == null) {
                        mYearView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_YEAR);
                    }
                    viewHolder = mYearView;
                    break;

                case (RECYCLER_VIEW_TYPE_MAKE) :
                    if (mMakeView == null) {
                        mMakeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_MAKE);
                    }
                    viewHolder = mMakeView;
                    break;

                case (RECYCLER_VIEW_TYPE_MODEL) :
                    if (mModelView == null) {
                        mModelView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_MODEL);
                    }
                    viewHolder = mModelView;
                    break;

                case (RECYCLER_VIEW_TYPE_OPTIONS) :
                    if (mOptionsView == null) {
                        mOptionsView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_OPTIONS);
                    }
                    viewHolder = mOptionsView;
                    break;

                case (RECYCLER_VIEW_TYPE_COLOR) :
                    if (mColorView == null) {
                        mColorView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_COLOR);
                    }
                    viewHolder = mColorView;
                    break;

                case (RECYCLER_VIEW_TYPE_MPG) :
                    if (mMPGView == null) {
                        mMPGView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MPG);
                    }
                    viewHolder = mMPGView;
                    break;

                case (RECYCLER_VIEW_TYPE_DESCRIPTION) :
                    if (mDescriptionView == null) {
                        mDescriptionView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_DESCRIPTION);
                    }
                    viewHolder = mDescriptionView;
                    break;

                case (RECYCLER_VIEW_TYPE_HEADER) :
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);
                    }
                    viewHolder = mHeaderView;
                    break;

                case (RECYCLER_VIEW_TYPE_ADD) :
                    if (mAddView == null) {
                        mAddView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_ADD);
                    }
                    viewHolder = mAddView;
                    break;

                // Unknown types, including the -1 that getItemViewType returns for an unknown
                // code, fall through to the footer.
                default :
                case (RECYCLER_VIEW_TYPE_FOOTER) :
                    if (mFooterView == null) {
                        mFooterView = new FooterTextViewHolder(layoutInflater, parent);
                    }
                    viewHolder = mFooterView;
                    break;

            }

            return viewHolder;

        }

        /* onBindViewHolder */

        @Override

        public void onBindViewHolder(SpecificationViewHolder holder, int position) {

            // Binds through the fragment's cached fields rather than the holder argument; these
            // are the same objects, because onCreateViewHolder only hands out the cached holders.
            int listItem = mListItems.get(position);

            switch (listItem) {

                case (LIST_ITEM_YEAR) :
                    mYearView.bind(listItem);
                    break;

                case (LIST_ITEM_MAKE) :
                    mMakeView.bind(listItem);
                    break;

                case (LIST_ITEM_MODEL) :
                    mModelView.bind(listItem);
                    break;

                case (LIST_ITEM_OPTIONS) :
                    mOptionsView.bind(listItem);
                    break;

                case (LIST_ITEM_COLOR) :
                    mColorView.bind(listItem);
                    break;

                case (LIST_ITEM_MPG) :
                    mMPGView.bind(listItem);
                    break;

                case (LIST_ITEM_DESCRIPTION) :
                    mDescriptionView.bind(listItem);
                    break;

                case (LIST_ITEM_HEADER) :
                    mHeaderView.bind(listItem);
                    break;

                case (LIST_ITEM_ADD) :
                    mAddView.bind(listItem);
                    break;

                case (LIST_ITEM_FOOTER) :
                    mFooterView.bind(listItem);
                    break;

            }

        }

        /* getItemCount */

        @Override

        public int getItemCount() {

            // Row count comes from whichever list the last show call installed.
            return mListItems.size();

        }

        /* getItemViewType */

        @Override

        public int getItemViewType(int position) {

            // Maps each row code one-to-one to a view type; an unknown code gives -1.
            int listItem = mListItems.get(position);

            switch (listItem) {

                case (LIST_ITEM_YEAR) :
                    return RECYCLER_VIEW_TYPE_YEAR;

                case (LIST_ITEM_MAKE) :
                    return RECYCLER_VIEW_TYPE_MAKE;

                case (LIST_ITEM_MODEL) :
                    return RECYCLER_VIEW_TYPE_MODEL;

                case (LIST_ITEM_OPTIONS) :
                    return RECYCLER_VIEW_TYPE_OPTIONS;

                case (LIST_ITEM_COLOR) :
                    return RECYCLER_VIEW_TYPE_COLOR;

                case (LIST_ITEM_MPG) :
                    return RECYCLER_VIEW_TYPE_MPG;

                case (LIST_ITEM_DESCRIPTION) :
                    return RECYCLER_VIEW_TYPE_DESCRIPTION;

                case (LIST_ITEM_HEADER) :
                    return RECYCLER_VIEW_TYPE_HEADER;

                case (LIST_ITEM_ADD) :
                    return RECYCLER_VIEW_TYPE_ADD;

                case (LIST_ITEM_FOOTER) :
                    return RECYCLER_VIEW_TYPE_FOOTER;

            }

            return -1;

        }

        /* setListItems */

        public void setListItems(List<Integer> listItems) {

            // Only swaps the reference, so callers call notifyDataSetChanged afterwards.
            mListItems = listItems;

        }

    }

    /*
    ** SpecificationViewHolder
    */

    private abstract class SpecificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /* Constructor */

        private SpecificationViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutID) {

            // Inflates the given layout without attaching it, as RecyclerView requires, and routes
            // item clicks to onClick.
            super(inflater.inflate(layoutID, parent, false));

            itemView.setOnClickListener(this);

        }

        /* bind */

        private void bind(int listItem) {

            // Stores the row code in the item view's tag.
            itemView.setTag(listItem);

        }

        /* onClick */

        @Override

        public void onClick(View view) {}

    }

    /*
    ** HeaderViewHolder
    */

    private class HeaderViewHolder extends SpecificationViewHolder {

        TextView mTitleTextView;

        /* Constructor */

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int textValue) {

            // The header row is not clickable, and for the header code its title is set to empty
            // text.
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView)itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);

            mTitleTextView.setClickable(false);

            if (textValue == LIST_ITEM_HEADER) {
                mTitleTextView.setText("");
            }

        }

        /* bind */

        private void bind(int listItem) {

            super.bind(listItem);

        }

    }

    /*
    ** ButtonViewHolder
    */

    private class ButtonViewHolder extends SpecificationViewHolder {

        Button mButton;

        /* Constructor */

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int textValue) {

            // Only the button itself is clickable, not the row around it.
            super(inflater, parent, R.layout.list_item_button);

            mButton = (Button)itemView.findViewById(R.id.button);

            itemView.setClickable(false);

            mButton.setClickable(true);

            if (textValue == LIST_ITEM_ADD) {

                // The list's Add button calls checkToSave, the same path as the Add menu action.
                mButton.setText("Add");

                if (getActivity() != null) {
                    // Looking up the color resource needs an attached activity, so the background
                    // is left unchanged otherwise.
                    mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                }

                mButton.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View view) {

                        checkToSave();

                    }

                });

            }

        }

        /* bind */

        private void bind(int listItem) {

            super.bind(listItem);

        }

    }

    /*
    ** FooterTextViewHolder
    */

    private class FooterTextViewHolder extends SpecificationViewHolder {

        TextView mTextView;

        /* Constructor */

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent) {

            // The row is not clickable, but its text is, so the EPA link can respond to taps.
            super(inflater, parent, R.layout.list_item_footer_text);

            itemView.setClickable(false);

            mTextView = (TextView)itemView.findViewById(R.id.list_footer_textview);

            mTextView.setClickable(true);

            // Sets the link state when the holder is created; bind and showMPGDescription refresh
            // it later.
            updateEPALink();

        }

        /* bind */

        private void bind(int listItem) {

            super.bind(listItem);

            updateEPALink();

        }

        /* updateEPALink */

        void updateEPALink() {

            // Clears any old listener first, so without a vehicle id the footer shows empty text
            // and does nothing when tapped.
            mTextView.setOnClickListener(null);
            String text = "";

            try {

                // With an EPA id the footer shows "View EPA Data" and opens the EPA vehicle page
                // for that id in a browser through ACTION_VIEW.
                if (mVehicleId != null) {

                    text = "View EPA Data";

                    mTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fueleconomy.gov/m/m.do?action=vehicles&id=" + mVehicleId));
                            startActivity(browserIntent);

                        }

                    });

                }

            }
            catch (Exception e) {}

            mTextView.setText(text);

        }

    }

    /*
    ** TitleTextInputViewHolder
    */

    private class TitleTextInputViewHolder extends SpecificationViewHolder {

        ConstraintLayout mConstraintLayout;
        TextView mTextView;
        BaseEditText mEditText;

        /**
         * Set just before setText is called from code. The watcher sees it, skips hiding the
         * callout and clears it again. Typing leaves it false, so user edits hide the callout.
         */
        private boolean mForceChangeText;

        /* getConstraintLayout */

        ConstraintLayout getConstraintLayout() {
            // Gives the error callout the layout to attach to.
            return mConstraintLayout;
        }

        /* getEditText */

        BaseEditText getEditText() {
            return mEditText;
        }

        /* Constructor */

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_title_edit_text);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView)itemView.findViewById(R.id.title_textview);
            mEditText = (BaseEditText)itemView.findViewById(R.id.edit_text);

            // Only the edit text is clickable, not the row or the title.
            itemView.setClickable(false);

            mTextView.setClickable(false);

            mEditText.setClickable(true);
            // Any touch on the field hides the error callout; returning false lets the EditText
            // handle the touch normally.
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;
                }

            });

            // The same holder class serves two rows; the code given picks the label, input type
            // and which field the watcher writes.
            if (listItem == LIST_ITEM_MPG) {

                mTextView.setText("MPG:");

                mEditText.setHint("avg city/highway");

                // Number keypad with a decimal point and no sign flag.
                mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // Seeds the field from mMPG, which may already hold an EPA value when the row is
                // created.
                mEditText.setText(mMPG != null ? mMPG  : "");

                mEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Copies every change, typed or programmatic, into mMPG, which checkToSave
                        // then validates.
                        mMPG = editable.toString();

                        if (!mForceChangeText) {
                            mCalloutError.hide();
                        }
                        else {
                            mForceChangeText = false;
                        }

                    }

                });

            }
            else if (listItem == LIST_ITEM_DESCRIPTION) {

                mTextView.setText("Descrip.:");

                mEditText.setHint("vehicle description");

                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                // Matches the 40-character cut in updateVehicleDesription.
                mEditText.setMaxLength(40);

                // Seeds the field with the description built by updateVehicleDesription.
                mEditText.setText(mDescription != null ? mDescription  : "");

                mEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Copies every change into mDescription, the value that becomes the
                        // vehicle's name.
                        mDescription = editable.toString();

                        if (!mForceChangeText) {
                            mCalloutError.hide();
                        }
                        else {
                            mForceChangeText = false;
                        }

                    }

                });

                // Done on the keyboard submits the form; the listener returns true for every
                // action, consuming it.
                mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            checkToSave();

                        }
                        return true;
                    }
                });

            }

        }

        /* bind */

        private void bind(int listItem) {

            super.bind(listItem);

        }

        /* updateEditText */

        void updateEditText(String text) {

            // The flag is set before setText because setText fires the watcher while it runs.
            mForceChangeText = true;
            mEditText.setText(text);

        }

        /* focusOnEditText */

        void focusOnEditText() {

            // Requests focus and shows the keyboard only when the field is not focused already.
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }

        }

    }

    /*
    ** TitleSpinnerViewHolder
    */

    private class TitleSpinnerViewHolder extends SpecificationViewHolder {

        ConstraintLayout mConstraintLayout;
        TextView mTextView;
        BaseSpinner mSpinner;

        /* getSpinner */

        public BaseSpinner getSpinner() {
            // Other spinner listeners use this to reset later spinners to the "select" entry.
            return mSpinner;
        }

        /* getConstraintLayout */

        ConstraintLayout getConstraintLayout() {
            // Gives the callout a layout to attach to for this row.
            return mConstraintLayout;
        }

        /* Constructor */

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_title_spinner);

            mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView)itemView.findViewById(R.id.title_textview);
            mSpinner = (BaseSpinner)itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);

            mTextView.setClickable(false);

            mSpinner.setClickable(true);
            // Any touch on a spinner hides the error callout; returning false keeps the spinner's
            // normal handling.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mSpinner.performClick();

                    mCalloutError.hide();

                    return false;
                }

            });

            switch (listItem) {

                case (LIST_ITEM_YEAR) :
                {
                    mTextView.setText("Year:");
                    // Adapter entries are "select", the fetched years, then "other".
                    final YearSpinnerAdapter adapter = new YearSpinnerAdapter();
                    mSpinner.setAdapter(adapter);
                    // Restores an earlier choice when the holder is rebuilt:
                    // setSelectionNotMade(false) is called on the adapter and the EPA index plus
                    // one, to skip "select", is selected.
                    if (mYearName != null) {
                        int selectionIndex = EPAVehicles.get().positionForYear(mYearName);
                        if (selectionIndex >= 0) {
                            adapter.setSelectionNotMade(false);
                            mSpinner.setSelection(selectionIndex + 1);
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // Reacts only when the spinner reports a user selection.
                            if (mSpinner.userMadeSelection()) {

                                mYearName = mSpinner.getSelectedItem().toString();
                                // Changing the year invalidates every later step: later names and
                                // the EPA id are cleared, later spinners go back to "select", and
                                // the makes, models, options and details held by EPAVehicles are
                                // cleared.
                                mMakeName = null;
                                mModelName = null;
                                mOptionsName = null;
                                mVehicleId = null;

                                if (mMakeView != null) {
                                    mMakeView.getSpinner().setSelection(0);
                                }

                                if (mModelView != null) {
                                    mModelView.getSpinner().setSelection(0);
                                }

                                if (mOptionsView != null) {
                                    mOptionsView.getSpinner().setSelection(0);
                                }

                                if (mColorView != null) {
                                    mColorView.getSpinner().setSelection(0);
                                }

                                EPAVehicles.get().clearMakes();
                                EPAVehicles.get().clearModels();
                                EPAVehicles.get().clearOptions();
                                EPAVehicles.get().clearDetails();

                                // Color is reset to "select" rather than null, so Add stays
                                // disabled until a color is chosen again.
                                mColorName = mSelectLabel;

                                // Three outcomes: "select" shrinks the form back to the year row,
                                // "other" jumps straight to color, and a real year fetches its
                                // makes.
                                if (mYearName.equals(mSelectLabel)) {
                                    showYears();
                                }
                                else if (mYearName.equals(mOtherLabel)) {
                                    showColors();
                                }
                                else {
                                    fetchMakes();
                                }

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}

                    });

                    break;

                }

                case (LIST_ITEM_MAKE) :
                {
                    mTextView.setText("Make:");
                    // Entries are "select", the makes fetched for the chosen year, then "other".
                    final MakeSpinnerAdapter adapter = new MakeSpinnerAdapter();
                    mSpinner.setAdapter(adapter);
                    if (mMakeName != null) {
                        int selectionIndex = EPAVehicles.get().positionForMake(mMakeName);
                        if (selectionIndex >= 0) {
                            adapter.setSelectionNotMade(false);
                            mSpinner.setSelection(selectionIndex + 1);
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (mSpinner.userMadeSelection()) {

                                // Changing the make resets model, options, EPA id and color, and
                                // clears the models, options and details held by EPAVehicles.
                                mMakeName = mSpinner.getSelectedItem().toString();
                                mModelName = null;
                                mOptionsName = null;
                                mVehicleId = null;

                                if (mModelView != null) {
                                    mModelView.getSpinner().setSelection(0);
                                }

                                if (mOptionsView != null) {
                                    mOptionsView.getSpinner().setSelection(0);
                                }

                                if (mColorView != null) {
                                    mColorView.getSpinner().setSelection(0);
                                }

                                EPAVehicles.get().clearModels();
                                EPAVehicles.get().clearOptions();
                                EPAVehicles.get().clearDetails();

                                mColorName = mSelectLabel;

                                // "select" shows year and make only, "other" goes to color, and a
                                // real make fetches its models.
                                if (mMakeName.equals(mSelectLabel)) {
                                    showMakes();
                                }
                                else if (mMakeName.equals(mOtherLabel)) {
                                    showColors();
                                }
                                else {
                                    fetchModels();
                                }

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}

                    });

                    break;

                }

                case (LIST_ITEM_MODEL) :
                {
                    mTextView.setText("Model:");
                    // Entries are "select", the fetched models, then "other".
                    final ModelSpinnerAdapter adapter = new ModelSpinnerAdapter();
                    mSpinner.setAdapter(adapter);
                    if (mModelName != null) {
                        int selectionIndex = EPAVehicles.get().positionForModel(mModelName);
                        if (selectionIndex >= 0) {
                            adapter.setSelectionNotMade(false);
                            mSpinner.setSelection(selectionIndex + 1);
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (mSpinner.userMadeSelection()) {

                                // Changing the model resets options, EPA id and color, and clears
                                // the fetched options and details.
                                mModelName = mSpinner.getSelectedItem().toString();
                                mOptionsName = null;
                                mVehicleId = null;

                                if (mOptionsView != null) {
                                    mOptionsView.getSpinner().setSelection(0);
                                }

                                if (mColorView != null) {
                                    mColorView.getSpinner().setSelection(0);
                                }

                                EPAVehicles.get().clearOptions();
                                EPAVehicles.get().clearDetails();

                                mColorName = mSelectLabel;

                                // "select" shows up to the model row, "other" goes to color, and a
                                // real model fetches its options.
                                if (mModelName.equals(mSelectLabel)) {
                                    showModels();
                                }
                                else if (mModelName.equals(mOtherLabel)) {
                                    showColors();
                                }
                                else {
                                    fetchOptions();
                                }

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}

                    });

                    break;

                }

                case (LIST_ITEM_OPTIONS) :
                {
                    mTextView.setText("Options:");
                    // Entries are "select", the fetched options, then "other".
                    final OptionSpinnerAdapter adapter = new OptionSpinnerAdapter();
                    mSpinner.setAdapter(adapter);
                    if (mOptionsName != null) {
                        int selectionIndex = EPAVehicles.get().positionForOptions(mOptionsName);
                        if (selectionIndex >= 0) {
                            adapter.setSelectionNotMade(false);
                            mSpinner.setSelection(selectionIndex + 1);
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (mSpinner.userMadeSelection()) {

                                // Options is the last EPA list, so choosing it only resets color
                                // and the EPA id before deciding where to go next.
                                mOptionsName = mSpinner.getSelectedItem().toString();

                                if (mColorView != null) {
                                    mColorView.getSpinner().setSelection(0);
                                }

                                mVehicleId = null;
                                EPAVehicles.get().clearDetails();

                                mColorName = mSelectLabel;

                                if (mOptionsName.equals(mSelectLabel)) {
                                    showOptions();
                                }
                                else if (mOptionsName.equals(mOtherLabel)) {
                                    showColors();
                                }
                                else {
                                    // A real choice needs no fetch: its EPA id is taken from
                                    // getVehicleIds() at the same index as the option in
                                    // getOptions(), and the color row is shown.
                                    int selectionIndex = EPAVehicles.get().positionForOptions(mOptionsName);
                                    if (selectionIndex >= 0) {
                                        mVehicleId = EPAVehicles.get().getVehicleIds().get(selectionIndex);
                                    }
                                    showColors();
                                }

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}

                    });

                    break;

                }

                case (LIST_ITEM_COLOR) :
                {
                    mTextView.setText("Color:");
                    final ColorSpinnerAdapter adapter = new ColorSpinnerAdapter();
                    mSpinner.setAdapter(adapter);
                    if (mColorName != null) {
                        // Uses the local color list, not EPA data, to restore the earlier color.
                        int selectionIndex = positionForColor(mColorName);
                        if (selectionIndex >= 0) {
                            adapter.setSelectionNotMade(false);
                            mSpinner.setSelection(selectionIndex + 1);
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (mSpinner.userMadeSelection()) {

                                // A real color leads to the full form. With an EPA id, details are
                                // fetched first so MPG can be prefilled; without one, reached
                                // through "other", the MPG and description rows show at once.
                                mColorName = mSpinner.getSelectedItem().toString();

                                // Picking "select" again keeps the form at the color row.
                                if (mColorName.equals(mSelectLabel)) {
                                    showColors();
                                }
                                else {
                                    if (mVehicleId != null) {
                                        fetchDetails();
                                    }
                                    else {
                                        showMPGDescription();
                                    }
                                }

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}

                    });
                    break;

                }

            }

        }

        /**
         * Entries are "select" at 0, then the 16 colors, so getCount is 17. For example, i = 1
         * gives "Beige"; an index past the colors gives null.
         */
        private class ColorSpinnerAdapter extends BaseSpinnerAdapter {

            private ColorSpinnerAdapter() {
                super(getActivity(), mSelectLabel, -1);
            }

            @Override
            public int getCount() {
                return mColors.size() + 1; // "Select"
            }

            @Override
            public Object getItem(int i) {

                Object object = super.getItem(i);

                // An item that the base adapter supplies for this index is returned as is.
                if (object != null) {
                    return object;
                }

                if (i == 0) {
                    return mSelectLabel;
                }

                int numberOfItems = mColors.size();
                int position = i - 1;  // "Select"

                if (position < numberOfItems) {
                    return mColors.get(position);
                }

                return null;

            }

        }

        /**
         * Entries are "select", the fetched options, then "other". With 3 options getCount is 5,
         * and getItem(4) falls past the list to "other".
         */
        private class OptionSpinnerAdapter extends BaseSpinnerAdapter {

            private OptionSpinnerAdapter() {
                super(getActivity(), mSelectLabel, -1);
            }

            @Override
            public int getCount() {
                // Reads the current EPAVehicles list on each call, so after a fetch the spinner
                // shows the new options.
                return EPAVehicles.get().getOptions().size() + 2; // "Select" and "other"
            }

            @Override
            public Object getItem(int i) {

                Object object = super.getItem(i);

                if (object != null) {
                    return object;
                }

                if (i == 0) {
                    return mSelectLabel;
                }

                int numberOfItems = EPAVehicles.get().getOptions().size();
                int position = i - 1;  // "Select"

                if (position < numberOfItems) {
                    return EPAVehicles.get().getOptions().get(position);
                }

                // Any index past the fetched options returns "other".
                return mOtherLabel;

            }

        }

        /**
         * Same layout as the options adapter, backed by the fetched models.
         */
        private class ModelSpinnerAdapter extends BaseSpinnerAdapter {

            private ModelSpinnerAdapter() {
                super(getActivity(), mSelectLabel, -1);
            }

            @Override
            public int getCount() {
                return EPAVehicles.get().getModels().size() + 2; // "Select" and "other"
            }

            @Override
            public Object getItem(int i) {

                Object object = super.getItem(i);

                if (object != null) {
                    return object;
                }

                if (i == 0) {
                    return mSelectLabel;
                }

                int numberOfItems = EPAVehicles.get().getModels().size();
                int position = i - 1;  // "Select"

                if (position < numberOfItems) {
                    // Index 1 maps to the first model, since index 0 is "select".
                    return EPAVehicles.get().getModels().get(position);
                }

                return mOtherLabel;

            }

        }

        /**
         * Same layout, backed by the makes fetched for the chosen year.
         */
        private class MakeSpinnerAdapter extends BaseSpinnerAdapter {

            private MakeSpinnerAdapter() {
                super(getActivity(), mSelectLabel, -1);
            }

            @Override
            public int getCount() {
                return EPAVehicles.get().getMakes().size() + 2; // "Select" and "other"
            }

            @Override
            public Object getItem(int i) {

                Object object = super.getItem(i);

                if (object != null) {
                    return object;
                }

                if (i == 0) {
                    return mSelectLabel;
                }

                int numberOfItems = EPAVehicles.get().getMakes().size();
                int position = i - 1;  // "Select"

                if (position < numberOfItems) {
                    // Index 1 maps to the first make, since index 0 is "select".
                    return EPAVehicles.get().getMakes().get(position);
                }

                return mOtherLabel;

            }

        }

        /**
         * Same layout, backed by the fetched years.
         */
        private class YearSpinnerAdapter extends BaseSpinnerAdapter {

            private YearSpinnerAdapter() {
                super(getActivity(), mSelectLabel, -1);
            }

            @Override
            public int getCount() {
                return EPAVehicles.get().getYears().size() + 2; // "Select" and "other"
            }

            @Override
            public Object getItem(int i) {

                Object object = super.getItem(i);

                if (object != null) {
                    return object;
                }

                if (i == 0) {
                    return mSelectLabel;
                }

                int numberOfItems = EPAVehicles.get().getYears().size();
                int position = i - 1;  // "Select"

                if (position < numberOfItems) {
                    // Index 1 maps to the first year, since index 0 is "select".
                    return EPAVehicles.get().getYears().get(position);
                }

                return mOtherLabel;

            }

        }

        /* bind */

        private void bind(int listItem) {

            super.bind(listItem);

        }

    }

    /* getFragmentContainerType */

    @Override

    public int getFragmentContainerType() {
        // Reports this fragment's container type to BaseFragment.
        return FRAGMENT_CONTAINER_TYPE;
    }

    /* getTAG */

    @Override

    public String getTAG() {
        // Reports this fragment's tag to BaseFragment.
        return TAG;
    }

}
