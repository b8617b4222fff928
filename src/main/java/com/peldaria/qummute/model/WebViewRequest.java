/*
 * Routes links from embedded web content to native app screens, in two directions.
 * executedNRFunction accepts a Uri whose scheme and host match the fixed native domain, takes the
 * first path segment as an action name and any later segments as ids, and calls the matching
 * listener callback. The static converters go the other way: they find onclick handlers that call
 * NR_ functions in HTML, cut the call out, and point an anchor's href at a native-domain URL built
 * from the same action constants. A later click on such a link yields a Uri the dispatcher
 * recognises. The find_rides action also writes search filters into the shared criteria reached
 * through Matches.get() before notifying the listener.
 */
package com.peldaria.qummute.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds one listener and turns native-domain URIs into calls on it; the static methods need no
 * instance and only build the URLs that instances later parse.
 */
public class WebViewRequest {

	private static final String TAG = "QM_WebViewRequest";
	
	/**
	 * Base of every generated link and the reference for isNativeUri, so changing it changes both
	 * what is produced and what is accepted.
	 */
	private static final String _NATIVE_DOMAIN					= "http://native.app.example";
	private static final String _OPEN_IN_SAFARI					= "newtab:";

	/**
	 * Each action string is the first path segment of a native URL; the converter builds links
	 * with these constants and the dispatcher compares against the same ones, so both sides stay
	 * in step when one changes.
	 */
	private static final String _NATIVE_ACTION_BADGES						= "badges";
	private static final String _NATIVE_ACTION_BUDDIES						= "buddies";
	private static final String _NATIVE_ACTION_COMPLETED_TRIPS				= "completed_trips";
	private static final String _NATIVE_ACTION_CONTACT_INFO					= "contact_info";
	private static final String _NATIVE_ACTION_CONTACT_US					= "contact_us";
	private static final String _NATIVE_ACTION_DELETE_ACCOUNT				= "delete_account";
	private static final String _NATIVE_ACTION_DO_NOT_CONTACT				= "do_not_contact";
	private static final String _NATIVE_ACTION_EDIT_TRIP					= "edit_trip";
	private static final String _NATIVE_ACTION_EDIT_TRIP_PROFILE			= "edit_trip_profile";
	private static final String _NATIVE_ACTION_FAQS							= "faqs";
	private static final String _NATIVE_ACTION_FIND_RIDES					= "find_rides";
	private static final String _NATIVE_ACTION_HELP							= "help";
	/**
	 * The segment text differs from the constant name: links use "invite".
	 */
	private static final String _NATIVE_ACTION_INVITE_FRIENDS				= "invite";
	private static final String _NATIVE_ACTION_JOIN							= "join";
	private static final String _NATIVE_ACTION_LEGAL						= "legal";
	private static final String _NATIVE_ACTION_LOCATIONS					= "locations";
	private static final String _NATIVE_ACTION_MESSAGE_CENTER				= "message_center";
	/**
	 * This action is dispatched to requestEmails, not to a notifications callback.
	 */
	private static final String _NATIVE_ACTION_NOTIFICATIONS				= "notifications";
	private static final String _NATIVE_ACTION_PARTNER_PAGE					= "partner";
	private static final String _NATIVE_ACTION_PASSWORD						= "password";
	private static final String _NATIVE_ACTION_PHOTO						= "photo";
	private static final String _NATIVE_ACTION_POINTS						= "points";
	private static final String _NATIVE_ACTION_PROFILE						= "profile";
	private static final String _NATIVE_ACTION_RECORD_TRIP					= "record_trip";
	private static final String _NATIVE_ACTION_REWARDS						= "rewards";
	private static final String _NATIVE_ACTION_SIGN_IN						= "sign_in";
	private static final String _NATIVE_ACTION_SIGN_OUT						= "sign_out";
	private static final String _NATIVE_ACTION_SOCIAL_MEDIA					= "social_media";
	private static final String _NATIVE_ACTION_SOCIAL_SETTINGS				= "social_settings";
	private static final String _NATIVE_ACTION_SPECIAL_EVENT				= "special_event";
	private static final String _NATIVE_ACTION_SPECIAL_EVENTS				= "special_events";
	private static final String _NATIVE_ACTION_SPECIAL_EVENT_LEADERBOARD	= "special_event_leaderboard";
	private static final String _NATIVE_ACTION_SPECIAL_EVENT_RULES			= "special_event_rules";
	private static final String _NATIVE_ACTION_SUPERVISOR					= "supervisor";
	private static final String _NATIVE_ACTION_TRANS_OPTIONS				= "trans_options";
	/**
	 * The segment is "calendar", not "trip_calendar".
	 */
	private static final String _NATIVE_ACTION_TRIP_CALENDAR				= "calendar";
	private static final String _NATIVE_ACTION_TRIP_PROFILES				= "trip_profiles";
	private static final String _NATIVE_ACTION_TRIP_SYNCING					= "trip_syncing";
	private static final String _NATIVE_ACTION_VEHICLES						= "vehicles";
	private static final String _NATIVE_ACTION_VIEW_MEMBER					= "member";
	private static final String _NATIVE_ACTION_VIEW_REWARD					= "reward";
	private static final String _NATIVE_ACTION_VIEW_TRIP					= "view_trip";
	private static final String _NATIVE_ACTION_VIEW_TRIP_PROFILE			= "view_trip_profile";
	
