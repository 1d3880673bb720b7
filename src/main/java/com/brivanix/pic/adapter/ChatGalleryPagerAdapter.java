/*
 * Pager adapter over picture messages that builds one full-size FileTouchImageView per page. When
 * a page becomes current, it points the GalleryViewPager at that view and at its inner image view.
 */
package com.brivanix.pic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.brivanix.kuaiya.es.ui.chat2.MessageSender;
import com.brivanix.pic.widget.FileTouchImageView;
import com.brivanix.pic.widget.GalleryViewPager;
import com.easemob.chat.EMMessage;

import java.util.List;

/**
 * Pages of the pictures of a conversation: the local file of each picture message, else its URL.
 */
public class ChatGalleryPagerAdapter extends BasePagerAdapter<EMMessage> {
    public int noPhotoResId;
    public int defaultItem;

    public ChatGalleryPagerAdapter(Context context, List<EMMessage> messages) {
        super(context, messages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileTouchImageView view = new FileTouchImageView(mContext);
        // Copied when the page is created, so noPhotoResId has to be set before pages are
        // instantiated.
        view.noPhotoResId = noPhotoResId;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        EMMessage message = mResources.get(position);
        String path = MessageSender.getMediaPath(message);
        // An empty or null local media path falls back to the message's z_msg_url attribute, which
        // is empty when absent.
        view.setUrl(TextUtils.isEmpty(path) ? message.getStringAttribute("z_msg_url", "") : path);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The casts require this adapter to be attached to a GalleryViewPager whose pages are the
        // views created above.
        if (object != null) {
            FileTouchImageView view = (FileTouchImageView) object;
            ((GalleryViewPager) container).mCurrentGroupView = view;
            ((GalleryViewPager) container).mCurrentView = view.getImageView();
            view.bringToFront();
        }
    }
}
