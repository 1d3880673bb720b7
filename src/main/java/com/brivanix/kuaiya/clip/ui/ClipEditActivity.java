/*
 * Lets the user apply lens and sound effects to a list of clips handed over by a calling activity,
 * then exports each edited clip and returns the updated list. The list arrives as the serializable
 * "data" extra, and onCreate wraps each entry in a ClipItemEditor that creates its ClipProcessor
 * inside the shared editorFrame the first time the clip is selected. Three horizontal lists drive
 * the screen: tapping a clip sets clipIndex, holding an effect acts on clips[clipIndex], and the
 * thumbnail strip shows that clip's frames. Play state, seek bar and cover image are shared by all
 * clips and reset by selectClip. Compositing runs through finishIfAllDone, which exports clips one
 * after another and finishes with RESULT_OK once every editor is ready.
 */
package com.brivanix.kuaiya.clip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.effect.ClipProcessListener;
import com.brivanix.kuaiya.clip.effect.ClipProcessor;
import com.brivanix.kuaiya.clip.effect.EffectResources;
import com.brivanix.kuaiya.data.ClipEditInfo;
import com.brivanix.kuaiya.util.ScreenInfo;

import java.io.Serializable;
import java.util.List;

public class ClipEditActivity extends Activity {

    /**
     * The list is cast to Serializable for the Intent, so its runtime class must implement it;
     * onCreate reads it back under the same "data" key.
     */
    static public void start(Activity activity, List<ClipEditInfo> data, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ClipEditActivity.class).putExtra("data",
                (Serializable) data), requestCode);
    }

    /**
     * clipIndex is the clip that every play, seek, effect and revoke action targets; effectType
     * picks the row of effectTable, 0 from the lens tab and 1 from the sound tab.
     */
    private int clipIndex, effectType;
    private ThumbAdapter thumbAdapter;
    private boolean playing;
    private List<ClipEditInfo> editInfos;
    /**
     * Holds one editor per entry of editInfos in the same order, so adapter positions and
     * clipIndex index both arrays alike.
     */
    private ClipItemEditor[] clips;

    private FrameLayout editorFrame;
    private ImageView coverView, playButton, selectedClipView;
    private SeekBar seekBar;
    /**
     * Starts as the lens tab but is reassigned to whichever tab is currently selected.
     */
    private View lensTab;
    /**
     * Non-null once compositing has started; later presses reuse it instead of starting a second
     * export chain.
     */
    private Dialog progressDialog;

    /**
     * Both the item count and the binding read effectTable[effectType], so any change to
     * effectType must be followed by notifyDataSetChanged, as selectEffectTab does.
     */
    class EffectAdapter extends RecyclerView.Adapter {

        // Each entry: icon, label, effect id (-1 clears the sound, below 1000 a lens effect,
        // from 1000 on a sound index offset by 1000)
        final int[][][] effectTable = new int[][][] {
                {
                        {R.drawable.record_tx_dd, R.string.effect_quake, 1},
                        {R.drawable.record_tx_hj, R.string.effect_illusion, 3},
                        {R.drawable.record_tx_jq, R.string.effect_surprise, 0},
                        {R.drawable.record_tx_jz, R.string.effect_nervous, 2},
                },
                {
                        {R.drawable.record_tx_music_no, R.string.effect_none, -1},
                        {R.drawable.record_tx_music_applause, R.string.effect_applaud, 1000},
                        {R.drawable.record_tx_music_bang, R.string.effect_bang, 1001},
                        {R.drawable.record_tx_music_hh, R.string.effect_cheer, 1002},
                        {R.drawable.record_tx_music_crow, R.string.effect_crow, 1003},
                        {R.drawable.record_tx_music_laugh, R.string.effect_laugh, 1004},
                        {R.drawable.record_tx_music_wow, R.string.effect_wow, 1005},
                }
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEffect((EffectHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEffectHolder(parent, viewType);
        }

        public EffectHolder createEffectHolder(ViewGroup parent, int viewType) {
            return new EffectHolder(getLayoutInflater().inflate(R.layout.list_effect_item, parent, false));
        }

        public void bindEffect(EffectHolder holder, int position) {
            holder.bindConfig(effectTable[effectType][position]);
        }

        @Override
        public int getItemCount() {
            return effectTable[effectType].length;
        }
    }

    /**
     * Effects apply only while an item is held: pressing starts the effect and playback, and
     * releasing or cancelling stops both, so the user sees the effect live on the current clip.
     */
    class EffectHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        int[] config;

        public EffectHolder(View itemView) {
            super(itemView);
            itemView.setOnTouchListener(this);
        }

        public void bindConfig(int[] config) {
            this.config = config;
            TextView tv = (TextView) itemView;
            tv.setText(this.config[1]);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, this.config[0], 0, 0);
        }

        /**
         * Returning true consumes the whole gesture, which is what makes UP and CANCEL arrive
         * after DOWN; touches before any bind are swallowed. Example: holding the bang item (1001)
         * sets sound index 1, and releasing calls removeLastEffect, which stops that sound; the
         * none item (-1) clears the sound on press and only pauses on release.
         */
        public boolean onTouch(View v, MotionEvent event) {
            if (this.config == null) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (config[2] == -1) {
                        clips[clipIndex].setSoundPath(null);
                    } else {
                        if (config[2] < 1000) {
                            // Lens effects raise pendingCount so the revoke button can undo them
                            // later; sound effects are not counted.
                            clips[clipIndex].startEffect(config[2]);
                        } else {
                            clips[clipIndex].setSoundPath(EffectResources.getSoundPath(itemView.getContext(),
                                    config[2] - 1000));
                        }
                    }
                    setPlaying(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (config[2] != -1) {
                        if (config[2] < 1000) {
                            clips[clipIndex].stopEffect(config[2]);
                        } else {
                            clips[clipIndex].removeLastEffect();
                        }
                    }
                    setPlaying(false);
                    break;
            }
            return true;
        }

    }

    /**
     * Always shows ten slots for the current clip, matching the ten thumbnails requested in
     * prepare; slots not yet delivered bind a null bitmap.
     */
    class ThumbAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumb((ThumbHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThumbHolder(parent, viewType);
        }

        public ThumbHolder createThumbHolder(ViewGroup parent, int viewType) {
            return new ThumbHolder(getLayoutInflater().inflate(R.layout.list_clip_thumb, parent,
                    false));
        }

        public void bindThumb(ThumbHolder holder, int position) {
            holder.setBitmap(clips[clipIndex].thumbs[position]);
        }

        @Override
        public int getItemCount() {
            return 10;
        }
    }

    class ThumbHolder extends RecyclerView.ViewHolder {

        public ThumbHolder(View itemView) {
            super(itemView);
        }

        public void setBitmap(Bitmap bitmap) {
            ImageView iv = (ImageView) itemView;
            iv.setImageBitmap(bitmap);
        }
    }

    /**
     * Wraps one clip. Every action is a no-op until prepare has created the player, and the player
     * is kept afterwards, so returning to a clip reuses its processor and view. ready marks the
     * clip as finished for compositing; path starts as the source path and becomes the export
     * target.
     */
    class ClipItemEditor implements ClipProcessListener {
        final ClipEditInfo info;
        final Bitmap[] thumbs = new Bitmap[10];
        boolean ready;
        View view;

        ClipProcessor player;
        /**
         * Number of lens effects started since the last revoke, and so the number of undoEffect
         * calls undoEffects issues.
         */
        int pendingCount;
        String path;

        public ClipItemEditor(ClipEditInfo clipEditInfo) {
            info = clipEditInfo;
            path = info.path;
        }

        public void play() {
            if (player != null) {
                player.play();
            }
        }

        public void pause() {
            if (player != null) {
                player.pause();
            }
        }

        public void startEffect(int effectId) {
            if (player != null) {
                player.startEffect(effectId);
                pendingCount++;
            }
        }

        public void stopEffect(int effectId) {
            if (player != null) {
                player.stopEffect(effectId);
            }
        }

        public void undoEffects() {
            if (player != null) {
                while (pendingCount > 0) {
                    player.undoEffect();
                    pendingCount--;
                }
            }
        }

        public void setSoundPath(String soundPath) {
            if (player != null) {
                player.setSound(soundPath);
            }
        }

        public void removeLastEffect() {
            if (player != null) {
                player.stopSound();
            }
        }

        /**
         * Converts the 0–100 seek bar value to a time. Example: a duration of 8000 at 25 gives
         * 8000 * 25 / 100 = 2000.
         */
        public void seekTo(int seekPer100) {
            if (player != null) {
                player.seekTo(player.getDuration() * seekPer100 / 100L);
            }
        }

        /**
         * Called from onDestroy for every clip; thumbnails are recycled and the player paused.
         */
        public void release() {
            for (Bitmap b : thumbs) {
                if (b != null) {
                    b.recycle();
                }
            }
            if (player != null) {
                player.pause();
            }
        }

        /**
         * On first use the processor is built inside editorFrame, and the frame's last child right
         * after that is taken as this clip's view. Later calls bring that view back to the top and
         * rebind the thumbnails. Either way the cover and then the play button are raised above
         * it, in that order so the button stays topmost.
         */
        public void prepare() {
            if (player == null) {
                player = new ClipProcessor(ClipEditActivity.this, editorFrame, info.path);
                view = editorFrame.getChildAt(editorFrame.getChildCount() - 1);
                int thumbSize = ScreenInfo.dpToPx(40.0F);
                player.prepare(10, thumbSize, thumbSize, this);
            } else {
                editorFrame.bringChildToFront(view);
                thumbAdapter.notifyDataSetChanged();
            }

            coverView.setVisibility(View.VISIBLE);
            editorFrame.bringChildToFront(coverView);
            editorFrame.bringChildToFront(playButton);
        }

        /**
         * A clip whose player was never created has nothing to export and counts as ready at once,
         * keeping its original path. Otherwise export starts and ready stays false until
         * onEffectFinished. Example: "/a/b/clip.mp4" gives "/a/b/clip_effect.mp4"; the file name
         * is expected to contain a dot, since its last dot splits name from extension.
         */
        public void exportWithEffects() {
            if (player != null) {
                // Output goes next to the source as "<name>_effect.<ext>"
                int slash = info.path.lastIndexOf('/');
                path = info.path.substring(0, slash + 1);
                String name = info.path.substring(slash + 1);
                int dot = name.lastIndexOf(".");
                path = path.concat(name.substring(0, dot)).concat("_effect")
                        .concat(name.substring(dot));
                player.export(path);
                ready = false;
            } else {
                ready = true;
            }
        }

        /**
         * Only indices 0–9 fit the thumbs array; any other bitmap is recycled at once since
         * nothing keeps a reference to it.
         */
        @Override
        public void onThumbnailReady(int index, long timeMs, Bitmap bitmap) {
            if (index < 10) {
                thumbs[index] = bitmap;
            } else {
                bitmap.recycle();
            }
        }

        @Override
        public void onLoadProgress(float percent) {
        }

        /**
         * An error code of 0 refreshes the thumbnail strip; other codes are ignored.
         */
        @Override
        public void onEffectError(int errCode, String msg) {
            if (errCode == 0) {
                thumbAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onEffectProgress(float percent) {
        }

        /**
         * On success the shared ClipEditInfo, which editInfos also holds and which is returned to
         * the caller, now points at the exported file; on failure it keeps its old path. Either
         * way the clip counts as ready and the chain moves on.
         */
        @Override
        public void onEffectFinished(int errCode, String msg) {
            if (errCode == 0) {
                info.path = path;
            }
            ready = true;
            finishIfAllDone();
        }

        /**
         * Maps the playback position onto the same 0–100 scale seekTo reads. Example: 3000 of
         * 12000 gives 25.
         */
        @Override
        public void onPlaybackProgress(int current) {
            if (player != null) {
                seekBar.setProgress((int) (current * 100 / player.getDuration()));
            }
        }

        @Override
        public void onPlaybackComplete() {
            setPlaying(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_edit);
        getWindow().getDecorView().setBackgroundResource(R.drawable.bg_effect_container);

        // Must be the List put in by start; the unchecked cast relies on that.
        editInfos = (List<ClipEditInfo>) getIntent().getSerializableExtra("data");

        // Built before any adapter is set, since ClipAdapter reads clips.length and the other
        // adapters read clips[clipIndex].
        clips = new ClipItemEditor[editInfos.size()];
        for (int i = 0; i < clips.length; i++) {
            clips[i] = new ClipItemEditor(editInfos.get(i));
        }

        editorFrame = (FrameLayout) findViewById(R.id.editor);

        RecyclerView rv = (RecyclerView) findViewById(R.id.clips);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new ClipAdapter());

        rv = (RecyclerView) findViewById(R.id.thumbs);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter((thumbAdapter = new ThumbAdapter()));

        final EffectAdapter effectAdapter = new EffectAdapter();
        rv = (RecyclerView) findViewById(R.id.items);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(effectAdapter);

        findViewById(R.id.sound_effect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipEditActivity.this.selectEffectTab(1, v, effectAdapter);
            }
        });

        lensTab = findViewById(R.id.lens_effect);
        lensTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipEditActivity.this.selectEffectTab(0, v, effectAdapter);
            }
        });
        lensTab.setSelected(true);

        coverView = (ImageView) editorFrame.findViewById(R.id.cover);

        playButton = (ImageView) editorFrame.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar sb) {
                clips[clipIndex].seekTo(sb.getProgress());
            }

            public void onStartTrackingTouch(SeekBar sb) {
            }

            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipEditActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.composite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipEditActivity.this.startComposite();
            }
        });
        findViewById(R.id.revoke).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clips[clipIndex].setSoundPath(null);
                clips[clipIndex].undoEffects();
            }
        });

        // Needs at least one clip, and must stay after seekBar, coverView and playButton are
        // found, because selectClip and setPlaying use them.
        selectClip(0);

        EffectResources.prepare(this);
    }

    @Override
    protected void onDestroy() {
        // Releases every editor, prepared or not; release skips null thumbnails and a missing
        // player.
        for (ClipItemEditor clip : clips) {
            clip.release();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The previous tab is unselected and set to normal weight, the new one selected and bold; then
     * the effect list is reloaded for the new effectType.
     */
    private void selectEffectTab(int effectIndex, View selectedView, EffectAdapter effectAdapter) {
        lensTab.setSelected(false);
        ((TextView) lensTab).setTypeface(null, Typeface.NORMAL);
        lensTab = selectedView;
        lensTab.setSelected(true);
        ((TextView) lensTab).setTypeface(null, Typeface.BOLD);
        effectType = effectIndex;
        effectAdapter.notifyDataSetChanged();
    }

    private void selectClip(int clipIndex) {
        // Pauses the old clip before clipIndex changes, since setPlaying acts on clips[clipIndex];
        // swapping these lines would pause the new clip and leave the old one playing.
        setPlaying(false);
        this.clipIndex = clipIndex;
        playing = false;
        seekBar.setProgress(0);
        clips[this.clipIndex].prepare();
        Glide.with(this).load(clips[clipIndex].info.coverPath).into(coverView);
    }

    /**
     * The first call after a clip is prepared hides the cover; the button shows the stop icon
     * while playing and the play icon otherwise.
     */
    private void setPlaying(boolean play) {
        if (coverView.getVisibility() == View.VISIBLE) {
            coverView.setVisibility(View.INVISIBLE);
        }

        if (play) {
            clips[clipIndex].play();
            playButton.setImageResource(R.drawable.video_btn_stop);
        } else {
            clips[clipIndex].pause();
            playButton.setImageResource(R.drawable.video_btn_play);
        }
        playing = play;
    }

    private void startComposite() {
        if (progressDialog != null) {
            // An export chain is already running; only the dialog is shown again.
            progressDialog.show();
            return;
        }
        // Shown before the chain starts, so the chain's first step runs with the dialog already
        // visible.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.tip_processing), true,
                true);
        progressDialog.setOwnerActivity(this);

        finishIfAllDone();
    }

    // Exports clips one at a time; each export calls back here until all are done
    private void finishIfAllDone() {
        // Clips already ready are skipped, so each callback resumes after the last finished clip.
        // Example with three clips where clip 0 was never opened: clip 0 becomes ready at once,
        // clip 1 starts exporting and the loop returns; its onEffectFinished calls back, clips 0
        // and 1 are skipped, clip 2 exports, and its callback reaches the last index.
        for (int i = 0; i < clips.length; i++) {
            if (!clips[i].ready) {
                clips[i].exportWithEffects();
                if (!clips[i].ready) {
                    return;
                }
            }
            // Reached only when the last clip is ready; the returned list carries the paths
            // updated in place by onEffectFinished.
            if (i == clips.length - 1) {
                this.setResult(Activity.RESULT_OK, new Intent().putExtra("data",
                        (Serializable) editInfos));
                finish();
            }
        }
    }

    /**
     * Back and the cancel button both ask for confirmation; the positive button finishes without
     * setting a result, so the caller gets RESULT_CANCELED.
     */
    public void onBackPressed() {
        AlertDialogHelper.showAlert(this, R.string.tip_delete_effect,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ClipEditActivity.this.finish();
                        }
                    }
                });
    }

    class ClipAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindClip((ClipHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createClipHolder(parent, viewType);
        }

        public ClipHolder createClipHolder(ViewGroup parent, int viewType) {
            return new ClipHolder(getLayoutInflater().inflate(R.layout.list_clip_item, parent,
                    false));
        }

        /**
         * The row at clipIndex becomes the selected view with its overlay cleared, so the
         * highlight matches the current clip when rows are rebound.
         */
        public void bindClip(ClipHolder holder, int position) {
            holder.loadCover(clips[position].info.coverPath);
            if (clipIndex == position) {
                selectedClipView = (ImageView) holder.itemView;
                selectedClipView.setImageResource(0);
            }
        }

        @Override
        public int getItemCount() {
            return clips.length;
        }
    }

    class ClipHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ClipHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * The cover is set as a 6 dp rounded background, leaving the image slot free for the
         * selection overlay that onClick swaps.
         */
        public void loadCover(String path) {
            Glide.with(itemView.getContext()).load(path).asBitmap().into(new ViewTarget<View, Bitmap>(itemView) {

                public void onResourceReady(Bitmap resource,
                        GlideAnimation<? super Bitmap> glideAnimation) {
                    if (resource != null) {
                        RoundedBitmapDrawable rd;
                        rd = RoundedBitmapDrawableFactory.create(itemView.getResources(), resource);
                        rd.setCornerRadius(ScreenInfo.dpToPx(6.0F));
                        itemView.setBackground(rd);
                    }
                }
            });
        }

        /**
         * Moves the highlight: the previous clip gets the shadow overlay and the tapped one none.
         * Tapping the current clip again only refreshes the highlight and does not reset playback.
         */
        public void onClick(View v) {
            if (selectedClipView != null) {
                selectedClipView.setImageResource(R.drawable.shadow_clip_cover);
            }
            selectedClipView = (ImageView) v;
            selectedClipView.setImageResource(0);

            int i = getAdapterPosition();
            if (clipIndex != i) {
                selectClip(i);
            }
        }
    }
}
