/*
 * Overlays scrolling line noise on the frame. A disturbance buffer, sized to half the view rounded
 * down to powers of two, holds a random brightness per row in its red channel. It is uploaded as a
 * repeating, linearly filtered texture. The shader partly greys the frame by half the first
 * distortion progress, then adds (red - 0.5) times that progress times the strength parameter,
 * reading the disturbance at a vertical shift that updateParameters moves on each call. Since
 * generateDisturbance runs only from initParameters and skips the upload while the texture name is
 * -1, initGLResources must run first.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Map;

public class GlitchEffect_LineNoise
extends GlitchEffect_ContinuousBase
{
  /**
   * Holds the same source that getFragmentShaderCode returns. A red value near 128 adds almost
   * nothing, while at progress 1 and strength 1 a red of 255 adds 0.5 to each channel.
   */
  public static final String FRAGMENT_LINE_NOISE = "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform sampler2D u_disturbance;\nuniform float u_disturbanceShift;uniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\nuniform float u_strength;\n\nconst vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n\nvoid main(){\n    vec2 texCoords = v_texCoords;\n    vec4 color = texture2D(u_texture0, texCoords);\n    float luminance = dot(color.rgb, luminanceWeighting);\n    vec3 greyScaleColor = vec3(luminance);\n    color.rgb = mix(color.rgb, greyScaleColor, u_distortionProgress[0]/2.0);\n    vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.x, v_texCoords.y + u_disturbanceShift));\n    float noise = (disturbance.r-0.5) * u_distortionProgress[0] * u_strength;\n    color.rgb += noise;\n    gl_FragColor = color;\n}";
  /**
   * RGBA buffer allocated in initParameters. Only the red byte of each pixel is written; the other
   * three bytes stay zero.
   */
  public byte[] m_DisturbanceData;
  /**
   * Stays at -1 until initGLResources generates a name, and returns to -1 after
   * releaseGLResources.
   */
  public int[] m_DisturbanceTexture = { -1 };
  public float m_fDisturbanceShift;
  public float m_fDisturbanceShiftStep;
  /**
   * When true, the shift follows time. init sets it to false, so by default the shift does a
   * random walk.
   */
  public boolean m_nContinuous;
  /**
   * 512 is only a default, replaced in initParameters before any data is generated.
   */
  public int mDisturbanceDataHeight = 512;
  public int mDisturbanceDataWidth = 512;
  
  public GlitchEffect_LineNoise(Map<String, Object> params)
  {
    super(params);
  }
  
  public void generateDisturbance()
  {
    for (int row = 0; row < this.mDisturbanceDataHeight; row++)
    {
      // Every pixel in a row shares this base of 76 to 177, so each row becomes a horizontal line
      // with its own brightness. With a base of 100, the per-pixel offset of -64 to 63 gives
      // values from 36 to 163.
      int rowBase = this.m_Random.nextInt(102) + 76;
      // Index of the row's first pixel; multiplying by 4 gives the offset of its red byte.
      int pixel = this.mDisturbanceDataWidth * row;
      for (int column = 0; column < this.mDisturbanceDataWidth; column++)
      {
        int value = rowBase + (-64 + this.m_Random.nextInt(128));
        // clamp to the unsigned byte range, only the red channel is written
        if (value > 255) {
          this.m_DisturbanceData[(pixel * 4)] = ((byte)-1);
        } else if (value < 0) {
          this.m_DisturbanceData[(pixel * 4)] = ((byte)0);
        } else {
          this.m_DisturbanceData[(pixel * 4)] = ((byte)value);
        }
        pixel++;
      }
    }
    if (this.m_DisturbanceTexture[0] > 0)
    {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_DisturbanceTexture[0]);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mDisturbanceDataWidth, this.mDisturbanceDataHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.m_DisturbanceData));
      // Repeat wrap lets the unbounded vertical shift tile the texture instead of clamping at the
      // edge row.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    }
  }
  
  public void init()
  {
    super.init();
    this.m_lSurgeBase = 500000L;
    this.m_lSurgeGap = 500000L;
    this.m_fSurgeRatioBase = 0.2F;
    this.m_easeBound1 = 0.4F;
    this.m_easeBound2 = 0.6F;
    this.m_easeFunction1 = new EaseFunction.CubicEaseInOut();
    this.m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseInOut());
    // Each updateParameters call moves the shift by this amount.
    this.m_fDisturbanceShiftStep = 0.02F;
    this.m_nContinuous = false;
    this.m_nSeed = 6920;
  }
  
  public void initGLResources()
  {
    super.initGLResources();
    GLES20.glGenTextures(1, this.m_DisturbanceTexture, 0);
  }
  
  /**
   * Replaces the 512x512 defaults with half the view size, rounded down to a power of two, then
   * fills the buffer once. For example, 1920x1080 gives 512x512 and 1048576 bytes.
   */
  public void initParameters()
  {
    super.initParameters();
    // A view width of 1 gives 0 here, so the buffer is empty and generateDisturbance loops zero
    // times.
    this.mDisturbanceDataWidth = Integer.highestOneBit(this.mViewWidth / 2);
    this.mDisturbanceDataHeight = Integer.highestOneBit(this.mViewHeight / 2);
    this.m_DisturbanceData = new byte[4 * (this.mDisturbanceDataWidth * this.mDisturbanceDataHeight)];
    generateDisturbance();
    // Each initParameters call restarts the shift at 0.
    this.m_fDisturbanceShift = 0.0F;
  }
  
  public void releaseGLResources()
  {
    super.releaseGLResources();
    if (this.m_DisturbanceTexture[0] > 0)
    {
      GLES20.glDeleteTextures(1, this.m_DisturbanceTexture, 0);
      this.m_DisturbanceTexture[0] = -1;
    }
  }
  
  public void updateParameters(long time, float progress)
  {
    if (this.m_nContinuous) {
      // For example, at time 333330 this gives 333330 * 0.02 / 33333 = 0.2.
      this.m_fDisturbanceShift = (time * this.m_fDisturbanceShiftStep / 33333.0F);
    } else {
      // Steps up when nextFloat is above 0.4, so about 60% of calls move up and the shift drifts
      // upward over time.
      this.m_fDisturbanceShift += this.m_Random.nextFloat() > 0.4F ? this.m_fDisturbanceShiftStep : -this.m_fDisturbanceShiftStep;
    }
  }
  
  public void updateUniforms()
  {
    super.updateUniforms();
    attach2DTex(this.mProgramObject, "u_disturbance", this.m_DisturbanceTexture[0]);
    int shiftLocation = GLES20.glGetUniformLocation(this.mProgramObject, "u_disturbanceShift");
    RenderThread.checkGlError("glGetUniformLocation");
    GLES20.glUniform1f(shiftLocation, this.m_fDisturbanceShift);
    RenderThread.checkGlError("glUniform1f");
    int strengthLocation = GLES20.glGetUniformLocation(this.mProgramObject, "u_strength");
    RenderThread.checkGlError("glGetUniformLocation");
    // The strength parameter scales the noise that the shader adds.
    GLES20.glUniform1f(strengthLocation, ((FloatParam)this.mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue());
    RenderThread.checkGlError("glUniform1f");
  }
  
  public String getFragmentShaderCode()
  {
    return "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform sampler2D u_disturbance;\nuniform float u_disturbanceShift;uniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\nuniform float u_strength;\n\nconst vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n\nvoid main(){\n    vec2 texCoords = v_texCoords;\n    vec4 color = texture2D(u_texture0, texCoords);\n    float luminance = dot(color.rgb, luminanceWeighting);\n    vec3 greyScaleColor = vec3(luminance);\n    color.rgb = mix(color.rgb, greyScaleColor, u_distortionProgress[0]/2.0);\n    vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.x, v_texCoords.y + u_disturbanceShift));\n    float noise = (disturbance.r-0.5) * u_distortionProgress[0] * u_strength;\n    color.rgb += noise;\n    gl_FragColor = color;\n}";
  }
  
  /**
   * Uses one sample, matching the shader, which reads only u_distortionProgress[0].
   */
  public int getMaxSampleCount(boolean flag)
  {
    return 1;
  }
}
