/*
 * Checks Document's layer stack as reported by getLayerInfos and getLayerInfo, its selection
 * listener, building from an image file, and the background kept apart from the stack. Each test
 * starts from a fresh 64 by 32 document holding one layer.
 */
package myobfuscated.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> selections = new ArrayList<>();
    private Document document;

    @Before
    public void setUp() {
        document = new Document(RuntimeEnvironment.getApplication());
        document.createEmpty(new Size(64, 32));
        // Each string is the selection before and after a change, e.g. adding a layer above layer
        // 0 gives "0>1".
        document.setLayerSelectionListener((position, selectedIndex) -> selections.add(position + ">" + selectedIndex));
    }

    /**
     * Reads ids bottom to top and checks each info's position equals its index in the list.
     */
    private List<UUID> ids() {
        List<UUID> ids = new ArrayList<>();
        for (LayerInfo info : document.getLayerInfos()) {
            assertEquals(ids.size(), info.position);
            ids.add(info.id);
        }
        return ids;
    }

    @Test
    public void layerEditsShowInLayerInfos() {
        assertTrue(document.isLoaded());
        assertEquals(64, document.getWidth());
        UUID first = ids().get(0);

        // The new layer goes above and is selected, the copy goes above it, so the stack is first,
        // added, copy with index 2 selected.
        document.addEmptyLayer(Color.RED);
        document.copySelectedLayer();
        List<UUID> ids = ids();
        assertEquals(3, document.getLayerCount());
        assertEquals(first, ids.get(0));
        assertNotEquals(ids.get(1), ids.get(2));
        assertEquals(2, document.getSelectedIndex());
        UUID added = ids.get(1);
        UUID copy = ids.get(2);

        // The selection follows the moved layer.
        assertTrue(document.moveLayer(2, 0));
        assertEquals(List.of(copy, first, added), ids());
        assertEquals(0, document.getSelectedIndex());

        // Lock and visibility toggles act on the given index without changing the selection;
        // opacity and blend mode act only on the selected layer.
        document.toggleLayerLock(1);
        document.toggleLayerVisibility(2);
        document.selectLayer(2);
        document.setOpacity(40f);
        document.setBlendMode(BlendMode.MULTIPLY);
        LayerInfo locked = document.getLayerInfo(1);
        LayerInfo top = document.getLayerInfo(2);
        assertTrue(locked.locked && locked.visible);
        assertFalse(top.visible || top.locked);
        assertEquals(40f, top.opacity, 0f);
        assertEquals(BlendMode.MULTIPLY, top.blendMode);
        assertEquals(BlendMode.NORMAL, locked.blendMode);

        // Merging the selected top layer down keeps the lower layer's id, leaving copy, first with
        // index 1 selected.
        document.mergeDown();
        assertEquals(List.of(copy, first), ids());
        assertEquals(1, document.getSelectedIndex());

        // Removing the layer below the selection shifts the selection from 1 to 0.
        document.removeLayer(0);
        assertEquals(List.of(first), ids());
        assertEquals(0, document.getSelectedIndex());
        assertEquals(0, document.indexOf(first));
        assertEquals(-1, document.indexOf(UUID.randomUUID()));
        // One entry each for add, copy, move, select, merge and remove; toggles and property
        // setters add none.
        assertEquals(List.of("0>1", "1>2", "2>0", "0>2", "2>1", "1>0"), selections);
    }

    @Test
    public void lastLayerStaysAndBadMovesAreRefused() {
        // With one layer both removals are refused, the layer stays and no selection change fires.
        document.removeSelectedLayer();
        document.removeLayer(0);
        assertEquals(1, document.getLayerCount());
        document.addEmptyLayer(Color.TRANSPARENT);
        // The same index, an index past the top or a negative one is refused with false.
        assertFalse(document.moveLayer(1, 1));
        assertFalse(document.moveLayer(1, 2));
        assertFalse(document.moveLayer(-1, 0));
        // Removing the selected bottom layer selects the new bottom one.
        document.selectLayer(0);
        document.removeSelectedLayer();
        assertEquals(0, document.getSelectedIndex());
        assertEquals(1, document.getLayerCount());
        assertEquals(List.of("0>1", "1>0", "0>0"), selections);
    }

    @Test
    public void imageProjectKeepsTheImageUnderItsLayerId() throws Exception {
        File image = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 30 by 20 image for a 12 by 8 document; the layer bitmap takes the document width,
            // not the image's.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File images = new File(folder.getRoot(), "images");
        document.createFromImage(new Size(12, 8), image.getPath(), images);
        assertEquals(1, document.getLayerCount());
        assertEquals(12, document.getSelectedLayer().getBitmap().width);
        // The source file is copied unchanged into the images folder, named by the layer's id.
        File copy = new File(images, document.getSelectedLayer().getId().toString());
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void backgroundIsWhiteColourBelowTheLayers() {
        BackgroundLayerInfo background = document.getBackgroundLayerInfo();
        // Position -1 puts the background below layer 0, outside the list getLayerInfos returns.
        assertEquals(-1, background.position);
        assertEquals(Color.WHITE, background.fillColor);
        assertTrue(background.filledWithColor && background.visible);

        document.setBackgroundColor(Color.BLUE);
        document.setBackgroundVisible(false);
        background = document.getBackgroundLayerInfo();
        assertEquals(Color.BLUE, background.fillColor);
        assertFalse(background.visible);
        // Background changes add nothing to the layer list, which still holds the single layer.
        assertEquals(1, document.getLayerInfos().size());
    }
}
