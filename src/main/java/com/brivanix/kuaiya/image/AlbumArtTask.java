/*
 * Loads the art for one album from the media store's album-art provider as a thumbnail about 80 dp
 * on a side and stores it in the shared thumbnail cache. The static loadAlbumArt does the work: it
 * decodes once for bounds only, then decodes again with a sample size. Ids that threw once are
 * kept in a process-wide set and are never queried again. The task form runs on the pool worker
 * itself.
 */
package com.brivanix.kuaiya.image;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.library.context.AppContext;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashSet;

/**
 * Loads the album art for albumId, shows it on the view and caches it under key. It runs
 * directly on the executor's worker thread.
 */
public class AlbumArtTask extends ImageLoadTask {
	protected long albumId;
	/**
	 * Static, so an album that failed once stays skipped for every later call for as long as the
	 * process lives.
	 */
	private static final HashSet<Long> failedAlbumIds = new HashSet<Long>();
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    protected AlbumArtTask() {
        super(null, null, null, 0);
    }
	
	@Override
	public void run() {
		// The base check returns no result, so the load below goes ahead whatever it finds.
		super.run();
		Bitmap cacheBitmap = loadAlbumArt(albumId);
		if (cacheBitmap != null) {
			showBitmap(cacheBitmap);
			ImageLoaderManager.getInstance().cacheBitmap(key, cacheBitmap);
		}
	}

	@Override
	protected boolean runsOnOwnThread() {
		return false;
	}
	
	public static Bitmap loadAlbumArt(long albumId) {
		Bitmap bm = null;
		// Negative ids and ids that already failed return null right away, without opening the
		// provider.
		if (albumId < 0 || failedAlbumIds.contains(albumId)) {
			return bm;
		}
		Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = AppContext.getContext().getContentResolver().openFileDescriptor(uri, "r");
				// a null descriptor fails here and marks the album as failed
				FileDescriptor fileDescriptor = fd.getFileDescriptor();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// This first pass reads only the header to get the image size; it allocates no
				// pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				// An outWidth or outHeight of -1 means the header could not be read. This return
				// does not add the id to the failed set, so a later call tries again.
				if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
					return null;
				}
				float density = AppContext.getContext().getResources().getDisplayMetrics().density;
				// The target side is 80 dp in pixels. For example, density 2.0 gives 160, and
				// computeSampleSize receives 160 and 25600 as its limits.
				int ext = (int) (80 * density);
				options.inSampleSize = ThumbnailLoader.computeSampleSize(options, ext, ext * ext);
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				return bm;
			} catch (Exception e) {
				// Any exception, including the NullPointerException from a null descriptor, blocks
				// this id for later calls.
				failedAlbumIds.add(Long.valueOf(albumId));
			} catch (OutOfMemoryError ex) {
				// On OutOfMemoryError the shared cache is emptied to free memory. The id is not
				// marked as failed, and the method returns null.
				ImageLoaderManager.getInstance().clearCache();
			} finally {
				// Runs on every path, including the early returns, so the descriptor is always
				// released. Errors from close are ignored.
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return bm;
	}

}
