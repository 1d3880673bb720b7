package com.brivanix.kuaiya.util;

/**
 * Handle returned by StatusBarUtils for a screen whose status bar colour was set.
 */
public class StatusBarHelper {
}
