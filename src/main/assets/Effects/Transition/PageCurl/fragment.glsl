precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Page fold, in two dimensions: a fold line sweeps across the picture in the direction ANGLE
// (radians); the outgoing page beyond it is lifted, showing the incoming clip, and turned over
// onto the near side, its back a pale mirror of the picture. RADIUS bounds how far the turned
// part reaches from the line (a page rolled up rather than laid flat).
const float ANGLE = 0.7854;
const float RADIUS = 2.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 dir = vec2(cos(ANGLE), sin(ANGLE));
    float s = dot(uv - 0.5, dir);
    float line = 0.75 - 1.5 * p;
    vec2 m = uv + 2.0 * (line - s) * dir;
    bool onPage = m.x >= 0.0 && m.x <= 1.0 && m.y >= 0.0 && m.y <= 1.0;
    if (s > line) {
        gl_FragColor = b;
    } else if (onPage && line - s < RADIUS) {
        gl_FragColor = vec4(mix(texture2D(u_texture0, m).rgb, vec3(1.0), 0.6), 1.0);
    } else {
        gl_FragColor = a;
    }
}
