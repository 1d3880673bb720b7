/*
 * Shows short toasts through one shared static Toast, created on first use and afterwards reused
 * by swapping its text, so a new message replaces the one on screen instead of queuing behind it.
 * showToastSafely does this directly on the main thread and otherwise posts the same steps to a
 * main-looper Handler. The resource-id overload resolves the text and routes through it, while the
 * CharSequence overload shows nothing.
 */
package com.brivanix.kuaiya.es.ui.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Keeps the context of the call that created it; it is only read or assigned on the main
     * thread, so the null check and creation are never interleaved across threads.
     */
    private static Toast toast;

    public static void showToast(final Context context, int resId){
        CharSequence text = context.getResources().getText(resId);
        showToastSafely(context, text);
    }

    // intentionally shows nothing
    public static void showToast(final Context context, CharSequence text){
    }

    public static void showToastSafely(final Context context, final CharSequence text){
        if(Looper.myLooper()==Looper.getMainLooper()){
            if(toast==null){
                toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            }else{
                toast.setText(text);
            }
            toast.show();
        }else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(toast==null){
                        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                    }else{
                        toast.setText(text);
                    }
                    toast.show();
                }
            });
        }
    }
}
