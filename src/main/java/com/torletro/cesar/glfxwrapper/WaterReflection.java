/*
 * Renders a water reflection whose shader receives a Progress uniform that rises from 0 to 1 every
 * five seconds of playhead time. buildPrograms() chooses preprocessor defines from the orientation
 * angle and from whether an offscreen pre-processing shape exists. rendering() follows the
 * matching path, first drawing through the offscreen pass when that shape is present.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.EffectParam;
import app.effect2.FloatParam;
import gl.render.GLShape;
import gl.render.ProgramRenderHandler;

import java.util.Map;

public class WaterReflection extends ProgramRenderHandler {
    public WaterReflection(Map<String, Object> data) {
        super(data);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build();
        mGLShapeList.add(shape);

        // Registers the parameter that prepare() updates each frame; it is bound to the shader as
        // the uniform named Progress with linear interpolation.
        FloatParam floatParam = new FloatParam(1.0f, 0.0f, 0.0f);
        floatParam.setInterpolation(EffectParam.BindMode.UNIFORM);
        floatParam.setName("fProgress");
        floatParam.setUniformName("Progress");
        floatParam.setInterpolationName(EffectParam.Interpolation.LINEAR.toString());
        mGLFX.addParameter(floatParam);
    }

    @Override
    public void buildPrograms() {
        EffectParam orientationParam = mGLFX.getParameter("orientationAngle");
        mOrientationAngle = 0;
        if (orientationParam != null) {
            mOrientationAngle = ((FloatParam) orientationParam).getValue();
        }

        String addDefines = "";
        // Only exact angles of 90, 180 and 270 get their own define; any other value, including a
        // missing parameter, falls back to ORIENTATION_NONE.
        if (mOrientationAngle == 90f) {
            addDefines = "#define ORIENTATION_90 \n";
        } else if (mOrientationAngle == 180f) {
            addDefines = "#define ORIENTATION_180 \n";
        } else if (mOrientationAngle == 270f) {
            addDefines = "#define ORIENTATION_270 \n";
        } else {
            addDefines = "#define ORIENTATION_NONE \n";
        }

        // HAS_OFFSCREEN_TEXTURE tells the shader its input comes from the offscreen pass, using
        // the same test rendering() uses to pick its path.
        if (mPreProcessingShape != GLShape.INSTANCE) {
            addDefines = "#define HAS_OFFSCREEN_TEXTURE \n" + addDefines;
        } else {
            addDefines = "" + addDefines;
        }

        buildPrograms(
                new ShaderSource("vertex", "", "fragment", addDefines),
                new ShaderSource("vertex", "fragment_pre_process")
        );
    }

    @Override
    public void prepare(Map<String, Object> data) {
        super.prepare(data);

        long time = 0;
        long startTime = (long) data.get("startTime");
        long endTime = (long) data.get("endTime");
        long playheadTime = (long) data.get("timeUs");
        time = playheadTime - startTime;
        // progress over a 5 second cycle
        float ratio = (time % 5000000L) * 2e-07f;
        FloatParam param = (FloatParam) mGLFX.getParameter("Progress");
        if (param != null) {
            param.setValue(ratio);
        }
    }

    @Override
    public void rendering(Map<String, Object> data) {
        // Blending is off on both paths so the result replaces the target, and it is restored
        // afterwards.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLShape preProcessingShape = mPreProcessingShape;
        if (preProcessingShape != GLShape.INSTANCE) {
            renderToOutput(data, 0, 0, renderTextureToOffScreenFBO(data, preProcessingShape, 1));
        } else {
            rendering(data, 0, 0);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
    }
}
