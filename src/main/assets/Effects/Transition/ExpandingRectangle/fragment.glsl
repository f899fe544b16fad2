precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Expanding rectangle: the incoming clip shows in a rectangle that opens from the centre,
// across twice as fast as up and down.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = abs(uv - 0.5);
    gl_FragColor = (d.x <= 0.5 * min(1.0, 2.0 * p) && d.y <= 0.5 * p) ? b : a;
}
