/*
 * One no-argument callback.
 */
package com.brivanix.kuaiya.interfaces;

public interface Callback {
  public void call();
}
