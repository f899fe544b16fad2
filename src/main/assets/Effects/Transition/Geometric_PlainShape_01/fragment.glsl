precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Shape: the incoming clip shows through a regular polygon of SIDES sides (0: a circle) that
// grows from the centre until it covers the picture, turning by TURN radians on the way, its
// edge blended over SOFT.
const float SIDES = 0.0;
const float SOFT = 0.0;
const float TURN = 0.0;
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = (uv - 0.5) * 2.0;
    float ang = atan(d.y, d.x) - TURN * p;
    float r = length(d);
    if (SIDES > 0.5) {
        float sector = 6.2831853 / SIDES;
        r *= cos(mod(ang, sector) - 0.5 * sector) / cos(0.5 * sector);
    }
    float size = p * (2.9 + SOFT);
    gl_FragColor = mix(b, a, smoothstep(size - SOFT - 0.001, size, r));
}
