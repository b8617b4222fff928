/*
 * Displays and edits the current user's supervisor contact details as a fixed list of RecyclerView
 * rows, and sends changes through the User singleton. On first resume it shows a loading dialog
 * and asks User to fetch. The success handler copies the supervisor fields into the fragment's
 * string fields, builds the row list and installs the adapter; the failure handler offers only an
 * OK button that dismisses the fragment. Text watchers in the input rows write every edit back
 * into those same strings, so checkToSave reads the fragment fields rather than the views, and
 * then either points an inline callout at the first bad field or calls saveSupervisor. The save
 * result arrives as a changed or failed EventBus message, and EventBus registration spans
 * onCreateView to onDestroyView, so the handlers only run while a view exists.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//	SupervisorFragment.java
//	
//	Shows a form with information about the current user's supervisor.
//

public class SupervisorFragment extends BaseFragment {

	/**
	 * Value reported by getFragmentContainerType.
	 */
	public static final int FRAGMENT_CONTAINER_TYPE = 2;
	
	/**
	 * Value reported by getTAG.
	 */
	private static final String TAG = "QM_SupervisorFragment";
	
	/**
	 * Tags stored on mCalloutError by the show*InvalidError methods. Comparing the current tag
	 * lets a repeated check skip rebuilding a callout that already shows the same error.
	 */
	private static final int ERROR_FIRST_NAME_INVALID			= 1;
	private static final int ERROR_LAST_NAME_INVALID			= 2;
	private static final int ERROR_EMAIL_INVALID				= 3;
	private static final int ERROR_PHONE_INVALID				= 4;
	
	/**
	 * View types reported by getItemViewType. onCreateViewHolder switches on these, and any value
	 * it does not list falls through to the footer holder.
	 */
	private static final int RECYCLER_VIEW_TYPE_FIRST_NAME		= 11; // List_Item_FirstName
	private static final int RECYCLER_VIEW_TYPE_LAST_NAME		= 12; // List_Item_LastName
	private static final int RECYCLER_VIEW_TYPE_EMAIL			= 13; // List_Item_Email
	private static final int RECYCLER_VIEW_TYPE_PHONE			= 14; // List_Item_Phone
	private static final int RECYCLER_VIEW_TYPE_EXTENSION		= 15; // List_Item_Extension
	private static final int RECYCLER_VIEW_TYPE_HEADER			= 16; // List_Item_Header
	private static final int RECYCLER_VIEW_TYPE_SAVE			= 17; // List_Item_Save
	private static final int RECYCLER_VIEW_TYPE_FOOTER			= 18; // List_Item_Footer
	
	/**
	 * Row identifiers stored in mListItems. The adapter maps each one to a view type, and
	 * positionForListItem searches for them to find a field's adapter position.
	 */
	private static final int LIST_ITEM_FIRST_NAME				= 1;
	private static final int LIST_ITEM_LAST_NAME				= 2;
	private static final int LIST_ITEM_EMAIL					= 3;
	private static final int LIST_ITEM_PHONE					= 4;
	private static final int LIST_ITEM_EXTENSION				= 5;
	private static final int LIST_ITEM_HEADER					= 6;
	private static final int LIST_ITEM_SAVE						= 7;
	private static final int LIST_ITEM_FOOTER					= 8;
	
	private RecyclerView mRecyclerView;
	private SupervisorAdapter mAdapter;
	/**
	 * Not used here to show an empty-list message; clearFormFocus moves focus onto it to pull
	 * focus off the inputs.
	 */
	private TextView mEmptyListTextView;
	
	/**
	 * Ordered row identifiers, passed by reference to SupervisorAdapter. Clearing and refilling
	 * the list in updateSectionsAndTitle therefore changes what the adapter sees.
	 */
	private List<Integer> mListItems;
	
	/**
	 * Working copies of the form values. They are seeded from User on fetch, overwritten by each
	 * input row's text watcher, and trimmed in checkToSave. The first four only ever hold non-null
	 * strings, so the trim and length calls there are safe before a fetch; mExtension alone can be
	 * set to null by checkToSave.
	 */
	private String mFirstName						= "";
	private String mLastName						= "";
	private String mEmail							= "";
	private String mPhone							= "";
	private String mExtension						= "";
	
	/**
	 * One cached holder per row, which onCreateViewHolder reuses, so each row type must appear
	 * only once in mListItems. All of them are cleared in onDestroyView so that a new view gets
	 * fresh holders.
	 */
	private SupervisorInputViewHolder mFirstNameView;
	private SupervisorInputViewHolder mLastNameView;
	private SupervisorInputViewHolder mEmailView;
	private SupervisorInputViewHolder mPhoneView;
	private SupervisorInputViewHolder mExtensionView;
	private HeaderViewHolder mHeaderView;
	private ButtonViewHolder mSaveView;
	private FooterViewHolder mFooterView;
	/**
	 * Captured in onPrepareOptionsMenu. It stays null until the menu has been prepared, which
	 * updateOptionMenuItems checks for.
	 */
	private MenuItem mSaveMenuItem;
	
	private SystemActivityDialog mSystemActivityDialog;
	/**
	 * Built on the first partial entry and shown again on later ones.
	 */
	private Dialog mPartialEntryDialog;
	
	/**
	 * A single callout shared by all fields. Showing an error for one field moves it there, and
	 * edits or touches in any input hide it.
	 */
	private CalloutView mCalloutError;
	
	/**
	 * True while an animation returned by onCreateAnimation is running; updateAdapter defers
	 * installing the adapter while it is set.
	 */
	private boolean mFragmentAnimating;
	/**
	 * Set when updateAdapter was deferred, so that the animation end listener installs the adapter
	 * once the animation has finished.
	 */
	private boolean mRefreshAdapter;
	
	public static SupervisorFragment newInstance() {
		
		return new SupervisorFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Created in onCreate rather than in onCreateView, so the same list object survives view
		// recreation; updateSectionsAndTitle clears and refills it each time.
		mListItems = new ArrayList<Integer>();
	}
	
	/**
	 * Registers with EventBus each time a view is created, and onDestroyView unregisters, which
	 * keeps the two calls paired across view recreation. It also creates the loading dialog and
	 * the error callout that the lifecycle and form methods assume already exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//	Turn on eventbus notifications.
		EventBus.getDefault().register(this);
		
		//	Inflate view.
		View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
		
		//	Set background to match parent activity.
		matchActivityBackgroundColor(view);
		
		//	Get recycler view.
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		
		//	Set layout manager.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		//	Setup swipe container.
		SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Pull-to-refresh is switched off; onResume loads the form once per view instead.
		swipeContainer.setEnabled(false);
		
		//	Empty list text view.
		mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
		
		//	System activity.
		mSystemActivityDialog = new SystemActivityDialog(getActivity());
		
		//	Callout error.
		mCalloutError = new CalloutView(getActivity(), 1);
		
		//	Set has options menu.
		setHasOptionsMenu(true);
		
		// The options menu is enabled just before returning; the Save item itself is captured
		// later, in onPrepareOptionsMenu.
		return view;
	}
	
	/**
	 * Wraps resource-based transition animations in a listener that tracks mFragmentAnimating.
	 * When nextAnim is 0, no listener is attached, the superclass result is returned, and the flag
	 * is never set, so updateAdapter installs the adapter immediately.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		
		if (nextAnim > 0) {
			
			//	Load animation.
			Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			
			//	Animation listener.
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
					mFragmentAnimating = true;
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					mFragmentAnimating = false;
					
					// An adapter install that was requested mid-animation happens now, after the
					// transition ends, instead of populating the list during it.
					if (mRefreshAdapter) {
						
						updateAdapter();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			
			return animation;
		}
		else {
			
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		//	Inflate options menu.
		inflater.inflate(R.menu.single_option, menu);
	}
	
	/**
	 * Relabels the single menu item as Save and keeps a reference to it for the fetch handlers.
	 * updateOptionMenuItems then disables it while User has no supervisor updated date or a
	 * supervisor fetch is running.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		//	Set options menu values.
		MenuItem item1 = menu.findItem(R.id.menu_item1);
		item1.setTitle("Save");
		mSaveMenuItem = item1;
		
		super.onPrepareOptionsMenu(menu);
		
		//	Update options menu items.
		updateOptionMenuItems();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the Save item is handled. It runs the same validation path as the Save button row
		// and the extension field's Done key; any other item is left to other handlers by
		// returning false.
		switch(item.getItemId()) {
			case R.id.menu_item1:
				checkToSave();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		setTitle();
		
		//	Fetch info.
		if (mAdapter == null) {
			
			// mAdapter is null on the first show and after onDestroyView, so the info is fetched
			// for each new view but not when an existing view simply resumes.
			fetchSupervisorInfo();
		}
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// The callout and loading dialog are hidden when the fragment leaves the foreground; the
		// dialog is only dismissed in onDestroyView.
		mCalloutError.hide();
		mSystemActivityDialog.hide();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// Holders and adapter are released together with the view. Because mAdapter is then null,
		// the next onResume fetches again and updateAdapter builds a new adapter around new
		// holders.
		mFirstNameView = null;
		mLastNameView = null;
		mEmailView = null;
		mPhoneView = null;
		mExtensionView = null;
		mHeaderView = null;
		mSaveView = null;
		mFooterView = null;
		mAdapter = null;
		
		mSystemActivityDialog.dismiss();
		
		//	Turn off eventbus notifications.
		EventBus.getDefault().unregister(this);
	}
	
	//	---------------------------------------------------------------------------
	
	//	Fetch Supervisor Info
	//	---------------------
	
	private void fetchSupervisorInfo() {
		
		//	Show loading.
		mSystemActivityDialog.showLoading(false);
		
		//	Fetch user's supervisor info.
		User.get(getActivity()).fetchSupervisorInfo(getActivity());
	}
	
	/**
	 * Success handler, delivered on the main thread. Null supervisor fields become empty strings
	 * so later trim and length calls work. The Save item is then enabled, and showForm builds the
	 * row list and the adapter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotUserSupervisorInfoMessage(User.GotUserSupervisorInfoMessage message) {
		
		//	Get info.
		mFirstName = (User.get(getActivity()).getSupervisorFirstName() != null ? User.get(getActivity()).getSupervisorFirstName() : "");
		mLastName = (User.get(getActivity()).getSupervisorLastName() != null ? User.get(getActivity()).getSupervisorLastName() : "");
		mEmail = (User.get(getActivity()).getSupervisorEmail() != null ? User.get(getActivity()).getSupervisorEmail() : "");
		mPhone = (User.get(getActivity()).getSupervisorPhone() != null ? User.get(getActivity()).getSupervisorPhone() : "");
		mExtension = (User.get(getActivity()).getSupervisorExtension() != null ? User.get(getActivity()).getSupervisorExtension() : "");
		
		//	Enable save menu item.
		mSaveMenuItem.setEnabled(true);
		
		//	Show form with supervisor information.
		showForm();
	}
	
	/**
	 * On a fetch failure the form is never built. The only way out of the dialog is OK, which
	 * dismisses the fragment.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetUserSupervisorInfoMessage(User.FailedToGetUserSupervisorInfoMessage message) {
		
		//	Hide loading.
		mSystemActivityDialog.hide();
		
		//	Dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("\uD83D\uDE15  Oops");
		builder.setMessage("Sorry, we couldn't download your supervisor information.  Please check your Internet connection and try again.");
		builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//	Dismiss fragment.
				dismissFragment();
			}
		});
		builder.show();
	}
	
	//	Show Form
	//	---------
	
	private void showForm() {
		
		//	Hide loading.
		mSystemActivityDialog.hide();
		
		//	Update options menu.
		updateOptionMenuItems();
		
		//	Update interface.
		updateSectionsAndTitle();
		// updateAdapter does nothing while mListItems is empty, so the preceding call that fills
		// the row list must run before it.
		updateUI();
	}
	
	//	Options menu
	//	------------
	
	private void updateOptionMenuItems() {
		
		// Null until onPrepareOptionsMenu has run, so a call before the menu exists changes
		// nothing.
		if (mSaveMenuItem != null) {
			
			if (	(User.get(getActivity()).getSupervisorUpdatedDate() == null) ||
					(User.get(getActivity()).isGettingSupervisor())				) {
				
				mSaveMenuItem.setEnabled(false);
			}
			else {
				
				mSaveMenuItem.setEnabled(true);
			}
		}
	}
	
	//	Interface
	//	---------
	
	private void updateSectionsAndTitle() {
		
		// The list is cleared before refilling so that repeated calls always leave exactly eight
		// rows, in the order the adapter shows them.
		mListItems.clear();
		
		mListItems.add(LIST_ITEM_FIRST_NAME);//0
		mListItems.add(LIST_ITEM_LAST_NAME);//1
		mListItems.add(LIST_ITEM_EMAIL);//2
		mListItems.add(LIST_ITEM_PHONE);//3
		mListItems.add(LIST_ITEM_EXTENSION);//4
		mListItems.add(LIST_ITEM_HEADER);//5
		mListItems.add(LIST_ITEM_SAVE);//6
		mListItems.add(LIST_ITEM_FOOTER);//7
	}
	
	private void setTitle() {
		
		// Guards against a detached fragment, where getActivity returns null.
		if (getActivity() != null) {
			
			getActivity().setTitle("Supervisor");
		}
	}
	
	private void updateUI() {
		
		updateAdapter();
	}
	
	/**
	 * Builds the adapter at most once per view, and only when the fragment is attached, no adapter
	 * exists yet, and the row list is filled. During a transition animation it only sets
	 * mRefreshAdapter, and the animation end listener calls it again.
	 */
	private void updateAdapter() {
		
		if (isAdded()) {
			
			if (mAdapter == null) {
				
				if ((mListItems != null) && (mListItems.size() > 0)) {
					
					if (!mFragmentAnimating) {
						
						mAdapter = new SupervisorAdapter(mListItems);
						mRecyclerView.setAdapter(mAdapter);
					}
					else {
						
						mRefreshAdapter = true;
					}
				}
			}
		}
	}
	
	//	Keyboard
	//	--------
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
		
		// Called when a BaseEditText reports that the keyboard was dismissed, so focus leaves the
		// form fields.
		clearFormFocus();
	}
	
	/**
	 * Moves focus to the empty-list text view, which can take focus only if it is focusable in the
	 * layout; this leaves no input holding focus.
	 */
	private void clearFormFocus() {
		
		mEmptyListTextView.requestFocus();
	}
	
	//	Form
	//	----
	
	/**
	 * 	Validates the update form, shows any errors to the user, or
	 * 	saves changes if no errors were found.
	 */
	private void checkToSave() {
		
		//	Initialize.
		boolean firstNameEmpty = false;
		boolean lastNameEmpty = false;
		boolean emailEmpty = false;
		boolean phoneEmpty = false;
		
		//	First name.
		mFirstName = mFirstName.trim();
		// Holders can be null before the adapter has created them, but the field value is still
		// trimmed. updateEditText writes the trimmed text back with mForceChangeText set, so that
		// field's watcher does not hide the callout.
		if (mFirstNameView != null) {
			
			mFirstNameView.updateEditText(mFirstName);
		}
		if (mFirstName.length() == 0) {
			
			firstNameEmpty = true;
		}
		
		//	Last name.
		mLastName = mLastName.trim();
		if (mLastNameView != null) {
			
			mLastNameView.updateEditText(mLastName);
		}
		if (mLastName.length() == 0) {
			
			lastNameEmpty = true;
		}
		
		//	Email.
		mEmail = mEmail.trim();
		if (mEmailView != null) {
			
			mEmailView.updateEditText(mEmail);
		}
		if (mEmail.length() == 0) {
			
			emailEmpty = true;
		}
		
		//	Phone.
		mPhone = mPhone.trim();
		if (mPhoneView != null) {
			
			mPhoneView.updateEditText(mPhone);
		}
		if (mPhone.length() == 0) {
			
			phoneEmpty = true;
		}
		
		//	Extension.
		mExtension = (mExtension != null ? mExtension.trim() : "");
		// Without a phone number the extension is dropped and sent as null. For example, phone ""
		// with extension "12" saves a null extension.
		if (phoneEmpty) {
			
			mExtension = null;
		}
		
		//	Check if fields are all blank.
		if (firstNameEmpty && lastNameEmpty && emailEmpty && phoneEmpty) {
			
			//	Clear the supervisor's information.
			saveSupervisor(null, null, null, null, null);
		}
		else {
			
			//	Check that the required fields (first name, last name, and either email or phone) have information.
			if (firstNameEmpty || lastNameEmpty || (emailEmpty && phoneEmpty)) {
				
				//	Partial entry dialog.
				if (mPartialEntryDialog == null) {
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setTitle("Supervisor");
					dialogBuilder.setMessage("If you choose to enter your supervisor's information, please provide first name, last name, and email or phone.");
					dialogBuilder.setPositiveButton(android.R.string.ok, null);
					mPartialEntryDialog = dialogBuilder.create();
				}
				// The dialog's OK button has no listener, so it only closes the dialog and leaves
				// the form as it is.
				mPartialEntryDialog.show();
			}
			else {
				
				// Format checks run only after the required fields are present. Names allow 1–32
				// characters after trimming, matching the input rows' 32-character limit. Email
				// and phone come from FormCheck but count as errors only when their field is
				// non-empty, so a valid phone with a blank email passes.
				boolean firstNameValid = (mFirstName != null) && (mFirstName.length() >= 1) && (mFirstName.length() <= 32);
				boolean lastNameValid = (mLastName != null) && (mLastName.length() >= 1) && (mLastName.length() <= 32);
				boolean emailValid = FormCheck.validEmail(mEmail);
				boolean phoneValid = FormCheck.validPhoneNumber(mPhone);
				
				// Only the first failing field, in row order, is reported on each Save; the next
				// one is checked on a later attempt after this one is fixed.
				if (!firstNameValid) {
					
					// positionForListItem returns 0 when the row is missing, so errorPosition is
					// never negative.
					final int errorPosition = positionForListItem(LIST_ITEM_FIRST_NAME);
					
					//	Invalid first name.
					if (positionCompletelyVisible(errorPosition)) {
						
						//	Show error.
						showFirstNameInvalidError();
					}
					else {
						
						//	The item is not completely visible, so we will smooth scroll the recycler view to reveal it completely, then show the prompt.
						
						//	Add a scroll listener.
						mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								
								super.onScrollStateChanged(recyclerView, newState);
								
								// The listener stays attached until an idle state finds the row
								// fully visible. If the scroll stops short of that, the listener
								// keeps waiting for the next scroll.
								if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
									
									if (positionCompletelyVisible(errorPosition)) {
										
										//	Remove scroll listener.
										mRecyclerView.removeOnScrollListener(this);
										
										//	Show error.
										showFirstNameInvalidError();
									}
								}
							}
						});
						
						//	Smooth scroll.
						mRecyclerView.smoothScrollToPosition(errorPosition);
					}
				}
				else if (!lastNameValid) {
					
					// Same scroll-then-show sequence as for the first name, applied to the last
					// name row.
					final int errorPosition = positionForListItem(LIST_ITEM_LAST_NAME);
					
					//	Invalid last name.
					if (positionCompletelyVisible(errorPosition)) {
						
						//	Show error.
						showLastNameInvalidError();
					}
					else {
						
						//	The item is not completely visible, so we will smooth scroll the recycler view to reveal it completely, then show the prompt.
						
						//	Add a scroll listener.
						mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								
								super.onScrollStateChanged(recyclerView, newState);
								
								if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
									
									if (positionCompletelyVisible(errorPosition)) {
										
										//	Remove scroll listener.
										mRecyclerView.removeOnScrollListener(this);
										
										//	Show error.
										showLastNameInvalidError();
									}
								}
							}
						});
						
						//	Smooth scroll.
						mRecyclerView.smoothScrollToPosition(errorPosition);
					}
				}
				else if ((!emailEmpty) && (!emailValid)) {
					
					//	Invalid email.
					final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);
					
					// Reached only with both names valid and a non-empty email that FormCheck
					// rejects.
					if (positionCompletelyVisible(errorPosition)) {
						
						//	Show error.
						showEmailInvalidError();
					}
					else {
						
						//	The item is not completely visible, so we will smooth scroll the recycler view to reveal it completely, then show the prompt.
						
						//	Add a scroll listener.
						mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								
								super.onScrollStateChanged(recyclerView, newState);
								
								if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
									
									if (positionCompletelyVisible(errorPosition)) {
										
										//	Remove scroll listener.
										mRecyclerView.removeOnScrollListener(this);
										
										//	Show error.
										showEmailInvalidError();
									}
								}
							}
						});
						
						//	Smooth scroll.
						mRecyclerView.smoothScrollToPosition(errorPosition);
					}
				}
				else if ((!phoneEmpty) && (!phoneValid)) {
					
					//	Invalid phone number.
					final int errorPosition = positionForListItem(LIST_ITEM_PHONE);
					
					// Reached with both names valid and the email empty or valid. A blank phone
					// never gets here, because the required-field check already ensured an email
					// in that case.
					if (positionCompletelyVisible(errorPosition)) {
						
						//	Show error.
						showPhoneInvalidError();
					}
					else {
						
						//	The item is not completely visible, so we will smooth scroll the recycler view to reveal it completely, then show the prompt.
						
						//	Add a scroll listener.
						mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								
								super.onScrollStateChanged(recyclerView, newState);
								
								if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
									
									if (positionCompletelyVisible(errorPosition)) {
										
										//	Remove scroll listener.
										mRecyclerView.removeOnScrollListener(this);
										
										//	Show error.
										showPhoneInvalidError();
									}
								}
							}
						});
						
						//	Smooth scroll.
						mRecyclerView.smoothScrollToPosition(errorPosition);
					}
				}
				else {
					
					//	Found no errors, so save information to the server.
					saveSupervisor(mFirstName, mLastName, mEmail, mPhone, mExtension);
				}
			}
		}
	}
	
	//	Save Supervisor
	//	---------------
	
	private void saveSupervisor(String firstName, String lastName, String email, String phone, String extension) {
		
		//	Clear focus.
		clearFormFocus();
		
		//	Close keyboard.
		closeKeyboard();
		
		//	Hide callout error.
		mCalloutError.hide();
		
		//	Show saving.
		mSystemActivityDialog.showSaving(true);
		
		//	Send changes to the server.
		User.get(getActivity()).changeSupervisorInfo(getActivity(), firstName, lastName, email, phone, extension);
	}
	
	/**
	 * Success dialog. Both OK and cancelling the dialog dismiss the fragment, so either way the
	 * screen closes after a save.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangedSupervisorInfoMessage(User.ChangedSupervisorInfoMessage message) {
		
		//	Hide loading.
		mSystemActivityDialog.hide();
		
		//	Dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Changes Saved");
		builder.setMessage("Thanks for updating your supervisor!");
		builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//	Dismiss fragment.
				dismissFragment();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				
				//	Dismiss fragment.
				dismissFragment();
			}
		});
		builder.show();
	}
	
	/**
	 * Failure handler. The error code defaults to 0 when User holds no error object, which keeps
	 * the generic connection message.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToChangeSupervisorInfoMessage(User.FailedToChangeSupervisorInfoMessage message) {
		
		//	Hide loading.
		mSystemActivityDialog.hide();
		
		//	Get error.
		int errorCode = 0;
		if (User.get(getActivity()).getErrorChangingSupervisorInfo() != null) {
			
			errorCode = User.get(getActivity()).getErrorChangingSupervisorInfo().getErrorCode();
		}
		
		//	Get error titles and messages.
		String title = "Supervisor";
		String errorMessage = "Sorry, we couldn't save your supervisor information.  Please check your Internet connection and try again.";
		
		// Server codes 506–510 map to field-specific messages. For example, code 508 shows the
		// title Email and asks for a valid email, while any other code, including 0, keeps the
		// generic text.
		switch (errorCode) {
			
			case 506:
				title = "First Name";
				errorMessage = "First name must be at least 1 character.";
				break;
			case 507:
				title = "Last Name";
				errorMessage = "Last name must be at least 1 character.";
				break;
			case 508:
				title = "Email";
				errorMessage = "Please enter a valid email.";
				break;
			case 509:
				title = "Phone";
				errorMessage = "Please enter a valid phone number.";
				break;
			case 510:
				title = "Email or Phone";
				errorMessage = "Please enter an email or phone number for your supervisor.";
				break;
		}
		
		//	Show dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(errorMessage);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
	
	//	Inline Errors
	//	-------------
	
	private void showFirstNameInvalidError() {
		
		// Needs the first name holder, which exists only once the adapter has created that row. If
		// the field is not focused, focusOnEditText focuses it and opens the keyboard.
		BaseEditText firstNameInput = mFirstNameView.getEditText();
		if (!firstNameInput.hasFocus()) {
			
			mFirstNameView.focusOnEditText();
		}
		
		// The callout is rebuilt and shown only if it is hidden or showing a different error, so
		// repeated Save taps on the same bad field leave it as it is.
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_FIRST_NAME_INVALID)) {
			
			//	Callout.
			mCalloutError.setText("First name is\n1-32 char.");
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams firstNameInputParams = ((ConstraintLayout.LayoutParams) firstNameInput.getLayoutParams());
			int bottomCalloutOffset = 22;
			// The notch offset is the edit text's top margin plus 22 passed through
			// Device.scaledDimension.
			mCalloutError.pointNotchTo(0, firstNameInputParams.topMargin + (int) Device.scaledDimension(bottomCalloutOffset));
			mCalloutError.setCalloutTag(ERROR_FIRST_NAME_INVALID);
			// Constraints tie the callout to the row layout's top and the input's start before it
			// is shown in that row's constraint layout.
			mCalloutError.constrainView(null, ConstraintSet.START, mFirstNameView.getConstraintLayout(), ConstraintSet.TOP, firstNameInput, ConstraintSet.START, null, 4);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}
	
	/**
	 * Mirrors the first name error for the last name row, using its own tag so that switching from
	 * a first name error rebuilds the callout.
	 */
	private void showLastNameInvalidError() {
		
		BaseEditText lastNameInput = mLastNameView.getEditText();
		if (!lastNameInput.hasFocus()) {
			
			mLastNameView.focusOnEditText();
		}
		
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_LAST_NAME_INVALID)) {
			
			//	Callout.
			mCalloutError.setText("Last name is\n1-32 char.");
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams lastNameInputParams = ((ConstraintLayout.LayoutParams) lastNameInput.getLayoutParams());
			int bottomCalloutOffset = 22;
			mCalloutError.pointNotchTo(0, lastNameInputParams.topMargin + (int) Device.scaledDimension(bottomCalloutOffset));
			mCalloutError.setCalloutTag(ERROR_LAST_NAME_INVALID);
			mCalloutError.constrainView(null, ConstraintSet.START, mLastNameView.getConstraintLayout(), ConstraintSet.TOP, lastNameInput, ConstraintSet.START, null, 4);
			mCalloutError.show(mLastNameView.getConstraintLayout());
		}
	}
	
	/**
	 * Mirrors the first name error for the email row, tagged ERROR_EMAIL_INVALID.
	 */
	private void showEmailInvalidError() {
		
		BaseEditText emailInput = mEmailView.getEditText();
		if (!emailInput.hasFocus()) {
			
			mEmailView.focusOnEditText();
		}
		
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_EMAIL_INVALID)) {
			
			//	Callout.
			mCalloutError.setText("Invalid email");
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams emailInputParams = ((ConstraintLayout.LayoutParams) emailInput.getLayoutParams());
			int bottomCalloutOffset = 22;
			mCalloutError.pointNotchTo(0, emailInputParams.topMargin + (int) Device.scaledDimension(bottomCalloutOffset));
			mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);
			mCalloutError.constrainView(null, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, emailInput, ConstraintSet.START, null, 4);
			mCalloutError.show(mEmailView.getConstraintLayout());
		}
	}
	
	/**
	 * Mirrors the first name error for the phone row, tagged ERROR_PHONE_INVALID.
	 */
	private void showPhoneInvalidError() {
		
		BaseEditText phoneInput = mPhoneView.getEditText();
		if (!phoneInput.hasFocus()) {
			
			mPhoneView.focusOnEditText();
		}
		
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_PHONE_INVALID)) {
			
			//	Callout.
			mCalloutError.setText("Invalid phone \nnumber ");
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams phoneInputParams = ((ConstraintLayout.LayoutParams) phoneInput.getLayoutParams());
			int bottomCalloutOffset = 22;
			mCalloutError.pointNotchTo(0, phoneInputParams.topMargin + (int) Device.scaledDimension(bottomCalloutOffset));
			mCalloutError.setCalloutTag(ERROR_PHONE_INVALID);
			mCalloutError.constrainView(null, ConstraintSet.START, mPhoneView.getConstraintLayout(), ConstraintSet.TOP, phoneInput, ConstraintSet.START, null, 4);
			mCalloutError.show(mPhoneView.getConstraintLayout());
		}
	}
	
	//	Recycler View
	//	-------------
	
	private int positionForListItem(int listItemType) {
		
		// Linear search for the first matching identifier. It returns 0 when the identifier is
		// absent, which is also the first name's position. With the fixed list, LIST_ITEM_EMAIL
		// gives position 2.
		int position = 0;
		
		for (int index = 0; index < mListItems.size(); index++) {
			
			// The Integer from the list is unboxed for comparison with the int, so == compares
			// values here.
			if (mListItems.get(index) == listItemType) {
				
				position = index;
				break;
			}
		}
		
		return position;
	}
	
	private boolean positionCompletelyVisible(int position) {
		
		// Works only with the LinearLayoutManager set in onCreateView. When no row is fully
		// visible, both finders return NO_POSITION (-1), so any real position gives false.
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		if ((position >= layoutManager.findFirstCompletelyVisibleItemPosition()) && (position <= layoutManager.findLastCompletelyVisibleItemPosition())) {
			
			return true;
		}
		else {
			
			return false;
		}
	}
	
	//	----------------------------------------------------------------------------
	
	//	RecyclerView Implementation
	//	---------------------------
	
	//	Adapter
	//	-------
	
	private class SupervisorAdapter extends RecyclerView.Adapter<SupervisorViewHolder> {
		
		/**
		 * Refers to the list passed in, which is the fragment's mListItems, so refills there show
		 * up here without setListItems.
		 */
		List<Integer> mListItems;
		
		private SupervisorAdapter(List<Integer> listItems) {
			
			mListItems = listItems;
		}
		
		@Override
		public SupervisorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			LayoutInflater inflater = LayoutInflater.from(SupervisorFragment.this.getActivity());
			SupervisorViewHolder viewHolder;
			
			// Each view type returns its fragment-level holder and creates it on first request.
			// Since each type occurs once in the list, one holder per type is enough, and an
			// unlisted type gets the footer.
			switch (viewType) {
				
				case RECYCLER_VIEW_TYPE_FIRST_NAME:
					if (mFirstNameView == null) {
						
						// Creating the first name row also schedules focus and the keyboard after
						// Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM, once per view,
						// because later requests reuse the holder.
						mFirstNameView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_FIRST_NAME);
						
						//	Show keyboard.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								// Checked again because onDestroyView may have cleared the holder
								// during the delay.
								if (mFirstNameView != null) {
									mFirstNameView.getEditText().requestFocus();
									showKeyboard();
								}
							}
						}, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
					}
					viewHolder = mFirstNameView;
					break;
				case RECYCLER_VIEW_TYPE_LAST_NAME:
					if (mLastNameView == null) {
						
						mLastNameView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_LAST_NAME);
					}
					viewHolder = mLastNameView;
					break;
				case RECYCLER_VIEW_TYPE_EMAIL:
					if (mEmailView == null) {
						
						mEmailView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_EMAIL);
					}
					viewHolder = mEmailView;
					break;
				case RECYCLER_VIEW_TYPE_PHONE:
					if (mPhoneView == null) {
						
						mPhoneView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_PHONE);
					}
					viewHolder = mPhoneView;
					break;
				case RECYCLER_VIEW_TYPE_EXTENSION:
					if (mExtensionView == null) {
						
						mExtensionView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_EXTENSION);
					}
					viewHolder = mExtensionView;
					break;
				case RECYCLER_VIEW_TYPE_HEADER:
					if (mHeaderView == null) {
						
						mHeaderView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER);
					}
					viewHolder = mHeaderView;
					break;
				case RECYCLER_VIEW_TYPE_SAVE:
					if (mSaveView == null) {
						
						mSaveView = new ButtonViewHolder(inflater, parent, LIST_ITEM_SAVE);
					}
					viewHolder = mSaveView;
					break;
				default:
					if (mFooterView == null) {
						
						mFooterView = new FooterViewHolder(inflater, parent);
					}
					viewHolder = mFooterView;
					break;
			}
			
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(SupervisorViewHolder holder, int position) {
			
			// Binds through the fragment's cached holders rather than the holder argument. bind
			// only tags the row's view with its identifier, because each holder's constructor
			// already sets the text.
			int listItemType = mListItems.get(position);
			
			switch(listItemType) {
				
				case LIST_ITEM_FIRST_NAME:
					mFirstNameView.bind(listItemType);
					break;
				case LIST_ITEM_LAST_NAME:
					mLastNameView.bind(listItemType);
					break;
				case LIST_ITEM_EMAIL:
					mEmailView.bind(listItemType);
					break;
				case LIST_ITEM_PHONE:
					mPhoneView.bind(listItemType);
					break;
				case LIST_ITEM_EXTENSION:
					mExtensionView.bind(listItemType);
					break;
				case LIST_ITEM_HEADER:
					mHeaderView.bind(listItemType);
					break;
				case LIST_ITEM_SAVE:
					mSaveView.bind(listItemType);
					break;
				case LIST_ITEM_FOOTER:
					mFooterView.bind(listItemType);
					break;
			}
		}
		
		@Override
		public int getItemCount() {
			
			// Eight rows once updateSectionsAndTitle has run.
			return mListItems.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			
			// Maps identifiers 1–8 to view types 11–18; any other identifier is treated as the
			// footer.
			int listItemType = mListItems.get(position);
			
			switch(listItemType) {
				
				case LIST_ITEM_FIRST_NAME:
					return RECYCLER_VIEW_TYPE_FIRST_NAME;
				case LIST_ITEM_LAST_NAME:
					return RECYCLER_VIEW_TYPE_LAST_NAME;
				case LIST_ITEM_EMAIL:
					return RECYCLER_VIEW_TYPE_EMAIL;
				case LIST_ITEM_PHONE:
					return RECYCLER_VIEW_TYPE_PHONE;
				case LIST_ITEM_EXTENSION:
					return RECYCLER_VIEW_TYPE_EXTENSION;
				case LIST_ITEM_HEADER:
					return RECYCLER_VIEW_TYPE_HEADER;
				case LIST_ITEM_SAVE:
					return RECYCLER_VIEW_TYPE_SAVE;
				default:
					return RECYCLER_VIEW_TYPE_FOOTER;
			}
		}
		
		/**
		 * Replaces the list reference only; nothing here notifies the adapter of the change.
		 */
		public void setListItems(List<Integer> listItems) {
			
			mListItems = listItems;
		}
	}
	
	//	Holder
	//	------
	
	private abstract class SupervisorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		/**
		 * Inflates the given layout without attaching it and registers the holder as the item's
		 * click listener. onClick does nothing, and each subclass then marks itemView as not
		 * clickable.
		 */
		private SupervisorViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
			
			super(inflater.inflate(layoutId, parent, false));
			
			//	Set click listener.
			itemView.setOnClickListener(this);
		}
		
		/**
		 * Tags the item view with its row identifier. Each subclass declares its own private bind
		 * that delegates here; being private, these do not override each other, and each call site
		 * uses the method of the holder's declared type.
		 */
		private void bind(int listItemType) {
			
			itemView.setTag(listItemType);
		}
		
		@Override
		public void onClick(View v) {}
	}
	
	//	Subclass View Holders
	//	---------------------
	
	//	Input
	//	-----
	
	private class SupervisorInputViewHolder extends SupervisorViewHolder {
		
		private ConstraintLayout mConstraintLayout;
		private TextView mTextView;
		private BaseEditText mEditText;
		
		/**
		 * Set by updateEditText just before a programmatic setText. The watcher consumes it once,
		 * so that change does not hide the error callout.
		 */
		private boolean mForceChangeText;
		
		ConstraintLayout getConstraintLayout() {
			
			return mConstraintLayout;
		}
		
		BaseEditText getEditText() {
			
			return mEditText;
		}
		
		/**
		 * Configures one input row according to textType: label, hint, input type, length limit,
		 * and initial text from the fragment's field. It also adds a watcher that copies every
		 * edit back into that field.
		 */
		private SupervisorInputViewHolder(LayoutInflater inflater, ViewGroup parent, int textType) {
			
			super(inflater, parent, R.layout.list_item_title_edit_text);
			
			//	Get items.
			mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
			mTextView = (TextView) itemView.findViewById(R.id.title_textview);
			mEditText = (BaseEditText) itemView.findViewById(R.id.edit_text);
			
			//	Prevent clicks from reaching the recycler view item.
			itemView.setClickable(false);
			mTextView.setClickable(false);
			mEditText.setClickable(true);
			
			//	Touch listener.
			mEditText.setOnTouchListener(new View.OnTouchListener() {
				
				// Touching the input hides any error callout. Returning false lets the edit text
				// handle the touch as usual, including focus and cursor placement.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					//	Click.
					mEditText.performClick();
					
					//	Hide callout error.
					mCalloutError.hide();
					
					return false;
				}
			});
			
			//	Switch on text type.
			switch (textType) {
				case LIST_ITEM_FIRST_NAME:
					// First name.
					
					mTextView.setText("First name:");
					mEditText.setHint("enter first name");
					mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					mEditText.setMaxLength(32);
					// The initial text is set before the watcher is added, so loading the stored
					// value does not trigger it.
					mEditText.setText(mFirstName);
					mEditText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							// Every edit updates mFirstName, which checkToSave reads. A user edit
							// hides the callout, while the change from updateEditText only clears
							// the flag.
							mFirstName = s.toString();
							if (!mForceChangeText) {
								
								mCalloutError.hide();
							}
							else {
								
								mForceChangeText = false;
							}
						}
					});
					break;
				case LIST_ITEM_LAST_NAME:
					// Last name.
					
					mTextView.setText("Last name:");
					mEditText.setHint("enter last name");
					mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					mEditText.setMaxLength(32);
					// As with the first name, the stored value is loaded before the watcher
					// exists, and the 32-character limit matches checkToSave's length check.
					mEditText.setText(mLastName);
					mEditText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							mLastName = s.toString();
							if (!mForceChangeText) {
								
								mCalloutError.hide();
							}
							else {
								
								mForceChangeText = false;
							}
						}
					});
					break;
				case LIST_ITEM_EMAIL:
					// Email.
					
					mTextView.setText("Email:");
					mEditText.setHint("enter email");
					mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					// Email input is limited to 253 characters, and FormCheck validates the format
					// only when Save is pressed.
					mEditText.setMaxLength(253);
					mEditText.setText(mEmail);
					mEditText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							mEmail = s.toString();
							if (!mForceChangeText) {
								
								mCalloutError.hide();
							}
							else {
								
								mForceChangeText = false;
							}
						}
					});
					break;
				case LIST_ITEM_PHONE:
					// Phone.
					
					mTextView.setText("Phone:");
					mEditText.setHint("enter phone number");
					// No length limit is set on the phone input; the watcher below keeps at most
					// 10 digits instead.
					mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
					String phoneText = "";
					if (mPhone != null) {phoneText = mPhone;}
					// The stored phone is shown through Format.get().phoneNumber, and it is set
					// before the watcher is added, so no reformat pass runs on load.
					String formattedPhoneNumber = Format.get().phoneNumber(phoneText);
					mEditText.setText(formattedPhoneNumber);
					mEditText.addTextChangedListener(new TextWatcher() {
						
						// True while the watcher's own setText is running, so the nested
						// afterTextChanged call does not reformat again.
						private boolean formattingPhoneNumber = false;
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							if (!mForceChangeText) {
								
								mCalloutError.hide();
							}
							else {
								
								mForceChangeText = false;
							}
							
							// User edit path: mPhone takes the raw text, digits are extracted and
							// cut to 10, and if the formatted result differs from the text, the
							// field is rewritten and the cursor is moved to the end. For example,
							// eleven typed digits keep only the first ten.
							if (!formattingPhoneNumber) {
								
								mPhone = s.toString();
								
								//	Fix the phone number formatting.
								String numbers = Format.get().numbersFromString(mPhone);
								String newNumber;
								if (numbers.length() > 10) {
									
									newNumber = numbers.substring(0, 10);
								}
								else{
									
									newNumber = numbers;
								}
								String formattedPhoneNumber1 = Format.get().phoneNumber(newNumber);
								// The comparison is against the whole field text, so text already
								// in formatted form causes no rewrite and no nested call.
								if (!mPhone.equals(formattedPhoneNumber1)) {
									
									formattingPhoneNumber = true;
									mEditText.setText(formattedPhoneNumber1);
									
									//	Set the cursor to the end of the field.
									mEditText.setSelection(formattedPhoneNumber1.length());
								}
							}
							else {
								
								// Nested call from the rewrite. mPhone is stored as digits only,
								// so after a reformat it holds digits, while after an edit that
								// needed no reformat it holds the field text.
								mPhone = Format.get().numbersFromString(s.toString());
								formattingPhoneNumber = false;
							}
						}
					});
					break;
				case LIST_ITEM_EXTENSION:
					// Extension.
					
					mTextView.setText("Extension:");
					mEditText.setHint("enter extension");
					mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
					String extensionText = "";
					if (mExtension != null) {extensionText = mExtension;}
					// The extension is passed through the same phoneNumber formatter as the phone
					// when the row is built, but the watcher below stores its text without
					// reformatting.
					String formattedExtension = Format.get().phoneNumber(extensionText);
					mEditText.setText(formattedExtension);
					mEditText.addTextChangedListener(new TextWatcher() {
						
						private boolean formattingPhoneNumber = false;
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							
							mExtension = s.toString();
							if (!mForceChangeText) {
								
								mCalloutError.hide();
							}
							else {
								
								mForceChangeText = false;
							}
						}
					});
					// Done on the extension keyboard runs checkToSave. The listener returns true
					// for every action, so the editor's default handling never runs.
					mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								
								//	Check to save.
								checkToSave();
							}
							
							//	Consume event.
							return true;
						}
					});
					break;
			}
		}
		
		private void bind(int listItemType) {
			
			super.bind(listItemType);
		}
		
		void updateEditText(String text) {
			
			// The flag is set first, so the watcher fired by setText skips hiding the callout and
			// resets the flag.
			mForceChangeText = true;
			mEditText.setText(text);
		}
		
		void focusOnEditText() {
			
			// Does nothing if the field already has focus; otherwise it focuses the field and
			// opens the keyboard.
			if (!mEditText.hasFocus()) {
				
				mEditText.requestFocus();
				showKeyboard();
			}
		}
	}
	
	//	Header
	//	------
	
	private class HeaderViewHolder extends SupervisorViewHolder {
		
		private TextView mTitleTextView;
		
		private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int headerType) {
			
			super(inflater, parent, R.layout.list_item_header);
			
			//	Get items.
			mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
			
			//	Prevent clicks from reaching the recycler view item.
			itemView.setClickable(false);
			mTitleTextView.setClickable(false);
			
			//	Switch on header type.
			switch (headerType) {
				// The header row gets an empty title and sits between the extension row and the
				// Save button.
				case LIST_ITEM_HEADER:
					
					//	Blank.
					mTitleTextView.setText("");
					
					break;
			}
		}
		
		private void bind(int listItemType) {
			
			super.bind(listItemType);
		}
	}
	
	//	Button
	//	------
	
	private class ButtonViewHolder extends SupervisorViewHolder {
		
		private Button mButton;
		
		private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
			
			super(inflater, parent, R.layout.list_item_button);
			
			//	Get items.
			mButton = (Button) itemView.findViewById(R.id.button);
			
			//	Prevent clicks from reaching the recycler view item.
			itemView.setClickable(false);
			mButton.setClickable(true);
			
			switch (listItemType) {
				
				case LIST_ITEM_SAVE:
					
					mButton.setText("Save");
					
					//	Set button color.
					if (getActivity() != null) {
						
						mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
					}
					
					// The Save button runs the same checkToSave as the menu item and the extension
					// field's Done key.
					mButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							checkToSave();
						}
					});
					break;
			}
		}
		
		private void bind(int listItemType) {
			
			super.bind(listItemType);
		}
	}
	
	//	Footer
	//	------
	
	private class FooterViewHolder extends SupervisorViewHolder {
		
		private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
			
			// The footer only inflates its layout and sets nothing on it.
			super(inflater, parent, R.layout.list_item_footer);
			
			//	Prevent clicks from reaching the recycler view item.
			itemView.setClickable(false);
		}
		
		private void bind(int listItemType) {
			
			super.bind(listItemType);
		}
	}
	
	//	----------------------------------------------------------------------------
	
	//	Land screen support
	//	-------------------
	
	@Override
	public int getFragmentContainerType() {
		
		// Reports FRAGMENT_CONTAINER_TYPE.
		return FRAGMENT_CONTAINER_TYPE;
	}
	
	@Override
	public String getTAG() {
		
		return TAG;
	}
}
