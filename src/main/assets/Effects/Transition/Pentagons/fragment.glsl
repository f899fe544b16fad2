precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Pentagons: in a four by four grid, each cell shows the incoming clip in a pentagon, one point
// up, that grows from the cell centre until it fills the cell.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = fract(uv * 4.0) - 0.5;
    float sector = mod(atan(d.y, d.x) - 1.5708, 1.2566) - 0.6283;
    gl_FragColor = length(d) * cos(sector) <= 0.71 * p ? b : a;
}
