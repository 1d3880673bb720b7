/*
 * Shows image or video files in a PinnedHeaderListView, grouped by a FileCategorySorter, with a
 * floating group title bar (titleLayout) and selection by item, by group or for the whole list.
 * Loaded data sits in result; refreshList hands its items and sorter to the FileCategoryAdapter.
 * Scroll callbacks record firstVisibleItem, so that when scrolling stops the group at the top
 * becomes currentGroup and drives the title bar. Selection lives in two places kept in step: the
 * adapter's selected map keyed by FileItem, and each FileGroup's selectedCount. refreshMultiBar,
 * run from onActivityCreated, builds the adapter.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.PinnedHeaderListView;
import com.brivanix.kuaiya.ui.activity.gallery.GalleryActivity;
import com.brivanix.kuaiya.ui.adpt.FileCategoryAdapter;
import com.brivanix.kuaiya.util.BitmapCache;
import com.brivanix.library.file.FileCategorySorter;
import com.brivanix.library.file.FileGroup;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.StorageFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceListFragment extends ResourceBaseFragment implements OnScrollListener, FileCategoryAdapter.OnItemClickListener {
    /**
     * The group whose title the floating bar shows. refreshList resets it to null; an idle scroll,
     * a group click or the select toggle sets it again.
     */
    protected FileGroup currentGroup;
    /**
     * 0 means the grouped display with the floating title in use; 1 means no floating title, and
     * updateTitleText and idle-scroll tracking then skip their work.
     */
    protected int headerMode = 0;
    protected RelativeLayout titleLayout;
    protected TextView titleView;
    protected TextView selectView;
    public TextView selectAllView;
    private View headerView;
    /**
     * Image display mode, 0 or 1, read from and saved to AppSettings; mode 1 shows the photos
     * title and unselects the mode switch.
     */
    private int viewMode;
    protected boolean pinHeaders;
    protected PinnedHeaderListView pinnedListView;
    /**
     * Created with each view; anything queued on it is removed in onDestroyView.
     */
    protected Handler handler;
    /**
     * Raw list position from onScroll, with header views included; getAdjustedPosition turns it
     * into a data position.
     */
    protected int firstVisibleItem = 0;
    /**
     * One listener serves the title, the group select toggle and the header's select-all control.
     */
    protected SelectClickListener clickListener = new SelectClickListener();
    /**
     * Number of header views added to pinnedListView. Data positions are list positions minus this
     * count.
     */
    protected int headerCount = 0;
    /**
     * The same object as result.sorter after refreshList, or null when there is no result; it maps
     * flat positions to group indices and group starts.
     */
    protected FileCategorySorter sorter;
    private static final String TAG2 = ResourceListFragment.class.getSimpleName();

    /**
     * Handles clicks on the floating title bar and on the image header's select-all control; the
     * clicked view's id picks the action.
     */
    class SelectClickListener implements OnClickListener {
        /**
         * The group index recorded on an idle scroll or a group click; a title click passes it to
         * onItemClick2 as type 1.
         */
        protected int clickedPosition;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.select:
                    // The per-group toggle acts only when userVisible is false.
                    if (!userVisible) {
                        if (currentGroup == null) {
                            // With no group known yet, runs the idle-scroll logic to derive one
                            // from firstVisibleItem; if that still finds none, the click does
                            // nothing.
                            onScrollStateChanged(pinnedListView, OnScrollListener.SCROLL_STATE_IDLE);
                            if (currentGroup == null) {
                                break;
                            }
                        }
                        List<FileItem> images = null;
                        // The group's items are the slice from start to start+count of
                        // result.items, so start 12 and count 5 gives indices 12 to 16; bounds
                        // that do not fit throw and end the click.
                        try {
                            images = result.items
                                    .subList(currentGroup.start, currentGroup.start
                                            + currentGroup.count);
                            if (images == null) {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                        // A fully selected group is cleared only in multi mode. Otherwise every
                        // item in it is added with a null view, since no row view is at hand, and
                        // selectedCount jumps to count.
                        if (currentGroup.isAllSelected() && multiMode) {
                            for (FileItem baseFile : images) {
                                adapter.getSelectedViews().remove(baseFile);
                            }

                            currentGroup.selectedCount = 0;
                            selectView.setText(R.string.resource_group_select_blank);
                        } else {
                            for (FileItem baseFile : images) {
                                adapter.getSelectedViews().put(baseFile, null);
                            }
                            currentGroup.selectedCount = currentGroup.count;
                            selectView.setText(R.string.resource_group_unselect_blank);
                            Logger.logDebug("yy", "lastFileGroup : address -- " + currentGroup.hashCode());
                        }
                        // Without the footer, the fragment first switches into multi mode; with
                        // the footer, only the count and the rows are refreshed.
                        if (!adapter.isFooterShown()) {
                            setMultiMode(true);
                        } else {
                            updateSelectCount(adapter.getSelectedViews().size());
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case R.id.select_all: {
                    // Needs loaded items and a sorter; otherwise the click is ignored.
                    if (result == null || result.items == null || sorter == null) {
                        return;
                    }
                    int size = result.items.size();
                    int selectedSize = adapter.getSelectedViews().size();
                    List<FileGroup> list = sorter.getGroups();
                    // Equal sizes mean everything is selected, so this toggles. With 30 items and
                    // 30 selected, it clears the map and every group count. With 28 selected, it
                    // adds the 2 missing items and fills every group. An empty list takes the
                    // clear branch.
                    if (size == selectedSize) {
                        adapter.getSelectedViews().clear();
                        for (FileGroup fileGroup : list) {
                            fileGroup.selectedCount = 0;
                        }
                    } else {
                        for (FileItem baseFile : result.items) {
                            if (!adapter.getSelectedViews().containsKey(baseFile)) {
                                adapter.getSelectedViews().put(baseFile, null);
                            }
                        }
                        for (FileGroup fileGroup : list) {
                            fileGroup.selectedCount = fileGroup.count;
                        }
                    }
                    int c = adapter.getSelectedViews().size();
                    // If the footer is already up or nothing is left selected, only the count and
                    // the rows are refreshed; otherwise the fragment enters multi mode and
                    // relabels select-all.
                    if (adapter.isFooterShown() || c <= 0) {
                        updateSelectCount(adapter.getSelectedViews().size());
                        adapter.notifyDataSetChanged();
                    } else {
                        setMultiMode(true);
                        updateSelectAllText();
                    }
                }
                break;
                case R.id.title: {
                    // A title click switches to the flat display positioned at clickedPosition.
                    onItemClick2(null, clickedPosition, 0, 1, null);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_media_list_fragment, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        pinnedListView = (PinnedHeaderListView) listView;
        // List-level click handlers are cleared; item clicks arrive instead through the adapter's
        // callback, onItemClick2.
        pinnedListView.setOnItemClickListener(null);
        pinnedListView.setOnItemLongClickListener(null);
        titleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
        titleView = (TextView) view.findViewById(R.id.title);
        selectView = (TextView) view.findViewById(R.id.select);
        titleView.setOnClickListener(clickListener);
        selectView.setOnClickListener(clickListener);
        // A flat-list category never shows the floating title bar, and headerMode is 1 when not
        // userVisible and 0 otherwise. A grouped category hides the per-group select toggle when
        // userVisible.
        if (category.isFlatList()) {
            if (!userVisible) {
                headerMode = 1;
                titleLayout.setVisibility(View.GONE);
            } else {
                headerMode = 0;
                titleLayout.setVisibility(View.GONE);
            }
        } else {
            if (userVisible) {
                selectView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> loader) {
        // Covers a reset that arrives when the adapter is absent, for example after onDestroyView
        // has set it to null.
        if(adapter!=null) {
            ((FileCategoryAdapter) adapter).setData(null, null);
        }
    }

    @Override
    public void setMultiMode(boolean multiMode) {
        super.setMultiMode(multiMode);
        // Leaving multi mode refreshes the group toggle and select-all labels, which would
        // otherwise still show the previous selection state.
        if (!multiMode) {
            updateTitleText();
            updateSelectAllText();
        }

    }

    @Override
    protected void refreshList() {
        notifyParent(false);
        // With no result, the adapter is cleared and the sorter dropped, so handlers that check
        // sorter skip their work.
        if (result == null) {
            ((FileCategoryAdapter) adapter).setData(null, null);
            sorter = null;
        } else {
            ((FileCategoryAdapter) adapter).setData(result.items, result.sorter);
            sorter = result.sorter;
            // Only image categories have the header view whose count label needs the new size.
            if (category.isImage()) {
                updateHeaderView(result.items);
            }
        }
        // The earlier group may no longer exist in the new data.
        currentGroup = null;
        if (result != null && result.items != null && result.items.size() != 0) {
            showEmptyPrompt(false);
            // The title is recomputed here only when the list sits at its top; otherwise the next
            // idle scroll does it.
            if (firstVisibleItem == 0) {
                int index = sorter.getGroupIndex(firstVisibleItem);
                // This is the start of the group after the one at position 0. If it is position 1,
                // the first group fills a single row and the title is shifted down by the pinned
                // header offset; otherwise the title sits at margin 0.
                int firstPostion = sorter.getGroupStartPosition(index+1);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                // With an image header at position 0, no data group is at the top, so currentGroup
                // stays null.
                if(headerCount==0) {
                    currentGroup = sorter.getGroup(index);
                }
                int headerOffset = (int) pinnedListView.getHeaderOffset();
                if (firstPostion ==firstVisibleItem+1) {
                    params.topMargin = headerOffset;
                } else {
                    params.topMargin = 0;
                }
                updateTitleText();
                titleLayout.setLayoutParams(params);
                titleLayout.invalidate();
            }
        } else {
            showEmptyPrompt(true);
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateHeaderView(ArrayList<FileItem> items) {
        // headerView exists only after refreshMultiBar has run for an image category.
        if (headerView == null) {
            return;
        }
        if (headerView.getVisibility() != View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
        }
        View bg = headerView.findViewById(R.id.bg);
        if (bg.getVisibility() != View.VISIBLE) {
            bg.setVisibility(View.VISIBLE);
        }
        int size = 0;
        if (items != null) {
            size = items.size();
        }
        TextView titleView = (TextView) headerView.findViewById(R.id.title);
        View switch_mode = headerView.findViewById(R.id.switch_mode_normal);
        // Mode 1 of an image category shows the photos title and unselects switch_mode_normal;
        // otherwise the image title shows with the switch selected.
        int titleRes = R.string.image_title;
        boolean selected = true;
        if (category.isImage()) {
            if (viewMode == 1) {
                selected = false;
                titleRes = R.string.dm_tab_title_photos;
            }
        }
        switch_mode.setSelected(selected);
        // The label carries the item count, so 42 items give the title followed by "( 42 )".
        titleView.setText(getString(titleRes) + "( " + size + " )");

        View switchView = headerView.findViewById(R.id.switch_mode);
        if (switchView.getVisibility() != View.VISIBLE) {
            switchView.setVisibility(View.VISIBLE);
        }
        // A tap on the switch reaches onClick, which toggles the view mode.
        switchView.setOnClickListener(this);
    }

    private void updateSelectAllText() {
        // Shows unselect only when the list is non-empty and every item is selected, as with 10 of
        // 10; 9 of 10 or an empty list keeps the select label.
        if (selectAllView != null) {
            selectAllView.setText(R.string.resource_group_select);
            if (result != null && result.items != null) {
                int size = result.items.size();
                int selectedSize = adapter.getSelectedViews().size();
                if (size != 0) {
                    if (size == selectedSize) {
                        selectAllView.setText(R.string.resource_group_unselect);
                    } else {
                        selectAllView.setText(R.string.resource_group_select);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshMultiBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs pinnedListView from onViewCreated. The header is added before setAdapter so older list
     * versions accept it.
     */
    protected void refreshMultiBar() {
        if (category.isImage()) {
            // The receiver registered here for gallery info broadcasts is unregistered in
            // onDestroyView.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(itemClickReceiver, new IntentFilter("com.brivanix.kuaiya.gallery.infos"));
            headerView = getActivity().getLayoutInflater().inflate(R.layout.media_header_layout, pinnedListView, false);
            headerView.findViewById(R.id.switch_mode_normal).setBackgroundResource(R.drawable.image_mode_selector);
            selectAllView = (TextView) headerView.findViewById(R.id.select_all);
            selectAllView.setOnClickListener(clickListener);
            // Each call adds one header and raises headerCount, which shifts data positions by
            // that amount.
            pinnedListView.addHeaderView(headerView);
            headerCount++;
            viewMode = AppSettings.getInstance().getResourceImageMode();
            // headerMode follows the stored mode: 0 stays 0 and any other value gives 1.
            if (viewMode == 0) {
                headerMode = 0;
            } else {
                headerMode = 1;
            }
        }
        adapter = createAdapter();
        ((FileCategoryAdapter) adapter).setTitleMode(viewMode);
        pinnedListView.setAdapter(adapter);
        pinnedListView.setDivider(null);
        pinnedListView.setOnScrollListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is detached from this fragment and from the adapter before the adapter releases
        // its items and is dropped.
        pinnedListView.setOnScrollListener(null);
        pinnedListView.setAdapter(null);
        pinnedListView = null;
        adapter.setFileItems(null);
        adapter.onDetach();
        adapter = null;
        // Queued handler work and the gallery receiver are cleared; exceptions from this cleanup
        // are ignored.
        try {
            handler.removeCallbacksAndMessages(null);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(itemClickReceiver);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void updateTitleText() {
        // Acts only in headerMode 0 with a known group: the toggle reads unselect when that group
        // is fully selected, and the bar is made visible.
        if (currentGroup != null && headerMode == 0) {
            selectView.setText(currentGroup.isAllSelected() ? R.string.resource_group_unselect_blank : R.string.resource_group_select_blank);
            if (titleLayout.getVisibility() != View.VISIBLE) {
                titleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private FileCategoryAdapter createAdapter() {
        // Builds an adapter only for image or video categories and returns null for any other.
        return (category.isImage() || category.isVideo()) ? new FileCategoryAdapter(getActivity(), dataManager, category,
                this, this, userVisible) : null;
    }

    @Override
    public void onItemClick2(FileItem baseFile, int index, int viewGroup,
                             int type, View view) {
        // type chooses the action: 0 toggles one item, 1 switches to the flat display at index, 2
        // switches to the grouped display at group index, 4 and 6 deselect a group, and 5 selects
        // a group; other values do nothing.
        switch (type) {
            case 0: {
                CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                if (cb != null) {
                    // b is the state the checkbox will take. Nothing happens outside multi mode,
                    // and a preview-only item opens the gallery instead.
                    boolean b = !cb.isChecked();
                    if (multiMode) {
                        if (baseFile.isPreviewOnly()) {
                            openGallery(baseFile);
                            break;
                        }
                        FileCategorySorter groupHelper = sorter;
                        if (groupHelper != null) {
                            View selectCover = view.findViewById(R.id.selector_cover);
                            int groupIndex = groupHelper.getGroupIndex(index);
                            FileGroup group = groupHelper.getGroup(groupIndex);
                            boolean change = false;
                            // When userVisible, selecting stops at getMaxSelect(): with a limit of
                            // 9 and 9 already chosen, a toast shows and nothing changes.
                            if (b) {
                                // 最多只能选择多少张
                                if (userVisible && adapter.getSelectedViews().size() >= getMaxSelect()) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            String.format(getActivity().getResources().getString(R.string.image_seletct_max), getMaxSelect()), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                adapter.getSelectedViews().put(baseFile, view);
                                group.selectedCount++;
                                // change is read after the increment, so it is true when this item
                                // fills the group, as when a group of 4 goes from 3 to 4 selected.
                                change = group.isAllSelected();
                                updateSelectCount(adapter.getSelectedViews().size());
                                cb.setChecked(b);
                                if (selectCover != null) {
                                    selectCover.setVisibility(View.VISIBLE);
                                }
                            } else {
                                adapter.getSelectedViews().remove(baseFile);
                                // Here change is read before the decrement, so it is true when the
                                // group was full and stops being so; only these crossings redraw
                                // the rows and the title.
                                change = group.isAllSelected();
                                group.selectedCount--;
                                updateSelectCount(adapter.getSelectedViews().size());
                                cb.setChecked(b);
                                if (selectCover != null) {
                                    selectCover.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (change) {
                                adapter.notifyDataSetChanged();
                                updateTitleText();
                            }
                        }
                    }
                }
            }
            break;
            case 1: {
                // Flat display: pinned headers are turned off, the title bar is hidden and the
                // list jumps to index.
                headerMode = 1;
                ((FileCategoryAdapter) adapter).setViewMode(headerMode);
                titleLayout.setVisibility(View.GONE);
                pinnedListView.setPinHeaders(false);
                pinHeaders = false;
                adapter.notifyDataSetChanged();
                pinnedListView.setSelection(index);
            }
            break;
            case 2: {
                FileCategorySorter groupHelper = sorter;
                if (groupHelper != null) {
                    currentGroup = groupHelper.getGroup(index);
                    headerMode = 0;
                    ((FileCategoryAdapter) adapter).setViewMode(headerMode);
                    pinnedListView.setPinHeaders(true);
                    adapter.notifyDataSetChanged();
                    // The group start plus headerCount gives the list position, because header
                    // views come before the data; start 20 with one header selects row 21.
                    int firstPostion = groupHelper.getGroupStartPosition(index);
                    int finalPostion = firstPostion + headerCount;
                    if (finalPostion >= 0) {
                        pinnedListView.setSelection(finalPostion);
                    }
                    clickListener.clickedPosition = index;
                    // position the pinned title once the list has laid out the new selection
                    pinnedListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Repeats the idle-scroll derivation of group, title visibility and
                            // margin for the row now at the top.
                            int flatPosition = getAdjustedPosition();
                            if (flatPosition < 0) {
                                return;
                            }
                            int index = sorter.getGroupIndex(flatPosition);
                            int firstPostion = sorter
                                    .getGroupStartPosition(index + 1);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
                                    .getLayoutParams();
                            currentGroup = sorter.getGroup(index);
                            if (titleLayout.getVisibility() != View.VISIBLE && currentGroup != null) {
                                titleLayout.setVisibility(View.VISIBLE);
                            }
                            int headerOffset = (int) pinnedListView.getHeaderOffset();
                            if (firstPostion == flatPosition + 1) {
                                params.topMargin = headerOffset;
                            } else {
                                params.topMargin = 0;
                            }
                            updateTitleText();
                            titleLayout.setLayoutParams(params);
                            titleLayout.invalidate();
                        }
                    });
                }


            }
            break;

            case 4: {
                // Deselects every item of group index and zeroes its count; type 6 below does the
                // same.
                FileGroup group = sorter.getGroup(index);
                List<FileItem> list = result.items
                        .subList(group.start, group.start
                                + group.count);
                for (FileItem baseFile2 : list) {
                    adapter.getSelectedViews().remove(
                            baseFile2);
                }
                group.selectedCount = 0;
                updateSelectCount(adapter.getSelectedViews().size());
                adapter.notifyDataSetChanged();
            }
            break;
            case 5: {
                FileGroup group = sorter.getGroup(index);
                List<FileItem> list = null;
                try {
                    // Selects the whole group; a slice that does not fit result.items ends the
                    // case with no change. Without the footer this enters multi mode; otherwise it
                    // refreshes the count and the rows.
                    list = result.items
                            .subList(group.start, group.start
                                    + group.count);
                } catch (Exception e) {
                    break;
                }
                if (list != null) {
                    for (FileItem baseFile2 : list) {
                        adapter.getSelectedViews().put(baseFile2,
                                null);
                    }
                }
                group.selectedCount = group.count;
                if (!adapter.isFooterShown()) {
                    setMultiMode(true);
                } else {
                    updateSelectCount(adapter
                            .getSelectedViews().size());
                    adapter.notifyDataSetChanged();
                }
            }
            break;
            case 6: {
                FileGroup group = sorter.getGroup(index);
                List<FileItem> list = result.items
                        .subList(group.start, group.start
                                + group.count);
                for (FileItem baseFile2 : list) {
                    adapter.getSelectedViews().remove(
                            baseFile2);
                }
                group.selectedCount = 0;
                updateSelectCount(adapter.getSelectedViews().size());
                adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    private void openGallery(FileItem baseFile) {
        // The bitmap cache is cleared before the gallery starts.
        BitmapCache.getInstance().clearCache();

        Intent intent = new Intent(getActivity().getApplicationContext(), GalleryActivity.class);
        intent.putExtra("multiMode", multiMode);
        intent.putExtra("fromMain", true);
        intent.putExtra("fromZapya", true);
        intent.putExtra("remote", userVisible);
        intent.putExtra("category", (Parcelable) category);
        intent.setData(Uri.fromFile(StorageFiles.fromPath(baseFile.path)));
        Bundle bundle = new Bundle();
        Map mapViews = adapter.getSelectedViews();
        // The selected items travel as a new ArrayList of the map's keys under "infos", in a
        // bundle stored as "selectInfos"; the views are not passed.
        bundle.putSerializable("infos", new ArrayList<>(mapViews.keySet()));
        intent.putExtra("selectInfos", bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // dataManager work runs only while the list is idle; touch scrolling and flinging pause it
        // and hide the floating title.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            dataManager.resume();
            // Group tracking runs only in headerMode 0 with data present.
            if (headerMode != 0 || sorter == null) {
                return;
            }
            int flatPosition = getAdjustedPosition();
            // A negative position means the image header row is at the top, as when
            // firstVisibleItem 0 with one header gives -1, so no group is current.
            if (flatPosition < 0) {
                currentGroup = null;
                return;
            }
            int index = sorter.getGroupIndex(flatPosition);
            // If the next group starts one row below the top row, the title is pushed down by the
            // pinned header's offset; otherwise it sits at margin 0.
            int firstPostion = sorter.getGroupStartPosition(index + 1);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
                    .getLayoutParams();
            currentGroup = sorter.getGroup(index);

            if (titleLayout.getVisibility() != View.VISIBLE && currentGroup != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            int headerOffset = (int) pinnedListView.getHeaderOffset();
            if (firstPostion == flatPosition + 1) {
                params.topMargin = headerOffset;
            } else {
                params.topMargin = 0;
            }
            titleLayout.setLayoutParams(params);
            // Remembers the group so that a title click can open it.
            clickListener.clickedPosition = index;
            updateTitleText();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.INVISIBLE);
            }
            dataManager.pause();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.INVISIBLE);
            }
            dataManager.pause();
        }
    }

    private int getAdjustedPosition() {
        if (category != null && category.isImage()) {
            // Only image categories carry a header, so only they subtract headerCount; position 5
            // with one header gives data position 4.
            return headerCount == 0 ? firstVisibleItem : firstVisibleItem - headerCount;
        }
        return firstVisibleItem;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void updateSelectCount(final int c) {
        // Also keeps the select-all label in step with every count change.
        super.updateSelectCount(c);
        updateSelectAllText();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.switch_mode:
                toggleViewMode();
                break;
        }
    }

    private void toggleViewMode() {
        boolean pinHeaders = false;
        // The adapter is emptied and a reload requested below, so the list is rebuilt from fresh
        // data in the new mode.
        setLoadingVisible(false);
        ((FileCategoryAdapter) adapter).setData(null, null);
        if (category.isImage()) {
            // For images, the modes 0 and 1 alternate. Mode 1 hides the title bar and does not pin
            // headers; mode 0 pins headers. The new mode is stored in AppSettings and passed to
            // the adapter as its title mode.
            if (viewMode == 0) {
                viewMode = 1;
                headerMode = 1;
                ((FileCategoryAdapter) adapter).setViewMode(headerMode);
                titleLayout.setVisibility(View.GONE);
            } else {
                viewMode = 0;
                headerMode = 0;
                ((FileCategoryAdapter) adapter).setViewMode(headerMode);
                pinHeaders = true;
            }
            AppSettings.getInstance().setResourceImageMode(viewMode);
            ((FileCategoryAdapter) adapter).setTitleMode(viewMode);
        }
        pinnedListView.setPinHeaders(pinHeaders);
        adapter.notifyDataSetChanged();
        notifyParent(true);
        if (loader != null) {
            loader.requestReload();
        }
        // The header stays hidden until refreshList calls updateHeaderView for the reloaded data.
        headerView.setVisibility(View.INVISIBLE);
        updateSelectAllText();

    }
}
