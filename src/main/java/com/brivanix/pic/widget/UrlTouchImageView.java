/*
 * Gallery page whose setUrl cancels any running load, shows a 1x1 placeholder and starts an
 * ImageLoadTask. The task looks the URL up in the shared GalleryCache, otherwise downloads and
 * decodes it off the UI thread while publishing percent progress. Back on the UI thread it shows
 * the bitmap in MATRIX scale type, or the noPhotoResId drawable. reset cancels and forgets the
 * load.
 */
package com.brivanix.pic.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivanix.pic.cache.GalleryCache;
import com.brivanix.pic.util.GalleryBitmapUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gallery page that downloads the picture at a URL (with a progress bar) into a TouchImageView.
 */
public class UrlTouchImageView extends RelativeLayout {
    /**
     * Shared by every instance as the blank picture shown while loading and after reset.
     */
    protected static Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    protected Context mContext;
    protected TouchImageView mImageView;
    protected ProgressBar mProgress;
    protected GifView mGifView;
    protected String url;
    protected ImageLoadTask lastTask;
    /**
     * Zero keeps the placeholder when a load fails.
     */
    public int noPhotoResId;

    public UrlTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public UrlTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mImageView = new TouchImageView(context);
        mImageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mImageView);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 200 dp converted to pixels, e.g. 400 px at density 2.
        LayoutParams params = new LayoutParams((int) (200 * context.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        mProgress.setLayoutParams(params);
        mProgress.setMax(100);
        mProgress.setVisibility(GONE);
        addView(mProgress);
    }

    public void setUrl(String url) {
        this.url = url;
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an older download
        // cannot replace the picture for the new URL.
        if (lastTask != null) {
            lastTask.cancel(true);
        }
        // CENTER keeps TouchImageView's fitting off for the placeholder; MATRIX is set only once a
        // real bitmap arrives.
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        mImageView.setImageBitmap(EMPTY_BITMAP);
        lastTask = new ImageLoadTask();
        lastTask.execute(url);
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    public void playGif() {
        if (mGifView != null && url != null) {
            mGifView.play(url);
        }
    }

    public void stopGif() {
        if (mGifView != null) {
            mGifView.stop();
        }
    }

    public void reset() {
        stopGif();
        if (lastTask != null) {
            lastTask.cancel(true);
            lastTask = null;
        }
        url = null;
        mImageView.setImageBitmap(EMPTY_BITMAP);
        mProgress.setVisibility(GONE);
    }

    public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
        protected static final int MAX_WIDTH = 1280;
        protected static final int MAX_HEIGHT = 1280;

        @Override
        protected void onPreExecute() {
            mProgress.setProgress(0);
            mProgress.setVisibility(VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageUrl = params[0];
            // A cache hit skips the network; entries are keyed by the exact URL string.
            Bitmap bm = GalleryCache.getInstance(mContext).getCache().getBitmapFromCache(imageUrl);
            if (bm != null) {
                return bm;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                InputStream input = connection.getInputStream();
                // getContentLength is -1 when the length is unknown, and the wrapper then
                // publishes no progress.
                InputStreamWrapper wrapper = new InputStreamWrapper(input, 8192, connection.getContentLength());
                wrapper.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
                    @Override
                    public void onProgress(float progress, long readTotal, long totalSize) {
                        // Converts the fraction to a whole percent for the 0-100 bar, e.g. 0.257
                        // becomes 25; publishProgress delivers it to onProgressUpdate on the UI
                        // thread.
                        publishProgress((int) (progress * 100));
                    }
                });
                // Decoding samples by powers of two down to about 1280 px, so a 4000x3000 picture
                // gets sample 2 and decodes near 2000x1500.
                bm = GalleryBitmapUtil.createImageThumbnail(mContext, imageUrl, wrapper, MAX_WIDTH, MAX_HEIGHT);
                wrapper.close();
                // A null bitmap, returned when the data is no picture, is not cached.
                GalleryCache.getInstance(mContext).getCache().addBitmapToCache(imageUrl, bm);
            } catch (Exception e) {
                bm = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bm;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mProgress.setVisibility(GONE);
            if (result != null) {
                // Set before the bitmap so that TouchImageView, which fits only in MATRIX mode,
                // fits the new picture as it is set.
                mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImageView.setImageBitmap(result);
            } else if (noPhotoResId != 0) {
                mImageView.setScaleType(ImageView.ScaleType.CENTER);
                mImageView.setImageResource(noPhotoResId);
            }
        }
    }
}
