precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Sliding: the outgoing and the incoming clip slide together in the direction DIR, the incoming
// one following straight behind, easing in and out.
const vec2 DIR = vec2(1.0, 0.0);
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float e = p * p * (3.0 - 2.0 * p);
    vec2 q = uv - DIR * e;
    bool inside = q.x >= 0.0 && q.x <= 1.0 && q.y >= 0.0 && q.y <= 1.0;
    gl_FragColor = inside ? texture2D(u_texture0, q) : texture2D(u_texture1, fract(q));
}
