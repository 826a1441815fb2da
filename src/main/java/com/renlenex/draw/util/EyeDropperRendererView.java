/*
 * Draws an animated eyedropper loupe: a ring centered on a target point. Its upper half shows the
 * currently sampled color and its lower half keeps the color passed to show. The view creates one
 * EyeDropperRenderer per show call and moves and recolors it through updateTarget. A ValueAnimator
 * drives the renderer's scale, overshooting to 1.2 before settling. show must run before
 * updateTarget or getColor, since the renderer is null until then.
 */
package com.renlenex.draw.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class EyeDropperRendererView extends View {

    /**
     * Created by show and kept after hide, so onDraw keeps drawing it at whatever scale the last
     * animation left. After hiding, that scale is 0.
     */
    private EyeDropperRenderer renderer;
    private ValueAnimator animator;
    /**
     * Tracks only show and hide calls; drawing does not consult it.
     */
    private boolean visible;

    public EyeDropperRendererView(Context context) {
        this(context, null);
    }

    public EyeDropperRendererView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EyeDropperRendererView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(float tx, float ty, int color) {
        visible = true;
        renderer = new EyeDropperRenderer(getResources(), color);
        // Starting at scale 0 means nothing shows until the pop-in animation grows it.
        renderer.setScale(0);
        updateTarget(tx, ty, color);
        animateIn();
    }
    public void updateTarget(float tx, float ty, int color) {
        renderer.setCenter(tx, ty);
        renderer.setColor(color);
        invalidate();
    }

    public void hide() {
        visible = false;
        animateOut();
    }

    public int getColor() {
        return renderer.getColor();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    private void animateIn() {
        // Cancelling and detaching the running animation keeps its listener from writing a stale
        // scale after the new one starts.
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }
        // Scale goes from 0 to 1.2 and back to 1.0, a short overshoot. The out animation runs the
        // same path in reverse and ends at 0.
        animator = ValueAnimator.ofFloat(0, 1.2f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                renderer.setScale((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

	public boolean isVisible() {
		return visible;
	}

	private void animateOut() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }
        animator = ValueAnimator.ofFloat(1.0f, 1.2f, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (renderer != null && animation != null) {
                    renderer.setScale((Float) animation.getAnimatedValue());
                    invalidate();
                }
            }
        });
        animator.start();
    }
    public static class EyeDropperRenderer {

        /**
         * These are static, so every renderer shares the same sizes; each constructor recomputes
         * them from its own Resources.
         */
        private static float radius;
        private static int arcStrokeWidth;
        private static int ringStrokeWidth;
        private static int shadowStrokeWidth;
        private static float crosshairWidth;
        private static float borderWidth;
        private final static int shadowColor = Color.argb(128, 0, 0, 0);

        private PointF center = new PointF();
        private RectF arcBounds = new RectF();
        private Paint paint = new Paint();
        private int baseColor;
        private int color;
        private float scale;

        public EyeDropperRenderer(Resources res, int baseColor) {
            this.baseColor = baseColor;
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            // Density-independent sizes become pixels and are truncated to int. At density 2.0,
            // 75dp gives a 150px radius.
            radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.0f, res.getDisplayMetrics());
            arcStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, res.getDisplayMetrics());
            ringStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, res.getDisplayMetrics());
            shadowStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, res.getDisplayMetrics());
            crosshairWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, res.getDisplayMetrics());
            borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, res.getDisplayMetrics());
			float width = res.getDisplayMetrics().widthPixels;
			float height = res.getDisplayMetrics().heightPixels;

			// The bounds sit around the origin because draw translates the canvas to center before
			// painting.
			arcBounds.set(-radius, -radius, radius, radius);
			// Defaults to the screen middle at full size; show overrides both right away.
			setCenter(width / 2.0f, height / 2.0f);
			setScale(1);
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public void setCenter(float tx, float ty) {
            this.center.set(tx, ty);
        }

        public int getColor() {
            return color;
        }
        public void draw(Canvas canvas) {
            // Translating before scaling makes the loupe grow around center.
            canvas.translate(center.x, center.y);
            canvas.scale(scale, scale);

            // The 22dp shadow ring drawn under the 20dp white ring leaves about 1dp of shadow on
            // each edge.
            paint.setStrokeWidth(shadowStrokeWidth);
            paint.setColor(shadowColor);
            canvas.drawCircle(0, 0, radius, paint);

            paint.setStrokeWidth(ringStrokeWidth);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0, 0, radius, paint);

            paint.setStrokeWidth(arcStrokeWidth);
            paint.setColor(baseColor);
            // Android arc angles run clockwise from 3 o'clock, so 0 to 180 covers the lower half.
            // Sweeping 181 degrees overlaps the upper arc by one degree.
            canvas.drawArc(arcBounds, 0, 181, false, paint);

            paint.setStrokeWidth(arcStrokeWidth);
            paint.setColor(color);
            // Drawn second, so the sampled color covers the one-degree overlaps at both ends.
            canvas.drawArc(arcBounds, 180, 181, false, paint);

            paint.setStrokeWidth(crosshairWidth);
            paint.setColor(shadowColor);
            // Crosshair arms reach radius/6 each way, so a 150px radius gives 50px lines.
            canvas.drawLine(-radius / 6, 0, radius / 6, 0, paint);
            canvas.drawLine(0, -radius / 6, 0, radius / 6, paint);
        }
    }
}
