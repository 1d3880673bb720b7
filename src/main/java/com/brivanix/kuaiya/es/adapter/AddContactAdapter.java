/*
 * Backs a list of user rows, each showing a nickname, two counts, an avatar, a verified mark and
 * an action button. Rows come from addContacts or setContacts. getView binds each row, first
 * resetting the avatar and the mark, then asks ProfileManager for the profile and binds any result
 * returned at once, while a later result arrives through ViewProfileCallback. The followedUsers
 * map decides the button: users in it get a button that opens ChatActivity, others get a follow
 * button that calls UserApi.addFriend. ViewHolder carries the row's current userId and request id,
 * so recycled rows can cancel and filter stale profile loads.
 */
package com.brivanix.kuaiya.es.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.model.UserList.UserItem;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.library.user.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddContactAdapter extends BaseAdapter {

	private Context context;
	private ImageLoaderManager store;
	private List<UserItem> contacts;
	private ProfileManager profileManager;
	private RequestManager imageLoader;
	/**
	 * Keyed by user id, and getView checks each row's userId against its keys. It starts as
	 * ChatSessionManager's contacts and can be replaced by setFollowedUsers.
	 */
	private Map<String, FriendManager.Contact> followedUsers;

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	public AddContactAdapter(Context context, ImageLoaderManager store, ProfileManager profileManager) {
		contacts = new ArrayList<UserItem>();
		this.context = context;
		this.store = store;
		this.profileManager = profileManager;
		followedUsers = ChatSessionManager.getInstance().getContacts();
		imageLoader=Glide.with(context);
	}

	/**
	 * Appends after the existing rows. A null list throws here, unlike setContacts.
	 */
	public void addContacts(List<UserItem> contacts) {
		this.contacts.addAll(contacts);
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows; a null list leaves the adapter empty.
	 */
	public void setContacts(List<UserItem> users) {
		this.contacts.clear();
		if (users != null) {
			this.contacts.addAll(users);
		}
		notifyDataSetChanged();
	}

	/**
	 * Doesn't call notifyDataSetChanged, so rows already drawn keep their button until the next
	 * redraw.
	 */
	public void setFollowedUsers(Map<String, FriendManager.Contact> followedUsers) {
		this.followedUsers = followedUsers;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	public UserItem getContact(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.easemod_add_contact_item, null);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.civ_avatar);
			holder.markIcon=(ImageView) convertView.findViewById(R.id.iv_mark);
			holder.username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.fansCount = (TextView) convertView.findViewById(R.id.tv_fans_count);
			holder.resCount = (TextView) convertView.findViewById(R.id.tv_res_count);
			holder.actionButton = (TextView) convertView.findViewById(R.id.btn_action);
			convertView.setTag(holder);
		}

		// Read back from the tag in both branches, so new and recycled rows go through the same
		// binding code.
		holder = (ViewHolder) convertView.getTag();

		final UserItem item = getContact(position);
		holder.username.setText(item.nickname);
		holder.userId = item.userId;
		holder.fansCount.setText(context.getString(R.string.hc_contact_row_fans, String.valueOf(item.followState)));
		holder.resCount.setText(context.getString(R.string.hc_contact_row_res, String.valueOf(item.relation)));
		// Reset before fetching so a recycled row doesn't show the previous user's avatar or
		// verified mark while the new profile loads.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		// Cancels the request this row last started for its earlier user; requestId holds that
		// fetch's version, and is 0 on a fresh holder.
		profileManager.cancel(holder.requestId);
		holder.markIcon.setVisibility(View.GONE);
		// fetchProfile may return a profile at once, which is bound just below, and the callback
		// may deliver one later; bindProfile ignores a null profile.
		ProfileManager.ProfileResult result = profileManager
				.fetchProfile("" + holder.userId, new ViewProfileCallback(convertView));
		
		holder.requestId = result.version;
		bindProfile(holder, result.profile);

		if (followedUsers.containsKey(holder.userId)) {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setSelected(true);
			holder.actionButton.setTextColor(Color.parseColor("#FF33C5FF"));
			holder.actionButton.setText(R.string.tonghao_send_mgs);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("chatType", 1);
					intent.putExtra("userId", item.userId);
					context.startActivity(intent);
				}
			});
		} else {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setSelected(false);
			holder.actionButton.setTextColor(ContextCompat.getColor(context, R.color.black));
			holder.actionButton.setText(R.string.dm_center_action_attention);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					followUser(item.userId);
				}
			});
		}

		return convertView;
	}

	protected void followUser(String userId) {
		// On success the list is only redrawn, and each row's button again follows whether
		// followedUsers holds its id. On failure a retry toast is shown.
		UserApi.addFriend(context, userId, null, new Response.Listener<String>() {
			@Override
			public void onResponse(String data) {
				notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Does nothing for a null profile. It only ever shows the mark and never hides it, so getView
	 * hides it first. The avatar falls back to the default drawable when the URL is null.
	 */
	public void bindProfile(ViewHolder holder, UserProfile profile) {
		if (profile != null) {
			holder.profile = profile;
			if (profile.getAvatar() != null) {
				imageLoader.load(profile.getAvatar()).into(holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
			if(profile.isVerified()) {
				holder.markIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	// Binds a loaded profile only if the recycled row still shows the same user
	private class ViewProfileCallback implements ProfileManager.ProfileCallback {
		WeakReference<View> viewRef;

		ViewProfileCallback(View v) {
			viewRef = new WeakReference<View>(v);
		}

		@Override
		public void onProfileLoaded(UserProfile profile, String userId) {
			// Only a weak reference is held, so the row may already be collected; the result is
			// then dropped.
			View view = viewRef.get();
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// getView rewrites holder.userId each time it recycles the row, so this comparison
				// is what drops results meant for the row's earlier user.
				if(userId.equals(holder.userId)){
					bindProfile(holder, profile);
				}
			}
		}

		@Override
		public void onProfileError(String userId) {

		}
	}

	static class ViewHolder {
		CircleImageView avatar;
		ImageView markIcon;
		TextView username;
		TextView fansCount;
		TextView resCount;
		TextView actionButton;

		/**
		 * Set by getView on every bind and read by ViewProfileCallback. requestId keeps the
		 * version of the last fetch so it can be cancelled.
		 */
		String userId;
		int requestId;
		UserProfile profile;
	}

}
