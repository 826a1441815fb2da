/*
 * Flood-fills a region of a layer bitmap with a color or a tiled pattern and can animate the
 * change. fill reads the layer's pixels into sourceBuffer, lets nativeFloodFill write into
 * resultBuffer, uploads that to workTexture, renders the layer and workTexture through the shader
 * into resultTexture, and draws resultTexture back onto the layer. An animated fill keeps a copy
 * of the pre-fill layer in pendingTexture and runs a 300 ms animator. While filling is set,
 * copyLayer draws through FillRenderer from that copy and the source layer. release cancels the
 * animation and frees the GL objects.
 */
package com.renlenex.draw.engine.floodfill;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;

import com.renlenex.draw.engine.BaseEngine;
import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.MatrixStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import myobfuscated.camera.Camera;
import myobfuscated.setting.SettingLayer;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.gl.GlApi;
import myobfuscated.geometry.Quad;
import myobfuscated.shader.FillRenderer;
import myobfuscated.shader.ShaderProgram;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.texture.PixelReader;

public class FloodFillController extends BaseEngine {

    /**
     * Both methods are called only from the fill animator's listeners, so setCallback has to come
     * before an animated fill. onProgress follows each progress update, and onComplete follows the
     * end, which also fires after a cancel.
     */
    public interface FillCallback {

        void onComplete();

        void onProgress();
    }

    /**
     * Has to run before nativeFloodFill is first called; otherwise the native method cannot be
     * linked and the JVM throws UnsatisfiedLinkError.
     */
    public static void loadNativeLibrary() {
        System.loadLibrary("flood-fill");
    }

    private Size size;

    private Context context;

    private FillCallback callback;

    /**
     * Layer pixels as RGBA bytes, 4 per pixel, in native byte order; only allocated for a
     * non-empty size.
     */
    private ByteBuffer sourceBuffer;

    /**
     * Output of nativeFloodFill, the same size as sourceBuffer, uploaded to workTexture after each
     * fill.
     */
    private ByteBuffer resultBuffer;

    private MatrixStack projection;

    private Quad quad;

    private ShaderProgram shader;

    private HandleBitmap workTexture;

    private HandleBitmap tileTexture;

    /**
     * Render target of the fill shader; its content is drawn back onto the layer.
     */
    private HandleBitmap resultTexture;

    private ValueAnimator animator;

    private FillRenderer renderer;

    /**
     * Seed point of the last animated fill, handed to FillRenderer by copyLayer.
     */
    private float originX, originY;

    /**
     * Value returned by nativeFloodFill for the last animated fill, forwarded to FillRenderer.
     */
    private float fillValue;

    /**
     * Animator output from 0 to 1, read by copyLayer on each redraw.
     */
    private float progress;

    private FloodFillSettings settings;

    /**
     * True while a fill animation runs; switches copyLayer from a plain copy to FillRenderer.
     */
    private boolean filling;

    /**
     * Copy of the layer taken before an animated fill was drawn into it; owned here and released
     * when the animation ends or is cancelled.
     */
    private HandleBitmap pendingTexture;

    public FloodFillController(Document document, DrawingView view, Camera camera) {
        super(document, view, camera);
        // The canvas size from the document sets every buffer and texture size.
        init(view.getContext(), document.getCanvasSize());
    }

    public FloodFillController(Context context, Size size) {
        // Builds a controller with no document, view or camera, sized only by the given size.
        super(null, null, null);
        init(context, size);
    }

    public void setCallback(FillCallback callback) {
        this.callback = callback;
    }

