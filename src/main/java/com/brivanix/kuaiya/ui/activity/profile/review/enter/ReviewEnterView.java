/*
 * A tappable profile entry that, once given a ReviewEnterInfo, shows a title chosen by whether it
 * lists praised or posted videos and whose they are, and opens the matching screen on click. Only
 * for the user's own posted videos does it register a listener with the shared
 * RecordProjectManager. Project events then rescan the project items and set a status icon: a
 * point, a failure mark or nothing. setReviewEnterInfo has to run before any click, because the
 * click handler reads reviewInfo. The listener is removed again when the view leaves its window.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.enter;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.profile.praise.PraiseActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.my.MyReviewActivity;
import com.brivanix.kuaiya.ui.activity.profile.review.other.OtherReviewActivity;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectItem;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectListener;

import io.reactivex.a.d;
import io.reactivex.c_2;
import io.reactivex.e;

import java.util.Iterator;

public class ReviewEnterView extends FrameLayout {

    private TextView titleText;
    private ImageView stateImage;

    /**
     * Null until setReviewEnterInfo stores it; the click handler reads its flags on every tap.
     */
    private ReviewEnterInfo reviewInfo;
    /**
     * Both stay null unless registerProjectListener ran, which is why onDetachedFromWindow checks
     * the manager before removing the same listener instance.
     */
    private RecordProjectManager recordProjectManager;
    private ProjectListener projectListener;

    public ReviewEnterView(Context context) {
        this(context, null);
    }

    public ReviewEnterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so the layout is inflated exactly once whichever
     * constructor is used.
     */
    public ReviewEnterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_review_enter, this);
        titleText = (TextView) findViewById(R.id.textview_title);
        stateImage = (ImageView) findViewById(R.id.imageview_state);

        // Branch order matters: praise is tested first, so a praise entry on the user's own
        // profile opens PraiseActivity with self true, not MyReviewActivity.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewInfo.praise) { // 进入“点赞过的视频”
                    PraiseActivity.start(getContext(), reviewInfo.userId, reviewInfo.self, reviewInfo.male);
                } else if (reviewInfo.self) { // 进入“我发布的视频”
                    getContext().startActivity(new Intent(getContext(), MyReviewActivity.class));
                } else { // 进入“他/她发布的视频”
                    OtherReviewActivity.start(getContext(), reviewInfo.userId, reviewInfo.male);
                }
            }
        });
    }

    public void setReviewEnterInfo(ReviewEnterInfo reviewInfo) {
        this.reviewInfo = reviewInfo;
        // Six titles come from three flags: praise picks the praised or posted family, self picks
        // the "my" string, otherwise male picks his over her; praise false, self false, male false
        // gives her_review_video.
        if (reviewInfo.praise) {
            titleText.setText(reviewInfo.self ? R.string.my_praised_review : (reviewInfo.male ? R.string.his_praised_review
                    : R.string.her_praised_review));
        } else {
            titleText.setText(reviewInfo.self ? R.string.my_review_video : (reviewInfo.male ? R.string.his_review_video
                    : R.string.her_review_video));
        }

        // Other combinations never track record projects, so their status icon stays as the layout
        // defines it.
        if (!reviewInfo.praise && reviewInfo.self) {
            registerProjectListener();
        }
    }

    private void registerProjectListener() {
        recordProjectManager = RecordProjectManager.getInstance();
        // A repeated setReviewEnterInfo would otherwise leave two listeners registered, each
        // updating this view.
        if (projectListener != null) {
            recordProjectManager.removeListener(projectListener);
        }

        projectListener = new ProjectListener() {
            @Override
            public void onProjectsLoaded() {
            }

            @Override
            public void onProjectStateChanged(final RecordProject project) {
                // A change to state 2 shows the point icon directly without rescanning; post
                // queues the image change on the view's UI thread.
                if(project.state == 2) {
                    ReviewEnterView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageView(0);
                        }
                    });
                }
            }

            // Adds, removals and updates can change which item decides the icon, so each triggers
            // a full rescan.
            @Override
            public void onProjectAdded(RecordProject project) {
                refreshState();
            }

            @Override
            public void onProjectRemoved(int id) {
                refreshState();
            }

            @Override
            public void onProjectUpdated(RecordProject record) {
                refreshState();
            }
        };

        recordProjectManager.addListener(projectListener);
    }

    /**
     * Scans the project items in order and emits one code: 0 at the first item in state 2, 1 at
     * the first item in state 3 or higher, and 2 when none qualifies. The first qualifying item
     * wins, so states [1, 4, 2] yield 1. The callback at the end passes the code to setImageView.
     */
    private void refreshState() {
        c_2.a(new e<Integer>() {
            @Override
            public void a(io.reactivex.d<Integer> emitter) {
                try {
                    Iterator<RecordProjectItem> iterator = recordProjectManager.getProjectItems().iterator();
                    while (iterator.hasNext()) {
                        RecordProjectItem item = iterator.next();
                        if (item.state == 2) { //状态为2，显示提示点
                            emitter.a(0);
                            emitter.h_();
                            return;
                        } else if (item.state >= 3) { //状态不小于3，显示失败图标
                            emitter.a(1);
                            emitter.h_();
                            return;
                        }
                    }

                    emitter.a(2);
                    emitter.h_();

                } catch (Exception | Error e) {
                    // A failure during the scan is only logged and no code is emitted, so the icon
                    // keeps its previous state.
                    e.printStackTrace();
                }
            }
        })
                .b(io.reactivex.c.a.a())
                .a(io.reactivex.android.b.a.a())
                .a(new d<Integer>() {
                    @Override
                    public void a(Integer value) {

                        setImageView(value);
                    }
                });
    }

    /**
     * Code 0 shows the point icon, 1 shows the failure icon, and any other value hides the image.
     */
    private void setImageView(int state) {
        try {
            if (state == 0) {
                stateImage.setImageResource(R.drawable.video_icon_com_point);
                stateImage.setVisibility(VISIBLE);
            } else if (state == 1) {
                stateImage.setImageResource(R.drawable.video_icon_com_fail);
                stateImage.setVisibility(VISIBLE);
            } else {
                stateImage.setVisibility(GONE);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (recordProjectManager != null) {
            recordProjectManager.removeListener(projectListener);
        }
    }
}
