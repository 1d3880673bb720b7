/*
 * Shows a grid of performance items whose column count, empty page, item layout and data source
 * all depend on the integer actingType, which onCreateView reads from the arguments before the
 * base view is built. fetchData runs one of four async tasks chosen by type and passes the result
 * to the base list through appendData or loadFromJson, using loadedCount as the offset. The
 * fragment is also the PlayListProvider for PlayManager: a click stores selectedIndex, the play
 * screen reports played and deleted positions, and onResume applies them to the adapter. A
 * RecordProjectCache listener, registered in onViewCreated and removed in onDestroy, drives a
 * floating upload card and removes entries from the type 3 list when their project reaches status
 * 1.
 */
package com.brivanix.kuaiya.ui.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.cache.RecordProjectCache;
import com.brivanix.kuaiya.clip.ui.ClipPreviewActivity;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.image.CircleCropTransformation;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.helper.PlayManager;
import com.brivanix.kuaiya.task.LocalProjectRecommendTask;
import com.brivanix.kuaiya.task.RecommendFilesTask;
import com.brivanix.kuaiya.task.RecommendPageTask;
import com.brivanix.kuaiya.task.RecommendSearchTask;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.activity.actingplay.PlayListProvider;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectObserver;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;
import com.brivanix.kuaiya.ui.view.CircleProgress;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.library.async.AsyncRunner;
import com.brivanix.library.async.Interactor.Callback;
import com.brivanix.library.log.Logger;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表演作品列表，按 actingType 决定列数、空页面和数据来源
 */

public class ActingFragment extends BaseListFragment<RecommendModel> implements PlayListProvider {

    /**
     * Grid column count shared by the GridLayoutManager and GridSpacingDecoration. It is 2 for
     * type 1 and 3 for types 2, 3 and 4, and it stays at 2 for any other value.
     */
    private int spanCount = 2;
    /**
     * Starts at 1 and is replaced only when arguments exist. Bundle.getInt returns 0 for a missing
     * key, and 0 matches none of the type checks below.
     */
    private int actingType = 1;

    /**
     * Id of the user whose works are listed. It must be non-blank for types 2 and 4 and is left
     * null for the others.
     */
    private String actingUserId;
    private CircleCropTransformation avatarTransform;

    /**
     * Adapter position of the last clicked item, handed to PlayManager through getPlayIndex.
     */
    private int selectedIndex = 0;
    /**
     * Positions reported by the play screen while this fragment is in the background. Both lists
     * are consumed and cleared in onResume.
     */
    List<Integer> playedPositions = new ArrayList<>();
    List<Integer> deletedPositions = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the fragment. Every card update from the
     * upload observer is posted here.
     */
    private Handler uploadHandler = new Handler();
    /**
     * Set only in the type 2 branch of onCreateView, so it is false for every other type. It gates
     * the upload card, the empty-page art and the play_come_from extra.
     */
    private boolean isMyActings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Type, column count and user id are all settled here, before the base class view is
        // created.
        Bundle bundle = getArguments();
        if (bundle != null) {
            actingType = bundle.getInt("key_acting_type");
        }


        if (1 == actingType) {
            spanCount = 2;
        }

        if (2 == actingType) {
            // Type 2 needs arguments that carry a non-blank user id; otherwise creating the view
            // throws a RuntimeException.
            actingUserId = bundle.getString("key_user_id");
            if (actingUserId == null || actingUserId.trim().length() == 0) {
                throw new RuntimeException("when use TYPE_USER_ACTINGS,you should assgin the value of KEY_USER_ID");
            }
            spanCount = 3;
            isMyActings = bundle.getBoolean("key_is_my_actings");
        }
        if (3 == actingType) {
            spanCount = 3;
        }
        if (4 == actingType) {
            // Type 4 follows the same user id rule as type 2 but never reads key_is_my_actings, so
            // isMyActings stays false.
            actingUserId = bundle.getString("key_user_id");
            if (actingUserId == null || actingUserId.trim().length() == 0) {
                throw new RuntimeException("when use TYPE_USER_ACTINGS,you should assgin the value of KEY_USER_ID");
            }
            spanCount = 3;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Local projects for type 3, matched by index to the adapter items. It is null until the first
     * type 3 load succeeds and for every other type.
     */
    private List<ProjectBase> projects;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregisterListener in onDestroy.
        RecordProjectCache.getInstance().registerListener(uploadListener);
        // Needs getView() to be non-null, so it must come after super.onViewCreated.
        initUploadCard();
        // Circle crop applied to the second image in each cell, sized from 76 dp.
        avatarTransform = new CircleCropTransformation(getContext(), ScreenInfo.dpToPx(76.0F));
        Log.d("devtag", "registerListener");
    }

