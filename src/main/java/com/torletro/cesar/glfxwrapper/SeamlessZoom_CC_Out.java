/*
 * Drives a timed transition effect. prepare turns the current time into a texture index, a mix
 * rate, a choice of shader program and a table of sample offsets with Gaussian-shaped weights.
 * drawRenderObj uploads those values, the input textures and the matrices as uniforms, then draws
 * one cropped shape. init runs first: it resets the center, inverse and aspect values, computes
 * the normalized weight table and builds a second program from "fragmentS", which release deletes.
 * drawRenderObj draws with whatever state the latest prepare left, so prepare must run before it
 * each frame.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.EffectRenderer;
import gl.render.RenderThread;

import java.util.Map;

public class SeamlessZoom_CC_Out extends EffectRenderer {

    /**
     * <pre>
     * Constructor of SeamlessZoom_CC_Out
     * </pre>
     *
     */

    public SeamlessZoom_CC_Out(Map<String, Object> map) {
        super(map);
        // The only shape; drawRenderObj always draws index 0, cropped by the effect's crop
        // parameters.
        mGLShapeList.add(new GLShape.ShapeBuilder()
             .setCrop(mGLFX.getParameter("cropLeft"),     mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"),    mGLFX.getParameter("cropHeight"))
             .build());
    }

    /**
     * <pre>
     * Override the parent's function. It is a hook function for the
     * implementers to apply the GL rendering in subclass.
     * </pre>
     */
    @Override
    public void drawRenderObj(Map<String, Object> inputParams) {
        // Missing or mistyped entries throw here or at first use, before anything is drawn.
        final boolean  targetFboUsed    = ((Boolean)inputParams.get("renderToFBO")   ).booleanValue();
        final String[] texNameList      = (String[])inputParams.get("oesNameList");
        final int [] oesTexIDList       =  (int[]) inputParams.get("oesTexIDList");
        final String[] fboTexNameList   = (String[])inputParams.get("fboNameList");
        final int []fboTexIDList        =  (int[]) inputParams.get("fboTexIDList");
        final float [] projectionMatrix = (float[])inputParams.get("projectionMatrix");
        final float [] viewMatrix       = (float[])inputParams.get("viewMatrix");
        final String renderMode         = (String)inputParams.get("renderMode");

        // -1 marks no usable program, for example when prepare copied mSpeedUpProgramObject after
        // release had reset it.
        if (  mCurProgramObject == -1)
            return ;

        if ( renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString()) ) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // Clears the offscreen target to opaque black so areas the shape does not cover hold
            // no earlier pixels.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if( renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString()) ) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        }

        // Initiate and Bind the texture
        RenderThread.setState(0);

        GLES20.glUseProgram(mCurProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mCurProgramObject);

        // Each binder uploads its parameter to the program now in use, so this must follow
        // glUseProgram.
        for (ParamBinder binder : mHandlerMap.keySet()) {
            binder.bind(mCurProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // Each texture is bound to the unit getNextTextureUnit reports, and setState is then given
        // one past it before the next texture asks. Pairs beyond the shorter of the name and ID
        // arrays are skipped.
        for (int i = 0; i < texNameList.length && i < oesTexIDList.length; i++) {
            int texState = RenderThread.getNextTextureUnit();
            RenderThread.setState(RenderThread.getNextTextureUnit()+1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texState);
            RenderThread.checkGlError("glActiveTexture");

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexIDList[i]);
            RenderThread.checkGlError("glBindTexture");

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

            // External textures clamp at their edges while the framebuffer textures below mirror,
            // so offsets that sample past the border behave differently for the two kinds.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            int loc = GLES20.glGetUniformLocation(mCurProgramObject, texNameList[i]);
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniform1i(loc, texState);
            RenderThread.checkGlError("glUniform1i");
        }

        for (int i = 0; i < fboTexNameList.length && i < fboTexIDList.length; i++) {
            int texState = RenderThread.getNextTextureUnit();
            RenderThread.setState(RenderThread.getNextTextureUnit()+1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texState);
            RenderThread.checkGlError("glActiveTexture:");

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexIDList[i]);
            RenderThread.checkGlError("glBindTexture:");

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);

            int loc = GLES20.glGetUniformLocation(mCurProgramObject, fboTexNameList[i]);
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniform1i(loc, texState);
            RenderThread.checkGlError("glUniform1i:");
        }

        int loc = GLES20.glGetUniformLocation(mCurProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv( loc, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        loc = GLES20.glGetUniformLocation(mCurProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv( loc, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Send the extra shader parameters
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mCurProgramObject, "u_AspectRatio"), mAspectX, mAspectY);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mCurProgramObject, "u_Center"),      mCenterX, mCenterY);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCurProgramObject, "u_Inverse"),     mInverse);

        GLES20.glUniform1i(GLES20.glGetUniformLocation(mCurProgramObject, "u_SampleCount"), mSampleCount);
        // Uploads mSampleCount vec2 entries, each an offset and weight pair from mDistanceTable;
        // the count must not exceed SAMPLE_COUNT.
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(mCurProgramObject, "u_Distance"),  mSampleCount, mDistanceTable, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mCurProgramObject, "u_TxIndex"),    mTextureID);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCurProgramObject, "u_MixRate"),      mMixRate);

        
        mGLShapeList.get(0).draw(mCurProgramObject, targetFboUsed);   
}

    /**
     * <pre>
     * Override the parent's function. It is a hook function for the
     * implementers to initiate the GL rendering in subclass.
     * </pre>
     */
    @Override
    public void init(Map<String, Object> inputParams) {
        super.init(inputParams);

        // These values are rewritten on every init, so any change to them must come after
        // super.init.
        mCenterX    = 0.5f;
        mCenterY    = 0.5f;
        mInverse    = 1.0f;
        mAspectX    = 1.0f;
        mAspectY    = 1.0f;

        // Only the longer axis is scaled, by long/short: a 1920x1080 view gives mAspectX 1.777 and
        // mAspectY 1.
        if( mViewWidth > mViewHeight) {
            mAspectX = mViewWidth / (float)mViewHeight;
        } else {
            mAspectY = mViewHeight / (float)mViewWidth;
        }

        int   sCount = SAMPLE_COUNT;
        float avg;

        /*
         * Gaussian weights
         * y = 1.0 / square_root_of(2Pi * sigma ^ 2) * (e ^ - ((x ^ 2) / (2 * sigma ^ 2)))
         * where
         *    sigma  = (SAMPLE_COUNT - 1) / 2
         *    x      = sample index
         * The weights are then normalized so that they sum up to 1.
         */
        if(sCount < 2) {
            mGaussianArray[0] = 1.0f;
            
        } else {
            // x starts at 0, so the table holds one half of the bell. With 30 samples sigma is
            // 14.5, and the last weight is e^-2, about 0.135 of the first.
            double sigma2 = (double)(sCount - 1)  / 2.0f;
            
            sigma2 = sigma2 * sigma2;
            avg    = 0.0f;
            for(int i = 0; i < SAMPLE_COUNT; i++) {
                mGaussianArray[i] =  (float) ( (1.0f / (Math.sqrt(6.2831853 * sigma2))) *
                                               (Math.exp( (        i * i        ) / (-2.0f*sigma2) 
                                               )));
                avg +=  mGaussianArray[i];
            }

           // Avg value compensation
           for(int i = 0; i < SAMPLE_COUNT; i++) {
                // avg holds the sum, not a mean; dividing by it makes the weights add up to 1,
                // which also cancels the 1/sqrt factor.
                mGaussianArray[i] /= avg ;
           }
        }

        // A repeated init deletes the earlier program first, so each init leaves at most one
        // built.
        if ( mSpeedUpProgramObject > 0 ) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);
        }
        mSpeedUpProgramObject = buildProgram("vertex", "fragmentS");
   }

    /**
     * <pre>
     * Override the parent's function. It is a hook function for the
     * implementers to prepare the GL rendering in subclass.
     * </pre>
     */
    @Override
    public void prepare(Map<String, Object> inputParams) {
        super.prepare(inputParams);

        long   startTime       = ((Long)inputParams.get("startTime")).longValue();
        long   endTime         = ((Long)inputParams.get("endTime")).longValue();
        long   timeUs          = ((Long)inputParams.get("timeUs")).longValue();
        final float percent_fade       = 0.4f;

        // Thumbnails use a compressed timeline after the first second
        if(inputParams.containsKey("thumbnailMode")) {
            // Maps time linearly with slope 2/3 about the 1000000 mark, which stays fixed: 4000000
            // becomes 3000000, and 400000 becomes 600000.
            timeUs = 1000000 + ((timeUs - 1000000) * 2) / 3;
        }

        FloatParam  param = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        // Without this parameter nothing below runs, so the previous frame's program, mix rate and
        // table stay in place.
        if ( param != null ) {
           long time = endTime - startTime;
           // Shifts the switch point within the clip: with a 2000000 span, offset 0.3 and range 1,
           // it moves 400000 later.
           startTime = startTime + (long) ((time * (0.5f - param.getOffset())) / param.getRange());

           // Time relative to the switch point: negative before it, positive after.
           long     myTime = timeUs - startTime;

           // Short spans scale time up so the fixed 350000 ramps pass faster. A span of 200000
           // with offset 0.5 gives a factor of 1.75, and any factor below 1 is raised to 1. The
           // product is truncated back to long.
           myTime *= Math.max(((700000.0f / time) * (param.getOffset())), 1.0f);

           if( myTime < 0) {
               mTextureID = 0;
           } else {
               mTextureID = 1;
           }

           // The speed-up program is the default; only the window within 100000 of the switch
           // point uses mProgramObject.
           mCurProgramObject = mSpeedUpProgramObject;

           // Far before the switch: one sample at offset 0 with weight 1, so no smear, and mix
           // rate 0.
           if( myTime < -350000) {
               mMixRate   = 0.0f;
               mSampleCount = 1;
               mDistanceTable[0] = 0.0f;
               mDistanceTable[1] = 1.0f ;
           } else if( myTime < 0 ) {
               int i;

               if( myTime > -100000) {
                  mCurProgramObject = mProgramObject;
                  // Rises from 0 at -100000 to 0.5 at the switch point; -50000 gives 0.25. The
                  // branch after the switch continues from 0.5, so the mix has no jump.
                  mMixRate   = ((float)(100000 + myTime)) / 200000.0f;
               } else {
                 mMixRate   = 0.0f;
               }

               // index grows from 0 at -350000 to 1 at the switch; squaring it eases both the step
               // size and the fade offset in.
               float index = ((float)(350000 + myTime))/ 350000.0f;
               
               float step = -mStepDistance * (index * index);
               float pos  = 0.0f ;
               float accelerate = 1.05f;
               int   mCurLoc = 0;

               float fadeOffset = percent_fade * (index * index);

               mSampleCount = SAMPLE_COUNT;

               // Writes interleaved offset and weight pairs, and 30 samples fill all 60 floats.
               // Steps grow by 1.05 each time, so at index 1 the offsets run 0.4, 0.385, 0.369 and
               // end near -0.535.
               for( i = 0; i< mSampleCount; i++) {
                   mDistanceTable[mCurLoc++] = fadeOffset + pos ;
                   mDistanceTable[mCurLoc++] = mGaussianArray[i] ;
                   pos   += step;
                   step  *= accelerate;
               }

           }  else if( myTime < 350000 ) {
               int i;

               if( myTime < 100000) {
                   mCurProgramObject = mProgramObject;
                   // Rises from 0.5 at the switch to 1 at 100000; 50000 gives 0.75.
                   mMixRate   = 0.5f + ((float)(myTime)) / 200000.0f;
                } else {
                   mMixRate   = 1.0f;
                 }

               // Mirrors the approach branch: index falls from 1 back to 0, the fade offset is
               // negative and each step shrinks by 1.05, so the spread collapses as myTime nears
               // 350000.
               float index =  ((float)(350000 - myTime)) / 350000.0f;
               float step  =  -mStepDistance * (index * index) ;
               float pos   =  0.0f;
               float accelerate =  1.05f;
               int   mCurLoc = 0;

               float fadeOffset = -percent_fade * (index * index);

               mSampleCount = SAMPLE_COUNT;

               for( i = 0; i< mSampleCount; i++) {
                   mDistanceTable[mCurLoc++] = fadeOffset + pos ;
                   mDistanceTable[mCurLoc++] = mGaussianArray[i] ;
                   pos   += step;
                   step  /= accelerate;
               }

           } else {
               mMixRate   = 1.0f;
               mSampleCount = 1;
               mDistanceTable[0] = 0.0f;
               mDistanceTable[1] = 1.0f ;
           }
        }
    }

  /** 
    * release all the resources
    *
    */
    @Override
    public void release() {
        super.release();

        if ( mSpeedUpProgramObject > 0 ) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);

            // Reset so a later init or release does not delete the same program again.
            mSpeedUpProgramObject = -1;
        }
    }

    /**
     * Sizes both tables when the object is built; changing it afterwards does not resize them.
     */
    public int                 SAMPLE_COUNT                 = 30;

    public float               mAspectX                     = 1.0f;
    public float               mAspectY                     = 1.0f;
    public float               mCenterX                     = 0.5f;
    public float               mCenterY                     = 0.5f;

    /**
     * Offset between the first two samples, before the squared-index easing is applied.
     */
    public float               mStepDistance                = 0.015f;
    public int                 mSampleCount                 = 5;
    public int                 mTextureID;
    public float               mInverse                     = 1.0f;
    public float               mMixRate;

    /**
     * Pairs of offset and weight, two floats per sample.
     */
    public float []            mDistanceTable               = new float[SAMPLE_COUNT * 2];
    public float []            mGaussianArray               = new float[SAMPLE_COUNT];

    public int                 mSpeedUpProgramObject        = -1;
    /**
     * Program drawRenderObj uses; prepare picks it each frame, either the speed-up program or
     * mProgramObject.
     */
    public int                 mCurProgramObject;
}
