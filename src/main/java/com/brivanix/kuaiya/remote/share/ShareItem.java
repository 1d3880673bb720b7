/*
 * Holds one share option: label, subtitle, icon, and the numeric type the share code switches on.
 */
package com.brivanix.kuaiya.remote.share;

import android.graphics.drawable.Drawable;

public class ShareItem {
	public String label;
	public String subtitle;
	public Drawable icon;
	public int type;

	@Override
	public String toString() {
		return label + "  " + subtitle;
	}
}
