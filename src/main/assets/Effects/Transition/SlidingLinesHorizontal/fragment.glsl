precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Horizontal sliding lines: the incoming clip slides in as eight horizontal strips, alternately
// from the left and from the right.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    bool fromLeft = mod(floor(uv.y * 8.0), 2.0) < 1.0;
    bool incoming = fromLeft ? uv.x < p : uv.x > 1.0 - p;
    vec2 src = fromLeft ? vec2(uv.x + 1.0 - p, uv.y) : vec2(uv.x - 1.0 + p, uv.y);
    gl_FragColor = incoming ? texture2D(u_texture1, src) : texture2D(u_texture0, uv);
}
