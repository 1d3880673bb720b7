/*
 * Receives a frame position as a long value.
 */
package com.brivanix.kuaiya.interfaces;

public interface FrameListener {
  public void onFrame(long position);
}
