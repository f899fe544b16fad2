#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
void main() {
    gl_FragColor = texture2D(u_texture0, v_texCoords);
}
