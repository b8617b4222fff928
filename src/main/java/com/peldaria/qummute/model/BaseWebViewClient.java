/*
 * Intercepts link navigation inside a WebView and decides where each link goes. shouldOverrideUrl
 * first gives http(s) links to a WebViewRequest, which may read the URI as an in-app route. When
 * it does, one of the listener callbacks below switches the BottomNavActivity to the matching
 * fragment, usually after clearing its back stack. Links it does not take, plus mailto and tel
 * links, are handed to other apps through intents. The listener is built once, on the first URI
 * that has a scheme, and then reused. When a page finishes loading, the view is scrolled to the
 * top and the page's article text is sent back through injected JavaScript.
 */
package com.peldaria.qummute.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldaria.qummute.controller.BottomNavActivity;
import com.peldaria.qummute.controller.CobrandFragment;
import com.peldaria.qummute.controller.ContactUsFragment;
import com.peldaria.qummute.controller.FAQsFragment;
import com.peldaria.qummute.controller.HelpTopicsFragment;
import com.peldaria.qummute.controller.LegalDocumentsFragment;
import com.peldaria.qummute.controller.MeFragment;
import com.peldaria.qummute.controller.MemberFragment;
import com.peldaria.qummute.controller.MessagesFragment;
import com.peldaria.qummute.controller.RewardsFragment;
import com.peldaria.qummute.controller.RidesFragment;
import com.peldaria.qummute.controller.SpecialEventFragment;
import com.peldaria.qummute.controller.TransportationOptionsFragment;
import com.peldaria.qummute.controller.TripsFragment;

