package com.brivanix.library.event;

/**
 * A message for EventListener: a code in what, two ints and an object.
 */
public class EventMessage {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    public static EventMessage obtain(EventListener listener, int what, int arg1, int arg2, Object obj) {
        EventMessage m = new EventMessage();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        return m;
    }
}
