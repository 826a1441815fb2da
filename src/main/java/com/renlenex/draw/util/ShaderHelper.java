/*
 * Compiles GLSL vertex and fragment shaders through GlApi and links them into a program; each step
 * logs the info log and returns 0 when it fails. createProgram runs the steps in order and
 * releases both shader objects once the link has been tried.
 */
package com.renlenex.draw.util;

import static android.opengl.GLES20.GL_COMPILE_STATUS;
import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_LINK_STATUS;
import static android.opengl.GLES20.GL_VERTEX_SHADER;

import android.util.Log;

import myobfuscated.gl.GlApi;

/**
 * Helper class for shaders
 */
public class ShaderHelper {
    /**
     * Set from GlApi.createProgram before linking, so it can hold 0 or an id already deleted after
     * a failed link.
     */
    public static int lastProgramId = -1;

    public static int compileVertexShader(final String shaderCode) {
        return compileShader(GL_VERTEX_SHADER, shaderCode);
    }

    public static int compileFragmentShader(final String shaderCode) {
        return compileShader(GL_FRAGMENT_SHADER, shaderCode);
    }

    /**
     * Returns 0 when no shader object could be created or compilation fails; on a failed compile
     * the source and info log are logged and the object is deleted.
     */
    private static int compileShader(final int type, final String shaderCode) {
        final int shaderObjectId = GlApi.createShader(type);
        if (shaderObjectId != 0) {
            // Pass in the shader source.
            GlApi.shaderSource(shaderObjectId, shaderCode);
            GlApi.compileShader(shaderObjectId);
            final int[] compileStatus = new int[1];
            GlApi.getShaderiv(shaderObjectId, GL_COMPILE_STATUS, compileStatus, 0);
            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                Log.e("ShaderHelper", "Results of compiling source:" + "\n" + shaderCode + "\n:"
                        + GlApi.getShaderInfoLog(shaderObjectId));
                GlApi.deleteShader(shaderObjectId);
                return 0;
            }
        }
        return shaderObjectId;
    }

    public static int linkProgram(final int vertexShaderId, final int fragmentShaderId) {
        // Create a new program object.
        final int programObjectId = GlApi.createProgram();
        lastProgramId = programObjectId;
        if (programObjectId != 0) {
            // Attach the vertex shader and fragment shader to the program and link it.
            GlApi.attachShader(programObjectId, vertexShaderId);
            GlApi.attachShader(programObjectId, fragmentShaderId);
            GlApi.linkProgram(programObjectId);
            // Get the link status.
            final int[] linkStatus = new int[1];
            GlApi.getProgramiv(programObjectId, GL_LINK_STATUS, linkStatus, 0);
            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                Log.e("ShaderHelper", "Results of linking program:\n" + GlApi.getProgramInfoLog(programObjectId));
                GlApi.deleteProgram(programObjectId);
                return 0;
            }
        }
        return programObjectId;
    }

    public static int createProgram(String vertexShader, String fragmentShader) {
        final int vertexShaderId = compileVertexShader(vertexShader);
        final int fragmentShaderId = compileFragmentShader(fragmentShader);
        final int program = linkProgram(vertexShaderId, fragmentShaderId);
        // No need keep references after link status check
        GlApi.deleteShader(vertexShaderId);
        GlApi.deleteShader(fragmentShaderId);
        return program;
    }
}
