/*
 * Runs the phone-and-password login screen. onCreate jumps straight to MainActivity when a chat
 * session and a stored user ID already exist; otherwise it wires up the form. attemptLogin checks
 * the network and the input, shows the cancellable loading dialog and passes the credentials to
 * LoginManager, with this activity as the LoginCallback. The callbacks may arrive off the main
 * thread, so each one posts its UI work through runOnUiThread and checks isFinishing. Two intent
 * extras read at creation decide whether a successful login opens MainActivity, and with which
 * extra.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat.PhoneValidator;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.remote.login.LoginCallback;
import com.brivanix.kuaiya.remote.login.LoginManager;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.PreferenceUtils;
import com.easemob.chat.EMChatManager;

import org.json.JSONObject;

/**
 * Login screen
 */
public class LoginActivity extends BaseStatusBarActivity implements View.OnClickListener, LoginCallback {
    private EditText usernameField, passwordField;
    private Button loginButton;
    private TextView registerButton;
    private View backView;
    private TextView titleView;
    private View forgetPasswordView;
    private Animation shakeAnimation;
    private LoadingDialog loadingDialog;
    /**
     * Read from the "isFinish" extra. When true, onComplete only sets RESULT_OK and finishes,
     * returning to the caller instead of launching MainActivity.
     */
    private boolean finishOnLogin = false;
    /**
     * Read from the "isShowGuide" extra and consulted only when finishOnLogin is false. It adds
     * the "from"="login" extra to the MainActivity intent.
     */
    private boolean showGuide;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // 已登录且有用户ID时，直接进入主页面
        if (EMChatManager.getInstance().isLoggedIn()) {
            LoginUser user = UserSession.getInstance().loadCurrentUser();
            if (user != null && !TextUtils.isEmpty(user.userId)) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                // finish() does not end this method, so the return is what stops the layout from
                // being inflated and the views from being wired for an activity that is already
                // leaving.
                return;
            }
        }

        setContentView(R.layout.easemod_activity_login);
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(getString(R.string.mobile_login_title));
        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        forgetPasswordView = findViewById(R.id.tv_forget_pass);
        forgetPasswordView.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (TextView) findViewById(R.id.btn_register);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        usernameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the phone number clears the password, so a password typed for one
                // number is not kept for another. This also fires when onResume fills in the saved
                // number.
                passwordField.setText(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Back-key cancellation aborts the in-flight request through LoginManager.cancelCurrent,
        // while touches outside the dialog are ignored.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LoginManager.getInstance().cancelCurrent();
            }
        });

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        finishOnLogin = getIntent().getBooleanExtra("isFinish", false);
        showGuide = getIntent().getBooleanExtra("isShowGuide", false);
    }

    /**
     * Validates the phone number and password, then logs in.
     */
    public void attemptLogin() {

        // Checks run in a fixed order: network, empty phone, empty password, phone format, then
        // password length. The first failure returns before the dialog is shown, and empty fields
        // shake instead of showing a toast.
        if (!MessageUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            usernameField.startAnimation(shakeAnimation);
            return;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.startAnimation(shakeAnimation);
            return;
        } else if (!PhoneValidator.isValidPhone(phone)) {
            Toast.makeText(getApplicationContext(), R.string.register_phone_error,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (password.length() < 6) {
            Toast.makeText(getApplicationContext(), R.string.regist_byphone_pwd_short,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.setMessage(getResources().getString(R.string.progressdialog_message_login));
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        // The literal arguments are passed as they stand. Progress and the outcome come back
        // through onStatus, onFailed, onVolleyError or onComplete.
        LoginManager.getInstance().login(false, 4, phone, password, null, null, LoginActivity.this);
    }

    /** 手机注册 */
    public void openRegister() {
        startActivity(new Intent(this, RegisterByPhoneActivity.class).putExtra("login", true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the logged-in check so this screen closes when it is resumed after a login
        // elsewhere. Otherwise the phone number saved under "login_by_phone_number" is pre-filled,
        // and an empty stored value leaves the field untouched.
        if (EMChatManager.getInstance().isLoggedIn()) {
            LoginUser user = UserSession.getInstance().loadCurrentUser();
            if (user != null && !TextUtils.isEmpty(user.userId)) {
                finish();
                return;
            }
        }
        String phone = PreferenceUtils.getString(this, null, "login_by_phone_number", "");
        if (!TextUtils.isEmpty(phone)) {
            usernameField.setText(phone);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            attemptLogin();
        } else if (v == registerButton) {
            openRegister();
        } else if (v == backView) {
            onBackPressed();
        } else if (v == forgetPasswordView) {
            // Request code 2 is the one onActivityResult checks for the forgot-password flow.
            startActivityForResult(new Intent(this,RegisterByPhoneActivity.class).putExtra("from", "forget_pass").
                    putExtra("login", true), 2);
            
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStatus(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // show() is called again after updating the message, so each status update keeps
                // the dialog visible even after it was cancelled.
                if (!isFinishing()) {
                    loadingDialog.setMessage(msg);
                    loadingDialog.show();
                }
            }
        });
    }

    @Override
    public void onFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    loadingDialog.dismiss();
                }
                // Only the dismiss is guarded by isFinishing. Navigation, setResult and finish run
                // in every case.
                if (!finishOnLogin) {
                    if (showGuide) {
                        startActivity(new Intent(LoginActivity.this,MainActivity.class).putExtra("from", "login"));
                    } else {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        // This part runs immediately on the calling thread, without waiting for the posted
        // runnable. It broadcasts the package name plus ".dangdang" with the user ID and
        // isLogin=true, and it is skipped when no user is stored.
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        if (user != null) {
            Intent intent = new Intent(AppContext.context.getPackageName() + ".dangdang");
            intent.putExtra("id", user.userId);
            intent.putExtra("isLogin", true);
            AppContext.context.sendBroadcast(intent);
        }
    }

    @Override
    public void onVolleyError(final VolleyError error) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    loadingDialog.dismiss();
                    Toast toast;
                    try {
                        // A null networkResponse or a non-JSON body throws here and falls through
                        // to the generic message. Only errorCode 13 gets the verification message;
                        // a missing code reads as 0 and also falls through.
                        JSONObject response = new JSONObject(new String(error.networkResponse.data));
                        int errorCode = response.optInt("errorCode");
                        response.optString("errorMsg");
                        if (errorCode == 13) {
                            toast = Toast.makeText(LoginActivity.this, R.string.user_verification_failed,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    } catch (Exception e) {
                        // unreadable response: fall through to the generic error message
                    }
                    toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_network_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A forgot-password flow that ends with RESULT_OK closes this screen with RESULT_OK as
        // well, so the caller sees a success.
        if (resultCode == RESULT_OK && requestCode == 2) { // 忘记密码
            setResult(RESULT_OK);
            finish();
        }
    }

}
