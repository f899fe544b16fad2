precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Glitch: bands of the picture jump sideways by a noise that changes every few frames, the
// colour channels split apart by up to SPLIT and static shows through, strongest at the
// midpoint, where the cut to the incoming clip happens.
const float SPLIT = 0.01;
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    float k = sin(3.14159265 * p);
    float step24 = floor(p * 24.0);
    float band = hash(vec2(floor(uv.y * 18.0), step24));
    vec2 q = vec2(fract(uv.x + k * 0.2 * (band - 0.5) * step(0.6, band)), uv.y);
    vec2 o = vec2(SPLIT * k, 0.0);
    vec4 c = p < 0.5
            ? vec4(texture2D(u_texture0, q + o).r, texture2D(u_texture0, q).g, texture2D(u_texture0, q - o).b, 1.0)
            : vec4(texture2D(u_texture1, q + o).r, texture2D(u_texture1, q).g, texture2D(u_texture1, q - o).b, 1.0);
    float grain = hash(floor(uv * 240.0) + step24);
    gl_FragColor = vec4(mix(c.rgb, vec3(grain), 0.35 * k * step(0.8, band)), 1.0);
}
