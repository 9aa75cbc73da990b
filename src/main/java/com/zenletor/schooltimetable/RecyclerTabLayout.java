/*
 * Shows a ViewPager's pages as a horizontal RecyclerView of fixed-width text tabs and keeps the
 * strip and the pager in step. setUpWithViewPager creates the TabAdapter, which reads the tab
 * count and titles from the pager's adapter, and registers a page listener. A page change goes
 * from that listener to TabAdapter.setSelectedPosition, which recolours the old and new tab, and
 * then to scrollToTab, which centres the new tab. A tap goes the other way: the tab's click
 * handler calls setCurrentItem, and the page event that follows updates the strip. onSizeChanged
 * centres the selected tab again once the view has a real width.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal strip of tabs, one per ViewPager page, titled with the pager adapter's page titles.
 * The selected tab is white and kept centered; tapping a tab selects its page.
 */
public class RecyclerTabLayout extends RecyclerView {

    /**
     * Every tab has this width, so scrollToTab can work out a centring offset without measuring
     * any tab view.
     */
    private static final int TAB_WIDTH_DP = 100;

    private LinearLayoutManager layoutManager;
    private TabAdapter tabAdapter;
    /**
     * TAB_WIDTH_DP converted to pixels once in init; for example, at density 2.0 this is 200 px.
     * It is used both as each tab's layout width and in the centring offset.
     */
    private int tabWidth;

    public RecyclerTabLayout(Context context) {
        super(context);
        init(context);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors share this setup, so the strip is horizontal, has no scroll bar and
     * knows its tab width however it is created.
     */
    private void init(Context context) {
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setHorizontalScrollBarEnabled(false);
        tabWidth = Singleton.dpToPx(TAB_WIDTH_DP);
    }

    /**
     * The pager must already have its adapter. Later page changes move the highlight.
     */
    public void setUpWithViewPager(final ViewPager viewPager) {
        // The adapter keeps the pager and asks the pager's adapter for the count and titles on
        // every call, so it always sees that adapter's current data.
        tabAdapter = new TabAdapter(viewPager);
        setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getCurrentItem, not position: a listener added earlier may jump the pager
                // inside this same callback, which makes position stale here.
                int current = viewPager.getCurrentItem();
                tabAdapter.setSelectedPosition(current);
                scrollToTab(current, true);
            }
        });
        // Sets the first highlight and position for the page the pager already shows. No animation
        // is used, because the tab views may not exist yet and the offset path works without them.
        tabAdapter.setSelectedPosition(viewPager.getCurrentItem());
        scrollToTab(viewPager.getCurrentItem(), false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centering offset depends on the width, which is 0 before the first layout.
        if (tabAdapter != null) {
            scrollToTab(tabAdapter.selectedPosition, false);
        }
    }

    /**
     * Centres the tab at position. The smooth path needs the tab's view to measure the distance
     * from its centre to the strip's centre: a tab spanning 300–500 in a 720-wide strip scrolls by
     * 400 − 360 = 40. When the view is missing or smooth is false, the tab's left edge is placed
     * at (width − tabWidth) / 2. This centres it because every tab has the same width.
     */
    private void scrollToTab(int position, boolean smooth) {
        View tab = layoutManager.findViewByPosition(position);
        if (smooth && tab != null) {
            smoothScrollBy((tab.getLeft() + tab.getRight()) / 2 - getWidth() / 2, 0);
        } else {
            layoutManager.scrollToPositionWithOffset(position, (getWidth() - tabWidth) / 2);
        }
    }

    private class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

        private final ViewPager viewPager;
        private int selectedPosition;

        TabAdapter(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        /**
         * Notifies both rows so the old tab turns gray and the new one turns white; when they are
         * equal, the same row is notified twice. selectedPosition starts at 0, so the first call
         * also rebinds row 0.
         */
        void setSelectedPosition(int position) {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(oldPosition);
            notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            // Returns zero tabs while the pager has no adapter, so binding never reaches
            // getPageTitle in that case.
            return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            // Fixed width from tabWidth and the full height of the strip; one ellipsized line
            // keeps a long title from growing the tab.
            textView.setLayoutParams(new RecyclerView.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            return new TabViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            holder.textView.setText(viewPager.getAdapter().getPageTitle(position));
            // The colour is chosen on each bind, which is why setSelectedPosition only has to
            // notify rows.
            holder.textView.setTextColor(position == selectedPosition ? Color.WHITE : Color.GRAY);
        }

        class TabViewHolder extends RecyclerView.ViewHolder {
            final TextView textView;

            TabViewHolder(TextView textView) {
                super(textView);
                this.textView = textView;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, since the holder is recycled.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Only the pager is moved here; the highlight and the scroll follow
                            // through the page listener added in setUpWithViewPager.
                            viewPager.setCurrentItem(position);
                        }
                    }
                });
            }
        }
    }
}
