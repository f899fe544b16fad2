precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Brush: the incoming clip is painted over the outgoing one by a stroke whose edge is ragged
// (smooth noise, with bristle streaks across it), sweeping in the direction ANGLE (radians).
const float ANGLE = 3.7699;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
// Smooth value noise: the hashes of the four corners around x, blended.
float noise(vec2 x) {
    vec2 i = floor(x);
    vec2 f = fract(x);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + 1.0), f.x), f.y);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 dir = vec2(cos(ANGLE), sin(ANGLE));
    vec2 q = uv - 0.5;
    float along = dot(q, dir);
    float across = dot(q, vec2(-dir.y, dir.x));
    float rag = 0.08 * noise(vec2(across * 12.0, along * 3.0) + ANGLE) + 0.03 * hash(vec2(floor(across * 80.0), ANGLE));
    gl_FragColor = along + rag < -0.8 + 1.75 * p ? b : a;
}
