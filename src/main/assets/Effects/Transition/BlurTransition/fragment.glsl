precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Blur across: both pictures blur most at the midpoint, where the outgoing one gives way to the
// incoming one.
vec4 blur(sampler2D tex, vec2 uv, float r) {
    vec4 sum = vec4(0.0);
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            sum += texture2D(tex, uv + vec2(float(i), float(j)) * r);
        }
    }
    return sum / 25.0;
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float r = 0.006 * sin(3.14159265 * p);
    gl_FragColor = mix(blur(u_texture0, uv, r), blur(u_texture1, uv, r), smoothstep(0.3, 0.7, p));
}
