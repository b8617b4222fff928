/*
 * Holds one poll parsed from JSON, with its question and sorted responses, and reports three user
 * actions on it to the server: that it was displayed, that a vote was submitted, or that it was
 * dismissed. Each action lazily builds and caches its own WebService, whose listener posts a
 * success or failure message class on the default EventBus and, on failure, stores the exception
 * for the matching getter. All three POST to the same pollviews endpoint for the poll id; submit
 * and dismiss add an action parameter, display sends none. After a successful submit the chosen
 * response's count goes up locally, and updateVotePercentages turns counts into percentage
 * strings.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, but the three services are transient, so a deserialized poll has none and builds
 * each again the next time its action is called.
 */
public class Poll implements Serializable
{
    private int              mPollId;
    private String           mQuestion;
    private List<PollResponse> mResponses;
    private boolean          mResponded;
    /**
     * Each error field is cleared when its action starts and set only by that action's failure
     * callback, so it holds the latest attempt's failure or null.
     */
    private Exception        mErrorTellingServerPollWasDisplayed;
    private Exception        mErrorSubmittingPoll;
    private Exception        mErrorDismissingPoll;
    private boolean          mSubmittingPoll;
    private transient WebService mDisplayPollWebService;
    private transient WebService mSubmitPollWebService;
    private transient WebService mDismissPollWebService;

    /**
     * Empty marker classes: subscribers tell the outcome apart by class alone and read failure
     * details through the error getters.
     */
    public static class FailedToDisplayPollMessage {}
    public static class DisplayedPollMessage {}
    public static class FailedToSubmitPollMessage {}
    public static class SubmittedPollMessage {}
    public static class FailedToDismissPollMessage {}
    public static class DismissedPollMessage {}

    public Poll()
    {

    }

    public Poll(JSONObject pollObj)
    {
        savePollFromJSONObject(pollObj);
    }

    /**
     * A missing id becomes -1, which makes every server action below post its failure message
     * without a request, since each needs a positive id. Responses are replaced only when the
     * array is present and non-empty; otherwise the previous list stays, which is null for a new
     * poll.
     */
    public void savePollFromJSONObject(JSONObject pollObject)
    {
        if (pollObject != null)
        {
            mPollId = pollObject.optInt("id", -1);
            mQuestion = pollObject.optString("question", null);

            JSONArray responses = pollObject.optJSONArray("responses");
            if (responses != null && responses.length() > 0)
            {
                mResponses = new ArrayList<>();
                for (int index = 0; index < responses.length(); index++)
                {
                    // An entry that is not an object or fails to parse is skipped, so the list can
                    // be shorter than the array.
                    try
                    {
                        JSONObject responseObject = responses.getJSONObject(index);
                        PollResponse pollResponse = new PollResponse(responseObject);
                        mResponses.add(pollResponse);
                    }
                    catch (Exception e)
                    {
                        // Ignore, parse error.
                    }
                }

                // Sorting here means getResponses returns the comparator's order, not the order
                // the JSON listed them in.
                Collections.sort(mResponses, Comparators.PollResponseOrderComparator);
            }
        }
    }

    /**
     * Without a positive id no request is made and only the failure message is posted; the error
     * field is left as it was.
     */
    public void displayedPoll(Context context)
    {
        if (mPollId > 0)
        {
            mErrorTellingServerPollWasDisplayed = null;
            if (mDisplayPollWebService == null)
            {
                // Built once per poll and reused for later calls; the application context is used
                // because the service is kept in this model's field.
                mDisplayPollWebService = new WebService(context.getApplicationContext());
                mDisplayPollWebService.setDownloadListener(new WebService.DownloadListener()
                {
                    @Override
                    public void onDownloadComplete(String downloadData)
                    {
                        EventBus.getDefault().post(new DisplayedPollMessage());
                    }

                    @Override
                    public void onDownloadFailed(Exception exception)
                    {
                        mErrorTellingServerPollWasDisplayed = exception;
                        EventBus.getDefault().post(new FailedToDisplayPollMessage());
                    }
                });
            }

            String endpoint = "/member/v2/messagecenter/pollviews/" + mPollId + "/put";
            // Only the endpoint goes to the server here; no parameters are sent.
            mDisplayPollWebService.callQummuteWebservice(endpoint,
                                                         "POST",
                                                         null,
                                                         null,
                                                         false,
                                                         null);
        }
        else
        {
            EventBus.getDefault().post(new FailedToDisplayPollMessage());
        }
    }

