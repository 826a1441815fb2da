/*
 * Models a named shape of a given type with a blend mode, an SVG asset name and an ordered list of
 * ShapeParam children, and relays change events to a set of ShapeListener objects. The copy
 * constructor gives the copy its own random id and builds fresh children bound to it. writeTo and
 * the stream constructor share one field order: type, name, blend mode name, SVG name, child
 * count, then each child. Lookups by child name scan the list in order and return the first match.
 */
package com.renlenex.draw.engine.shape;

import com.renlenex.draw.engine.BlendMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import myobfuscated.params.ShapeParam;

public class Shape implements ShapeParam.ParamListener {

    private final String type;
    private final String name;
    /**
     * Stays null after the three-argument constructor until setChildren runs, so findChild,
     * getValue and writeTo need it set first; the copy and stream constructors fill it.
     */
    private List<ShapeParam> children;
    private final Set<ShapeListener> listeners;

    private String svgName;
    private BlendMode blendMode;
    private UUID id;

    /**
     * The copy gets a new set holding the same listener objects but not the source's id, and each
     * child is rebuilt with new ShapeParam(property, this) so it belongs to the copy.
     */
    public Shape(Shape source) {
        type = source.type;
        name = source.name;
        svgName = source.svgName;
        blendMode = source.blendMode;
        id = UUID.randomUUID();

        listeners = new HashSet<>();
        for (ShapeListener listener : source.listeners) {
            listeners.add(listener);
        }

        children = new ArrayList<>(source.getChildren().size());
        for (ShapeParam property : source.getChildren()) {
            children.add(new ShapeParam(property, this));
        }
    }

    public Shape(String type, String name, BlendMode blendMode) {
        listeners = new HashSet<>();
        id = UUID.randomUUID();

        this.type = type;
        this.name = name;
        this.blendMode = blendMode;
    }

    public Shape(ObjectInputStream in) throws IOException {
        // These reads must match writeTo's order: type, name, blend mode name, then SVG name.
        this(in.readUTF(), in.readUTF(), BlendMode.getBlendModeByName(in.readUTF()));
        this.svgName = in.readUTF();
        id = UUID.randomUUID();

        // The child count is read first so the list can be presized and exactly that many
        // ShapeParam records read.
        int childrenSize = in.readInt();
        children = new ArrayList<>(childrenSize);
        for (int i = 0; i < childrenSize; i++) {
            children.add(new ShapeParam(in));
        }
    }

    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeUTF(type);
        out.writeUTF(name);
        // Stored by enum name, which the stream constructor maps back through
        // BlendMode.getBlendModeByName; svgName must be non-null here because writeUTF cannot
        // write null.
        out.writeUTF(blendMode.name());
        out.writeUTF(svgName);

        out.writeInt(children.size());
        for (ShapeParam child : children) {
            child.writeTo(out);
        }
    }

    public void setSvgName(String svgName) {
        this.svgName = svgName;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSvgName() {
        return svgName;
    }

    public void addListener(ShapeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ShapeListener listener) {
        listeners.remove(listener);
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    /**
     * Of the setters, only this one fires onShapeChanged on every listener.
     */
    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        notifyChanged();
    }

    /**
     * Keeps the given list itself, so later changes to it show through getChildren.
     */
    public void setChildren(List<ShapeParam> children) {
        this.children = children;
    }

    public List<ShapeParam> getChildren() {
        return children;
    }

    public float getValue(String childName) {
        return getValueOr(childName, 0);
    }

    /**
     * Returns the first matching child's value, or defaultValue widened to float when no child has
     * that name; getValueOr("x", 5) gives 5.0f if "x" is absent.
     */
    public float getValueOr(String childName, int defaultValue) {
        ShapeParam child = findChild(childName);
        return child != null ? child.getValue() : defaultValue;
    }

    /**
     * Linear scan in list order; with duplicate names the first wins, and null comes back when
     * nothing matches.
     */
    public ShapeParam findChild(String childName) {
        for (ShapeParam child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public interface ShapeListener {
        void onShapeChanged(Shape shape);
        void onChildAdded(Shape shape, ShapeParam property);
        void onChildRemoved(Shape shape, ShapeParam property);
    }

    public void notifyChanged() {
        for (ShapeListener listener : listeners) {
            listener.onShapeChanged(this);
        }
    }

    @Override
    public void onParamAdded(ShapeParam property) {
        for (ShapeListener listener : listeners) {
            listener.onChildAdded(this, property);
        }
    }

    @Override
    public void onParamRemoved(ShapeParam property) {
        for (ShapeListener listener : listeners) {
            listener.onChildRemoved(this, property);
        }
    }

    public boolean isLineStroke() {
        return "line_stroke".equals(type);
    }

    /**
     * Builds a relative asset path: svgName "star" gives "shapes/star.svg", and a null svgName
     * yields "shapes/null.svg".
     */
    public String getSvgPath() {
        return "shapes/" + svgName + ".svg";
    }
}
