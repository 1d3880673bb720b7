/*
 * A single shared object that forwards play-list queries to one registered PlayListProvider and
 * model access to one registered ActingPlayView. The current-item methods are aliases of the
 * interface methods. Each forwarding call needs its target set first, or it throws
 * NullPointerException.
 */
package com.brivanix.kuaiya.helper;

import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayView;
import com.brivanix.kuaiya.ui.activity.actingplay.PlayListProvider;

public class PlayManager implements PlayListProvider, ActingPlayView {
    /**
     * Built eagerly when the class loads, so getInstance and getController never return null.
     */
    private static PlayManager instance = new PlayManager();
    private PlayManager() {

    }

    /**
     * Replaced by each set call; only the last registered provider receives calls.
     */
    private PlayListProvider listProvider;
    public void setPlayListProvider(PlayListProvider listProvider) {
        this.listProvider = listProvider;
    }

    private ActingPlayView playView;

    public void setActingPlayView(ActingPlayView playView) {
        this.playView = playView;
    }

    @Override
    public RecommendModel getModelAt(int pos) {
        return listProvider.getModelAt(pos);
    }

    @Override
    public int getPlayIndex() {
        return listProvider.getPlayIndex();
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

    /** The same instance, as the play screen names it. */
    public static PlayManager getController() {
        return instance;
    }

    /**
     * The current index is whatever the provider reports as its play index.
     */
    public int getCurrentIndex() {
        return getPlayIndex();
    }

    public void deleteItem(int position) {
        onItemDeleted(position);
    }

    public RecommendModel getCurrentModel() {
        return getModel();
    }

    public void setCurrentModel(RecommendModel model) {
        setModel(model);
    }

    /**
     * The model lives in the view; this object keeps no copy.
     */
    @Override
    public RecommendModel getModel() {
        return playView.getModel();
    }

    @Override
    public void setModel(RecommendModel model) {
        playView.setModel(model);
    }
}
