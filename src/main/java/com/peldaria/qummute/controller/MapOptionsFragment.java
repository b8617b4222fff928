/*
 * Shows an editable list of map display options and hands the edited options back to the fragment
 * underneath. The list holds four special-location layers, a traffic overlay and a choice of three
 * map types. The options arrive as a serialized argument and are copied into a working object in
 * onResume, and every switch or map-type row writes straight into that object. Save compares the
 * working object with the original. If nothing changed it just closes; if special locations are
 * on, it waits for a SpecialLocations fetch result delivered on the EventBus before passing the
 * options on. On a failed fetch it turns those layers off and shows an error. The RecyclerView
 * adapter keeps one cached holder per row, and it is built only after any fragment transition
 * animation has ended.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps each row's holder in a field so the event handlers and the map-type rows can reach one
 * another's views directly; onDestroyView clears these fields whenever the view is torn down.
 */
public class MapOptionsFragment extends BaseFragment {

	////
	//// PUBLIC
	////

	public static final int FRAGMENT_CONTAINER_TYPE = 2;

	////
	//// OVERRIDDEN
	////

	@Override
	public int getFragmentContainerType() { return FRAGMENT_CONTAINER_TYPE; }

	@Override
	public String getTAG() { return TAG; }

	////
	//// DATA
	////

	private static final String TAG = "QM_MapOptionsFragment";

	private RecyclerView mRecyclerView;
	private MapOptionAdapter mAdapter;
	private HeaderViewHolder mHeaderShowView;
	private HeaderViewHolder mHeaderOverlayView;
	private HeaderViewHolder mHeaderMapTypeView;
	private TitleIconInfoSwitchViewHolder mParkRideView;
	private TitleIconInfoSwitchViewHolder mBikeShareView;
	private TitleIconInfoSwitchViewHolder mCarShareView;
	private TitleIconInfoSwitchViewHolder mEVChargingView;
	private TitleInfoSwitchViewHolder mTrafficView;
	private TitleImageViewHolder mMapTypeStandardView;
	private TitleImageViewHolder mMapTypeSatelliteView;
	private TitleImageViewHolder mMapTypeHybridView;
	private FooterViewHolder mFooterView;
	private SystemActivityDialog mSystemActivityDialog;
	private AlertDialog mFailedToGetSpecialLocationDialog;
	private AlertDialog mBikeShareCreditsDialog;
	private AlertDialog mEVCreditsDialog;
	private boolean mFragmentAnimating;
	/**
	 * Options as received in the arguments, left untouched as the baseline that saveOptions
	 * compares against; null when newInstance was given null.
	 */
	private MapOptions mOriginalMapOptions;
	/**
	 * Working options edited by the rows; onResume builds it only while it is still null, so edits
	 * survive a pause and resume.
	 */
	private MapOptions mMapOptions;
	/**
	 * Set while a save waits for a special-locations fetch; the EventBus handlers act only while
	 * it is true, so results of the fetch started in onResume are ignored.
	 */
	private boolean mSavingOptions;
	/**
	 * Set when updateAdapter was called during an animation; onAnimationEnd checks it to build the
	 * adapter at that point.
	 */
	private boolean mRefreshAdapter;

	////
	//// LIFE CYCLE
	////

