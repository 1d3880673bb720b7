/*
 * Base ArrayAdapter for file lists. It holds the file items and tracks the selected items in an
 * insertion-ordered map from each item to the view showing it. It reports two view types so that
 * the last row can be a footer while footerShown is set. setFileItems replaces the contents and
 * notifies the list, and getTotalSize adds up the selected items' description values. The scroll
 * callbacks and onDetach do nothing here, so subclasses can override them.
 */
package com.brivanix.kuaiya.ui.adpt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.ui.view.ResourceInfoView;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.user.UserSession;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseFileAdapter extends ArrayAdapter<FileItem> implements AbsListView.OnScrollListener {
    protected final LayoutInflater inflater4;
    protected ImageLoaderManager dataManager;
    protected UserSession fileManager;
    protected boolean footerShown;
    protected boolean scanFinished;

    /**
     * The keys are the selected items in the order they were selected. Subclasses point each value
     * at whichever recycled view currently shows that item.
     */
    protected Map<FileItem, View> selectedViews = new LinkedHashMap<>(); // clicked images or videos
    protected int normalViewType = 0;
    protected int footerViewType = 1;
    /**
     * ArrayAdapter.addAll exists only from API 11, one level above GINGERBREAD_MR1, so on older
     * devices setFileItems adds the items one at a time.
     */
    private static final boolean addAllSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    protected DmCategory category2;

    /**
     * ArrayAdapter gets the application context, and the given context is used only to obtain the
     * inflater. The itemDataManger argument is not stored, because the image loader comes from its
     * singleton.
     */
    public BaseFileAdapter(final Context context, final ImageLoaderManager itemDataManger, final DmCategory category) {
        super(context.getApplicationContext(), 0);
        inflater4 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataManager = ImageLoaderManager.getInstance();
        category2 = category;
        fileManager = UserSession.getInstance();
    }

    @SuppressLint("NewApi")
    public void setFileItems(final List<FileItem> arrayList) {
        // Clearing first means a null list leaves the adapter empty instead of keeping the old
        // items.
        clear();
        if (arrayList != null) {
            if (addAllSupported) {
                addAll(arrayList);
            } else {
                for (FileItem item : arrayList) {
                    add(item);
                }
            }
        }
        // scanFinished is refreshed from the show-hidden-image setting on every reload.
        scanFinished = AppSettings.getInstance().isShowHideImage();
        notifyDataSetChanged();
    }

    public static class FileViewHolder {
        public View placeholder;
        public ImageView icon;
        public ImageView smallIcon;
        public FileItem item;
        CheckBox selectCheckBox;
        public View select;
        public TextView change;
        public TextView title;
        public TextView title2;
        public CheckBox checkBox;
        public View cbParent;
        public TextView count;
        public View foldItem;
        public View selectedCover;
        public TextView length;
        public View playClick;
        public ImageView play;
        public ResourceInfoView resourceInfoView;
        View hideTag;
    }

    public void setFooterShown(final boolean b) {
        footerShown = b;
        notifyDataSetChanged();
    }

    public boolean isFooterShown() {
        return footerShown;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // With footerShown, the last row is the footer. For a getCount() of 5, positions 0 to 3
        // are normal and position 4 is the footer. Without the footer, every position is normal.
        if (position < (footerShown ? getCount() - 1 : getCount())) {
            return normalViewType;
        }
        return footerViewType;
    }

    public Map<FileItem, View> getSelectedViews() {
        return selectedViews;
    }

    /**
     * Adds the description of each selected item as a decimal number and skips null ones. For
     * descriptions "1024" and "2048" the result is "3072". Each non-null description must parse as
     * a BigDecimal, or the constructor throws NumberFormatException.
     */
    public String getTotalSize() {
        BigDecimal bigDecimal = new BigDecimal(0);
        Set<FileItem> fileItems = selectedViews.keySet();
        for (FileItem fileItem : fileItems) {
            if (fileItem.description != null) {
                bigDecimal = bigDecimal.add(new BigDecimal(fileItem.description));
            }
        }
        return bigDecimal.toString();
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
    }

    public void onDetach() {
    }

    /**
     * A recycled view is returned untouched, so it must already be a spacer. A new spacer is a
     * plain white view as tall as the main_tab_height dimension.
     */
    protected View getSpacerView(View convertView) {
        if (convertView == null) {
            convertView = new View(getContext());
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    0, getContext().getResources().getDimensionPixelSize(R.dimen.main_tab_height)));
            convertView.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }
}
