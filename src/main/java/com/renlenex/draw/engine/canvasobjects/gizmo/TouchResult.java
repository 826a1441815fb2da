/*
 * Carries a touch outcome as two flags, handled and active, both true until set; SymmetryGizmo
 * reuses one instance for every event.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

public class TouchResult{
	boolean handled;
	boolean active;
	
	public TouchResult(){
		handled = true;
		active = true;
	}
	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
