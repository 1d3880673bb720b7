/*
 * Lists the signed-in user's reviews, with local record projects placed ahead of the reviews
 * loaded from the server. It keeps that list in step with record-project changes and with
 * work-success broadcasts. fetchData pages in server items, prepends local projects on a refresh,
 * and shows local projects alone when a refresh fails. Project callbacks, the broadcast receiver
 * and the loaders change the adapter and then call refreshList, which redraws, recounts items
 * still publishing and updates the status bar and empty views. Listeners registered in initAndLoad
 * and reportPage are removed in onDestroy.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.data.VideoSource;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectObserver;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.user.UserSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReviewFragment extends MyVideoListFragment {
    /**
     * Registered with ChatMessageManager in registerShareListener; its onRefresh closes the
     * hosting activity.
     */
    private ChatMessageManager.OnConnectionListener shareListener;
    // 草稿数
    private int draftCount = 0;
    // 发表数
    private int publishingCount = 0;
    private View layoutStatus;
    private TextView publishingNumText;
    private ProjectObserver projectListener;
    private EventListener eventListener;
    private BroadcastReceiver workSuccessReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_review;
    }

    @Override
    protected void initLayout() {
        View view = getView();
        layoutStatus = view.findViewById(R.id.layout_status);
        publishingNumText = (TextView) view.findViewById(R.id.textview_publishing_num);
        super.initLayout();
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        noDataIcon.setImageResource(R.drawable.mine_image_network);
        noDataText.setText(R.string.hc_self_no_data);
    }

    /**
     * The bar shows only when the list has items and draftCount plus publishingCount is above
     * zero. For example, two local projects still publishing put 2 into the publishing_count text.
     */
    private void updateStatusLayout() {
        if (layoutStatus != null) {
            if (adapter.isEmpty()) {
                layoutStatus.setVisibility(View.GONE);
            } else {
                if (draftCount + publishingCount == 0) {
                    layoutStatus.setVisibility(View.GONE);
                } else {
                    layoutStatus.setVisibility(View.VISIBLE);
                    publishingNumText.setText(getString(R.string.publishing_count, (draftCount + publishingCount)));
                }
            }
        }
    }

    @Override
    protected void initAndLoad() {
        // onResponse in fetchData calls eventListener.runAsync, so the listener must exist before
        // a response arrives; creating it ahead of super.initAndLoad covers that.
        eventListener = new EventListener();
        registerWorkSuccessReceiver();
        registerShareListener();
        super.initAndLoad();
    }

    @Override
    protected void onBeforeRefresh() {
        // Counts are zeroed and the bar hidden until refreshList recounts them for the refreshed
        // list.
        publishingCount = 0;
        draftCount = 0;
        layoutStatus.setVisibility(View.GONE);
    }

    @Override
    protected void fetchData() {
        // Nothing is requested when no user is signed in, so no response or error callback
        // follows.
        if (!UserSession.getInstance().isNotLoggedIn()) {
            // Requests one page for the current user, starting at loadedCount with getPageSize
            // items; the fourth argument is fixed at 0.
            UserApi.getRecommendsByType(UserSession.getInstance().loadCurrentUser().userId, loadedCount, getPageSize(), 0,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            // Responses that arrive after the fragment has left its activity, or
                            // that have an empty body, are dropped.
                            if (!isAdded() || TextUtils.isEmpty(response)) {
                                return;
                            }
                            JSONObject more = null;
                            try {
                                more = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only the mHasMore flag is read here, and a body that fails to parse
                            // counts as having no more pages.
                            final boolean hasMore = more != null && more.optBoolean("mHasMore", false);
                            // Gson parsing and the local-project scan run through runAsync rather
                            // than in the response callback.
                            eventListener.runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();

                                    List<VideoSource> items = new ArrayList<>();
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        // A missing files array raises a JSONException, which is
                                        // caught and leaves items empty, so this page appends
                                        // nothing.
                                        String files = object.getJSONArray("files").toString();
                                        List<RecommendModel> list =
                                                gson.fromJson(files, new TypeToken<List<RecommendModel>>() {
                                                }.getType());

                                        for (RecommendModel model : list) {
                                            items.add(new VideoSource(model));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // refreshing is read once here so that the prepend and the
                                    // later refreshList call agree, even if the field changes
                                    // before the posted runnable runs.
                                    final boolean isRefreshing = refreshing;
                                    if (isRefreshing) {
                                        List<VideoSource> draftList = loadLocalItems();
                                        // Local projects go in at index 0 so they sit ahead of the
                                        // remote items. updateLocalItem, removeItemById and the
                                        // work-success receiver rely on this order when they stop
                                        // or insert at the first remote item.
                                        items.addAll(0, draftList);
                                    }
                                    // Adapter changes are posted through handler rather than made
                                    // on the runAsync thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appendData(items);
                                            if (isRefreshing) {
                                                refreshList();
                                            }
                                            if (!hasMore) {
                                                // no more
                                                loadMoreWrapper.showNoMore();
                                            }
                                        }
                                    });
                                }
                            });

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed refresh still shows local projects: they are loaded on the
                            // io scheduler and delivered on the main thread. A failed next-page
                            // load only reports the error.
                            if (refreshing) {
                                Observable.create(new ObservableOnSubscribe<List<VideoSource>>() {
                                    @Override
                                    public void subscribe(@NonNull ObservableEmitter<List<VideoSource>> emitter)
                                            throws Exception {
                                        try {
                                            List<VideoSource> videoSources = loadLocalItems();
                                            emitter.onNext(videoSources);
                                            emitter.onComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            emitter.onError(e);
                                        }
                                    }
                                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<List<VideoSource>>() {
                                            @Override
                                            public void onSubscribe(@NonNull Disposable d) {

                                            }

                                            @Override
                                            public void onNext(@NonNull List<VideoSource> videoSources) {
                                                showItems(videoSources);
                                            }

                                            @Override
                                            public void onError(@NonNull Throwable e) {
                                                onLoadError();
                                            }

                                            @Override
                                            public void onComplete() {

                                            }

                                            // An empty local list is reported as a load error, but
                                            // refreshList still runs so the empty views and status
                                            // bar are updated.
                                            public void showItems(List<VideoSource> items) {
                                                if (!items.isEmpty()) {
                                                    appendData(items);
                                                } else {
                                                    onLoadError();
                                                }
                                                refreshList();
                                            }
                                        });
                            } else {
                                onLoadError();
                            }
                        }
                    });
        }
    }

    /**
     * Projects from the manager are wrapped in manager order, skipping projects whose data is not
     * tracked. This runs on background threads.
     */
    private List<VideoSource> loadLocalItems() {
        // projectManager is assigned in reportPage, so this scan needs reportPage to have run
        // first.
        List<ProjectBase> projects = projectManager.getProjects();
        List<VideoSource> list = new LinkedList<>();
        for (ProjectBase project : projects) {
            if (!RecommendRemote.isTypeZero(project.data)) {
                continue;
            }
            list.add(new VideoSource(project));
        }
        return list;
    }

    @Override
    protected void reportPage() {
        super.reportPage();
        // Each project callback maps to one list change. Updates rewrite fields in place, status
        // changes and removals drop the item by row id, and additions insert at the top; onCleared
        // changes nothing.
        projectListener = new ProjectObserver() {

            @Override
            public void onProjectUpdated(RecordProject project) {
                updateLocalItem(project);
            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onStatusChanged(int id) {
                removeItemById(id);
            }

            @Override
            public void onProjectRemoved(RecordProject project) {
                removeItemById(project.rowId);
            }

            @Override
            public void onProjectAdded(RecordProject project) {
                addLocalProject(project);
            }
        };
        // The same listener object is removed from the manager in onDestroy.
        projectManager = RecordProjectManager.getInstance();
        projectManager.addListener(projectListener);
    }

    private void updateLocalItem(final RecordProject project) {
        // Only projects whose data2 passes isTypeZero are handled, and all other updates are
        // ignored.
        if (!RecommendRemote.isTypeZero(project.data2)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<VideoSource> items = getCurrentItems();
                boolean needRefresh = false;
                // Only the leading local items are scanned, stopping at the first remote one,
                // because local items are kept ahead of remote ones.
                for (VideoSource byIdItem : items) {
                    if (byIdItem.remote != null) {
                        // 不向下寻找
                        break;
                    }
                    ProjectBase p = byIdItem.localProject;
                    if (p.rowId == project.rowId) {
                        // The snapshot holds the same VideoSource objects as the adapter, so
                        // writing p's fields changes the item that is shown. The resid is copied
                        // only when the status is 1.
                        p.status = project.status;
                        p.progress = project.progress;
                        if (project.status == 1) {
                            p.resid = project.resid;
                        }
                        reportProjectEvent(p, project);
                        needRefresh = true;
                        break;
                    }
                }
                // Only a matched item triggers notifyDataSetChanged and refreshList, and neither
                // runs once the fragment is detached.
                if (needRefresh && !isDetached()) {
                    adapter.notifyDataSetChanged();
                    refreshList();
                }
            }
        });
    }

    /**
     * Status 1 logs QJ-150-0014 with the name and rid parsed from data2, and status 3 or above
     * logs QJ-150-0016 with the title and resid. Statuses 2 and below 1 log nothing. A
     * JSONException while building the memo is printed and that event is skipped.
     */
    private void reportProjectEvent(ProjectBase p, RecordProject project) {
        try {
            if (project.status == 1) {
                JSONObject jo = new JSONObject();
                DmRecommendAddBean bean = RecommendRemote.parseRecommend(project.data2);
                jo.put("name", bean.name);
                jo.put("id", bean.rid);
                EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0014", jo.toString());
            } else if (project.status >= 3) {
                JSONObject jo = new JSONObject();
                jo.put("name", project.title);
                jo.put("id", project.resid);
                EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0016", jo.toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first leading local item with this row id. If nothing matches before the first
     * remote item, the list is untouched and refreshList is not called.
     */
    private void removeItemById(final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<VideoSource> items = getCurrentItems();
                VideoSource copy = null;
                for (VideoSource p : items) {
                    if (p.remote != null) {
                        // 不向下寻找
                        break;
                    }
                    if (p.localProject.rowId == id) {
                        copy = p;
                        break;
                    }
                }
                if (copy != null) {
                    adapter.removeItem(copy);
                    refreshList();
                }
            }
        });
    }

    /**
     * Like updateLocalItem, this checks data2. A copy is stored, so the list item changes only through
     * updateLocalItem's field updates.
     */
    private void addLocalProject(final RecordProject project) {
        if (!RecommendRemote.isTypeZero(project.data2)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Index 0 keeps the new local project ahead of every remote item.
                adapter.addItem(new VideoSource(project.copy()), 0);
                refreshList();
            }
        });
    }

    private void registerWorkSuccessReceiver() {
        workSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Builds a remote item from the broadcast extras; getStringExtra gives null for
                // any extra that is absent.
                RecommendModel model = new RecommendModel();
                model.resourceId = intent.getStringExtra("resid");
                model.name = intent.getStringExtra("name");
                model.gifUrl = intent.getStringExtra("gif");
                model.thumbnailUrl = intent.getStringExtra("thumbUrl");
                model.mediaUrl = intent.getStringExtra("url");
                VideoSource item = new VideoSource(model);
                // 删除待发表的，更新item
                VideoSource copy = null;
                List<VideoSource> items = getCurrentItems();
                // Unlike the other scans, this one walks the whole list. A local item with a
                // matching resid is taken for replacement, while a remote item with the same
                // resource id only gets the new media URL and stays in place.
                for (VideoSource byIdItem : items) {
                    if (byIdItem.localProject != null && TextUtils.equals(byIdItem.localProject.resid, model.resourceId)) {
                        copy = byIdItem;
                        break;
                    }
                    if (byIdItem.remote != null && TextUtils.equals(byIdItem.remote.resourceId, model.resourceId)) {
                        // resid 一致，更新url
                        byIdItem.remote.mediaUrl = model.mediaUrl;
                        copy = null;
                        break;
                    }
                }
                if (copy != null) {
                    // The decrement stops at 0. refreshList below recounts publishingCount anyway
                    // unless the fragment is detached.
                    if (publishingCount > 0) {
                        publishingCount--;
                    }
                    adapter.removeItem(copy);
                    // 插在本地作品之后
                    items = getCurrentItems();
                    int i = 0;
                    for (VideoSource byIdItem : items) {
                        if (byIdItem.remote != null) {
                            break;
                        }
                        i++;
                    }
                    adapter.addItem(item, i);
                } else {
                    // Reached both when a remote item was updated and when nothing matched;
                    // draftCount stops at 0.
                    if (draftCount > 0) {
                        draftCount--;
                    }
                }
                refreshList();
            }
        };
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process arrive; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.brivanix.groupshare.action.work.success");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(workSuccessReceiver, filter);
    }

    private void registerShareListener() {
        shareListener = new ChatMessageManager.OnConnectionListener() {

            @Override
            public void onRefresh() {
                // A refresh signal from ChatMessageManager closes the hosting activity instead of
                // reloading the list.
                getActivity().finish();
            }

            @Override
            public void onConnectionChanged(boolean connected) {

            }
        };
        ChatMessageManager.getInstance(getActivity()).addConnectionListener(shareListener);
    }

    // 当前列表的副本
    private List<VideoSource> getCurrentItems() {
        // Callers iterate this snapshot so that adapter.removeItem and addItem can run during or
        // after their scan, while the elements are still the adapter's own objects.
        return new ArrayList<>(adapter.getData());
    }

    private void refreshList() {
        // After detach nothing is redrawn or recounted.
        if (isDetached()) {
            return;
        }
        // Any Exception or Error thrown in these steps is printed and swallowed, and the steps
        // after the failing one are skipped for that call.
        try {
            loadMoreWrapper.notifyDataSetChanged();
            countPublishing();
            updateStatusLayout();
            updateEmptyViews();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    protected void updateEmptyViews() {
        // Acts only when no load is running and the list is empty; otherwise both views keep their
        // state. Both are hidden first so that exactly one ends up visible, chosen by current
        // connectivity.
        if (!loading && adapter.isEmpty()) {
            setNoDataVisible(false);
            setNetworkErrorVisible(false);
            if (NetworkHelper.isConnected(getContext())) {
                setNoDataVisible(true);
            } else {
                setNetworkErrorVisible(true);
            }
        }
    }

    private void countPublishing() {
        // Counts local items whose status is 2 or lower, including statuses below 1. For example,
        // local statuses 1, 2 and 3 give a count of 2.
        publishingCount = 0;
        // 计数
        List<VideoSource> items = getCurrentItems();
        for (VideoSource item : items) {
            if (item.localProject != null) {
                if (item.localProject.status <= 2) {
                    publishingCount++;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that a failure there does not stop the removal of the
        // project and share listeners that follows.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(workSuccessReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        projectManager.removeListener(projectListener);
        ChatMessageManager.getInstance(getActivity()).removeConnectionListener(shareListener);
    }

}
