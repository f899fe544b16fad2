package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import java.util.Map;

/**
 * The four-way cross split: the picture's quarters slide apart (or together) along their own
 * directions. mRegionInfoTable holds, per quarter, the slide direction and lag (x, y, lag).
 */
public class SeamlessSliding_XCross extends SeamlessSliding_Parallel {

    public SeamlessSliding_XCross(Map<String, Object> map) {
        super(map);
    }

    @Override
    public int getPartCount() {
        return 4;
    }

    @Override
    public long getPartLagUs(int part) {
        return (long) ((2.0f - mRegionInfoTable[part * 3 + 2]) * LAG_STEP_US);
    }

    @Override
    public void updateUniforms() {
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(mProgramObject, "u_RegionInfo"), 4, mRegionInfoTable, 0);
    }
}
