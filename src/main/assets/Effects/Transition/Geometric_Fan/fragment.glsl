precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Fan: the incoming clip opens like a fan from the middle of the bottom edge, both ways from
// straight up.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = uv - vec2(0.5, 0.0);
    gl_FragColor = abs(atan(d.x, d.y)) < p * 1.58 ? b : a;
}
