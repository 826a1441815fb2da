/*
 * Draws and drives the on-screen controls of a SymmetryLayout: the dashed mirror lines, a center
 * handle that drags the symmetry center, and rotate and delete handles around it. onTouch picks a
 * gesture on ACTION_DOWN through hitTest and applies it on each ACTION_MOVE, using the world-space
 * change since the previous event. It reports through one reused TouchResult. Dragging moves the
 * layout center and both handle anchors together, and rotating changes the layout's base angle.
 * Handle positions are derived on demand from the center, the anchors' distances to it and the
 * base angle, so draw and hitTest place them the same way.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.util.Geom;

import myobfuscated.gl.GizmoRenderer;
import myobfuscated.bitmap.HandleBitmap;
import myobfuscated.camera.Camera;
import myobfuscated.resources.R;

public class SymmetryGizmo{
	
	/**
	 * This radius and the two below are screen pixels from dimension resources; hitTest divides
	 * them by the camera scale so a handle's touch target keeps its on-screen size when zoomed.
	 */
	private final float rotateHandleRadius;


	private final float deleteHandleRadius;
	private final float dragHandleRadius;
	private SymmetryLayout layout;


	/**
	 * scratchPoint and handlePoint are reused buffers that hitTest, draw and the anchor setup
	 * overwrite, so neither keeps a value across calls.
	 */
	private PointF scratchPoint;
	private PointF touchPoint;
	/**
	 * Screen position of the previous touch event, so each move applies only the step since the
	 * last event.
	 */
	private PointF lastPoint;
	private PointF handlePoint;

	private HandleBitmap distortHandle;
	private HandleBitmap selectedHandle;
	private HandleBitmap rotateHandle;
	private HandleBitmap deleteHandle;
	/**
	 * Texture for the mirror lines; dashStrokeWidth is the line thickness, used to offset the quad
	 * edges and to scale the texture.
	 */
	private HandleBitmap dashStroke;
	private float dashStrokeWidth;

	/**
	 * The same instance is returned by every onTouch call, so its flags change on the next event.
	 */
	private TouchResult touchResult;

	private enum GestureType{
		DRAG,
		ROTATE,
		DELETE
	}

	/**
	 * Set on ACTION_DOWN and null between gestures or after a miss; draw reads it to choose the
	 * center bitmap.
	 */
	private GestureType activeGesture;

	/**
	 * Every point is allocated before initPositions writes into them, and the layout should
	 * already hold its width and height from configure, because the anchors are placed from those.
	 */
	private SymmetryGizmo(Context context, SymmetryLayout layout) {
		scratchPoint = new PointF();
		lastPoint = new PointF();
		touchPoint = new PointF();
		handlePoint = new PointF();
		startHandle = new PointF();
		endHandle = new PointF();
		touchResult = new TouchResult();

		this.layout = layout;

		Resources res = context.getResources();
		distortHandle = HandleBitmap.fromResource(res, R.drawable.ic_photo_distort_handle);
		selectedHandle = HandleBitmap.fromResource(res, R.drawable.navigation_big_selected);
		rotateHandle = HandleBitmap.fromResource(res, R.drawable.ic_photo_handle_rotate);
		deleteHandle = HandleBitmap.fromResource(res, R.drawable.ic_photo_handle_delete);
		dashStroke = HandleBitmap.fromResource(res, R.drawable.stroke_dash);
		dashStrokeWidth = res.getDimension(R.dimen.dash_stroke_width);

		rotateHandleRadius = res.getDimension(R.dimen.symmetry_rotate_handle_radius);
		deleteHandleRadius = res.getDimension(R.dimen.symmetry_delete_handle_radius);
		dragHandleRadius = res.getDimension(R.dimen.symmetry_drag_handle_radius);

		initPositions();
	}

	public static SymmetryGizmo create(Context context, SymmetryLayout layout) {
		return new SymmetryGizmo(context, layout);
	}

	/**
	 * handled stays true except on the release or cancel of a delete gesture, which gives handled
	 * false and active true; releasing a drag or rotate gives handled true and active false. On
	 * ACTION_DOWN, active tells whether hitTest found a handle, and other actions leave both flags
	 * true.
	 */
	public TouchResult onTouch(MotionEvent event){
		int action = event.getActionMasked();
		boolean handled=true;
		boolean active = true;

		layout.getCanvasWidth();

		layout.getCanvasHeight();

		touchPoint.set(event.getX(), event.getY());

		switch (action)
		{
			case MotionEvent.ACTION_DOWN: {
				activeGesture = hitTest(touchPoint.x, touchPoint.y);

				active = activeGesture != null;
				handled = true;
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (activeGesture!=null)
				{
					handled = activeGesture !=GestureType.DELETE;
					active = activeGesture ==GestureType.DELETE;
				 activeGesture = null;
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				if (activeGesture!=null)
				{
					switch (activeGesture)
					{
						case DRAG: {
							// Both the current and previous screen points go to world space, so
							// the delta is in the same units as the layout center.
							scratchPoint.set(touchPoint);
							handlePoint.set(lastPoint);
							layout.getCamera().screenToWorld(scratchPoint);
							layout.getCamera().screenToWorld(handlePoint);
							moveBy(scratchPoint.x -handlePoint.x, scratchPoint.y -handlePoint.y);
							break;
						}
						case ROTATE: {
							scratchPoint.set(touchPoint);
							handlePoint.set(lastPoint);
							layout.getCamera().screenToWorld(scratchPoint);
							layout.getCamera().screenToWorld(handlePoint);
							// atan2(x, y) measures from the +y axis. Example: center (0,0),
							// previous (0,10) gives 0 degrees and current (10,0) gives 90, so
							// angleChange = -90, added to the base angle.
							float angleChange = (float) Math.toDegrees(Math.atan2(handlePoint.x -layout.getCenter().x, handlePoint.y -layout.getCenter().y) - Math.atan2(scratchPoint.x -layout.getCenter().x, scratchPoint.y -layout.getCenter().y));
							layout.setBaseAngle(angleChange +layout.getBaseAngle());
						}
					}

					handled = true;
				}
			}
		}

		// Runs for every action, including DOWN, so the first MOVE measures from the press point.
		lastPoint.set(touchPoint.x, touchPoint.y);
		
		touchResult.setHandled(handled);
		touchResult.setActive(active);
		
		return touchResult;
	}

	/**
	 * Moves only along the axis a single mirror can shift on: HORIZONTAL changes y only, VERTICAL
	 * changes x only, and the two-mirror and kaleidoscope modes change both. Example: HORIZONTAL
	 * with dx 5 and dy 3 moves the center and both anchors by 3 in y only. The anchors move with
	 * the center, so the rotate and delete radii stay fixed.
	 */
	private void moveBy(float dx, float dy){

		switch (layout.getMode()) {
			case HORIZONTAL:
				layout.setCenterY(layout.getCenter().y + dy);
				startHandle.y += dy;
				endHandle.y += dy;
				break;
			case VERTICAL:
				layout.setCenterX(layout.getCenter().x + dx);
				startHandle.x += dx;
				endHandle.x += dx;
				break;
			case VERTICAL_HORIZONTAL:
			case KALEIDOSCOPE:
				layout.setCenter(layout.getCenter().x + dx, layout.getCenter().y + dy);
				startHandle.x += dx;
				endHandle.x += dx;
				startHandle.y += dy;
				endHandle.y += dy;
				break;
		}

		layout.updateMirrorLines();
	}

	/**
	 * Places the handle on a circle of radius |startHandle − center| at the negated angle, with
	 * sin giving x and cos giving y. Example: center (0,0), r 10, angle 0 gives (0,10), and angle
	 * 90 gives (−10,0); HORIZONTAL subtracts another 90, so angle 0 gives (−10,0).
	 */
	private void positionRotateHandle(float angle, PointF point){
		float r = (float) Math.hypot(startHandle.x -layout.getCenter().x, startHandle.y - layout.getCenter().y);
		angle = -angle;


		if(layout.getMode() == SymmetryMode.HORIZONTAL){
			angle -= 90;
		}
		point.x = (float) Math.sin(Math.toRadians(angle)) *r +layout.getCenter().x;
		point.y = (float) Math.cos(Math.toRadians(angle)) *r +layout.getCenter().y;
	}
	
	/**
	 * Anchors in the same space as the layout center; positionRotateHandle and
	 * positionDeleteHandle use only their distances from it.
	 */
	private PointF startHandle;
	private PointF endHandle;
	
	/**
	 * Works like positionRotateHandle on the end anchor, but the angle is not negated and y uses
	 * −cos, so the point lands straight opposite the rotate handle when both radii are equal.
	 * Example: center (0,0), r 10, angle 0 gives (0,−10), and HORIZONTAL gives (10,0).
	 */
	private void positionDeleteHandle(float angle, PointF point){
		float r = (float) Math.hypot(endHandle.x - layout.getCenter().x, endHandle.y -layout.getCenter().y);
		if(layout.getMode() == SymmetryMode.HORIZONTAL){
			angle += 90;
		}
		point.x = (float) Math.sin(Math.toRadians(angle)) *r +layout.getCenter().x;
		point.y = -(r *(float) Math.cos(Math.toRadians(angle))) +layout.getCenter().y;
	}
	
	private void initPositions(){
		initStartHandle();
		initEndHandle();
		layout.updateMirrorLines();
	}
	
	/**
	 * Puts the start anchor an eighth of the way in, from the left for HORIZONTAL and from the top
	 * otherwise, with integer division: 800 by 600 gives (100, 300) or (400, 75).
	 */
	private void initStartHandle(){
		int width = layout.getWidth();
		int height = layout.getHeight();
		
		if(layout.getMode() == SymmetryMode.HORIZONTAL){
			scratchPoint.set(width/8, height/2);
		}else{
			scratchPoint.set(width/2, height/8);
		}
		
		startHandle.set(scratchPoint);
	}
	
	/**
	 * Same rule from the far side: 800 by 600 gives (700, 300) for HORIZONTAL and (400, 525)
	 * otherwise.
	 */
	private void initEndHandle(){
		int width = layout.getWidth();
		int height = layout.getHeight();
		
		if(layout.getMode() == SymmetryMode.HORIZONTAL){
			handlePoint.set(width - width/8, height/2);
		}else{
			handlePoint.set(width/2, height - height/8);
		}
		
		endHandle.set(handlePoint);
	}

	/**
	 * The order sets priority: the center drag wins over rotate, and rotate over delete, where
	 * they overlap. Radii are screen pixels divided by the camera scale. Example: radius 40 at
	 * scale 2 gives 20 world units. Returns null on a miss and overwrites scratchPoint and
	 * handlePoint.
	 */
	private GestureType hitTest(float x, float y){
		scratchPoint.set(x, y);
		layout.getCamera().screenToWorld(scratchPoint);
		if (Geom.distance(layout.getCenter().x, layout.getCenter().y, scratchPoint.x, scratchPoint.y) < dragHandleRadius / layout.getCamera().getScale())
		{
			return GestureType.DRAG;
		}
		else
		{
			positionRotateHandle(layout.getBaseAngle(), handlePoint);
			if (Geom.distance(handlePoint.x, handlePoint.y, scratchPoint.x, scratchPoint.y) < rotateHandleRadius / layout.getCamera().getScale())
			{
				return GestureType.ROTATE;
			}
			else
			{
				positionDeleteHandle(layout.getBaseAngle(), handlePoint);
				if (Geom.distance(handlePoint.x, handlePoint.y, scratchPoint.x, scratchPoint.y) < deleteHandleRadius / layout.getCamera().getScale())
				{
					return GestureType.DELETE;
				}
			}

		}
		return null;
	}
	
	/**
	 * Mirror lines are drawn on every call and the handles only while transforming is true. Line
	 * endpoints go to the renderer as updateMirrorLines left them, while handle positions are
	 * computed in world space and pass through worldToScreen first.
	 */
	public void draw(boolean transforming){
		Camera camera = layout.getCamera();
		
		//draw mirror lines
		layout.updateMirrorLines();
		
		for(int i=0; i < layout.getMirrorCount(); i++){
			SymmetryLayout.MirrorLine ml = layout.getMirrorLine(i);
			
			// These equal the sin and cos of the mirror angle; (sin, −cos) times the width is
			// perpendicular to the line, and the quad corners sit half that offset on each side of
			// both endpoints.
			float sin = (float) Math.cos(Math.toRadians(90 - ml.getAngle()));
			float cos = (float) Math.sin(Math.toRadians(90 - ml.getAngle()));
			float dy = -cos * dashStrokeWidth;
			float dx = sin * dashStrokeWidth;
			// Texture length per unit of stroke width, keeping the dash aspect ratio: a 32 by 8
			// texture at width 4 gives 16.
			float dashTexScale = ((dashStroke.width * dashStrokeWidth) / dashStroke.height);
			
			PointF start = ml.getStart();
			PointF end = ml.getEnd();
			
			float angle = Geom.angle(start, end);
			
			GizmoRenderer.getInstance().drawQuad(dashStroke, camera, 
					start.x + dx/2, start.y + dy/2, 
					start.x - dx/2, start.y - dy/2, 
					end.x - dx/2, end.y - dy/2,
					end.x + dx/2, end.y + dy/2,
					angle, dashTexScale);
		}
		if(transforming){
			positionDeleteHandle(layout.getBaseAngle(), scratchPoint);
			camera.worldToScreen(scratchPoint);
			GizmoRenderer.getInstance().drawHandle(camera, deleteHandle, scratchPoint.x, scratchPoint.y);
			
			positionRotateHandle(layout.getBaseAngle(), scratchPoint);
			camera.worldToScreen(scratchPoint);
			GizmoRenderer.getInstance().drawHandle(camera, rotateHandle, scratchPoint.x, scratchPoint.y);

			scratchPoint.set(layout.getCenter().x, layout.getCenter().y);
			camera.worldToScreen(scratchPoint);

			if (activeGesture == GestureType.DRAG)
			{
				GizmoRenderer.getInstance().drawHandle(camera, selectedHandle, scratchPoint.x, scratchPoint.y);
			}
			else
			{
				GizmoRenderer.getInstance().drawHandle(camera, distortHandle, scratchPoint.x, scratchPoint.y);
			}
		}
	}

	/**
	 * Each field is nulled after releasing, so a repeated call skips it.
	 */
	public void release()
	{
		if (rotateHandle!=null)
		{
			rotateHandle.release();
			rotateHandle = null;
		}
		if (distortHandle!=null)
		{
			distortHandle.release();
			distortHandle = null;
		}
		if (selectedHandle!=null)
		{
			selectedHandle.release();
			selectedHandle = null;
		}
		if (deleteHandle!=null)
		{
			deleteHandle.release();
			deleteHandle = null;
		}
		if (dashStroke!=null)
		{
			dashStroke.release();
			dashStroke = null;
		}
	}
}
