precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Vertical sliding lines: the incoming clip slides in as eight vertical strips, alternately
// from the bottom and from the top.
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    bool fromBottom = mod(floor(uv.x * 8.0), 2.0) < 1.0;
    bool incoming = fromBottom ? uv.y < p : uv.y > 1.0 - p;
    vec2 src = fromBottom ? vec2(uv.x, uv.y + 1.0 - p) : vec2(uv.x, uv.y - 1.0 + p);
    gl_FragColor = incoming ? texture2D(u_texture1, src) : texture2D(u_texture0, uv);
}
