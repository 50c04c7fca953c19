/*
 * A horizontally scrolling row of titled tabs, kept in the tabTitles list and drawn as child views
 * of a single TabStrip that paints the selection indicator. Every change to the titles (add,
 * remove, rename) clears the strip and rebuilds all tab views from the list through populateTabs.
 * Selection lives in the TabStrip; clicks and setActiveTab update it and then call scrollToTab.
 * scrollToTab reads the current horizontal scroll position that onScrollChanged records. A newly
 * added tab is scrolled into view again after the next layout, once it has a width.
 */
package com.starmicronics.starwebprnt.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectingTabLayout extends HorizontalScrollView {
    private int tabLayoutId;
    private List<String> tabTitles = new ArrayList<>();
    private int tabTextViewId;
    private OnItemClickListener tabListener;
    private TabStrip tabStrip;
    /**
     * Set by addTab so that onLayout repeats the scroll once the new tab views have real widths.
     */
    private boolean pendingScroll = false;
    /**
     * Current horizontal scroll position in pixels, kept up to date by onScrollChanged.
     */
    private int scrollOffset;

    public SelectingTabLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SelectingTabLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        setElevation(5f);

        // Fill the viewport so the strip stretches to full width when the tabs are narrower than
        // the screen.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        tabStrip = new TabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Default tab view: bold white 12sp text with 16dp padding on every side, scaled from dp to
     * pixels by screen density.
     */
    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        int _16dp = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(_16dp, _16dp, _16dp, _16dp);

        return textView;
    }

    /**
     * Appends one view per title to the already emptied strip, so child index matches title index.
     * A custom layout is inflated when tabLayoutId is set, otherwise the default TextView is used.
     */
    private void populateTabs() {
        TabClickListener tabClickListener = new TabClickListener();
        int sidePadding = 200;
        String longTabTitle;

        for (int i = 0; i < tabTitles.size(); i++) {
            View tabView = null;
            TextView textView = null;
            if (tabLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
                textView = tabView.findViewById(tabTextViewId);
            }

            if (tabView == null) {
                tabView = createTabView(getContext());
            }

            // A default view, or an inflated layout whose root is itself a TextView, serves as its
            // own text view.
            if (textView == null && TextView.class.isInstance(tabView)) {
                textView = (TextView) tabView;
            }

            // A tab gets a click listener only when its title is non-null and a text view was
            // found, so other tabs cannot be selected by tapping.
            if (tabTitles.get(i) != null && textView != null) {
                textView.setText(tabTitles.get(i));

                // text width in dp
                int  width = (int)( ((int) Layout.getDesiredWidth( textView.getText(), textView.getPaint() ) + 0.5f)
                        / getContext().getResources().getDisplayMetrics().density );

                // Titles wider than 200dp are cut by the ratio of widths. For example, a
                // 20-character title measuring 400dp gives ratio 0.5 and idx (int)(10 + 0.5 - 1) =
                // 9, so 9 characters plus "..." are shown.
                if (sidePadding < width) {
                    float reductionRatio = (float) sidePadding / width;
                    int idx = (int) (tabTitles.get(i).length()  * reductionRatio + 0.5f - 1.0f);
                    longTabTitle = tabTitles.get(i).substring(0, idx);
                    longTabTitle += "...";
                    textView.setText(longTabTitle);
                }

                tabView.setOnClickListener(tabClickListener);
            }

            tabStrip.addView(tabView);
        }
    }

    /**
     * Sums the widths of the tabs before index to get the tab's left edge startX, and adds its own
     * width to get endX. For example, with 300px tabs and index 3, startX is 900 and endX 1200.
     * With a frame right edge of 1080, scroll 0 and density 2, it scrolls to 120 + 48 = 168.
     */
    private void scrollToTab(int index) {
        int tabCount = tabStrip.getChildCount();
        int dividerTabOffsetPx = 24;
        if (tabCount == 0 || index < 0 || tabCount <= index) {
            return;
        }

        Rect displayFrame = new Rect();
        getWindowVisibleDisplayFrame(displayFrame);

        View selectedChild = tabStrip.getChildAt(index);
        int offX = selectedChild.getWidth();
        int endX = 0;
        int startX = 0;

        for (int i = 0; i < index; i ++ ) {
            startX += tabStrip.getChildAt(i).getWidth();
            endX += tabStrip.getChildAt(i).getWidth();
        }
        endX += offX;
        float scale = getContext().getResources().getDisplayMetrics().density;

        // The tab's right edge runs past the visible frame, so scroll right with a 24dp margin.
        if (displayFrame.right < (endX - scrollOffset) ) {
            int dx = endX - displayFrame.right;
            if (index < tabStrip.getChildCount()) {
                dx = (int) (dx + dividerTabOffsetPx * scale); // 24dp
            }
            smoothScrollTo(dx,0);
        }

        // The tab's left edge is scrolled off to the left, so scroll back, keeping a 24dp margin
        // unless it is the first tab.
        if (startX < scrollOffset) {
            int dx = startX;
            if (index > 0) {
                dx = (int) (dx - dividerTabOffsetPx * scale); // 24dp
            }
            smoothScrollTo(dx,0);
        }
    }

    /**
     * Appends a tab whose title is made of spaces, rebuilds the views and selects the new last
     * tab.
     */
    public void addTab() {
        tabStrip.removeAllViews();
        tabTitles.add("                                                                ");

        populateTabs();

        setActiveTab(tabTitles.size() - 1);
        pendingScroll = true;
    }

    public String getTabTitle(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= tabTitles.size()) {
            return "Untitled";
        }
        return tabTitles.get(tabIndex);
    }

    /**
     * Reads the selection from the strip, which may have clamped it to the last tab while drawing.
     */
    public int getCurrentShowTabPosition() {
        int tabPos = tabStrip.getSelectedIndex();
        return tabPos;
    }

    public void removeTab(int tabIndex) {
        // When the last tab is selected, or a tab before the selected one is removed, selection
        // moves back one first so it stays on the same tab, or in range, after removal.
        if (getCurrentShowTabPosition() == (tabTitles.size() - 1) || tabIndex < getCurrentShowTabPosition()) {
            setActiveTab(getCurrentShowTabPosition() - 1);
        }

        tabStrip.removeAllViews();

        if (tabIndex < tabTitles.size()) {
            tabTitles.remove(tabIndex);
        }

        populateTabs();
    }

    /**
     * Replaces the title at tabIndex, using "Untitled" for null or empty input, then rebuilds
     * every tab view.
     */
    public void setTabTitle(int tabIndex, String title) {
        if (tabIndex < 0 || tabIndex >= tabTitles.size()) {
            return;
        }

        tabStrip.removeAllViews();

        tabTitles.remove(tabIndex);
        if (title != null && !title.isEmpty()) {
            tabTitles.add(tabIndex, title);
        } else {
            tabTitles.add(tabIndex, "Untitled");
        }
        populateTabs();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScroll) {
            scrollToTab(tabStrip.getSelectedIndex());
            pendingScroll = false;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollOffset = l;
    }

    public void setActiveTab(int tabIndex) {
        tabStrip.setSelectedIndex(tabIndex);
        scrollToTab(tabIndex);
    }

    public void setTabListener(OnItemClickListener onItemClickListener) {
        this.tabListener = onItemClickListener;
    }

    public void setTabViewLayoutId(int resourceId) {
        this.tabLayoutId = resourceId;
    }

    public void setTabViewTextViewID(int resourceId) {
        this.tabTextViewId = resourceId;
    }

    /**
     * Finds the clicked view's index by identity among the strip's children, selects and scrolls
     * to it, then passes that index to the listener if one is set.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (view == tabStrip.getChildAt(i)) {
                    tabStrip.setSelectedIndex(i);
                    scrollToTab(i);

                    if (tabListener != null) {
                        tabListener.onItemClick(view, i);
                        return;
                    }
                    return;
                }
            }
        }
    }
}
