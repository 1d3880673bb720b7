/*
 * Records a user's part of a multi-part clip. The parts in clipDetails whose resolution equals
 * roleName are recorded with RecordMiddleware; the rest are queued in a MediaManager and played
 * between recordings. currentIndex walks through the parts: showCurrentSegment shows the camera
 * for a part to record, completeSegment and playPreviousClips play back once a part is done, and
 * nextSegment, reached by skip or the end of playback, moves on. When no part to record remains,
 * showFinishedState offers draft and publish. The clips list holds one entry per part, with
 * recorded parts replaced by their cropped files, and it is what the cache stores; horizontal
 * flings over the camera view change the recording filter.
 */
package com.brivanix.kuaiya.clip.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.record.RecordCallback;
import com.brivanix.kuaiya.clip.record.RecordMiddleware;
import com.brivanix.kuaiya.clip.cache.RecordProjectCache;
import com.brivanix.kuaiya.clip.player.MediaManager;
import com.brivanix.kuaiya.clip.player.PlaybackListener;
import com.brivanix.kuaiya.data.ClipVideoModel;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.ui.activity.profile.draft.MyDraftActivity;
import com.brivanix.kuaiya.utils.NetworkUtils;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;

import java.util.ArrayList;

public class ClipRecordActivity extends Activity implements View.OnClickListener {
    /**
     * Minimum fling speed, minimum horizontal travel and maximum vertical travel for a filter
     * swipe.
     */
    private static final int SWIPE_THRESHOLD = 120;

    public static final String EXTRA_KEY_CLIP_DETAILS = "extra_clip_details";
    public static final String EXTRA_KEY_ROLE_NAME = "extra_role_name";

    private SurfaceView previewSurface;
    private ImageView startButton;
    private View skipButton;
    private TextView cameraSwitchButton;
    private TextView viewClipButton;
    private TextView linesSwitchButton;
    private TextView linesText;
    private View recorderView;
    private EditText titleEdit;
    private View draftButton;
    private View publishButton;
    private LinearLayout indicatorLayout;
    private View deleteButton;
    private ImageView doneButton;
    private RecordingPulseAnimator pulseAnimator;

    /**
     * Index into clipDetails.parts of the part being recorded or just finished; it can reach
     * parts.length, which means no part is left.
     */
    private int currentIndex = 0;
    private GestureDetector gestureDetector;
    private RecordMiddleware recorder;
    private MediaManager player;
    private VideoClipDetails clipDetails;
    private String roleName;
    private boolean backCamera = true;
    private boolean started = false;
    private boolean active;
    /**
     * When false, the user's own lines in the subtitles are replaced by the tip_your_acting
     * prompt.
     */
    private boolean showOriginalLines = true;
    /**
     * True from the first press of the start button until done is tapped, so later presses resume
     * the same recording instead of starting a new one.
     */
    private boolean recording;
    /**
     * One entry per part in parts order, filled in buildProgressBars with each part's url;
     * recorded parts are later replaced by their cropped files.
     */
    private final ArrayList<ClipVideoModel> clips = new ArrayList<>();

    public static void launch(Context context, VideoClipDetails details, String roleName) {
        Intent intent = new Intent(context, ClipRecordActivity.class);
        intent.putExtra(EXTRA_KEY_CLIP_DETAILS, details);
        intent.putExtra(EXTRA_KEY_ROLE_NAME, roleName);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_record);
        Intent intent = getIntent();
        clipDetails = (VideoClipDetails) intent.getSerializableExtra(EXTRA_KEY_CLIP_DETAILS);
        roleName = intent.getStringExtra(EXTRA_KEY_ROLE_NAME);
        previewSurface = (SurfaceView) findViewById(R.id.surface);
        startButton = (ImageView) findViewById(R.id.start);
        skipButton = findViewById(R.id.skip);
        cameraSwitchButton = (TextView) findViewById(R.id.camera_switch);
        viewClipButton = (TextView) findViewById(R.id.view_clip);
        linesSwitchButton = (TextView) findViewById(R.id.lines_switch);
        linesText = (TextView) findViewById(R.id.lines);
        recorderView = findViewById(R.id.recorder);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        titleEdit = (EditText) findViewById(R.id.title);
        draftButton = findViewById(R.id.draft);
        publishButton = findViewById(R.id.publish);
        deleteButton = findViewById(R.id.delete);
        doneButton = (ImageView) findViewById(R.id.done);
        pulseAnimator = new RecordingPulseAnimator(findViewById(R.id.recording));

