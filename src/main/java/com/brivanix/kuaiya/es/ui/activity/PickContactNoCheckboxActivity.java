/*
 * Lists the cached chat contacts with an alphabetical sidebar and returns the chosen contact's
 * user ID to the caller. loadContacts copies ChatSessionManager's contact map into a list sorted
 * by display name, and ContactItem.sortedItems turns that list into the adapter's rows. Selection
 * arrives through the adapter's child-click listener rather than ListView item clicks. The
 * ProfileManager handed to the adapter is cancelled in onDestroy.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.adapter.ContactAdapter;
import com.brivanix.kuaiya.es.ui.adapter.ContactItem;
import com.brivanix.kuaiya.es.ui.widget.Sidebar;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PickContactNoCheckboxActivity extends BaseStatusBarActivity {

	private ListView listView;
	private Sidebar sidebar;
	protected ContactAdapter adapter;
	private List<FriendManager.Contact> contacts;
	private ProfileManager profileManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easemod_activity_pick_contact_no_checkbox);
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);

		contacts = new ArrayList<FriendManager.Contact>();
		profileManager = new ProfileManager(null);
		// Must run before sortedItems, because the list starts empty.
		loadContacts();
		adapter = new ContactAdapter(this, profileManager, selectListener);
		adapter.setItems(ContactItem.sortedItems(contacts));
		listView.setAdapter(adapter);
		// Item clicks are cleared, so a choice is made only through selectListener.
		listView.setOnItemClickListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		profileManager.cancelAll();
	}

	/**
	 * Instance initializers run during construction, so this listener is already set when onCreate
	 * passes it to the adapter.
	 */
	private ItemChildListener selectListener = new ItemChildListener() {

		@Override
		public void onItemChildClick(int position, int id, View view) {
			selectContact(position);
		}
	};

	protected void selectContact(int position) {
		// Negative positions are ignored. The "username" extra carries the profile's userId, not
		// the display name.
		if (position >= 0) {
			setResult(RESULT_OK,
					new Intent().putExtra("username", adapter.getItemAt(position).profile.userId));
			finish();
		}
	}

	public void back(View v) {
		finish();
	}

	private void loadContacts() {
        contacts.clear();
		Map<String, FriendManager.Contact> cached = ChatSessionManager.getInstance().getContacts();
		for (Map.Entry<String, FriendManager.Contact> entry : cached.entrySet()) {
			contacts.add(entry.getValue());
		}
		Collections.sort(contacts, new Comparator<FriendManager.Contact>() {
			
			@Override
			public int compare(FriendManager.Contact lhs, FriendManager.Contact rhs) {
				// String.compareTo is case-sensitive, so "bob" sorts after "Zoe" because lowercase
				// letters follow uppercase ones.
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		});
	}
}
