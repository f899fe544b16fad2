/*
 * Sets up a soft wipe renderer with one quad cropped by the effect's cropLeft, cropTop, cropWidth
 * and cropHeight parameters; drawing is inherited from EffectRenderer.
 */
package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import app.engine.gl.render.GLShape;
import gl.render.QuadShape;

import java.util.Map;

public class WipeSoft extends EffectRenderer {

    public WipeSoft(Map<String, Object> parameters) {
        super(parameters);
        QuadShape shape = new GLShape.ShapeBuilder()
                .setCropRect(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);
    }
}
