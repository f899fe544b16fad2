precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Sparkle: the clips cross-dissolve under bright points that flare up and die away, most of
// them about the midpoint; SEED picks where the points fall.
const float SEED = 5.0;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 cell = floor(uv * 24.0) + SEED * 17.0;
    float h = hash(cell);
    vec2 spot = fract(uv * 24.0) - 0.25 - 0.5 * vec2(hash(cell + 7.0), hash(cell + 11.0));
    float life = clamp(1.0 - abs(p - 0.2 - 0.6 * h) * 6.0, 0.0, 1.0);
    float glow = life * smoothstep(0.25, 0.0, length(spot)) * step(0.6, hash(cell + 3.0));
    vec4 c = mix(a, b, p);
    gl_FragColor = vec4(min(c.rgb + glow, 1.0), c.a);
}
