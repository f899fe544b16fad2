precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Flip: the picture turns about its vertical centre line; the outgoing clip narrows to an edge
// and the incoming one widens from it.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float w = max(abs(cos(3.14159265 * p)), 0.0001);
    vec2 q = vec2((uv.x - 0.5) / w + 0.5, uv.y);
    vec4 c = p < 0.5 ? texture2D(u_texture0, q) : texture2D(u_texture1, q);
    gl_FragColor = (q.x < 0.0 || q.x > 1.0) ? vec4(0.0, 0.0, 0.0, 1.0) : c;
}
