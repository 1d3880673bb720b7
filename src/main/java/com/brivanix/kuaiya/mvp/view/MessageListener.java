/*
 * Callback through which a single string action is delivered to a listener.
 */
package com.brivanix.kuaiya.mvp.view;

/**
 * 消息回调接口
 */
public interface MessageListener {
    void onMessage(final String action);
}
