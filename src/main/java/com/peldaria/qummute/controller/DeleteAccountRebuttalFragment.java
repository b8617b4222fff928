/*
 * Shows a reason's rebuttal text with two choices: keep the account, or carry on to deletion. The
 * reason travels serialized in the fragment arguments from newInstance and is read back in
 * onCreate. onCreate also builds the fixed row list (header, keep, delete, footer), and each
 * onResume binds it through updateAdapter. Row ids map to view types in getItemViewType, and view
 * types map to holder classes in onCreateViewHolder. Keep opens a dialog whose OK clears the back
 * stack, and delete opens DeleteAccountFragment with the same reason.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DeleteReason;

import java.util.ArrayList;
import java.util.List;

public class DeleteAccountRebuttalFragment extends BaseFragment {

    private static final String TAG = "QM_DeleteAccountRebutt";
    private static final String ARGUMENT_REASON = "reason";

    /**
     * Row ids stored in mListItems, which decide each row's text and click action.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_KEEP_ACCOUNT = 2;
    private static final int LIST_ITEM_DELETE_ACCOUNT = 3;
    private static final int LIST_ITEM_FOOTER = 4;

    /**
     * View type ids kept separate from the row ids; getItemViewType translates between them.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 5;
    private static final int RECYCLER_VIEW_TYPE_KEEP_ACCOUNT = 6;
    private static final int RECYCLER_VIEW_TYPE_DELETE_ACCOUNT = 7;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 8;

    private RecyclerView mRecyclerView;

    private DeleteReason mReason;

    private List<Integer> mListItems;

    private RebuttalAdapter mAdapter;

    public static DeleteAccountRebuttalFragment newInstance(DeleteReason reason) {
        // use a Bundle to pass data to the fragment
        Bundle args = new Bundle();

        // When reason is null no key is stored, so onCreate leaves mReason null.
        if (reason != null) {
            // set the reason to retrieve in onCreate
            args.putSerializable(ARGUMENT_REASON, reason);
        }

        DeleteAccountRebuttalFragment fragment = new DeleteAccountRebuttalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order here fixes the positions: 0 header, 1 keep, 2 delete, 3 footer.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_KEEP_ACCOUNT);
        mListItems.add(LIST_ITEM_DELETE_ACCOUNT);
        mListItems.add(LIST_ITEM_FOOTER);

        // retrieve the fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_REASON)) {
                mReason = (DeleteReason) args.getSerializable(ARGUMENT_REASON);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off because the rows are fixed and nothing here fetches data.
        swipeRefreshLayout.setEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();

        // The adapter is created on the first resume and reused afterwards, with setAdapter
        // redrawing the same four rows.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("How About Staying?");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RebuttalAdapter(mListItems);
            } else {
                mAdapter.setListItems(mListItems);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private abstract class RebuttalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RebuttalViewHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row id as the view's tag; nothing in this fragment reads the tag back.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private class TitleViewHolder extends RebuttalViewHolder {
        private TextView mTitleTextView;
        private int mListItem;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_textview);
        }

        /**
         * mListItem picks both the label here and the action in onClick. Header and footer ids set
         * no text, because those rows use other holders.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;
            switch (mListItem) {
                case LIST_ITEM_KEEP_ACCOUNT:
                    mTitleTextView.setText("I'll keep my account");
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    mTitleTextView.setText("Delete my account");
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Keep shows the confirmation dialog. Delete passes the same mReason on to
            // DeleteAccountFragment. Any other id ignores the tap.
            switch (mListItem) {
                case LIST_ITEM_KEEP_ACCOUNT:
                    showGreatStaying();
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    DeleteAccountFragment fragment = DeleteAccountFragment.newInstance(mReason);
                    showFragment(fragment, true);
                    break;
            }
        }
    }

    private class FooterViewHolder extends RebuttalViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            // Called after super because the base constructor's setOnClickListener makes the row
            // clickable.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class HeaderTextViewHolder extends RebuttalViewHolder {
        private TextView mTextView;

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header_text);
            itemView.setClickable(false);

            mTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTextView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);

            if (listItem == LIST_ITEM_HEADER) {
                // Needs mReason to be non-null. The reasons screen opens this fragment only for a
                // reason with a non-empty rebuttal.
                mTextView.setText(mReason.getRebuttal());
            }
        }
    }

    private class RebuttalAdapter extends RecyclerView.Adapter<RebuttalViewHolder> {

        private List<Integer> mListItems;

        private RebuttalAdapter(List<Integer> ListItems) {
            mListItems = ListItems;
        }

        @Override
        public RebuttalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Unknown view types, including the -1 from getItemViewType, fall through to a footer
            // holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_KEEP_ACCOUNT:
                case RECYCLER_VIEW_TYPE_DELETE_ACCOUNT:
                    return new TitleViewHolder(inflater, parent);
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RebuttalViewHolder holder, int position) {
            // Each cast below matches because getItemViewType maps the same row id to the view
            // type that created the holder.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER:
                    HeaderTextViewHolder headerTextViewHolder = (HeaderTextViewHolder) holder;
                    headerTextViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_KEEP_ACCOUNT:
                case LIST_ITEM_DELETE_ACCOUNT:
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    titleViewHolder.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_KEEP_ACCOUNT:
                    return RECYCLER_VIEW_TYPE_KEEP_ACCOUNT;
                case LIST_ITEM_DELETE_ACCOUNT:
                    return RECYCLER_VIEW_TYPE_DELETE_ACCOUNT;
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
            // Reached only for an id outside the four rows; onCreateViewHolder treats it as a
            // footer.
            return -1;
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * OK calls clearBackStack from BaseFragment. The dialog has no other button, so dismissing it
     * any other way leaves the user on this screen.
     */
    private void showGreatStaying() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("\uD83D\uDE0E  Cool!");
        alertDialogBuilder
                .setMessage("Thanks for hanging 'round partner.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        clearBackStack();
                    }
                });
        alertDialogBuilder.show();
    }
}
