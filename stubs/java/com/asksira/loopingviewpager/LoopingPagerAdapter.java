// Stands in for LoopingViewPager's pager adapter (com.asksira.loopingviewpager): a PagerAdapter over
// a list that, when infinite, adds a copy of the last item before the first and of the first after
// the last, so LoopingViewPager can wrap around. Subclasses only make the page view for an item.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected final Context context;
    protected final List<T> itemList;
    private final boolean isInfinite;

    public LoopingPagerAdapter(Context context, List<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    // Returns the page view for itemList's item at listPosition; the adapter adds it to container.
    protected abstract View createView(ViewGroup container, int listPosition);

    public int getListCount() {
        return itemList.size();
    }

    // A single item has nothing to loop over.
    boolean isLooping() {
        return isInfinite && itemList.size() > 1;
    }

    // Pager position 0 is the last item, 1..n the items, n + 1 the first item again.
    int toListPosition(int position) {
        if (!isLooping()) return position;
        int count = itemList.size();
        return (position - 1 + count) % count;
    }

    @Override
    public int getCount() {
        return isLooping() ? itemList.size() + 2 : itemList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(container, toListPosition(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
