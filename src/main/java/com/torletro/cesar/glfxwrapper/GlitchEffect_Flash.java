/*
 * Behaves as the blackout effect, except that init sets the solid color value to 1.0.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class GlitchEffect_Flash
extends GlitchEffect_BlackOut
{
  public GlitchEffect_Flash(Map<String, Object> params)
  {
    super(params);
  }
  
  public void init()
  {
    super.init();
    this.m_fSolidColor = 1.0F;
  }
}
