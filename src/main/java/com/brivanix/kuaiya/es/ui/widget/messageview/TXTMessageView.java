/*
 * A chat row for text messages. The layout is chosen once, in the constructor, from the message
 * direction. setMessage then fills in the text and leaves send status and clicks to the base view.
 */
package com.brivanix.kuaiya.es.ui.widget.messageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter.ViewHolder;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * Text row: inflates the sent or received text layout by direction and shows the text with its
 * emoji.
 */
public class TXTMessageView extends BaseMessageView {

    public TXTMessageView(Context context, EMMessage.Direct direct) {
        super(context);
        LayoutInflater.from(context).inflate(direct == EMMessage.Direct.SEND
                ? R.layout.easemod_row_sent_message_chat : R.layout.easemod_row_received_message_chat, this);
    }

    public void setMessage(EMMessage message) {
        // setMessage relies on the ViewHolder having been stored as this view's tag beforehand.
        ViewHolder holder = (ViewHolder) getTag();
        TextView content = (TextView) findViewById(R.id.tv_chatcontent);
        // A body that is not a TextMessageBody is shown as empty text rather than failing the
        // cast.
        String text = message.getBody() instanceof TextMessageBody ? ((TextMessageBody) message.getBody()).getMessage() : "";
        // The emoji come from spans, so the text is set as spannable rather than as plain
        // characters.
        content.setText(EmojiHelper.toEmojiSpannable(getContext(), text), TextView.BufferType.SPANNABLE);
        updateSendStatus(message, holder);
        setClickListeners(message, holder);
    }
}
