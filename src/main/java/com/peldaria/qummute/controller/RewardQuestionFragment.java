/*
 * Shows one survey question of a Reward as a scrolling list: a header row with the question text,
 * one row per answer with a checkmark on the selected answer, and an empty footer row. The reward
 * and a zero-based question index arrive as arguments from newInstance and are read in onCreate
 * before any view work. Tapping an answer records it on the question, shows the check, and after
 * 300 ms navigates: to a MeFragment for two special answer texts, to the next question as a new
 * instance of this fragment, or, after the last question, to a mail or email fragment chosen by
 * the fulfillment mode. The adapter is not attached while the fragment's transition animation
 * runs; mFragmentAnimating and mRefreshAdapter defer that step until the animation ends.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.SurveyAnswer;

import java.util.List;

public class RewardQuestionFragment extends BaseFragment {
    public static final String TAG = "QM_RewardQuestionFrag";

    private static final String ARGUMENT_REWARD = "reward";
    private static final String ARGUMENT_QUESTION_NUMBER = "question_number";

    /**
     * Answer texts that reroute to a MeFragment instead of advancing; they are matched
     * case-insensitively and displayed with their braces removed.
     */
    private static final String _SURVEY_ACTION_STRING_ADD_LOCATION = "{add a location}";
    private static final String _SURVEY_ACTION_STRING_CHANGE_PHONE = "{change my phone number}";

    /**
     * Rows map to types by position: 0 is the header, 1 to n are the n answers, and n + 1 is the
     * footer.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 2;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 3;

    private Reward mReward;
    private int mQuestionNumber;

    private RecyclerView mRecyclerView;
    private QuestionAdapter mAdapter;

    /**
     * mFragmentAnimating is true between the animation's start and end, mRefreshAdapter records an
     * adapter update asked for during that time, and mAnswerPending blocks further taps for the
     * 300 ms after a selection.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    private boolean mAnswerPending;

    /**
     * A null reward or negative questionNumber is left out of the arguments, so onCreate then
     * keeps mReward null or mQuestionNumber at 0; setTitle and updateAdapter dereference mReward,
     * so a reward must be supplied.
     */
    public static RewardQuestionFragment newInstance(Reward reward, int questionNumber) {
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }
        if (questionNumber >= 0) {
            args.putInt(ARGUMENT_QUESTION_NUMBER, questionNumber);
        }

        RewardQuestionFragment fragment = new RewardQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
            }
            if (args.containsKey(ARGUMENT_QUESTION_NUMBER)) {
                // The value was stored with putInt; getSerializable returns it boxed, which is why
                // it is cast to Integer.
                mQuestionNumber = (Integer) args.getSerializable(ARGUMENT_QUESTION_NUMBER);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(v);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        // The shared layout's pull-to-refresh and spinner are not used here, so refresh is
        // disabled and the spinner hidden.
        swipeRefreshLayout.setEnabled(false);
        ProgressBar progressBar = v.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // Enabling the options menu is what makes onPrepareOptionsMenu run, where every item is
        // hidden.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A listener is attached only when an animation resource is given; otherwise
        // mFragmentAnimating stays false and updateAdapter installs the adapter at once.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An adapter update requested while animating is carried out here.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item contributed by the activity or other fragments while the question
        // is on screen.
        if (menu.size() > 0) {
            for (int x = 0; x < menu.size(); x++) {
                menu.getItem(x).setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and adapter are restored when the fragment returns
        // from the back stack.
        setTitle();
        updateUI();
    }

    private void setTitle() {
        if (getActivity() != null) {
            // The index is zero-based, so one is added: index 1 of a reward with 3 questions shows
            // "Quick Question (2 of 3)".
            getActivity().setTitle("Quick Question (" + (mQuestionNumber + 1) + " of " + mReward.getSurveyQuestions().size() + ")");
        }
    }

    // ------------------------------------
    // ------------------------------------
    //                  UI

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Does nothing once detached. During the animation it only sets mRefreshAdapter, and
     * onAnimationEnd calls back here. The adapter is built once from the current question's
     * answers and only re-attached on later calls.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new QuestionAdapter(mReward.getSurveyQuestions().get(mQuestionNumber).getAnswers());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    // ------------------------------------
    // ------------------------------------
    //                  Adapter

    private class QuestionAdapter extends RecyclerView.Adapter<QuestionHolder> {

        private List<SurveyAnswer> mAnswers;

        private QuestionAdapter(List<SurveyAnswer> answers) {
            mAnswers = answers;
        }

        @Override
        public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleImageViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                // Any unknown view type falls through to a footer row.
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(QuestionHolder holder, int position) {
            // The casts rely on the same mapping as getItemViewType: with 3 answers, position 0 is
            // the header, positions 1 to 3 bind answers 0 to 2, and position 4 is the footer.
            if (position == 0) {
                ((HeaderViewHolder)holder).bind();
            } else if (position - 1 < mAnswers.size()) {
                ((TitleImageViewHolder)holder).bind(mAnswers.get(position - 1));
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // An empty answer list still yields 2 rows, the header and footer.
            return (mAnswers.size() + 2);  // 2 = header + footer
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position - 1 < mAnswers.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setAnswers(List<SurveyAnswer> answers) {
            mAnswers = answers;
        }
    }

    // ------------------------------------
    // ------------------------------------
    //               View Holder

    private abstract class QuestionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Each row inflates its own layout and registers itself as its click listener; the base
         * onClick ignores clicks, so only answer rows react.
         */
        private QuestionHolder(LayoutInflater inflater, ViewGroup parent, int resource) {
            super(inflater.inflate(resource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }


    private class HeaderViewHolder extends QuestionHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            // The question text is set when the holder is created rather than in bind, since every
            // header in this adapter shows the same question.
            mTitleTextView.setText(mReward.getSurveyQuestions().get(mQuestionNumber).getQuestion());

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind() {
        }
    }

    private class TitleImageViewHolder extends QuestionHolder {

        private TextView mTitleTextView;
        private ImageView mCheckImageView;

        private SurveyAnswer mAnswer;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // The checkmark is tinted with the primary color through SRC_IN and stays hidden until
            // bind or a click shows it.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

            mTitleTextView.setSingleLine(false);
            // Auto-sizing from 10 to 16 in steps of 1, in dp units, applies only on API 26 and
            // above; older devices keep the layout's text size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mTitleTextView.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 1);
            }
        }

        private void bind(SurveyAnswer answer) {
            if (answer != null) {
                mAnswer = answer;
                if (mAnswer.getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_ADD_LOCATION)) {
                    // substring(1, length - 1) removes the first and last characters, so "{add a
                    // location}" is shown as "add a location".
                    String substring = mAnswer.getAnswerText().substring(1, mAnswer.getAnswerText().length() - 1);
                    mTitleTextView.setText(substring);
                } else if (mAnswer.getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_CHANGE_PHONE)) {
                    String substring = mAnswer.getAnswerText().substring(1, mAnswer.getAnswerText().length() - 1);
                    mTitleTextView.setText(substring);
                } else {
                    mTitleTextView.setText(mAnswer.getAnswerText());
                }

                // The check is shown only when this answer equals the question's selected answer,
                // so rebinding every row after a tap clears the check from a previously chosen
                // row.
                if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer() != null &&
                        mAnswer.isEqualToSurveyAnswer(mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer())) {
                    mCheckImageView.setVisibility(View.VISIBLE);
                } else {
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // mAnswerPending is a fragment field, so a second tap on any answer row within the 300
            // ms window is ignored.
            if (mAnswerPending) {
                return;
            }
            mAnswerPending = true;
            // The check appears immediately; notifyDataSetChanged then rebinds every row against
            // the newly selected answer.
            mCheckImageView.setVisibility(View.VISIBLE);
            mReward.getSurveyQuestions().get(mQuestionNumber).selectAnswerWithId(mAnswer.getAnswerId());
            mAdapter.notifyDataSetChanged();
            // The Handler uses the click's thread looper; the 300 ms delay keeps the check visible
            // before navigating, and the isAdded test skips navigation if the fragment was
            // detached meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnswerPending = false;
                    if (isAdded()) {
                        answeredQuestion();
                    }
                }
            }, 300);
        }
    }


    private class FooterViewHolder extends QuestionHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            // The footer ignores taps and its bind does nothing.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    // ------------------------------------
    // ------------------------------------
    //              User Response

    private void answeredQuestion() {
        // The special answer texts are checked first, so they reroute even on the last question.
        // On the last question, fulfillment mode 0 opens the mail fragment and any other mode the
        // email fragment; otherwise index 1 of 3 opens newInstance(mReward, 2).
        if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer().getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_ADD_LOCATION)) {
            showLocations();
        } else if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer().getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_CHANGE_PHONE)) {
            showContactInfo();
        } else if (mQuestionNumber + 1 == mReward.getSurveyQuestions().size()) {
            if (mReward.getFulfillment().getMode() == 0) {
                showFragment(RewardMailFragment.newInstance(mReward), true);
            } else {
                showFragment(RewardEmailFragment.newInstance(mReward), true);
            }

        } else {
            showFragment(newInstance(mReward, mQuestionNumber + 1), true);
        }
    }

    private void showLocations() {
        // The back stack is cleared before switching bottom-nav fragments, and the switch is
        // skipped when the fragment has no activity.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();

        // Differs from showContactInfo only in which flag is true: the twelfth argument here, the
        // fourth there.
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false,
                false, false, false, false, true, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showContactInfo() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();

        MeFragment fragment = MeFragment.newInstance(null, null, null, true, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    // ------------------------------------
    // ------------------------------------
    //             BaseFragment

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        // This fragment always reports container type 1 to BaseFragment.
        return 1;
    }
}
