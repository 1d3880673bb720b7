/*
 * Collects feedback text and sends it as a chat text message through EMChatManager, attaching
 * device info and the app's request headers as JSON. The submit handler trims the input and
 * ignores empty text. Text under five characters is rejected with a toast; otherwise the handler
 * shows a success toast, clears the field, sends the message and hides the keyboard.
 */
package com.brivanix.kuaiya.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.util.DeviceIdentifier;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;

public class HCConversationActivity extends BaseWhiteActivity {

    private TextView titleView;
    EditText feedbackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_fb_activity);
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(getResources().getString(R.string.umeng_fb_title));
        // Any exception while wiring the views is printed, and the activity closes.
        try {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HCConversationActivity.this.finish();
                }
            });
            feedbackInput = (EditText) findViewById(R.id.et_fb);
            findViewById(R.id.rl_submit).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String content = feedbackInput.getEditableText().toString().trim();

                    if (!TextUtils.isEmpty(content)) {
                        // For example, "  abcd " trims to "abcd" (4 characters) and is rejected,
                        // while "hello" (5) is sent.
                        if (content.trim().length() < 5) {
                            Toast.makeText(getApplicationContext(), R.string.feed_len_short, Toast.LENGTH_LONG).show();
                        } else {
                            // The success toast appears before sending and does not depend on the
                            // outcome, since sendMessage gets a null callback.
                            Toast.makeText(getApplicationContext(), R.string.dm_action_operate_success, Toast.LENGTH_LONG).show();
                            feedbackInput.getEditableText().clear();
                            sendFeedback(content);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Builds a text message addressed to a fixed receipt id and attaches deviceInfo, plus
     * zapyaInfo (the request header map serialized by Gson), as attributes before sending. Empty
     * text sends nothing.
     */
    void sendFeedback(String sendMsg) {
        if (sendMsg.length() > 0) {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            TextMessageBody txtBody = new TextMessageBody(sendMsg);
            message.addBody(txtBody);

            message.setReceipt("10086");

            String deviceInfo = DeviceIdentifier.getDeviceInfo(true, this);
            Gson gson = new Gson();
            String zapyaInfo = gson.toJson(NetworkHelper.getRequestHeaders(AppContext.getContext()));
            message.setAttribute("deviceInfo", deviceInfo);
            message.setAttribute("zapyaInfo", zapyaInfo);

            EMChatManager.getInstance().sendMessage(message, null);
        }

    }
}
