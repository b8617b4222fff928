/*
 * Keeps one shared, in-memory list of the member's vehicles and syncs it with the web service to
 * fetch, add, delete and mark a primary vehicle. Each outcome is announced by posting an empty
 * message class on the default EventBus, and listeners then read the results and per-operation
 * errors through the getters. fetchVehicles serves the cached list unless it is missing, older
 * than ten minutes or flagged for refresh. Each successful change sets mRefresh, so the next fetch
 * goes back to the server. An add or delete that leaves no primary vehicle chains into makePrimary
 * on the first vehicle in name order, which posts the set-primary messages instead of the added or
 * deleted one.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

//----------------------------------------------------------------------------------------------------------------------
public class Vehicles
{
	//------------------------------------------------------------------------------------------------------------------

	public static class GotVehiclesMessage   { }
	/**
	 * Every message carries no data, so a listener must read state such as getVehicles or the
	 * matching error getter after receiving one.
	 */
	public static class FailedToGetVehiclesMessage { }
	public static class DeletedVehicleMessage   { }
	public static class FailedToDeleteVehicleMessage { }
	public static class AddedVehicleMessage { }
	public static class FailedToAddVehicleMessage { }
	public static class SetPrimaryVehicleMessage   { }
	public static class FailedToSetPrimaryVehicleMessage { }

	//------------------------------------------------------------------------------------------------------------------

	private List<Vehicle> mVehicles;
	/**
	 * Time of the last successful fetch; null means there is no usable cache, which sends the next
	 * fetchVehicles to the network.
	 */
	private Date mUpdatedDate;
	/**
	 * Each error field is reset to null when its operation starts and set only when that operation
	 * fails, so it reflects the latest attempt.
	 */
	private Exception mErrorGettingVehicles;
	private Exception mErrorDeletingVehicle;
	private Exception mErrorAddingVehicle;
	private Exception mErrorMakingPrimaryVehicle;
	/**
	 * While true, further fetch calls return without posting anything; those callers get their
	 * message when the running request completes.
	 */
	private boolean   mGettingVehicles;
	/**
	 * Set by refreshVehicles and by every successful add, delete or make-primary, so the next
	 * fetch ignores a fresh cache; cleared once a fetch finishes either way.
	 */
	private boolean mRefresh;

	//------------------------------------------------------------------------------------------------------------------

	private transient WebService mFetchVehiclesWebService;

	//------------------------------------------------------------------------------------------------------------------

	private static Vehicles sVehicles;

	//------------------------------------------------------------------------------------------------------------------

	public static Vehicles get()
	{
		// Created lazily on first use; every later call returns that same instance and its cached
		// state.
		if (null == sVehicles)
			sVehicles = new Vehicles();

		return sVehicles;
	}

