precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Blizzard: driving snow thickens and whitens the picture up to the midpoint, hiding the change
// from the outgoing to the incoming clip, then clears.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    float storm = sin(3.14159265 * p);
    float snow = 0.0;
    for (int i = 0; i < 3; i++) {
        float layer = float(i);
        vec2 g = uv * (20.0 + layer * 15.0) + vec2(p * 3.0 * (layer + 1.0), p * 12.0);
        vec2 cell = floor(g);
        vec2 f = fract(g) - (0.2 + 0.6 * vec2(hash(cell), hash(cell + 7.0)));
        snow += step(hash(cell + 3.0), 0.9 * storm) * (1.0 - smoothstep(0.05, 0.12, length(f)));
    }
    vec3 c = mix(a.rgb, b.rgb, smoothstep(0.4, 0.6, p));
    c = mix(c, vec3(1.0), 0.5 * storm);
    gl_FragColor = vec4(clamp(c + snow, 0.0, 1.0), 1.0);
}
