/*
 * Plain View that hands its canvas to a pluggable CanvasDrawer in onDraw, so callers supply the
 * drawing without subclassing.
 */
package com.renlenex.draw.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {

    private CanvasDrawer drawer;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawer(CanvasDrawer drawer) {
        this.drawer = drawer;
        // Invalidates so the new drawer, or its removal when null, takes effect on the next draw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    public interface CanvasDrawer {
        void draw(Canvas canvas);
    }
}
