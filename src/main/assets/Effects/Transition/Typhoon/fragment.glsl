precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Typhoon: the picture is twisted about its centre, most at the centre and most at the
// midpoint, where the outgoing clip gives way to the incoming one.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 d = uv - 0.5;
    float turn = 6.0 * sin(3.14159265 * p) * max(0.0, 0.75 - length(d));
    vec2 q = vec2(cos(turn) * d.x - sin(turn) * d.y, sin(turn) * d.x + cos(turn) * d.y) + 0.5;
    gl_FragColor = mix(texture2D(u_texture0, q), texture2D(u_texture1, q), smoothstep(0.4, 0.6, p));
}
