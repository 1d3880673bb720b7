package com.brivanix.kuaiya.clip.effect;

import android.content.Context;

import java.io.File;

/**
 * Plain stand-in for the effects engine's bundled sounds: none ship with the app, so prepare only
 * makes their folder and getSoundPath names the file a sound would have.
 */
public class EffectResources {

    public static void prepare(Context context) {
        dir(context).mkdirs();
    }

    public static String getSoundPath(Context context, int index) {
        return new File(dir(context), "sound" + index + ".mp3").getPath();
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "effect");
    }
}
