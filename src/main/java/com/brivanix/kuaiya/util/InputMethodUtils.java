/*
 * Uses reflection to null out the input method manager's references to views that belong to a
 * given context.
 */
package com.brivanix.kuaiya.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class InputMethodUtils {
	
	
	/**
	 * 将InputMethodManager中属于该context的View引用置空，
	 * 遇到属于其他context的View时停止
	 **/
	public static void clearInputMethodViews(Context context){
		if (context == null) return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;

		String[] members = {
				"mCurRootView",
				"mServedView",
				"mNextServedView"
		};
		Field field = null;
		Object value = null;
		for (String name : members) {
			try {
			    field = imm.getClass().getDeclaredField(name);
			    if(!field.isAccessible()){
					field.setAccessible(true);
				}
				value = field.get(imm);
				if(value != null && value instanceof View){
					// Fields are checked in the listed order, and a View from a different context
					// ends the whole loop, so later fields keep their values. Null and non-View
					// values are skipped, and a reflection failure skips only that field.
					if(((View)value).getContext() != context){
						break;
					}
					field.set(imm, null);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

}
