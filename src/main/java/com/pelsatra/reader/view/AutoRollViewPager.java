/*
 * Banner that pages through recommend covers. Each page is an ImageView filled by ImageLoader with
 * a placeholder, and a tap opens its recommend. setData swaps the shared list and returns to page
 * 0. A Runnable posted on attach moves one page per period and re-posts itself; detaching cancels
 * it. Because it reads getCurrentItem each time, the next step starts from any page the user
 * swiped to.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner pager: one cover per recommend, opened by Recommend.onClick, moving on by itself every
 * few seconds while it is attached to a window.
 */
public class AutoRollViewPager extends ViewPager {

    /**
     * Pause between two page turns, in milliseconds.
     */
    private static final long ROLL_DELAY = 4000;
    private final List<Recommend> recommends = new ArrayList<>();

    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            // With one page or none nothing moves, yet the timer keeps re-posting until the view
            // is detached.
            if (recommends.size() > 1) {
                // Steps from the page now shown, e.g. with four covers page 3 goes to 0, animated
                // back across the pages.
                setCurrentItem((getCurrentItem() + 1) % recommends.size(), true);
            }
            postDelayed(this, ROLL_DELAY);
        }
    };

    public AutoRollViewPager(Context context) {
        this(context, null);
    }

    public AutoRollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return recommends.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is the
                // test.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final Recommend recommend = recommends.get(position);
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.loadImageWithPlaceholder(container.getContext(), recommend.cover, R.drawable.default_banner, imageView);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Recommend.onClick(v.getContext(), recommend);
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Marks every page as gone, so notifyDataSetChanged in setData rebuilds all covers
                // rather than keeping ones from the old list.
                return POSITION_NONE;
            }
        });
    }

    /** Shows the recommends of rec; null or empty shows nothing. */
    public void setData(FullRec rec) {
        recommends.clear();
        if (rec != null && rec.recommends != null) {
            recommends.addAll(rec.recommends);
        }
        getAdapter().notifyDataSetChanged();
        // Jumps to the first cover without animation after the list changes.
        setCurrentItem(0, false);
    }

    public void setPageTransformer(PageTransformer transformer) {
        setPageTransformer(false, transformer);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first avoids two timers if the view is attached again.
        removeCallbacks(roll);
        postDelayed(roll, ROLL_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super so the Runnable is not left queued for a detached view.
        removeCallbacks(roll);
        super.onDetachedFromWindow();
    }
}
