/*
 * Turns a JSON response into a page of users, along with a has-more flag and a total count. parse
 * is an instance method because UserItem is an inner class that needs an enclosing UserList. It
 * returns a new UserList rather than filling this one.
 */
package com.brivanix.kuaiya.es.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList {

	public boolean hasMore;
	public List<UserItem> users;
	public int total;

	/**
	 * Returns null for empty text or malformed JSON. It returns a UserList with an empty users
	 * list when the users array is missing or empty. Absent fields default to "" or 0.
	 */
	public UserList parse(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		UserList data = new UserList();
		try {
			JSONObject object = new JSONObject(response);
			data.hasMore = object.optBoolean("hasmore");
			data.total = object.optInt("count");
			if (data.users == null) {
				data.users = new ArrayList<UserList.UserItem>();
			}
			if (object.optJSONArray("users") == null || TextUtils.isEmpty(object.optJSONArray("users").toString())
					|| object.optJSONArray("users").length() <= 0) {
				return data;
			}
			JSONArray array = object.optJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				UserItem item = new UserItem();
				JSONObject obj = array.getJSONObject(i);
				item.userId = obj.optString("id");
				item.nickname = obj.optString("n");
				item.followState = obj.optInt("f");
				item.relation = obj.optInt("r");
				data.users.add(item);
			}
			return data;
		} catch (JSONException e) {
		}
		return null;
	}

	public class UserItem {
		public String userId;
		public String nickname;
		public int followState;
		public int relation;
	}
}
