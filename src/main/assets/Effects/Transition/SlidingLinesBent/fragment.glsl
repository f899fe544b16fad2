precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Sliding lines, bent: twelve rows of the incoming clip slide in from the left, alternate rows
// a little later, their leading edge bowed along a curve.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float row = floor(uv.y * 12.0);
    float lag = 0.25 * mod(row, 2.0);
    float edge = (p * (1.0 + lag) - lag) * 1.3 - 0.15 * sin(3.14159265 * fract(uv.y * 12.0));
    gl_FragColor = uv.x < edge ? texture2D(u_texture1, vec2(uv.x + 1.0 - clamp(edge, 0.0, 1.0), uv.y)) : texture2D(u_texture0, uv);
}
