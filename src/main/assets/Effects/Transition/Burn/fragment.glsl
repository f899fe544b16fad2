precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Burn: the outgoing picture burns away in irregular patches with glowing orange edges, the
// incoming clip showing where it has burnt.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
float noise(vec2 q) {
    vec2 i = floor(q);
    vec2 f = fract(q);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float n = 0.6 * noise(uv * 8.0) + 0.4 * noise(uv * 23.0);
    float front = p * 1.2 - 0.1;
    if (n < front) {
        gl_FragColor = b;
    } else if (n < front + 0.08) {
        gl_FragColor = vec4(mix(vec3(1.0, 0.45, 0.0), a.rgb, (n - front) / 0.08), 1.0);
    } else {
        gl_FragColor = a;
    }
}
