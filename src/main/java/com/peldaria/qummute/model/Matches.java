/*
 * Keeps one shared store of commute matches and the site-wide member count, fetched from the web
 * service and announced to the rest of the app through EventBus messages. fetchMatches posts the
 * current search criteria, turns the reply into Match objects, gives each a distance based on
 * which criteria locations are set, sorts them, and swaps in the new list on the main thread
 * before posting GotMatchesMessage. fetchMatchDetails queues matches whose member or vanpool
 * details are missing and downloads them one at a time, posting each updated Match as a sticky
 * event. fetchTotalMembers caches the member count and only asks the server again once the cached
 * value is more than 300 seconds old. Each kind of fetch has a busy flag, so a call made while its
 * request is running sends nothing new, and each WebService and its listener are built on first
 * use and then reused.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get(); callers start fetches, wait for the matching
 * message on the default EventBus, then read the results through the getters.
 */
public class Matches {
    /**
     * Replaced as a whole by a successful fetch; clearMatches empties it in place, and detail
     * downloads update Match objects inside it.
     */
    private List<Match> mMatches;
    /**
     * Taken from the "matches" field of the search reply; if a reply lacks that field, the
     * previous value is kept, and a failed fetch does not reset it.
     */
    private int mTotal;
    private int mTotalMembers;
    /**
     * Null means there is no valid member count; otherwise it is the time of the last successful
     * count, used for the 300-second expiry.
     */
    private Date mTotalMembersUpdatedDate;
    private Date mUpdatedDate; // indicates if we have got matches successfully

    /**
     * Transient, so Java serialization skips it; the same holds for the other two web service
     * fields.
     */
    private transient WebService mMatchesWebService;
    /**
     * Holds the last failure and is reset to null whenever a new match fetch starts.
     */
    private Exception mErrorGettingMatches;
    private boolean mGettingMatches; // indicates if we are currently getting matches

    private transient WebService mTotalMembersWebService;
    private Exception mErrorGettingTotalMembers;
    private boolean mGettingTotalMembers;

    private MatchesCriteria mCriteria;

    // used if need to download match details when they tap on a match
    private transient WebService mMatchDetailsWebService;
    /**
     * The head of this queue is the match whose detail request is in flight; replies are always
     * applied to the head, so it must only be removed once that reply or its failure arrives.
     */
    private List<Match> mMatchDetailsQueue;
    /**
     * True from the moment a detail request is sent until its reply or failure is handled; it
     * keeps requests strictly one at a time.
     */
    private boolean mGettingMatchDetails;

    /**
     * Empty marker classes that serve only as EventBus event types; subscribers read the actual
     * data through the getters.
     */
    public static class GotMatchesMessage {}
    public static class GotMatchMessage {}
    public static class GotTotalMembersMessage {}
    public static class FailedToGetMatchesMessage {}
    public static class FailedToGetMatchMessage {}
    public static class FailedToGetTotalMembersMessage {}

    private static Matches sMatches;
    /**
     * The first call creates the single instance, and every later call returns that same object.
     */
    public static Matches get() {
        if (sMatches == null) {
            sMatches = new Matches();
        }
        return sMatches;
    }

    private Matches() {
        mMatches = new ArrayList<Match>();
        mCriteria = new MatchesCriteria();
        mMatchDetailsQueue = new ArrayList<Match>();
    }

