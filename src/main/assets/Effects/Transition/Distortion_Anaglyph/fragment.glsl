precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Anaglyph: the red channel and the green-blue channels drift apart sideways, widest at the
// midpoint, where the outgoing clip gives way to the incoming one.
vec4 pick(vec2 q, float p) {
    return mix(texture2D(u_texture0, q), texture2D(u_texture1, q), smoothstep(0.4, 0.6, p));
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float o = 0.03 * sin(3.14159265 * p);
    float red = pick(uv - vec2(o, 0.0), p).r;
    vec4 c = pick(uv + vec2(o, 0.0), p);
    gl_FragColor = vec4(red, c.g, c.b, 1.0);
}
