/*
 * Renders one entry of a ranked user list: avatar, name and play count, rank-specific top and
 * bottom images, and a follow control whose look depends on the logged-in user and the chat
 * contact map. A host inflates the view, registers an OnHotUserListener, then calls bindData for
 * each user. Avatar and name taps go through onClick, while the follow tap uses its own anonymous
 * listener created during binding. Both click paths read the listener field when they fire, so it
 * can be set before or after binding.
 */
package com.brivanix.kuaiya.ui.view.hotuser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;

public class ReviewHotUserView extends LinearLayout implements View.OnClickListener {
    private ImageView topImage;
    private CircleImageView avatarView;
    private ImageView bottomImage;
    private TextView nameView;
    private TextView playCountView;
    private TextView followButton;
    /**
     * Set by bindData and read by both click paths, so a click always reports the user most
     * recently bound.
     */
    private UserPlaceBean hotUser;
    /**
     * Null until setOnHotUserListener is called; every click path checks it and does nothing while
     * it is null.
     */
    private OnHotUserListener listener;

    public ReviewHotUserView(Context context) {
        this(context, null);
    }

    public ReviewHotUserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so the children are inflated exactly once whichever
     * constructor the layout inflater picks.
     */
    public ReviewHotUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates the layout as children of this view; the lookups below depend on the ids in
        // that layout.
        inflate(context, R.layout.view_review_hotuser, this);
        topImage = (ImageView) findViewById(R.id.imageview_top);
        avatarView = (CircleImageView) findViewById(R.id.imageview_avatar);
        bottomImage = (ImageView) findViewById(R.id.imageview_bottom);
        nameView = (TextView) findViewById(R.id.textview_name);
        playCountView = (TextView) findViewById(R.id.textview_play_num);
        followButton = (TextView) findViewById(R.id.textview_follow);
    }

    public void setOnHotUserListener(OnHotUserListener listener) {
        this.listener = listener;
    }

    /**
     * The rank picks the decoration: 0 shows the silver images, 1 the champion images plus an 80dp
     * avatar and a 3dp bottom margin on the top image, 2 the bronze images, and any other rank
     * leaves the images as they were. The follow control is hidden for the logged-in user and
     * otherwise shows either a followed or a follow state.
     */
    public void bindData(UserPlaceBean hotUser, int rank) {
        this.hotUser = hotUser;
        // The placeholder is set first so a previous user's avatar is not shown while Glide loads,
        // and a failed load falls back to the same drawable.
        avatarView.setImageResource(R.drawable.default_avatar);
        Glide.with(getContext()).load(hotUser.getAvatar()).error(R.drawable.default_avatar).into(avatarView);
        avatarView.setOnClickListener(this);
        nameView.setText(hotUser.getName());
        nameView.setOnClickListener(this);
        // The play count is formatted into the string resource from hotUser.place.
        playCountView.setText(getResources().getString(R.string.hot_user_play_count, hotUser.place));
        if (rank == 0) {
            topImage.setImageResource(R.drawable.list_icon_silver);
            bottomImage.setImageResource(R.drawable.list_tag_silver);
        } else if (rank == 1) {
            topImage.setImageResource(R.drawable.list_icon_champion);
            bottomImage.setImageResource(R.drawable.list_tag_champion);
            // These casts require the avatar and top image to sit in a RelativeLayout; the sizes
            // are converted from dp to pixels through FileUtils.dpToPx.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
            layoutParams.width = FileUtils.dpToPx(getContext(), 80.0F);
            layoutParams.height = FileUtils.dpToPx(getContext(), 80.0F);
            avatarView.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams topImageLayoutParams = (RelativeLayout.LayoutParams) topImage.getLayoutParams();
            topImageLayoutParams.setMargins(0, 0, 0, FileUtils.dpToPx(getContext(), 3.0F));
            topImage.setLayoutParams(topImageLayoutParams);
        } else if (rank == 2) {
            topImage.setImageResource(R.drawable.list_icon_bronze);
            bottomImage.setImageResource(R.drawable.list_tag_bronze);
        }
        // A missing login or an empty id becomes an empty string, so the equals call below always
        // runs on a non-null string; with no login the button stays visible unless the hot user's
        // id is also empty.
        String user;
        LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.userId)) {
            user = loginUser.userId;
        } else {
            user = "";
        }
        if (user.equals(hotUser.userId)) {
            followButton.setVisibility(INVISIBLE);
        } else {
            followButton.setVisibility(VISIBLE);
            // A user already in the contacts map gets the followed text, with no background, icon
            // or click listener, so the control cannot be tapped.
            if (ChatSessionManager.getInstance().getContacts().containsKey(hotUser.userId)) {
                followButton.setText(R.string.followed);
                followButton.setTextColor(Color.parseColor("#99080B1E"));
                followButton.setBackground(null);
                followButton.setOnClickListener(null);
                followButton.setCompoundDrawables(null, null, null, null);
                // Padding is set after the background change because setting a background can
                // replace the view's padding with the drawable's own padding.
                followButton.setPadding(FileUtils.dpToPx(getContext(), 16.0F), FileUtils.dpToPx(getContext(), 4.0F), FileUtils.dpToPx(getContext(), 16.0F), FileUtils.dpToPx(getContext(), 4.0F));
            } else {
                followButton.setText(R.string.profile_follow);
                followButton.setTextColor(Color.parseColor("#E6EF2368"));
                followButton.setBackgroundResource(R.drawable.whole_btn_frame);
                Drawable left = ContextCompat.getDrawable(getContext(), R.drawable.details_icon_follow);
                // setCompoundDrawables uses the drawable's bounds as they are, so without
                // setBounds the icon would have zero size and not show.
                left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
                followButton.setCompoundDrawables(left, null, null, null);
                followButton.setPadding(FileUtils.dpToPx(getContext(), 16.0F), FileUtils.dpToPx(getContext(), 4.0F), FileUtils.dpToPx(getContext(), 16.0F), FileUtils.dpToPx(getContext(), 4.0F));
                // The follow tap goes through this listener rather than onClick and reports the
                // user held in the field at click time.
                followButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFollowClick(ReviewHotUserView.this.hotUser);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, avatar and name taps are ignored.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.imageview_avatar:
            case R.id.textview_name:
                listener.onProfileClick(hotUser);
                break;
            case R.id.textview_follow:
                listener.onFollowClick(hotUser);
                break;
        }
    }

    /**
     * Callbacks from the view, each receiving the UserPlaceBean passed to the latest bindData
     * call.
     */
    public interface OnHotUserListener {
        void onProfileClick(UserPlaceBean hotUser);

        void onFollowClick(UserPlaceBean hotUser);
    }

}
