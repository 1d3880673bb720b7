/*
 * Builds a share dialog for one UserShareInfo and sends the picked item to a social platform.
 * Callers set the content and dialog type through the chaining setters, then call show. show
 * initializes MobSDK, refreshes the static list of missing Wechat, QQ and Weibo clients, and hands
 * that list and the type to a new ShareDialog. Picking an item runs shareTo, which chooses an
 * image, fills ShareParams per item type and passes the platform's result on to the caller's
 * listener. The dialog is shown only after the login check passes.
 */
package com.brivanix.kuaiya.remote.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.ThumbHelper;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.ui.activity.UserShareInfo;
import com.brivanix.kuaiya.ui.dialog.ShareDialog;
import com.brivanix.library.context.AppContext;
import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareController {
	/**
	 * Passed to the ShareDialog constructor and read only when show builds a dialog, so a later
	 * setShareType applies from the next show.
	 */
	private int shareType = 1;
	private UserShareInfo content;
	/**
	 * When false, picking an item starts no share, while copying through onMoreSelected still
	 * works.
	 */
	private boolean shareOnSelect = true;
	private Activity activity;
	private ShareDialog dialog;
	private String shareName;
	private boolean showDialog = true;
	
	public ShareController(Activity activity) {
		this.activity = activity;
	}
	
	public void show(final PlatformActionListener listener) {
		// Without an activity or content there is nothing to share, so show returns silently;
		// setContent must come first.
		if (activity == null || content == null) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		
		try {
			// Any exception from SDK init is swallowed and show carries on to build the dialog.
			MobSDK.init(activity.getApplicationContext());
		} catch (Exception e) {
		}
		
		loadUninstalledPlatforms();
		List<String> list = getPlatformNames();
		// getPlatformNames returns the same three names that loadUninstalledPlatforms checks, so
		// this toast fires only when all three clients are missing; the dialog is still built
		// afterwards.
		if (uninstalledPlatforms.containsAll(list)) {
			Toast.makeText(activity,
				R.string.dm_share_no_install_clint, Toast.LENGTH_SHORT).show();
		}
		if (showDialog || shareOnSelect) {	
			dialog = new ShareDialog(activity, shareType, uninstalledPlatforms);

			dialog.setShareListener(new ShareDialog.ShareListener() {
				@Override
				public void onShareSelected(ShareItem item) {
					if (shareOnSelect) {
						// Each result is passed straight to the caller's listener, so show needs a
						// non-null listener whenever shareOnSelect is true.
						shareTo(new PlatformActionListener() {
							@Override
							public void onError(Platform arg0, int arg1, Throwable arg2) {
								listener.onError(arg0, arg1, arg2);
							}
							@Override
							public void onComplete(Platform arg0, int arg1,
									HashMap<String, Object> arg2) {
								listener.onComplete(arg0, arg1, arg2);
							}
							@Override
							public void onCancel(Platform arg0, int arg1) {
								listener.onCancel(arg0, arg1);
							}
						}, item, content);
					}
				}
				
				@Override
				public void onDismissed() {
				}
				
				@Override
				public void onMoreSelected() {
					// Copies the description, which shareTo also uses as the shared link, to the
					// clipboard as plain text with an empty label.
					ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText("", content.getDescription()));
					ToastUtils.showToastSafely(activity, activity.getString(R.string.copy_success));
				}
			});
			// Returns false for every key, back included, so the dialog keeps its default key
			// handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							
						}
					}
					
					return false;
				}
			});
			//强制登陆
			if(ChatMessageManager.getInstance(activity).checkLoginOrPrompt(true)) {
				// Reached only when the login check passes; otherwise the dialog is built but not
				// shown, and because isShowing stays false the next show builds a new one.
				dialog.show();
			}
		}

	}
	
	/**
	 * Static, so every controller and caller sees one list; loadUninstalledPlatforms clears and
	 * refills it in place.
	 */
	public static List<String> uninstalledPlatforms = new ArrayList<String>();
	/**
	 * 获取没安装的平台
	 */
	public static void loadUninstalledPlatforms() {
		// Cleared first so a client installed since the last call drops off the list.
		uninstalledPlatforms.clear();
		String[] platforms = {
            Wechat.NAME,
            QQ.NAME,
            SinaWeibo.NAME
        };
		for (String platform : platforms) {
			if (!SharePlatforms.isClientValid(AppContext.context, platform)) {
				uninstalledPlatforms.add(platform);
            }
		}

	}
	
	/**
	 * 获取要分享的平台列表
	 * @return List
	 */
	public static List<String> getPlatformNames() {
		List<String> list = new ArrayList<String>();
		String[] platforms = {
	            Wechat.NAME,
	            QQ.NAME,
	            SinaWeibo.NAME
	        };
		for (String platform : platforms) {
			list.add(platform);
		}
		return list;
	}
	
	/**
	 * 执行分享
	 * @param listener PlatformActionListener
	 * @param item ShareItem
	 * @param content UserShareInfo
	 */
	private void shareTo(PlatformActionListener listener, ShareItem item, UserShareInfo content) {
		// A non-empty icon is used as the image URL; otherwise a thumbnail saved from the count is
		// used as a file path, and if saving returns null this resource URL stays. Example: an
		// empty icon and a null thumbnail leave isFilePath false and imageUrl set to this
		// resource.
		String imageUrl = activity.getString(R.string.easemod_recommend_thumb_url);
		String imageFile = null;
		boolean isFilePath = false;
		if (!TextUtils.isEmpty(content.getIcon())) {
			imageUrl = content.getIcon();
			isFilePath = false;
		} else {
			imageFile = ThumbHelper.saveShareThumb(content.getCount());
			if (imageFile != null) {
				isFilePath = true;
				imageUrl = null;
			}
		}
		// A type with no case below shares nothing and calls no listener.
		switch (item.type) {
		case 101: { // QQ
			ShareParams sp = new ShareParams();
			sp.setTitle(content.getSubtitle());
			sp.setText(content.getName());
			// For QQ the description serves as both title link and site URL, with the subtitle as
			// title and the name as body text.
			sp.setTitleUrl(content.getDescription());
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			//分享链接
			sp.setSiteUrl(content.getDescription());
			Platform platform = ShareSDK.getPlatform(QQ.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);
		}
			break;
		case 102: { // QZone
			ShareParams sp = new ShareParams();
			sp.setTitle(content.getSubtitle());
			sp.setText(content.getName());
			sp.setTitleUrl(content.getDescription()); // 标题的超链接
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			//分享链接
			sp.setSiteUrl(content.getDescription());
			Platform platform = ShareSDK.getPlatform(QZone.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);
		}
			break;
		case 103: { // Wechat
			ShareParams sp = new ShareParams();
			sp.setTitle(content.getSubtitle());
			sp.setText(content.getName());
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			//分享链接
			sp.setSiteUrl(content.getDescription());
			// WeChat shares a web page whose link is the description, with the subtitle as title
			// and the name as text.
			sp.setUrl(content.getDescription());
			sp.setShareType(Platform.SHARE_WEBPAGE);
			Platform platform = ShareSDK.getPlatform(Wechat.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);
		}
			break;
		case 104: { // Wechat moments
			ShareParams sp = new ShareParams();
			sp.setTitle(content.getSubtitle());
			sp.setText(content.getName());
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			//分享链接
			sp.setSiteUrl(content.getDescription());
			sp.setUrl(content.getDescription());
			sp.setShareType(Platform.SHARE_WEBPAGE);
			Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);

		}
			break;
		case 105: { // Sina Weibo
			Platform.ShareParams sp = new ShareParams();
			// Weibo gets no title; name and description are joined by one space, so name Hello and
			// description abc give Hello abc.
			sp.setText(content.getName() + " " + content.getDescription());
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);
		}
			break;
		case 107: // Twitter
		case 106: { // Facebook
			// Facebook and Twitter skip ShareSDK: a plain-text ACTION_SEND intent goes straight to
			// the installed app whose label matches.
			ResolveInfo ri = SharePlatforms.findShareActivity(activity, item);
			if (ri != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_TEXT, content.getDisplayText());
				intent.putExtra(Intent.EXTRA_SUBJECT, "share");
				intent.setType("text/plain");
				intent.setComponent(new ComponentName(
						ri.activityInfo.packageName, ri.activityInfo.name));
				activity.startActivity(intent);
				// onComplete fires as soon as the other app is launched, with code 0 and a null
				// map, not when the post is made.
				if (listener != null) {
					listener.onComplete(
							SharePlatforms.getPlatform(activity, item), 0, null);
				}
			} else {
				if (listener != null) {
					Toast.makeText(activity, R.string.share_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
			break;
		case 110: { // Instagram
			ShareParams sp = new ShareParams();
			sp.setText(content.getName() + " " + content.getDescription());
			if (isFilePath) {
				sp.setImagePath(imageFile);
			} else {
				sp.setImageUrl(imageUrl);
			}
			Platform platform = ShareSDK.getPlatform(Instagram.NAME);
			platform.setPlatformActionListener(listener);
			platform.share(sp);
		}
			break;
		}

	}

	public void show2(PlatformActionListener listener) {
		show(listener);
	}

	public ShareController setContent(UserShareInfo content) {
		this.content = content;
		return this;
	}

	

	public ShareController setShareType(int type) {
		shareType = type;
		return this;
	}
	public ShareController setShareTypeAndName(int type,String name) {
		shareType = type;
		shareName=name;
		return this;
	}
}
