precision mediump float;
uniform sampler2D u_texture0;
// RGBA, 0..1: the colour the title's picture is drawn in (white leaves it as it is)
uniform vec4 u_textColor;
varying vec2 v_texCoords;
void main() {
    gl_FragColor = texture2D(u_texture0, v_texCoords) * u_textColor;
}
