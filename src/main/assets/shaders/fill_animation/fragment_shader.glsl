// The filled layer inside a circle around the seed that grows with progress, the old pixels
// outside it.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_texture0;   // before the fill
uniform sampler2D u_texture1;   // after the fill
uniform vec2 u_origin;
uniform float u_fillValue;
uniform float u_progress;
varying vec2 v_texCoord;
varying vec2 v_pixel;

void main() {
    float radius = u_fillValue * u_progress;
    float t = 1.0 - smoothstep(radius - 1.0, radius + 1.0, distance(v_pixel, u_origin));
    gl_FragColor = mix(texture2D(u_texture0, v_texCoord), texture2D(u_texture1, v_texCoord), t);
}
