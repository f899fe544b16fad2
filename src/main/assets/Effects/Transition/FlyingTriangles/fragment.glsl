precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Flying triangles: the picture is cut into triangles (squares halved on the diagonal); those
// of the incoming clip fly into their places from the right, each at its own time, slowing as
// they land.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 g = uv * vec2(8.0, 5.0);
    vec2 cell = floor(g);
    vec2 l = fract(g);
    vec2 tri = vec2(cell.x * 2.0 + step(l.x, l.y), cell.y);
    float t = clamp(p * 1.5 - 0.5 * hash(tri), 0.0, 1.0);
    float off = 1.0 - t * (2.0 - t);
    vec2 lq = vec2(l.x - off, l.y);
    bool inTri = lq.x >= 0.0 && lq.x <= 1.0 && step(lq.x, lq.y) == step(l.x, l.y);
    gl_FragColor = t > 0.0 && inTri ? texture2D(u_texture1, (cell + lq) / vec2(8.0, 5.0)) : texture2D(u_texture0, uv);
}