import java.util.Date;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class BaseWebViewClient extends WebViewClient {

	/**
	 * Used only to start the external-app intents for http, mailto and tel links.
	 */
	private Context mContext;
	/**
	 * The view that onPageFinished scrolls and injects JavaScript into, rather than the view
	 * passed to the callback.
	 */
	private WebView mWebView;
	/**
	 * Stays null until shouldOverrideUrl first sees a URI with a scheme, then holds the same
	 * router for the life of this client.
	 */
	private WebViewRequest mWebViewRequest;
	/**
	 * Every listener callback navigates through this activity, so it must be non-null before any
	 * link is tapped.
	 */
	private BottomNavActivity mBottomNavActivity;

	/**
	 * Only stores the three references; the route listener is built later, on the first link.
	 */
	public BaseWebViewClient(Context context, BottomNavActivity bottomNavActivity, WebView webView) {
		super();
		mContext = context;
		mWebView = webView;
		mBottomNavActivity = bottomNavActivity;
	}

	/**
	 * Older WebView callback that receives a string URL; it is parsed so that both overloads share
	 * one code path.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, java.lang.String url) {
		Uri uri = Uri.parse(url);
		return shouldOverrideUrl(uri);
	}

	/**
	 * API 24+ callback; the request already carries a Uri, so it delegates directly and behaves
	 * exactly like the string overload.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
		return shouldOverrideUrl(request.getUrl());
	}

	private boolean shouldOverrideUrl(Uri uri) {
		String scheme = null;
		boolean result = false;

		if (uri != null) {
			if (uri.getScheme() != null && uri.getScheme().length() > 0) {
				// Lower-cased so that "HTTPS:" or "Mailto:" match the prefix checks below.
				scheme = uri.getScheme().toLowerCase();
			}
		}

		if (scheme != null) {

			// Built lazily, so the anonymous listener's callbacks close over mBottomNavActivity as
			// it stands when the first link arrives.
			if (mWebViewRequest == null) {
				mWebViewRequest = new WebViewRequest(new WebViewRequest.WebViewRequestListener() {

					@Override
					public void requestBuddies() {
						// Almost every callback clears the back stack first, so the new screen
						// replaces whatever the user had drilled into instead of stacking on top
						// of it.
						mBottomNavActivity.clearBackStack();
						// All 33 boolean flags are false here, the same arguments
						// requestSocialSettings passes, so both routes open MeFragment in the same
						// state.
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestContactInfo() {
						mBottomNavActivity.clearBackStack();
						// Identical to requestBuddies except that the first boolean is true; each
						// MeFragment route differs only in which single flag is set.
						MeFragment meFrag = MeFragment.newInstance(null, null, null, true, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestContactUs(int topicId) {
						mBottomNavActivity.clearBackStack();
						ContactUsFragment contactFrag = ContactUsFragment.newInstance(topicId);
						// Uses changeFragment rather than changeBottomNavFragment or showFragment,
						// unlike the other routes.
						mBottomNavActivity.changeFragment(contactFrag);
					}

					@Override
					public void requestCompletedTrips(int tripId) {
						mBottomNavActivity.clearBackStack();
						// The seventh boolean is set and tripId is passed in the int slot; the
						// other routes pass -1 there.
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, false, true, false, false,
								false, false, false, false, tripId, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestDeleteAccount() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, true, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestDoNotContact() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, true, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestEditTrip(Trip trip) {
						mBottomNavActivity.clearBackStack();
						// The Trip goes in the Trip slot, after the int and the Date; the
						// TripProfile slot stays null.
						TripsFragment tripsFrag = TripsFragment.newInstance(true, false, false, false, false, false, false, false, false, false, false,
								false, false, -1, null, trip, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestEditTripProfile(TripProfile tripProfile) {
						mBottomNavActivity.clearBackStack();
						// Same layout as requestEditTrip, but with the second flag set and the
						// profile in the TripProfile slot.
						TripsFragment tripsFrag = TripsFragment.newInstance(false, true, false, false, false, false, false, false, false, false, false,
								false, false, -1, null, null, tripProfile, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestEmails() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, true, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestFAQs() {
						mBottomNavActivity.clearBackStack();
						FAQsFragment faqsFrag = FAQsFragment.newInstance();
						// Non-tab screens such as FAQs, help, legal, messages, partner and
						// transport options go through showFragment with false; tab screens use
						// changeBottomNavFragment.
						mBottomNavActivity.showFragment(faqsFrag, false);
					}

					@Override
					public void requestFindRides() {
						mBottomNavActivity.clearBackStack();
						RidesFragment ridesFrag = RidesFragment.newInstance(false);
						mBottomNavActivity.changeBottomNavFragment(ridesFrag);
					}

					@Override
					public void requestHelp(int topicId) {
						mBottomNavActivity.clearBackStack();
						// topicId is forwarded unchanged; no range check happens here.
						HelpTopicsFragment helpFrag = HelpTopicsFragment.newInstance(topicId);
						mBottomNavActivity.showFragment(helpFrag, false);
					}

					@Override
					public void requestInviteFriends() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, true, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestJoin() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, true, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestLegal() {
						mBottomNavActivity.clearBackStack();
						LegalDocumentsFragment legalFrag = LegalDocumentsFragment.newInstance();
						mBottomNavActivity.showFragment(legalFrag, false);
					}

					@Override
					public void requestLocations() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, true,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestMessageCenter(int threadId) {
						mBottomNavActivity.clearBackStack();
						// threadId goes in the last argument; the middle argument is fixed at -1.
						MessagesFragment messagesFrag = MessagesFragment.newInstance(false, -1, threadId);
						mBottomNavActivity.showFragment(messagesFrag, false);
					}

					@Override
					public void requestPartner(int partnerId) {
						mBottomNavActivity.clearBackStack();
						CobrandFragment cobrandFrag = CobrandFragment.newInstance(partnerId);
						mBottomNavActivity.showFragment(cobrandFrag, false);
					}

					@Override
					public void requestPassword() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestPhoto() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, true, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestPoints(int pointsType) {
						mBottomNavActivity.clearBackStack();
						boolean all = true;
						boolean earned = false;
						boolean bonus = false;
						if (pointsType == 1) {
							all = false;
							earned = true;
						} else if (pointsType == 2) {
							all = false;
							bonus = true;
						}
						// all, earned and bonus fill the 10th, 11th and 13th booleans; exactly one
						// of them is true after the branch above.
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, false, false, false, false, all, earned,
								false, bonus, -1, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestProfile(String section) {
						mBottomNavActivity.clearBackStack();
						boolean nuRiderName = false;
						boolean firstName = false;
						boolean lastName = false;
						boolean gender = false;
						boolean smoker = false;
						boolean timeZone = false;
						boolean homeAddress = false;
						boolean orgInfo = false;
						boolean orgWebsite = false;
						boolean orgAddress = false;
						boolean transBaseline = false;
						boolean transDepart = false;
						boolean transReturn = false;
						boolean transCriteria = false;
						boolean aboutMe = false;
						boolean languages = false;
						if (section != null && section.length() > 0) {
							if (section.equalsIgnoreCase("nuriderNameDiv")) {
								nuRiderName = true;
							} else if (section.equalsIgnoreCase("firstNameDiv")) {
								firstName = true;
							} else if (section.equalsIgnoreCase("lastNameDiv")) {
								lastName = true;
							} else if (section.equalsIgnoreCase("genderDiv")) {
								gender = true;
							} else if (section.equalsIgnoreCase("smokerDiv")) {
								smoker = true;
							} else if (section.equalsIgnoreCase("timeZoneDiv")) {
								timeZone = true;
							} else if (section.equalsIgnoreCase("home_addressDiv") || section.equalsIgnoreCase("homeMapDiv")) {
								homeAddress = true;
							} else if (section.equalsIgnoreCase("orgInfoDiv") || section.equalsIgnoreCase("orgNameDiv")) {
								orgInfo = true;
							} else if (section.equalsIgnoreCase("orgWebsiteDiv")) {
								orgWebsite = true;
							} else if (section.equalsIgnoreCase("org_addressDiv") || section.equalsIgnoreCase("orgMapDiv")) {
								orgAddress = true;
							} else if (section.equalsIgnoreCase("baselineDiv")) {
								transBaseline = true;
							} else if (section.equalsIgnoreCase("departDiv")) {
								transDepart = true;
							} else if (section.equalsIgnoreCase("returnDiv")) {
								transReturn = true;
							} else if (section.equalsIgnoreCase("criteriaDiv")) {
								transCriteria = true;
							} else if (section.equalsIgnoreCase("aboutMeDiv")) {
								aboutMe = true;
							} else if (section.equalsIgnoreCase("languages")) {
								languages = true;
							}
						}
						// The 12th boolean is always true for this route, and the sixteen section
						// flags follow it in the same order as the if-chain above.
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, true, nuRiderName, firstName, lastName, gender, smoker, timeZone, homeAddress, orgInfo, orgWebsite,
								orgAddress, transBaseline, transDepart, transReturn, transCriteria, aboutMe, languages, false, false, false,
								false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestRecordTrip() {
						mBottomNavActivity.clearBackStack();
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, true, false, false, false, false, false, false, false, false,
								false, false, -1, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestRecordTripProfile() {
						mBottomNavActivity.clearBackStack();
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, true, false, false, false, false, false, false, false,
								false, false, -1, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestRewards(int rewardsId) {
						mBottomNavActivity.clearBackStack();
						// rewardsId goes in the third argument; requestViewReward instead puts its
						// id in the second and sets the first flag.
						RewardsFragment rewardsFrag = RewardsFragment.newInstance(false, -1, rewardsId);
						mBottomNavActivity.changeBottomNavFragment(rewardsFrag);
					}

					@Override
					public void requestSignIn() {
						mBottomNavActivity.clearBackStack();
						// Only the 29th boolean is true; sign out, supervisor and vehicles set the
						// 30th, 31st and 33rd.
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, true, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestSignOut() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, true, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestSocialMedia() {
						mBottomNavActivity.clearBackStack();
					}

					@Override
					public void requestSocialSettings() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestSupervisor() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, true, false, false);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestSpecialEvent(int specialEventId, boolean autoDisplayForm) {
						// The back stack is cleared before the lookup, so an unknown or
						// non-positive id leaves the user on a cleared stack with nothing new
						// shown.
						mBottomNavActivity.clearBackStack();
						// Events are looked up in the SpecialEvents singleton, which must already
						// be loaded; an id of 0 or below, or a null or empty list, skips the
						// search.
						if (specialEventId > 0 && SpecialEvents.get().getEvents() != null && SpecialEvents.get().getEvents().size() > 0) {
							for (SpecialEvent event : SpecialEvents.get().getEvents()) {
								// Stops at the first event with a matching id, so if ids repeat,
								// later entries are never shown.
								if (event.getEventId() == specialEventId) {
									SpecialEventFragment se = SpecialEventFragment.newInstance(event, autoDisplayForm, false);
									mBottomNavActivity.showFragment(se, false);
									break;
								}
							}
						}
					}

					@Override
					public void requestSpecialEventRulesPrizes() {
						// Does not navigate or clear the stack; it only posts a marker event on
						// the default EventBus, and subscribers of that type react to it.
						EventBus.getDefault().post(new GoToSpecialEventRulesPrizes());
					}

					@Override
					public void requestSpecialEvents() {
						mBottomNavActivity.clearBackStack();
					}

					@Override
					public void requestTransOptions() {
						mBottomNavActivity.clearBackStack();
						TransportationOptionsFragment toFrag = TransportationOptionsFragment.newInstance();
						mBottomNavActivity.showFragment(toFrag, false);
					}

					@Override
					public void requestTripCalendar(Date date) {
						mBottomNavActivity.clearBackStack();
						// The Date goes in the Date slot, with the eighth flag set.
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, false, false, true, false, false, false,
								false, false, -1, date, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestTripProfiles(TripProfile tripProfile, int automatchId) {
						mBottomNavActivity.clearBackStack();
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, false, false, false, true, false,
								false, false, false, -1, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestTripSyncing() {
						mBottomNavActivity.clearBackStack();
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, false, false, false, false, false,
								false, false, false, -1, null, null, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestVehicles() {
						mBottomNavActivity.clearBackStack();
						MeFragment meFrag = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
								false, false, false, false, false, false, false, false, true);
						mBottomNavActivity.changeBottomNavFragment(meFrag);
					}

					@Override
					public void requestViewMember(int memberId) {
						if (memberId > 0) {
							// The fragment receives a Member that carries only its id; ids of 0 or
							// below open nothing.
							Member member = new Member();
							member.setMemberId(memberId);
							MemberFragment mFrag = MemberFragment.newInstance(member, false);
							mBottomNavActivity.showFragment(mFrag, true);
						}
					}

					@Override
					public void requestViewReward(int rewardId) {
						mBottomNavActivity.clearBackStack();
						// Sets the first flag with rewardId in the second argument, opening a
						// single reward, whereas requestRewards passes false and -1 there.
						RewardsFragment rewardsFrag = RewardsFragment
								.newInstance(true, rewardId, -1);
						mBottomNavActivity.changeBottomNavFragment(rewardsFrag);
					}

					@Override
					public void requestViewTrip(Trip trip) {
						mBottomNavActivity.clearBackStack();
						// Uses the same Trip slot as requestEditTrip, with the fifth flag set
						// instead of the first.
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, true, false, false, false, false, false, false,
								false, false, -1, null, trip, null, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}

					@Override
					public void requestViewTripProfile(TripProfile tripProfile) {
						mBottomNavActivity.clearBackStack();
						TripsFragment tripsFrag = TripsFragment.newInstance(false, false, false, false, false, true, false, false, false, false,
								false, false, false, -1, null, null, tripProfile, null, -1);
						mBottomNavActivity.changeBottomNavFragment(tripsFrag);
					}
				});
			}

			// Short-circuit order matters. For non-http schemes the router is never consulted and
			// the intent branches run. For http or https links the router is asked first, and a
			// true result skips this block and marks the link handled.
			if (!scheme.startsWith("http") || !mWebViewRequest.executedNRFunction(uri)) {
				// Reached only for http(s) links the router did not take; they open in an external
				// app through ACTION_VIEW instead of loading in the WebView.
				if (scheme.startsWith("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					// startActivity throws ActivityNotFoundException when no installed app handles
					// the intent, and nothing catches it here.
					mContext.startActivity(intent);
				} else if (scheme.startsWith("mailto")) {
					// ACTION_SENDTO with a mailto URI opens an email composer with the address
					// filled in.
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					mContext.startActivity(intent);
				} else if (scheme.startsWith("tel")) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call, so no call permission is needed.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(uri);
					mContext.startActivity(intent);
				} else {
					// Any other scheme returns false and the WebView loads it itself; such links
					// never touch the router.
					return result;
				}
			}
			// Reached after either an in-app route or an external intent, so the WebView does not
			// load the link.
			result = true;
		}

		return result;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Each finished load triggers the delayed scroll and the text extraction below, including
		// loads started from inside the page.
		super.onPageFinished(view, url);
		// Have web view scroll to top of page after 1/10th second delay.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.scrollTo(0, 0);
			}
		}, 100);
		// Reads the text of every article element through $, so it relies on the page defining $,
		// as with jQuery. The result is passed to window.HTMLOUT.javaScriptCallback, which works
		// only if the WebView exposes an object under that name.
		String js = "javascript:( function () { " +
				"var resultSrc = $('article').text(); " +
				"window.HTMLOUT.javaScriptCallback(resultSrc); } ) ()";
		// Loading a javascript: URL runs the script in the current page instead of navigating away
		// from it.
		mWebView.loadUrl(js);
	}

	/**
	 * Carries no data; EventBus subscribers match on this type alone.
	 */
	public static class GoToSpecialEventRulesPrizes {
	}
}