    /**
     * A call made while a fetch is running is ignored entirely, so criteria changed in the
     * meantime are only sent on a later call.
     */
    public void fetchMatches(Context c) {
        // The application context is used because the WebService and its listener are kept for the
        // life of the singleton and outlive any caller.
        final Context context = c.getApplicationContext();

        if (!mGettingMatches) {
            mGettingMatches = true;
            mErrorGettingMatches = null;

            // The listener is attached only once; later fetches reuse this service, and the
            // listener always reads the current mCriteria at reply time.
            if (mMatchesWebService == null) {
                mMatchesWebService = new WebService(context);
                mMatchesWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String data) {
                        try {
                            JSONObject json = new JSONObject(data);
                            List<Match> matches = new ArrayList<Match>();
                            if (json.has("matches")) {
                                // If the field is present but not numeric, optInt falls back to 0.
                                mTotal = json.optInt("matches", 0);
                            }
                            JSONArray matchesJSON = json.optJSONArray("data");
                            if (matchesJSON != null && matchesJSON.length() > 0) {
                                for (int i = 0; i < matchesJSON.length(); i++) {
                                    JSONObject matchJSON = matchesJSON.getJSONObject(i);
                                    Match match = new Match(matchJSON);
                                    // A positive member id marks a person match; otherwise a
                                    // vanpool match is recognised by a positive vanpool id and at
                                    // least one stop.
                                    if (match.getMemberId() > 0) {
                                        // Example: a live distance of 2.5 and a commute distance
                                        // of 4.0 give 6.5 when both criteria locations are set;
                                        // with neither set, the distance is left as parsed.
                                        if (mCriteria.getLiveLocation() != null && mCriteria.getCommuteLocation() != null) {
                                            // need to add both living and commmuting distances
                                            match.setDistance(match.getLive().getDistance() + match.getCommute().getDistance());
                                        }
                                        else if (mCriteria.getLiveLocation() != null) {
                                            // using live location
                                            match.setDistance(match.getLive().getDistance());
                                        }
                                        else if (mCriteria.getCommuteLocation() != null) {
                                            // using commute location
                                            match.setDistance(match.getCommute().getDistance());
                                        }
                                    }
                                    else if (match.getVanpoolId() > 0 && match.getVanpoolStops() != null && match.getVanpoolStops().size() > 0) {
                                        // Each stop's distance is added to whatever distance the
                                        // Match already holds, so stops of 1.2 and 0.8 raise it by
                                        // 2.0.
                                        for (VanpoolStop vanpoolStop : match.getVanpoolStops()) {
                                            match.setDistance(match.getDistance() + vanpoolStop.getDistance());
                                        }
                                    }
                                    matches.add(match);
                                }
                            }
                            // Distance order is used only when at least one location criterion is
                            // set; otherwise no distance was assigned above, so matches are
                            // ordered by name.
                            if (mCriteria.getLiveLocation() != null || mCriteria.getCommuteLocation() != null) {
                                Collections.sort(matches, Comparators.MatchDistanceComparator);
                            }
                            else {
                                Collections.sort(matches, Comparators.MatchNameComparator);
                            }
                            // The lists and the map read the matches on the main thread: they change there, at once
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A new list is swapped in rather than the old one being
                                    // edited, and the criteria-changed flag is cleared only after
                                    // a successful fetch.
                                    mMatches = matches;
                                    getCriteria().setCriteriaChanged(false);
                                    mGettingMatches = false;
                                    mUpdatedDate = new Date();
                                    EventBus.getDefault().post(new GotMatchesMessage());
                                }
                            });
                        }
                        catch (Exception e) {
                            // Any exception while parsing, including one thrown while building a
                            // Match, is handled the same way as a failed download.
                            failedToGetMatches(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetMatches(e);
                    }
                });
            }

            // The request body is rebuilt from the current criteria on every fetch, using the
            // caller's context rather than the application context.
            Map<String, Object> param = getCriteria().webServiceData(c);
            mMatchesWebService.callQummuteWebservice("/public/member/findj", "POST", null, param, true, null);
        }
    }

    /**
     * Empties the match list and clears the fetch-time marker, but leaves mTotal unchanged.
     */
    private void failedToGetMatches(Exception e) {
        mErrorGettingMatches = e;
        clearMatches();
        mGettingMatches = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetMatchesMessage());
    }

    /**
     * Returns without doing anything when given a null context, a null application context or a
     * null match.
     */
    public void fetchMatchDetails(Context c, Match passedMatch) {
        if (c == null || c.getApplicationContext() == null || passedMatch == null) {
            return;
        }

        // have we already downloaded the match details?
        boolean needToDownload = true;
        // The details count as downloaded only when an updated date is set, which happens when a
        // detail reply is applied further down.
        if (passedMatch.getMemberId() > 0 && passedMatch.getMember() != null && passedMatch.getMember().getUpdatedDate() != null) {
            needToDownload = false;
        }
        else if (passedMatch.getMemberId() <= 0 && passedMatch.getVanpoolId() > 0 && passedMatch.getVanpool() != null && passedMatch.getVanpool().getUpdatedDate() != null) {
            needToDownload = false;
        }

        if (!needToDownload) {
            // we already have downloaded the match details
            EventBus.getDefault().postSticky(passedMatch);
            return;
        }

        final Context context = c.getApplicationContext();

        if (mMatchDetailsWebService == null) {
            mMatchDetailsWebService = new WebService(context);
            mMatchDetailsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The reply belongs to the queue head, the request sent by
                        // checkToDownloadMatchDetails.
                        if (mMatchDetailsQueue.size() > 0) {
                            Match passedMatch = mMatchDetailsQueue.get(0);
                            if (passedMatch.getMemberId() > 0) {
                                // The match is looked up by id in the current list, not by the
                                // passed object; if the list was replaced and no longer holds it,
                                // nothing is posted, but the queue still advances.
                                for (Match match : mMatches) {
                                    if (match.getMemberId() == passedMatch.getMemberId()) {
                                        match.setMember(new Member(json));
                                        match.getMember().setUpdatedDate(new Date());
                                        EventBus.getDefault().postSticky(match);
                                        break;
                                    }
                                }
                            }
                            else if (passedMatch.getVanpoolId() > 0) {
                                for (Match match : mMatches) {
                                    if (match.getVanpoolId() == passedMatch.getVanpoolId()) {
                                        // Vanpool details sit under "data", while a member is
                                        // built from the whole reply.
                                        JSONObject vanpoolJSON = json.getJSONObject("data");
                                        match.setVanpool(new Vanpool(vanpoolJSON));
                                        match.getVanpool().setUpdatedDate(new Date());
                                        EventBus.getDefault().postSticky(match);
                                        break;
                                    }
                                }
                            }
                        }
                        // Drops the handled head and starts the next queued request, if there is
                        // one.
                        matchDetailsDownloadFinished();
                    }
                    catch (Exception e) {
                        // The queue advances before the failure is posted, so one bad reply does
                        // not stall the requests queued behind it.
                        matchDetailsDownloadFinished();
                        EventBus.getDefault().post(new FailedToGetMatchMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    matchDetailsDownloadFinished();
                    EventBus.getDefault().post(new FailedToGetMatchMessage());
                }
            });
        }

        // only queue a match from our list that still needs its details and is not queued yet
        needToDownload = false;
        // A match that is not in mMatches is never queued, and duplicates are detected by member
        // or vanpool id, not by object identity.
        for (Match match : mMatches) {
            if (match.getMemberId() > 0 && passedMatch.getMemberId() > 0 && match.getMemberId() == passedMatch.getMemberId()
                    && (match.getMember() == null || match.getMember().getUpdatedDate() == null)) {
                needToDownload = true;
                // check if match already queued for download
                for (int i = 0; i < mMatchDetailsQueue.size(); i++) {
                    if (mMatchDetailsQueue.get(i).getMemberId() == passedMatch.getMemberId()) {
                        needToDownload = false;
                        break;
                    }
                }
                break;
            }
            else if (match.getVanpoolId() > 0 &&  passedMatch.getVanpoolId() > 0 && match.getVanpoolId() == passedMatch.getVanpoolId()
                    && (match.getVanpool() == null || match.getVanpool().getUpdatedDate() == null)) {
                needToDownload = true;
                // check if vanpool already queued for download
                for (int i = 0; i < mMatchDetailsQueue.size(); i++) {
                    if (mMatchDetailsQueue.get(i).getVanpoolId() == passedMatch.getVanpoolId()) {
                        needToDownload = false;
                        break;
                    }
                }
                break;
            }
        }

        if (needToDownload) {
            mMatchDetailsQueue.add(passedMatch);
        }
        // Called even when nothing was queued: it starts the queue if it is idle and does nothing
        // while a request is running.
        checkToDownloadMatchDetails();
    }

    /**
     * Fetches the first match details in mMatchDetailsQueue
     */
    private void checkToDownloadMatchDetails() {
        // Nothing is sent while a request is outstanding; the next one starts from
        // matchDetailsDownloadFinished.
        if (!mGettingMatchDetails && mMatchDetailsQueue.size() > 0) {
            mGettingMatchDetails = true;
            Match passedMatch = mMatchDetailsQueue.get(0);
            if (passedMatch.getMemberId() > 0) {
                // Member details and vanpool details come from different paths, chosen by which id
                // is positive.
                mMatchDetailsWebService.callQummuteWebservice("/public/member/shared7/" + passedMatch.getMemberId(), "GET", null, null, false, null);
            }
            else if (passedMatch.getVanpoolId() > 0) {
                mMatchDetailsWebService.callQummuteWebservice("/public/vanpools/" + passedMatch.getVanpoolId(), "GET", null, null, false, null);
            }
        }
    }

    private void matchDetailsDownloadFinished() {
        if (mMatchDetailsQueue.size() > 0) {
            // Removes the head whose reply was just handled.
            mMatchDetailsQueue.remove(0);
        }
        mGettingMatchDetails = false;
        checkToDownloadMatchDetails();
    }

    /**
     * Refreshing is exactly a fetch, so it is ignored as well while a fetch is in progress.
     */
    public void refreshMatches(Context c) {
        fetchMatches(c);
    }

    public void clearMatches() {
        // Clears the list in place and marks it as not fetched, but leaves the busy flag, the
        // error and mTotal untouched.
        mMatches.clear();
        mUpdatedDate = null;
    }

    public void fetchTotalMembers(Context c) {
        final Context context = c.getApplicationContext();

        // The count expires after 300 seconds: one fetched 299 seconds ago is reused, while one
        // fetched 301 seconds ago is reset and requested again.
        if (mTotalMembersUpdatedDate != null) {
            // we got it but check to see if it is too old
            int seconds = (int) ((new Date().getTime() - mTotalMembersUpdatedDate.getTime()) / 1000);
            if (seconds > 300) {
                mTotalMembers = 0;
                mTotalMembersUpdatedDate = null;
            }
        }

        if (mTotalMembersUpdatedDate == null) {
            if (!mGettingTotalMembers) {
                mGettingTotalMembers = true;
                mErrorGettingTotalMembers = null;

                if (mTotalMembersWebService == null) {
                    mTotalMembersWebService = new WebService(context);
                    mTotalMembersWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String data) {
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONObject statJSON = json.optJSONObject("data");
                                // If the field is missing, the count stays 0, because it is 0
                                // whenever the date is null, yet the reply still counts as a
                                // success.
                                if (statJSON != null && statJSON.has("members")) {
                                    mTotalMembers = statJSON.optInt("members", 0);

                                }
                                mGettingTotalMembers = false;
                                mTotalMembersUpdatedDate = new Date();
                                EventBus.getDefault().post(new GotTotalMembersMessage());
                            }
                            catch (Exception e) {
                                failedToGetTotalMembers(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            failedToGetTotalMembers(e);
                        }
                    });
                }

                // Sent only when there is no fresh count and no request running; a call made
                // during a request gets no extra message.
                mTotalMembersWebService.callQummuteWebservice("/public/stats/membersall", "GET", null, null, false, null);
            }
        }
        else {
            // A fresh cached count is announced at once, without a network call.
            EventBus.getDefault().post(new GotTotalMembersMessage());
        }
    }

    /**
     * Resets the count to 0 and clears its date, so the next call requests it again.
     */
    private void failedToGetTotalMembers(Exception e) {
        mErrorGettingTotalMembers = e;
        mTotalMembers = 0;
        mGettingTotalMembers = false;
        mTotalMembersUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTotalMembersMessage());
    }

    /**
     * Returns the live list itself, which a later fetch replaces and clearMatches empties.
     */
    public List<Match> getMatches() {
        return mMatches;
    }

    public int getTotal() {
        return mTotal;
    }

    public int getTotalMembers() {
        return mTotalMembers;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Date getTotalMembersUpdatedDate() {
        return mTotalMembersUpdatedDate;
    }

    public Exception getErrorGettingMatches() {
        return mErrorGettingMatches;
    }

    public Exception getErrorGettingTotalMembers() {
        return mErrorGettingTotalMembers;
    }

    public boolean isGettingMatches() {
        return mGettingMatches;
    }

    public boolean isGettingTotalMembers() {
        return mGettingTotalMembers;
    }

    public MatchesCriteria getCriteria() {
        return mCriteria;
    }

    public void setCriteria(MatchesCriteria criteria) {
        // The old criteria is unregistered from the default EventBus only when a different object
        // is set; registering the new one is not done here.
        if (mCriteria != criteria) EventBus.getDefault().unregister(mCriteria);
        this.mCriteria = criteria;
    }
}
