/*
 * Wraps one GL program: the constructor links it from shader source text, and typed setters look
 * up uniform locations by name on every call. Callers run begin() to make the program current, set
 * attributes, uniforms and the draw mode, then call draw(); release() deletes the program once.
 */
package myobfuscated.shader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.renlenex.draw.util.ShaderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Scanner;

/**
 * A GL program built from two GLSL assets. Attributes a_position and a_texCoord take two floats a
 * vertex; the setters write uniforms of the program made current by begin(). The flood fill
 * setters match shaders/flood_fill/*.glsl.
 */
public class ShaderProgram {

    private int program;
    private int drawMode = GLES20.GL_TRIANGLE_FAN;
    /**
     * Zero until setDrawMode, so draw() draws nothing before it.
     */
    private int drawCount;
    private final float[] matrixValues = new float[9];
    private final float[] projection = new float[16];

    public ShaderProgram(Context context, String vertexShaderPath, String fragmentShaderPath) {
        program = ShaderHelper.createProgram(readAsset(context, vertexShaderPath), readAsset(context, fragmentShaderPath));
    }

    static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            // A missing or unreadable asset fails construction rather than building a program from
            // empty source.
            throw new IllegalStateException("Missing shader " + path, e);
        }
    }

    public void begin() {
        GLES20.glUseProgram(program);
    }

    protected int uniform(String name) {
        // An unknown or unused name gives -1, and GL ignores uniform calls at -1, so such setters
        // do nothing.
        return GLES20.glGetUniformLocation(program, name);
    }

    protected void setAttribute(String name, FloatBuffer values) {
        int location = GLES20.glGetAttribLocation(program, name);
        // The buffer is rewound because GL reads client-side vertex data from its current
        // position.
        values.position(0);
        GLES20.glEnableVertexAttribArray(location);
        // Stride 0 means the pairs are packed with nothing between them.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
    }

    protected void setFloat(String name, float value) {
        GLES20.glUniform1f(uniform(name), value);
    }

    protected void setVec2(String name, float x, float y) {
        GLES20.glUniform2f(uniform(name), x, y);
    }

    protected void setInt(String name, int value) {
        GLES20.glUniform1i(uniform(name), value);
    }

    public void setTexCoords(FloatBuffer texCoords) {
        setAttribute("a_texCoord", texCoords);
    }

    /**
     * The 2D transform goes to the mat4 u_projection (column-major, z passed through).
     */
    public void setProjection(Matrix matrix) {
        matrix.getValues(matrixValues);
        // Row-major 3x3 becomes columns (scaleX, skewY, 0, persp0), (skewX, scaleY, 0, persp1),
        // (0, 0, 1, 0) and (transX, transY, 0, persp2); the untouched entries stay 0 from the
        // array's creation.
        float[] v = matrixValues;
        projection[0] = v[Matrix.MSCALE_X];
        projection[1] = v[Matrix.MSKEW_Y];
        projection[3] = v[Matrix.MPERSP_0];
        projection[4] = v[Matrix.MSKEW_X];
        projection[5] = v[Matrix.MSCALE_Y];
        projection[7] = v[Matrix.MPERSP_1];
        projection[10] = 1f;
        projection[12] = v[Matrix.MTRANS_X];
        projection[13] = v[Matrix.MTRANS_Y];
        // Example: scale 2 and translate (10, 20) give entries 0 and 5 = 2, 12 = 10, 13 = 20 and
        // 15 = 1.
        projection[15] = v[Matrix.MPERSP_2];
        // false: the array is already column-major, so GL must not transpose it.
        GLES20.glUniformMatrix4fv(uniform("u_projection"), 1, false, projection, 0);
    }

    /**
     * Texture units of the two samplers u_texture0 and u_texture1.
     */
    public void setTextures(int unit0, int unit1) {
        setInt("u_texture0", unit0);
        setInt("u_texture1", unit1);
    }

    /** Texture unit of the tile sampler. */
    public void setChannel(int unit) {
        setInt("u_tile", unit);
    }

    public void setTile(boolean tile) {
        setInt("u_tileMode", tile ? 1 : 0);
    }

    public void setTileSize(float x, float y) {
        setVec2("u_tileSize", x, y);
    }

    public void setTileOffset(float x, float y) {
        setVec2("u_tileOffset", x, y);
    }

    public void setOpacity(float opacity) {
        setFloat("u_opacity", opacity);
    }

    public void setHardness(float hardness) {
        setFloat("u_hardness", hardness);
    }

    public void setTolerance(float tolerance) {
        setFloat("u_tolerance", tolerance);
    }

    /** ARGB colour int. */
    public void setFillColor(int color) {
        // Each channel is divided by 255, e.g. 0x80FF0000 gives (1, 0, 0, 0.502).
        GLES20.glUniform4f(uniform("u_fillColor"), Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }

    /** The seed colour, components 0..1. */
    public void setSeedColor(float alpha, float red, float green, float blue) {
        // Alpha comes first in the parameters but last in the uniform, which GL gets as (red,
        // green, blue, alpha).
        GLES20.glUniform4f(uniform("u_seedColor"), red, green, blue, alpha);
    }

    /** Seed point in pixels. */
    public void setSeed(float x, float y) {
        setVec2("u_seed", x, y);
    }

    /** Largest distance in pixels from the seed to a filled pixel. */
    public void setResult(float result) {
        setFloat("u_result", result);
    }

    /**
     * Sets the primitive and vertex count that draw() uses.
     */
    public void setDrawMode(int mode, int count) {
        drawMode = mode;
        drawCount = count;
    }

    public void draw() {
        GLES20.glDrawArrays(drawMode, 0, drawCount);
    }

    public void release() {
        // program becomes 0 after deleting, so a second release does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
