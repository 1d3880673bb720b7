/*
 * Talks to an instant-messaging HTTP backend: it obtains and clears a per-user IM token kept in
 * the "immsg" preferences, sends outgoing EMMessage objects as JSON over Volley, and polls for
 * incoming messages over OkHttp. Outgoing messages go sendMessage → messageToJson → postMessage,
 * which signs in on a background executor when no token is stored and then calls itself again.
 * Incoming messages go pollMessages → fetchJson → dispatchReceived, which advances the stored
 * "lastid" cursor, rebuilds the messages, routes them to ConversationManager and broadcasts them.
 * The token, the cursor and the enable flags sit in shared preferences and AppSettings that all
 * these methods read and write, and a 401 while polling can clear the token and log the chat
 * session out. The only instance state is the TLS setup used for polling.
 */
package com.brivanix.kuaiya.msg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.service.DmMessageService;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.DeviceIdentifier;
import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * message api
 */

public class DmMessageApi {

    /**
     * TLS context and trust manager built by the constructor and handed to each OkHttp client in
     * fetchJson. fetchJson checks only sslContext, and it stays null if setup throws early, in
     * which case OkHttp's default TLS setup is used.
     */
    private SSLContext sslContext;
    private X509TrustManager trustManager;

    public DmMessageApi() {
        try {
            // Initialising with a null KeyStore loads the platform's default trust store. Its
            // first X509TrustManager does the chain-to-root check inside the custom manager below.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            sslContext = SSLContext.getInstance("TLS");
            trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] arg0,
                                               String arg1) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    // A leaf certificate outside its validity period is rejected before the system
                    // check runs. Any failure here is rethrown as a CertificateException with a
                    // fixed message, so the original cause is dropped.
                    try {
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                    // the chain must also lead to a trusted root
                    systemTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            // Installs the custom manager as the only trust manager. Any exception in this block
            // is swallowed, so the object is still created and polling falls back as described for
            // the fields.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when messaging is enabled and a token is stored or was just obtained. Returns
     * false when messaging is disabled or sign-in fails. Messaging counts as enabled when
     * AppSettings "dmmsg_en" (default true) or, failing that, "dmmsg_enonline" (default false) is
     * set. A stored token means no network work. Otherwise a blocking Volley sign-in request is
     * made, its "token" field is saved, and DmMessageService is told the token changed.
     */
    public static boolean ensureSignedIn() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
        boolean enabled = AppSettings.getInstance().getBoolean("dmmsg_en", true);
        if (!enabled) {
            enabled = AppSettings.getInstance().getBoolean("dmmsg_enonline", false);
        }
        if (enabled) {
            String currentToken = sharedPreferences.getString("token", null);
            if (TextUtils.isEmpty(currentToken)) {
                // do signin
                try {
                    RequestQueue requestQueue = RequestQueues.get(AppContext.context);
                    final String TAG = "imsignin";
                    // Cancels any earlier sign-in still queued under the same tag, so only this
                    // request's result is awaited.
                    requestQueue.cancelAll(TAG);
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(ApiUrls.buildUrl("/v1/im/signin"), null, future, future);
                    request.setTag(TAG);
                    request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));

                    requestQueue.add(request);
                    // The future serves as both listener and error listener. get() therefore
                    // returns the JSON, or throws on a Volley error, a 30-second timeout or an
                    // interruption. A response without "token" makes getString throw, and the
                    // method returns false without saving anything.
                    JSONObject getMsg = future.get(30, TimeUnit.SECONDS);
                    currentToken = getMsg.getString("token");

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("token", currentToken);
                    // apply() updates the in-memory preferences at once, so a postMessage retry
                    // right after this already reads the new token.
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                try {
                    // Starting the service is best-effort: a failure is ignored and the method
                    // still returns true.
                    Intent intent = new Intent(AppContext.getContext(), DmMessageService.class);
                    intent.putExtra("tokenChanged", true);
                    AppContext.getContext().startService(intent);
                } catch (Exception e) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The local token is blanked before the sign-out request is even queued, so the client counts
     * as signed out locally whatever the server answers. Request failures or the 30-second timeout
     * are only printed, and DmMessageService is told the token changed in every case.
     */
    public static void signOut() {
        try {
            RequestQueue requestQueue = RequestQueues.get(AppContext.context);
            final String TAG = "imsignout";
            requestQueue.cancelAll(TAG);
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(ApiUrls.buildUrl("/v1/im/signout"), null, future, future);
            request.setTag(TAG);
            HashMap<String, String> headers = NetworkHelper.getRequestHeaders(AppContext.context);
            SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("token", "");
            editor.apply();
            request.setHeaders(headers);
            requestQueue.add(request);
            JSONObject getMsg = future.get(30, TimeUnit.SECONDS);
            Logger.logError("Morgan", "signout:" + getMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent(AppContext.getContext(), DmMessageService.class);
            intent.putExtra("tokenChanged", true);
            AppContext.getContext().startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Stamps the current user's id as sender and passes the JSON form to postMessage. Returns
     * false when there is no signed-in user id. A false return does not mean the message is lost:
     * with no IM token, postMessage schedules sign-in and a retry, returns false, and the outcome
     * then arrives only through callBack.
     */
    public static boolean sendMessage(final EMMessage message, final EMCallBack callBack) {
        String to = message.getTo();
        LoginUser loginUser = UserSession.getInstance().getCurrentUser();
        String uid = null;
        if (loginUser != null) {
            uid = loginUser.userId;
        }
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        message.setFrom(uid);
        // Besides starting the service, this branch stores two enable flags: "en_msg" in the immsg
        // preferences and "dmmsg_en" in AppSettings, which ensureSignedIn reads.
        if ("10086".equals(to)) {
            // 发送给 10086 时启用消息服务
            SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("en_msg", true);
            editor.apply();
            Intent intent = new Intent(AppContext.getContext(), DmMessageService.class);
            intent.putExtra("enable", true);
            AppSettings.getInstance().putBoolean("dmmsg_en", true);
            AppContext.getContext().startService(intent);
        }
        try {
            // Exceptions from messageToJson or postMessage are logged and become false; the
            // callback is not invoked on that path.
            if (postMessage(to, messageToJson(message), message, callBack, message.getMsgId())) {
                return true;
            }
        } catch (Exception e) {
            Logger.logErrorWithException("Morgan", "sendMsg", e);
        }
        return false;
    }

    /**
     * Rebuilds an EMMessage from the envelope that messageToJson writes,
     * {"msg":{...},"dir":n,"ext":{...}}. The message counts as sent only when parseDirection is
     * true and dir equals the SEND ordinal; otherwise a received message is created. Returns null
     * for any type other than "txt" or "cmd". Throws JSONException when "msg", "type", "dir", the
     * text or the action is missing.
     */
    public static EMMessage parseMessage(JSONObject jsonObject, boolean parseDirection) throws JSONException {
        JSONObject msg = jsonObject.getJSONObject("msg");
        final String type = msg.getString("type");
        int dir = jsonObject.getInt("dir");
        boolean sent = dir == EMMessage.Direct.SEND.ordinal();
        if (!parseDirection) {
            sent = false;
        }
        EMMessage emMessage;
        if ("txt".equals(type)) {
            if (sent) {
                emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
            } else {
                emMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            }
            TextMessageBody textMessage = new TextMessageBody(msg.getString("msg"));
            emMessage.addBody(textMessage);
            // The id prefers "id" and falls back to "msg_id", the key messageToJson writes; with
            // neither present it becomes the empty string. The time is 0 when "tm" is absent.
            emMessage.setMsgId(msg.optString("id", msg.optString("msg_id")));
            emMessage.setMsgTime(msg.optLong("tm"));
        } else if ("cmd".equals(type)) {
            if (sent) {
                emMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
            } else {
                emMessage = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
            }
            CmdMessageBody cmdMessage = new CmdMessageBody(msg.getString("action"));
            if (msg.has("param")) {
                // Parameter values come back as strings from jsonToMap, so a numeric param 5
                // becomes "5".
                Map<String, String> param = jsonToMap(msg.getJSONObject("param"));
                cmdMessage.getParams().putAll(param);
            }
            emMessage.addBody(cmdMessage);
            emMessage.setMsgId(msg.optString("id", msg.optString("msg_id")));
            emMessage.setMsgTime(msg.optLong("tm"));
        } else {
            return null;
        }
        if (jsonObject.has("ext")) {
            JSONObject ext = jsonObject.getJSONObject("ext");
            Iterator<String> keys = ext.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only String, Integer, Boolean, JSONObject and JSONArray values are copied.
                // Numbers that org.json parses as Long or Double, such as 3000000000 or 1.5, are
                // logged and dropped.
                Object value = ext.get(key);
                if (value instanceof String) {
                    emMessage.setAttribute(key, (String) value);
                } else if (value instanceof Integer) {
                    emMessage.setAttribute(key, ((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    emMessage.setAttribute(key, ((Boolean) value).booleanValue());
                } else if (value instanceof JSONObject) {
                    emMessage.setAttribute(key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    emMessage.setAttribute(key, (JSONArray) value);
                } else {
                    Logger.logError("msg", "unknow additonal msg attr:" + value.getClass().getName());
                }
            }
        }
        return emMessage;
    }

    /**
     * Serialises a message into the envelope the server stores and relays. The inner "msg" holds
     * type, msg_id, the text or the action and param, and "tm". The outer object adds "zt" fixed
     * at 1 (dispatchReceived skips any other value), "dir" as the Direct ordinal, "grp":1 for
     * group chats, and "ext" when attributes exist. Types other than TXT and CMD match no case, so
     * "msg" then holds only "tm".
     */
    public static JSONObject messageToJson(EMMessage message) throws JSONException {
        JSONObject msg = new JSONObject();
        EMMessage.Type type = message.getType();
        switch (type) {
            case TXT:
                String text = ((TextMessageBody) message.getBody()).getMessage();
                msg.put("type", "txt");
                msg.put("msg_id", message.getMsgId());
                msg.put("msg", text);
                break;
            case CMD:
                CmdMessageBody body = (CmdMessageBody) message.getBody();
                msg.put("type", "cmd");
                msg.put("msg_id", message.getMsgId());
                msg.put("action", body.action);
                // param is written only when getParams() is non-null; an empty map yields an empty
                // "param" object.
                Map<String, String> jsonParam = ((CmdMessageBody) message.getBody()).getParams();
                if (jsonParam != null) {
                    msg.put("param", mapToJson(jsonParam));
                }
                break;
        }
        long tm = message.getMsgTime();
        msg.put("tm", tm);
        JSONObject sendMsg = new JSONObject();
        sendMsg.put("msg", msg);
        sendMsg.put("zt", 1);
        sendMsg.put("dir", message.direct.ordinal());
        EMMessage.ChatType chatType = message.getChatType();
        if (chatType == EMMessage.ChatType.GroupChat) {
            sendMsg.put("grp", 1);
        }
        Map<String, Object> ext = message.ext();
        if (ext != null && ext.size() > 0) {
            sendMsg.put("ext", extToJson(ext));
        }
        return sendMsg;
    }

    /**
     * Returns true once the request is queued, not when delivery succeeds. Results arrive through
     * callBack and the saved message status: INPROGRESS now, then SUCCESS or FAIL. With no stored
     * token it returns false at once; on the shared executor it turns "dmmsg_en" on, signs in and
     * calls itself with the same arguments. If that sign-in fails, the message is marked FAIL and
     * callBack.onError fires. Any exception while building or queueing gives false with no
     * callback.
     */
    public static boolean postMessage(final String to, final JSONObject body, final EMMessage message, final EMCallBack callBack, final String messageId) {
        boolean ok = false;
        if (message == null) {
            return false;
        }
        try {

            SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            final String currentToken = sharedPreferences.getString("token", null);
            if (TextUtils.isEmpty(currentToken)) {
                ExecutorHolder.TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //signin first
                        AppSettings.getInstance().putBoolean("dmmsg_en", true);
                        // The recursive call reads the token that ensureSignedIn has just stored
                        // and goes on to the request path below.
                        if (DmMessageApi.ensureSignedIn()) {
                            DmMessageApi.postMessage(to, body, message, callBack, messageId);
                        } else {
                            if (message.status != EMMessage.Status.SUCCESS) {
                                message.status = EMMessage.Status.FAIL;
                                ConversationManager.getInstance().saveMessage(message);
                            }
                            if (callBack != null) {
                                callBack.onError(0, "senderror");
                            }
                        }
                    }
                });
                return false;
            }
            RequestQueue requestQueue = RequestQueues.get(AppContext.context);
            String url;
            // Group chats use the group send endpoint and other chats the single one; in both, the
            // recipient id is the last path segment.
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                url = ApiUrls.buildUrl("/v1/im/sendgmsg/" + to);
            } else {
                url = ApiUrls.buildUrl("/v1/im/sendmsg/" + to);
            }
            final HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, body, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    message.status = EMMessage.Status.SUCCESS;
                    ConversationManager.getInstance().saveMessage(message);
                    if (callBack != null) {
                        callBack.onSuccess(null);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure never downgrades a message already marked SUCCESS. The callback
                    // always gets error code 0 with the fixed text "senderror".
                    if (message.status != EMMessage.Status.SUCCESS) {
                        message.status = EMMessage.Status.FAIL;
                        ConversationManager.getInstance().saveMessage(message);
                    }
                    if (callBack != null) {
                        callBack.onError(0, "senderror");
                    }
                }
            });
            // The tag joins recipient and message id; for to "u42" and id "abc" it is
            // "imsendmsg_u42_abc". cancelAll below therefore removes only an earlier pending send
            // of this same message.
            final String TAG = "imsendmsg_" + to + "_" + messageId;
            request.setTag(TAG);
            // buildHeaders returns a fresh map on each call, so adding the IM token as X-IM-TOK
            // here leaves other requests untouched.
            HashMap<String, String> headers = buildHeaders();
            headers.put("X-IM-TOK", currentToken);
            request.setHeaders(headers);
            // 取消同一条消息之前未完成的请求
            requestQueue.cancelAll(TAG);
            requestQueue.add(request);
            // Status is set to INPROGRESS and saved after queueing; the listeners above later
            // replace it with SUCCESS or FAIL.
            message.status = EMMessage.Status.INPROGRESS;
            ConversationManager.getInstance().saveMessage(message);
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Runs one poll and reports whether the server returned any messages. With no stored token it
     * returns false and makes no request. Otherwise it asks for messages after the stored "lastid"
     * cursor (default "0"), using the long-poll endpoint when isLong is true. Messages are
     * dispatched only when stopCheck is null or says not to stop. The return value reflects the
     * fetched batch either way, so a stopped poll still returns true. IOException and
     * ServerException from fetchJson propagate.
     */
    public boolean pollMessages(boolean isLong, PollStopCheck stopCheck) throws IOException, ServerException {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
        String currentToken = sharedPreferences.getString("token", null);
        if (TextUtils.isEmpty(currentToken)) {
            return false;
        }
        String lastId = sharedPreferences.getString("lastid", "0");
        String url;
        Map<String, String> headers = buildHeaders();
        headers.put("X-IM-TOK", currentToken);
        headers.put("Connection", "keep-alive");
        if (isLong) {
            url = ApiUrls.buildUrl("/v1/im/longpoll/" + lastId);
        } else {
            url = ApiUrls.buildUrl("/v1/im/getmsg/" + lastId);
        }
        // Appending the current time in milliseconds makes each URL distinct.
        url = url + "?t=" + System.currentTimeMillis();

        JSONObject getMsg = fetchJson(url, headers, isLong);
        JSONArray msgs = null;
        if (getMsg != null) {
            msgs = getMsg.optJSONArray("msgs");
        }
        if (getMsg != null && (stopCheck == null || !stopCheck.shouldStop()) && msgs != null && msgs.length() > 0) {
            dispatchReceived(getMsg);
        }
        return msgs != null && msgs.length() > 0;
    }

    /**
     * Makes a blocking GET with a new OkHttpClient on each call. The connect timeout is 10
     * seconds; the read timeout is 125 seconds for long polls and 20 otherwise. Status 200 returns
     * the parsed body, or null when it is not a JSON object. Status 304 returns null. Every other
     * status, 401 included, ends in ServerException.
     */
    private JSONObject fetchJson(String url, Map<String, String> headers, boolean isLong) throws IOException, ServerException {
        JSONObject getMsg = null;

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.connectTimeout(10, TimeUnit.SECONDS);
        okBuilder.readTimeout(isLong ? 125 : 20, TimeUnit.SECONDS);
        if (sslContext != null) {
            okBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.get().url(url);
        for (String name : headers.keySet()) {
            builder.addHeader(name, headers.get(name));
        }
        okhttp3.Request okRequest = builder.build();
        okhttp3.OkHttpClient client = okBuilder.build();
        final Call call = client.newCall(okRequest);
        Response response = call.execute();
        int code = response.code();
        String message = response.message();
        // Every non-200 response is closed here, since only a 200 body is read below.
        if (code != HttpURLConnection.HTTP_OK) {
            response.close();
        }

        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = response.body().byteStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int size;
                    // Reads the whole body into memory and decodes it as UTF-8. A body that is not
                    // a valid JSON object is swallowed and yields null, which pollMessages treats
                    // as an empty poll.
                    while (-1 != (size = is.read(buf))) {
                        bos.write(buf, 0, size);
                        bos.flush();
                    }
                    String content = new String(bos.toString("utf-8"));
                    try {
                        getMsg = new JSONObject(content);
                    } catch (JSONException e) {
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            return getMsg;
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The token is cleared and the chat session logged out with a conflict notice only
            // when all of these hold: the request carried a non-empty token that still equals the
            // stored one, so a token replaced meanwhile is kept; and the X-CK cookie sent is
            // non-empty and equals the temporary user's cookie. The 401 still throws below either
            // way.
            SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            String currentToken = sharedPreferences.getString("token", null);
            String reqToken = headers.get("X-IM-TOK");
            LoginUser tmpUser = UserSession.getInstance().loadTmpUser();
            String reqCookie = null;
            if (tmpUser != null) {
                reqCookie = tmpUser.cookie;
            }
            // This value is the X-CK header from the request, which buildHeaders filled from the
            // current user's cookie.
            String respCookie = headers.get("X-CK");
            if (!TextUtils.isEmpty(respCookie) && !TextUtils.isEmpty(reqToken) && TextUtils.equals(reqToken, currentToken) && TextUtils.equals(respCookie, reqCookie)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("token", "");
                editor.apply();
                if (TextUtils.equals(reqToken, currentToken)) {
                    ChatSessionManager.getInstance().logout(null);
                    ChatSessionManager.getInstance().notifyConflict();
                }
            }
        }
        // Reached for every status other than 200 and 304. For example, 503 "Service Unavailable"
        // gives code 503 and the message "503,Service Unavailable".
        throw new ServerException(code, message);
    }

    /**
     * Applies a poll response. A non-zero "err" returns before anything happens, so the cursor
     * does not move. Otherwise "last" is stored as the new "lastid" unless it is "0"; optString
     * gives "" when "last" is absent, and that value is stored too. Only entries whose envelope
     * has zt 1 and type txt or cmd become received messages. An exception skips just that entry.
     */
    private static void dispatchReceived(JSONObject msgObj) {
        if (msgObj.optInt("err") != 0) {
            return;
        }
        String lastid = msgObj.optString("last");
        if (!"0".equals(lastid)) {
            SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lastid", lastid);
            editor.apply();
        }

        JSONArray msgs = msgObj.optJSONArray("msgs");
        if (msgs == null || msgs.length() <= 0) {
            return;
        }

        ArrayList<EMMessage> emsgs = new ArrayList<EMMessage>();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject msg = msgs.optJSONObject(i);
            if (msg == null) {
                continue;
            }
            // The envelope arrives as a JSON string inside the server entry, so it is parsed a
            // second time here.
            String body = msg.optString("body");
            if (body == null) {
                continue;
            }
            try {
                JSONObject msgBody = new JSONObject(body);
                if (msgBody.optInt("zt") != 1) {
                    continue;
                }
                JSONObject msgContent = msgBody.getJSONObject("msg");
                final String bodyType = msgContent.getString("type");

                EMMessage imMessage = null;
                if ("txt".equals(bodyType)) {
                    imMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    TextMessageBody textMessage = new TextMessageBody(msgContent.getString("msg"));
                    imMessage.addBody(textMessage);
                } else if ("cmd".equals(bodyType)) {
                    imMessage = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
                    CmdMessageBody cmdMessage;
                    // Params are copied into a new HashMap for the body constructor; their values
                    // are strings, as jsonToMap produces.
                    if (msgContent.has("param")) {
                        Map<String, String> param = jsonToMap(msgContent.getJSONObject("param"));
                        cmdMessage = new CmdMessageBody(msgContent.getString("action"), new HashMap<String, String>(param));
                    } else {
                        cmdMessage = new CmdMessageBody(msgContent.getString("action"));
                    }
                    imMessage.addBody(cmdMessage);
                } else {
                    continue;
                }
                if (msgBody.has("ext")) {
                    JSONObject ext = msgBody.getJSONObject("ext");
                    Iterator<String> keys = ext.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = ext.get(key);
                        if (value instanceof String) {
                            imMessage.setAttribute(key, (String) value);
                        } else if (value instanceof Integer) {
                            imMessage.setAttribute(key, ((Integer) value).intValue());
                        } else if (value instanceof Boolean) {
                            imMessage.setAttribute(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof JSONObject) {
                            imMessage.setAttribute(key, (JSONObject) value);
                        } else if (value instanceof JSONArray) {
                            imMessage.setAttribute(key, (JSONArray) value);
                        } else {
                            Logger.logError("msg", "unknow additonal msg attr:" + value.getClass().getName());
                        }
                    }
                }
                // The sender comes from the server entry's "from", not from the envelope. A
                // missing "from" throws and drops the entry.
                String from = msg.getString("from");
                imMessage.setFrom(from);
                // The id prefers the envelope's "id", then its "msg_id", and falls back to the
                // server entry's "id" when both are empty.
                String bodyId = msgContent.optString("id", msgContent.optString("msg_id"));
                if (TextUtils.isEmpty(bodyId)) {
                    imMessage.setMsgId(msg.getString("id"));
                } else {
                    imMessage.setMsgId(bodyId);
                }
                // The time from the envelope is kept only inside a window. If it is below the
                // bound parsed just below, or later than the server's "tm", the server time is
                // used instead. For example, an envelope "tm" of 0 (absent), or one ahead of the
                // server value, becomes the server time. A successful parse replaces the initial
                // literal.
                long msgTime = msgContent.optLong("tm");
                long serverTime = msg.getLong("tm");
                long devTime = 1489479011406L;
                try{
                    devTime = Long.parseLong("1514546724113");
                } catch(Exception e){}
                if (msgTime < devTime || msgTime > serverTime) {
                    msgTime = serverTime;
                }
                imMessage.setMsgTime(msgTime);
                // Every message is routed to ConversationManager. Cmd messages are then broadcast
                // one at a time as single-element lists; txt messages are gathered and broadcast
                // together after the loop.
                ConversationManager.getInstance().routeMessage(imMessage);
                if ("cmd".equals(bodyType)) {
                    List<EMMessage> cmdMsgs = new ArrayList<>();
                    cmdMsgs.add(imMessage);
                    ChatMessageManager.getInstance(AppContext.context).broadcastCmdMessages(cmdMsgs);
                } else {
                    emsgs.add(imMessage);
                }
            } catch (Exception e) {
            }
        }
        // Nothing is broadcast when the batch held only cmd messages or skipped entries.
        if (emsgs.size() > 0) {
            ChatMessageManager.getInstance(AppContext.context).broadcastNewMessages(emsgs);
        }
    }

    /**
     * Converts a flat JSON object into a string map through optString, so non-string values are
     * stringified. For example, {"n":5,"b":true} becomes n→"5" and b→"true", and a nested object
     * becomes its JSON text. Null in gives null out. The raw Map return lets callers assign the
     * result to Map<String,String>.
     */
    public static Map jsonToMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Reverse of jsonToMap, used for cmd params. Null gives null. A JSONException from put (a null
     * key) is printed, and the object comes back holding only the entries added before it.
     */
    private static JSONObject mapToJson(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Works like mapToJson but for attribute maps with arbitrary values. Each value goes to
     * JSONObject.put unchanged, so JSONObject and JSONArray attributes stay structured when
     * parseMessage and dispatchReceived read them back.
     */
    private static JSONObject extToJson(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds a fresh map of common headers on every call: version code, app version, channel,
     * device id when available, the fixed X-PID, no-cache, and network type. The user id comes
     * from the stored user first and falls back to the in-memory current user. X-CK comes only
     * from the current user's cookie, and fetchJson compares it with the temporary user's cookie
     * on a 401.
     */
    public static synchronized HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-VC", NetworkHelper.getVersionCode(MyApplication.appContext) + "");
        headers.put("X-ZV", NetworkHelper.getZapyaVersion(MyApplication.appContext) + "");
        headers.put("X-CHN", NetworkHelper.getChannel(MyApplication.appContext));
        String uuid = DeviceIdentifier.getDeviceId(MyApplication.appContext, false);
        if (!TextUtils.isEmpty(uuid)) {
            headers.put("X-UUID", uuid);
        }
        headers.put("X-PID", "50000");
        headers.put("Cache-Control", "no-cache");
        headers.put("X-Network", NetworkHelper.getNetworkTypeName(MyApplication.appContext));
        String userId = UserSession.getInstance().loadCurrentUser().userId;
        if (userId == null) {
            LoginUser currentUser = UserSession.getInstance().getCurrentUser();
            if (currentUser != null) {
                userId = currentUser.userId;
            }
        }
        if (userId != null) {
            headers.put("X-UserId", userId);
        }
        LoginUser currentUser = UserSession.getInstance().getCurrentUser();
        if (currentUser != null && !TextUtils.isEmpty(currentUser.cookie)) {
            headers.put("X-CK", currentUser.cookie);
        }
        return headers;
    }

    /**
     * Keeps the HTTP status in code, so callers can tell a 401 from other failures; the message
     * has the form "code,reason".
     */
    public static class ServerException extends Exception {
        public int code;

        public ServerException(int code, String message) {
            super(code + "," + message);
            this.code = code;
        }
    }

    /**
     * Checked after a poll response arrives and before it is dispatched. Returning true discards
     * that batch, and the stored cursor stays where it was.
     */
    public interface PollStopCheck {
        boolean shouldStop();
    }
}
