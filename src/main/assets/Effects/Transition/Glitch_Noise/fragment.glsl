precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Noise: a burst of television static, thickest at the midpoint, covers the cut from the
// outgoing to the incoming clip.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float n = hash(floor(uv * vec2(320.0, 180.0)) + floor(p * 60.0));
    float amount = 1.0 - smoothstep(0.0, 0.3, abs(p - 0.5));
    vec4 c = p < 0.5 ? a : b;
    gl_FragColor = mix(c, vec4(vec3(n), 1.0), amount);
}