	public static MapOptionsFragment newInstance(MapOptions mapOptions) {
		// The arguments bundle is always attached, even when empty, so for a null mapOptions
		// onCreate finds no key and mOriginalMapOptions stays null.
		Bundle args = new Bundle();
		if (mapOptions != null) {
			args.putSerializable(ARGUMENT_MAP_OPTIONS, mapOptions);
		}
		MapOptionsFragment f = new MapOptionsFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(ARGUMENT_MAP_OPTIONS)) {
				mOriginalMapOptions = (MapOptions) args.getSerializable(ARGUMENT_MAP_OPTIONS);
			}
		}

		// The order added here is the row order on screen; each entry is a row id that the adapter
		// maps to a view type and a cached holder.
		mListItems = new ArrayList<>();
		mListItems.add(LIST_ITEM_HEADER_SHOW);
		mListItems.add(LIST_ITEM_PARK_RIDE_LOTS);
		mListItems.add(LIST_ITEM_BIKE_SHARE);
		mListItems.add(LIST_ITEM_CAR_SHARE);
		mListItems.add(LIST_ITEM_EV_CHARGING);
		mListItems.add(LIST_ITEM_HEADER_OVERLAY);
		mListItems.add(LIST_ITEM_TRAFFIC);
		mListItems.add(LIST_ITEM_HEADER_MAP_TYPE);
		mListItems.add(LIST_ITEM_MAP_TYPE_STANDARD);
		mListItems.add(LIST_ITEM_MAP_TYPE_SATELLITE);
		mListItems.add(LIST_ITEM_MAP_TYPE_HYBRID);
		mListItems.add(LIST_ITEM_FOOTER);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroyView, so save results are received only
		// while this fragment has a view.
		EventBus.getDefault().register(this);

		View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
		matchActivityBackgroundColor(v);
		mRecyclerView = v.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_container);
		// The shared layout wraps the list in a pull-to-refresh container; disabling it makes the
		// swipe gesture do nothing on this screen.
		swipeRefreshLayout.setEnabled(false);

		mSystemActivityDialog = new SystemActivityDialog(getActivity());

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// A nextAnim of zero means no animation resource, so the base class decides and
		// mFragmentAnimating is never set.
		if (nextAnim > 0) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Marks the transition as running so updateAdapter defers building the adapter
					// until it ends.
					mFragmentAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The adapter build was postponed for the animation; if one was requested
					// meanwhile, it runs now.
					mFragmentAnimating = false;
					if (mRefreshAdapter) {
						updateAdapter();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// not used
				}
			});
			return animation;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides every item already in the menu, including a Save item added on an earlier pass,
		// then appends a new visible Save, so only this screen's action shows.
		if (menu.size() > 0) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		}

		MenuItem saveMenuItem = menu.add(0, MENU_ITEM_SAVE, 0, "Save");
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id other than MENU_ITEM_SAVE returns false, leaving it for the activity or other
		// fragments.
		boolean handled = false;

		switch(item.getItemId()) {
			case MENU_ITEM_SAVE:
				handled = true;
				saveOptions();
				break;
		}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle();

		// The null check keeps the working copy across pause and resume; only the first resume
		// builds it from the original.
		if (mMapOptions == null) {
			mMapOptions = new MapOptions(mOriginalMapOptions);
		}

		// Starts a fetch on every resume; with mSavingOptions false, the messages it produces are
		// ignored below.
		SpecialLocations.get().fetchSpecialLocations(getActivity());

		updateUI();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only hides the saving dialog; mSavingOptions keeps its value, so a pending result is
		// still handled when it arrives.
		mSystemActivityDialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Each holder wraps views of the destroyed hierarchy; clearing them and the adapter makes
		// the next updateAdapter build fresh ones for the new RecyclerView.
		mHeaderShowView = null;
		mHeaderOverlayView = null;
		mHeaderMapTypeView = null;
		mParkRideView = null;
		mBikeShareView = null;
		mCarShareView = null;
		mEVChargingView = null;
		mTrafficView = null;
		mMapTypeStandardView = null;
		mMapTypeSatelliteView = null;
		mMapTypeHybridView = null;
		mFooterView = null;
		mAdapter = null;

		mSystemActivityDialog.dismiss();

		EventBus.getDefault().unregister(this);
	}

	////
	//// EVENT BUS
	////

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotSpecialLocationsMessage(SpecialLocations.GotSpecialLocationsMessage message) {
		// Reacts only during a save: the fetch succeeded, so the edited options are handed back
		// and the screen closes.
		if (mSavingOptions) {
			mSavingOptions = false;
			mSystemActivityDialog.hide();
			updateUnderlyingFragmentAndDismissFragment();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetSpecialLocationsMessage(SpecialLocations.FailedToGetSpecialLocationsMessage message) {
		// During a save, a failed fetch keeps the screen open, switches all four special-location
		// layers off in the working options, and reports the error.
		if (mSavingOptions) {
			mSavingOptions = false;
			mSystemActivityDialog.hide();

			// turn off all special locations
			mMapOptions.setParkRideLots(false);
			mMapOptions.setBikeShareLocations(false);
			mMapOptions.setCarShareLocations(false);
			mMapOptions.setEVChargingLocations(false);

			// Unchecking a switch also fires its listener, which writes the same false value into
			// mMapOptions; the null checks skip rows whose holder has not been created yet.
			if (mParkRideView != null) {
				mParkRideView.getSwitch().setChecked(false);
			}
			if (mBikeShareView != null) {
				mBikeShareView.getSwitch().setChecked(false);
			}
			if (mCarShareView != null) {
				mCarShareView.getSwitch().setChecked(false);
			}
			if (mEVChargingView != null) {
				mEVChargingView.getSwitch().setChecked(false);
			}

			if (getActivity() != null) {
				// The error dialog is built on the first failure and reused on later ones.
				if (mFailedToGetSpecialLocationDialog == null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle("\uD83D\uDE15" + "  Oops");
					alertDialogBuilder.setMessage("Sorry, we couldn't download the information.  " +
							"Please check your Internet connection and try again.");
					alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
					mFailedToGetSpecialLocationDialog = alertDialogBuilder.create();
				}
				mFailedToGetSpecialLocationDialog.show();
			}
		}
	}

	////
	//// PRIVATE
	////

	// List Items
	private static final int LIST_ITEM_HEADER_SHOW = 1;
	/**
	 * Row ids run from 1 for the Show header to 12 for the footer and are stored in mListItems and
	 * as each row's view tag; the view types below use the separate range 13 to 24.
	 */
	private static final int LIST_ITEM_PARK_RIDE_LOTS = 2;
	private static final int LIST_ITEM_BIKE_SHARE = 3;
	private static final int LIST_ITEM_CAR_SHARE = 4;
	private static final int LIST_ITEM_EV_CHARGING = 5;
	private static final int LIST_ITEM_HEADER_OVERLAY = 6;
	private static final int LIST_ITEM_TRAFFIC = 7;
	private static final int LIST_ITEM_HEADER_MAP_TYPE = 8;
	private static final int LIST_ITEM_MAP_TYPE_STANDARD = 9;
	private static final int LIST_ITEM_MAP_TYPE_SATELLITE = 10;
	private static final int LIST_ITEM_MAP_TYPE_HYBRID = 11;
	private static final int LIST_ITEM_FOOTER = 12;

	// View Types
	private static final int RECYCLER_VIEW_TYPE_HEADER_SHOW = 13;
	private static final int RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS = 14;
	private static final int RECYCLER_VIEW_TYPE_BIKE_SHARE = 15;
	private static final int RECYCLER_VIEW_TYPE_CAR_SHARE = 16;
	private static final int RECYCLER_VIEW_TYPE_EV_CHARGING = 17;
	private static final int RECYCLER_VIEW_TYPE_HEADER_OVERLAY = 18;
	private static final int RECYCLER_VIEW_TYPE_TRAFFIC  = 19;
	private static final int RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE = 20;
	private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD = 21;
	private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE = 22;
	private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID = 23;
	private static final int RECYCLER_VIEW_TYPE_FOOTER = 24;

	private static final String ARGUMENT_MAP_OPTIONS = "map_options";

	/**
	 * Id of the Save action added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_SAVE = 1001;

	/**
	 * Row ids in display order, filled in onCreate; the adapter keeps this same list reference.
	 */
	private List<Integer> mListItems;

	private void setTitle() {
		if (getActivity() != null) {
			getActivity().setTitle("Map Options");
		}
	}

	private void updateUI() {
		updateAdapter();
	}

	/**
	 * Builds the adapter at most once per view: once an adapter exists, later calls do nothing. It
	 * also needs the fragment attached, a non-empty row list and no running animation; during an
	 * animation it only sets mRefreshAdapter.
	 */
	private void updateAdapter() {
		if (isAdded()) {
			if (mAdapter == null) {
				if (mListItems != null && mListItems.size() > 0) {
					if (!mFragmentAnimating) {
						mAdapter = new MapOptionAdapter(mListItems);
						mRecyclerView.setAdapter(mAdapter);
					} else {
						mRefreshAdapter = true;
					}
				}
			}
		}
	}

	/**
	 * The credits dialog is built on first use and reused. Its More button opens the source's web
	 * page through an ACTION_VIEW intent, and OK just closes it.
	 */
	private void showBikeShareCredits() {
		if (getActivity() != null) {
			if (mBikeShareCreditsDialog == null) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Bike Share");
				alertDialogBuilder.setMessage("Bike share locations are provided by various sources, including CityBikes.");
				alertDialogBuilder.setNegativeButton("More", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://citybik.es"));
						startActivity(intent);
					}
				});
				alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
				mBikeShareCreditsDialog = alertDialogBuilder.create();
			}
			mBikeShareCreditsDialog.show();
		}
	}

	/**
	 * Same pattern as showBikeShareCredits, for the EV charging source.
	 */
	private void showEVCredits() {
		if (getActivity() != null) {
			if (mEVCreditsDialog == null) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("EV Charging");
				alertDialogBuilder.setMessage("Electric vehicle charging locations provided by Open Charge Map.");
				alertDialogBuilder.setNegativeButton("More", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://openchargemap.org/site"));
						startActivity(intent);
					}
				});
				alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
				mEVCreditsDialog = alertDialogBuilder.create();
			}
			mEVCreditsDialog.show();
		}
	}

	/**
	 * Three outcomes. If nothing changed, or either options object is missing, the screen closes
	 * without passing anything back. A change with special locations on shows the saving dialog
	 * and waits for the fetch result handled by the EventBus methods. Any other change is handed
	 * back at once.
	 */
	private void saveOptions() {
		if (mMapOptions != null && mOriginalMapOptions != null && !mMapOptions.isEqualToMapOptions(mOriginalMapOptions)) {
			// special locations must be fetched before the options are handed back
			if (mMapOptions.specialLocationsOn()) {
				mSystemActivityDialog.showSaving(true);
				mSavingOptions = true;
				SpecialLocations.get().fetchSpecialLocations(getActivity());
			} else {
				updateUnderlyingFragmentAndDismissFragment();
			}
		} else {
			dismissFragment();
		}
	}

	/**
	 * Gives the working options to the fragment on top of the selected tab, but only a
	 * LocationsFragment on the me tab or a RidesFragment on the rides tab; any other tab or
	 * fragment type receives nothing, and the screen closes in every case.
	 */
	private void updateUnderlyingFragmentAndDismissFragment() {
		// update underlying fragment
		if (getActivity() != null) {
			// The host activity must be a BottomNavActivity for this cast.
			BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
			if (bottomNavActivity != null) {
				if (bottomNavActivity.meTabSelected()) {
					BaseFragment baseFragment = bottomNavActivity.currentMeFragment();
					if (baseFragment instanceof LocationsFragment) {
						((LocationsFragment) baseFragment).setMapOptions(mMapOptions);
					}
				} else if (bottomNavActivity.ridesTabSelected()) {
					BaseFragment baseFragment = bottomNavActivity.currentRidesFragment();
					if (baseFragment instanceof RidesFragment) {
						((RidesFragment) baseFragment).setMapOptions(mMapOptions);
					}
				}
			}
		}

		// dismiss fragment
		dismissFragment();
	}

	/**
	 * Base for every row holder. Setting the click listener makes the row clickable; rows that
	 * must not react call setClickable(false) after this constructor runs, while map-type rows
	 * keep it and override onClick.
	 */
	private abstract class MapOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private MapOptionHolder(LayoutInflater inflater, ViewGroup viewGroup, int layoutResId) {
			super(inflater.inflate(layoutResId, viewGroup, false));
			itemView.setOnClickListener(this);
		}

		private void bind(int listItem) {
			// Stores the row id as the view's tag.
			itemView.setTag(listItem);
		}

		@Override
		public void onClick(View view) {
			// override for interactive list items
		}
	}

	private class HeaderViewHolder extends MapOptionHolder {
		private TextView mTitleTextView;

		private HeaderViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem) {
			super(inflater, viewGroup, R.layout.list_item_header);

			mTitleTextView = itemView.findViewById(R.id.list_header_textview);

			// Headers are labels only, so neither the row nor its text takes clicks.
			itemView.setClickable(false);
			mTitleTextView.setClickable(false);

			// The row id picks the title; an id outside the three header ids leaves the inflated
			// text unchanged.
			switch (listItem) {
				case LIST_ITEM_HEADER_SHOW:
					mTitleTextView.setText("Show");
					break;
				case LIST_ITEM_HEADER_OVERLAY:
					mTitleTextView.setText("Overlay");
					break;
				case LIST_ITEM_HEADER_MAP_TYPE:
					mTitleTextView.setText("Map type");
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Row with an icon, a title, an optional info icon and a switch, used for the four
	 * special-location layers. Each switch is set from mMapOptions at construction and writes back
	 * on every change, so mMapOptions must exist before the adapter creates holders; onResume
	 * ensures this before calling updateUI.
	 */
	private class TitleIconInfoSwitchViewHolder extends MapOptionHolder {
		private ImageView mIconImageView;
		private TextView mTitleTextView;
		private ImageView mInfoImageView;
		private Switch mSwitch;

		Switch getSwitch() { return mSwitch; }

		private TitleIconInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem) {
			super(inflater, viewGroup, R.layout.list_item_title_icon_info_switch);

			mIconImageView = itemView.findViewById(R.id.icon_imageview);
			mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_info_switch_textview);
			mInfoImageView = itemView.findViewById(R.id.list_item_title_icon_info_switch_imageView);

			mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

			mSwitch = itemView.findViewById(R.id.switch_switch);

			// Only the info icon and the switch take touches; the row itself does not.
			itemView.setClickable(false);
			mIconImageView.setClickable(false);
			mTitleTextView.setClickable(false);
			mInfoImageView.setClickable(true);
			mSwitch.setClickable(true);

			switch (listItem) {
				case LIST_ITEM_PARK_RIDE_LOTS:
					// INVISIBLE rather than GONE keeps the icon's space in the layout.
					mInfoImageView.setVisibility(View.INVISIBLE);

					mIconImageView.setImageResource(R.drawable.ic_park_ride);
					mTitleTextView.setText("Park-n-ride lots");
					mSwitch.setChecked(mMapOptions.isParkRideLots());
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							// Reads the switch instead of the callback argument; both carry the
							// new checked state.
							mMapOptions.setParkRideLots(mSwitch.isChecked());
						}
					});
					break;
				case LIST_ITEM_BIKE_SHARE:
					mIconImageView.setImageResource(R.drawable.ic_bike_share);
					// Only the bike share and EV charging rows keep a visible info icon, and each
					// one opens its credits dialog.
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showBikeShareCredits();
						}
					});
					mTitleTextView.setText("Bike share locations");
					mSwitch.setChecked(mMapOptions.isBikeShareLocations());
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							mMapOptions.setBikeShareLocations(mSwitch.isChecked());
						}
					});
					break;
				case LIST_ITEM_CAR_SHARE:
					mInfoImageView.setVisibility(View.INVISIBLE);

					mIconImageView.setImageResource(R.drawable.ic_car_share);
					mTitleTextView.setText("Car share locations");
					mSwitch.setChecked(mMapOptions.isCarShareLocations());
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							mMapOptions.setCarShareLocations(mSwitch.isChecked());
						}
					});
					break;
				case LIST_ITEM_EV_CHARGING:
					mIconImageView.setImageResource(R.drawable.ic_ev_charging);
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showEVCredits();
						}
					});
					mTitleTextView.setText("EV charging locations");
					mSwitch.setChecked(mMapOptions.isEVChargingLocations());
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							mMapOptions.setEVChargingLocations(mSwitch.isChecked());
						}
					});
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Switch row without an icon, used only for the traffic overlay, whose image button is hidden.
	 */
	private class TitleInfoSwitchViewHolder extends MapOptionHolder {
		private ImageButton mImageButton;
		private TextView mTitleTextView;
		private Switch mSwitch;

		Switch getSwitch() {
			return mSwitch;
		}

		private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem) {
			super(inflater, viewGroup, R.layout.list_item_title_info_switch);

			mTitleTextView = itemView.findViewById(R.id.list_item_title_info_switch_textview);
			mImageButton = itemView.findViewById(R.id.list_item_title_info_switch_imageButton);
			mImageButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);
			mSwitch = itemView.findViewById(R.id.list_item_title_info_switch_switch);

			itemView.setClickable(false);
			mTitleTextView.setClickable(false);
			mSwitch.setClickable(true);

			switch (listItem) {
				case LIST_ITEM_TRAFFIC:
					mImageButton.setVisibility(View.INVISIBLE);
					mTitleTextView.setText("Traffic");
					// The switch starts from the working options and, like the layer rows, writes
					// every change back into them.
					mSwitch.setChecked(mMapOptions.isTraffic());
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							mMapOptions.setTraffic(mSwitch.isChecked());
						}
					});
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Selectable map-type row. Each holder remembers the GoogleMap type constant for its row, and
	 * a tap stores that constant in mMapOptions and redraws the checkmarks on all three rows.
	 */
	private class TitleImageViewHolder extends MapOptionHolder {
		private TextView mTitleTextView;
		private ImageView mCheckImageView;

		ImageView getCheckImageView() { return mCheckImageView; }

		private int mMapType;

		private TitleImageViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem) {
			super(inflater, viewGroup, R.layout.list_item_title_image);
			mTitleTextView = itemView.findViewById(R.id.title_textview);
			mCheckImageView = itemView.findViewById(R.id.image_imageview);
			mCheckImageView.setImageResource(R.drawable.ic_checkmark);
			mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
			// The checkmark starts hidden; bind and onClick show it on the row that matches the
			// current map type.
			mCheckImageView.setVisibility(View.INVISIBLE);
			switch (listItem) {
				case LIST_ITEM_MAP_TYPE_STANDARD:
					mTitleTextView.setText("Standard");
					mMapType = GoogleMap.MAP_TYPE_NORMAL;
					break;
				case LIST_ITEM_MAP_TYPE_SATELLITE:
					mTitleTextView.setText("Satellite");
					mMapType = GoogleMap.MAP_TYPE_SATELLITE;
					break;
				case LIST_ITEM_MAP_TYPE_HYBRID:
					mTitleTextView.setText("Hybrid");
					mMapType = GoogleMap.MAP_TYPE_HYBRID;
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
			// Refreshes all three checkmarks each time a map-type row is bound, so a newly created
			// row shows the current choice.
			updateMapTypeSelection();
		}

		@Override
		public void onClick(View view) {
			// Example: tapping Satellite stores MAP_TYPE_SATELLITE, and updateMapTypeSelection
			// then shows the Satellite checkmark and hides Standard and Hybrid.
			mMapOptions.setMapType(mMapType);
			updateMapTypeSelection();
		}

		/**
		 * Works through the cached holder fields rather than this holder, so one call updates
		 * every map-type row. Rows not yet created are skipped by the null checks, and any map
		 * type other than these three changes nothing.
		 */
		private void updateMapTypeSelection() {
			switch (mMapOptions.getMapType()) {
				case GoogleMap.MAP_TYPE_NORMAL:
					if (mMapTypeStandardView != null) {
						mMapTypeStandardView.getCheckImageView().setVisibility(View.VISIBLE);
					}
					if (mMapTypeSatelliteView != null) {
						mMapTypeSatelliteView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					if (mMapTypeHybridView != null) {
						mMapTypeHybridView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					break;
				case GoogleMap.MAP_TYPE_SATELLITE:
					if (mMapTypeStandardView != null) {
						mMapTypeStandardView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					if (mMapTypeSatelliteView != null) {
						mMapTypeSatelliteView.getCheckImageView().setVisibility(View.VISIBLE);
					}
					if (mMapTypeHybridView != null) {
						mMapTypeHybridView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					break;
				case GoogleMap.MAP_TYPE_HYBRID:
					if (mMapTypeStandardView != null) {
						mMapTypeStandardView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					if (mMapTypeSatelliteView != null) {
						mMapTypeSatelliteView.getCheckImageView().setVisibility(View.INVISIBLE);
					}
					if (mMapTypeHybridView != null) {
						mMapTypeHybridView.getCheckImageView().setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	}

	/**
	 * The footer is layout only and takes no clicks.
	 */
	private class FooterViewHolder extends MapOptionHolder {
		private FooterViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
			super(inflater, viewGroup, R.layout.list_item_footer);
			itemView.setClickable(false);
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Returns one cached holder per view type instead of inflating a new one on each request.
	 * Because each row appears once in the list, a view type's holder is created on its first
	 * request and handed back on later ones.
	 */
	private class MapOptionAdapter extends RecyclerView.Adapter<MapOptionHolder> {
		List<Integer> mListItems;

		private MapOptionAdapter(List<Integer> listItems) {
			super();
			// Keeps the caller's list itself, so the fragment's mListItems and this adapter share
			// one list.
			mListItems = listItems;
		}

		public void setListItems(List<Integer> listItems) {
			mListItems = listItems;
		}

		@Override
		@NonNull
		public MapOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			MapOptionHolder holder;
			switch (viewType) {
				case RECYCLER_VIEW_TYPE_HEADER_SHOW:
					if (mHeaderShowView == null) {
						mHeaderShowView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_SHOW);
					}
					holder = mHeaderShowView;
					break;
				case RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS:
					if (mParkRideView == null) {
						mParkRideView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_PARK_RIDE_LOTS);
					}
					holder = mParkRideView;
					break;
				case RECYCLER_VIEW_TYPE_BIKE_SHARE:
					if (mBikeShareView == null) {
						mBikeShareView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_BIKE_SHARE);
					}
					holder = mBikeShareView;
					break;
				case RECYCLER_VIEW_TYPE_CAR_SHARE:
					if (mCarShareView == null) {
						mCarShareView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_CAR_SHARE);
					}
					holder = mCarShareView;
					break;
				case RECYCLER_VIEW_TYPE_EV_CHARGING:
					if (mEVChargingView == null) {
						mEVChargingView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_EV_CHARGING);
					}
					holder = mEVChargingView;
					break;
				case RECYCLER_VIEW_TYPE_HEADER_OVERLAY:
					if (mHeaderOverlayView == null) {
						mHeaderOverlayView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_OVERLAY);
					}
					holder = mHeaderOverlayView;
					break;
				case RECYCLER_VIEW_TYPE_TRAFFIC:
					if (mTrafficView == null) {
						mTrafficView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_TRAFFIC);
					}
					holder = mTrafficView;
					break;
				case RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE:
					if (mHeaderMapTypeView == null) {
						mHeaderMapTypeView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_MAP_TYPE);
					}
					holder = mHeaderMapTypeView;
					break;
				case RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD:
					if (mMapTypeStandardView == null) {
						mMapTypeStandardView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_MAP_TYPE_STANDARD);
					}
					holder = mMapTypeStandardView;
					break;
				case RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE:
					if (mMapTypeSatelliteView == null) {
						mMapTypeSatelliteView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_MAP_TYPE_SATELLITE);
					}
					holder = mMapTypeSatelliteView;
					break;
				case RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID:
					if (mMapTypeHybridView == null) {
						mMapTypeHybridView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_MAP_TYPE_HYBRID);
					}
					holder = mMapTypeHybridView;
					break;
				// Any view type not listed above, including the footer type, gets the footer
				// holder.
				default: // case RECYCLER_VIEW_TYPE_FOOTER:
					if (mFooterView == null) {
						mFooterView = new FooterViewHolder(layoutInflater, parent);
					}
					holder = mFooterView;
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull MapOptionHolder holder, int position) {
			// Binds through the cached field for the row id at this position; since each view type
			// has a single holder, that field holds the same object as the holder passed in.
			int listItem = mListItems.get(position);
			switch (listItem) {
				case LIST_ITEM_HEADER_SHOW:
					mHeaderShowView.bind(listItem);
					break;
				case LIST_ITEM_HEADER_OVERLAY:
					mHeaderOverlayView.bind(listItem);
					break;
				case LIST_ITEM_HEADER_MAP_TYPE:
					mHeaderMapTypeView.bind(listItem);
					break;
				case LIST_ITEM_MAP_TYPE_STANDARD:
					mMapTypeStandardView.bind(listItem);
					break;
				case LIST_ITEM_MAP_TYPE_SATELLITE:
					mMapTypeSatelliteView.bind(listItem);
					break;
				case LIST_ITEM_MAP_TYPE_HYBRID:
					mMapTypeHybridView.bind(listItem);
					break;
				case LIST_ITEM_PARK_RIDE_LOTS:
					mParkRideView.bind(listItem);
					break;
				case LIST_ITEM_BIKE_SHARE:
					mBikeShareView.bind(listItem);
					break;
				case LIST_ITEM_CAR_SHARE:
					mCarShareView.bind(listItem);
					break;
				case LIST_ITEM_EV_CHARGING:
					mEVChargingView.bind(listItem);
					break;
				case LIST_ITEM_TRAFFIC:
					mTrafficView.bind(listItem);
					break;
				case LIST_ITEM_FOOTER:
					mFooterView.bind(listItem);
					break;
			}
		}

		@Override
		public int getItemCount() {
			// Follows the shared list, which holds twelve rows as filled in onCreate.
			return mListItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			int viewType;
			// Maps each row id to its own view type; any id not listed falls through to the footer
			// type.
			switch (mListItems.get(position)) {
				case LIST_ITEM_HEADER_SHOW:
					viewType = RECYCLER_VIEW_TYPE_HEADER_SHOW;
					break;
				case LIST_ITEM_HEADER_OVERLAY:
					viewType = RECYCLER_VIEW_TYPE_HEADER_OVERLAY;
					break;
				case LIST_ITEM_HEADER_MAP_TYPE:
					viewType = RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE;
					break;
				case LIST_ITEM_MAP_TYPE_STANDARD:
					viewType = RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD;
					break;
				case LIST_ITEM_MAP_TYPE_SATELLITE:
					viewType = RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE;
					break;
				case LIST_ITEM_MAP_TYPE_HYBRID:
					viewType = RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID;
					break;
				case LIST_ITEM_PARK_RIDE_LOTS:
					viewType = RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS;
					break;
				case LIST_ITEM_BIKE_SHARE:
					viewType = RECYCLER_VIEW_TYPE_BIKE_SHARE;
					break;
				case LIST_ITEM_CAR_SHARE:
					viewType = RECYCLER_VIEW_TYPE_CAR_SHARE;
					break;
				case LIST_ITEM_EV_CHARGING:
					viewType = RECYCLER_VIEW_TYPE_EV_CHARGING;
					break;
				case LIST_ITEM_TRAFFIC:
					viewType = RECYCLER_VIEW_TYPE_TRAFFIC;
					break;
				default: // LIST_ITEM_FOOTER
					viewType = RECYCLER_VIEW_TYPE_FOOTER;
					break;
			}
			return viewType;
		}
	}
}