    private void init(Context context, Size size) {
        this.context = context;
        this.size = size;
        resultTexture = HandleBitmap.create(size);
        workTexture = HandleBitmap.create(size);

        // With an empty size neither pixel buffer exists. A 1000×800 canvas needs 1000 * 800 * 4 =
        // 3,200,000 bytes per buffer.
        if (!size.isEmpty()) {
            sourceBuffer = ByteBuffer.allocateDirect(size.area() * 4);
            sourceBuffer.order(ByteOrder.nativeOrder());
            resultBuffer = ByteBuffer.allocateDirect(size.area() * 4);
            resultBuffer.order(ByteOrder.nativeOrder());
        }

        quad = new Quad();
        // The quad spans the canvas in pixel units, matching the orthographic projections set
        // before each draw.
        quad.setRect(0f, 0f, size.width, size.height);
        shader = new ShaderProgram(context,
                "shaders/flood_fill/vertex_shader.glsl",
                "shaders/flood_fill/fragment_shader.glsl");
        renderer = new FillRenderer(context);
        projection = new MatrixStack();
    }

    @Override
    public void copyLayer(BitmapLayer srcLayer, BitmapLayer dstLayer) {
        // Nothing is copied unless both layers exist and hold valid bitmaps.
        if (srcLayer == null || !srcLayer.getBitmap().isValid() || dstLayer == null || !dstLayer.getBitmap().isValid()) return;
        dstLayer.setOpacity(srcLayer.getOpacity());
        dstLayer.setBlendMode(srcLayer.getBlendMode());
        dstLayer.setVisible(srcLayer.isVisible());
        if (filling) {
            projection.setOrtho(0, 0, dstLayer.getWidth(), dstLayer.getHeight());
            // Without a pending copy, nothing is drawn into the destination while a fill animates.
            if (pendingTexture != null) {
                pendingTexture.activate(GLES20.GL_TEXTURE0);
                srcLayer.getBitmap().activate(GLES20.GL_TEXTURE1);
                // Blending is off, so the render replaces the destination pixels instead of mixing
                // with them; unit 0 holds the pre-fill copy and unit 1 the source layer, matching
                // setTextures(0, 1).
                BlendMode.NONE.applyBlendFunc();
                GizmoRenderer.getInstance().setTarget(dstLayer.getBitmap());
                GlApi.setViewport(0, 0, dstLayer.getWidth(), dstLayer.getHeight());
                renderer.begin();
                renderer.setProjection(projection.peek());
                renderer.setTextures(0, 1);
                renderer.setFillValue(fillValue);
                renderer.setProgress(progress);
                renderer.setOrigin(originX, originY);
                renderer.setTexCoords(quad.getTexCoords());
                renderer.setGeometry(quad.getVertices(), quad.getVertexCount());
                renderer.draw();
            }
        } else {
            // Outside an animation the source bitmap is drawn straight over the destination at
            // full opacity.
            GizmoRenderer.getInstance().drawBitmap(
                    srcLayer.getBitmap(),
                    1.0f,
                    BlendMode.NONE,
                    dstLayer.getBitmap());
        }
    }

    public boolean isFilling() {
        return filling;
    }

    public void setSettings(FloodFillSettings settings) {
        this.settings = settings;
        // The previous tile is released before the new settings replace it.
        if (tileTexture != null) {
            tileTexture.release();
            tileTexture = null;
        }
        // A tile is only loaded from the app's assets when the type is "tile" and a path is given;
        // otherwise tileTexture stays null and fill skips the tile setup.
        if (!TextUtils.isEmpty(settings.getPath()) && TextUtils.equals(settings.getType(), "tile")) {
            tileTexture = HandleBitmap.fromAsset(context.getAssets(), settings.getPath());
        }
    }

    public FloodFillSettings getSettings() {
        return settings;
    }

