precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Mosaic: the outgoing picture breaks into ever larger blocks; at the midpoint the blocks take
// the incoming picture and shrink back to full detail.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float cells = mix(256.0, 12.0, sin(3.14159265 * p));
    vec2 c = (floor(uv * cells) + 0.5) / cells;
    gl_FragColor = p < 0.5 ? texture2D(u_texture0, c) : texture2D(u_texture1, c);
}
