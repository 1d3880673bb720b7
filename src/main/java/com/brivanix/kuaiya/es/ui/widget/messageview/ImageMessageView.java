/*
 * Chat row for image messages. It inflates the sent or received picture layout, sizes the picture
 * to the image's ratio, loads the image, and reuses BaseMessageView for taps, retry and send
 * state. bind takes the holder from the tag and calls bindImage. bindImage sizes the views and
 * wires the container tap, then handles a received image's download progress itself and hands a
 * sent image to bindMessageState. Each state override adds hiding loadingView, and loadImage picks
 * Glide for remote-only images and ImageLoaderManager when a local path exists.
 */
package com.brivanix.kuaiya.es.ui.widget.messageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.download.progress.DownloadProgressManager;
import com.brivanix.kuaiya.es.ui.activity.ShowBigImage;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter.ViewHolder;
import com.brivanix.kuaiya.es.ui.chat2.MessageSender;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.es.ui.message.FileMessage;
import com.brivanix.kuaiya.es.ui.message.ImageMessage;
import com.brivanix.kuaiya.image.CacheKey;
import com.brivanix.kuaiya.ui.activity.gallery.ChatGalleryActivity;
import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.StorageFiles;
import com.easemob.chat.EMMessage;

public class ImageMessageView extends BaseMessageView {
    /**
     * Longest picture side in pixels. The value 200 holds only until the constructor reads
     * dm_chat_image_max_edge.
     */
    private int maxImageEdge = 200;
    private Context context2;
    Handler handler2;

