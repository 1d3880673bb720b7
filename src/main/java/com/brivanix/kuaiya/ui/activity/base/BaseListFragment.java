/*
 * Abstract list fragment that adds pull-to-refresh, a load-more footer and lazy empty and
 * network-error placeholders to a RecyclerView. Subclasses supply createAdapter and fetchData.
 * fetchData must finish by calling setData, appendData, loadFromJson or onLoadError, because those
 * clear the loading flag. onViewCreated finds the views, wraps the adapter in a
 * LoadingWrapperAdapter and starts the first fetch. Pull-to-refresh, the footer's load-more and
 * retry, and a type-4 TypedData event all lead back to requestData. Two shared flags steer this:
 * loading allows one fetch at a time, and refreshing decides whether results replace the list or
 * are added to it.
 */
package com.brivanix.kuaiya.ui.activity.base;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.TypedData;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.ui.view.HcSwipeRefreshLayout;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.ui.view.recyclerview.LoadingWrapperAdapter;
import com.brivanix.library.context.AppContext;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseListFragment<T> extends Fragment {
    protected HeaderFooterAdapter<T> adapter;

    protected ItemChildListener childListener;
    /**
     * True during the first load and a pull refresh; setData then replaces the items rather than
     * adding them, and clears the flag.
     */
    protected boolean refreshing = false;
    protected DmRecyclerView recyclerView;
    protected HcSwipeRefreshLayout refreshLayout;
    protected RecyclerView.LayoutManager layoutManager;
    protected LoadingWrapperAdapter loadMoreWrapper;
    protected Handler handler;
    protected RequestManager requestManager;

    /**
     * Count of items received since the last refresh: reset in refresh() and raised in setData. It
     * is not read here and is left for subclasses.
     */
    protected int loadedCount = 0;

    /**
     * Set before every fetchData call and cleared by setData, loadFromJson and onLoadError; while
     * true, requestData starts no new fetch.
     */
    protected boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }


    /**
     * An overriding layout must still hold swipe_refresh_layout, recyclerview,
     * viewstub_network_error and viewstub_no_data, because those ids are looked up below.
     */
    protected int getLayoutId() {
        return R.layout.fragment_base_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        // initLayout must run before initAndLoad, since initAdapter sets the adapter on the
        // recyclerView that initRecyclerView finds.
        initViews();
        initLayout();
        initAndLoad();
        reportPage();
    }

    protected void initViews() {

    }

    protected void reportPage() {
        try {
            // The default empty getPageAction records no event; a subclass opts in by returning an
            // action name.
            if (!TextUtils.isEmpty(getPageAction())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", getPageAction());
                EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0003", jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getPageAction() {
        return "";
    }


    protected void initLayout() {
        initRefreshLayout();
        initRecyclerView();
    }

    private void initRefreshLayout() {
        refreshLayout = (HcSwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh, null);
        ImageView refreshIcon = (ImageView) headerView.findViewById(R.id.iv_refresh);
        ((AnimationDrawable) refreshIcon.getDrawable()).start();
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setOnPullRefreshListener(new HcSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onPullChanged(boolean pullDown) {

            }

            @Override
            public void onPullProgress(int fraction) {

            }

            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * refresh() clears the count and marks refreshing so the next result replaces the list.
     * onAfterRefresh runs as soon as requestData returns, which can be before the data arrives if
     * fetchData is asynchronous.
     */
    private void refresh() {
        refreshing = true;
        loadedCount = 0;
        onBeforeRefresh();
        requestData();
        onAfterRefresh();
    }

    protected void onBeforeRefresh() {

    }

    protected void onAfterRefresh() {

    }

    private LinearLayout noDataLayout;
    protected ImageView noDataIcon;
    protected TextView noDataText;
    private LinearLayout networkErrorLayout;
    protected ImageView networkErrorIcon;
    protected TextView networkErrorText;

    protected RecyclerView.LayoutManager createLayoutManager() {
        // Built on the application context, with vertical orientation and no reversal.
        return new LinearLayoutManager(AppContext.context, LinearLayoutManager.VERTICAL, false);
    }

    protected void initRecyclerView() {
        recyclerView = (DmRecyclerView) getView().findViewById(R.id.recyclerview);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
    }

    private void inflateNetworkError() {
        // A ViewStub can be inflated only once, so the layout is kept and reused on later calls.
        if (networkErrorLayout == null) {
            networkErrorLayout = (LinearLayout) ((ViewStub) getView().findViewById(R.id.viewstub_network_error))
                    .inflate();
            networkErrorIcon = (ImageView) networkErrorLayout.findViewById(R.id.imageview_network_error);
            networkErrorText = (TextView) networkErrorLayout.findViewById(R.id.textview_network_error);
        }
    }

    protected void setNetworkErrorVisible(boolean visible) {
        try {
            if (visible) {
                inflateNetworkError();
                networkErrorLayout.setVisibility(View.VISIBLE);
            } else {
                // Hiding never inflates the stub; if it was never shown there is nothing to hide.
                if (networkErrorLayout != null) {
                    networkErrorLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    protected void inflateNoData() {
        if (noDataLayout == null) {
            View view = getView();
            if (view != null) {
                noDataLayout = (LinearLayout) ((ViewStub) view.findViewById(R.id.viewstub_no_data)).inflate();
                noDataIcon = (ImageView) noDataLayout.findViewById(R.id.imageview_no_data);
                noDataText = (TextView) noDataLayout.findViewById(R.id.textview_no_data);
            }
        }
    }


    protected void setNoDataVisible(boolean visible) {
        try {
            if (visible) {
                inflateNoData();
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                if (noDataLayout != null) {
                    noDataLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    protected void initAndLoad() {
        // The check avoids registering twice when the view is rebuilt while the same fragment
        // instance is still registered; registration lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initAdapter();
        refreshing = true;
        // loading is set before fetchData, so a load-more or refresh arriving during the first
        // fetch is ignored by requestData.
        loading = true;
        fetchData();
    }

    // Type 4 addressed to this fragment: scroll back to the top and start a refresh
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final TypedData event) {
        if (event.type == 4) {
            // Only a visible fragment whose simple class name equals event.extra reacts, so other
            // tabs that receive the same event are left alone.
            if (event.extra.equals(this.getClass().getSimpleName()) && this.getUserVisibleHint()) {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                refreshLayout.setRefreshing(true);
            }
        }
    }

    private void initAdapter() {
        // Glide.with(this) ties image requests to this fragment; the manager is paused and resumed
        // below with the fragment's state.
        requestManager = Glide.with(this);
        adapter = createAdapter();
        loadMoreWrapper = new LoadingWrapperAdapter(getActivity(), adapter);
        loadMoreWrapper.setLoadMoreListener(new LoadingWrapperAdapter.LoadMoreListener() {
            @Override
            public void onRetry() {
                // Retry and load-more both clear refreshing so the next page is added after the
                // current items instead of replacing them.
                refreshing = false;
                reload();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                reload();
            }

        });
        recyclerView.setAdapter(loadMoreWrapper);
    }

    protected void reload() {
        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // notifyDataSetChanged rebinds the rows on return to the fragment; requestManager is
            // already set because onViewCreated runs before onResume.
            adapter.notifyDataSetChanged();
        }
        requestManager.resumeRequests();

    }


    @Override
    public void onPause() {
        super.onPause();
        requestManager.pauseRequests();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Image loading also stops while the fragment is hidden by a fragment transaction, and
        // resumes when it is shown.
        if (hidden) {
            requestManager.pauseRequests();
        } else {
            requestManager.resumeRequests();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    protected void requestData() {
        // With no connection a toast is shown, but the fetch below still proceeds if none is in
        // flight.
        if (needNetwork() && !NetworkHelper.isConnected(getContext())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
        if (!loading) {
            loading = true;
            fetchData();
        }
    }

    /**
     * Subclasses that load local data can return false to suppress the offline toast.
     */
    protected boolean needNetwork() {
        return true;
    }

    protected int getPageSize() {
        // A result shorter than this marks the last page in setData.
        return 10;
    }

    protected void loadFromJson(JSONArray array, Type listType) {
        loading = false;
        if (array != null) {
            // listType must describe a list of T for Gson. A null array only clears loading and
            // leaves the list and the refresh indicator as they were.
            ArrayList<T> list = new Gson().fromJson(array.toString(), listType);
            setData(list, false);
        }
    }

    protected abstract void fetchData();

    /**
     * data must not be null, since its size is read at once.
     */
    protected void setData(List<T> data, boolean append) {
        loading = false;
        loadedCount += data.size();
        if (refreshing) {
            // During a refresh, an empty result leaves the current items displayed.
            if (!data.isEmpty()) {
                adapter.replaceData(data);
                loadMoreWrapper.notifyDataSetChanged();
            }
        } else {
            adapter.addData(data, append);
            if (append) {
                loadMoreWrapper.notifyDataSetChanged();
            } else {
                int itemCount = adapter.getDataCount();
                // The inserted range assumes the new rows end the list: with 1 header and 20 items
                // after adding 10, insertion starts at 1 + 20 - 10 = 11 and covers 10 rows.
                loadMoreWrapper.notifyItemRangeInserted(adapter.getHeaderCount() + itemCount - data.size(), data.size());
            }
        }
        if (refreshing) {
            refreshLayout.setRefreshing(false);
            refreshing = false;
        }
        setNetworkErrorVisible(false);
        if (adapter.getData().size() == 0) {
            setNoDataVisible(true);
        } else {
            setNoDataVisible(false);
        }
        // With page size 10, a 4-item page added to a list that now holds 24 shows the end footer.
        // A first page of 4 hides the footer, since it is under the threshold. A full page of 10
        // shows the loading footer.
        if (data.size() < getPageSize()) {
            if (adapter.getData().size() >= getPreloadThreshold()) {
                loadMoreWrapper.showEnd();
            } else {
                loadMoreWrapper.hideFooter();
            }
        } else {
            loadMoreWrapper.showLoading();
        }
        // An empty adapter never shows a footer, whatever the checks above chose.
        if (adapter.isEmpty()) {
            loadMoreWrapper.hideFooter();
        }
    }

    protected void appendData(List<T> data) {
        // Passes append=true, so the whole wrapper is notified rather than a single inserted
        // range.
        setData(data, true);
    }

    /**
     * Minimum list size at which a short page shows the end footer instead of hiding it; defaults
     * to one page.
     */
    protected int getPreloadThreshold() {
        return getPageSize();
    }

    protected void onLoadError() {
        // No-op once the fragment is detached, since placeholder work needs the activity and its
        // views.
        if (getActivity() == null) {
            return;
        }
        loading = false;
        if (refreshing) {
            refreshLayout.setRefreshing(false);
            refreshing = false;
        }
        setNetworkErrorVisible(false);
        setNoDataVisible(false);
        // With no items, the footer is hidden and the no-data or the network-error placeholder is
        // shown, depending on connectivity. With items, they stay and the footer offers a retry
        // that calls reload().
        if (adapter.getData().size() == 0) {
            loadMoreWrapper.hideFooter();
            if (NetworkHelper.isConnected(getContext())) {
                setNoDataVisible(true);
            } else {
                setNetworkErrorVisible(true);
            }
        } else {
            loadMoreWrapper.showRetry();
        }
    }

    protected abstract HeaderFooterAdapter<T> createAdapter();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initAndLoad; Glide's manager is paused, then destroyed.
        EventBus.getDefault().unregister(this);
        requestManager.pauseRequests();
        requestManager.onDestroy();
    }
}
