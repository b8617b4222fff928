/*
 * A ConstraintLayout that lays out one week as seven equal columns and paints the weekend, today
 * and divider backgrounds behind its children. onFinishInflate collects the per-day child views by
 * id and sets six guidelines to about one seventh of the width each. updateWeek fills those views
 * with dates, holiday or day-off icons and stacked trip icons, and records which column is today.
 * onDraw turns the guideline fractions into pixel edges, which the click handler then uses to map
 * the last touch x to a day. onFinishInflate must run before updateWeek, and a day click only
 * resolves after at least one draw.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CalendarDay;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TripListing;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Weekday view that draws divider lines and the weekend and today backgrounds
 */

public class WeekdayView extends ConstraintLayout {

    /**
     * Receives day, holiday, day-off and trip selections; while it is null every click handler
     * here does nothing.
     */
    private WeekdayViewListener mListener;

    // Device and view variables
    private Context mContext;
    /**
     * Decided once at construction from Device.deviceWidth(). True shows an icon plus a title for
     * each trip and keeps hidden holiday icons INVISIBLE; false shows icons only and uses GONE.
     */
    private boolean mLargeScreen;

    /**
     * Paints and paths are built once in init and reset on each onDraw, so drawing allocates no
     * new objects.
     */
    private Paint mStrokePaint;
    private Paint mFillPaintWeekend;
    private Paint mFillPaintToday;
    private Path mPath;
    private Path mSundayFillPath;
    private Path mSaturdayFillPath;
    private Path mTodayFillPath;
    /**
     * Pixel x of each column's right edge, rebuilt on every draw: six guideline positions followed
     * by the full width, seven entries in all. It stays empty until the first draw, so a click
     * before then selects no day.
     */
    private List<Integer> mGuidelineValues;
    /**
     * Fractions of the width for the six guidelines, filled in onFinishInflate.
     */
    private List<Float> mGuidelinePercentages;
    /**
     * The date, icon and trip-layout lists are indexed 0 to 6 from Sunday to Saturday, the order
     * in which onFinishInflate adds them.
     */
    private List<TextView> mDateTextViews;
    private List<ImageView> mHolidayDayOffImageViews;
    /**
     * Pool of trip views shared by the whole week and indexed by trip number across all days, not
     * by day. It grows in updateWeek but never shrinks, and the title list grows alongside it.
     */
    private List<ImageView> mModeIconImageViews;
    private List<TextView> mModeTitleTextViews;
    private List<ConstraintLayout> mTripLayouts;
    private List<CalendarDay> mCalendarDays;
    private int mIconWidthHeight, mDefaultMargin;
    /**
     * X of the most recent touch, stored by the touch listener so the click listener can tell
     * which column was hit.
     */
    private float mTouchX;
    /**
     * Column index of today within mCalendarDays, or -1 when none of the shown days matches.
     */
    private int mToday;

    // Image loading
    private Picasso mPicasso;

    public WeekdayView(Context context) {
        super(context);
        init(context);
    }

    public WeekdayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public WeekdayView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default; without this call the fills and divider lines would
        // never be painted.
        setWillNotDraw(false);

        mContext = context;
        mLargeScreen = Device.deviceWidth() > 420;

        mPath = new Path();
        mSundayFillPath = new Path();
        mSaturdayFillPath = new Path();
        mTodayFillPath = new Path();

        mDateTextViews = new ArrayList<>();
        mHolidayDayOffImageViews = new ArrayList<>();
        mModeIconImageViews = new ArrayList<>();
        mModeTitleTextViews = new ArrayList<>();
        mTripLayouts = new ArrayList<>();
        mGuidelinePercentages = new ArrayList<>();
        mGuidelineValues = new ArrayList<>();
        mCalendarDays = new ArrayList<>();
        mIconWidthHeight = (int)Device.scaledDimension(20);
        mDefaultMargin = (int)Device.scaledDimension(8);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(mContext.getResources().getColor(R.color.colorGrayLight));
        mStrokePaint.setStrokeWidth(Device.scaledDimension(1));
        mStrokePaint.setAntiAlias(false);

