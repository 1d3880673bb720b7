/*
 * A bottom-anchored, full-width picker that lets the user choose an avatar, either from image URLs
 * passed in the "data" extra or from a new photo, and saves it to the profile. Gallery and camera
 * results go through the system crop action, which writes a square image to temp2.jpg in the cache
 * directory. That file is decoded at reduced size and added as the last pager page. Pressing
 * set-avatar uploads that bitmap or reuses the selected URL, stores both avatar addresses in the
 * session profile, and either returns the large URL to the caller or posts the profile to the
 * server before finishing. Request codes 1, 2 and 3 mark camera, gallery and crop results.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.upload.AvatarUploader;
import com.brivanix.kuaiya.ui.activity.BaseFragmentActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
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
import java.util.Arrays;
import java.util.List;

public class DmAvatarSelectActivity extends BaseFragmentActivity implements View.OnClickListener {
    private LoadingDialog loadingDialog;

    GalleryViewPager avatarPager;
    LinearLayout tipsLayout;
    AvatarPagerAdapter adapter;
    View galleryButton;
    View takePhotoButton;
    View cancelButton;
    View setAvatarButton;
    Context context;
    /**
     * The caller's "from" extra, -1 when absent. The value 2 makes applyProfile return the URL
     * instead of posting the profile.
     */
    private int source;
    /**
     * URLs shown as the first pages; null when the "data" extra is absent, leaving the camera page
     * as the only possible page.
     */
    private String[] imageUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_avatar_select_activity);
        context = this;
        Window window = this.getWindow();
        // Anchoring to the bottom with no decor padding, plus the full-width, wrap-height size set
        // below, makes the window sit as a sheet along the screen's bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        source = getIntent().getIntExtra("from", -1);
        imageUris = getIntent().getStringArrayExtra("data");
        // Both extras are read before initViews because initViews feeds imageUris to the adapter.
        initViews();
        initListeners();
    }

    private void initViews() {
        galleryButton = findViewById(R.id.tv_gallery);
        takePhotoButton = findViewById(R.id.tv_take_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        setAvatarButton = findViewById(R.id.btn_set_avatar);
        avatarPager = (GalleryViewPager) findViewById(R.id.gvp_avatars);
        adapter = new AvatarPagerAdapter();
        avatarPager.setAdapter(adapter);
        // tipsLayout must be found before setUrls, because setUrls rebuilds the indicator dots
        // inside it.
        tipsLayout = (LinearLayout) findViewById(R.id.ll_tips);
        if (imageUris != null) {
            adapter.setUrls(Arrays.asList(imageUris));
        }
    }

    private void initListeners() {
        galleryButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setAvatarButton.setOnClickListener(this);
        avatarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void a(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Only re-marks the existing dots. Their count is rebuilt only when the adapter's
                // data changes.
                updateTipIndicators(false);
            }

            @Override
            public void b(int i) {

            }
        });
    }

    public LoadingDialog showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        return loadingDialog;
    }

    /**
     * With force set, it discards the dots and creates one per page, marking the current item
     * checked. Otherwise it only swaps checked and normal images on the dots already present, so
     * it relies on their count still matching the pages.
     */
    private void updateTipIndicators(boolean force) {
        if (force) {
            tipsLayout.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView tip = new ImageView(context);
                tip.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (i == avatarPager.getCurrentItem()) {
                    tip.setImageResource(R.drawable.dm_cb_checked);
                } else {
                    tip.setImageResource(R.drawable.dm_cb_normal);
                }
                tipsLayout.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            for (int i = 0; i < tipsLayout.getChildCount(); i++) {
                ImageView tip = (ImageView) tipsLayout.getChildAt(i);
                if (i == avatarPager.getCurrentItem()) {
                    tip.setImageResource(R.drawable.dm_cb_checked);
                } else {
                    tip.setImageResource(R.drawable.dm_cb_normal);
                }
            }
        }
    }

    /**
     * Asks a crop activity for a 1:1, 500x500 JPEG written to temp2.jpg rather than returned in
     * the intent, so onActivityResult reads the file on request code 3. When no app handles the
     * crop action, the picker finishes as cancelled.
     */
    public void cropImage(Uri uri) {
        final int CROP_CODE = 3;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp2.jpg")));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        if (intent.resolveActivity(getPackageManager()) == null) {
            finishWithResult(Activity.RESULT_CANCELED);
        } else {
            startActivityForResult(intent, CROP_CODE);
        }
    }

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    private void submitAvatar() {
        // With no logged-in user it finishes with -1, the value of RESULT_OK. When offline it only
        // shows a toast and stays open. Otherwise the loading dialog is shown before uploadAvatar,
        // whose outcomes dismiss it.
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        if (user != null) {
            if (NetworkHelper.isConnected(this)) {
                final String userId = user.userId;
                showLoadingDialog(getString(R.string.new_profile_saving));
                loadingDialog.show();
                uploadAvatar(userId);
            } else {
                ToastUtils.show(this, R.string.easemod_net_error_conn_and_retry);
            }
        } else {
            finishWithResult(-1);
        }
    }

    private String buildAvatarUrl(String uri) {
        String[] segs = uri.split("/");
        String[] query = segs[3].split("[?]");
        String urlpath0 = query[0] + "/" + "tbnl";
        String newUrl = "http://" + segs[2] + "/" + urlpath0 + (query.length > 1 ? "?" + query[1] : "");
        Logger.logInfo("xf", "newUrl " + newUrl);
        return newUrl;
    }

    /**
     * With source 2 it hands the large avatar URL back as the "url" extra and finishes without
     * contacting the server. Otherwise it posts the profile JSON: success calls
     * UserApi.updateAvatar(true) and finishes with RESULT_OK, and an error finishes with
     * RESULT_CANCELED. The session profile was saved before either path, so a failed post leaves
     * the local change in place.
     */
    private void applyProfile(final String userId, final UserProfile profile) {
        Logger.logInfo("xf", "update profile " + profile.toString());
        if (source == 2) {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Intent intent = new Intent();
            intent.putExtra("url", profile.getBigAvatar());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            UserApi.postProfile(context, profile.toServerJson(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    UserApi.updateAvatar(true);
                    finishWithResult(RESULT_OK);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    finishWithResult(RESULT_CANCELED);
                }
            });
        }
    }

    private void uploadAvatar(final String userId) {
        // Chooses the avatar source from the current page. No pages means nothing was chosen. The
        // last page, while a camera bitmap exists, means the cropped photo, which must be
        // uploaded. Any other page is an existing URL used directly.
        if (adapter.getCount() <= 0) {
            Toast.makeText(context, R.string.select_pic, Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        } else if (adapter.cameraBitmap != null && avatarPager.getCurrentItem() == adapter.getCount() - 1) {
            // Writing and uploading run on a background executor, so each dialog change and finish
            // is posted back through runOnUiThread.
            ExecutorHolder.TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // 将位图保存到文件
                    final File file = StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp2.jpg");
                    OutputStream outputStream = null;
                    // Replaces temp2.jpg, the same file the crop wrote, with the bitmap at JPEG
                    // quality 100. A write failure is logged, cancels the picker and skips the
                    // upload.
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                        Bitmap bitmap = adapter.cameraBitmap;
                        outputStream = FileStreams.openForWrite(file);
                        // compress reports failure by returning false rather than throwing, so it
                        // is turned into an exception to reach the same cancel path.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            throw new IOException("compress failed");
                        }
                    } catch (Exception e) {
                        com.brivanix.library.log.Logger.logError("DmAvatarSelectActivity", e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != loadingDialog && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // Skips finishing when the activity is already closing, for
                                // example after the user left during the write.
                                if (!isFinishing()) {
                                    finishWithResult(RESULT_CANCELED);
                                }
                            }
                        });
                        return;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    try {
                        // The callbacks wrap their work in runOnUiThread because they touch the
                        // dialog, the session profile and the activity result.
                        AvatarUploader.uploadAvatar(context, file.getAbsolutePath(), new AvatarUploader.UploadCallback() {

                            @Override
                            public void onSuccess(final String url) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        UserSession session = UserSession.getInstance();
                                        UserProfile profile = session.getProfile();
                                        // The thumbnail form goes into the avatar field and the
                                        // returned URL itself into the big avatar field; the
                                        // profile is saved before applyProfile runs.
                                        profile.setAvatar(buildAvatarUrl(url));
                                        profile.setBigAvatar(url); // 大头像地址
                                        session.saveProfile(profile);

                                        applyProfile(userId, profile);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(String error) {
                                com.brivanix.library.log.Logger.logError("DmAvatarSelectActivity", "updateload error");
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (null != loadingDialog && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        finishWithResult(RESULT_CANCELED);
                                    }
                                });

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while starting the upload shows the sync-failure toast only if
                        // the dialog was still showing, then opens MainActivity instead of
                        // returning a result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                if (null != loadingDialog && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    Toast.makeText(context, R.string.easemod_dev_synchro_personal_profile_fail, Toast.LENGTH_LONG).show();
                                }
                                startActivity(new Intent(context, MainActivity.class));
                                finish();
                            }
                        });
                    }
                }

            });


        } else {
            // The page index maps directly onto urls because the camera page, when present, is
            // always last.
            String avatarUrl = adapter.urls.get(avatarPager.getCurrentItem());
            UserSession session = UserSession.getInstance();
            UserProfile profile = session.getProfile();
            profile.setAvatar(buildAvatarUrl(avatarUrl));
            profile.setBigAvatar(avatarUrl); // 大头像地址
            session.saveProfile(profile);
            applyProfile(userId, profile);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled camera, gallery or crop leaves the
        // picker as it was.
        if (resultCode == RESULT_OK) {
            // For a camera result the photo was written to temp.jpg through EXTRA_OUTPUT, so that
            // file's URI is cropped rather than the intent data.
            if (requestCode == 1) {
                Uri uri = Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp.jpg"));
                cropImage(uri);
            }

            // The crop is let through with null data because it writes its output to temp2.jpg and
            // may return no intent, while the gallery result needs data for its URI.
            if (data != null || requestCode == 3) {
                if (requestCode == 2) {
                    Uri uri = data.getData();
                    cropImage(uri);
                }

                if (requestCode == 3) {
                    Bundle bundle = data != null ? data.getExtras() : null;
                    Uri uri = data != null ? data.getData() : null;
                    if (uri != null) {
                        // Read permission is granted on any URI the crop returned, but the bitmap
                        // itself is still read from temp2.jpg.
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    int flags = data != null ? data.getFlags() : 0;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(PathManager.getInstance().getCacheDir() + "/temp2.jpg");
                        FileDescriptor fd = fis.getFD();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // A bounds-only decode reads the image size without allocating pixels. An
                        // unreadable file leaves outWidth or outHeight at -1, and the method then
                        // returns without adding a page.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fd, null, options);
                        if (options.mCancel || options.outWidth == -1
                                || options.outHeight == -1) {
                            return;
                        }

                        // ThumbnailLoader picks the sample size from the bounds and the avatar
                        // dimension used for both width and height. RGB_565 then stores 2 bytes
                        // per pixel instead of ARGB_8888's 4.
                        options.inSampleSize = ThumbnailLoader.computePowerOfTwoSample(options,
                                getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size), getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size));
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                        // Adds or replaces the last pager page and rebuilds the dots.
                        adapter.setCameraBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    // Handling button clicks
    @Override
    public void onClick(View v) {
        // Gallery pick uses request code 2 and camera capture code 1. If no app resolves either
        // intent, the click does nothing.
        if (v == galleryButton) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 2);
            }
        } else if (v == takePhotoButton) {
            Intent intent = null;
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("camerasensortype", 2); // 调用前置摄像头
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 调用前置摄像头
            // The capture is written to temp.jpg, which the code 1 branch of onActivityResult then
            // sends to the crop.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance().getCacheDir(), "temp.jpg")));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }
        } else if (v == cancelButton) {
            // Finishes without setting a result, so the caller gets the default cancelled result.
            finish();
        } else if (v == setAvatarButton) {
            submitAvatar();
        }
    }

    /**
     * Pages are the URLs in order, plus one extra last page for cameraBitmap when it is set.
     * uploadAvatar and instantiateItem both rely on that page being last.
     */
    public class AvatarPagerAdapter extends PagerAdapter {
        Bitmap cameraBitmap = null;
        List<String> urls = new ArrayList<String>();
        /**
         * Number of upcoming getItemPosition calls that must still report POSITION_NONE.
         */
        private int pendingRefresh = 0;

        public void setUrls(List<String> urls) {
            // Copies the elements into its own list, so later changes to the caller's list are not
            // seen.
            this.urls.clear();
            this.urls.addAll(urls);
            updateTipIndicators(true);
            notifyDataSetChanged();
        }

        public void setCameraBitmap(Bitmap bitmap) {
            this.cameraBitmap = bitmap;
            updateTipIndicators(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 3 URLs plus a camera bitmap gives 4 pages, with the camera image at
            // position 3.
            return cameraBitmap != null ? urls.size() + 1 : urls.size();
        }

        @Override
        public boolean isViewFromObject(View paramView, Object paramObject) {
            // Pages are keyed by the ImageView that instantiateItem returns.
            return paramView == paramObject;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (cameraBitmap != null && position == getCount() - 1) {
                imageView.setImageBitmap(cameraBitmap);
            } else {
                Glide.with(DmAvatarSelectActivity.this)
                        .load(urls.get(position))
                                .a(R.color.gray_f2f2f2)
                        .into(imageView);
            }

            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Setting pendingRefresh to the new page count makes the ViewPager's following
            // getItemPosition calls answer POSITION_NONE, so existing pages are destroyed and
            // rebuilt instead of keeping stale images. With 2 URLs and a bitmap, the next 3 calls
            // do so.
            this.pendingRefresh = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (pendingRefresh > 0) {
                pendingRefresh--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }
}
