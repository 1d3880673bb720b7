/*
 * Bottom-anchored share sheet for a chat message that describes a work, reading its fields from
 * message string attributes. bind must run before show, because show, the click handler and the
 * share paths all use the stored message. Showing the dialog plays a bounce animation on the
 * thumbnail row and stores the message as read. Each button dismisses the sheet and then copies
 * the "su" link, downloads the "u" URL after the network prompt from NetworkTipHelper, or shares.
 * Sharing uses an explicit SEND intent for types 106 and 107 and the ShareSDK Instagram platform
 * for type 110.
 */
package com.brivanix.kuaiya.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.image.CircleCropTransformation;
import com.brivanix.kuaiya.remote.share.ShareItem;
import com.brivanix.kuaiya.remote.share.SharePlatforms;
import com.brivanix.kuaiya.ui.activity.UserShareInfo;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.download.DownloadHelper;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.NetworkUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.mob.MobSDK;

import java.util.HashMap;

public class WorkShareDialog extends Dialog {
    /**
     * The constructor casts its context to this Activity, so passing any other Context throws
     * ClassCastException.
     */
    private Activity activity;
    /**
     * These four row views start as the first layout variant; bind swaps them to the second
     * variant when the message type is 1.
     */
    private View thumbRow;
    private ImageView thumbImage;
    private ImageView commentIcon;
    private TextView nameText;
    private View commentLayout;

    private View facebookButton;
    private View twitterButton;
    private View insButton;
    private View copyButton;
    private View saveButton;

    /**
     * Set only by bind; it stays null until then.
     */
    private EMMessage message;

    public WorkShareDialog(Context context) {
        super(context, R.style.quitDialog);
        this.activity = (Activity) context;
        setContentView(R.layout.hc_dialog_work_share);
        Window window = getWindow();
        LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        // The width is taken from display metrics so the sheet spans the full screen; gravity
        // keeps it at the bottom.
        wl.width = NetworkUtil.getDisplayMetrics().widthPixels;
        wl.height = LayoutParams.MATCH_PARENT;
        window.setWindowAnimations(R.style.workUpload);
        window.setAttributes(wl);
        setCanceledOnTouchOutside(true);
        thumbRow = findViewById(R.id.rl_thumb1);
        thumbImage = (ImageView) findViewById(R.id.iv_thumb1);
        commentIcon = (ImageView) findViewById(R.id.iv_comment1);
        nameText = (TextView) findViewById(R.id.tv_name);
        commentLayout = findViewById(R.id.iv_comment_layout1);
        facebookButton = findViewById(R.id.share_facebook);
        twitterButton = findViewById(R.id.share_twitter);
        insButton = findViewById(R.id.share_ins);
        copyButton = findViewById(R.id.share_copy);
        saveButton = findViewById(R.id.save_local);

        // clickListener is declared below but is already set here, because field initializers run
        // before the rest of the constructor body.
        findViewById(R.id.iv_close).setOnClickListener(clickListener);
        bindShareButtons();
    }

