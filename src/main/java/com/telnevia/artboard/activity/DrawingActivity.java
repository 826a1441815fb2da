/*
 * Builds the drawing screen in code as a FrameLayout with the drawing view and the eye dropper
 * view stacked in it, then hands both to EngineFactory with a Configuration built from the intent
 * and any saved project. On pause it queues a save command and then blocks on a marker runnable
 * posted to the GL thread. When instance state is saved it stores the engine state and the
 * configuration's project, which onCreate reads back after recreation.
 */
package com.telnevia.artboard.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.Configuration;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.EngineFactory;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.EyeDropperRendererView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The drawing screen: the canvas view with the eye dropper over it, driven by the engine. Started
 * with "selectedSize" (a new project) or "project" (a saved one).
 */
public class DrawingActivity extends AppCompatActivity {
    private Configuration configuration;
    private DrawingEngine engine;
    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawingView = new DrawingView(this);
        EyeDropperRendererView eyeDropperView = new EyeDropperRendererView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(drawingView);
        // It is added second, so the eye dropper view sits above the canvas.
        root.addView(eyeDropperView);
        setContentView(root);
        // After recreation the project the engine created or opened is reopened, unless it was
        // removed for being empty when the screen was left.
        Project project = savedInstanceState != null ? (Project) savedInstanceState.getParcelable("project") : null;
        // A saved project whose actions file is gone falls back to the intent's project extra,
        // which is null when the gallery started a new drawing.
        if (project == null || !project.getActionsFile().exists()) {
            project = getIntent().getParcelableExtra("project");
        }
        // For a saved project the intent has no selectedSize extra, so null is passed as the size.
        configuration = new Configuration(getIntent().getParcelableExtra("selectedSize"), null, project);
        engine = EngineFactory.create(configuration, drawingView, eyeDropperView, savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        engine.executeCommand(new Command(Command.Type.SAVE_STATE, null));
        // Waits (a few seconds at most) until the drawing thread has run the save, so the screen
        // resumed next finds the project on disk. The result callback comes on this thread, so
        // it cannot be waited for.
        final CountDownLatch saved = new CountDownLatch(1);
        drawingView.postToGlThread(new Runnable() {
            @Override
            public void run() {
                saved.countDown();
            }
        });
        try {
            // It gives up after three seconds and carries on whether or not the marker ran,
            // because the return value of await is ignored.
            saved.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        engine.saveState(outState);
        outState.putParcelable("project", configuration.getProject());
    }
}
