/*
 * Full-screen image viewer that opens on one file path from the launching intent and later
 * replaces that single page with the whole folder or media category. onCreate starts two
 * background tasks. One decodes a bitmap of the opened file into GalleryCache and then sets
 * imageLoaded. The other, LoadFilesTask, waits on that flag before it returns the list that
 * applyLoadedFiles installs in the pager. The tags map holds the user's selection, which
 * returnResult (back) and sendSelected (send) report by local broadcast. A delayed handler message
 * hides the header and footer after two seconds unless a click happened first.
 */
package com.brivanix.kuaiya.ui.activity.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.BaseActivity;
import com.brivanix.kuaiya.ui.adpt.DmCategory;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.util.FileActionUtils;
import com.brivanix.kuaiya.util.WeakHandler;
import com.brivanix.library.file.DmFileCategory;
import com.brivanix.library.file.DmLocalFileManager;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.util.ModernAsyncTask;
import com.brivanix.pic.adapter.BasePagerAdapter;
import com.brivanix.pic.cache.GalleryCache;
import com.brivanix.pic.util.DepthPageTransformer;
import com.brivanix.pic.util.GalleryBitmapUtil;
import com.brivanix.pic.widget.GalleryViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Controls whether the checkbox and footer are shown; it is cleared when opened from chat, but
     * multi mode and share mode set it back to true. initViews reads it, so it must be set before
     * initViews runs.
     */
    private boolean showSelection = true;

    private boolean multiMode;

    private final String logTag = GalleryActivity.class.getSimpleName();

    /**
     * Index of the opened file inside the loaded list, found by LoadFilesTask; it stays 0 when the
     * path is not in the list.
     */
    private int initialPosition = 0;

    /**
     * Page index tracked from adapter item changes, state restore and deletes. A nonzero value
     * here overrides initialPosition when the loaded list is applied.
     */
    private int currentPosition = 0;
    /**
     * 是否显示底部和顶部
     */
    private boolean barsVisible = true;

    private GalleryViewPager viewPager;

    private View header;

    private View footer;

    private View backButton;

    private TextView titleView;

    private TextView countView;

    private View moreButton;

    private GalleryAdapter adapter;

    private ControlsToggleListener controlsListener;

    private Handler handler;

    private DmCategory category;

    /**
     * Set by every click; while false, the delayed ToggleHandler message is allowed to hide the
     * bars.
     */
    private boolean userInteracted;

    private String filePath;

    private boolean loadFolder;

    private boolean slideshow;

    /**
     * Set on the main thread when the bitmap task ends, whether decoding worked or not;
     * LoadFilesTask polls it from its background thread.
     */
    private boolean imageLoaded = false;

    /**
     * Backs the pager: first a one-element list (the opened file or shareItem), later replaced by
     * the list LoadFilesTask returns.
     */
    private List<FileItem> items;

    private boolean fromZapya;

    /**
     * Lets applyLoadedFiles drop a result that arrives after onDestroy.
     */
    private boolean destroyed;

    /**
     * Selected items are the keys; every put in this class stores null as the value. The map is
     * sent whole as a Serializable in both broadcasts, keeping insertion order.
     */
    private LinkedHashMap<FileItem, View> tags = new LinkedHashMap<FileItem, View>();

    private CheckBox checkBox;

    private TextView multiCountView;
    private int transId;

    private AlertDialog shareDialog;
    /**
     * Non-null means share mode: selection is disabled and the footer shows an OK button that
     * opens shareDialog.
     */
    private FileItem shareItem;

    /**
     * When set, the more and share buttons are hidden, send is enabled, selection is capped at 9,
     * and the back broadcast carries this flag.
     */
    private boolean remote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        MobclickAgent.onEvent(getApplicationContext(), "OpenGallery");
        Intent intent = getIntent();
        // Defaults to true, so the folder is loaded even without a category or a VIEW action
        // unless the caller passes false.
        slideshow = intent.getBooleanExtra("slideshow", true);
        Uri data = intent.getData();
        fromZapya = intent.getBooleanExtra("fromZapya", false);
        showSelection = !intent.getBooleanExtra("fromChat", false);
        this.multiMode = intent.getBooleanExtra("multiMode", false);
        remote = intent.getBooleanExtra("remote", false);
        // Multi mode preselects the FileItems passed in the "selectInfos" bundle; equality of
        // these keys with pager items decides which pages show as checked.
        if (multiMode) {
            showSelection = true;
            // 多文件模式
            Bundle extras = intent.getBundleExtra("selectInfos");
            ArrayList<FileItem> selectInfoBinder = (ArrayList<FileItem>) extras.getSerializable("infos");
            for (FileItem info : selectInfoBinder) {
                tags.put(info, null);
            }

        }
        this.transId = intent.getIntExtra("transId", -1);
        // initViews reads showSelection, tags, remote and fromZapya, so it has to come after they
        // are read from the intent.
        initViews();
        controlsListener = new ControlsToggleListener();
        handler = new ToggleHandler(this);
        // ToggleHandler runs 2000 ms later and flips the bars, which hides them because
        // barsVisible starts true.
        handler.sendEmptyMessageDelayed(0, 2000);
        // A null path means nothing can be shown, so the activity finishes before creating the
        // adapter.
        filePath = DmLocalFileManager.getFilePath(getContentResolver(), data);
        category = intent.getParcelableExtra("category");
        if (filePath == null) {
            finish();
            return;
        } else {
            if (category != null || isViewAction() || slideshow) {
                // True when there is no category or the category is not a media one, that is, when
                // the parent folder is what LoadFilesTask lists.
                loadFolder = category == null || !category.isMediaCategory();
                new LoadFilesTask().execute();

            }
            if (isViewAction() && !fromZapya) {
                MobclickAgent.onEvent(this.getApplicationContext(), "openGalleryFromOthApp");
            }
            // Seeds the pager with just the opened item so a page can appear before LoadFilesTask
            // delivers the full list.
            items = new ArrayList<FileItem>();
            // 观看用户新拍的照片或者仅仅分享一张
            shareItem = intent.getParcelableExtra("shareItem");
            if (shareItem != null) {
                setupShareMode();
            } else {
                FileItem item = DmLocalFileManager.getFileItem(StorageFiles.fromPath(filePath),
                        new DmFileCategory(DmFileCategory.TYPE_FOLDER, 0));
                if (item != null) {
                    items.add(item);
                } else {
                    // finish() does not return here; the rest of onCreate still runs with an empty
                    // list.
                    finish();
                }
            }

        }

        // Decodes the opened file at up to 1024x1024 and stores it in GalleryCache under filePath;
        // every exception is caught and logged, so onPostExecute always runs and releases
        // LoadFilesTask.
        new ModernAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileInputStream inputStream = null;
                try {
                    final File file = StorageFiles.fromPath(filePath);
                    inputStream = new FileInputStream(file);
                    Bitmap bitmap = GalleryBitmapUtil.createImageThumbnail(getApplicationContext(), filePath,
                            inputStream, 1024, 1024);
                    GalleryCache.getInstance(getApplicationContext()).getCache().addBitmapToCache(filePath, bitmap);
                } catch (Exception e) {
                    Logger.logErrorWithException("Gallery", "create bmp failed", e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                imageLoaded = true;
                super.onPostExecute(result);
            }
        }.execute();
        adapter = new GalleryAdapter(this, items);
        adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

            @Override
            public void onItemChange(int currentPosition) {
                // Guards against a position past the end of the list, which can happen once items
                // has been replaced or shortened.
                if (currentPosition < items.size()) {
                    GalleryActivity.this.currentPosition = currentPosition;
                    FileItem item = items.get(GalleryActivity.this.currentPosition);
                    // Keeps the checkbox in step with whether the newly shown item is in tags.
                    checkBox.setChecked(tags.keySet().contains(item));
                }

            }
        });
        adapter.setClickListener(controlsListener);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        // Converts 10 dp to pixels; for example, a density of 2.0 gives a 20 px gap between pages.
        viewPager.setPageMargin((int) (10 * getResources().getDisplayMetrics().density));
        // The depth transition and window hardware acceleration are applied only on API 14 and
        // above, and only when the app setting does not disable hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !AppSettings.getInstance().isHardwareDisabled()) {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Share mode shows only shareItem; LoadFilesTask may still replace the list if it was started
     * in onCreate.
     */
    private void setupShareMode() {
        showSelection = true;
        items.add(shareItem);
        applyShareViews();
        createShareDialog();
    }

    /**
     * Applies the share mode views; also called after the layout is re-inflated.
     */
    private void applyShareViews() {
        TextView send = (TextView) findViewById(R.id.multi_transfer);
        send.setVisibility(View.VISIBLE);
        send.setText(R.string.common_ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show();
            }
        });
        moreButton.setVisibility(View.GONE);
        findViewById(R.id.share).setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);
        findViewById(R.id.send).setVisibility(View.VISIBLE);

        multiCountView.setVisibility(View.INVISIBLE);
        checkBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Both buttons only dismiss the dialog. The dismiss is posted to the handler and skipped if
     * the activity is finishing by the time it runs.
     */
    private void createShareDialog() {
        DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
        builder.setTitleText(getString(R.string.dm_dialog_share_title));
        builder.setMessageText(getString(R.string.dm_dialog_share_message));
        builder.setPositiveButtonText(this.getResources().getString(R.string.dm_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    shareDialog.dismiss();
                                }

                            }
                        });
                    }
                });
        builder.setNegativeButtonText(this.getResources().getString(R.string.dm_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    shareDialog.dismiss();
                                }

                            }
                        });
                    }
                });
        shareDialog = builder.create();

    }

    /**
     * Rebinds every view field with findViewById. Calling it again after setContentView points the
     * fields at the new views and reattaches the listeners.
     */
    private void initViews() {
        viewPager = (GalleryViewPager) findViewById(R.id.viewer);
        header = findViewById(R.id.header);
        footer = findViewById(R.id.footer);
        backButton = findViewById(R.id.back);
        moreButton = findViewById(R.id.more);
        titleView = (TextView) findViewById(R.id.title);
        countView = (TextView) findViewById(R.id.count);
        findViewById(R.id.cb_parent).setOnClickListener(this);
        multiCountView = (TextView) findViewById(R.id.multi_count);

        // The count badge shows the preselected count and is hidden when nothing is selected.
        if (tags != null) {
            multiCountView.setText("" + tags.size());
            if (tags.size() == 0) {
                multiCountView.setVisibility(View.INVISIBLE);
            }

        }
        checkBox = (CheckBox) findViewById(R.id.checkbox);

        if (!showSelection) {
            checkBox.setVisibility(View.INVISIBLE);
        }
        checkBox.setOnClickListener(this);
        backButton.setOnClickListener(this);
        header.setOnClickListener(this);
        footer.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        TextView shareView = (TextView) findViewById(R.id.share);
        shareView.setOnClickListener(this);
        if (remote) {
            moreButton.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);

        }
        viewPager.setOnPageChangeListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        // The send button stays invisible unless the viewer was opened with fromZapya, though it
        // keeps its click listener.
        if (!fromZapya) {
            findViewById(R.id.send).setVisibility(View.INVISIBLE);
        }
        if (!showSelection) {
            footer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int pos = viewPager.getCurrentItem();
        setContentView(R.layout.gallery_main);
        initViews();
        if (shareItem != null) {
            applyShareViews();
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pos, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pager position is saved; the file list is rebuilt by onCreate and
        // LoadFilesTask.
        outState.putInt("position", viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Storing it in currentPosition also makes applyLoadedFiles open this page instead of the
        // file's own index.
        currentPosition = savedInstanceState.getInt("position");
        viewPager.setCurrentItem(currentPosition, false);
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter data and the list, and empties the whole GalleryCache, not just this
        // activity's entries.
        super.onDestroy();
        destroyed = true;
        if (adapter != null) {
            adapter.setData(null);
        }
        if (items != null) {
            items.clear();
        }
        GalleryCache.getInstance(getApplicationContext()).getCache().clearCache();
    }

    @Override
    public void onBackPressed() {
        // returnResult broadcasts the selection with send=false and calls finish().
        super.onBackPressed();
        returnResult();
    }

    /**
     * Removes the MediaStore images row whose _data column equals the path. It runs on the shared
     * task executor, and any failure is ignored.
     */
    private void deleteMediaFile(final String path) {
        ExecutorHolder.taskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                } catch (Exception e) {
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        userInteracted = true;
        switch (v.getId()) {
            case R.id.back:
                returnResult();
                break;
            case R.id.cb_parent:
                toggleSelect();
                break;
            case R.id.checkbox:
                // The checkbox already flipped itself; restore it so toggleSelect sees the old state.
                checkBox.toggle();
                toggleSelect();
                break;
            case R.id.send:
                // Send only acts in remote mode; otherwise the click is ignored.
                if (remote) {
                    sendSelected();
                }
                break;
            case R.id.share:
                final int position = viewPager.getCurrentItem();
                if (position >= 0 && position < items.size()) {
                    // Runs file action 8 on the current item. A result of -100 is handled as the
                    // item having been removed: it is dropped from items and tags, its MediaStore
                    // row is deleted, and the pager moves to the previous page. For example,
                    // deleting page 3 shows page 2, and deleting page 0 stays on page 0.
                    FileActionUtils.handleFileAction(this, items.get(position), 8,
                            new FileActionUtils.ActionCallback() {

                                @Override
                                public void onResult(int actionId, String resultMessage) {
                                    if (actionId == -100) {
                                        if (position < items.size()) {
                                            FileItem removed = items.remove(position);
                                            tags.remove(removed);
                                            multiCountView.setText("" + tags.size());
                                            multiCountView.setVisibility(tags.size() == 0 ? View.INVISIBLE : View.VISIBLE);
                                            if (removed != null && !removed.isDirectory()) {
                                                deleteMediaFile(removed.path);
                                            }
                                            int pos = position - 1;
                                            if (pos < 0) {
                                                pos = 0;
                                            }
                                            setCurrentPage(pos);
                                        }
                                    }

                                }
                            }, null, -1);

                }
                break;
            default:
                break;
        }

    }

    /**
     * Decides by the checkbox state before the click: unchecked adds the current item and checked
     * removes it. The badge is then updated to the tag count and hidden at zero.
     */
    private void toggleSelect() {
        if (shareItem != null) {
            // 分享模式下不能选择
            return;
        }
        if (!checkBox.isChecked()) {
            // In remote mode at most 9 items can be selected; with 9 already tagged, a tenth
            // attempt only shows the limit toast.
            if (remote && tags.size() >= 9) {
                Toast.makeText(
                        getApplicationContext(),
                        String.format(getResources().getString(R.string.image_seletct_max),
                                9), Toast.LENGTH_SHORT).show();
                return;
            }
            // 没有被选中
            try {
                tags.put(items.get(viewPager.getCurrentItem()), null);
                checkBox.setChecked(true);
            } catch (Exception e) {
            }

        } else {
            tags.remove(items.get(viewPager.getCurrentItem()));
            checkBox.setChecked(false);

        }
        multiCountView.setText(String.valueOf(tags.size()));
        if (tags.size() == 0) {
            multiCountView.setVisibility(View.INVISIBLE);
        } else {
            multiCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the selection and category on the local broadcast action with send=false, so the
     * receiver can keep the selection without sending it. The activity then finishes.
     */
    private void returnResult() {
        Intent intent = new Intent("com.brivanix.kuaiya.gallery.infos");
        Bundle bundle = new Bundle();
        bundle.putSerializable("infos", tags);
        bundle.putSerializable("category", category);
        intent.putExtra("infos", bundle);
        intent.putExtra("send", false);
        intent.putExtra("remote", remote);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
    }

    /**
     * Needs at least one loaded item and one selection; otherwise it shows a toast and stays open.
     * On success it broadcasts with send=true and finishes; unlike returnResult, it adds no remote
     * extra.
     */
    private void sendSelected() {
        if (items == null || items.size() == 0) {
            Toast.makeText(this, R.string.dm_data_delete_non_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        if (tags.isEmpty()) {
            Toast.makeText(this, R.string.exchange_phone_chose_nothing, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent("com.brivanix.kuaiya.gallery.infos");
            Bundle bundle = new Bundle();
            bundle.putSerializable("infos", tags);
            bundle.putSerializable("category", category);
            intent.putExtra("infos", bundle);
            intent.putExtra("send", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finish();
        }

    }

    /**
     * Flips barsVisible and slides the header up or the footer down by their own heights over 150
     * ms. The reverse slide runs when the bars return. Each view is made visible when its
     * animation starts so it can slide in, and gets its final visibility when the animation ends.
     * The footer is animated only when selection is shown. ToggleHandler calls onClick with null,
     * and the view argument is not used.
     */
    public class ControlsToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            userInteracted = true;
            barsVisible = !barsVisible;
            final TranslateAnimation headerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, barsVisible ? -1.0f
                    : 0.0f, Animation.RELATIVE_TO_SELF, barsVisible ? 0.0f : -1.0f);
            headerAnimation.setDuration(150);
            headerAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    header.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    header.setVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);
                    headerAnimation.setAnimationListener(null);
                }
            });
            final TranslateAnimation footerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, barsVisible ? 1.0f
                    : 0.0f, Animation.RELATIVE_TO_SELF, barsVisible ? 0.0f : 1.0f);
            footerAnimation.setDuration(150);
            footerAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    footer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    footer.setVisibility(barsVisible ? View.VISIBLE : View.INVISIBLE);
                    footerAnimation.setAnimationListener(null);
                }
            });
            header.startAnimation(headerAnimation);
            if (showSelection) {
                footer.startAnimation(footerAnimation);
            }
        }

        /**
         * Called by GalleryAdapter.setPrimaryItem each time the primary page changes.
         */
        public void setTitleAndCount(CharSequence title, CharSequence countstr) {
            titleView.setText(title);
            countView.setText(countstr);
        }
    }


    /**
     * Holds the activity through WeakHandler. When the delayed message arrives, it toggles the
     * bars only if getActivity still returns the activity and there has been no click.
     */
    private static class ToggleHandler extends WeakHandler<GalleryActivity> {


        public ToggleHandler(GalleryActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryActivity activity = getActivity();
            if (activity != null && !activity.userInteracted) {
                activity.controlsListener.onClick(null);
            }
        }
    }

    /**
     * Loads a media category through DmLocalFileManager.loadCategory; otherwise, for a VIEW action
     * or slideshow, it lists the opened file's parent folder. A null or failed result becomes an
     * empty list.
     */
    private class LoadFilesTask extends ModernAsyncTask<Void, Void, List<FileItem>> {

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            List<FileItem> loaded = null;
            if (category != null && category.isMediaCategory()) {
                loaded = new ArrayList<FileItem>();
                DmLocalFileManager.LocalFileResult result = DmLocalFileManager.loadCategory(getApplicationContext(), category);
                if (result != null) {
                    loaded = result.files;
                }
            } else {
                if (isViewAction() || slideshow) {
                    try {
                        File dir = StorageFiles.fromPath(filePath).getParentFile();
                        loaded = DmLocalFileManager.listFolder(dir.getPath());
                    } catch (Exception e) {
                    }

                }
            }
            if (loaded == null) {
                loaded = new ArrayList<FileItem>();
            }

            // The opened file's index is searched only while currentPosition is still 0; a
            // restored or changed page wins instead.
            if (currentPosition == 0) {
                for (int i = 0; i < loaded.size(); i++) {
                    FileItem item = loaded.get(i);
                    if (filePath != null && filePath.equals(item.path)) {
                        initialPosition = i;
                        break;
                    }
                }
            }
            // Spins in 100 ms sleeps until the bitmap task has finished, so the list is not
            // installed before the opened image is cached.
            while (!imageLoaded) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<FileItem> loaded) {
            applyLoadedFiles(loaded);
        }

        /**
         * A media category titles the pages with the camera or image string, and a folder uses the
         * parent folder's name. Either override makes the adapter show a "(n/total)" counter.
         */
        protected void applyLoadedFiles(List<FileItem> loaded) {
            if (destroyed) {
                return;
            }
            if (category != null && category.isMediaCategory()) {
                String title = null;
                if (category.isCamera()) {
                    title = getResources().getString(R.string.dm_img_title_type_camera);
                } else {
                    title = getResources().getString(R.string.dm_img_renam_type_image);
                }
                adapter.setTitleOverride(title);
            } else if (isViewAction() || slideshow) {
                adapter.setTitleOverride(StorageFiles.fromPath(filePath).getParentFile().getName());
            }
            if (currentPosition != 0) {
                initialPosition = currentPosition;
            }
            items = loaded;
            adapter.setData(loaded);
            // Setting the adapter again makes the pager rebuild its pages for the new list before
            // jumping to the start page.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(initialPosition, false);
        }

    }

    private boolean isViewAction() {
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        Logger.logDebug(logTag, "" + position);
    }

    /**
     * Reloads the pager after a deletion and moves to pos. If the list is empty, finish() is
     * called, but the remaining steps still run on the empty list. The checkbox update is skipped
     * when pos is out of range.
     */
    private void setCurrentPage(int pos) {
        if (items.isEmpty()) {
            finish();
        }
        adapter.setData(items);
        viewPager.setAdapter(adapter);
        this.currentPosition = pos;
        viewPager.setCurrentItem(this.currentPosition, false);
        if (this.currentPosition < items.size()) {
            checkBox.setChecked(tags.containsKey(items.get(this.currentPosition)));
        }

    }

}
