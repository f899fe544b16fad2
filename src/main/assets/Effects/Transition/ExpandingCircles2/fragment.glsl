precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Expanding shapes: a grid of CELLS cells, in each a shape of the incoming clip grows from the
// cell's centre (a circle where the cell is square, a band where it spans the picture one way)
// until they meet.
const vec2 CELLS = vec2(8.0, 8.0);
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = (fract(uv * CELLS) - 0.5) * step(1.5, CELLS);
    gl_FragColor = length(d) < 0.71 * p ? b : a;
}
