/*
 * Holds one survey answer choice, an id and a label, filled from a JSON object and compared with
 * another answer by both values.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SurveyAnswer implements Serializable {

    private int mAnswerId;
    private String mAnswerText;

    public SurveyAnswer() {

    }

    public SurveyAnswer(JSONObject answerJSONObject) {

        saveSurveyAnswerFromJSONObject(answerJSONObject);
    }



    /**
     * The id is read as either a numeric string or an Integer. A string that fails to parse sets
     * it to -1, while a missing key or any other JSON type leaves the previous value. A null
     * object changes nothing.
     */
    public void saveSurveyAnswerFromJSONObject(JSONObject answerJSONObject) {

        if (answerJSONObject != null) {

            if (answerJSONObject.has("id")) {

                try {
                    Object answerIdObj = answerJSONObject.get("id");
                    if (answerIdObj instanceof String) {
                        mAnswerId = Integer.parseInt((String) answerIdObj);
                    }
                    else if (answerIdObj instanceof Integer) {
                        mAnswerId = (Integer) answerIdObj;
                    }
                } catch (Exception e) {
                    mAnswerId = -1;
                }
            }

            mAnswerText = answerJSONObject.optString("label", null);
        }
    }

    public boolean isEqualToSurveyAnswer(SurveyAnswer surverAnswer) {

        // Both the id and the text must match, and an answer with null text never equals anything.
        return (mAnswerId == surverAnswer.getAnswerId() && mAnswerText != null && mAnswerText.equals(surverAnswer.getAnswerText()));
    }



    public int getAnswerId() {
        return mAnswerId;
    }

    public void setAnswerId(int answerId) {
        mAnswerId = answerId;
    }

    public String getAnswerText() {
        return mAnswerText;
    }

    public void setAnswerText(String answerText) {
        mAnswerText = answerText;
    }
}
