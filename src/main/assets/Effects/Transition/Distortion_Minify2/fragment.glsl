precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Minify: the outgoing picture shrinks toward the centre, DEPTH times over, leaving black around
// it, while the incoming one shrinks from twice its size to fit, crossing at the midpoint.
const float DEPTH = 6.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 qa = (uv - 0.5) * (1.0 + DEPTH * p) + 0.5;
    vec4 ma = (qa.x < 0.0 || qa.x > 1.0 || qa.y < 0.0 || qa.y > 1.0) ? vec4(0.0, 0.0, 0.0, 1.0) : texture2D(u_texture0, qa);
    vec4 mb = texture2D(u_texture1, (uv - 0.5) / (2.0 - p) + 0.5);
    gl_FragColor = mix(ma, mb, smoothstep(0.35, 0.65, p));
}
