#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// The turn of the hue in degrees, -180..180.
uniform int uDegree;
void main() {
    vec4 color = texture2D(u_texture0, v_texCoords);
    // Turns the chroma (I, Q) of YIQ around the luma axis, which keeps the brightness.
    vec3 yiq = mat3(0.299, 0.596, 0.211,
                    0.587, -0.274, -0.523,
                    0.114, -0.322, 0.312) * color.rgb;
    float angle = radians(float(uDegree));
    float c = cos(angle);
    float s = sin(angle);
    yiq.yz = vec2(yiq.y * c - yiq.z * s, yiq.y * s + yiq.z * c);
    vec3 rgb = mat3(1.0, 1.0, 1.0,
                    0.956, -0.272, -1.106,
                    0.621, -0.647, 1.703) * yiq;
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
