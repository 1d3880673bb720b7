/*
 * Lets RecommendModel, VideoGroup and VideoPair each report an integer view type.
 */
package com.brivanix.kuaiya.data.video;

public interface ViewTypeItem {
    int getViewType();
}
