/*
 * Checks that FloodFillSettings keeps its name, type, path and layers through a Java object stream
 * round trip and through the copy constructor. tile builds settings with three SettingLayer
 * entries, each with its own range. The settings are written with write and read back with the
 * stream constructor. The copy test uses listeners to show that a copy keeps layer values but not
 * listeners.
 */
package com.renlenex.draw.engine.floodfill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myobfuscated.setting.SettingLayer;

public class FloodFillSettingsTest {

    private static FloodFillSettings tile() {
        FloodFillSettings settings = new FloodFillSettings("Bricks", "tile", "patterns/bricks.png");
        settings.setLayers(new ArrayList<>(Arrays.asList(
                new SettingLayer("tolerance", 25, 0, 100),
                new SettingLayer("opacity", 1, 0, 1),
                new SettingLayer("scale", 50, 10, 200))));
        return settings;
    }

    @Test
    public void writtenAndReadBackEqual() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes it, so toByteArray holds the whole
        // record.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            tile().write(out);
        }
        FloodFillSettings read = new FloodFillSettings(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Bricks", read.getName());
        assertEquals("tile", read.getType());
        assertEquals("patterns/bricks.png", read.getPath());
        assertEquals(3, read.getLayers().size());
        assertEquals(50f, read.getFloat("scale"), 0f);
        // No layer is named "hardness", so getFloat returns the given default 7.
        assertEquals(7f, read.getFloat("hardness", 7), 0f);
        // Values are rescaled from the layer's own range: 25 of 0..100 is 0.25 of 0..1, 50 of
        // 10..200 is 40/190 of the way.
        assertEquals(0.25f, read.findLayer("tolerance").getValue(0f, 1f), 1e-6f);
        // Mapping onto 1..2 gives 1 + (50 - 10) / (200 - 10) = 1 + 40/190, about 1.2105.
        assertEquals(1f + 40f / 190f, read.findLayer("scale").getValue(1f, 2f), 1e-6f);
    }

    @Test
    public void copyKeepsLayersButNotListeners() {
        FloodFillSettings settings = tile();
        List<String> heard = new ArrayList<>();
        settings.addListener(new FloodFillSettings.FloodFillSettingsListener() {
            public void onLayerAdded(FloodFillSettings s, SettingLayer l) { heard.add("added " + l.name); }
            public void onLayerRemoved(FloodFillSettings s, SettingLayer l) { heard.add("removed " + l.name); }
        });
        // The copy constructor copies the layers, so the copy reads tolerance 25 like the
        // original.
        FloodFillSettings copy = new FloodFillSettings(settings);
        assertEquals("tile", copy.getType());
        assertEquals(25f, copy.getFloat("tolerance"), 0f);
        // The listener was added only to the original, and this event goes through the copy, so
        // nothing must be heard.
        copy.onLayerAdded(copy.findLayer("opacity"));
        settings.onLayerRemoved(settings.findLayer("scale"));
        // Only the original's own event reaches the listener, which shows the copy took no
        // listeners with it.
        assertEquals(Arrays.asList("removed scale"), heard);
    }
}
