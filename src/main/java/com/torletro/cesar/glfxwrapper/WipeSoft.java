/*
 * Sets up a soft wipe renderer with one quad cropped by the effect's cropLeft, cropTop, cropWidth
 * and cropHeight parameters; drawing is inherited from EffectRenderer.
 */
package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import gl.render.GLShape;

import java.util.Map;

public class WipeSoft extends EffectRenderer {

    public WipeSoft(Map<String, Object> parameters) {
        super(parameters);
        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);
    }
}
