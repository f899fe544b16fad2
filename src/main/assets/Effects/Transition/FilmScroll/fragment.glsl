precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Film scroll: both pictures move up as on a film strip, the incoming one following from below
// (y grows upward in the frame buffer textures).
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float y = uv.y - p;
    gl_FragColor = y >= 0.0 ? texture2D(u_texture0, vec2(uv.x, y)) : texture2D(u_texture1, vec2(uv.x, y + 1.0));
}
