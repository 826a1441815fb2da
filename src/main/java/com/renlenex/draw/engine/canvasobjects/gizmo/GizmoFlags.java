/*
 * Holds a gizmo's mutable state as plain fields: five booleans (visible, locked, pressed, moved,
 * dirty), which start false as Java field defaults, and a ShapeGizmo gesture type. Each setter
 * stores its argument with no checks or side effects.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import com.renlenex.draw.engine.shape.ShapeGizmo;

public class GizmoFlags{
    
    private boolean visible;
    private boolean locked;
    private boolean pressed;
    private boolean moved;
    private boolean dirty;
    
    /**
     * Null until setGestureType is first called.
     */
    private ShapeGizmo.GestureType gestureType;
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean visibility) {
        this.visible = visibility;
    }

    
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

 
    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    
    public void setMoved(boolean moved){
    	this.moved = moved;
    }
    
    public boolean isMoved(){
    	return this.moved;
    }

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setGestureType(ShapeGizmo.GestureType gestureType){
		this.gestureType = gestureType;
	}
	
	public ShapeGizmo.GestureType getGestureType(){
		return gestureType;
	}
}
