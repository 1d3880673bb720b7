/*
 * Checks how DmDanmakuModel reads danmaku JSON: first a list fetched through UserApi.getDanmaku
 * from the rule's server, then single objects built inline. The comma-separated "c" attribute
 * supplies the sender, post time and id from its fifth, sixth and seventh fields, and "pa"
 * supplies the comment being answered. Short "c" strings and a null "pa" must still parse without
 * error.
 */
package com.brivanix.kuaiya.data;

import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.testing.StandInServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The danmaku "c" attribute ("time,color,type,size,sender,postTime,id") as the comment list reads it. */
@RunWith(RobolectricTestRunner.class)
public class DmDanmakuModelTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void cGivesSenderPostTimeAndIdAndPaTheRepliedComment() throws Exception {
        // A one-element array lets the callback lambda hand the response back, because a lambda
        // may only capture effectively final locals; idleUntil then polls until it is set or 5000
        // ms pass.
        final String[] answer = new String[1];
        UserApi.getDanmaku("1", response -> answer[0] = response, null);
        StandInServerRule.idleUntil(() -> answer[0] != null, 5000);
        List<DmDanmakuModel> list = DmDanmakuModel.parseList(new JSONArray(answer[0]));
        assertEquals(1, list.size());
        DmDanmakuModel first = list.get(0);
        assertEquals("说得好", first.message);
        assertEquals("10002", first.sender);
        // The sixth "c" field lands in pool and the seventh in hash, so here pool holds the post
        // time.
        assertEquals("1700000700000", first.pool);
        assertEquals("1", first.hash);
        assertNull(first.author);

        DmDanmakuModel reply = DmDanmakuModel.parse(new JSONObject(
                "{\"c\":\"3,16777215,1,16,10001,1700000900000,7\",\"m\":\"谢谢\",\"spt\":2,\"is_sp\":true,"
                        + "\"pa\":{\"m\":\"说得好\",\"u\":\"阿杰\"}}"));
        assertEquals("阿杰", reply.author.userName);
        assertEquals("说得好", reply.author.content);
        assertEquals(2, reply.sendTime);
        assertTrue(reply.isSpecial);
        assertEquals("7", reply.hash);

        // With only four "c" fields the sender, post time and id positions are absent, so those
        // fields stay null instead of the parse failing.
        DmDanmakuModel overlayOnly = DmDanmakuModel.parse(new JSONObject("{\"c\":\"43.5,16777215,1,25\",\"m\":\"x\"}"));
        assertNull(overlayOnly.sender);
        assertNull(overlayOnly.hash);
        // a comment that answers none may carry "pa": null
        assertEquals(2, DmDanmakuModel.parseList(new JSONArray("[{\"c\":\"1,16777215,1,25\",\"m\":\"a\",\"pa\":null},"
                + "{\"c\":\"2,16777215,1,25\",\"m\":\"b\"}]")).size());
    }
}
