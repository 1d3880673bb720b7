/*
 * Converts recommendation records between DmRecommendAddBean and JSON, and submits one record
 * through UserApi. All members except the constructor are static helpers. parseRecommend reads
 * only name, rid and type, and the isType checks rely on it.
 */
package com.brivanix.kuaiya.mvp.remote;

import com.android.volley.Response;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.remote.api.UserApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendRemote extends BaseRemote {

    /**
     * Parses the whole string on every call. dataType holds the "type" value read by parseRecommend,
     * which is 0 when the key is absent.
     */
    public static boolean isTypeZero(String params) {
        return parseRecommend(params).dataType == 0;

    }

    /**
     * Like isTypeZero, this parses the whole string again on each call.
     */
    public static boolean isTypeOne(String params) {
        return parseRecommend(params).dataType == 1;
    }

    /**
     * md5 is always empty and pos is always 0. gifPath fills both gif and path, and accept becomes
     * ac. A JSONException stops the filling, so the returned object may hold only the keys put
     * before it.
     */
    public static JSONObject toJson(DmRecommendAddBean bean, boolean accept) {
        JSONObject o = new JSONObject();
        try {
            o.put("fname", bean.fileName);
            o.put("sn", bean.name);
            o.put("fsize", bean.fileSize);
            o.put("dura", bean.duration);
            o.put("category", bean.category);
            o.put("ac", accept);
            o.put("md5", "");
            o.put("url", bean.sourceUrl);
            o.put("desc", bean.desc);
            o.put("thumb", bean.thumbUrl);
            o.put("pos", 0);
            o.put("kid", bean.kid);
            o.put("rid", bean.rid);
            o.put("ext", bean.data);
            o.put("gif", bean.gifPath);
            o.put("path", bean.gifPath);
            o.put("sco", bean.score);
            o.put("type", bean.dataType);
            o.put("status", bean.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    public static DmRecommendAddBean parseRecommend(String params) {
        DmRecommendAddBean recommend = new DmRecommendAddBean();
        try {
            // Invalid JSON leaves name, rid and dataType as the new bean had them, and the bean is
            // still returned. A missing sn or rid gives an empty string.
            JSONObject o = new JSONObject(params);
            recommend.name = o.optString("sn");
            recommend.rid = o.optString("rid");
            recommend.dataType = o.optInt("type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recommend;
    }


    public static void submitItem(String src, String gif, String thum, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        try {
            JSONArray array = new JSONArray();
            // src must be a JSON object string. Its url, thumb and gif values are replaced by the
            // arguments, and it is sent as a one-element array. If src does not parse, nothing is
            // sent and neither listener runs.
            JSONObject item = new JSONObject(src);
            item.put("url", url);
            item.put("thumb", thum);
            item.put("gif", gif);
            array.put(item);
            UserApi.getRecommends(array, listener, errorListener);
        } catch (JSONException e) {

        }

    }

    protected RecommendRemote() {
        // No Context is kept, because the parent receives null.
        super(null);
    }
}
