/*
 * Generic ViewPager adapter whose pages are the items of a list; subclasses create the page views,
 * while this class removes them and matches views to pages by identity. setData replaces the list,
 * fixes the page count and clears the remembered position. setPrimaryItem reports a position to
 * the listener only when it differs from the last one reported.
 */
package com.brivanix.pic.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of items; tells the OnItemChangeListener when another page becomes current.
 */
public class BasePagerAdapter<T> extends PagerAdapter {
    protected final Context mContext;
    protected List<T> mResources;
    protected int count;
    private int currentPosition = -1;
    private OnItemChangeListener onItemChangeListener;

    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    public BasePagerAdapter(Context context, List<T> resources) {
        mContext = context;
        setData(resources);
    }

    public void setData(List<T> resources) {
        mResources = resources != null ? resources : new ArrayList<T>();
        // getCount returns this snapshot, so changes made to the list afterwards are not seen
        // until setData runs again.
        count = mResources.size();
        // Back to -1 so the next primary page is reported even if its position equals the old one.
        currentPosition = -1;
        notifyDataSetChanged();
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        onItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (currentPosition != position) {
            currentPosition = position;
            if (onItemChangeListener != null) {
                onItemChangeListener.onItemChange(position);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes instantiateItem returned the page view itself, which isViewFromObject also
        // relies on.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
