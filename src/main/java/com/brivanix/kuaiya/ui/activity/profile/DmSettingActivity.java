/*
 * Settings screen that restores three toggles from AppSettings and stores every change back, shows
 * either the logged-in account or a login entry, and offers update checking, cache size and
 * clearing, feedback, sound editing and logout. onCreate binds the views and then refreshes the
 * account section, which also starts a silent update check. It then starts CacheSizeTask, whose
 * result fills the cache size label. Clicks go through onClick to small helpers, and login and
 * logout both end this activity. onDestroy cancels the cache size task and the Timer shared by the
 * hidden title-tap counter.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.login.SnsManager;
import com.brivanix.kuaiya.ui.activity.HCConversationActivity;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.activity.SoundEditActivity;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.update.UpdateTask;
import com.brivanix.kuaiya.util.CacheSizeCalculator;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.ModernAsyncTask;
import com.easemob.EMCallBack;
import com.easemob.chat.TonghaoConversation;

import java.util.Timer;
import java.util.TimerTask;

public class DmSettingActivity extends BaseWhiteActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	
	private CheckBox wifiAutoPlayBox;
	
	private CheckBox notifySoundBox;
	
	private CheckBox notifyVibrationBox;
	
	private View checkNewView;
	
	private View checkNewTip;
	
	private View feedbackView;
	
	private View clearCacheView;
	
	private View applyStarView;
	
	private View labView;
	
	private TextView cacheSizeText;
	
	private TextView logoutText;
	
	private TextView loginText;
	
	private RelativeLayout accountLayout;
	
	private TextView nameText;
	
	private TextView zapyaIdText;
	
	private TextView loginTypeText;
	
	/**
	 * Created on the background thread by CacheSizeTask and read in its onPostExecute; it stays
	 * null until that task has run.
	 */
	private CacheSizeCalculator cacheCalculator;

	/**
	 * Kept so onDestroy can cancel the task before it updates a destroyed screen.
	 */
	private CacheSizeTask cacheSizeTask;
	
	/**
	 * Created in initTitleBar, used only to schedule title-tap count resets, and cancelled in
	 * onDestroy.
	 */
	private Timer timer;
	
	/**
	 * Number of consecutive title taps, from 0 to 5; it returns to 0 when a Timer reset fires or
	 * when the version info is shown.
	 */
	private int titleClickCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		titleClickCount = 0;
		// Order matters: the layout must be set before findViewById, and the Timer must exist
		// before the title can be tapped.
		initTitleBar();
		initViews();
		cacheSizeTask = new CacheSizeTask();
		cacheSizeTask.execute();
	}
	
	private void initTitleBar() {
		// The Timer is created before the title gets its click listener, so onTitleClicked always
		// has a Timer to schedule on.
		timer = new Timer();
		View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.center_title);
        title.setText(R.string.leya_profile_menu_normal_setting);
        title.setOnClickListener(this);
	}
	
	private void initViews() {
		bindViews(); 
		// Runs after bindViews because it writes into the account views and the check-new tip
		// bound there.
		refreshAccountAndUpdate();
	}

	private void bindViews() {
		wifiAutoPlayBox = (CheckBox) findViewById(R.id.scb_wifi_auto_play);
		notifySoundBox = (CheckBox) findViewById(R.id.scb_notify_sound);
		notifyVibrationBox = (CheckBox) findViewById(R.id.scb_notify_vibration);
		// Listeners are attached before setChecked. So each restore below fires onCheckedChanged
		// and writes the value (when unset: true, vibration false) back to AppSettings.
		wifiAutoPlayBox.setOnCheckedChangeListener(this);
		notifySoundBox.setOnCheckedChangeListener(this);
		notifyVibrationBox.setOnCheckedChangeListener(this);
		// Unset keys default to true. Vibration is read through isNotifyVibrationEnabled, but
		// onCheckedChanged writes it under the literal key dm_pref_notify_vibration.
		wifiAutoPlayBox.setChecked(AppSettings.getInstance().getBoolean("dm_pref_wifi_auto_play", true));
		notifySoundBox.setChecked(AppSettings.getInstance().getBoolean("dm_pref_notify_voice", true));
		notifyVibrationBox.setChecked(AppSettings.getInstance().isNotifyVibrationEnabled());
		
		accountLayout = (RelativeLayout) findViewById(R.id.rl_account);
		nameText = (TextView) findViewById(R.id.tv_name);
		zapyaIdText = (TextView) findViewById(R.id.tv_zapya_id);
		loginTypeText = (TextView) findViewById(R.id.tv_login_type);
		
		feedbackView = findViewById(R.id.rl_feedback);
		feedbackView.setOnClickListener(this);
		
		checkNewView = findViewById(R.id.rl_check_new);
		checkNewView.setOnClickListener(this);
		View soundEditView = findViewById(R.id.rl_sound_edit);
		soundEditView.setOnClickListener(this);
		labView = findViewById(R.id.ll_lab);
		// The lab section is always hidden and gets no click listener.
		labView.setVisibility(View.GONE);
		
		applyStarView = findViewById(R.id.rl_apply_star);
		applyStarView.setOnClickListener(this);
		
		checkNewTip = findViewById(R.id.tv_check_new_tip);
		
		clearCacheView = findViewById(R.id.rl_clear_cache);
		clearCacheView.setOnClickListener(this);
		cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);
		
		logoutText = (TextView) findViewById(R.id.tv_logout);
		logoutText.setOnClickListener(this);
		
		loginText = (TextView) findViewById(R.id.tv_login);
		loginText.setOnClickListener(this);		
	}
	
	private void refreshAccountAndUpdate() {
		LoginUser user = UserSession.getInstance().loadCurrentUser();
		// A user counts as logged in only when a LoginUser exists and has a non-empty userId;
		// otherwise only the login entry stays visible.
		if(user != null && !TextUtils.isEmpty(user.userId)) {
			logoutText.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.GONE);
			accountLayout.setVisibility(View.VISIBLE);
			nameText.setText(R.string.setting_account_title);
			zapyaIdText.setText(user.userId);
			loginTypeText.setText(getLoginTypeName(user.type));
			boolean isVip=UserSession.getInstance().getProfile().isVerified();
			// For verified users the whole parent row of the apply-star entry is hidden, not just
			// the entry itself.
			if(isVip){
				View starContainer=(View) applyStarView.getParent();
				starContainer.setVisibility(View.GONE);
			}
		} else {
			logoutText.setVisibility(View.GONE);
			loginText.setVisibility(View.VISIBLE);
			accountLayout.setVisibility(View.GONE);
		}
		// Runs on every creation. Unlike checkUpdate, it shows no dialog or toast, and its
		// callback ignores noNetwork and only toggles the new-version tip.
		UpdateTask ut = new UpdateTask(AppContext.getAppContext(), false, true,
				new UpdateTask.UpdateCallback() {
					
					@Override
					public void onCheckResult(boolean isNewVersion,boolean noNetwork) {
						if (isNewVersion) {
							checkNewTip.setVisibility(View.VISIBLE);

						} else {
							checkNewTip.setVisibility(View.GONE);

						}

					}
				
		});
		ut.execute();
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {	
		case R.id.back:
			onBackPressed();
			break;
		case R.id.center_title:
			onTitleClicked();
			break;	
		case R.id.rl_apply_star:
			// The toast appears only when checkLoginOrPrompt returns true; otherwise nothing more
			// happens here.
			if (ChatMessageManager.getInstance(this).checkLoginOrPrompt(true)) {
				ToastUtils.showToast(this, R.string.qj_setting_apply_toast);
			}

			break;
		case R.id.rl_check_new:
			checkUpdate();
			break;
		case R.id.rl_clear_cache:
		{
			// If the cache directory does not exist, only a no-cache toast is shown and no task
			// starts; otherwise each tap starts a new ClearCacheTask.
			if(!StorageFiles.fromPath(PathManager.getInstance().getCacheDir()).exists())
			{
				Toast.makeText(getApplicationContext(), R.string.dm_clear_cashe_nocashe, Toast.LENGTH_SHORT).show();
			}else{
				ClearCacheTask cacheTask=new ClearCacheTask();
				cacheTask.execute();	
			}			
		}
			break;
		case R.id.rl_feedback:
			openFeedback();
			break;
		case R.id.rl_sound_edit:
			openSoundEdit();
			break;
		case R.id.tv_login:
			goToLogin();
			break;
		case R.id.tv_logout:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}
	
	private static final int CLICK_TIME_PERIOD = 2000;
	
	private static final int CLICK_TIMES_THRESHOLD = 5;
	
	/**
	 * Five taps raise the count to 5, and the sixth shows the version info. Every tap schedules a
	 * reset on the same Timer and earlier resets are not cancelled. The first tap's reset therefore clears the count
	 * 2000 ms later, so all six taps must land within 2 s of the first.
	 */
	private void onTitleClicked() {
		if (titleClickCount == CLICK_TIMES_THRESHOLD) {
			// Resetting before the toast makes the next tap sequence start again from zero.
			titleClickCount = 0;
			ToastUtils.showToast(this, buildVersionInfo(this));
		} else {
			titleClickCount++;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// TimerTask.run executes on the Timer's own thread, so the reset is posted
					// back to the UI thread, where all other reads and writes of the count happen.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							titleClickCount = 0;
						}
					});
				}
			}, CLICK_TIME_PERIOD);
		}
	}
	
	private void goToLogin() {
		Intent intent = new Intent(getApplicationContext(), DmLoginSnsActivity.class);
		intent.putExtra("login", true);
		startActivity(intent);
		// Finishing here removes the settings screen from the back stack before the login screen
		// opens.
		finish();
	}
	
	private void showLogoutDialog() {
		DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
		builder.setMessageText(getResources().getString(R.string.logout_msg));
		// The positive button only closes the dialog; the negative button is the one that confirms
		// logout.
		builder.setPositiveButtonResource(R.string.does_not_logout,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButtonResource(
				R.string.stick_to_logout,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The confirmation dialog is closed first, so the loading dialog from
						// logout() is the only one left showing.
						logout();
					}
				});
		builder.create().show();
	}
	
	private void logout() {
		// This dialog stays up until one of the logout callbacks dismisses it; touches outside it
		// are ignored.
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.showProgress(getResources().getString(R.string.progressdialog_message_logout));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		((MyApplication)getApplication()).logout(new EMCallBack() {

			@Override
			public void onSuccess(Object o) {
				// The social login logout runs directly in the callback, before the UI work is
				// posted with runOnUiThread.
				SnsManager.getInstance().logout(getApplicationContext());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the activity is already finishing, nothing below runs: the dialog is
						// not dismissed and MainActivity is not started.
						if(!isFinishing()) {
							loadingDialog.dismiss();
							finish();
							// Order: finish this screen, clear all stored conversation messages,
							// then open MainActivity.
							TonghaoConversation.getInstance().clearAllMessages();
							startActivity(new Intent(DmSettingActivity.this, MainActivity.class));
						}
					}
				});
			}

			@Override
			public void onProgress(int i, String s) {

			}

			@Override
			public void onError(int i, String s) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The same finishing check applies on error; the dialog stays open so the
						// user can retry.
						if(!isFinishing()) {
							loadingDialog.dismiss();
							Toast.makeText(getApplicationContext(), R.string.logout_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	private void checkUpdate() {
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.showProgress(getString(R.string.dm_check_update_now));
		loadingDialog.setCanceledOnTouchOutside(false);
		// Unlike the logout dialog, this one also ignores the back key, so only the update
		// callback closes it.
		loadingDialog.setCancelable(false);
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		loadingDialog.show();
		// There are three outcomes. A new version shows no toast here, no network shows
		// no_network, and anything else shows version_about; the dialog is dismissed in every
		// case.
		UpdateTask ut = new UpdateTask(AppContext.getAppContext(), true,
				new UpdateTask.UpdateCallback() {
					
					@Override
					public void onCheckResult(boolean isNewVersion,boolean noNetwork) {
						// No toast is shown here when a new version is found.
						if(!isNewVersion) {
							if(noNetwork){
								Toast.makeText(DmSettingActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(DmSettingActivity.this, getResources().getString(R.string.version_about),
										Toast.LENGTH_LONG).show();
							}
						}
						// Errors from dismiss are swallowed, for example when the dialog's window
						// is already gone.
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
		ut.execute();
	}
	
	private void openFeedback() {
		// Feedback opens only for a logged-in user, checked the same way as apply-star and sound
		// editing.
		if (ChatMessageManager.getInstance(this).checkLoginOrPrompt(true)) {
			Intent intent = new Intent(getApplicationContext(), HCConversationActivity.class);
			startActivity(intent);
		}
	}
	
	private void openSoundEdit() {
		if (ChatMessageManager.getInstance(this).checkLoginOrPrompt(true)) {
			Intent intent = new Intent(getApplicationContext(), SoundEditActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Maps a login type code to a display name followed by the login suffix string. Codes 7 and 5
	 * give literal names, and codes 2, 8 and 4 give resource strings. For example, 4 yields the
	 * phone string plus the suffix. Any other code returns null, with no suffix added.
	 */
	private String getLoginTypeName(int code) {
		String type = null;
		switch (code) {
		case 7:
			type = "QQ";
			break;
		case 2:
			type = AppContext.getAppContext().getString(R.string.easemod_dev_weibo);
			break;
		case 5:
			type = "RenRen";
			break;
		case 8:
			type = AppContext.getAppContext().getString(R.string.easemod_dev_wechat);
			break;
		case 4:
			type = AppContext.getAppContext().getString(R.string.easemod_dev_phone);
			break;
		default:
			break;
		}
		if (type != null) {
			type += AppContext.getAppContext().getString(R.string.easemod_dev_login);
		}
		return type;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Buttons are matched by identity against the three bound boxes, and any other button is
		// ignored. Each change is stored at once, including those fired by the restores in
		// bindViews.
		if (button == wifiAutoPlayBox) {
			AppSettings.getInstance().putBoolean("dm_pref_wifi_auto_play", isChecked);
		} else if(button == notifySoundBox) {
			AppSettings.getInstance().putBoolean("dm_pref_notify_voice", isChecked);
		} else if(button == notifyVibrationBox) {
			AppSettings.getInstance().putBoolean("dm_pref_notify_vibration", isChecked);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the size calculation; onPostExecute then sees isCancelled and
		// leaves cacheSizeText alone.
		if(cacheSizeTask != null) {
			cacheSizeTask.cancel(true);
		}
		if(timer != null) {
			// Cancelling drops any pending count resets, so none can run after destruction.
			timer.cancel();
		}
	}
	
	/**
	 * Builds the CacheSizeCalculator off the UI thread and returns null. onPostExecute reads the
	 * size from the shared field, not from the result.
	 */
	private class CacheSizeTask extends ModernAsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			cacheCalculator = new CacheSizeCalculator();
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(!isCancelled()) {
				if(!DmSettingActivity.this.isDestroyed()) {
					// Formatter.formatFileSize turns the byte count into a human-readable size
					// string for the label.
					cacheSizeText.setText(Formatter.formatFileSize(getApplicationContext(), cacheCalculator.getCacheSize()));
				}
			}
		}
	}
	
	/**
	 * Shows a spinner before deleting the cache directory in the background. The Boolean returned
	 * by FileUtils.deleteFile decides whether the done toast appears.
	 */
	private class ClearCacheTask extends ModernAsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return FileUtils.deleteFile(PathManager.getInstance().getCacheDir());
		}
		
		@Override
		protected void onPreExecute() {
			// Created and shown in onPreExecute, on the UI thread, so the spinner is already
			// visible before deletion starts.
			dialog=new ProgressDialog(DmSettingActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(R.string.dm_clear_cashe_ing));
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {	
				// The dialog is always dismissed; the toast is shown only when deletion reports true.
				// Exceptions here are ignored.
				if(dialog.isShowing())
					dialog.dismiss();
				if (result) {
					Toast.makeText(getApplicationContext(), getString(R.string.dm_clear_done), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Concatenates fixed version labels with the channel returned by NetworkHelper.getChannel for
	 * the given context. onTitleClicked shows the result as a toast.
	 */
	public static String buildVersionInfo(Context context) {
		String info = "";
		info += "版本：1.1beta (US)，";
		info += "版本号:21，";
		info += "，git: 142ac5f，";
		info += "时间：2017-12-29 19:25";
		info += "，渠道：" + NetworkHelper.getChannel(context);
		return info;
	}
	
}
