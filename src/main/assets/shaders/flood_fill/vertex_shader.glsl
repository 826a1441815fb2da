// The quad covers the projected rectangle (0,0)-(w,h). Its size is read back from the
// orthographic scale (2/w, 2/h), so the texture coordinates alone give the pixel position.
attribute vec2 a_texCoord;
uniform mat4 u_projection;
varying vec2 v_texCoord;
varying vec2 v_pixel;

void main() {
    vec2 size = 2.0 / abs(vec2(u_projection[0][0], u_projection[1][1]));
    v_texCoord = a_texCoord;
    v_pixel = a_texCoord * size;
    gl_Position = u_projection * vec4(v_pixel, 0.0, 1.0);
}
