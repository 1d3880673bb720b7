/*
 * A header with three rows: comments, private messages and notices. Each row opens
 * NotificationDetailActivity with its matching type code, and each has an unread badge that
 * callers toggle through updateBadge. Opening notices also resets the unread count held by
 * TonghaoConversation.
 */
package com.brivanix.kuaiya.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.message.ConversationInfo;
import com.easemob.chat.TonghaoConversation;

public class NotificationHeaderView extends LinearLayout implements View.OnClickListener {

    private View commentBadge;
    private View privacyBadge;
    private View noticeBadge;
    private Context context;
    public NotificationHeaderView(Context context) {
        this(context, null);
    }

    public NotificationHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates the layout with this view as root, so the three rows and badges become children
        // of this LinearLayout.
        inflate(context, R.layout.msg_header_layout, this);
        findViewById(R.id.msg_comment_ll).setOnClickListener(this);
        findViewById(R.id.msg_privacy_ll).setOnClickListener(this);
        findViewById(R.id.msg_notice_ll).setOnClickListener(this);
        commentBadge = findViewById(R.id.badge_comment);
        privacyBadge = findViewById(R.id.badge_msg);
        noticeBadge = findViewById(R.id.badge_notice);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A click from any other view still launches the detail screen, but without the extra,
        // which that screen reads as 0 (comments).
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        if (id == R.id.msg_comment_ll) {
            intent.putExtra("detail_message_type", 0);
        } else if (id == R.id.msg_privacy_ll) {
            intent.putExtra("detail_message_type", 2);
        } else if (id == R.id.msg_notice_ll) {
            // The unread count is reset at click time, before the detail screen opens.
            TonghaoConversation.getInstance().resetUnreadMsgCount();
            intent.putExtra("detail_message_type", 1);
        }
        context.startActivity(intent);
    }

    /**
     * The badge codes differ from the detail type codes: 0 is private messages, 1 is notices, 2 is
     * comments. A dot shows when unreadCount > 0; INVISIBLE keeps its space so the row does not
     * shift. Any other code changes nothing.
     */
    public void updateBadge(ConversationInfo conversation, int badge) {
        switch (badge) {
            case 0:
                if (conversation.unreadCount > 0) {
                    privacyBadge.setVisibility(View.VISIBLE);
                } else {
                    privacyBadge.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (conversation.unreadCount > 0) {
                    noticeBadge.setVisibility(View.VISIBLE);
                } else {
                    noticeBadge.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (conversation.unreadCount > 0) {
                    commentBadge.setVisibility(View.VISIBLE);
                } else {
                    commentBadge.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }
}
