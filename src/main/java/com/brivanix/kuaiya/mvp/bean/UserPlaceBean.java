/*
 * Extends the library's user profile with a place number and a user id, which are read from server
 * JSON after the profile's own fields.
 */
package com.brivanix.kuaiya.mvp.bean;

import com.brivanix.library.user.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPlaceBean extends UserProfile {

    public int place;
    public String userId;


    /**
     * Builds one bean per array element and keeps the array order, so an empty array gives an
     * empty list.
     */
    public static ArrayList<UserPlaceBean> parseList(JSONArray array) {
        ArrayList<UserPlaceBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            UserPlaceBean bean = new UserPlaceBean();
            bean.fromServerJson(array.optJSONObject(i));
            list.add(bean);
        }
        return list;
    }

    @Override
    public void fromServerJson(JSONObject jo) {
        // The parent parses first. A missing plc gives 0 and a missing uid gives an empty string.
        super.fromServerJson(jo);
        place = jo.optInt("plc");
        userId = jo.optString("uid");
    }
}
