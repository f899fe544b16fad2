precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Shove: the incoming clip enters from the right and pushes the outgoing one off to the left.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float x = uv.x + p;
    gl_FragColor = x < 1.0 ? texture2D(u_texture0, vec2(x, uv.y)) : texture2D(u_texture1, vec2(x - 1.0, uv.y));
}
