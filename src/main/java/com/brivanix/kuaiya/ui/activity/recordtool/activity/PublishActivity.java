/*
 * Builds a publishable record project from a finished recording: it extracts six cover frames from
 * the project video, lets the user pick one, type a one-line title and set a score, then packages
 * everything into a RecordProject. onCreate reads the project path and segment list from the
 * intent, fills recommendBean from the project's extras and starts cover extraction. The
 * extraction callback fills the cover views on the UI thread as each frame is decoded. The publish
 * button checks the title and the chosen cover file; uploadAndPublish then encodes the GIF, builds
 * the project and its JSON payloads and, after an optional mobile-data prompt, saves the project
 * and opens MainActivity. selectedIndex, recordInfo and recommendBean are written by the click and
 * seek-bar handlers and read when GIF encoding completes.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.Callbacks;
import com.brivanix.kuaiya.FfmpegHelper;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.interfaces.Logger2;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.GifFrameSaver;
import com.brivanix.kuaiya.ui.activity.recordtool.Wiget.RecordToolVideoPlayer;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.ui.dialog.videoscore.ScoreResources;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.context.AppContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import lorbefen.media.model.MiniVideoInfo;

public class PublishActivity extends BaseWhiteActivity implements View.OnClickListener, Logger2 {
    private static final String TAG = PublishActivity.class.getName();
    /**
     * Carries rootDir, videoPath, gifDir and an extras Bundle; read from the intent's "path" extra
     * in onCreate and used by every later step.
     */
    private RecordProjectManager.ProjectPath projectPath;

    private DmRecommendAddBean recommendBean;
    /**
     * Not a directory despite the name: it is rootDir plus "/cover", so appending an index gives
     * files such as rootDir/cover3.jpg beside the other project files.
     */
    private String coverDir;
    private String mergedVideoPath;
    /**
     * Index 0 to 5 of the chosen cover; starts at 0 to match the cover that extraction marks
     * first, and forms the cover file name checked before publishing.
     */
    private int selectedIndex = 0;
    TextView publishButton;
    private ImageView thumbView;
    private ImageView cover0View;
    private ImageView cover1View;
    private ImageView cover2View;
    private ImageView cover3View;
    private ImageView cover4View;
    private ImageView cover5View;
    /**
     * View currently carrying the selection mark, kept so the mark can be cleared when another
     * cover is picked.
     */
    private ImageView selectedCover;
    private String cropVideoPath;
    ProgressDialog uploadDialog;
    /**
     * Each bitmap stays null until its frame has been decoded; a tap on a cover whose bitmap is
     * null does nothing.
     */
    Bitmap coverBitmap0;
    Bitmap coverBitmap1;
    Bitmap coverBitmap2;
    Bitmap coverBitmap3;
    Bitmap coverBitmap4;
    Bitmap coverBitmap5;
    private RecordToolVideoPlayer videoPlayer;
    Handler uiHandler;
    private ArrayList<MiniVideoInfo> miniInfos;
    /**
     * Serialized with Gson into recommendBean.data once the GIF is ready.
     */
    private com.brivanix.kuaiya.ui.activity.recordtool.util.CropParams recordInfo;
    private TextView scoreTip;

    private ImageView stateImage;
    private TextView stateText;
    private TextView scoreText;
    private SeekBar seekBar;
    /**
     * Becomes true only after the user drags the seek bar; while false the published score is -1
     * rather than the default shown on screen.
     */
    private boolean scoreTouched;
    /**
     * Cached display width in pixels; 0 means it has not been measured yet.
     */
    private int screenWidth;

    /**
     * Asks FfmpegHelper for 6 frames of projectPath.videoPath, passing the duration divided by
     * 1000 with integer truncation (12500 becomes 12). Only integer values from the listener are
     * used: each value 0 to 5 names the frame file just written, and any other value is ignored.
     */
    public void extractCovers(int duration) {
        Callbacks.ValueListener listener = new Callbacks.ValueListener() {

            @Override
            public void onStringValue(String value) {
                
            }

            @Override
            public void onIntValue(int value) {
                // Decoding and view updates are moved to the UI thread because the thread that
                // calls the listener is not fixed here.
                PublishActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (value) {
                            // The first frame also fills the large preview and gets the selection
                            // mark, so a cover is chosen before the user taps any.
                            case 0:
                                coverBitmap0 = BitmapFactory.decodeFile(coverDir + "0.jpg");
                                cover0View.setBackground(new BitmapDrawable(coverBitmap0));
                                thumbView.setImageBitmap(coverBitmap0);
                                selectedCover = cover0View;
                                selectedCover.setImageResource(R.drawable.record_sign_pitch_sel_small);
                                break;
                            case 1:
                                coverBitmap1 = BitmapFactory.decodeFile(coverDir + "1.jpg");
                                cover1View.setBackground(new BitmapDrawable(coverBitmap1));
                                break;
                            case 2:
                                coverBitmap2 = BitmapFactory.decodeFile(coverDir + "2.jpg");
                                cover2View.setBackground(new BitmapDrawable(coverBitmap2));
                                break;
                            case 3:
                                coverBitmap3 = BitmapFactory.decodeFile(coverDir + "3.jpg");
                                cover3View.setBackground(new BitmapDrawable(coverBitmap3));
                                break;
                            case 4:
                                coverBitmap4 = BitmapFactory.decodeFile(coverDir + "4.jpg");
                                cover4View.setBackground(new BitmapDrawable(coverBitmap4));
                                break;
                            case 5:
                                coverBitmap5 = BitmapFactory.decodeFile(coverDir + "5.jpg");
                                cover5View.setBackground(new BitmapDrawable(coverBitmap5));
                                break;
                        }
                    }
                });
            }

            @Override
            public void onFloatValue(float value) {

            }
        };
        FfmpegHelper.generateCovers(projectPath.videoPath, coverDir, duration / 1000, 6, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The project path must be present, since coverDir and the other paths below are derived
        // from its rootDir at once.
        projectPath = getIntent().getParcelableExtra("path");
        miniInfos = (ArrayList<MiniVideoInfo>) getIntent().getSerializableExtra("miniInfos");
        coverDir = projectPath.rootDir + File.separator + "cover";
        mergedVideoPath = projectPath.rootDir + File.separator + "finalMerge.mkv";
        cropVideoPath = projectPath.rootDir + File.separator + "cropvideo.mp4";
        setContentView(R.layout.activity_publish);
        StatusBarUtils.setStatusBarColor(this, "#080B1E");
        thumbView = (ImageView) findViewById(R.id.iv_thumb);
        cover0View = (ImageView) findViewById(R.id.cover0);
        cover1View = (ImageView) findViewById(R.id.cover1);
        cover2View = (ImageView) findViewById(R.id.cover2);
        cover3View = (ImageView) findViewById(R.id.cover3);
        cover4View = (ImageView) findViewById(R.id.cover4);
        cover5View = (ImageView) findViewById(R.id.cover5);
        descEdit = (EditText) findViewById(R.id.et_desc);
        findViewById(R.id.back).setOnClickListener(this);
        // Keeps the title on one line by stripping newlines on every change.
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 标题不允许换行
                String content = descEdit.getText().toString();
                // For "ab\ncd" this gives "abcd"; setText re-enters onTextChanged, but the second
                // pass finds no newline and does not set the text again.
                String maxStr = content.replace("\n", "");
                if (!content.equals(maxStr)) {
                    descEdit.setText(maxStr);
                }
                // Moves the cursor to the end after every change, including right after the text
                // was replaced.
                descEdit.setSelection(descEdit.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cover0View.setOnClickListener(this);
        cover1View.setOnClickListener(this);
        cover2View.setOnClickListener(this);
        cover3View.setOnClickListener(this);
        cover4View.setOnClickListener(this);
        cover5View.setOnClickListener(this);
        uiHandler = new Handler();
        int screenPortraitWidth = getResources().getDisplayMetrics().widthPixels;
        videoPlayer = (RecordToolVideoPlayer) findViewById(R.id.video);
        videoPlayer.setMkvMode(2);
        videoPlayer.setMkvMode(1);

        // Collects the publish payload; duration stays 0 here and is replaced from the intent's
        // "duration" extra when publishing.
        recommendBean = new DmRecommendAddBean();
        recommendBean.duration = 0;
        recommendBean.sourceUrl = projectPath.extras.getString("sourceUrl");
        recommendBean.kid = projectPath.extras.getString("kid");
        recommendBean.rid = projectPath.extras.getString("rid");
        recommendBean.fileName = projectPath.extras.getString("fname");
        recommendBean.thumbUrl = projectPath.extras.getString("thumbUrl");
        recommendBean.cropStart = projectPath.extras.getLong("cropStart");
        recommendBean.cropDuration = projectPath.extras.getLong("cropDuration");

        // cropDuration is a long narrowed to int before extractCovers divides it by 1000.
        extractCovers((int) recommendBean.cropDuration);


        recordInfo = new com.brivanix.kuaiya.ui.activity.recordtool.util.CropParams();

        initPublishButton();
        initScoreViews();

        // Logs the page view with the file name and rid as a JSON memo; a JSON error only prints a
        // stack trace.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", recommendBean.fileName);
            jsonObject.put("id", recommendBean.rid);
            EventFlowManager.recordEventWithMemo(this, "QJ-150-0011", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void initScoreViews() {
        scoreTip = (TextView) findViewById(R.id.tv_score_tip);
        // Fills the hint with the intent's "name" extra through the publish_score_tip format
        // string.
        final Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String name = bundle.getString("name");
            scoreTip.setText(String.format(getString(R.string.publish_score_tip), name));

        }
        stateImage = (ImageView) findViewById(R.id.imageview_state);
        stateText = (TextView) findViewById(R.id.textview_state);
        scoreText = (TextView) findViewById(R.id.textview_score);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Every change, whether user-made or programmatic, redraws the score; only a user change
        // sets scoreTouched.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateScore(progress);
                if (!scoreTouched && fromUser) {
                    scoreTouched = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The default goes through updateScore without setting scoreTouched, so an untouched bar
        // still publishes -1.
        updateScore(ScoreResources.getDefaultScore());
    }

    /**
     * Shows score/10 as text (75 becomes "7.5"), syncs the bar, and slides the label so its centre
     * sits over the thumb, treating score as a 0 to 100 share of the bar's width.
     */
    private void updateScore(int score) {
        stateImage.setImageResource(ScoreResources.getEggResId(score));
        stateText.setText(ScoreResources.getEggStateText(score));
        scoreText.setText(String.valueOf(score / 10f));
        seekBar.setProgress(score);
        ensureScreenWidth();
        // The label is taken as 85dp wide, and the bar's usable width assumes equal left and right
        // padding.
        int scoreWidth = FileUtils.dipToPx(85f, getResources());
        int paddings = seekBar.getPaddingLeft();
        int seekBarEffectWidth = screenWidth - 2 * paddings;
        // Example with screenWidth 1080, padding 40 and scoreWidth 255: usable width is 1000, so
        // score 75 gives 40 + 750 - 127 = 663.
        int preferedLeft = paddings + (int) (seekBarEffectWidth / 100f * score) - scoreWidth / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scoreText.getLayoutParams();
        // Clamped to the screen: score 0 gives -87, which becomes 0; score 100 gives 913, whose
        // right edge 1168 passes 1080, so it becomes 825.
        params.leftMargin = preferedLeft >= 0 ? preferedLeft : 0;
        if (params.leftMargin + scoreWidth > screenWidth) {
            params.leftMargin = screenWidth - scoreWidth;
        }
        scoreText.setLayoutParams(params);
    }

    /**
     * Measures the default display only once and keeps the result for later updates.
     */
    private void ensureScreenWidth() {
        if (screenWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContextHolder.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContextHolder.onDestroy(this);
    }

    /**
     * Any exception while checking counts as the file being absent.
     */
    public boolean fileExists(String path) {
        boolean result = false;
        try {
            File f = new File(path);
            if (f.exists()) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    EditText descEdit;

    private void initPublishButton() {
        publishButton = (TextView) findViewById(R.id.tv_publish);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Crop fields are copied into recordInfo only when FfmpegHelper.segmentList is
                // non-null.
                if (FfmpegHelper.segmentList != null) {
                    recordInfo.sourceUrl = recommendBean.sourceUrl;
                    recordInfo.cropStart = recommendBean.cropStart;
                    recordInfo.cropDuration = recommendBean.cropDuration;
                    recordInfo.big = getIntent().getBooleanExtra("big", false);
                }
                // Taken from the intent's "duration" extra, 0 if it is missing.
                recommendBean.duration = getIntent().getIntExtra("duration", 0);
                // Only spaces are stripped before the empty check, so a title made of spaces is
                // refused, while other whitespace counts as text.
                if (descEdit.getText().toString().replace(" ", "").equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PublishActivity.this, "标题不能为空", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } else {
                    recommendBean.title = descEdit.getText().toString();
                    recommendBean.desc = recommendBean.title;
                    // The chosen cover must exist on disk, e.g. rootDir/cover2.jpg for index 2,
                    // before anything is published.
                    if (fileExists(coverDir + selectedIndex + ".jpg")) {
                        // Disabled against repeat taps; it is enabled again only when the
                        // mobile-data prompt is cancelled.
                        publishButton.setEnabled(false);
                        uploadAndPublish();
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", recommendBean.fileName);
                            jsonObject.put("id", recommendBean.rid);
                            EventFlowManager.recordEventWithMemo(PublishActivity.this, "QJ-150-0012", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PublishActivity.this, "请选择封面图片", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Copies each extra into a JSONObject through JSONObject.wrap; a key whose put throws is left
     * out instead of failing the whole conversion.
     */
    private JSONObject bundleToJson(Bundle bundle) {
        JSONObject result = new JSONObject();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            try {
                result.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Adds the project to RecordProjectManager before MainActivity is opened with
     * extra_jump_to_review set, and then finishes this page.
     */
    private void saveProjectAndOpenMain(RecordProject project) {
        RecordProjectManager.getInstance().addProject(project, null);
        // 打开主界面
        Intent intent = new Intent(PublishActivity.this, MainActivity.class);
        intent.putExtra("extra_jump_to_review", true);
        startActivity(intent);
        finish();
    }

    private void uploadAndPublish() {
        // The progress dialog stays up while the frames in projectPath.gifDir are encoded.
        uploadDialog = ProgressDialog.show(this, null, getString(R.string.wait_to_upload), false);
        onPause();
        GifFrameSaver.encodeDirToGif(projectPath.gifDir, true, new GifFrameSaver.OnEncodeListener() {
            @Override
            public void onComplete() {
                // If the page was destroyed during encoding, nothing is built or saved.
                if (isDestroyed()) {
                    return;
                }
                uploadDialog.dismiss();
                final RecordProject project = new RecordProject();
                project.title = recommendBean.title;
                project.path = projectPath.rootDir;
                project.gifPath = projectPath.gifDir + File.separator + "result.gif";
                // Same file name the publish button checked, e.g. rootDir/cover4.jpg for index 4.
                project.coverPath = coverDir + selectedIndex + ".jpg";
               project.source = bundleToJson(projectPath.extras).toString();

                // Player type 1 stores the merged mkv path; otherwise each segment is stored with
                // its start and a path relative to rootDir, so "/p/seg1.mp4" under rootDir "/p"
                // becomes "seg1.mp4".
                if (videoPlayer.getPlayerType() == 1) {
                    project.videoPath = mergedVideoPath;
                } else if (miniInfos != null) {
                    for (int i = 0; i < miniInfos.size(); i++) {
                        project.addSegment(miniInfos.get(i).getStartPos(), miniInfos.get(i).getPath().replace(projectPath.rootDir+File.separator,""));
                    }
                }
                // For a non-empty project the recordInfo JSON gains an "ovs" array built from the
                // project; otherwise recordInfo is serialized alone.
                if (!project.isEmpty()) {
                    Gson gson = new Gson();
                    JsonElement element = gson.toJsonTree(recordInfo);
                    element.getAsJsonObject().add("ovs", project.toJsonArray());
                    recommendBean.data = gson.toJson(element);
                } else {
                    recommendBean.data = new Gson().toJson(recordInfo);
                }
                if (scoreTouched) {
                    // Parses the label text that updateScore set, so a bar at 75 publishes 7.5.
                    recommendBean.score = Float.parseFloat(scoreText.getText().toString());
                } else {
                    recommendBean.score = -1;
                }
                project.data2 = RecommendRemote.toJson(recommendBean, false).toString();
                // On a mobile connection the user must confirm before saving; without one the
                // project is saved at once.
                if (NetworkHelper.isMobileConnected(AppContext.getContext())) {

                    final DmAlertDialog.Builder dialogBuilder = new DmAlertDialog.Builder(PublishActivity.this);
                    dialogBuilder.setTitleResource(R.string.exchange_phone_dialog_prompt);
                    dialogBuilder.setMessageResource(R.string.alertdialog_message_3g);
                    dialogBuilder.setPositiveButtonResource(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveProjectAndOpenMain(project);
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.setNegativeButtonResource(R.string.common_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            publishButton.setEnabled(true);
                            dialog.dismiss();
                        }
                    });
                    // Shown through runOnUiThread so it reaches the UI thread whichever thread
                    // delivers onComplete.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogBuilder.show();
                        }
                    });
                    return;
                } else {
                    saveProjectAndOpenMain(project);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back leaves the page; each cover view maps to its own bitmap and an index from 0 to 5.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.cover0:
                setSelectedCover(coverBitmap0, 0, cover0View);
                break;
            case R.id.cover1:
                setSelectedCover(coverBitmap1, 1, cover1View);
                break;
            case R.id.cover2:
                setSelectedCover(coverBitmap2, 2, cover2View);
                break;
            case R.id.cover3:
                setSelectedCover(coverBitmap3, 3, cover3View);
                break;
            case R.id.cover4:
                setSelectedCover(coverBitmap4, 4, cover4View);
                break;
            case R.id.cover5:
                setSelectedCover(coverBitmap5, 5, cover5View);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection mark and preview to the tapped cover only if its bitmap has been
     * decoded; otherwise selectedIndex keeps its value.
     */
    private void setSelectedCover(Bitmap bitmap, int index, ImageView newSelectedView) {
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
            selectedIndex = index;
            if (selectedCover != null) {
                selectedCover.setImageDrawable(null);
            }
            selectedCover = newSelectedView;
            // The mark is set as the image while the frame is the background, so both show
            // together.
            selectedCover.setImageResource(R.drawable.record_sign_pitch_sel_small);
        }
    }

    /**
     * Hides the loading indicator and hands the segment list to the shared player when one was
     * passed in.
     */
    @Override
    public void onPrepared(String method, Object... arg) {
        videoPlayer.hideLoading();
        if (miniInfos != null) {
            AppContextHolder.getPlayer(this).setVideoInfoList(miniInfos);
        }
    }

    /**
     * The other Logger2 callbacks are left empty; this page reacts only to onPrepared.
     */
    @Override
    public void onClickStartIcon(String method, Object... arg) {

    }

    @Override
    public void onClickStartError(String method, Object... arg) {

    }

    @Override
    public void onClickStop(String method, Object... arg) {

    }

    @Override
    public void onClickBlank(String method, Object... arg) {

    }

    @Override
    public void onClickStopFullscreen(String method, Object... arg) {

    }

    @Override
    public void onClickBlankFullscreen(String method, Object... arg) {

    }

    @Override
    public void onClickResume(String method, Object... arg) {

    }

    @Override
    public void onClickResumeFullscreen(String method, Object... arg) {

    }

    @Override
    public void onClickSeekbar(String method, Object... arg) {

    }

    @Override
    public void onClickSeekbarFullscreen(String method, Object... arg) {

    }

    @Override
    public void onAutoComplete(String method, Object... arg) {

    }

    @Override
    public void onEnterFullscreen(String method, Object... arg) {

    }

    @Override
    public void onQuitFullscreen(String method, Object... arg) {

    }

    @Override
    public void onQuitSmallWidget(String method, Object... arg) {

    }

    @Override
    public void onEnterSmallWidget(String method, Object... arg) {

    }

    @Override
    public void onTouchScreenSeekVolume(String method, Object... arg) {

    }

    @Override
    public void onTouchScreenSeekPosition(String method, Object... arg) {

    }

    @Override
    public void onTouchScreenSeekLight(String method, Object... arg) {

    }

    @Override
    public void onPlayError(String method, Object... arg) {

    }

    @Override
    public void onClickStartThumb(String method, Object... arg) {

    }

}
