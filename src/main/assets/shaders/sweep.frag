// The sweep on the quad spanning the range: a bright beam at u_angle (compass radians, 0 north,
// clockwise) with a tail fading behind it; nothing outside the range circle.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform vec3 u_color;
uniform float u_angle;

void main() {
    vec2 p = vec2(v_texCoords.x * 2.0 - 1.0, 1.0 - v_texCoords.y * 2.0);
    if (length(p) > 1.0) discard;
    float behind = mod(u_angle - atan(p.x, p.y), 6.2831853);
    float tail = exp(-behind * 2.2);
    float beam = 1.0 - smoothstep(0.0, 0.03, behind);
    gl_FragColor = vec4(u_color * (tail + beam * 1.5), 1.0);
}
