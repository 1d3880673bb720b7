/*
 * Builds a vertical card in code: an author row (avatar and nickname), a cover as wide as the
 * screen at 16:9, and a title. bindData fills it from a RecommendModel. Because a card is reused
 * for other list positions, bindData first resets the author to the model's nickname and the
 * default avatar, then asks ProfileManager for the profile. A returned profile is shown at once;
 * one delivered through the callback is shown only if the nickname's tag still holds that user id.
 * showAuthor uses the RequestManager stored by the latest bindData.
 */
package com.brivanix.kuaiya.ui.view.actingcard;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.library.user.UserProfile;
import com.bumptech.glide.RequestManager;

/**
 * Follow-feed card for one acting work: the author (avatar and nickname) above the work's cover
 * and title. A click on the work reports child id 6, on the author 9.
 */
public class FollowActingCardView extends LinearLayout {
    private final View authorLayout;
    private final ImageView avatarView;
    private final TextView nickView;
    private final ImageView thumbView;
    private final TextView titleView;
    private RequestManager requestManager;

    public FollowActingCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout author = new LinearLayout(context);
        author.setGravity(Gravity.CENTER_VERTICAL);
        author.setPadding(16, 16, 16, 16);
        // The avatar is 40 dp; the other paddings here are raw pixels.
        int avatarSize = (int) (40 * getResources().getDisplayMetrics().density);
        avatarView = new ImageView(context);
        author.addView(avatarView, new LayoutParams(avatarSize, avatarSize));
        nickView = new TextView(context);
        nickView.setPadding(16, 0, 0, 0);
        author.addView(nickView);
        authorLayout = author;
        addView(author);
        int width = getResources().getDisplayMetrics().widthPixels;
        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Cover height is 9/16 of the screen width with integer division: 1080 px wide gives 607.
        addView(thumbView, new LayoutParams(LayoutParams.MATCH_PARENT, width * 9 / 16));
        titleView = new TextView(context);
        titleView.setPadding(16, 8, 16, 24);
        addView(titleView);
    }

    public void bindData(ViewTypeItem item, final int position, final ItemChildListener listener,
            ProfileManager profileManager, RequestManager requestManager) {
        // The item must be a RecommendModel; any other type fails this cast.
        final RecommendModel model = (RecommendModel) item;
        this.requestManager = requestManager;
        requestManager.load(model.thumbnailUrl).placeholder(R.color.gray_EFEFEF).into(thumbView);
        titleView.setText(model.name);
        thumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so the listener gets the list position the
                // card was bound for, child id 6 and the tapped view.
                listener.onItemChildClick(position, 6, v);
            }
        });
        authorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChildClick(position, 9, v);
            }
        });
        // The tag holds the author now bound, so a late profile of an earlier item is dropped.
        nickView.setTag(model.userId);
        nickView.setText(model.author);
        // Resetting before the lookup keeps a reused card from showing the previous author's
        // avatar while the profile loads.
        avatarView.setImageResource(R.drawable.default_avatar);
        UserProfile profile = profileManager.getCachedOrFetch(model.userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile, String userId) {
                // A card rebound to another author has a different tag, so a profile that arrives
                // late for the old author is ignored; TextUtils.equals also tolerates a null tag.
                if (TextUtils.equals((String) nickView.getTag(), userId)) {
                    showAuthor(profile);
                }
            }

            @Override
            public void onProfileError(String userId) {
            }
        });
        // A non-null return is shown straight away without waiting for the callback.
        if (profile != null) {
            showAuthor(profile);
        }
    }

    private void showAuthor(UserProfile profile) {
        nickView.setText(profile.getDisplayName());
        // If the avatar fails to load, the default avatar is shown.
        requestManager.load(profile.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
    }
}
