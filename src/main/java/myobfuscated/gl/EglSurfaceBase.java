package myobfuscated.gl;

import android.opengl.EGLSurface;

/**
 * An EGL surface of one EglCore.
 */
public abstract class EglSurfaceBase {

    protected final EglCore eglCore;
    protected EGLSurface eglSurface;

    protected EglSurfaceBase(EglCore eglCore, EGLSurface eglSurface) {
        this.eglCore = eglCore;
        this.eglSurface = eglSurface;
    }

    /**
     * Makes this surface and its core's context current on the calling thread.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /**
     * Destroys the EGL surface; a second call does nothing.
     */
    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
    }
}
