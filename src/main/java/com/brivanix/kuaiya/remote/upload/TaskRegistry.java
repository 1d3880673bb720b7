/*
 * Keeps, per task id, the latest TransferTask and the listeners watching it, and pushes each
 * change to them. addListener gives a new listener the current state at once, and updateEntry and
 * removeEntry later broadcast a new task or null. An entry lives only while it has listeners:
 * removing the last one, by object or by tag, drops the entry.
 */
package com.brivanix.kuaiya.remote.upload;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedList;

public class TaskRegistry {
    private SparseArray<Entry> entries = new SparseArray<Entry>();

    private Entry getEntry(int id) {
        return entries.get(id);
    }

    private void putEntry(int id, Entry entry) {
        entries.put(id, entry);
    }

    protected void addListener(int id, TransferTask t, Listener listener) {
        Entry entry = getEntry(id);
        if (entry != null) {
            // A listener already on the entry is not added twice and gets no extra update.
            if (!entry.listeners.contains(listener)) {
                entry.listeners.add(listener);
                listener.onUpdate(id, entry.task);
            }
        } else {
            if (t != null) {
                entry = new Entry();
                entry.task = t;
                entry.listeners.add(listener);
                listener.onUpdate(id, t);
                putEntry(id, entry);
            } else {
                // With no entry and no task, nothing is stored and the listener just gets null.
                listener.onUpdate(id, null);
            }
        }
    }

    protected void removeListener(int id, Listener listener) {
        Entry entry = getEntry(id);
        if (entry != null) {
            entry.listeners.remove(listener);
            if (entry.listeners.size() == 0) {
                entries.remove(id);
            }
        }
    }

    protected void removeListenersByTag(String tag) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.valueAt(i);
            entry.removeListenersWithTag(tag);
            if (entry.listeners.size() == 0) {
                entries.removeAt(i);
                // removeAt shifts later entries down one slot, so i steps back: after slot 0 of
                // three is removed, the old slot 1 is read next at index 0.
                i--;
            }
        }
    }

    private void notifyListeners(Entry entry, boolean removed) {
        for (Listener listener : entry.listeners) {
            // The id passed is the task's rowId, and a removal sends null in place of the task.
            listener.onUpdate(entry.task.rowId, removed ? null : entry.task);
        }
    }
    protected void removeEntry(int id) {
        Entry entry = getEntry(id);
        if (entry != null) {
            entries.remove(id);
            notifyListeners(entry, true);
        }
    }

    protected void updateEntry(TransferTask task) {
        // Only ids already tracked are updated, and a task nobody listens to is ignored; rowId is
        // narrowed to int for the lookup.
        Entry entry = getEntry((int) task.rowId);
        if (entry != null) {
            entry.task = task;
            notifyListeners(entry, false);
        }
    }

    public static abstract class Listener {
        public String tag;
        public abstract void onUpdate(long id, TransferTask info);
    }

    private static class Entry {
        TransferTask task;
        LinkedList<Listener> listeners = new LinkedList<Listener>();

        void removeListenersWithTag(String tag) {
            Iterator<Listener> it = listeners.iterator();
            while (it.hasNext()) {
                Listener listener = it.next();
                if (TextUtils.equals(tag, listener.tag)) {
                    it.remove();
                }
            }
        }
    }
}
