precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Sift: the outgoing clip dissolves into the incoming one through smooth noise SCALE cells
// across, the lowest values first, with a soft edge.
const float SCALE = 6.0;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
// Smooth value noise: the hashes of the four corners around x, blended.
float noise(vec2 x) {
    vec2 i = floor(x);
    vec2 f = fract(x);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + 1.0), f.x), f.y);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float n = 0.6 * noise(uv * SCALE) + 0.4 * noise(uv * SCALE * 3.0);
    gl_FragColor = mix(a, b, smoothstep(n - 0.1, n, p * 1.2 - 0.1));
}
