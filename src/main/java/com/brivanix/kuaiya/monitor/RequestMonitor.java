/*
 * A process-wide count of running requests, held by one eagerly created instance and changed only
 * under its lock.
 */
package com.brivanix.kuaiya.monitor;

/**
 * Counts the list requests in flight.
 */
public class RequestMonitor {
    private static final RequestMonitor INSTANCE = new RequestMonitor();
    private int running;

    public static RequestMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void onRequestStart() {
        running++;
    }

    public synchronized void onRequestFinish() {
        // Extra finish calls cannot push the count below zero.
        if (running > 0) {
            running--;
        }
    }
}
