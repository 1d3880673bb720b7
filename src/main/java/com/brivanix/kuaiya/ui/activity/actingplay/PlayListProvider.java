package com.brivanix.kuaiya.ui.activity.actingplay;

import com.brivanix.kuaiya.data.video.RecommendModel;

/**
 * The list an acting play screen walks through (set on PlayManager by the list that opened it).
 */
public interface PlayListProvider {
    RecommendModel getModelAt(int position);

    /** Index of the item the play screen shows. */
    int getPlayIndex();

    void onItemPlayed(int position);

    void onItemDeleted(int position);
}
