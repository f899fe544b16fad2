precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Glow: the picture brightens toward white, most at the midpoint, where the outgoing clip gives
// way to the incoming one.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec4 c = mix(a, b, smoothstep(0.4, 0.6, p));
    gl_FragColor = vec4(mix(c.rgb, vec3(1.0), 0.85 * sin(3.14159265 * p)), 1.0);
}
