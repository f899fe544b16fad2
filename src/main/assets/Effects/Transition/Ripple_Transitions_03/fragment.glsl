precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Ripple: rings spread from CENTRE and bend the picture, strongest at the midpoint, while the
// outgoing clip dissolves into the incoming one.
const vec2 CENTRE = vec2(1.0, 0.0);
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 d = uv - CENTRE;
    float r = length(d);
    float k = sin(3.14159265 * p);
    vec2 q = uv + (r > 0.0 ? d / r : vec2(0.0)) * 0.03 * k * sin(r * 40.0 - p * 30.0);
    gl_FragColor = mix(texture2D(u_texture0, q), texture2D(u_texture1, q), smoothstep(0.3, 0.7, p));
}
