/*
 * Renders a stabilized video frame. Each frame, prepare finds the stabilization result that
 * matches the current media time and turns its offset and angle into a rotated crop rectangle in
 * texture coordinates. It sets that rectangle on the main shape and applies a fixed rotation
 * matrix to it. drawRenderObj draws the main shape into a framebuffer the size of the original
 * frame and, in compare mode, also draws a second shape over the left half. currentResult and
 * nextResult carry over between frames so results are stepped through in order. initStabilizer,
 * run from initAllFBO, must come before prepare, which relies on frameWidth, frameHeight, cutX and
 * cutY.
 */
package gl.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;

import com.torletro.stabilizer.StabilizerGLFX;
import com.torletro.stabilizer.StabilizerProcessor;

import java.util.Locale;
import java.util.Map;

public class StabilizerRenderHandler extends EffectRenderer
{
    /**
     * Shape 0 is the main crop quad whose corners prepare rewrites each frame. Shape 1 is the
     * compare quad: its vertices span x from -1 to 0, the left half of clip space, and its texture
     * coordinates span u from 0.25 to 0.75, the middle half of the texture.
     */
    public StabilizerRenderHandler(Map<String, Object> env) {
        super(env);

        //build image-area GLShape
        mGLShapeList.add((new GLShape.ShapeBuilder()).setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
                .build());

        //build compare-image-area GLShape
        mGLShapeList.add((new GLShape.ShapeBuilder())
                .setTexCoords(new float[]{
                    0.25f, 0f, 0.75f, 0f,
                    0.25f, 1f, 0.75f, 1f
                })
                .setVertices(new float[]{
                    -1f, 1f, 0f, 1f,
                    0f, 1f, 0f, 1f,
                    -1f, -1f, 0f, 1f,
                    0f, -1f, 0f, 1f
                })
                .build());

        EffectParam fParam0 = mGLFX.getParameter("rotateAngleX");
        EffectParam fParam1 = mGLFX.getParameter("rotateAngleY");
        EffectParam fParam2 = mGLFX.getParameter("rotateAngleZ");
        // The angles are read once, and only when all three parameters exist; otherwise all three
        // stay 0. Each one is cast to FloatParam.
        if(fParam0 != null && fParam1 != null && fParam2 != null) {
            rotateX = ((FloatParam) fParam0).getValue();
            rotateY = ((FloatParam) fParam1).getValue();
            rotateZ = ((FloatParam) fParam2).getValue();
        }

        logMessage("GLRenderHandlerFxStabilizer(), StabilizerGLFX %s", (StabilizerGLFX)mGLFX);
        // mGLFX must be a StabilizerGLFX; otherwise the cast in the log call above already throws
        // ClassCastException.
        stabilizerFx = (StabilizerGLFX)mGLFX;
    }

    /**
     * Initializes the processor from markIn, then copies the original frame size and the adjusted
     * cut margins that prepare uses for the crop geometry.
     */
    public final void initStabilizer(long markIn) {
        stabilizerFx.initStabilizerProcessor(markIn);
        StabilizerProcessor.AdjustmentInfo frameAdjustmentInfo = stabilizerFx.getFrameAdjustmentInfo();
        frameWidth = frameAdjustmentInfo.nOriginalWidth;
        frameHeight = frameAdjustmentInfo.nOriginalHeight;
        cutX = frameAdjustmentInfo.nAdjustedCutX;
        cutY = frameAdjustmentInfo.nAdjustedCutY;

        compareMode = stabilizerFx.getStabilizationCompareMode();
        logMessage("initStabilizerProcessor(%d), original size %dx%d, cut %dx%d, compare %b",
                markIn, frameWidth, frameHeight, cutX, cutY, compareMode);
    }
    @Override
    public void init(Map<String, Object> env) {
        super.init(env);
        // A symmetric frustum with near just under 2: a vertex at x=1, z=-2 maps to x of about
        // 0.99995 in normalized coordinates, so geometry at distance 2 spans almost exactly -1 to
        // 1 and is not clipped by the near plane.
        Matrix.frustumM(projectionMatrix, 0, -1, 1, -1, 1, 1.9999f, 10f);
    }

    @Override
    public void initAllFBO() {
        logMessage("initAllFBO()");
        long markIn = stabilizerFx.getMarkIn();
        initStabilizer(markIn);
        // The output framebuffer uses the original frame size, not the view size; drawRenderObj
        // sets the viewport to match it.
        initFBO(mOutFBObj, mOutFBTexID, frameWidth, frameHeight);
    }

