package myobfuscated.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.canvasobjects.CanvasItem;
import com.renlenex.draw.util.math.MatrixStack;

import java.util.List;

import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.geometry.Quad;
import myobfuscated.glutil.DefaultShaderProgram;

/**
 * Draws textured quads: bitmaps into bitmaps, canvas items, and the gizmo handles and dashed
 * frames on screen. One instance per GL thread, since GL objects belong to that thread's context.
 * Canvas textures hold canvas row y at GL row y (y up); textures uploaded from a Bitmap (items,
 * handles) hold the bitmap's top row at row 0. Handles and frames are given in screen pixels (y
 * down).
 */
public class GizmoRenderer {

    private static Context context;

    private static final ThreadLocal<GizmoRenderer> INSTANCES = new ThreadLocal<GizmoRenderer>() {
        @Override
        protected GizmoRenderer initialValue() {
            return new GizmoRenderer();
        }
    };

    private DefaultShaderProgram program;
    private final Quad quad = new Quad();
    private final MatrixStack projection = new MatrixStack();

    /**
     * Gives the renderers the context their shader assets are read from. Must run once before the
     * first draw.
     */
    public static void init(Context context) {
        GizmoRenderer.context = context.getApplicationContext();
    }

    /**
     * Forgets this thread's renderer; its GL objects went with the context.
     */
    static void releaseThread() {
        INSTANCES.remove();
    }

    public static GizmoRenderer getInstance() {
        return INSTANCES.get();
    }

    public void beginFrame() {
        DefaultShaderProgram.lastFrameTime = SystemClock.uptimeMillis();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void setTarget(HandleBitmap target) {
        target.bindFramebuffer();
    }

    /**
     * Draws src over the whole of dst.
     */
    public void drawBitmap(HandleBitmap src, float opacity, BlendMode blendMode, HandleBitmap dst) {
        draw(src, opacity, blendMode, null, dst, 0f, 0f, dst.width, dst.height);
    }

    /**
     * Draws src into the rectangle (x, y, width, height) of dst's pixels, moved by transform when
     * it is not null.
     */
    public void draw(HandleBitmap src, float opacity, BlendMode blendMode, MatrixStack transform, HandleBitmap dst,
                     float x, float y, float width, float height) {
        beginTarget(dst);
        if (transform != null) {
            projection.peek().preConcat(transform.peek());
        }
        quad.setRect(x, y, x + width, y + height);
        drawTexture(src, opacity, blendMode);
    }

    /**
     * Draws src, a canvas-size bitmap, onto the screen through the camera (canvas y points up).
     */
    public void drawToScreen(HandleBitmap src, Camera camera) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, camera.getViewWidth(), camera.getViewHeight());
        projection.setOrtho(0, 0, camera.getViewWidth(), camera.getViewHeight());
        projection.peek().preConcat(camera.getMatrix());
        quad.setRect(0f, 0f, src.width, src.height);
        drawTexture(src, 1f, BlendMode.NORMAL);
    }

    /**
     * Draws each item's bitmap, centred on its transform, over dst.
     */
    public void drawItems(List<CanvasItem> items, HandleBitmap dst) {
        for (CanvasItem item : items) {
            beginTarget(dst);
            projection.peek().preConcat(item.getTransform().getMatrix());
            float w = item.getOriginalWidth() / 2f;
            float h = item.getOriginalHeight() / 2f;
            // Canvas y points up, so the bitmap's top row goes to +h.
            quad.setRect(-w, h, w, -h);
            drawTexture(item.getLayer(), 1f, BlendMode.NORMAL);
        }
    }

    /**
     * Fills dst with the asset image stretched to width x height. Nothing happens if the asset
     * cannot be decoded.
     */
    public void loadAsset(Context context, String assetName, HandleBitmap dst, int width, int height) {
        init(context);
        HandleBitmap src = HandleBitmap.fromAsset(context.getAssets(), assetName);
        if (src != null) {
            draw(src, 1f, BlendMode.NONE, null, dst, 0f, 0f, width, height);
            src.release();
        }
    }

    /**
     * Draws the handle centred on screen point (x, y).
     */
    public void drawHandle(Camera camera, HandleBitmap handle, float x, float y) {
        drawRotatedHandle(camera, handle, x, y, 0f);
    }

    /**
     * Draws the handle centred on screen point (x, y), turned counter-clockwise by degrees.
     */
    public void drawRotatedHandle(Camera camera, HandleBitmap handle, float x, float y, float degrees) {
        beginScreen(camera);
        projection.peek().preRotate(-degrees, x, y);
        float w = handle.width / 2f;
        float h = handle.height / 2f;
        quad.setRect(x - w, y - h, x + w, y + h);
        drawTexture(handle, 1f, BlendMode.NORMAL);
    }

    /**
     * Draws the dash texture over four screen corners in fan order; the edge from the first to
     * the fourth corner is length pixels long and repeats the texture every scale pixels.
     */
    public void drawDashSegment(HandleBitmap dash, Camera camera, float x1, float y1, float x2, float y2,
                                float x3, float y3, float x4, float y4, float length, float scale) {
        beginScreen(camera);
        quad.setCorners(x1, y1, x2, y2, x3, y3, x4, y4);
        quad.setTexRect(0f, 0f, length / scale, 1f);
        dash.setWrapMode(GLES20.GL_REPEAT, GLES20.GL_CLAMP_TO_EDGE);
        drawTexture(dash, 1f, BlendMode.NORMAL);
        quad.setTexRect(0f, 0f, 1f, 1f);
    }

    /**
     * Like drawDashSegment for a line at angle degrees, its length taken from the first and
     * fourth corners.
     */
    public void drawQuad(HandleBitmap dash, Camera camera, float x1, float y1, float x2, float y2,
                         float x3, float y3, float x4, float y4, float angle, float scale) {
        float length = (float) Math.hypot(x4 - x1, y4 - y1);
        drawDashSegment(dash, camera, x1, y1, x2, y2, x3, y3, x4, y4, length, scale);
    }

    private void beginTarget(HandleBitmap dst) {
        setTarget(dst);
        GLES20.glViewport(0, 0, dst.width, dst.height);
        projection.setOrtho(0, 0, dst.width, dst.height);
    }

    private void beginScreen(Camera camera) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, camera.getViewWidth(), camera.getViewHeight());
        projection.setOrtho(0, camera.getViewHeight(), camera.getViewWidth(), 0);
    }

    private void drawTexture(HandleBitmap src, float opacity, BlendMode blendMode) {
        if (program == null) {
            program = new DefaultShaderProgram(context);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        blendMode.applyBlendFunc();
        src.activate(GLES20.GL_TEXTURE0);
        program.begin();
        program.setProjection(projection.peek());
        program.setOpacity(opacity);
        program.setTexCoords(quad.getTexCoords());
        program.setGeometry(quad.getVertices(), quad.getVertexCount());
        program.draw();
    }
}
