/*
 * Callbacks for render start, render end and a new frame being available.
 */
package com.brivanix.kuaiya.interfaces;

public interface RenderCallback {
  void onRenderStart();
  void onRenderEnd();
  void onFrameAvailable();
}
