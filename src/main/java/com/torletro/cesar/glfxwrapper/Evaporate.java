package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import gl.render.GLShape;

import java.util.Map;

/**
 * Base of the dissolve transitions (Binary, Water droplets): one quad with the effect's crop and
 * rotation; each effect's own shaders and parameters make the look, drawing is EffectRenderer's.
 */
public class Evaporate extends EffectRenderer {

    public Evaporate(Map<String, Object> params) {
        super(params);
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
    }
}
