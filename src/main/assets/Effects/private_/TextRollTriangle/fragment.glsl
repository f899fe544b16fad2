#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_texture0;
#else
precision mediump float;
uniform sampler2D u_texture0;
#endif
varying vec2 v_texCoords;
// How far the effect has come, 0 to 1 (moved by key frames when a title sets them).
uniform float u_progress;
// Roll triangle: a band of triangles rolls along the letters with the progress, each triangle
// lighting the letters it covers.
void main() {
    vec2 uv = v_texCoords;
    vec4 text = texture2D(u_texture0, uv);
    vec2 cell = vec2(uv.x * 24.0 - clamp(u_progress, 0.0, 1.0) * 24.0, uv.y * 12.0);
    vec2 f = fract(cell);
    // Each cell splits along its diagonal into two triangles, alternating light and dark.
    float upper = step(f.x, f.y);
    float light = mod(floor(cell.x) + floor(cell.y) + upper, 2.0);
    vec3 colour = text.rgb * (0.7 + 0.5 * light);
    gl_FragColor = vec4(clamp(colour, 0.0, 1.0), text.a);
}