        cameraSwitchButton.setOnClickListener(this);
        viewClipButton.setOnClickListener(this);
        linesSwitchButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing starts or resumes recording and hides the buttons; releasing
                        // pauses it, so one part can be recorded over several held presses.
                        if (recording) {
                            recorder.resumeRecord();
                        } else {
                            recording = true;
                            recorder.startRecording();
                        }
                        startButton.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                        doneButton.setVisibility(View.INVISIBLE);
                        pulseAnimator.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pulseAnimator.stop();
                        startButton.setVisibility(View.VISIBLE);
                        recorder.pauseRecord();
                        deleteButton.setVisibility(View.VISIBLE);
                        // Done appears only once the total recorded duration reaches 500; below
                        // that, a toast says the recording is too short while delete stays
                        // available.
                        if (recorder.getRecordedDuration() >= 500) {
                            doneButton.setVisibility(View.VISIBLE);
                        } else {
                            showToast(R.string.tip_record_short);
                        }
                        break;
                }
                return true;
            }
        });
        // The recorder is created with the url of part 0.
        recorder = new RecordMiddleware(getApplicationContext(), (ViewGroup) recorderView,
                clipDetails.parts[0].url);
        recorder.setCallback(new RecordCallback() {
            int segmentIndex = 0;

            @Override
            public void onRecordProgress(long progress) {
                // segmentIndex keeps the index of the part that was reporting progress, so
                // onRecordComplete does not depend on currentIndex, which done increments right
                // after stopRecording.
                if (currentIndex < clipDetails.parts.length) {
                    segmentIndex = currentIndex;
                    View child = indicatorLayout.getChildAt(currentIndex);
                    // The indicator child at a part's index is a progress bar only for parts to
                    // record; other parts have a divider there.
                    if (child instanceof ProgressBar) {
                        ((ProgressBar) child).setProgress((int) progress);
                    }
                }
            }

            @Override
            public void onRecordEvent(int event, Bundle args) {

            }

            @Override
            public void onRecordComplete(int errorCode, String fullPath, String croppedPath, String tempPath,
                                         long duration) {
                if (croppedPath != null) {
                    // The cropped file replaces the part's entry in clips and is inserted into the
                    // player at the same index, so playback includes the new recording.
                    clips.set(segmentIndex, new ClipVideoModel(segmentIndex, croppedPath, false));
                    player.insertSource(segmentIndex, croppedPath);
                } else {
                    // A null croppedPath means no usable file. The toast is posted with
                    // runOnUiThread so it shows on the main thread, whichever thread delivers this
                    // callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(R.string.tip_record_failed);
                        }
                    });
                }
            }

        });
        player = new MediaManager(new PlaybackListener() {
            @Override
            public void onProgress(long currentTime) {
            }

            @Override
            public void onAllCompleted() {
                // With publish visible, the finished sequence loops while the activity is active;
                // with skip visible, playback between recordings ends by moving on to the next
                // part to record.
                if (publishButton.getVisibility() == View.VISIBLE) {
                    if (active) {
                        player.start();
                    }
                } else if (skipButton.getVisibility() == View.VISIBLE) {
                    nextSegment();
                }
            }
        });
        player.bindSurface(previewSurface);
        buildProgressBars();
        // If the user's role has part 0, recording starts at once; otherwise the other parts are
        // played first.
        if (clipDetails.parts[0].resolution.equals(roleName)) {
            showCurrentSegment();
        } else {
            playPreviousClips();
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            int filterIndex = 0;
            // Names in the order of the indices passed to setFilter; filterIndex wraps in both
            // directions.
            final int[] filterNames = {R.string.filter_normal, R.string.filter_romantic, R.string.filter_fresh,
                    R.string.filter_beauty, R.string.filter_tender, R.string.filter_classic,
                    R.string.filter_blues, R.string.filter_cool, R.string.filter_jpstyle};

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int count = filterNames.length;
                // A fling counts only while the camera view is shown, faster than the threshold,
                // with vertical travel under 120 and horizontal travel over 120.
                if (Math.abs(velocityX) > SWIPE_THRESHOLD) {
                    if (recorderView.getVisibility() == View.VISIBLE) {
                        try {
                            if (Math.abs(e2.getY() - Math.abs(e1.getY())) < SWIPE_THRESHOLD) {
                                if (e1.getX() - e2.getX() > SWIPE_THRESHOLD) {//left
                                    // A left swipe steps back with wrap-around: with nine filters,
                                    // index 0 becomes (0 + 9 - 1) % 9 = 8, and a right swipe from
                                    // 8 gives (8 + 1) % 9 = 0.
                                    filterIndex = (filterIndex + count - 1) % count;
                                    recorder.setFilter(filterIndex);
                                    showToast(filterNames[filterIndex]);
                                } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD) {//right
                                    filterIndex = (filterIndex + 1) % count;
                                    recorder.setFilter(filterIndex);
                                    showToast(filterNames[filterIndex]);
                                }
                            }
                        } catch (Exception e) {
                            // Errors while reading the events are printed and the fling is
                            // ignored.
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The start button is visible only in recording mode, or hidden while it is held with
        // recording set, so the camera preview is held only then.
        if (startButton.getVisibility() == View.VISIBLE || recording) {
            recorder.stopPreview();
        }
        player.pauseCurrent();
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (startButton.getVisibility() == View.VISIBLE || recording) {
            // Mirrors onPause, so the preview restarts only in the states where it was stopped,
            // using the last chosen camera.
            recorder.startPreview(backCamera);
        }
        player.resumeCurrent();
        active = true;
    }

    @Override
    protected void onDestroy() {
        // The recorder is released, then the player and its playback thread are stopped; onCreate
        // creates both without conditions.
        super.onDestroy();
        this.recorder.release();
        this.player.stop();
        this.player.releaseThread();
    }

    private void setControlsVisibility(int visibility) {
        cameraSwitchButton.setVisibility(visibility);
        viewClipButton.setVisibility(visibility);
        linesSwitchButton.setVisibility(visibility);
        startButton.setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every callback of the gesture listener returns false, so the detector only watches the
        // stream and touches still reach the start button and other views.
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_switch:
                bounceView(cameraSwitchButton);
                backCamera = !backCamera;
                recorder.switchCamera(backCamera);
                // The label names the camera in use after the toggle.
                cameraSwitchButton.setText(backCamera ? R.string.camera_back : R.string.camera_front);
                break;
            case R.id.cancel:
                onBackPressed();
                break;
            case R.id.delete:
                AlertDialogHelper.showAlert(this, R.string.msg_delete_record, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // After the last recorded piece is deleted, delete and done are hidden
                            // for an empty recording and done alone for one under 500, the same
                            // rule used on release.
                            recorder.deleteLastPart2();
                            int duration = (int) recorder.getRecordedDuration();
                            if (duration == 0) {
                                deleteButton.setVisibility(View.INVISIBLE);
                                doneButton.setVisibility(View.INVISIBLE);
                            } else if (duration < 500) {
                                doneButton.setVisibility(View.INVISIBLE);
                            }
                            if (currentIndex < clipDetails.parts.length) {
                                View child = indicatorLayout.getChildAt(currentIndex);
                                if (child instanceof ProgressBar) {
                                    ProgressBar bar = (ProgressBar) child;
                                    // The bar only moves back, never forward, so it drops to the
                                    // duration left after the deletion.
                                    if (duration < bar.getProgress()) {
                                        bar.setProgress(duration);
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case R.id.done:
                // Ends this part: the recorder is stopped, the subtitles are cleared, and
                // completeSegment moves on to playback.
                recording = false;
                recorder.stopRecording();
                linesText.setText("");
                completeSegment();
                break;
            case R.id.draft:
                saveDraft();
                break;
            case R.id.lines_switch:
                bounceView(linesSwitchButton);
                showOriginalLines = !showOriginalLines;
                linesSwitchButton.setText(showOriginalLines ? R.string.original_lines_off : R.string.original_lines_on);
                updateSubtitles();
                break;
            case R.id.publish:
                onPublishClicked();
                break;
            case R.id.skip:
                nextSegment();
                break;
            case R.id.view_clip:
                VideoPlayDialog.showVideoPlayer(this, clipDetails.url, clipDetails.duration);
                break;
        }
    }

    /**
     * Shows the camera and recording controls for the part at currentIndex, or the finished state
     * once currentIndex has passed the last part.
     */
    private void showCurrentSegment() {
        if (currentIndex < clipDetails.parts.length) {
            setControlsVisibility(View.VISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            // With five parts, indices 0 to 2 get the next icon and indices 3 and 4 the ok icon.
            if (currentIndex < clipDetails.parts.length - 2) {
                doneButton.setImageResource(R.drawable.record_icon_next_dis);
            } else {
                doneButton.setImageResource(R.drawable.record_icon_ok_dis);
            }
            recorderView.setVisibility(View.VISIBLE);
            recorder.startPreview(backCamera);
            updateSubtitles();
        } else {
            showFinishedState();
        }
    }

    /**
     * Steps past currentIndex to the next part whose resolution equals roleName; currentIndex ends
     * at parts.length when none is left.
     */
    private void nextSegment() {
        player.pauseCurrent();
        currentIndex++;
        while (currentIndex < clipDetails.parts.length
                && !clipDetails.parts[currentIndex].resolution.equals(roleName)) {
            currentIndex++;
        }
        showCurrentSegment();
    }

    private void playPreviousClips() {
        if (currentIndex < clipDetails.parts.length) {
            // Playback begins at source currentIndex - 1, or at 0 on the first part, and the
            // subtitles are cleared while it plays.
            player.playAt(currentIndex > 0 ? currentIndex - 1 : 0);
            linesText.setText("");
        } else {
            showFinishedState();
        }
    }

    /**
     * Leaves recording mode: the camera preview is stopped and hidden and skip is shown. Playback
     * follows, and its end calls nextSegment through onAllCompleted.
     */
    private void completeSegment() {
        currentIndex++;
        recorder.stopPreview();
        doneButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        recorderView.setVisibility(View.INVISIBLE);
        setControlsVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        playPreviousClips();
    }

    /**
     * Hides the recording controls and skip, shows the title field's parent with draft and
     * publish, and starts looping playback of the whole sequence.
     */
    private void showFinishedState() {
        setControlsVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        ((View) titleEdit.getParent()).setVisibility(View.VISIBLE);
        draftButton.setVisibility(View.VISIBLE);
        publishButton.setVisibility(View.VISIBLE);
        linesText.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        player.start();
    }

    private void bounceView(View view) {
        // Grows the view to 110% around its bottom-left corner over 250 ms; without fillAfter it
        // snaps back when the animation ends.
        ScaleAnimation animation = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(250);
        view.startAnimation(animation);
    }

    private void addDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(0xFF313131);
        // Zero width with weight 1 lets the divider take its weighted share of the indicator row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        indicatorLayout.addView(divider, params);
    }

    private void buildProgressBars() {
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < clipDetails.parts.length; i++) {
            // Every part adds exactly one child to indicatorLayout, so child i belongs to part i
            // and getChildAt(i) returns the bar just inflated.
            if (clipDetails.parts[i].resolution.equals(roleName)) {//need to record
                inflater.inflate(R.layout.progress_clip_record, indicatorLayout);
                ProgressBar bar = (ProgressBar) indicatorLayout.getChildAt(i);
                bar.setMax((int) clipDetails.parts[i].duration);
            } else {
                addDivider();
                // Only parts that are not recorded enter the player here; recorded parts are
                // inserted later in onRecordComplete.
                player.addSource(clipDetails.parts[i].url);//preview clip
            }
            clipDetails.parts[i].width=clipDetails.parts[i].width.replace("\\n", "\n");//turn escaped "\n" into real line breaks
            // The third constructor argument is true for these initial entries and false for the
            // recorded ones set in onRecordComplete.
            clips.add(new ClipVideoModel(i, clipDetails.parts[i].url, true));
        }
    }

    private void onPublishClicked() {
        final String title = titleEdit.getEditableText().toString().trim();
        // A title is required. On Wi-Fi the clip is published directly, on another connection only
        // after the user confirms, and with no network a toast is shown.
        if (TextUtils.isEmpty(title)) {
            showToast(R.string.tip_clip_title);
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (NetworkUtils.isWifi(this)) {
                publishClip(title);
            } else {
                AlertDialogHelper.showAlert(this, R.string.tip_publish_with_mobile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            publishClip(title);
                        }
                    }
                });
            }
        } else {
            showToast(R.string.network_unavailable);
        }
    }

    private void publishClip(String title) {
        // Both buttons are disabled first so a repeated tap cannot store the project twice.
        publishButton.setClickable(false);
        draftButton.setClickable(false);
        DmRecommendAddBean bean = buildBean(title);
        RecordProjectCache.getInstance().addProject(bean, clips);
        openUserActings();
        finish();
    }

    private void openUserActings() {
        startActivity(new Intent(this, UserActingActivity.class).putExtra("key_user_id",
                getCurrentUserId()).putExtra("key_is_my_actings", true));
    }

    /**
     * Saves without a network check. A progress dialog stays up until the cache reports
     * completion; then the draft list opens and this activity finishes.
     */
    private void saveDraft() {
        String title = titleEdit.getEditableText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToast(R.string.tip_clip_title);
        } else {

            publishButton.setClickable(false);
            draftButton.setClickable(false);
            DmRecommendAddBean bean = buildBean(title);
            final ProgressDialog progress = ProgressDialog.show(this, "",
                    getString(R.string.tip_saving_draft));
            progress.setOwnerActivity(this);
            RecordProjectCache.getInstance().addProjectWithCallback(bean, clips, new RecordProjectCache.ConvertCallback() {
                @Override
                public void onComplete() {
                    progress.dismiss();
                    startActivity(new Intent(ClipRecordActivity.this, MyDraftActivity.class));
                    finish();
                }
            });
        }
    }

    private DmRecommendAddBean buildBean(String title) {
        DmRecommendAddBean bean = new DmRecommendAddBean();
        // The numeric category and clipId are stored as strings, and the title fills both title
        // and desc.
        bean.category = String.valueOf(clipDetails.category);
        bean.title = title;
        bean.desc = title;
        bean.thumbUrl = clipDetails.thumbnail;
        bean.clipId = String.valueOf(clipDetails.clipId);
        return bean;
    }

    private String getCurrentUserId() {
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        // Falls back to an empty string when no user is logged in or the id is empty.
        return user != null && !TextUtils.isEmpty(user.userId) ? user.userId : "";
    }

    private void showToast(int message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void updateSubtitles() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String me = getString(R.string.me),
                prompt = showOriginalLines ? null : getString(R.string.tip_your_acting);
        ForegroundColorSpan span;
        // Shows the lines around the current part: with five parts and currentIndex 2 it covers
        // parts 1 to 3, and for the last part, index 4, it covers parts 3 and 4.
        int start = currentIndex > 0 ? currentIndex - 1 : currentIndex;
        int end = (currentIndex == clipDetails.parts.length - 1) ? currentIndex + 1 : currentIndex + 2;
        for (int i = start; i < end; i++) {
            int from = builder.length();
            if (roleName.equals(clipDetails.parts[i].resolution)) {//who am i
                // The user's current line is drawn in red, their other lines in opaque white, and
                // other speakers in translucent white.
                span = new ForegroundColorSpan(currentIndex == i ? 0xFFFA4A5C : 0xFFFFFFFF);
                builder.append(me).append(": ").append(showOriginalLines ? clipDetails.parts[i].width : prompt);
            } else {
                span = new ForegroundColorSpan(0xB3FFFFFF);
                builder.append(clipDetails.parts[i].resolution).append(": ").append(clipDetails.parts[i].width);
            }
            builder.append('\n');
            // The span runs from the start of this line through its newline.
            builder.setSpan(span, from, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        linesText.setText(builder);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before discarding the recording session.
        AlertDialogHelper.showAlert(this, R.string.msg_cancel_record, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        });
    }

}
