/*
 * Holds two static helpers. One picks the placeholder resource for a file item. The other writes
 * one of three bundled placeholder drawables as a JPEG into the thumbnail directory and returns
 * its path for sharing. An existing file is returned as it is, and a failed write removes the
 * partial file and returns null.
 */
package com.brivanix.kuaiya.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivanix.kuaiya.R;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ThumbHelper {

    public static int getPlaceholderResId(FileItem item) {
        // Only unchecked video items that are not images get the video drawable. Every other item
        // gets a plain gray color resource.
        boolean darkTheme = !item.isImage() && item.isVideo() && item.unchecked;
        return darkTheme ? R.drawable.zapya_data_folder_video_placeholder : R.color.gray_f2f2f2;
    }
    
    /**
     * Type 1 selects the audio image and type 2 the video image; any other value selects the
     * generic file image. Each type has a fixed file name.
     */
    public static String saveShareThumb(int type) {
    		Resources r = AppContext.getContext().getResources();
             Bitmap bitmap=null;
            String imageNames = "share_thumb_audio.jpg";
            if(type ==1)
            {
            	  bitmap = BitmapFactory.decodeResource(r, R.drawable.zapya4_mengliao_music_placeholder);
            	  imageNames = "share_thumb_audio.jpg";
            }
            else if(type==2)
            {
            	 bitmap = BitmapFactory.decodeResource(r, R.drawable.zapya_data_folder_video_placeholder);
              imageNames = "share_thumb_video.jpg";
             }
            else
            {
            	 bitmap = BitmapFactory.decodeResource(r, R.drawable.zapya_data_folder_documents_placeholder);
            	 imageNames = "share_thumb_file.jpg";
            }
          
            File file = StorageFiles.fromPath(PathManager.getInstance().getThumbDir());
            if (!file.exists()) {
                file.mkdirs();
            }
            String imagePath = null;
            File f = StorageFiles.fromParentFile(file, imageNames);
            // An existing file is reused without encoding again, so the first image written for
            // each type is kept.
            if (f.exists()) {
            	Logger.logDebug("ShareDev","f.getAbsolutePath()="+f.getAbsolutePath());
            	return f.getAbsolutePath();
            }
            OutputStream os = null;
            try {
                os = FileStreams.openForWrite(f);
                // JPEG at quality 100. A false result is turned into an exception so that
                // imagePath stays null; a null bitmap fails here the same way.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        os)) {
                    throw new IOException("compress returned false");
                }

                os.flush();

                imagePath = f.getAbsolutePath();
                
            } catch (Exception e) {
                Logger.logError("ShareDev", ""+e);
            } finally {
                try {
                    if (os != null)
                        os.close();

                } catch (IOException e) {
                	 Logger.logError("ShareDev", ""+e);
                }
            }
            
            // A partly written file is removed so that the exists() shortcut above does not return
            // it on a later call.
            if (imagePath == null && f.exists()) {
                f.delete();
            }
            Logger.logDebug("ShareDev","imagePath="+imagePath);
            return imagePath;
    }
}
