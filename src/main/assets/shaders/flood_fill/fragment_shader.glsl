// Puts the fill colour (or the tile) over the layer where the native fill mask is set.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_texture0;   // layer, premultiplied
uniform sampler2D u_texture1;   // mask: the fill colour where filled, 0 elsewhere
uniform sampler2D u_tile;
uniform int u_tileMode;
uniform vec2 u_tileSize;        // repeats across the layer
uniform vec2 u_tileOffset;
uniform vec4 u_fillColor;       // straight RGBA
uniform vec4 u_seedColor;       // seed pixel as stored
uniform float u_opacity;
uniform float u_hardness;
uniform float u_tolerance;
uniform vec2 u_seed;            // pixels
uniform float u_result;         // farthest filled pixel from the seed
varying vec2 v_texCoord;
varying vec2 v_pixel;

void main() {
    vec4 layer = texture2D(u_texture0, v_texCoord);
    float inside = step(0.5 / 255.0, texture2D(u_texture1, v_texCoord).a)
            * step(distance(v_pixel, u_seed), u_result + 1.0);
    // Below full hardness, pixels fade out as their colour nears the tolerance limit.
    vec4 diff = abs(layer - u_seedColor);
    float d = max(max(diff.r, diff.g), max(diff.b, diff.a));
    float edge = 1.0 - smoothstep(u_tolerance * u_hardness, u_tolerance + 1.0 / 255.0, d) * (1.0 - u_hardness);
    vec4 color = u_tileMode == 1
            ? texture2D(u_tile, v_texCoord * u_tileSize + u_tileOffset)
            : vec4(u_fillColor.rgb * u_fillColor.a, u_fillColor.a);
    float coverage = inside * edge * u_opacity;
    gl_FragColor = color * coverage + layer * (1.0 - color.a * coverage);
}
