precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Star: the incoming clip shows in a five-pointed star, one point up, that grows from the
// centre until it covers the frame.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 d = uv - 0.5;
    float angle = atan(d.y, d.x) - 1.5708;
    float edge = p * 1.42 * (0.75 + 0.25 * cos(5.0 * angle));
    gl_FragColor = length(d) < edge ? b : a;
}
