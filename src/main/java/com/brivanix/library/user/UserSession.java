/*
 * Keeps the logged-in user, a temporary user, the profile and the avatar image for the whole
 * process. Users and the profile are stored as JSON text in the "localUser" preferences through
 * one shared editor, and the avatar is stored as the private file "avatar". Reads check the
 * in-memory copies before parsing or decoding storage. getInstance opens the preferences, which
 * every preference read or write needs.
 */
package com.brivanix.library.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.EditorUtil;
import com.brivanix.library.util.SafeJsonObject;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
	private static final String TAG = UserSession.class.getSimpleName();
	private static UserSession instance;
	private LoginUser currentUser = null;
	private LoginUser tmpUser = null;
	private boolean avatarChanged = false;
	private long avatarLoadTime = 0;
	private Bitmap avatarBitmap;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public synchronized static UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
			instance.initPreferences(AppContext.getContext());
		}
		return instance;
	}

	public synchronized void initPreferences(Context context) {
		// MODE_PRIVATE is 0, so on the newer API levels the sum is simply MODE_MULTI_PROCESS.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			prefs = context.getSharedPreferences("localUser", // 表名
					Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		} else {
			prefs = context.getSharedPreferences("localUser", // 表名
					Context.MODE_PRIVATE);
		}
		editor = prefs.edit();
	}

	public void setCurrentUser(LoginUser user) {
		currentUser = user;
		// Stores the toRequestParams JSON; a null user throws here.
		editor.putString("user", user.toString());
		EditorUtil.commit(editor);
	}

	public void setTmpUser(LoginUser user) {
		tmpUser = user;
		editor.putString("user_tmp", user.toString());
		EditorUtil.commit(editor);
	}

	public synchronized boolean saveProfile(UserProfile profile) {
		// Putting null removes the stored profile, so the next getProfile rebuilds a default one;
		// the result is always true.
		String s = profile != null ? profile.toString() : null;
		editor.putString("profile", s);
		EditorUtil.commit(editor);
		return true;
	}

	public LoginUser getCurrentUser() {
		LoginUser user = loadCurrentUser();
		if (user == null) {
			// When no current user is cached or stored, the temporary user is returned instead,
			// and it may also be null.
			return getInstance().loadTmpUser();
		}
		return user;
	}

	public void saveAvatar(Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			if (bitmap != null) {
				fos = AppContext.getContext().openFileOutput(
						"avatar", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			}
		} catch (Exception e) {
			Logger.logWarn(TAG,e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Logger.logWarn(TAG,e.getMessage());
				}
			}
		}
		// Set even when the bitmap is null or the write failed, so the next loadAvatarBitmap
		// rereads the file.
		avatarChanged = true;
	}

	public void saveAvatarResName(String name) {
		editor.putString("avatar__res_name", name);
		EditorUtil.commit(editor);
	}

	public void deleteAvatar() {
		AppContext.getContext().deleteFile("avatar");
		avatarChanged = true;
		avatarBitmap = null;
	}

	public String getAvatarResName() {
		return prefs.getString("avatar__res_name", null);
	}

	public void cacheCurrentUser(LoginUser user) {
		currentUser = user;
	}

	public LoginUser loadCurrentUser() {
		LoginUser user = null;
		// The cache is checked first, then the stored text. A missing, empty or unparsable entry
		// yields null without caching anything, so the next call tries storage again.
		if (currentUser != null) {
			user = currentUser;
		} else {
			String s = prefs.getString("user", null);
			if (s != null) {
				if (s.length() > 0) {
					try {
						SafeJsonObject jobj = new SafeJsonObject(s);
						user = new LoginUser(jobj);
						cacheCurrentUser(user);
					} catch (JSONException e) {
						Logger.logWarn(TAG,e.getMessage());
					}
				}
			}
		}
		return user;
	}

	public LoginUser loadTmpUser() {
		LoginUser user = null;
		if (tmpUser != null) {
			user = tmpUser;
		} else {
			String s = prefs.getString("user_tmp", null);
			if (s != null) {
				if (s.length() > 0) {
					try {
						SafeJsonObject jobj = new SafeJsonObject(s);
						user = new LoginUser(jobj);
						tmpUser = user;
					} catch (JSONException e) {
						Logger.logWarn(TAG,e.getMessage());
					}
				}
			}
		}
		return user;
	}

	public Bitmap loadAvatarBitmap() {
		if (!avatarChanged && avatarBitmap != null) {
			return avatarBitmap;
		}
		// With no cached bitmap and no change, the disk is checked at most once per 5000 ms. After
		// a miss at 0 ms, a call at 3000 ms returns null at once, and a call at 6000 ms looks
		// again.
		if (!avatarChanged && System.currentTimeMillis() - avatarLoadTime < 5000) {
			return avatarBitmap;
		}
		avatarLoadTime = System.currentTimeMillis();
		// If the file is gone the previous bitmap is kept; deleteAvatar clears it first, so a
		// deleted avatar reads as null.
		if (AppContext.getContext().getFileStreamPath("avatar").exists()) {
			avatarBitmap = BitmapFactory.decodeFile(AppContext.getContext()
					.getFileStreamPath("avatar").getAbsolutePath());
		}
		avatarChanged = false;
		return avatarBitmap;
	}

	public Bitmap getAvatar2() {
		return loadAvatarBitmap();
	}

	public String findAccountName() {
		try {
			AccountManager am = AccountManager.get(AppContext.getContext());
			Account[] accounts = am.getAccounts();
			Account wx = null;
			Account qq = null;
			// The loop keeps the last account of each preferred type. The first type wins over the
			// second, whose name is cut off at its last "(".
			for (Account a : accounts) {
				if (a.type.contains("com.tencent.mm.account")) {
					wx = a;
				} else if (a.type.contains("com.tencent.mobileqq.account")) {
					qq = a;
				}
			}
			// 优先使用微信账号
			if (wx != null) {
				return wx.name;
			} else if (qq != null) {
				int parenIndex = qq.name.lastIndexOf("(");
				// parenIndex > 0, so a name starting with "(" is returned whole; "Name(123)" gives "Name".
				if (parenIndex > 0) {
					return qq.name.substring(0, parenIndex);
				}
				return qq.name;
			}
			// Otherwise the first remaining account whose name contains "@" gives the part before
			// the last "@", so "name@host" returns "name". Listed types and names starting with a
			// digit are skipped, and an empty name throws into the fallback.
			for (Account a : accounts) {
				if (a.type.contains("com.taobao")) {
					continue;
				} else if (a.type.contains("com.tencent.mm.account")) {
					continue;
				} else if (a.type.contains("com.tencent.mobileqq.account")) {
					continue;
				} else if (a.type.contains("com.eg.android.AlipayGphone")) { // 支付宝
					continue;
				} else if (a.name.charAt(0) >= '0' && a.name.charAt(0) <= '9') {
					continue;
				} else if (a.name.contains("@")) {
					int atIndex = a.name.lastIndexOf("@");
					return a.name.substring(0, atIndex);
				}
			}
		} catch (Exception e) {

		}
		return android.os.Build.MODEL;
	}

	public UserProfile getProfile() {
		UserProfile profile = null;
		String prof = prefs.getString("profile", null);
		if (prof != null) {
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(prof);
				profile = new UserProfile(jobj);
			} catch (JSONException e) {
			}

		}
		// An absent or unparsable profile is replaced by a new one named from the accounts and
		// then saved. A stored profile lacking a device name gets the model in memory only.
		if (profile == null) {
			String accountName = findAccountName();
			if (TextUtils.isEmpty(accountName)) {
				accountName = android.os.Build.MODEL;
			}
			profile = new UserProfile(accountName);
			saveProfile(profile);
		} else if (TextUtils.isEmpty(profile.getDeviceName())) {
			profile.setDeviceName(android.os.Build.MODEL);
		}
		return profile;
	}

	public boolean hasProfile() {
		UserProfile profile = null;
		String prof = prefs.getString("profile", null);
		if (prof != null) {
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(prof);
				profile = new UserProfile(jobj);
			} catch (JSONException e) {
			}
		}
		// True only when a stored profile parses as JSON; unlike getProfile, it never creates one.
		return profile != null;
	}

	public boolean isNotLoggedIn() {
		LoginUser user = UserSession.getInstance().loadCurrentUser();
		// Checks only the current user, not the temporary one, and requires a non-empty userId.
		return user == null || TextUtils.isEmpty(user.userId);
	}
}
