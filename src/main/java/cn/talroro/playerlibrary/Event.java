package cn.talroro.playerlibrary;

/**
 * One event of the native player: its code and an int argument.
 */
public class Event {
    public int type;
    public int i32;
}
