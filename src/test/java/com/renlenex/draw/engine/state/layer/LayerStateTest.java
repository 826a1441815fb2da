/*
 * Converts bitmap and asset layers to their state objects and back, checking that id, size and
 * display properties carry over. It also checks that a bitmap state keeps pixels apart from the
 * layer's. A last test checks that equal RgbaColor values hash as one key and that
 * BackgroundLayerInfo survives Java serialization. All the tests share the assertProperties
 * helper.
 */
package com.renlenex.draw.engine.state.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.RgbaColor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.layerstate.AssetLayerState;
import myobfuscated.layerstate.BitmapLayerState;

@RunWith(RobolectricTestRunner.class)
public class LayerStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opacity is compared with a zero delta because it is only set and read back, with no
     * arithmetic in between.
     */
    private static void assertProperties(Layer layer, float opacity, BlendMode mode, boolean visible, boolean locked) {
        assertEquals(opacity, layer.getOpacity(), 0f);
        assertEquals(mode, layer.getBlendMode());
        assertEquals(visible, layer.isVisible());
        assertEquals(locked, layer.isLocked());
    }

    @Test
    public void bitmapLayerRoundTripsThroughItsState() {
        // The layer is 8 pixels wide and 4 high; the state's width and the restored layer's height
        // are checked against these.
        BitmapLayer layer = BitmapLayer.ofDimensions(8, 4);
        layer.setOpacity(30f);
        layer.setBlendMode(BlendMode.SCREEN);
        layer.setVisible(false);
        layer.setLocked(true);
        BitmapLayerState state = layer.toState();
        assertEquals(layer.getId(), state.id);
        assertEquals(8, state.width);
        // The state holds its own bitmap object, not the layer's.
        assertNotSame(layer.getBitmap(), state.bitmap);

        BitmapLayer restored = BitmapLayer.fromState(state);
        assertEquals(layer.getId(), restored.getId());
        assertEquals(4, restored.getHeight());
        // Restoring also makes a new bitmap, separate from the state's.
        assertNotSame(state.bitmap, restored.getBitmap());
        assertProperties(restored, 30f, BlendMode.SCREEN, false, true);

        layer.setOpacity(100f);
        layer.setBlendMode(BlendMode.NORMAL);
        // These steps move every property away from the state: visible goes from false to true and
        // locked from true to false.
        layer.toggleVisible();
        layer.toggleLocked();
        layer.applyState(context, state);
        // applyState brings all four properties back to the state's values.
        assertProperties(layer, 30f, BlendMode.SCREEN, false, true);

        // The state keeps its own pixels when the layer lets go of its own.
        layer.release();
        restored.release();
        // The state's bitmap stays valid after the layer and the restored copy are both released,
        // since neither owned it.
        assertTrue(state.bitmap.isValid());
    }

    @Test
    public void assetLayerRoundTripsThroughItsState() {
        AssetLayer layer = new AssetLayer(16, 16);
        // A new asset layer starts with a white colour.
        assertEquals(Color.WHITE, layer.getColor());
        layer.setColor(Color.GREEN);
        layer.setAssetName("tile");
        layer.setOpacity(50f);
        layer.setVisible(false);
        AssetLayerState state = layer.createState();
        assertEquals(layer.getId(), state.id);
        // Each createState call gets a fresh stateId, while the id stays the layer's own.
        assertNotEquals(state.stateId, layer.createState().stateId);

        AssetLayer restored = AssetLayer.fromState(context, state);
        assertEquals(layer.getId(), restored.getId());
        assertEquals(Color.GREEN, restored.getColor());
        assertEquals("tile", restored.getAssetName());
        // A layer rebuilt from an asset state is deferred, and the blend mode it was never given
        // reads as NORMAL.
        assertTrue(restored.isDeferred());
        assertProperties(restored, 50f, BlendMode.NORMAL, false, false);
        // A deferred layer holds no pixels.
        assertNull(restored.getBitmap());
        assertFalse(state.locked);
    }

    @Test
    public void layerValuesKeepTheirIdentity() throws Exception {
        // Equal colours built apart are one key.
        assertEquals(1, new HashSet<>(Arrays.asList(new RgbaColor(1, 0, 0, 1), RgbaColor.RED)).size());

        // Only id, width and fillColor are checked after the round trip.
        BackgroundLayerInfo info = new BackgroundLayerInfo(UUID.randomUUID(), 0, BlendMode.NORMAL, 100f, true,
                16, 8, Color.GREEN, "tile", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Standard Java serialization writes the object, and it is read back from the same bytes.
        new ObjectOutputStream(bytes).writeObject(info);
        BackgroundLayerInfo read = (BackgroundLayerInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(info.id, read.id);
        assertEquals(16, read.width);
        assertEquals(Color.GREEN, read.fillColor);
    }
}
