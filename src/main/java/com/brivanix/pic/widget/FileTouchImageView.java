/*
 * Shows a local file or a remote image in a zoomable view. GIF paths go to a centered GifView that
 * is created once and reused; other paths come from the shared gallery bitmap cache, or from a
 * background task on a cache miss. The task hands http URLs to the parent loader, and decodes
 * local files into a bounded thumbnail while reporting read progress. The url field is the shared
 * state: a task applies its progress and result only while url still equals the path it started
 * with, and lastTask holds the newest task.
 */
package com.brivanix.pic.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivanix.library.storage.StorageFiles;
import com.brivanix.pic.cache.GalleryCache;
import com.brivanix.pic.cache.ImageCache;
import com.brivanix.pic.util.GalleryBitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTouchImageView extends UrlTouchImageView {

	/**
	 * GIF playback is off when the brand is null or contains one maker's name, and then .gif paths
	 * take the bitmap path below.
	 */
	private static final boolean GIF_ENABLED = Build.BRAND != null && !Build.BRAND.toLowerCase().contains("samsung");
	
	public FileTouchImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public FileTouchImageView(Context context) {
		super(context);
	}

	@Override
	public void setUrl(String url) {
		// Set before either branch so that any running task can compare against it and drop its
		// now stale output.
		this.url = url;
		
		// The extension check ignores case, so "photo.GIF" matches.
		if (url.toLowerCase().endsWith(".gif") && GIF_ENABLED) {
			if (mGifView == null) {
				mGifView = new GifView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				mGifView.setLayoutParams(params);
				addView(mGifView);
			}
			mProgress.setVisibility(GONE);
			mImageView.setVisibility(VISIBLE);
			mImageView.setScaleType(ImageView.ScaleType.CENTER);
			// The blank placeholder hides the previous page's bitmap behind the GIF.
			mImageView.setImageBitmap(EMPTY_BITMAP);
			mGifView.setVisibility(VISIBLE);
			mGifView.play(url);
		} else {
			if (mGifView != null) {
				mGifView.stop();
			}
			// Cancelling the previous load keeps only the newest url loading. The GIF branch does
			// not cancel it, but the url check in onPostExecute discards that task's result.
			if (lastTask != null)
				lastTask.cancel(true);
			ImageCache cache = GalleryCache.getInstance(getContext()).getCache();
			Bitmap bm = cache.getBitmapFromCache(url);
			// A cache hit is shown at once with MATRIX scaling, and no task is started.
			if (bm != null) {
				mImageView.setScaleType(ImageView.ScaleType.MATRIX);
				mImageView.setImageBitmap(bm);
				mImageView.setVisibility(VISIBLE);
				mProgress.setVisibility(GONE);
			} else {
				mImageView.setScaleType(ImageView.ScaleType.CENTER);
				mImageView.setImageBitmap(EMPTY_BITMAP);
				lastTask = new ImageLoadTask();
				lastTask.execute(url);
			}
		}
	}
	
	public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask {
		
		private String imageUrl;
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Recorded so the UI callbacks can tell whether the view still shows this path.
			imageUrl = params[0];
			Bitmap bm = null;
			// Any path starting with "http", https included, uses the parent's network loader.
			if (imageUrl.startsWith("http") ) {
				bm = super.doInBackground(params);
			} else {
				// The cache is checked again because an earlier task may have filled it since
				// setUrl looked.
				ImageCache cache = GalleryCache.getInstance(getContext()).getCache();
				bm = cache.getBitmapFromCache(imageUrl);
				if (bm == null) {
					FileInputStream input = null;
					try {
						File f = StorageFiles.fromPath(imageUrl);
						input = new FileInputStream(f);
						// The wrapper reports the fraction read, so 0.37 becomes
						// publishProgress(37).
						InputStreamWrapper wrapper = new InputStreamWrapper(input, 8192, f.length());
						wrapper.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
							@Override
							public void onProgress(float progress, long readTotal, long totalSize) {
								publishProgress((int)((progress) * 100));
							}
						});
						bm = GalleryBitmapUtil.createImageThumbnail(getContext(), imageUrl, wrapper, MAX_WIDTH, MAX_HEIGHT);
						wrapper.close();
						// A null bitmap is not cached, so the next request for this path tries
						// again.
						if (bm != null)
							cache.addBitmapToCache(imageUrl, bm);
					} catch (Exception e) {
						// On any failure bm stays null, and null is what onPostExecute receives.
						Log.e("Donald", "create bmp failed", e);
					} finally {
						// Closing the raw stream here also covers an exception thrown before
						// wrapper.close().
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The field is cleared only if it still points to this task, so a newer task's
			// reference is kept.
			if (lastTask == this) {
				lastTask = null;
			}
			// The result is dropped if the view has moved to another path or url is null.
			if (url != null && url.equals(imageUrl)) {
				super.onPostExecute(result);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (url != null && url.equals(imageUrl)) {
				super.onProgressUpdate(values);
			}
		}
	}
}
