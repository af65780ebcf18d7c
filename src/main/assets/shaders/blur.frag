// One separable Gaussian blur pass along u_dir (a texel offset), 9 taps through linear sampling.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_dir;

void main() {
    vec3 s = texture2D(u_texture, v_texCoords).rgb * 0.2270270;
    s += (texture2D(u_texture, v_texCoords + u_dir * 1.3846154).rgb
        + texture2D(u_texture, v_texCoords - u_dir * 1.3846154).rgb) * 0.3162162;
    s += (texture2D(u_texture, v_texCoords + u_dir * 3.2307692).rgb
        + texture2D(u_texture, v_texCoords - u_dir * 3.2307692).rgb) * 0.0702703;
    gl_FragColor = vec4(s, 1.0);
}
