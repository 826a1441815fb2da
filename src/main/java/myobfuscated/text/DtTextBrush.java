package myobfuscated.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.MatrixStack;
import com.renlenex.draw.util.math.Rectangle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import myobfuscated.actions.TextAction;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;

/**
 * Writes the font data's text along the stroke into the selected layer: each letter is placed
 * where the previous one ended and turned along the stroke. A finished stroke is reported as one
 * TextAction.
 */
public class DtTextBrush extends BaseEngine {

    public interface Listener {
        void onDirtyRect(Rectangle rect);

        void onAction(TextAction action);
    }

    private Listener listener;
    private FontData fontData = new FontData("Text", null, 48f, 4f);
    private BlendMode blendMode = BlendMode.NORMAL;
    private Glyphs glyphs;
    private final MatrixStack transform = new MatrixStack();
    private final PointF point = new PointF();
    /** Where the next letter starts, in canvas pixels. */
    private final PointF start = new PointF();
    private boolean stroking;
    private int color;
    private int letter;
    /** Canvas x, y, angle of every letter placed in this stroke. */
    private float[] placed = new float[48];
    private int count;

    public DtTextBrush(Document document, DrawingView view, Camera camera) {
        super(document, view, camera);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFontData(FontData fontData) {
        this.fontData = fontData;
        releaseGlyphs();
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    /**
     * Hidden or locked layers, and empty text, are not written on.
     */
    public void onStrokeStart(float x, float y, float pressure) {
        BitmapLayer layer = document.getSelectedLayer();
        if (!enabled || layer == null || layer.isLocked() || !layer.isVisible() || fontData.text.isEmpty()) return;
        if (glyphs == null || color != document.getColor()) {
            releaseGlyphs();
            color = document.getColor();
            glyphs = new Glyphs(view.getContext(), fontData, color);
        }
        stroking = true;
        count = 0;
        letter = 0;
        point.set(x, y);
        camera.screenToWorld(point);
        start.set(point);
    }

    public void onStrokeMove(float x, float y, float velocity, float pressure, PointF[] history, int historySize) {
        if (!stroking) return;
        Rectangle dirty = new Rectangle();
        for (int i = 0; i < historySize; i++) {
            lineTo(history[i].x, history[i].y, dirty);
        }
        lineTo(x, y, dirty);
        if (!dirty.isEmpty() && listener != null) {
            listener.onDirtyRect(dirty);
        }
    }

    public void onStrokeEnd() {
        if (!stroking) return;
        stroking = false;
        if (count > 0 && listener != null) {
            listener.onAction(new TextAction(fontData, color, blendMode, Arrays.copyOf(placed, count)));
        }
    }

    /**
     * Places every letter that fits between the current start and the screen point (x, y).
     */
    private void lineTo(float x, float y, Rectangle dirty) {
        point.set(x, y);
        camera.screenToWorld(point);
        float distance = Geom.distance(start.x, start.y, point.x, point.y);
        float advance = glyphs.advance(fontData.text.charAt(letter % fontData.text.length()));
        while (distance >= advance && advance > 0) {
            float angle = (float) Math.toDegrees(Geom.angle(start, point));
            if (count + 3 > placed.length) {
                placed = Arrays.copyOf(placed, placed.length * 2);
            }
            placed[count++] = start.x;
            placed[count++] = start.y;
            placed[count++] = angle;
            drawGlyph(glyphs, fontData.text.charAt(letter % fontData.text.length()), start.x, start.y, angle, blendMode,
                    document.getSelectedLayer().getBitmap(), transform);
            dirty.union(start.x, start.y, advance + fontData.size);
            letter++;
            start.x += (point.x - start.x) * advance / distance;
            start.y += (point.y - start.y) * advance / distance;
            distance -= advance;
            advance = glyphs.advance(fontData.text.charAt(letter % fontData.text.length()));
        }
    }

    /**
     * Draws letters placed by a stroke (canvas x, y, angle each) into target; used to replay a
     * TextAction.
     */
    public static void drawGlyphs(Context context, FontData fontData, int color, BlendMode blendMode, float[] glyphPoints, HandleBitmap target) {
        Glyphs glyphs = new Glyphs(context, fontData, color);
        MatrixStack transform = new MatrixStack();
        for (int i = 0; i + 2 < glyphPoints.length; i += 3) {
            drawGlyph(glyphs, fontData.text.charAt(i / 3 % fontData.text.length()), glyphPoints[i], glyphPoints[i + 1],
                    glyphPoints[i + 2], blendMode, target, transform);
        }
        glyphs.release();
    }

    /**
     * The letter's left end of the baseline middle sits on (x, y), turned by angle degrees.
     */
    private static void drawGlyph(Glyphs glyphs, char c, float x, float y, float angle, BlendMode mode, HandleBitmap target, MatrixStack transform) {
        HandleBitmap texture = glyphs.get(c);
        transform.peek().setRotate(angle, x, y);
        GizmoRenderer.getInstance().draw(texture, 1f, mode, transform, target, x, y - texture.height / 2f, texture.width, texture.height);
    }

    @Override
    public void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        copyLayerAsIs(srcLayer, dstLayer);
    }

    private void releaseGlyphs() {
        if (glyphs != null) {
            glyphs.release();
            glyphs = null;
        }
    }

    @Override
    public void release() {
        releaseGlyphs();
    }

    /**
     * Letter textures of one font, size and colour, made on first use.
     */
    private static class Glyphs {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float spacing;
        private final Map<Character, HandleBitmap> textures = new HashMap<>();

        Glyphs(Context context, FontData fontData, int color) {
            paint.setTypeface(fontData.font != null ? Typeface.createFromAsset(context.getAssets(), fontData.font) : Typeface.DEFAULT);
            paint.setTextSize(fontData.size);
            paint.setColor(color);
            spacing = fontData.spacing;
        }

        float advance(char c) {
            return paint.measureText(String.valueOf(c)) + spacing;
        }

        HandleBitmap get(char c) {
            HandleBitmap texture = textures.get(c);
            if (texture == null) {
                Paint.FontMetrics metrics = paint.getFontMetrics();
                int width = Math.max(1, (int) Math.ceil(paint.measureText(String.valueOf(c))));
                int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Bitmap rows run up the canvas (row 0 is drawn lowest), so the letter is flipped.
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(1f, -1f, 0f, height / 2f);
                canvas.drawText(String.valueOf(c), 0f, -metrics.ascent, paint);
                texture = HandleBitmap.create(bitmap);
                bitmap.recycle();
                textures.put(c, texture);
            }
            return texture;
        }

        void release() {
            for (HandleBitmap texture : textures.values()) {
                texture.release();
            }
            textures.clear();
        }
    }
}
