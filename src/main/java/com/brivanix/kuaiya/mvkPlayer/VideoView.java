/*
 * Surface view that lends its drawing surface to the given player. When the surface is created,
 * the player receives it as its preview target, and when the surface is destroyed, the player is
 * given null.
 */
package com.brivanix.kuaiya.mvkPlayer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.talroro.playerlibrary.video.VIO;

import java.util.HashMap;
import java.util.Map;

public class VideoView extends SurfaceView {
    private Context context;
    protected Map<String, String> options;
    private VIO player;

    public VideoView(Context context, final VIO player) {
        super(context);

        options = new HashMap<>();
        this.context = context;
        this.player = player;

        // Registering the callback in the constructor means the first surfaceCreated is not
        // missed.
        this.getHolder().addCallback(surfaceCallback);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            System.out.println("Debug-F: surfaceCreated");
            player.updatePreviewSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            System.out.println("Debug-F: surfaceDestroyed");
            player.updatePreviewSurface(null);
        }
    };
}
