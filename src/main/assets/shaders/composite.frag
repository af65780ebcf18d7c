// The scene (unit 0) plus its bloom (unit 1), with a CRT look: faint scan lines, flicker, vignette.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_bloom;
uniform float u_bloomStrength;
uniform float u_time;
uniform vec2 u_res;

void main() {
    vec3 c = texture2D(u_texture, v_texCoords).rgb + texture2D(u_bloom, v_texCoords).rgb * u_bloomStrength;
    float scan = 0.93 + 0.07 * sin(v_texCoords.y * u_res.y * 3.14159);
    float flicker = 0.985 + 0.015 * sin(u_time * 47.0);
    vec2 d = v_texCoords - 0.5;
    float vignette = 1.0 - dot(d, d) * 0.7;
    gl_FragColor = vec4(c * scan * flicker * vignette, 1.0);
}
