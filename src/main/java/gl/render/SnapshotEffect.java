package gl.render;

import app.effect2.Effect;

/**
 * The effect of a cut's first pass: its picture through one quad, cropped to the decoded frame's
 * visible part and turned by the clip's rotation ({@link CropRotateRenderHandler}). The compiler
 * adds the crop, rotation and size parameters; the shaders are built in, since this pass belongs
 * to the engine rather than to the effect library in the assets.
 */
public class SnapshotEffect extends Effect {

    static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoords;\n"
            + "uniform mat4 u_PMatrix;\n"
            + "uniform mat4 u_VMatrix;\n"
            + "uniform mat4 u_MMatrix;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n"
            + "    v_texCoords = a_texCoords;\n"
            + "}\n";

    static final String FRAGMENT_SHADER =
            "#ifdef INPUT_IS_OES_TEXTURE\n"
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture0;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "uniform sampler2D u_texture0;\n"
            + "#endif\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture0, v_texCoords);\n"
            + "}\n";

    public SnapshotEffect() {
        super("Snapshot", "0", "private_", null, null, null, CropRotateRenderHandler.class,
                null, null, null, null, true);
    }

    @Override
    public String getVertexShaderCode(String fileName) {
        return VERTEX_SHADER;
    }

    @Override
    public String getFragmentShaderCode(String fileName) {
        return FRAGMENT_SHADER;
    }
}
