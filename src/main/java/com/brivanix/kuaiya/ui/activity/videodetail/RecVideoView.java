/*
 * Renders one recommendation card: setData fills the thumbnail, title, watch count and author from
 * a RecommendModel, then fills the avatar and display name from a user profile. The title view's
 * tag holds the bound user id, which lets a late profile callback tell whether the card still
 * shows that user.
 */
package com.brivanix.kuaiya.ui.activity.videodetail;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.library.user.UserProfile;

public class RecVideoView extends FrameLayout {

    private ImageView thumbView;
    private RequestManager glideRequests;
    private TextView titleView;
    private TextView watchNumView;
    private CircleImageView avatarView;
    private TextView nickView;

    public RecVideoView(Context context) {
        this(context, null);
    }

    public RecVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_videodetail_recvideo, this);
        thumbView = (ImageView) findViewById(R.id.imageview_thumb);
        titleView = (TextView) findViewById(R.id.textview_title);
        watchNumView = (TextView) findViewById(R.id.textview_watch_num);

        avatarView = (CircleImageView) findViewById(R.id.circleimageview_avatar);
        nickView = (TextView) findViewById(R.id.textview_nick);

        // Glide requests are tied to the view's context, so loads follow that context's lifecycle.
        glideRequests = Glide.with(context);
    }

    public void setData(RecommendModel recommendModel) {
        // The gray placeholder shows until the thumbnail arrives.
        glideRequests.load(recommendModel.thumbnailUrl).placeholder(R.color.gray_EFEFEF).into(thumbView);
        titleView.setText(recommendModel.name);
        titleView.setTag(recommendModel.userId);
        // The watch count comes from weight, formatted through the recvideo_watch_num string.
        watchNumView.setText(String.format(getResources().getString(R.string.recvideo_watch_num), recommendModel.weight));
        nickView.setText(recommendModel.author);
        // Resets the avatar so that a rebound card shows the default picture, not the previous
        // user's, while the profile loads.
        avatarView.setImageResource(R.drawable.default_avatar);

        ProfileManager profileManager = new ProfileManager(null);
        UserProfile userProfile = profileManager.getCachedOrFetch(recommendModel.userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(final UserProfile profile, String userId) {
                // Drops the result when the card has since been bound to another user id.
                if (TextUtils.equals((String) titleView.getTag(), userId)) {
                    // Falls back to the default avatar when the image fails to load.
                    glideRequests.load(profile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.default_avatar).into(avatarView);
                    nickView.setText(profile.getDisplayName());
                }
            }

            @Override
            public void onProfileError(String userId) {
            }
        });
        // A profile returned directly is applied at once, without waiting for the callback.
        if (userProfile != null) {
            glideRequests.load(userProfile.getAvatar()).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.default_avatar).into(avatarView);
            nickView.setText(userProfile.getDisplayName());
        }
    }
}