	/// Interface
	public interface WebViewRequestListener {
		
		/**
		 * Callbacks fired by executedNRFunction, at most one per handled URI; int id parameters
		 * receive -1 when the URI carries no second segment.
		 */
		public void requestBuddies();
		public void requestCompletedTrips(int buddyId);
		public void requestContactInfo();
		public void requestContactUs(int trackingId);
		public void requestDeleteAccount();
		public void requestDoNotContact();
		/**
		 * Receives null when the id segment is missing or not positive, otherwise a new Trip with
		 * only its id set.
		 */
		public void requestEditTrip(Trip pTrip);
		public void requestEditTripProfile(TripProfile pTripProfile);
		public void requestEmails();
		public void requestFAQs();
		public void requestFindRides();
		public void requestHelp(int questionId);
		public void requestInviteFriends();
		public void requestJoin();
		public void requestLegal();
		public void requestMessageCenter(int messageBoardPostId);
		public void requestLocations();
		public void requestPartner(int partnerId);
		public void requestPassword();
		public void requestPhoto();
		public void requestPoints(int points);
		/**
		 * Receives the second segment as text with spaces and quote characters removed, or null
		 * when there is none.
		 */
		public void requestProfile(String profileName);
		public void requestRecordTrip();
		/**
		 * Takes no id: the record_trip handler only decides between this and requestRecordTrip.
		 */
		public void requestRecordTripProfile();
		public void requestRewards(int rewardId);
		public void requestSignIn();
		public void requestSignOut();
		public void requestSocialMedia();
		public void requestSocialSettings();
		/**
		 * showLeaderboard is true only for the special_event_leaderboard action.
		 */
		public void requestSpecialEvent(int specialEventId, boolean showLeaderboard);
		public void requestSpecialEventRulesPrizes();
		public void requestSpecialEvents();
		public void requestSupervisor();
		public void requestTransOptions();
		/**
		 * Receives null when no positive millisecond timestamp could be parsed from the URI.
		 */
		public void requestTripCalendar(Date startDate);
		/**
		 * selectedTimeId stays -1 unless the profile id is positive and a third segment is
		 * present.
		 */
		public void requestTripProfiles(TripProfile pTripProfile, int selectedTimeId);
		public void requestTripSyncing();
		public void requestVehicles();
		public void requestViewMember(int memberId);
		public void requestViewReward(int rewardTransactionId);
		public void requestViewTrip(Trip pTrip);
		public void requestViewTripProfile(TripProfile pTripProfile);
	};
	
	// Members
	private WebViewRequestListener mListener	= null;
	
	/// Default constructor
	public WebViewRequest(WebViewRequestListener pListener) {
		
		// Stored without a null check; every handled action other than badges dereferences it, so
		// it must be non-null before dispatching.
		mListener = pListener;
	}	
	
