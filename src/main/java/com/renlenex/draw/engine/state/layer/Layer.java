/*
 * Abstract base for canvas layers, holding a fixed id, a size, and display settings (blend mode,
 * opacity, visibility, lock) with plain getters, setters and toggles. Subclasses hold their own
 * pixel resources and free them in release.
 */
package com.renlenex.draw.engine.state.layer;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;

import java.util.UUID;

import myobfuscated.layerstate.LayerState;

public abstract class Layer {

    protected final UUID id;

    protected int width;
    protected int height;
    protected BlendMode blendMode;
    protected float opacity;
    protected boolean visible;
    protected boolean locked;

    protected Layer(int width, int height) {
        this(UUID.randomUUID(), width, height);
    }

    /**
     * Defaults are NORMAL blend, visible, unlocked and opacity 100, which getOpacityRatio maps to
     * 1.0.
     */
    protected Layer(UUID id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.blendMode = BlendMode.NORMAL;
        this.visible = true;
        this.locked = false;
        this.opacity = 100;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Copies opacity, blend mode, visibility and lock; id and size stay as they are.
     */
    public void applyState(Context context, LayerState state) {
        this.opacity = state.opacity;
        this.blendMode = state.blendMode;
        this.visible = state.visible;
        this.locked = state.locked;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Turns the percent value into a fraction: 50 gives 0.5f.
     */
    public float getOpacityRatio() {
        return opacity / 100;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void toggleVisible() {
        setVisible(!visible);
    }

    public void toggleLocked() {
        setLocked(!locked);
    }

    public abstract void release();
}
