/*
 * Plays a GIF through android.graphics.Movie by drawing frames itself in onDraw. Every other way
 * of setting an image clears mMovie and falls back to normal ImageView drawing. While a movie is
 * set, each frame invalidates the view, so it redraws without end. The clock starts on the first
 * frame drawn.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * ImageView that also plays an animated GIF given by setGif; any other image set on it stops the
 * GIF.
 */
public class MyGifImageView extends ImageView {
    private Movie mMovie;
    private long mStart;

    public MyGifImageView(Context context) {
        super(context);
    }

    public MyGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGif(Uri uri) {
        // Must come before mMovie is set: this override clears mMovie, so calling it later would
        // stop the new GIF.
        setImageDrawable(null);
        Movie movie = null;
        try {
            InputStream in = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
            try {
                movie = Movie.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        // Unreadable or non-animated content is shown as a still image through setImageURI.
        if (movie == null || movie.width() <= 0) {
            setImageURI(uri);
            return;
        }
        // Movie frames are drawn through a software layer rather than on the hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mMovie = movie;
        // Zero means "not started". The next onDraw sets the start time.
        mStart = 0;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Each setter clears the movie, so any image set afterwards takes over from the GIF.
        mMovie = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mMovie = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        mMovie = null;
        super.setImageURI(uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mStart == 0)
            mStart = now;
        // A reported duration of 0 would break the modulo, so one second is used instead.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        // Frame time loops over the duration. With a start of 10000, now at 12500 and a duration
        // of 1000, the time is 500.
        mMovie.setTime((int) ((now - mStart) % duration));
        canvas.save();
        // Stretches the frame to fill the view without keeping its aspect ratio. A 100x100 GIF in
        // a 200x100 view scales by 2 and 1.
        canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Asks for the next frame straight away, which keeps the animation running.
        invalidate();
    }
}
