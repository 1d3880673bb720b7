/*
 * Binds one chat message row to the ChatAdapter.ViewHolder stored as this view's tag, and shows
 * whether the message is sending, sent, failed or downloading. Subclasses call bindMessageState,
 * which uses message.status to pick showSucceeded, showFailed or showInProgress, starts a polling
 * Timer for a non-file message still in progress, or resends the message. Resend callbacks, timer
 * ticks, download completion and taps post numbered messages to handler, which changes the
 * holder's views or calls back into ChatActivity. Timers are kept per message id in timers, and
 * all of them are cancelled when the view is detached from its window.
 */
package com.brivanix.kuaiya.es.ui.widget.messageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.download.progress.DownloadProgressManager;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmSelfProfileActivity;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter.ViewHolder;
import com.brivanix.kuaiya.es.ui.adapter.ChatMessageAdapter;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.es.ui.chat2.MessageSender;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.ui.dialog.NetworkTipHelper;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMResultCallback;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseMessageView extends RelativeLayout {
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the view. The what codes it handles: 0 hides the spinner and status icon after a
     * resend succeeds, 1 shows the status icon after a resend fails, 3 refreshes ChatActivity, 5
     * passes a tapped message to ChatActivity.onMessageSent, and 6 is a progress-timer tick.
     */
    Handler handler;
    /**
     * Set through setDownloadReader, and read only when a file message is bound without a progress
     * entry. If it was never set, getMessageSlot throws inside a try; the exception is caught and
     * the entry stays null.
     */
    protected ChatMessageAdapter downloadReader;

    /**
     * Light grey fill that ImageMessageView shows in the picture view before an image appears.
     */
    protected int placeholderColor = Color.parseColor("#f2f2f2");
    protected Context context;
    /**
     * Holds the ImageLoaderManager singleton, which ImageLoaderManager's subclass rows use to
     * display local images.
     */
    protected ImageLoaderManager appSettings;

    public BaseMessageView(Context context) {
        super(context);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The holder is read when the message is delivered, not when it is posted, so the
                // update goes to whatever message the row shows at that moment; case 6 checks
                // boundMsgId to guard against this.
                final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) getTag();
                switch (msg.what) {
                    case 0:
                        holder.progressView.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.progressView.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // Only a ChatActivity host gets refreshed; in any other context this case
                        // does nothing.
                        if (BaseMessageView.this.context instanceof ChatActivity) {
                            ((ChatActivity) BaseMessageView.this.context).refreshMessages();
                        }
                        break;
                    case 5:
                        if (BaseMessageView.this.context instanceof ChatActivity) {
                            ((ChatActivity) BaseMessageView.this.context).onMessageSent((EMMessage) msg.obj);
                        }
                        break;
                    case 6:
                        Bundle data = msg.getData();
                        // Each tick carries the message its timer was started for, and msg.obj
                        // carries that Timer, so exactly that timer can be cancelled.
                        EMMessage tickMessage = (EMMessage) data.get("message");
                        if (!tickMessage.getMsgId().equals(boundMsgId)) {
                            // The row now shows another message, so this poller stops.
                            ((Timer) msg.obj).cancel();
                            // Removing the entry lets bindMessageState start a new timer if this
                            // row is later bound to the same message again.
                            timers.remove(tickMessage.getMsgId());
                            break;
                        }
                        // The row still shows this message, so its progress is redrawn;
                        // updateUploadProgress stops the timer once the status is SUCCESS or FAIL.
                        updateUploadProgress(((ChatAdapter.ViewHolder) getTag()), tickMessage, (Timer) msg.obj);

                        break;

                    default:
                        break;
                }
            }
        };
        this.context = context;
        appSettings = ImageLoaderManager.getInstance();
    }

    /**
     * Progress timers keyed by message id. There is at most one per id, because bindMessageState
     * checks containsKey before it schedules one.
     */
    protected Map<String, Timer> timers = new Hashtable<String, Timer>();

    /** Id of the message this row was last bound to. */
    private String boundMsgId;

    public void setDownloadReader(ChatMessageAdapter downloadReader) {
        this.downloadReader = downloadReader;

    }

    /**
     * Cancelling every timer stops ticks for a view that is off screen. Clearing the map lets
     * bindMessageState schedule new timers when the row is attached and bound again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (Timer timer : timers.values()) {
            timer.cancel();
        }
        timers.clear();
    }

    /**
     * This view's own avatar, fetched from UserSession the first time a sent message is bound and
     * reused after that. avatarLoaded stays true even when the fetch returned null, so this view
     * never fetches it again.
     */
    private Bitmap cachedAvatar;
    private boolean avatarLoaded = false;

    /**
     * First resets the avatar to the default drawable, so a recycled row never keeps the previous
     * picture; a null profile stops there. Sent messages use the session's cached bitmap, and
     * received ones load the profile's avatar through Glide. The name label changes only for
     * received rows whose layout has one.
     */
    public void bindUser(UserProfile userId, final int from, EMMessage.Direct type,
                           boolean showName) {
        final ViewHolder holder = (ViewHolder) getTag();
        holder.avatar.setImageDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.default_avatar_white_bg));
        if (userId == null)
            return;
        if (userId.getAvatar() != null) {
            if (!type.equals(EMMessage.Direct.RECEIVE)) {
                if (!avatarLoaded) {
                    avatarLoaded = true;
                    cachedAvatar = UserSession.getInstance().getAvatar2();
                }
                if (cachedAvatar != null) {
                    holder.avatar.setImageBitmap(cachedAvatar);
                }
            } else {
                final ImageView avatar = holder.avatar;
                // Both listener callbacks set the image themselves and return false, so Glide
                // still goes on to apply its error drawable or the loaded resource to the target.
                Glide.with(getContext()).load(userId.getAvatar())
                        .error(R.drawable.default_avatar)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model,
                                                                            Target<GlideDrawable> target, boolean isFirstResource) {
                                avatar.setImageResource(R.drawable.default_avatar);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                                                            String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                                            boolean isFirstResource) {
                                avatar.setImageDrawable(resource);
                                return false;
                            }
                        }).into(avatar);
            }
        }
        if (type.equals(EMMessage.Direct.RECEIVE) && holder.userIdView != null) {
            if (showName) {
                holder.userIdView.setVisibility(View.VISIBLE);
                holder.userIdView.setText(userId.getDisplayName());
            } else {
                holder.userIdView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sends a local broadcast with action com.brivanix.kuaiya.msg.change through the application
     * context, so receivers in this process learn that a message's state changed.
     */
    private void notifyMessageChanged() {
        Intent intent = new Intent("com.brivanix.kuaiya.msg.change");
        LocalBroadcastManager.getInstance(
                AppContext.getContext()).sendBroadcast(intent);
    }

    /**
     * Shows the spinner and hides the status icon before sending. On success or error the callback
     * broadcasts the change and posts 0 or 1 to handler, which makes the view changes on the
     * handler's thread rather than inside the callback.
     */
    protected void resendMessage(final EMMessage message, ViewHolder holder, String lastMsgId) {
        holder.statusIcon.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.VISIBLE);
        MessageSender.getInstance().resendMessage(message, lastMsgId, new EMResultCallback() {

            @Override
            public void onSuccess(Object s) {
                EMMessage msg = (EMMessage) s;
                handleSuccess(msg);

            }

            public void handleSuccess(EMMessage msg) {
                notifyMessageChanged();
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(int arg0, String arg1) {
                notifyMessageChanged();
                handler.sendEmptyMessage(1);
            }

        });
    }

    /**
     * Records the bound id, refreshes the cover, then picks the state from message.status.
     * INPROGRESS is drawn as succeeded when the boolean attribute z_msg_upd is true. Otherwise a
     * file message uses a download progress entry, taken from downloadReader when none is passed,
     * and any other message is polled by a Timer. Any other status ends in a resend, unless the
     * message is marked FAIL first. position is not read.
     */
    protected void bindMessageState(final EMMessage message, final ViewHolder holder, final DownloadProgressManager.ProgressEntry progressEntry, View parent, String lastMsgId, int position) {
        DownloadProgressManager.ProgressEntry entry = progressEntry;
        // Set first, so a pending tick from a timer started for the row's previous message sees
        // the new id and cancels itself.
        boundMsgId = message.getMsgId();
        holder.updateCover(message, true);
        switch (message.status) {
            case SUCCESS:
                showSucceeded(holder, message);
                break;
            case FAIL:
                showFailed(holder, message);
                break;
            case INPROGRESS:
                if (message.getBooleanAttribute("z_msg_upd", false)) {
                    showSucceeded(holder, message);
                    break;
                }
                if (MessageUtils.isFileMessage(message)) {
                    if (entry == null) {
                        try {
                            entry = downloadReader.getMessageSlot(message, parent);
                        } catch (Exception e) {
                        }
                    }

                    // With no entry, none of the show methods runs and the row keeps the
                    // visibility it had before.
                    if (entry != null) {

                        if (message.status == EMMessage.Status.SUCCESS) {
                            showSucceeded(holder, message);
                        } else if (message.status == EMMessage.Status.FAIL) {
                            showFailed(holder, message);
                            Toast.makeText(
                                    context,
                                    getResources().getString(R.string.send_fail)
                                            + getResources().getString(
                                            R.string.connect_failuer_toast),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            showInProgress(holder, message);
                        }
                    }
                } else {
                    // poll the upload progress of non-file messages every 500 ms
                    if (!timers.containsKey(message.getMsgId())) {
                        final Timer timer = new Timer();
                        timers.put(message.getMsgId(), timer);
                        // The TimerTask runs on the Timer's own background thread, so it only
                        // packs the message and the timer into a what-6 Message. The handler then
                        // does the view work and the cancelling.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 6;
                                Bundle data = new Bundle();
                                data.putParcelable("message", message);
                                msg.setData(data);
                                msg.obj = timer;
                                handler.sendMessage(msg);

                            }
                        }, 0, 500);
                    }
                }
                break;
            default:
                // Handles a message whose z_msg_up_id is not empty. If that value parses to a
                // number of zero or more and differs from ChatActivity's last message id, the
                // message is marked FAIL, the last id is cleared and the resend is skipped. For
                // example, "12" on a message that is not the last one sets FAIL. A value that is
                // not a number throws NumberFormatException, which is caught, so the code falls
                // through to the resend.
                if (!TextUtils.isEmpty(message.getStringAttribute(
                        "z_msg_up_id", ""))) {
                    try {
                        if (Long.parseLong(message.getStringAttribute(
                                "z_msg_up_id", "-1")) >= 0
                                && context instanceof ChatActivity) {
                            lastMsgId = ((ChatActivity) context).getLastMsgId();
                            if (!message.getMsgId().equals(lastMsgId)) {
                                message.status = EMMessage.Status.FAIL;
                                showFailed(holder, message);
                                ((ChatActivity) context).clearLastMsgId();
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                resendMessage(message, holder, ((ChatActivity) context).getLastMsgId());
                break;
        }
    }

    /**
     * Runs on the handler for each tick. Progress 42 shows "42%". This method cancels the timer
     * only on SUCCESS or FAIL, so an INPROGRESS message keeps polling while its row shows it.
     */
    private void updateUploadProgress(final ViewHolder holder,
                                      final EMMessage message, Timer timer) {
        // hideProgress runs first so an override can reset its extra views; ImageMessageView hides
        // loadingView there before progress is shown again.
        hideProgress(holder);
        holder.progressView.setVisibility(View.VISIBLE);
        holder.timestamp.setVisibility(View.VISIBLE);
        holder.timestamp.setText(message.progress + "%");
        holder.setProgress(message.progress, true);
        if (message.status == EMMessage.Status.SUCCESS) {
            showSucceeded(holder, message);
            timer.cancel();
            timers.remove(message.getMsgId());
        } else if (message.status == EMMessage.Status.FAIL) {
            showFailed(holder, message);
            Toast.makeText(
                    context,
                    getResources().getString(R.string.send_fail)
                            + getResources().getString(
                            R.string.connect_failuer_toast),
                    Toast.LENGTH_SHORT).show();
            timer.cancel();
            timers.remove(message.getMsgId());
        }
    }

    /**
     * The status icon is hidden only for sent rows, so a received row keeps its icon as it was.
     * sendCover is hidden only for file messages whose int attribute z_msg_type is 1.
     */
    protected void showSucceeded(final ViewHolder holder, final EMMessage message) {
        holder.progressView.setVisibility(View.GONE);
        holder.timestamp.setVisibility(View.GONE);
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.GONE);
        }
        if (message.direct == EMMessage.Direct.SEND) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (MessageUtils.isFileMessage(message)) {
            if (message.getIntAttribute("z_msg_type", 0) == 1) {
                holder.sendCover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * progressView becomes INVISIBLE rather than GONE, so it keeps its layout space, and the
     * action view appears so the user can retry. Unlike in showSucceeded, the z_msg_type check
     * here does not first ask whether the message is a file message.
     */
    protected void showFailed(final ViewHolder holder, final EMMessage message) {
        holder.progressView.setVisibility(View.INVISIBLE);
        holder.setProgress(message.progress, false);
        holder.timestamp.setVisibility(View.GONE);
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.VISIBLE);
        }
        if (message.direct == EMMessage.Direct.SEND) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        }
        if (message.getIntAttribute("z_msg_type", 0) == 1) {
            holder.sendCover.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Example: progress 37 shows "37%" and passes 37 to setProgress with true. The action view is
     * hidden, so its retry listener can't be tapped while the message is in progress.
     */
    protected void showInProgress(final ViewHolder holder, final EMMessage message) {
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.GONE);
        }
        holder.progressView.setVisibility(View.VISIBLE);
        holder.timestamp.setVisibility(View.VISIBLE);
        holder.timestamp.setText(message.progress + "%");
        holder.setProgress(message.progress, true);
        if (message.direct == EMMessage.Direct.SEND) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (message.getIntAttribute(
                "z_msg_type",
                0) == 1) {
            holder.sendCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Neutral state that subclasses extend to hide their own loading views; updateUploadProgress
     * calls it before drawing progress.
     */
    protected void hideProgress(final ViewHolder holder) {
        holder.progressView.setVisibility(View.GONE);
        holder.timestamp.setVisibility(View.GONE);
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when there is no file at mediaPath. For a message that MessageUtils does not treat
     * as a file message, NetworkTipHelper asks whether to download and shows the size from
     * z_msg_size, or -1 when that is missing or not a number. After the user confirms, the
     * download runs and its completion posts 3 to refresh ChatActivity. A file message instead
     * gets the easemod_dev_outdate toast. Whatever the file state, a received message that isn't
     * acked then has isAcked set.
     */
    protected void openFile(final EMMessage message, String mediaPath) {
        File mediaFile = null;
        if (mediaPath != null) {
            mediaFile = StorageFiles.fromPath(mediaPath);
        }
        if (mediaFile == null || !mediaFile.exists()) {
            if (!MessageUtils.isFileMessage(message)) {
                NetworkTipHelper networkTipHelper = new NetworkTipHelper(
                        context);
                networkTipHelper
                        .setListener(new NetworkTipHelper.ChoiceListener() {
                            @Override
                            public void onChoice(boolean ok,
                                                 boolean dontNotify) {
                                if (ok) {
                                    MessageSender.getInstance().downloadFile(message, dontNotify,
                                            new MessageSender.Callback() {
                                                @Override
                                                public void onComplete() {
                                                    handler.sendEmptyMessage(3);
                                                }
                                            });
                                }
                            }
                        });
                long size = -1;
                try {
                    size = Long.parseLong(message.getStringAttribute(
                            "z_msg_size"));
                } catch (Exception e) {
                }
                networkTipHelper.showDataWarning(size);
            } else {
                Toast.makeText(context, R.string.easemod_dev_outdate, Toast.LENGTH_LONG)
                        .show();
            }
        }

        if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
            try {
                message.isAcked = true;
            } catch (Exception e) {

            }
        }
    }

    /**
     * For a sent row, tapping the status icon posts what 5 with the message, and tapping the
     * avatar opens DmSelfProfileActivity. For a received row, tapping the avatar opens the
     * sender's profile built by ProfileIntents. Both start the activity for result with request
     * code 27, and both need context to be a ChatActivity.
     */
    protected void setClickListeners(final EMMessage message, final ViewHolder holder) {
        if (message.direct == EMMessage.Direct.SEND) {
            holder.statusIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = message;
                    handler.sendMessage(msg);

                }
            });
            holder.avatar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Handle self profile click
                    Intent intent = new Intent(context,
                            DmSelfProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((ChatActivity) context).startActivityForResult(
                            intent,
                            27);

                }
            });
        } else {
            holder.avatar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Handle other user profile click
                    Intent intent = ProfileIntents.createProfileIntent(
                            (ChatActivity) context, message.getFrom(), 0);
                    // A null intent leaves the tap with no effect.
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((ChatActivity) context).startActivityForResult(
                                intent,
                                27);
                    }
                }

            });
        }
    }

    /**
     * On a received message the action view retries through openFile with the given path; on a
     * sent message it posts what 5, as the status icon does. Layouts without an action view get no
     * listener.
     */
    protected void setRetryListener(final ViewHolder holder, final EMMessage message, final String mediaPath) {
        if (holder.actionView != null) {
            holder.actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.direct == EMMessage.Direct.RECEIVE) {
                        openFile(message, mediaPath);
                    } else {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Acts on sent messages only. It maps SUCCESS, FAIL and INPROGRESS to spinner and status-icon
     * visibility, and resends any other status with an empty last id.
     */
    protected void updateSendStatus(EMMessage message, ViewHolder holder) {
        if (message.direct == EMMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS:
                    holder.progressView.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL:
                    holder.progressView.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;

                case INPROGRESS:
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;

                default:
                    resendMessage(message, holder, "");
                    break;
            }

        }
    }
}
