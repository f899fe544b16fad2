/*
 * Builds the threshold effect renderer with one shape cropped by the crop parameters and adds
 * nothing else of its own; all other behaviour is inherited from EffectRenderer.
 */
package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import gl.render.GLShape;

import java.util.Map;

/**
 *  Implement of 'Threshold' Effect.
 */
public class Threshold extends EffectRenderer {

    public Threshold(Map<String, Object> params)
    {
        super(params);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                )
                .build();
        mGLShapeList.add(shape);
    }
}
