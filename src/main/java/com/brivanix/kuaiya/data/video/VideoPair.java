/*
 * Holds two recommended items side by side under the fixed view type 4.
 */
package com.brivanix.kuaiya.data.video;

public class VideoPair implements ViewTypeItem {
    public RecommendModel left;
    public RecommendModel right;

    @Override
    public int getViewType() {
        return 4;
    }
}
