/*
 * Drives the phone-number registration screen, which also serves as the password-reset screen when
 * the intent extra "from" equals "forget_pass". The user requests an SMS code through a Volley
 * POST and then submits phone, code and password through LoginManager. The result comes back
 * through the LoginCallback methods on this activity. A one-second countdown on the shared handler
 * locks the code button, and resetCaptchaButton stops it and unlocks the button when a request
 * fails. One progress dialog is shared by the submit click, the callbacks and onDestroy;
 * cancelling it cancels the current login.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.brivanix.kuaiya.remote.login.LoginCallback;
import com.brivanix.kuaiya.remote.login.LoginManager;
import com.brivanix.kuaiya.ui.activity.DmMessageWebActivity;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.log.Logger;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.NetworkUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for all clickable views and as the LoginCallback handed to
 * LoginManager, so onClick starts a login and the four callback methods finish it.
 */
public class RegisterByPhoneActivity extends BaseStatusBarActivity implements View.OnClickListener, LoginCallback{

    private static final String TAG = RegisterByPhoneActivity.class.getSimpleName();
    private View backView, stipulationLayout;
    private Button registerButton, captchaButton;
    private TextView stipulationView;
    private EditText phoneEditText, captchaEditText, passwordEditText;
    private CheckBox showPasswordCheckBox, agreeCheckBox;

	private Map<String, Integer> resourceIdMap;
	/**
	 * Created lazily by createProgressDialog and then reused, so it stays null until the first
	 * submit or status callback.
	 */
	protected LoadingDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so countdown ticks posted here
     * run on the UI thread and may update captchaButton directly.
     */
    private Handler handler = new Handler();

	/** 倒计时的秒数 */
	private int countdownSeconds = 30;
    /**
     * Holds only the most recently posted countdown tick; resetCaptchaButton removes this one
     * pending callback to stop the countdown.
     */
    private Runnable runnable;

	/** 是否重置密码 */
	private boolean isResetPassword = false;

