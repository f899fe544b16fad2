precision mediump float;
uniform sampler2D u_texture0;
uniform float uColorStrength;   // 0..1: how far the skin tone is lifted and warmed
uniform float uSmoothStrength;  // 0..1: how much of the smoothed picture is used
varying vec2 v_texCoords;
// A small edge-preserving blur: neighbours count by how close their colour is to the centre's,
// so flat skin is smoothed and edges stay sharp.
void main() {
    vec4 center = texture2D(u_texture0, v_texCoords);
    vec3 sum = center.rgb;
    float weights = 1.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec3 c = texture2D(u_texture0, v_texCoords + vec2(float(x), float(y)) * 0.002).rgb;
            vec3 d = c - center.rgb;
            float w = exp(-dot(d, d) * 40.0);
            sum += c * w;
            weights += w;
        }
    }
    vec3 rgb = mix(center.rgb, sum / weights, uSmoothStrength);
    rgb = mix(rgb, min(rgb * vec3(1.06, 1.03, 1.0) + 0.03, 1.0), uColorStrength);
    gl_FragColor = vec4(rgb, center.a);
}
