package com.brivanix.kuaiya.ui.adpt;

/**
 * Entry with a fixed kind and a label. count starts at 0 and index at -1.
 */
public class ListEntry {

    private final int kind;

    private CharSequence label;

    private int count;

    private int index = -1;

    public ListEntry(int kind, int index, CharSequence label) {
        this.kind = kind;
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
