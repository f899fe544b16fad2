/*
 * Draws a signal-error glitch over the frame. On each surge, generateNoise fills an RGBA noise
 * buffer one eighth of the view in each direction with a few horizontal runs of color offset, then
 * uploads it to a GL texture. Every frame, the shader averages up to five copies of the frame,
 * each shifted by a random vector scaled by that sample's distortion progress. It then adds the
 * noise color wherever the noise alpha is below the first progress value. initGLResources must
 * create the texture before initParametersForSurge calls generateNoise, because the upload is
 * skipped while the texture name is -1.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public class GlitchEffect_ErrorSignal
extends GlitchEffect_ContinuousBase
{
  /**
   * Holds the same source that getFragmentShaderCode returns. Each sample is weighted by 1 - p/3,
   * so a progress p of 0.6 keeps 80% of that copy before the sum is divided by u_sampleCount.
   */
  public static final String FRAGMENT_ERROR_SIGNAL = "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform sampler2D u_noise;\nuniform vec2 u_noiseShift;\nuniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\n\nvoid main(){\n    vec2 texCoords = v_texCoords;\n    vec4 color = vec4(0.0);\n    for ( int i = 0; i < u_sampleCount; i++ ) {\n        vec2 realShift = u_noiseShift * u_distortionProgress[i];\n        vec2 texCoords = v_texCoords + realShift;\n        vec4 tempColor = texture2D(u_texture0, texCoords);\n        color += tempColor * (1.0 - ( u_distortionProgress[i] / 3.0));\n    }\n    color /= float(u_sampleCount);\n\n    vec4 noise = texture2D(u_noise, v_texCoords + u_noiseShift);\n    if ( noise.a < u_distortionProgress[0] ) {\n        color.rgb += noise.rgb * u_distortionProgress[0];\n    }\n\n    gl_FragColor = color;\n}";
  /**
   * Allocated on the first generateNoise call and kept at that size, so later changes to the view
   * size do not resize it.
   */
  public byte[] m_NoiseData = null;
  /**
   * One-element array so that glGenTextures can write the name into it. -1 means no texture
   * exists, and every upload and delete first checks for a name above zero.
   */
  public int[] m_NoiseTexture = { -1 };
  public int m_nNoiseHeight;
  public int m_nNoiseWidth;
  
  public GlitchEffect_ErrorSignal(Map<String, Object> params)
  {
    super(params);
  }
  
  public void generateNoise()
  {
    if (this.m_NoiseData == null)
    {
      this.m_nNoiseWidth = (this.mViewWidth / 8);
      this.m_nNoiseHeight = (this.mViewHeight / 8);
      this.m_NoiseData = new byte[4 * (this.m_nNoiseWidth * this.m_nNoiseHeight)];
    }
    // Clears the bands from the previous surge. Zero-alpha pixels pass the shader's alpha test
    // whenever progress is above zero, but they add no color because their RGB is zero.
    Arrays.fill(this.m_NoiseData, (byte)0);
    int pixelCount = this.m_nNoiseWidth * this.m_nNoiseHeight;
    // Each surge draws four to seven bands.
    int bandCount = 4 + this.m_Random.nextInt(4);
    for (int band = 0; band < bandCount; band++)
    {
      // Start stays below pixelCount minus 5 rows and a run is shorter than 5 rows, so every run
      // ends inside the buffer. For example, a 1280x720 view gives 160x90 noise: start is below
      // 13600, length is 320 to 799, and the run ends by pixel 14398 of 14400. The noise must have
      // more than 5 rows, or nextInt gets a bound of zero or less and throws
      // IllegalArgumentException.
      int start = this.m_Random.nextInt(pixelCount - 5 * this.m_nNoiseWidth);
      int colorMode = this.m_Random.nextInt(3);
      int length = this.m_Random.nextInt(3 * this.m_nNoiseWidth) + 2 * this.m_nNoiseWidth;
      // Read as an unsigned texture byte this is 0 to 191, so alpha stays below 0.75 and higher
      // progress values let more bands through the shader's alpha test.
      byte alpha = (byte)this.m_Random.nextInt(192);
      // Read as unsigned bytes, -64 becomes 192 while 64 stays 64, so each of the three modes
      // gives a different mix of strong and weak channels.
      int red = -64;
      int green = 64;
      int blue;
      if (colorMode == 0)
      {
        blue = 64;
      }
      else if (1 == colorMode)
      {
        blue = 64;
        green = -64;
        red = 64;
      }
      else
      {
        blue = -64;
        red = 64;
      }
      // fill a run of consecutive RGBA pixels with the chosen color offset
      for (int pixel = start; pixel < start + length; pixel++)
      {
        int offset = pixel * 4;
        this.m_NoiseData[offset] = ((byte)red);
        this.m_NoiseData[(offset + 1)] = ((byte)green);
        this.m_NoiseData[(offset + 2)] = ((byte)blue);
        this.m_NoiseData[(offset + 3)] = alpha;
      }
    }
    if (this.m_NoiseTexture[0] > 0)
    {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_NoiseTexture[0]);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.m_nNoiseWidth, this.m_nNoiseHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.m_NoiseData));
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    }
  }
  
  public void init()
  {
    super.init();
    this.m_lSurgeBase = 400000L;
    this.m_lSurgeGap = 400000L;
    this.m_fSurgeRatioBase = 0.15F;
    this.m_easeFunction1 = new EaseFunction.CubicEaseIn();
    this.m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
    this.m_nSeed = 3500;
  }
  
  public void initGLResources()
  {
    super.initGLResources();
    GLES20.glGenTextures(1, this.m_NoiseTexture, 0);
  }
  
  public void initParametersForSurge()
  {
    super.initParametersForSurge();
    generateNoise();
  }
  
  public void releaseGLResources()
  {
    super.releaseGLResources();
    if (this.m_NoiseTexture[0] > 0)
    {
      GLES20.glDeleteTextures(1, this.m_NoiseTexture, 0);
      this.m_NoiseTexture[0] = -1;
    }
  }
  
  public void updateUniforms()
  {
    super.updateUniforms();
    attach2DTex(this.mProgramObject, "u_noise", this.m_NoiseTexture[0]);
    int location = GLES20.glGetUniformLocation(this.mProgramObject, "u_noiseShift");
    RenderThread.checkGlError("glGetUniformLocation");
    // The x shift falls in [-0.005, 0.005) and the y shift in [-0.025, 0.025). Both are drawn
    // fresh on each call, so the band overlay and the sample offsets move every frame.
    GLES20.glUniform2f(location, 0.01F * this.m_Random.nextFloat() - 0.005F, 0.05F * this.m_Random.nextFloat() - 0.025F);
    RenderThread.checkGlError("glUniform2f");
  }
  
  public String getFragmentShaderCode()
  {
    return "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform sampler2D u_noise;\nuniform vec2 u_noiseShift;\nuniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\n\nvoid main(){\n    vec2 texCoords = v_texCoords;\n    vec4 color = vec4(0.0);\n    for ( int i = 0; i < u_sampleCount; i++ ) {\n        vec2 realShift = u_noiseShift * u_distortionProgress[i];\n        vec2 texCoords = v_texCoords + realShift;\n        vec4 tempColor = texture2D(u_texture0, texCoords);\n        color += tempColor * (1.0 - ( u_distortionProgress[i] / 3.0));\n    }\n    color /= float(u_sampleCount);\n\n    vec4 noise = texture2D(u_noise, v_texCoords + u_noiseShift);\n    if ( noise.a < u_distortionProgress[0] ) {\n        color.rgb += noise.rgb * u_distortionProgress[0];\n    }\n\n    gl_FragColor = color;\n}";
  }
  
  /**
   * Allows at most five samples, well within the shader's 30-element progress arrays.
   */
  public int getMaxSampleCount(boolean flag)
  {
    return 5;
  }
}
