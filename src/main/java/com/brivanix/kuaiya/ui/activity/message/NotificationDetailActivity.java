/*
 * A tab screen that shows one message category, chosen by the "detail_message_type" extra: 0 for
 * comments, 1 for notifications, 2 for private messages. The title and the fragment are both
 * picked from that one value.
 */
package com.brivanix.kuaiya.ui.activity.message;

import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.PrivateMessageFragment;
import com.brivanix.kuaiya.es.ui.fragment.DmCommentNotifyFragment;
import com.brivanix.kuaiya.ui.activity.profile.BaseTabActivity;

public class NotificationDetailActivity extends BaseTabActivity {

    /**
     * Stays 0 (comments) when the intent is null or carries no extra. The getters below rely on
     * readMessageType having run first.
     */
    private int detailType = 0;

    @Override
    protected void readMessageType() {
        if (getIntent() != null) {
            detailType = getIntent().getIntExtra("detail_message_type", 0);
        }
    }

    @Override
    protected String getTabTitle() {
        // Any type other than 0, 1 or 2 gives a null title here and a null fragment below.
        return detailType == 0 ? getString(R.string.dm_msg_tab_comment)
                : (detailType == 2 ? getString(R.string.dm_msg_tab_private_msg) :
                (detailType == 1 ? getString(R.string.dm_msg_tab_notify) : null));
    }

    @Override
    protected Fragment createTabFragment() {
        return detailType == 0 ? DmCommentNotifyFragment.newInstance(0)
                : (detailType == 2 ? new PrivateMessageFragment() :
                (detailType == 1 ? DmCommentNotifyFragment.newInstance(1) : null));
    }
}
