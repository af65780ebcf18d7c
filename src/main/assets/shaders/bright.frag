// Bright pass: keeps what is brighter than u_threshold, ramped from the threshold up to full.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_threshold;

void main() {
    vec3 c = texture2D(u_texture, v_texCoords).rgb;
    float peak = max(c.r, max(c.g, c.b));
    gl_FragColor = vec4(c * clamp((peak - u_threshold) / (1.0 - u_threshold), 0.0, 1.0), 1.0);
}
