/*
 * Card for one acting clip: a top area with thumbnail, duration, title and description, a bottom
 * area that the shared player attaches to, and two role buttons. Tapping the top toggles the
 * bottom. Closing detaches the player. Opening detaches the player from any other card, attaches
 * it here and notifies the listener so the list can scroll the card into view. Each role button
 * starts clip recording for its role after a login check, asking for confirmation first on a
 * connection that is not wifi. getCardHeight gives the fixed height the list uses to estimate
 * where an expanded card ends.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.ui.ClipRecordActivity;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.recordacting.videoplayer.MaterialVideoController;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.utils.NetworkUtils;
import com.brivanix.library.util.TimeUtils;

public class MaterialView extends FrameLayout {
    private View topLayout;
    private ImageView thumbView;
    private TextView durationView;
    private TextView titleView;
    private TextView descView;
    private LinearLayout bottomLayout;
    private TextView leftButton;
    private TextView rightButton;

    /**
     * Reassigned on every bind; the click listeners read this field rather than the bind argument,
     * so they act on the card's current item.
     */
    private VideoClipDetails clip;

    public MaterialView(Context context) {
        this(context, null);
    }

    public MaterialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_materiallist_material, this);

        topLayout = findViewById(R.id.layout_top);

        thumbView = (ImageView) findViewById(R.id.imageview_thumb);
        durationView = (TextView) findViewById(R.id.textview_duration);
        titleView = (TextView) findViewById(R.id.textview_title);
        descView = (TextView) findViewById(R.id.textview_desc);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        leftButton = (TextView) findViewById(R.id.textview_left);
        rightButton = (TextView) findViewById(R.id.textview_right);
    }

    public void bind(final VideoClipDetails clip, final int position,
                     final MaterialVideoController player, final ItemChildListener listener,
                     RequestManager imageLoader) {
        this.clip = clip;

        imageLoader.load(clip.thumbnail).placeholder(R.color.gray_EFEFEF).centerCrop().into(thumbView);

        durationView.setText(TimeUtils.formatDuration(clip.duration));

        titleView.setText(clip.title);

        descView.setText(clip.description);

        String playTipFormat = getResources().getString(R.string.actingmaterial_play_tip);
        // Requires at least two roles per clip, otherwise indexing throws; each button label is
        // the shared format filled with one role's name and count, roles[0] on the left and
        // roles[1] on the right.
        leftButton.setText(String.format(playTipFormat, clip.roles[0].name, clip.roles[0].count));
        rightButton.setText(String.format(playTipFormat, clip.roles[1].name, clip.roles[1].count));

        topLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible bottom area is treated as this card being open, so the tap closes it
                // and detaches the player.
                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    bottomLayout.setVisibility(View.GONE);
                    player.detach();
                } else {
                    // Detaching first frees the player from whichever card held it; it is then
                    // attached to this card's bottom area at this position, and the listener gets
                    // group 0, which makes the list scroll the card into view.
                    player.detach();
                    player.attach(MaterialView.this.clip, position, bottomLayout);
                    listener.onItemChildClick(position, 0, topLayout);
                }
            }
        });

        // hide the player area unless this card is the one currently playing
        if (position != player.position) {
            // A reused view may still have a visible bottom area from an earlier item; bind only
            // hides it here and never makes it visible.
            bottomLayout.setVisibility(View.GONE);
        }

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startClipRecord(MaterialView.this.clip, MaterialView.this.clip.roles[0].name);
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startClipRecord(MaterialView.this.clip, MaterialView.this.clip.roles[1].name);
            }
        });
    }

    private void startClipRecord(final VideoClipDetails clip, final String roleName) {
        // Recording starts only if the login check returns true. With no connection at all, the
        // first network test fails and recording launches at once, without a dialog.
        if (ChatMessageManager.getInstance(getContext()).checkLoginOrPrompt(true)) {
            // ask for confirmation when on a network other than wifi
            if (NetworkUtils.isConnected(getContext()) && !NetworkUtils.isWifiConnected(getContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.tips_not_wifi));
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ClipRecordActivity.launch(getContext(), clip, roleName);
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                ClipRecordActivity.launch(getContext(), clip, roleName);
            }
        }
    }

    /**
     * A fixed 198 dp for the card body plus the player height; BaseClipListFragment uses it to
     * find an expanded card's bottom without measuring the card.
     */
    public static int getCardHeight() {
        return ScreenInfo.dp2px(198.0F) + MaterialVideoController.getPlayerHeight();
    }
}
