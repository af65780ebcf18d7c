// Terrain image (red = height, above one half is land): water and land colours, relief from the
// slope in u_ridge, a coastline u_lineW texels wide in u_coast, faded out between the u_fade radii
// (in half sides of the image).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec3 u_land;
uniform vec3 u_water;
uniform vec3 u_ridge;
uniform float u_strength;
uniform vec3 u_coast;
uniform float u_texel;
uniform float u_lineW;
uniform vec2 u_fade;

float landAt(vec2 uv) { return step(0.5, texture2D(u_texture, uv).r); }

void main() {
    vec2 uv = v_texCoords;
    float land = landAt(uv);
    vec2 dx = vec2(u_texel, 0.0);
    vec2 dy = vec2(0.0, u_texel);
    float slope = abs(texture2D(u_texture, uv + dx).r - texture2D(u_texture, uv - dx).r)
        + abs(texture2D(u_texture, uv + dy).r - texture2D(u_texture, uv - dy).r);
    vec3 c = mix(u_water, u_land + u_ridge * u_strength * clamp(slope * 4.0, 0.0, 1.0), land);
    float w = u_lineW * u_texel;
    float around = landAt(uv + vec2(w, 0.0)) + landAt(uv - vec2(w, 0.0))
        + landAt(uv + vec2(0.0, w)) + landAt(uv - vec2(0.0, w));
    c = mix(c, u_coast, step(0.5, abs(around - 4.0 * land)));
    float fade = 1.0 - smoothstep(u_fade.x, u_fade.y, length(uv * 2.0 - 1.0));
    gl_FragColor = vec4(c, fade);
}
