/*
 * Receives a clip's end with the index that clip was created with.
 */
package com.brivanix.kuaiya.clip.player;

public interface VideoCompletionListener {
    void onVideoComplete(int index);
}
