/*
 * Renders one recommended review video: a 16:9 cover that the shared VideoPlayerManager takes
 * over, plus overlays for duration, chapter count, GIF avatar, score and source title. It also
 * shows a danmaku input, a title, the author row and comment, like and share actions. bindData
 * wires each control to the ItemChildListener with an integer action code: 0 for the top area, 1
 * for the avatar, 2 for comments, 3 for like, 4 for share and 5 for the whole card. Author data
 * comes from ProfileManager, either from its cache right away or through a callback. The title
 * view's tag holds the bound user id so that late callbacks can tell whether the card still shows
 * that user. Liking is delegated to VideoActions, which changes the model and the clap view.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.CircleCropTransformation;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.dialog.videoscore.ScoreResources;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.ClapImageView;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.brivanix.kuaiya.util.VideoPlayerManager;
import com.brivanix.library.user.UserProfile;

public class ReviewCardView extends LinearLayout {
    private View topLayout;
    private FrameLayout playerContainer;
    private View videoInfoLayout;
    private TextView durationView;
    private TextView commentNumSmallView;
    private View gifAvatarLayout;
    private ImageView gifAvatarView;
    private View rightCornerLayout;
    private ImageView rightCornerImage;
    private TextView baseNameView;
    private TextView scoreView;
    private ImageView coverView;
    private View danmuLayout;
    private EditText danmuEdit;
    private TextView sendDanmuView;
    private View bottomLayout;
    private TextView titleView;
    private CircleImageView authorAvatar;
    private TextView authorNick;
    private View commentLayout;
    private TextView commentNumView;
    private View praiseLayout;
    private ClapImageView praiseImage;
    private TextView praiseNumView;
    private ImageView shareImage;
    /**
     * Circle-crop transformation sized at 96 dp, applied to the GIF avatar load.
     */
    private com.brivanix.kuaiya.image.CircleCropTransformation roundTransform;
    private ItemChildListener actionListener;
    /**
     * Set by hideAuthor and never cleared here, so a card that hides its author once keeps
     * skipping author binding on every later bind.
     */
    private boolean authorHidden;
    /**
     * Assigned in bindData and dereferenced in bindAuthor, so bindAuthor requires that bindData
     * has run at least once.
     */
    private ProfileManager profileManager;

    public ReviewCardView(Context context) {
        this(context,null);
    }

    public ReviewCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 不显示作者头像和昵称
     */
    public void hideAuthor(){
        authorHidden = true;
        // INVISIBLE keeps the avatar and nick space in the layout so the title row does not shift.
        authorAvatar.setVisibility(INVISIBLE);
        authorNick.setVisibility(INVISIBLE);
    }

    private void initView(Context context){
        inflate(context, R.layout.view_review_card, this);
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        int videoHeight = displayWidth * 9 / 16;
        // Created once per view and reused for every GIF avatar load.
        roundTransform = new com.brivanix.kuaiya.image.CircleCropTransformation(getContext(), ScreenInfo.dpToPx(96.0F));
        topLayout = findViewById(R.id.layout_top);
        playerContainer = (FrameLayout) findViewById(R.id.layout_videoplayer);
        videoInfoLayout = findViewById(R.id.layout_video_info);
        durationView = (TextView) findViewById(R.id.textview_duration);
        commentNumSmallView = (TextView) findViewById(R.id.textview_comment_num_small);
        gifAvatarLayout = findViewById(R.id.layout_gif_avatar);
        gifAvatarView = (ImageView) findViewById(R.id.imageview_gif_avatar);
        rightCornerImage = (ImageView) findViewById(R.id.imageview_right_corner);
        rightCornerLayout = findViewById(R.id.layout_right_corner);
        baseNameView = (TextView) findViewById(R.id.textview_base_name);
        scoreView = (TextView) findViewById(R.id.textview_score);
        // Built in code at full display width by 16:9 height, then passed to the player manager in
        // bindData rather than added to this layout here.
        coverView = new ImageView(getContext());
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(displayWidth, videoHeight);
        coverView.setLayoutParams(coverParams);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        danmuLayout = findViewById(R.id.layout_danmu);
        danmuEdit = (EditText) findViewById(R.id.edittext_danmu);
        sendDanmuView = (TextView) findViewById(R.id.textview_send_danmu);
        bottomLayout = findViewById(R.id.layout_bottom);
        titleView = (TextView) findViewById(R.id.textview_title);
        authorAvatar = (CircleImageView) findViewById(R.id.circleimageview_avatar);
        authorNick = (TextView) findViewById(R.id.textview_nick);
        commentLayout = findViewById(R.id.layout_comment_num);
        commentNumView = (TextView) findViewById(R.id.textview_comment_num);
        praiseLayout = findViewById(R.id.layout_praise);
        praiseImage = (ClapImageView) findViewById(R.id.imageview_praise);
        praiseNumView = (TextView) findViewById(R.id.textview_praise_num);
        shareImage = (ImageView) findViewById(R.id.imageview_share);
    }

    public void bindData(ViewTypeItem item, final int position, int index, ItemChildListener listener, final VideoPlayerManager videoPlayerManager, ProfileManager profile, String activityTag, RequestManager mRequestManager) {
        final RecommendModel model = (RecommendModel) item;
        profileManager = profile;
        actionListener = listener;
        // A tap anywhere on the card reports code 5 with the card itself as the view, not the
        // clicked child.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onItemChildClick(position, 5, ReviewCardView.this);
            }
        });
        topLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onItemChildClick(position, 0, view);
            }
        });
        durationView.setText(FileUtils.formatDuration(model.duration));
        // The small overlay shows the raw chapterCount, while the bottom comment label uses the
        // model's formatted text for the same count.
        commentNumSmallView.setText(String.valueOf(model.chapterCount));
        // Views are recycled, so both branches set visibility; an empty or null gifUrl leaves the
        // space but hides the GIF avatar.
        if (!TextUtils.isEmpty(model.gifUrl)) {
            gifAvatarLayout.setVisibility(VISIBLE);
            mRequestManager.load(model.gifUrl).placeholder(R.drawable.default_avatar_white_bg).transform(roundTransform).into(gifAvatarView);
        } else {
            gifAvatarLayout.setVisibility(INVISIBLE);
        }
        // The corner badge is reset to hidden on each bind and is shown again only by a score
        // below or by a source title once the thumbnail loads.
        rightCornerLayout.setVisibility(INVISIBLE);
        rightCornerImage.setVisibility(INVISIBLE);
        if (model.hasScore()) {
            // The score text is used twice: formatted into the label, and parsed as a float to
            // pick the egg drawable at size 15.
            scoreView.setText(String.format(getResources().getString(R.string.qj_video_score), model.getScoreText()));
            scoreView.setCompoundDrawables(
                    ScoreResources.getEggDrawable(Float.parseFloat(model.getScoreText()), 15, getContext()), null, null, null);
            scoreView.setVisibility(View.VISIBLE);
            rightCornerLayout.setVisibility(View.VISIBLE);
            rightCornerImage.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
        }


        // The source-title badge starts hidden and is revealed only in onResourceReady, so it
        // never appears when the thumbnail fails to load.
        baseNameView.setVisibility(View.GONE);
        mRequestManager.load(model.thumbnailUrl).placeholder(R.color.gray_EFEFEF).listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String imageUrl, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide carry out its usual failure handling for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String imageUrl, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (!TextUtils.isEmpty(model.getSourceTitle())) {
                    baseNameView.setVisibility(View.VISIBLE);
                    baseNameView.setText(model.getSourceTitle());
                    rightCornerLayout.setVisibility(VISIBLE);
                    rightCornerImage.setVisibility(VISIBLE);
                }
                // Returning false lets Glide still set the loaded drawable into coverView after
                // the badge update.
                return false;
            }
        }).into(coverView);

        // Hands the cover, player container, info overlay and danmaku layout to the shared manager
        // under slot position + index.
        videoPlayerManager.updateLayout(position + index, coverView, activityTag, playerContainer, videoInfoLayout, danmuLayout);
        sendDanmuView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Two checks: an empty field shows one toast, and text that is only whitespace,
                // such as "   ", trims to empty and shows the other; otherwise the typed text is
                // sent to the player.
                if (TextUtils.isEmpty(danmuEdit.getText())) {
                    Toast.makeText(getContext(),
                            com.brivanix.kuaiya.R.string.dm_res_commend_toast_text_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String danmuStr = danmuEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(danmuStr)) {
                        Toast.makeText(getContext(),
                                com.brivanix.kuaiya.R.string.hc_send_no_space_chat,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        videoPlayerManager.getVideoPlayer().sendDanmaku(danmuEdit.getText().toString());
                    }
                }
                // Runs in every branch, so the field is cleared and the keyboard hidden whether or
                // not anything was sent.
                danmuEdit.setText("");
                ScreenInfo.hideSoftInput(getContext(), danmuEdit);
            }
        });
        titleView.setText(model.name);
        // The user id in this tag lets bindAuthor's async callback ignore a profile that arrives
        // after the card has been rebound to someone else.
        titleView.setTag(model.userId);
        // When the author is hidden, the wrapping view calls bindAuthor itself with its own avatar
        // and nick views.
        if (!authorHidden)
            bindAuthor(model, authorAvatar, authorNick, position, mRequestManager);
        commentNumView.setText(model.getChapterCountText());
        commentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onItemChildClick(position, 2, v);
            }
        });
        // The clap image and the count label both take their selected state from isSpecial, which
        // VideoActions flips on a successful like.
        praiseImage.setClapStyle(1, model.isSpecial);
        praiseNumView.setSelected(model.isSpecial);
        praiseNumView.setText(model.getSubCountText());
        praiseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatMessageManager manager = ChatMessageManager.getInstance(getContext());
                // Only when the login check returns true is the listener told with code 3 and the
                // like toggled; the listener is called before the model changes.
                if (manager.checkLoginOrPrompt(true)) {
                    actionListener.onItemChildClick(position, 3, v);
                    VideoActions.toggleLike(getContext(), model, praiseImage, praiseNumView);
                }
            }
        });

        shareImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sharing is left entirely to the listener with code 4; this view starts no share
                // itself.
                actionListener.onItemChildClick(position, 4, v);
            }
        });
    }

    /**
     * Shows a default avatar when the view has none, then asks the profile manager for the user. A
     * cached profile is applied at once; otherwise the default avatar and an empty nick stay until
     * the callback arrives. The callback compares the user id with this card's title tag, even
     * when the avatar and nick views belong to a wrapping card.
     */
    public void bindAuthor(RecommendModel model, final CircleImageView avatar,
            final TextView nick, final int index, final RequestManager requestManager) {
        // The placeholder is set here only when there is no bitmap yet; a rebind to a user whose
        // profile is not cached resets the avatar and nick below.
        if (avatar.getImageBitmap() == null) {
            avatar.setImageBitmap(DefaultAvatar.getDefaultAvatar());
        }
        // The callback and the immediate result both go through loadAvatar and the display name,
        // so cached and fetched profiles render the same way.
        UserProfile userProfile = profileManager.getCachedOrFetch(model.userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile, String userId) {
                if (TextUtils.equals((String)ReviewCardView.this.titleView.getTag(), userId)) {
                    loadAvatar(requestManager, profile.getAvatar(), avatar);
                    nick.setText(profile.getDisplayName());
                }
            }

            @Override
            public void onProfileError(String userid) {
            }
        });
        if (userProfile != null) {
            loadAvatar(requestManager, userProfile.getAvatar(), avatar);
            nick.setText(userProfile.getDisplayName());
        } else {
            avatar.setImageBitmap(DefaultAvatar.getDefaultAvatar());
            nick.setText("");
        }
        // The index argument is reported as the position with code 1, and the avatar view is
        // passed in place of the clicked view.
        avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onItemChildClick(index, 1, avatar);
            }
        });

    }

    /**
     * Loads the URL as a Bitmap into a SimpleTarget and sets it directly on the CircleImageView;
     * any load failure falls back to the shared default avatar.
     */
    private void loadAvatar(RequestManager requestManager, final String avatarUrl, final CircleImageView avatar) {
        requestManager.load(avatarUrl).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                avatar.setImageBitmap(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                avatar.setImageBitmap(DefaultAvatar.getDefaultAvatar());
            }
        });
    }

    public void setBottomPadding(int dp) {
        // Takes dp, converts it with ScreenInfo.dpToPx and replaces only the bottom padding of the
        // bottom row.
        bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(), bottomLayout.getPaddingRight(), ScreenInfo.dpToPx(dp));
    }
}
