/*
 * One legal document with a title, content and a sort order, filled from a JSON object or through
 * setters, and Serializable.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LegalDocument implements Serializable
{
    private String mTitle;
    private String mContent;
    private int mOrder;
    
    public
    LegalDocument()
    {
        
    }
    
    public
    LegalDocument(JSONObject jsonObject)
    {
        saveLegalDocumentFromJSONObject(jsonObject);
    }
    
    public
    void
    saveLegalDocumentFromJSONObject(JSONObject jsonObject)
    {
        // A null JSON object leaves the fields unchanged: title and content null and order 0 on a
        // new instance.
        if(jsonObject != null)
        {
            mTitle = jsonObject.optString("title", null);
            mContent = jsonObject.optString("content", null);
            if(mContent != null)
            {
                // Present content is passed through
                // WebViewRequest.convertNRFunctionsToNativeLinksInContent before it is stored.
                mContent = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mContent);
            }
            // A missing "order" key gives 0.
            mOrder = jsonObject.optInt("order", 0);
        }
    }
    
    //get/set methods
    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        this.mTitle = title;
    }

    public String getContent()
    {
        return mContent;
    }

    public void setContent(String content)
    {
        this.mContent = content;
    }

    public int getOrder()
    {
        return mOrder;
    }

    public void setOrder(int order)
    {
        this.mOrder = order;
    }

}
