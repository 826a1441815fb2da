/*
 * Provides the shared event plumbing for a drawing engine. Subclasses do the drawing and report
 * events through the protected and package-private dispatch methods, and UI code registers
 * listeners for each event kind. Every dispatch method posts a Runnable to a Handler bound to the
 * main looper. Listeners therefore run later on the main thread, in the order the posts were made,
 * and never inside the dispatch call itself. Each event kind has its own listener set, which the
 * loop reads when the Runnable runs, not when the event is dispatched. The load callback is a
 * single slot, not a set.
 */
package com.renlenex.draw.engine;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.draw.engine.shape.Shape;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply saveState and executeCommand; the rest of the class is listener bookkeeping
 * and event delivery.
 */
public abstract class DrawingEngine {

    /**
     * Names the tool the engine is working with; dispatchModeChanged hands one of these values to
     * every ModeListener.
     */
    public enum Mode {
        BRUSH_PAINTING,
        TEXT,
        SHAPE,
        FLOOD_FILL,
        IMAGE_EDITING,
        LAYER_TRANSFORM_EDITING
    }

    /**
     * Engine-wide events. The dispatchers that loop over engineListeners deliver them on the main
     * thread, including colour changes, which have no set of their own.
     */
    public interface EngineListener {
        void onBrushStroke(int brushType, int color, int blendMode, float zoom, float brushSize);
        void onClear();
        void onUndo();
        void onReset();
        void onProgress(int progress);
        void onConfigurationChanged(Configuration configuration);
        void onDestroy();
        void onColorChanged(int color);
    }

