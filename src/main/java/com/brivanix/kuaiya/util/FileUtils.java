/*
 * Static helpers for files, media store lookups, date, duration and relative-time text, pixel
 * conversion and URL normalization. createViewIntent, deleteFile, getMediaUri and getIdColumn back
 * the open and delete paths of the file actions. deleteFile and deleteRecursively call each other
 * to empty and then remove directory trees. The formatting helpers read their patterns from string
 * resources, and formatRelativeTime takes its Context from AppContext instead of a parameter.
 */
package com.brivanix.kuaiya.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;

import com.brivanix.kuaiya.R;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	
	public static Intent createViewIntent(FileItem fileItem) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a Context that is not an Activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		switch (fileItem.getMediaType()) {
		case 1:
			intent.setDataAndType(Uri.fromFile(StorageFiles.fromPath(fileItem.path)), "video/*");
			break;
		case 3:
			intent.setDataAndType(Uri.fromFile(StorageFiles.fromPath(fileItem.path)), "image/*");
			break;
		default:
			String mime = URLConnection.guessContentTypeFromName(fileItem.path);
			if (TextUtils.isEmpty(mime)) {
				mime = MimeTypeHelper.getMimeType(fileItem.path);
			}
			if (mime.length() > 0) {
				intent.setDataAndType(Uri.fromFile(StorageFiles.fromPath(fileItem.path)), mime);
			}
			break;
		}
		return intent;
	}

	/**
	 * delete file
	 */
	public static boolean deleteFile(String path) {
		// Returns false if the final delete fails or anything throws; exceptions are swallowed.
		boolean result = false;
		try {
			// The contents go first because File.delete cannot remove a non-empty directory.
			deleteRecursively(path);
			File file = StorageFiles.fromPath(path);
			result = file.delete();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * delete dir.
	 * 
	 * @param fileName
	 */
	public static void deleteRecursively(String fileName) {

		// Missing paths and non-directories are left alone. Files are deleted directly. Each
		// subdirectory is emptied here and then passed to deleteFile, which runs deleteRecursively
		// once more on the now-empty directory before removing it.
		File directory = StorageFiles.fromPath(fileName);
		if (directory.exists() && directory.isDirectory()) {
			String[] childFilePath = directory.list();
			for (int i = 0; i < childFilePath.length; i++) {
				String path;
				// Avoids a doubled separator: "/a/" plus "b" and "/a" plus "b" both give "/a/b".
				if (fileName.endsWith(File.separator)) {
					path = fileName + childFilePath[i];
				} else {
					path = fileName + File.separator + childFilePath[i];
				}
				File childFile = StorageFiles.fromPath(path);
				if (childFile.isFile()) {
					childFile.delete();
				}
				if (childFile.isDirectory()) {
					deleteRecursively(path);
					deleteFile(path);
				}
			}
		}
	}

	/**
	 * Only images and videos map to a media store table; null tells callers to skip the media
	 * store update.
	 */
	public static Uri getMediaUri(FileItem fileItem) {
		if (fileItem.isImage()) {
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (fileItem.isVideo()) {
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			return null;
		}
	}

	public static String getIdColumn(FileItem fileItem) {
		if (fileItem.isImage()) {
			return MediaStore.Images.ImageColumns._ID;
		} else if (fileItem.isVideo()) {
			return MediaStore.Video.VideoColumns._ID;
		} else {
			// Pairs with the null from getMediaUri, so the delete path never puts this empty
			// column into a query.
			return "";
		}
	}

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 年 月 日
	 */
	public static String formatDate(Context context, long date) {
		Date d = new Date(date);
		// Only the exact simplified and traditional Chinese locales use the date_format resource
		// pattern. Every other locale, including plain zh, gets the default-locale medium date.
		if(Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)||Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)){		
			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format));
			return sdf.format(d);
		}else{
			return DateFormat.getDateInstance().format(d);
		}
	}

	public static String formatChatMediaDate(Context context, long date) {
		Date d = new Date(date);
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.chat_media_date_format));
		return sdf.format(d);
	}

	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10.3dp at density 2.0 gives
		// 20.6 + 0.5 = 21.1, so 21.
		return (int) (dp * scale + 0.5f);
	}

	public static int dipToPx(float dip, Resources res) { 
        // Unlike dpToPx, the cast here truncates: 10.3dp at density 2.0 gives 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics()); 
    } 
	
	/**
	 * Takes seconds, and minutes are not capped at 59: 125 gives "02:05" and 3725 gives "62:05".
	 */
	public static String formatDuration(int duration) {
		int minutes = (duration / 60);
		int seconds = (duration % 60);

		return String.format("%02d:%02d", minutes, seconds);
	}

	public static String formatRelativeTime(long pastTime) {
		Context context = AppContext.getContext();
		Time now = new Time();
		long nowTimeMills = System.currentTimeMillis();
		now.set(nowTimeMills);
		
		// The absolute difference is used, so a future time is described the same way as a past
		// time equally far away.
		long intervalMills = Math.abs(nowTimeMills - pastTime);
		String result = null;
		
		String strTime = new SimpleDateFormat("HH:mm").format(pastTime);
		// There are four bands. Over three days shows the date and time; one to three days shows a
		// whole-day count plus the time; one to 24 hours shows a whole-hour count; under an hour
		// shows whole minutes. For example, 9,000,000 ms (2.5 h) falls in the hour band and shows
		// 2.
		if(intervalMills > (86400*3*1000)){
			String date = new SimpleDateFormat("yyyy/MM/dd").format(pastTime);
			
			// 显示日期和时分
			result = date + "  " + strTime;
		} else if(intervalMills >= (86400*1000)){
			// 仅显示日， 时分 
			int days =(int)(intervalMills/(86400*1000));
			String daysBefore = String.format(context.getString(R.string.user_center_days_before), days);
			result = daysBefore+"  " + strTime;
		} else if(intervalMills >= (3600*1000)){
			// 显示小时
			long hourDiff = intervalMills/(3600*1000);
			result = String.format(context.getString(R.string.user_center_hours_before),(int)hourDiff);;
		} else {
			int minDiff = (int)(intervalMills/(60*1000));
			// Under one minute the interval rounds down to 0 and shows the moment-ago text.
			if(minDiff == 0 ){
				result = context.getString(R.string.user_center_a_moment_ago);
			} else {
				result = String.format(context.getString(R.string.user_center_seconds_before), minDiff);
			}
		}
		
		return result;
	}

	/**
	 * Takes an explicit port out of the authority and rebuilds the URL with the multi-argument URI
	 * constructor, which quotes characters that are not legal in each component. On a parse
	 * failure the input is returned unchanged.
	 */
	public static String normalizeUrl(String url) {
		try {
			int port = -1;
			int start = url.indexOf("://");
			if (start > 0) {
				int end = url.indexOf("/", start + 3);
				if (end > 0) {
					int portStart = url.indexOf(":", start + 3);
					if (portStart > 0 && portStart < end) {
						String portStr = url.substring(portStart + 1, end);
						try {
							port = Integer.parseInt(portStr);
						} catch (Exception e) {

						}
					}
				}
			}

			URL theUrl;
			if (port != -1) {
				theUrl = new URL(url.replace(":" + port, ""));
			} else {
				theUrl = new URL(url);
			}
			URI uri = new URI(theUrl.getProtocol(), theUrl.getUserInfo(), theUrl.getHost(), port, theUrl.getPath(),
					theUrl.getQuery(), theUrl.getRef());
			url = uri.toURL().toString();
		} catch (URISyntaxException e) {
			Logger.logDebug("Util", e.getMessage());
		} catch (MalformedURLException e) {
			Logger.logDebug("Util", e.getMessage());
		}
		return url;
	}
}
