/*
 * A form for editing the nickname, signature, gender, birthday and avatar. Each onResume refills
 * it from UserManager's stored profile. Saving validates the fields, closes at once if nothing
 * changed, and asks for confirmation. If the account has a userId, the change goes to the server
 * and is stored locally only on success; otherwise it is stored locally right away. Both paths end
 * in onSaveSucceeded, which broadcasts the change, returns RESULT_OK and finishes. The birthday
 * field is shared state between the date picker and the save path.
 */
package com.brivanix.kuaiya.ui.activity.profile.act;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.avatar.AvatarBitmapHolder;
import com.brivanix.kuaiya.es.ui.activity.DmSelfAvatarSelectNoGalleryActivity;
import com.brivanix.kuaiya.remote.api.NetworkUtil;
import com.brivanix.kuaiya.remote.api.ProfileRemoteApi;
import com.brivanix.kuaiya.ui.activity.base.ThemedBaseActivity;
import com.brivanix.kuaiya.ui.activity.profile.widget.dialog.ConfirmDialogBuilder;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.TagListUtil;
import com.brivanix.kuaiya.util.ToastUtil;
import com.brivanix.library.global.GlobalContext;
import com.brivanix.library.user.UserAccount;
import com.brivanix.library.user.UserManager;
import com.brivanix.library.user.UserProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DmProfileEditActivity extends ThemedBaseActivity implements View.OnClickListener {

	private UserManager accountManager = UserManager.getInstance();
	private View backView, avatarZone;
	private CircleImageView avatarView;
	private RadioButton maleRadio, femaleRadio;
	private EditText usernameEdit, signatureEdit;
	private TextView saveButton, birthdayText;
	private LoadingDialog loadingDialog;
	private Context hostContext;
	private UserProfile userProfile;
	private UserAccount accountInfo;
	private String birthday;
	/**
	 * Seed for the date picker; the month is 0-based, as DatePickerDialog expects. parseBirthday
	 * fills these before each picker is built.
	 */
	private int pickerYear, pickerMonth, pickerDay;
	private DatePickerDialog birthdayPicker;
	/**
	 * Interests cannot be edited on this screen: fillForm reads them in and the save path writes
	 * them back through mergeTags.
	 */
	List<String> interestTags = new ArrayList<>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = this;
		setContentView(R.layout.dm_profile_edit_activity);

		bindViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because the form refills on every resume, including the return from the avatar picker,
		// unsaved text and gender edits are replaced by the stored values.
		fillForm();
	}

	private void bindViews() {
		backView = findViewById(R.id.back);
		backView.setOnClickListener(this);
		saveButton = (TextView) findViewById(R.id.save_tv);
		saveButton.setOnClickListener(this);
		avatarZone = findViewById(R.id.avatar_zone);
		avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
		avatarZone.setOnClickListener(this);
		maleRadio = (RadioButton) findViewById(R.id.iv_male);
		femaleRadio = (RadioButton) findViewById(R.id.iv_female);
		usernameEdit = (EditText) findViewById(R.id.et_username);
		// These watchers only warn; saveProfile enforces the limits of 12 and 20 characters.
		usernameEdit.addTextChangedListener(new CharLimitWatcher(12));
		signatureEdit = (EditText) findViewById(R.id.et_signature);
		signatureEdit.addTextChangedListener(new CharLimitWatcher(20));
		birthdayText = (TextView) findViewById(R.id.birthday_tv);
		birthdayText.setOnClickListener(this);
	}
	
	private void fillForm() {
		// The avatar comes from the shared AvatarBitmapHolder, not from the profile. When it is
		// null, the view keeps its current image.
		Bitmap avatarBitmap = AvatarBitmapHolder.getBitmap();
		if (avatarBitmap != null) {
			avatarView.setImageBitmap(avatarBitmap);
		}
		userProfile = accountManager.getProfile();
		accountInfo = accountManager.getAccount();

		// With no profile, the fields stay as they are and saveProfile later returns at once.
		if (userProfile != null) {
			usernameEdit.setText(userProfile.getNickName());
			String memo = userProfile.getMemo();
			if (!TextUtils.isEmpty(memo)) {
				signatureEdit.setText(memo);
			}
			// There are only two radios, so any profile that is not male checks female.
			if (userProfile.isMale()) {
				maleRadio.setChecked(true);
			} else {
				femaleRadio.setChecked(true);
			}

			//编辑界面不修改兴趣，保存时原样写回
			if (userProfile.getInterests() != null) {
				interestTags.addAll(TagListUtil.parseTags(userProfile.getInterests().toString()));
			}
			// Also seeds the working birthday that the picker overwrites and the save path
			// compares and writes.
			birthday = userProfile.getBirthday();
			if (!TextUtils.isEmpty(birthday)) {
				birthdayText.setText(birthday);
			} else {
				birthdayText.setText(getString(R.string.click_edit_birthday));
			}
		}
	}

	private void saveProfile() {
		// The checks run in order: profile present, network up, unchanged, then name and signature
		// limits. Only then is the confirm dialog shown.
		if (userProfile == null) {
			return;
		}

		if (!NetworkUtil.isNetworkConnected(GlobalContext.getContext())) {
			ToastUtil.showResource(hostContext, R.string.easemod_net_error_conn_and_retry);
			return;
		}
		// The name is trimmed before it is compared and length-checked; the signature is not.
		final String userName = usernameEdit.getText().toString().trim();
		final String userMemo = signatureEdit.getText().toString();
		final boolean male = maleRadio.isChecked();

		// When nothing changed, the screen closes without a dialog or a request. The signature
		// uses equals, so a null stored memo counts as changed even when the field is empty. The
		// birthday uses TextUtils.equals, which treats two nulls as equal.
		if (userName.equals(userProfile.getNickName()) && userMemo.equals(userProfile.getMemo())
				&& male == userProfile.isMale() && TextUtils.equals(birthday, userProfile.getBirthday())) {
			finish();
			return;
		}

		// check new name
		if (TextUtils.isEmpty(userName)) {
			ToastUtil.showText(hostContext, getString(R.string.empty_nick_name));
			return;
		} else if (userName.length() > 12) {
			ToastUtil.showText(hostContext, getString(R.string.nick_name_limit));
			return;
		}

		// length() counts UTF-16 units, so a character outside the basic plane uses two of the 20.
		if (!TextUtils.isEmpty(userMemo) && userMemo.length() > 20) {
			ToastUtil.showText(hostContext, getString(R.string.memo_limit));
			return;
		}

		final ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(this);
		dialogBuilder.setTitle(getString(R.string.modify_confirm_promt));
		dialogBuilder.setMessage(getString(R.string.modify_confirm_content));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setNegativeButton(getString(R.string.common_cancel), null);
		// Only the positive button saves; cancel has a null listener and just closes the dialog.
		dialogBuilder.setPositiveButton(getString(R.string.save_info), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the values captured when save was tapped, not the fields' contents at
				// confirm time.
				persistProfile(userName, userMemo, male);
			}
		}); dialogBuilder.setTitleTextSizes(21, 20); dialogBuilder.setMessageTextSizes(16, 14);
		dialogBuilder.create().show();
	}

	private void persistProfile(String userName, String userMemo, boolean male) {
		// A non-empty userId means logged in, so the change is sent to the server first. The other
		// branch stores locally and reports success at once.
		if (!TextUtils.isEmpty(accountInfo.userId)) { // login
			// This branch edits the profile fetched fresh from the manager, not the userProfile
			// that fillForm read.
			final UserProfile profile = accountManager.getProfile();
			profile.setNickName(userName);
			profile.setMemo(userMemo);
			profile.setMale(male);

			// Interest tags pass through mergeTags and are stored as a JSON array.
			profile.setInterests(TagListUtil.toJsonArray(TagListUtil.mergeTags(interestTags)));
			profile.setBirthday(birthday);

			uploadProfile(accountInfo.userId, profile);
		} else {
			userProfile.setNickName(userName);
			userProfile.setMemo(userMemo);
			userProfile.setMale(male);
			userProfile.setInterests(TagListUtil.toJsonArray(TagListUtil.mergeTags(interestTags)));
			userProfile.setBirthday(birthday);
			accountManager.saveProfile(userProfile);
			onSaveSucceeded();
		}
	}
	
	/**
	 * Both save paths end here. The broadcast carries the new name, the gender and this package,
	 * and it reads them from userProfile.
	 */
	protected void onSaveSucceeded() {
		dismissLoading();
		ToastUtil.showResource(hostContext, R.string.user_center_save_succeeded);
		Intent intent = new Intent();
		intent.setAction("com.brivanix.groupshare.action.profile.change");
		intent.putExtra("changeUserName", true);
		intent.putExtra("userName", userProfile.getNickName());
		intent.putExtra("changeGender", true);
		intent.putExtra("gender", userProfile.isMale());
		intent.putExtra("pkg", hostContext.getPackageName());

		GlobalContext.getContext().sendBroadcast(intent);
		setResult(RESULT_OK);
		finish();
	}
	
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void uploadProfile(String accountId, final UserProfile profile) {
		loadingDialog = new LoadingDialog(hostContext);
		loadingDialog.setLoadingText(R.string.menu_renaming);
		// Touching outside dismisses the dialog, but the request continues and its listeners still
		// run.
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.show();
		ProfileRemoteApi.updateProfile(hostContext, profile.toJson(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The local store is updated only after the server accepts the change.
				accountManager.saveProfile(profile);
				onSaveSucceeded();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the activity stays open with the edits in place, so saving can be
				// retried.
				dismissLoading();
				ToastUtil.showResource(hostContext, R.string.user_center_save_failed);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == backView) {
			finish();
		} else if (v == saveButton) {
			saveProfile();
		} else if (v == avatarZone) {
			Intent intent = new Intent();
			intent.setClass(GlobalContext.getContext(), DmSelfAvatarSelectNoGalleryActivity.class);
			// Request code 1000 is the one matched in onActivityResult.
			startActivityForResult(intent, 1000);

		} else if (v == birthdayText) {
			parseBirthday();
			// A new picker is built only when none is showing, so quick repeated taps do not stack
			// dialogs.
			if (birthdayPicker == null || !birthdayPicker.isShowing()) {
				birthdayPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is 0-based, so (1990, 2, 5) becomes "1990-3-5" with no zero
						// padding. The text updates at once but is saved only through the save
						// button.
						DmProfileEditActivity.this.birthday = year + "-" + (monthOfYear + 1)
								+ "-" + dayOfMonth;
						DmProfileEditActivity.this.birthdayText.setText(DmProfileEditActivity.this.birthday);
					}
				}, pickerYear, pickerMonth, pickerDay);
				// setMaxDate needs API 11. From then on, dates after today cannot be picked.
				if (Build.VERSION.SDK_INT >= 11) {
					birthdayPicker.getDatePicker().setMaxDate(new Date().getTime());
				}
				birthdayPicker.show();
			}
		}
	}


	/**
	 * For "1990-03-05" the picker seed is year 1990, month index 2, day 5. Empty input, a wrong
	 * part count or a parse error falls back to (1990, 1, 1), and month index 1 opens February 1,
	 * 1990.
	 */
	private void parseBirthday() {
		if (!TextUtils.isEmpty(birthday)) {
			String[] dateSegs = birthday.split("-");
			if (dateSegs.length == 3) {
				try {
					pickerYear = Integer.parseInt(dateSegs[0]);
					pickerMonth = Integer.parseInt(dateSegs[1]) - 1;
					pickerDay = Integer.parseInt(dateSegs[2]);
					return;
				} catch (Exception e) {}

			}
		}
		pickerYear = 1990; pickerDay = 1; pickerMonth = 1;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1000:
					// For RESULT_OK on request 1000, the holder is read 1000 ms later on the UI
					// thread through backView's handler, and the old image stays if it is null.
					// Other results are ignored.
					backView.postDelayed(new Runnable() {

						@Override
						public void run() {
							Bitmap bitmap = AvatarBitmapHolder.getBitmap();
							if (bitmap != null) {
								avatarView.setImageBitmap(bitmap);
							}
						}
					}, 1000);

					break;
			}
		}
	}
	
	/**
	 * Warns when a field goes over its limit but never cuts the text.
	 */
	private class CharLimitWatcher implements TextWatcher {
		private int maxLength;
		private int changeCount = 0;
		public CharLimitWatcher(int max_length) {
			this.maxLength = max_length;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The first change never warns; for the name field that change is fillForm's setText
			// when a profile exists. The counter never resets, so every later change that leaves
			// the text over the limit shows the toast.
			if (s.length() > maxLength) {
				if (changeCount > 0) {
					// The message is filled with the limit, for example 12 for the name field.
					ToastUtil.showText(hostContext, String.format(getString(R.string.no_more_than_max), maxLength));
				}
			}
			changeCount++;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
