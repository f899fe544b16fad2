#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// 0..100: how much the skin is brightened.
uniform int uColorStrength;
// 0..100: how far the picture moves toward its blur.
uniform int uSmoothStrength;
// Two steps to the neighbouring samples; the handler passes no picture size.
const vec2 texel = vec2(2.0 / 720.0, 2.0 / 720.0);
void main() {
    vec4 color = texture2D(u_texture0, v_texCoords);
    vec3 blur = (texture2D(u_texture0, v_texCoords + vec2(texel.x, 0.0)).rgb
            + texture2D(u_texture0, v_texCoords - vec2(texel.x, 0.0)).rgb
            + texture2D(u_texture0, v_texCoords + vec2(0.0, texel.y)).rgb
            + texture2D(u_texture0, v_texCoords - vec2(0.0, texel.y)).rgb
            + color.rgb) * 0.2;
    vec3 rgb = mix(color.rgb, blur, float(uSmoothStrength) / 100.0);
    rgb += (1.0 - rgb) * (float(uColorStrength) / 500.0);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
