precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Evaporate: the outgoing picture breaks into grains GRAIN to the picture that drift upward and
// fade, each at its own time, over the incoming clip.
const vec2 GRAIN = vec2(4.0, 120.0);
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 cell = floor(uv * GRAIN);
    float t = clamp(p * 1.6 - 0.6 * hash(cell), 0.0, 1.0);
    vec4 a = texture2D(u_texture0, uv - vec2(0.0, 0.1 * t));
    vec4 b = texture2D(u_texture1, uv);
    float grain = smoothstep(0.5, 0.5 - 0.5 * t, length(fract(uv * GRAIN) - 0.5));
    gl_FragColor = mix(b, a, (1.0 - t) * mix(1.0, grain, step(0.001, t)));
}
