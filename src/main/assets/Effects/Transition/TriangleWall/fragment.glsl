precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Triangle wall: the picture is a wall of triangles that turn, one by one from left to right
// with a little randomness, to the incoming clip.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 g = uv * 8.0;
    vec2 cell = floor(g);
    vec2 f = fract(g);
    float upper = f.y > f.x ? 1.0 : 0.0;
    float turn = (cell.x + 0.5 * upper) / 8.0 * 0.7 + 0.3 * hash(cell + vec2(upper * 13.0, 0.0));
    gl_FragColor = turn < p ? b : a;
}
