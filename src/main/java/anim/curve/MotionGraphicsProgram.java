/*
 * An Effect subclass that supplies one fixed GLSL vertex and fragment shader pair for any
 * requested name. It also holds a renderer and a timestamp that callers set and read back.
 */
package anim.curve;

import app.effect2.Effect;

public class MotionGraphicsProgram extends Effect {
    /**
     * The vertex position is multiplied as P * V * M * position, so the model matrix is applied
     * first and the projection last.
     */
    public static String vertexShaderCode =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texCoords;\n" +

        "uniform mat4 u_MMatrix;\n" +
        "uniform mat4 u_VMatrix;\n" +
        "uniform mat4 u_PMatrix;\n" +

        "varying vec2 v_texCoords;\n" +

        "void main()\n" +
        "{\n" +
        "    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n" +
        "    v_texCoords = a_texCoords;\n" +
        "}";

    /**
     * Divides RGB by alpha to turn premultiplied color into straight color. For example, (0.25,
     * 0.25, 0.25, 0.5) becomes (0.5, 0.5, 0.5, 0.5). Pixels with zero alpha skip the division,
     * which avoids dividing by zero.
     */
    public static String fragmentShaderCode =
        "uniform sampler2D u_texture0;\n" +
        "\n" +
        "precision mediump float;\n"+
        "varying vec2 v_texCoords;\n"+
        "\n" +
        "void main(){\n" +
        "    vec4 color = texture2D(u_texture0, v_texCoords);\n" +
        "    if (color.a > 0.0) color.rgb /= color.a;\n" +
        "    gl_FragColor = color;\n" +
        "}";

    public Renderer renderer;
    public long timeStamp;

    public MotionGraphicsProgram() {
        super("MotionGraphicsGLFX", "0", "private_", null, null, null, null, null, null, null, null, false);
    }

    /**
     * The name argument is ignored, and the same source is returned for every name.
     */
    @Override
    public String getFragmentShaderCode(String name) {
        return fragmentShaderCode;
    }

    @Override
    public String getVertexShaderCode(String name) {
        return vertexShaderCode;
    }

    public Renderer getEffectRenderer() {
        return renderer;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setEffectRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }

    @Override
    public String getLocalizedName() {
        return "MotionGraphicsGLFX";
    }
}
