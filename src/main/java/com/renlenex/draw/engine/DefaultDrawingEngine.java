/*
 * Runs the drawing engine on top of a GL-backed drawing view: once GL is initialised it loads or
 * creates a project, then builds one tool at a time, together with a gesture dispatcher that feeds
 * touch events to that tool. Caller commands are posted to the GL thread by executeCommand and
 * held in pendingActions until isRenderReady holds. runCommand then handles each one: it edits the
 * document, records history actions through the project manager and replies on the main thread
 * through sendCommandResult. Mode switches go through setMode, which releases the old tool and
 * calls one setup method per mode. The nested listener drives the lifecycle: onGlInitialized loads
 * the project and drains deferred work, onSurfaceChanged resizes and reloads, onGlReleased
 * deactivates the shared objects, and onDrawFrame composites the layers.
 */
package com.renlenex.draw.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.canvasobjects.CanvasObjectsEngine;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryLayout;
import com.renlenex.draw.engine.floodfill.FloodFillController;
import com.renlenex.draw.engine.floodfill.FloodFillSettings;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.gesture.GestureDispatcher;
import com.renlenex.draw.engine.gesture.GestureGroup;
import com.renlenex.draw.engine.gesture.LongPressDetector;
import com.renlenex.draw.engine.gesture.PanGestureDetector;
import com.renlenex.draw.engine.gesture.StrokeGestureDetector;
import com.renlenex.draw.engine.gesture.TapDetector;
import com.renlenex.draw.engine.gesture.TouchPointDetector;
import com.renlenex.draw.engine.gesture.TwoFingerDetector;
import com.renlenex.draw.engine.gifencoder.GifExportTask;
import com.renlenex.draw.engine.shape.Shape;
import com.renlenex.draw.engine.shape.ShapeTool;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback;
import com.renlenex.draw.util.DeviceUtils;
import com.renlenex.draw.util.EyeDropperRendererView;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import myobfuscated.actions.Action;
import myobfuscated.actions.AddEmptyLayerAction;
import myobfuscated.actions.AddPhotoLayerAction;
import myobfuscated.actions.BackgroundColorAction;
import myobfuscated.actions.BackgroundTileAction;
import myobfuscated.actions.CopyLayerAction;
import myobfuscated.actions.CreateProjectAction;
import myobfuscated.actions.CreateProjectFromImageAction;
import myobfuscated.actions.FillLayerAction;
import myobfuscated.actions.FloodFillAction;
import myobfuscated.actions.ImageEditingAction;
import myobfuscated.actions.LayerVisibilityAction;
import myobfuscated.actions.LockLayerAction;
import myobfuscated.actions.MergeLayersAction;
import myobfuscated.actions.MoveLayerAction;
import myobfuscated.actions.RemoveLayerAction;
import myobfuscated.actions.SelectLayerAction;
import myobfuscated.actions.SetBlendModeAction;
import myobfuscated.actions.SetOpacityAction;
import myobfuscated.actions.ShapesAction;
import myobfuscated.actions.TextAction;
import myobfuscated.actions.TransformLayerAction;
import myobfuscated.brush.BrushData;
import myobfuscated.brush.BrushThumbnailRenderer;
import myobfuscated.brush.BrushTool;
import myobfuscated.camera.Camera;
import myobfuscated.camera.CameraController;
import myobfuscated.document.Compositor;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.gl.GlApi;
import myobfuscated.glutil.DefaultShaderProgram;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.replay.ActionPlayer;
import myobfuscated.project.ProjectManager;
import myobfuscated.text.DtTextBrush;
import myobfuscated.text.FontData;
import myobfuscated.transform.LayerTransformTool;
import myobfuscated.video.VideoGenerator;

/**
 * Drawing engine implementation that runs commands on the GL thread and switches
 * between the brush, text, flood fill, image editing, layer transform and shape tools.
 *
 * @see DrawingEngine
 * @see Configuration
 * @see DrawingView
 */
final class DefaultDrawingEngine extends DrawingEngine {
    /**
     * Set by SHOW_EYE_DROPPER from the command's callback. The touch-point onEnd handler consumes
     * it once and then clears it, so a pick made while it is set goes to that callback instead of
     * changing the document colour.
     */
    private Callback<Integer> colorPickCallback;
    /** Reference to the drawing view for rendering operations */
    private DrawingView drawingView;
    /**
     * Created by initCameraController after loadProject on every GL initialisation, and before
     * pending actions run. The deferred initial setMode therefore sees it when the two-finger and
     * pan detectors of the camera-driven modes are built.
     */
    private CameraController cameraController;
    /**
     * Latest GIF export task started by GENERATE_GIF. It is kept so that CANCEL_GIF_GENERATION can
     * flag it as cancelled while it runs on its own thread.
     */
    private GifExportTask gifGenerator;
    /**
     * Recreated at the end of each loadProject. CREATE_BRUSH_THUMBNAIL uses it and generateVideo
     * releases it.
     */
    private BrushThumbnailRenderer brushRenderer;
    /**
     * Built in loadProject from the document's canvas size. setMode returns early while it is
     * null, and onDrawFrame skips layer drawing without it.
     */
    private Compositor compositor;
    /**
     * Created once in loadProject and kept across GL restarts. Touch handlers use screenToWorld to
     * map screen positions into canvas coordinates before sampling or filling.
     */
    private Camera viewport;
    /**
     * Document holding the layers, the selection and the current paint colour. It is created once
     * in loadProject and reused when GL starts again.
     */
    private Document layerStack;
    /**
     * Owns the action history, snapshots and project files. It is created once in loadProject and
     * reactivated on later GL starts.
     */
    private ProjectManager projectManager;
    /**
     * Set by generateVideo so that CANCEL_VIDEO_GENERATION can flag the running generator.
     */
    private VideoGenerator videoGenerator;
    private ProjectManager.ProjectListener projectListener;

    static {
        // Runs when the class is initialised, so the native fill library is loaded before
        // setupFloodFillTool can create a FloodFillController.
        FloodFillController.loadNativeLibrary();
    }

    /** Handler for posting tasks to the main thread */
    private Handler mainHandler;
    /** Eye dropper view used for color picking */
    private EyeDropperRendererView eyeDropperView;
    /**
     * Null until the first successful setMode. saveState stores it, so that the constructor can
     * restore the same mode after recreation.
     */
    private DrawingEngine.Mode currentMode;
    /** Actions deferred until rendering is ready */
    private List<Runnable> pendingActions;
    /**
     * The single active tool. It is released on each mode switch. runCommand checks its type with
     * instanceof, so tool-specific commands sent in another mode do nothing.
     */
    private BaseEngine currentTool;
    /** Gesture dispatcher for handling touch events and routing to appropriate gesture detectors */
    private GestureDispatcher gestureDispatcher;
    /**
     * Built by createEyeDropperGestures and run by SHOW_EYE_DROPPER. It reads the pressGesture
     * field when it runs, so it arms whichever detector the latest setup installed.
     */
    private Runnable eyeDropperStartTask;
    /**
     * A new instance is created by each createEyeDropperGestures call.
     */
    private TouchPointDetector pressGesture;
    /**
     * Colour passed to eyeDropperView.show when the dropper is opened by command. A long press
     * opens it with the document colour instead.
     */
    private int eyeDropperColor;
    /**
     * Supplies the project, image path and requested size for loading. After a load it is updated
     * with the document's real canvas size and sent to listeners through dispatchConfigChange.
     */
    private Configuration config;
    /** Point used for touch coordinate calculations */
    private PointF touchPoint;
    /** Flag indicating if the drawing engine is ready for operation */
    private boolean ready;
    /** Flag to skip the first tap event */
    private boolean skipFirstTap;

    /**
     * Constructs a new DefaultDrawingEngine with the specified configuration and views.
     * Initializes the view hierarchy and sets up touch event handling.
     *
     * @param configuration The initial configuration for the engine
     * @param drawingView The view where drawing operations take place
     * @param eyeDropperView Optional view for color picking functionality
     * @param savedInstanceState Optional saved state for restoration
     */
    DefaultDrawingEngine(Configuration configuration, DrawingView drawingView, EyeDropperRendererView eyeDropperView, Bundle savedInstanceState) {
        // Every caller callback and every eye-dropper view update is posted through this
        // main-looper handler, because the engine's work runs on the GL thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.config = configuration;
        // Clears the shared static frame timestamp on the shader program class before this engine
        // starts rendering.
        DefaultShaderProgram.lastFrameTime = 0L;

        this.drawingView = drawingView;
        this.eyeDropperView = eyeDropperView;

        // Returning false leaves hover events unconsumed by the drawing view.
        drawingView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // This listener receives both the GL lifecycle callbacks and the touch events, and drives
        // everything else in the engine.
        DrawingViewListener drawingViewListener = new DrawingViewListener();

        drawingView.setListener(drawingViewListener);

        this.pendingActions = new ArrayList<>();
        this.touchPoint = new PointF();

        // A restored bundle brings back the mode saved by saveState. For example, a saved TEXT
        // mode reopens in the text tool; no bundle or a missing key gives BRUSH_PAINTING.
        Mode mode = null;
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.getSerializable("mode");
        }
        final Mode initialMode = mode != null ? mode : Mode.BRUSH_PAINTING;

