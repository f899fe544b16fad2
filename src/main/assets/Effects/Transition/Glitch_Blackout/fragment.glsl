precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Blackout: the picture cuts to black for the middle fifth of the transition, then to the
// incoming clip.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    gl_FragColor = abs(p - 0.5) < 0.1 ? vec4(0.0, 0.0, 0.0, 1.0) : (p < 0.5 ? a : b);
}
