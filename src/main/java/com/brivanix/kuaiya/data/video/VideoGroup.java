/*
 * Groups UserPlaceBean items under view type 3 and returns them with the first two positions
 * swapped.
 */
package com.brivanix.kuaiya.data.video;

import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;

import java.util.ArrayList;

public class VideoGroup implements ViewTypeItem {
    private ArrayList<UserPlaceBean> items = new ArrayList<>(3);

    @Override
    public int getViewType() {
        return 3;
    }

    public void addItems(ArrayList<UserPlaceBean> list) {
        // Each call appends, so items add up across calls; the capacity of 3 above is only an
        // initial size, not a limit.
        items.addAll(list);
    }

    /**
     * 切换索引位置0与位置1的数据
     */
    public UserPlaceBean getItem(int position) {
        // With items A, B, C, getItem(0) gives B, getItem(1) gives A and getItem(2) gives C.
        // Positions 0 and 1 both need at least two items, or get throws.
        UserPlaceBean model;
        if (position == 0) {
            model = items.get(1);
        } else if (position == 1) {
            model = items.get(0);
        } else {
            model = items.get(position);
        }
        return model;
    }
}
