/*
 * Wraps the app's default SharedPreferences as a process-wide singleton with typed get and put
 * helpers and named accessors for particular keys. Every write goes through one editor created at
 * construction and is handed straight to EditorUtil.apply. The instance listens to its own
 * preferences, and when "dm_default_disk" changes it passes the new value to PathManager, which
 * re-resolves its storage root from it.
 */
package com.brivanix.library.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.util.AppUtils;
import com.brivanix.library.util.EditorUtil;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    private int version;

    private Context context;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Created lazily by getInstance; this static reference also keeps the self-registered listener
     * strongly reachable, which matters because SharedPreferences holds registered listeners only
     * weakly.
     */
    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(AppContext.getContext());
        }
        return instance;
    }

    /**
     * Callers must keep their own strong reference to the listener, since SharedPreferences keeps
     * only a weak one and a listener nothing else references can stop receiving changes.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private AppSettings(Context context) {
        this.context = context;
        // initPrefs must run first because it assigns prefs, which the registration on the next
        // line dereferences.
        initPrefs();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    private void initPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is shared by every put method; each put writes one key and applies at once,
        // so writes are never batched.
        editor = prefs.edit();
        version = AppUtils.getVersionCode(context);
        // Writes back whatever is stored under this key, or 0 when it is absent, so the key is
        // present from the first launch on; the version code read above is kept in the field and
        // not written here.
        setSettingVersion(getInt("setting_version_new", 0));
    }

    public String getDefaultDisk() {
        // An empty result means no disk was chosen, and PathManager then falls back to external
        // storage.
        return getString("dm_default_disk", "");
    }

    public boolean isHardwareDisabled() {
        return getBoolean("disableHardware", false);
    }

    public void setHardwareDisabled(boolean b) {
        putBoolean("disableHardware", b);
    }

    public int getDisplayGuide() {
        return getInt("dm_pref_display_guide", -1);
    }

    public String getDefaultSort() {
        return getString("dm_default_sort", "0");
    }

    public boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        EditorUtil.apply(editor);
    }

    public String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        EditorUtil.apply(editor);
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        EditorUtil.apply(editor);
    }

    public long getLong(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
        EditorUtil.apply(editor);
    }

    public int getIgnoreUpgradeVersion() {
        return prefs.getInt("ignore_upgrade_version_code", 0);
    }

    public boolean isShowHideImage() {
        return getBoolean("dm_pref_show_hide_image", false);
    }

    public void setSettingVersion(int version) {
        putInt("setting_version_new", version);
    }

    public long getUpgradeLastTime() {
        return getLong("show_upgrade_last_time", 0);
    }

    public void setUpgradeLastTime(long time) {
        putLong("show_upgrade_last_time", time);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key is acted on; PathManager.getInstance also clears its pending-release flag,
        // so a change here can recreate or keep alive a manager marked for release.
        if ("dm_default_disk".equals(key)) {
            PathManager.getInstance().setRootPath(getDefaultDisk());
        }
    }

    public boolean isMsgNotifyEnabled() {
        return getBoolean("dm_set_msg_notify", true);
    }

    public boolean isNotifyVoiceEnabled() {
        return getBoolean("dm_pref_notify_voice", true);
    }

    public boolean isNotifyVibrationEnabled() {
        return getBoolean("dm_pref_notify_vibration", false);
    }

    public void setInviteCodeShown(boolean shown) {
        putBoolean("setting_show_invite_code", shown);
    }

    public int getResourceImageMode() {
        return getInt("resource_image_mode", 0);
    }

    public void setResourceImageMode(int mode) {
        putInt("resource_image_mode", mode);
    }
}
