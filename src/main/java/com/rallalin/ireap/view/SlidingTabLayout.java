/*
 * Holds a horizontal LinearLayout strip inside a scroll view. setViewPager rebuilds the strip with
 * one TextView per adapter page and links tabs and pager both ways: a tab's click sets the pager's
 * current item, and a page change listener on the pager calls selectTab. selectTab makes the tab
 * at that position selected and fully opaque, dims the others and scrolls to it. Tab index and
 * page position are the same number, so the strip has to be rebuilt through setViewPager when the
 * adapter's pages change.
 */
package com.rallalin.ireap.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tab titles for a ViewPager: one tab per page, titled by the adapter's page
 * title. Tapping a tab shows its page, and swiping the pager moves the selection and scrolls the
 * selected tab into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets evenly distributed tabs stretch across the full width when
        // together they are narrower than the view.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * When set, the tabs share the strip's width equally. Takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        // Detaches the listener from the earlier pager, so that pager no longer drives this strip.
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = null;
        }
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the strip stays empty, but the listener stays attached to the pager.
        if (adapter == null) {
            return;
        }
        // 12dp in pixels, for example 24px at density 2, used on all four sides of each tab.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            if (distributeEvenly) {
                // A width of zero with weight 1 gives every tab an equal share of the strip.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured for each tab, so tab i always opens page i of the pager
                    // set most recently.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
        }
        // Marks the pager's starting page, because the listener fires only on later page changes.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        // getChildAt returns null for a position outside the strip, and then nothing scrolls.
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolling to the tab's left edge brings it to the start of the visible area, as far
            // as the scroll range allows.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
