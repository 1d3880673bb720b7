// Stand-in for the chat SDK's command message body: an action and its string parameters.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class CmdMessageBody extends MessageBody {
    public String action;
    public Map<String, String> params;

    public CmdMessageBody(String action) {
        this(action, new HashMap<String, String>());
    }

    public CmdMessageBody(String action, HashMap<String, String> params) {
        this.action = action;
        this.params = params != null ? params : new HashMap<String, String>();
    }

    public Map<String, String> getParams() {
        return params;
    }
}