    /**
     * Shared by all three empty-field checks in onClick, which shake whichever field is first
     * found empty.
     */
    private Animation shakeAnimation;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.easemod_activity_register_phone);
        titleView =(TextView) findViewById(R.id.center_title);
        titleView.setText(getString(R.string.mobile_register_title));
        // Reset mode is entered only for the exact value "forget_pass"; any other value, or no
        // extra, keeps the registration title and behaviour.
        if(getIntent().hasExtra("from")&&getIntent().getStringExtra("from").equals("forget_pass")){
            titleView.setText(getString(R.string.reset_passworld));
            isResetPassword=true;
        }

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		resourceIdMap = ((MyApplication) getApplication()).getCacheMap();
		
		backView = findViewById(R.id.back);
		backView.setOnClickListener(this);
        stipulationLayout = findViewById(R.id.ll_stipulation);
		stipulationView = (TextView) findViewById(R.id.tv_stipulation);
        registerButton = (Button) findViewById(R.id.btn_register);
        captchaButton = (Button) findViewById(R.id.btn_get_captcha);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_register);
        agreeCheckBox.setOnClickListener(this);
        // In reset mode there is no agreement row to tick, so the submit button is enabled up
        // front; in registration mode its enabled state follows the agreement checkbox.
        if (isResetPassword) { // 重置密码activity，注册按钮默认为可点击状态
            registerButton.setEnabled(true);
            registerButton.setText(getString(R.string.common_ok));
            stipulationLayout.setVisibility(View.GONE);
        }
        stipulationLayout.setOnClickListener(this);
        stipulationView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        stipulationView.setTextColor(getResources().getColor(R.color.register_stipulation));
        stipulationView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Starts disabled and is enabled by the phone watcher below as soon as the phone field
        // holds any text; the number format is checked only on click.
        captchaButton.setEnabled(false);
        captchaButton.setOnClickListener(this);
        
        phoneEditText = (EditText) findViewById(R.id.et_phone_number);
        captchaEditText = (EditText) findViewById(R.id.et_captcha_phone);
        passwordEditText = (EditText) findViewById(R.id.et_pass);

        // Checked before the listener is attached, so this initial state does not run the
        // listener, and the submit button keeps the state it already had.
        agreeCheckBox.setChecked(true);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    registerButton.setEnabled(true);
                }else{
                    registerButton.setEnabled(false);
                }
            }
        });
        phoneEditText.addTextChangedListener(new TextWatcher() {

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
        
        showPasswordCheckBox = (CheckBox) findViewById(R.id.cb_see_pass);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// HideReturnsTransformationMethod shows the password as plain text;
					// PasswordTransformationMethod masks it again.
					passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

    }

	@Override
	public void onClick(View v) {
		// All three fields are read on every click, including back and agreement clicks that do
		// not use them.
		String phoneNumber = phoneEditText.getText().toString();
		String captcha = captchaEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		// Validation runs in a fixed order: empty phone, then empty password, then empty code,
		// each shaking its field; then phone format and a password length of 6 to 16 inclusive.
		// For example, a 5-character password gets the short-password toast, while a 16-character
		// one passes.
		if (v == registerButton) {
			if (TextUtils.isEmpty(phoneNumber)) {
				phoneEditText.startAnimation(shakeAnimation);
				return;
			}
			if (TextUtils.isEmpty(password)) {
				passwordEditText.startAnimation(shakeAnimation);
				return;
			}
			if (TextUtils.isEmpty(captcha)) {
				captchaEditText.startAnimation(shakeAnimation);
				return;
			}
			if (!PhoneValidator.isValidPhoneNumber(phoneNumber)) {
				Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (password.length() < 6 || password.length() > 16) {
				Toast.makeText(this, R.string.regist_byphone_pwd_short, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(captcha)){
				Toast.makeText(RegisterByPhoneActivity.this, R.string.toast_register_error_vcodenull, Toast.LENGTH_SHORT).show();
				return;
			}
			// setCancelable(true) lets the back key cancel the dialog, which fires the cancel
			// listener from createProgressDialog and cancels the login in progress.
			progressDialog = createProgressDialog(getResources().getString(R.string.progressdialog_message_login));
			progressDialog.setCanceledOnTouchOutside(false);
		    progressDialog.setCancelable(true);
		    progressDialog.show();
		    // The outcome arrives asynchronously through onStatus, onFailed, onVolleyError or
		    // onComplete on this activity.
		    LoginManager.getInstance().login(true, 4, phoneNumber, password, captcha, null, this);
		} else if (v == captchaButton) {
			// 检查手机号码是否正确
			if (!PhoneValidator.isValidPhoneNumber(phoneNumber)) {
				Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
                resetCaptchaButton();
				return;
			}
			if (!NetworkUtil.isNetworkConnected()) {
				Toast.makeText(this, getResources().getString(R.string.toast_regist_network_error), Toast.LENGTH_LONG).show();
				resetCaptchaButton();
				return;
			}
			// Sends 2 as the purpose in reset mode and 1 otherwise. The button is locked and shows
			// 30 seconds at once, before the first tick, and an error response later unlocks it
			// through resetCaptchaButton.
			sendVerificationCode(phoneNumber, isResetPassword ? 2 : 1, 4);
			captchaButton.setEnabled(false);
			captchaEditText.requestFocus();
			captchaButton.setText(String.format(getString(R.string.reget_captcha), countdownSeconds));
			startCountdown(phoneNumber);
		} else if (v == backView) {
			// Clicking the back view behaves exactly like pressing the system back key.
			onBackPressed();
		} else if (v == stipulationLayout) {
			// Tapping anywhere on the agreement row flips the checkbox, which in turn enables or
			// disables the submit button.
			agreeCheckBox.toggle();
		} else if (v == stipulationView) {
			Intent intent = new Intent(this, DmMessageWebActivity.class);
    		intent.putExtra("webUrl", ApiUrls.buildUrl("/policy.html"));
    		intent.putExtra("title", getString(R.string.easemod_dev_registerphone_protocol));
    		startActivity(intent);
		}
	}

    /**
     * Reuses the existing dialog if there is one, updating only its text, so repeated status
     * messages change a single dialog instead of stacking new ones.
     */
    public LoadingDialog createProgressDialog(String progressMessage) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setLoadingText(progressMessage);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoginManager.getInstance().cancelCurrent();
            }
        });
        return progressDialog;
    }

    /**
     * Each tick decrements the counter and posts the next tick one second later. Starting from 30,
     * the label reads 29 after one second, and after 30 ticks the counter reaches 0, the original
     * label returns, the button is enabled and the counter goes back to 30.
     */
    private void startCountdown(final String phoneNumber) {
		runnable = new Runnable() {

			@Override
			public void run() {
				countdownSeconds--;
				if (countdownSeconds > 0 && countdownSeconds < 60) {
					String text = String.format(getString(R.string.reget_captcha), countdownSeconds);
					captchaButton.setText(text);
					startCountdown(phoneNumber);
				} else if (countdownSeconds <= 0) {
					captchaButton.setText(getString(R.string.regist_byphone_getcaptcha));
					captchaButton.setEnabled(true);
					countdownSeconds = 30;
				}
			}
		};
		handler.postDelayed(runnable, 1000);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onDestroy() {
		// Drops any pending countdown tick so that none runs against the views of a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		// The dialog still showing means a login is in flight, so only in that case is it
		// dismissed and the login cancelled.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			LoginManager.getInstance().cancelCurrent();
		}
		super.onDestroy();
	}

	/**
	 * Builds a JSON body with the phone number, the purpose and the channel, then queues a POST
	 * carrying the common request headers. A success response is only logged, so the countdown
	 * already started in onClick continues unchanged.
	 */
	private void sendVerificationCode(String phonenumber, int type, int via) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("to", phonenumber);
			jsonObject.put("for", type);
			jsonObject.put("via", via);
		} catch (JSONException e) {
		}

		String url = ApiUrls.buildUrl("/v8/users/verifications");

		// 1 = POST
		HeaderStringRequest jsonObjectRequest = new HeaderStringRequest(1, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.logError("success", response.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        // Runs before any parsing, so the button is unlocked for a retry even if
                        // the error body cannot be read.
                        resetCaptchaButton();
						try {
							// A Volley error with no network response, such as a timeout, makes
							// this line throw, and the catch below shows the generic code-request
							// error instead.
							JSONObject json = new JSONObject(new String(error.networkResponse.data));
							Logger.logDebug("DebugUser", "error->" + json.toString());
							int errorCode = json.optInt("errorCode");
							String errorMsg = json.optString("errorMsg");
							// Error codes other than 7, 24, 19 and 10 show no toast; the only
							// visible effect is the unlocked button.
							if (errorCode == 7) {
								// 用户名已存在
								Toast.makeText(RegisterByPhoneActivity.this, R.string.toast_register_error_phone_exist, Toast.LENGTH_LONG).show();
							}else if (errorCode == 24) {
								//超过最大短信验证数
								Toast.makeText(RegisterByPhoneActivity.this, R.string.toast_register_error_max, Toast.LENGTH_LONG).show();
							}else if (errorCode == 19) {
								//手机号不存在
								Toast.makeText(RegisterByPhoneActivity.this, R.string.toast_register_error_phone_not_exist, Toast.LENGTH_LONG).show();
							}
                            else if (errorCode == 10) {
                                //验证码接口调用频繁
                                Toast.makeText(RegisterByPhoneActivity.this, R.string.toast_getcap_often, Toast.LENGTH_LONG).show();
                            }

						} catch (Exception e) {
							Toast.makeText(RegisterByPhoneActivity.this, R.string.captcha_get_error, Toast.LENGTH_LONG).show();
                        }
					}
				});

		jsonObjectRequest.setBody(jsonObject.toString());
		jsonObjectRequest.setHeaders(NetworkHelper.getRequestHeaders(getApplicationContext()));

		RequestQueues.get(getApplicationContext()).add(jsonObjectRequest);
	}

    /**
     * Stops the pending tick, restores the counter to 30, restores the button label and enables
     * the button. It is also called from onClick validation failures, where no countdown may be
     * running.
     */
    private void resetCaptchaButton() {
		captchaButton.setText(getResources()
				.getString(R.string.regist_byphone_getcaptcha));

		handler.removeCallbacks(runnable);
		countdownSeconds = 30;

		captchaButton.setText(getResources()
				.getString(R.string.regist_byphone_getcaptcha));

		captchaButton.setEnabled(true);
    }

    @Override
    public void onStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    progressDialog = createProgressDialog(status);
                    progressDialog.show();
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
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onVolleyError(final VolleyError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(new String(error.networkResponse.data));
                    int errorCode = json.optInt("errorCode");
                    String errorMsg = json.optString("errorMsg");

                    if (errorCode == 10) {
                        Toast.makeText(RegisterByPhoneActivity.this, getString(R.string.toast_register_error_vcode), Toast.LENGTH_LONG).show();
                        return;
                    } else if (errorCode == 24) {
						Toast.makeText(RegisterByPhoneActivity.this, getString(R.string.toast_register_error_max), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					Logger.logError(TAG, "" + e.getMessage());
				}
                if (isResetPassword) {
                    Toast.makeText(RegisterByPhoneActivity.this, getString(R.string.reset_password_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RegisterByPhoneActivity.this, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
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
                    progressDialog.dismiss();
                    if(UserSession.getInstance().loadCurrentUser().type==4){
                        if (isResetPassword) {
                            startActivity(new Intent(RegisterByPhoneActivity.this, MainActivity.class));
                        } else {
                            startActivity(new Intent(RegisterByPhoneActivity.this, MainActivity.class));
                        }
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
    
}
