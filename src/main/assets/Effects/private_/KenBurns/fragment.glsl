precision mediump float;
uniform sampler2D u_texture0;
uniform float u_progress;       // 0 to 1 through the clip
uniform float translateOption;  // its ones digit: one of ten pan directions round the circle (portrait frames add 10)
uniform float translate;        // how far the window pans by the end
uniform float scaleOffset;      // the part of the frame shown at the start (1 is all of it)
uniform float scaleRange;       // what the clip adds to it by the end
varying vec2 v_texCoords;
// Ken Burns: a window of the frame that zooms and pans as the clip plays.
void main() {
    float p = clamp(u_progress, 0.0, 1.0);
    float scale = clamp(scaleOffset + scaleRange * p, 0.05, 1.0);
    float angle = translateOption * 0.6283185;
    // The pan stops where the window would leave the frame.
    vec2 shift = clamp(vec2(cos(angle), sin(angle)) * translate * p, -0.5 * (1.0 - scale), 0.5 * (1.0 - scale));
    gl_FragColor = texture2D(u_texture0, 0.5 + (v_texCoords - 0.5) * scale + shift);
}
