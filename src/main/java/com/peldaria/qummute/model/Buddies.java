/*
 * Holds an app-wide buddy list in a lazily created singleton and adds to it through the Qummute
 * web service. addBuddy posts the member id to the server. Only after the call succeeds does it
 * append the buddy locally, re-sort the list by member name and post AddBuddyDoneMessage on
 * EventBus. A failed call or an invalid buddy posts FailedToAddBuddyMessage instead.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Buddies {
    private static Buddies sBuddies;

    private List<Member> mBuddies = new ArrayList<>();

    /**
     * Creates the instance on the first call; later calls return the same one, so all callers
     * share one list.
     */
    public static Buddies get() {
        if (sBuddies == null) {
            sBuddies = new Buddies();
        }
        return sBuddies;
    }

    private Buddies() {
    }

    public void addBuddy(Context context, final Member buddy) {
        // A null buddy or a member id of 0 or less is rejected without a network call, and the
        // failure message is posted right away.
        if (buddy != null && buddy.getMemberId() > 0) {
            //Send this to Qummute server
            WebService webService = new WebService(context.getApplicationContext());
            // The local list changes only in onDownloadComplete, so it holds only buddies the
            // server accepted; the downloaded text is ignored.
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String downloadedString) {
                    //Add the new buddy to our list
                    mBuddies.add(buddy);
                    //Sort our list again
                    Collections.sort(mBuddies, Comparators.MemberNameComparator);
                    //Fire off an event
                    EventBus.getDefault().post(new AddBuddyDoneMessage());
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    //Fire off an event
                    EventBus.getDefault().post(new FailedToAddBuddyMessage());
                }
            });
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("member_id", String.valueOf(buddy.getMemberId()));
            postParams.put("preference", String.valueOf(1));
            webService.callQummuteWebservice("/member/v2/buddies/put",
                    "POST",
                    null,
                    postParams,
                    false,
                    null);
        } else {
            //Fire off an event
            EventBus.getDefault().post(new FailedToAddBuddyMessage());
        }
    }

    //Getters
    public List<Member> getBuddies() {
        // Returns the list object itself, so callers see later additions.
        return mBuddies;
    }

    //EventMessage(s)
    public static class DeleteBuddyDoneMessage {}
    public static class FailedToAddBuddyMessage {}
    public static class AddBuddyDoneMessage {}
}
