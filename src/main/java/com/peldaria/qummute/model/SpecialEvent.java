/*
 * Holds one special event built from a JSON object: its identity, dates, HTML and CSS content,
 * race criteria, organizations, races and results, and it picks which race or results view starts
 * selected. The JSON constructor runs init and then saveEventFromJSONObject. The list of
 * participating organizations loads separately through a WebService, whose listener swaps in the
 * new list and posts an EventBus message on success or on failure. A timestamp gives a ten-minute
 * cache, and a busy flag stops a second request from starting while one is running.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialEvent implements Serializable {

	/**
	 * These are data-free EventBus signals, so subscribers read the outcome through
	 * getParticipatingOrgs or getErrorGettingParticipatingOrgs.
	 */
	public static class GotParticipatingOrganizationsMessage { }
	public static class FailedToGetParticipatingOrganizationsMessage { }

	private int							mEventId;
	private int							mPriority;
	private String						mName;
	private Date						mStartDate;
	private Date						mEndDate;
	private String						mAboutHTML;
	private String						mAboutMemberHTML;
	private String						mAboutFinalHTML;
	private String						mAboutCSS;
	private String						mRulesPrizesHTML;
	private String						mRulesPrizesCSS;
	private String						mOrgsDescriptionHTML;
	private String						mIconURLString;
	private int 						mDefaultIcon;

	private SpecialEventRaceCriteria	mCriteria;

	/**
	 * Transient fields are skipped by Java serialization, so this is null after deserialization,
	 * and fetchParticipatingOrganizations then builds a new service with its listener.
	 */
	private transient WebService 		mWebService;
	/**
	 * Set on a failed load and reset to null when each new request starts.
	 */
	private Exception					mErrorGettingParticipatingOrgs;

	private List<Organization>			mOrganizations;
	private List<Organization>			mParticipatingOrgs;

	private List<SpecialEventRace>		mRaces;
	private SpecialEventRace			mSelectedRace;

	private SpecialEventResults			mResults;
	private boolean						mShowCumulativeResults;

	private boolean						mOrganizationAggregatesAvailable;
	private boolean						mOrganizationsAvailable;
	
	/**
	 * When true, fetchParticipatingOrganizations ignores a fresh cache and goes to the network. It
	 * is reset to false when a request succeeds or fails.
	 */
	private boolean						mRefresh;
	private boolean						mGettingParticipatingOrgs;
	/**
	 * Null means there is no valid cached list, and the next fetch starts a request.
	 */
	private Date						mParticipatingOrgsUpdatedDate;

	/**
	 * Column count is the screen width divided by 160, rounded down, with a minimum of 1. For
	 * example, a width of 480 gives 3, and a width of 100 gives 0, which is raised to 1.
	 */
	public static int SpansForAggregateDisplay() {
		int spans = (int) Math.floor(Device.screenWidth()/160.0);
		
		if (spans < 1) {
			spans = 1;
		}
		
		return spans;
	}

	public SpecialEvent() {

		init();
	}

	public SpecialEvent(Context context, JSONObject jsonObject) {

		init();
		saveEventFromJSONObject(context, jsonObject);
	}

	/**
	 * Both constructors call this, so the participating list exists before any fetch.
	 */
	private void init() {
		
		mDefaultIcon = R.drawable.ic_list_special_event;
		
		mParticipatingOrgs = new ArrayList<Organization>();
	}

	public void fetchParticipatingOrganizations(Context context) {
		
		// Clear old saved data first
		if (mParticipatingOrgsUpdatedDate != null) {
			// Age of the cached list in seconds. Past 600, clearing it nulls the timestamp so the
			// check below starts a request.
			long diffInSec = (new Date().getTime() - mParticipatingOrgsUpdatedDate.getTime()) / 1000;
			if (diffInSec > 600) {	// We have ten minutes cache
				clearParticipatingOrganizations();
			}
		}
		
		// With valid cached data and no refresh, the Got message is posted at once. Otherwise, if
		// a request is already running, nothing new starts and that request posts its own message.
		if (mParticipatingOrgsUpdatedDate != null && !mRefresh) {
			
			EventBus.getDefault().post(new GotParticipatingOrganizationsMessage());
		} else if (!mGettingParticipatingOrgs) {
			mGettingParticipatingOrgs = true;
			mErrorGettingParticipatingOrgs = null;
			
			// The listener is attached only when the service is created and is reused for later
			// requests.
			if (mWebService == null) {

				mWebService = new WebService(context);
				mWebService.setDownloadListener(new WebService.DownloadListener() {

					@Override
					public void onDownloadComplete(String result) {

						try {

							JSONObject jsonObject = new JSONObject(result);

							// With org.json, getJSONArray throws when "data" is missing or is not
							// an array, so that case reaches the catch and the failure path.
							JSONArray dataArray = jsonObject.getJSONArray("data");

							if (dataArray != null) {

								List<Organization> participatingOrgs = new ArrayList<Organization>();

								for (int i = 0; i < dataArray.length(); i++) {

									JSONObject org = dataArray.getJSONObject(i);

									Organization organization = new Organization(org);

									participatingOrgs.add(organization);
								}

								// The reference is replaced, so a list returned earlier by
								// getParticipatingOrgs keeps its old entries.
								mParticipatingOrgs = participatingOrgs;

								mGettingParticipatingOrgs = false;
								mRefresh = false;
								mParticipatingOrgsUpdatedDate = new Date();

								EventBus.getDefault().post(new GotParticipatingOrganizationsMessage());
							}

						} catch (Exception e) {

							// Any parse error, including one inside an Organization constructor,
							// fails the whole load.
							failedToGetParticipatingOrganizations(e);
						}
					}

					@Override
					public void onDownloadFailed(Exception exception) {

						failedToGetParticipatingOrganizations(exception);
					}

				});

			}

			mWebService.callQummuteWebservice("/public/special_events/" + mEventId + "/organizations", "GET", null, null, false, null);
		}
		
	}

	/**
	 * Resets the list, the flags and the timestamp so the next fetch retries, and keeps the
	 * exception for getErrorGettingParticipatingOrgs.
	 */
	private void failedToGetParticipatingOrganizations(Exception e) {

		mErrorGettingParticipatingOrgs = e;
		clearParticipatingOrganizations();
		mGettingParticipatingOrgs = false;
		mRefresh = false;
		mParticipatingOrgsUpdatedDate = null;

		EventBus.getDefault().post(new FailedToGetParticipatingOrganizationsMessage());
	}
	
	/**
	 * Clears the current list in place, so a list a caller already holds from getParticipatingOrgs
	 * is emptied too.
	 */
	public void clearParticipatingOrganizations() {
		
		if (mParticipatingOrgs != null) {
			mParticipatingOrgs.clear();
		}

		mParticipatingOrgsUpdatedDate = null;
	}
	
	/**
	 * If a request is already running, no new one starts, and that request's completion resets
	 * mRefresh.
	 */
	public void refreshParticipatingOrganizations(Context context) {
		
		mRefresh = true;
		fetchParticipatingOrganizations(context);
	}

	private void saveEventFromJSONObject(Context context, JSONObject jsonObject) {

		if (jsonObject != null) {
			// Missing values become -1.
			mEventId = jsonObject.optInt("id", -1);
			mPriority = jsonObject.optInt("priority", -1);			
			mName = WebService.optString(jsonObject, "name");
			mIconURLString = WebService.optString(jsonObject, "android_icon");

			// Values are epoch milliseconds, as Date(long) expects. Zero or negative values leave
			// the date null.
			if (jsonObject.has("event_start_date")) {
				long startDate = jsonObject.optLong("event_start_date", 0);

				if (startDate > 0) {
					mStartDate = new Date(startDate);
				}
			}

			if (jsonObject.has("event_end_date")) {
				long endDate = jsonObject.optLong("event_end_date", 0);

				if (endDate > 0) {
					mEndDate = new Date(endDate);
				}
			}
			
			// HTML fields pass through the link converter, while the CSS fields are stored as they
			// arrive.
			mAboutHTML = WebViewRequest.convertNRFunctionsToNativeLinksInContent(WebService.optString(jsonObject, "about_html"));
			mAboutMemberHTML = WebViewRequest.convertNRFunctionsToNativeLinksInContent(WebService.optString(jsonObject, "about_html_member"));
			mAboutFinalHTML = WebViewRequest.convertNRFunctionsToNativeLinksInContent(WebService.optString(jsonObject, "about_html_final"));
			mAboutCSS = WebService.optString(jsonObject, "about_css");
			mRulesPrizesHTML = WebViewRequest.convertNRFunctionsToNativeLinksInContent(WebService.optString(jsonObject, "rules_prizes_html"));
			mRulesPrizesCSS = WebService.optString(jsonObject, "rules_prizes_css");
			mOrgsDescriptionHTML = WebViewRequest.convertNRFunctionsToNativeLinksInContent(WebService.optString(jsonObject, "organization_descriptor"));

			JSONObject criteriaObject = jsonObject.optJSONObject("criteria");

			if (criteriaObject != null) {

				SpecialEventRaceCriteria criteria = new SpecialEventRaceCriteria(criteriaObject);

				mCriteria = criteria;
			}

			JSONArray organizationsArray = jsonObject.optJSONArray("organizations");
			// Created even when the array is absent, so after the JSON constructor
			// getOrganizations never returns null.
			mOrganizations = new ArrayList<Organization>();

			if (organizationsArray != null && organizationsArray.length() > 0) {

				for (int i = 0; i < organizationsArray.length(); i++) {
					// An entry that is not an object or fails to parse is skipped, because both a
					// ClassCastException and a JSONException land in the empty catch.
					try {
						JSONObject organizationObject = (JSONObject) organizationsArray.get(i);
						Organization organization = new Organization(organizationObject);

						// Preselects the organization's first location.
						if (organization.getLocations() != null && organization.getLocations().size() > 0) {
							organization.setSelectedLocation(organization.getLocations().get(0));
						}

						mOrganizations.add(organization);
					} catch (Exception e) {
					}
				}
			}

			JSONArray racesArray = jsonObject.optJSONArray("races");
			// Created even when the array is absent, so after the JSON constructor getRaces never
			// returns null.
			mRaces = new ArrayList<SpecialEventRace>();

			if (racesArray != null && racesArray.length() > 0) {

				for (int i = 0; i < racesArray.length(); i++) {
					try {
						JSONObject raceObject = (JSONObject) racesArray.get(i);
						SpecialEventRace race = new SpecialEventRace(raceObject);

						mRaces.add(race);
					} catch (Exception e) {
					}
				}
			}

			JSONObject resultsObject = jsonObject.optJSONObject("results");

			if (resultsObject != null) {

				SpecialEventResults results = new SpecialEventResults(context, resultsObject);

				mResults = results;
			}

			// When the key is missing this is -1, and then only a race whose id is -1 would match.
			int defaultRace = jsonObject.optInt("default_race", -1);

			for (SpecialEventRace race : mRaces) {
				if (race.getRaceId() == defaultRace) {

					mSelectedRace = race;
					break;
				}
			}

			mOrganizationAggregatesAvailable = jsonObject.optBoolean("organization_aggregates_available");
			mOrganizationsAvailable = jsonObject.optBoolean("show_find_organization");

			// Starting selection, in order: the race that matches default_race; otherwise, if
			// results exist, the cumulative results view with no race selected; otherwise the
			// first race; otherwise nothing.
			if (mSelectedRace == null) {

				if (mResults != null) {

					mShowCumulativeResults = true;
				} else {

					if (mRaces != null && mRaces.size() > 0) {
						mSelectedRace = mRaces.get(0);
					}
				}
			}
		}
	}

	/**
	 * Picks the first race whose metric matches. The organizations criterion is ignored when it is
	 * 0 or less. If no race matches, the current selection stays.
	 */
	public void selectRace(int criterionMetric, int criterionOrganizations) {

		for (SpecialEventRace race : mRaces) {
			if (race.getCriterionMetric() == criterionMetric) {
				if (criterionOrganizations <= 0 || race.getCriterionOrganizations() == criterionOrganizations) {

					mSelectedRace = race;
					break;
				}
			}
		}
	}

	public int getEventId() {

		return mEventId;
	}

	public int getPriority() {

		return mPriority;
	}

	public String getName() {

		return mName;
	}

	public Date getStartDate() {

		return mStartDate;
	}

	public Date getEndDate() {

		return mEndDate;
	}

	public String getAboutHTML() {

		return mAboutHTML;
	}

	public String getAboutMemberHTML() {

		return mAboutMemberHTML;
	}

	public String getAboutFinalHTML() {

		return mAboutFinalHTML;
	}
	
	public String getAboutCSS() {
		
		return mAboutCSS;
	}

	public String getRulesPrizesHTML() {

		return mRulesPrizesHTML;
	}
	
	public String getRulesPrizesCSS() {
		
		return mRulesPrizesCSS;
	}
	
	public String getOrgsDescriptionHTML() {
		
		return mOrgsDescriptionHTML;
	}

	public String getIconURLString() {

		return mIconURLString;
	}
	
	public int getDefaultIcon() {
		
		return mDefaultIcon;
	}

	public SpecialEventRaceCriteria getCriteria() {

		return mCriteria;
	}

	public List<Organization> getOrganizations() {

		return mOrganizations;
	}

	public List<Organization> getParticipatingOrgs() {

		return mParticipatingOrgs;
	}

	public List<SpecialEventRace> getRaces() {

		return mRaces;
	}

	public SpecialEventResults getResults() {

		return mResults;
	}

	public SpecialEventRace getSelectedRace() {

		return mSelectedRace;
	}

	public Exception getErrorGettingParticipatingOrgs() {

		return mErrorGettingParticipatingOrgs;
	}
	
	public Date getParticipatingOrgsUpdatedDate() {
		
		return mParticipatingOrgsUpdatedDate;
	}
	
	public boolean isGettingParticipatingOrgs() {

		return mGettingParticipatingOrgs;
	}

	/**
	 * Lets the caller switch between cumulative results and the selected race after parsing has
	 * set the starting choice.
	 */
	public void setShowCumulativeResults(boolean showCumulativeResults) {

		mShowCumulativeResults = showCumulativeResults;
	}

	public boolean isShowCumulativeResults() {

		return mShowCumulativeResults;
	}

	public boolean isOrganizationAggregatesAvailable() {

		return mOrganizationAggregatesAvailable;
	}
	
	public boolean isOrganizationsAvailable() {
		
		return mOrganizationsAvailable;
	}
}
