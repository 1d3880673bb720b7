/*
 * Builds small, bounded-size Bitmap thumbnails for video files, image files and MediaStore rows,
 * all through one lazily created shared instance. The constructor turns the screen density into
 * fixed pixel sizes that every method uses. Video frames come from MediaMetadataRetriever. Images
 * are decoded in two passes: first the bounds, then a sampled decode whose sample size comes from
 * the static helpers at the bottom. decodeScaledFile then crops and resizes through scaleBitmap,
 * computeCropRect and computeScaleRect. Each method that reads a file first checks that external
 * storage is mounted, and each catch of OutOfMemoryError clears the shared BitmapCache and returns
 * null.
 */
package com.brivanix.kuaiya.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.NetworkUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ThumbnailLoader {

    /**
     * Shared bitmap cache, emptied whenever a decode runs out of memory so that later decodes have
     * room.
     */
    BitmapCache cacheManager;

    private ThumbnailLoader(Context context) {
        // initialize member
        cacheManager = BitmapCache.getInstance();
        contentResolver = context.getContentResolver();

        // Density is read once here, so every size below is fixed for the lifetime of the
        // singleton.
        density = context.getResources().getDisplayMetrics().density;

        smallSize = (int) (60 * density);

        // With density 2.0 this gives thumbSmall 100 px and thumbLarge 200 px; defaultSize below
        // becomes 120 px.
        thumbSmall = (int) (50 * density);
        thumbLarge = (int) (100 * density);

        smallArea = thumbSmall * thumbSmall;
        largeArea = thumbLarge * thumbLarge;

        defaultSize = (int) (60 * density);
        // When set, getVideoThumbnail returns null for any path ending in .flv without opening the
        // file.
        skipFlv = NetworkUtil.isHtcDevice();
    }

    private ContentResolver contentResolver;

    private final int smallSize;
    private final int thumbSmall;
    private final int thumbLarge;
    private final int smallArea;
    private final int largeArea;
    private final int defaultSize;
    private float density;
    private boolean skipFlv;
    private static ThumbnailLoader instance;

    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");



    /**
     * Synchronized so that concurrent first callers share a single instance, which is built from
     * the context returned by AppContext.
     */
    public static synchronized ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader(AppContext.getContext());
        }
        return instance;
    }

    /**
     * Returns null when storage is unavailable, the file cannot be read, no frame can be extracted
     * or memory runs out. Small requests give a thumbSmall square, and other requests give
     * thumbLarge by three quarters of thumbLarge.
     */
    public Bitmap getVideoThumbnail(String videoPath, boolean small) {
        Bitmap videoThumbnail = null;
        // 判断sd是否可用
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            try {
                MediaMetadataRetriever met;
                int kind;
                boolean isFlv = false;
                if (small) {
                    kind = MediaStore.Images.Thumbnails.MICRO_KIND;
                } else {
                    kind = MediaStore.Images.Thumbnails.MINI_KIND;
                }
                // A null path skips this check and then fails when the stream is opened, which
                // ends in a null result.
                if (videoPath != null && videoPath.toLowerCase().endsWith(".flv")) {
                    isFlv = true;
                }
                if (skipFlv && isFlv) {
                    return null;
                }
                met = new MediaMetadataRetriever();
                Bitmap bm;
                try {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(videoPath);
                        // Read and open failures are rethrown as IllegalArgumentException so that
                        // the enclosing catch turns them into a null frame.
                        met.setDataSource(fis.getFD());
                    } catch (FileNotFoundException ee) {
                        throw new IllegalArgumentException();
                    } catch (IOException ee) {
                        throw new IllegalArgumentException();
                    } finally {
                        if (null != fis) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                            }

                        }
                    }
                    // The negative time asks for any representative frame, and the no-argument
                    // overload is the fallback if that call throws.
                    try {
                        bm = met.getFrameAtTime(-1);
                    } catch (Throwable e) {
                        bm = met.getFrameAtTime();
                    }
                } catch (Exception e) {
                    // the source could not be read or no frame was extracted
                    bm = null;
                } finally {
                    try {
                        // Release runs even when extraction failed; a RuntimeException from
                        // release is ignored so the frame already obtained can still be used.
                        met.release();
                    } catch (RuntimeException e) {
                    }
                }
                if (bm == null) {
                    return null;
                }
                if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    int longest = Math.max(width, height);
                    // Caps the longest side at thumbLarge, e.g. a 400x300 frame with thumbLarge
                    // 200 gives scale 0.5 and a 200x150 bitmap.
                    if (longest > thumbLarge) {
                        float scale = thumbLarge * 100.0F / longest / 100.0F;
                        videoThumbnail = Bitmap.createScaledBitmap(bm, Math.round(width * scale),
                                Math.round(height * scale), true);
                        // createScaledBitmap can hand back the same object when the size is
                        // unchanged, so the source is recycled only when a copy was made.
                        if (videoThumbnail != bm) {
                            bm.recycle();
                        }
                    } else {
                        videoThumbnail = bm;
                    }
                } else if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
                    // Center-crops to a thumbSmall square, and the recycle option frees the frame
                    // once a new bitmap is made.
                    videoThumbnail = ThumbnailUtils.extractThumbnail(bm, thumbSmall, thumbSmall,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                } else {
                    videoThumbnail = bm;
                }
                if (null != videoThumbnail) {
                    // In this branch small is false, so the ternary always picks 0.75: with
                    // thumbLarge 200 the result is center-cropped to 200x150.
                    if (!small) {
                        videoThumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail,
                                thumbLarge, small ? thumbLarge : (int) (thumbLarge * 0.75),
                                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                    return videoThumbnail;
                }
            } catch (OutOfMemoryError e) {
                // Memory failures fall through to the final return null after the cache is
                // cleared.
                cacheManager.clearCache();
                Logger.logError("DmThumbnailUtils2","outofmemory");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * A missing file is swallowed and yields null, just like unreadable bounds or any other
     * exception.
     */
    public Bitmap getImageThumbnail(String filename, boolean small) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        int smsize = small ? thumbSmall : thumbLarge;
        int area = smsize * smsize;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                fis = new FileInputStream(filename);
                FileDescriptor fd = fis.getFD();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                // The bounds-only pass fills outWidth and outHeight without allocating pixels; -1
                // means the data could not be decoded.
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                    return null;
                }
                // For example, a 4000x3000 image with smsize 200 and area 40000 gives a ratio of
                // 18 from computeSampleRatio, which rounds to a sample size of 24, i.e. about
                // 166x125.
                options.inSampleSize = computeSampleSize(options, smsize, area);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                // RGB_565 halves the memory of each pixel compared with ARGB_8888, and any alpha
                // channel is dropped.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                // Only large, subsampled decodes are center-cropped to an smsize square; small or
                // unsampled results are returned at their decoded size.
                if (!small && options.inSampleSize != 1 && bitmap != null) {
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, smsize, smsize,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            cacheManager.clearCache();
            Logger.logError("DmThumbnailUtils2","outofmemory");
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logDebug("DmThumbnailUtils2", e.getMessage());
                }
            }
        }
        return bitmap;
    }



    /**
     * When both targets are positive the result is cropped and scaled to them. Otherwise it is
     * only sampled, so that its sides stay at least the positive target, or defaultSize when
     * neither target is positive.
     */
    public Bitmap decodeScaledFile(String path, int widthTarget, int heightTarget,
                                   boolean keepSize) {
        Bitmap bitmap = null;
        int max = Math.max(widthTarget, heightTarget);
        if (max <= 0) {
            max = defaultSize;
        }
        int sampleWidth;
        // Example: targets 300x200 sample against width 300 and height 200, while 0x150 uses 150
        // for both sides.
        if (widthTarget > 0 && heightTarget > 0) {
            max = heightTarget;
            sampleWidth = widthTarget;
        } else {
            sampleWidth = max;
        }
        FileInputStream fis = null;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                fis = new FileInputStream(path);
                FileDescriptor fd = fis.getFD();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                    return null;
                }
                // For 4000x3000 against 300x200 the loop stops at 8, decoding 500x375 so that both
                // sides still cover the target.
                options.inSampleSize = computePowerOfTwoSample(options, sampleWidth, max);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                // Type 0 center-crops to the target aspect ratio; keepSize decides whether a
                // source smaller than the target is enlarged.
                if (widthTarget > 0 && heightTarget > 0) {
                    Bitmap tmpBitmap = scaleBitmap(bitmap, widthTarget, heightTarget,
                            0, keepSize);
                    // scaleBitmap always draws into a new bitmap, so the decoded one is recycled
                    // as soon as it is replaced.
                    if (bitmap != tmpBitmap) {
                        bitmap.recycle();
                        bitmap = tmpBitmap;
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            cacheManager.clearCache();
            Logger.logError("DmThumbnailUtils2","outofmemory");
            return null;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logDebug("DmThumbnailUtils2", e.getMessage());
                }

            }
        }
        return bitmap;
    }
    /**
     * Draws the crop area of the source into a new bitmap sized by the scale rectangle, with
     * filtering for smoother resampling. The source is left untouched for the caller to recycle.
     */
    public static Bitmap scaleBitmap(
            Bitmap source, int targetWidth, int targetHeight, int type, boolean keepSize) {
        Rect cropRect = computeCropRect(source.getWidth(), source.getHeight(),
                targetWidth, targetHeight, type);
        Rect destRect = computeScaleRect(source.getWidth(), source.getHeight(),
                targetWidth, targetHeight, type, keepSize);

        // Sources with alpha keep ARGB_8888 so transparency survives; the others use the smaller
        // RGB_565.
        Bitmap.Config config = source.hasAlpha() ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;

        Bitmap result = Bitmap.createBitmap(destRect.width(),
                destRect.height(), config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, cropRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Type 0 returns the centered largest area of the source with the target's aspect ratio, and
     * any other type returns the whole source.
     */
    public static Rect computeCropRect(
            int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int type) {
        Rect scaleRect;
        if (type == 0) {
            float targetRatio = (float) targetWidth / targetHeight;
            float sourceRatio = (float) sourceWidth / sourceHeight;
            // Example: a 500x375 source with a 300x200 target has ratio 1.33 against 1.5, so
            // height is cropped to 333 rows starting at row 21.
            if (sourceRatio > targetRatio) {
                // crop horizontally
                int x = (int)(sourceHeight * targetRatio);
                int x0 = (sourceWidth - x) / 2;
                scaleRect = new Rect(x0, 0, x + x0, sourceHeight);
            } else {
                int y = (int)(sourceWidth / targetRatio);
                int y0 = (sourceHeight - y) / 2;
                scaleRect = new Rect(0, y0, sourceWidth, y + y0);
            }
        } else {
            scaleRect = new Rect(0, 0, sourceWidth, sourceHeight);
        }
        return scaleRect;
    }
    private static final int TARGET_SIZE_MINI_THUMBNAIL = 1;

    /**
     * Type 1 fits the source inside the target and keeps its ratio. Other types return the target
     * size itself, shrunk to the source's extent when keepSize is false and the source is smaller
     * on either side.
     */
    public static Rect computeScaleRect(
            int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int type, boolean keepSize) {
        Rect scaleRect;
        if (type == TARGET_SIZE_MINI_THUMBNAIL) {
            float sourceRatio = (float) sourceWidth / sourceHeight;
            // Example: a 400x200 source fitted into 100x100 has ratio 2, which gives a 100x50
            // rectangle.
            if (sourceRatio > (float) targetWidth / targetHeight)
                scaleRect = new Rect(0, 0, targetWidth, (int) (targetWidth / sourceRatio));
            else
                scaleRect = new Rect(0, 0, (int) (sourceRatio * targetHeight), targetHeight);
        } else {
            float sourceRatio = (float) sourceWidth / sourceHeight;
            float targetRatio = (float) targetWidth / targetHeight;
            // Example: a 100x100 source with a 300x200 target and keepSize false becomes 150x100,
            // so the height is not enlarged while the target's ratio is kept.
            if (!keepSize && (sourceWidth < targetWidth || sourceHeight < targetHeight)) {
                if (targetRatio > sourceRatio) {
                    targetWidth = (int) (sourceHeight * targetRatio);
                    targetHeight = sourceHeight;
                } else {
                    targetWidth = sourceWidth;
                    targetHeight = (int) (sourceWidth / targetRatio);
                }
            }
            scaleRect = new Rect(0, 0, targetWidth, targetHeight);
        }
        return scaleRect;
    }

    /**
     * Bounds the decoded image to max on its longer side and center-crops it so the shorter side
     * is never below 42 percent of max.
     */
    public Bitmap getScaledThumbnail(String filename, int width, int height) {
        int max = Math.max(width, height);
        if (max <= 0) {
            max = defaultSize;
        }
        try {
            Bitmap bitmap = decodeScaledFile(filename, width, height, false);
            if (bitmap == null) {
                return null;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Square images take the second branch and become max by max.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                int v = (int) (w * 1.0f / h * max);
                if (v * 100 / max < 42) {
                    w = max * 42 / 100;
                    h = max;
                } else {
                    w = v;
                    h = max;
                }
            } else {
                int v = (int) (h * 1.0f / w * max);
                // Example: max 120 and a 120x30 bitmap give v 30, which is 25 percent, so the crop
                // is 120x50.
                if (v * 100 / max < 42) {
                    w = max;
                    h = max * 42 / 100;
                } else {
                    w = max;
                    h = v;
                }
            }

            // extractThumbnail crops the center to w by h and recycles the decoded bitmap when it
            // returns a new one.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            return bitmap;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            cacheManager.clearCache();
            Logger.logError("DmThumbnailUtils2","outofmemory");
        }
        return null;
    }

    public Bitmap getThumbnail(String path) {
        // Zero sizes make the longer side default to defaultSize.
        return getScaledThumbnail(path, 0, 0);
    }

    /**
     * Reads the system thumbnail for a MediaStore row id. Large picture thumbnails become
     * thumbLarge squares and large video thumbnails thumbLarge by three quarters of that, while
     * exceptions yield null.
     */
    public Bitmap getMediaStoreThumbnail(long id, boolean isPicture, boolean isSmall) {
        Bitmap bitmap = null;
        try {
            int kind;
            if (isSmall) {
                kind = MediaStore.Images.Thumbnails.MICRO_KIND;
            } else {
                kind = MediaStore.Images.Thumbnails.MINI_KIND;
            }
            if (isPicture) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, kind, null);
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id,
                        kind, null);
            }
            if (!isSmall && null != bitmap) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbLarge, isPicture ? thumbLarge : (int)(thumbLarge * 0.75F),
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            cacheManager.clearCache();
            Logger.logError("DmThumbnailUtils2","outofmemory");
        }

        return null;
    }

    /**
     * Ratios up to 8 are rounded up to a power of two, e.g. 3 becomes 4 and 5 becomes 8; larger
     * ratios go up to a multiple of 8, e.g. 18 becomes 24.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int targetSize,
                                        int maxPixels) {
        int initialSize = computeSampleRatio(options, targetSize, maxPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, stay
     * within the targets, so the decoded size never drops below the target on either side.
     */
    public static int computePowerOfTwoSample(BitmapFactory.Options options, int widthTarget,
                                              int heightTarget) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > heightTarget || width > widthTarget) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > heightTarget || (halfWidth / inSampleSize) > widthTarget) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * lowerBound is the smallest ratio that keeps the pixel count within maxPixels, and upperBound
     * is the largest that keeps both sides at least targetSize. The upper bound wins only if it is
     * not below the lower one, e.g. 4000x3000 with 200 and 40000 gives 15 against 18, so 18.
     */
    public static int computeSampleRatio(BitmapFactory.Options options, int targetSize,
                                         int maxPixels) {
        final double w = options.outWidth;
        final double h = options.outHeight;
        final int lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        final int upperBound = (int) Math.min(Math.floor(w / targetSize),
                Math.floor(h / targetSize));
        return upperBound >= lowerBound ? upperBound : lowerBound;
    }


}
