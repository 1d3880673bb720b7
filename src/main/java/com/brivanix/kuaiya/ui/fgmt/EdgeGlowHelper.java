/*
 * Makes a list's top and bottom overscroll effects invisible by swapping their drawables through
 * reflection.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.content.res.Resources;
import android.widget.AbsListView;

import com.brivanix.kuaiya.R;

import java.lang.reflect.Field;

/**
 * Replaces the edge and glow drawables of a list's top and bottom overscroll effects
 * with a transparent drawable through reflection.
 */

public class EdgeGlowHelper {

    /**
     * @param fastScroller true when the edge glow fields are declared one superclass higher
     *                     than the list's direct superclass
     */
    public static void setEdgeGlowTransparent(AbsListView listView, boolean fastScroller) {
        // A missing field or a null effect throws inside the try and the exception is dropped; if
        // that happens during the bottom step, the top effect has already been changed.
        try {
            Resources resources = listView.getContext().getResources();
            // Starts from the list's superclass, where the mEdgeGlowTop and mEdgeGlowBottom fields
            // are looked up; the flag climbs one level higher.
            Class absListViewClass = listView.getClass().getSuperclass();
            if(fastScroller){
                absListViewClass = absListViewClass.getSuperclass();
            }
            Class edgeGlowClass;
            Field edgeField;
            Field glowField;
            // Top effect: its mEdge and mGlow fields both get the transparent trans_full drawable,
            // and then the effect object is written back to the list.
            Field edgeGlowTopWrapperField = absListViewClass.getDeclaredField("mEdgeGlowTop");
            edgeGlowTopWrapperField.setAccessible(true);
            Object edgeGlow = edgeGlowTopWrapperField.get(listView);
            edgeGlowClass = edgeGlow.getClass();
            edgeField = edgeGlowClass.getDeclaredField("mEdge");
            edgeField.setAccessible(true);
            edgeField.set(edgeGlow, resources.getDrawable(R.drawable.trans_full));
            glowField = edgeGlowClass.getDeclaredField("mGlow");
            glowField.setAccessible(true);
            glowField.set(edgeGlow, resources.getDrawable(R.drawable.trans_full));
            edgeGlowTopWrapperField.set(listView, edgeGlow);
            // The same field variable is reused for the bottom effect, which gets the same
            // treatment.
            edgeGlowTopWrapperField = absListViewClass.getDeclaredField("mEdgeGlowBottom");
            edgeGlowTopWrapperField.setAccessible(true);
            edgeGlow = edgeGlowTopWrapperField.get(listView);
            edgeGlowClass = edgeGlow.getClass();
            edgeField = edgeGlowClass.getDeclaredField("mEdge");
            edgeField.setAccessible(true);
            edgeField.set(edgeGlow, resources.getDrawable(R.drawable.trans_full));
            glowField = edgeGlowClass.getDeclaredField("mGlow");
            glowField.setAccessible(true);
            glowField.set(edgeGlow, resources.getDrawable(R.drawable.trans_full));
            edgeGlowTopWrapperField.set(listView, edgeGlow);
        } catch (Exception ex) {
        }
    }


}
