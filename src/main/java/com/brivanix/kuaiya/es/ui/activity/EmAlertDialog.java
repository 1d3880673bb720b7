/*
 * Dialog-styled activity set up entirely from intent extras: a message, a title, an optional
 * cancel button, an optional image preview and an optional text field with a length limit. Callers
 * start it for a result. ok returns RESULT_OK with the position and the field text, while cancel,
 * or a touch that no view consumes, returns RESULT_CANCELED. In text mode the field is prefilled,
 * fully selected and given the keyboard, and afterTextChanged enforces the limit as the user
 * types.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.ImageCache2;
import com.brivanix.kuaiya.es.ui.utils.ImagePathUtils;
import com.brivanix.kuaiya.util.EditTextLimiter;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.StorageFiles;
import com.easemob.util.ImageUtils;

/**
 * 简单警告框
 */

public class EmAlertDialog extends Activity implements TextWatcher {

	private boolean editTextShow;
	/**
	 * Set only when the textMaxLength extra is present; maxLength is read only in that case.
	 */
	private boolean limitText;
	private int maxLength;
	private EditText editText;
	private Button okButton;
	private Button cancelButton;
	private String hint;
	private String emptyHint;
	/**
	 * Caller-supplied list position echoed back in the result; -1 when the extra is absent.
	 */
	private int position;
	private TextView titleView;
	private InputMethodManager inputMethodManager;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The alternative theme is applied before setContentView, so the layout is inflated with
		// it.
		if (getIntent().getBooleanExtra("isNotCancel", false)) {
			setTheme(R.style.WantDialogStyle);
		}

		setContentView(R.layout.easemod_alert_dialog);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		titleView = (TextView) findViewById(R.id.title);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton = (Button) findViewById(R.id.btn_ok);
		imageView = (ImageView) findViewById(R.id.image);
		editText = (EditText) findViewById(R.id.edit);
		String msg = getIntent().getStringExtra("msg");
		String title = getIntent().getStringExtra("title");
		String groupName = getIntent().getStringExtra("groupName");
		boolean isLeft = getIntent().getBooleanExtra("isLeft", false);
		Logger.logInfo("xf", "groupName: " + groupName);
		position = getIntent().getIntExtra("position", -1);
		boolean titleIsCancel = getIntent().getBooleanExtra("titleIsCancel", false);
		boolean cancel = getIntent().getBooleanExtra("cancel", false);
		editTextShow = getIntent().getBooleanExtra("editTextShow", false);
		if (getIntent().hasExtra("textMaxLength")) {
			limitText = true;
			maxLength = getIntent().getIntExtra("textMaxLength", Integer.MAX_VALUE);
		} else {
			limitText = false;
		}
		hint = getIntent().getStringExtra("textHint");
		emptyHint = getIntent().getStringExtra("emptyTextHint");
		String forwardImagetPath = getIntent().getStringExtra("forwardImage");

		if (msg != null) {
			// isLeft swaps the default message view for a left-aligned one.
			if (isLeft) {
				findViewById(R.id.alert_message).setVisibility(View.GONE);
				TextView alertLeftMsg = (TextView) findViewById(R.id.alert_left_message);
				alertLeftMsg.setVisibility(View.VISIBLE);
				alertLeftMsg.setText(msg);
			} else {
				((TextView) findViewById(R.id.alert_message)).setText(msg);
			}

		}
		if (title != null) {
			titleView.setText(title);
		}
		if (titleIsCancel) {
			titleView.setVisibility(View.GONE);
		}
		if (cancel) {
			cancelButton.setVisibility(View.VISIBLE);
		}
		// If the forward image path does not exist, its thumbnail path is used instead. The
		// preview replaces the message and is cached in ImageCache2 by path, decoded at 150x150 on
		// a cache miss.
		if (forwardImagetPath != null) {
			if (!StorageFiles.fromPath(forwardImagetPath).exists()) {
				forwardImagetPath = ImagePathUtils.getThumbnailPath(forwardImagetPath);
			}
			imageView.setVisibility(View.VISIBLE);
			findViewById(R.id.alert_message).setVisibility(View.GONE);
			if (ImageCache2.getInstance().get(forwardImagetPath) != null) {
				imageView.setImageBitmap(ImageCache2.getInstance().get(forwardImagetPath));
			} else {
				Bitmap bitmap = ImageUtils.decodeScaleImage(forwardImagetPath, 150, 150);
				imageView.setImageBitmap(bitmap);
				ImageCache2.getInstance().put(forwardImagetPath, bitmap);
			}

		}
		if (editTextShow) {
			findViewById(R.id.alert_message).setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			editText.setHint(hint);
			// The watcher is added before setText, so the prefilled group name is also cut to the
			// length limit.
			editText.addTextChangedListener(this);
			editText.setText(groupName);
			editText.setSelectAllOnFocus(true);
			editText.selectAll();
			showSoftInput(editText);
		}

	}

	/**
	 * 确认button
	 * 
	 * @param v
	 */
	public void ok(View v){
		hideSoftInput(editText);
		if (editTextShow) {
			// In text mode an empty field keeps the dialog open and shows emptyHint, or a default
			// toast when no hint was given.
			if (TextUtils.isEmpty(editText.getText().toString())) {
				if (TextUtils.isEmpty(emptyHint)) {
					ToastUtils.showToast(this, R.string.dm_toast_emptyusername);
				} else {
					ToastUtils.showToastText(this, emptyHint);
				}
				return;
			}
		}

		// The field text is returned even when the field was never shown.
		setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("edittext",
				editText.getText().toString()));
		// A valid position is also stored in the static ChatActivity.pendingPosition.
		if (position != -1) {
			ChatActivity.pendingPosition = position;
		}
		finish();
	}

	/**
	 * 取消button
	 * 
	 * @param v
	 */
	public void cancel(View v) {
		hideSoftInput(editText);

		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no view consumes closes the dialog without setting a result, so the
		// caller sees RESULT_CANCELED.
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable edt) {
		// With no textMaxLength extra, the text length is not limited.
		if (limitText) {
			EditTextLimiter.limitLength(edt, this, maxLength, true);
		}
	}

	private void hideSoftInput(View v) {
		// Skipped when the window's soft input mode is set to hidden.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (v != null) {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void showSoftInput(View v) {
		inputMethodManager.showSoftInput(editText, 0);
	}

}
