package com.brivanix.kuaiya.helper;

import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayFragment;

/**
 * Process-wide singleton that forwards both interfaces to the provider and view last set. Calling
 * a method before the matching setter throws NullPointerException.
 */
public class PlayManager implements ActingPlayFragment.PlayListProvider, ActingPlayFragment.ActingPlayView{
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static PlayManager instance = new PlayManager();
    private PlayManager() {

    }

    private ActingPlayFragment.PlayListProvider listProvider;
    /**
     * Replaces any previous provider. There is only one for the whole process.
     */
    public void setPlayListProvider(ActingPlayFragment.PlayListProvider listProvider) {
        this.listProvider = listProvider;
    }

    private ActingPlayFragment.ActingPlayView playView;

    public void setPlayView(ActingPlayFragment.ActingPlayView playView) {
        this.playView = playView;
    }

    @Override
    public RecommendModel getModelAt(int pos) {
        return listProvider.getModelAt(pos);
    }

    @Override
    public int reportPage() {
        return listProvider.reportPage();
    }

    @Override
    public void onItemPlayed(int position) {
        listProvider.onItemPlayed(position);
    }

    @Override
    public void onItemDeleted(int position) {
        listProvider.onItemDeleted(position);
    }

    public static PlayManager getInstance() {
        return instance;
    }

    @Override
    public RecommendModel getModel() {
        return playView.getModel();
    }

    @Override
    public void setModel(RecommendModel model) {
        playView.setModel(model);
    }
}
