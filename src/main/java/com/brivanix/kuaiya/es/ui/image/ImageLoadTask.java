/*
 * Decodes an image file off the main thread at a bounded size and shows it in a PhotoView, with a
 * ProgressBar covering the wait. onPreExecute chooses the starting visibility, and doInBackground
 * decodes through ImageUtils.decodeScaleImage within the maximum width and height. onPostExecute
 * caches a decoded bitmap under its path in the shared ImageCache2 and shows it, or shows a
 * bundled placeholder drawable when decoding returned null.
 */
package com.brivanix.kuaiya.es.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.ImageCache2;
import com.brivanix.kuaiya.es.ui.widget.photoview.PhotoView;
import com.easemob.util.ImageUtils;

/**
 * Task to asynchronously load an image and show the result in a PhotoView.
 *
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private Context context;
    private String imagePath;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private int maxWidth;
    private int maxHeight;

    public ImageLoadTask(Context context, String imagePath, PhotoView photoView,
                         ProgressBar progressBar, int width, int height) {
        this.context = context;
        this.imagePath = imagePath;
        this.photoView = photoView;
        this.progressBar = progressBar;
        this.maxWidth = width;
        this.maxHeight = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Only images with a non-zero rotation degree from ImageUtils.readPictureDegree hide the
        // view behind the progress bar while decoding; the others show the view at once.
        if(ImageUtils.readPictureDegree(imagePath)!=0){
            progressBar.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.INVISIBLE);
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
       return decodeScaled(params);
    }

    protected Bitmap  decodeScaled(Void... params) {
        return ImageUtils.decodeScaleImage(imagePath, maxWidth, maxHeight);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showResult(result);
    }

    protected void showResult(Bitmap result)
    {
        // Reached through onPostExecute on the UI thread; the progress bar is hidden and the view
        // shown whether or not decoding succeeded.
        super.onPostExecute(result);

        progressBar.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);

        // Only a decoded bitmap is cached. The placeholder is not, so a later load of the same
        // path tries decoding again.
        if (result != null) {
            ImageCache2.getInstance().put(imagePath, result);
        } else {
            result = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.easemod_signin_local_gallry);
        }

        photoView.setImageBitmap(result);
    }
}
