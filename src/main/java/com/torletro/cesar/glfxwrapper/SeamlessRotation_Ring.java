package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import java.util.Map;

/**
 * The circle splits: four rings around mCenter turn out of the old clip and into the new one
 * with a rotational blur. mRingInfoTable holds per ring its turning sign and lag (sign, lag);
 * mDirection turns the whole clockwise (1) or counter-clockwise (-1). The blur tables are those
 * of the parallel split, read as angles.
 */
public class SeamlessRotation_Ring extends SeamlessSliding_Parallel {

    public float mCenterX = 0.5f;
    public float mCenterY = 0.5f;
    public float mDirection = 1.0f;
    public float[] mRingInfoTable = new float[8];

    public SeamlessRotation_Ring(Map<String, Object> map) {
        super(map);
    }

    @Override
    public int getPartCount() {
        return 4;
    }

    @Override
    public long getPartLagUs(int part) {
        return (long) ((2.0f - mRingInfoTable[part * 2 + 1]) * LAG_STEP_US);
    }

    @Override
    public void updateUniforms() {
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_Center"), mCenterX, mCenterY);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "u_Rotate"), mDirection);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(mProgramObject, "u_RingInfo"), 4, mRingInfoTable, 0);
    }
}
