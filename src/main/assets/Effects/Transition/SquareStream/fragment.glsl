precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Square stream: small squares of the incoming clip stream in from the right, column by column
// in a staggered line (lower rows first), each sliding into its own place.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 g = uv * vec2(10.0, 6.0);
    vec2 cell = floor(g);
    float start = (9.0 - cell.x + cell.y * 0.7) / 14.0;
    float t = clamp((p - 0.6 * start) / 0.4, 0.0, 1.0);
    vec2 l = fract(g) - vec2(1.0 - t, 0.0);
    bool inside = t > 0.0 && l.x >= 0.0 && l.x <= 1.0;
    gl_FragColor = inside ? texture2D(u_texture1, (cell + l) / vec2(10.0, 6.0)) : texture2D(u_texture0, uv);
}
