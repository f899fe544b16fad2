precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Dancing squares: a six by six grid of squares of the incoming clip grows in each cell, every
// square bobbing up and down on its own beat until they fill their cells.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 cell = floor(uv * 6.0);
    float h = hash(cell);
    vec2 d = fract(uv * 6.0) - 0.5 - vec2(0.0, 0.2 * sin(6.2831853 * (p * 2.0 + h)) * (1.0 - p));
    float size = clamp(p * 1.4 - 0.4 * h, 0.0, 1.0) * 0.5;
    gl_FragColor = max(abs(d.x), abs(d.y)) <= size ? b : a;
}
