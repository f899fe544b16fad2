precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Mirror: the incoming clip slides in from both sides at once, its left half from the left and
// its right half from the right, meeting in the middle.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float e = p * p * (3.0 - 2.0 * p);
    float cover = 0.5 * e;
    bool left = uv.x < 0.5;
    vec2 q = vec2(left ? uv.x + 0.5 - cover : uv.x - 0.5 + cover, uv.y);
    bool incoming = left ? uv.x < cover : uv.x > 1.0 - cover;
    gl_FragColor = incoming ? texture2D(u_texture1, q) : texture2D(u_texture0, uv);
}
