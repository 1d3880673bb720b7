/*
 * Base for feed screens whose rows are ViewTypeItem objects shown through FeedAdapter. It builds
 * the row click listener before the base class's setup and load run, and createAdapter hands that
 * listener to FeedAdapter. Each click is routed by item kind and child id to playing, profile,
 * detail, report or share actions. The subclasses shown override fetchData and getPageAction.
 * getListType supplies the Gson type that DiscoverFragment uses to parse a list of RecommendModel.
 */
package com.brivanix.kuaiya.ui.activity.main.feed;

import android.content.Intent;
import android.view.View;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.data.video.VideoPair;
import com.brivanix.kuaiya.data.video.ViewTypeItem;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.eventflow.ActionLogger;
import com.brivanix.kuaiya.helper.PlayManager;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayView;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class BaseFeedFragment extends BaseRecommendFragment<ViewTypeItem> {

    @Override
    protected void initAndLoad() {
        // childListener is assigned before super.initAndLoad runs, so the listener exists by the
        // time the base setup and createAdapter read it.
        initChildListener();
        super.initAndLoad();
    }

    @Override
    protected HeaderFooterAdapter<ViewTypeItem> createAdapter() {
        return new FeedAdapter(getActivity(), playerManager, childListener, simpleName,
                requestManager);
    }

    protected Type getListType() {
        return new TypeToken<List<RecommendModel>>() {
        }.getType();
    }

    /**
     * The player's share button: position is the playing row's adapter position, headers included.
     */
    @Override
    protected void onPlayPosition(int position) {
        // Subtracting the header count turns the adapter position into a data index. For example,
        // with one banner header, position 3 shares item 2. Items that are not RecommendModel,
        // such as a VideoPair, are not shared.
        shareItem(adapter.getItem(position - adapter.getHeaderCount()));
    }

    private void shareItem(ViewTypeItem item) {
        if (item instanceof RecommendModel) {
            VideoActions.share(getActivity(), (RecommendModel) item, 3);
        }
    }

    private void initChildListener() {
        childListener = new ItemChildListener() {

            @Override
            public void onItemChildClick(int position, int childId, View view) {
                // Here position is used as a data index, and a null item is ignored.
                ViewTypeItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // childId tells which part of the card was clicked
                if (item instanceof RecommendModel) {
                    RecommendModel rm = (RecommendModel) item;
                    // Playable cards use child ids 0 to 5, clip cards only 11, and live cards 6
                    // and 9. Any other id for that kind does nothing. The checks run in that
                    // order, so a playable model never reaches the clip or live branches.
                    if (rm.isPlayable()) {
                        switch (childId) {
                            case 0:
                                onItemClick(rm, position);
                                break;
                            case 1:
                                openProfile(rm);
                                break;
                            case 2:
                                openVideoDetail(rm, true);
                                break;
                            case 3:
                                reportUserAction(rm, position);
                                break;
                            case 4:
                                shareVideo(rm);
                                break;
                            case 5:
                                openVideoDetail(rm, false);
                                break;
                            default:
                                break;
                        }
                    } else if (rm.isClip()) {
                        switch (childId) {
                            case 11:
                                onCustomItemClick(rm, position);
                                break;
                            default:
                                break;
                        }
                    } else if (rm.isLive()) {
                        switch (childId) {
                            case 6:
                                playActing(position, rm);
                                break;
                            case 9:
                                openProfile(rm);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (item instanceof VideoPair) {
                    final VideoPair pair = (VideoPair) item;
                    // Child id 7 plays the left model of the pair and 8 the right one, both under
                    // the pair's row position.
                    switch (childId) {
                        case 7:
                            final RecommendModel left = pair.left;
                            playActing(position, left);
                            break;
                        case 8:
                            final RecommendModel right = pair.right;
                            playActing(position, right);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * No activity is started when createProfileIntent returns null.
     */
    private void openProfile(RecommendModel rm) {
        Intent intent = ProfileIntents.createProfileIntent(getActivity(),
                rm.userId, 0);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void reportUserAction(RecommendModel item, int position) {
        // Items flagged isSpecial are not reported. Other items are logged with their name,
        // resource id as a string, and this page's action.
        if (!item.isSpecial) {
            ActionLogger.reportUserAction(getActivity(), item.name, String.valueOf(item.resourceId), getPageAction());
        }
    }

    private void shareVideo(RecommendModel item) {
        VideoActions.share(getActivity(), item, 3);
    }

    /**
     * Releases the player manager and resets the list and load-more wrapper before starting the
     * detail screen. play is forwarded as is: childId 2 sends true, 5 sends false.
     */
    private void openVideoDetail(RecommendModel rm, boolean play) {
        AppContextHolder.onOpenVideoDetail(getActivity());
        playerManager.release();
        loadMoreWrapper.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        VideoDetailActivity.start(getActivity(), rm, play);
    }

    /**
     * Gives the shared PlayManager an ActingPlayView that returns this model, then starts
     * ActingPlayActivity. setModel does not store the model it receives. It only notifies the
     * adapter and the load-more wrapper about the row at position.
     */
    protected void playActing(int position, RecommendModel rm) {
        Intent intent = new Intent(getActivity(), ActingPlayActivity.class);
        intent.putExtra("play_come_from", 1);
        final RecommendModel model = rm;
        PlayManager.getInstance().setActingPlayView(new ActingPlayView() {
            @Override
            public RecommendModel getModel() {
                return model;
            }

            @Override
            public void setModel(RecommendModel rm) {
                adapter.notifyItemAdded(position);
                loadMoreWrapper.notifyItemChanged(position);
            }
        });
        startActivity(intent);
    }

}
