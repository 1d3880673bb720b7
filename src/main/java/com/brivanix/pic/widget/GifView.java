/*
 * Decodes a GIF into a Movie on play and redraws it continuously, picking the frame from the time
 * since play modulo the movie duration. stop drops the movie, so the view then measures zero and
 * draws nothing.
 */
package com.brivanix.pic.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays an animated GIF file, looping, at its own size.
 */
public class GifView extends View {
    private Movie movie;
    private long start;

    public GifView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void play(String path) {
        movie = Movie.decodeFile(path);
        start = SystemClock.uptimeMillis();
        requestLayout();
        invalidate();
    }

    public void stop() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            setMeasuredDimension(movie.width(), movie.height());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // A zero duration falls back to 1000 ms so the modulo never divides by zero; after
            // 2500 ms with a 1000 ms movie, the frame at 500 ms is shown.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration));
            movie.draw(canvas, 0, 0);
            invalidate();
        }
    }
}