    public float[] modelMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float rotateX = 0, rotateY = 0, rotateZ = 0;
    public StabilizerProcessor.StabilizationResult currentResult = null;
    public StabilizerProcessor.StabilizationResult nextResult = null;
    public StabilizerGLFX stabilizerFx;
    public int frameWidth, frameHeight, cutX, cutY;
    public boolean compareMode = false;

    @Override
    public void prepare(Map<String, Object> env) {
        super.prepare(env);
        // Times are in microseconds; without "frameDurationUs" a frame is assumed to last 33000
        // µs, about 30 frames per second.
        long playTime = (long)env.get("timeUs") - (long)env.get("startTime");
        long frameDuration = 33000;
        if (env.containsKey("frameDurationUs")) {
            frameDuration = (long)env.get("frameDurationUs");
        }
        long mediaTime = stabilizerFx.getLastSampleTime();
        long nextMediaTime;

        // -1 means there is no last sample time, so both ends of the window are mapped from play
        // time through getMediaTime; otherwise the window starts at the last sample and is one
        // frame long.
        if(-1 == mediaTime) {
            mediaTime = stabilizerFx.getMediaTime(playTime);
            nextMediaTime = stabilizerFx.getMediaTime(playTime + frameDuration);
            logMessage("prepare(), time %d, mediaTime %d~%d (by TimeWarp), frameDuration %d",
                    playTime, mediaTime, nextMediaTime, frameDuration);

        } else {
            nextMediaTime = mediaTime + frameDuration;
            logMessage("prepare(), time %d, mediaTime %d~%d (by LastSample), frameDuration %d",
                    playTime, mediaTime, nextMediaTime, frameDuration);
        }
        
        double angle = 0;
        float offset_x = 0, offset_y = 0;
        // The result from the previous frame is reused; if there is none, it is fetched, and if
        // that is also null the processor is advanced once and asked again.
        if (currentResult == null) {
            currentResult = stabilizerFx.getCurrentResult();
        }
        if (currentResult == null) {
            stabilizerFx.nextFrame();
            currentResult = stabilizerFx.getCurrentResult();
        }
        logMessage("prepare(), currentResult %d~%d",
                currentResult != null ? currentResult.lFrameStart : -1,
                currentResult != null ? currentResult.lFrameEnd : -1);
        if(currentResult != null) {
            // The current result is kept while it overlaps the window from one second before
            // mediaTime to nextMediaTime. E.g. with mediaTime 5000000 and nextMediaTime 5033000, a
            // result 4500000~4533000 is kept, but 3000000~3033000 ends before 4000000 and causes a
            // seek, which also drops the lookahead result.
            if(currentResult.lFrameStart <= nextMediaTime &&
                    currentResult.lFrameEnd >= (mediaTime - 1000000)) {
                //do nothing
            } else {
                stabilizerFx.setProcessStartTime(mediaTime);
                currentResult = stabilizerFx.getCurrentResult();

                nextResult = null;
                logMessage("prepare(), seek to media time %d, result: currentResult %d~%d",
                        mediaTime,
                        currentResult != null ? currentResult.lFrameStart : -1,
                        currentResult != null ? currentResult.lFrameEnd : -1);
            }

            // Steps forward while the current result starts before mediaTime. A lookahead result
            // is fetched only when none is held and is adopted once it starts at or before
            // mediaTime. E.g. with mediaTime 100, current 67 and lookahead 100, the lookahead is
            // adopted and the loop ends; a lookahead of 133 is kept for a later frame.
            while(currentResult != null && currentResult.lFrameStart < mediaTime) {
                if(nextResult == null) {
                    if(stabilizerFx.nextFrame()) {
                        nextResult = stabilizerFx.getCurrentResult();
                        logMessage("prepare(), advanced to nextResult %d~%d",
                                nextResult.lFrameStart, nextResult.lFrameEnd);
                    }
                } else {
                    //use nextResult
                    logMessage("prepare(), nextResult %d~%d",
                            nextResult.lFrameStart, nextResult.lFrameEnd);
                }

                if (nextResult != null && nextResult.lFrameStart <= mediaTime) {
                    currentResult = nextResult;
                    nextResult = null;
                    logMessage("prepare(), set currResult %d~%d", currentResult.lFrameStart, currentResult.lFrameEnd);
                }
                else {
                    // This is the usual exit when the lookahead lies past mediaTime or nextFrame
                    // returned false. debugError, unlike logMessage, writes to the Android error
                    // log.
                    debugError("prepare(), stop by currResult %d~%d, nextResult %d~%d", currentResult.lFrameStart,
                            currentResult.lFrameEnd,
                            nextResult != null ? nextResult.lFrameStart : -1,
                            nextResult != null ? nextResult.lFrameEnd: -1);
                    break;
                }

            }

            if (currentResult != null) {
            logMessage("prepare(), media time %d, data time %d~%d, offset (%f, %f), angle %f",
                    mediaTime, currentResult.lFrameStart, currentResult.lFrameEnd,
                    currentResult.fOffset_mvx, currentResult.fOffset_mvy,
                    currentResult.dOffsetAngle);

            // Without a result, the offsets and angle stay 0, giving a centered, unrotated crop.
            offset_x = currentResult.fOffset_mvx;
            offset_y = currentResult.fOffset_mvy;
            angle = currentResult.dOffsetAngle;
            }
        }
        float left_x, left_y, right_x, right_y;
        float leftEye_left_x, leftEye_left_y, leftEye_right_x, leftEye_right_y;
        float leftEye_lt_u, leftEye_lt_v, leftEye_rt_u, leftEye_rt_v, leftEye_lb_u, leftEye_lb_v, leftEye_rb_u, leftEye_rb_v;

        // Half the width and height of the region left after cutting cutX and cutY from each side,
        // e.g. a 1920×1080 frame with cuts 96 and 54 gives 864 and 486.
        left_x = (frameWidth - cutX - cutX) * 0.5f;
        left_y = (frameHeight - cutY - cutY) * 0.5f;
        right_x = left_x;
        right_y = left_y;

        // With zero offset the center is the frame center, e.g. (960, 540); the stabilization
        // offset shifts it in pixels.
        float centerX = cutX + offset_x + left_x;
        float centerY = cutY + offset_y + left_y;

        // Math.sin and Math.cos take radians, so dOffsetAngle is used as radians.
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);


