/*
 * Lays out images or videos in groups supplied by a FileCategorySorter, in one of two modes. In
 * viewMode 0 it shows group header rows followed by item rows, and an image row holds several
 * thumbnails whose fileItems indexes come from the sorter. In viewMode 1 it shows one fold row per
 * group and always ends with a spacer row, while viewMode 0 adds a spacer only when the sorter has
 * an extra row or the footer is shown. setData must supply the sorter and file list before any
 * rows appear, because getCount is zero without a sorter. Row and group clicks go out through
 * OnItemClickListener with an action code. Thumbnail check toggles are handled here: they are kept
 * in the inherited selectedViews map and in each group's selectedCount, and reported to the
 * fragment.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.CacheKey;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.ui.PinnedHeaderListView;
import com.brivanix.kuaiya.ui.fgmt.ResourceListFragment;
import com.brivanix.kuaiya.ui.view.InfoItemView;
import com.brivanix.kuaiya.ui.view.ResourceInfoView;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.file.FileCategorySorter;
import com.brivanix.library.file.FileGroup;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.network.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片视频列表适配器
 */
@SuppressLint("ViewConstructor")
public class FileCategoryAdapter extends BaseFileAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {
    /**
     * These are the row types returned by getItemViewType. The values 0 to 3 stay within the four
     * types reported by getViewTypeCount, as ListView requires.
     */
    protected final int typeGroupHeader = 0, typeItem = 1, typeFoldItem = 2, typeSpacer = 3;
    private final int typeFooter = 4;
    private LayoutInflater inflater;
    public FileCategorySorter sorter;
    /**
     * The flat list that the sorter's row indexes point into. setData replaces it with the
     * caller's list.
     */
    protected List<FileItem> fileItems = new ArrayList<>();
    private int groupLayoutRes;
    private int itemLayoutRes;
    private boolean detached = false;
    /**
     * The external storage root. It is filled in by init's background task and used by
     * getGroupTitle to match folder paths.
     */
    private String externalDir;
    /**
     * 0 selects the unfolded header-and-item layout and 1 the one-row-per-group layout. Any other
     * value makes getCount return 0.
     */
    private int viewMode = 0;
    /**
     * When 0, media group titles are parsed as a long and passed to FileUtils.formatDate.
     * Otherwise the titles come from getGroupTitle.
     */
    private int titleMode;
    private Context context;
    private int screenWidth;
    private DmCategory category;
    private OnItemClickListener listener;
    /**
     * Held weakly so the adapter does not keep the fragment strongly reachable.
     * CheckBoxClickListener reads it on each click.
     */
    private WeakReference<ResourceListFragment> activityRef;
    /**
     * When set, group select controls are hidden, init skips the external-directory lookup, and
     * checking stops at the fragment's maximum.
     */
    private boolean selectionLimited;

    public FileCategoryAdapter(final Context context, final ImageLoaderManager itemDataManger, DmCategory category, OnItemClickListener listener, ResourceListFragment activity, boolean selectionLimited) {
        super(context, itemDataManger, category);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.category = category;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.context = context;
        this.listener = listener;
        activityRef = new WeakReference<>(activity);
        this.selectionLimited = selectionLimited;
        // init reads category and selectionLimited, so it must run after both are assigned.
        init();
    }

    @Override
    public void onDetach() {
        // Once set, the refresh that init posts no longer calls notifyDataSetChanged.
        detached = true;
    }

    @Override
    public int getCount() {
        // In viewMode 0, 10 sorter rows plus a shown footer give 11 rows, and the last one is the
        // spacer. In viewMode 1, 4 groups give 5 rows.
        int count = 0;
        if (sorter != null) {
            if (viewMode == 0) {
                count = sorter.getRowCount();
                if (sorter.hasExtraRow() || footerShown) {
                    count++;
                }
            } else if (viewMode == 1) {
                count = sorter.getGroupCount() + 1;
            }
        }
        return count;
    }

    @Override
    public FileItem getItem(int position) {
        // Positions here index fileItems directly, not sorter rows.
        return getFileItem(position);
    }

