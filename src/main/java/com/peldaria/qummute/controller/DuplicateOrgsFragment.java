/*
 * Shows a list that lets the user say which of several matching organizations is theirs, or that
 * none is, and hands the choice back to the profile screen. The Organizations object arrives
 * through the fragment arguments, is read back in onCreate, and is turned into the adapter's list
 * on every onResume. The list has a header at position 0, one row per organization, a "none" row,
 * and a footer last. Tapping an organization row or the "none" row shows its checkmark and calls
 * selectedOrganization. For an organization, selectedOrganization passes it to a ProfileFragment
 * found in the overlay container and then dismisses this fragment; for "none" it only dismisses.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;

import java.util.List;

public class DuplicateOrgsFragment extends BaseFragment {
    private static final String TAG = "QM_DuplicateOrgsFrag";
    private static final String ARGUMENT_DUPLICATE_ORGS = "duplicate_orgs";

    /**
     * Returned by getFragmentContainerType so the base class can tell which kind of container this
     * fragment belongs in.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    /**
     * Row kinds that getItemViewType derives from a position and onCreateViewHolder turns back
     * into holders. A code not handled by the switch there gets a footer holder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_ORG = 2;
    private static final int RECYCLER_VIEW_TYPE_NONE = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    /**
     * Set only from the arguments in onCreate, so it stays null when newInstance was given null;
     * updateAdapter and both list-item holders read it.
     */
    private Organizations mDuplicateOrgs;
    private DuplicateOrgAdapter mAdapter;

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * An arguments Bundle is always attached, but the key is written only for a non-null value,
     * which is why onCreate checks containsKey before reading.
     */
    public static DuplicateOrgsFragment newInstance(@Nullable Organizations duplicateOrgs) {
        Bundle args = new Bundle();
        if (duplicateOrgs != null) {
            args.putSerializable(ARGUMENT_DUPLICATE_ORGS, duplicateOrgs);
        }

        DuplicateOrgsFragment fragment = new DuplicateOrgsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey(ARGUMENT_DUPLICATE_ORGS)) {
            mDuplicateOrgs = (Organizations) bundle.getSerializable(ARGUMENT_DUPLICATE_ORGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is switched off because the list is fixed at creation and there is
        // nothing to reload.
        swipeRefreshLayout.setEnabled(false);

        // Needed so the framework calls onPrepareOptionsMenu, which hides the menu entries.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item already in the menu, so no other actions appear while this choice is on
        // screen.
        if (menu.size() > 0) {
            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the fragment rebuilds the list from
        // mDuplicateOrgs.
        setTitle();
        updateUI();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Just Checking");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        if (isAdded()) {
            // The adapter is kept across resumes and only given the list again. Calling setAdapter
            // in both branches makes the RecyclerView rebind every row from that list.
            if (mAdapter == null) {
                mAdapter = new DuplicateOrgAdapter(mDuplicateOrgs.getOrganizations());
            } else {
                mAdapter.setOrganizations(mDuplicateOrgs.getOrganizations());
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * A null organization comes from the "none" row, and a missing activity also ends here; both
     * just dismiss. A non-null organization is passed on only when the overlay container holds a
     * ProfileFragment. With any other fragment there, nothing happens and this list stays open.
     */
    private void selectedOrganization(Organization organization) {
        if (organization != null && getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.overlay_fragment_container);
            if (fragment instanceof ProfileFragment) {
                ProfileFragment profileFragment = (ProfileFragment) fragment;
                profileFragment.useDuplicateOrg(organization);
                dismissFragment();
            }
        } else {
            dismissFragment();
        }
    }

    /**
     * Each holder registers itself as its row's click listener. This default onClick does nothing,
     * so taps on rows that don't override it are ignored.
     */
    private abstract class DuplicateOrgHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DuplicateOrgHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class HeaderViewHolder extends DuplicateOrgHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);
            // The header is not a choice, so it is made unclickable on top of the empty onClick.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
            // The wording is fixed once when the holder is created, from the size of
            // mDuplicateOrgs rather than the adapter's list. With exactly one organization it asks
            // the singular question; with 0 or 2 or more it uses the plural.
            mTitleTextView.setText(mDuplicateOrgs.getOrganizations().size() == 1 ? "Is this your organization?" :  "Is one of these your organization?");
        }

        private void bind() {

        }
    }

    private class TitleImageViewHolder extends DuplicateOrgHolder {
        private TextView mTitleTextView;
        private ImageView mCheckImageView;

        private TitleImageViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // The checkmark is tinted with the primary color through SRC_IN and stays invisible
            // until the row is tapped.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary , null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

            // Matches the header's wording: "No" answers a single organization, and "None of
            // these" answers several.
            mTitleTextView.setText(mDuplicateOrgs.getOrganizations().size() == 1 ? "No" :  "None of these");
        }

        private void bind() {

        }

        @Override
        public void onClick(View v) {
            // The checkmark is shown first, so the user sees which row they picked before
            // selectedOrganization dismisses the list.
            mCheckImageView.setVisibility(View.VISIBLE);
            selectedOrganization(null);
        }
    }

    private class TitleSubtitleImageViewHolder extends DuplicateOrgHolder {
        private Organization mOrganization;
        private TextView mTitleTextView;
        private TextView mSubtitletextView;
        private ImageView mCheckImageView;

        private TitleSubtitleImageViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitletextView = itemView.findViewById(R.id.subtitle_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary , null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(Organization organization) {
            if (organization != null) {
                // The organization is kept so onClick can hand it on. A null argument leaves the
                // earlier texts and organization in place.
                mOrganization = organization;

                mTitleTextView.setText(mOrganization.getName());
                // The website goes in parentheses under the name; a website of "example.org" shows
                // as "(example.org)".
                String sub = "(" + mOrganization.getWebsite() + ")";
                mSubtitletextView.setText(sub);
            }
        }

        @Override
        public void onClick(View v) {
            mCheckImageView.setVisibility(View.VISIBLE);
            // mOrganization is still null if bind never got an organization, and
            // selectedOrganization then treats the tap like the "none" row.
            selectedOrganization(mOrganization);
        }
    }

    private class FooterViewHolder extends DuplicateOrgHolder {

        private FooterViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    private class DuplicateOrgAdapter extends RecyclerView.Adapter<DuplicateOrgHolder> {
        private List<Organization> mOrganizations;

        private DuplicateOrgAdapter(List<Organization> organizations) {
            mOrganizations = organizations;
        }

        @NonNull
        @Override
        public DuplicateOrgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the activity's LayoutInflater, not the parent's context.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
            case RECYCLER_VIEW_TYPE_HEADER:
                return new HeaderViewHolder(inflater, parent);

            case RECYCLER_VIEW_TYPE_ORG:
                return new TitleSubtitleImageViewHolder(inflater, parent);

            case RECYCLER_VIEW_TYPE_NONE:
                return new TitleImageViewHolder(inflater, parent);

            default:
                return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DuplicateOrgHolder holder, int position) {
            // Positions follow getItemViewType exactly, so each cast below matches the holder that
            // onCreateViewHolder made for that position. With 2 organizations: 0 is the header, 1
            // and 2 are organizations at list indexes 0 and 1 (position - 1), 3 is "none", and 4
            // is the footer.
            if (position == 0) {
                // header holder
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.bind();
            } else if (position <= mOrganizations.size()) {
                Organization organization = mOrganizations.get(position-1);
                TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) holder;
                titleSubtitleImageViewHolder.bind(organization);
            } else if (position == mOrganizations.size() + 1) {
                TitleImageViewHolder titleImageViewHolder = (TitleImageViewHolder) holder;
                titleImageViewHolder.bind();
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // One row each for the header, the "none" choice and the footer, added to the
            // organizations. An empty list still gives 3 rows.
            return mOrganizations.size() + 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position <= mOrganizations.size()) {
                return RECYCLER_VIEW_TYPE_ORG;
            } else if (position == mOrganizations.size() + 1) {
                return RECYCLER_VIEW_TYPE_NONE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only swaps the reference and does not notify; updateAdapter re-sets the adapter
         * afterwards so the rows are redrawn.
         */
        void setOrganizations(List<Organization> organizations) {
            mOrganizations = organizations;
        }
    }
}
