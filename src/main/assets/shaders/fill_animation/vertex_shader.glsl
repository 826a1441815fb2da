// Positions in pixels, mapped by u_projection.
attribute vec2 a_position;
attribute vec2 a_texCoord;
uniform mat4 u_projection;
varying vec2 v_texCoord;
varying vec2 v_pixel;

void main() {
    v_texCoord = a_texCoord;
    v_pixel = a_position;
    gl_Position = u_projection * vec4(a_position, 0.0, 1.0);
}
