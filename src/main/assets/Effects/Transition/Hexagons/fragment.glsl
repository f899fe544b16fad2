precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Hexagons: a honeycomb of hexagons, each growing from its centre, shows the incoming clip
// until the cells meet.
const vec2 HEX = vec2(1.0, 1.7320508);
// The offset from the nearest hexagon centre (xy) and that centre's cell (zw).
vec4 hexCell(vec2 q) {
    vec4 c = floor(vec4(q, q - vec2(0.5, 1.0)) / HEX.xyxy) + 0.5;
    vec4 h = vec4(q - c.xy * HEX, q - (c.zw + 0.5) * HEX);
    return dot(h.xy, h.xy) < dot(h.zw, h.zw) ? vec4(h.xy, c.xy) : vec4(h.zw, c.zw + 0.5);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec4 h = hexCell(uv * 6.0);
    vec2 d = abs(h.xy);
    gl_FragColor = max(dot(d, HEX * 0.5), d.x) <= 0.5 * p ? b : a;
}
