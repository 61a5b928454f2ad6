/*
 * Draws a horizontal sine line across the view and animates it by redrawing frame after frame
 * while the view is activated. start and stop only set the activated flag and ask for a redraw.
 * onDraw reads that flag to choose the amplitude, then decides whether to advance the phase and
 * schedule the next frame. After stop, one last flat line is drawn and the loop ends.
 */
package com.dorlenia.Tools.Animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The server screen's wave: a sine line that moves while it runs; it runs while it is activated.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFF1E88E5);
    }

    public void start() {
        setActivated(true);
        invalidate();
    }

    public void stop() {
        setActivated(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        // With a height of 100, middle is 50 and amplitude is 40, so the line stays between 10 and
        // 90. When the view is not activated, the line is flat at 50.
        float amplitude = isActivated() ? middle * 0.8f : 0;
        path.reset();
        path.moveTo(0, middle);
        // Points are 4 px apart, and x/40 makes one full wave about 251 px wide (2π times 40).
        for (int x = 0; x <= getWidth(); x += 4) {
            path.lineTo(x, middle + amplitude * (float) Math.sin(x / 40f + phase));
        }
        canvas.drawPath(path, paint);
        if (isActivated()) {
            phase += 0.2f;
            postInvalidateOnAnimation();
        }
    }
}