    /**
     * Needs a positive id and a non-null response; otherwise the failure message is posted and
     * nothing is sent.
     */
    public void submitPoll(Context context, final PollResponse response)
    {
        if (mPollId > 0 && response != null)
        {
            mErrorSubmittingPoll = null;
            if (mSubmitPollWebService == null)
            {
                mSubmitPollWebService = new WebService(context.getApplicationContext());
                mSubmitPollWebService.setDownloadListener(new WebService.DownloadListener()
                {
                    @Override
                    public void onDownloadComplete(String downloadData)
                    {
                        // Matches by response id rather than identity and raises the local count
                        // by one; percentages are not recomputed here, so updateVotePercentages
                        // must be called afterwards to refresh them.
                        for (PollResponse r : mResponses)
                        {
                            if (r.getResponseId() == response.getResponseId())
                            {
                                r.setVotes(r.getVotes() + 1);
                                break;
                            }
                        }

                        mResponded = true;
                        EventBus.getDefault().post(new SubmittedPollMessage());
                    }

                    @Override
                    public void onDownloadFailed(Exception exception)
                    {
                        mErrorSubmittingPoll = exception;
                        EventBus.getDefault().post(new FailedToSubmitPollMessage());
                    }
                });
            }

            Map<String, String> parameters = new HashMap<>();
            parameters.put("action", "submit");
            parameters.put("answer_number", String.valueOf(response.getResponseId()));
            // other_answer is sent only for an "other" response with non-empty text; otherwise the
            // answer number alone identifies the choice.
            if (response.isOther() &&
                response.getResponse() != null &&
                response.getResponse().length() > 0)
            {
                parameters.put("other_answer", response.getResponse());
            }

            String endpoint = "/member/v2/messagecenter/pollviews/" + mPollId + "/put";
            mSubmitPollWebService.callQummuteWebservice(endpoint,
                                                        "POST",
                                                        null,
                                                        parameters,
                                                        false,
                                                        null);
        }
        else
        {
            EventBus.getDefault().post(new FailedToSubmitPollMessage());
        }
    }

    public void dismissedPoll(Context context)
    {
        if (mPollId > 0)
        {
            mErrorDismissingPoll = null;
            if (mDismissPollWebService == null)
            {
                mDismissPollWebService = new WebService(context.getApplicationContext());
                mDismissPollWebService.setDownloadListener(new WebService.DownloadListener()
                {
                    @Override
                    public void onDownloadComplete(String downloadData)
                    {
                        EventBus.getDefault().post(new DismissedPollMessage());
                    }

                    @Override
                    public void onDownloadFailed(Exception exception)
                    {
                        mErrorDismissingPoll = exception;
                        EventBus.getDefault().post(new FailedToDismissPollMessage());
                    }
                });
            }

            Map<String, String> parameters = new HashMap<>();
            parameters.put("action", "dismiss");

            String endpoint = "/member/v2/messagecenter/pollviews/" + mPollId + "/put";
            mDismissPollWebService.callQummuteWebservice(endpoint,
                                                         "POST",
                                                         null,
                                                         parameters,
                                                         false,
                                                         null);
        }
        else
        {
            EventBus.getDefault().post(new FailedToDismissPollMessage());
        }
    }

    /**
     * Every response but the last gets its truncated share, and the last gets 100 minus the sum so
     * the shown percentages add to 100. Example: votes 1, 1, 1 give 33%, 33%, then 34%. With zero
     * total votes, 0/0 is NaN and casts to 0, so all but the last show 0% and the last shows 100%.
     * A null list is left alone.
     */
    public void updateVotePercentages()
    {
        if (mResponses != null)
        {
            float totalVotes = 0;
            for (PollResponse r : mResponses)
            {
                totalVotes += r.getVotes();
            }

            int pctSoFar = 0;
            for (PollResponse r : mResponses)
            {
                int pct = 0;
                // The last entry is found by identity with the final list element, not by loop
                // position.
                if (r != mResponses.get(mResponses.size() - 1))
                {
                    float votes = r.getVotes();
                    pct = (int) ((votes / totalVotes) * 100);
                    pctSoFar += pct;
                }
                else
                {
                    pct = 100 - pctSoFar;
                }

                r.setVotePercentage(String.valueOf(pct) + "%");
            }
        }
    }

    public int getPollId()
    {
        return mPollId;
    }

    public String getQuestion()
    {
        return mQuestion;
    }

    public List<PollResponse> getResponses()
    {
        return mResponses;
    }

    public boolean isResponded()
    {
        return mResponded;
    }

    public Exception getErrorTellingServerPollWasDisplayed()
    {
        return mErrorTellingServerPollWasDisplayed;
    }

    public Exception getErrorSubmittingPoll()
    {
        return mErrorSubmittingPoll;
    }

    public Exception getErrorDismissingPoll()
    {
        return mErrorDismissingPoll;
    }

    public boolean isSubmittingPoll()
    {
        return mSubmittingPoll;
    }
}
