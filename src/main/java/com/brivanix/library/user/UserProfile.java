/*
 * Profile data carried in two JSON shapes. The local shape (toJson, read back by the JSONObject
 * constructor) uses long keys with displayName Base64-encoded, and it is what UserSession stores
 * via toString. The server shape uses short keys and a 0/1 gender code. It is read by
 * fromServerJson and written by toServerJson (editable fields only) or toFullJson (every server
 * field). An alias, never serialized, overrides the display name in the name getters.
 */
package com.brivanix.library.user;

import android.text.TextUtils;

import com.brivanix.library.log.Logger;
import com.brivanix.library.util.Base64Codec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	private final String TAG = UserProfile.class.getName();
	private String displayName;
	private String gender;
	private String signature;
	private String avatar;
	private String bigAvatar;
	private long version;
	private int actionCount;
	private long transferCount;
	private int connectionCount;
	private int role;
	private String deviceName;
	private int friendCount;
	private int points;
	private int likeCount;
	private JSONArray tags;
	private JSONArray avatars;
	private String alias;
	private int activeCount;
	private int verified;
	private int shareCount;
	private boolean shareEnabled;

	public UserProfile() {
	}

	public UserProfile(String displayName) {
		this.displayName = displayName;
		deviceName = android.os.Build.MODEL;
	}

	public UserProfile(JSONObject jobj) {
		readFromJson(jobj);
	}

	private void readFromJson(JSONObject jobj) {
		if (jobj != null) {
			// version, friendCount and points are neither read here nor written by toJson, so they
			// come back as zero after a local save and reload.
			gender = jobj.optString("gender");
			signature = jobj.optString("signature");
			displayName = jobj.optString("displayName");
			deviceName = jobj.optString("deviceName");
			// optString returns an empty string rather than null for a missing key, so this check
			// passes and the decode runs on every read.
			if (displayName != null) {
				displayName = new String(Base64Codec.decode(displayName.toCharArray()));
			}
			avatar = jobj.optString("avatar");
			bigAvatar = jobj.optString("bigAvatar");
			actionCount = jobj.optInt("actn", 0);
			transferCount = jobj.optLong("trans", 0);
			connectionCount = jobj.optInt("connc", 0);
			role = jobj.optInt("role", 0);
			likeCount = jobj.optInt("likeCount", 0);
			tags = jobj.optJSONArray("tags");
			avatars = jobj.optJSONArray("avatars");
			activeCount = jobj.optInt("ac");
			shareEnabled = jobj.optBoolean("s");
			verified = jobj.optInt("ma");
			shareCount = jobj.optInt("spt");
		}
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDisplayName() {
		if (TextUtils.isEmpty(alias)) {
			return displayName;
		}
		return alias;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String s) {
		signature = s;
	}

	public String getNickname() {
		return displayName;
	}

	public void setNickname(String n) {
		displayName = n;
	}

	public boolean isFemale() {
		// TODO: "m"是男性还是女性?
		return "f".equals(gender) || "m".equals("f");
	}

	/**
	 * Any gender other than exactly "f", including null, counts as male.
	 */
	public boolean isMale() {
		return !isFemale();
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setMale(boolean m) {
		setGender(m ? "m" : "f");
	}

	public int getShareCount() {
		return shareCount;
	}

	public String getAvatar() {
		if (!TextUtils.isEmpty(avatar)) {
			// Strips every backslash, so a\/b becomes a/b, and writes the result back into the
			// field.
			avatar = avatar.replaceAll("\\\\", "");
		}
		return avatar;
	}

	public int getRole() {
		return role;
	}

	public boolean isVerified() {
		// Only the value 1 counts as verified; any other code, including a missing one read as 0,
		// does not.
		return verified == 1;
	}

	public void setAvatar(String a) {
		avatar = a;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String name) {
		deviceName = name;
	}

	public long getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject jobj = new JSONObject();
		// org.json drops a key when put is given null, and a JSONException is only logged, so the
		// result may lack fields rather than the call failing.
		try {
			jobj.put("gender", gender);
			jobj.put("signature", signature);
			jobj.put("displayName", Base64Codec.encode(displayName.getBytes()));
			jobj.put("avatar", avatar);
			jobj.put("deviceName", deviceName);
			jobj.put("bigAvatar", bigAvatar);
			jobj.put("actn", actionCount);
			jobj.put("trans", transferCount);
			jobj.put("connc", connectionCount);
			jobj.put("role", role);
			jobj.put("likeCount", likeCount);
			jobj.put("tags", tags);
			jobj.put("avatars", avatars);
			jobj.put("ac", activeCount);
			jobj.put("s", shareEnabled);
			jobj.put("ma", verified);
			jobj.put("spt", shareCount);
		} catch (JSONException e) {
			Logger.logWarn(TAG,e.getMessage());
		}
		return jobj;
	}

	public static UserProfile fromJson(JSONObject jobj) {
		UserProfile up = new UserProfile();
		up.fromServerJson(jobj);
		return up;
	}

	public void fromServerJson(JSONObject jobj) {
		// Requires a non-null object. alias and deviceName are left as they were, since the server
		// shape has no keys for them.
		displayName = jobj.optString("nick");
		signature = jobj.optString("sg");
		avatar = jobj.optString("avurl");
		// Any gd other than 0 means male, and a missing gd reads as 0, so an absent code gives
		// "f".
		gender = jobj.optInt("gd") == 0 ? "f" : "m";
		bigAvatar = jobj.optString("avurl_big");
		version = jobj.optLong("pver");
		actionCount = jobj.optInt("actn");
		transferCount = jobj.optLong("trans");
		connectionCount = jobj.optInt("connc");
		role = jobj.optInt("role");
		verified = jobj.optInt("ma");
		friendCount = jobj.optInt("frs");
		points = jobj.optInt("points");
		// Server keys differ from the local ones for the same fields: fupn here versus likeCount,
		// and tag versus tags.
		likeCount = jobj.optInt("fupn");
		tags = jobj.optJSONArray("tag");
		avatars = jobj.optJSONArray("avatars");
		activeCount = jobj.optInt("ac");
		shareEnabled = jobj.optBoolean("s");
		shareCount = jobj.optInt("spt");
	}

	public JSONObject toServerJson() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("nick", displayName);
			jobj.put("sg", signature);
			jobj.put("avurl", avatar);
			// Only "f" maps to 0; null or any other gender is sent as 1, which fromServerJson
			// reads back as "m".
			jobj.put("gd", "f".equals(gender) ? 0 : 1);
			jobj.put("avurl_big", bigAvatar);
			jobj.put("tag", tags);
			jobj.put("avatars", avatars);
		} catch (Exception e) {

		}
		return jobj;
	}

	/**
	 * Writes every key fromServerJson reads, so reading this output back restores all fields
	 * except deviceName and alias. Any exception is swallowed and the partly filled object is
	 * returned.
	 */
	public JSONObject toFullJson() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("nick", displayName);
			jobj.put("sg", signature);
			jobj.put("avurl", avatar);
			jobj.put("gd", "f".equals(gender) ? 0 : 1);
			jobj.put("avurl_big", bigAvatar);
			jobj.put("pver", version);
			jobj.put("actn", actionCount);
			jobj.put("trans", transferCount);
			jobj.put("connc", connectionCount);
			jobj.put("role", role);
			jobj.put("frs", friendCount);
			jobj.put("points", points);
			jobj.put("fupn", likeCount);
			jobj.put("tag", tags);
			jobj.put("avatars", avatars);
			jobj.put("ac", activeCount);
			jobj.put("s", shareEnabled);
			jobj.put("spt", shareCount);
			jobj.put("ma", verified);

		} catch (Exception e) {

		}
		return jobj;
	}

	public String getBigAvatar() {
		if (!TextUtils.isEmpty(bigAvatar)) {
			bigAvatar = bigAvatar.replaceAll("\\\\", "");
		}
		return bigAvatar;
	}

	public void setBigAvatar(String bigAvatar) {
		this.bigAvatar = bigAvatar;
	}

	public String getName() {
		if (!TextUtils.isEmpty(alias)) {
			return alias;
		} else if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		} else {
			return deviceName;
		}
	}

	public JSONArray getTags() {
		return tags;
	}

	public void setTags(JSONArray tags) {
		this.tags = tags;
	}

	public JSONArray getAvatars() {
		// Creates and keeps an empty array, so callers receive the held array and can add to it.
		if (avatars == null) {
			avatars = new JSONArray();
		}
		return avatars;
	}

	public void setAvatars(JSONArray avatars) {
		this.avatars = avatars;
	}

}
