/*
 * Lets the signed-in user edit their nickname, signature, gender and avatar. onCreate binds the
 * views, and onResume fills them from the stored profile through loadProfile. A tap on the submit
 * button or the profile layout runs saveProfile, which checks the input. It then either stores the
 * profile locally when the account has no user id, or posts it through submitRemoteProfile. Both
 * save paths end in onSaveSucceeded, which broadcasts the change and finishes. Picking an avatar
 * sets avatarChanged, so a save with unchanged text still counts as a change.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.avatar.AvatarHelper;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.JsonUtils;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;

import java.util.ArrayList;
import java.util.List;

public class DmProfileEditActivity extends BaseStatusBarActivity implements View.OnClickListener {
    View backButton;
    View profileLayout;
    TextView titleText;
    CircleImageView avatarView;
    RadioGroup genderGroup;
    RadioButton maleButton;
    RadioButton femaleButton;
    EditText nameEdit;
    EditText signatureEdit;
    View submitButton;
    Context mContext;
    /**
     * Stays null until loadProfile finds a stored profile; onResume uses it to decide whether to
     * refill the views, and saveProfile does nothing while it is null.
     */
    UserProfile user;
    /**
     * Its userId decides in saveProfile whether the profile is only stored locally or also sent to
     * the server.
     */
    LoginUser account;
    private UserSession accountManager = UserSession.getInstance();
    /**
     * Filled from the profile's tag JSON and written back unchanged on every save, since this
     * screen has no tag editor.
     */
    List<String> tags = new ArrayList<String>();
    /**
     * Created anew for each remote submit; dismissProgress checks for null because the local save
     * path never creates it.
     */
    private LoadingDialog progressDialog;

    private List<Object> pendingObjects = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.dm_profile_edit_activity);
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (user == null) {
            loadProfile();
        } else {
            // Only the object reference is refreshed here; the views are left alone, so text typed
            // before leaving the screen stays visible.
            user = accountManager.getProfile();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        profileLayout = findViewById(R.id.my_profile_layout);
        profileLayout.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_right_action)).setText(R.string.edit);
        titleText = (TextView) findViewById(R.id.center_title);
        titleText.setText(mContext.getResources().getString(R.string.profile_title));

        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        maleButton = (RadioButton) findViewById(R.id.iv_male);
        femaleButton = (RadioButton) findViewById(R.id.iv_female);
        nameEdit = (EditText) findViewById(R.id.et_username);
        signatureEdit = (EditText) findViewById(R.id.et_signature);
        submitButton = findViewById(R.id.tv_submit);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Runs on resume until a stored profile has been loaded, so edits made before the return
     * from the avatar picker are kept. Later resumes only take the stored profile again.
     */
    private void loadProfile() {
        // The cached avatar is shown before the profile check, so it appears even when no stored
        // profile exists.
        Bitmap bitmap = AvatarHelper.getAvatarBitmap();
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
        user = accountManager.getProfile();
        account = accountManager.loadCurrentUser();
        if (null != user) {
            nameEdit.setText(user.getNickname());
            String signature = user.getSignature();
            // An empty stored signature leaves the field as the layout defines it.
            if (!TextUtils.isEmpty(signature)) {
                signatureEdit.setText(signature);
            }

            // Any profile that is not male checks the female button, so exactly one of the two is
            // checked once a profile loads.
            if (user.isMale()) {
                maleButton.setChecked(true);
            } else {
                femaleButton.setChecked(true);
            }

            // Cleared first so that a second load does not append the same tags again.
            tags.clear();
            if (user.getTags() != null) {
                tags.addAll(JsonUtils.toList(user.getTags().toString()));
            }
        }
    }

    private void saveProfile() {
        if (null != user) {
            String name = nameEdit.getText().toString();
            String signature = signatureEdit.getText().toString();
            boolean isMale = maleButton.isChecked();
            // Compares the field text with the stored values; a stored null signature never equals
            // an empty field ("".equals(null) is false), so that case goes on to validation
            // instead of finishing.
            if (name.equals(user.getNickname()) && signature.equals(user.getSignature()) && isMale == user.isMale()
                    && !avatarChanged) { // 没有任何变化，直接退出页面
                finish();
            } else if (TextUtils.isEmpty(name)) {
                ToastUtils.showText(mContext, getString(R.string.empty_nick_name));
            } else if (name.length() > 12) {
                ToastUtils.showText(mContext, getString(R.string.nick_name_limit));
            } else if (!TextUtils.isEmpty(signature) && signature.length() > 20) {
                ToastUtils.showText(mContext, getString(R.string.memo_limit));
            } else if (TextUtils.isEmpty(account.userId)) { // 未注册用户
                user.setNickname(name);
                user.setSignature(signature);
                user.setMale(isMale);
                user.setTags(JsonUtils.toJson(JsonUtils.fromList(tags)));
                accountManager.saveProfile(user);
                onSaveSucceeded();
            } else if (!NetworkHelper.isConnected(AppContext.getContext())) {
                ToastUtils.showRes(mContext, R.string.easemod_net_error_conn_and_retry);
            } else {
                // The edited copy is stored locally only in the success callback of
                // submitRemoteProfile, so a failed request leaves the stored profile as it was.
                UserProfile profile = accountManager.getProfile();
                profile.setNickname(name);
                profile.setSignature(signature);
                profile.setMale(isMale);
                profile.setTags(JsonUtils.toJson(JsonUtils.fromList(tags)));

                // 上传服务器修改
                submitRemoteProfile(account.userId, profile);
            }
        }
    }

    protected void onSaveSucceeded() {
        dismissProgress();
        ToastUtils.showRes(mContext, R.string.user_center_save_succeeded);

        // Both change flags are always true, whichever fields were edited; receivers read the new
        // name and gender from the extras.
        Intent intent = new Intent();
        intent.setAction("com.brivanix.groupshare.action.profile.change");
        intent.putExtra("changeUserName", true);
        intent.putExtra("userName", user.getNickname());
        intent.putExtra("changeGender", true);
        intent.putExtra("gender", user.isMale());
        intent.putExtra("pkg", mContext.getPackageName());
        AppContext.getContext().sendBroadcast(intent);

        // Tells the calling activity that the profile was saved.
        setResult(RESULT_OK);
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void submitRemoteProfile(String userId, final UserProfile profile) {
        // A new dialog is shown per request; touching outside closes it, and dismissProgress later
        // checks isShowing, so the callbacks still work after that.
        progressDialog = new LoadingDialog(mContext);
        progressDialog.setMessage(R.string.menu_renaming);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
        UserApi.postProfile(mContext, profile.toServerJson(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only a successful response stores the profile, then shows success and closes the
                // screen.
                accountManager.saveProfile(profile);
                onSaveSucceeded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the screen stays open with the user's edits, so the save can be tried
                // again.
                dismissProgress();
                ToastUtils.showRes(mContext, R.string.user_center_save_failed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initViews.
        if (v == backButton) {
            finish();
        } else if (v == profileLayout || v == submitButton) {
            saveProfile();
        } else if (v == avatarView) {
            Intent intent = new Intent();
            intent.setClass(AppContext.getContext(), DmSelfAvatarSelectNoGalleryActivity.class);
            // The result comes back to onActivityResult under REQUEST_AVATAR_CAPTURE.
            startActivityForResult(intent, REQUEST_AVATAR_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves avatarChanged and the shown avatar as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_AVATAR_CAPTURE: {
                    // Makes saveProfile treat the save as a change even when name, signature and
                    // gender are unchanged.
                    avatarChanged = true;
                    // 延时刷新头像
                    backButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = AvatarHelper.getAvatarBitmap();
                            if (bitmap != null) {
                                avatarView.setImageBitmap(bitmap);
                            }
                        }
                    }, 1000);
                    break;
                }
            }
        }
    }

    private static final int REQUEST_AVATAR_CAPTURE = 1000;
    /**
     * Starts false and is only set in onActivityResult; nothing here resets it.
     */
    private boolean avatarChanged;
}
