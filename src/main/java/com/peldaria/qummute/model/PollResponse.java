/*
 * Serializable holder for one poll answer option, filled from a JSON object with "id", "order",
 * "votes" and "response" keys, and editable through a setter for every field.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PollResponse implements Serializable
{
    private int     mResponseId;
    private int     mOrder;
    private int     mVotes;
    /**
     * Not read from JSON, so it stays null after parsing until setVotePercentage is called.
     */
    private String  mVotePercentage;
    private String  mResponse;
    private boolean mOther;

    public PollResponse()
    {

    }

    public PollResponse(JSONObject responseObject)
    {
        savePollResponseFromJSONObject(responseObject);
    }

    /**
     * A null object leaves every field unchanged; a missing id becomes -1, missing order and votes
     * become 0, and a missing response becomes null.
     */
    public void savePollResponseFromJSONObject(JSONObject responseObject)
    {
        if (responseObject != null)
        {
            mResponseId = responseObject.optInt("id", -1);
            mOrder = responseObject.optInt("order", 0);
            mVotes = responseObject.optInt("votes", 0);
            mResponse = responseObject.optString("response", null);
            // Only a response exactly equal to this marker sets mOther; no other value clears a
            // flag that was set earlier.
            if ("@@@".equals(mResponse))
            {
                mOther = true;
            }
        }
    }

    public int getResponseId()
    {
        return mResponseId;
    }

    public void setResponseId(int responseId)
    {
        mResponseId = responseId;
    }

    public int getOrder()
    {
        return mOrder;
    }

    public void setOrder(int order)
    {
        mOrder = order;
    }

    public int getVotes()
    {
        return mVotes;
    }

    public void setVotes(int votes)
    {
        mVotes = votes;
    }

    public String getVotePercentage()
    {
        return mVotePercentage;
    }

    public void setVotePercentage(String votePercentage)
    {
        mVotePercentage = votePercentage;
    }

    public String getResponse()
    {
        return mResponse;
    }

    public void setResponse(String response)
    {
        mResponse = response;
    }

    public boolean isOther()
    {
        return mOther;
    }

    public void setOther(boolean other)
    {
        mOther = other;
    }
}
