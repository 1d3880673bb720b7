package com.brivanix.kuaiya.interfaces;

/**
 * Adds detail and summary logging on top of everything in Logger2.
 */
public interface Logger extends Logger2 {

  public void detail(String message, Object... args);

  public void summary(String message, Object... args);
}
