/*
 * Holds the symmetry setup shared by the gizmo and the code that uses it: the mode, center, base
 * angle and camera. From these it derives one MirrorLine per mirror, clipped to the canvas edges
 * in screen space for drawing, two MirrorTransforms per mirror, and mapPoint, which maps a point
 * to any of the mirrorCount * 2 copies. Setters only store values, so updateMirrorLines must run
 * after the center, angle or camera changes for the lines to match.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.util.math.MirrorTransform;
import myobfuscated.camera.Camera;

public class SymmetryLayout{
	
	private int height;
	private int width;
	/**
	 * Supplies the world-to-screen mapping and rotation for the lines, and its view size seeds the
	 * canvas size.
	 */
	private Camera camera;
	private SymmetryMode mode;
	private PointF center;
	private MirrorTransform[] mirrorTransforms;
	private int mirrorCount;
	private MirrorLine[] mirrorLines;
	private float baseAngle;
	
	private int canvasHeight;
	private int canvasWidth;
	
	public SymmetryLayout(SymmetryMode mode, Camera camera) {
		this.mode = mode;
		this.camera = camera;
		this.center = new PointF();
		this.canvasWidth = camera.getViewWidth();
		this.canvasHeight = camera.getViewHeight();
		
		initMirrors();
	}
	
	public void setCanvasSize(int width, int height){
		canvasWidth = width;
		canvasHeight = height;
	}
	
	/**
	 * One mirror for HORIZONTAL or VERTICAL, two for VERTICAL_HORIZONTAL and four for
	 * KALEIDOSCOPE; the lines get their endpoints later from updateMirrorLines.
	 */
	private void initMirrors(){
		
		if(mode.equals(SymmetryMode.HORIZONTAL) || mode.equals(SymmetryMode.VERTICAL)){
			mirrorCount = 1;
		}else if(mode.equals(SymmetryMode.VERTICAL_HORIZONTAL)){
			mirrorCount = 2;
		}else if(mode.equals(SymmetryMode.KALEIDOSCOPE)){
			mirrorCount = 4;
		}
		
		mirrorLines = new MirrorLine[mirrorCount];
		for(int i=0; i < mirrorLines.length; i++){
			mirrorLines[i] = new MirrorLine(0.0f, new PointF(), new PointF());
		}
		
		// Two transforms per mirror. Odd indices hold the -1 entries, and only those add the base
		// angle to their own in setBaseAngle.
		mirrorTransforms = new MirrorTransform[mirrorCount * 2];
		
		
		switch(mode){
		case HORIZONTAL:
			mirrorTransforms[0] = new MirrorTransform(1, 0, 1, 1);
			mirrorTransforms[1] = new MirrorTransform(-1, 0, 1, -1);
			break;
		case VERTICAL:
			mirrorTransforms[0] = new MirrorTransform(1, 0.0f, 1, 1);
			mirrorTransforms[1] = new MirrorTransform(-1, 180.0f, 1, -1);
			break;
		case VERTICAL_HORIZONTAL:
			mirrorTransforms[0] = new MirrorTransform(1, 0.0f, 1, 1);
			mirrorTransforms[1] = new MirrorTransform(-1, 180.0f, 1, -1);
			mirrorTransforms[2] = new MirrorTransform(1, 180.0f, 1, 1);
			mirrorTransforms[3] = new MirrorTransform(-1, 0, 1, -1);
			break;
		case KALEIDOSCOPE:
			mirrorTransforms[0] = new MirrorTransform(1, 0.0f, 1, 1);
			mirrorTransforms[1] = new MirrorTransform(-1, 90.0f, 1, -1);
			mirrorTransforms[2] = new MirrorTransform(1, 90.0f, 1, 1);
			mirrorTransforms[3] = new MirrorTransform(-1, 180.0f, 1, -1);
			mirrorTransforms[4] = new MirrorTransform(1, 180.0f, 1, 1);
			mirrorTransforms[5] = new MirrorTransform(-1, 270.0f, 1, -1);
			mirrorTransforms[6] = new MirrorTransform(1, 270.0f, 1, 1);
			mirrorTransforms[7] = new MirrorTransform(-1, 0, 1, -1);
			break;
		}
	}
	
	/**
	 * Stores the size, then the base angle, then the center, which defaults to the middle by
	 * integer division (801 by 600 gives (400, 300)), and then rebuilds the lines from the new
	 * values.
	 */
	public void configure(int width, int height, PointF c, float baseAngle){
		this.height = height;
		this.width = width;
		setBaseAngle(baseAngle);
		
		if (c == null)
		{
			setCenter(width / 2, height / 2);
		}
		else
		{
			setCenter(c.x, c.y);
		}
		
		updateMirrorLines();
	}
	
	public SymmetryMode getMode(){
		return mode;
	}
	
	/**
	 * The center goes to screen space and then y is flipped. Spacing is 360/(2*count): 180, 90 or
	 * 45 degrees. The angle includes the camera rotation.
	 */
	public void updateMirrorLines(){
		mappedPoint.set(center);
		camera.worldToScreen(mappedPoint);
		mappedPoint.y = canvasHeight - mappedPoint.y;
		float mirrorAngleSpacing = 360f / (mirrorCount * 2.0f);
		float currentAngle = 0;
		
		for(int i=0; i < mirrorLines.length; i++){
			MirrorLine mirror = mirrorLines[i];
			currentAngle = (i * mirrorAngleSpacing) + baseAngle + camera.getRotation();
			if (mode == SymmetryMode.VERTICAL)
			{
				currentAngle += 90;
			}
			mirror.setAngle(currentAngle);
			
			// A near-vertical line gets a straight span at the center's x, and the 0.1 degree band
			// keeps tan away from huge values.
			if(currentAngle >= 89.9 && currentAngle <= 90.1){
				mirror.setStart(mappedPoint.x, canvasHeight);
				mirror.setEnd(mappedPoint.x, 0);
				continue;
			}
			
			float xOffset;
			
			// Left-edge crossing: mappedPoint.y was flipped, so canvasHeight − mappedPoint.y is
			// the screen y. Example: angle 0 with the center on screen at (100, 250) gives y 250
			// and rightY 250, so the line runs from (0, 250) to (canvasWidth, 250); the bottom and
			// top tests fail because tan 0 makes xOffset infinite.
			float y = (float) (canvasHeight - mappedPoint.y - Math.tan(Math.toRadians(currentAngle)) * mappedPoint.x);
			//find start y
			boolean started=false;
			if(y > 0 && y< canvasHeight){
				mirror.setStart(0, y);
				started = true;
			}
			
			//find end at right edge
			float rightY = (float) (canvasWidth *  Math.tan(Math.toRadians(currentAngle)) + y);
			if(rightY >= 0 && rightY <= canvasHeight){
				if(started){
					mirror.setEnd(canvasWidth, rightY);
				}else{
					mirror.setStart(canvasWidth, rightY);
				}
				started = true;
			}
			
			//find end on bottom edge
			xOffset = (float) ( -y  / Math.tan(Math.toRadians(currentAngle)));
			if (xOffset >= 0 && xOffset < canvasWidth){
				if(started){
					mirror.setEnd(xOffset, 0);
				}else{
					mirror.setStart(xOffset, 0);
				}
			}
			
			//find end on top edge
			xOffset = (float) ( (canvasHeight - y) / Math.tan(Math.toRadians(currentAngle)));
			if (xOffset >= 0 && xOffset < canvasWidth){
				mirror.setEnd(xOffset, canvasHeight);
			}
		}
	}
	
	private Matrix rotationMatrix = new Matrix();
	private float[] pointBuffer = new float[2];
	private PointF mappedPoint = new PointF();

	/**
	 * Id 0 returns the point unchanged, and other ids use the integer spacing 360/(2*count). Odd
	 * ids flip y about the center, then rotate by id*spacing + spacing + twice the base angle,
	 * plus 180 in VERTICAL; even ids rotate by id*spacing only. Example: KALEIDOSCOPE (spacing 45)
	 * with base 0 rotates id 2 by 90, and flips id 1 before rotating it by 90. The result is the
	 * shared mappedPoint, which the next call and updateMirrorLines overwrite.
	 */
	public PointF mapPoint(float x, float y, int mirrorPairId){
		
		rotationMatrix.reset();
		
		if (mirrorPairId > 0){
			float angle = (360 / (mirrorCount * 2));
			float rot = (mirrorPairId * angle) + baseAngle;
			
			//use different calculation for mirrors and rotational copies
			if(mirrorPairId % 2 == 1){
				float mirrorRot = rot;
				if (mode == SymmetryMode.VERTICAL)
				{
					mirrorRot += 180;
				}
				rotationMatrix.setScale( 1, -1, center.x, center.y);
				rotationMatrix.postRotate(mirrorRot +angle + baseAngle, center.x, center.y);
			}else{
				rotationMatrix.postRotate(rot - baseAngle, center.x, center.y);
			}
			
			pointBuffer[0] = x;
			pointBuffer[1] = y;
			rotationMatrix.mapPoints(pointBuffer);
			mappedPoint.set(pointBuffer[0], pointBuffer[1]);
		}else{
			mappedPoint.set(x, y);
		}
		return mappedPoint;
	}
	
	public MirrorTransform getTransform(int index){
		return mirrorTransforms[index];
	}
	
	public Camera getCamera(){
		return camera;
	}
	
	public MirrorLine getMirrorLine(int index){
		return mirrorLines[index];
	}
	
	public int getMirrorCount(){
		return mirrorCount;
	}
	
	/**
	 * Two copies per mirror, the same as the transform array length.
	 */
	public int getCopyCount(){
		return mirrorCount * 2;
	}
	
	/**
	 * Neither single-axis setter refreshes the lines; moveBy calls updateMirrorLines after them.
	 */
	public void setCenterY(float y){
		center.y = y;
	}
	
	public void setCenterX(float x){
		center.x = x;
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setCenter(float x, float y) {
		center.set(x, y);
	}

	/**
	 * Example: moving the base from 10 to 25 adds 15 to the angle of each odd-index transform.
	 */
	public void setBaseAngle(float baseAngle){
		// Each mirror keeps its own angle and turns by the change of the base angle.
		float change = baseAngle - this.baseAngle;
		this.baseAngle = baseAngle;
		
		for(int i=1; i < mirrorTransforms.length; i++){
			if(i % 2 != 0){
				mirrorTransforms[i].setAngle(mirrorTransforms[i].getAngle() + change);
			}
		}
	}
	
	public float getBaseAngle(){
		return baseAngle;
	}
	
	/**
	 * Returns the live point, so writing to it moves the center without refreshing the lines.
	 */
	public PointF getCenter() {
		return center;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}
	
	public int getCanvasHeight(){
		return canvasHeight;
	}
	
	/**
	 * Keeps the PointF objects it was given, and setStart and setEnd write into them, so points
	 * taken from getStart and getEnd change on the next updateMirrorLines.
	 */
	public class MirrorLine{
		private float angle;
		private PointF start;
		private PointF end;
		
		public MirrorLine(float angle, PointF start, PointF end){
			this.angle = angle;
			this.start = start;
			this.end = end;
		}
		
		public float getAngle(){
			return angle;
		}
		
		public void setAngle(float angle){
			this.angle = angle;
		}
		
		public void setStart(float x, float y){
			this.start.set(x, y);
		}
		
		public PointF getStart(){
			return start;
		}

		public void setEnd(float x, float y){
			this.end.set(x, y);
		}
		
		public PointF getEnd(){
			return end;
		}
	}
}
