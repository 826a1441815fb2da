package myobfuscated.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Four corners drawn as a GL_TRIANGLE_FAN: x,y vertices and u,v texture coordinates in direct
 * buffers ready for glVertexAttribPointer.
 */
public class Quad {

    private static final int VERTEX_COUNT = 4;

    private final FloatBuffer vertices = allocate();
    private final FloatBuffer texCoords = allocate();

    public Quad() {
        setTexRect(0f, 0f, 1f, 1f);
    }

    private static FloatBuffer allocate() {
        return ByteBuffer.allocateDirect(VERTEX_COUNT * 2 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Axis-aligned rectangle from (left, top) to (right, bottom); texture v = 0 lies along top.
     */
    public void setRect(float left, float top, float right, float bottom) {
        setCorners(left, top, left, bottom, right, bottom, right, top);
    }

    /**
     * Any four corners in fan order.
     */
    public void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        vertices.position(0);
        vertices.put(new float[]{x1, y1, x2, y2, x3, y3, x4, y4});
        vertices.position(0);
    }

    /**
     * Texture coordinates in the same corner order as setRect.
     */
    public void setTexRect(float u0, float v0, float u1, float v1) {
        texCoords.position(0);
        texCoords.put(new float[]{u0, v0, u0, v1, u1, v1, u1, v0});
        texCoords.position(0);
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getTexCoords() {
        return texCoords;
    }

    public int getVertexCount() {
        return VERTEX_COUNT;
    }
}
