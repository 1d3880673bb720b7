/*
 * Glide transformation that draws the centre square of an image as an anti-aliased circle on a
 * square bitmap, with an optional cap on the diameter. transform ignores the requested output size
 * and hands the source to cropCircle. cropCircle takes its result bitmap from Glide's pool when
 * one is available. getId returns the class name as the transformation's cache identity.
 */
package com.brivanix.kuaiya.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 圆形裁剪处理
 */
public class CircleCropTransformation extends BitmapTransformation {

    /**
     * -1 means no cap; any other value limits the circle's diameter.
     */
    private int maxSize = -1;

    public CircleCropTransformation(Context context) {
        super(context);
    }

    public CircleCropTransformation(Context context, int maxSize) {
        super(context);
        this.maxSize = maxSize;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    /**
     * Crops the centre square of source and draws it as a circle into a square ARGB_8888 bitmap.
     * Returns null for a null source, or when cropping or drawing fails.
     */
    private Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // 源图 宽高
        int width = source.getWidth();
        int height = source.getHeight();
        int circleSize = Math.min(width, height);
        // A capped size crops rather than scales: for 800x600 with maxSize 200 the crop is the
        // 200x200 square starting at (300, 200).
        if (maxSize != -1 && circleSize > maxSize) {
            circleSize = maxSize;
        }

        Bitmap squareBitmap = null;
        Bitmap result = null;
        try {
            if (width != circleSize || height != circleSize) {
                // 源图需要裁剪
                squareBitmap = Bitmap.createBitmap(source, (source.getWidth() - circleSize) / 2, (source.getHeight() - circleSize) / 2, 
                        circleSize, circleSize);
            } else {
                // 源图已是目标尺寸，不需要裁剪
                squareBitmap = source;
            }

            int size = circleSize;
            result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            // Falls back to a new bitmap when the pool has none of this size and config.
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            //给画笔加上一个滤镜，滤镜的内容是，图片渲染模式是CLAMP方式
            paint.setShader(new BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // The radius is half the side as a float, so a 201-pixel square gets radius 100.5 and
            // the circle touches all four edges.
            float r = size / 2.f;
            canvas.drawCircle(r, r, r, paint);

            // Only the cropped copy is recycled. When no crop is needed, squareBitmap is source
            // itself and is left alone.
            if (squareBitmap != source) {
                squareBitmap.recycle();
            }

        } catch (Exception | Error e) {
            e.printStackTrace();
            if (result != null) {
                // On failure the half-drawn result goes back to the pool, or is recycled if the
                // pool refuses it, and null is returned.
                if (!pool.put(result)) {
                    result.recycle();
                }
                result = null;
            }
        }

        return result;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
