/*
 * Sets up a renderer whose only added shape is a quad cropped by the crop parameters, with no
 * rotation. Drawing is left to the inherited EffectRenderer methods.
 */
package com.torletro.cesar.glfxwrapper;

import gl.render.EffectRenderer;
import gl.render.GLShape;

import java.util.Map;

public class XRayTransition extends EffectRenderer {
    public XRayTransition(Map<String, Object> map) {
        super(map);
        this.mGLShapeList.add(new GLShape.ShapeBuilder().setCrop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"), this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build());
    }
}
