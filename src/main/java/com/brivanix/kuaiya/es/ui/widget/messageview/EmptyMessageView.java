/*
 * Plain empty View subclass that only forwards its Context to View.
 */
package com.brivanix.kuaiya.es.ui.widget.messageview;

import android.content.Context;
import android.view.View;

public class EmptyMessageView extends View {


    public EmptyMessageView(Context context) {
        super(context);
    }

}
