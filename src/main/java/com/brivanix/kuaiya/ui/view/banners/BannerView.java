/*
 * A ViewPager with its own adapter, which builds one centre-cropped ImageView per link in links
 * and removes it when the pager destroys the page. Auto play is a Runnable that re-posts itself.
 * setAutoPlay cancels any pending run and posts a new one only while the view is attached,
 * onAttachedToWindow reapplies the stored flag, and onDetachedFromWindow cancels it. setViewList
 * replaces the links and makes every page rebuild.
 */
package com.brivanix.kuaiya.ui.view.banners;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.mvp.bean.TitledLink;
import com.brivanix.kuaiya.ui.activity.DmMessageWebActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner strip of the discover feed: one page per link showing its image, moving on every few
 * seconds while auto play is on. A tap opens the link in the web screen, titled with the link's
 * title.
 */
public class BannerView extends ViewPager {
    /**
     * Delay between page changes, in milliseconds.
     */
    private static final long INTERVAL = 4000;
    private final List<TitledLink> links = new ArrayList<>();
    private boolean autoPlay;

    /**
     * Wraps from the last page to the first (3 links: 0→1→2→0). With 0 or 1 link it only re-posts
     * itself, and the re-post keeps the cycle going until removeCallbacks stops it.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (links.size() > 1) {
                setCurrentItem((getCurrentItem() + 1) % links.size(), true);
            }
            postDelayed(this, INTERVAL);
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return links.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so a
                // replaced list shows its new images.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final TitledLink link = links.get(position);
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(getContext()).load(link.thumbUrl).placeholder(R.color.gray_EFEFEF).into(image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), DmMessageWebActivity.class);
                        // The link's url and title go to the web screen as extras under these
                        // keys.
                        intent.putExtra("webUrl", link.url);
                        intent.putExtra("title", link.title);
                        getContext().startActivity(intent);
                    }
                });
                container.addView(image);
                // The page object is the view itself, which is what the identity check in
                // isViewFromObject expects.
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Removing first stops repeated calls from leaving two runnables queued, which would
        // double the speed.
        removeCallbacks(advance);
        // The window token is non-null only while attached; when detached the flag is just stored
        // and onAttachedToWindow applies it later.
        if (autoPlay && getWindowToken() != null) {
            postDelayed(advance, INTERVAL);
        }
    }

    public void setViewList(List<TitledLink> list) {
        // The links are copied into the banner's own list, and a null list counts as empty.
        links.clear();
        if (list != null) {
            links.addAll(list);
        }
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAutoPlay(autoPlay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the runnable from re-posting on a view that is off screen.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}
