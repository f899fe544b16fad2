/*
 * Sets up an effect whose drawing is left entirely to EffectRenderer. It uses one shape cropped by
 * the crop parameters and, unlike its sibling effects, sets no rotation.
 */
package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import gl.render.GLShape;

import java.util.Map;

public class Wave extends EffectRenderer {
    public Wave(Map<String, Object> data) {
        super(data);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build();
        mGLShapeList.add(shape);
    }
}
