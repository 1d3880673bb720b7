/*
 * Contact picker for forwarding a message. Tapping a contact that has a profile asks for
 * confirmation through EmAlertDialog. On confirmation the open ChatActivity is closed and a new
 * one is opened for that contact, carrying the id of the message to forward.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.manager.FriendManager;

public class ForwardMessageActivity extends PickContactNoCheckboxActivity {

	private FriendManager.Contact targetContact;
	private String forwardMsgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forwardMsgId = getIntent().getStringExtra("forward_msg_id");
	}

	@Override
	protected void selectContact(int position) {
		// Entries that are not contacts are ignored; position 0 is the first contact of this list.
		if (position < 0) {
			return;
		}
		if (adapter.getItemAt(position).hasProfile()) {
			targetContact = adapter.getItemAt(position).profile;
			Intent intent = new Intent(this, EmAlertDialog.class);
			intent.putExtra("cancel", true);
			intent.putExtra("titleIsCancel", true);
			intent.putExtra("msg",
					getString(R.string.confirm_forward_to, targetContact.userId));
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any confirmed result counts, because the request code is not checked.
		if (resultCode == RESULT_OK) {
			// Closing the old chat is best effort; any exception there, for example when no
			// instance is set, is ignored.
			try {
				ChatActivity.instance.finish(); // 关闭chat页面
			} catch (Exception e) {
			}
			Intent intent = new Intent(this, ChatActivity.class);
			// Without a chosen contact nothing is started and the picker stays open.
			if (targetContact == null) {
				return;
			}
			// start chat acitivity
			intent.putExtra("userId", targetContact.userId);
			intent.putExtra("forward_msg_id", forwardMsgId);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
