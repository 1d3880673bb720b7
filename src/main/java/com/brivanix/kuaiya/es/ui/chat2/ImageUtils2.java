/*
 * Reads an image's orientation and width-to-height ratio from its file without decoding pixels.
 * getImageInfo combines the two and swaps the ratio whenever the EXIF data says the image is
 * rotated.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils2 {
    /**
     * Maps the EXIF orientation tag to clockwise degrees. Any other value, including mirrored
     * orientations, and any read error give 0.
     */
    public static int getExifRotation(String imagePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int digree = 0;
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    break;
            }
            return digree;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public static class ImageInfo {
        public int rotation;
        public double aspectRatio;
    }

    /**
     * Any nonzero rotation inverts the ratio: a 4000x3000 photo tagged 90 reads as 1.333 from the
     * file and becomes 0.75 in the result. A zero ratio is left as is to avoid dividing by zero.
     */
    public static ImageInfo getImageInfo(String imagePath) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.aspectRatio = getAspectRatio(imagePath);
        imageInfo.rotation = getExifRotation(imagePath);
        if (imageInfo.rotation != 0) {
            if (imageInfo.aspectRatio != 0) {
                imageInfo.aspectRatio = 1 / imageInfo.aspectRatio;
            }
        }
        return imageInfo;
    }

    /**
     * Returns width / height from the file header. It falls back to 1 when external storage is
     * neither mounted nor read-only, when the file cannot be opened, or when the decoded bounds
     * are not positive.
     */
    public static double getAspectRatio(String imagePath) {
        FileInputStream is = null;
        double ratio = 1;
        try {
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                is = new FileInputStream(imagePath);
                FileDescriptor fd = is.getFD();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                // inJustDecodeBounds fills outWidth and outHeight without allocating a bitmap, so
                // only the header is read.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, opts);
                if (opts.mCancel || opts.outWidth <= 0 || opts.outHeight <= 0) {
                    return ratio;
                }
                ratio = ((double) opts.outWidth) / opts.outHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on every path, including the early return inside the try.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ratio;
    }
}
