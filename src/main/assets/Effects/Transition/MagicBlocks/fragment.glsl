precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Tiles, in two dimensions: the picture is cut into GRID tiles, each starting in turn (ORDER:
// 0 all at once, 1 one after the other, 2 in a random order) and either turning about its
// upright axis to show the incoming clip on its back (MODE 0) or shrinking away to nothing over
// the incoming clip (MODE 1).
const vec2 GRID = vec2(5.0, 5.0);
const float ORDER = 2.0;
const float MODE = 0.0;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 cell = floor(uv * GRID);
    vec2 local = fract(uv * GRID);
    float rank = ORDER < 0.5 ? 0.0 : (ORDER < 1.5 ? (cell.x + cell.y * GRID.x) / (GRID.x * GRID.y) : hash(cell));
    float t = clamp((p - 0.5 * rank) / 0.5, 0.0, 1.0);
    if (MODE < 0.5) {
        float w = abs(cos(3.14159265 * t));
        float x = (local.x - 0.5) / max(w, 0.001) + 0.5;
        vec2 q = (cell + vec2(x, local.y)) / GRID;
        gl_FragColor = abs(local.x - 0.5) > 0.5 * w ? vec4(0.0, 0.0, 0.0, 1.0)
                : (t < 0.5 ? texture2D(u_texture0, q) : texture2D(u_texture1, q));
    } else {
        vec2 l = (local - 0.5) / max(1.0 - t, 0.001) + 0.5 + vec2(0.0, t);
        bool inside = l.x >= 0.0 && l.x <= 1.0 && l.y >= 0.0 && l.y <= 1.0;
        gl_FragColor = inside ? texture2D(u_texture0, (cell + l) / GRID) : texture2D(u_texture1, uv);
    }
}
