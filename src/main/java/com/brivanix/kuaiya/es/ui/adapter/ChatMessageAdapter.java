/*
 * Keeps chat message attachments in step with download and upload progress tracked by
 * DownloadProgressManager, keyed by message and row view. Download updates arrive in
 * onDownloadUpdate, which writes the transfer outcome into message attributes and saves it through
 * EMChatManager before handing the update to the superclass. Upload updates are moved onto
 * ExecutorHolder.TaskExecutor and do the same for the upload attribute. getMessageSlot decides
 * which kind of tracking a message gets.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.content.Context;
import android.view.View;

import com.brivanix.kuaiya.download.progress.DownloadProgressManager;
import com.brivanix.kuaiya.download.progress.ProgressListener;
import com.brivanix.kuaiya.session.MessageIdUtils;
import com.brivanix.kuaiya.remote.upload.TransferTask;
import com.brivanix.library.download.DownloadHelper.DownloadInfo;
import com.brivanix.library.thread.ExecutorHolder;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

public class ChatMessageAdapter extends DownloadProgressManager<EMMessage, View> {

    private static final String cacheName = ChatMessageAdapter.class.getName();

    public ChatMessageAdapter(Context c, ProgressListener<View> listener) {
        super(c, listener, cacheName);
    }

    @Override
    protected void onDownloadUpdate(DownloadInfo info) {
        // The entry is looked up by the download id. If no entry or message is found, only the
        // superclass call below runs.
        ProgressEntry entry = getEntry(info.id);
        if (entry != null) {
            EMMessage message = entry.attachment;
            if (message != null) {
                // Status -1 resets the stored download id to "-1" and saves the message body.
                if (info.status == -1) {
                    message.setAttribute("z_msg_down_id", "-1");
                    EMChatManager.getInstance().updateMessageBody(message);
                } else if (info.status == 8) {
                    long downId = MessageIdUtils.getDownloadId(message);
                    if (downId != -1) {
                        message.setAttribute("z_msg_down_id", "-1");
                        message.setAttribute("z_msg_r_path", info.localUri);
                        EMChatManager.getInstance().updateMessageBody(message);
                    }
                }
            }
        }
        // The superclass is notified in every case, after any message change has been saved.
        super.onDownloadUpdate(info);
    }


    private Runnable buildUpdateTask(final int position, final TransferTask task) {
        return new Runnable() {
            @Override
            public void run() {
                ProgressEntry entry = getEntryByIndex(position);
                if (entry != null) {
                    EMMessage message = entry.attachment;
                    if (message != null) {
                        // A null task is handled the same as status -1.
                        int status = task != null ? task.status : -1;
                        if (status == -1) {
                            message.setAttribute("z_msg_up_id", "-1");
                            EMChatManager.getInstance().updateMessageBody(message);
                        } else if (status == 0) {
                            message.setAttribute("z_msg_up_id", "-1");
                            EMChatManager.getInstance().updateMessageBody(message);
                        }
                    }
                }
                // The qualified super call reaches the superclass handler directly; calling
                // onRemoteUpdate here would dispatch to this class's override and queue the same
                // task again without end.
                ChatMessageAdapter.super.onRemoteUpdate(position, task);
            }
        };
    }

    @Override
    protected void onRemoteUpdate(long uploadId, final TransferTask task) {
        // The upload id is narrowed to int and then used as an entry index by getEntryByIndex, not
        // as a key.
        final int position = (int) uploadId;
        ExecutorHolder.TaskExecutor.execute(buildUpdateTask(position, task));
    }

    /**
     * Received messages are tracked by their download id through acquire; every other direction is
     * tracked by upload id through acquireRemote.
     */
    public DownloadProgressManager<EMMessage, View>.ProgressEntry getMessageSlot(EMMessage message, View view) {
        return message.direct == EMMessage.Direct.RECEIVE
                ? acquire(MessageIdUtils.getDownloadId(message), view, message)
                : acquireRemote(MessageIdUtils.getUploadId(message), view, message);
    }

}
