/*
 * Turns each emoji name into a fixed-size square ImageView for one grid page. Each name is looked
 * up at bind time as a drawable resource of the app's own package.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of the emoji grid: each item is the name of an emoji drawable (or "delete_expression").
 */
public class EmojiGridAdapter extends ArrayAdapter<String> {
    private final int itemSize;

    public EmojiGridAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
        // 40 dp converted to pixels: at density 2.0 each cell is 80 by 80.
        itemSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes every recycled view is one this method created.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // getIdentifier looks the name up by string on every bind; a name with no matching
        // drawable yields 0.
        imageView.setImageResource(getContext().getResources().getIdentifier(getItem(position), "drawable",
                getContext().getPackageName()));
        return imageView;
    }
}
