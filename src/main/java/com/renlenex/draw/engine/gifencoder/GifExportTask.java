/*
 * Replays recorded drawing actions off screen and saves about ten of the intermediate canvases as
 * raw RGBA frames in a new temporary folder. run sets up an EGL context with an offscreen surface
 * sized by computeFrameSize, loads the actions from the ActionRecorder and plays them into a
 * ReplayCanvas. On chosen actions, renderFrame scales the canvas into outputTarget and reads its
 * pixels back for saving. GifExportCallback hears when export starts, after each rendered frame,
 * and at the end with the saved paths, once GL and canvas resources are released. setCancelled
 * stops further frames from being saved.
 */
package com.renlenex.draw.engine.gifencoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.ProjectFiles;
import com.renlenex.draw.engine.RgbaColor;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.math.MatrixStack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import myobfuscated.actions.Action;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.bitmap.HandleBitmapUtils;
import myobfuscated.compose.ReplayCanvas;
import myobfuscated.drawing.DrawingState;
import myobfuscated.gl.EglCore;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.gl.GlApi;
import myobfuscated.gl.OffscreenSurface;
import myobfuscated.replay.ActionPlayer;
import myobfuscated.replay.ActionRecorder;
import myobfuscated.resources.R;

public class GifExportTask implements Runnable {

    private OffscreenSurface surface;

    private int sourceWidth;

    private int sourceHeight;

    private int frameWidth;

    private int frameHeight;

    private Context            context;

    private GifExportCallback  callback;

    private Handler      mainHandler;

    private ActionRecorder actionRecorder;

    /**
     * Volatile because setCancelled may be called from another thread while run reads the flag
     * once per action.
     */
    private volatile boolean cancelled;

    /**
     * Absolute paths of the saved frames, in the order they were written, handed to
     * onExportFinished.
     */
    private ArrayList<String> savedPaths;

    /**
     * Allocated on the first rendered frame and reused for every later one, so each buffer
     * renderFrame returns is overwritten by the next render.
     */
    private ByteBuffer pixelBuffer;

    private EglCore eglCore;

    private HandleBitmap outputTarget;

    private MatrixStack transform = new MatrixStack();

    public GifExportTask(Context context, int width, int height, ActionRecorder actionRecorder, GifExportCallback callback) {
        this.context = context;
        this.actionRecorder = actionRecorder;
        this.callback = callback;
        // Bound to the main looper, so the toast in run is shown on the main thread whichever
        // thread runs this task.
        mainHandler = new Handler(Looper.getMainLooper());
        savedPaths = new ArrayList<>();

        computeFrameSize(width, height);
        sourceWidth = width;
        sourceHeight = height;
    }

