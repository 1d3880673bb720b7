package cn.talroro.playerlibrary;

/**
 * Plain stand-in for the native event sink of the player: it has no native handle (0), so the
 * native side never delivers events to the callback.
 */
public class EventListener {

    public interface Callback {
        void onNotify(EventListener eventListener, Event event);
    }

    private Callback callback;

    public EventListener(Callback callback) {
        this.callback = callback;
    }

    public long getEventListener() {
        return 0;
    }

    public void release() {
        callback = null;
    }
}
