precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Peeling lines: the outgoing picture peels off to the left as ten horizontal strips, the top
// strip first and each lower one a little later, uncovering the incoming clip (y grows upward).
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float row = floor(uv.y * 10.0);
    float t = clamp((p - (9.0 - row) * 0.05) / 0.5, 0.0, 1.0);
    float x = uv.x + t;
    gl_FragColor = x < 1.0 ? texture2D(u_texture0, vec2(x, uv.y)) : texture2D(u_texture1, uv);
}