    public void fill(int fillColor, float x, float y, HandleBitmap layer, boolean animate) {
        // Nothing happens while the engine is disabled or resultTexture is not valid.
        if (!enabled || !resultTexture.isValid()) return;
        if (resultTexture != null && !resultTexture.isValid()) {
            resultTexture = HandleBitmap.create(layer.width, layer.height);
        }

        // OR-ing keeps filling true while an earlier animation runs; a non-animated fill never
        // clears it. A layer with no valid bitmap is not filled, so it starts no animation.
        filling |= animate && layer.isValid();

        // setSettings has to come first. The tolerance and opacity layers are read without a null
        // check, while a missing hardness layer leaves hardness at 1.
        SettingLayer toleranceLayer = settings.findLayer("tolerance");
        SettingLayer opacityLayer = settings.findLayer("opacity");
        SettingLayer hardnessLayer = settings.findLayer("hardness");

        float tolerance = toleranceLayer.getValue(0f, 1f);
        // The same 0..255 bound goes to all four native bounds; tolerance 0.5 gives (int) 127.5 =
        // 127.
        int tolerances = (int) (tolerance * 255);

        float hardness = 1f;
        if (hardnessLayer != null) {
            hardness = hardnessLayer.getValue(0f, 1f);
        }

        boolean tileMode = TextUtils.equals(settings.getType(), "tile");
        float tileScale = 1f;

        if (tileMode) {
            // The scale setting is a percentage: 50 gives a tile drawn at half its size.
            tileScale = settings.getFloat("scale") / 100f;
        }

        resultBuffer.position(0);

        MatrixStack imageProjection = new MatrixStack();
        imageProjection.peek().setScale(1f, -1f, workTexture.width / 2f, workTexture.height / 2f);

        if (layer.isValid()) {
            PixelReader.readInto(layer, sourceBuffer);
            // The seed pixel's byte offset is (y * width + x) * 4; at x = 10, y = 3 on a
            // 100-pixel-wide canvas that is 1240.
            int layerColor = sourceBuffer.getInt(((int) y * workTexture.width + (int) x) * 4);
            float result = nativeFloodFill(
                    sourceBuffer,
                    resultBuffer,
                    workTexture.width,
                    workTexture.height,
                    (int) x,
                    (int) y,
                    fillColor,
                    tolerances,
                    tolerances,
                    tolerances,
                    tolerances);
            // The upload reads from the buffer's position, so it is reset to the first pixel.
            resultBuffer.position(0);

            // Blocks until all earlier GL commands have run before workTexture is overwritten.
            GLES20.glFinish();
            workTexture.bind();
            GlApi.uploadTexture(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_RGBA,
                    size.width,
                    size.height,
                    0,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    resultBuffer);

            GizmoRenderer.getInstance().setTarget(resultTexture);
            GlApi.setViewport(0, 0, resultTexture.width, resultTexture.height);
            GlApi.enable(GLES20.GL_BLEND);
            // Texture units: the layer is on 0, the native result on 1 and, in tile mode, the
            // pattern on 2.
            layer.activate(GLES20.GL_TEXTURE0);
            workTexture.activate(GLES20.GL_TEXTURE1);
            projection.setOrtho(0, 0, resultTexture.width, resultTexture.height);
            shader.begin();
            shader.setTexCoords(quad.getTexCoords());
            shader.setTextures(0, 1);
            shader.setTile(tileMode);
            shader.setOpacity(opacityLayer.getValue(0f, 1f));
            shader.setHardness(hardness);
            shader.setTolerance(tolerance);
            shader.setFillColor(fillColor);
            shader.setSeed(x, y);
            shader.setResult(result);
            // The int was read in native byte order. On a little-endian device, the RGBA bytes put
            // red in the low byte and alpha in the high byte, so Color.blue yields red and
            // Color.red yields blue, and the values arrive as alpha, red, green, blue.
            shader.setSeedColor(
                    Color.alpha(layerColor) / 255f,
                    Color.blue(layerColor) / 255f,
                    Color.green(layerColor) / 255f,
                    Color.red(layerColor) / 255f);
            if (tileMode && tileTexture != null) {
                // The repeat count per axis is the canvas size over the scaled tile: a 200-pixel
                // tile at scale 0.5 is 100 pixels wide, so a 1000-pixel canvas gets 10 repeats.
                float tw = tileTexture.width * tileScale;
                float th = tileTexture.height * tileScale;
                PointF tile = new PointF();
                tile.x = size.width / tw;
                tile.y = size.height / th;
                tileTexture.activate(GLES20.GL_TEXTURE2);
                tileTexture.setWrapMode(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                tileTexture.setMirror(true, true);
                shader.setChannel(0x2);
                shader.setTileSize(tile.x, tile.y);
                // With tw = 100 and x = 250, 250 % 100 / 100 = 0.5, so the x offset is 0.
                shader.setTileOffset(
                        0.5f - x % tw / tw,
                        0.5f - y % th / th
                );
            }
            shader.setProjection(projection.peek());
            shader.setDrawMode(GLES20.GL_TRIANGLE_FAN, quad.getVertexCount());
            shader.draw();

            if (animate) {
                // The copy is taken before resultTexture is drawn into the layer, so it keeps the
                // pre-fill pixels for copyLayer to animate from.
                HandleBitmap pending = layer.copy();
                GizmoRenderer.getInstance().drawBitmap(
                        resultTexture,
                        1f,
                        BlendMode.NONE,
                        layer);
                startFillAnimation(x, y, result, pending);
            } else {
                GizmoRenderer.getInstance().drawBitmap(
                        resultTexture,
                        1f,
                        BlendMode.NONE,
                        layer);
            }
        }
    }

    /**
     * Stores the seed, native result and copy for copyLayer, then runs progress from 0 to 1 over
     * 300 ms with deceleration.
     */
    private void startFillAnimation(float x, float y, float result, HandleBitmap pendingTexture) {
        // An earlier fill still animating ends first, freeing its own copy; this fill goes on.
        if (animator != null) {
            animator.cancel();
            filling = true;
        }
        // Stored after the cancel above, so the cancelled animation's listener releases the
        // earlier copy and not this one.
        this.pendingTexture = pendingTexture;
        originX = x;
        originY = y;
        fillValue = result;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs on a normal end and, after onAnimationCancel, on a cancel too. It clears
                // filling, tells the callback, frees the copy and drops the animator, so the next
                // fill does not cancel a finished one.
                filling = false;
                callback.onComplete();
                if (FloodFillController.this.pendingTexture != null) {
                    FloodFillController.this.pendingTexture.release();
                    FloodFillController.this.pendingTexture = null;
                }
                if (FloodFillController.this.animator != null) {
                    FloodFillController.this.animator.removeAllUpdateListeners();
                    FloodFillController.this.animator.removeAllListeners();
                    FloodFillController.this.animator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (FloodFillController.this.pendingTexture != null) {
                    FloodFillController.this.pendingTexture.release();
                    FloodFillController.this.pendingTexture = null;
                }
                filling = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // progress is stored before onProgress, so the caller sees the new value when it
                // redraws.
                progress = (Float) animator.getAnimatedValue();
                callback.onProgress();
            }
        });
        animator.start();
    }

    /**
     * Ends a running fill animation, frees the GL textures and shaders and nulls them, so a second
     * call does nothing more.
     */
    @Override
    public void release() {
        // Cancelling runs the listeners above, which release pendingTexture and call onComplete.
        if (animator != null) {
            animator.cancel();
        }
        sourceBuffer = null;

        if (workTexture != null) {
            workTexture.release();
            workTexture = null;
        }

        if (tileTexture != null) {
            tileTexture.release();
            tileTexture = null;
        }


        if (resultTexture != null) {
            resultTexture.release();
            resultTexture = null;
        }

        if (shader != null) {
            shader.release();
            shader = null;
        }

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Runs in the flood-fill native library on the two direct buffers of w*h RGBA pixels, starting
     * at (x, y). fill passes its tolerance for all four bounds and hands the returned float to the
     * shader and, for an animation, to FillRenderer.
     */
    public static native float nativeFloodFill(ByteBuffer sourceBuffer, ByteBuffer resultBuffer, int w, int h, int x, int y, int color, int colorBelow, int colorAbove, int alphaBelow, int alphaAbove);
}