//----------------------------------------------------------------------------------------------------------------------

	private Vehicles()
	{
		// Starts as an empty list, so getVehicles and clearVehicles work before any fetch has run.
		mVehicles = new ArrayList<>();
	}

	//------------------------------------------------------------------------------------------------------------------

	public void fetchVehicles(final Context context)
	{
		// if cached data is older than 10 minutes, clear cache

		if ((null != mUpdatedDate) && (((int) ((new Date().getTime() - mUpdatedDate.getTime())/1000)) > (10*60)))
			clearVehicles();

		// if cached data exists and forced refresh is not detected, return cached data

		if ((null != mUpdatedDate) && (!mRefresh))
		{
			// Reached only for a young cache: data 540 seconds old passes the 600-second check
			// above and is served, while 660 seconds would have cleared it and nulled
			// mUpdatedDate, so the code would fall through to a network call.
			EventBus.getDefault().post(new GotVehiclesMessage());
			return;
		}

		// if already in the process of getting data, wait until done

		if (mGettingVehicles)
			return;

		// Marked busy and the old error dropped before the request, so overlapping calls are
		// turned away at the check above.
		mGettingVehicles = true;
		mErrorGettingVehicles = null;

		// One fetch service is built from the application context and kept for the object's
		// lifetime, and its listener is attached only once and reused by every later fetch.
		if (null == mFetchVehiclesWebService)
		{
			mFetchVehiclesWebService = new WebService(context.getApplicationContext());

			mFetchVehiclesWebService.setDownloadListener(new WebService.DownloadListener()
			{
				@Override
				public void onDownloadComplete(final String result)
				{
					try
					{
						final JSONObject jsonObject = new JSONObject(result);
						final JSONArray array = jsonObject.getJSONArray("data");
						final List<Vehicle> vehicles = new ArrayList<>();

						// An empty "data" array still counts as success, leaving an empty list
						// with a fresh timestamp.
						if ((null != array) && (array.length() > 0))
						{
							for (int i = 0; i < array.length(); i++)
							{
								final JSONObject object = array.getJSONObject(i);
								vehicles.add(new Vehicle(object));
							}

							// Sorted by name here, so the first vehicle is the one chosen when a
							// primary must be assigned.
							Collections.sort(vehicles, Comparators.VehicleNameComparator);
						}

						// A new list replaces the old one instead of filling it, and state is
						// updated before posting so listeners see the new data.
						mVehicles = vehicles;
						mGettingVehicles = false;
						mRefresh = false;
						mUpdatedDate = new Date();

						EventBus.getDefault().post(new GotVehiclesMessage());
					}

					catch (final Exception ignore)
					{
						// Malformed JSON or a missing "data" key takes the same failure path as a
						// network error.
						failedToGetVehicles(ignore);
					}
				}

				@Override
				public void onDownloadFailed(final Exception error)
				{
					failedToGetVehicles(error);
				}
			});
		}

		mFetchVehiclesWebService.callQummuteWebservice("/member/vehicles", "GET", null, null, false, null);
	}

	//------------------------------------------------------------------------------------------------------------------

	private void failedToGetVehicles(final Exception error)
	{
		// Clearing the cache and date makes the next fetch retry the network instead of serving
		// stale data.
		mErrorGettingVehicles = error;
		clearVehicles();
		mGettingVehicles = false;
		mRefresh = false;
		mUpdatedDate = null;

		EventBus.getDefault().post(new FailedToGetVehiclesMessage());
	}

	//------------------------------------------------------------------------------------------------------------------

	public void refreshVehicles(final Context context)
	{
		// Forces a network fetch even when the cache is under ten minutes old; if a fetch is
		// already running, this call only sets the flag.
		mRefresh = true;
		fetchVehicles(context);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void clearVehicles()
	{
		// Empties the current list in place, unlike the callbacks, which swap in new lists.
		mVehicles.clear();
		mUpdatedDate = null;
	}

	//------------------------------------------------------------------------------------------------------------------

	public void deleteVehicle(final Context context, final Vehicle vehicle)
	{
		mErrorDeletingVehicle = null;

		// Each delete uses its own service and listener, so concurrent calls do not share a
		// callback.
		final WebService webService = new WebService(context);

		webService.setDownloadListener(new WebService.DownloadListener()
		{
			@Override
			public void onDownloadComplete(final String result)
			{
				final List<Vehicle> vehicles = new ArrayList<>();

				// Builds a new list without the vehicle whose id matches, keeping the remaining
				// ones in their order.
				for (Vehicle v : mVehicles)
					if (v.getVehicleId() != vehicle.getVehicleId())
						vehicles.add(v);

				mVehicles = vehicles;

				// If the deleted vehicle was the primary and others remain, the first remaining
				// one is promoted, and the listener then receives a set-primary message instead of
				// DeletedVehicleMessage.
				if ((mVehicles.size() > 0) && (!hasPrimaryVehicle()))
					makePrimary(context, mVehicles.get(0));

				else
				{
					EventBus.getDefault().post(new DeletedVehicleMessage());
					mRefresh = true;
				}
			}

			@Override
			public void onDownloadFailed(final Exception error)
			{
				// On failure the local list is left untouched.
				mErrorDeletingVehicle = error;
				EventBus.getDefault().post(new FailedToDeleteVehicleMessage());
			}
		});

		webService.callQummuteWebservice("/member/vehicles/" + vehicle.getVehicleId() + "/delete", "GET", null, null, false, null);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void addVehicle(final Context context, final Vehicle vehicle)
	{
		mErrorAddingVehicle = null;

		final WebService webService = new WebService(context);

		webService.setDownloadListener(new WebService.DownloadListener()
		{
			@Override
			public void onDownloadComplete(final String result)
			{
				try
				{
					final JSONObject resultsData = new JSONObject(result);
					final JSONObject object = resultsData.getJSONObject("data");

					if (null != object)
					{
						final Vehicle vehicle = new Vehicle(object);
						final List<Vehicle> vehicles = new ArrayList<>(mVehicles);

						vehicles.add(vehicle);
						Collections.sort(vehicles, Comparators.VehicleNameComparator);

						mVehicles = vehicles;

						// The list now holds at least the new vehicle, so with no primary the
						// first by name is promoted, which may not be the vehicle just added.
						if ((mVehicles.size() > 0) && (!hasPrimaryVehicle()))
							makePrimary(context, mVehicles.get(0));

						else
						{
							EventBus.getDefault().post(new AddedVehicleMessage());
							mRefresh = true;
						}
					}

					else
						EventBus.getDefault().post(new FailedToAddVehicleMessage());
				}

				catch (final Exception error)
				{
					mErrorAddingVehicle = error;
					EventBus.getDefault().post(new FailedToAddVehicleMessage());
				}
			}

			@Override
			public void onDownloadFailed(final Exception error)
			{
				mErrorAddingVehicle = error;
				EventBus.getDefault().post(new FailedToAddVehicleMessage());
			}
		});

		// Numeric fields are sent as strings, and a null make or model is sent as "0".
		final Map<String, String> postParams = new HashMap<>();

		postParams.put("color", vehicle.getColor());
		postParams.put("description", vehicle.getName());
		postParams.put("epa_id", String.valueOf(vehicle.getEpaId()));
		postParams.put("make", (vehicle.getMake() != null) ? vehicle.getMake() : "0");
		postParams.put("model",(vehicle.getModel() != null) ? vehicle.getModel() : "0");
		postParams.put("mpg", String.valueOf(vehicle.getMPG()));
		postParams.put("year", String.valueOf(vehicle.getYear()));

		webService.callQummuteWebservice("/member/v2/vehicles/put", "POST", null, postParams, false, null);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void makePrimary(final Context context, final Vehicle vehicle)
	{
		mErrorMakingPrimaryVehicle = null;

		final WebService webService = new WebService(context);

		webService.setDownloadListener(new WebService.DownloadListener()
		{
			@Override
			public void onDownloadComplete(final String result)
			{
				// Only local copies change: the matching id becomes primary and every other
				// vehicle is cleared, leaving exactly one primary if the id is present.
				for (final Vehicle v : mVehicles)
					v.setPrimary(v.getVehicleId() == vehicle.getVehicleId());

				EventBus.getDefault().post(new SetPrimaryVehicleMessage());
				mRefresh = true;
			}

			@Override
			public void onDownloadFailed(final Exception error)
			{
				mErrorMakingPrimaryVehicle = error;
				EventBus.getDefault().post(new FailedToSetPrimaryVehicleMessage());
			}
		});

		webService.callQummuteWebservice("/member/vehicles/" + vehicle.getVehicleId() + "/makeprimary", "GET", null, null, false, null);
	}

	//------------------------------------------------------------------------------------------------------------------

	public boolean hasPrimaryVehicle()
	{
		// With an empty list this returns false, so callers that add or delete guard on size
		// before promoting.
		if (null != mVehicles)
			for (final Vehicle vehicle : mVehicles)
				if (vehicle.isPrimary())
					return true;

		return false;
	}

	//------------------------------------------------------------------------------------------------------------------

	public List<Vehicle> getVehicles()  { return mVehicles;  }
	public Date getUpdatedDate()      { return mUpdatedDate;  }
	/**
	 * Each error getter returns null once a new attempt of that operation has started.
	 */
	public Exception getErrorGettingVehicles() { return mErrorGettingVehicles; }
	public Exception getErrorDeletingVehicle() { return mErrorDeletingVehicle; }
	public Exception getErrorAddingVehicle() { return mErrorAddingVehicle; }
	public Exception getErrorMakingPrimaryVehicle() { return mErrorMakingPrimaryVehicle; }
	public boolean isGettingVehicles()   { return mGettingVehicles; }

	//------------------------------------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
