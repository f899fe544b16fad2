precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Paper tear: the outgoing clip is torn away along a jagged edge, with a strip of white paper
// at the tear, that sweeps across the picture in the direction ANGLE (radians) and leaves the
// incoming clip behind.
const float ANGLE = 0.6283;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 dir = vec2(cos(ANGLE), sin(ANGLE));
    vec2 q = uv - 0.5;
    float along = dot(q, dir);
    float across = dot(q, vec2(-dir.y, dir.x));
    float jag = 0.05 * hash(vec2(floor(across * 30.0), ANGLE)) + 0.06 * abs(fract(across * 14.0) - 0.5);
    float edge = -0.8 + 1.7 * p - along - jag;
    gl_FragColor = edge > 0.0 ? b : (edge > -0.015 ? vec4(0.96, 0.95, 0.92, 1.0) : a);
}
