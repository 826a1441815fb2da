/*
 * Checks where SymmetryLayout puts the mirrored copies of a canvas point, what angle each copy's
 * transform has, and where a mirror line lands on screen. Each test builds a Camera that fits a
 * 400x300 canvas into an 800x600 view and passes it to a layout for one SymmetryMode. It calls
 * configure with the canvas size and a base angle before reading copies, transforms or lines.
 * Expected points come from reflecting (250,170) around the canvas centre (200,150).
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myobfuscated.camera.Camera;

@RunWith(RobolectricTestRunner.class)
public class SymmetryLayoutTest {

    /** A 400x300 canvas fitted into an 800x600 view. */
    private static Camera camera() {
        Camera camera = new Camera(new View(RuntimeEnvironment.getApplication()));
        camera.setViewSize(800, 600);
        // With the view twice the canvas in both directions, the fitted canvas shows at scale 2,
        // so canvas x 200 lands at screen x 400 before any translation.
        camera.setCanvasSize(400, 300);
        return camera;
    }

    /** Copies of canvas point (250,170) around the centre (200,150) of a 400x300 canvas. */
    private static void assertCopies(SymmetryMode mode, float baseAngle, float... xy) {
        Camera camera = camera();
        SymmetryLayout layout = new SymmetryLayout(mode, camera);
        // configure takes the canvas size and base angle, so it must run before getCopyCount and
        // mapPoint.
        layout.configure(400, 300, null, baseAngle);
        // The expected coordinates come in x,y pairs, so half their count is the number of copies
        // the mode must produce.
        assertEquals(xy.length / 2, layout.getCopyCount());
        for (int i = 0; i < layout.getCopyCount(); i++) {
            PointF p = layout.mapPoint(250, 170, i);
            assertEquals(mode + " copy " + i, xy[2 * i], p.x, 1e-3f);
            assertEquals(mode + " copy " + i, xy[2 * i + 1], p.y, 1e-3f);
        }
    }

    @Test
    public void mapsPointToMirrorCopiesForEachMode() {
        // The point is 20 below the centre line y 150, so the horizontal mirror puts it at y 130;
        // copy 0 is always the point itself.
        assertCopies(SymmetryMode.HORIZONTAL, 0, 250, 170, 250, 130);
        // The point is 50 right of x 200, so the vertical mirror puts it at x 150.
        assertCopies(SymmetryMode.VERTICAL, 0, 250, 170, 150, 170);
        assertCopies(SymmetryMode.VERTICAL_HORIZONTAL, 0, 250, 170, 150, 170, 150, 130, 250, 130);
        // Eight copies: mirrors across lines every 45 degrees and rotations by 90.
        assertCopies(SymmetryMode.KALEIDOSCOPE, 0, 250, 170, 220, 200, 180, 200, 150, 170,
                150, 130, 180, 100, 220, 100, 250, 130);
        // A base angle turns the mirror line: at 45 degrees x and y swap around the centre.
        assertCopies(SymmetryMode.HORIZONTAL, 45, 250, 170, 220, 200);
    }

    @Test
    public void baseAngleTurnsEachMirrorFromItsOwnAngle() {
        // Here configure sets a base angle of 10 and setBaseAngle then changes it to 30; the
        // expected angles show the transforms follow the later value.
        SymmetryLayout layout = new SymmetryLayout(SymmetryMode.KALEIDOSCOPE, camera());
        layout.configure(400, 300, null, 10);
        layout.setBaseAngle(30);
        assertEquals(120f, layout.getTransform(1).getAngle(), 0f);
        assertEquals(210f, layout.getTransform(3).getAngle(), 0f);
        assertEquals(90f, layout.getTransform(2).getAngle(), 0f);
    }

    @Test
    public void mirrorLineFollowsTheCameraOnScreen() {
        Camera camera = camera();
        // Moving the camera 100 px right puts the canvas centre, at 400 on screen, at 500.
        camera.translate(100, 0);
        SymmetryLayout layout = new SymmetryLayout(SymmetryMode.VERTICAL, camera);
        layout.configure(400, 300, null, 0);
        // The canvas centre shows at x 500; the vertical mirror spans the view's height there.
        SymmetryLayout.MirrorLine line = layout.getMirrorLine(0);
        assertEquals(90f, line.getAngle(), 0f);
        // The line runs from the bottom edge (y 600) to the top (y 0) of the 600 px high view,
        // which matches its 90 degree angle.
        assertEquals(new PointF(500, 600), line.getStart());
        assertEquals(new PointF(500, 0), line.getEnd());
    }
}
