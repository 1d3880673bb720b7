/*
 * Sends and resends chat messages, routing file messages through an upload queue and handing
 * others straight to the chat SDK. A shared singleton holds the current ChatActivity, set by
 * setActivity and cleared by clearActivity; the retry path uses it for the network check, the
 * mobile-data dialog and list refreshes, so it should be set while file messages are retried. File
 * metadata travels in "z_msg_" message attributes: uploadFile reads path, name, size and type from
 * them and writes back the queue id, and downloadFile records its download id the same way.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.MessageIdUtils;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.remote.upload.StatusListener;
import com.brivanix.kuaiya.remote.upload.TransferTask;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.download.DownloadHelper;
import com.brivanix.library.log.Logger;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMResultCallback;

/**
 * 具体功能：发消息实现
 **/
public class MessageSender {

    /**
     * Notified by downloadFile once a new download has been queued and its id stored on the
     * message.
     */
    public static interface Callback {
        public void onComplete();
    }

    /**
     * Set by setActivity and nulled by clearActivity; read by the retry dialog, the refresh calls
     * and the upload status listener.
     */
    public ChatActivity activity;
    public static MessageSender instance = null;

    public static synchronized MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    public void setActivity(ChatActivity activity) {
        this.activity = activity;
    }

    public void clearActivity() {
        this.activity = null;
    }

    /**
     * File messages (z_msg_type 1, per MessageUtils.isFileMessage) go through retryPendingMessage,
     * and the supplied callback is not used for them; other messages are sent by the SDK with that
     * callback.
     */
    public void resendMessage(final EMMessage msg, final String msgId, EMResultCallback<EMMessage> callback) {
        if (MessageUtils.isFileMessage(msg)) {
            retryPendingMessage(msg, msgId);
        } else {
            EMChatManager.getInstance().sendMessage(msg, callback);
        }
    }

