precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Two triangles: the incoming clip, cut along its diagonal, slides in as two triangles, the
// upper left one from the top left corner and the lower right one from the bottom right (y
// grows upward).
bool inside(vec2 q) {
    return q.x >= 0.0 && q.x <= 1.0 && q.y >= 0.0 && q.y <= 1.0;
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec2 q1 = uv - (1.0 - p) * vec2(-1.0, 1.0);
    vec2 q2 = uv - (1.0 - p) * vec2(1.0, -1.0);
    if (inside(q1) && q1.y >= q1.x) {
        gl_FragColor = texture2D(u_texture1, q1);
    } else if (inside(q2) && q2.y < q2.x) {
        gl_FragColor = texture2D(u_texture1, q2);
    } else {
        gl_FragColor = texture2D(u_texture0, uv);
    }
}
