/*
 * Shows a swipeable full-screen gallery of the image messages in one chat conversation. onCreate
 * first binds the adapter to just the message passed in the Intent. loadImageMessages then swaps
 * in every image message of the conversation named by the "to" extra and opens on the page of the
 * launching message. savedPosition is shared by the adapter's page listener, state restore and the
 * loader, with 0 meaning nothing saved. onDestroy empties the adapter and list and clears the
 * shared gallery cache.
 */
package com.brivanix.kuaiya.ui.activity.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.library.network.AppSettings;
import com.brivanix.pic.adapter.BasePagerAdapter;
import com.brivanix.pic.adapter.ChatGalleryPagerAdapter;
import com.brivanix.pic.cache.GalleryCache;
import com.brivanix.pic.util.DepthPageTransformer;
import com.brivanix.pic.widget.GalleryViewPager;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatGalleryActivity extends BaseWhiteActivity implements View.OnClickListener {
    public static final String EXTRA_POSITION = "position";
    /**
     * Last page index reported by the adapter or restored from state. A value of 0 counts as "no
     * saved page".
     */
    private int savedPosition = 0;
    private GalleryViewPager viewPager;
    private ChatGalleryPagerAdapter adapter;
    private List<EMMessage> messages;
    private EMMessage message;
    /**
     * Set in onDestroy. The loader checks it before touching the adapter or pager.
     */
    private boolean destroyed;
    private String conversationTarget;
    private int selectedIndex = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        Intent intent = getIntent();
        // May be null. The loader checks for null before comparing ids.
        message = intent.getParcelableExtra("message");
        conversationTarget = intent.getStringExtra("to");

        initViews();
        // A one-item list lets the pager show the launching message before the conversation's
        // images are collected.
        messages = new ArrayList<EMMessage>();
        messages.add(message);
        adapter = new ChatGalleryPagerAdapter(this, messages);
        adapter.noPhotoResId = R.drawable.zapya_data_photo_l;
        adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {

                savedPosition = currentPosition;
            }
        });
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        float density = getResources().getDisplayMetrics().density;
        // A 10 dp gap converted to pixels. At density 2.0 this gives 20 px.
        viewPager.setPageMargin((int) (10.0F * density));
        // The depth transition and window hardware acceleration are applied only on API 14+ and
        // when AppSettings has not disabled hardware use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !AppSettings.getInstance().isHardwareDisabled()) {
            viewPager.setPageTransformer(true, new DepthPageTransformer());
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        loadImageMessages();
    }

    private void initViews() {
        viewPager = (GalleryViewPager) findViewById(R.id.viewer);
        TextView textView = (TextView) findViewById(R.id.share);
        textView.setOnClickListener(this);
        // The share button, header and footer all start hidden.
        textView.setVisibility(View.INVISIBLE);
        findViewById(R.id.header).setVisibility(View.INVISIBLE);
        findViewById(R.id.footer).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int index = viewPager.getCurrentItem();
        // Re-inflating the layout replaces every view. initViews must run again so viewPager
        // points at the new pager before the existing adapter and page are reattached.
        setContentView(R.layout.gallery_main);
        initViews();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index, false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_POSITION, viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so the loader has already run. The restored page is
        // therefore applied to the pager directly here.
        savedPosition = savedInstanceState.getInt(EXTRA_POSITION);
        viewPager.setCurrentItem(savedPosition, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (adapter != null) {
            adapter.setData(null);
        }
        if (messages != null) {
            messages.clear();
        }
        // This clears the app-wide gallery cache, not just this screen's entries.
        GalleryCache.getInstance(getApplicationContext()).getCache().clearCache();
    }

    @Override
    public void onClick(View v) {
        // Only the back id is handled. Any other clicked view does nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 加载图片消息
     */
    private void loadImageMessages() {
        EMConversation conversation = EMChatManager.getInstance().getConversation(conversationTarget);

        List<EMMessage> messages = conversation.getAllMessages();
        List<EMMessage> list = new ArrayList<EMMessage>();
        for (EMMessage msg : messages) {
            // Keeps messages of IMAGE type, or with an int attribute "z_msg_type" of 1. A missing
            // attribute reads as 0.
            if (msg.getType() == EMMessage.Type.IMAGE || msg.getIntAttribute("z_msg_type", 0) == 1) {
                list.add(msg);
            }
        }
        // With no saved page, the loader looks up the launching message by id. For list ids [a, b,
        // c] and message b, selectedIndex becomes 1. Without a match it stays 0.
        if (savedPosition == 0) {
            for (int i = 0; i < list.size(); i++) {
                EMMessage temp = list.get(i);
                if (message != null && message.getMsgId().equals(temp.getMsgId())) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // Stops here if the activity was destroyed meanwhile, so the cleared adapter is not
        // refilled.
        if (destroyed) {
            return;
        }
        // An empty result keeps the initial one-message adapter. A non-zero savedPosition
        // overrides the id match.
        if (list.size() > 0) {
            if (savedPosition != 0)
                selectedIndex = savedPosition;
            this.messages = list;
            adapter.setData(list);
            // defaultItem is set before setAdapter so the rebuilt pager knows the start item.
            adapter.defaultItem = selectedIndex;
            // Setting the adapter again makes the pager rebuild its pages from the new list.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(selectedIndex, false);
        }
    }
}
