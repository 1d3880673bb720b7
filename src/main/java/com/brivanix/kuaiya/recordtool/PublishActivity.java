/*
 * Lets the user review a recorded video, pick one of three cover frames, enter a title and save
 * the result as a project before returning to the main screen. onCreate reads the project paths
 * from the intent and starts looping playback of the merged video. When the player reports it is
 * prepared, three frames are extracted into the cover directory and shown as they arrive; the
 * first one becomes the selected cover. Tapping the publish button fills the recommendation bean,
 * writes the segments through SegmentWriter, then saves a PublishProject that points at the chosen
 * cover file. Playback follows the activity lifecycle through PlaybackManager.
 */
package com.brivanix.kuaiya.recordtool;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.PlaybackManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ThumbnailExtractor;
import com.brivanix.kuaiya.VideoProgress;
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.act.MainActivity;
import com.brivanix.kuaiya.player.VideoCallback;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.mvp.model.BeanJsonUtil;
import com.brivanix.kuaiya.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.recordtool.model.CropPayload;
import com.brivanix.kuaiya.recordtool.project.PublishProject;
import com.brivanix.kuaiya.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements View.OnClickListener, VideoCallback {
    private static final String TAG = PublishActivity.class.getName();
    /**
     * Filled with the source URL and crop range at publish time, and serialized into the bean's
     * cropJson only when ThumbnailExtractor.cropSource is set.
     */
    private CropPayload cropInfo;
    private ImageView thumbView;
    private ImageView cover0View, cover1View, cover2View;
    private DmRecommendAddBean recommendBean;
    ProgressDialog progressDialog;
    /**
     * The cover thumbnail that currently shows the selection overlay; its overlay is cleared
     * whenever another cover is picked.
     */
    private ImageView selectedCoverView;
    /**
     * Index of the chosen cover; publishVideo appends it to coverDir to build the cover file path,
     * so it must match the frame numbers written by the extractor.
     */
    private int selectedCoverIndex = 0;
    Handler handler;
    EditText descInput;
    /**
     * Path prefix for cover files with no trailing separator, so with rootDir "/p" frame 1 is read
     * from "/p/cover1.jpg".
     */
    private String coverDir;
    Bitmap coverBitmap0, coverBitmap1, coverBitmap2;
    private RecordToolVideoPlayer videoPlayer;
    private String mergedVideoPath;
    private RecordProjectManager.ProjectPath projectPath;

    /**
     * Runs from onPrepared, so the player already knows the duration that is passed to the
     * extractor.
     */
    public void loadCoverFrames() {
        String videoSource = projectPath.sourceVideoPath;
        VideoProgress.ProgressListener listener = new VideoProgress.ProgressListener() {
            @Override
            public void onFileSaved(String filename) {
            }

            @Override
            public void onFrameSaved(final int frameIndex) {
                // Views may only be touched on the main thread, so each saved frame is decoded and
                // displayed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only indices 0 to 2 are handled; any other index is ignored.
                        switch (frameIndex) {
                            case 0:
                                // Frame 0 also fills the large preview and becomes the default
                                // selection, which matches the initial selectedCoverIndex of 0.
                                coverBitmap0 = BitmapFactory.decodeFile(coverDir + "0" + ".jpg");
                                cover0View.setBackground(new BitmapDrawable(coverBitmap0));
                                thumbView.setImageBitmap(coverBitmap0);
                                selectedCoverView = cover0View;
                                selectedCoverView.setImageResource(R.drawable.publish_cover);
                                break;
                            case 1:
                                coverBitmap1 = BitmapFactory.decodeFile(coverDir + "1" + ".jpg");
                                cover1View.setBackground(new BitmapDrawable(coverBitmap1));
                               break;
                            case 2:
                                coverBitmap2 = BitmapFactory.decodeFile(coverDir + "2" + ".jpg");
                                cover2View.setBackground(new BitmapDrawable(coverBitmap2));
                                break;
                        }
                    }
                });
            }

            @Override
            public void onProgress(float progress) {

            }
        };
        // The duration is divided with integer division, so 12500 becomes 12 and any remainder is
        // dropped.
        ThumbnailExtractor.extractCovers(videoSource, coverDir, getVideoDuration() / 1000, listener);
    }

    /**
     * Returns 0 when PlaybackManager throws IllegalStateException, for example while the player is
     * in a state where the duration cannot be read.
     */
    public int getVideoDuration() {
        int duration = 0;
        try {
            duration = PlaybackManager.get(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // projectPath must be read first because coverDir, mergedVideoPath and the bean fields all
        // derive from it.
        projectPath = intent.getParcelableExtra("path");

        coverDir = projectPath.rootDir + File.separator + "cover";
        mergedVideoPath = projectPath.rootDir + File.separator + "finalMerge.mkv";
        setContentView(R.layout.activity_publish);
        StatusBarUtils.setColor(this, "#080B1E");
        this.thumbView = (ImageView) findViewById(R.id.iv_thumb);
        cover0View = (ImageView) findViewById(R.id.cover0);
        cover1View = (ImageView) findViewById(R.id.cover1);
        cover2View = (ImageView) findViewById(R.id.cover2);
        descInput = (EditText) findViewById(R.id.et_desc);
        findViewById(R.id.back).setOnClickListener(this);
        cover0View.setOnClickListener(this);
        cover1View.setOnClickListener(this);
        cover2View.setOnClickListener(this);
        handler = new Handler();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        videoPlayer = (RecordToolVideoPlayer) findViewById(R.id.video);
        // The merged file is an .mkv, so the player is switched to that mode before setUp receives
        // the path.
        videoPlayer.setMkvMode(true);
        videoPlayer.setUp(mergedVideoPath, new Object[0]);
        videoPlayer.getBackButton().setVisibility(View.GONE);
        videoPlayer.getStartButton().setVisibility(View.GONE);
        videoPlayer.getStartCenterButton().setVisibility(View.GONE);

        videoPlayer.setLooping(true);
        videoPlayer.setVisibility(View.VISIBLE);
        // Registering this activity as the callback is what makes onPrepared start cover
        // extraction.
        videoPlayer.setVideoAllCallBack(this);
        videoPlayer.setLockLand(true);
        videoPlayer.setRotateViewAuto(false);
        videoPlayer.startPlayback();
        recommendBean = new DmRecommendAddBean();
        // Starts at 0 and is replaced with the real duration when the publish button is tapped.
        recommendBean.duration = 0;
        recommendBean.sourceUrl = projectPath.extras.getString("sourceUrl");
        recommendBean.kid = projectPath.extras.getString("kid");
        recommendBean.rid = projectPath.extras.getString("rid");
        recommendBean.fileName = projectPath.extras.getString("fname");
        recommendBean.thumbUrl = projectPath.extras.getString("thumbUrl");
        // The crop range is read as longs from the extras and later copied into cropInfo for the
        // crop JSON.
        recommendBean.cropStart = projectPath.extras.getLong("cropStart");
        recommendBean.cropDuration = projectPath.extras.getLong("cropDuration");
        cropInfo = new CropPayload();
        setupTitleBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlaybackManager.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackManager.resume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlaybackManager.release(this);
    }

    private void setupTitleBar() {
        ((TextView) findViewById(R.id.center_title)).setText(R.string.publish_title);
        Button publishButton = (Button) findViewById(R.id.public_icon);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cropJson stays unset when there is no crop source, so a non-cropped video
                // publishes without crop data.
                if (ThumbnailExtractor.cropSource != null) {
                    cropInfo.a = recommendBean.sourceUrl;
                    cropInfo.b = recommendBean.cropStart;
                    cropInfo.c = recommendBean.cropDuration;
                    recommendBean.cropJson = new Gson().toJson(cropInfo);
                }
                recommendBean.duration = getVideoDuration();
                // An empty title shows a long toast and stops; only a non-empty title reaches
                // publishVideo.
                if (!descInput.getText().toString().equals("")) {
                    recommendBean.title = descInput.getText().toString();
                    publishVideo();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PublishActivity.this, "标题不能为空", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies each bundle entry into a JSON object by wrapping its value with JSONObject.wrap; a
     * key whose put throws JSONException is skipped, so the result can hold fewer keys than the
     * bundle.
     */
    private JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
            }
        }
        return json;
    }

    private void publishVideo() {
        // The dialog cannot be cancelled, so the user waits until SegmentWriter reports
        // completion.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.wait_to_upload), false);
        // Pauses playback through PlaybackManager before the segment files are written.
        onPause();
        SegmentWriter.write(projectPath.outputDir, true, new SegmentWriter.Callback() {
            @Override
            public void onComplete() {
                // The save and navigation are skipped when the activity was destroyed while
                // writing, since the dialog and intent need a live activity.
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                    PublishProject project = new PublishProject();
                    project.title = recommendBean.title;
                    project.rootDir = projectPath.rootDir;
                    project.gifPath = projectPath.outputDir + File.separator + "result.gif";
                    // Example: with selectedCoverIndex 2 and rootDir "/p", the cover path is
                    // "/p/cover2.jpg".
                    project.coverPath = coverDir + selectedCoverIndex + ".jpg";
                    project.videoPath = mergedVideoPath;
                    // The bean is saved as JSON next to the project extras so the project holds
                    // the full publish data.
                    project.beanJson = BeanJsonUtil.toJson(recommendBean, false).toString();
                    project.extrasJson = bundleToJson(projectPath.extras).toString();
                    RecordProjectManager.getInstance().saveProject(project, null);
                    Intent intent = new Intent(PublishActivity.this, MainActivity.class);
                    // Tells MainActivity to open on the user's own page after the project is
                    // saved.
                    intent.putExtra("jumpToMy", true);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Each cover case acts only after its bitmap has been decoded, so tapping a cover that
            // has not arrived yet changes nothing.
            case R.id.cover0:
                if (coverBitmap0 != null) {
                    thumbView.setImageBitmap(coverBitmap0);
                    selectedCoverIndex = 0;
                    if (selectedCoverView != null) {
                        // The overlay is removed from the previous selection before it is drawn on
                        // the new one, so only one cover shows the marker.
                        selectedCoverView.setImageDrawable(null);
                    }
                    selectedCoverView = cover0View;
                    selectedCoverView.setImageResource(R.drawable.publish_cover);
                }
                break;
            case R.id.cover1:
                if (coverBitmap1 != null) {
                    thumbView.setImageBitmap(coverBitmap1);
                    selectedCoverIndex = 1;
                    if (selectedCoverView != null) {
                        selectedCoverView.setImageDrawable(null);
                    }
                    selectedCoverView = cover1View;
                    selectedCoverView.setImageResource(R.drawable.publish_cover);
                }
                break;
            case R.id.cover2:
                if (coverBitmap2 != null) {
                    thumbView.setImageBitmap(coverBitmap2);
                    selectedCoverIndex = 2;
                    if (selectedCoverView != null) {
                        selectedCoverView.setImageDrawable(null);
                    }
                    selectedCoverView = cover2View;
                    selectedCoverView.setImageResource(R.drawable.publish_cover);
                }
                break;
        }
    }

    /**
     * Apart from onPrepared, every VideoCallback method here is empty, so those player events
     * change nothing on this screen.
     */
    @Override
    public void onReset() {

    }

    @Override
    public void onPrepared(String url, Object... objects) {
        // The player handles its own prepared state before cover extraction begins.
        videoPlayer.handlePrepared();
        loadCoverFrames();
    }

    @Override
    public void onClickStartIcon(String url, Object... objects) {

    }

    @Override
    public void onClickStartError(String url, Object... objects) {

    }

    @Override
    public void onClickStop(String url, Object... objects) {

    }

    @Override
    public void onClickStopFullscreen(String url, Object... objects) {

    }

    @Override
    public void onClickResume(String url, Object... objects) {

    }

    @Override
    public void onClickResumeFullscreen(String url, Object... objects) {

    }

    @Override
    public void onClickSeekbar(String url, Object... objects) {

    }

    @Override
    public void onClickSeekbarFullscreen(String url, Object... objects) {

    }

    @Override
    public void onAutoComplete(String url, Object... objects) {

    }

    @Override
    public void onEnterFullscreen(String url, Object... objects) {

    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {

    }

    @Override
    public void onQuitSmallWidget(String url, Object... objects) {

    }

    @Override
    public void onEnterSmallWidget(String url, Object... objects) {

    }

    @Override
    public void onTouchScreenSeekVolume(String url, Object... objects) {

    }

    @Override
    public void onTouchScreenSeekPosition(String url, Object... objects) {

    }

    /**
     * Player errors are ignored; if preparation fails, onPrepared never runs and no cover frames
     * are loaded.
     */
    @Override
    public void onError(int i, String s, Object... objects) {

    }
}
