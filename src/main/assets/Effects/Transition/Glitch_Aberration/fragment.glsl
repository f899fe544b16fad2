precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Aberration: the colour channels split sideways by an amount that jumps from band to band,
// strongest at the midpoint, where the cut to the incoming clip happens.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float band = hash(vec2(floor(uv.y * 20.0), floor(p * 24.0)));
    float o = 0.05 * sin(3.14159265 * p) * (0.4 + 0.6 * band);
    vec2 q = vec2(uv.x + (band - 0.5) * 0.04 * sin(3.14159265 * p), uv.y);
    float r = p < 0.5 ? texture2D(u_texture0, q + vec2(o, 0.0)).r : texture2D(u_texture1, q + vec2(o, 0.0)).r;
    vec4 g = p < 0.5 ? texture2D(u_texture0, q) : texture2D(u_texture1, q);
    float bl = p < 0.5 ? texture2D(u_texture0, q - vec2(o, 0.0)).b : texture2D(u_texture1, q - vec2(o, 0.0)).b;
    gl_FragColor = vec4(r, g.g, bl, 1.0);
}
