/*
 * Contract for reacting to a back press, given whether to animate.
 */
package com.brivanix.kuaiya.ui.fgmt;

public interface SelectionCallback {
    boolean onBackPressed(boolean animate);
}
