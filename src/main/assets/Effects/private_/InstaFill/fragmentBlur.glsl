precision mediump float;
uniform sampler2D u_texture0;
uniform float iDegree;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
varying vec2 v_texCoords;
// One axis of a separable 9-tap gaussian; the pass sets the offset of the other axis to 0.
// iDegree is the blur radius in texel offsets; the taps spread over it.
void main() {
    vec2 step = vec2(texelWidthOffset, texelHeightOffset) * max(iDegree, 0.0) / 4.0;
    vec4 sum = texture2D(u_texture0, v_texCoords) * 0.2270270270;
    sum += texture2D(u_texture0, v_texCoords + step * 1.3846153846) * 0.3162162162;
    sum += texture2D(u_texture0, v_texCoords - step * 1.3846153846) * 0.3162162162;
    sum += texture2D(u_texture0, v_texCoords + step * 3.2307692308) * 0.0702702703;
    sum += texture2D(u_texture0, v_texCoords - step * 3.2307692308) * 0.0702702703;
    gl_FragColor = sum;
}