    public void retryPendingMessage(final EMMessage msg, String msgId) {
        // The whole retry is skipped unless the given id matches the message's own id.
        if (msg.getMsgId().equals(msgId)) {
            NetworkInfo info = null;
            // If the lookup throws, info stays null and the check below treats the network as not
            // mobile.
            try {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                info = cm.getActiveNetworkInfo();
            } catch (Exception e) {

            }
            // On mobile data the user must confirm first: OK restarts the upload with upMb true,
            // so the task may use mobile data, while Cancel marks the message FAIL, saves it and
            // refreshes the list.
            boolean netIsMobile = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
            if (netIsMobile) {
                DmAlertDialog.Builder builder = new DmAlertDialog.Builder(activity);
                builder.setTitleResource(R.string.exchange_phone_dialog_prompt);
                builder.setMessageResource(R.string.alertdialog_message_3g);
                builder.setPositiveButtonResource(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadFile(msg, true, true);
                    }
                });
                builder.setNegativeButtonResource(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        msg.status = EMMessage.Status.FAIL;
                        EMChatManager.getInstance().updateMessageBody(msg);
                        activity.refreshMessages();
                    }
                });
                builder.show();
            } else if (msg.getBooleanAttribute("z_msg_upd", false)) {
                EMChatManager.getInstance().sendMessage(msg, new EMResultCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        notifyMessageUpdated((EMMessage) object);
                    }

                    public void notifyMessageUpdated(EMMessage msg) {
                        Intent intent = new Intent("com.brivanix.kuaiya.msg_update");
                        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Intent intent = new Intent("com.brivanix.kuaiya.msg_update");
                        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                    }
                });
            } else
                uploadFile(msg, true, false);
        }
    }

    /**
     * A numeric z_msg_up_id of 0 or more marks the message as already queued (isUpdate), and that
     * id becomes the task's rowId. A task is queued when retry is true or no earlier id exists. A
     * non-retry call for an already queued message marks it FAIL instead.
     */
    public void uploadFile(final EMMessage msg, boolean retry, boolean upMb) {
        try {
            TransferTask task = new TransferTask();
            boolean isUpdate = false;

            // An empty or unparsable id leaves isUpdate false; "-1", which FileMessage writes by
            // default, parses but fails the >= 0 test.
            if (!TextUtils.isEmpty(msg.getStringAttribute("z_msg_up_id", ""))) {
                try {
                    long pendingId = Long.parseLong(msg.getStringAttribute("z_msg_up_id", "-1"));
                    if (pendingId >= 0) {
                        task.rowId = pendingId;
                        isUpdate = true;
                    }
                } catch (Exception e) {

                }
            }
            if (retry || !isUpdate) {
                msg.status = EMMessage.Status.INPROGRESS;
                // z_msg_type defaults to 1 here, and getMessageTypeName maps 1 to "image" and any
                // other value to "file".
                task.setCategory(getMessageTypeName(msg.getIntAttribute("z_msg_type", 1)));
                task.setMsgId(msg.getMsgId());
                // Type 0 only when neither the stored z_msg_up_mb flag nor the upMb argument is
                // set, otherwise 1; e.g. confirming the mobile-data dialog passes upMb true,
                // giving 1.
                task.setNetworkType((!msg.getBooleanAttribute("z_msg_up_mb", false) && !upMb)
                        ? 0 : 1);
                task.setPathAndTitle(msg.getStringAttribute("z_msg_s_path"),
                        msg.getStringAttribute("z_msg_name"));
                // z_msg_size must hold a decimal number; a missing or non-numeric value throws
                // into the outer catch, which logs it, and no task is added.
                task.setTotalBytes(Long.parseLong(msg.getStringAttribute("z_msg_size")));
                task.setToUser(MessageIdUtils.getConversationId(msg));
                task.setFromUser(msg.getFrom());
                String audioId = msg.getStringAttribute("z_msg_aid", null);
                if (!TextUtils.isEmpty(audioId)) {
                    task.audioId = Long.parseLong(audioId);
                }
                // Copied into a final local so the anonymous listener can read it.
                final boolean wasUpdate = isUpdate;
                UploadManager.getInstance(activity.getApplicationContext()).addUpload(task, new StatusListener() {
                    @Override
                    public void onStatusChanged(int id) {
                        // Only a first upload stores the queue-assigned id on the message and
                        // saves it, so a later retry finds that id and reuses the same row.
                        if (!wasUpdate) {
                            msg.setAttribute("z_msg_up_id", String.valueOf(id));
                            EMChatManager.getInstance().saveMessage(msg);
                        }
                        // The activity is read when the status changes, not when the upload was
                        // added; if the chat screen has been cleared by then, no refresh happens.
                        final ChatActivity current = activity;
                        if (current != null) {
                            current.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    current.refreshMessages();
                                }
                            });
                        }
                    }
                });
            } else {
                // Already queued and not a retry: the message is marked FAIL, saved and the list
                // refreshed.
                msg.status = EMMessage.Status.FAIL;
                EMChatManager.getInstance().updateMessageBody(msg);
                activity.refreshMessages();
            }
        } catch (Exception e) {
            // Any exception while building or queuing the task is logged under this tag and not
            // rethrown.
            Logger.logErrorWithException("DmMessageHelper", e.getMessage(), e);
        }
    }

    /**
     * Only image messages or messages with custom type 1 have a path. Sent messages use the local
     * send path; received ones prefer the local receive path and fall back to the remote URL. Any
     * other message gives null.
     */
    public static String getMediaPath(EMMessage message) {
        String path = null;
        if (message.getType() == EMMessage.Type.IMAGE
                || message.getIntAttribute("z_msg_type", 0) == 1) {
            if (message.direct == EMMessage.Direct.SEND) {
                path = message.getStringAttribute("z_msg_s_path", null);
            } else {
                if (message.getStringAttribute("z_msg_r_path", null) != null) {
                    path = message.getStringAttribute("z_msg_r_path", null);
                } else if(message.getStringAttribute("z_msg_url", null) != null) {
                    path = message.getStringAttribute("z_msg_url", null);
                }
            }
        }
        return path;
    }

    public void downloadFile(EMMessage msg, boolean mobile, Callback callback) {
        // Queues only when no download id is recorded (-1); otherwise nothing changes and the
        // callback is not called. The id from DownloadHelper is stored as a string in
        // z_msg_down_id and the message saved before the callback runs.
        if (MessageIdUtils.getDownloadId(msg) == -1) {
            msg.setAttribute("z_msg_down_id", "" + DownloadHelper.getInstance().enqueueDownload(msg.getStringAttribute("z_msg_url"),
                    msg.getStringAttribute("z_msg_name"), mobile));
            EMChatManager.getInstance().updateMessageBody(msg);
            if (callback != null)
                callback.onComplete();
        }
    }

    /**
     * E.g. 1 gives "image", while 0 or 2 give "file".
     */
    public static String getMessageTypeName(int type) {
        String retv = "file";
        if (type == 1)
            retv = "image";
        return retv;
    }
}
