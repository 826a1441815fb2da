package com.renlenex.draw.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.renlenex.draw.engine.Command.Type;
import com.renlenex.draw.engine.DrawingEngine.Mode;
import com.renlenex.draw.engine.floodfill.FloodFillSettings;
import com.renlenex.draw.engine.gifencoder.GifExportTask;
import com.renlenex.draw.engine.shape.Shape;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.MatrixStack;
import com.telnevia.artboard.activity.DrawingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import myobfuscated.actions.Action;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.CameraControllerTest;
import myobfuscated.document.Document;
import myobfuscated.gl.GizmoRenderer;
import myobfuscated.project.ProjectManager;
import myobfuscated.setting.SettingLayer;
import myobfuscated.text.FontData;
import myobfuscated.video.VideoGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** The engine as the drawing screen creates it, on a new canvas, under the display-surface stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawingEngineTest {
    private static final Object NONE = new Object();
    private DrawingActivity activity;
    private DrawingEngine engine;
    private DrawingView view;
    private final List<String> heard = new ArrayList<>();

    private void open() {
        Intent intent = new Intent().putExtra("selectedSize", new Size(256, 512));
        activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        engine = ReflectionHelpers.getField(activity, "engine");
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = (DrawingView) root.getChildAt(0);
        engine.addLayerListener(new DrawingEngine.LayerListener() {
            public void onLayersReset(List<LayerInfo> layers, BackgroundLayerInfo background, LayerInfo current) {
                heard.add("reset " + layers.size());
            }
            public void onLayerAdded(LayerInfo layer) {
            }
            public void onLayerRemoved(LayerInfo layer) {
            }
            public void onLayerChanged(LayerInfo layer) {
                heard.add("changed " + layer.position);
            }
            public void onLayerSelected(LayerInfo layer) {
                heard.add("selected " + layer.position);
            }
        });
        engine.addEngineListener(new DrawingEngine.EngineListenerAdapter() {
            @Override
            public void onColorChanged(int color) {
                heard.add("color " + Integer.toHexString(color));
            }
        });
        engine.addToolListener(new DrawingEngine.PaintListenerAdapter() {
            @Override
            public void onFillStarted() {
                heard.add("fill started");
            }
            @Override
            public void onFillFinished() {
                heard.add("fill finished");
            }
        });
        engine.addZoomListener(zoom -> heard.add("zoom " + zoom));
    }

    /** Runs a command and waits for its result on the main thread. */
    private Object call(Type type, Object... args) {
        final Object[] result = {NONE};
        engine.executeCommand(new Command(type, r -> result[0] = r, args));
        for (long end = System.currentTimeMillis() + 10000; result[0] == NONE; LockSupport.parkNanos(1000000)) {
            assertTrue("no result for " + type, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** Runs a command that may post no result, then waits until it and its events are through. */
    private void run(Type type, Object... args) {
        engine.executeCommand(new Command(type, null, args));
        call(Type.EMPTY_CALL);
    }

    @SuppressWarnings("unchecked")
    private List<LayerInfo> layers() {
        return ((Pair<List<LayerInfo>, BackgroundLayerInfo>) call(Type.GET_LAYERS)).first;
    }

    private int actions() {
        return (Integer) call(Type.GET_ACTIONS_COUNT);
    }

    private void touch(int action, float x, float y, long time) {
        view.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
        call(Type.EMPTY_CALL);
    }

    /** Fingers 0, 1, ... at the x, y pairs; index: the finger the action is about. */
    private void fingers(int action, int index, float... xy) {
        view.onTouchEvent(CameraControllerTest.event(action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xy));
        call(Type.EMPTY_CALL);
    }

    /** A field of the last action in history. */
    private <T> T last(String field) {
        List<Action> history = ((ProjectManager) ReflectionHelpers.getField(engine, "projectManager")).getActionHistory().getActions();
        return ReflectionHelpers.getField(history.get(history.size() - 1), field);
    }

    /** Applies the layer transform; returns scale x, translation x and y of what was recorded. */
    private float[] applied() {
        run(Type.APPLY_LAYER_TRANSFORM);
        float[] v = new float[9];
        ((Matrix) last("transform")).getValues(v);
        return new float[]{v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]};
    }

    @Test
    public void newProjectLayersChangeThroughCommandsAndWrongInputChangesNothing() {
        open();
        assertEquals(Mode.BRUSH_PAINTING, call(Type.GET_MODE));
        List<LayerInfo> layers = layers();
        assertEquals(1, layers.size());
        assertNotNull(((Pair<?, ?>) call(Type.GET_LAYERS)).second);
        UUID first = layers.get(0).id;
        int actions = actions();

        run(Type.REMOVE_LAYER, 0);
        run(Type.MOVE_LAYER_UP, first);
        run(Type.LAYER_TOGGLE_LOCK_BY_ID, UUID.randomUUID());
        assertEquals(1, layers().size());
        assertFalse(layers().get(0).locked);
        assertEquals(actions, actions());

        heard.clear();
        call(Type.ADD_EMPTY_LAYER, 0);
        assertEquals(2, layers().size());
        assertTrue(heard.contains("reset 2"));
        run(Type.MOVE_LAYER_UP, first);
        assertEquals(first, layers().get(1).id);
        run(Type.MOVE_LAYER_UP, first);
        assertEquals(first, layers().get(1).id);
        run(Type.LAYER_TOGGLE_LOCK_BY_ID, first);
        assertTrue(layers().get(1).locked);
        run(Type.TOGGLE_LAYER_VISIBILITY, 0);
        assertFalse(layers().get(0).visible);
        run(Type.LAYER_SET_SELECTION, 1);
        assertTrue(heard.contains("selected 1"));
        run(Type.REMOVE_LAYER, 1);
        assertEquals(1, layers().size());
        assertEquals(actions + 6, actions());
    }

    @Test
    public void photoLayersKeepTheirOwnFilesAndAResizeOfOneSideRefitsTheCanvas() throws Exception {
        open();
        List<String> photos = new ArrayList<>();
        for (byte content = 1; content <= 2; content++) {
            File photo = new File(activity.getCacheDir(), "photo" + content);
            Files.write(photo.toPath(), new byte[]{content});
            // The second is added over the first layer again.
            run(Type.LAYER_SET_SELECTION, 0);
            call(Type.ADD_PHOTO_LAYER, Uri.fromFile(photo), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            photos.add(last("path"));
        }
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(photos.get(0)).toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(photos.get(1)).toPath()));

        view.layout(0, 0, view.getWidth() / 4, view.getHeight());
        run(Type.CAMERA_FIT);
        assertEquals(Math.min(view.getWidth() / 256f, view.getHeight() / 512f), (Float) call(Type.GET_CAMERA_ZOOM), 1e-4f);
    }

    @Test
    public void undoAndRedo() {
        open();
        assertEquals(false, call(Type.CAN_UNDO));
        call(Type.ADD_EMPTY_LAYER, 0);
        assertEquals(true, call(Type.CAN_UNDO));
        assertEquals(false, call(Type.CAN_REDO));
        run(Type.UNDO);
        assertEquals(1, layers().size());
        assertEquals(true, call(Type.CAN_REDO));
        run(Type.REDO);
        assertEquals(2, layers().size());
        assertEquals(false, call(Type.CAN_REDO));
    }

    @Test
    public void modesStrokeFillColourAndCamera() {
        open();
        for (Mode mode : Mode.values()) {
            run(Type.SET_MODE, mode);
            assertEquals(mode, call(Type.GET_MODE));
        }
        run(Type.SET_MODE, Mode.BRUSH_PAINTING);
        int actions = actions();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x - 40, y - 40, 0);
        touch(MotionEvent.ACTION_MOVE, x, y, 100);
        touch(MotionEvent.ACTION_MOVE, x + 40, y + 40, 200);
        touch(MotionEvent.ACTION_UP, x + 40, y + 40, 300);
        assertEquals(actions + 1, actions());

        run(Type.SET_COLOR, 0xFF00FF00);
        assertEquals(0xFF00FF00, call(Type.GET_COLOR));
        assertTrue(heard.contains("color ff00ff00"));

        // The touch that is under way when the tool changes is no tap for the new tool.
        run(Type.SET_MODE, Mode.FLOOD_FILL);
        FloodFillSettings fill = new FloodFillSettings("plain", "color", "");
        fill.setLayers(Arrays.asList(new SettingLayer("tolerance", 0.5f, 0, 1), new SettingLayer("opacity", 1, 0, 1)));
        run(Type.SET_FILL_PATTERN, fill);
        heard.clear();
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        assertEquals(actions + 1, actions());
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        assertEquals(actions + 2, actions());
        assertEquals("[fill started, changed 0, fill finished]", heard.toString());

        heard.clear();
        run(Type.CAMERA_FIT);
        float zoom = Math.min(view.getWidth() / 256f, view.getHeight() / 512f);
        assertEquals(zoom, (Float) call(Type.GET_CAMERA_ZOOM), 1e-4f);
        assertTrue(heard.contains("zoom " + zoom));
    }

    @Test
    public void savesImagesAndRemovesTheProject() throws Exception {
        open();
        File jpeg = new File(activity.getCacheDir(), "a.jpg");
        assertEquals(Bitmap.CompressFormat.JPEG, call(Type.SAVE_IMAGE, jpeg));
        assertEquals(0xFF, firstByte(jpeg));
        run(Type.TOGGLE_BACKGROUND_LAYER_VISIBILITY, false);
        File png = new File(activity.getCacheDir(), "a.png");
        assertEquals(Bitmap.CompressFormat.PNG, call(Type.SAVE_IMAGE, png));
        assertEquals(0x89, firstByte(png));

        File dir = ((Configuration) ReflectionHelpers.getField(activity, "configuration")).getProject().getDirectory();
        assertTrue(dir.exists());
        call(Type.REMOVE_PROJECT);
        assertFalse(dir.exists());
    }

    @Test
    public void gifExportAndItsCancel() throws Exception {
        open();
        call(Type.ADD_EMPTY_LAYER, 0);
        assertTrue(exportGif(false) > 0);
        assertEquals(0, exportGif(true));
    }

    @Test
    public void layerTransformByTouchAppliesWhatChangedAndDropsWhatIsNotApplied() {
        open();
        run(Type.SET_MODE, Mode.LAYER_TRANSFORM_EDITING);
        float zoom = (Float) call(Type.GET_CAMERA_ZOOM);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Two fingers 100 px apart moved together by 40 px: moved, not scaled.
        fingers(MotionEvent.ACTION_DOWN, 0, x - 50, y);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, x - 50, y, x + 50, y);
        fingers(MotionEvent.ACTION_MOVE, 0, x - 30, y, x + 70, y);
        fingers(MotionEvent.ACTION_MOVE, 0, x - 10, y, x + 90, y);
        assertArrayEquals(new float[]{1, 40 / zoom, 0}, applied(), 1e-3f);
        // Spread from 100 to 150 px, a third finger resting on the way: scaled by 1.5.
        fingers(MotionEvent.ACTION_DOWN, 0, x - 50, y);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, x - 50, y, x + 50, y);
        fingers(MotionEvent.ACTION_MOVE, 0, x - 60, y, x + 60, y);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 2, x - 60, y, x + 60, y, x, y + 100);
        fingers(MotionEvent.ACTION_MOVE, 0, x - 75, y, x + 75, y, x, y + 100);
        assertEquals(1.5f, applied()[0], 1e-4f);
        // One finger dragged by 40 px in two moves; only this drag is recorded.
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_MOVE, x + 20, y, 10);
        touch(MotionEvent.ACTION_MOVE, x + 40, y, 20);
        assertArrayEquals(new float[]{1, 40 / zoom, 0}, applied(), 1e-3f);

        // Left without Apply: nothing is recorded and the layer is drawn back untransformed.
        final HandleBitmap layer = ((Document) ReflectionHelpers.getField(engine, "layerStack")).getSelectedLayer().getBitmap();
        final List<Matrix> drawn = new ArrayList<>();
        view.postToGlThread(() -> ReflectionHelpers.<ThreadLocal<GizmoRenderer>>getStaticField(GizmoRenderer.class, "INSTANCES").set(new GizmoRenderer() {
            @Override
            public void draw(HandleBitmap src, float opacity, BlendMode mode, MatrixStack t, HandleBitmap dst, float x, float y, float w, float h) {
                if (dst == layer) {
                    drawn.add(new Matrix(t.peek()));
                }
                super.draw(src, opacity, mode, t, dst, x, y, w, h);
            }
        }));
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_MOVE, x + 20, y, 10);
        int actions = actions();
        run(Type.SET_MODE, Mode.BRUSH_PAINTING);
        assertEquals(actions, actions());
        assertTrue(drawn.get(drawn.size() - 1).isIdentity());
    }

    @Test
    public void appliedShapesAreRecordedOnce() {
        open();
        engine.addShapeListener(new DrawingEngine.ShapeListener() {
            public void onShapeAdded(Shape shape) { }
            public void onShapeRemoved(Shape shape) { }
            public void onShapeSelected(int transform) { }
            public void onShapeSelected(Shape shape) { }
            public void onShapeCountChanged(int count) { heard.add("shapes " + count); }
            public void onShapesCleared() { }
        });
        Shape rectangle = new Shape("rectangle", "Rectangle", BlendMode.NORMAL);
        rectangle.setSvgName("rectangle");
        rectangle.setChildren(new ArrayList<>());
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int actions = actions();
        // Applied, then the screen left twice and the mode changed; then left without Apply.
        for (boolean apply : new boolean[]{true, false}) {
            run(Type.SET_MODE, Mode.SHAPE);
            run(Type.SET_SHAPE, rectangle);
            touch(MotionEvent.ACTION_DOWN, x - 40, y - 40, 0);
            touch(MotionEvent.ACTION_MOVE, x + 40, y + 40, 100);
            touch(MotionEvent.ACTION_UP, x + 40, y + 40, 200);
            if (apply) {
                call(Type.APPLY_SHAPES, true);
                assertTrue(heard.contains("shapes 0"));
            }
            call(Type.SAVE_STATE);
            call(Type.SAVE_STATE);
            run(Type.SET_MODE, Mode.BRUSH_PAINTING);
        }
        assertEquals(actions + 2, actions());
    }

    @Test
    public void brushAndTextDrawTheBatchedSamplesOfAMove() {
        open();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (Mode mode : new Mode[]{Mode.BRUSH_PAINTING, Mode.TEXT}) {
            run(Type.SET_MODE, mode);
            run(Type.SET_TEXT_BRUSH_FONT_DATA, new FontData("Hi", null, 20f, 2f));
            touch(MotionEvent.ACTION_DOWN, x - 60, y, 0);
            touch(MotionEvent.ACTION_MOVE, x - 30, y, 100);
            // One move whose batched sample lies 60 px below the straight line.
            MotionEvent move = MotionEvent.obtain(0, 150, MotionEvent.ACTION_MOVE, x, y + 60, 0);
            move.addBatch(200, x + 30, y, 1, 1, 0);
            view.onTouchEvent(move);
            call(Type.EMPTY_CALL);
            touch(MotionEvent.ACTION_UP, x + 30, y, 300);
            float[] points = last(mode == Mode.TEXT ? "glyphPoints" : "points");
            float low = points[1];
            for (int i = 1; i < points.length; i += 3) {
                low = Math.min(low, points[i]);
            }
            assertEquals(60 / (Float) call(Type.GET_CAMERA_ZOOM), points[1] - low, 5);
        }
    }

    /** Returns the number of frames written; a cancel is sent while the export waits at its start. */
    private int exportGif(boolean cancel) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        final int[] frames = {-1};
        run(Type.GENERATE_GIF, new GifExportTask.GifExportCallback() {
            @Override
            public void onFrameRendered() {
            }

            @Override
            public void onExportStarted(int count, File dir) {
                started.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onExportFinished(ArrayList<String> paths, int count, int width, int height) {
                frames[0] = paths.size();
                finished.countDown();
            }
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        if (cancel) {
            run(Type.CANCEL_GIF_GENERATION);
        }
        go.countDown();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        return frames[0];
    }

    @Test
    public void loadIsHeardAndUndoWorksAfterTheScreenStopsAndStarts() {
        ActivityController<DrawingActivity> screen = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("selectedSize", new Size(64, 64))).create();
        engine = ReflectionHelpers.getField(screen.get(), "engine");
        engine.setLoadCallback(() -> heard.add("loaded on main " + (Looper.myLooper() == Looper.getMainLooper())));
        screen.start().postCreate(null).resume().visible();
        call(Type.ADD_EMPTY_LAYER, 0);
        assertEquals(1, heard.stream().filter(event -> event.startsWith("loaded")).count());
        assertTrue(heard.contains("loaded on main true"));

        heard.clear();
        screen.pause().stop();
        screen.restart().start().resume();
        call(Type.ADD_EMPTY_LAYER, 0);
        assertEquals(true, call(Type.CAN_UNDO));
        run(Type.UNDO);
        assertEquals(2, layers().size());
    }

    @Test
    public void videoExportAndItsCancel() throws Exception {
        open();
        for (int i = 0; i < 3; i++) {
            call(Type.ADD_EMPTY_LAYER, 0);
        }
        File[] video = {null};
        assertEquals("[25, 50, 75, 100, video.mp4 true 400]", exportVideo(false, video).toString());
        assertEquals(4, actions());
        assertEquals("[25, failed 25]", exportVideo(true, video).toString());
        assertFalse(video[0].exists());
        // The canvas is back after the cancel too.
        assertEquals(4, actions());
    }

    /** At 10 frames a second; a cancel is sent and run at the first frame. */
    private List<String> exportVideo(boolean cancel, File[] video) throws InterruptedException {
        final List<String> events = new ArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);
        engine.executeCommand(new Command(Type.GENERATE_VIDEO, null, new VideoGenerator.Callback() {
            @Override
            public void onProgress(int progress) {
                events.add(String.valueOf(progress));
                if (cancel && progress == 25) {
                    engine.executeCommand(new Command(Type.CANCEL_VIDEO_GENERATION, null));
                    CountDownLatch cancelled = new CountDownLatch(1);
                    view.postToGlThread(cancelled::countDown);
                    try {
                        cancelled.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onFailed(int progress) {
                events.add("failed " + progress);
                ended.countDown();
            }

            @Override
            public void onFinished(File file, int duration) {
                video[0] = file;
                events.add(file.getName() + " " + file.exists() + " " + duration);
                ended.countDown();
            }
        }, 128, 256, 10));
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        return events;
    }

    private static int firstByte(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read();
        }
    }
}
