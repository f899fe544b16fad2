precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Flash: a short white flash at the midpoint covers the cut from the outgoing to the incoming
// clip.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float f = 1.0 - smoothstep(0.0, 0.15, abs(p - 0.5));
    vec4 c = p < 0.5 ? a : b;
    gl_FragColor = vec4(mix(c.rgb, vec3(1.0), f), 1.0);
}
