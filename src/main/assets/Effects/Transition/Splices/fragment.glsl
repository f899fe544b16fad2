precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Splices: the incoming clip drops in as STRIPS upright strips, each starting a little after the
// one on its left.
const float STRIPS = 8.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float i = floor(uv.x * STRIPS);
    float t = clamp(p * 2.0 - i / STRIPS, 0.0, 1.0);
    float e = t * t * (3.0 - 2.0 * t);
    vec2 q = vec2(uv.x, uv.y + 1.0 - e);
    gl_FragColor = q.y <= 1.0 ? texture2D(u_texture1, q) : texture2D(u_texture0, uv);
}
