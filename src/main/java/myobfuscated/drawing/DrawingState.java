package myobfuscated.drawing;

import com.renlenex.draw.engine.state.layer.AssetLayer;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.util.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import myobfuscated.document.Document;

/**
 * The document that recorded actions are replayed onto, seen as the replay canvas needs it:
 * layers by id, their order, the background and the selected layer.
 */
public class DrawingState {

    private final Document document;

    public DrawingState(Document document) {
        this.document = document;
    }

    /**
     * A document of its own, empty at the given canvas size until actions replace it.
     */
    public static DrawingState create(int width, int height) {
        Document document = new Document(null);
        document.createEmpty(new Size(width, height));
        return new DrawingState(document);
    }

    public Document getDocument() {
        return document;
    }

    public Map<UUID, BitmapLayer> getLayers() {
        Map<UUID, BitmapLayer> layers = new HashMap<>();
        for (BitmapLayer layer : document.getLayers()) {
            layers.put(layer.getId(), layer);
        }
        return layers;
    }

    /**
     * Layer ids, bottom first.
     */
    public List<UUID> getLayerOrder() {
        List<UUID> order = new ArrayList<>();
        for (BitmapLayer layer : document.getLayers()) {
            order.add(layer.getId());
        }
        return order;
    }

    public AssetLayer getBackground() {
        return document.getBackgroundLayer();
    }

    public BitmapLayer getActiveLayer() {
        return document.getSelectedLayer();
    }

    public void release() {
        document.releaseResources();
    }
}
