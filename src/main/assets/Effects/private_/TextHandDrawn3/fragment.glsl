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
// Hand drawn: the letters are filled with pen hatching at an angle and drawn in from the left
// with the progress; the variants differ by the hatching's angle.
const float ANGLE = -0.785398;
void main() {
    vec2 uv = v_texCoords;
    vec4 text = texture2D(u_texture0, uv);
    vec2 dir = vec2(cos(ANGLE), sin(ANGLE));
    float wobble = 0.15 * sin(dot(uv, vec2(-dir.y, dir.x)) * 90.0);
    float stroke = step(0.45, fract(dot(uv, dir) * 80.0 + wobble));
    float drawn = step(uv.x, clamp(u_progress, 0.0, 1.0));
    float ink = text.a * drawn * (0.35 + 0.65 * stroke);
    gl_FragColor = vec4(text.rgb * ink, ink);
}
