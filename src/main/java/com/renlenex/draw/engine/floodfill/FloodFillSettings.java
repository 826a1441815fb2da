/*
 * Holds a named fill preset made of a type, an asset path and a list of SettingLayer values, and
 * forwards layer add and remove notices to its own listeners. It can be copied with fresh layers,
 * or written to and rebuilt from an object stream. findLayer and getFloat look values up by layer
 * name.
 */
package com.renlenex.draw.engine.floodfill;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import myobfuscated.setting.SettingLayer;

public class FloodFillSettings implements SettingLayer.Listener {

    public interface FloodFillSettingsListener {

        void onLayerAdded(FloodFillSettings settings, SettingLayer layer);

        void onLayerRemoved(FloodFillSettings settings, SettingLayer layer);
    }

    private final String name;

    private final String type;

    private final String path;

    /**
     * A HashSet, so a listener added twice is notified once, in no set order.
     */
    private final Set<FloodFillSettingsListener> listeners;

    private List<SettingLayer> layers;

    /**
     * Listeners are not copied; each layer is rebuilt with this new object, which implements
     * SettingLayer.Listener.
     */
    public FloodFillSettings(FloodFillSettings src) {
        name = src.name;
        type = src.type;
        path = src.path;
        listeners = new HashSet<>();
        layers = new ArrayList<>(src.layers.size());
        for (SettingLayer layer : src.layers) {
            layers.add(new SettingLayer(layer, this));
        }
    }

    /**
     * layers stays null until setLayers, so findLayer, getFloat and write need setLayers first.
     */
    public FloodFillSettings(String name, String type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
        listeners = new HashSet<>();
    }

    /**
     * Reads fields in the order write emits them: three UTF strings, a count, then that many
     * layers.
     */
    public FloodFillSettings(ObjectInputStream in) throws IOException {
        this(in.readUTF(), in.readUTF(), in.readUTF());
        int length = in.readInt();
        layers = new ArrayList<>(length);
        for (int i = 0 ; i < length ; i++) {
            layers.add(new SettingLayer(in));
        }
    }

    public void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeUTF(path);
        out.writeInt(layers.size());
        for (SettingLayer layer : layers) {
            layer.write(out);
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public void addListener(FloodFillSettingsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FloodFillSettingsListener listener) {
        listeners.remove(listener);
    }

    public void setLayers(List<SettingLayer> layers) {
        this.layers = layers;
    }

    public List<SettingLayer> getLayers() {
        return layers;
    }

    public float getFloat(String name) {
        return getFloat(name, 0);
    }

    /**
     * A missing layer returns def; getFloat(name) uses 0.
     */
    public float getFloat(String name, int def) {
        SettingLayer layer = findLayer(name);
        return layer != null ? layer.getValue() : def;
    }

    /**
     * Linear scan returning the first layer with that name, or null.
     */
    public SettingLayer findLayer(String name) {
        for (SettingLayer layer : layers) {
            if (layer.name.equals(name)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Relays the notice to each registered listener with this object as the source.
     */
    @Override
    public void onLayerAdded(SettingLayer layer) {
        for (FloodFillSettingsListener listener : listeners) {
            listener.onLayerAdded(this, layer);
        }
    }

    @Override
    public void onLayerRemoved(SettingLayer layer) {
        for (FloodFillSettingsListener listener : listeners) {
            listener.onLayerRemoved(this, layer);
        }
    }
}
