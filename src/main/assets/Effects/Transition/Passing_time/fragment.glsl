precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Sweep: the incoming clip is uncovered by BLADES hands turning clockwise about the centre from
// straight up, as on a clock face.
const float BLADES = 1.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = uv - 0.5;
    float turn = atan(d.x, d.y) / 6.2831853 + 0.5;
    gl_FragColor = fract(turn * BLADES + 0.5) < p ? b : a;
}
