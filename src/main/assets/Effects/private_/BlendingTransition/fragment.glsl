precision mediump float;
uniform sampler2D u_texture0;   // what lies below
uniform sampler2D u_texture1;   // the clip blended over it
varying vec2 v_texCoords;
// The upper clip laid over the lower one by its own alpha.
void main() {
    vec4 below = texture2D(u_texture0, v_texCoords);
    vec4 above = texture2D(u_texture1, v_texCoords);
    gl_FragColor = vec4(mix(below.rgb, above.rgb, above.a), max(below.a, above.a));
}
