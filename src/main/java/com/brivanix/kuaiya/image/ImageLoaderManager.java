/*
 * Serves as the app-wide entry point for thumbnail display. It owns two ImageTaskExecutor pools
 * (native and network), wraps the shared BitmapCache, and schedules a ThumbCacheCleaner 5 s after
 * it is built. The display methods check the cache by key, show a placeholder, and queue a decode
 * task only when needed. A media broadcast receiver sets a flag that stops new thumbnail loads
 * while external storage is ejected or removed. release() clears the queues, stops the workers and
 * unregisters the receiver; the next getInstance() builds a fresh instance.
 */
package com.brivanix.kuaiya.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.BitmapCache;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.thread.ExecutorHolder;

public class ImageLoaderManager {
	private ImageTaskExecutor nativeLoader;
	private ImageTaskExecutor networkLoader;
	private Context context;
	private int thumbWidth;
	private BitmapCache thumbCache;
	private PackageManager packageManager;
	/**
	 * Created eagerly when the class loads. The lazy branch in getInstance only runs after
	 * release() has cleared it.
	 */
	private static ImageLoaderManager instance = new ImageLoaderManager(AppContext.getContext());
	
	private boolean mediaUnmounted = false;
	
	private final String logTag = getClass().getSimpleName();
	/**
	 * This default is replaced in the constructor by the context's real package name.
	 */
	private String packageName = "com.brivanix.kuaiya";
	
	/**
	 * 封装请求参数的类
	 */
	public static class ThumbRequest {
		int width, height;
		boolean cloud;
	}
	
	public ImageLoaderManager(Context context) {
		this.context = context;
		this.packageName = this.context.getPackageName();
		nativeLoader = new ImageTaskExecutor(ImageTaskExecutor.NAME_NATIVE);
		networkLoader = new ImageTaskExecutor(ImageTaskExecutor.NAME_NETWORK);
		// The cleaner runs on the shared ExecutorHolder pool, not on this class's executors, and
		// only after 5 s.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                ExecutorHolder.EXECUTOR.execute(new ThumbCacheCleaner());
            }
        }, 5000);
        
		thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.dm_data_grid_item_thumb_width);
		thumbCache = BitmapCache.getInstance();
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file: data URI, and a filter without this scheme would not
		// match them.
		filter.addDataScheme("file");
		
		this.context.registerReceiver(mediaReceiver, filter);
		packageManager = this.context.getPackageManager();
	}
	
	public static ImageLoaderManager getInstance() {
		if (instance == null) {
			synchronized (ImageLoaderManager.class) {
				if (instance == null) {
					instance = new ImageLoaderManager(AppContext.getContext());
				}
			}
		}
		return instance;
	}
	
	/**
	 * Clears the queues before shutdown so that pending tasks are dropped rather than run.
	 */
	public static void release() {
		synchronized (ImageLoaderManager.class) {
			if (instance != null) {
				instance.clearQueues();
				instance.shutdown();
			}
			instance = null;
		}
	}
	
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (thumbCache != null) {
			thumbCache.putBitmap(key, bitmap);
		}
	}
	
	public void clearCache() {
		if(thumbCache != null) {
			thumbCache.clearCache();
		}
	}
	
	/**
	 * 获得占位图
	 * @param file
	 * @return
	 */
	public int getPlaceholderResId(FileItem file) {
        return ThumbHelper.getPlaceholderResId(file);
	}
	
	/**
	 * 加载缩略图
	 * @param file
	 * @param useDefault
	 * @param imageView
	 * @param viewTag
	 */
	public void displayThumb(FileItem file, boolean useDefault, ImageView imageView, int viewTag) {
		// With useDefault set, only the placeholder is shown and nothing is loaded.
		if (useDefault) {
			imageView.setImageResource(getPlaceholderResId(file));
			return;
		}
		
		// A file whose display name equals this app's package name is shown with the launcher
		// icon.
		if (packageName.equals(file.displayName)) {
			imageView.setImageResource(R.mipmap.ic_launcher);
			return;
		}

		String key = file.path;
		String keyType = file.artist;
		
		// Media files are keyed by type and media id instead of path. For example, an image with
		// artist "42" gets the key "[image]42".
		if (file.isMediaFile()) {
			key = (file.isImage() ? "[image]" : "[video]") + keyType;
		}
		
		Bitmap bitmap = thumbCache.getBitmap(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		
		// The placeholder is set before the asynchronous load so that a reused view never keeps
		// the previous item's bitmap.
		imageView.setImageResource(getPlaceholderResId(file));
		
		// While storage is ejected or removed, the placeholder stays and no task is queued.
		if (mediaUnmounted) 
			return;
		
		CachedImageTask thumbTask = null;
		// Only media files are decoded; other files keep the placeholder.
		if (file.isMediaFile()) {
			// The path is decoded; the media id (artist) keys the caches, as in the lookup above.
			thumbTask = new CachedImageTask(file.path, file.artist, imageView, viewTag,file.isImage());
            nativeLoader.enqueue(thumbTask);
		}
	}
	
	/**
	 * 加载卡片图片
	 * @param key 缓存编号
	 * @param localPath 本地路径
	 * @param url 网络路径
	 * @param imageView 
	 */
	public void displayCloudImage(String key, String localPath, String url, ImageView imageView) {
		Bitmap bitmap = thumbCache.getBitmap(key);
		ImageLoadTask mCloudImageTask = null;
		// A recycled cached bitmap counts as a miss.
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
            return;
        }
		
        // The view must already carry a CacheKey tag; without one, this line throws.
        int viewTag = ((CacheKey)imageView.getTag()).value;		
        // Only the "CLOUD_IMAGE" marker queues a load, as a local RotatedImageTask. Any other url
        // leaves the view unchanged after a cache miss.
        if("CLOUD_IMAGE".equals(url)){
			mCloudImageTask = new RotatedImageTask(localPath, key, imageView, viewTag, true);
			nativeLoader.enqueue(mCloudImageTask);
		}
	}
	
	/**
	 * 暂停图片加载线程
	 */
	public synchronized void pause() {
		nativeLoader.pause();
		networkLoader.pause();
	}
	
	/**
	 * 恢复图片加载线程
	 */
	public synchronized void resume() {
		nativeLoader.resume();
		networkLoader.resume();
	}

	/**
	 * 清理任务列表
	 */
	public synchronized void clearQueues() {
		nativeLoader.clearQueue();
		networkLoader.clearQueue();
	}
	
	/**
	 * Failures from unregistering, such as a receiver that is already unregistered, are swallowed
	 * so that shutdown always completes.
	 */
	private synchronized void shutdown() {
		clearCache();
		nativeLoader.shutdown();
		networkLoader.shutdown();
		try {
			context.unregisterReceiver(mediaReceiver);
		} catch (Exception e) {
		}
	}


    BroadcastReceiver mediaReceiver = new  BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// The eject, removed and unmounted actions set the flag and mounted clears it. The
			// flag is only read by displayThumb.
			if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) 
					|| Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()) 
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
					mediaUnmounted = true;
			} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				mediaUnmounted = false;
			}
		}
    	
    };
	
}
