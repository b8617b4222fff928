/*
 * Represents one survey question with its answer choices, its display order and the choice
 * currently picked. saveSurveyQuestionFromJSONObject builds a SurveyAnswer for each entry in
 * "answerObjects". selectAnswer and selectAnswerWithId then point mSelectedAnswer at one of those
 * same instances, so the answers must be loaded before anything can be selected.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyQuestion implements Serializable {

    private int mQuestionId;
    private String mQuestion;
    private List<SurveyAnswer> mAnswers;
    private int mOrder;

    /**
     * Refers to an element of mAnswers, or to an answer set directly, and is null when nothing is
     * chosen.
     */
    private SurveyAnswer mSelectedAnswer;

    public SurveyQuestion() {

    }

    public SurveyQuestion(JSONObject questionJSONObject) {

        saveSurveyQuestionFromJSONObject(questionJSONObject);
    }



    public void saveSurveyQuestionFromJSONObject(JSONObject questionJSONObject) {

        if (questionJSONObject != null) {

            // Missing fields fall back to -1 for the id, null for the text and 0 for the order.
            mQuestionId = questionJSONObject.optInt("id", -1);
            mQuestion = questionJSONObject.optString("question", null);
            mOrder = questionJSONObject.optInt("order", 0);

            JSONArray answerObjectsJSONArray = questionJSONObject.optJSONArray("answerObjects");
            // Without an "answerObjects" array the existing answers are kept. With one, they are
            // replaced, and an empty array leaves an empty list.
            if (answerObjectsJSONArray != null) {

                if (mAnswers == null)
                    mAnswers = new ArrayList<SurveyAnswer>();
                else
                    mAnswers.clear();

                for (int i = 0; i < answerObjectsJSONArray.length(); i++) {

                    // A non-object entry yields null here, which produces an answer with default
                    // fields instead of being skipped.
                    JSONObject answerObject = answerObjectsJSONArray.optJSONObject(i);
                    SurveyAnswer surveyAnswer = new SurveyAnswer(answerObject);
                    mAnswers.add(surveyAnswer);
                }
            }
        }
    }



    public void selectAnswer(int index) {

        // An out-of-range index, for example 3 in a list of three answers, clears the selection
        // instead of throwing.
        if (index >= 0 && mAnswers != null && index < mAnswers.size()) {

            mSelectedAnswer = mAnswers.get(index);
        }
        else {
            mSelectedAnswer = null;
        }
    }

    public void selectAnswerWithId(int answerId) {

        // With duplicate ids the first match wins, and no match leaves the selection null.
        mSelectedAnswer = null;
        if (mAnswers == null) {
            return;
        }
        for (SurveyAnswer surveyAnswer : mAnswers) {
            if (surveyAnswer.getAnswerId() == answerId) {
                mSelectedAnswer = surveyAnswer;
                break;
            }
        }
    }


    public int getQuestionId() {
        return mQuestionId;
    }

    public void setQuestionId(int questionId) {
        mQuestionId = questionId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public List<SurveyAnswer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(List<SurveyAnswer> answers) {
        mAnswers = answers;
    }

    public SurveyAnswer getSelectedAnswer() {
        return mSelectedAnswer;
    }

    public void setSelectedAnswer(SurveyAnswer selectedAnswer) {
        mSelectedAnswer = selectedAnswer;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }
}
