/*
 * Checks how LocalMsgTable merges incoming like commands, with user 10001 signed in. Each like
 * carries the liked work (resId) and the liker, and unread likes of one work collect into a single
 * row that counts distinct senders. After resetLikeMsgRead marks the rows read, a new like of the
 * same work opens a fresh unread row, while the read row keeps its messages.
 */
package com.easemob.chat.internal;

import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocalLikeMsg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules of the local message store: the merging of likes (the like notices of the message centre). */
@RunWith(RobolectricTestRunner.class)
public class LocalMsgTableRulesTest {
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();
    private LocalMsgTable table;

    /**
     * The table reads the current user, so the session user is set before the table is built.
     */
    @Before
    public void setUp() throws Exception {
        LoginUser me = new LoginUser();
        me.userId = "10001";
        UserSession.getInstance().setCurrentUser(me);
        table = new LocalMsgTable(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a received CMD message with the liked work in resId and the liker in both the sender
     * and rUid; the id makes each row's first message identifiable.
     */
    private static EMMessage like(String from, int resId, String id) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        m.setFrom(from);
        m.setMsgId(id);
        m.setAttribute("resId", resId);
        m.setAttribute("rUid", from);
        return m;
    }

    @Test
    public void likesOfOneWorkMergeIntoItsUnreadRowUntilRead() {
        // Two likes of work 5 from different users share one row, and the like of work 6 gets its
        // own, giving 2 rows, 2 messages and 2 users for work 5.
        table.saveLikeMessage(like("10002", 5, "l1"));
        table.saveLikeMessage(like("10003", 5, "l2"));
        table.saveLikeMessage(like("10002", 6, "l3"));
        List<LocalLikeMsg> rows = table.getLikeMessages();
        assertEquals(2, rows.size());
        assertEquals(2, table.getLikeMessages(5).msgList.size());
        assertEquals(2, table.getLikeMessages(5).getUserCount());

        // once read, the row keeps its likes and a new like of the same work starts a new row
        table.resetLikeMsgRead();
        // After the reset no unread row exists for work 5, so the per-work lookup gives null.
        assertNull(table.getLikeMessages(5));
        table.saveLikeMessage(like("10004", 5, "l4"));
        table.saveLikeMessage(like("10002", 5, "l5"));
        rows = table.getLikeMessages();
        assertEquals(3, rows.size());
        // Work 5 now has two rows, each with two messages. The read row (status 1) starts with l1,
        // and the new row starts with l4. Summing status to 1 proves that only one of them is
        // read.
        int read = 0;
        for (LocalLikeMsg row : rows) {
            if (row.resId == 5) {
                read += row.status;
                assertEquals(row.status == 1 ? "l1" : "l4", row.msgList.get(0).getMsgId());
                assertEquals(2, row.msgList.size());
            }
        }
        assertEquals(1, read);
    }
}
