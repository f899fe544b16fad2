precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Chevron wipe: the incoming clip wipes in along DIR behind an edge bent back by BEND on both
// sides of the middle (0: a straight edge; more: an arrowhead pointing the way it moves).
const vec2 DIR = vec2(-1.0, 1.0);
const float BEND = 0.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 dir = normalize(DIR);
    vec2 q = uv - 0.5;
    float along = dot(q, dir) + BEND * abs(dot(q, vec2(-dir.y, dir.x)));
    gl_FragColor = along < -0.72 + (1.44 + 0.5 * BEND) * p ? b : a;
}