	/// Public Methods
	public boolean executedNRFunction(Uri pUri) {
		
		// Returns true when the Uri is native and its action is recognised, including when an id
		// segment fails to parse; returns false for null, non-native, path-less, badges and
		// unknown-action URIs, so the caller can fall back to its own handling.
		if (pUri != null && isNativeUri(pUri)) {

			List<String> params = pUri.getPathSegments();
			
			if (params.size() > 0) {
			
				String action = params.get(0);
				// Catches NumberFormatException from any Integer.parseInt of an id segment; such a
				// request still returns true but its callback is never reached, because the parse
				// runs before the call.
				try {
	
				// Returning false leaves this native URI for the caller to handle itself.
				if (action.equals(_NATIVE_ACTION_BADGES)) {
					
					// not handled here
					return false;
				} 
				else if (action.equals(_NATIVE_ACTION_BUDDIES)) {

					mListener.requestBuddies();
				}
				else if (action.equals(_NATIVE_ACTION_CONTACT_INFO)) {
					
					mListener.requestContactInfo();
				} 
				else if (action.equals(_NATIVE_ACTION_CONTACT_US)) {
					
					// "contact_us/7" calls requestContactUs(7); "contact_us" passes -1;
					// "contact_us/abc" throws and is caught, so no callback fires.
					mListener.requestContactUs(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_COMPLETED_TRIPS)) {
					
					mListener.requestCompletedTrips(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_DELETE_ACCOUNT)) {
					
					mListener.requestDeleteAccount();
				} 
				else if (action.equals(_NATIVE_ACTION_DO_NOT_CONTACT)) {
					
					mListener.requestDoNotContact();
				} 
				else if (action.equals(_NATIVE_ACTION_EDIT_TRIP)) {
					
					// Only a positive id builds a Trip; "edit_trip/0" or a missing id passes null.
					Trip trip = null;
					if (params.size() > 1) {

						int tripId = Integer.parseInt(params.get(1));
						if (tripId > 0) {

							trip = new Trip();
							trip.setTripId(tripId);
						}
					}
					mListener.requestEditTrip(trip);
				}
				else if (action.equals(_NATIVE_ACTION_EDIT_TRIP_PROFILE)) {
					
					TripProfile tripProfile = null;
					if (params.size() > 1) {

						int tripProfileId = Integer.parseInt(params.get(1));
						if (tripProfileId > 0) {

							tripProfile = new TripProfile();
							tripProfile.setTripProfileId(tripProfileId);
						}
					}
					mListener.requestEditTripProfile(tripProfile);
				} 
				else if (action.equals(_NATIVE_ACTION_FAQS)) {
					
					mListener.requestFAQs();
				} 
				else if (action.equals(_NATIVE_ACTION_FIND_RIDES)) {
					
					// The second segment carries a key=value query; without it the listener is
					// still notified and the criteria are left as they were.
					if (params.size() > 1) {
						
						// reset the criteria
						Matches.get().getCriteria().resetCriteria();

						// parse params and update criteria
						String fullQuery = params.get(1);
						// Quotes and spaces are stripped from the whole query, including values,
						// so "live_address=1 Main St" stores "1MainSt".
						fullQuery = fullQuery.replaceAll("'", "");
						fullQuery = fullQuery.replaceAll("\"", "");
						fullQuery = fullQuery.replaceAll(" ", "");
						// Drops the first character unconditionally, so the query must carry one
						// leading character before its first key; e.g. "Xbike=true&walk=false"
						// yields the pairs bike=true and walk=false.
						fullQuery = fullQuery.substring(1, fullQuery.length());
						String[] splitQuery = fullQuery.split("&");
						if (splitQuery != null && splitQuery.length > 0) {
							
							// Coordinates are gathered first and applied after the loop, so they
							// land on the location object that exists at the end even when an
							// address key later in the query replaces that object.
							double liveCallLat = 0;
							double liveCallLng = 0;
							double commCallLat = 0;
							double commCallLng = 0;
							
							for (int i=0; i<splitQuery.length; i++) {
								
								// Only pairs splitting into exactly two parts are used: "bike="
								// (one part) or a value holding another '=' (three parts) is
								// skipped.
								String[] keyValue = splitQuery[i].split("=");
								if (keyValue != null && keyValue.length == 2) {
									
									String key = keyValue[0];
									String value = keyValue[1];
									// Keys are matched case-insensitively; unknown keys fall
									// through every branch and are ignored.
									if (key.equalsIgnoreCase("live_address")) {

										// replace the live location
										Matches.get().getCriteria().setLiveLocation(new Location());

										// A fresh Location was installed just above, so no earlier
										// coordinates carry over; only the address text is set
										// here.
										Matches.get().getCriteria().getLiveLocation().getAddress().setAddress(value);;
									}
									else if (key.equalsIgnoreCase("live_lat")) {
										
										// A parse failure leaves 0, which the check after the loop
										// treats as "not supplied".
										try { liveCallLat = Double.parseDouble(value); } catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("live_lng")) {
										
										try { liveCallLng = Double.parseDouble(value); } catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("live_distance")) {
										
										try { 
											
											float fVal = Float.parseFloat(value);
											double distance = (double) fVal;
											// Only these distances are accepted; each is exactly
											// representable as a float, so "0.25" parses to 0.25f
											// and compares equal, while "0.3" matches none and the
											// reset value is kept.
											if (distance == 0.25 || distance == 0.5 || 
												distance == 1.0 || distance == 2.0 || 
												distance == 3.0 || distance == 4.0 || distance == 5.0 ||
												distance == 10.0 || distance == 20.0) {
											
												Matches.get().getCriteria().setLiveDistanceFlex(fVal);	
											}
										} 
										catch (Exception e) {};
									}
									// Starts a second if-chain rather than continuing the first;
									// no key matches a branch in both chains, so each pair still
									// affects at most one field.
									if (key.equalsIgnoreCase("commute_address")) {
										
										// replace the commute location
										Matches.get().getCriteria().setCommuteLocation(new Location());
										
										Matches.get().getCriteria().getCommuteLocation().getAddress().setAddress(value);;
									}
									else if (key.equalsIgnoreCase("commute_lat")) {
										
										try { commCallLat = Double.parseDouble(value); } catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("commute_lng")) {
										
										try { commCallLng = Double.parseDouble(value); } catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("commute_distance")) {
										
										try {
											
											float fVal = Float.parseFloat(value);
											double distance = (double) fVal;
											if (distance == 0.25 || distance == 0.5 || 
												distance == 1.0 || distance == 2.0 || 
												distance == 3.0 || distance == 4.0 || distance == 5.0 || 
												distance == 10.0 || distance == 20.0) { 
	
												Matches.get().getCriteria().setCommuteDistanceFlex(fVal);	
											}
										} 
										catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("rideshare")) {
								
										// The "rideshare" key sets the carpool flag; any value
										// other than "true" (any case) sets false rather than
										// leaving the flag alone.
										Matches.get().getCriteria().setCarpool("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("vanpool")) {

										Matches.get().getCriteria().setVanpool("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("bike")) {

										Matches.get().getCriteria().setBiking("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("walk")) {

										Matches.get().getCriteria().setWalking("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("transit")) {

										Matches.get().getCriteria().setTransit("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("ontheway")) {
										
										Matches.get().getCriteria().setOnTheWay("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("org")) {
										
										Matches.get().getCriteria().setOrg("true".equalsIgnoreCase(value));
									}
									else if (key.equalsIgnoreCase("carpooling")) {
										
										try { 
	
											int role = Integer.parseInt(value);
											// Only roles 1, 2 and 3 are stored; other numbers keep
											// the reset value.
											if (role == 1 || role == 3 || role == 2) {
												
												Matches.get().getCriteria().setCarpoolingRole(role);
											}
										} 
										catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("commute_days")) {
										
										// The raw value is handed to the criteria, which does its
										// own parsing.
										Matches.get().getCriteria().changeCommuteDaysFromString(value);
									}
									else if (key.equalsIgnoreCase("smoke")) {

										// Maps N to 2, Y to 3, and any other value, including an
										// empty one after stripping, to 1.
										if ("N".equalsIgnoreCase(value)) {
											
											Matches.get().getCriteria().setSmokers(2);
										}
										else if ("Y".equalsIgnoreCase(value)) {
											
											Matches.get().getCriteria().setSmokers(3);
										}
										else {
											
											Matches.get().getCriteria().setSmokers(1);
										}
									}
									else if (key.equalsIgnoreCase("gender")) {

										// Same scheme as smoke: M to 2, F to 3, anything else to
										// 1.
										if ("M".equalsIgnoreCase(value)) {
											
											Matches.get().getCriteria().setGender(2);
										}
										else if ("F".equalsIgnoreCase(value)) {
											
											Matches.get().getCriteria().setGender(3);
										}
										else {
											
											Matches.get().getCriteria().setGender(1);
										}
									}
									else if (key.equalsIgnoreCase("language")) {
							
										Matches.get().getCriteria().setLanguage(value);
									}
									else if (key.equalsIgnoreCase("join_after")) {

										try { 
	
											// The value is epoch milliseconds; zero or negative is
											// ignored.
											long time = Long.parseLong(value);
											if (time > 0) {

												// build date
												Date joinAfterDate = new Date(time);
												
												// normalize time
												Calendar calendar = Calendar.getInstance();
												// Pins the time to 12:00:00.000 in the device's
												// default time zone, so any instant during a local
												// day yields the same stored date, e.g. 07:45 and
												// 23:10 on one day both become 12:00 that day.
												calendar.setTime(joinAfterDate);
												calendar.set(Calendar.HOUR_OF_DAY, 12);
												calendar.set(Calendar.MINUTE, 0);
												calendar.set(Calendar.SECOND, 0);
												calendar.set(Calendar.MILLISECOND, 0);
												joinAfterDate = calendar.getTime();
												
												Matches.get().getCriteria().setJoinAfterDate(joinAfterDate);
											}
										} 
										catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("active")) {
										
										try { 
											
											int days = Integer.parseInt(value);
											// Only 30, 90, 180 or 365 days are accepted.
											if (days == 30 || days == 90 || days == 180 || days == 365) {
												
												Matches.get().getCriteria().setLastActiveDays(days);
											}
										} 
										catch (Exception e) {};
									}
									else if (key.equalsIgnoreCase("timeFlex")) {
										
										try { 
	
											int time = Integer.parseInt(value);
											// Zero is accepted; only negative values are ignored.
											// The same rule holds for departTime and returnTime
											// below.
											if (time >= 0) {

												Matches.get().getCriteria().setTimeFlex(time);
											}
										} 
										catch (Exception e) {};
									}	
									else if (key.equalsIgnoreCase("departTime")) {
										
										try { 
	
											int time = Integer.parseInt(value);
											if (time >= 0) {

												Matches.get().getCriteria().setDepartTime(time);
											}
										} 
										catch (Exception e) {};
									}	
									else if (key.equalsIgnoreCase("returnTime")) {
										
										try { 
	
											int time = Integer.parseInt(value);
											if (time >= 0) {

												Matches.get().getCriteria().setReturnTime(time);
											}
										} 
										catch (Exception e) {};
									}						
									else if (key.equalsIgnoreCase("submit")) {
										
										// ignored
									}
								}
							}
							
							// update live location, if filled out
							if (liveCallLat != 0 || liveCallLng != 0) {
								
								// Applied only when at least one coordinate is non-zero, so a
								// point at exactly 0,0 is never stored; the coordinates are set on
								// whatever live location the criteria holds at this point.
								Matches.get().getCriteria().getLiveLocation().setLatitude(liveCallLat);
								Matches.get().getCriteria().getLiveLocation().setLongitude(liveCallLng);
							}

							// update commute location, if filled out
							if (commCallLat != 0 || commCallLng != 0) {

								// Same rule as the live location, applied to the commute location.
								Matches.get().getCriteria().getCommuteLocation().setLatitude(commCallLat);
								Matches.get().getCriteria().getCommuteLocation().setLongitude(commCallLng);
							}
						}						
					}
					// Called after all criteria updates, so the listener sees the final filters.
					mListener.requestFindRides();
				} 
				else if (action.equals(_NATIVE_ACTION_HELP)) {
					
					// A missing id passes -1; the same default rule holds for the message center,
					// partner, points, member and reward actions below.
					mListener.requestHelp(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_INVITE_FRIENDS)) {
					
					mListener.requestInviteFriends();
				} 
				else if (action.equals(_NATIVE_ACTION_JOIN)) {
					
					mListener.requestJoin();
				} 
				else if (action.equals(_NATIVE_ACTION_LEGAL)) {
					
					mListener.requestLegal();
				} 
				else if (action.equals(_NATIVE_ACTION_LOCATIONS)) {
					
					mListener.requestLocations();
				} 
				else if (action.equals(_NATIVE_ACTION_MESSAGE_CENTER)) {
					
					mListener.requestMessageCenter(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_NOTIFICATIONS)) {
					
					// The notifications action is served by requestEmails.
					mListener.requestEmails();
				} 
				else if (action.equals(_NATIVE_ACTION_PARTNER_PAGE)) {
					
					mListener.requestPartner(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_PASSWORD)) {
					
					mListener.requestPassword();
				} 
				else if (action.equals(_NATIVE_ACTION_PHOTO)) {
				
					mListener.requestPhoto();
				} 
				else if (action.equals(_NATIVE_ACTION_POINTS)) {
					
					mListener.requestPoints(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_PROFILE)) {
					
					// get the member Id
					String memberId = null;
					if (params.size() > 1) {				
						
						// The id stays a string and is not parsed, so non-numeric values pass
						// through; only spaces and both quote characters are removed.
						memberId = params.get(1);
						
						// clean the memberId of errant characters
						if (memberId != null && memberId.length() > 0) {
					
							memberId = memberId.replace(" ", "");
							memberId = memberId.replace("'", "");
							memberId = memberId.replace("\"", "");
						}
					}		

					mListener.requestProfile(memberId);
				} 
				else if (action.equals(_NATIVE_ACTION_RECORD_TRIP)) {
					
					// "record_trip" or "record_trip/0" starts plain recording; any other number,
					// including a negative one, calls requestRecordTripProfile, and the id itself
					// is not passed on.
					if (params.size() > 1) {
						
						int tripProfileId = Integer.parseInt(params.get(1));
						if (tripProfileId == 0) {
							
							mListener.requestRecordTrip();
						}
						else {
						
							mListener.requestRecordTripProfile();
						}
					}
					else {

						mListener.requestRecordTrip();
					}
				} 
				else if (action.equals(_NATIVE_ACTION_REWARDS)) {
					
					// get the memberReward Id
					if (params.size() > 1) {
						
						// Positive ids are passed through; zero, negative or missing ids all
						// become -1.
						int memberRewardId = Integer.parseInt(params.get(1));
						if (memberRewardId > 0) {
						
							mListener.requestRewards(memberRewardId);
						}
						else {
							
							mListener.requestRewards(-1);
						}
					}
					else {
						
						mListener.requestRewards(-1);
					}
				} 
				else if (action.equals(_NATIVE_ACTION_SPECIAL_EVENT)) {

					// get the specialEventId
					if (params.size() > 1) {

						// With no id segment nothing is called but the method still returns true;
						// a non-positive id opens the list of events instead.
						int specialEventId = Integer.parseInt(params.get(1));
						if (specialEventId > 0) {
							
							mListener.requestSpecialEvent(specialEventId, false);
						}
						else {
							
							mListener.requestSpecialEvents();
						}
					}
				} 
				else if (action.equals(_NATIVE_ACTION_SPECIAL_EVENT_LEADERBOARD)) {

					// get the specialEventId
					if (params.size() > 1) {

						// Same rules as special_event, but a positive id asks for the leaderboard
						// view.
						int specialEventId = Integer.parseInt(params.get(1));
						if (specialEventId > 0) {
							
							mListener.requestSpecialEvent(specialEventId, true);
						}
						else {
							
							mListener.requestSpecialEvents();
						}
					}
				} 
				else if (action.equals(_NATIVE_ACTION_SPECIAL_EVENT_RULES)) {
					
					// Takes no parameters; any extra segments are ignored.
					mListener.requestSpecialEventRulesPrizes();
				} 
				else if (action.equals(_NATIVE_ACTION_SPECIAL_EVENTS)) {

					mListener.requestSpecialEvents();
				} 
				else if (action.equals(_NATIVE_ACTION_SIGN_IN)) {
					
					mListener.requestSignIn();
				} 
				else if (action.equals(_NATIVE_ACTION_SIGN_OUT)) {

					mListener.requestSignOut();
				} 
				else if (action.equals(_NATIVE_ACTION_SOCIAL_MEDIA)) {
					
					mListener.requestSocialMedia();
				}
				else if (action.equals(_NATIVE_ACTION_SOCIAL_SETTINGS)) {
					
					mListener.requestSocialSettings();
				}
				else if (action.equals(_NATIVE_ACTION_SUPERVISOR)) {
					
					mListener.requestSupervisor();
				}
				else if (action.equals(_NATIVE_ACTION_TRANS_OPTIONS)) {
					
					mListener.requestTransOptions();
				} 
				else if (action.equals(_NATIVE_ACTION_TRIP_CALENDAR)) {

					// Unlike the int ids, a malformed timestamp is caught here, so the listener is
					// still called, with null.
					Date startDate = null;
					if (params.size() > 1) {
						
						try {
							
							// Parsed into a boxed Long; values of zero or below leave startDate
							// null.
							Long timeLong = Long.parseLong(params.get(1));
							if (timeLong > 0) {
								
								startDate = new Date(timeLong);
							}
						} 
						catch (Exception e) {
							
							// nothing
						};
					}
					mListener.requestTripCalendar(startDate);
				}
				else if (action.equals(_NATIVE_ACTION_TRIP_PROFILES)) {
					
					// Both values keep their defaults unless a positive profile id is given.
					TripProfile tripProfile = null;
					int selectedTimeId = -1;
					if (params.size() > 1) {

						int tripProfileId = Integer.parseInt(params.get(1));
						if (tripProfileId > 0) {

							tripProfile = new TripProfile();
							tripProfile.setTripProfileId(tripProfileId);
							
							if (params.size() > 2) {
								
								// A third segment that is not a number throws, so the request
								// returns true without calling the listener.
								selectedTimeId = Integer.parseInt(params.get(2));
							}
						}
					}
					mListener.requestTripProfiles(tripProfile, selectedTimeId);
				} 
				else if (action.equals(_NATIVE_ACTION_TRIP_SYNCING)) {
					
					mListener.requestTripSyncing();
				} 
				else if (action.equals(_NATIVE_ACTION_VEHICLES)) {
					
					mListener.requestVehicles();
				} 
				else if (action.equals(_NATIVE_ACTION_VIEW_MEMBER)) {
					
					mListener.requestViewMember(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_VIEW_REWARD)) {
					
					mListener.requestViewReward(params.size() > 1 ? Integer.parseInt(params.get(1)) : -1);
				} 
				else if (action.equals(_NATIVE_ACTION_VIEW_TRIP)) {
					
					Trip trip = null;
					if (params.size() > 1) {

						// Same construction as edit_trip: a positive id builds a Trip, anything
						// else passes null.
						int tripId = Integer.parseInt(params.get(1));
						if (tripId > 0) {

							trip = new Trip();
							trip.setTripId(tripId);
						}
					}
					mListener.requestViewTrip(trip);
				}  
				else if (action.equals(_NATIVE_ACTION_VIEW_TRIP_PROFILE)) {
					
					TripProfile tripProfile = null;
					if (params.size() > 1) {

						// Same construction as edit_trip_profile: a positive id builds a
						// TripProfile, anything else passes null.
						int tripProfileId = Integer.parseInt(params.get(1));
						if (tripProfileId > 0) {

							tripProfile = new TripProfile();
							tripProfile.setTripProfileId(tripProfileId);
						}
					}
					mListener.requestViewTripProfile(tripProfile);
				}
				else {
					
					// unknown request
					return false;
				}
				
				} catch (NumberFormatException e) {

					// malformed id in request
					return true;
				}
				// Reached only after a callback ran or a handled branch chose to do nothing.
				return true;
			}
		}
		
		// unknown request
		return false;
	}
	
	/**
	 * Compares only scheme and host, case-insensitively, against the parsed native domain; path,
	 * port and query are ignored. A Uri with no scheme or host compares unequal.
	 */
	private static boolean isNativeUri(Uri pUri) {
		
		Uri nativeUri = Uri.parse(_NATIVE_DOMAIN);
		return nativeUri.getScheme().equalsIgnoreCase(pUri.getScheme())
				&& nativeUri.getHost().equalsIgnoreCase(pUri.getHost());
	}
	
	/// static methods
	public static String convertNRFunctionsToNativeLinksInContent(String pContent) {
		
		// Null or empty content is returned as given.
		if (pContent != null && pContent.length() > 0) {
			
			// prep the search strings
			List<String> nrSearchString = new ArrayList<String>();
			// The three patterns cover a double quote, a single quote and an entity-encoded quote;
			// they are lowercase because matching runs on a lowercased copy, so "ONCLICK=\"NR_" is
			// found too.
			nrSearchString.add("onclick=\"nr_");
			nrSearchString.add("onclick='nr_");
			nrSearchString.add("onclick=&quot;nr_");
			
			// build lowercase version of pContent
			String lowerCaseContent = pContent.toLowerCase();
			
			// loop through the search strings
			for (String nrSearch : nrSearchString) {
			
				// search for the search string
				int fromIndex = 0;
				// Each pass converts one match; a successful conversion puts a space right after
				// the onclick quote, so the same spot no longer matches and the next search from
				// the unchanged fromIndex finds a later handler.
				while (true) {
					
					// search content for NR_ function
					int index = lowerCaseContent.indexOf(nrSearch, fromIndex);
					
					// convert the function to a native link
					if (index >= 0) { 
					
						// Returns the content unchanged when no call can be parsed at this
						// position.
						String converted = convertNRFunctionAtIndex(index, pContent);
						if (converted.equals(pContent)) {
							// Advances past an unconvertible match; without this the loop would
							// find the same index forever.
							fromIndex = index + 1;
						}
						pContent = converted;
						// Rebuilt after each change so its indexes line up with the new content.
						lowerCaseContent = pContent.toLowerCase();
					}
					
					// cycle into next loop
					if (index < 0) break;
				}
			}
		}
		
		return pContent;
	}
	
	/**
	 * Expects the index of an onclick pattern; the function name runs from the first
	 * case-sensitive "NR_" at or after it up to "(", and the arguments from there to the next ")".
	 */
	public static String convertNRFunctionAtIndex(int pIndexOfOnclick, String pContent) {

		int index = pIndexOfOnclick;
		
		if (index >= 0) {

			// Case-sensitive, so a lowercase "nr_" call is not found here even though the caller's
			// lowercase search matched it.
			int funcBegin = pContent.indexOf("NR_", index);
			int funcEnd = pContent.indexOf("(", funcBegin);
			
			if (funcBegin >= 0 && funcEnd >= 0) {  
				
				// pull out the onclick NR_ function name
				String funcName = pContent.substring(funcBegin, funcEnd);
				
				// pull out the onclick NR_ function params
				String params[] = {};
				// Arguments start just after "(" and end at the first ")", so a ")" inside an
				// argument cuts the list short.
				int openParens = funcEnd + 1;
				int closeParens = pContent.indexOf(")", openParens);

				if (openParens >= 0 && closeParens >= 0 && closeParens >= openParens) {

					// get the params
					String strParams = pContent.substring(openParens, closeParens);
					// Arguments are split on commas and trimmed; an empty list "()" yields one
					// empty element, so a call with one argument also gives length 1 and ids are
					// read from the second argument.
					params = strParams.split(",");

					// remove whitespace 
					for (int i=0; i<params.length; i++) {

						params[i] = params[i].trim();
					}				
				}
				else {

					// no function params
					return pContent;
				}

				// strip out the NR function
				pContent = pContent.substring(0, funcBegin) + " " + pContent.substring(closeParens + 2, pContent.length());

				/// Get the nativeUrl associated w/ the NR function
				String nativeUrl = null;

				// By here the call and the character after its ")" (normally the closing quote)
				// have been replaced by one space even when the name below maps to no URL, so an
				// unmapped or badges call comes back stripped but without a link.
				if (funcName.equals("NR_gotoBadges")) {

					// no native link
				}
				else if (funcName.equals("NR_gotoBuddyList")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_BUDDIES;
				} 
				else if (funcName.equals("NR_gotoContactInfo")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_CONTACT_INFO;
				} 
				else if (funcName.equals("NR_gotoContactUs")) {

					// e.g. NR_gotoContactUs(a, 12) gives params ["a", "12"] and the link
					// ".../contact_us/12"; the first argument is ignored. Other argument counts
					// give the bare action URL.
					if (params.length == 2) {

						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_CONTACT_US + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_CONTACT_US;
					}
				} 
				else if (funcName.equals("NR_gotoCompletedTrips")) {

					if (params.length == 2) {

						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_COMPLETED_TRIPS + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_COMPLETED_TRIPS;
					}
				} 
				else if (funcName.equals("NR_gotoDeleteAccount")) {
					
					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_DELETE_ACCOUNT;
				} 
				else if (funcName.equals("NR_gotoDoNotContactList")) {
					
					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_DO_NOT_CONTACT;
				} 
				else if (funcName.equals("NR_gotoEditTrip")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_EDIT_TRIP + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_EDIT_TRIP;
					}
				}
				else if (funcName.equals("NR_gotoEditTripProfile")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_EDIT_TRIP_PROFILE + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_EDIT_TRIP_PROFILE;
					}
				}
				else if (funcName.equals("NR_gotoFAQs")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_FAQS;
				} 
				else if (funcName.equals("NR_gotoFindRides") || funcName.equals("NR_gotoTripPlanner")) {

					if (params.length == 2) {
						
						// The argument is inserted as written, so any quotes in it reach the link;
						// the find_rides handler removes them before parsing the query.
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_FIND_RIDES + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_FIND_RIDES;
					}
				}
				else if (funcName.equals("NR_gotoHelp")) {

					if (params.length == 2) {

						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_HELP + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_HELP;
					}
				} 
				else if (funcName.equals("NR_gotoInviteFriends")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_INVITE_FRIENDS;
				} 
				else if (funcName.equals("NR_requestSignup")) {

					// The sign-up function maps to the join action.
					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_JOIN;
				}
				else if (funcName.equals("NR_gotoLegal")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_LEGAL;
				}
				else if (funcName.equals("NR_gotoLocations")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_LOCATIONS;
				}
				else if (funcName.equals("NR_gotoMessageCenter")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_MESSAGE_CENTER + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_MESSAGE_CENTER;
					}
				} 
				else if (funcName.equals("NR_gotoEmails")) {

					// Produces the notifications action, which the dispatcher sends to
					// requestEmails.
					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_NOTIFICATIONS;
				}
				else if (funcName.equals("NR_gotoPartnerPage")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PARTNER_PAGE + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PARTNER_PAGE;
					}
				}
				else if (funcName.equals("NR_gotoPassword")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PASSWORD;
				}
				else if (funcName.equals("NR_gotoPhoto")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PHOTO;
				}
				else if (funcName.equals("NR_gotoPoints")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_POINTS + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_POINTS;
					}
				}
				else if (funcName.equals("NR_gotoProfile")) {

					if (params.length == 2) {
						
						// Quotes around the id survive into the link; the profile handler strips
						// them again.
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PROFILE + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_PROFILE;
					}
				}
				else if (funcName.equals("NR_gotoRecordTrip")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_RECORD_TRIP + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_RECORD_TRIP;
					}
				}
				else if (funcName.equals("NR_gotoRewards")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_REWARDS + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_REWARDS;
					}
				}
				else if (funcName.equals("NR_gotoSpecialEvent")) {

					// Three arguments select the leaderboard action with both values as segments;
					// two select the event itself; any other count links to the events list.
					if (params.length == 3) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SPECIAL_EVENT_LEADERBOARD + "/" + params[1] + "/" + params[2];
					}
					else if (params.length == 2) {
					
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SPECIAL_EVENT + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SPECIAL_EVENTS;
					}
				}
				else if (funcName.equals("NR_showSpecialEventRulesPrizes")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SPECIAL_EVENT_RULES;
				}
				else if (funcName.equals("NR_gotoSpecialEvents")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SPECIAL_EVENTS;
				}
				else if (funcName.equals("NR_requestLogin")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SIGN_IN;
				} 
				else if (funcName.equals("NR_logout")) {
					
					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SIGN_OUT;
				}
				else if (funcName.equals("NR_gotoSocialMedia")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SOCIAL_MEDIA;
				}
				else if (funcName.equals("NR_gotoSocialSettings")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SOCIAL_SETTINGS;
				}
				else if (funcName.equals("NR_gotoSupervisor")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_SUPERVISOR;
				}
				else if (funcName.equals("NR_gotoTransOptions")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRANS_OPTIONS;
				}
				else if (funcName.equals("NR_gotoTripCalendar")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_CALENDAR + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_CALENDAR;
					}
				}
				else if (funcName.equals("NR_gotoTripProfiles")) {

					if (params.length == 3) {
						
						// Three arguments add the selected time id as a third segment, which the
						// trip_profiles handler reads only when the profile id is positive.
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_PROFILES + "/" + params[1] + "/" + params[2];
					}
					else if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_PROFILES + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_PROFILES;
					}
				}
				else if (funcName.equals("NR_gotoTripSyncing")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_TRIP_SYNCING;
				}
				else if (funcName.equals("NR_gotoVehicles")) {

					nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VEHICLES;
				}
				else if (funcName.equals("NR_ViewMemberDetails")) {

					// Produces a link only with exactly two arguments; otherwise nativeUrl stays
					// null and the stripped content is returned without a link.
					if (params.length == 2 ) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_MEMBER + "/" + params[1];
					}
				} 
				else if (funcName.equals("NR_gotoViewReward")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_REWARD + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_REWARD;
					}
				}
				else if (funcName.equals("NR_gotoViewTrip")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_TRIP + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_TRIP;
					}
				}
				else if (funcName.equals("NR_gotoViewTripProfile")) {

					if (params.length == 2) {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_TRIP_PROFILE + "/" + params[1];
					}
					else {
						
						nativeUrl = _NATIVE_DOMAIN + "/" + _NATIVE_ACTION_VIEW_TRIP_PROFILE;
					}
				}

				// if no link, return pContent without changes
				if (nativeUrl != null && nativeUrl.length() > 0) {

					// The enclosing tag is the last "<" at or before the onclick; that index is
					// still valid because stripping only changed text after it.
					int tagBegin = pContent.lastIndexOf("<", pIndexOfOnclick);
					if (tagBegin >= 0) {
						
						// Two characters decide whether the tag is already an anchor, compared
						// case-insensitively.
						String openTag = pContent.substring(tagBegin, tagBegin + 2);
						
						/// replace the link of the existing anchor tag
						if (openTag.toLowerCase().equals("<a")) {
							
							// get position of end of anchor tag
							int anchorEnd = pContent.indexOf(">", tagBegin + 1);
							if (anchorEnd >= 0 && anchorEnd > tagBegin) {

								// Only an href inside this opening tag is rewritten; an anchor
								// without one keeps no link.
								int hrefBegin = pContent.indexOf("href=", tagBegin);
								if (hrefBegin >= 0 && hrefBegin > tagBegin && hrefBegin < anchorEnd) {
									
									// The quote character is the one right after "href=", and the
									// link runs up to the next occurrence of that character; e.g.
									// href="#" has its "#" replaced by the native URL.
									int quoteBegin = hrefBegin + 5;
									int quoteEnd = quoteBegin + 1;
									String quote = pContent.substring(quoteBegin, quoteEnd);
									int linkBegin = quoteEnd;
									int linkEnd = pContent.indexOf(quote, quoteBegin + 2);
									if (linkEnd >= 0 && linkEnd > quoteBegin) {

										String oldLink = pContent.substring(linkBegin, linkEnd);

										pContent = pContent.substring(0, linkBegin) + nativeUrl + pContent.substring(linkEnd, pContent.length());
									}
								}
							}
						}
						/// create anchor tag
						else {
							
							// get position of end of opening tag
							int anchorEnd = pContent.indexOf(">", tagBegin + 1);

							// A non-anchor element is wrapped in a new anchor, from its opening
							// tag through the end of the next tag that follows its text.
							if (anchorEnd >= 0 && anchorEnd >= tagBegin) {

								int valueBegin = anchorEnd + 1;
								
								// get position of next tag
								int tagEnd = pContent.indexOf("<", valueBegin);

								if (tagEnd >= 0 && tagEnd >= anchorEnd) {

									// get position of end of next tag
									int closingBracket = pContent.indexOf(">", tagEnd + 1);

									if (closingBracket >= 0 && closingBracket >= tagEnd) {

										int valueEnd = closingBracket + 1;

										// build the anchor tag html
										String aHtml = pContent.substring(tagBegin, valueEnd);
										aHtml = "<a href=\"" + nativeUrl + "\">" + aHtml + "</a>";

										// insert aHtml back into the content
										pContent = pContent.substring(0, tagBegin) + aHtml + pContent.substring(valueEnd, pContent.length());
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Returned stripped, rewritten or unchanged, depending on how far the parsing above got.
		return pContent;
	}
}
