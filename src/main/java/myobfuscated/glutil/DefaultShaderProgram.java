package myobfuscated.glutil;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import myobfuscated.shader.ShaderProgram;

/**
 * Draws one texture (unit 0) over a quad at an opacity; the renderers' plain textured program.
 */
public class DefaultShaderProgram extends ShaderProgram {

    /**
     * uptimeMillis at the start of the last frame (GizmoRenderer.beginFrame); 0 before the first.
     */
    public static long lastFrameTime;

    public DefaultShaderProgram(Context context) {
        super(context, "shaders/default/vertex_shader.glsl", "shaders/default/fragment_shader.glsl");
    }

    /** Vertices in pixels, two floats each, drawn as a triangle fan. */
    public void setGeometry(FloatBuffer vertices, int vertexCount) {
        setAttribute("a_position", vertices);
        setDrawMode(GLES20.GL_TRIANGLE_FAN, vertexCount);
        setInt("u_texture0", 0);
    }
}
