#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// 0..100: how much of the detail (the picture less its blur) is added back.
uniform int uDegree;
// One step to the neighbouring samples; the handler passes no picture size.
const vec2 texel = vec2(1.0 / 720.0, 1.0 / 720.0);
void main() {
    vec4 color = texture2D(u_texture0, v_texCoords);
    vec3 blur = (texture2D(u_texture0, v_texCoords + vec2(texel.x, 0.0)).rgb
            + texture2D(u_texture0, v_texCoords - vec2(texel.x, 0.0)).rgb
            + texture2D(u_texture0, v_texCoords + vec2(0.0, texel.y)).rgb
            + texture2D(u_texture0, v_texCoords - vec2(0.0, texel.y)).rgb) * 0.25;
    vec3 rgb = color.rgb + (color.rgb - blur) * (float(uDegree) / 50.0);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
