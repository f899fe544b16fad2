precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Seamless zoom: the outgoing picture is magnified toward CENTRE up to four times by the
// midpoint, where the incoming one takes over magnified as much and settles to its own size.
const vec2 CENTRE = vec2(0.5, 0.5);
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float e = p * p * (3.0 - 2.0 * p);
    vec4 a = texture2D(u_texture0, (uv - CENTRE) / (1.0 + 3.0 * e) + CENTRE);
    vec4 b = texture2D(u_texture1, (uv - CENTRE) / (1.0 + 3.0 * (1.0 - e)) + CENTRE);
    gl_FragColor = mix(a, b, smoothstep(0.4, 0.6, p));
}
