package com.quarinia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A View that plays an animated image through android.graphics.Movie, centred in its bounds.
 */
public class GifMovieView extends View {
    Movie movie;
    long startTime = 0;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, InputStream stream) {
        super(context);
        movie = Movie.decodeStream(stream);
    }

    public GifMovieView(Context context, String filename) {
        super(context);
        movie = Movie.decodeFile(filename);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The clock starts on the first frame drawn, not at construction, so playback begins from
        // frame zero.
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            // The modulo loops playback; a 1000 ms clip at 2500 ms elapsed shows 500 ms. A movie
            // whose duration is 0, such as a still image, stays on its first frame.
            int relTime = movie.duration() == 0 ? 0 : (int) ((now - startTime) % movie.duration());
            movie.setTime(relTime);
            movie.draw(canvas, this.getWidth() / 2 - movie.width() / 2, this.getHeight() / 2 - movie.height() / 2);
        }
        // Invalidating on every draw asks for the next frame at once, so the view redraws without
        // pause while attached.
        invalidate();
    }

    public void setGif(String progressFrame) {
        FileInputStream is;
        BufferedInputStream bis;
        try {
            is = new FileInputStream(progressFrame);
            bis = new BufferedInputStream(is);

            // The mark lets the decoder reset the stream while it probes the header; up to 100000
            // bytes can be re-read.
            bis.mark(100000);
            movie = Movie.decodeStream(bis);
            bis.close();
            postInvalidate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