        mFillPaintWeekend = new Paint();
        mFillPaintWeekend.setStyle(Paint.Style.FILL);
        mFillPaintWeekend.setColor(mContext.getResources().getColor(R.color.colorBlueLight));

        mFillPaintToday = new Paint();
        mFillPaintToday.setStyle(Paint.Style.FILL);
        mFillPaintToday.setColor(mContext.getResources().getColor(R.color.colorYellowLight));

        // No column is highlighted until updateWeek finds a day equal to today.
        mToday = -1;

        // Returning false lets the event go on to the click listener; the touch only records its
        // x.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mTouchX = motionEvent.getX();
                return false;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null && mGuidelineValues != null && mCalendarDays != null) {
                    // Walks the right edges from left to right and picks the first that lies past
                    // the touch. For example, with a width of 700 the edges are 100, 200, 300 and
                    // so on, so a touch at 250 fails 100 and 200, matches 300 and selects index 2.
                    // A touch at or beyond the last edge matches nothing, and so does an index
                    // past the end of mCalendarDays.
                    for (int i = 0; i < mGuidelineValues.size(); i++) {
                        if (mTouchX < mGuidelineValues.get(i) && i < mCalendarDays.size()) {
                            CalendarDay calendarDay = mCalendarDays.get(i);
                            mListener.selectedDay(i, calendarDay);
                            break;
                        }
                    }
                }
            }
        });

        // Each view builds its own Picasso instance, which loads the holiday icons in updateWeek.
        mPicasso = new Picasso.Builder(mContext).build();
    }

    /**
     * Setting the layout params back onto the guideline is what makes the new percent take effect
     * in the next layout.
     */
    private void setGuidelinePercent(Guideline guideline, float percent) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        params.guidePercent = percent;
        guideline.setLayoutParams(params);
    }

    /**
     * Builds one pooled trip icon. The generated id is needed because ConstraintSet connects views
     * by id. The height is the icon size plus a margin, and the bottom padding leaves a gap
     * between stacked icons.
     */
    private ImageView modeImageView() {
        ImageView imageView = new ImageView(mContext);
        imageView.setPadding(mLargeScreen ? mDefaultMargin : 0, 0, 0, mDefaultMargin);
        imageView.setId(View.generateViewId());
        imageView.setLayoutParams(new LayoutParams(0, mIconWidthHeight+mDefaultMargin));
        imageView.setOnClickListener(mTripOnClickListener);
        return imageView;
    }

    /**
     * Builds the single-line title shown beside a trip icon on large screens. It shares the icon's
     * height so the two rows line up, and it forwards clicks to the same trip handler.
     */
    private TextView modeTextView() {
        TextView textView = new TextView(mContext);
        textView.setPadding(mDefaultMargin/2, 0, mDefaultMargin, mDefaultMargin);
        textView.setId(View.generateViewId());
        textView.setLayoutParams(new LayoutParams(0, mIconWidthHeight+mDefaultMargin));
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        textView.setTextColor(mContext.getResources().getColor(R.color.colorGray));
        textView.setOnClickListener(mTripOnClickListener);
        return textView;
    }

    /**
     * Expects onFinishInflate to have run and days to hold at most seven entries, because each
     * index is also used to look up the per-day view lists. The trips of all days are counted
     * first so the shared view pool can be grown before any view is placed.
     */
    public void updateWeek(Date today, List<CalendarDay> days) {
        mCalendarDays = days;
        mToday = -1;

        int numberOfTrips = 0;
        for (CalendarDay day : days) {
            if (day.getTrips() != null) {
                numberOfTrips += day.getTrips().size();
            }
        }

        // New pooled views are appended only when this week has more trips than any earlier call,
        // so views from earlier weeks are reused.
        if (numberOfTrips > mModeIconImageViews.size()) {
            for (int i = mModeIconImageViews.size(); i < numberOfTrips; i++) {
                mModeIconImageViews.add(i, modeImageView());
                mModeTitleTextViews.add(i, modeTextView());
            }
        }

        int i = 0;
        for (int di = 0; di < days.size(); di++) {
            CalendarDay day = days.get(di);
            // If several days match today, the last one wins.
            if (Calendar.get().dateSameAsDate(today, day.getDate())) {
                mToday = di;
            }
            mDateTextViews.get(di).setText(Format.get().dateDDMM(mCalendarDays.get(di).getDate()));

            // A holiday counts only when it is observed. Otherwise the day falls through to the
            // day-off check.
            if (day.getHoliday() != null && day.getHoliday().isObserved()) {
                // Clears the old image before the asynchronous load, so a reused view does not
                // keep showing the previous week's icon while it loads.
                mHolidayDayOffImageViews.get(di).setImageDrawable(null);
                mPicasso.load(day.getHoliday().getIconUrl()).into(mHolidayDayOffImageViews.get(di));
                mHolidayDayOffImageViews.get(di).setVisibility(View.VISIBLE);
                // The tag lets mHolidayDayOffOnClickListener recover the day when the icon is
                // tapped.
                mHolidayDayOffImageViews.get(di).setTag(day);
            }
            else if (day.getDayOff() != null) {
                mHolidayDayOffImageViews.get(di).setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_day_off));
                mHolidayDayOffImageViews.get(di).setVisibility(View.VISIBLE);
                mHolidayDayOffImageViews.get(di).setTag(day);
            }
            else {
                // INVISIBLE keeps the icon's space on large screens so the rows stay aligned; GONE
                // on small screens collapses it.
                if (mLargeScreen) {
                    mHolidayDayOffImageViews.get(di).setVisibility(View.INVISIBLE);
                }
                else {
                    mHolidayDayOffImageViews.get(di).setVisibility(View.GONE);
                }
            }

            ConstraintLayout tripsLayout = mTripLayouts.get(di);
            // Drops last week's trip views and then applies an empty ConstraintSet to clear any
            // constraints left for them.
            tripsLayout.removeAllViews();
            new ConstraintSet().applyTo(tripsLayout);

            if (day.getTrips() != null) {
                // The first icon is anchored to the top of the day layout and each later one to
                // the bottom of the previous icon, forming a vertical stack.
                int finalId = tripsLayout.getId();
                int finalSide = ConstraintSet.TOP;
                for (TripListing listing : day.getTrips()) {
                    if (mLargeScreen) {
                        ImageView imageView = mModeIconImageViews.get(i);
                        TextView textView = mModeTitleTextViews.get(i);

                        // A pooled view may still be attached to another day's layout from an
                        // earlier call, and addView throws if the view already has a parent.
                        if (imageView.getParent() != null) {
                            ((ViewGroup) imageView.getParent()).removeView(imageView);
                        }
                        if (textView.getParent() != null) {
                            ((ViewGroup) textView.getParent()).removeView(textView);
                        }

                        imageView.setImageDrawable(listing.getIcon(mContext));
                        imageView.setTag(listing);
                        String title;
                        // Maps the listing's mode to a short title; any mode not listed gets
                        // "Trip".
                        switch (listing.getMode()) {
                            case 4:
                            case 5:
                                title = "Rideshare";
                                break;
                            case 6:
                                title = "Bike";
                                break;
                            case 7:
                                title = "Walk";
                                break;
                            case 8:
                                title = "Telecom.";
                                break;
                            case 12:
                                title = "Comp.";
                                break;
                            case 13:
                                title = "Transit";
                                break;
                            case 14:
                                title = "Multi";
                                break;
                            default:
                                title = "Trip";
                                break;
                        }
                        textView.setText(title);
                        textView.setTag(listing);

                        tripsLayout.addView(imageView);
                        tripsLayout.addView(textView);

                        // Cloning captures the constraints of the children already placed, so each
                        // applyTo keeps the earlier trips and adds the new pair.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(tripsLayout);
                        constraintSet.connect(imageView.getId(), ConstraintSet.START, tripsLayout.getId(), ConstraintSet.START, 0);
                        constraintSet.connect(imageView.getId(), ConstraintSet.TOP, finalId, finalSide, 0);

                        // The title sits to the right of the icon, top-aligned with it, and
                        // stretches to the layout's end.
                        constraintSet.connect(textView.getId(), ConstraintSet.START, imageView.getId(), ConstraintSet.END, 0);
                        constraintSet.connect(textView.getId(), ConstraintSet.END, tripsLayout.getId(), ConstraintSet.END, 0);
                        constraintSet.connect(textView.getId(), ConstraintSet.TOP, imageView.getId(), ConstraintSet.TOP, 0);
                        constraintSet.applyTo(tripsLayout);
                        finalId = imageView.getId();
                        finalSide = ConstraintSet.BOTTOM;
                    } else {
                        ImageView imageView = mModeIconImageViews.get(i);
                        if (imageView.getParent() != null) {
                            ((ViewGroup) imageView.getParent()).removeView(imageView);
                        }
                        imageView.setImageDrawable(listing.getIcon(mContext));
                        imageView.setTag(listing);

                        tripsLayout.addView(imageView);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(tripsLayout);
                        constraintSet.connect(imageView.getId(), ConstraintSet.START, tripsLayout.getId(), ConstraintSet.START, 0);
                        constraintSet.connect(imageView.getId(), ConstraintSet.END, tripsLayout.getId(), ConstraintSet.END, 0);
                        constraintSet.connect(imageView.getId(), ConstraintSet.TOP, finalId, finalSide, 0);
                        constraintSet.applyTo(tripsLayout);
                        finalId = imageView.getId();
                        finalSide = ConstraintSet.BOTTOM;
                    }
                    // The counter carries across days, so each trip in the week gets its own
                    // pooled view.
                    i++;
                    // Columns where Calendar.compareDates(today, date) returns -1 are dimmed to
                    // 0.4. The value is set once per trip, but it is the same each time for a
                    // given day.
                    tripsLayout.setAlpha(Calendar.get().compareDates(today, day.getDate()) == -1 ? 0.4f : 1.0f);
                }
            }
        }
    }

    /**
     * Runs after the XML children exist and builds every per-day list in Sunday-to-Saturday order.
     * Those indexes must match the order of the days passed to updateWeek and the column numbers
     * that onDraw uses for mToday.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Multiples of 0.1428, about one seventh of the width. The last column runs to the full
        // width, so it is slightly wider (0.1432).
        mGuidelinePercentages.add(0.1428f);
        mGuidelinePercentages.add(0.2856f);
        mGuidelinePercentages.add(0.4284f);
        mGuidelinePercentages.add(0.5712f);
        mGuidelinePercentages.add(0.7140f);
        mGuidelinePercentages.add(0.8568f);

        Guideline guideline1 = findViewById(R.id.guideline1);
        setGuidelinePercent(guideline1, mGuidelinePercentages.get(0));
        Guideline guideline2 = findViewById(R.id.guideline2);
        setGuidelinePercent(guideline2, mGuidelinePercentages.get(1));
        Guideline guideline3 = findViewById(R.id.guideline3);
        setGuidelinePercent(guideline3, mGuidelinePercentages.get(2));
        Guideline guideline4 = findViewById(R.id.guideline4);
        setGuidelinePercent(guideline4, mGuidelinePercentages.get(3));
        Guideline guideline5 = findViewById(R.id.guideline5);
        setGuidelinePercent(guideline5, mGuidelinePercentages.get(4));
        Guideline guideline6 = findViewById(R.id.guideline6);
        setGuidelinePercent(guideline6, mGuidelinePercentages.get(5));

        mDateTextViews.add((TextView)findViewById(R.id.sun_textview));
        mDateTextViews.add((TextView)findViewById(R.id.mon_textview));
        mDateTextViews.add((TextView)findViewById(R.id.tue_textview));
        mDateTextViews.add((TextView)findViewById(R.id.wed_textview));
        mDateTextViews.add((TextView)findViewById(R.id.thu_textview));
        mDateTextViews.add((TextView)findViewById(R.id.fri_textview));
        mDateTextViews.add((TextView)findViewById(R.id.sat_textview));

        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.sun_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.mon_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.tue_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.wed_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.thu_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.fri_imageview));
        mHolidayDayOffImageViews.add((ImageView)findViewById(R.id.sat_imageview));

        mTripLayouts.add((ConstraintLayout)findViewById(R.id.sun_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.mon_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.tue_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.wed_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.thu_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.fri_trips_layout));
        mTripLayouts.add((ConstraintLayout)findViewById(R.id.sat_trips_layout));

        // Every holiday and day-off icon shares one listener, which reads the CalendarDay that
        // updateWeek stores in the tag.
        for (ImageView imageView : mHolidayDayOffImageViews) {
            imageView.setOnClickListener(mHolidayDayOffOnClickListener);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every draw, so the click mapping follows any change in width.
        mGuidelineValues.clear();
        for (float guidelinePercentage : mGuidelinePercentages) {
            mGuidelineValues.add(Math.round(canvas.getWidth() * guidelinePercentage));
        }
        // The full width is the right edge of the Saturday column and closes the list at seven
        // entries.
        mGuidelineValues.add(canvas.getWidth());

        mPath.reset();
        // The bottom line is raised by the stroke width so it is not clipped at the view's edge.
        mPath.moveTo(0, canvas.getHeight()-mStrokePaint.getStrokeWidth());
        mPath.lineTo(canvas.getWidth(), canvas.getHeight()-mStrokePaint.getStrokeWidth());

        mPath.moveTo(mGuidelineValues.get(0), 0);
        mPath.lineTo(mGuidelineValues.get(0), canvas.getHeight());

        mPath.moveTo(mGuidelineValues.get(1), 0);
        mPath.lineTo(mGuidelineValues.get(1), canvas.getHeight());

        mPath.moveTo(mGuidelineValues.get(2), 0);
        mPath.lineTo(mGuidelineValues.get(2), canvas.getHeight());

        mPath.moveTo(mGuidelineValues.get(3), 0);
        mPath.lineTo(mGuidelineValues.get(3), canvas.getHeight());

        mPath.moveTo(mGuidelineValues.get(4), 0);
        mPath.lineTo(mGuidelineValues.get(4), canvas.getHeight());

        mPath.moveTo(mGuidelineValues.get(5), 0);
        mPath.lineTo(mGuidelineValues.get(5), canvas.getHeight());

        mSundayFillPath.reset();
        mSundayFillPath.moveTo(0, 0);
        mSundayFillPath.lineTo(mGuidelineValues.get(0), 0);
        mSundayFillPath.lineTo(mGuidelineValues.get(0), canvas.getHeight());
        mSundayFillPath.lineTo(0, canvas.getHeight());
        mSundayFillPath.close();

        mSaturdayFillPath.reset();
        mSaturdayFillPath.moveTo(mGuidelineValues.get(5), 0);
        mSaturdayFillPath.lineTo(canvas.getWidth(), 0);
        mSaturdayFillPath.lineTo(canvas.getWidth(), canvas.getHeight());
        mSaturdayFillPath.lineTo(mGuidelineValues.get(5), canvas.getHeight());
        mSaturdayFillPath.close();

        // Today's rectangle spans its column's left and right edges. For example, with mToday 2
        // and a width of 700 it runs from 200 to 300.
        if (mToday > -1) {
            float todayStartX = 0, todayEndX = 0;
            switch (mToday) {
                case 0:
                    todayStartX = 0;
                    todayEndX = mGuidelineValues.get(0);
                    break;
                case 1:
                    todayStartX = mGuidelineValues.get(0);
                    todayEndX = mGuidelineValues.get(1);
                    break;
                case 2:
                    todayStartX = mGuidelineValues.get(1);
                    todayEndX = mGuidelineValues.get(2);
                    break;
                case 3:
                    todayStartX = mGuidelineValues.get(2);
                    todayEndX = mGuidelineValues.get(3);
                    break;
                case 4:
                    todayStartX = mGuidelineValues.get(3);
                    todayEndX = mGuidelineValues.get(4);
                    break;
                case 5:
                    todayStartX = mGuidelineValues.get(4);
                    todayEndX = mGuidelineValues.get(5);
                    break;
                case 6:
                    todayStartX = mGuidelineValues.get(5);
                    todayEndX = canvas.getWidth();
                    break;
            }

            mTodayFillPath.reset();
            mTodayFillPath.moveTo(todayStartX, 0);
            mTodayFillPath.lineTo(todayEndX, 0);
            mTodayFillPath.lineTo(todayEndX, canvas.getHeight());
            mTodayFillPath.lineTo(todayStartX, canvas.getHeight());
            mTodayFillPath.close();
        }

        // When today is Sunday (0) or Saturday (6), that column gets only the today fill, not the
        // weekend fill. The default branch covers both -1, where no today fill is drawn, and today
        // on a weekday.
        switch (mToday) {
            case 0:
                canvas.drawPath(mTodayFillPath, mFillPaintToday);
                canvas.drawPath(mSaturdayFillPath, mFillPaintWeekend);
                break;
            case 6:
                canvas.drawPath(mSundayFillPath, mFillPaintWeekend);
                canvas.drawPath(mTodayFillPath, mFillPaintToday);
                break;
            default:
                canvas.drawPath(mSundayFillPath, mFillPaintWeekend);
                canvas.drawPath(mSaturdayFillPath, mFillPaintWeekend);
                if (mToday > 0 && mToday < 6) {
                    canvas.drawPath(mTodayFillPath, mFillPaintToday);
                }
                break;
        }

        // The lines are drawn last so they sit on top of the fills.
        canvas.drawPath(mPath, mStrokePaint);
    }

    public WeekdayViewListener getListener() {
        return mListener;
    }

    /**
     * Replaces any earlier listener; passing null turns off all selection callbacks.
     */
    public void setListener(WeekdayViewListener listener) {
        this.mListener = listener;
    }

    // OnClickListener

    private OnClickListener mTripOnClickListener = new OnClickListener() {
        // Shared by every pooled trip icon and title. updateWeek tags each view with its
        // TripListing, and that tag is passed back here.
        @Override
        public void onClick(View view) {
            if (mListener != null && view.getTag() != null && view.getTag() instanceof TripListing) {
                mListener.selectedTrip((TripListing)view.getTag());
            }
        }
    };

    /**
     * Reports a holiday ahead of a day off, so a day that has both is reported as a holiday even
     * when only the day-off icon was shown.
     */
    private OnClickListener mHolidayDayOffOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null && v.getTag() != null && v.getTag() instanceof CalendarDay) {
                CalendarDay day = (CalendarDay)v.getTag();
                if (day.getHoliday() != null) {
                    mListener.selectedHoliday(day);
                }
                else if (day.getDayOff() != null) {
                    mListener.selectedDayOff(day);
                }
            }
        }
    };

    // Listener

    public interface WeekdayViewListener {

        /**
         * index is the column position, equal to the day's position in the list given to
         * updateWeek.
         */
        void selectedDay(int index, CalendarDay day);
        void selectedHoliday(CalendarDay day);
        void selectedDayOff(CalendarDay day);
        void selectedTrip(TripListing trip);
    }
}
