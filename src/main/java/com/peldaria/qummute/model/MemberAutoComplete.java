/*
 * Runs a server-side member search and keeps the latest filtered result list, reporting success or
 * failure as events on the default EventBus. The first searchForMembers call builds a WebService
 * with a listener, and later calls reuse both. Each call sends the search term and result limit as
 * request parameters. On a response, the listener parses the "data" array into Member objects,
 * drops any whose id matches an excluded member, swaps the new list in and posts
 * GotMembersMessage. Any download or parse error goes through failedToGetMembers, which records
 * the exception, empties the list and posts FailedToGetMembersMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberAutoComplete {
    private static final String TAG = "QM_MemberAutoComplete";

    // member properties
    private Context mContext;
    /**
     * Sent to the server as the iDisplayLength parameter, so it caps how many members one search
     * returns.
     */
    private int mMaxResults;
    private List<Member> mMembers;
    /**
     * Members whose id matches any entry here are left out of results; null or empty disables
     * filtering.
     */
    private List<Member> mMembersToExclude;
    /**
     * True from the start of a search until the success or failure callback runs.
     */
    private boolean mGettingMembers;
    /**
     * Set when a search succeeds; null after a failure or clearMembers.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingMembers;

    /**
     * Created on the first search and kept; its listener is attached only then.
     */
    private transient WebService mWebService;

    public static class GotMembersMessage { }
    public static class FailedToGetMembersMessage { }

    public MemberAutoComplete(Context context, int maxResults, List<Member> membersToExclude) {
        mMaxResults = maxResults;
        // Keeps the application context rather than the caller's, so this object does not hold a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mMembers = new ArrayList<>();
        mMembersToExclude = membersToExclude;
    }

    public void searchForMembers(String searchTerm) {
        mGettingMembers = true;
        mErrorGettingMembers = null;

        // The listener is attached once, so every later search is handled by the same callbacks.
        if (mWebService == null) {
            mWebService = new WebService(mContext);
            mWebService.setDownloadListener(new WebService.DownloadListener() {

                @Override
                public void onDownloadComplete(String data) {
                    try {

                        // create a json object
                        JSONObject json = new JSONObject(data);

                        // load members
                        JSONArray jsonArray = json.getJSONArray("data");
                        // Results go into a fresh list that replaces mMembers only after the loop
                        // finishes, so getMembers returns the previous results while parsing runs.
                        List<Member> updatedMembers = new ArrayList<>();

                        // An empty array leaves updatedMembers empty, which still counts as a
                        // successful search.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject iJsonObject = jsonArray.getJSONObject(i);
                                Member iMember = new Member(iJsonObject);

                                boolean shouldAdd = true;

                                // make sure we don't add members we don't want to add
                                if (mMembersToExclude != null && mMembersToExclude.size() > 0) {
                                    for (Member shouldRemoveMember : mMembersToExclude) {
                                        // Matching is by member id only; for example, excluded ids
                                        // 5 and 9 with results 3, 5, 7 keep 3 and 7.
                                        if (iMember.getMemberId() == shouldRemoveMember.getMemberId()) {
                                            shouldAdd = false;
                                            break;
                                        }
                                    }
                                }

                                if (shouldAdd) {
                                    updatedMembers.add(iMember);
                                }
                            }
                        }

                        mMembers = updatedMembers;
                        mGettingMembers = false;
                        mUpdatedDate = new Date();

                        EventBus.getDefault().post(new GotMembersMessage());

                    } catch (Exception ex) {
                        // Malformed JSON or a missing "data" key throws here and is reported the
                        // same way as a network failure.
                        failedToGetMembers(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    failedToGetMembers(ex);
                }
            });
        }

        Map<String, String> params = new HashMap<>();
        params.put("sSearch", searchTerm);
        params.put("iDisplayLength", String.valueOf(mMaxResults));

        mWebService.callQummuteWebservice("/member", "GET", params, null, false, null);
    }

    /**
     * Clears results and the timestamp so readers never see stale members next to a recorded
     * error.
     */
    private void failedToGetMembers(Exception ex) {
        mErrorGettingMembers = ex;
        clearMembers();
        mGettingMembers = false;
        mUpdatedDate = null;

        EventBus.getDefault().post(new FailedToGetMembersMessage());
    }

    /**
     * Empties the list in place, so a list already returned by getMembers also becomes empty.
     */
    public void clearMembers() {
        mUpdatedDate = null;
        mMembers.clear();
    }

    /**
     * Returns the live list, not a copy; it is replaced on each successful search.
     */
    public List<Member> getMembers() {
        return mMembers;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingMembers() {
        return mErrorGettingMembers;
    }

    public boolean isGettingMembers() {
        return mGettingMembers;
    }
}
