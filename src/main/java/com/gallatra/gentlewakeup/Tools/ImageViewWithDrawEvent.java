/*
 * Lets other code react to each draw of an image view by running a hook right after the normal
 * image drawing.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import core.Action;

/** An ImageView that runs onDrawListener after each draw (the clock screen's sun image). */
public class ImageViewWithDrawEvent extends ImageView {
    /** Run after each draw; may be null. */
    public Action onDrawListener;

    public ImageViewWithDrawEvent(Context context) {
        super(context);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the listener always runs after the frame's image is in
        // place.
        super.onDraw(canvas);
        if (onDrawListener != null) {
            onDrawListener.run();
        }
    }
}
