/*
 * Every instance posts to one HandlerThread looper, which is created on first use and recreated if
 * its thread has died. The send methods wrap an EventMessage in an android Message with its what
 * and the EventMessage as obj. On the background thread the message reaches dispatchMessage and
 * then handleMessage, which passes it to the callback or to onEvent. Runnables from post, execute
 * or runAsync run on the same thread in queue order.
 */
package com.brivanix.library.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler of EventMessages and Runnables on one background thread shared by all instances.
 * A message goes to the StorageListener given to the constructor, else to onEvent; subclasses
 * may override handleMessage instead.
 */
public class EventListener {

    public interface StorageListener {
        boolean handleMessage(EventMessage msg);
    }

    private static Looper sharedLooper;

    private static synchronized Looper getSharedLooper() {
        // A thread that has quit or finished is replaced, so new instances still get a live
        // looper; instances created earlier keep their old Handler.
        if (sharedLooper == null || !sharedLooper.getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("EventListener");
            thread.start();
            sharedLooper = thread.getLooper();
        }
        return sharedLooper;
    }

    private final StorageListener callback;
    private final Handler handler;
    private final List<Integer> registered = new ArrayList<Integer>();

    public EventListener() {
        this(null);
    }

    public EventListener(StorageListener cb) {
        callback = cb;
        // The Handler binds to the shared looper when the instance is built. This instance's
        // messages therefore run one at a time on the background thread, in turn with other
        // instances' messages.
        handler = new Handler(getSharedLooper()) {
            @Override
            public void handleMessage(Message msg) {
                EventListener.this.dispatchMessage((EventMessage) msg.obj);
            }
        };
    }

    public void handleMessage(EventMessage msg) {
        if (callback != null) {
            // The callback's boolean result is ignored, and when a callback is set onEvent is
            // never called.
            callback.handleMessage(msg);
        } else {
            onEvent(msg);
        }
    }

    public void onEvent(EventMessage msg) {
    }

    /** Handles the message at once, on the calling thread. */
    public void dispatchMessage(EventMessage msg) {
        handleMessage(msg);
    }

    public boolean post(Runnable r) {
        return handler.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    public void execute(Runnable r) {
        handler.post(r);
    }

    public void runAsync(Runnable r) {
        handler.post(r);
    }

    public EventMessage obtainMessage() {
        return new EventMessage();
    }

    public EventMessage obtainMessage(int what) {
        return EventMessage.obtain(this, what, 0, 0, null);
    }

    public EventMessage obtainMessage(int what, Object obj) {
        return EventMessage.obtain(this, what, 0, 0, obj);
    }

    private Message wrap(EventMessage msg) {
        // msg.what is copied into the Message so that removeMessages(what) finds queued events;
        // the EventMessage travels as obj and is unpacked in the Handler.
        return handler.obtainMessage(msg.what, msg);
    }

    public boolean sendMessage(EventMessage msg) {
        return handler.sendMessage(wrap(msg));
    }

    public boolean send(EventMessage msg) {
        return sendMessage(msg);
    }

    public boolean sendMessageDelayed(EventMessage msg, long delayMillis) {
        return handler.sendMessageDelayed(wrap(msg), delayMillis);
    }

    public boolean sendMessageAtFrontOfQueue(EventMessage msg) {
        // The message runs before anything already queued on the shared thread, including other
        // instances' messages.
        return handler.sendMessageAtFrontOfQueue(wrap(msg));
    }

    public boolean sendEmptyMessage(int what) {
        return sendMessage(obtainMessage(what));
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return sendMessageDelayed(obtainMessage(what), delayMillis);
    }

    public boolean sendEvent(int what) {
        return sendEmptyMessage(what);
    }

    public boolean start(int what) {
        return sendEmptyMessage(what);
    }

    /**
     * Removes only this instance's queued messages with that what; a message that is already
     * running is not stopped.
     */
    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public void removeEvent(int what) {
        removeMessages(what);
    }

    public void removeCallbacksAndMessages(Object token) {
        // A null token clears every pending Runnable and message of this instance.
        handler.removeCallbacksAndMessages(token);
    }

    public void removeAll(Object token) {
        removeCallbacksAndMessages(token);
    }

    /** Records an event code this listener is interested in. */
    public void register(int what) {
        synchronized (registered) {
            // Duplicates are skipped, so each code is recorded once.
            if (!registered.contains(what)) {
                registered.add(what);
            }
        }
    }

    /** Drops all recorded event codes. */
    public void unregister(Object token) {
        synchronized (registered) {
            // The token is not used; every recorded code is cleared.
            registered.clear();
        }
    }
}
