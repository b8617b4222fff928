/*
 * Keeps one shared, lazily created list of members that the server marks with preference -1,
 * sorted by name. fetchDoNotContact serves the cached list for up to ten minutes unless mRefresh
 * is set; refreshDoNotContact and two EventBus subscriptions set that flag. Otherwise it starts a
 * single GET at a time through a reused WebService. addDoNotContact and deleteDoNotContact each
 * post the preference change with a new WebService and change the local list only after the
 * request completes. Every outcome posts one of the message classes at the end, and callers read
 * state through the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoNotContact {
    /**
     * Created on the first get() call and returned by every later one.
     */
    private static DoNotContact sDoNotContact;

    /**
     * A successful fetch replaces this list, while add, delete and clearDoNotContact change it in
     * place.
     */
    private List<Member> mDoNotContact = new ArrayList<>();
    /**
     * Time of the last successful fetch; null means there is no usable cache, so the next fetch
     * goes to the server.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingDoNotContact;
    private Exception mErrorAddingDoNotContact;
    private Exception mErrorDeletingDoNotContact;
    private boolean mGettingDoNotContact;
    //TRANSIENT
    private transient WebService mGetDoNotContactWebService;
    /**
     * Forces the next fetch to go to the server even when the cache is fresh; a successful or
     * failed fetch resets it.
     */
    private boolean mRefresh;

    public static DoNotContact get() {
        if (sDoNotContact == null) {
            sDoNotContact = new DoNotContact();
        }
        return sDoNotContact;
    }

    /**
     * Registering in the constructor means the single instance receives the two subscriptions
     * below from its first get().
     */
    private DoNotContact() {
        //Register for subscription messages
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread; it only marks the cache stale, and the next fetchDoNotContact
     * call reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMemberPreferenceDoneMessage(User.ChangeMemberPreferenceDoneMessage message) {
        mRefresh = true;//Make sure we refresh this list
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBuddyDoneMessage(Buddies.AddBuddyDoneMessage message) {
        mRefresh = true;//Make sure we refresh this list
    }

    public void fetchDoNotContact(Context context) {
        // For example, a list fetched 660 seconds ago exceeds 600 and is cleared, while one
        // exactly 600 seconds old is still served.
        if (mUpdatedDate != null) {
            //Clear out the cached do not contact if it is over 10 minutes old
            Date currentDate = new Date();
            long diff = (currentDate.getTime() - mUpdatedDate.getTime()) / 1000;
            if ((int)diff > 600) {
                clearDoNotContact();
            }
        }
        // A cache hit answers at once without a request; a stale cache during a pending fetch does
        // nothing and waits for that fetch's message.
        if (mUpdatedDate != null && !mRefresh) {
            //Tell others we have this cached
            EventBus.getDefault().post(new GotDoNotContactMessage());
        } else if (!mGettingDoNotContact) {
            //Fetch it from the server
            mGettingDoNotContact = true;
            mErrorGettingDoNotContact = null;
            // The listener is attached once and handles every later fetch made through this web
            // service.
            if (mGetDoNotContactWebService == null) {
                //Now fetch the do_not_contact list from Qummute
                mGetDoNotContactWebService = new WebService(context.getApplicationContext());
                mGetDoNotContactWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String downloadedString) {
                        try {
                            JSONObject jsonObject = new JSONObject(downloadedString);
                            //Get the array of json objects
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            JSONArray array = dataObject.getJSONArray("do_not_contact");
                            List<Member> members = new ArrayList<>();
                            if (array != null && array.length() > 0) {
                                for (int idx = 0; idx < array.length(); idx++) {
                                    //Create a Member object for each
                                    JSONObject obj = array.getJSONObject(idx);
                                    Member member = new Member(obj);
                                    // Entries with any preference other than -1 are dropped, so
                                    // the list only holds members this class treats as
                                    // do-not-contact.
                                    if (member.getMemberPreference() == -1) {
                                        //This is a true do not contact. Enforce this
                                        members.add(member);
                                    }
                                }
                            }
                            //Sort the members by their name
                            Collections.sort(members, Comparators.MemberNameComparator);
                            // A new list object is assigned here, so a list obtained earlier from
                            // getDoNotContact is not the one holding this reply.
                            mDoNotContact = members;
                            mGettingDoNotContact = false;
                            mRefresh = false;
                            // Setting the timestamp starts the ten-minute window checked at the
                            // top of fetchDoNotContact.
                            mUpdatedDate = new Date();
                            //Tell others we got it
                            EventBus.getDefault().post(new GotDoNotContactMessage());
                        } catch (Exception e) {
                            failedToGetDoNotContact(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetDoNotContact(e);
                    }
                });
            }
            mGetDoNotContactWebService.callQummuteWebservice("/member/buddies/donotcontact",
                    "GET",
                    null,
                    null,
                    false,
                    null);
        }
    }

    /**
     * The list, timestamp and flags are all reset, so the next fetchDoNotContact call asks the
     * server again.
     */
    private void failedToGetDoNotContact(Exception e) {
        mErrorGettingDoNotContact = e;
        //Clear it out on failure
        clearDoNotContact();
        mGettingDoNotContact = false;
        mUpdatedDate = null;
        mRefresh = false;
        //Tell others we failed
        EventBus.getDefault().post(new FailedToGetDoNotContactMessage());
    }

    /**
     * If a fetch is already running, this call starts nothing, and that fetch's success clears the
     * flag.
     */
    public void refreshDoNotContact(Context context) {
        mRefresh = true;//Make sure we refresh this list
        //Fetch it 
        fetchDoNotContact(context);
    }

    /**
     * Clears in place, so lists returned earlier by getDoNotContact also become empty.
     */
    public void clearDoNotContact() {
        mDoNotContact.clear();
        mUpdatedDate = null;
    }

    public void addDoNotContact(Context context, final Member doNotContact) {
        // A null member or an id of 0 or less is rejected without a request: only the failure
        // message is posted, and the error field stays unchanged.
        if (doNotContact != null && doNotContact.getMemberId() > 0) {
            mErrorAddingDoNotContact = null;
            //Send this to Qummute server
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String downloadedString) {
                    try {
                        //Add the new do not contact to our list
                        mDoNotContact.add(doNotContact);
                        //Sort our list again
                        Collections.sort(mDoNotContact, Comparators.MemberNameComparator);
                        //Fire off an event
                        EventBus.getDefault().post(new AddDoNotContactDoneMessage());
                    } catch (Exception e) {
                        mErrorAddingDoNotContact = e;
                        //Fire off an event
                        EventBus.getDefault().post(new FailedToAddDoNotContactMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    mErrorAddingDoNotContact = e;
                    //Fire off an event
                    EventBus.getDefault().post(new FailedToAddDoNotContactMessage());
                }
            });
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("member_id", String.valueOf(doNotContact.getMemberId()));
            // Preference -1 is the value that fetchDoNotContact keeps in the list.
            postParams.put("preference", String.valueOf(-1));
            webService.callQummuteWebservice("/member/v2/buddies/put",
                    "POST",
                    null,
                    postParams,
                    false,
                    null);
        } else {
            //Fire off an event
            EventBus.getDefault().post(new FailedToAddDoNotContactMessage());
        }
    }

    public void deleteDoNotContact(Context context, final Member doNotContact) {
        if (doNotContact != null && doNotContact.getMemberId() > 0) {
            mErrorDeletingDoNotContact = null;
            //Send this to Qummute server
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String downloadedString) {
                    try {
                        //Remove the do not contact from our list
                        mDoNotContact.remove(doNotContact);
                        //Fire off an event
                        EventBus.getDefault().post(new DeleteDoNotContactDoneMessage());
                    } catch (Exception e) {
                        mErrorDeletingDoNotContact = e;
                        //Fire off an event
                        EventBus.getDefault().post(new FailedToDeleteDoNotContactMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    mErrorDeletingDoNotContact = e;
                    //Fire off an event
                    EventBus.getDefault().post(new FailedToDeleteDoNotContactMessage());
                }
            });
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("member_id", String.valueOf(doNotContact.getMemberId()));
            // Preference 0 clears the do-not-contact mark that addDoNotContact set with -1.
            postParams.put("preference", String.valueOf(0));
            webService.callQummuteWebservice("/member/v2/buddies/put",
                    "POST",
                    null,
                    postParams,
                    false,
                    null);
        } else {
            //Fire off an event
            EventBus.getDefault().post(new FailedToDeleteDoNotContactMessage());
        }
    }

    //Getters
    public List<Member> getDoNotContact() {
        // Returns the live list, so a caller's changes affect this cache directly.
        return mDoNotContact;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingDoNotContact() {
        return mErrorGettingDoNotContact;
    }

    public Exception getErrorAddingDoNotContact() {
        return mErrorAddingDoNotContact;
    }

    public Exception getErrorDeletingDoNotContact() {
        return mErrorDeletingDoNotContact;
    }

    public boolean isGettingDoNotContact() {
        return mGettingDoNotContact;
    }

    public boolean isRefresh() {
        return mRefresh;
    }

    //EventMessage(s)
    public static class FailedToDeleteDoNotContactMessage {}
    /**
     * Like the other messages, this carries no data; subscribers read the outcome through the
     * getters.
     */
    public static class DeleteDoNotContactDoneMessage {}
    public static class FailedToAddDoNotContactMessage {}
    public static class AddDoNotContactDoneMessage {}
    public static class FailedToGetDoNotContactMessage {}
    public static class GotDoNotContactMessage {}
}
