/*
 * Holds login credentials and session values for one user. toRequestParams builds the JSON that
 * toString returns and UserSession stores, and loadFrom reads that same key set back, decoding the
 * xp value. fromJson instead fills only the server fields uid, cookie, xp and n.
 */
package com.brivanix.library.user;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.util.DataCodec;
import com.brivanix.library.util.DeviceUtil;
import com.brivanix.library.util.SafeJsonObject;

import org.json.JSONObject;

public class LoginUser {
	public String username;
	public String password;
	public String imei;
	public String token;
	public int type;
	public String userId;
	public String cookie;
	public String xpInfo;
	public int level;

	public LoginUser() {
	}

	public SafeJsonObject toRequestParams() {
		SafeJsonObject jobj = new SafeJsonObject();
		jobj.put("username", username);
		jobj.put("password", password);
		// The device value is read fresh on every serialization, so the imei field itself is never
		// written out.
		jobj.put("imei", DeviceUtil.getImei(AppContext.getContext()));
		jobj.put("token", token);
		jobj.put("type", type);
		// Written under the same key spelling that loadFrom reads, which the stored round trip
		// depends on.
		jobj.put("usreId", userId);
		jobj.put("cookie", cookie);
		// xp is encoded only when non-empty, and loadFrom decodes only a non-empty value, so an
		// absent xp leaves xpInfo unchanged.
		if (xpInfo != null && xpInfo.length() > 0) {
			jobj.put("xp", DataCodec.encode(xpInfo));
		}
		return jobj;
	}

	public LoginUser(SafeJsonObject jobj) {
		loadFrom(jobj);
	}

	public LoginUser loadFrom(SafeJsonObject jobj) {
		if (jobj != null) {
			username = jobj.optString("username");
			password = jobj.optString("password");
			imei = jobj.optString("imei");
			token = jobj.optString("token");
			// A missing type reads as -1 rather than 0.
			type = jobj.optInt("type", -1);
			userId = jobj.optString("usreId");
			cookie = jobj.optString("cookie");
			String encodedXp = jobj.optString("xp");
			if (encodedXp != null && encodedXp.length() > 0) {
				xpInfo = DataCodec.decode(encodedXp);
			}
		}
		return this;
	}

	public static LoginUser fromJson(JSONObject json) {
		LoginUser user = new LoginUser();
		user.userId = json.optString("uid");
		user.cookie = json.optString("cookie");
		user.xpInfo = json.optString("xp");
		user.level = json.optInt("n");
		return user;
	}

	@Override
	public String toString() {
		return toRequestParams().toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LoginUser) {
			LoginUser other = (LoginUser) o;
			// Equality rests on username alone; a null username is never equal to anything, not
			// even an object with the same fields.
			if (username != null && username.equals(other.username)) {
				return true;
			}
		}
		return false;
	}

}
