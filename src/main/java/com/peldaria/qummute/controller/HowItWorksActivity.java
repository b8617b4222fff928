/*
 * Runs a full-screen walkthrough of five pages, each pairing an image with a title, that turns its
 * own pages until the user touches it. A Handler posts a Runnable every 2.5 seconds, and each run
 * moves one page forward and posts itself again, stopping on the last page. Any touch on the pager
 * cancels the pending run, clears the auto-advance flag and restores the default scroll speed, so
 * the user pages by hand from then on.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseViewPager;

import java.util.ArrayList;
import java.util.List;

public class HowItWorksActivity extends AppCompatActivity {
	
	private static final String TAG = "QM_HowItWorksActivity";

	private BaseViewPager mViewPager;
	private List<String> mHowItWorksTitles;
	private List<Integer> mHowItWorksImageResources;
	
	private int mPosition;
	private boolean mAutomaticallyAdvancePages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The slide-in animation here matches the slide-out used when the close button finishes
		// the activity.
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.stay);
		
		setContentView(R.layout.activity_how_it_works);

		mViewPager = (BaseViewPager)findViewById(R.id.how_it_works_view_pager);

		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorBlack));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}
		
		ImageButton closeButton = (ImageButton)findViewById(R.id.how_it_works_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
				overridePendingTransition(R.anim.stay, R.anim.exit_to_bottom);
			}
		});
		
		// Titles and images are parallel lists read by the same position, so they must stay equal
		// in length and order; the page count comes from the image list.
		mHowItWorksTitles = new ArrayList<String>();
		mHowItWorksTitles.add(getResources().getString(R.string.how_it_works_title_0));
		mHowItWorksTitles.add(getResources().getString(R.string.how_it_works_title_1));
		mHowItWorksTitles.add(getResources().getString(R.string.how_it_works_title_2));
		mHowItWorksTitles.add(getResources().getString(R.string.how_it_works_title_3));
		mHowItWorksTitles.add(getResources().getString(R.string.how_it_works_title_4));
		
		mHowItWorksImageResources = new ArrayList<Integer>();
		mHowItWorksImageResources.add(Integer.valueOf(R.drawable.how_it_works0));
		mHowItWorksImageResources.add(Integer.valueOf(R.drawable.how_it_works1));
		mHowItWorksImageResources.add(Integer.valueOf(R.drawable.how_it_works2));
		mHowItWorksImageResources.add(Integer.valueOf(R.drawable.how_it_works3));
		mHowItWorksImageResources.add(Integer.valueOf(R.drawable.how_it_works4));
				
		FragmentManager fragmentManager = getSupportFragmentManager();
		
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fragmentManager) {
			
            @Override
			public Fragment getItem(int position) {

                return HowItWorksFragment.newInstance(mHowItWorksImageResources.get(position),
						mHowItWorksTitles.get(position));
            }

            @Override
			public int getCount() {
                return mHowItWorksImageResources.size();
            }            
        };
        
        mViewPager.setAdapter(adapter);
				
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// Returning false lets the pager still handle the gesture itself, so a touch both
				// stops auto-advance and scrolls normally.
				view.performClick();
				mViewPager.useDefaultScrollerSpeed();
				mHandler.removeCallbacks(mRunnable);
				mAutomaticallyAdvancePages = false;

				return false;
			}
		});
		
		mPosition = 0;		
		mViewPager.setCurrentItem(mPosition);
		// A 300 ms scroll slows the automatic page turns; a touch switches back to the default
		// speed.
		mViewPager.setScrollerSpeedInMilliseconds(300);
		mAutomaticallyAdvancePages = true;
		nextPage();
	}
	
	/**
	 * Nothing is posted once a touch has cleared the flag, which ends the chain of runs.
	 */
	private void nextPage() {

		if (mAutomaticallyAdvancePages) {
			mHandler.postDelayed(mRunnable, 2500);
		}
	}
	
	/**
	 * Handler() binds to the looper of the thread that builds the activity, so the runs happen on
	 * the main thread where the pager can be changed.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			// With five pages, a run at position 3 moves to 4 and posts again; at 4 the check 5 <
			// 5 fails, so the chain stops on the last page.
			if ((mPosition + 1) < mHowItWorksImageResources.size()) {
				++mPosition;
				mViewPager.setCurrentItem(mPosition);
				nextPage();				
			}
		}
	};
}
