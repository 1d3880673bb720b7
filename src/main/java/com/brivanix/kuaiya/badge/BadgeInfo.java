package com.brivanix.kuaiya.badge;

/**
 * The count of one badge (unreadMsgCount), and for a group of badges their sum (extraCount).
 */
public class BadgeInfo {
    public int unreadMsgCount;
    public int extraCount;

    public BadgeInfo(int unreadMsgCount, int extraCount) {
        this.unreadMsgCount = unreadMsgCount;
        this.extraCount = extraCount;
    }
}
