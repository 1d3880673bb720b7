/*
 * Fetches all messages of a notification conversation asynchronously, sorts them by type into a
 * chat list and a notification list, and shows one of the two on the MessageView. Position 0
 * selects the chat list and any other value selects notifications. On failure, the same view
 * method receives an empty list.
 */
package com.brivanix.kuaiya.mvp.presenter;

import com.brivanix.kuaiya.mvp.contract.MessageContract;
import com.easemob.chat.EMResultCallback;
import com.easemob.chat.HCNotifyMessage;
import com.easemob.chat.TonghaoConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationMessageLoader implements MessageContract.MessageLoader {

    private MessageContract.MessageView view;

    public ConversationMessageLoader(MessageContract.MessageView view) {
        this.view = view;
    }

    @Override
    public void loadMessages(TonghaoConversation notifyConv, int position) {
        notifyConv.getAllMessages(new EMResultCallback() {
            @Override
            public void onSuccess(Object o) {
                // The callback delivers an untyped Object, which is cast to a message list without
                // a check.
                splitByType((List<HCNotifyMessage>) o);
            }

            public void splitByType(List<HCNotifyMessage> list) {
                // The list is copied before reversing, so the list the callback delivered keeps
                // its order while both output lists come out in reverse delivered order.
                list = new ArrayList<>(list);
                Collections.reverse(list);
                List<HCNotifyMessage> notify = new ArrayList<HCNotifyMessage>();
                List<HCNotifyMessage> conv = new ArrayList<HCNotifyMessage>();
                for (HCNotifyMessage msg : list) {
                    // Types 11, 12, 14, 15 and 16 are notifications, and every type not listed is
                    // chat.
                    switch (msg.type) {
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                        case 14:
                            notify.add(msg);
                            break;
                        // type 13 goes to neither list
                        case 13:
                            break;
                        default:
                            conv.add(msg);
                            break;
                    }
                }
                // Both lists are built but only one is shown. For example, position 2 shows notify
                // and drops conv.
                if (position == 0) {
                    view.showMessages(conv);
                } else {
                    view.showNotifications(notify);
                }
            }

            // When loading fails, the view receives an empty list for the selected position.
            @Override
            public void onError(int i, String s) {
                if (position == 0) {
                    view.showMessages(new ArrayList<HCNotifyMessage>());
                } else {
                    view.showNotifications(new ArrayList<HCNotifyMessage>());
                }
            }
        });
    }
}
