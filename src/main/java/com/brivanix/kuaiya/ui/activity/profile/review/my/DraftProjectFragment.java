/*
 * Lists local draft projects from RecordProjectManager in the shared my-video list.
 * initProjectManager attaches an observer that reloads the list when a project is removed or
 * updated or the status changes, and onDestroy detaches it. fetchData reads the drafts on an io
 * thread and keeps those whose data passes RecommendRemote.isTypeZero. It wraps each one in a
 * VideoSource and appends the result on the main thread.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.my;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoSource;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectObserver;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.List;

public class DraftProjectFragment extends MyVideoListFragment {

    private ProjectObserver projectListener;

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.content_image_drafts);
        noDataText.setText(R.string.my_draft_empty);
    }

    @Override
    protected void initProjectManager() {
        // super must run first so projectManager is set before the listener is attached to it.
        super.initProjectManager();
        projectListener = new ProjectObserver() {
            // Clearing and adding projects leave the list as it is; only removal, status and
            // update events reload it.
            @Override
            public void onCleared() {
            }

            @Override
            public void onProjectAdded(RecordProject project) {
            }

            @Override
            public void onProjectRemoved(RecordProject project) {
                // Each change reloads the whole list through requestData rather than patching
                // single rows.
                requestData();
            }

            @Override
            public void onStatusChanged(int status) {
                requestData();
            }

            @Override
            public void onProjectUpdated(RecordProject project) {
                requestData();
            }
        };
        projectManager.addListener(projectListener);
    }

    @Override
    protected void fetchData() {
        // Reading drafts runs on Schedulers.io, and results are delivered on the Android main
        // thread, where appendData and onLoadError touch views.
        Observable.create(new ObservableOnSubscribe<List<VideoSource>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoSource>> emitter) throws Exception {
                try {
                    List<ProjectBase> list = projectManager.getDraftProjects();
                    List<VideoSource> videos = new LinkedList<>();
                    for (ProjectBase project : list) {
                        // Drafts that fail this check are left out of the list entirely.
                        if (RecommendRemote.isTypeZero(project.data)) {
                            videos.add(new VideoSource(project));
                        }
                    }
                    // The list may be empty; it is still emitted once and then completed.
                    emitter.onNext(videos);
                    emitter.onComplete();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    emitter.onError(throwable);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<VideoSource>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<VideoSource> t) {
                appendData(t);
            }

            @Override
            public void onError(Throwable e) {
                onLoadError();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected boolean needNetwork() {
        // Returning false marks this list as not needing a network connection to load.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the observer added in initProjectManager so the manager stops calling
        // requestData on a destroyed fragment.
        projectManager.removeListener(projectListener);
    }
}
