package com.renlenex.draw.engine;

import com.renlenex.draw.util.Callback;

/**
 * One request to the engine: a type, its arguments by position and an optional callback that
 * receives the result on the main thread.
 */
public class Command {

    public enum Type {
        ADD_EMPTY_LAYER, ADD_PHOTO_LAYER, REMOVE_LAYER, REMOVE_ACTIVE_LAYER, MOVE_LAYER_PREVIEW,
        MOVE_LAYER_FINAL, MOVE_LAYER_UP, MOVE_LAYER_DOWN, COPY_ACTIVE_LAYER, MERGE_LAYER,
        LAYER_FILL, SET_BACKGROUND_COLOR, SET_BACKGROUND_TILE, TOGGLE_LAYER_VISIBILITY,
        TOGGLE_BACKGROUND_LAYER_VISIBILITY, LAYER_TOGGLE_LOCK, LAYER_TOGGLE_LOCK_BY_ID,
        LAYER_SET_BLEND_MODE, LAYER_SET_OPACITY, LAYER_SET_OPACITY_PREVIEW, LAYER_SET_SELECTION,
        SET_BRUSH, SET_SYMMETRY, SET_TEXT_BRUSH_FONT_DATA, SET_TEXT_BRUSH_BLEND_MODE,
        GET_TEXT_BRUSH_BLEND_MODE, SET_FILL_PATTERN, SET_SHAPE, GET_SHAPES_COUNT,
        GET_CURRENT_SHAPE_DATA, SET_COLOR, GET_COLOR, CAMERA_FIT, UNDO, REDO, CAN_UNDO, CAN_REDO,
        ROTATE_LAYER_CW, ROTATE_LAYER_CCW, FLIP_LAYER_HORIZONTAL, FLIP_LAYER_VERTICAL,
        ROTATE_IMAGE_CW, ROTATE_IMAGE_CCW, FLIP_IMAGE_HORIZONTAL, FLIP_IMAGE_VERTICAL,
        APPLY_LAYER_TRANSFORM, APPLY_IMAGE_EDITING, APPLY_SHAPES, ITEM_ADD_IMAGE, ITEM_ADD_SVG,
        GET_LAYERS, GET_BACKGROUND_LAYER, GET_LAYER_COUNT, GET_LAYER, GET_LAYER_BY_ID,
        GET_SELECTED_LAYER_POSITION, PICK_COLOR, GET_LAYER_THUMBNAIL, CAN_SAVE_STATE, SAVE_STATE,
        SAVE_IMAGE, GET_RESULT_IMAGE, REMOVE_PROJECT, GET_ACTIONS_COUNT, GENERATE_VIDEO,
        GENERATE_GIF, CANCEL_GIF_GENERATION, CANCEL_VIDEO_GENERATION, CREATE_BRUSH_THUMBNAIL,
        SET_MODE, GET_MODE, SET_SKIP_FIRST_TAP_FLAG, EMPTY_CALL, TOUCH_BLOCK, GET_CAMERA_ZOOM,
        SHOW_EYE_DROPPER, DISMISS_EYE_DROPPER, GET_GL_SHARED_CONTEXT, GET_BACKGROUND_TEXTURE
    }

    public final Type type;
    public final Object[] args;
    /**
     * Raw, because the engine hands a result of the command's own type to it (e.g. the eye
     * dropper keeps it as a Callback<Integer>).
     */
    public final Callback callback;

    public Command(Type type, Callback callback, Object... args) {
        this.type = type;
        this.callback = callback;
        this.args = args;
    }

    /**
     * Sent when a tool is set up: the touch that is under way when the tool changes is not taken
     * as a tap by the new tool.
     */
    public static Command beforeToolChange() {
        return new Command(Type.SET_SKIP_FIRST_TAP_FLAG, null);
    }
}