    /**
     * Gives an empty implementation of every EngineListener method, so a caller can subclass it
     * and override only the events it needs.
     */
    public static class EngineListenerAdapter implements EngineListener {
        @Override
        public void onBrushStroke(int brushType, int color, int blendMode, float zoom, float brushSize) {
        }
        @Override
        public void onClear() {
        }
        @Override
        public void onUndo() {
        }
        @Override
        public void onReset() {
        }
        @Override
        public void onProgress(int progress) {
        }
        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }
        @Override
        public void onDestroy() {
        }
        @Override
        public void onColorChanged(int color) {
        }
    }

    /**
     * Tool events, delivered to toolListeners. onUndoStateChanged and onRedoStateChanged receive
     * the two booleans exactly as the dispatcher was given them.
     */
    public interface ToolListener {
        void onToolChanged(boolean itemAdded, boolean itemRemoved, int itemCount);
        void onUndoStateChanged(boolean layerVisible, boolean layerUnlocked);
        void onRedoStateChanged(boolean layerVisible, boolean layerUnlocked);
        void onLongPress(float x, float y);
        void onEnter();
        void onExit();
        void onFinish();
        void onFillStarted();
        void onFillFinished();
    }

    /**
     * Gives an empty body for every ToolListener callback, so an anonymous subclass overrides only
     * the callbacks it uses.
     */
    public static class PaintListenerAdapter implements ToolListener {
        @Override
        public void onToolChanged(boolean itemAdded, boolean itemRemoved, int itemCount) {
        }
        @Override
        public void onUndoStateChanged(boolean layerVisible, boolean layerUnlocked) {
        }
        @Override
        public void onRedoStateChanged(boolean layerVisible, boolean layerUnlocked) {
        }
        @Override
        public void onLongPress(float x, float y) {
        }
        @Override
        public void onEnter() {
        }
        @Override
        public void onExit() {
        }
        @Override
        public void onFinish() {
        }
        @Override
        public void onFillStarted() {
        }
        @Override
        public void onFillFinished() {
        }
    }

    /**
     * Receives the pair of undo and redo availability flags passed to dispatchToggle, through a
     * set separate from the ToolListener undo and redo events.
     */
    public interface ToggleListener {
        void onToggle(boolean canUndo, boolean canRedo);
    }

    public interface OpacityListener {
        void onOpacityChanged(int opacity);
    }

    public interface ZoomListener {
        void onZoomChanged(float zoom);
    }

    public interface ModeListener {
        void onModeChanged(Mode mode);
    }

    /**
     * Shape events. Selection comes in two forms: onShapeSelected(int) gets an index counted from
     * the top from the protected dispatcher, and onShapeSelected(Shape) gets the shape itself from
     * the package-private overload.
     */
    public interface ShapeListener {
        void onShapeAdded(Shape properties);
        void onShapeRemoved(Shape props);
        void onShapeSelected(int indexFromTop);
        void onShapeSelected(Shape shape);
        void onShapeCountChanged(int count);
        void onShapesCleared();
    }

    /**
     * Gesture events. onRotate gets the same PointF instance passed to dispatchRotate, so any
     * change to that point before the post runs is what the listener sees.
     */
    public interface GestureListener {
        void onGestureEnd();

        void onRotate(PointF position, float rotation);

        void onMultiTap();
    }

    /**
     * Layer events. onLayersReset receives the whole list, the background and the current layer in
     * one call, while the other methods report one layer each.
     */
    public interface LayerListener {
        void onLayersReset(List<LayerInfo> layers, BackgroundLayerInfo background, LayerInfo currentLayer);
        void onLayerAdded(LayerInfo layer);
        void onLayerRemoved(LayerInfo layer);
        void onLayerChanged(LayerInfo layer);
        void onLayerSelected(LayerInfo layer);
    }

    /**
     * A single-slot callback for the end of loading, fired through dispatchLoaded.
     */
    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Writes what the engine needs to start again in the same state (the "mode" key).
     */
    public abstract void saveState(Bundle outState);

    /**
     * Because the Handler is bound to the main looper, every posted Runnable runs on the main
     * thread in post order, whichever thread called the dispatcher.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * There is one HashSet per event kind. A set ignores a second add of an equal listener, so
     * each registered listener gets one call per event. The order among listeners is not defined,
     * and the initial capacity of 1 only sizes the table.
     */
    private final Set<EngineListener> engineListeners = new HashSet<>(1);
    private final Set<ToolListener> toolListeners = new HashSet<>(1);
    private final Set<ToggleListener> toggleListeners = new HashSet<>(1);
    private final Set<LayerListener> layerListeners = new HashSet<>(1);
    private final Set<OpacityListener> opacityListeners = new HashSet<>(1);
    private final Set<ZoomListener> zoomListeners = new HashSet<>(1);
    private final Set<ModeListener> modeListeners = new HashSet<>(1);
    private final Set<GestureListener> gestureListeners = new HashSet<>(1);
    private final Set<ShapeListener> shapeListeners = new HashSet<>(1);


    /**
     * Adding a listener that is already present changes nothing, and removing one that was never
     * added does nothing. A listener added before a posted event runs still receives it, and one
     * removed before then does not, since the loop reads the set at run time.
     */
    public void addEngineListener(EngineListener listener) {
        engineListeners.add(listener);
    }

    public void removeEngineListener(EngineListener listener) {
        engineListeners.remove(listener);
    }

    public void addToolListener(ToolListener listener) {
        toolListeners.add(listener);
    }

    public void removeToolListener(ToolListener listener) {
        toolListeners.remove(listener);
    }

    public void addToggleListener(ToggleListener listener) {
        toggleListeners.add(listener);
    }

    public void removeToggleListener(ToggleListener listener) {
        toggleListeners.remove(listener);
    }

    public void addLayerListener(LayerListener listener) {
        layerListeners.add(listener);
    }

    public void removeLayerListener(LayerListener listener) {
        layerListeners.remove(listener);
    }

    public void addOpacityListener(OpacityListener listener) {
        opacityListeners.add(listener);
    }

    public void removeOpacityListener(OpacityListener listener) {
        opacityListeners.remove(listener);
    }

    public void addZoomListener(ZoomListener listener) {
        zoomListeners.add(listener);
    }

    public void removeZoomListener(ZoomListener listener) {
        zoomListeners.remove(listener);
    }

    public void addModeListener(ModeListener listener) {
        modeListeners.add(listener);
    }

    public void removeModeListener(ModeListener listener) {
        modeListeners.remove(listener);
    }

    public void addShapeListener(ShapeListener listener) {
        shapeListeners.add(listener);
    }

    public void removeShapeListener(ShapeListener listener) {
        shapeListeners.remove(listener);
    }

    public void addGestureListener(GestureListener listener) {
        gestureListeners.add(listener);
    }

    public void removeGestureListener(GestureListener listener) {
        gestureListeners.remove(listener);
    }

    /**
     * Null until setLoadCallback is called. dispatchLoaded reads it when its post runs.
     */
    protected LoadCallback loadCallback;

    /**
     * Replaces any earlier callback. Passing null makes later dispatchLoaded posts do nothing.
     */
    public void setLoadCallback(LoadCallback callback) {
        this.loadCallback = callback;
    }

    /**
     * Unlike the listener dispatchers, this calls one callback and tolerates its absence.
     */
    protected void dispatchLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If no callback is set when the post runs, the load event is dropped and is not
                // replayed by a later setLoadCallback.
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        });
    }

    /**
     * Posts instead of calling, so listeners have not yet run when this returns; they hear of the
     * clear after the current main-thread work finishes.
     */
    protected void dispatchClear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop iterates the live set, so a listener must not add or remove an
                // EngineListener from inside this callback. If it does, the HashSet iterator
                // throws ConcurrentModificationException, and the same holds for every loop below.
                for (EngineListener listener : engineListeners) {
                    listener.onClear();
                }
            }
        });
    }

    /**
     * All five values are captured primitives, so listeners get exactly the values given here even
     * if the caller's fields change before the post runs.
     */
    protected void dispatchBrushStroke(final int brushType, final int color, final int blendMode, final float zoom, final float brushSize) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onBrushStroke(brushType, color, blendMode, zoom, brushSize);
                }
            }
        });
    }

    protected void dispatchUndo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onUndo();
                }
            }
        });
    }

    protected void dispatchReset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onReset();
                }
            }
        });
    }

    /**
     * Each call makes its own post, so a burst of progress updates reaches listeners one by one,
     * in order, with none merged.
     */
    protected void dispatchProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Package-private like several dispatchers below, so only classes in com.renlenex.draw.engine
     * can call it. A subclass in another package cannot.
     */
    void dispatchConfigChange(final Configuration configuration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onConfigurationChanged(configuration);
                }
            }
        });
    }

    /**
     * Queued like any other event, so onDestroy reaches listeners only after every event posted
     * before it.
     */
    void dispatchDestroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onDestroy();
                }
            }
        });
    }

    /**
     * Reports whether an item was added, whether one was removed, and the item count the caller
     * passes; nothing here checks the three against each other.
     */
    void dispatchToolChanged(final boolean itemAdded, final boolean itemRemoved, final int itemCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onToolChanged(itemAdded, itemRemoved, itemCount);
                }
            }
        });
    }

    /**
     * This is package-private while the matching dispatchRedoState is protected. Only this package
     * can report undo state, but a subclass in any package can report redo state.
     */
    void dispatchUndoState(final boolean layerVisible, final boolean layerUnlocked) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onUndoStateChanged(layerVisible, layerUnlocked);
                }
            }
        });
    }

    protected void dispatchRedoState(final boolean layerVisible, final boolean layerUnlocked) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onRedoStateChanged(layerVisible, layerUnlocked);
                }
            }
        });
    }


    /**
     * The Shape is passed by reference, so listeners see its state when the post runs, which may
     * differ from its state at dispatch.
     */
    protected void dispatchShapeAdded(final Shape shapeProperties) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapeAdded(shapeProperties);
                }
            }
        });
    }

    protected void dispatchShapesCleared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapesCleared();
                }
            }
        });
    }

    protected void dispatchShapeRemoved(final Shape shapeProperties) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapeRemoved(shapeProperties);
                }
            }
        });
    }

    /**
     * indexFromTop is forwarded unchanged; nothing here checks it against the shape count.
     */
    protected void dispatchShapeSelected(final int indexFromTop) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapeSelected(indexFromTop);
                }
            }
        });
    }

    /**
     * dispatchEnter is protected while dispatchExit and dispatchFinish are package-private, so a
     * subclass outside this package can signal entry but not exit or finish.
     */
    protected void dispatchEnter() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onEnter();
                }
            }
        });
    }
    void dispatchLongPress(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onLongPress(x, y);
                }
            }
        });
    }

    void dispatchFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onFinish();
                }
            }
        });
    }

    void dispatchExit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onExit();
                }
            }
        });
    }

    /**
     * The list is handed over without copying, so any change made to it before the post runs is
     * visible to every LayerListener.
     */
    protected void dispatchLayersReset(final List<LayerInfo> layerInfoList, final BackgroundLayerInfo backgroundLayerInfo, final LayerInfo activeLayerInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerListener listener : layerListeners) {
                    listener.onLayersReset(layerInfoList, backgroundLayerInfo, activeLayerInfo);
                }
            }
        });
    }

    protected void dispatchLayerAdded(final LayerInfo layerInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerListener listener : layerListeners) {
                    listener.onLayerAdded(layerInfo);
                }
            }
        });
    }

    protected void dispatchLayerRemoved(final LayerInfo layerInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerListener listener : layerListeners) {
                    listener.onLayerRemoved(layerInfo);
                }
            }
        });
    }

    /**
     * Delivers undo and redo availability to toggleListeners only; ToolListeners get their own
     * undo and redo events through other dispatchers.
     */
    protected void dispatchToggle(final boolean canUndo, final boolean canRedo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToggleListener listener : toggleListeners) {
                    listener.onToggle(canUndo, canRedo);
                }
            }
        });
    }

    protected void dispatchOpacity(final int opacity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OpacityListener listener : opacityListeners) {
                    listener.onOpacityChanged(opacity);
                }
            }
        });
    }

    /**
     * Every zoom change gets its own post, so listeners receive each intermediate value in order
     * during a pinch.
     */
    protected void dispatchZoom(final float zoom) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ZoomListener listener : zoomListeners) {
                    listener.onZoomChanged(zoom);
                }
            }
        });
    }

    void dispatchModeChanged(final Mode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : modeListeners) {
                    listener.onModeChanged(mode);
                }
            }
        });
    }

    void dispatchGestureEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GestureListener listener : gestureListeners) {
                    listener.onGestureEnd();
                }
            }
        });
    }

    /**
     * Every GestureListener in the loop gets the same PointF, so a listener that changes it alters
     * what later listeners in the same loop receive.
     */
    void dispatchRotate(final PointF p, final float rotateDegrees) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GestureListener listener : gestureListeners) {
                    listener.onRotate(p, rotateDegrees);
                }
            }
        });
    }

    void dispatchColorChanged(final int color) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineListener listener : engineListeners) {
                    listener.onColorChanged(color);
                }
            }
        });
    }

    /**
     * Fill start and end are separate posts. Because the Handler runs posts in order, listeners
     * see onFillStarted before onFillFinished when the two are dispatched in that order.
     */
    void dispatchFillStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onFillStarted();
                }
            }
        });
    }

    void dispatchFillFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ToolListener listener : toolListeners) {
                    listener.onFillFinished();
                }
            }
        });
    }

    void dispatchShapeSelected(final Shape shape) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapeSelected(shape);
                }
            }
        });
    }

    /**
     * The count is forwarded as given; nothing ties it to the number of shape added or removed
     * events sent.
     */
    void dispatchShapeCountChanged(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShapeListener listener : shapeListeners) {
                    listener.onShapeCountChanged(count);
                }
            }
        });
    }

    void dispatchLayerChanged(final LayerInfo layerInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerListener listener : layerListeners) {
                    listener.onLayerChanged(layerInfo);
                }
            }
        });
    }

    void dispatchLayerSelected(final LayerInfo layerInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LayerListener listener : layerListeners) {
                    listener.onLayerSelected(layerInfo);
                }
            }
        });
    }

    /**
     * A multi-tap carries no data; each call posts one onMultiTap for every GestureListener.
     */
    void dispatchMultiTap() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GestureListener listener : gestureListeners) {
                    listener.onMultiTap();
                }
            }
        });
    }

    //-------------------------------------------------
    // API methods

    public abstract void executeCommand(Command command);
}
