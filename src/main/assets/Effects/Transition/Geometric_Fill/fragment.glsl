precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Fill: the incoming clip rises from the bottom like a filling liquid, its surface waving.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float level = p * 1.1 - 0.05 + 0.04 * sin(uv.x * 18.85 + p * 6.2832);
    gl_FragColor = uv.y < level ? b : a;
}