        // The midpoints of the left and right edges are rotated around the center, and each corner
        // then moves half the height along the rotated vertical axis and is divided by the frame
        // size. With angle 0 and the numbers above, LT is (0.05, 0.05) and RB is (0.95, 0.95).
        leftEye_left_x = centerX - left_x * cos;
        leftEye_left_y = centerY - left_x * sin;

        leftEye_right_x = centerX + right_x * cos;
        leftEye_right_y = centerY + right_x * sin;

        leftEye_lt_u = (leftEye_left_x + left_y * sin) / ((float)frameWidth) ;
        leftEye_lt_v = (leftEye_left_y - left_y * cos) / ((float)frameHeight) ;

        leftEye_rt_u = (leftEye_right_x + right_y * sin) / ((float)frameWidth) ;
        leftEye_rt_v = (leftEye_right_y - right_y * cos) / ((float)frameHeight) ;

        leftEye_lb_u = (leftEye_left_x - left_y * sin) / ((float)frameWidth) ;
        leftEye_lb_v = (leftEye_left_y + left_y * cos)/ ((float)frameHeight) ;

        leftEye_rb_u = (leftEye_right_x - right_y * sin) / ((float)frameWidth) ;
        leftEye_rb_v = (leftEye_right_y + right_y * cos) / ((float)frameHeight) ;

