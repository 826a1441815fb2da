/*
 * Builds the drawing engine. Every call returns a new DefaultDrawingEngine made from the given
 * configuration, view, eye-dropper view and bundle.
 */
package com.renlenex.draw.engine;

import android.os.Bundle;

import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.EyeDropperRendererView;

public class EngineFactory {
    public static DrawingEngine create(final Configuration config, DrawingView view, final EyeDropperRendererView eyeDropperView, final Bundle bundle) {
        return new DefaultDrawingEngine(config, view, eyeDropperView, bundle);
    }
}
