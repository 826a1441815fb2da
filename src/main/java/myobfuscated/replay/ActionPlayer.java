/*
 * Feeds recorded actions one at a time to the document held by a DrawingState, optionally
 * refreshing a ReplayCanvas, and reports each step to a Callback that can stop the run; brush
 * strokes also go to an optional StrokeListener.
 */
package myobfuscated.replay;

import android.content.Context;

import java.util.List;

import myobfuscated.actions.Action;
import myobfuscated.brush.BrushStrokeAction;
import myobfuscated.compose.ReplayCanvas;
import myobfuscated.drawing.DrawingState;

/**
 * Replays recorded actions onto a drawing state, one by one, on the calling thread (which must
 * hold the GL context).
 */
public class ActionPlayer {

    public interface Callback {
        void onStart();

        /**
         * Called after action number index was applied. hasClear says the layers themselves may
         * have changed, not only the pixels of the selected one. Returning false stops the replay.
         */
        boolean onAction(int index, boolean hasClear);

        void onFinish(int actionCount);
    }

    /**
     * Hears each replayed brush stroke: brush type, colour, blend mode (ordinal), zoom and brush
     * size.
     */
    public interface StrokeListener {
        void onStroke(int type, int color, int blendMode, float zoom, float size);
    }

    public static void play(Context context, List<Action> actions, int width, int height, ReplayCanvas canvas,
                            DrawingState state, boolean updateCanvas, Callback callback) {
        // Same replay with no stroke listener.
        play(context, actions, width, height, canvas, state, updateCanvas, callback, null);
    }

    /**
     * width and height are the canvas size, where the caller knows it; the actions size the state
     * themselves. With updateCanvas the canvas is brought
     * up to date after each action, before the callback hears of it. onFinish gets the number of
     * actions applied.
     */
    public static void play(Context context, List<Action> actions, int width, int height, ReplayCanvas canvas,
                            DrawingState state, boolean updateCanvas, Callback callback, StrokeListener strokeListener) {
        callback.onStart();
        int played = 0;
        for (Action action : actions) {
            // Each action is applied before anything is reported, so listeners see it already on
            // the document.
            action.apply(context, state.getDocument());
            played++;
            if (strokeListener != null && action instanceof BrushStrokeAction) {
                BrushStrokeAction stroke = (BrushStrokeAction) action;
                strokeListener.onStroke(stroke.getBrush().type, stroke.getColor(), stroke.getBrush().blendMode.ordinal(),
                        stroke.getZoom(), stroke.getBrush().size);
            }
            boolean hasClear = !action.isLayerAction();
            if (updateCanvas) {
                // When hasClear, the canvas is rebuilt from the state's layers, order and
                // background before the active layer is updated; the canvas is only touched under
                // updateCanvas, so callers passing false may pass a null canvas.
                if (hasClear) {
                    canvas.restore(state.getLayers(), state.getLayerOrder(), state.getBackground(), true);
                }
                canvas.update(state.getActiveLayer(), !hasClear);
            }
            // The index is zero-based, played - 1, e.g. the third action reports 2.
            if (!callback.onAction(played - 1, hasClear)) {
                break;
            }
        }
        // played counts the action whose callback returned false, e.g. stopping at the third
        // action gives onFinish(3); a full run gives actions.size().
        callback.onFinish(played);
    }
}
