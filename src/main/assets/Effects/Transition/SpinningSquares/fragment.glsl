precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Spinning squares: in a five by five grid, each cell shows the incoming clip in a square that
// spins half a turn as it grows to fill the cell.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float angle = (1.0 - p) * 3.14159265;
    vec2 d = fract(uv * 5.0) - 0.5;
    vec2 r = vec2(cos(angle) * d.x - sin(angle) * d.y, sin(angle) * d.x + cos(angle) * d.y);
    gl_FragColor = max(abs(r.x), abs(r.y)) <= 0.75 * p ? b : a;
}
