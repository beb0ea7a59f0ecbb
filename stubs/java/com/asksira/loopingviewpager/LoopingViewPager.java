// Stands in for LoopingViewPager (com.asksira.loopingviewpager): a ViewPager that, with an infinite
// LoopingPagerAdapter, jumps from the copy page at either end to the real page once scrolling
// stops, so paging wraps around both ways, and reports the item position to an indicator listener.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorPageChangeListener;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener == null) return;
                // The indicator follows whichever page covers more of the pager.
                int shown = positionOffset > 0.5f ? position + 1 : position;
                indicatorPageChangeListener.onIndicatorProgress(toListPosition(shown), positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(toListPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) wrapAround();
            }
        });
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        indicatorPageChangeListener = listener;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // A looping adapter starts on its first real page, not on the copy of the last one.
        if (adapter instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) adapter).isLooping()) {
            setCurrentItem(1, false);
        }
    }

    private int toListPosition(int position) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).toListPosition(position);
        }
        return position;
    }

    // On a copy page, moves without animation to the real page showing the same item.
    private void wrapAround() {
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof LoopingPagerAdapter) || !((LoopingPagerAdapter<?>) adapter).isLooping()) return;
        int count = ((LoopingPagerAdapter<?>) adapter).getListCount();
        if (getCurrentItem() == 0) {
            setCurrentItem(count, false);
        } else if (getCurrentItem() == count + 1) {
            setCurrentItem(1, false);
        }
    }
}
