/*
 * Provides the base runnable for image loads queued on ImageTaskExecutor. Each task holds a cache
 * key, a file path and a weak reference to its target view. It also holds viewTagId, which must
 * match the CacheKey stored in the view's tag when the result arrives. Subclasses decode in run()
 * and hand the bitmap to showBitmap, which posts to the main thread and cross-fades from the
 * previous drawable. Two tasks are equal when they point at the same live view, so the executor
 * keeps only the newest request for each view.
 */
package com.brivanix.kuaiya.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.library.context.AppContext;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class ImageLoadTask implements Runnable {

    private long requestId;
	
	/**
	 * Compared with the CacheKey.value in the view's tag. A different value means the view has
	 * been rebound to another item since this task was created.
	 */
	int viewTagId;

    /**
     * Held weakly, so a queued task does not keep a discarded view alive.
     */
    WeakReference<ImageView> imageRef;

    String key;

    String filePath;

    private Date createdAt = null;

    private Date queuedAt = null;

    private Date finishedAt = null;

    /**
     * Tells the executor whether to start a new thread for this task or to run it on the worker
     * that dequeued it.
     */
    protected abstract boolean runsOnOwnThread();

    public ImageLoadTask(String key, String filePath, ImageView view, int viewTagId) {
        this.key = key;
        this.filePath = filePath;
        this.imageRef = new WeakReference<ImageView>(view);
        this.viewTagId = viewTagId;
    }

    /**
     * Returns early when the view has been collected or its tag no longer matches. The base
     * version does no other work.
     */
    public void run() {
        ImageView imageView = imageRef.get();
        if (imageView == null) {
            return;
        }

        Object tagObj = imageView.getTag();
        if (tagObj != null) {
            // Any non-null tag must be a CacheKey; a tag of another type throws ClassCastException
            // here.
            CacheKey tag = (CacheKey) tagObj;
            if (tag.value != viewTagId) {
                return;
            }
        }
    }

    protected void showBitmap(final Bitmap bitmap) {
        showBitmap(bitmap, true);
    }

    protected void showBitmap(final Bitmap bitmap, final boolean withAnimation) {
        // A null or recycled bitmap is dropped before anything is posted.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        final ImageView target = imageRef.get();
        if (target == null)
            return;

        // The view may only be changed on the main thread. The tag is read again inside the posted
        // runnable because the view can be rebound between decoding and delivery.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object tagObj = target.getTag();
                CacheKey tag = null;
                if (tagObj != null)
                    tag = (CacheKey) tagObj;

                // An untagged view takes the bitmap directly, with no transition.
                if (tag == null && bitmap != null) {
                    target.setImageBitmap(bitmap);
                } else if (tag == null || (bitmap != null && tag != null && ImageLoadTask.this.viewTagId == tag.value)) {
                    // A CircleImageView always gets the plain bitmap and no cross-fade.
                    if (target instanceof CircleImageView) {
                        target.setImageBitmap(bitmap);
                        return;
                    }
                    Drawable old = target.getDrawable();
                    if (old != null && withAnimation) {
                        // The foreground fades from transparent to the new bitmap while the
                        // background, built next, fades from the old drawable to transparent. Both
                        // run for 200 ms, so the old image dissolves into the new one.
                        TransitionDrawable transA = new TransitionDrawable(new Drawable[] {
                                new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(AppContext
                                        .getContext().getResources(), bitmap) });

                        transA.setCrossFadeEnabled(true);

                        TransitionDrawable transB = new TransitionDrawable(new Drawable[] { old,
                                new ColorDrawable(Color.TRANSPARENT) });
                        transB.setCrossFadeEnabled(true);

                        target.setBackgroundDrawable(transB);

                        target.setImageDrawable(transA);
                        transB.startTransition(200);
                        transA.startTransition(200);
                    } else
                        target.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public int hashCode() {
        ImageView target = imageRef.get();
        if (target != null)
            return target.hashCode();
        else
            return this.viewTagId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ImageLoadTask) {
            ImageLoadTask task = (ImageLoadTask) obj;
            ImageView target = imageRef.get();
            if (target != null)
                result = (target == task.imageRef.get());
        }
        return result;
    }
}
