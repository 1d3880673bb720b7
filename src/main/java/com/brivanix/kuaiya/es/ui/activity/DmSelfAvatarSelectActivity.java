/*
 * Shows a full-width panel at the bottom of the screen that lets the signed-in user pick an avatar
 * from the profile's stored avatar URLs or from a new picture, then saves the choice. Camera
 * results (request 1) and gallery results (request 2) both go to a crop activity (request 3),
 * which writes a square JPEG to temp2.jpg in the cache directory. onActivityResult decodes that
 * file into a bitmap, and the pager adapter appends it as its last page. Saving either points the
 * profile at the selected existing URL, or writes the bitmap out on a background executor, uploads
 * it, prepends the returned URL to the avatar list and posts the profile. The activity and adapter
 * share the pager's current item, the adapter's URL list and its bitmap, and the dot row is
 * rebuilt from the adapter's count.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.g_2;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.upload.AvatarUploader;
import com.brivanix.kuaiya.ui.activity.BaseFragmentActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.JsonUtils;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.brivanix.pic.widget.GalleryViewPager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DmSelfAvatarSelectActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * onClick tells these four buttons apart by reference identity.
     */
    View galleryButton;
    View takePhotoButton;
    View cancelButton;
    View setAvatarButton;

    GalleryViewPager avatarPager;
    LinearLayout indicatorLayout;

    /**
     * Set to this activity in onCreate; used to create views and toasts and to make API calls.
     */
    Context context;

    /**
     * Holds the profile's avatar URLs plus at most one cropped local bitmap, which is always the
     * last page.
     */
    AvatarPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_avatar_select_activity);

        this.context = this;
        // Gravity is bottom, decor padding is zero, width is full and height wraps, so the window
        // sits as a strip along the bottom edge.
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // initViews must run first: bindListeners attaches to the views it finds, and setUrls
        // below calls refreshIndicators, which needs the adapter, pager and indicator layout.
        initViews();
        bindListeners();

        // The avatars JSON array is converted to a string list through its JSON text. With no
        // profile or no avatars the pager stays empty until a picture is cropped.
        profile = UserSession.getInstance().getProfile();
        if (profile != null && profile.getAvatars() != null) {
            adapter.setUrls(JsonUtils.parseStringList(profile.getAvatars().toString()));
        }
    }

    private void initViews() {
        galleryButton = findViewById(R.id.tv_gallery);
        takePhotoButton = findViewById(R.id.tv_take_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        setAvatarButton = findViewById(R.id.btn_set_avatar);

        avatarPager = (GalleryViewPager) findViewById(R.id.gvp_avatars);
        adapter = new AvatarPagerAdapter();
        avatarPager.setAdapter(adapter);

        indicatorLayout = (LinearLayout) findViewById(R.id.ll_tips);
    }

    private void bindListeners() {
        galleryButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setAvatarButton.setOnClickListener(this);

        // Only scrolling acts here: each onPageScrolled callback re-marks the dot for the current
        // item without rebuilding the row.
        avatarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                refreshIndicators(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Created lazily by showLoading, shown in saveAvatar and dismissed by the save, upload and
     * error paths.
     */
    private LoadingDialog loadingDialog;

    /**
     * Reuses a single dialog and only sets its message; the caller must still call show() on the
     * returned dialog.
     */
    public LoadingDialog showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(message);
        return loadingDialog;
    }

    /**
     * A complete refresh rebuilds one dot per page. For example, 3 URLs plus a bitmap give 4 dots,
     * with the current item checked. A partial refresh only re-marks the existing children, so it
     * assumes the row already matches the adapter's count.
     */
    private void refreshIndicators(boolean completeRefresh) {
        if (completeRefresh) {
            indicatorLayout.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (i == avatarPager.getCurrentItem()) {
                    imageView.setImageResource(R.drawable.dm_cb_checked);
                } else {
                    imageView.setImageResource(R.drawable.dm_cb_normal);
                }
                indicatorLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
                if (i == avatarPager.getCurrentItem()) {
                    imageView.setImageResource(R.drawable.dm_cb_checked);
                } else {
                    imageView.setImageResource(R.drawable.dm_cb_normal);
                }
            }
        }
    }

    /**
     * Asks a crop activity for a 1:1, 500x500 JPEG, returned with request code 3.
     */
    public void cropImage(Uri mImageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mImageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", true);
        intent.putExtra("scale", true);
        // The crop output goes to temp2.jpg, the same cache file that onActivityResult and the
        // upload task read.
        intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp2.jpg"))
        );
        // This second "return-data" extra replaces the earlier true, so the result comes back
        // through the file rather than through the intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // If no activity handles the crop action, the screen finishes as cancelled instead of
        // waiting.
        if (intent.resolveActivity(this.getPackageManager()) == null) {
            finishWithResult(RESULT_CANCELED);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Finishes as cancelled on the UI thread, dismissing the loading dialog, unless the activity
     * is already finishing.
     */
    private void cancelOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    finishWithResult(RESULT_CANCELED);
                }
            }
        });
    }

    private UserProfile profile;

    /**
     * Three outcomes: a logged-in, connected user gets the loading dialog and an upload; with no
     * connection only a toast appears and the screen stays open; with no logged-in user the screen
     * finishes with RESULT_OK and nothing is saved.
     */
    private void saveAvatar() {
        final LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        if (loginUser != null) {
            if (NetworkHelper.isConnected(this)) {
                final String uid = loginUser.userId;
                showLoading(getString(R.string.new_profile_saving));
                loadingDialog.show();
                uploadAvatar(uid);
            } else {
                ToastUtils.show(this, R.string.easemod_net_error_conn_and_retry);
            }
            return;
        }

        finishWithResult(RESULT_OK);
    }

    private String convertToThumbUrl(String bigPicUrl) {
        // convert big pic url to thumb url
        String[] parts = bigPicUrl.split("/");
        if (parts.length >= 4) {
            String[] query = parts[3].split("[?]");
            String newId = query[0] + "/tbnl";
            bigPicUrl = "http://" + parts[2] + "/" + newId + (query.length > 1 ? "?" + query[1] : "");
            Logger.logInfo("xf", "newUrl " + bigPicUrl);
        }
        return bigPicUrl;
    }

    /**
     * On success the dialog is dismissed, UserApi.updateAvatar(false) is called and the screen
     * finishes with RESULT_OK. On any error it finishes as cancelled, even though the profile was
     * already saved locally.
     */
    private void updateProfile(final String uid, final UserProfile profile) {
        Logger.logInfo("xf", "update profile " + profile.toString());
        UserApi.postProfile(context, profile.toServerJson(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                UserApi.updateAvatar(false);
                finishWithResult(RESULT_OK);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                finishWithResult(RESULT_CANCELED);
            }
        });
    }

    private void uploadAvatar(final String uid) {
        // An empty pager means there is nothing to save, so a toast asks for a picture and the
        // dialog opened by saveAvatar is dismissed.
        if (adapter.getCount() <= 0) {
            Toast.makeText(context, R.string.select_pic, Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
            return;
        }

        // The last page is the bitmap page only when localBitmap is set, because getCount adds one
        // for it. Any other page is an existing URL.
        if (adapter.localBitmap == null || avatarPager.getCurrentItem() != adapter.getCount() - 1) {
            // URL pages occupy positions 0 to urls.size()-1, so the current item indexes urls
            // directly. The avatar list itself is left unchanged here.
            String newAvatarUrl = adapter.urls.get(avatarPager.getCurrentItem());
            UserSession session = UserSession.getInstance();
            UserProfile profile = session.getProfile();
            profile.setAvatar(convertToThumbUrl(newAvatarUrl));
            profile.setBigAvatar(newAvatarUrl);
            session.saveProfile(profile);
            updateProfile(uid, profile);
            return;
        }

        // File writing and the upload run on the task executor, and every step that touches the UI
        // goes back through runOnUiThread.
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any earlier crop output is replaced by the in-memory bitmap at JPEG quality 100.
                // A failed write is logged and the screen finishes as cancelled without any
                // upload.
                File file = StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp2.jpg");
                if (file.exists()) {
                    file.delete();
                }
                OutputStream outStream = null;
                try {
                    // The cropped file was already replaced by the in-memory bitmap, so the upload
                    // sends the decoded, possibly downsampled RGB_565 image, not the crop output
                    // as the crop activity wrote it.
                    file.createNewFile();
                    outStream = FileStreams.openForWrite(file);
                    adapter.localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                } catch (Exception e) {
                    Logger.logError("DmSelfAvatarSelectActivity", e.toString());
                    cancelOnUiThread();
                    return;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                try {
                    AvatarUploader.uploadAvatar(context, file.getAbsolutePath(), new AvatarUploader.UploadCallback() {
                        @Override
                        public void onSuccess(final String response) {
                            // The success handler moves to the UI thread before it changes the
                            // profile, the dialog or the activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty response only dismisses the dialog; the screen
                                    // stays open and the profile is untouched.
                                    if (!TextUtils.isEmpty(response)) {
                                        UserSession me = UserSession.getInstance();
                                        UserProfile profile = me.getProfile();
                                        JSONArray avatars = profile.getAvatars();
                                        // 旧头像最多保留5个
                                        while (avatars.length() >= 6) {
                                            avatars.remove(avatars.length() - 1);
                                        }

                                        // Round-tripping through JSON text gives a mutable string
                                        // list that can drop empty entries and take an insert at
                                        // index 0.
                                        List<String> avatarList = JsonUtils.parseStringList(avatars.toString());
                                        for (Iterator<String> it = avatarList.iterator(); it.hasNext(); ) {
                                            String avatar = it.next();
                                            if (TextUtils.isEmpty(avatar)) {
                                                it.remove();
                                            }
                                        }

                                        avatarList.add(0, response);
                                        // If rebuilding fails, avatars still refers to the trimmed
                                        // array, which does not contain the new URL.
                                        try {
                                            avatars = new JSONArray(JsonUtils.toJsonString(avatarList));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The list keeps the full URL, the avatar field gets its
                                        // thumbnail form, and the profile is saved locally before
                                        // it is posted.
                                        profile.setAvatars(avatars);
                                        profile.setAvatar(convertToThumbUrl(response));
                                        profile.setBigAvatar(response);
                                        me.saveProfile(profile);

                                        updateProfile(uid, profile);
                                    } else if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            Logger.logError("DmSelfAvatarSelectActivity", "updateload error");
                            cancelOnUiThread();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the failure callback, an exception while starting the upload opens
                    // MainActivity and finishes without setting a result. The toast appears only
                    // if the dialog was still showing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    Toast.makeText(context, R.string.easemod_dev_synchro_personal_profile_fail, Toast.LENGTH_LONG).show();
                                }
                                startActivity(new Intent(context, MainActivity.class));
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                File camerafFile = StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp.jpg");
                Uri uri = Uri.fromFile(camerafFile);
                cropImage(uri);
            }
            // Request 3 is let through even without data, because its output is read from the
            // file. Request 2 is skipped when data is null.
            if (data != null || requestCode == 3) {
                if (requestCode == 2) {
                    Uri uri = data.getData();
                    cropImage(uri);
                }
                if (requestCode == 3) {
                    FileInputStream fis = null;
                    Bitmap bitmap = null;
                    Uri uri = data != null ? data.getData() : null;
                    if (uri != null) {
                        grantUriPermission(getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    try {
                        // The decode takes two passes on one descriptor. The first reads only the
                        // bounds, and the second decodes with a sample size that ThumbnailLoader
                        // computes against the avatar size dimension for both width and height.
                        fis = new FileInputStream(PathManager.getInstance().getCacheDir() + "/temp2.jpg");
                        FileDescriptor fileDescriptor = fis.getFD();
                        int idealBitmapSize = 1;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = idealBitmapSize;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        // Unreadable bounds leave the pager unchanged; the finally block still
                        // closes the stream.
                        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                            return;
                        }
                        options.inSampleSize = ThumbnailLoader.computePowerOfTwoSample(options,
                                getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size),
                                getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size));
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        // RGB_565 uses two bytes per pixel and keeps no alpha, so the bitmap needs
                        // half the memory of ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        // A later crop replaces the earlier bitmap, so the pager never holds more
                        // than one local page.
                        adapter.setLocalBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Gallery picks return with request 2. Camera captures write to temp.jpg and return with
        // request 1. If no app resolves either intent, the click does nothing.
        if (v == galleryButton) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivityForResult(intent, 2);
            }
        } else if (v == takePhotoButton) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("camerasensortype", 2);
            intent.putExtra("android.intent.extras.CAMERA_FACING",
                    1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp.jpg")));
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }
        } else if (v == cancelButton) {
            // This finishes without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        } else if (v == setAvatarButton) {
            saveAvatar();
        }
    }

    /**
     * Pages are the URLs in list order, followed by the local bitmap when one is set.
     */
    public class AvatarPagerAdapter extends PagerAdapter {

        Bitmap localBitmap = null;
        List<String> urls = new ArrayList<>();

        public void setUrls(List<String> photoUrls) {
            urls.clear();
            urls.addAll(photoUrls);
            refreshIndicators(true);
            notifyDataSetChanged();
        }

        public void setLocalBitmap(Bitmap bitmap) {
            localBitmap = bitmap;
            refreshIndicators(true);
            notifyDataSetChanged();
            avatarPager.setCurrentItem(getCount() - 1, true);
        }

        @Override
        public int getCount() {
            // For example, 3 URLs plus a bitmap give a count of 4, with the bitmap at position 3.
            return localBitmap != null ? urls.size() + 1 : urls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Positions below urls.size() are loaded from the URL at that index; only the final
            // position shows the bitmap when one is set.
            if (localBitmap != null && position == getCount() - 1) {
                imageView.setImageBitmap(localBitmap);
            } else {
                g_2.a(DmSelfAvatarSelectActivity.this).a(urls.get(position)).a(R.drawable.cache_icon_gray).a(imageView);
            }
            // The returned view is the page key that isViewFromObject matches by identity.
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        /**
         * The number of pending getItemPosition calls that should still answer POSITION_NONE.
         */
        private int refreshCount = 0;

        @Override
        public void notifyDataSetChanged() {
            // Setting refreshCount to the new count before the pager re-queries its pages means
            // that, with a count of 4, the next 4 queries answer POSITION_NONE. The pager then
            // destroys and recreates those pages instead of keeping views built for stale data.
            refreshCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (refreshCount > 0) {
                refreshCount--;
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

    }

}
