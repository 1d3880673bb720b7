/*
 * Feeds a RecyclerView with one fixed-width image cell per VideoEditInfo and loads each image with
 * Glide. When useThumbnails is set, cell n shows a numbered file under thumbDir. Otherwise the
 * cell loads the entry's own path as a file URI. Entries are appended through addVideo, which
 * announces only the new position.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoEditInfo;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VideoEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<VideoEditInfo> videos = new ArrayList<>();
    private LayoutInflater inflater;
    private int thumbWidth;
    private String thumbDir = null;
    /**
     * Read on each bind, so changing it does not rebind cells already on screen.
     */
    boolean useThumbnails = false;

    public VideoEditAdapter(Context context, int width, String thumbPath) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.thumbWidth = width;
        this.thumbDir = thumbPath;
    }

    /**
     * Numbers are one-based and zero-padded to six digits, so position 0 gives /thunmb/000001,
     * which onBindViewHolder appends to thumbDir.
     */
    private String buildThumbPath(int start){
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder, Locale.getDefault());
        String pattern = "/thunmb/%06d";
        return formatter.format(pattern, start).toString();
    }

    /**
     * Returns the backing list itself, so changes made through it are not announced to the
     * RecyclerView.
     */
    public List<VideoEditInfo> getVideos() {
        return videos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.recycler_item, parent, false);
        return new VideoViewHolder(v);
    }

    public void setUseThumbnails(boolean useThumbnails) {
        this.useThumbnails = useThumbnails;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder vh = (VideoViewHolder) holder;
        if (useThumbnails){
            Glide.with(context).load(thumbDir + buildThumbPath(position + 1)).into(vh.thumbnail);
        }else {
            Glide.with(context).load("file://" + videos.get(position).path).into(vh.thumbnail);
        }

    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void addVideo(VideoEditInfo video) {
        videos.add(video);
        // Only the appended position is announced, so existing cells are not rebound.
        notifyItemInserted(videos.size() - 1);
    }

    private final class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.id_index_gallery_item_image);
            // Every cell's image is set to the width passed to the constructor. The cast requires
            // the image's parent in recycler_item to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            layoutParams.width = thumbWidth;
            thumbnail.setLayoutParams(layoutParams);
        }
    }
}
