/*
 * Counts are kept per id and are only written on the main thread, through setCounts. Group
 * listeners read those counts to build sums. Registering any listener asks HxChatBadgeProvider to
 * recount in the background, and the setCounts that follows notifies the new listener together
 * with all the others. The listener maps are guarded by the instance lock, and callbacks run after
 * that lock is released.
 */
package com.brivanix.kuaiya.badge;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Badge counts by id (6 private messages, 2 notifications, 10 all unread messages) and their
 * listeners. Listeners run on the main thread and get the current count when they register.
 */
public class BadgeManager {
    private static BadgeManager instance;

    /**
     * A SparseIntArray answers 0 for an id never set, so a group that includes such an id simply
     * adds 0 for it.
     */
    private final SparseIntArray counts = new SparseIntArray();
    private final Map<Integer, List<BadgeListener>> listeners = new HashMap<Integer, List<BadgeListener>>();
    private final Map<String, List<OrderedId>> groups = new HashMap<String, List<OrderedId>>();
    private final Map<String, BadgeListener> groupListeners = new HashMap<String, BadgeListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int nextGroup = 0;

    public static synchronized BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    public synchronized void addListener(final int id, final BadgeListener listener) {
        List<BadgeListener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<BadgeListener>();
            listeners.put(id, list);
        }
        // Adding the same listener twice for one id keeps a single entry, so it is not notified
        // twice.
        if (!list.contains(listener)) {
            list.add(listener);
        }
        // The new listener is not told a count at once; it hears one when the recount reaches
        // setCounts on the main thread.
        HxChatBadgeProvider.sendChatAction();
    }

    public synchronized void removeListener(int id, BadgeListener listener) {
        List<BadgeListener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void registerListener(int id, BadgeListener listener) {
        addListener(id, listener);
    }

    public void unregisterListener(int id, BadgeListener listener) {
        removeListener(id, listener);
    }

    /**
     * Registers a listener told the sum of the counts of ids; returns the key to unregister it.
     */
    public synchronized String registerBadges(List<OrderedId> ids, BadgeListener listener) {
        // Keys are "group0", "group1" and so on, one per call, so the same listener can be
        // registered in several groups.
        String key = "group" + (nextGroup++);
        // The list is copied, so changes the caller makes later do not alter the group.
        groups.put(key, new ArrayList<OrderedId>(ids));
        groupListeners.put(key, listener);
        HxChatBadgeProvider.sendChatAction();
        return key;
    }

    public synchronized void unregisterBadges(String key, BadgeListener listener) {
        // Removal needs both the key and the same listener instance; a mismatched pair leaves the
        // group in place.
        if (key != null && groupListeners.get(key) == listener) {
            groups.remove(key);
            groupListeners.remove(key);
        }
    }

    /**
     * Sets the counts of the given ids (pairs id, count) and tells their listeners.
     */
    public void setCounts(final int... idCounts) {
        // Posting to the main looper makes writes and callbacks run on one thread, in the order
        // setCounts was called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(idCounts);
            }
        });
    }

    private void dispatch(int[] idCounts) {
        List<Runnable> calls = new ArrayList<Runnable>();
        synchronized (this) {
            // Reads pairs; if the array has an odd length, the last lone id is ignored.
            for (int i = 0; i + 1 < idCounts.length; i += 2) {
                counts.put(idCounts[i], idCounts[i + 1]);
                List<BadgeListener> list = listeners.get(idCounts[i]);
                if (list != null) {
                    for (BadgeListener listener : list) {
                        calls.add(call(listener, new BadgeInfo(idCounts[i + 1], idCounts[i + 1])));
                    }
                }
            }
            // Every group is notified on every dispatch, even when none of its ids changed. For
            // example, a group of ids 6 and 2 with counts 3 and 4 gets a sum of 7.
            for (Map.Entry<String, List<OrderedId>> group : groups.entrySet()) {
                int sum = 0;
                for (OrderedId id : group.getValue()) {
                    sum += counts.get(id.id);
                }
                calls.add(call(groupListeners.get(group.getKey()), new BadgeInfo(sum, sum)));
            }
        }
        // Run after leaving the lock, so a listener that adds or removes listeners does not change
        // a list while it is being iterated.
        for (Runnable r : calls) {
            r.run();
        }
    }

    private static Runnable call(final BadgeListener listener, final BadgeInfo info) {
        return new Runnable() {
            @Override
            public void run() {
                listener.onBadgeChanged(info);
            }
        };
    }
}
