/*
 * Builds a vertical card: a RecTopView banner with the acting icon and tip, then a row of two
 * equal-width cells, each a cover above a one-line title. bindData casts the item to VideoPair,
 * fills cell 0 from the left work and cell 1 from the right, and hides the banner's divider for
 * list position 0.
 */
package com.brivanix.kuaiya.ui.view.actingcard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.VideoPair;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.reviewcard.RecTopView;
import com.bumptech.glide.RequestManager;

/**
 * Recommendation card for a pair of acting works: a RecTopView banner above the two works side by
 * side (cover and title). A click on the left work reports child id 7, on the right one 8.
 */
public class RecActingCardView extends LinearLayout {
    private final RecTopView topView;
    /**
     * Index 0 is the left work and 1 the right; the three arrays share these indices.
     */
    private final View[] cells = new View[2];
    private final ImageView[] thumbs = new ImageView[2];
    private final TextView[] titles = new TextView[2];

    public RecActingCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        topView = new RecTopView(context);
        topView.setIcon(R.drawable.ic_rec_top_acting);
        topView.setTip(R.string.card_tip_acting);
        addView(topView);
        LinearLayout row = new LinearLayout(context);
        // Half the screen width; covers are 1.6 times that tall, so a 1080 px screen gives 540 and
        // 864 px.
        int width = getResources().getDisplayMetrics().widthPixels / 2;
        for (int i = 0; i < 2; i++) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(VERTICAL);
            thumbs[i] = new ImageView(context);
            thumbs[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbs[i], new LayoutParams(LayoutParams.MATCH_PARENT, (int) (width * 1.6)));
            titles[i] = new TextView(context);
            titles[i].setSingleLine(true);
            titles[i].setPadding(8, 8, 8, 8);
            cell.addView(titles[i]);
            cells[i] = cell;
            // Width 0 with weight 1 splits the row evenly between the two cells.
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(row);
    }

    public void bindData(ViewTypeItem item, ProfileManager profileManager, final int position,
            final ItemChildListener listener, RequestManager requestManager) {
        VideoPair pair = (VideoPair) item;
        // Only the card at position 0 hides the divider above it.
        topView.setDividerHidden(position == 0);
        // The array order matches the cell indices; both works are dereferenced below, so neither
        // may be null.
        RecommendModel[] works = {pair.left, pair.right};
        for (int i = 0; i < 2; i++) {
            // 7 for the left cell and 8 for the right; it is declared inside the loop so each
            // click listener keeps its own id.
            final int childId = 7 + i;
            requestManager.load(works[i].thumbnailUrl).placeholder(R.color.gray_EFEFEF).into(thumbs[i]);
            titles[i].setText(works[i].name);
            cells[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemChildClick(position, childId, v);
                }
            });
        }
    }
}
