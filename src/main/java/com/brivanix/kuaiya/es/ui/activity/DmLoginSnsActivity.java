/*
 * Drives a third-party account login. A grid offers platform choices, or a "targetLoginType" extra
 * starts one login directly with the grid hidden. startSnsLogin shows a progress dialog and asks
 * SnsManager to authenticate. LoginCallback passes the returned profile to LoginManager with this
 * activity as its LoginListener, and onStatus, onFailed, onComplete and onVolleyError then report
 * back. Their UI work is posted with runOnUiThread and skipped once the activity is finishing.
 * Cancelling the dialog cancels the current LoginManager request and sets cancelled, which stops a
 * later profile from being passed on.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.remote.login.sns.LoginListener;
import com.brivanix.kuaiya.remote.login.LoginManager;
import com.brivanix.kuaiya.remote.login.SnsManager;
import com.brivanix.kuaiya.remote.login.UserProfile;
import com.brivanix.kuaiya.ui.activity.BaseFragmentActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DmLoginSnsActivity extends BaseFragmentActivity implements View.OnClickListener, LoginListener {

    public static final String TAG = DmLoginSnsActivity.class.getSimpleName();
    protected LoadingDialog progressDialog;
    private SnsManager loginManager;

    /**
     * Starts from the "login" extra and becomes true when a chat login already exists.
     */
    public boolean loggedIn = false;
    /**
     * When true, an existing chat login does not close this screen in onCreate or onResume.
     */
    public boolean isLoginIntent = false;
    /**
     * Set by the dialog's cancel listener and cleared by each startSnsLogin. onSuccess and
     * onFailure check it so that a cancelled attempt neither signs in nor shows an error.
     */
    protected boolean cancelled;
    private View cancelView;

    private View rootView;

    private GridView gridView;
    /**
     * Read from the "isFinish" extra. When true, a successful login finishes without opening
     * MainActivity. Its value is also forwarded to LoginActivity.
     */
    private boolean finishOnLogin = false;
    private boolean isDirectLogin = false;
    /**
     * Stays -1 when the extra is absent.
     */
    private int targetLoginType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLoginIntent = getIntent().getBooleanExtra("login", false);
        loggedIn = isLoginIntent;

        // When already logged in and not forced by the "login" extra, the screen returns OK
        // without inflating a layout. In that case initViews and initDialog never run, so
        // progressDialog and loginManager stay null.
        if (EMChatManager.getInstance().isLoggedIn() && !isLoginIntent) {
            loggedIn = true;
            finishWithResult(RESULT_OK);
        } else {
            // Must come before initDialog, which hides the root view and starts the login
            // according to isDirectLogin.
            readTargetType();
            setContentView(R.layout.easemod_dialog_login_sns);

            initViews();
            initDialog();
        }
    }


    protected void initDialog() {
        if (isDirectLogin) {
            // In direct mode the chooser is hidden, so only the dialog or the launched screen is
            // seen.
            rootView.setVisibility(View.GONE);
        }
        loginManager = SnsManager.getInstance();
        finishOnLogin = getIntent().getBooleanExtra("isFinish", false);
        // Creates the shared dialog with an empty message but does not show it; startSnsLogin and
        // onStatus show it.
        progressDialog = showProgress("");
        setDialogCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                LoginManager.getInstance().cancelCurrent();
                cancelled = true;
            }
        });

        // Called last because startSnsLogin needs loginManager and progressDialog, both set above.
        startTargetLogin();
    }

    protected void initViews() {
        rootView = findViewById(R.id.rl_root);
        cancelView = findViewById(R.id.ll_cancel);
        cancelView.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridView);

        SnsLoginAdapter adapter = new SnsLoginAdapter(DmLoginSnsActivity.this);

        gridView.setAdapter(adapter);
        adapter.setItems(getLoginItems());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the list on each click and indexes it by position. This matches the
                // grid only because getLoginItems returns the same items in the same order every
                // time.
                SnsLoginItem item = getLoginItems().get(position);
                startSnsLogin(item.loginType);
            }
        });
    }

    /**
     * Types 2, 4, 7 and 8 mean direct login. -1 (no extra) and any other value show the chooser.
     * For example, 7 sets isDirectLogin, while 10 leaves the grid visible and starts nothing.
     */
    private void readTargetType() {
        targetLoginType = getIntent().getIntExtra("targetLoginType", -1);
        if (targetLoginType == -1) {
            isDirectLogin = false;
        } else {
            switch (targetLoginType) {
                case 2:
                case 4:
                case 7:
                case 8:
                    isDirectLogin = true;
                    break;
                default:
                    isDirectLogin = false;
                    break;
            }
        }
    }

    private void startTargetLogin() {
        if (isDirectLogin) {
            // Type 4 opens LoginActivity under request code 2, handled in onActivityResult,
            // instead of an SNS login. Types 2, 7 and 8 go to startSnsLogin.
            if (targetLoginType == 4) {
                startActivityForResult(new Intent(this, LoginActivity.class).putExtra("isFinish", finishOnLogin), 2);
            } else {
                startSnsLogin(targetLoginType);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate check so that a login completed while another screen was in front
        // closes this one on return.
        if (EMChatManager.getInstance().isLoggedIn() && !isLoginIntent) {
            loggedIn = true;
            finishWithResult(RESULT_OK);
        }

        // Only for login type 8 is a showing dialog dismissed on resume; other types keep it until
        // a callback closes it.
        if (progressDialog != null && progressDialog.isShowing() && currentLoginType == 8) {
            progressDialog.dismiss();
        }

        if (loggedIn) {

        }

    }


    private void finishWithResult(int result) {
        // The result is set before finish so that it reaches the caller.
        setResult(result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // For request 2, OK passes straight through to the caller. A cancel goes to
            // navigateToMain, which acts only in direct mode.
            if (requestCode == 2) {
                finishWithResult(RESULT_OK);
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == 2) {
                navigateToMain();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isDirectLogin) {
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onClick(View v) {
        // Without network, taps on any view other than cancelView only show a toast. The cancel
        // view works offline. Grid items use their own item click listener, not this method.
        if (!MessageUtils.isNetworkAvailable(this) && v != cancelView) {
            Toast.makeText(this, R.string.network_unavailabe, Toast.LENGTH_SHORT).show();
        } else if (v == cancelView) {
            finishWithResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * The last type passed to startSnsLogin, or -1 before any attempt; onResume reads it.
     */
    private int currentLoginType = -1;

    private void startSnsLogin(int loginType) {
        // Types 10, 11, 12, 14 and 7 fill the login_sns_type format with a platform label; any
        // other type shows "XX" as the dialog message. For example, type 12 formats login_sns_type
        // with login_twitter.
        String name = "XX";
        currentLoginType = loginType;
        if (loginType == 10) {
            name = String.format(getResources().getString(R.string.login_sns_type), getResources().getString(R.string.login_facebook));
        } else if (loginType == 11) {
            name = String.format(getResources().getString(R.string.login_sns_type), getResources().getString(R.string.login_google));
        } else if (loginType == 12) {
            name = String.format(getResources().getString(R.string.login_sns_type), getResources().getString(R.string.login_twitter));
        } else if (loginType == 14) {
            name = String.format(getResources().getString(R.string.login_sns_type), getResources().getString(R.string.login_instagram));
        } else if (loginType == 7) {
            name = String.format(getResources().getString(R.string.login_sns_type), getResources().getString(R.string.login_qq));
        }
        progressDialog.setMessage(name);
        setDialogCancelable(true);
        // Any exception from showing the dialog is swallowed, so the login request below is still
        // sent.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
        // Cleared so that a cancel from an earlier attempt does not block this attempt's
        // onSuccess.
        cancelled = false;
        loginManager.login(getApplicationContext(), loginType, new LoginCallback());
    }


    /**
     * Creates the dialog once and reuses it, so every caller updates and shows the same instance.
     */
    public LoadingDialog showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * Outside direct mode this does nothing and the user stays on the chooser.
     */
    protected void navigateToMain() {
        if (isDirectLogin) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        loginManager = null;
    }

    @Override
    public void onStatus(final String message) {
        // runOnUiThread keeps the dialog work on the main thread, whichever thread reports the
        // status.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    progressDialog = showProgress(message);
                    progressDialog.show();
                }
            }
        });
    }

    @Override
    public void onFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    navigateToMain();
                }
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Unless finishOnLogin is set, MainActivity is started before this screen
                    // finishes with OK.
                    if (!finishOnLogin) {
                        Intent intent = new Intent(DmLoginSnsActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    finishWithResult(RESULT_OK);
                }
            }
        });


        // Runs on the calling thread outside the posted runnable, even when the activity is
        // finishing. If a current user is saved, it broadcasts an action made of the package name
        // plus ".dangdang", carrying the user id and isLogin set to true.
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        if (user != null) {
            Intent i = new Intent(AppContext.context.getPackageName() + ".dangdang");
            i.putExtra("id", user.userId);
            i.putExtra("isLogin", true);
            AppContext.context.sendBroadcast(i);
        }


    }

    private void setDialogCancelable(boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        if (!isFinishing()) {
            // The response body is logged only when one is present.
            if (error.networkResponse != null && error.networkResponse.data != null)
                Logger.logInfo(TAG, "login faild:" + new String(error.networkResponse.data));
            // Parses the error body as JSON, and errorCode 24 selects toast_register_error_max.
            // Any exception here, including one from a missing body, falls through to the generic
            // login_error message.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data));
                int errorCode = obj.optInt("errorCode");
                if (errorCode == 24) {
                    onFailed(getResources().getString(R.string.toast_register_error_max));
                    return;
                }
            } catch (Exception e) {
            }
            onFailed(getResources().getString(R.string.login_error));
        }
    }


    /**
     * Builds a new list on each call. Only two items are added, so grid positions 0 and 1 map to
     * login types 10 and 12.
     */
    public List<SnsLoginItem> getLoginItems() {
        List<SnsLoginItem> items = new ArrayList<>();
        SnsLoginItem fbItem = new SnsLoginItem(10, R.string.fb_login, R.drawable.openid_btn_facebook);
        SnsLoginItem twItem = new SnsLoginItem(12, R.string.tw_login, R.drawable.openid_btn_twitter);
        SnsLoginItem qqItem = new SnsLoginItem(7, R.string.login_qq, R.drawable.openid_btn_qq);

        items.add(fbItem);
        items.add(twItem);

        return items;
    }

    /**
     * login callback
     *
     */
    class LoginCallback extends SnsManager.SnsListener{

        @Override
        public void onSuccess(UserProfile userProfile) {
            Logger.logInfo("xh", "onLoginComplete " + userProfile.nickname);
            // A cancelled attempt drops the profile. Otherwise LoginManager signs in with it and
            // reports back through this activity's LoginListener methods.
            if (!cancelled)
                LoginManager.getInstance().login(true, userProfile.platformType, userProfile.userId, null, null, userProfile, DmLoginSnsActivity.this);
        }

        @Override
        public void onFailure(int platformCode, int code, final String result) {
            super.onFailure(platformCode, code, result);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Skipped after a user cancel, so no error toast follows a cancel.
                    if (!isFinishing() && !cancelled) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(DmLoginSnsActivity.this, R.string.auth_exception, Toast.LENGTH_SHORT).show();
                        Toast.makeText(DmLoginSnsActivity.this, "onError:" + result, Toast.LENGTH_SHORT).show();
                        navigateToMain();
                    }
                }
            });
        }

        @Override
        public void onCancel(int platformCode) {
            // Only platform code 1 is handled; other cancel codes leave the dialog as it is.
            if (platformCode == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isFinishing()) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            navigateToMain();
                        }
                    }
                });
            }
        }
    }

    /**
     * Pairs the login type sent to startSnsLogin with the label and icon resource ids shown for it
     * in the grid.
     */
    class SnsLoginItem {
        public int loginType;
        public int labelResId;
        public int iconResId;

        public SnsLoginItem(int loginType, int labelResId, int iconResId) {
            this.loginType = loginType;
            this.labelResId = labelResId;
            this.iconResId = iconResId;
        }
    }


    class SnsLoginAdapter extends BaseAdapter {
        private Context context;
        private List<SnsLoginItem> items;

        public SnsLoginAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
        }

        /**
         * Replaces the list by reference and refreshes the grid.
         */
        public void setItems(List<SnsLoginItem> snsList) {
            this.items = snsList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public SnsLoginItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public Object getItem(int index) {
            return getItemAt(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a holder tag is inflated afresh. The text set just below it
            // is overwritten by the item's label further down.
            if (convertView == null || convertView.getTag() ==null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.login_gride_item, null);

                holder.titleView = (TextView) convertView.findViewById(R.id.tv_item);
                holder.titleView.setText(R.string.dm_weixin_circle);

                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding runs for both fresh and recycled views, so every row shows its own item.
            SnsLoginItem item = getItemAt(position);
            holder.titleView.setText(item.labelResId);
            holder.iconView.setImageResource(item.iconResId);

            return convertView;
        }

        class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }
    }

}
