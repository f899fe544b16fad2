#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// -100..100: brightness adds up to half of full scale, contrast scales around mid grey.
uniform int uBrightness;
uniform int uContrast;
// 0..2: 0 is grey, 1 the colour as it is, 2 twice as strong.
uniform float uSaturation;
void main() {
    vec4 color = texture2D(u_texture0, v_texCoords);
    vec3 rgb = color.rgb + float(uBrightness) / 200.0;
    float contrast = float(uContrast) / 100.0;
    // tan maps -1..1 onto a factor 0..inf around 1; kept short of the pole at 1
    rgb = (rgb - 0.5) * tan((min(contrast, 0.99) + 1.0) * 0.785398) + 0.5;
    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(luma), rgb, uSaturation);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
