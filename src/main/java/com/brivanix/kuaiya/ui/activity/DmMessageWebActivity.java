/*
 * Shows a web page in a WebView with a title bar, a back button and a share button, loading either
 * the default message URL or a URL passed in the launching intent. onCreate reads the intent
 * extras and appends a time parameter, then initViews either configures the WebView and loads the
 * page with device id, user id, version code and channel appended, or shows a placeholder when no
 * network is active. MessageWebViewClient records each page URL as it starts, and the JavaScript
 * bridge compares that URL's host with the message host before it returns the device id, user id
 * or login cookie. The bridge's login() opens the login screen, and a successful return reloads
 * the page with the new user id. A completed share posts the URL's z_tag value to a callback
 * endpoint, whose response runs the page's sns_share script.
 */
package com.brivanix.kuaiya.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brivanix.kuaiya.remote.api.HeaderStringRequest;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.share.ShareController;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.DeviceIdentifier;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DmMessageWebActivity extends BaseWhiteActivity implements View.OnClickListener {

    private static final Pattern FILENAME_QUOTED_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern FILENAME_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*(.+)");
    private final String simpleName = getClass().getSimpleName();

    /**
     * URL from the "webUrl" extra, set to an empty string when absent so that the contains and
     * startsWith checks in initViews and loadPageUrl never see null.
     */
    private String webUrl = "";

    private View backButton;
    private ImageView shareButton;
    private WebView webView;
    private ViewStub noWebStub;
    /**
     * Address actually loaded. It starts as the message endpoint, is replaced by webUrl when that
     * extra is non-empty and not the text "null", and gets a time parameter in onCreate. It is
     * also the URL that is shared, opened externally in "scan" mode, and searched for z_tag.
     */
    private String url = ApiUrls.buildUrl("/msg");
    private String shareTitle;
    private String thumbUrl;
    /**
     * Set in onDestroy so that onPageFinished stops touching views after teardown.
     */
    private boolean destroyed = false;
    private FrameLayout contentContainer;
    private ProgressBar progressBar;
    /**
     * When set from the intent, the share button is hidden.
     */
    private boolean isGpPlay = false;
    private String gpPkgName = "";
    private String title;
    private String from;
    private TextView titleView;
    private String uuid;
    private String userId;
    private boolean resumed = false;
    private String currentUrl;
    /**
     * Written by onPageStarted on the UI thread and read by the bridge methods, which WebView
     * calls on a different thread; volatile makes the latest write visible there.
     */
    private volatile String pageUrl;

    /**
     * Compares the host of the page now loading with the host of the message endpoint, ignoring
     * case. Returns false before any page has started or when the page URL has no host. For
     * example, a page on exactly the endpoint's host passes, while any other host, including a
     * subdomain of it, fails.
     */
    private boolean isTrustedPage() {
        String page = pageUrl;
        if (page == null) {
            return false;
        }
        String host = Uri.parse(page).getHost();
        String trustedHost = Uri.parse(ApiUrls.buildUrl("/msg")).getHost();
        return host != null && host.equalsIgnoreCase(trustedHost);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which is called later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // The millisecond time parameter gives each launch a distinct URL, and the "?" check picks
        // the separator. For example, "/msg" becomes "/msg?time=..." while "a?x=1" becomes
        // "a?x=1&time=...".
        if(url.contains("?")) {
            url += "&time=" + System.currentTimeMillis();
        } else {
            url += "?time=" + System.currentTimeMillis();
        }
        setContentView(R.layout.webview_layout);
        initViews();
    }

    /**
     * Fills the page fields from the launching intent. title falls back to a string resource and
     * shareTitle falls back to title. With no intent every field keeps its default, and currentUrl
     * is set in both cases.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            webUrl = intent.getStringExtra("webUrl");
            if (webUrl == null) {
                webUrl = "";
            }
            if(intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            } else {
                title = getString(R.string.zapya_msg);
            }
            if(intent.hasExtra("from")) {
                from = intent.getStringExtra("from");
            }
            if(intent.hasExtra("shareTitle")) {
                shareTitle = intent.getStringExtra("shareTitle");
            } else {
                shareTitle = title;
            }
            if(intent.hasExtra("thumbUrl")) {
                thumbUrl = intent.getStringExtra("thumbUrl");
            }
            // An empty extra or the literal text "null" keeps the default message URL.
            if (!TextUtils.isEmpty(webUrl) && !webUrl.equals("null")) {
                url = webUrl;
            }
            if (intent.hasExtra("isGpPlay")) {
                isGpPlay = intent.getBooleanExtra("isGpPlay", false);
            }
            if (intent.hasExtra("gpPkgName")) {
                gpPkgName = intent.getStringExtra("gpPkgName");
            }
        }
        currentUrl = url;
    }


    /**
     * Finds the views, then either sets up and loads the WebView or inflates the no-network stub.
     * progressBar and titleView are assigned before setupWebView because its callbacks use them.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(title);
        contentContainer = (FrameLayout) findViewById(R.id.fl_webview_container);
        webView = (WebView) findViewById(R.id.webview);
        noWebStub = (ViewStub) findViewById(R.id.vb_no_web);
        progressBar = (ProgressBar) findViewById(R.id.web_progress);

        if (isNetworkConnected()) {
            setupWebView();
        } else {
            showNoNetwork();
        }
        View topIconRegion = findViewById(R.id.my_profile_layout);
        topIconRegion.setVisibility(View.VISIBLE);
        shareButton = (ImageView) topIconRegion.findViewById(R.id.right_gabage);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setImageResource(R.drawable.zapya_common_share_selector);
        shareButton.setOnClickListener(this);

        // The share button is hidden for pages whose webUrl contains "zapya-money1" and when
        // isGpPlay is set; otherwise it stays visible.
        if (webUrl.contains("zapya-money1")) {
            shareButton.setVisibility(View.INVISIBLE);
        }
        if (isGpPlay) {
            shareButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    /**
     * From Honeycomb on, WebView.onPause is public API. On older releases it is looked up by
     * reflection, and any failure is only printed; onResume follows the same pattern.
     */
    private void pauseWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                Method onPause = webView.getClass().getMethod("onPause");
                onPause.invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            try {
                Method onResume = webView.getClass().getMethod("onResume");
                onResume.invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only if an active network exists and reports itself connected; any exception
     * while querying counts as offline.
     */
    private boolean isNetworkConnected() {
        boolean isOk = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                isOk = true;
            }
        } catch (Exception e) {
        }
        return isOk;
    }

    @SuppressLint("InlinedApi")
    private void setupWebView() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebViewClient(new MessageWebViewClient());
        String currentUA = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(currentUA + "; ZapyaWebView/1.0.0");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // This overrides the LOAD_NO_CACHE set at the start of the method, so pages load with the
        // default cache policy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Exposes WebAppBridge to page scripts as the global object _myJSface before the first
        // load. The identity getters check the page host themselves.
        webView.addJavascriptInterface(new WebAppBridge(), "_myJSface");
        loadPageUrl();
    }

    /**
     * Builds the load URL from url plus uuid, userId, vc and chn. With no logged-in user, userId
     * keeps its previous value, which is null on the first call and then appears as the text
     * "null". For example, "/msg?time=5" becomes "/msg?time=5&uuid=U&userId=7&vc=V&chn=C".
     */
    private void loadPageUrl() {
        uuid = DeviceIdentifier.getDeviceId(getApplicationContext(), false);
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        if (user != null) {
            userId = user.userId;

        }
        String tempUrl = url;
        if(url.contains("?")) {
            tempUrl += "&uuid=" + uuid + "&userId=" + userId;
        } else {
            tempUrl += "?uuid=" + uuid + "&userId=" + userId;
        }
        tempUrl += "&vc=" + NetworkHelper.getVersionCode(getApplicationContext()) + "&chn=" + NetworkHelper.getChannel(getApplicationContext());
        if (webUrl.startsWith("http://192.168.4")) {
            webView.loadUrl(webUrl);
        } else {
            webView.loadUrl(tempUrl);
        }
    }

    /**
     * Hides the WebView and inflates the placeholder. A ViewStub can be inflated only once, and
     * this is called only from initViews.
     */
    private void showNoNetwork() {
        webView.setVisibility(View.GONE);
        noWebStub.inflate();
    }

    /**
     * In "scan" mode the share button opens url in an external viewer instead of sharing.
     * goBackOrFinish clears from, so after any back press the button shares instead.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            goBackOrFinish();
        } else if (v == shareButton) {
            if ("scan".equals(from)) {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse(url));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } else {
                shareContent();
            }
        }
    }

    /**
     * POSTs {"tag": tag} with the standard request headers to the share callback endpoint. On a
     * response it runs sns_share() in the page, but only while the WebView still exists, since
     * onDestroy sets it to null. The error listener passed is null.
     */
    public void postShareCallback(String tag) {
        JSONObject object = new JSONObject();
        try {
            object.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String reqUrl = ApiUrls.buildUrl("/v3/upload/share/callback");
        Response.Listener response = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (webView != null) {
                    webView.loadUrl("javascript:sns_share()");
                }
            }
        };
        HeaderStringRequest jsonpRequest = new HeaderStringRequest(Request.Method.POST, reqUrl, response, null);
        jsonpRequest.setBody(object.toString());
        Map<String, String> headers = NetworkHelper.getRequestHeaders(getApplicationContext());
        jsonpRequest.setHeaders(headers);
        RequestQueues.get(getApplicationContext()).add(jsonpRequest);
    }

    /**
     * Reports the first z_tag query value found in url; nothing is sent when there is no such
     * parameter. For example, "...?a=1&z_tag=abc&b=2" posts the tag "abc".
     */
    private void reportShareFromUrl() {
        if (url != null) {
            Pattern pattern = Pattern.compile("[\\?&]z_tag=([^&]+)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String group = matcher.group(1);
                postShareCallback(group);
            }
        }
    }

    /**
     * Shares shareTitle as both title and text, together with thumbUrl and url, through
     * ShareController with share type 1.
     */
    private void shareContent() {
        UserShareInfo shareContent = new UserShareInfo(shareTitle, shareTitle, thumbUrl, url);

        new ShareController(this).setContent(shareContent).setShareType(1).show(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                // The tag report runs for every completed share, before the platform-specific
                // analytics event.
                reportShareFromUrl();
                if (platform != null) {
                    String shareTo = null;
                    // Names are compared by reference against the platform constants. For any
                    // platform other than these three, shareTo stays null and the event id becomes
                    // "webSharenull".
                    if (platform.getName() == WechatMoments.NAME) {
                        shareTo = "wc";
                    } else if (platform.getName() == SinaWeibo.NAME) {
                        shareTo = "sn";
                    } else if (platform.getName() == QZone.NAME) {
                        shareTo = "qz";
                    }
                    MobclickAgent.onEvent(getApplicationContext(), "webShare" + shareTo, shareTitle);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                if (platform != null) {
                    Logger.logError("xh", "LocalInviteActivity sns error:" + platform.getName() + " error:" + throwable);
                }
                Toast.makeText(DmMessageWebActivity.this, "error:" + throwable, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    /**
     * Pages under zapya-money1/detail or zapya-money1/huafei step back in WebView history; every
     * other page, or no page yet, closes the activity. from is cleared first, so the share button
     * no longer opens the external viewer.
     */
    private void goBackOrFinish() {

        from = "";
        if (!TextUtils.isEmpty(webView.getUrl()) && (webView.getUrl().contains("zapya-money1/detail") || webView.getUrl().contains("zapya-money1/huafei"))) {
            webView.goBack();
        } else {
            finish();
        }

    }

    /**
     * Detaches the WebView from its container and marks the activity destroyed for onPageFinished.
     * It then stops and blanks the page by loading an asset path, clears the cache and destroys
     * the WebView. webView is null afterwards, so nothing may use it past this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearWebViewCallbacks();
        contentContainer.removeAllViews();
        destroyed = true;
        webView.setVisibility(View.GONE);
        webView.stopLoading();
        webView.loadUrl("file:///android_asset/nonexistent.html");
        webView.clearCache(true);
        webView.destroy();
        webView = null;
    }

    /**
     * Uses reflection to set the static sConfigCallback field of the internal BrowserFrame class
     * to null. Below Jelly Bean it reaches the class through WebView's internal field chain; from
     * Jelly Bean on it loads the class by name. Any exception, such as a missing field, is
     * ignored.
     */
    public void clearWebViewCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field mWebViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
                Class<?> mWebViewCoreType = mWebViewCoreField.getType();
                Field mBrowserFrameField = mWebViewCoreType.getDeclaredField("mBrowserFrame");
                Class<?> mBrowserFrameType = mBrowserFrameField.getType();
                Field sConfigCallbackField = mBrowserFrameType.getDeclaredField("sConfigCallback");
                sConfigCallbackField.setAccessible(true);
                sConfigCallbackField.set(null, null);
            } catch (Exception e) {
            }
        } else {
            try {
                Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Request code 133 is the one login() uses. After a successful login, loadPageUrl reads the
     * current user again, so the reloaded URL carries the new userId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 133) {
                loadPageUrl();
            }
        }
    }


    /**
     * Methods that page JavaScript calls through _myJSface. getUUID, getUserId and getToken return
     * an empty string unless isTrustedPage passes; version, channel, login state, close and login
     * answer any page.
     */
    public final class WebAppBridge {
        public WebAppBridge() {
        }

        @JavascriptInterface
        public String getUUID() {
            if (!isTrustedPage()) {
                return "";
            }
            return uuid;
        }

        @JavascriptInterface
        public String getUserId() {
            if (!isTrustedPage()) {
                return "";
            }
            return userId;
        }

        @JavascriptInterface
        public String getToken() {
            // Returns the logged-in user's cookie, or an empty string when there is no user or no
            // cookie.
            String token = "";
            if (!isTrustedPage()) {
                return token;
            }
            LoginUser user = UserSession.getInstance().loadCurrentUser();
            if (user != null && !TextUtils.isEmpty(user.cookie)) {
                token = user.cookie;
            }
            return token;
        }

        @JavascriptInterface
        public int getVersionCode() {
            return NetworkHelper.getVersionCode(getApplicationContext());
        }

        @JavascriptInterface
        public String getChannel() {
            return NetworkHelper.getChannel(getApplicationContext());
        }

        @JavascriptInterface
        public boolean supportClose() {
            return true;
        }

        @JavascriptInterface
        public void close() {
            finish();
        }

        /**
         * Logged in means there is a current user with a non-empty userId.
         */
        @JavascriptInterface
        public boolean isLogin() {
            LoginUser user = UserSession.getInstance().loadCurrentUser();
            return user != null && !TextUtils.isEmpty(user.userId);
        }

        @JavascriptInterface
        public boolean supportLogin() {
            return true;
        }

        /**
         * Starts the login screen for a result with request code 133, which onActivityResult
         * handles by reloading the page.
         */
        @JavascriptInterface
        public void login() {
            Intent intent = new Intent(getApplicationContext(), DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            intent.putExtra("isFinish", true);
            startActivityForResult(intent, 133);
        }

    }

    /**
     * Tracks the loading page for the bridge's host check, hides the progress bar when loading
     * ends or fails, and hands non-http links to other apps.
     */
    class MessageWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DmMessageWebActivity.this);
            String message = "Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Certificate ID is mismatched.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Certificate is untrusted.";
                    break;
                default:
                    break;
            }
            message += " The page cannot be loaded.";
            builder.setNegativeButton(R.string.dm_hot_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handler.cancel();
                }
            });
            builder.setPositiveButton(R.string.dm_hot_dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handler.cancel();
                    finish();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records the URL before the page's scripts can run, so isTrustedPage judges the page
            // that is actually loading.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After finish or onDestroy the views may already be gone, so only the superclass
            // runs.
            if (isFinishing() || destroyed) {
                super.onPageFinished(view, url);
                return;
            }
            progressBar.setVisibility(View.GONE);
            webView.requestFocus();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            currentUrl = url;
            if (!url.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