    @Override
    public void run() {
        eglCore = new EglCore(null, 0);
        surface = new OffscreenSurface(eglCore, frameWidth, frameHeight);
        // Makes the offscreen surface's EGL context current on the calling thread, before
        // outputTarget is created and before the GL calls in renderFrame.
        surface.makeCurrent();
        outputTarget = HandleBitmap.create(frameWidth, frameHeight);

        final DrawingState drawingState = DrawingState.create(sourceWidth, sourceHeight);

        List<Action> actions = actionRecorder.getActions(context, 0, new ActionRecorder.ActionsListener() {
            @Override
            public void onActionsLoaded(final int totalRecorded, int totalFiltered, int actionNum, float drawScale, float texelSize) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast only warns; the export continues either way.
                            if (totalRecorded == 0) {
                                Toast.makeText(context, R.string.cant_create_gif_with_all_actions, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        final ReplayCanvas source = new ReplayCanvas(context, sourceWidth, sourceHeight, sourceWidth, sourceHeight);

        final File tempDir = ProjectFiles
                .createTempFolder(context, UUID.randomUUID().toString());

        final int actionCount = actions.size();

        if (actionCount > 0) {
            // a frame is kept every frameInterval actions, about ten frames in total
            final double frameInterval = Math.ceil(actionCount / 10F);

            ActionPlayer.play(context, actions, sourceWidth, sourceHeight, source, drawingState, false, new ActionPlayer.Callback() {
                @Override
                public void onStart() {
                    // With ten or fewer actions the interval is 1 and every action becomes a
                    // frame, so the real action count is reported; otherwise 10 is reported.
                    if (frameInterval == 1d) {
                        callback.onExportStarted(actionCount, tempDir);
                    } else {
                        callback.onExportStarted(10, tempDir);
                    }
                }

                @Override
                public boolean onAction(int actionIndex, boolean hasClear) {
                    if (!cancelled) {
                        if (hasClear) {
                            // When an action clears, the canvas is rebuilt from drawingState's
                            // layers before the active layer is updated.
                            source.restore(drawingState.getLayers(), drawingState.getLayerOrder(), drawingState.getBackground(), true);
                        }

                        source.update(drawingState.getActiveLayer(), !hasClear);

                        // With 25 actions the interval is ceil(2.5) = 3, so indices 0, 3, and so
                        // on up to 24 are saved; the second test also saves index actionCount - 1
                        // when it is not a multiple.
                        if (actionIndex % frameInterval == 0 || actionCount - actionIndex == 1) {
                            ByteBuffer frameBuffer = renderFrame(source);

                            // Each frame file is named by its action index.
                            File target = new File(tempDir, String.valueOf(actionIndex));
                            BitmapUtils.saveRaw(target, frameWidth, frameHeight, Bitmap.Config.ARGB_8888, frameBuffer);
                            savedPaths.add(target.getAbsolutePath());
                        }
                        return true;
                    } else {
                        // Once cancelled, the remaining actions update no canvas and save no
                        // frames.
                        return false;
                    }
                }

                @Override
                public void onFinish(int actionCount) {
                    drawingState.release();
                    source.release();
                    // The EGL surface and context are torn down last, after the drawing state and
                    // the canvas.
                    release();
                    if (callback != null) {
                        callback.onExportFinished(savedPaths, actionCount, frameWidth, frameHeight);
                    }
                }
            });
        } else {
            drawingState.release();
            source.release();
            release();
            callback.onExportFinished(savedPaths, 0, frameWidth, frameHeight);
        }
    }

    private void computeFrameSize(int pixelWidth, int pixelHeight) {
        // The longer side becomes 800 and the other keeps the aspect ratio, truncated and then
        // made even: 1000x699 gives 800x559.2, cut to 559, then 558. Square inputs take the else
        // branch and give 800x800.
        int maxSize = 800;
        int heightFinal = 0;
        int widthFinal = 0;

        if (pixelWidth > pixelHeight) {
            widthFinal = maxSize;
            heightFinal = (int) ((float) pixelHeight / (float) pixelWidth * maxSize);
        } else {
            heightFinal = maxSize;
            widthFinal = (int) ((float) pixelWidth / (float) pixelHeight * maxSize);
        }

        if (heightFinal % 2 == 1) {
            heightFinal--;
        }
        if (widthFinal % 2 == 1) {
            widthFinal--;
        }

        frameWidth = widthFinal;
        frameHeight = heightFinal;
    }

    private ByteBuffer renderFrame(ReplayCanvas source) {
        // Scissor testing is off, so the clear and the draw cover the whole target.
        GlApi.disable(GLES20.GL_SCISSOR_TEST);

        HandleBitmapUtils.clear(outputTarget, RgbaColor.WHITE);
        // Scaling by (1, -1) about the frame centre flips the image vertically; glReadPixels
        // returns the bottom row first, so this flip sets which way up the saved rows run.
        transform.peek().setScale(1, -1, frameWidth / 2f, frameHeight / 2f);
        GizmoRenderer.getInstance().draw(source.getTexture(), 1f, BlendMode.NORMAL, transform, outputTarget, 0f, 0f, frameWidth, frameHeight);
        callback.onFrameRendered();

        if (pixelBuffer == null) {
            // Four bytes per RGBA pixel, so an 800x450 frame needs 1,440,000 bytes.
            pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4).order(ByteOrder.nativeOrder());
        }
        // Rewinds so that glReadPixels writes from the start of the buffer again.
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        return pixelBuffer;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private void release() {
        // The null checks allow release before run has created the surface and context; the
        // surface is released before the context it was made from.
        if (surface != null) {
            surface.release();
        }

        if (eglCore != null) {
            eglCore.release();
        }
    }

    public interface GifExportCallback {
        void onFrameRendered();

        void onExportStarted(int frameCount, File folder);

        void onExportFinished(ArrayList<String> savedFramesPath, int actionCount, int frameWidth, int frameHeight);
    }
}
