/*
 * Sets the uniforms and geometry of the fill animation shaders on top of ShaderProgram; begin()
 * must run first, since the uniform setters write to the current program.
 */
package myobfuscated.shader;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a flood fill spreading from its seed: pixels within progress * fillValue of the origin
 * come from the filled layer (u_texture1), the rest from the copy taken before the fill
 * (u_texture0).
 */
public class FillRenderer extends ShaderProgram {

    public FillRenderer(Context context) {
        super(context, "shaders/fill_animation/vertex_shader.glsl", "shaders/fill_animation/fragment_shader.glsl");
    }

    /** Radius in pixels that the fill reaches at progress 1. */
    public void setFillValue(float fillValue) {
        setFloat("u_fillValue", fillValue);
    }

    public void setProgress(float progress) {
        setFloat("u_progress", progress);
    }

    public void setOrigin(float x, float y) {
        setVec2("u_origin", x, y);
    }

    /** Vertices in pixels, two floats each. */
    public void setGeometry(FloatBuffer vertices, int vertexCount) {
        setAttribute("a_position", vertices);
        // draw() then renders vertexCount vertices as one fan, e.g. 4 corner vertices for a
        // rectangle.
        setDrawMode(GLES20.GL_TRIANGLE_FAN, vertexCount);
    }
}
