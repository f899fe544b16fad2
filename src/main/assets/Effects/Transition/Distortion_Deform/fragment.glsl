precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Deform: the picture is bent by crossing waves that swell to the midpoint and die away,
// while the outgoing clip dissolves into the incoming one.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float k = sin(3.14159265 * p);
    vec2 q = uv + 0.04 * k * vec2(sin(uv.y * 12.0 + p * 6.0), sin(uv.x * 10.0 - p * 6.0));
    gl_FragColor = mix(texture2D(u_texture0, q), texture2D(u_texture1, q), smoothstep(0.3, 0.7, p));
}
