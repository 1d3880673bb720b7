package com.brivanix.kuaiya.ui.view;

import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.ui.adpt.ListEntry;

/**
 * One row of a PopupMenu: a label and a click listener, with the entry's kind as its action.
 */
public class PopupMenuItem {
    private final ListEntry entry;
    private String label;
    private View.OnClickListener listener;
    private TextView view;

    /** The first argument (every caller passes null) is not used. */
    public PopupMenuItem(Object unused, ListEntry entry) {
        this.entry = entry;
        label = entry.getLabel() == null ? null : entry.getLabel().toString();
    }

    public void setLabel(String label) {
        this.label = label;
        if (view != null) {
            view.setText(label);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public int getAction() {
        return entry.getKind();
    }

    /** Called by PopupMenu.addItem with the row that shows this item. */
    void bind(TextView view) {
        this.view = view;
        view.setText(label);
        view.setOnClickListener(listener);
    }
}