        //change target area
        GLShape mainShape = mGLShapeList.get(0);
        // Each corner pair keeps its width but moves a quarter of the crop width toward the left
        // edge, since (5·lt−rt)/4 = lt−(rt−lt)/4 and (3·rt+lt)/4 = rt−(rt−lt)/4. E.g. u 0.05 and
        // 0.95 become −0.175 and 0.725.
        if (compareMode) {
            mainShape.setCropCorners(
                    (leftEye_lt_u * 5.0f - leftEye_rt_u) / 4.0f,
                    (leftEye_lt_v * 5.0f - leftEye_rt_v) / 4.0f,
                    (leftEye_rt_u * 3.0f + leftEye_lt_u) / 4.0f,
                    (leftEye_rt_v * 3.0f + leftEye_lt_v) / 4.0f,

                    (leftEye_lb_u * 5.0f - leftEye_rb_u) / 4.0f,
                    (leftEye_lb_v * 5.0f - leftEye_rb_v) / 4.0f,
                    (leftEye_rb_u * 3.0f + leftEye_lb_u) / 4.0f,
                    (leftEye_rb_v * 3.0f + leftEye_lb_v) / 4.0f
            );
        } else {
            mainShape.setCropCorners(leftEye_lt_u, leftEye_lt_v, leftEye_rt_u, leftEye_rt_v,
                leftEye_lb_u, leftEye_lb_v, leftEye_rb_u, leftEye_rb_v);
        }
        logMessage("prepare(), update crop as LT (%f, %f), RT (%f, %f), LB (%f, %f), RB (%f, %f)",
                leftEye_lt_u, leftEye_lt_v,
                leftEye_rt_u, leftEye_rt_v,
                leftEye_lb_u, leftEye_lb_v,
                leftEye_rb_u, leftEye_rb_v
                );

        //do 3D model/rotation transformation
        Matrix.setIdentityM(modelMatrix, 0);
        // rotateM post-multiplies and takes degrees, so vertices are turned about Z first, then Y,
        // then X; only the main shape gets this transform.
        Matrix.rotateM(modelMatrix, 0, rotateX, 1f, 0, 0);
        Matrix.rotateM(modelMatrix, 0, rotateY, 0f, 1f, 0);
        Matrix.rotateM(modelMatrix, 0, rotateZ, 0, 0, 1f);
        logMessage("prepare(), rotation angle (%f, %f, %f)", rotateX, rotateY, rotateZ);

        mainShape.applyTransformMatrix(modelMatrix);
    }

    @Override
    public void release() {
        super.release();
        logMessage("release()");
    }

    @Override
    public void drawRenderObj(Map<String, Object> env) {
        boolean renderToFBO = (boolean)env.get("renderToFBO");
        String oesNameList[] = (String[])env.get("oesNameList");
        int oesTexIDList[] = (int[])env.get("oesTexIDList");
        String fboNameList[] = (String[])env.get("fboNameList");
        int fboTexIDList[] = (int[])env.get("fboTexIDList");
        float[] viewMatrix = (float[])env.get("viewMatrix");
        String renderMode = (String)env.get("renderMode");

        if (mProgramObject == -1)
            return;

        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            //draw effect to mOutFBTexID
            logMessage("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", this, mOutFBObj[0], mOutFBTexID[0]);
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            //draw effect to mPrimaryFramebuffer
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        } else {
            logMessage("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
        }

        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // The viewport is saved and set to the frame size to match the output texture, then
        // restored after drawing so later renderers keep their own viewport.
        int[] prevVp = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, prevVp, 0);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        for(int i=0; i<oesNameList.length && i<oesTexIDList.length; i++) {
            logMessage("drawRenderObj %s, attachOESTex %d, name %s, id %d", this, i, oesNameList[i], oesTexIDList[i]);
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for(int i=0; i<fboNameList.length && i<fboTexIDList.length; i++) {
            logMessage("drawRenderObj %s, attach2DTex %d, name %s, id %d", this, i, fboNameList[i], fboTexIDList[i]);
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        int handleProjMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        // The projection matrix is this handler's own frustum from init, while the view matrix
        // still comes from env.
        GLES20.glUniformMatrix4fv(handleProjMatrix, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int handleViewMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleViewMatrix, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        GLShape mainShape = mGLShapeList.get(0);
        if(null != mainShape) {
            logMessage("drawRenderObj %s, draw shape %s", this, mainShape);
            mainShape.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }

        GLShape compareShape = mGLShapeList.get(1);
        // The compare shape is drawn after the main shape, so in compare mode it covers the left
        // half of the output.
        if (compareMode && null != compareShape) {
            logMessage("drawRenderObj %s, draw compare shape %s", this, compareShape);
            compareShape.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw compare shape:");
        }

        GLES20.glViewport(prevVp[0], prevVp[1], prevVp[2], prevVp[3]);
    }

    public static final String TAG = "l";
    public void debugError(String format, Object... args) {
        // The instance hash code prefixes each message to tell handlers apart, and Locale.US keeps
        // number formatting the same on every device.
        Log.e(TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, args));
    }
    /**
     * Empty, so these messages are discarded while debugError still writes out.
     */
    public void logMessage(String format, Object... args) {
    }
}
