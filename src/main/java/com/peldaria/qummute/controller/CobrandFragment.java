/*
 * Shows the cobrand page for one id passed through newInstance, in the web view inherited from
 * BaseWebViewFragment. On resume, if updateMoreFragment() allows it, the title is set and the page
 * is either shown from Cobranding's cached HTML or fetched while a loading dialog is up. Fetch
 * results come back as EventBus messages handled on the main thread; a received page that is not
 * cobranding is handled the same way as a failed download. The fragment registers with EventBus in
 * onCreateView and unregisters in onDestroyView, so each view lifetime has exactly one
 * registration. Only the share item stays usable; it sends the page's shareable text.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CobrandFragment extends BaseWebViewFragment
{
	private static final String ARGUMENT_COBRAND_ID = "cobrand_id";

	public static final String TAG = "QM_CobrandFragment";

	private int mCobrandId;
	private SystemActivityDialog mSystemActivityDialog;

	public static CobrandFragment newInstance(int cobrandId)
	{
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_COBRAND_ID, cobrandId);

		CobrandFragment itemFragment = new CobrandFragment();
		itemFragment.setArguments(args);

		return itemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Without the argument the id keeps its default of 0.
		if (bundle != null && bundle.containsKey(ARGUMENT_COBRAND_ID))
		{
			mCobrandId = bundle.getInt(ARGUMENT_COBRAND_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Registered per view and undone in onDestroyView; registering the same subscriber twice
		// would make EventBus throw.
		EventBus.getDefault().register(this);

		View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		mSystemActivityDialog = new SystemActivityDialog(getActivity());

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (updateMoreFragment())
		{
			setTitle();
			fetchCobrand();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Hidden before the base call so the base sets these handles to null and only the share
		// item can be toggled.
		menu.findItem(R.id.next_item).setVisible(false);
		menu.findItem(R.id.prev_item).setVisible(false);
		menu.findItem(R.id.delete_item).setVisible(false);
		super.onPrepareOptionsMenu(menu);

		// Runs after the base has captured the handles, which the enable/disable calls depend on.
		updateOptionMenuItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning false for any other item lets the normal menu handling continue.
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.share_item:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, Cobranding.get().nameForCobrand(mCobrandId));
				shareIntent.putExtra(Intent.EXTRA_TITLE, Cobranding.get().nameForCobrand(mCobrandId));
				// Null until the page script has called back through the bridge.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getShareableContent());
				startActivity(Intent.createChooser(shareIntent, "Share " + Cobranding.get().nameForCobrand(mCobrandId)));
				result = true;
				break;
		}

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Only hidden here; the dialog is dismissed for good in onDestroyView.
		mSystemActivityDialog.hide();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		mSystemActivityDialog.dismiss();
		EventBus.getDefault().unregister(this);
	}

	private void fetchCobrand()
	{
		// A null result means the page is not cached yet, so a fetch starts and the EventBus
		// handlers finish the job.
		if (Cobranding.get().htmlForCobrand(mCobrandId) == null)
		{
			mSystemActivityDialog.showLoading(false);
			Cobranding.get().fetchCobrandPage(getActivity(), mCobrandId);
		}
		else
		{
			showCobrand();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotCobrandPageMessage(Cobranding.GotCobrandPageMessage gotCobrandPageMessage)
	{
		if (Cobranding.get().isCobranding())
		{
			mSystemActivityDialog.hide();
			updateOptionMenuItems();
			showCobrand();
		}
		else
		{
			// Not cobranding: handle as a failed download.
			this.onFailedToGetCobrandPageMessage(null);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetCobrandPageMessage(Cobranding.FailedToGetCobrandPageMessage failedToGetCobrandPageMessage)
	{
		mSystemActivityDialog.hide();

		// After the fragment is detached there is no activity for a dialog, so only the loading
		// dialog is hidden.
		if (getActivity() != null)
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
			// Falls back to a fixed title when no name is known for this id.
			dlgAlert.setTitle((Cobranding.get().nameForCobrand(mCobrandId) != null ? Cobranding.get().nameForCobrand(mCobrandId) : "\uD83D\uDE15" + "  Oops"));
			dlgAlert.setMessage("Sorry, we couldn't download the information. Please check your Internet connection and try again.");
			dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Confirming the alert closes the fragment rather than retrying.
					dismissFragment();
				}
			});
			dlgAlert.show();
		}
	}

	private void setTitle()
	{
		// Checks the same condition as onResume again, because the method may be called from other
		// paths.
		if (updateMoreFragment() && getActivity() != null)
		{
			getActivity().setTitle(Cobranding.get().nameForCobrand(mCobrandId));
		}
	}

	private void showCobrand()
	{
		if (Cobranding.get().htmlForCobrand(mCobrandId) != null)
		{
			// The wrapper builds the page from the id, so the cache check above only confirms
			// there is HTML to wrap.
			updateWebView(HTML.get(getActivity()).wrapCobranding(mCobrandId));
		}
	}

	private void updateOptionMenuItems()
	{
		// While a page is still downloading, every remaining handle (in practice only share) is
		// disabled; otherwise share is turned on.
		if (Cobranding.get().isGettingCobrandPage())
		{
			disableOptionsMenuItems();
		}
		else
		{
			enableShareMenuItem();
		}
	}
}
