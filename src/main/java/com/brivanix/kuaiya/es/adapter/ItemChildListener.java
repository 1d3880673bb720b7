/*
 * Callback for a click on a child view inside a nested list item.
 */
package com.brivanix.kuaiya.es.adapter;

import android.view.View;

public interface ItemChildListener {
    void onItemChildClick(int parentPosition, int cldPosition, View view);
}
