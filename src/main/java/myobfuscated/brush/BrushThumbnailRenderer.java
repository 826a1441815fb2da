/*
 * Keeps one target texture between calls and remakes it only when the size changes; each render
 * clears it, stamps a black tip along the curve and reads it back. release frees the target and,
 * like render, must run on the GL thread.
 */
package myobfuscated.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.MatrixStack;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;

/**
 * Renders a brush preview: the brush stamped in black along a curve into a texture of the asked
 * size, read back as a Bitmap. Runs on the GL thread.
 */
public class BrushThumbnailRenderer {

    private final Context context;
    private final MatrixStack transform = new MatrixStack();
    private HandleBitmap target;

    public BrushThumbnailRenderer(Context context) {
        this.context = context;
    }

    /**
     * The curve is in the returned bitmap's pixels (y down; the texture has y up, so y is turned
     * over). pointCount stamps are spread evenly over it; with damping the pressure tapers towards
     * both ends.
     */
    public Bitmap render(BrushData brush, BezierCurve curve, int pointCount, boolean damping, Size size) {
        if (target == null || target.width != size.width || target.height != size.height) {
            release();
            target = HandleBitmap.create(size);
        }
        HandleBitmapUtils.clear(target, RgbaColor.TRANSPARENT);
        HandleBitmap tip = BrushTool.createTip(context, brush, Color.BLACK);
        PointF point = new PointF();
        for (int i = 0; i < pointCount; i++) {
            // t runs evenly from 0 to 1, e.g. 5 points give 0, 0.25, 0.5, 0.75 and 1; a single
            // point uses 0.
            float t = pointCount > 1 ? i / (pointCount - 1f) : 0f;
            curve.getPoint(t, point);
            // With damping the pressure is 0.2 at both ends and 1 at t = 0.5; without it every
            // stamp is full size.
            float pressure = damping ? 0.2f + 0.8f * (float) Math.sin(Math.PI * t) : 1f;
            // Flips y, e.g. in a 100-pixel-high target a curve point at y 10 is stamped at 90.
            BrushTool.stamp(tip, brush, point.x, size.height - point.y, pressure, target, transform);
        }
        tip.release();
        return HandleBitmap.toBitmap(target);
    }

    public void release() {
        if (target != null) {
            target.release();
            target = null;
        }
    }
}
