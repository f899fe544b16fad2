precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Split: the outgoing picture splits down the middle and its halves slide apart to the left and
// right, uncovering the incoming clip.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float h = 0.5 * p;
    if (uv.x < 0.5 - h) {
        gl_FragColor = texture2D(u_texture0, vec2(uv.x + h, uv.y));
    } else if (uv.x > 0.5 + h) {
        gl_FragColor = texture2D(u_texture0, vec2(uv.x - h, uv.y));
    } else {
        gl_FragColor = texture2D(u_texture1, uv);
    }
}
