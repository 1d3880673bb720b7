/*
 * Row view for one category. It inflates an icon-and-title layout into itself and sets the icon to
 * a fifth of the screen width. It then fills both views from a Category, using the Glide request
 * manager the caller passes in.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.ScreenInfo;

public class CategoryView extends FrameLayout {

    private ImageView icon;
    private TextView title;
    public CategoryView(Context context) {
        this(context, null);
    }

    public CategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }



    private void initView(Context context) {
        inflate(context, R.layout.view_materiallist_category, this);

        icon = (ImageView) findViewById(R.id.imageview_icon);
        title = (TextView) findViewById(R.id.textview_title);


        LayoutParams lp = (LayoutParams) icon.getLayoutParams();
        // For example, a 1080-pixel-wide screen gives an icon 216 pixels wide; only the width is
        // changed, and the height keeps whatever the layout set.
        lp.width = (int) (ScreenInfo.get().screenWidth / 5f);
        icon.setLayoutParams(lp);
    }

    public void bind(Category category, RequestManager glide) {
        // A light gray color shows while the image loads, and the launcher icon shows if it fails;
        // a null thumbnailUrl goes to Glide as given.
        glide.load(category.thumbnailUrl)
                .placeholder(R.color.gray_EFEFEF)
                .error(R.drawable.ic_launcher)
                .into(icon);
        title.setText(category.name);
    }
}
