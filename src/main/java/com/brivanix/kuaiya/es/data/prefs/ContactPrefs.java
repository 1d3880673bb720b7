/*
 * Reads and writes string lists stored as JSON array text in the app's default SharedPreferences,
 * one key per list. The list readers return an empty list when a key is missing, so callers never
 * get null back.
 */
package com.brivanix.kuaiya.es.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.brivanix.kuaiya.util.JsonUtils;

public class ContactPrefs extends BasePrefs {
    protected Context context = null;

    public ContactPrefs(Context context){
        this.context = context;
    }

    /**
     * On a JSONException the error is printed, and the entries read before it stay in the returned
     * list.
     */
    public List<String> getNoNotifyGroups(){
        String noNotifyGroups = PreferenceManager.getDefaultSharedPreferences(context).getString("no_notify_group", null);
        List<String> list = new ArrayList<String>();
        if(noNotifyGroups != null) {
            try {
                JSONArray array = JsonUtils.parseArray(noNotifyGroups);
                // A null array leaves the list empty.
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works like getNoNotifyGroups for the key friend_need_discriminate, but a JSONException is
     * dropped silently.
     */
    public List<String> getDiscriminateFriends(){
        String friends = PreferenceManager.getDefaultSharedPreferences(context).getString("friend_need_discriminate", null);
        List<String> list = new ArrayList<String>();
        if(friends != null) {
            try {
                JSONArray array = JsonUtils.parseArray(friends);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {}
        }
        return list;
    }


    /**
     * Writes an empty JSON array rather than removing the key. commit writes synchronously on the
     * calling thread, so later reads see it at once.
     */
    public void clearDiscriminateFriends(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String friends = new JSONArray().toString();
        sp.edit().putString("friend_need_discriminate", friends).commit();
    }

    /**
     * The default "[]" means a group is hidden only when its name appears in the stored array.
     */
    public boolean isNicknameHidden(String group) {
        boolean hide = false;
        String notShowNicknameInGroup = PreferenceManager.getDefaultSharedPreferences(context).getString("not_show_nickname_in_group", "[]");
        JSONArray array = JsonUtils.parseArray(notShowNicknameInGroup);
        if (JsonUtils.containsValue(array, group)) {
            hide = true;
        }
        return hide;
    }
}
