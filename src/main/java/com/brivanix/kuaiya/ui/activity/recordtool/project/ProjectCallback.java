/*
 * Single callback that is fired once some project work has finished.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

public interface ProjectCallback {

    void onFinished();
}
