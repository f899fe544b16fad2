precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Magnify: the outgoing picture is magnified from the centre while the incoming one, magnified,
// settles back to its size, crossing at the midpoint.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 ma = texture2D(u_texture0, (uv - 0.5) / (1.0 + 2.0 * p) + 0.5);
    vec4 mb = texture2D(u_texture1, (uv - 0.5) / (1.0 + 2.0 * (1.0 - p)) + 0.5);
    gl_FragColor = mix(ma, mb, smoothstep(0.35, 0.65, p));
}
