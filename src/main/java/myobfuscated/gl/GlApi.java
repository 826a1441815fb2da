package myobfuscated.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Thin static front for the GL calls the engine makes, all on the calling thread's current
 * context.
 */
public final class GlApi {

    private GlApi() {
    }

    public static void bindFramebuffer(int target, int framebuffer) {
        GLES20.glBindFramebuffer(target, framebuffer);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public static void clear(int mask) {
        GLES20.glClear(mask);
    }

    public static void enable(int cap) {
        GLES20.glEnable(cap);
    }

    public static void disable(int cap) {
        GLES20.glDisable(cap);
    }

    public static void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    public static void uploadTexture(int target, int level, int internalFormat, int width, int height,
                                     int border, int format, int type, Buffer pixels) {
        GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static String getString(int name) {
        return GLES20.glGetString(name);
    }

    public static int createShader(int type) {
        return GLES20.glCreateShader(type);
    }

    public static void shaderSource(int shader, String source) {
        GLES20.glShaderSource(shader, source);
    }

    public static void compileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

    public static void getShaderiv(int shader, int name, int[] params, int offset) {
        GLES20.glGetShaderiv(shader, name, params, offset);
    }

    public static String getShaderInfoLog(int shader) {
        return GLES20.glGetShaderInfoLog(shader);
    }

    public static void deleteShader(int shader) {
        GLES20.glDeleteShader(shader);
    }

    public static int createProgram() {
        return GLES20.glCreateProgram();
    }

    public static void attachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    public static void linkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    public static void getProgramiv(int program, int name, int[] params, int offset) {
        GLES20.glGetProgramiv(program, name, params, offset);
    }

    public static String getProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }

    public static void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }
}
