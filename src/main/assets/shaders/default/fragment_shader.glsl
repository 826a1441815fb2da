// Premultiplied texture scaled by opacity.
precision mediump float;
uniform sampler2D u_texture0;
uniform float u_opacity;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(u_texture0, v_texCoord) * u_opacity;
}
