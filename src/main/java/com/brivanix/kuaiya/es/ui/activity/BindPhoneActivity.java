/*
 * Screen that binds a phone number and password to the current account. The phone field enables
 * the captcha button. Pressing that button validates the number, posts a verification request and
 * starts a 30-second countdown on the main-thread handler. The countdown is cancelled by request
 * errors, by invalid input or when the activity is destroyed. The "next" action checks the three
 * fields, shows the loading dialog and posts the bind request; success opens MainActivity and
 * closes this screen. The countdown state (countdown, countdownRunnable, handler) is shared
 * between the click handler, the tick runnable and resetCaptchaButton.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.es.ui.chat.PhoneValidator;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderStringRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.log.DmLog;
import com.brivanix.library.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseStatusBarActivity implements View.OnClickListener {
    private TextView titleView;
    private View backView;
    private TextView nextButton;
    private EditText phoneEdit;
    private EditText captchaEdit;
    private EditText passwordEdit;
    private Button captchaButton;

    /**
     * Countdown ticks are posted here, and onDestroy clears everything pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Each tick replaces this with a new runnable, so it always refers to the one currently
     * pending, which is what resetCaptchaButton removes.
     */
    private Runnable countdownRunnable;
    /**
     * Seconds left before the captcha can be requested again; 30 is both the start value and the
     * value restored on reset or when it reaches zero.
     */
    private int countdown = 30;

    private Animation shakeAnimation;

    /**
     * Created lazily by showProgressDialog and reused; the bind callbacks dismiss it.
     */
    protected LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(getString(R.string.mobile_register_title));
        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.tv_right);
        nextButton.setText("下一步");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        captchaEdit = (EditText) findViewById(R.id.et_captcha_phone);
        passwordEdit = (EditText) findViewById(R.id.et_pass);
        captchaButton = (Button) findViewById(R.id.btn_get_captcha);
        captchaButton.setOnClickListener(this);
        addPhoneWatcher();
    }


    /**
     * The captcha button is enabled only while the phone field holds text; clearing the field
     * disables it.
     */
    private void addPhoneWatcher() {
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    captchaButton.setEnabled(true);
                } else {
                    captchaButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only configures the dialog and returns it; the caller must call show(). Cancelling it, for
     * example with back, calls UserApi.cancelRequests.
     */
    public LoadingDialog showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setLoadingText(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                UserApi.cancelRequests();
            }
        });
        return progressDialog;
    }

    /**
     * Removes the pending tick, so no later tick can overwrite the label, then restores 30 seconds
     * and re-enables the button.
     */
    private void resetCaptchaButton() {
        captchaButton.setText(getResources().getString(R.string.regist_byphone_getcaptcha));
        handler.removeCallbacks(countdownRunnable);
        countdown = 30;
        captchaButton.setText(getResources().getString(R.string.regist_byphone_getcaptcha));
        captchaButton.setEnabled(true);
    }

    /**
     * Schedules one tick a second later, and each tick schedules the next. Trace: the click shows
     * 30, after 1 s the label shows 29, after 29 s it shows 1, and after 30 s countdown hits 0, so
     * the label and button are restored and countdown goes back to 30.
     */
    private void startCountdown(final String phone) {
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown > 0 && countdown < 60) {
                    String format = String.format(BindPhoneActivity.this.getString(R.string.reget_captcha), countdown);
                    captchaButton.setText(format);
                    startCountdown(phone);
                } else if (countdown <= 0) {
                    captchaButton.setText(getString(R.string.regist_byphone_getcaptcha));
                    captchaButton.setEnabled(true);
                    countdown = 30;
                }
            }
        };
        handler.postDelayed(countdownRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending ticks keeps them from touching views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ((MyApplication) getApplication()).setPendingAction(null);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // All three fields are read up front because both the "next" and the captcha paths use
        // them.
        String phoneNumber = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Only the first failing check reports: empty phone, password or captcha shakes that field
        // (in that order), then the phone format is checked, then password length must be 6 to 16
        // inclusive, so 5 characters is rejected and 16 is accepted.
        if (view == nextButton) {
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneEdit.startAnimation(shakeAnimation);
            } else if (TextUtils.isEmpty(password)) {
                passwordEdit.startAnimation(shakeAnimation);
            } else if (TextUtils.isEmpty(captcha)) {
                captchaEdit.startAnimation(shakeAnimation);
            } else if (!PhoneValidator.isValidPhone(phoneNumber)) {
                Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
            } else if (password.length() < 6 || password.length() > 16) {
                Toast.makeText(this, R.string.regist_byphone_pwd_short, Toast.LENGTH_SHORT).show();
            } else {
                if (TextUtils.isEmpty(captcha)) {
                    Toast.makeText(this, R.string.toast_register_error_vcodenull, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog can be cancelled with back but not by touching outside, and it is
                    // shown before the request is queued.
                    progressDialog = showProgressDialog(getResources().getString(R.string.bind_phone_dialog));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    bindAccount(phoneNumber, captcha, password);
                }
            }
        } else if (view == captchaButton) {
            // An invalid number or no network shows a toast and resets the button; otherwise the
            // countdown starts at once without waiting for the server, and the request's error
            // callback resets it.
            if (!PhoneValidator.isValidPhone(phoneNumber)) {
                Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
                resetCaptchaButton();
            } else if (!NetworkUtil.isNetworkConnected()) {
                Toast.makeText(this, getResources().getString(R.string.toast_regist_network_error), Toast.LENGTH_LONG).show();
                resetCaptchaButton();
            } else {
                // 3 and 4 are sent as the "for" and "via" fields of the verification request.
                requestCaptcha(phoneNumber, 3, 4);
                captchaButton.setEnabled(false);
                captchaEdit.requestFocus();
                // The first tick only fires after a second, so the initial value is shown here
                // right away.
                captchaButton.setText(String.format(getString(R.string.reget_captcha), countdown));
                startCountdown(phoneNumber);
            }

        } else if (view == backView) {
            onBackPressed();
        }
    }


    /**
     * Posts a JSON body with the phone number, action type and captcha type to the verifications
     * endpoint, with the headers from NetworkHelper, on the shared Volley queue. Success is only
     * logged, since the countdown is already running.
     */
    private void requestCaptcha(String phone, int actionType, int captchaType) {
        JSONObject parameter = new JSONObject();
        try {
            // 手机号
            parameter.put("to", phone);
            // 动作类型
            parameter.put("for", actionType);
            // 验证码类型
            parameter.put("via", captchaType);
        } catch (JSONException e) {
        }
        String url = ApiUrls.buildUrl("/v8/users/verifications");
        // Method 1 is Volley's POST.
        HeaderStringRequest gsonRequest = new HeaderStringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resultString) {
                DmLog.debug("success", resultString.toString());
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Resetting comes before parsing, so the button is usable again whatever the error
                // body holds.
                resetCaptchaButton();
                try {

                    // A missing network response or a non-JSON body throws here and lands in the
                    // catch, which shows the generic captcha error toast; recognised codes 7, 24,
                    // 19 and 10 get specific toasts, and any other code shows nothing.
                    JSONObject object = new JSONObject(new String(error.networkResponse.data));
                    DmLog.warn("DevUser", "error->" + object.toString());
                    int errorCode = object.optInt("errorCode");
                    object.optString("errorMsg");
                    if (errorCode == 7) {
                        // toast帐号已经存在
                        Toast.makeText(BindPhoneActivity.this, R.string.toast_bind_error_phone_exist, Toast.LENGTH_LONG).show();
                    } else if (errorCode == 24) {
                        // toast验证码达到上线
                        Toast.makeText(BindPhoneActivity.this, R.string.toast_register_error_max, Toast.LENGTH_LONG).show();
                    } else if (errorCode == 19) {
                        // toast帐号不存在
                        Toast.makeText(BindPhoneActivity.this, R.string.toast_register_error_phone_not_exist, Toast.LENGTH_LONG).show();
                    } else if (errorCode == 10) {
                        // toast获取次数太频繁
                        Toast.makeText(BindPhoneActivity.this, R.string.toast_getcap_often, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BindPhoneActivity.this, R.string.captcha_get_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        gsonRequest.setBody(parameter.toString());
        gsonRequest.setHeaders(NetworkHelper.getRequestHeaders(getApplicationContext()));
        RequestQueues.get(getApplicationContext()).add(gsonRequest);
    }


    /**
     * Posts phone, captcha ("vrc") and password ("pwd") to the bind endpoint; success opens
     * MainActivity with "from" set to "login" and finishes this screen.
     */
    private void bindAccount(String account, String captcha, String pass) {
        JSONObject parameter = new JSONObject();
        try {
            // 手机号
            parameter.put("phone", account);
            // 验证码
            parameter.put("vrc", captcha);
            // 密码
            parameter.put("pwd", pass);
        } catch (JSONException e) {
        }
        String url = ApiUrls.buildUrl("/v8/users/bind");
        HeaderStringRequest gsonRequest = new HeaderStringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resultString) {
                // A response can arrive while the activity is closing; in that case the dialog and
                // navigation are skipped.
                if (BindPhoneActivity.this.isFinishing())
                    return;
                progressDialog.dismiss();
                startActivity(new Intent(BindPhoneActivity.this, MainActivity.class).putExtra("from", "login"));
                finish();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (BindPhoneActivity.this.isFinishing())
                    return;
                progressDialog.dismiss();
                // Only error code 7 produces a toast; any other code, a missing response or an
                // unparsable body just closes the dialog.
                try {
                    JSONObject object = new JSONObject(new String(error.networkResponse.data));
                    DmLog.warn("DevUser", "error->" + object.toString());
                    int errorCode = object.optInt("errorCode");
                    object.optString("errorMsg");
                    if (errorCode == 7) {
                        // toast帐号已经存在
                        Toast.makeText(BindPhoneActivity.this, R.string.toast_bind_error_phone_exist, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });
        gsonRequest.setBody(parameter.toString());
        gsonRequest.setHeaders(NetworkHelper.getRequestHeaders(getApplicationContext()));
        RequestQueues.get(getApplicationContext()).add(gsonRequest);
    }


}
