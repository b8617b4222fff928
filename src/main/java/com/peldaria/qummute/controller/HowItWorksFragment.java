/*
 * Shows one picture and its title, both taken from the newInstance arguments. Keeping them in the
 * argument bundle lets the page rebuild them when the fragment is recreated.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldaria.qummute.R;

/**
 * One page of the How It Works pager: a picture with its title
 */
public class HowItWorksFragment extends BaseFragment {

    private static final String TAG = "QM_HowItWorksFragment";

    private static final String ARGUMENT_DRAWABLE_RESOURCE = "drawable_resource";
    private static final String ARGUMENT_TITLE = "title";

    /**
     * Stays 0 when no argument was given.
     */
    private int mDrawableResource;
    private String mTitle;

    public static HowItWorksFragment newInstance(int drawableResource, String title) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_DRAWABLE_RESOURCE, drawableResource);
        args.putString(ARGUMENT_TITLE, title);

        HowItWorksFragment fragment = new HowItWorksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDrawableResource = args.getInt(ARGUMENT_DRAWABLE_RESOURCE);
            mTitle = args.getString(ARGUMENT_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_it_works, container, false);

        ImageView imageView = view.findViewById(R.id.how_it_works_image_view);
        // A resource id of 0 leaves the image view's own drawable in place.
        if (mDrawableResource != 0) {
            imageView.setImageResource(mDrawableResource);
        }

        TextView titleTextView = view.findViewById(R.id.how_it_works_title_text_view);
        // The title can be null if no arguments were given; TextView shows null as empty text.
        titleTextView.setText(mTitle);

        return view;
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