    public ImageMessageView(final Context context, EMMessage.Direct direct) {
        super(context);
        handler2 = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) getTag();
                switch (msg.what) {
                    case 4:
                        holder.progressView.setVisibility(View.GONE);
                        holder.timestamp.setVisibility(View.GONE);
                        handler2.sendEmptyMessage(3);
                        break;

                    default:
                        break;
                }
            }
        };

        context2 = context;
        maxImageEdge = context.getResources().getDimensionPixelSize(R.dimen.dm_chat_image_max_edge);
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The direction picks the layout once, at construction, so a row built for one direction
        // should only be bound to messages of that direction.
        if (direct == EMMessage.Direct.SEND) {
            mInflater.inflate(R.layout.easemod_row_sent_picture, this);
        } else mInflater.inflate(R.layout.easemod_row_received_picture, this);
    }

    /**
     * Needs the ViewHolder tag to be set already. holder.messageIndex becomes the position stored
     * on progressView and in the image's CacheKey.
     */
    public void bind(final EMMessage message, String lastMsgId, DownloadProgressManager.ProgressEntry entry) {
        final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) getTag();
        bindImage(message, holder, holder.messageIndex, lastMsgId, this, entry);
        setClickListeners(message, holder);
    }

    private void bindImage(final EMMessage message, final ChatAdapter.ViewHolder holder, int pos, final String to, View view, DownloadProgressManager.ProgressEntry entry) {
        holder.progressView.setTag(pos);
        String sendPath = null, receivePath = null, remotePath = null, thumbRemotePath = null, thumbPath = null;
        double ratio = 1.0;
        ImageMessage imageMessage = new ImageMessage(message);
        // Paths and ratio are filled only for file messages as MessageUtils judges them. Otherwise
        // every path stays null and ratio stays 1.0, which sizes the picture as a square. For a
        // sent message receivePath is sendPath, so mediaPath is always the local file.
        if (MessageUtils.isFileMessage(message)) {
            sendPath = imageMessage.sendPath;
            if (message.direct == EMMessage.Direct.RECEIVE) {
                receivePath = imageMessage.recvPath;
            } else {
                receivePath = sendPath;
            }
            remotePath = imageMessage.url;
            thumbRemotePath = imageMessage.thumbUrl;
            thumbPath = imageMessage.thumbPath;
            ratio = imageMessage.ratio;
        } else {
            Logger.logError("TXTMessageView", "Alert! Don't use SDK's message type.");
        }
        final String mediaPath = receivePath;

        // update image layout
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.pictureView
                .getLayoutParams();
        RelativeLayout.LayoutParams cover_lp = (RelativeLayout.LayoutParams) holder.sendCover
                .getLayoutParams();
        FrameLayout.LayoutParams image_parent_lp = (FrameLayout.LayoutParams) holder.pictureParent.getLayoutParams();
        //宽图
        if (ratio > 1) {
            // Wide image: width is fixed at maxImageEdge and height is derived. With a 400 px edge
            // and ratio 2.0, the picture, cover and parent all become 400 x 200.
            lp.width = maxImageEdge;
            lp.height = (int) (lp.width / ratio);
            cover_lp.width = maxImageEdge;
            cover_lp.height = (int) (lp.width / ratio);
            image_parent_lp.width = maxImageEdge;
            image_parent_lp.height = (int) (lp.width / ratio);

        } else {
            // Tall or square image: height is fixed and width is derived. With a 400 px edge and
            // ratio 0.5, the picture and cover become 200 x 400, while the parent stays 400 x 400.
            lp.height = maxImageEdge;
            lp.width = (int) (lp.height * ratio);
            cover_lp.height = maxImageEdge;
            cover_lp.width = (int) (ratio * lp.height);
            image_parent_lp.width = maxImageEdge;
            image_parent_lp.height = maxImageEdge;
        }
        // The layout param objects were changed in place, and setting them back on the views is
        // what applies the new sizes.
        holder.pictureView.setLayoutParams(lp);
        holder.sendCover.setLayoutParams(cover_lp);
        holder.pictureParent.setLayoutParams(image_parent_lp);


        if (holder.container != null) {
            final String finalRemotePath = remotePath;
            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // z_msg_type 0 opens nothing. Otherwise a message with a media path opens
                    // ChatGalleryActivity, except a received one without z_msg_r_path, which shows
                    // the outdated toast instead. Without a media path, ShowBigImage gets the
                    // remote URL. Any tap on a received, unacked message outside a group chat sets
                    // isAcked.
                    int type = message.getIntAttribute("z_msg_type", 0);
                    if (type != 0) {
                        if (!TextUtils.isEmpty(MessageSender.getMediaPath(message))) {
                            if (message.direct == EMMessage.Direct.RECEIVE && message.getStringAttribute("z_msg_r_path", null) == null) {
                                Toast.makeText(context2, R.string.easemod_dev_outdate, Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            intent = new Intent(context2, ChatGalleryActivity.class);
                            intent.putExtra("message", message);
                            intent.putExtra("to", to);
                            intent.putExtra("chatType", message.getChatType());
                        } else {
                            // 查看大图页面
                            intent = new Intent(context2, ShowBigImage.class);
                            intent.putExtra("remotepath", finalRemotePath);
                        }
                    }
                    if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked && message.getChatType() != EMMessage.ChatType.GroupChat) {
                        try {
                            message.isAcked = true;
                        } catch (Exception e) {

                        }
                    }

                    if (intent != null) {
                        context2.startActivity(intent);
                    }
                }
            });
        }


        // The retry action uses mediaPath, which is recvPath for received images and sendPath for
        // sent ones.
        setRetryListener(holder, message, mediaPath);
        // Starts from a neutral state, so a recycled row doesn't keep the spinner or percentage of
        // its previous message.
        hideProgress(holder);

        if (message.direct == EMMessage.Direct.RECEIVE) {
            // A received image counts as present when recvPath is set and the file exists.
            // Non-file messages also take this branch, because no local file is checked for them.
            boolean isFile = !TextUtils.isEmpty(mediaPath) && StorageFiles.fromPath(mediaPath).exists();
            if (isFile || !MessageUtils.isFileMessage(message)) {
                // While the message is INPROGRESS only the placeholder shows; otherwise the remote
                // thumbnail loads over it.
                if (message.status == EMMessage.Status.INPROGRESS) {
                    holder.pictureView.setImageDrawable(new ColorDrawable(placeholderColor));
                } else {
                    // load image first
                    holder.loadingView.setVisibility(View.GONE);
                    holder.pictureView.setImageDrawable(new ColorDrawable(placeholderColor));
                    loadImage(null, holder.pictureView, null, thumbRemotePath, pos);
                }
            } else {
                // received messages
                holder.pictureView.setImageDrawable(new ColorDrawable(placeholderColor));
                // The file is not downloaded yet, so the remote thumbnail is shown and progress
                // comes from the entry, which is taken from downloadReader when none was passed.
                loadImage(null, holder.pictureView, null, thumbRemotePath, pos);

                if (entry == null) {
                    try {
                        entry = downloadReader.getMessageSlot(message, view);
                    } catch (Exception e) {
                    }
                }

                // Status 1 or 2 shows the spinner and the entry's percent cast to int; for
                // example, 37.8 shows "37%". Statuses -1 and 8 change nothing. Any other status
                // shows the failed look, with the action view visible for retry.
                if (entry != null && entry.status != -1) {
                    if (entry.status == 2 ||
                            entry.status == 1) {
                        holder.loadingView.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.timestamp.setVisibility(View.VISIBLE);
                        holder.timestamp.setText((int) entry.percent + "%");
                        holder.setProgress((int) entry.percent, true);
                    } else if (entry.status != 8) {
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.setProgress(message.progress, false);
                        holder.timestamp.setVisibility(View.GONE);
                        holder.actionView.setVisibility(View.VISIBLE);
                        if (message.direct == EMMessage.Direct.SEND) {
                            holder.statusIcon.setVisibility(View.VISIBLE);
                        }
                        holder.loadingView.setVisibility(View.GONE);
                    }
                } else {
                    new FileMessage(message);
                }
            }
        } else {
            String localFilePath = sendPath;
            boolean isFile = localFilePath != null && StorageFiles.fromPath(localFilePath).exists();
            if (isFile) {
                // With a thumbnail or local path, loadImage goes through ImageLoaderManager; when
                // both are empty, it uses Glide with remotePath.
                loadImage(thumbPath, holder.pictureView,
                        localFilePath, remotePath, pos);
            } else {
                loadImage(thumbPath, holder.pictureView,
                        localFilePath, remotePath, pos);

            }
            // The base class handles the send state: the progress timer, failure display and
            // resend.
            bindMessageState(message, holder, entry, view, localFilePath, pos);
        }
    }

    /**
     * Each state override applies the base visibility first and then hides loadingView. Layouts
     * without a loadingView skip that step.
     */
    @Override
    protected void hideProgress(ViewHolder holder) {
        super.hideProgress(holder);
        if (holder.loadingView != null)
            holder.loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void showSucceeded(ViewHolder holder, EMMessage message) {
        super.showSucceeded(holder, message);
        if (holder.loadingView != null)
            holder.loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void showFailed(ViewHolder holder, EMMessage message) {
        super.showFailed(holder, message);
        if (holder.loadingView != null)
            holder.loadingView.setVisibility(View.GONE);

    }

    @Override
    protected void showInProgress(ViewHolder holder, EMMessage message) {
        super.showInProgress(holder, message);
        if (holder.loadingView != null)
            holder.loadingView.setVisibility(View.GONE);
    }


    /**
     * For a remote-only image, the tag is cleared before Glide loads into the view. For a local
     * image, a CacheKey tag holds pos; an existing key is reused and a new one is created only
     * when the tag isn't a CacheKey, before ImageLoaderManager displays it as CLOUD_IMAGE. Always
     * returns true.
     */
    private boolean loadImage(final String thumbernailPath, final ImageView iv, final String localFullSizePath, String remoteDir, final int pos) {
        if (TextUtils.isEmpty(thumbernailPath) && TextUtils.isEmpty(localFullSizePath)) {
            iv.setTag(null);
            Glide.with(getContext())
                    .load(remoteDir).into(iv);
        } else {
            final Object tag = iv.getTag();
            if (tag != null && tag instanceof CacheKey) {
                CacheKey key = (CacheKey) tag;
                key.value = pos;
            } else {
                CacheKey key = new CacheKey();
                iv.setTag(key);
                key.value = pos;
            }
            appSettings.displayCloudImage(localFullSizePath, thumbernailPath, "CLOUD_IMAGE", iv);
        }

        return true;
    }


}
