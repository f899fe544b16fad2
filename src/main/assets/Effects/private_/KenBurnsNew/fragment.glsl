precision mediump float;
uniform sampler2D u_texture0;
// left, top, right, bottom of the part of the frame shown, 0..1, moved by the ROI's key frames
uniform vec4 ROI;
varying vec2 v_texCoords;
// The region of interest stretched over the whole output: a crop and zoom that follows the key frames.
void main() {
    gl_FragColor = texture2D(u_texture0, mix(ROI.xy, ROI.zw, v_texCoords));
}
