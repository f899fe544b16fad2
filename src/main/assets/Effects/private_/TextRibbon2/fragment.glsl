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
// Ribbon: a waving band of colour runs behind the letters, unrolling from the left with the
// progress; the variants differ by the band's colour.
const vec3 RIBBON = vec3(0.1, 0.35, 0.9);
void main() {
    vec2 uv = v_texCoords;
    vec4 text = texture2D(u_texture0, uv);
    float centre = 0.5 + 0.04 * sin(uv.x * 12.566);
    float band = 1.0 - smoothstep(0.14, 0.16, abs(uv.y - centre));
    band *= step(uv.x, clamp(u_progress, 0.0, 1.0));
    vec3 shade = RIBBON * (0.8 + 0.2 * cos((uv.y - centre) * 20.0));
    gl_FragColor = vec4(mix(shade * band, text.rgb, text.a), max(text.a, band));
}
