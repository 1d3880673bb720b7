/*
 * Shows each stored sound as a row with a position-based icon and its name. A tap on the icon
 * looks up the sound in the SoundDatabase singleton by the row's position plus one and passes it
 * to the OnSoundChosenListener. ItemSpacingDecoration can be added to the RecyclerView to insert a
 * fixed gap before every item but the first.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.adapter;

import android.database.Cursor;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundDatabase;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundModel;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.OnSoundChosenListener;
import com.brivanix.library.context.AppContext;

public class SoundListAdapter extends CursorRecyclerAdapter {

    OnSoundChosenListener player;
    SoundDatabase soundBank;
    Cursor initialCursor;
    SoundModel soundTable;

    public SoundListAdapter(Cursor cursor, OnSoundChosenListener player) {
        super(cursor);
        initialCursor = cursor;
        this.player = player;
        soundTable = new SoundModel();
        soundBank = SoundDatabase.getInstance();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        SoundItemViewHolder viewHolder = (SoundItemViewHolder) holder;
        // icons are named by the 1-based row position
        int res = AppContext.getContext().getResources().getIdentifier("record_icon_sound" + (cursor.getPosition() + 1) + "_nor_middle",
                "drawable",
                AppContext.getContext().getPackageName());
        // For a cursor at position 2 the drawable looked up is record_icon_sound3_nor_middle.
        // getIdentifier yields 0 when no drawable has that name.
        viewHolder.image.setImageResource(res);
        String name = cursor.getString(cursor.getColumnIndex(SoundDatabase.nameColumn));
        viewHolder.label.setText(name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SoundItemViewHolder(LayoutInflater.from(AppContext.getContext())
                .inflate(R.layout.sound_recycler_item, parent, false));
    }

    private final class SoundItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        ImageView image;
        TextView label;

        SoundItemViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.sound_item_img);
            label = (TextView) view.findViewById(R.id.sound_item_text);
            // The cast requires the image's parent in sound_recycler_item to be a RelativeLayout.
            // The added rule centers the image inside that parent.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(params);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // A tap on the first item, position 0, fetches sound 1. The sound comes from the
            // database, not from the bound cursor row.
            player.onSoundChosen(soundBank.getSound(getAdapterPosition() + 1));
        }


    }

    /**
     * Adds a left gap before every item except the first.
     */
    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Offsets are in pixels. Only position 0 gets none, so with a spacing of 8 every later
            // item starts 8 pixels to the right. getChildAdapterPosition returns -1 for views
            // without an adapter position, and those also get the gap.
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.left = spacing;
            }
        }
    }
}