    /**
     * Null arguments leave the fragment with no bundle, so it keeps the default type 1.
     */
    public static ActingFragment newInstance(Bundle arguments) {
        ActingFragment fragment = new ActingFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        // Type 1 keeps whatever the base class set up. Type 4 changes only the icon.
        if (1 == actingType) {
        }
        if (2 == actingType) {
            if (isMyActings) {
                noDataIcon.setImageResource(R.drawable.mine_image_network);
                noDataText.setText(R.string.hc_self_no_data);
            } else {
                noDataIcon.setImageResource(R.drawable.others_image_network);
                noDataText.setText(R.string.hc_user_no_data);
            }

        }

        if (4 == actingType) {
            noDataIcon.setImageResource(R.drawable.content_image_network);
        }
        if (3 == actingType) {
            noDataIcon.setImageResource(R.drawable.content_image_drafts);
            noDataText.setText(R.string.my_draft_empty);
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The first column gets 2px on the left and 1px on the right, the last column the reverse,
        // and middle columns 1px on both. The first row gets a 2px top, all others 1px.
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        // spanCount was fixed in onCreateView, so the grid and the spacing decoration always agree
        // on the column count.
        return new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
    }

    @Override
    protected HeaderFooterAdapter<RecommendModel> createAdapter() {
        return new ActingAdapter(getContext());
    }

    @Override
    protected void fetchData() {
        // Each type has its own source. Type 3 loads every local project at once and then calls
        // loadMoreWrapper.showEnd(), the same call types 2 and 4 make when the server reports no more.
        if (1 == actingType) {
            RecommendFilesTask recommendFilesTask = new RecommendFilesTask();
            // Type 1 pages by loadedCount only and gets no has-more flag, so showEnd is never
            // called for it. Its result is parsed into RecommendModel objects through the
            // TypeToken.
            RecommendFilesTask.RecommendFilesRequest recommendFilesRequest = new RecommendFilesTask.RecommendFilesRequest(loadedCount);
            AsyncRunner.getInstance().execute(recommendFilesTask, recommendFilesRequest, new Callback<RecommendFilesTask.RecommendFilesResult>() {
                @Override
                public void onSuccess(RecommendFilesTask.RecommendFilesResult result) {
                    loadFromJson(result.getFiles(), new TypeToken<List<RecommendModel>>() {
                    }.getType());
                }

                @Override
                public void onFailure() {
                    onLoadError();
                }
            });
        }

        if (2 == actingType) {
            RecommendSearchTask recommendSearchTask = new RecommendSearchTask();
            // The request carries loadedCount as the offset, the base page size and the user id.
            RecommendSearchTask.RecommendSearchRequest recommendSearchRequest = new RecommendSearchTask.RecommendSearchRequest(loadedCount, getPageSize(), actingUserId);
            AsyncRunner.getInstance().execute(recommendSearchTask, recommendSearchRequest, new Callback<RecommendSearchTask.RecommendSearchResult>() {
                @Override
                public void onSuccess(RecommendSearchTask.RecommendSearchResult result) {
                    appendData(result.getRecommends());
                    if (!result.getHasMore()) {
                        loadMoreWrapper.showEnd();
                    }
                }

                @Override
                public void onFailure() {
                    onLoadError();
                }
            });
        }

        if (4 == actingType) {
            RecommendPageTask recommendPageTask = new RecommendPageTask();
            // Same paging and end handling as type 2, served by RecommendPageTask.
            RecommendPageTask.RecommendPageRequest recommendPageRequest = new RecommendPageTask.RecommendPageRequest(loadedCount, getPageSize(), actingUserId);
            AsyncRunner.getInstance().execute(recommendPageTask, recommendPageRequest, new Callback<RecommendPageTask.RecommendPageResult>() {
                @Override
                public void onSuccess(RecommendPageTask.RecommendPageResult result) {
                    appendData(result.getRecommends());
                    if (!result.getHasMore()) {
                        loadMoreWrapper.showEnd();
                    }
                }

                @Override
                public void onFailure() {
                    onLoadError();
                }
            });
        }

        if (3 == actingType) {
            LocalProjectRecommendTask localProjectRecommendTask = new LocalProjectRecommendTask();
            LocalProjectRecommendTask.LocalProjectRequest localProjectRequest = new LocalProjectRecommendTask.LocalProjectRequest();
            AsyncRunner.getInstance().execute(localProjectRecommendTask, localProjectRequest, new Callback<LocalProjectRecommendTask.LocalProjectResult>() {
                @Override
                public void onSuccess(LocalProjectRecommendTask.LocalProjectResult result) {
                    appendData(result.getRecommends());
                    loadMoreWrapper.showEnd();
                    // Stored after the items are appended, so the click handler and
                    // removeUploadedItem can look up a draft by adapter index.
                    projects = result.getProjects();
                }

                @Override
                public void onFailure() {
                    onLoadError();
                }
            });
        }
    }

    @Override
    public RecommendModel getModelAt(int position) {
        // Reads from the adapter, so the play screen sees the list after any removals onResume has
        // applied.
        return adapter.getItem(position);
    }

    @Override
    public int getPlayIndex() {
        return selectedIndex;
    }

    @Override
    public void onItemPlayed(int position) {
        // Only recorded here. The row is redrawn when onResume runs.
        playedPositions.add(position);
    }

    @Override
    public void onItemDeleted(int position) {
        // Only recorded here. onResume removes the rows in descending order.
        deletedPositions.add(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set again on every onStart, so PlayManager always holds the most recently started
        // provider.
        PlayManager.getInstance().setPlayListProvider(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removals run from the highest position down, since each removeItemAt shifts the items
        // after it.
        for (int i = 0; i < playedPositions.size(); i++) {
            // Played rows are only redrawn, not moved.
            loadMoreWrapper.notifyItemChanged(playedPositions.get(i));
        }
        // Example: reported positions [1, 4, 2] are sorted to [4, 2, 1]. Removing 4 first leaves
        // positions 2 and 1 still pointing at the items that were reported.
        Collections.sort(deletedPositions, Collections.<Integer>reverseOrder());
        for (int i = 0; i < deletedPositions.size(); i++) {
            adapter.removeItemAt(deletedPositions.get(i));
            loadMoreWrapper.notifyItemRemoved(deletedPositions.get(i));
        }
        playedPositions.clear();
        deletedPositions.clear();

        // The loading check keeps the empty page hidden while a fetch is still running.
        if (adapter.getItemCount() == 0 && !loading) {
            setNoDataVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerListener call in onViewCreated.
        RecordProjectCache.getInstance().unregisterListener(uploadListener);
        Log.d("devtag", "unregisterListener");
    }

    /**
     * One holder serves both item layouts. bind treats secondActorImage as optional and checks it
     * for null.
     */
    private class ActingViewHolder extends BaseViewHolder<RecommendModel> {
        ImageView majorActorImage;
        ImageView secondActorImage;
        TextView likeText;
        ImageView likeIcon;
        TextView reviewText;
        TextView titleText;

        public ActingViewHolder(View itemView) {
            super(itemView);
            majorActorImage = (ImageView) itemView.findViewById(R.id.major_actor);
            secondActorImage = (ImageView) itemView.findViewById(R.id.second_actor);
            likeText = (TextView) itemView.findViewById(R.id.like);
            likeIcon = (ImageView) itemView.findViewById(R.id.like_icon);
            reviewText = (TextView) itemView.findViewById(R.id.review);
            titleText = (TextView) itemView.findViewById(R.id.title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembered so getPlayIndex returns the clicked item.
                    int pos = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION when the holder has no current
                    // adapter position, for example while its item is being removed, so the click
                    // is ignored.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedIndex = pos;
                    Intent intent = new Intent(getContext(), ActingPlayActivity.class);
                    // For drafts, the project at the same index opens in the clip preview, unless
                    // RecordProjectCache already holds its path; then only a toast is shown.
                    if (actingType == 3) {
                        ProjectBase pb = projects.get(pos);
                        if (!RecordProjectCache.getInstance().isCached(pb.path)) {
                            ClipPreviewActivity.launch(getActivity(), pb.data, pb.source, pb.rowId);
                        } else {
                            ToastUtils.showToast(getContext(), R.string.video_is_uploading_now);
                        }
                    } else {
                        // play_come_from is 2 when the list shows the user's own works and 0
                        // otherwise.
                        if (isMyActings) {
                            intent.putExtra("play_come_from", 2);
                        } else {
                            intent.putExtra("play_come_from", 0);
                        }
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_stay);
                    }

                }
            });
        }

        @Override
        public void bind(RecommendModel data, int position) {
            // The thumbnail is decoded at half the cell size, skips the memory cache and keeps the
            // source on disk. Example: on a 1080 px screen, type 1 cells are 537x859, so images
            // load at 268x429.
            ItemSize halfSize = scaleItemSize(2.0);
            requestManager.load(data.thumbnailUrl).override(halfSize.width, halfSize.height).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.color.gray_EFEFEF).into(majorActorImage);
            if (secondActorImage != null) {
                requestManager.load(data.gifUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_avatar_white_bg).transform(new BitmapTransformation[]{avatarTransform}).into(secondActorImage);
            }
            likeText.setText(data.getSubCountText());
            // isSpecial alone decides the selected state of the like icon, so a recycled holder
            // never keeps the state from a previous item.
            if (data.isSpecial) {
                likeIcon.setSelected(true);
            } else {
                likeIcon.setSelected(false);
            }
            reviewText.setText(data.getWeightText());
            titleText.setText(data.name);
        }
    }

