#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// How far the effect has come, 0 to 1 (moved by key frames when a title sets them).
uniform float u_progress;
// Neon: the letters' outline glows in a cyan halo and their core burns white.
const vec3 GLOW = vec3(0.1, 0.9, 1.0);
void main() {
    vec4 text = texture2D(u_texture0, v_texCoords);
    float halo = 0.0;
    for (int i = 0; i < 8; i++) {
        float a = float(i) * 0.785398;
        vec2 d = vec2(cos(a), sin(a));
        halo += texture2D(u_texture0, v_texCoords + d * 0.006).a;
        halo += 0.5 * texture2D(u_texture0, v_texCoords + d * 0.014).a;
    }
    halo = clamp(halo / 12.0, 0.0, 1.0) * clamp(u_progress, 0.0, 1.0);
    vec3 core = mix(text.rgb, vec3(1.0), 0.6);
    float alpha = max(text.a, halo);
    gl_FragColor = vec4(mix(GLOW * halo, core, text.a), alpha);
}
