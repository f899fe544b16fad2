#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// The preset's grade (ParameterList.xml): an added brightness, a contrast factor around mid grey,
// a saturation factor and a multiplier for each channel.
uniform float uBrightness;
uniform float uContrast;
uniform float uSaturation;
uniform float uTintR;
uniform float uTintG;
uniform float uTintB;
void main() {
    vec4 color = texture2D(u_texture0, v_texCoords);
    vec3 rgb = (color.rgb + uBrightness - 0.5) * uContrast + 0.5;
    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(luma), rgb, uSaturation) * vec3(uTintR, uTintG, uTintB);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