    @Override
    public void remove(FileItem object) {
        removeItem(object);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the sorter's rows are the trailing spacer that getCount adds.
        if (viewMode == 0) {
            if (position >= sorter.getRowCount()) {
                return typeSpacer;
            } else if (sorter != null && sorter.isGroupHeader(position)) {
                return typeGroupHeader;
            } else {
                return typeItem;
            }
        } else if (viewMode == 1) {
            if (position < sorter.getGroupCount()) {
                return typeFoldItem;
            } else {
                return typeSpacer;
            }
        }
        return typeItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when there is no sorter.
        View view = null;
        int type = getItemViewType(position);
        if (sorter != null) {
            switch (type) {
                case typeGroupHeader:
                    // Group views are keyed by section index, so the row position is converted
                    // first.
                    view = getGroupView(getSectionOfPosition(position), convertView, parent);
                    break;
                case typeItem:
                    view = getItemView(position, convertView, parent);
                    break;
                case typeFoldItem:
                    view = getFoldView(position, convertView, parent);
                    break;
                case typeSpacer:
                    view = getSpacerView(convertView);
                    break;
            }
        }
        return view;
    }

    private View getFoldView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        CacheKey cacheKey;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_fold_item, parent, false);
            holder = new FileViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.smallIcon = (ImageView) convertView.findViewById(R.id.iv_icon_small);
            holder.select = convertView.findViewById(R.id.select);
            holder.change = (TextView) convertView.findViewById(R.id.change);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.foldItem = convertView.findViewById(R.id.group_fold_item);
            holder.selectedCover = convertView.findViewById(R.id.seleced_cover);
            // One CacheKey is shared by the icon and the small icon, and its value is reset to the
            // row position on every bind.
            cacheKey = new CacheKey();
            holder.icon.setTag(cacheKey);
            holder.smallIcon.setTag(cacheKey);
            convertView.setTag(holder);
            if (selectionLimited) {
                holder.select.setVisibility(View.GONE);
            }
        } else {
            holder = (FileViewHolder) convertView.getTag();
            cacheKey = (CacheKey) holder.icon.getTag();
        }
        cacheKey.value = position;
        Object data = getDataByType(position, 2);
        // Data that is not a group, including null when there is no sorter, leaves the recycled
        // view's previous content in place.
        if (data != null && data instanceof FileGroup) {
            FileGroup group = (FileGroup) data;
            String title = group.title;
            if (category.isMedia() && titleMode == 0) {
                try {
                    // A title that does not parse as a long keeps the raw group title.
                    title = FileUtils.formatDate(getContext(), Long.parseLong(group.title));
                } catch (Exception e) {
                }
            } else if (category.isMedia()) {
                title = getGroupTitle(group);
            }
            holder.title.setText(title);
            holder.count.setText("( " + group.count + " )");
            // The select or unselect label is set but kept invisible, and the checkbox shows the
            // group's selection instead.
            holder.change.setText(group.isAllSelected() ? R.string.resource_group_unselect : R.string.resource_group_select);
            holder.change.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(group.isAllSelected());
            if (group.coverItem != null) {
                // For non-video covers, thumbType is 1 only for the displayThumb call and is set
                // back to 0 right after it.
                if (!category.isVideo()) {
                    group.coverItem.thumbType = 1;
                }
                // Image groups show a fixed folder icon with the cover in the small icon. Other
                // categories clear the recycled bitmap and draw the cover in the main icon.
                if (category.isImage()) {
                    holder.icon.setImageResource(R.drawable.zapya4_bendi_images_file_icon);
                    holder.smallIcon.setVisibility(View.VISIBLE);
                    dataManager.displayThumb(group.coverItem, false, holder.smallIcon, position);
                } else {
                    holder.icon.setImageBitmap(null);
                    dataManager.displayThumb(group.coverItem, false, holder.icon, position);
                    holder.smallIcon.setVisibility(View.INVISIBLE);
                }
                if (!category.isVideo()) {
                    group.coverItem.thumbType = 0;
                }
            }
            // The whole row sends action 2. The select control sends 6 when the group is fully
            // selected and 5 otherwise. Both pass -1 as the file index.
            bindClickListener(position, holder.foldItem, -1, null, 2);
            bindClickListener(position, holder.select, -1, null, group.isAllSelected() ? 6 : 5);
        }
        return convertView;
    }

    private View getItemView(final int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
            holder = new FileViewHolder();
            // Image rows are square cells a third of the screen wide. On a 1080-pixel screen, each
            // cell and the row height are 360 pixels.
            if (category.isImage()) {
                holder.resourceInfoView = (ResourceInfoView) convertView.findViewById(R.id.resourc_info_view);
                holder.resourceInfoView.setup(category, screenWidth / 3);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, screenWidth / 3));
            } else if (category.isVideo()) {
                holder.playClick = convertView.findViewById(R.id.play_click);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.title2 = (TextView) convertView.findViewById(R.id.title2);
                CacheKey cacheKey = new CacheKey();
                holder.icon.setTag(cacheKey);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.hideTag = convertView.findViewById(R.id.hideTag);
                holder.play = (ImageView) convertView.findViewById(R.id.play);
                holder.foldItem = convertView.findViewById(R.id.divider);
                holder.cbParent = convertView.findViewById(R.id.cb_parent);
                if (category.isVideo()) {
                    holder.length = (TextView) convertView.findViewById(R.id.length);
                }
            }
            convertView.setTag(holder);

        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        if (category.isImage()) {
            bindResourceItems(holder, position, false);
        }
        return convertView;
    }

    private void bindResourceItems(FileViewHolder holder, int position, boolean forceUpdate) {
        // Each thumbnail gets its own CacheKey tag on first use, and later binds of the recycled
        // row reuse it.
        CacheKey[] keys = new CacheKey[holder.resourceInfoView.itemViews.length];
        for (int i = 0; i < holder.resourceInfoView.itemViews.length; i++) {
            Object cache = holder.resourceInfoView.itemViews[i].thumb.getTag();
            if (cache == null) {
                keys[i] = new CacheKey();
                holder.resourceInfoView.itemViews[i].thumb.setTag(keys[i]);
            } else {
                keys[i] = (CacheKey) cache;
            }
        }
        // The sorter gives one fileItems index per cell of this row. An index outside the list
        // marks the cell as empty.
        int[] indexes = (int[]) getDataByType(position, 1);
        if (indexes != null) {
            FileItem[] images = new FileItem[indexes.length];
            int itemSize = fileItems.size();
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0 && indexes[i] < itemSize) {
                    images[i] = fileItems.get(indexes[i]);
                    if (images[i] != null) {
                        if (images[i].artist == null) {
                            // The key is the file index, plus the hash of the artist string when
                            // one is set. For example, index 7 with no artist gives 7.
                            keys[i].value = indexes[i];
                        } else {
                            keys[i].value = indexes[i] + images[i].artist.hashCode();
                        }
                        holder.resourceInfoView.itemViews[i].setVisibility(View.VISIBLE);
                        try {
                            dataManager.displayThumb(images[i], false, holder.resourceInfoView.itemViews[i].thumb, keys[i].value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A fresh listener on each bind captures this row's item, cell and
                        // position, so a recycled cell does not toggle the item it showed before.
                        CheckBoxClickListener l = new CheckBoxClickListener();
                        l.item = images[i];
                        l.itemView = holder.resourceInfoView.itemViews[i];
                        l.position = position;
                        holder.resourceInfoView.itemViews[i].checkArea.setOnClickListener(l);
                        if (holder.resourceInfoView.itemViews[i].checkedMark != null) {
                            if (images[i].checked) {
                                holder.resourceInfoView.itemViews[i].checkedMark.setVisibility(View.VISIBLE);
                            } else {
                                holder.resourceInfoView.itemViews[i].checkedMark.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Cell clicks send action 0 with the row position and the file index.
                    bindClickListener(position, holder.resourceInfoView.itemViews[i], indexes[i], images[i], 0);
                    // Each cell carries a small holder of its own, so hideTag is looked up once
                    // and the cell's current item can be read from its tag.
                    FileViewHolder holder1 = (FileViewHolder) holder.resourceInfoView.itemViews[i].getTag();
                    if (holder1 == null) {
                        holder1 = new FileViewHolder();
                        holder1.hideTag = holder.resourceInfoView.itemViews[i].findViewById(R.id.hideTag);
                        holder.resourceInfoView.itemViews[i].setTag(holder1);
                    }
                    holder1.hideTag.setVisibility(View.GONE);
                    holder1.item = images[i];
                    if (holder.resourceInfoView.itemViews[i].checkBox != null) {
                        // Selection is read from selectedViews rather than from the checkbox,
                        // because a recycled checkbox may still show another item's state.
                        boolean checked = selectedViews.containsKey(images[i]);
                        holder.resourceInfoView.itemViews[i].checkBox.setChecked(checked);
                        if (holder.resourceInfoView.itemViews[i].checkArea != null) {
                            holder.resourceInfoView.itemViews[i].checkArea.setVisibility(View.VISIBLE);
                        }
                        if (checked) {
                            // The map value moves to this cell so that later toggles act on the
                            // view that now shows the item.
                            selectedViews.put(images[i], holder.resourceInfoView.itemViews[i]);
                            if (holder.resourceInfoView.itemViews[i].selectedCover != null) {
                                holder.resourceInfoView.itemViews[i].selectedCover.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder.resourceInfoView.itemViews[i].selectedCover != null) {
                                holder.resourceInfoView.itemViews[i].selectedCover.setVisibility(View.INVISIBLE);
                            }
                        }
                        holder.resourceInfoView.itemViews[i].checkBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Clearing the tag makes the next bind of this cell build a new holder.
                    holder.resourceInfoView.itemViews[i].setTag(null);
                    holder.resourceInfoView.itemViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Callers pass the row or section position as viewType, and a file index (or -1 for group
     * controls) as position. The listener forwards these and the action unchanged. A child with id
     * ripple, if present, gets the same listener.
     */
    protected void bindClickListener(int viewType, View convertView, int position, FileItem item, int action) {
        ItemClickListener itemClickListener = new ItemClickListener();
        itemClickListener.item = item;
        itemClickListener.viewType = viewType;
        itemClickListener.position = position;
        itemClickListener.action = action;
        convertView.setOnClickListener(itemClickListener);
        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.ripple);
        if (rl != null) {
            rl.setOnClickListener(itemClickListener);
        }
    }

    /**
     * position here is a section index, not a row position. getView and getHeaderView both call
     * this method that way.
     */
    private View getGroupView(final int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(groupLayoutRes, parent, false);
            holder = new FileViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            // Image and video headers use a checkbox for select and other categories use a text
            // label, so only one of change and selectCheckBox is non-null.
            if (!category.isImage() && !category.isVideo()) {
                holder.change = (TextView) convertView.findViewById(R.id.select);
            } else {
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.select);
            }
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.foldItem = convertView.findViewById(R.id.group_title);
            convertView.setTag(holder);
            if (selectionLimited && holder.selectCheckBox != null) {
                holder.selectCheckBox.setVisibility(View.GONE);
            }
            if (holder.change != null) {
                holder.change.setVisibility(View.GONE);
            }
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        convertView.setVisibility(View.VISIBLE);
        FileGroup group = sorter.getHeaderGroup(position);
        if (group != null) {
            String time;
            String titleOri = time = group.title;
            // Same title rules as the fold row, except that an empty result from getGroupTitle
            // falls back to the raw title.
            if (category.isMedia() && titleMode == 0) {
                try {
                    time = FileUtils.formatDate(getContext(), Long.parseLong(group.title));
                } catch (Exception e) {
                    time = group.title;
                }
            } else if (category.isMedia()) {
                time = getGroupTitle(group);
                if (TextUtils.isEmpty(time)) {
                    time = titleOri;
                }
            }
            holder.title.setText(time);
            holder.count.setText("( " + group.count + " )");
            if (holder.change != null) {
                holder.change.setTextColor(context.getResources().getColor(R.color.color_black_alpha_64));
                holder.change.setCompoundDrawables(null, null, null, null);
                holder.change.setText(group.isAllSelected() ? R.string.resource_group_unselect : R.string.resource_group_select);
                holder.change.setVisibility(View.VISIBLE);
            }
            if (holder.selectCheckBox != null) {
                holder.selectCheckBox.setChecked(group.isAllSelected());
            }
            if (holder.change != null) {
                // Both select controls send 4 when the group is already fully selected and 3
                // otherwise. The header itself sends 1.
                bindClickListener(position, holder.change, -1, null, group.isAllSelected() ? 4 : 3);
            }
            if (holder.selectCheckBox != null) {
                bindClickListener(position, holder.selectCheckBox, -1, null, group.isAllSelected() ? 4 : 3);
            }
            bindClickListener(position, holder.foldItem, -1, null, 1);
            // This runs after the label was made visible above, so limited selection hides the
            // label on every bind.
            if (selectionLimited && holder.change != null) {
                holder.change.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Replaces group.title with a localized name when the group's path or its cover's parent
     * folder matches one of the listed folders, then returns group.title, so the new name stays on
     * the group. Groups without a cover keep their title. The cover's parent is its path up to the
     * last slash, so /a/b/c.jpg has parent /a/b. The externalDir comparisons ignore case. A cover
     * path with no slash makes substring throw, which is caught and leaves the title unchanged.
     */
    private String getGroupTitle(FileGroup group) {
        if (group.coverItem != null) {
            if (!TextUtils.isEmpty(group.path) && group.path.equals("/zapya/photo")) {
                group.title = getContext().getString(R.string.app_name);
            } else if (!TextUtils.isEmpty(group.path) && group.path.equals("/zapya_camera")) {
                group.title = getContext().getString(R.string.dm_tab_title_camera);
            } else {
                try {
                    String parent = group.coverItem.path.substring(0, group.coverItem.path.lastIndexOf("/"));
                    if (parent.endsWith("/zapya/photo")) {
                        group.title = getContext().getString(R.string.app_name);
                    } else if (parent.equalsIgnoreCase(externalDir + "/mtxx")) {
                        group.title = getContext().getString(R.string.mtxx);
                    } else if (parent.equalsIgnoreCase(externalDir + "/Moman Camera")) {
                        group.title = getContext().getString(R.string.moman);
                    } else if (parent.equalsIgnoreCase(externalDir + "/MYXJ")) {
                        group.title = getContext().getString(R.string.myxj);
                    } else if (parent.equalsIgnoreCase(externalDir + "/Photo wonder")) {
                        group.title = getContext().getString(R.string.wonder);
                    } else if (parent.equalsIgnoreCase(externalDir + "/Poco camera")) {
                        group.title = getContext().getString(R.string.poco);
                    }
                } catch (Exception e) {
                }
            }
        }
        return group.title;
    }

    /**
     * Takes effect on the next data-set notification, because no refresh is triggered here.
     */
    public void setViewMode(final int viewMode) {
        this.viewMode = viewMode;
    }

    public FileItem getFileItem(int position) {
        return fileItems.get(position);
    }

    /**
     * Type 0 returns the row's item, type 1 its int array of fileItems indexes, and type 2 the
     * group at that index. Any other type, or a missing sorter, gives null.
     */
    public Object getDataByType(int position, int type) {
        if (sorter != null) {
            switch (type) {
                case 0:
                    return sorter.getRowItem(position);
                case 1:
                    return sorter.getRowItemIndexes(position);
                case 2:
                    return sorter.getGroup(position);
            }
        }
        return null;
    }

    private void init() {
        if (category.isImage()) {
            itemLayoutRes = R.layout.image_unfold_item;
            groupLayoutRes = R.layout.unfold_group_image;
        } else if (category.isVideo()) {
            itemLayoutRes = R.layout.dm_list_video_item;
            groupLayoutRes = R.layout.unfold_group_image;
        }
        // The storage path is read off the main thread. The refresh is posted back to the main
        // looper because adapter notifications must run on the UI thread. The refresh lets
        // getGroupTitle recompute titles now that externalDir is set.
        if (category.isMedia() && !selectionLimited) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    externalDir = Environment.getExternalStorageDirectory().getPath();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!detached) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The sorter's indexes refer into items, so both arguments must describe the same list. A null
     * list empties the current one instead of replacing it.
     */
    public void setData(final List<FileItem> items, FileCategorySorter sorter) {
        this.sorter = sorter;
        if (items != null)
            fileItems = items;
        else
            fileItems.clear();
        scanFinished = AppSettings.getInstance().isShowHideImage();
        notifyDataSetChanged();
    }

    @Override
    public void setFooterShown(final boolean b) {
        footerShown = b;
        // Hiding the footer also clears the sorter's extra row, so getCount in viewMode 0 drops
        // the trailing spacer.
        if (!b && sorter != null) {
            sorter.clearExtraRow();
        }
        notifyDataSetChanged();
    }

    public void removeItem(FileItem fileItem) {
        // The index must be looked up before the item leaves fileItems. The sorter is then
        // regrouped, and ArrayAdapter.remove runs last, which by default also notifies the list.
        sorter.removeItemAt(fileItems.indexOf(fileItem));
        fileItems.remove(fileItem);
        sorter.regroup();
        super.remove(fileItem);
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Without a sorter, nothing is selectable and every position is in section 0.
        return sorter != null ? sorter.isItemSelectable(position) : false;
    }

    @Override
    public int getSectionOfPosition(int position) {
        return sorter != null ? sorter.getSectionOfPosition(position) : 0;
    }

    @Override
    public int getHeaderState(int position) {
        return 0;
    }

    public interface OnItemClickListener {
        public void onItemClick2(FileItem item, int viewType, int position, int action, View view);
    }

    public void setTitleMode(int titleMode) {
        this.titleMode = titleMode;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The pinned header reuses the group header layout and its bindings for the given section.
        return getGroupView(position, convertView, parent);
    }

    /**
     * Carries the values captured by bindClickListener to the OnItemClickListener given at
     * construction.
     */
    class ItemClickListener implements View.OnClickListener {
        public FileItem item;
        public int viewType;
        public int position;
        public int action;

        @Override
        public void onClick(View v) {
            listener.onItemClick2(item, viewType, position, action, v);
        }
    }

    /**
     * Toggles one thumbnail's selection and keeps selectedViews, the group's selectedCount and the
     * fragment's count in step.
     */
    class CheckBoxClickListener implements View.OnClickListener {
        public FileItem item;
        public InfoItemView itemView;
        public int position;

        @Override
        public void onClick(View v) {
            // The checkbox still shows the state from before this click, so unchecked means the
            // user is selecting.
            boolean checked = itemView.checkBox.isChecked();
            int groupIndex = sorter.getSectionOfPosition(position);
            FileGroup group = sorter.getGroup(groupIndex);
            boolean superRefresh = false;
            ResourceListFragment fragment = activityRef.get();
            int limit = fragment.getMaxSelect();
            if (!checked) {// item select is false
                // With limited selection, once selectedViews holds limit items a toast shows the
                // limit and the item stays unselected. For example, with a limit of 9 and 9
                // already selected, the tenth is refused.
                if (selectionLimited && selectedViews.size() >= limit) {
                    java.lang.String whichType = String.format(context.getResources().getString(R.string.image_seletct_max), limit);
                    Toast.makeText(context, whichType, Toast.LENGTH_SHORT).show();
                    itemView.selectedCover.setVisibility(View.INVISIBLE);
                } else {
                    itemView.checkBox.setChecked(true);
                    selectedViews.put(item, itemView);
                    itemView.selectedCover.setVisibility(View.VISIBLE);
                    group.selectedCount++;
                }
                // A full refresh is requested only when the group reports all selected, so its
                // header checkbox and label redraw.
                if (group.isAllSelected()) {
                    superRefresh = true;
                }
            } else {
                // This is checked before selectedCount drops, to catch a group that was fully
                // selected until this click.
                if (group.isAllSelected()) {
                    superRefresh = true;
                }
                selectedViews.remove(item);
                itemView.checkBox.setChecked(false);
                itemView.selectedCover.setVisibility(View.INVISIBLE);
                group.selectedCount--;
            }
            itemView.invalidate();
            if (fragment != null) {
                // The fragment receives the total number of selected items across all groups.
                fragment.updateSelectCount(selectedViews.size());
            }
            if (superRefresh) {
                notifyDataSetChanged();
            }
        }
    }
}
