package myobfuscated.gl;

import android.view.Surface;

/**
 * An EGL window surface over a Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
 */
public class WindowSurface extends EglSurfaceBase {

    private final Object window;
    private final boolean releaseSurface;

    /**
     * With releaseSurface true, release() also releases window when it is a Surface.
     */
    public WindowSurface(EglCore eglCore, Object window, boolean releaseSurface) {
        super(eglCore, eglCore.createWindowSurface(window));
        this.window = window;
        this.releaseSurface = releaseSurface;
    }

    @Override
    public void release() {
        super.release();
        if (releaseSurface && window instanceof Surface) {
            ((Surface) window).release();
        }
    }
}
