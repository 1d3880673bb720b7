/*
 * Shows the sounds stored in the SoundDatabase singleton as rows with a name, a play button and a
 * delete button. Inserts and deletes write to the database first. Each then re-queries all sounds
 * and passes the new cursor to changeCursor, which closes the old one and redraws the list. Play
 * looks up the sound for the row and hands it to the OnSoundChosenListener given to the
 * constructor.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundDatabase;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.OnSoundChosenListener;
import com.brivanix.library.context.AppContext;

/**
 * Lists saved sounds from SoundDatabase. initialCursor keeps only the cursor given to the constructor.
 */
public class SoundBankAdapter extends CursorRecyclerAdapter {

    OnSoundChosenListener player;
    private SoundDatabase soundBank;
    private Cursor initialCursor;

    public SoundBankAdapter(Cursor cursor, OnSoundChosenListener player) {
        super(cursor);
        this.initialCursor = cursor;
        soundBank = SoundDatabase.getInstance();
        this.player = player;
    }

    public void updateSoundBank(String text, float startTime, float endTime, float duration) {
        soundBank.insertSound(text, startTime, endTime, duration);
        // The sound is stored first, then the list is re-queried. The previous cursor is returned
        // by swapCursor and closed by changeCursor.
        changeCursor(soundBank.queryAll());
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        SoundBankViewHolder viewHolder = (SoundBankViewHolder) holder;
        // onBindViewHolder has already moved the cursor to this row, so the name is read from the
        // current position.
        viewHolder.indexText.setText(cursor.getString(cursor.getColumnIndex(SoundDatabase.nameColumn)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SoundBankViewHolder(LayoutInflater.from(AppContext.getContext())
                .inflate(R.layout.sound_bank_list_item, parent, false));
    }

    private final class SoundBankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView playButton;
        ImageView deleteButton;
        TextView indexText;

        /**
         * Both buttons share this holder as their click listener, and onClick tells them apart by
         * view id.
         */
        SoundBankViewHolder(View view) {
            super(view);
            playButton = view.findViewById(R.id.sound_play_index);
            deleteButton = view.findViewById(R.id.sound_delete_index);
            indexText = view.findViewById(R.id.sound_index);
            playButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // sounds are looked up by the item's position plus one
            int id = view.getId();
            if (id == R.id.sound_delete_index) {
                // For the second row, position 1, this deletes sound 1 + 1 = 2. The re-query that
                // follows rebuilds every row, so the positions of the remaining rows shift to
                // match the new cursor.
                soundBank.deleteSound(getAdapterPosition() + 1);
                changeCursor(soundBank.queryAll());
            } else if (id == R.id.sound_play_index) {
                // The sound is fetched from the database at click time, not from the cursor row
                // bound to this holder.
                player.onSoundChosen(soundBank.getSound(getAdapterPosition() + 1));
            }
        }
    }

}
