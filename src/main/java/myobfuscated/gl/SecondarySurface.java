package myobfuscated.gl;

/**
 * A window surface of the view's second EGL core, which shares the main core's objects.
 */
public class SecondarySurface extends WindowSurface {

    public SecondarySurface(EglCore eglCore, Object window) {
        super(eglCore, window, false);
    }
}