    /**
     * Item adapter that picks the layout by actingType and sizes each cell from the screen width.
     */
    private class ActingAdapter extends HeaderFooterAdapter<RecommendModel> {
        private LayoutInflater itemInflater;

        public ActingAdapter(Context context) {
            super(context);
            itemInflater = LayoutInflater.from(ActingFragment.this.getContext());
        }

        @Override
        public BaseViewHolder<RecommendModel> createItemHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    // Only view type 0 has a layout: the feeds layout for type 1 and the shared
                    // works layout for types 2, 3 and 4.
                    if (1 == actingType) {
                        view = itemInflater.inflate(R.layout.listitem_acting_feeds, parent, false);
                    }
                    if (2 == actingType
                            || 4 == actingType
                            || 3 == actingType) {
                        view = itemInflater.inflate(R.layout.listitem_my_actings, parent, false);
                    }
                    break;
                default:
                    break;
            }

            if (view != null) {
                // Width and height are set in code, so every cell keeps the 1:1.6 ratio from
                // computeItemSize whatever the layout file declares.
                ItemSize itemSize = computeItemSize();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = itemSize.width;
                params.height = itemSize.height;
                view.setLayoutParams(params);
            }
            return new ActingViewHolder(view);
        }

        @Override
        public void bindItemHolder(BaseViewHolder<RecommendModel> holder, int position) {
            // Reads the item at this adapter position.
            holder.bind(getItem(position), position);
        }
    }

    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing = 2;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Example with 3 columns: position 5 is column 2, the last column, so it gets left 1
            // and right 2. Position 1 is a middle column in the first row, so its top becomes 2.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;
            if (column == 0) {
                outRect.left = spacing;
                outRect.top = spacing / 2;
                outRect.right = spacing / 2;
                outRect.bottom = spacing / 2;
            } else if (column == spanCount - 1) {
                outRect.left = spacing / 2;
                outRect.top = spacing / 2;
                outRect.right = spacing;
                outRect.bottom = spacing / 2;
            } else {
                outRect.left = spacing / 2;
                outRect.top = spacing / 2;
                outRect.right = spacing / 2;
                outRect.bottom = spacing / 2;
            }

            // The lower bound leaves out NO_POSITION (-1). For that value -1 % spanCount is -1, so
            // such a view also takes the middle-column offsets above.
            if (position >= 0 && position < spanCount) {
                outRect.top = spacing;
            }
        }
    }

    /**
     * Immutable pixel width and height pair.
     */
    private class ItemSize {
        final int width;
        final int height;

        public ItemSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    private ItemSize computeItemSize() {
        // The divisor comes from the type, not from spanCount: 2 for type 1 and 3 otherwise. Six
        // px are taken off the width first. Example: at 1080 px, type 2 gives (1080 - 6) / 3 = 358
        // wide and (int) (358 * 1.6) = 572 high.
        int n = actingType == 1 ? 2 : 3;
        int itemWidth = (ScreenInfo.getInstance().screenWidth - 6) / n;
        return new ItemSize(itemWidth, (int) (itemWidth * 1.6));
    }

    private ItemSize scaleItemSize(double scale) {
        ItemSize baseSize = computeItemSize();
        // Both sides are divided and truncated. Example: scale 2.0 turns 358x572 into 179x286.
        return new ItemSize((int) (baseSize.width / scale), (int) (baseSize.height / scale));
    }

    /**
     * Log tag used by the upload observer.
     */
    private final String TAG = "devtag";
    private RelativeLayout uploadCard;

    /**
     * Inflated once per view against the root for its layout params, then added by hand and kept hidden
     * until an upload reports.
     */
    private void initUploadCard() {
        // Inflated again when the fragment's view has been rebuilt, because the old card still
        // belongs to the previous root.
        if (uploadCard == null || uploadCard.getParent() != getView()) {
            uploadCard = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.acting_upload_card, (ViewGroup) getView(), false);
            ((ViewGroup) getView()).addView(uploadCard);
            uploadCard.setVisibility(View.GONE);
        }
    }


    /**
     * Every UI change is posted to uploadHandler rather than done inside the observer callback.
     */
    private ProjectObserver uploadListener = new ProjectObserver() {
        @Override
        public void onProjectAdded(final RecordProject project) {
            // Progress only shows for the user's own works list and for projects whose data2
            // passes RecommendRemote.isTypeOne.
            if (isMyActings && RecommendRemote.isTypeOne(project.data2)) {
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(TAG, "projectProgressUpdate status : " + project.progress);
                        uploadCard.setVisibility(View.VISIBLE);
                        ImageView thumb = (ImageView) uploadCard.findViewById(R.id.thumb);
                        CircleProgress circleProgress = (CircleProgress) uploadCard.findViewById(R.id.upload_progress);
                        // Progress is truncated to an int for both the ring and the label; for
                        // example, 42.7 shows as 42%.
                        circleProgress.setProgress((int) project.progress);
                        TextView progressText = (TextView) uploadCard.findViewById(R.id.progress_text);
                        progressText.setText((int) project.progress + "%");
                        requestManager.load(project.coverUrl).placeholder(R.color.gray_EFEFEF).into(thumb);
                    }
                });
            }
        }

        @Override
        public void onProjectRemoved(RecordProject project) {
            if (isMyActings) {
                Logger.logDebug(TAG, "projectNew");
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadCard.setVisibility(View.VISIBLE);
                    }
                });

            }
        }

        @Override
        public void onStatusChanged(int p) {
            if (isMyActings) {
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE hides the card but keeps its space in the layout, unlike the
                        // GONE used for final upload states.
                        uploadCard.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }


        @Override
        public void onProjectUpdated(final RecordProject project) {
            // In the drafts list, a project that reaches status 1 is removed from the grid. The
            // null check covers updates that arrive before the first local load has finished.
            if (project.status == 1 && actingType == 3) {
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (projects != null) {
                            removeUploadedItem(project.path);
                        }
                    }
                });

            }
            if (isMyActings && RecommendRemote.isTypeOne(project.data2)) {
                Logger.logDebug(TAG, "projectStatusUpdate status : " + project.status);
                uploadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses 3, 4 and 5 hide the card and show a failure toast. Status 1
                        // hides it, shows a success toast and turns on refreshLayout's indicator.
                        // Any other status leaves the card unchanged.
                        switch (project.status) {
                            case 3:
                            case 4:
                            case 5:
                                uploadCard.setVisibility(View.GONE);
                                ToastUtils.showToast(getContext(), R.string.upload_failure);
                                break;
                            case 1:
                                uploadCard.setVisibility(View.GONE);
                                ToastUtils.showToast(getContext(), R.string.upload_success);
                                refreshLayout.setRefreshing(true);
                                break;
                            default:
                                break;
                        }
                    }
                });

            }
        }

        @Override
        public void onCleared() {
            Logger.logDebug(TAG, "registerDone");
        }
    };

    /**
     * Only type 3 holds projects. Adapter index i is assumed to match projects index i, and
     * the matching entry is removed from projects as well.
     */
    private void removeUploadedItem(String path) {
        if (actingType == 3) {
            // Every entry whose path matches is removed. The i-- makes the loop check the same
            // index again, because later entries shift down by one.
            for (int i = 0; i < projects.size(); i++) {
                if (path.equals(projects.get(i).path)) {
                    adapter.removeItemAt(i);
                    // Both the adapter and the wrapper are fully refreshed after each removal, so
                    // the load-more footer stays consistent.
                    adapter.notifyDataSetChanged();
                    loadMoreWrapper.notifyDataSetChanged();
                    projects.remove(i);
                    i--;
                }
            }
        }
    }

}
