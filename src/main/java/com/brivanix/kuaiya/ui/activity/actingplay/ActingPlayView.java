package com.brivanix.kuaiya.ui.activity.actingplay;

import com.brivanix.kuaiya.data.video.RecommendModel;

/**
 * The single work an acting play screen shows (set on PlayManager by whoever opened it); setModel
 * hands the changed work back.
 */
public interface ActingPlayView {
    RecommendModel getModel();

    void setModel(RecommendModel model);
}