    /**
     * Reads "tu", "n" and "g" from the message, loads the two images and shows the name; call it
     * before show.
     */
    public void bind(EMMessage message) {
        this.message = message;
        String completeUrl = message.getStringAttribute("tu");
        String name = message.getStringAttribute("n");
        String comment = message.getStringAttribute("g");
        int type = message.getIntAttribute("tp", 0);
        Logger.logDebug("jdoe", "type = " + type);
        // For type 1 the first row is hidden and the row fields are pointed at the second row, so
        // the entrance animation and later visibility changes act on the second row.
        if (type==1) {
            thumbRow.setVisibility(View.GONE);
            thumbRow = findViewById(R.id.rl_thumb2);
            thumbImage = (ImageView) findViewById(R.id.iv_thumb2);
            commentIcon = (ImageView) findViewById(R.id.iv_comment2);
            commentLayout = findViewById(R.id.iv_comment_layout2);
            thumbRow.setVisibility(View.VISIBLE);
            // In this variant "tu" is the circular image and "g" fills the thumbnail, the reverse
            // of the default branch.
            Glide.with(activity).load(completeUrl).placeholder(R.drawable.default_avatar).transform(new CircleCropTransformation(activity)).into(commentIcon);
            Glide.with(activity).load(comment).placeholder(R.color.gray_f9f9f9).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The comment layout becomes visible only after the "g" image has loaded; if
                    // loading fails, it stays hidden.
                    commentLayout.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(thumbImage);
        } else {
            Glide.with(activity).load(completeUrl).placeholder(R.color.gray_f9f9f9).into(thumbImage);
            Glide.with(activity).load(comment).placeholder(R.drawable.default_avatar).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    commentLayout.setVisibility(View.VISIBLE);
                    return false;
                }
            }).transform(new CircleCropTransformation(activity)).into(commentIcon);
        }
        // With name "Song", the title reads 《Song》; a missing name gives 《null》.
        String wholeName = "《" + name + "》";
        nameText.setText(wholeName);
    }

    private void playEntranceAnimation() {
        // Slides the row from 600 pixels below to its place over one second; fillAfter keeps it at
        // the end position.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 600, 0);
        ta.setFillAfter(true);
        ta.setInterpolator(new BounceInterpolator());
        ta.setDuration(1000);
        thumbRow.startAnimation(ta);
    }

    @Override
    public void show() {
        super.show();
        playEntranceAnimation();
        // Marks the message as read and writes that state back to the local chat store; a null
        // message here throws.
        message.setUnread(false);
        EMChatManager.getInstance().updateLocalMessage(message);
    }

    /**
     * Dispatches each button by view id; copy, save and the share buttons all close the dialog
     * themselves, and the close icon simply dismisses.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_facebook:
                    share(106);
                    break;
                case R.id.share_ins:
                    share(110);
                    break;
                case R.id.share_twitter:
                    share(107);
                    break;
                case R.id.share_copy:
                    ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", message.getStringAttribute("su")));
                    ToastUtils.showToast(activity, R.string.copy_success);
                    dismiss();
                    break;
                case R.id.save_local:
                    saveLocal(message.getStringAttribute("u"), message.getStringAttribute("n"));
                    break;
                case R.id.iv_close:
                    dismiss();
                default:
                    break;
            }
        }
    };

    private void bindShareButtons() {
        // Initializes the Mob SDK before any button can be clicked, so that ShareSDK.getPlatform
        // in shareWith runs on an initialized SDK.
        MobSDK.init(activity.getApplicationContext());
        facebookButton.setOnClickListener(clickListener);
        insButton.setOnClickListener(clickListener);
        twitterButton.setOnClickListener(clickListener);
        copyButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    private void saveLocal(final String url, final String name) {
        dismiss();
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast(activity, R.string.download_url_error);
        } else {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                ToastUtils.showToast(activity, R.string.download_url_error);
            } else {
                NetworkTipHelper networkTipHelper = new NetworkTipHelper(activity);
                networkTipHelper.setListener(new NetworkTipHelper.ChoiceListener() {
                    @Override
                    public void onChoice(boolean continued, boolean remember) {
                        if (continued) {
                            DownloadHelper.getInstance().enqueueDownload(url, name, remember);
                        }
                    }
                });
                // Passing -1 makes the prompt show its generic text rather than a file size; the
                // download is queued only when the user continues, and the remember flag is passed
                // on.
                networkTipHelper.showDataWarning(-1);
            }
        }
    }

    /**
     * Builds share data from the share_content string and the "n", "tu" and "su" attributes; the
     * error and cancel callbacks dismiss again, and completion does nothing.
     */
    private void share(final int type) {
        dismiss();
        UserShareInfo shareInfo = new UserShareInfo(AppContext.getContext().getResources().getString(R.string.share_content), message.getStringAttribute("n"),
                message.getStringAttribute("tu"), message.getStringAttribute("su"));
        shareWith(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                dismiss();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                dismiss();
            }
        }, type, shareInfo);
    }

    private void shareWith(final PlatformActionListener callback, int type, UserShareInfo shareInfo) {
        String imageUrl;
        // An empty icon is turned into null, so the Instagram share gets no image URL rather than
        // an empty one.
        if (!TextUtils.isEmpty(shareInfo.getIcon())) {
            imageUrl = shareInfo.getIcon();
        } else {
            imageUrl = null;
        }
        ShareItem shareItem = new ShareItem();
        shareItem.type = type;
        switch (shareItem.type) {
            case 106:
            case 107:
                // Types 106 and 107 need an installed app that handles the share; without one,
                // only a toast is shown and no callback fires.
                ResolveInfo resolveInfo = SharePlatforms.findShareActivity(activity, shareItem);
                if (resolveInfo != null) {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The text is the name, two spaces, then the display text, sent to the one
                    // resolved activity, not through a chooser.
                    intent.putExtra("android.intent.extra.TEXT", shareInfo.getName() + "  " + shareInfo.getDisplayText());
                    intent.putExtra("android.intent.extra.SUBJECT", "share");
                    intent.setType("text/plain");
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    activity.startActivity(intent);
                    if (callback != null) {
                        // Completion is reported right after the activity starts, not when the
                        // user finishes sharing.
                        callback.onComplete(SharePlatforms.getPlatform(activity, shareItem), 0, null);
                    }
                } else {
                    if (callback != null) {
                        Toast.makeText(activity, R.string.share_not_installed, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                break;
            case 110:
                // Type 110 goes through ShareSDK; its text is the name, one space, then the
                // description, and any other type does nothing.
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setText(shareInfo.getName() + " " + shareInfo.getDescription());
                sp.setImageUrl(imageUrl);
                Platform instagram = ShareSDK.getPlatform(Instagram.NAME);
                instagram.setPlatformActionListener(callback); // 设置分享事件回调
                // 执行图文分享
                instagram.share(sp);
                break;
        }
    }
}
