/*
 * Feeds a chat ListView with one row per EMMessage, choosing among five row kinds: received text,
 * sent text, sent image, received image and system tip, where a text tagged z_msg_type 1 is laid
 * out like an image. getView builds or recycles a row, caches its child views in a ViewHolder,
 * decides from the gap to the previous message whether to show a timestamp, and binds the content
 * through TXTMessageView or ImageMessageView. Sender profiles come from ProfileManager: a cached
 * result is bound at once, and a later ChatProfileCallback rebinds the row only if it still shows
 * the same sender. Transfer progress arrives through onDownloadUpdate, which uses the TAG_PREVIEW
 * tag set in getView to find the message a row currently shows.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.download.progress.DownloadProgressManager;
import com.brivanix.kuaiya.download.progress.ProgressListener;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.chat2.MessageSender;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.es.ui.widget.messageview.EmptyMessageView;
import com.brivanix.kuaiya.es.ui.widget.messageview.ImageMessageView;
import com.brivanix.kuaiya.es.ui.widget.messageview.TXTMessageView;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.CircleProgress;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ChatAdapter extends BaseAdapter implements ProgressListener<View> {

    /**
     * Upper bound in pixels for an image edge; the constructor replaces the default of 200 with
     * the dm_chat_image_max_edge dimension.
     */
    private int maxImageEdge = 200;
    /**
     * Caches the child views of one row so a recycled row skips findViewById; only the fields
     * present in that row kind's layout are filled, and the rest stay null. It also keeps per-row
     * state for asynchronous callbacks: the pending profile request id, the sender the row is
     * bound to and its list position.
     */
    public static class ViewHolder {
        public View root;
        public ImageView pictureView;
        public RelativeLayout pictureParent;
        public TextView timestamp;
        public View progressView;
        public ImageView statusIcon;
        public CircleImageView avatar;
        public TextView userIdView;
        public TextView tipsView;
        public LinearLayout container;
        /**
         * Version returned by ProfileManager for the row's pending profile fetch; loadAvatar
         * cancels it before starting a new fetch so a recycled row does not keep an outdated
         * request.
         */
        public int avatarRequestId;
        public View actionView;
        public ImageView actionIcon;
        /**
         * List position last bound to this row; ChatProfileCallback passes it to bindUser when a
         * profile arrives later.
         */
        public int messageIndex;
        /**
         * Sender id of the message last bound; a profile callback whose userId differs is dropped
         * because the row has since been reused.
         */
        String userName;
        public View loadingView;
        public View sendCover;
        ImageView cover;
        UserProfile profile;
        /**
         * Shows sendCover only for a received message whose z_msg_type attribute is 1; for any
         * other type both sendCover and cover are hidden. A row without a sendCover view is left
         * untouched.
         */
        public void updateCover(EMMessage message, boolean isReceive) {
            if(sendCover != null) {
                if (message.getIntAttribute("z_msg_type", 0) == 1) {
                    setCoverVisible(message, isReceive);
                } else {
                    sendCover.setVisibility(View.GONE);
                    if (cover != null) {
                        cover.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setCoverVisible(EMMessage message, boolean isReceive) {
            if (isReceive) {
                sendCover.setVisibility(View.VISIBLE);
            } else {
                sendCover.setVisibility(View.GONE);
            }

        }

        /**
         * Returns progressView as a CircleProgress when it is one, otherwise null, so setProgress
         * can call the matching API.
         */
        private CircleProgress getCircleProgress() {
            if ((progressView instanceof CircleProgress)) {
                return (CircleProgress) progressView;
            }
            return null;
        }

        /**
         * Same check for a plain ProgressBar; a missing progressView makes both helpers return
         * null.
         */
        private ProgressBar getProgressBar() {
            if ((progressView instanceof ProgressBar)) {
                return (ProgressBar) progressView;
            }
            return null;
        }

        /**
         * ok only chooses the background drawable, and only a ProgressBar gets it; a
         * CircleProgress receives just the value.
         */
        public void setProgress(int progress, boolean ok) {
            int bgId = ok ? R.drawable.hot_progressbg : R.drawable.progress_fail_bg;
            // When progressView is null or neither kind, the call changes nothing.
            if (getCircleProgress() != null) {
                getCircleProgress().setProgress(progress);
            } else if ((getProgressBar() != null)) {
                getProgressBar()
                    .setProgress(progress);
                getProgressBar().setProgressDrawable(getProgressBar().getResources().getDrawable(bgId));
            }
        }
    }

    public static class ChatOptions {
        public boolean showNames;

        // Compares the showNames flags of both instances
        @Override
        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof ChatOptions)) {
                return showNames == ((ChatOptions) obj).showNames;
            }
            return false;
        }
    }

    /**
     * Id of the message most recently passed to onMessageCreated; null until the first one.
     */
    public String lastSentMsgId = null;

    private ChatActivity activity;
    private Context context;
    private String conversationId;
    private Conversation conversation;
    private LayoutInflater inflater;
    private ChatMessageAdapter downloadReader;
    private ProfileManager profileManager;
    private MessageSender messageHelper;
    private List<EMMessage> messages;
    private ChatOptions options;
    private int chatType;
    /**
     * Set by the first outgoing-row bind that reads the session avatar, so cachedAvatar is read at
     * most once per adapter, even when that read returns null.
     */
    private boolean avatarLoaded = false;
    private Bitmap cachedAvatar;
    private long lastUpdateTime = 0;
    /**
     * The context must be a ChatActivity, since it is cast to one and handed to the shared
     * MessageSender. The conversation is looked up once by convId, and null options fall back to
     * hidden names.
     */
    public ChatAdapter(Context context, String convId, int chatType, ChatOptions options) {
        conversationId = convId;
        this.context = context;
        inflater = LayoutInflater.from(context);
        activity = (ChatActivity) context;
        this.chatType = chatType;
        conversation = EMChatManager.getInstance().getConversation(convId);
        // Receives this adapter, which implements ProgressListener<View>; the same reader is
        // handed to every image row in getView.
        downloadReader = new ChatMessageAdapter(context, this);
        maxImageEdge = context.getResources().getDimensionPixelSize(R.dimen.dm_chat_image_max_edge);
        profileManager = new ProfileManager(null);
        messages = new LinkedList<EMMessage>();
        this.options = options == null ? createDefaultOptions() : options;
        messageHelper = MessageSender.getInstance();
        messageHelper.setActivity(activity);
    }

    private ChatOptions createDefaultOptions() {
        ChatOptions opt = new ChatOptions();
        opt.showNames = false;
        return opt;
    }

    public void releaseDownloads() {
        downloadReader.release();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to data are not seen until
     * the next call; a null data throws NullPointerException from addAll.
     */
    public void setMessages(List<EMMessage> data) {
        messages.clear();
        messages.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Returns null for a position at or past the end instead of throwing; getItemViewType indexes
     * the list directly without this guard.
     */
    public EMMessage getMessage(int position) {
        return (position < messages.size()) ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids do not follow a message when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getMessageViewType(messages.get(position));
    }

    @Override
    public int getViewTypeCount() {
        // Matches the row kinds 0 to 4 produced by getMessageViewType.
        return 5;
    }

    /**
     * 获取消息类型，为了区分不同消息（接收/发送）的显示
     */
    private int getMessageViewType(final EMMessage message) {
        // Kinds: 0 received text, 1 sent text, 2 sent image, 3 received image, 4 system tip. A TXT
        // message with z_msg_type 1 shares the image kinds, so a received one gives 3. Any other
        // message type stays -1.
        int type = -1;
        if (message.getType() == EMMessage.Type.IMAGE) {
            type = message.direct == EMMessage.Direct.RECEIVE ? 3 : 2;
        } else if (message.getType() == EMMessage.Type.TXT
                && message.getIntAttribute("z_msg_type", 0) == 1) {
            type = message.direct == EMMessage.Direct.RECEIVE ? 3 : 2;
        } else {
            if (message.getType() == EMMessage.Type.TXT) {
                // A text counts as a system tip when either the groupchange or the chat_tips
                // attribute is true; it then gets kind 4 whatever its direction.
                boolean isSystem = message
                        .getBooleanAttribute("groupchange", false)
                        || message.getBooleanAttribute("chat_tips", false);
                if (!isSystem) {
                    // 接收
                    type = message.direct == EMMessage.Direct.RECEIVE ? 0 : 1;
                } else {
                    type = 4;
                }
            }
        }
        return type;
    }

    /**
     * 获取消息view
     */
    private View createMessageView(EMMessage message, int position) {
        View ret = null;
        // Kinds 2 and 3 get an ImageMessageView with the matching direction, and 4 inflates the
        // tips layout. Every other kind, including 0, 1 and -1, becomes a TXTMessageView built for
        // the message's direction.
        switch (getMessageViewType(message)) {
            case 2:
                ret = new ImageMessageView(activity, EMMessage.Direct.SEND);
                break;
            case 3:
                ret = new ImageMessageView(activity, EMMessage.Direct.RECEIVE);
                break;
            case 4:
                ret = inflater.inflate(R.layout.easemod_row_received_tips, null);
                break;
            default:
                ret = new TXTMessageView(context, message.direct);
                break;
        }
        return ret;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMMessage message = getMessage(position);
        message.getChatType();
        View itemView = null;
        ViewHolder msgView = null;

        int type = getMessageViewType(message);

        final boolean isReceived = message.direct == EMMessage.Direct.RECEIVE;
        // A new row is built when there is nothing to recycle or the recycled view has no
        // ViewHolder tag; an EmptyMessageView returned below is never tagged, so it is rebuilt
        // rather than reused.
        if (convertView == null || convertView.getTag() == null) { // 根据消息的方向创建不同的view
            msgView = new ViewHolder();
            itemView = createMessageView(message, position);
            switch (type) {
                // Text rows cache the send progress, status icon, avatar, content and name views;
                // an exception leaves every field after the failing lookup null.
                default:
                    try {
                        msgView.root = itemView;
                        msgView.progressView = itemView.findViewById(R.id.pb_sending); // 显示消息发送进度的view
                        msgView.statusIcon = (ImageView) itemView.findViewById(R.id.msg_status); // 显示消息发送状态的view
                        msgView.avatar = (CircleImageView) itemView.findViewById(R.id.iv_userhead);
                        msgView.timestamp = (TextView) itemView.findViewById(R.id.tv_chatcontent);
                        msgView.userIdView = (TextView) itemView.findViewById(R.id.tv_userid);
                    } catch (Exception e) {
                        // view lookup failures are ignored
                    }
                    break;
                // Image rows also cache the picture, its cover and parent, the action views,
                // container and loading view; here timestamp holds the percentage text.
                case 2:
                case 3:
                    try {
                        msgView.root = itemView;
                        msgView.pictureView = (ImageView) itemView.findViewById(R.id.iv_sendPicture); // 显示图片的view
                        msgView.sendCover = itemView.findViewById(R.id.iv_sendPictureCover);
                        msgView.pictureParent = (RelativeLayout) itemView.findViewById(R.id.iv_sendPictureParent);
                        msgView.avatar = (CircleImageView) itemView.findViewById(R.id.iv_userhead);
                        msgView.timestamp = (TextView) itemView.findViewById(R.id.percentage);
                        msgView.progressView = itemView.findViewById(R.id.progressBar); // 显示消息图片上传进度的view
                        msgView.statusIcon = (ImageView) itemView.findViewById(R.id.msg_status); // 显示消息发送状态的view
                        msgView.userIdView = (TextView) itemView.findViewById(R.id.tv_userid);
                        msgView.actionView = itemView.findViewById(R.id.action);
                        msgView.actionIcon = (ImageView) itemView.findViewById(R.id.action_icon);
                        msgView.container = (LinearLayout) itemView.findViewById(R.id.container);
                        msgView.loadingView = itemView.findViewById(R.id.ll_loading);
                    } catch (Exception e) {
                        // view lookup failures are ignored
                    }
                    break;
                // Tip rows only need the timestamp and tips text, and unlike the other cases these
                // lookups are not wrapped in a try block.
                case 4:
                    msgView.timestamp = (TextView) itemView.findViewById(R.id.timestamp);
                    msgView.tipsView = (TextView) itemView.findViewById(R.id.tips);
                    break;
            }
            itemView.setTag(msgView);
            // Stores the bound message under TAG_PREVIEW so onDownloadUpdate can check which
            // message the row shows now.
            itemView.setTag(R.id.TAG_PREVIEW, message);
        } else {
            msgView = (ViewHolder) convertView.getTag();
            // A recycled row keeps its holder but must carry the new message under TAG_PREVIEW, or
            // progress for the old message would still match it.
            convertView.setTag(R.id.TAG_PREVIEW, message);
            itemView = convertView;
        }
        msgView.messageIndex = position;


        // The first row always shows its time; a later row shows it only when
        // DateUtils.isCloseEnough says it is not close to the previous message. For rows 0, 1 and
        // 2, where 1 is close to 0 and 2 is not close to 1, times appear on 0 and 2.
        if (!(itemView instanceof EmptyMessageView)) {
            TextView timestamp = (TextView) itemView.findViewById(R.id.timestamp);
            if (position == 0) {
                String timest = DateUtils.getTimestampString(new Date(
                        message.getMsgTime()));
                timestamp.setText(timest);
                timestamp.setVisibility(View.VISIBLE);
            } else {
                // 两条消息时间离得如果稍长，显示时间
                EMMessage prevMessage = messages.get(position - 1);
                if (DateUtils.isCloseEnough(message.getMsgTime(),
                        prevMessage.getMsgTime())) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    String timest = DateUtils.getTimestampString(new Date(
                            message.getMsgTime()));
                    timestamp.setText(timest);
                    timestamp.setVisibility(View.VISIBLE);
                }
            }

            if (itemView instanceof TXTMessageView) {  // 文本消息
                // A text with an empty sender is replaced by a fresh EmptyMessageView; that
                // untagged view is returned instead of the built row.
                if (TextUtils.isEmpty(message.getFrom())) {
                    itemView = new EmptyMessageView(context);
                } else {
                    ((TXTMessageView) itemView).setMessage(message);
                    // loadAvatar returns whatever profile is available now, possibly null; the
                    // callback rebinds the row if the profile loads later.
                    UserProfile profile = loadAvatar(msgView, message, itemView, isReceived);
                    ((TXTMessageView) itemView).bindUser(profile, position, message.direct, options.showNames);
                }
            } else if (itemView instanceof ImageMessageView) { //IMAGE
                ((ImageMessageView)itemView).setDownloadReader(downloadReader);
                ((ImageMessageView)itemView).bind(message, conversationId,null);
                UserProfile profile = loadAvatar(msgView, message, itemView, isReceived);
                ((ImageMessageView) itemView).bindUser(profile, position, message.direct, options.showNames);
            } else if (type == 4) { // 显示时间的view
                // A chat_tips message never shows a time; other tips follow the same closeness
                // rule as text rows, and the text comes from MessageUtils.getGroupChangeText.
                if (message
                        .getBooleanAttribute("chat_tips", false)) {
                    msgView.timestamp.setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        msgView.timestamp.setText(DateUtils.getTimestampString(new Date(
                                message.getMsgTime())));
                        msgView.timestamp.setVisibility(View.VISIBLE);
                    } else {
                        // 两条消息时间离得如果稍长，显示时间
                        EMMessage prevMessage = messages.get(position - 1);
                        if (DateUtils.isCloseEnough(message.getMsgTime(),
                                prevMessage.getMsgTime())) {
                            msgView.timestamp.setVisibility(View.GONE);
                        } else {
                            msgView.timestamp.setText(DateUtils.getTimestampString(new Date(
                                    message.getMsgTime())));
                            msgView.timestamp.setVisibility(View.VISIBLE);
                        }
                    }
                }
                msgView.tipsView.setText(MessageUtils.getGroupChangeText(message, true));

            }
        }

        return itemView;
    }

    /**
     * Cancels the row's previous request, records the sender so stale callbacks can be recognised,
     * and starts a new fetch. The returned version becomes the id to cancel next time, and the
     * returned profile may be null.
     */
    private UserProfile loadAvatar(ViewHolder viewholder, EMMessage message, View itemView, final boolean isReceived) {
        profileManager.cancel(viewholder.avatarRequestId);
        viewholder.userName = message.getFrom();
        ProfileManager.ProfileResult result = profileManager.fetchProfile(message.getFrom(),
                new ChatProfileCallback(itemView, isReceived));
        viewholder.avatarRequestId = result.version;
        return result.profile;
    }

    /**
     * Resets the avatar to the default first, so a recycled row never keeps the previous sender's
     * picture. Outgoing rows use the logged-in user's bitmap from UserSession, read once and
     * cached; incoming rows load profile.getAvatar() with Glide, only when it is non-null. For
     * incoming rows the name view shows the display name only when showNames is set.
     */
    private void bindAvatar(ViewHolder viewholder, UserProfile profile, final boolean isReceived) {
        viewholder.profile = profile;
        viewholder.avatar.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.default_avatar));
        if (profile == null) return;
        if (profile.getAvatar() != null) {
            if(!isReceived) {
                if(!avatarLoaded) {
                    avatarLoaded = true;
                    cachedAvatar = UserSession.getInstance().getAvatar2();
                }
                if(cachedAvatar!=null) {
                    viewholder.avatar.setImageBitmap(cachedAvatar);
                }
            } else {
                Glide.with(context)
                        .load(profile.getAvatar())
                        .into(viewholder.avatar);
            }
        }
        if (isReceived && viewholder.userIdView != null) {
            if (options.showNames) {
                viewholder.userIdView.setVisibility(View.VISIBLE);
                String name = profile.getDisplayName();
                viewholder.userIdView.setText(name);
            } else {
                viewholder.userIdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks a newly created outgoing message as CREATE, remembers its id in lastSentMsgId and
     * refreshes the list.
     */
    public void onMessageCreated(EMMessage message) {
        lastSentMsgId = message.getMsgId();
        message.status = EMMessage.Status.CREATE;
        notifyDataSetChanged();
    }

    @Override
    public void onDownloadUpdate(DownloadProgressManager.ProgressEntry entry, View view) {
        // Null views are ignored, and so are entries whose attachment is null; a non-null
        // attachment must be the EMMessage being transferred.
        if(view==null) return;
        EMMessage message = (EMMessage) entry.attachment;
        if(message==null) return;
        Logger.logInfo("gq", "status-" + entry.status + "==" + message.progress);
        EMMessage msg = (EMMessage)view.getTag(R.id.TAG_PREVIEW);
        // Progress is recorded and the row rebound only when the view still shows the transferring message.
        if(!msg.getMsgId().equals(message.getMsgId())) return;
        // Percent is truncated to an int, so 42.7 becomes 42, and stored on the message the row
        // shows.
        msg.progress = (int)entry.percent;
        // For an outgoing message, an entry status of 8 switches the message to INPROGRESS.
        if (entry.status == 8 && message.direct == EMMessage.Direct.SEND) {
            msg.status = EMMessage.Status.INPROGRESS;
        }
        // Only an ImageMessageView showing a z_msg_type 1 message is rebound with the live entry;
        // other rows show the stored progress on their next getView.
        if (message.getIntAttribute("z_msg_type", 0) == 1 && view instanceof ImageMessageView) {
            ((ImageMessageView) view).bind(message, conversationId, entry);
        }
    }

    /**
     * Holds the row weakly so a pending fetch does not keep a scrolled-away view alive; a result
     * that arrives after the view is gone is dropped.
     */
    private class ChatProfileCallback implements ProfileManager.ProfileCallback {
        WeakReference<View> viewRef;
        boolean isReceive;
        ChatProfileCallback(View view, boolean isReceive) {
            viewRef = new WeakReference<View>(view);
            this.isReceive = isReceive;
        }

        @Override
        public void onProfileLoaded(UserProfile profile, String userId) {
            View view = viewRef.get();
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Drops results for a sender the row no longer shows, which happens when the view
                // was recycled before the fetch finished. Text rows get bindUser with the stored
                // position and a direction rebuilt from isReceive; bindAvatar then runs for every
                // row kind.
                if (userId.equals(holder.userName)) {
                    if (view instanceof TXTMessageView) {
                        ((TXTMessageView) view).bindUser(profile, holder.messageIndex,  isReceive ? EMMessage.Direct.RECEIVE : EMMessage.Direct.SEND, options.showNames);
                    }
                    bindAvatar(holder, profile, isReceive);
                }
            }

        }

        @Override
        public void onProfileError(String errorCode) {
        }
    }
}
