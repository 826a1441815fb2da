/*
 * Checks that a Shape keeps its type, name, blend mode, SVG name and parameter children through
 * writeTo and the stream constructor, and through the copy constructor. The copy test attaches a
 * listener to the original and then changes the blend mode on both objects. This shows that the
 * copy's listener set is separate from the original's.
 */
package com.renlenex.draw.engine.shape;

import static org.junit.Assert.assertEquals;

import com.renlenex.draw.engine.BlendMode;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myobfuscated.params.ShapeParam;

public class ShapeTest {

    @Test
    public void writtenAndReadBackEqual() throws Exception {
        Shape shape = new Shape("polygon", "Star", BlendMode.MULTIPLY);
        shape.setSvgName("star");
        // Corners is given as an int and radius as a float; both read back through getValue as
        // floats.
        shape.setChildren(new ArrayList<>(Arrays.asList(new ShapeParam("corners", 5), new ShapeParam("radius", 12.5f))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            shape.writeTo(out);
        }
        Shape read = new Shape(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("polygon", read.getType());
        assertEquals("Star", read.getName());
        assertEquals(BlendMode.MULTIPLY, read.getBlendMode());
        // The stored SVG name "star" reads back as the path shapes/star.svg.
        assertEquals("shapes/star.svg", read.getSvgPath());
        assertEquals(2, read.getChildren().size());
        assertEquals(5f, read.getValue("corners"), 0f);
        assertEquals(12.5f, read.getValue("radius"), 0f);
        // No child is named "missing", so getValueOr returns the given 3.
        assertEquals(3f, read.getValueOr("missing", 3), 0f);
        // A name this version does not know reads as NORMAL.
        assertEquals(BlendMode.NORMAL, BlendMode.getBlendModeByName("GLOW"));
    }

    @Test
    public void copyKeepsValuesAndHasItsOwnListenerSet() {
        Shape shape = new Shape("rect", "Box", BlendMode.NORMAL);
        shape.setSvgName("box");
        shape.setChildren(new ArrayList<>(Arrays.asList(new ShapeParam("corner", 4))));
        List<String> heard = new ArrayList<>();
        Shape.ShapeListener listener = new Shape.ShapeListener() {
            public void onShapeChanged(Shape s) { heard.add(s.getName() + " " + s.getBlendMode()); }
            public void onChildAdded(Shape s, ShapeParam p) { }
            public void onChildRemoved(Shape s, ShapeParam p) { }
        };
        shape.addListener(listener);
        // The copy keeps the original's children and SVG name.
        Shape copy = new Shape(shape);
        assertEquals(4f, copy.getValue("corner"), 0f);
        assertEquals("box", copy.getSvgName());
        // The listener was registered only on the original, so removing it from the copy leaves
        // the original's registration in place.
        copy.removeListener(listener);
        copy.setBlendMode(BlendMode.SCREEN);
        shape.setBlendMode(BlendMode.ADD);
        // The copy's change to SCREEN is not heard; only the original's change to ADD is.
        assertEquals(Arrays.asList("Box ADD"), heard);
    }
}
