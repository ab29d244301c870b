/*
 * Draws a fixed outer ring and a filled inner disc centred in the view. setPercentage stores the
 * disc's size and schedules a redraw, and onDraw scales the disc's radius from the ring's.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The breathing guide of quick sleep: a ring of the full size, and a disc inside it that grows
 * to the ring while breathing in and shrinks while breathing out, at setPercentage(0..100).
 */
public class BreathCircle extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percentage;

    public BreathCircle(Context context) {
        this(context, null);
    }

    public BreathCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp converted to pixels; at density 2 it is 6 px.
        ring.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ring.setColor(Color.argb(160, 255, 255, 255));
        disc.setColor(Color.argb(96, 255, 255, 255));
    }

    /** The disc's size in percent of the ring's. */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
        // postInvalidate schedules the redraw and may be called from outside the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the stroke width keeps the ring's stroke inside the view. A 200 px view with
        // a 6 px stroke gives radius 97, so the stroke spans 94 to 100 px from the centre.
        float radius = (Math.min(getWidth(), getHeight()) - ring.getStrokeWidth()) / 2f;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        canvas.drawCircle(x, y, radius, ring);
        // At 50 percent the disc's radius is 97 * 50 / 100 = 48.5 px.
        canvas.drawCircle(x, y, radius * percentage / 100f, disc);
    }
}
