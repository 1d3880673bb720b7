package com.brivanix.kuaiya.ui.adpt;

/**
 * Entry with a fixed kind, index and label. count starts at 0.
 */
public class ListEntry {

    private final int kind;

    private CharSequence label;

    private int count;

    private int index = -1;

    public ListEntry(int kind, int index, CharSequence label) {
        this.kind = kind;
        this.index = index;
        this.label = label;
    }

    public CharSequence getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public int getKind() {
        return kind;
    }

}
