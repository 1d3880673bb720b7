/*
 * Holds one cached thread pool and exposes it under four names, so work sent through any of them
 * shares the same threads.
 */
package com.brivanix.library.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one background thread pool, under the names its callers use.
 */
public class ExecutorHolder {
    /**
     * Threads are made on demand and reused while idle, with no upper limit; they are daemon
     * threads named task-1, task-2 and so on from one counter.
     */
    public static final Executor TaskExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "task-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });
    public static final Executor EXECUTOR = TaskExecutor;
    public static final Executor executor = TaskExecutor;
    public static final Executor taskExecutor = TaskExecutor;
}
