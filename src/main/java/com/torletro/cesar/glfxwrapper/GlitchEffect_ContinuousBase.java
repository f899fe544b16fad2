package com.torletro.cesar.glfxwrapper;

import java.util.Map;
import java.util.Random;

/**
 * Base of the glitch effects that run for a whole clip in bursts ("surges"): each surge lasts
 * m_lSurgeBase, rises along m_easeFunction1 and falls along m_easeFunction2, and the next one
 * starts after a random pause of up to m_lSurgeGap; it is at full strength between
 * m_easeBound1 and m_easeBound2 (shares of the surge). Between surges the distortion rests at
 * m_fSurgeRatioBase. The pauses come from m_Random seeded with m_nSeed, replayed from the start
 * whenever time goes back, so a frame always looks the same.
 */
public abstract class GlitchEffect_ContinuousBase extends DistortionEffect_SinglePlane {

    public long m_lSurgeBase;
    public long m_lSurgeGap;
    public float m_fSurgeRatioBase;
    public float m_easeBound1;
    public float m_easeBound2;
    public EaseFunction m_easeFunction1;
    public EaseFunction m_easeFunction2;
    public int m_nSeed;
    public Random m_Random;

    /** Start of the current surge, relative to the clip; -1 before the first frame. */
    private long mSurgeStart = -1;
    private long mLastTime = Long.MIN_VALUE;

    public GlitchEffect_ContinuousBase(Map<String, Object> params) {
        super(params);
    }

    @Override
    public void init() {
        super.init();
        m_lSurgeBase = 500000L;
        m_lSurgeGap = 500000L;
        m_fSurgeRatioBase = 0.0f;
        m_easeBound1 = 0.5f;
        m_easeBound2 = 0.5f;
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
        m_nSeed = 1000;
    }

    /** Called when the effect starts over (first frame, or time went back). */
    public void initParameters() {
        m_Random = new Random(m_nSeed);
    }

    /** Called as each surge begins. */
    public void initParametersForSurge() {
    }

    /** Called every frame with the time into the clip and the clip's progress. */
    public void updateParameters(long time, float progress) {
    }

    /** Distortion at clip time t (relative to the clip start), walking the surges up to t. */
    private float surgeRatio(long t) {
        if (mSurgeStart < 0 || t < mLastTime) {
            initParameters();
            mSurgeStart = nextPause();
            initParametersForSurge();
        }
        mLastTime = t;
        while (t >= mSurgeStart + m_lSurgeBase) {
            mSurgeStart += m_lSurgeBase + nextPause();
            initParametersForSurge();
        }
        if (t < mSurgeStart || m_lSurgeBase <= 0) {
            return m_fSurgeRatioBase;
        }
        float local = (float) (t - mSurgeStart) / m_lSurgeBase;
        float eased;
        if (local < m_easeBound1) {
            eased = m_easeFunction1.getEasedValue(local / m_easeBound1);
        } else if (local <= m_easeBound2) {
            eased = 1.0f;
        } else {
            eased = m_easeFunction2.getEasedValue((local - m_easeBound2) / (1.0f - m_easeBound2));
        }
        return m_fSurgeRatioBase + (1.0f - m_fSurgeRatioBase) * eased;
    }

    private long nextPause() {
        return (long) (m_lSurgeGap * m_Random.nextFloat());
    }

    @Override
    public void updateDistortionParameters(long time, long startTime, long endTime, long frameDuration,
                                           float progressStart, float progressEnd) {
        FrameProgress frame = getFrameProgress(time, startTime, endTime, frameDuration, endTime - startTime);
        m_sampleCount = getSampleCount(frame.m_fStartProgress, frame.m_fStopProgress,
                frame.m_fFrameDurationToProgressRatio);
        long elapsed = time - startTime;
        long step = m_sampleCount > 1 ? frameDuration / m_sampleCount : 0;
        long t = elapsed - step * (m_sampleCount - 1);
        float progressStep = frame.m_fFrameDurationToProgressRatio / m_sampleCount;
        for (int i = 0; i < m_sampleCount; i++) {
            m_TotalProgress[i] = frame.m_fStartProgress + progressStep * i;
            m_DistortionProgress[i] = surgeRatio(Math.max(0, t));
            t += step;
        }
        updateParameters(elapsed, frame.m_fStopProgress);
    }
}
