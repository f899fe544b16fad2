/*
 * Makes the picture jump vertically in repeating eased moves. The clip is split into equal jitter
 * periods sized from the frequency parameter. Each frame, updateDistortionParameters fills up to
 * three distortion values with the cubic-eased position inside the current period. The shader adds
 * each value to the y texture coordinate, wraps it back into 0..1, adds a small random x offset
 * shared by all samples and averages them; with no samples it draws the frame unchanged. The
 * period is computed only once, on the first call after init.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import gl.render.RenderThread;

import java.util.Map;
import java.util.Random;

public class GlitchEffect_Jitter
extends DistortionEffect_SinglePlane
{
  /**
   * Base period length, which is divided by the frequency parameter to get the target period.
   */
  public static long DEFAULT_SHIFT_DURATION = 1000000L;
  public static final String FRAGMENT_JITTER = "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform float u_jitter;\nuniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\n\nconst vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n\nvoid main(){\n    if ( u_sampleCount > 0 ) {\n        vec4 color = vec4(0.0);\n        for ( int i = 0; i < u_sampleCount; i++ ) {\n            vec2 shift = vec2(u_jitter, u_distortionProgress[i] );\n            vec2 texCoords = v_texCoords + shift;\n\t\t\t if(texCoords.y < 0.0)\n\t\t\t\ttexCoords.y += 1.0;\n\t\t\t else if (texCoords.y > 1.0)\n\t\t\t\ttexCoords.y -= 1.0;\n            color += texture2D(u_texture0, texCoords);\n        }\n\n        color /= float(u_sampleCount);\n        gl_FragColor = color;\n    } else {\n        gl_FragColor = texture2D(u_texture0, v_texCoords);\n    }\n}";
  public EaseFunction m_easeFunction;
  /**
   * Stays at -1 until the first updateDistortionParameters call computes it; init resets it to -1.
   */
  public long m_lJitterDuration;
  public int m_nSeed;
  public Random mRand;
  
  public GlitchEffect_Jitter(Map<String, Object> params)
  {
    super(params);
  }
  
  public void init()
  {
    super.init();
    this.m_easeFunction = new EaseFunction.CubicEaseInOut();
    this.m_lJitterDuration = -1L;
    this.mTextureWrapModeX = 33648;
    this.mTextureWrapModeY = 10497;
    this.mRand = new Random();
    this.m_nSeed = 4000;
  }
  
  public void updateDistortionParameters(long time, long startTime, long endTime, long frameDuration, float startRatio, float endRatio)
  {
    long duration = endTime - startTime;
    DistortionEffect_SinglePlane.FrameProgress frameProgress = getFrameProgress(time, startTime, endTime, frameDuration, duration);
    float startProgress = frameProgress.m_fStartProgress;
    float stopProgress = frameProgress.m_fStopProgress;
    float durationRatio = frameProgress.m_fFrameDurationToProgressRatio;
    this.m_sampleCount = getSampleCount(startProgress, stopProgress, durationRatio);
    if (-1L == this.m_lJitterDuration)
    {
      // The 0.001 keeps a frequency of 0 from dividing by zero. With frequency 2.0, 1000000 /
      // 2.001 gives 499750, so a duration of 3000000 holds floor(6.003) = 6 periods of 500000
      // each. With frequency 0 the result is 1000000000, so shiftCount floors to 0, is raised to
      // 1, and the whole duration becomes one period.
      long shiftDuration = (long)((float)DEFAULT_SHIFT_DURATION / (0.001F + ((FloatParam)this.mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue()));
      long shiftCount = (long)Math.floor((double)duration / shiftDuration);
      if (shiftCount <= 0L) {
        shiftCount = 1L;
      }
      this.m_lJitterDuration = (duration / shiftCount);
    }
    long elapsed = time - startTime;
    // Brings elapsed into the current period: elapsed 1200000 with a period of 500000 becomes
    // 200000, giving progress 0.4. An exact multiple stays at the full period, so it gives
    // progress 1 rather than 0.
    while (elapsed > this.m_lJitterDuration) {
      elapsed -= this.m_lJitterDuration;
    }
    float jitterProgress = (float)elapsed / (float)this.m_lJitterDuration;
    // Spreads the samples over the part of the period that one frame covers. A frame of 33333 with
    // a period of 500000 and 3 samples steps the ease input by about 0.0222 per sample.
    float jitterStep = 1.0F * (float)frameDuration / (float)this.m_lJitterDuration / this.m_sampleCount;
    // Total progress advances the same way, by one share of the frame's progress per sample.
    float progressStep = durationRatio / this.m_sampleCount;
    float totalProgress = startProgress;
    float easeInput = jitterProgress;
    for (int i = 0; i < this.m_sampleCount; i++)
    {
      this.m_TotalProgress[i] = totalProgress;
      totalProgress += progressStep;
      this.m_DistortionProgress[i] = this.m_easeFunction.getEasedValue(easeInput);
      easeInput += jitterStep;
    }
  }
  
  public void updateUniforms()
  {
    super.updateUniforms();
    int location = GLES20.glGetUniformLocation(this.mProgramObject, "u_jitter");
    RenderThread.checkGlError("glGetUniformLocation");
    // The x offset falls in [-0.0025, 0.0025), is redrawn on every call and is shared by all
    // samples.
    GLES20.glUniform1f(location, 0.005F * this.mRand.nextFloat() - 0.0025F);
    RenderThread.checkGlError("glUniform1f");
  }
  
  public String getFragmentShaderCode()
  {
    return "#ifndef HAS_OFFSCREEN_TEXTURE\n    #ifdef INPUT_IS_OES_TEXTURE\n    #extension GL_OES_EGL_image_external : require\n        uniform samplerExternalOES u_texture0;\n    #else\n    uniform sampler2D u_texture0;\n    #endif\n#else\n    uniform sampler2D u_texture0;\n#endif\nprecision highp float;\nvarying vec2 v_texCoords;\nuniform float u_jitter;\nuniform int u_sampleCount;\nuniform float u_totalProgress[30];\nuniform float u_distortionProgress[30];\n\nconst vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n\nvoid main(){\n    if ( u_sampleCount > 0 ) {\n        vec4 color = vec4(0.0);\n        for ( int i = 0; i < u_sampleCount; i++ ) {\n            vec2 shift = vec2(u_jitter, u_distortionProgress[i] );\n            vec2 texCoords = v_texCoords + shift;\n\t\t\t if(texCoords.y < 0.0)\n\t\t\t\ttexCoords.y += 1.0;\n\t\t\t else if (texCoords.y > 1.0)\n\t\t\t\ttexCoords.y -= 1.0;\n            color += texture2D(u_texture0, texCoords);\n        }\n\n        color /= float(u_sampleCount);\n        gl_FragColor = color;\n    } else {\n        gl_FragColor = texture2D(u_texture0, v_texCoords);\n    }\n}";
  }
  
  public int getMaxSampleCount(boolean flag)
  {
    return 3;
  }
}
