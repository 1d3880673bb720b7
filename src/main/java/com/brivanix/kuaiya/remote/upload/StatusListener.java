/*
 * Declares one callback that receives an int task id.
 */
package com.brivanix.kuaiya.remote.upload;

public interface StatusListener {
    public void onStatusChanged(int taskId);
}