        // setMode cannot run yet because ready is false and there is no compositor. The call is
        // queued and runs when onGlInitialized or resizeCanvas drains pendingActions.
        addPendingAction(new Runnable() {
            @Override
            public void run() {
                DefaultDrawingEngine.this.setMode(initialMode, false);
            }
        });
    }

    @Override
    public void saveState(final Bundle outState) {
        // May store null if no mode was ever set. The constructor then falls back to brush
        // painting.
        outState.putSerializable("mode", this.currentMode);
    }

    /**
     * Entries run in insertion order and the list is emptied by runPendingActions.
     */
    private void addPendingAction(Runnable runnable) {
        this.pendingActions.add(runnable);
    }

    /**
     * Queues a command on the GL thread. Until rendering is ready the command is deferred,
     * unless it cancels a GIF or video generation.
     *
     * @param command The command to execute
     */
    @Override
    public void executeCommand(final Command command) {
        // Readiness is checked inside the GL-thread runnable, not on the calling thread, so the
        // check and the command run in the same place.
        this.drawingView.postToGlThread(new Runnable() {
            @Override
            public void run() {
                // Only the two cancel commands bypass deferral. This lets a running GIF or video
                // export be stopped while rendering is not ready, for example after generateVideo
                // has released the document's resources.
                boolean isCancel = true;
                if (!(command.type == Command.Type.CANCEL_GIF_GENERATION || command.type == Command.Type.CANCEL_VIDEO_GENERATION)) {
                    isCancel = false;
                }
                // Deferred commands are wrapped and appended, so they run later in the order they
                // arrived.
                if (!DefaultDrawingEngine.this.isRenderReady() && !isCancel) {
                    DefaultDrawingEngine.this.addPendingAction(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.runCommand(command);
                        }
                    });
                } else {
                    DefaultDrawingEngine.this.runCommand(command);
                }
            }
        });
    }

    private void setMode(Mode mode, boolean force) {
        // Also returns, without recording the mode, when GL is not ready or no compositor exists.
        // Commands sent through executeCommand are deferred until rendering is ready, so a
        // SET_MODE from a caller is not lost this way.
        if ((this.currentMode == mode && !force) || !this.ready || this.compositor == null) {
            return;
        }
        // The old tool is released before the setup method replaces currentTool, so two tools are
        // never active together.
        if (this.currentTool != null) {
            this.currentTool.release();
        }
        // The mode is recorded before the tool is built. The camera listener decides on
        // currentMode whether to cast currentTool to BrushTool.
        this.currentMode = mode;
        switch (mode) {
            case BRUSH_PAINTING:
                setupBrushPainting();
                break;
            case TEXT:
                setupTextTool();
                break;
            case FLOOD_FILL:
                setupFloodFillTool();
                break;
            case IMAGE_EDITING:
                setupImageEditing();
                break;
            case LAYER_TRANSFORM_EDITING:
                setupLayerTransform();
                break;
            case SHAPE:
                setupShapeTool();
                break;
            default:
                break;
        }
        // After setup the compositor draws with the new tool, a full update is made, a frame is
        // requested and mode listeners are notified.
        this.compositor.setActiveTool(this.currentTool);
        this.compositor.update(this.layerStack);
        this.drawingView.requestRender(false);
        dispatchModeChanged(mode);
    }

    private void setupBrushPainting() {
        // The brush draws into the shared document through the view and the camera. Its listener
        // turns dirty rectangles into partial compositor updates and its actions into history
        // entries.
        final BrushTool drawTool = new BrushTool(this.layerStack, this.drawingView, this.viewport);
        drawTool.setActive(true);
        drawTool.setListener(new BrushTool.Listener() {
            @Override
            public void onDirtyRect(Rectangle rect) {
                // Only the changed rectangle is recomposited while painting, instead of the whole
                // canvas.
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack, rect);
                DefaultDrawingEngine.this.drawingView.requestRender(true);
            }

            @Override
            public void onAction(Action action) {
                // Brush actions are recorded against the layer that is selected when the stroke
                // finishes. pushLayerAction saves that layer's state along with the action.
                DefaultDrawingEngine.this.pushLayerAction(DefaultDrawingEngine.this.layerStack.getSelectedIndex(), action);
            }

            @Override
            public void onStrokeStarted() {
                DefaultDrawingEngine.this.drawingView.requestRender(false);
            }

            @Override
            public void onRotate(PointF p, float degree) {
                // Rotation events are forwarded to listeners with the pivot point and angle, then
                // a frame is requested.
                DefaultDrawingEngine.this.dispatchRotate(p, degree);
                DefaultDrawingEngine.this.drawingView.requestRender(true);
            }

            @Override
            public void onStrokeFinished() {
                // Stroke completion is announced to listeners before the final redraw.
                DefaultDrawingEngine.this.dispatchFinish();
                DefaultDrawingEngine.this.drawingView.requestRender(false);
            }
        });
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        // Stroke events are forwarded to currentTool only while it is still a BrushTool, so a
        // stroke arriving after a mode switch is dropped.
        StrokeGestureDetector strokeDetector = new StrokeGestureDetector(new StrokeGestureDetector.StrokeListener() {
            @Override
            public void onEnd() {
                // Both end and cancel notify listeners and close the brush stroke the same way.
                DefaultDrawingEngine.this.dispatchGestureEnd();
                if (DefaultDrawingEngine.this.currentTool instanceof BrushTool) {
                    ((BrushTool) DefaultDrawingEngine.this.currentTool).onStrokeEnd();
                }
            }

            @Override
            public void onCancel() {
                DefaultDrawingEngine.this.dispatchGestureEnd();
                if (DefaultDrawingEngine.this.currentTool instanceof BrushTool) {
                    ((BrushTool) DefaultDrawingEngine.this.currentTool).onStrokeEnd();
                }
            }

            @Override
            public void onStart(float x, float y, float pressure) {
                // With no layer stack or no selected layer, both flags are true. Otherwise the
                // first flag is the selected layer's visibility, and the second
                // says whether the layer is unlocked.
                boolean visible;
                boolean hasSelectedLayer;
                if (DefaultDrawingEngine.this.layerStack == null || DefaultDrawingEngine.this.layerStack.getSelectedLayer() == null) {
                    hasSelectedLayer = false;
                } else {
                    hasSelectedLayer = true;
                }
                if (!hasSelectedLayer || DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible()) {
                    visible = true;
                } else {
                    visible = false;
                }
                // Listeners learn whether the target layer can take paint before the stroke
                // reaches the tool. For example, a visible but locked layer gives (true, false).
                DefaultDrawingEngine.this.dispatchRedoState(visible, !hasSelectedLayer || !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked());
                if (DefaultDrawingEngine.this.currentTool instanceof BrushTool) {
                    ((BrushTool) DefaultDrawingEngine.this.currentTool).onStrokeStart(x, y, pressure);
                }
            }

            @Override
            public void onMove(float x, float y, float dx, float dy, PointF[] touches, int moveWindowId) {
                if (DefaultDrawingEngine.this.currentTool instanceof BrushTool) {
                    ((BrushTool) DefaultDrawingEngine.this.currentTool).onStrokeMove(x, y, dx, dy, touches, moveWindowId);
                }
            }
        }, metrics.density);
        strokeDetector.setState(GestureDetector.GestureDetectorState.DISABLED);
        TapDetector tapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                // Taps are ignored while skipFirstTap is set or while GL is not ready.
                if (!DefaultDrawingEngine.this.skipFirstTap && DefaultDrawingEngine.this.ready) {
                    if (DefaultDrawingEngine.this.currentTool instanceof BrushTool) {
                        ((BrushTool) DefaultDrawingEngine.this.currentTool).onTap(x, y);
                    }
                    // The undo-state notification is sent only when a selected layer exists, after
                    // the brush has handled the tap.
                    if (!(DefaultDrawingEngine.this.layerStack == null || DefaultDrawingEngine.this.layerStack.getSelectedLayer() == null)) {
                        DefaultDrawingEngine.this.dispatchUndoState(DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible(), !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked());
                    }
                }
            }
        });
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(this.cameraController, metrics.density);
        PanGestureDetector panGestureDetector = new PanGestureDetector(2, this.cameraController, metrics.density);
        // createEyeDropperGestures replaces this.pressGesture with a new TouchPointDetector, so it must
        // run before pressGesture is added to the dispatcher below. Otherwise the dispatcher would
        // hold the detector of the previous mode, which the new long-press listener never arms.
        LongPressDetector longPressDetector = createEyeDropperGestures();
        // A tap with three pointers notifies listeners through dispatchMultiTap, unless the
        // first-tap skip flag is set.
        TapDetector multiTapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                if (!DefaultDrawingEngine.this.skipFirstTap) {
                    DefaultDrawingEngine.this.dispatchMultiTap();
                }
            }
        });
        multiTapDetector.setRequiredPointers(3);
        // Each setup builds a new dispatcher, which replaces the previous mode's dispatcher and
        // its detectors.
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(drawTool.getGestureDetector());
        this.gestureDispatcher.addDetector(this.pressGesture);
        this.gestureDispatcher.addDetector(strokeDetector);
        this.gestureDispatcher.addDetector(tapDetector);
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addDetector(multiTapDetector);
        this.gestureDispatcher.addDetector(longPressDetector);
        // Each group is built from a leading detector followed by the detectors it is grouped
        // with. The last group is also given the PRE_HANDLING state and leads with the eye-dropper
        // press detector.
        this.gestureDispatcher.addGroup(new GestureGroup(drawTool.getGestureDetector(), strokeDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector, longPressDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(strokeDetector, panGestureDetector, twoFingerDetector, tapDetector, multiTapDetector, longPressDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(panGestureDetector, strokeDetector, tapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(twoFingerDetector, strokeDetector, tapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(longPressDetector, strokeDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(GestureDetector.GestureDetectorState.PRE_HANDLING, this.pressGesture, longPressDetector, strokeDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        // currentTool is assigned last. setMode then hands it to the compositor.
        this.currentTool = drawTool;
    }

    private void setupTextTool() {
        // The before-tool-change command goes through executeCommand, so it is posted to the GL
        // thread instead of being run inside this setup.
        executeCommand(Command.beforeToolChange());
        // The text tool draws into the same document. Its listener recomposites dirty rectangles
        // and records TextAction entries against the selected layer.
        final DtTextBrush textBrush = new DtTextBrush(this.layerStack, this.drawingView, this.viewport);
        textBrush.setActive(true);
        textBrush.setListener(new DtTextBrush.Listener() {
            @Override
            public void onDirtyRect(Rectangle rect) {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack, rect);
                DefaultDrawingEngine.this.drawingView.requestRender(true);
            }

            @Override
            public void onAction(TextAction action) {
                DefaultDrawingEngine.this.pushLayerAction(DefaultDrawingEngine.this.layerStack.getSelectedIndex(), action);
            }
        });
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        // This stroke detector follows the brush mode's pattern, but forwards only to a
        // DtTextBrush.
        StrokeGestureDetector strokeDetector = new StrokeGestureDetector(new StrokeGestureDetector.StrokeListener() {
            @Override
            public void onEnd() {
                DefaultDrawingEngine.this.dispatchGestureEnd();
                if (DefaultDrawingEngine.this.currentTool instanceof DtTextBrush) {
                    ((DtTextBrush) DefaultDrawingEngine.this.currentTool).onStrokeEnd();
                }
            }

            @Override
            public void onCancel() {
                DefaultDrawingEngine.this.dispatchGestureEnd();
                if (DefaultDrawingEngine.this.currentTool instanceof DtTextBrush) {
                    ((DtTextBrush) DefaultDrawingEngine.this.currentTool).onStrokeEnd();
                }
            }

            @Override
            public void onStart(float x, float y, float pressure) {
                boolean visible;
                boolean hasSelectedLayer;
                if (DefaultDrawingEngine.this.layerStack == null || DefaultDrawingEngine.this.layerStack.getSelectedLayer() == null) {
                    hasSelectedLayer = false;
                } else {
                    hasSelectedLayer = true;
                }
                if (!hasSelectedLayer || DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible()) {
                    visible = true;
                } else {
                    visible = false;
                }
                DefaultDrawingEngine.this.dispatchRedoState(visible, !hasSelectedLayer || !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked());
                if (DefaultDrawingEngine.this.currentTool instanceof DtTextBrush) {
                    ((DtTextBrush) DefaultDrawingEngine.this.currentTool).onStrokeStart(x, y, pressure);
                }
            }

            @Override
            public void onMove(float x, float y, float dx, float dy, PointF[] touches, int moveWindowId) {
                if (DefaultDrawingEngine.this.currentTool instanceof DtTextBrush) {
                    ((DtTextBrush) DefaultDrawingEngine.this.currentTool).onStrokeMove(x, y, dx, dy, touches, moveWindowId);
                }
            }
        }, metrics.density);
        strokeDetector.setState(GestureDetector.GestureDetectorState.DISABLED);
        TapDetector tapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                // In text mode a tap only reports the undo state of the selected layer; the text
                // tool itself receives no tap call. Unlike brush mode, the ready flag is not
                // checked here.
                if (!DefaultDrawingEngine.this.skipFirstTap && DefaultDrawingEngine.this.layerStack != null) {
                    boolean unlocked = false;
                    if (DefaultDrawingEngine.this.layerStack.getSelectedLayer() != null) {
                        boolean visible = DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible();
                        if (!DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked()) {
                            unlocked = true;
                        }
                        DefaultDrawingEngine.this.dispatchUndoState(visible, unlocked);
                    }
                }
            }
        });
        // Called before pressGesture is registered below, as in the brush setup, so the dispatcher
        // holds the detector that this call installs.
        LongPressDetector longPressDetector = createEyeDropperGestures();
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(this.cameraController, metrics.density);
        PanGestureDetector panGestureDetector = new PanGestureDetector(2, this.cameraController, metrics.density);
        TapDetector multiTapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                if (!DefaultDrawingEngine.this.skipFirstTap) {
                    DefaultDrawingEngine.this.dispatchMultiTap();
                }
            }
        });
        multiTapDetector.setRequiredPointers(3);
        // The text tool adds no gesture detector of its own. It receives input only through the
        // stroke detector's forwarding.
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(this.pressGesture);
        this.gestureDispatcher.addDetector(strokeDetector);
        this.gestureDispatcher.addDetector(tapDetector);
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addDetector(multiTapDetector);
        this.gestureDispatcher.addDetector(longPressDetector);
        this.gestureDispatcher.addGroup(new GestureGroup(strokeDetector, panGestureDetector, twoFingerDetector, multiTapDetector, longPressDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(panGestureDetector, strokeDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(twoFingerDetector, strokeDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(longPressDetector, strokeDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(this.pressGesture, longPressDetector, strokeDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.currentTool = textBrush;
    }

    private void setupFloodFillTool() {
        // As in the text setup, the before-tool-change command is posted through executeCommand.
        executeCommand(Command.beforeToolChange());
        final FloodFillController floodFillController = new FloodFillController(this.layerStack, this.drawingView, this.viewport);
        floodFillController.setCallback(new FloodFillController.FillCallback() {
            @Override
            public void onProgress() {
                // During a fill the canvas is recomposited only when the view reports that a frame
                // is due, which limits redraws. Completion always recomposites.
                if (DefaultDrawingEngine.this.drawingView.isFrameDue()) {
                    DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                    DefaultDrawingEngine.this.drawingView.requestRender(true);
                }
            }

            @Override
            public void onComplete() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
            }
        });
        floodFillController.setActive(true);
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        TapDetector tapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                // A fill needs the first-tap skip flag to be clear, GL to be ready and a selected
                // layer to exist.
                if (!DefaultDrawingEngine.this.skipFirstTap && DefaultDrawingEngine.this.ready && DefaultDrawingEngine.this.layerStack != null && DefaultDrawingEngine.this.layerStack.getSelectedLayer() != null) {
                    // The undo state is reported even when the layer then turns out to be hidden
                    // or locked and no fill happens.
                    DefaultDrawingEngine.this.dispatchUndoState(DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible(), !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked());
                    if (DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible() && !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked()) {
                        DefaultDrawingEngine.this.dispatchFillStarted();
                        // The tap is converted in place from screen to canvas coordinates.
                        DefaultDrawingEngine.this.touchPoint.set(x, y);
                        DefaultDrawingEngine.this.viewport.screenToWorld(DefaultDrawingEngine.this.touchPoint);
                        // Only points inside the canvas fill. For a 1000 x 800 canvas, (999.5, 10)
                        // fills and (1000, 10) does not. dispatchFillFinished still follows either
                        // way.
                        if (DefaultDrawingEngine.this.touchPoint.x >= 0.0f && DefaultDrawingEngine.this.touchPoint.x < DefaultDrawingEngine.this.layerStack.getWidth() && DefaultDrawingEngine.this.touchPoint.y >= 0.0f && DefaultDrawingEngine.this.touchPoint.y < DefaultDrawingEngine.this.layerStack.getHeight() && (DefaultDrawingEngine.this.currentTool instanceof FloodFillController)) {
                            FloodFillController floodFillController = (FloodFillController) DefaultDrawingEngine.this.currentTool;
                            // The fill uses the document's current colour at the converted point
                            // on the selected layer's bitmap.
                            floodFillController.fill(DefaultDrawingEngine.this.layerStack.getColor(), DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, DefaultDrawingEngine.this.layerStack.getSelectedLayer().getBitmap(), false);
                            // The history action stores the current fill settings, the point and
                            // the colour, so that the fill can be repeated on replay.
                            DefaultDrawingEngine.this.pushLayerAction(DefaultDrawingEngine.this.layerStack.getSelectedIndex(), new FloodFillAction(floodFillController.getSettings(), DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, DefaultDrawingEngine.this.layerStack.getColor()));
                        }
                        DefaultDrawingEngine.this.dispatchFillFinished();
                    }
                }
            }
        });
        // One tap is required to trigger a fill.
        tapDetector.setRequiredTaps(1);
        LongPressDetector longPressDetector = createEyeDropperGestures();
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(this.cameraController, metrics.density);
        PanGestureDetector panGestureDetector = new PanGestureDetector(2, this.cameraController, metrics.density);
        TapDetector multiTapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                if (!DefaultDrawingEngine.this.skipFirstTap) {
                    DefaultDrawingEngine.this.dispatchMultiTap();
                }
            }
        });
        multiTapDetector.setRequiredPointers(3);
        // Flood fill mode has no stroke detector. Touch input is limited to taps, camera gestures,
        // multi-tap and the eye dropper.
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(tapDetector);
        this.gestureDispatcher.addDetector(this.pressGesture);
        this.gestureDispatcher.addDetector(longPressDetector);
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addDetector(multiTapDetector);
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addGroup(new GestureGroup(tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(panGestureDetector, tapDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(twoFingerDetector, tapDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(longPressDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(this.pressGesture, longPressDetector, tapDetector, panGestureDetector, twoFingerDetector, multiTapDetector));
        this.currentTool = floodFillController;
    }

    /**
     * Replaces pressGesture and eyeDropperStartTask and returns a long-press detector that opens
     * the dropper. The caller must register the new pressGesture after this call. pressGesture is
     * armed by a long press or the start task, reports samples while the finger moves, and is
     * disarmed in its onEnd handler or by DISMISS_EYE_DROPPER.
     */
    private LongPressDetector createEyeDropperGestures() {
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        this.pressGesture = new TouchPointDetector();
        this.pressGesture.setListener(new TouchPointDetector.TouchPointListener() {
            @Override
            public void onStart(PointF point) {
                if (DefaultDrawingEngine.this.ready) {
                    // The screen coordinates are copied into finals before screenToWorld overwrites
                    // touchPoint in place. The eye dropper view is placed in screen space, while
                    // the colour is sampled in canvas space.
                    final float x = point.x;
                    final float y = point.y;
                    DefaultDrawingEngine.this.touchPoint.set(x, y);
                    DefaultDrawingEngine.this.viewport.screenToWorld(DefaultDrawingEngine.this.touchPoint);
                    // The compositor samples the composited colour at the canvas point. The result
                    // and the screen position are then handed to the view on the main thread.
                    final int pixelColor = DefaultDrawingEngine.this.compositor.pickColor(DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, false);
                    // eyeDropperView is only touched inside runnables posted to mainHandler.
                    DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.eyeDropperView.updateTarget(x, y, pixelColor);
                        }
                    });
                }
            }

            @Override
            public void onMove(PointF point) {
                // Moving the finger repeats the onStart sampling, so the dropper follows the touch
                // with a fresh colour.
                if (DefaultDrawingEngine.this.ready) {
                    final float x = point.x;
                    final float y = point.y;
                    DefaultDrawingEngine.this.touchPoint.set(x, y);
                    DefaultDrawingEngine.this.viewport.screenToWorld(DefaultDrawingEngine.this.touchPoint);
                    final int pixelColor = DefaultDrawingEngine.this.compositor.pickColor(DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, false);
                    DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.eyeDropperView.updateTarget(x, y, pixelColor);
                        }
                    });
                }
            }

            @Override
            public void onEnd() {
                // Hiding the view and reading its final colour happen together on the main thread.
                DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DefaultDrawingEngine.this.eyeDropperView.hide();
                        // A picked value of 0 is ignored, and neither a callback nor the document
                        // colour is affected.
                        if (DefaultDrawingEngine.this.eyeDropperView.getColor() != 0) {
                            // A pending callback from SHOW_EYE_DROPPER takes the colour once and
                            // is cleared. The document colour stays as it was.
                            if (DefaultDrawingEngine.this.colorPickCallback != null) {
                                DefaultDrawingEngine.this.colorPickCallback.accept(Integer.valueOf(DefaultDrawingEngine.this.eyeDropperView.getColor()));
                                DefaultDrawingEngine.this.colorPickCallback = null;
                                return;
                            }
                            // Without a callback, the picked colour is applied to the document
                            // back on the GL thread, and listeners are told the stored colour.
                            DefaultDrawingEngine.this.drawingView.postToGlThread(new Runnable() {
                                @Override
                                public void run() {
                                    DefaultDrawingEngine.this.layerStack.setColor(DefaultDrawingEngine.this.eyeDropperView.getColor());
                                    DefaultDrawingEngine.this.dispatchColorChanged(DefaultDrawingEngine.this.layerStack.getColor());
                                }
                            });
                        }
                    }
                });
                // Disarming happens at once on the calling thread, before the posted runnable
                // hides the view.
                DefaultDrawingEngine.this.pressGesture.setArmed(false);
            }
        });
        // The task opens the dropper without a touch, centred on the dropper view. For example, a
        // 1080 x 1920 view gives (540, 960), which is mapped to canvas space to sample the
        // starting colour. It is null until some mode has called createEyeDropperGestures.
        this.eyeDropperStartTask = new Runnable() {
            @Override
            public void run() {
                if (DefaultDrawingEngine.this.ready) {
                    DefaultDrawingEngine.this.pressGesture.setArmed(true);
                    final float centerX = DefaultDrawingEngine.this.eyeDropperView.getWidth() / 2.0f;
                    final float centerY = DefaultDrawingEngine.this.eyeDropperView.getHeight() / 2.0f;
                    DefaultDrawingEngine.this.touchPoint.set(centerX, centerY);
                    DefaultDrawingEngine.this.viewport.screenToWorld(DefaultDrawingEngine.this.touchPoint);
                    final int pixelColor = DefaultDrawingEngine.this.compositor.pickColor(DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, false);
                    DefaultDrawingEngine.this.pressGesture.setArmed(true);
                    DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.eyeDropperView.show(centerX, centerY, DefaultDrawingEngine.this.eyeDropperColor);
                            DefaultDrawingEngine.this.eyeDropperView.updateTarget(centerX, centerY, pixelColor);
                        }
                    });
                }
            }
        };
        // The long-press detector receives the display density, as the other detectors do.
        return new LongPressDetector(new LongPressDetector.LongPressListener() {
            @Override
            public void onLongPress(float x, float y) {
                // A long press notifies listeners, samples the canvas under the finger and arms
                // pressGesture, so the following moves keep updating the dropper. The view opens
                // with the document's current colour.
                if (!DefaultDrawingEngine.this.skipFirstTap && DefaultDrawingEngine.this.ready) {
                    DefaultDrawingEngine.this.dispatchLongPress(x, y);
                    DefaultDrawingEngine.this.touchPoint.set(x, y);
                    DefaultDrawingEngine.this.viewport.screenToWorld(DefaultDrawingEngine.this.touchPoint);
                    final int pixelColor = DefaultDrawingEngine.this.compositor.pickColor(DefaultDrawingEngine.this.touchPoint.x, DefaultDrawingEngine.this.touchPoint.y, false);
                    DefaultDrawingEngine.this.pressGesture.setArmed(true);
                    DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.eyeDropperView.show(x, y, DefaultDrawingEngine.this.layerStack.getColor());
                            DefaultDrawingEngine.this.eyeDropperView.updateTarget(x, y, pixelColor);
                        }
                    });
                }
            }
        }, metrics.density);
    }

    private void setupImageEditing() {
        // The project from config must already be set, which loadProject guarantees before any
        // mode is built. Images the tool adds are stored under that project.
        final CanvasObjectsEngine canvasObjectsEngine = new CanvasObjectsEngine(this.layerStack, this.drawingView, this.viewport, this.config.getProject());
        canvasObjectsEngine.setActive(true);
        canvasObjectsEngine.setListener(new CanvasObjectsEngine.Listener() {
            @Override
            public void onItemAdded() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
                // Added and removed events send the current item count, with flags saying which of
                // the two happened.
                DefaultDrawingEngine.this.dispatchToolChanged(true, false, canvasObjectsEngine.getItemCount());
            }

            @Override
            public void onItemRemoved() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
                DefaultDrawingEngine.this.dispatchToolChanged(false, true, canvasObjectsEngine.getItemCount());
            }

            @Override
            public void onChanged() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
            }
        });
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        // Image editing has only the tool's own detector plus camera pan and pinch. No tap,
        // multi-tap or eye-dropper detectors are created in this mode.
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(this.cameraController, metrics.density);
        PanGestureDetector panGestureDetector = new PanGestureDetector(2, this.cameraController, metrics.density);
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(canvasObjectsEngine.getGestureDetector());
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addGroup(new GestureGroup(canvasObjectsEngine.getGestureDetector(), twoFingerDetector, panGestureDetector));
        this.currentTool = canvasObjectsEngine;
    }

    private void setupShapeTool() {
        // The shape tool keeps its own editable shapes. Its toggle listener reports undo and redo
        // availability for those edits, separate from the project history.
        final ShapeTool shapeTool = new ShapeTool(this.layerStack, this.drawingView, this.viewport, this.config.getProject());
        shapeTool.setActive(true);
        shapeTool.setToggleListener(new DrawingEngine.ToggleListener() {
            @Override
            public void onToggle(boolean canUndo, boolean canRedo) {
                DefaultDrawingEngine.this.dispatchToggle(canUndo, canRedo);
            }
        });
        shapeTool.setListener(new ShapeTool.Listener() {
            @Override
            public void onShapesCleared() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
                // Listeners are told the shapes were cleared after the canvas has been redrawn.
                DefaultDrawingEngine.this.dispatchShapesCleared();
            }

            @Override
            public void onChanged() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
            }

            @Override
            public void onShapeRemoved() {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
                // A removal reports the remaining shape count.
                DefaultDrawingEngine.this.dispatchToolChanged(false, true, shapeTool.getShapeCount());
            }

            @Override
            public void onShapeAdded(Shape shape) {
                DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                DefaultDrawingEngine.this.drawingView.requestRender(false);
                DefaultDrawingEngine.this.dispatchShapeAdded(shape);
            }

            @Override
            public void onShapeSelected(Shape shape) {
                DefaultDrawingEngine.this.dispatchShapeSelected(shape);
            }
        });
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        // This detector reports the selected layer's visibility and unlock state on a tap, unless
        // the first-tap skip flag is set.
        TapDetector multiTapDetector = new TapDetector(new TapDetector.TapListener() {
            @Override
            public void onTap(float x, float y) {
                if (!DefaultDrawingEngine.this.skipFirstTap) {
                    DefaultDrawingEngine.this.dispatchUndoState(DefaultDrawingEngine.this.layerStack.getSelectedLayer().isVisible(), !DefaultDrawingEngine.this.layerStack.getSelectedLayer().isLocked());
                }
            }
        });
        // This has to come before pressGesture is registered, because createEyeDropperGestures swaps in a
        // new pressGesture instance that the returned long-press detector arms.
        LongPressDetector longPressDetector = createEyeDropperGestures();
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(this.cameraController, metrics.density);
        PanGestureDetector panGestureDetector = new PanGestureDetector(2, this.cameraController, metrics.density);
        // The shape tool's detector is grouped with the camera and eye-dropper detectors, so a
        // long press can open the dropper in this mode too.
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(this.pressGesture);
        this.gestureDispatcher.addDetector(shapeTool.getGestureDetector());
        this.gestureDispatcher.addDetector(multiTapDetector);
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addDetector(longPressDetector);
        this.gestureDispatcher.addGroup(new GestureGroup(shapeTool.getGestureDetector(), twoFingerDetector, panGestureDetector, longPressDetector));
        this.gestureDispatcher.addGroup(new GestureGroup(longPressDetector, panGestureDetector, multiTapDetector, twoFingerDetector, shapeTool.getGestureDetector()));
        this.gestureDispatcher.addGroup(new GestureGroup(this.pressGesture, longPressDetector, panGestureDetector, twoFingerDetector, multiTapDetector, shapeTool.getGestureDetector()));
        this.currentTool = shapeTool;
    }

    private void setupLayerTransform() {
        // Layer transform mode does not move the camera. The detectors drive the transform tool
        // directly.
        final LayerTransformTool transformTool = new LayerTransformTool(this.layerStack, this.drawingView, this.viewport);
        transformTool.setActive(true);
        transformTool.setListener(new LayerTransformTool.Listener() {
            @Override
            public void onTransformChanged() {
                // Transform changes recomposite only when a frame is due, which limits redraws
                // while dragging.
                if (DefaultDrawingEngine.this.drawingView.isFrameDue()) {
                    DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                    DefaultDrawingEngine.this.drawingView.requestRender(true);
                }
            }
        });
        DisplayMetrics metrics = this.drawingView.getResources().getDisplayMetrics();
        // The two-finger detector is given the transform tool instead of the camera controller, so
        // pinching changes the layer and not the view.
        TwoFingerDetector twoFingerDetector = new TwoFingerDetector(transformTool, metrics.density);
        // Both detectors in this mode get a threshold of 0.0f, while the other modes keep the
        // detectors' own thresholds.
        twoFingerDetector.setThreshold(0.0f);
        // Unlike the other modes, the pan detector here is built with 1 as its first argument
        // instead of 2.
        PanGestureDetector panGestureDetector = new PanGestureDetector(1, transformTool, metrics.density);
        panGestureDetector.setThreshold(0.0f);
        this.gestureDispatcher = new GestureDispatcher();
        this.gestureDispatcher.addDetector(panGestureDetector);
        this.gestureDispatcher.addDetector(twoFingerDetector);
        this.gestureDispatcher.addGroup(new GestureGroup(twoFingerDetector, panGestureDetector));
        this.currentTool = transformTool;
    }

    /**
     * Runs every queued action in the order it was queued, then empties the list. It is called
     * from onGlInitialized and from resizeCanvas.
     */
    private void runPendingActions() {
        for (Runnable action : this.pendingActions) {
            action.run();
        }
        this.pendingActions.clear();
    }

    /**
     * Runs on every GL initialisation. The camera, document and project manager are created only
     * the first time and reactivated afterwards, while the compositor and brush renderer are
     * rebuilt each time because they hold GL resources.
     */
    private void loadProject() {
        if (this.viewport == null) {
            this.viewport = new Camera(this.drawingView);
        }
        // The camera listener is set again on each load, and each camera change requests a frame.
        this.viewport.setListener(new Camera.Listener() {
            @Override
            public void onCameraChanged(Camera viewport) {
                DefaultDrawingEngine.this.drawingView.requestRender(true);
            }
        });
        if (this.layerStack == null) {
            this.layerStack = new Document(this.drawingView.getContext());
            // The starting paint colour is set with the document, before any tool can read it,
            // and the user's colour is kept when GL starts again.
            this.layerStack.setColor(Color.BLUE);
        }
        // Reactivates the document after a GL release.
        this.layerStack.setActive(true);
        if (this.projectManager == null) {
            this.projectManager = new ProjectManager(this.layerStack, this.drawingView);
        }
        this.projectManager.setActive(true);
        // The project manager's undo and redo availability is forwarded to listeners through
        // dispatchToggle.
        this.projectManager.setToggleListener(new DrawingEngine.ToggleListener() {
            @Override
            public void onToggle(boolean canUndo, boolean canRedo) {
                DefaultDrawingEngine.this.dispatchToggle(canUndo, canRedo);
            }
        });
        this.projectManager.setProjectListener(this.projectListener);
        // With an existing project the stored history is loaded. Otherwise a new project folder is
        // created and seeded with its first action.
        if (this.config.hasProject()) {
            this.projectManager.setProject(this.config.getProject());
            // Loading reports progress as integers, signals a reset, and reports brush strokes
            // from replay to listeners.
            this.projectManager.load(this.drawingView.getContext(), new Callback<Integer>() {
                @Override
                public void accept(Integer item) {
                    DefaultDrawingEngine.this.dispatchProgress(item.intValue());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    DefaultDrawingEngine.this.dispatchReset();
                }
            }, new ActionPlayer.StrokeListener() {
                @Override
                public void onStroke(int type, int color, int blendMode, float zoom, float size) {
                    DefaultDrawingEngine.this.dispatchBrushStroke(type, color, blendMode, zoom, size);
                }
            });
            // The canvas size is read back from the loaded document, because it can differ from
            // the configured size.
            this.config.setCanvasSize(this.layerStack.getCanvasSize());
            List<LayerInfo> layers = this.layerStack.getLayerInfos();
            // Listeners get the full layer list, the background layer and the selected entry,
            // taken from the list at the selected index, followed by one change event for each
            // layer.
            dispatchLayersReset(layers, this.layerStack.getBackgroundLayerInfo(), layers.get(this.layerStack.getSelectedIndex()));
            for (LayerInfo layer : layers) {
                dispatchLayerChanged(layer);
            }
        } else {
            // The document is created at the texture-limited size, while the recorded creation
            // action keeps the configured width and height.
            Size canvasSize = DeviceUtils.limitTextureSize(this.config.size);
            Project project = ProjectFiles.newProject();
            this.config.setProject(project);
            this.projectManager.setProject(project);
            Action action;
            if (!TextUtils.isEmpty(this.config.getImagePath())) {
                this.layerStack.createFromImage(canvasSize, this.config.getImagePath(), this.projectManager.getProject().getImagesDir());
                // The new layer's image path is the project's images directory plus the selected
                // layer's id, in the form imagesDir/uuid.
                String newPath = this.projectManager.getProject().getImagesDir() + "/" + this.layerStack.getSelectedLayer().getId().toString();
                action = new CreateProjectFromImageAction(this.config.size.width, this.config.size.height, newPath);
            } else {
                this.layerStack.createEmpty(canvasSize);
                action = new CreateProjectAction(this.config.size.width, this.config.size.height);
            }
            // The folder is created and the history reset before the first action is added and
            // written out.
            this.projectManager.initProjectFolder();
            this.projectManager.resetHistory();
            this.projectManager.addAction(action);
            this.projectManager.writeHistory();
        }
        // The compositor is sized to the document's canvas and given the layers, background and
        // selection before its first full update.
        this.compositor = new Compositor(this.drawingView.getContext(), this.layerStack.getCanvasSize());
        this.compositor.setActive(true);
        this.compositor.setLayers(this.layerStack.getLayers(), this.layerStack.getBackgroundLayer(), this.layerStack.getSelectedIndex(), false);
        this.compositor.update(this.layerStack);
        // Project rendering and replay both draw into the compositor's render target.
        this.projectManager.setRenderTarget(this.compositor.getRenderTarget());
        this.projectManager.setReplayTarget(this.compositor.getRenderTarget());
        this.brushRenderer = new BrushThumbnailRenderer(this.drawingView.getContext());
        this.drawingView.requestRender(false);
        // Listeners hear that the project is loaded after the first frame has been requested.
        dispatchLoaded();
    }

    /**
     * Called from onSurfaceChanged and, after video generation, on the GL thread. It reactivates
     * the tool, compositor and document, reloads the project if needed, updates the camera, drains
     * deferred work and resumes the project manager.
     */
    private void resizeCanvas(int width, int height) {
        if (this.currentTool != null) {
            this.currentTool.setActive(true);
            this.currentTool.onSurfaceSizeChanged(width, height);
        }
        if (this.compositor != null) {
            this.compositor.setActive(true);
        }
        this.layerStack.setActive(true);
        // Selection changes are forwarded to listeners, rebuild the compositor's layer set around
        // the new selection, and notify the project manager.
        this.layerStack.setLayerSelectionListener(new Document.LayerSelectionListener() {
            @Override
            public void onSelectionChanged(int position, int selectedIndex) {
                DefaultDrawingEngine.this.dispatchLayerSelected(DefaultDrawingEngine.this.layerStack.getLayerInfo(selectedIndex));
                if (DefaultDrawingEngine.this.compositor != null) {
                    DefaultDrawingEngine.this.compositor.setLayers(DefaultDrawingEngine.this.layerStack.getLayers(), DefaultDrawingEngine.this.layerStack.getBackgroundLayer(), selectedIndex, false);
                }
                if (DefaultDrawingEngine.this.projectManager != null) {
                    DefaultDrawingEngine.this.projectManager.notifyLayerSelectionChanged();
                }
            }
        });
        // If the document reports that it is not loaded, the history is loaded again, the
        // compositor's layers and render target are refreshed and the config gets the canvas size.
        if (!this.layerStack.isLoaded()) {
            this.projectManager.load(this.drawingView.getContext(), new Callback<Integer>() {
                @Override
                public void accept(Integer item) {
                    DefaultDrawingEngine.this.dispatchProgress(item.intValue());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    DefaultDrawingEngine.this.dispatchReset();
                }
            }, new ActionPlayer.StrokeListener() {
                @Override
                public void onStroke(int type, int color, int blendMode, float zoom, float size) {
                    DefaultDrawingEngine.this.dispatchBrushStroke(type, color, blendMode, zoom, size);
                }
            });
            if (this.compositor != null) {
                this.compositor.setLayers(this.layerStack.getLayers(), this.layerStack.getBackgroundLayer(), this.layerStack.getSelectedIndex(), false);
                this.projectManager.setRenderTarget(this.compositor.getRenderTarget());
            }
            this.config.setCanvasSize(this.layerStack.getCanvasSize());
        }
        // The camera is updated only when the view size actually changed, and it receives the
        // canvas size at the same time.
        if (this.viewport != null && (this.viewport.getViewWidth() != width || this.viewport.getViewHeight() != height)) {
            this.viewport.setViewSize(width, height);
            this.viewport.setCanvasSize(this.layerStack.getWidth(), this.layerStack.getHeight());
        }
        // Deferred commands and the initial setMode can run here as well, because onSurfaceChanged
        // sets ready before calling this method.
        runPendingActions();
        this.projectManager.resume();
        dispatchConfigChange(this.config);
    }

    private boolean isRenderReady() {
        // Rendering is ready only when every one of these holds: the document exists and is
        // loaded, the camera exists, GL is ready, and the drawing view reports that its surface is
        // ready and attached.
        return this.layerStack != null && this.layerStack.isLoaded() && this.viewport != null && this.ready && this.drawingView.isSurfaceReady() && this.drawingView.isAttached();
    }

    /**
     * A new controller is created on each GL initialisation. Detectors built by later setMode
     * calls capture this instance.
     */
    private void initCameraController() {
        this.cameraController = new CameraController(this.drawingView, this.layerStack, this.viewport);
        this.cameraController.setListener(new CameraController.Listener() {
            @Override
            public void onChanged() {
                // In brush mode currentTool was set by setupBrushPainting, so the cast holds while
                // currentMode stays BRUSH_PAINTING. A null tool is skipped.
                if (DefaultDrawingEngine.this.currentMode == Mode.BRUSH_PAINTING) {
                    BrushTool drawBrush = (BrushTool) DefaultDrawingEngine.this.currentTool;
                    if (drawBrush != null) {
                        // While a stroke is in progress the whole canvas is recomposited before
                        // the brush is told about the camera change. requestRender then gets the
                        // opposite of the stroke flag.
                        boolean strokeActive = drawBrush.hasActiveStroke();
                        if (strokeActive) {
                            DefaultDrawingEngine.this.compositor.update(DefaultDrawingEngine.this.layerStack);
                        }
                        drawBrush.onCameraChanged();
                        DefaultDrawingEngine.this.drawingView.requestRender(!strokeActive);
                    }
                } else {
                    DefaultDrawingEngine.this.drawingView.requestRender(true);
                }
                // The new zoom is reported to listeners after every camera change.
                DefaultDrawingEngine.this.dispatchZoom(DefaultDrawingEngine.this.cameraController.getZoom());
            }

            @Override
            public void onGestureEnd() {
                DefaultDrawingEngine.this.dispatchExit();
            }
        });
    }

    /**
     * Runs on the GL thread. Except for the two cancel commands it runs only after rendering is
     * ready. Arguments are read by position and cast, so a command built with other types throws
     * ClassCastException. Commands answer through sendCommandResult only where they call it.
     */
    private void runCommand(final Command command) {
        switch (command.type) {
            case ADD_EMPTY_LAYER:
                // The action records the colour and the canvas size, so replay can rebuild the
                // same empty layer.
                int colorInt = ((Integer) command.args[0]).intValue();
                this.layerStack.addEmptyLayer(colorInt);
                pushAction(new AddEmptyLayerAction(colorInt, this.layerStack.getWidth(), this.layerStack.getHeight()));
                sendCommandResult(command, null);
                return;
            case ADD_PHOTO_LAYER:
                Uri photoPath = (Uri) command.args[0];
                Bitmap originalBitmap = (Bitmap) command.args[1];
                // The file gets a name of its own, so no other layer's image file is overwritten.
                File file = new File(this.projectManager.getProject().getImagesDir(), UUID.randomUUID().toString());
                if (FileUtils.copyUriToFile(this.drawingView.getContext(), photoPath, file)) {
                    // Once the copy has succeeded, a missing bitmap is answered with -1 and no
                    // layer is added.
                    if (originalBitmap == null) {
                        sendCommandResult(command, Integer.valueOf(-1));
                        return;
                    }
                    // The bitmap is centre-cropped to the canvas size for the layer, while the
                    // history action stores only the path of the copied file.
                    Bitmap photoBitmap = BitmapUtils.centerCrop(originalBitmap, this.layerStack.getWidth(), this.layerStack.getHeight());
                    AddPhotoLayerAction photoAction = new AddPhotoLayerAction(file.getPath());
                    this.layerStack.addPhotoLayer(photoBitmap);
                    pushAction(photoAction);
                    sendCommandResult(command, null);
                    return;
                }
                return;
            case REMOVE_LAYER:
                int index = ((Integer) command.args[0]).intValue();
                // Removal is skipped when only one layer exists, so this command never empties the
                // layer list.
                if (this.layerStack.getLayerCount() > 1) {
                    this.layerStack.removeLayer(index);
                    pushAction(new RemoveLayerAction(index));
                    // If a single locked layer remains, it is unlocked in the document and in the
                    // project snapshot, and an unlock action is recorded without saving the layer
                    // list state.
                    if (this.layerStack.getLayerCount() == 1 && this.layerStack.getLayers().get(0).isLocked()) {
                        this.layerStack.getLayers().get(0).setLocked(false);
                        this.projectManager.getSnapshot().getLayerStates().get(this.layerStack.getSelectedIndex()).locked = false;
                        applyAction(new LockLayerAction(0, false), false, true, false);
                        return;
                    }
                    return;
                }
                return;
            case REMOVE_ACTIVE_LAYER:
                // Unlike REMOVE_LAYER, removing the selected layer has no layer-count check.
                int removedIndex = this.layerStack.getSelectedIndex();
                this.layerStack.removeSelectedLayer();
                pushAction(new RemoveLayerAction(removedIndex));
                if (this.layerStack.getLayerCount() == 1 && this.layerStack.getLayers().get(0).isLocked()) {
                    this.layerStack.getLayers().get(0).setLocked(false);
                    this.projectManager.getSnapshot().getLayerStates().get(this.layerStack.getSelectedIndex()).locked = false;
                    applyAction(new LockLayerAction(0, false), false, true, false);
                    return;
                }
                return;
            case MOVE_LAYER_PREVIEW:
                // Preview moves change the order and refresh listeners without writing history.
                // MOVE_LAYER_FINAL records the action without moving anything. For example, a drag
                // from 0 to 2 sends previews that move the layer and then one final
                // MoveLayerAction(0, 2).
                int before = ((Integer) command.args[0]).intValue();
                int after = ((Integer) command.args[1]).intValue();
                if (this.layerStack.moveLayer(before, after)) {
                    dispatchLayersReset(this.layerStack.getLayerInfos(), this.layerStack.getBackgroundLayerInfo(), this.layerStack.getLayerInfo(this.layerStack.getSelectedIndex()));
                    return;
                }
                return;
            case MOVE_LAYER_FINAL:
                int fromIndex = ((Integer) command.args[0]).intValue();
                int toIndex = ((Integer) command.args[1]).intValue();
                pushAction(new MoveLayerAction(fromIndex, toIndex));
                return;
            case MOVE_LAYER_UP:
                int upIndex = this.layerStack.indexOf((UUID) command.args[0]);
                // A layer found by id moves up only if it is not already on top. With 3 layers,
                // index 1 moves to 2, while index 2 or an unknown id (negative index) does
                // nothing.
                if (upIndex >= 0 && upIndex < this.layerStack.getLayerCount() - 1 && this.layerStack.moveLayer(upIndex, upIndex + 1)) {
                    pushAction(new MoveLayerAction(upIndex, upIndex + 1));
                    return;
                }
                return;
            case MOVE_LAYER_DOWN:
                int downIndex = this.layerStack.indexOf((UUID) command.args[0]);
                // Moving down needs an index above 0, so the bottom layer and unknown ids are
                // ignored.
                if (downIndex > 0 && this.layerStack.moveLayer(downIndex, downIndex - 1)) {
                    pushAction(new MoveLayerAction(downIndex, downIndex - 1));
                    return;
                }
                return;
            case COPY_ACTIVE_LAYER:
                this.layerStack.copySelectedLayer();
                pushAction(new CopyLayerAction());
                return;
            case MERGE_LAYER:
                // Merging needs a layer below the selected one, so nothing happens when index 0 is
                // selected.
                if (this.layerStack.getLayerCount() > 1 && this.layerStack.getSelectedIndex() > 0) {
                    MergeLayersAction mergeLayerAction = new MergeLayersAction();
                    this.layerStack.mergeDown();
                    pushAction(mergeLayerAction);
                    return;
                }
                return;
            case LAYER_FILL:
                int fillColor = ((Integer) command.args[0]).intValue();
                this.layerStack.fillSelectedLayer(fillColor);
                // The fill is recorded as a layer action, which also saves the selected layer's
                // state.
                pushLayerAction(this.layerStack.getSelectedIndex(), new FillLayerAction(fillColor));
                return;
            case SET_BACKGROUND_COLOR:
                int bgColor = ((Integer) command.args[0]).intValue();
                // One flag controls both saving the layer list state and recording the action. The
                // compositor's layers are rebuilt with the surface-lost flag set.
                boolean updateLayersList = ((Boolean) command.args[1]).booleanValue();
                this.layerStack.setBackgroundColor(bgColor);
                applyAction(new BackgroundColorAction(bgColor), updateLayersList, updateLayersList, true);
                dispatchLayerChanged(this.layerStack.getBackgroundLayerInfo());
                return;
            case SET_BACKGROUND_TILE:
                String tileName = (String) command.args[0];
                this.layerStack.setBackgroundTile(this.drawingView.getContext(), tileName);
                applyAction(new BackgroundTileAction(tileName), true, true, true);
                dispatchLayerChanged(this.layerStack.getBackgroundLayerInfo());
                return;
            case TOGGLE_LAYER_VISIBILITY:
                int visibilityIndex = ((Integer) command.args[0]).intValue();
                this.layerStack.toggleLayerVisibility(visibilityIndex);
                // The action stores the visibility after the toggle, not the toggle itself.
                pushAction(new LayerVisibilityAction(visibilityIndex, this.layerStack.isLayerVisible(visibilityIndex)));
                return;
            case TOGGLE_BACKGROUND_LAYER_VISIBILITY:
                this.layerStack.setBackgroundVisible(((Boolean) command.args[0]).booleanValue());
                // Index -1 marks the background layer in the visibility action.
                pushAction(new LayerVisibilityAction(-1, this.layerStack.getBackgroundLayer().isVisible()));
                return;
            case LAYER_TOGGLE_LOCK:
                int lockIndex = ((Integer) command.args[0]).intValue();
                this.layerStack.toggleLayerLock(lockIndex);
                pushAction(new LockLayerAction(lockIndex, this.layerStack.isLayerLocked(lockIndex)));
                return;
            case LAYER_TOGGLE_LOCK_BY_ID:
                int lockByIdIndex = this.layerStack.indexOf((UUID) command.args[0]);
                if (lockByIdIndex >= 0) {
                    this.layerStack.toggleLayerLock(lockByIdIndex);
                    pushAction(new LockLayerAction(lockByIdIndex, this.layerStack.isLayerLocked(lockByIdIndex)));
                    return;
                }
                return;
            case LAYER_SET_BLEND_MODE:
                BlendMode blendMode = (BlendMode) command.args[0];
                // Setting the same blend mode again records nothing, which avoids duplicate
                // history entries.
                if (this.layerStack.getSelectedLayer().getBlendMode() != blendMode) {
                    this.layerStack.setBlendMode(blendMode);
                    pushAction(new SetBlendModeAction(blendMode));
                    return;
                }
                return;
            case LAYER_SET_OPACITY:
                float opacity = ((Float) command.args[0]).floatValue();
                this.layerStack.setOpacity(opacity);
                pushAction(new SetOpacityAction(opacity));
                return;
            case LAYER_SET_OPACITY_PREVIEW:
                float previewOpacity = ((Float) command.args[0]).floatValue();
                // Opacity previews are applied and redrawn only when the value changes, and they
                // are never recorded. LAYER_SET_OPACITY records the final value.
                if (this.layerStack.getSelectedLayer().getOpacity() != previewOpacity) {
                    this.layerStack.setOpacity(previewOpacity);
                    applyAction(null, false, false, false);
                    return;
                }
                return;
            case LAYER_SET_SELECTION:
                int selectionIndex = ((Integer) command.args[0]).intValue();
                if (selectionIndex != this.layerStack.getSelectedIndex()) {
                    // Selection changes are recorded directly, without a layer state save.
                    // selectLayer then triggers the selection listener that resizeCanvas
                    // installed.
                    this.projectManager.addAction(new SelectLayerAction(selectionIndex));
                    this.layerStack.selectLayer(selectionIndex);
                    return;
                }
                return;
            case SET_BRUSH:
                if (this.currentTool instanceof BrushTool) {
                    ((BrushTool) this.currentTool).setBrush(this.drawingView.getContext(), (BrushData) command.args[0]);
                    return;
                }
                return;
            case SET_SYMMETRY:
                SymmetryMode symmetryMode = (SymmetryMode) command.args[0];
                PointF symmetryOrigin = (PointF) command.args[1];
                float symmetryAngle = ((Float) command.args[2]).floatValue();
                // A null symmetry mode gives a null layout. The result true is sent only when the
                // brush tool is active.
                SymmetryLayout symmetryLayout = symmetryMode != null ? new SymmetryLayout(symmetryMode, this.viewport) : null;
                if (this.currentTool instanceof BrushTool) {
                    ((BrushTool) this.currentTool).setSymmetry(symmetryLayout, symmetryOrigin, symmetryAngle);
                    sendCommandResult(command, Boolean.valueOf(true));
                    return;
                }
                return;
            case SET_TEXT_BRUSH_FONT_DATA:
                FontData fontData = (FontData) command.args[0];
                // Null font data is ignored, and so is font data sent outside text mode.
                if (fontData != null && (this.currentTool instanceof DtTextBrush)) {
                    ((DtTextBrush) this.currentTool).setFontData(fontData);
                    return;
                }
                return;
            case SET_TEXT_BRUSH_BLEND_MODE:
                BlendMode textBlendMode = (BlendMode) command.args[0];
                if (textBlendMode != null && (this.currentTool instanceof DtTextBrush)) {
                    ((DtTextBrush) this.currentTool).setBlendMode(textBlendMode);
                    return;
                }
                return;
            case GET_TEXT_BRUSH_BLEND_MODE:
                if (this.currentTool instanceof DtTextBrush) {
                    // No reply is sent when the text tool is not active.
                    sendCommandResult(command, ((DtTextBrush) this.currentTool).getBlendMode());
                    return;
                }
                return;
            case SET_FILL_PATTERN:
                FloodFillSettings floodFillSettings = (FloodFillSettings) command.args[0];
                // Null settings, or settings sent outside flood fill mode, are ignored.
                if (floodFillSettings != null && (this.currentTool instanceof FloodFillController)) {
                    ((FloodFillController) this.currentTool).setSettings(floodFillSettings);
                    return;
                }
                return;
            case SET_SHAPE:
                Shape shape = (Shape) command.args[0];
                if (this.currentTool instanceof ShapeTool) {
                    ((ShapeTool) this.currentTool).setShape(shape);
                    return;
                }
                return;
            case GET_SHAPES_COUNT:
                if (this.currentTool instanceof ShapeTool) {
                    sendCommandResult(command, Integer.valueOf(((ShapeTool) this.currentTool).getShapeCount()));
                    return;
                }
                return;
            case GET_CURRENT_SHAPE_DATA:
                // A reply is always sent, carrying null when the shape tool is not active.
                Object shapeData = null;
                if (this.currentTool instanceof ShapeTool) {
                    shapeData = ((ShapeTool) this.currentTool).getCurrentShape();
                }
                sendCommandResult(command, shapeData);
                return;
            case SET_COLOR:
                // The colour is stored on the document and pushed to an active shape tool, and
                // listeners get the stored value.
                this.layerStack.setColor(((Integer) command.args[0]).intValue());
                if (this.currentTool instanceof ShapeTool) {
                    ((ShapeTool) this.currentTool).setColor(((Integer) command.args[0]).intValue());
                }
                dispatchColorChanged(this.layerStack.getColor());
                return;
            case GET_COLOR:
                sendCommandResult(command, Integer.valueOf(this.layerStack.getColor()));
                return;
            case CAMERA_FIT:
                // The camera fits the view to the document's width and height.
                this.cameraController.fit(this.layerStack.getWidth(), this.layerStack.getHeight());
                return;
            case UNDO:
            case REDO:
                // While the shape tool is editing, undo and redo step through its own edits and
                // the project history is left untouched.
                if ((this.currentTool instanceof ShapeTool) && ((ShapeTool) this.currentTool).isEditing()) {
                    ShapeTool shapeTool = (ShapeTool) this.currentTool;
                    if (command.type == Command.Type.UNDO) {
                        shapeTool.undo();
                    } else {
                        shapeTool.redo();
                    }
                    return;
                }
                if (this.projectManager != null) {
                    int affectedAction = command.type == Command.Type.UNDO ? this.projectManager.undo() : this.projectManager.redo();
                    // 1 affects the background, 0 no layer, Integer.MAX_VALUE nothing; from 4 on it is a layer index offset by 4
                    if (affectedAction == 1) {
                        applyAction(null, false, false, true);
                        dispatchLayerChanged(this.layerStack.getBackgroundLayerInfo());
                        return;
                    }
                    if (affectedAction == 0) {
                        applyAction(null, false, false, false);
                        return;
                    }
                    if (affectedAction != Integer.MAX_VALUE) {
                        // A code of 4 or more names a layer; for example, 6 gives layer 2. For the
                        // selected layer only that layer is refreshed, without saving. For another
                        // layer the whole layer set is refreshed and that layer's info is sent.
                        int actionLayerIndex = affectedAction - 4;
                        if (actionLayerIndex == this.layerStack.getSelectedIndex()) {
                            applyLayerAction(actionLayerIndex, null, false);
                            return;
                        }
                        applyAction(null, false, false, true);
                        dispatchLayerChanged(this.layerStack.getLayerInfo(actionLayerIndex));
                    }
                }
                return;
            case CAN_UNDO:
                // Both answers come straight from the project manager's history.
                sendCommandResult(command, Boolean.valueOf(this.projectManager.canUndo()));
                return;
            case CAN_REDO:
                sendCommandResult(command, Boolean.valueOf(this.projectManager.canRedo()));
                return;
            case ROTATE_LAYER_CW:
                // The layer rotate and flip commands act only while the transform tool is active.
                if (this.currentTool instanceof LayerTransformTool) {
                    ((LayerTransformTool) this.currentTool).rotateClockwise();
                    return;
                }
                return;
            case ROTATE_LAYER_CCW:
                if (this.currentTool instanceof LayerTransformTool) {
                    ((LayerTransformTool) this.currentTool).rotateCounterClockwise();
                    return;
                }
                return;
            case FLIP_LAYER_HORIZONTAL:
                if (this.currentTool instanceof LayerTransformTool) {
                    ((LayerTransformTool) this.currentTool).flipHorizontal();
                    return;
                }
                return;
            case FLIP_LAYER_VERTICAL:
                if (this.currentTool instanceof LayerTransformTool) {
                    ((LayerTransformTool) this.currentTool).flipVertical();
                    return;
                }
                return;
            case ROTATE_IMAGE_CW:
                // The image rotate and flip commands act only while the image editing tool is
                // active.
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    ((CanvasObjectsEngine) this.currentTool).rotateRight();
                    return;
                }
                return;
            case ROTATE_IMAGE_CCW:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    ((CanvasObjectsEngine) this.currentTool).rotateLeft();
                    return;
                }
                return;
            case FLIP_IMAGE_HORIZONTAL:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    ((CanvasObjectsEngine) this.currentTool).flipHorizontal();
                    return;
                }
                return;
            case FLIP_IMAGE_VERTICAL:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    ((CanvasObjectsEngine) this.currentTool).flipVertical();
                    return;
                }
                return;
            case APPLY_LAYER_TRANSFORM:
                if (this.currentTool instanceof LayerTransformTool) {
                    // The transform is applied to the layer, and whatever apply returns is
                    // recorded in the history action.
                    pushLayerAction(this.layerStack.getSelectedIndex(), new TransformLayerAction(((LayerTransformTool) this.currentTool).apply()));
                    return;
                }
                return;
            case APPLY_IMAGE_EDITING:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    CanvasObjectsEngine canvasObjectsEngine = (CanvasObjectsEngine) this.currentTool;
                    // Items are applied to the layer first, then saved as files in the project's
                    // images directory. The action stores the saved result together with the
                    // items.
                    canvasObjectsEngine.apply();
                    pushLayerAction(this.layerStack.getSelectedIndex(), new ImageEditingAction(canvasObjectsEngine.saveItems(this.config.getProject().getImagesDir()), canvasObjectsEngine.getItems()));
                    sendCommandResult(command, null);
                    return;
                }
                return;
            case APPLY_SHAPES:
                // With finish set, shapes are always committed. Without it, a locked layer is
                // answered with true and nothing is committed. Otherwise commitShapes commits and
                // answers false.
                boolean finish = ((Boolean) command.args[0]).booleanValue();
                if (!(this.currentTool instanceof ShapeTool)) {
                    return;
                }
                if (finish) {
                    commitShapes(command);
                    return;
                } else if (this.layerStack.getSelectedLayer().isLocked()) {
                    sendCommandResult(command, Boolean.valueOf(true));
                    return;
                } else {
                    commitShapes(command);
                    return;
                }
            case ITEM_ADD_IMAGE:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                    // The result is -2 for a recycled bitmap and -1 when memory runs out;
                    // otherwise it is the value addItem returns.
                    int result = -1;
                    try {
                        Bitmap bitmap = (Bitmap) command.args[1];
                        if (bitmap.isRecycled()) {
                            result = -2;
                        } else {
                            result = ((CanvasObjectsEngine) this.currentTool).addItem(this.drawingView.getContext(), this.config.getProject().getImagesDir(), (Uri) command.args[0], bitmap);
                        }
                    } catch (OutOfMemoryError e) {
                        result = -1;
                        System.gc();
                    }
                    sendCommandResult(command, Integer.valueOf(result));
                    return;
                }
                return;
            case ITEM_ADD_SVG:
                if (this.currentTool instanceof CanvasObjectsEngine) {
                }
                return;
            case GET_LAYERS:
                List<LayerInfo> layers = this.layerStack.getLayerInfos();
                // The reply is a pair of the layer list and the background layer info.
                sendCommandResult(command, new Pair(layers, this.layerStack.getBackgroundLayerInfo()));
                return;
            case GET_BACKGROUND_LAYER:
                sendCommandResult(command, this.layerStack.getBackgroundLayerInfo());
                return;
            case GET_LAYER_COUNT:
                // The count is one more than the number of entries getLayerInfos returns; for
                // example, 3 entries give 4.
                sendCommandResult(command, Integer.valueOf(this.layerStack.getLayerInfos().size() + 1));
                return;
            case GET_LAYER:
                sendCommandResult(command, this.layerStack.getLayerInfo(((Integer) command.args[0]).intValue()));
                return;
            case GET_LAYER_BY_ID:
                int foundIndex = this.layerStack.indexOf((UUID) command.args[0]);
                // A missing id gets no reply.
                if (foundIndex >= 0) {
                    sendCommandResult(command, this.layerStack.getLayerInfo(foundIndex));
                    return;
                }
                return;
            case GET_SELECTED_LAYER_POSITION:
                sendCommandResult(command, Integer.valueOf(this.layerStack.getSelectedIndex()));
                return;
            case PICK_COLOR:
                // The coordinates go to the compositor as given, without the screenToWorld step used
                // for touch input.
                this.touchPoint.set(((Float) command.args[0]).floatValue(), ((Float) command.args[1]).floatValue());
                sendCommandResult(command, Integer.valueOf(this.compositor.pickColor(this.touchPoint.x, this.touchPoint.y, ((Boolean) command.args[2]).booleanValue())));
                return;
            case GET_LAYER_THUMBNAIL:
                int layerIndex = ((Integer) command.args[0]).intValue();
                Bitmap thumbnail = (Bitmap) command.args[1];
                this.layerStack.drawThumbnail(layerIndex, thumbnail);
                sendCommandResult(command, null);
                return;
            case CAN_SAVE_STATE:
                // Saving is refused only while the flood fill tool is in the middle of a fill.
                sendCommandResult(command, Boolean.valueOf(!(this.currentTool instanceof FloodFillController) || !((FloodFillController) this.currentTool).isFilling()));
                return;
            case SAVE_STATE:
                // Shapes still being edited are committed to history first, so the saved project
                // includes them.
                commitPendingShape();
                sendCommandResult(command, Boolean.valueOf(saveProject(true)));
                return;
            case SAVE_IMAGE:
                commitPendingShape();
                // JPEG is used when the background is visible, and PNG otherwise, since PNG keeps
                // transparency. The chosen format is sent back.
                Bitmap.CompressFormat format = this.layerStack.getBackgroundLayer().isVisible() ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                saveImage(format, (File) command.args[0]);
                sendCommandResult(command, format);
                return;
            case GET_RESULT_IMAGE:
                // The composited result texture is turned into a bitmap for the caller.
                sendCommandResult(command, HandleBitmap.toBitmap(this.compositor.getResultTexture()));
                return;
            case REMOVE_PROJECT:
                this.projectManager.removeProject();
                sendCommandResult(command, null);
                return;
            case GET_ACTIONS_COUNT:
                sendCommandResult(command, Integer.valueOf(this.projectManager.getActionHistory().getCount()));
                return;
            case GENERATE_VIDEO:
                VideoGenerator.Callback callback = (VideoGenerator.Callback) command.args[0];
                int videoWidth = ((Integer) command.args[1]).intValue();
                int videoHeight = ((Integer) command.args[2]).intValue();
                int fps = ((Integer) command.args[3]).intValue();
                generateVideo(this.drawingView.getContext(), callback, videoWidth, videoHeight, fps);
                return;
            case GENERATE_GIF:
                // GIF export runs on a new thread over the action history, sized to the canvas.
                this.gifGenerator = new GifExportTask(this.drawingView.getContext(), this.layerStack.getWidth(), this.layerStack.getHeight(), this.projectManager.getActionHistory(), (GifExportTask.GifExportCallback) command.args[0]);
                new Thread(this.gifGenerator).start();
                return;
            case CANCEL_GIF_GENERATION:
                if (this.gifGenerator != null) {
                    this.gifGenerator.setCancelled(true);
                    return;
                }
                return;
            case CANCEL_VIDEO_GENERATION:
                if (this.videoGenerator != null) {
                    this.videoGenerator.setCancelled(true);
                    return;
                }
                return;
            case CREATE_BRUSH_THUMBNAIL:
                BrushData brushData = (BrushData) command.args[0];
                BezierCurve curve = (BezierCurve) command.args[1];
                int pointCount = ((Integer) command.args[2]).intValue();
                boolean isDampingEnabled = ((Boolean) command.args[3]).booleanValue();
                Size size = (Size) command.args[4];
                // Thumbnails are rendered only while GL is ready. The rendered bitmap is copied
                // into a mutable ARGB_8888 bitmap, and null is answered otherwise.
                if (this.ready) {
                    sendCommandResult(command, this.brushRenderer.render(brushData, curve, pointCount, isDampingEnabled, size).copy(Bitmap.Config.ARGB_8888, true));
                    return;
                } else {
                    sendCommandResult(command, null);
                    return;
                }
            case SET_MODE:
                // Switching to the current mode again does nothing, because force is false.
                setMode((Mode) command.args[0], false);
                return;
            case GET_MODE:
                sendCommandResult(command, this.currentMode);
                return;
            case SET_SKIP_FIRST_TAP_FLAG:
                // The flag stays set until onMotionEvent sees ACTION_UP or ACTION_CANCEL after dispatching
                // an event.
                this.skipFirstTap = true;
                return;
            case EMPTY_CALL:
                sendCommandResult(command, null);
                return;
            case TOUCH_BLOCK:
                if (this.drawingView != null) {
                    this.drawingView.setTouchesBlocked(((Boolean) command.args[0]).booleanValue());
                    return;
                }
                return;
            case GET_CAMERA_ZOOM:
                // The camera's scale is used as the zoom value.
                sendCommandResult(command, Float.valueOf(this.viewport.getScale()));
                return;
            case SHOW_EYE_DROPPER:
                // The colour is kept for show(), and the command's callback is stored through an
                // unchecked cast to receive the pick.
                this.eyeDropperColor = ((Integer) command.args[0]).intValue();
                this.colorPickCallback = (Callback<Integer>) command.callback;
                // This stays null until a mode that calls createEyeDropperGestures has been set.
                if (this.eyeDropperStartTask != null) {
                    this.eyeDropperStartTask.run();
                    return;
                }
                return;
            case DISMISS_EYE_DROPPER:
                // Dismissal hides the view on the main thread and disarms the press detector, but
                // only when the view exists and is visible.
                if (this.eyeDropperView != null && this.eyeDropperView.isVisible()) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DefaultDrawingEngine.this.eyeDropperView.hide();
                        }
                    });
                    this.pressGesture.setArmed(false);
                    return;
                }
                return;
            case GET_GL_SHARED_CONTEXT:
                // The GL context of the drawing view is handed out so other code can share it.
                sendCommandResult(command, this.drawingView.getEglContext());
                return;
            case GET_BACKGROUND_TEXTURE:
                // The compositor builds the background texture from the layers and the given
                // options.
                boolean loadBackground = ((Boolean) command.args[0]).booleanValue();
                boolean transparent = ((Boolean) command.args[1]).booleanValue();
                int backgroundColor = ((Integer) command.args[2]).intValue();
                String backgroundTileUrl = (String) command.args[3];
                sendCommandResult(command, this.compositor.createBackgroundTexture(this.drawingView.getContext(), this.layerStack.getLayers(), loadBackground, transparent, backgroundColor, backgroundTileUrl));
                return;
            default:
                return;
        }
    }

    /**
     * Results are always delivered on the main thread, and commands without a callback are dropped
     * quietly.
     */
    private void sendCommandResult(final Command command, final Object result) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (command.callback != null) {
                    command.callback.accept(result);
                }
            }
        });
    }

    /**
     * Adds a whole-document action: the layer list state is saved and the action recorded, without
     * the surface-lost flag.
     */
    private void pushAction(final Action action) {
        applyAction(action, true, true, false);
    }

    /**
     * Does nothing while GL is not ready. Listeners get the layer list first. Then, as the flags
     * say, the layer list state is saved and the action recorded, and the compositor's layers are
     * rebuilt, passing surfaceLost, before a full update and a redraw.
     */
    private void applyAction(final Action action, boolean updateLayersList, boolean saveAction, boolean surfaceLost) {
        if (this.ready) {
            dispatchLayersReset(this.layerStack.getLayerInfos(), this.layerStack.getBackgroundLayerInfo(), this.layerStack.getLayerInfo(this.layerStack.getSelectedIndex()));
            if (updateLayersList) {
                this.projectManager.saveLayerState(null);
            }
            if (saveAction) {
                this.projectManager.addAction(action);
            }
            if (this.compositor != null) {
                this.compositor.setLayers(this.layerStack.getLayers(), this.layerStack.getBackgroundLayer(), this.layerStack.getSelectedIndex(), surfaceLost);
                this.compositor.update(this.layerStack);
            }
            this.drawingView.requestRender(false);
        }
    }

    private void commitShapes(Command command) {
        ShapeTool shapeTool = (ShapeTool) this.currentTool;
        if (shapeTool != null) {
            // The count is read before commit, and an action is recorded only if shapes existed.
            // Undo and redo availability is always reported, and the reply is false.
            int itemsCount = shapeTool.getShapeCount();
            shapeTool.commit();
            if (itemsCount > 0) {
                pushLayerAction(this.layerStack.getSelectedIndex(), new ShapesAction(shapeTool.getShapes(), shapeTool.getBounds()));
                dispatchShapeCountChanged(shapeTool.getShapeCount());
            }
            dispatchToggle(this.projectManager.canUndo(), this.projectManager.canRedo());
        }
        sendCommandResult(command, Boolean.valueOf(false));
    }

    /**
     * Like commitShapes, but for save paths: it also resets the tool, sends no reply and sends no
     * count or toggle notifications.
     */
    private void commitPendingShape() {
        if (this.currentTool != null && (this.currentTool instanceof ShapeTool)) {
            ShapeTool shapeTool = (ShapeTool) this.currentTool;
            int itemsCount = shapeTool.getShapeCount();
            shapeTool.commit();
            if (itemsCount > 0) {
                pushLayerAction(this.layerStack.getSelectedIndex(), new ShapesAction(shapeTool.getShapes(), shapeTool.getBounds()));
            }
            shapeTool.reset();
        }
    }

    /**
     * Adds an action for one layer, saving that layer's state before the action is recorded.
     */
    private void pushLayerAction(int layerIndex, Action action) {
        applyLayerAction(layerIndex, action, true);
    }

    /**
     * Does nothing while GL is not ready. Only the given layer's info goes to listeners, and with
     * saveAction false (undo and redo) the history is left alone.
     */
    private void applyLayerAction(int layerIndex, Action action, boolean saveAction) {
        if (this.ready) {
            dispatchLayerChanged(this.layerStack.getLayerInfo(layerIndex));
            if (saveAction) {
                this.projectManager.saveLayerState(this.layerStack.getLayers().get(layerIndex));
                this.projectManager.addAction(action);
            }
            if (this.compositor != null) {
                this.compositor.update(this.layerStack);
            }
            this.drawingView.requestRender(true);
        }
    }

    private boolean saveProject(boolean removeEmptyProject) {
        // A project counts as worth saving only with more than one state; for example, a project
        // holding only its creation state gives 1 and is treated as empty. The preview is
        // rewritten when it is dirty or its file is missing.
        if (this.projectManager.getStateCount() > 1) {
            this.projectManager.flush();
            if (this.projectManager.isPreviewDirty() || !FileUtils.exists(this.projectManager.getProject().getPreviewPath())) {
                this.projectManager.savePreview(this.compositor.getResultTexture());
            }
            return true;
        }
        // An empty project's folder is deleted only when requested. SAVE_STATE requests it, while
        // generateVideo does not.
        if (removeEmptyProject) {
            FileUtils.deleteRecursively(this.projectManager.getProject().getDirectory());
        }
        return false;
    }

    private void saveImage(Bitmap.CompressFormat outputFormat, File outFile) {
        // The bitmap is recycled after writing, so the caller keeps no reference to it.
        Bitmap bitmap = HandleBitmap.toBitmap(this.compositor.getResultTexture());
        BitmapUtils.compressToFile(outFile, bitmap, outputFormat);
        bitmap.recycle();
    }

    private void generateVideo(final Context context, final VideoGenerator.Callback callback, int width, int height, int framerate) {
        // The project is saved without deleting it, history playback is paused, and the brush
        // renderer and document resources are released before generation starts on its own thread.
        File cacheDir = ProjectFiles.getVideoDir(context);
        saveProject(false);
        this.projectManager.setPaused(true);
        this.brushRenderer.release();
        this.layerStack.releaseResources();
        this.videoGenerator = new VideoGenerator(context, this.layerStack.getWidth(), this.layerStack.getHeight(), width, height, framerate, cacheDir, this.projectManager.getActionHistory(), new VideoGenerator.Callback() {
            @Override
            public void onProgress(int progress) {
                // The caller's callback may be null, so each forward checks it.
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onFailed(int progress) {
                if (callback != null) {
                    callback.onFailed(progress);
                }
                rebuildCanvas();
            }

            @Override
            public void onFinished(File videoFile, int duration) {
                if (callback != null) {
                    callback.onFinished(videoFile, duration);
                }
                rebuildCanvas();
            }

            private void rebuildCanvas() {
                // After success or failure, the canvas is rebuilt on the GL thread. resizeCanvas
                // loads the project again if the layer stack reports it is not loaded.
                if (DefaultDrawingEngine.this.ready && DefaultDrawingEngine.this.drawingView.getHolder() != null) {
                    // The surface frame is captured here and its size used on the GL thread.
                    final Rect surfaceFrame = DefaultDrawingEngine.this.drawingView.getHolder().getSurfaceFrame();
                    if (surfaceFrame != null) {
                        DefaultDrawingEngine.this.drawingView.postToGlThread(new Runnable() {
                            @Override
                            public void run() {
                                DefaultDrawingEngine.this.resizeCanvas(surfaceFrame.width(), surfaceFrame.height());
                            }
                        });
                    }
                }
            }
        });
        new Thread(this.videoGenerator).start();
    }

    /**
     * Bridges the drawing view to the engine: touch events go to the current dispatcher and GL
     * lifecycle events drive loading, resizing, release and drawing.
     */
    private class DrawingViewListener implements DrawingView.DrawingListener {
        /**
         * False until the layers have been drawn once after a GL initialisation or a surface
         * change.
         */
        private boolean firstFrameDrawn;

        private DrawingViewListener() {
        }

        @Override
        public void onMotionEvent(MotionEvent motionEvent) {
            // Touch events are ignored until some mode has built a dispatcher.
            if (DefaultDrawingEngine.this.gestureDispatcher != null) {
                DefaultDrawingEngine.this.gestureDispatcher.dispatch(motionEvent);
                // The flag is cleared only after dispatch, so the up or cancel event that ends the
                // gesture is still skipped.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        DefaultDrawingEngine.this.skipFirstTap = false;
                        break;
                }
            }
        }

        @Override
        public void onGlInitialized() {
            // ready is set first, so the deferred setMode and the commands drained at the end of
            // this method pass their ready checks.
            DefaultDrawingEngine.this.ready = true;
            GlApi.disable(GLES20.GL_CULL_FACE);
            GlApi.disable(GLES20.GL_DEPTH_TEST);
            GlApi.disable(GLES20.GL_STENCIL_TEST);
            // If memory runs out while loading, a toast is shown on the main thread, and the
            // camera setup, config dispatch and pending actions still run afterwards.
            try {
                DefaultDrawingEngine.this.loadProject();
            } catch (OutOfMemoryError e) {
                if (DefaultDrawingEngine.this.mainHandler != null) {
                    DefaultDrawingEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DefaultDrawingEngine.this.drawingView.getContext(), "Can't load project", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // The camera controller must exist before pending actions run, because the initial
            // setMode builds detectors that use it.
            DefaultDrawingEngine.this.initCameraController();
            DefaultDrawingEngine.this.dispatchConfigChange(DefaultDrawingEngine.this.config);
            DefaultDrawingEngine.this.runPendingActions();
            this.firstFrameDrawn = false;
        }

        @Override
        public void onGlReleased() {
            // Clearing ready first makes tool callbacks, applyAction and applyLayerAction skip
            // their work. The tool, project manager, document and compositor are then deactivated,
            // and the project manager is released.
            DefaultDrawingEngine.this.ready = false;
            if (DefaultDrawingEngine.this.currentTool != null) {
                DefaultDrawingEngine.this.currentTool.setActive(false);
            }
            if (DefaultDrawingEngine.this.projectManager != null) {
                DefaultDrawingEngine.this.projectManager.setActive(false);
            }
            if (DefaultDrawingEngine.this.projectManager != null) {
                DefaultDrawingEngine.this.projectManager.release();
            }
            if (DefaultDrawingEngine.this.layerStack != null) {
                DefaultDrawingEngine.this.layerStack.setActive(false);
            }
            if (DefaultDrawingEngine.this.compositor != null) {
                DefaultDrawingEngine.this.compositor.setActive(false);
            }
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            // A surface change also marks GL ready before the canvas is resized and deferred work
            // is drained.
            DefaultDrawingEngine.this.ready = true;
            DefaultDrawingEngine.this.resizeCanvas(width, height);
            this.firstFrameDrawn = false;
        }

        @Override
        public void onDrawFrame() {
            // The gizmo renderer starts its frame before the clear and the compositing.
            GizmoRenderer.getInstance().beginFrame();
            GlApi.clearColor(0.93f, 0.93f, 0.93f, 1.0f);
            GlApi.clear(GLES20.GL_COLOR_BUFFER_BIT);
            // The background is cleared every frame. Layers are drawn only once they are loaded,
            // GL is ready and the compositor exists (a load that ran out of memory leaves none).
            if (DefaultDrawingEngine.this.layerStack.isLoaded() && DefaultDrawingEngine.this.ready && DefaultDrawingEngine.this.compositor != null) {
                DefaultDrawingEngine.this.compositor.draw(DefaultDrawingEngine.this.viewport);
                // dispatchDestroy is sent only once after each GL initialisation or surface
                // change, on the first frame in which the layers are drawn.
                if (!this.firstFrameDrawn) {
                    DefaultDrawingEngine.this.dispatchDestroy();
                }
                this.firstFrameDrawn = true;
            }
        }
    }
}
