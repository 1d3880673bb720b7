/*
 * Pager adapter that shows each FileItem's path in a FileTouchImageView, reusing views from a
 * stack that destroyItem fills. setPrimaryItem records the current view on the GalleryViewPager,
 * plays the current page's GIF, stops the previous page's GIF, and pushes the title and counter to
 * the activity's ControlsToggleListener.
 */
package com.brivanix.kuaiya.ui.activity.gallery;

import android.content.Context;
import android.view.ViewGroup;

import com.brivanix.kuaiya.R;
import com.brivanix.library.file.FileItem;
import com.brivanix.pic.adapter.BasePagerAdapter;
import com.brivanix.pic.widget.FileTouchImageView;
import com.brivanix.pic.widget.GalleryViewPager;
import com.brivanix.pic.widget.UrlTouchImageView;

import java.util.List;
import java.util.Stack;

public class GalleryAdapter extends BasePagerAdapter<FileItem> {


    /**
     * Views released by destroyItem, popped and reset before they are reused.
     */
    private Stack<FileTouchImageView> recycledViews = new Stack<FileTouchImageView>();

    private FileTouchImageView currentView;

    private GalleryActivity.ControlsToggleListener clickListener;
    private String titleOverride;

    public GalleryAdapter(Context context, List<FileItem> items) {
        super(context, items);
    }

    public void setClickListener(GalleryActivity.ControlsToggleListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileTouchImageView view = null;
        if (!recycledViews.isEmpty()) {
            view = recycledViews.pop();
            view.reset();
        }
        if (view == null) {
            view = new FileTouchImageView(mContext);
            // The click listener is set only on newly created views, so setClickListener must be
            // called before the first page is built; the activity does this before setAdapter.
            view.setOnClickListener(clickListener);
            view.noPhotoResId = R.drawable.zapya_data_photo_l;
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setUrl(mResources.get(position).path);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The destroyed view is kept for reuse instead of being dropped.
        recycledViews.add((FileTouchImageView) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != null) {
            UrlTouchImageView uiv = (UrlTouchImageView) object;
            ((GalleryViewPager) container).mCurrentGroupView = uiv;
            ((GalleryViewPager) container).mCurrentView = uiv.getImageView();
            uiv.playGif();
            if (currentView != null && currentView != object) {
                currentView.stopGif();
            }
            uiv.bringToFront();
            currentView = (FileTouchImageView) uiv;
        }
        if (position < mResources.size()) {
            FileItem item = mResources.get(position);
            String title, countstr;
            // With no override, the item's own title is shown and there is no counter. With an
            // override, the counter uses the base adapter's count; for example, position 0 of 12
            // shows "(1/12)".
            if (titleOverride == null) {
                title = item.title;
                countstr = null;
            } else {
                title = titleOverride;
                countstr = "(" + (position + 1) + "/" + count + ")";
            }
            clickListener.setTitleAndCount(title, countstr);
        }

    }

    public void setTitleOverride(String over) {
        this.titleOverride = over;
    }
}
