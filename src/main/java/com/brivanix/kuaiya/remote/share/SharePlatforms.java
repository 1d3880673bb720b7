/*
 * Tells which share targets can be used. ShareSDK client checks go by platform name. A separate
 * lookup finds an installed app that accepts plain-text ACTION_SEND by its label, and getPlatform
 * gives the ShareSDK platform for item types 106 to 108. The static sdkInitialized flag makes
 * MobSDK initialize once, on the first client check.
 */
package com.brivanix.kuaiya.remote.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.twitter.Twitter;

import com.mob.MobSDK;

import java.util.List;

public class SharePlatforms {
	public static boolean sdkInitialized = false; 
	
	/**
	 * 获取当前能分享的活动
	 * @param context Context
	 * @return List of ResolveInfo
	 */
	private static List<ResolveInfo> queryShareActivities(Context context) {
		if (context == null) {
			return null;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		
		PackageManager packageManager = context.getPackageManager();
		return packageManager.queryIntentActivities(intent, 0);
	}
	
	/**
	 * 根据平台ID判断该平台客户端是否已安装
	 * @param context Context
	 * @param platformId Id of platform, like QQ.NAME, WechatMoments.NAME...
	 * @return boolean.
	 */
	public static boolean isClientValid(Context context, String platformId) {
		try {
			// The flag is set only after init returns, so a failing init is retried on the next
			// check.
			if (!sdkInitialized) {
				MobSDK.init(context);
				sdkInitialized = true;
			}
		} catch (Exception e) {
		}
		Platform platform = ShareSDK.getPlatform(platformId);
		// An unknown platform name yields false rather than an error.
		return platform == null ? false : platform.isClientValid();
	}
	
	/**
	 * 查找要分享的目标，是否能被分享。
	 * @param context Context
	 * @param item ShareItem
	 * @return ResolveInfo
	 */
	public static ResolveInfo findShareActivity(Context context, ShareItem item) {
		if (context == null) {
			return null;
		}
		String name;
    	// Maps the item type to an app label: 106 Facebook, 107 Twitter, 108 Google+, and any
    	// other type falls back to Facebook.
    	if (item.type == 106) {
    		name = "Facebook";
    	} else if (item.type == 107) {
    		name = "Twitter";
    	} else if (item.type == 108) {
    		name = "Google+";
    	} else {
    		name = "Facebook";
    	}
    	
    	List<ResolveInfo> list = queryShareActivities(context);
    	ResolveInfo result;
    	if (list.size() > 0) {
    		for (int i=0; i<list.size();i++) {
    			result = list.get(i);
    			// Matching is on the exact, case-sensitive app label and the first match wins; an
    			// app whose label differs, for example in another language, is not found.
    			if (result.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString().equals(name)) {
    				return result;
    			}
    		}
    	}
    	
		return null;
	}
	
	/**
	 * 根据分享选项获取平台对象
	 * @param context Context
	 * @param item ShareItem
	 * @return Platform
	 */
	public static Platform getPlatform(Context context, ShareItem item) {
		Platform platform = null;
		if (context == null) {
			return platform;
		}

		// Types other than 106, 107 and 108 return null.
		if (item.type == 106) {
			platform = ShareSDK.getPlatform(Facebook.NAME);
		} else if (item.type == 107) {
			platform = ShareSDK.getPlatform(Twitter.NAME);
		} else if (item.type == 108) {
			platform = ShareSDK.getPlatform(GooglePlus.NAME);
		}
		return platform;
	}
}
