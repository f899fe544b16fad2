/*
 * Draws a text outline as an animated, hand-drawn brush stroke in three OpenGL passes. prepare
 * turns the effect parameters into thickness, jitter offset, sampling density, two target colors
 * and timing. It rebuilds the jittered stroke layout (constructStrokeInfo, processStrokeSegment)
 * when the offset changes, and resamples the path into per-contour quad data (constructPathInfo)
 * when the path, density or offset changes. drawRenderObj recolors the brush texture after a color
 * change, draws the leading part of each contour's quads into an offscreen stroke texture with max
 * blending, and adds that texture onto the output target. init needs a current GL context and must
 * run before drawing, prepare must run before drawRenderObj so the buffers exist, and release
 * deletes the handles this class created.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.audio.recorder.IoUtils;
import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

public class TextHandDrawn extends EffectRenderer {
    /**
     * Camera for the stroke pass only, with mlocalViewMatrix, both built in init; the recolor and
     * composite passes use the matrices passed in with each draw.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];
    /**
     * Program handles from buildProgram; -1 until init, and release deletes them only when
     * positive.
     */
    public int mBrushProgramObject = -1;
    public int mStrokeProgramObject = -1;
    /**
     * One framebuffer shared by two passes: drawRenderObj binds it with m_BrushTexture for the
     * recolor pass and then with m_StrokeTx for the stroke pass.
     */
    public int[] m_LocalFBO = new int[]{-1};
    /**
     * View-sized texture that the stroke pass draws into and the composite pass samples as
     * u_txStroke.
     */
    public int[] m_StrokeTx = new int[]{-1};
    /**
     * Unchanged brush image from the asset, read by the brush program as u_texture0 so every
     * recolor starts from the original pixels.
     */
    public int[] m_BrushTxSrc = new int[]{-1};
    /**
     * Recolored brush image that the stroke quads sample as u_txBrush; it starts as a copy of the
     * asset until the first recolor pass overwrites it.
     */
    public int[] m_BrushTexture = new int[]{-1};

    public TextHandDrawn(Map<String, Object> initEffectMap) {
        super(initEffectMap);
        // A single shape with the crop and rotation parameters; the recolor and composite passes
        // both draw through it.
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ")).build()); //3D shape
    }

    /**
     * Identity with the y scale negated in init, so the stroke pass mirrors the path data
     * vertically.
     */
    public float[] mModelMatrix = new float[16];
    /**
     * Set in prepare from the size parameter and the shorter view side, and passed to the stroke
     * shader as u_Thickness.
     */
    public float mThickness = 1.0f;
    /**
     * Draw-on progress from prepare; at 1 or more the whole path shows, and it also drives the
     * shake weight in the stroke pass.
     */
    public float mCurProgress = 0.0f;
    /**
     * Passed to the composite program as u_Fade; 1 except in the last fadeTime of a timeline
     * preview with fading on.
     */
    public float mFade = 0.0f;
    /**
     * Path samples per unit of contour length; a change in prepare triggers constructPathInfo.
     */
    public float mDensity = 1.0f;
    /**
     * Hue, chroma and luma of the first target color. The -1 start never matches a computed
     * luminance, which is at least 0, so the first prepare requests a brush recolor.
     */
    public float mDstHue1 = -1.0f;
    public float mDstChroma1 = -1.0f;
    public float mDstLuminance1 = -1.0f;
    /**
     * Same values for the second target color, under the same change rule.
     */
    public float mDstHue2 = -1.0f;
    public float mDstChroma2 = -1.0f;
    public float mDstLuminance2 = -1.0f;

    /**
     * Shared corner, texcoord and index buffers, sized for the contour with the most quads and
     * reused by each contour's draw call.
     */
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;
    /**
     * Quad count of the longest contour; it sets the size of the shared buffers.
     */
    public int mMaxPathLength = 0;

    /**
     * Path being drawn, in view pixels with (0,0) at the top-left until constructPathInfo
     * recenters the samples.
     */
    public Path mTextPath;
    public int mBrushTxWidth;
    public int mBrushTxHeight;
    /**
     * Set by prepare when either target color changed since the previous prepare; drawRenderObj
     * re-renders the brush texture only while it is true.
     */
    public boolean mUpdateBrushTexture;
    /**
     * One entry per path contour, in PathMeasure contour order.
     */
    public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();

    /*Build PathInfoList and the shared vertex, texcoord and index buffers*/
    public void constructPathInfo() {
        // An absent or empty path leaves PathInfoList and the shared buffers as they were.
        if ((mTextPath == null) || mTextPath.isEmpty()) {
            return;
        }
        PathInfoList.clear();
        PathMeasure pm = new PathMeasure();
        // forceClosed is false, so open contours are measured without an added closing segment.
        pm.setPath(mTextPath, false);
        mMaxPathLength = 0;

        float[] pos = new float[2];
        float[] offsetPos = new float[2];
        float val[] = new float[2];

        List<Float> positionList = new ArrayList<Float>();
        List<Float> shakeOffsetList = new ArrayList<Float>();
        // Runs once per contour; nextContour at the bottom moves PathMeasure on, and getLength
        // reads the current contour.
        do {
            positionList.clear();
            shakeOffsetList.clear();

            final float pathLength = pm.getLength();
            // Example: a 500-unit contour at density 1.1 gives 550 samples. A contour shorter than
            // 1/mDensity gives 0 samples and an entry with count 0, which draws nothing.
            final int count = (int) (pathLength * mDensity);
            PathInfo pathinfo = new PathInfo();

            // Both stroke lists must already hold at least one segment, which constructStrokeInfo
            // provides, because next() throws on an empty list. The lists are ordered by progress,
            // so the walk below only moves forward.
            ListIterator<StrokeInfo> strokeListItor1 = mStrokeInfoList1.listIterator();
            StrokeInfo stroke1 = strokeListItor1.next();
            ListIterator<StrokeInfo> strokeListItor2 = mStrokeInfoList2.listIterator();
            StrokeInfo stroke2 = strokeListItor2.next();

            ListIterator<StrokeInfo> subStrokeListItor1 = null;
            StrokeInfo substroke1 = null;
            if (stroke1.SubStrokeInfoList.size() > 0) {
                subStrokeListItor1 = stroke1.SubStrokeInfoList.listIterator();
                substroke1 = subStrokeListItor1.next();
            }
            ListIterator<StrokeInfo> subStrokeListItor2 = null;
            StrokeInfo substroke2 = null;
            if (stroke2.SubStrokeInfoList.size() > 0) {
                subStrokeListItor2 = stroke2.SubStrokeInfoList.listIterator();
                substroke2 = subStrokeListItor2.next();
            }
            // Each sample emits one quad per stroke set plus one per active sub-stroke, so 2 to 4
            // quads, all interleaved in sample order.
            for (int i = 0; i < count; i++) {
                // progress runs from 0 toward 1 but never reaches it, since i stops at count - 1.
                final float length = pathLength * ((float) i / count);
                final float progress = (float) i / count;
                // Moves to the next segment once progress passes the current one's end, by at most
                // one step per sample. The sub-stroke iterator restarts on the new segment's
                // branches, or is cleared if it has none.
                if (progress > stroke1.fEndProgress) {
                    stroke1 = strokeListItor1.next();
                    if (stroke1.SubStrokeInfoList.size() > 0) {
                        subStrokeListItor1 = stroke1.SubStrokeInfoList.listIterator();
                        substroke1 = subStrokeListItor1.next();
                    } else {
                        substroke1 = null;
                    }
                } else if (substroke1 != null) {
                    // Sub-strokes advance only on samples where the main segment did not change.
                    if (progress > substroke1.fEndProgress) {
                        substroke1 = subStrokeListItor1.next();
                    }
                }
                // The second stroke set advances under the same rules with its own iterators.
                if (progress > stroke2.fEndProgress) {
                    stroke2 = strokeListItor2.next();
                    if (stroke2.SubStrokeInfoList.size() > 0) {
                        subStrokeListItor2 = stroke2.SubStrokeInfoList.listIterator();
                        substroke2 = subStrokeListItor2.next();
                    } else {
                        substroke2 = null;
                    }
                } else if (substroke2 != null) {
                    if (progress > substroke2.fEndProgress) {
                        substroke2 = subStrokeListItor2.next();
                    }
                }

                // getPosTan fills pos with the point at this distance along the contour and val
                // with the tangent, which is not used.
                pm.getPosTan(length, pos, val);
                // convert from (0,0) = TopLeft-Corner to (0,0) = center
                pos[0] = pos[0] - mViewWidth * 0.5f;
                pos[1] = mViewHeight * 0.5f - pos[1];

                // The offset is a linear blend of the segment's begin and end offsets by where
                // progress falls in its range. Example: range 0.25 to 0.5, offsets 0 and 8,
                // progress 0.375 gives (0 * 0.125 + 8 * 0.125) / 0.25 = 4.
                float offsetX, offsetY;
                offsetX = (stroke1.fBeginOffsetX * (stroke1.fEndProgress - progress)
                        + stroke1.fEndOffsetX * (progress - stroke1.fBeginProgress)) / (stroke1.fEndProgress - stroke1.fBeginProgress);
                offsetY = (stroke1.fBeginOffsetY * (stroke1.fEndProgress - progress)
                        + stroke1.fEndOffsetY * (progress - stroke1.fBeginProgress)) / (stroke1.fEndProgress - stroke1.fBeginProgress);
                offsetPos[0] = pos[0] + offsetX;
                offsetPos[1] = pos[1] + offsetY;
                // The first set's shake is a sum of two sines of progress, so each axis lies in -2
                // to 2. The quad and its sub-stroke quad share it.
                float shakeX = (float) (Math.sin((float) Math.PI * 10.0f * progress + 0.7f) + Math.sin((float) Math.PI * 16.0f * progress));
                float shakeY = (float) (Math.sin((float) Math.PI * 10.0f * progress + 1.5f) + Math.sin((float) Math.PI * 16.0f * progress + 3.5f));
                // Four copies, one per quad corner, because the corner buffer draws each quad as
                // four vertices. Each copy holds center x, center y, thickness and 0.0, which
                // marks the first set.
                for (int j = 0; j < 4; j++) {
                    positionList.add(offsetPos[0]);
                    positionList.add(offsetPos[1]);
                    positionList.add(stroke1.fThickness);
                    positionList.add(0.0f);

                    shakeOffsetList.add(shakeX);
                    shakeOffsetList.add(shakeY);
                }
                // get point from sub-path
                if (substroke1 != null) {
                    // Same blend over the sub-stroke's own progress range; its quad takes the
                    // sub-stroke's thinner thickness.
                    offsetX = (substroke1.fBeginOffsetX * (substroke1.fEndProgress - progress)
                            + substroke1.fEndOffsetX * (progress - substroke1.fBeginProgress)) / (substroke1.fEndProgress - substroke1.fBeginProgress);
                    offsetY = (substroke1.fBeginOffsetY * (substroke1.fEndProgress - progress)
                            + substroke1.fEndOffsetY * (progress - substroke1.fBeginProgress)) / (substroke1.fEndProgress - substroke1.fBeginProgress);
                    offsetPos[0] = pos[0] + offsetX;
                    offsetPos[1] = pos[1] + offsetY;
                    for (int j = 0; j < 4; j++) {
                        positionList.add(offsetPos[0]);
                        positionList.add(offsetPos[1]);
                        positionList.add(substroke1.fThickness);
                        positionList.add(0.0f);

                        shakeOffsetList.add(shakeX);
                        shakeOffsetList.add(shakeY);
                    }
                }

                // The second set repeats these steps with its own segments and 0.5 as the fourth
                // value, so both sets are drawn at every sample.
                offsetX = (stroke2.fBeginOffsetX * (stroke2.fEndProgress - progress)
                        + stroke2.fEndOffsetX * (progress - stroke2.fBeginProgress)) / (stroke2.fEndProgress - stroke2.fBeginProgress);
                offsetY = (stroke2.fBeginOffsetY * (stroke2.fEndProgress - progress)
                        + stroke2.fEndOffsetY * (progress - stroke2.fBeginProgress)) / (stroke2.fEndProgress - stroke2.fBeginProgress);
                offsetPos[0] = pos[0] + offsetX;
                offsetPos[1] = pos[1] + offsetY;
                // Different sine frequencies and phases keep the second set's shake out of step
                // with the first.
                shakeX = (float) (Math.sin((float) Math.PI * 14.0f * progress + 2.0f) + Math.sin((float) Math.PI * 20.0f * progress));
                shakeY = (float) (Math.sin((float) Math.PI * 14.0f * progress + 1.5f) + Math.sin((float) Math.PI * 20.0f * progress + 3.0f));
                for (int j = 0; j < 4; j++) {
                    positionList.add(offsetPos[0]);
                    positionList.add(offsetPos[1]);
                    positionList.add(stroke2.fThickness);
                    positionList.add(0.5f);

                    shakeOffsetList.add(shakeX);
                    shakeOffsetList.add(shakeY);
                }
                // get point from sub-path
                if (substroke2 != null) {
                    offsetX = (substroke2.fBeginOffsetX * (substroke2.fEndProgress - progress)
                            + substroke2.fEndOffsetX * (progress - substroke2.fBeginProgress)) / (substroke2.fEndProgress - substroke2.fBeginProgress);
                    offsetY = (substroke2.fBeginOffsetY * (substroke2.fEndProgress - progress)
                            + substroke2.fEndOffsetY * (progress - substroke2.fBeginProgress)) / (substroke2.fEndProgress - substroke2.fBeginProgress);
                    offsetPos[0] = pos[0] + offsetX;
                    offsetPos[1] = pos[1] + offsetY;
                    for (int j = 0; j < 4; j++) {
                        positionList.add(offsetPos[0]);
                        positionList.add(offsetPos[1]);
                        positionList.add(substroke2.fThickness);
                        positionList.add(0.5f);

                        shakeOffsetList.add(shakeX);
                        shakeOffsetList.add(shakeY);
                    }
                }
            } //end for

            // dataArray is sized by positionList. shakeOffsetList holds 2 floats per vertex
            // against 4, so the same array is large enough to be reused for it below.
            float[] dataArray = new float[positionList.size()];
            for (int i = 0; i < positionList.size(); i++) {
                dataArray[i] = positionList.get(i).floatValue();
            }
            pathinfo.positionBuffer = ByteBuffer.allocateDirect(positionList.size() * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathinfo.positionBuffer.position(0);
            pathinfo.positionBuffer.put(dataArray, 0, positionList.size());
            // 16 floats per quad (4 vertices of 4 floats), so count is this contour's quad total.
            pathinfo.count = positionList.size() / 16;
            mMaxPathLength = Math.max(mMaxPathLength, pathinfo.count);

            for (int i = 0; i < shakeOffsetList.size(); i++) {
                dataArray[i] = shakeOffsetList.get(i).floatValue();
            }
            pathinfo.shakeOffsetBuffer = ByteBuffer.allocateDirect(shakeOffsetList.size() * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathinfo.shakeOffsetBuffer.position(0);
            pathinfo.shakeOffsetBuffer.put(dataArray, 0, shakeOffsetList.size());
            // Each contour keeps its own direct buffers; only the corner, texcoord and index data
            // below are shared.
            PathInfoList.add(pathinfo);
        } //end while
        while (pm.nextContour());

        {
            //set max vertex, uv, index buffer
            float[] vertexArray = new float[12 * mMaxPathLength];
            // The corner data is the same for every quad; placement comes only from the
            // per-contour a_Offset values.
            float[] txCoordArray = new float[8 * mMaxPathLength];
            short[] indexArray = new short[6 * mMaxPathLength];
            // Quad i uses vertices 4i to 4i+3: corners (-1,1), (-1,-1), (1,-1), (1,1) at z 0,
            // texcoords covering u 0 to 0.5 of the brush image, and triangles (0,1,2) and (2,3,0).
            for (int i = 0; i < mMaxPathLength; i++) {
                //vertex
                vertexArray[i * 12 + 0] = -1.0f;
                vertexArray[i * 12 + 1] = 1.0f;
                vertexArray[i * 12 + 2] = 0.0f;
                vertexArray[i * 12 + 3] = -1.0f;
                vertexArray[i * 12 + 4] = -1.0f;
                vertexArray[i * 12 + 5] = 0.0f;
                vertexArray[i * 12 + 6] = 1.0f;
                vertexArray[i * 12 + 7] = -1.0f;
                vertexArray[i * 12 + 8] = 0.0f;
                vertexArray[i * 12 + 9] = 1.0f;
                vertexArray[i * 12 + 10] = 1.0f;
                vertexArray[i * 12 + 11] = 0.0f;

                //texcoord
                txCoordArray[i * 8 + 0] = 0.0f;
                txCoordArray[i * 8 + 1] = 0.0f;
                txCoordArray[i * 8 + 2] = 0.0f;
                txCoordArray[i * 8 + 3] = 1.0f;
                txCoordArray[i * 8 + 4] = 0.5f;
                txCoordArray[i * 8 + 5] = 1.0f;
                txCoordArray[i * 8 + 6] = 0.5f;
                txCoordArray[i * 8 + 7] = 0.0f;

                //index
                indexArray[i * 6 + 0] = (short) (i * 4 + 0);
                indexArray[i * 6 + 1] = (short) (i * 4 + 1);
                indexArray[i * 6 + 2] = (short) (i * 4 + 2);
                indexArray[i * 6 + 3] = (short) (i * 4 + 2);
                indexArray[i * 6 + 4] = (short) (i * 4 + 3);
                indexArray[i * 6 + 5] = (short) (i * 4 + 0);
            }

            // Direct, native-order buffers so glVertexAttribPointer and glDrawElements can read
            // them straight from Java memory.
            mVertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertexBuffer.position(0);
            mVertexBuffer.put(vertexArray, 0, vertexArray.length);

            mTxCoordBuffer = ByteBuffer.allocateDirect(txCoordArray.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTxCoordBuffer.position(0);
            mTxCoordBuffer.put(txCoordArray, 0, txCoordArray.length);

            mIndicesBuffer = ByteBuffer.allocateDirect(indexArray.length * 2)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndicesBuffer.position(0);
            mIndicesBuffer.put(indexArray, 0, indexArray.length);
        }
    }

    /**
     * One segment of a jittered stroke over the progress range fBeginProgress to fEndProgress of
     * the path, with an offset at each end and a thickness. SubStrokeInfoList holds branch
     * segments that constructPathInfo draws alongside it.
     */
    static public class StrokeInfo {
        public List<StrokeInfo> SubStrokeInfoList = new ArrayList<StrokeInfo>();
        public float fBeginProgress = 0.0f;
        public float fEndProgress = 1.0f;
        public float fThickness = 1.0f;
        public float fBeginOffsetX = 0.0f;
        public float fBeginOffsetY = 0.0f;
        public float fEndOffsetX = 0.0f;
        public float fEndOffsetY = 0.0f;
    }

    /**
     * Seeded from the clock here, but constructStrokeInfo reseeds it with a fixed value before
     * each build, so a given offset yields the same strokes.
     */
    public Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Splits every segment of the list in two at a random point and pushes the shared midpoint off
     * the line by at least half of maxOffset. The second half gets thinner and, on about half the
     * splits where it carries no branch yet, a branching sub-stroke.
     */
    public void processStrokeSegment(List<StrokeInfo> StrokeList, float maxOffset) {
        float curOffset;
        int size = StrokeList.size();
        // count fixes the loop to the original entries; the halves appended during the loop are
        // not revisited in this call.
        int count = size;

        for (int i = 0; i < count; i++) {
            StrokeInfo stroke = StrokeList.get(i);

            // Branches are refined first, with 0.7 of the offset, so they are already split when
            // handed to the halves below.
            if (stroke.SubStrokeInfoList.size() > 0) {
                processStrokeSegment(stroke.SubStrokeInfoList, maxOffset * 0.7f);
            }
            // The split point lies from 0.2 to 0.7 of the way along the segment. Example: range 0
            // to 1 with percent 0.4 gives halves 0 to 0.4 and 0.4 to 1.
            float percent = mRandom.nextFloat() * 0.5f + 0.2f;
            // nextFloat is in [0,1), so after the shift the factor is in (0.5,1) or [-1,-0.5]. The
            // midpoint therefore moves between half and all of maxOffset on each axis, to a random
            // side.
            curOffset = mRandom.nextFloat() - 0.5f;
            curOffset = curOffset > 0 ? curOffset + 0.5f : curOffset - 0.5f;
            float middleOffsetX = (stroke.fBeginOffsetX * (1.0f - percent) + stroke.fEndOffsetX * percent + curOffset * maxOffset);
            curOffset = mRandom.nextFloat() - 0.5f;
            curOffset = curOffset > 0 ? curOffset + 0.5f : curOffset - 0.5f;
            float middleOffsetY = (stroke.fBeginOffsetY * (1.0f - percent) + stroke.fEndOffsetY * percent + curOffset * maxOffset);

            // The first half keeps the parent's start and thickness and ends at the displaced
            // midpoint.
            StrokeInfo newstroke = new StrokeInfo();
            newstroke.fBeginProgress = stroke.fBeginProgress;
            newstroke.fEndProgress = stroke.fBeginProgress * (1.0f - percent) + stroke.fEndProgress * percent;
            newstroke.fBeginOffsetX = stroke.fBeginOffsetX;
            newstroke.fBeginOffsetY = stroke.fBeginOffsetY;
            newstroke.fEndOffsetX = middleOffsetX;
            newstroke.fEndOffsetY = middleOffsetY;
            newstroke.fThickness = stroke.fThickness;
            StrokeList.add(newstroke);

            // The second half starts at the midpoint, ends where the parent ended, and is 0.7 to
            // 0.9 times as thick.
            newstroke = new StrokeInfo();
            newstroke.fBeginProgress = stroke.fBeginProgress * (1.0f - percent) + stroke.fEndProgress * percent;
            newstroke.fEndProgress = stroke.fEndProgress;
            newstroke.fBeginOffsetX = middleOffsetX;
            newstroke.fBeginOffsetY = middleOffsetY;
            newstroke.fEndOffsetX = stroke.fEndOffsetX;
            newstroke.fEndOffsetY = stroke.fEndOffsetY;
            newstroke.fThickness = stroke.fThickness * (mRandom.nextFloat() * 0.2f + 0.7f);
            // refined branches go on with the half each of them starts in; the first half is the
            // last entry of the list
            for (StrokeInfo sub : stroke.SubStrokeInfoList) {
                // A branch starting before the split point goes to the first half, which is the
                // entry appended just above.
                if (sub.fBeginProgress < newstroke.fBeginProgress) {
                    StrokeList.get(StrokeList.size() - 1).SubStrokeInfoList.add(sub);
                } else {
                    newstroke.SubStrokeInfoList.add(sub);
                }
            }

            // A new branch starts at the midpoint and ends past the parent's end, pushed along the
            // midpoint's displacement from the start by 1.2 to 2.4 times. It is 0.3 to 0.5 times
            // the parent's thickness.
            if (mRandom.nextFloat() > 0.5f && newstroke.SubStrokeInfoList.isEmpty()) {
                StrokeInfo substroke = new StrokeInfo();
                substroke.fBeginProgress = stroke.fBeginProgress * (1.0f - percent) + stroke.fEndProgress * percent;
                substroke.fEndProgress = stroke.fEndProgress;
                substroke.fBeginOffsetX = middleOffsetX;
                substroke.fBeginOffsetY = middleOffsetY;
                substroke.fEndOffsetX = stroke.fEndOffsetX + (middleOffsetX - stroke.fBeginOffsetX) * (mRandom.nextFloat() + 1.0f) * 1.2f;
                substroke.fEndOffsetY = stroke.fEndOffsetY + (middleOffsetY - stroke.fBeginOffsetY) * (mRandom.nextFloat() + 1.0f) * 1.2f;
                substroke.fThickness = stroke.fThickness * (mRandom.nextFloat() * 0.2f + 0.3f);
                newstroke.SubStrokeInfoList.add(substroke);
            }

            // Appending the first half and then the second half for each original keeps the list
            // ordered by progress once the originals are removed.
            StrokeList.add(newstroke);
        }
        //drop the original segments, keeping only the split ones
        StrokeList.subList(0, size).clear();
    }
    /**
     * Largest midpoint displacement for the first split pass, set by prepare; a change rebuilds
     * both stroke lists.
     */
    public float mStrokeOffset = 0.0f;
    /**
     * Two separately jittered outlines of the same path; constructPathInfo emits a quad for each
     * at every sample.
     */
    public List<StrokeInfo> mStrokeInfoList1 = new ArrayList<StrokeInfo>();
    public List<StrokeInfo> mStrokeInfoList2 = new ArrayList<StrokeInfo>();
    /**
     * Appends to both lists, so callers must clear them first, as prepare does.
     */
    public void constructStrokeInfo() {
        // The fixed seed makes the layout repeatable. The second list differs from the first only
        // because it draws later numbers from the same sequence.
        mRandom.setSeed(20200529);
        float maxOffset1 = mStrokeOffset;
        StrokeInfo stroke = new StrokeInfo();
        stroke.fBeginProgress = 0.0f;
        stroke.fEndProgress = 1.0f;
        stroke.fThickness = 1.0f;
        stroke.fBeginOffsetX = 0.0f;
        stroke.fBeginOffsetY = 0.0f;
        stroke.fEndOffsetX = 0.0f;
        stroke.fEndOffsetY = 0.0f;
        mStrokeInfoList1.add(stroke);
        float xx = maxOffset1;
        // Four passes double the segments each time, from 1 to 16, with offsets S, 0.7S, 0.49S and
        // 0.343S.
        for (int step = 0; step < 4; step++) {
            processStrokeSegment(mStrokeInfoList1, xx);
            xx *= 0.7f;
        }
        float maxOffset2 = mStrokeOffset;
        stroke = new StrokeInfo();
        stroke.fBeginProgress = 0.0f;
        stroke.fEndProgress = 1.0f;
        stroke.fThickness = 1.0f;
        stroke.fBeginOffsetX = 0.0f;
        stroke.fBeginOffsetY = 0.0f;
        stroke.fEndOffsetX = 0.0f;
        stroke.fEndOffsetY = 0.0f;
        mStrokeInfoList2.add(stroke);
        float xx2 = maxOffset2;
        for (int step = 0; step < 4; step++) {
            processStrokeSegment(mStrokeInfoList2, xx2);
            xx2 *= 0.7f;
        }
    }

    /**
     * Per-contour attributes: positionBuffer holds 4 floats and shakeOffsetBuffer 2 floats per
     * vertex, with 4 vertices per quad, and count is the quad total.
     */
    static public class PathInfo {
        public FloatBuffer positionBuffer;
        public FloatBuffer shakeOffsetBuffer;
        public int count = 0;
    }

    @Override
    public void init(Map<String, Object> InitEffectMap) {
        super.init(InitEffectMap);
          {
            mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
        }
          {
            mBrushProgramObject = buildProgram("vertex", "fragmentBrush");
        }
        // The near plane sits just in front of z=0 as seen from the eye at z = H/2, so the frustum
        // spans the view in pixels there. One unit at z=0 equals one pixel, matching the centered
        // coordinates from constructPathInfo.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mViewWidth * 0.5f, mViewWidth * 0.5f, -mViewHeight * 0.5f, mViewHeight * 0.5f, mViewHeight * 0.5f - 0.001f, mViewHeight * 0.5f + 1.0f);
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, mViewHeight * 0.5f, 0, 0, 0, 0, 1f, 0);

        {
            // The brush image comes from the effect's asset folder. On IOException the error is
            // only logged and neither brush texture is generated.
            String path = mGLFX.getFilePath() + "/stroke.png";
            InputStream isBrush = null;
            try {
                isBrush = mGLFX.getResources().getAssets().open(path);
                int pngFileSize = isBrush.available();
                byte[] pngFile = new byte[pngFileSize];
                isBrush.read(pngFile, 0, pngFileSize);
                isBrush.close();

                Bitmap brushBitmap;
                brushBitmap = BitmapFactory.decodeByteArray(pngFile, 0, pngFileSize);
                mBrushTxWidth = brushBitmap.getWidth();
                mBrushTxHeight = brushBitmap.getHeight();

                // Allocate a buffer for the texture objects
                ByteBuffer pixels = ByteBuffer.allocateDirect(brushBitmap.getByteCount());
                pixels.position(0);
                brushBitmap.copyPixelsToBuffer(pixels);
                pixels.position(0);

                // The recolor target gets the same pixels, so the stroke pass has a usable brush
                // even before a recolor.
                GLES20.glGenTextures(1, m_BrushTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

                // The source copy is never drawn into, so each recolor starts from the original
                // image.
                GLES20.glGenTextures(1, m_BrushTxSrc, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTxSrc[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            } catch (IOException e) {
                Log.e("TextHandDrawn", e.toString());
            } finally {
                IoUtils.closeQuietly(isBrush);
            }
        }

        // The stroke texture matches the view size and has no initial data; the stroke pass clears
        // it each frame.
        GLES20.glGenFramebuffers(1, m_LocalFBO, 0);
        GLES20.glGenTextures(1, m_StrokeTx, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1.0f;
    }

    @Override
    public void prepare(Map<String, Object> prepareMap) {
        super.prepare(prepareMap);
        final long startTime = (long) prepareMap.get("startTime");
        final long endTime = (long) prepareMap.get("endTime");
        final long curTime = (long) prepareMap.get("timeUs");
        boolean stillPreview = prepareMap.containsKey("stillPreview") ? (boolean) prepareMap.get("stillPreview") : false;

        // Draw-on lasts 2000000 time units and fade 500000. Clips shorter than 3000000 scale both
        // by dur / 3000000. Example: dur 1500000 gives 1000000 and 250000.
        long dur = endTime - startTime;
        float duration = 2000000;
        float fadeTime = 500000;
        if (dur < 3000000) {
            duration = duration * (dur / 3000000.0f);
            fadeTime = fadeTime * (dur / 3000000.0f);
        }

        boolean fadeIn = ((BoolParam) mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();
        // With fading off, or in still preview, progress starts at 1 so the full path shows at
        // once, and values above 1 keep the shake moving.
        if (stillPreview || (!fadeIn)) {
            mCurProgress = 1.0f + (float) (curTime - startTime) / duration;
            mFade = 1.0f;
        } else { //timeline preview (enable fade in/out)
            // Progress goes from 0 to 1 over duration. mFade stays 1 until fadeTime before endTime
            // and reaches 0 at endTime. Example: fadeTime 500000 with 250000 left gives 0.5.
            mCurProgress = (float) (curTime - startTime) / duration;
            mFade = Math.min((float) (endTime - curTime) / fadeTime, 1.0f);
        }

        {
            float sizeValue = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue();
            // Size 50 gives 4.0, 100 gives 7.0 and 0 gives 1.0, before scaling by the shorter view
            // side over 1080; a 720 side gives two thirds of that.
            mThickness = 4.0f + 0.06f * (sizeValue - 50.0f);
            mThickness = mThickness * (Math.min(mViewWidth, mViewHeight) / 1080.0f);
        }
        float strokeOffset;
        {
            float customAngleValue = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue();
            // A shorter side of 1080 with the parameter at 50 gives 7.56, and each step of the
            // parameter adds 0.05.
            customAngleValue = Math.min(mViewWidth, mViewHeight) * 0.007f + 0.05f * (customAngleValue - 50.0f);
            strokeOffset = customAngleValue;
        }
        float density;
        {
            int DensityValue = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
            // Density 0 gives 0.6 samples per unit of path length, 80 gives 1.0 and 200 gives 1.6.
            density = 0.6f + DensityValue / 200.0f;
        }

        {
            ColorParam color = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_Color1_Name");
            // This is our actual source color to process
            float fRed = color.getRed() / 255.0f;
            float fGreen = color.getGreen() / 255.0f;
            float fBlue = color.getBlue() / 255.0f;

            // Luma uses the Rec. 601 weights and chroma is max minus min. Example: pure blue gives
            // luma 0.114, chroma 1 and hue (1 - 0) / 1 + 4 = 5.
            float Luminance = 0.299f* fRed + 0.587f * fGreen + 0.114f * fBlue;
            float Max = Math.max(Math.max(fRed, fGreen), fBlue);
            float Chroma = Max - Math.min(Math.min(fRed, fGreen), fBlue);
            float Hue = -1.0f;
            // Hue is the 0 to 6 sector chosen by the largest channel, with red checked first on
            // ties. Chroma at or below 0.001 counts as gray and keeps hue -1.
            if (Chroma > 0.001f) {
                if (Max == fRed)
                    Hue = (fGreen - fBlue) / Chroma;
                else if (Max == fGreen)
                    Hue = (fBlue - fRed) / Chroma + 2.0f;
                else
                    Hue = (fRed - fGreen) / Chroma + 4.0f;
                if (Hue < 0.0f) Hue += 6.0f;
            }

            // Cleared on every prepare and set again if either color changed, so only frames after
            // a color change recolor the brush.
            mUpdateBrushTexture = false;
            // Exact float comparison, so any change in the computed values counts.
            if ((mDstHue1 != Hue) || (mDstChroma1 != Chroma) || (mDstLuminance1 != Luminance)) {
                mDstHue1 = Hue;
                mDstChroma1 = Chroma;
                mDstLuminance1 = Luminance;
                mUpdateBrushTexture = true;
            }
        }
        {
            ColorParam color = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_Color2_Name");
            // This is our actual source color to process
            float fRed = color.getRed() / 255.0f;
            float fGreen = color.getGreen() / 255.0f;
            float fBlue = color.getBlue() / 255.0f;

            float Luminance = 0.299f* fRed + 0.587f * fGreen + 0.114f * fBlue;
            float Max = Math.max(Math.max(fRed, fGreen), fBlue);
            float Chroma = Max - Math.min(Math.min(fRed, fGreen), fBlue);
            float Hue = -1.0f;
            if (Chroma > 0.001f) {
                if (Max == fRed)
                    Hue = (fGreen - fBlue) / Chroma;
                else if (Max == fGreen)
                    Hue = (fBlue - fRed) / Chroma + 2.0f;
                else
                    Hue = (fRed - fGreen) / Chroma + 4.0f;
                if (Hue < 0.0f) Hue += 6.0f;
            }

            if ((mDstHue2 != Hue) || (mDstChroma2 != Chroma) || (mDstLuminance2 != Luminance)) {
                mDstHue2 = Hue;
                mDstChroma2 = Chroma;
                mDstLuminance2 = Luminance;
                mUpdateBrushTexture = true;
            }
        }
        Path titlePath = (Path) prepareMap.get("titlePath");

        // Resampling is needed when a new path arrives or the density or offset changed. Stroke
        // lists are rebuilt only for an offset change, and before the resample that reads them.
        if ((titlePath != null) || (mDensity != density) || mStrokeOffset != strokeOffset) {
            if (mStrokeOffset != strokeOffset) {
                mStrokeOffset = strokeOffset;
                mStrokeInfoList1.clear();
                mStrokeInfoList2.clear();
                constructStrokeInfo();
            }
            if (titlePath != null) {
                // Size of the space titlePath is given in; it must come with every title path.
                int titleWidth = (int) prepareMap.get("titlePathWidth");
                int titleHeight = (int) prepareMap.get("titlePathHeight");

                // Scaling each axis separately maps the title path onto the full view.
                mTextPath = new Path();
                android.graphics.Matrix m = new android.graphics.Matrix();
                float scaleX = (float) mViewWidth / (float) titleWidth;
                float scaleY = (float) mViewHeight / (float) titleHeight;
                m.reset();
                m.postScale(scaleX, scaleY);
                titlePath.transform(m, mTextPath);
            }

            mDensity = density;
            constructPathInfo();
        }

        // With no path yet, a fixed sample string is outlined, fitted into the view, placed, and
        // then doubled by a half-scale copy.
        if (mTextPath == null) {
            mTextPath = new Path();
            TextPaint textPaint = new TextPaint();
            textPaint.setDither(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeWidth(3f);
            textPaint.setTextSize(mViewHeight * 0.35f);
            textPaint.setTypeface(android.graphics.Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.getTextPath("Acmeworks", 0, 9, 0, 0, mTextPath);

            RectF rect = new RectF();
            mTextPath.computeBounds(rect, false);
            // One uniform scale fits the text within the view less 100 pixels per axis. Example: a
            // 3000 by 400 bound in a 1920 by 1080 view scales by min(1820/3000, 980/400) = 0.607.
            float scaleX = (float) (mViewWidth - 100) / (rect.right - rect.left);
            float scaleY = (float) (mViewHeight - 100) / (rect.bottom - rect.top);
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.reset();
            m.postScale(scaleX, scaleY);
            mTextPath.transform(m, mTextPath);
            mTextPath.computeBounds(rect, false);
            m.reset();
            // Centers the text horizontally and puts its vertical center at 0.65 of the height,
            // below the middle in these top-down coordinates.
            m.postTranslate(
                    (mViewWidth - rect.left - rect.right) * 0.5f,
                    mViewHeight * 0.65f - (rect.bottom + rect.top) * 0.5f
            );
            mTextPath.transform(m);
            m.reset();
            // Half scale about the origin, so the added copy lands nearer the top-left corner,
            // with its contours appended after the original ones.
            m.postScale(0.5f, 0.5f);
            mTextPath.addPath(mTextPath, m);
            // Runs only when no path existed; later prepares keep this path unless a title path
            // arrives.
            constructPathInfo();
        }
    }

    @Override
    public int getOutFBTexID() {
        // Texture chosen as the output target by the last drawRenderObj.
        return mOutputFBTexID;
    }

    private int mOutputFBTexID;

    @Override
    public void drawRenderObj(Map<String, Object> renderObjMap) {
        // Records whether a background texture named u_background0 became the output target.
        boolean bound = false;
        // Passed to shape.draw in the composite pass; the recolor pass passes true instead.
        boolean binded = (boolean) renderObjMap.get("renderToFBO");
        String[] oesNameList = (String[]) renderObjMap.get("oesNameList");
        int[] oesTexIDList = (int[]) renderObjMap.get("oesTexIDList");
        String[] fboNameList = (String[]) renderObjMap.get("fboNameList");
        int[] fboTexIDList = (int[]) renderObjMap.get("fboTexIDList");
        // Caller's camera, used by the recolor and composite passes; the stroke pass uses the
        // matrices built in init.
        float[] localProjectionMatrix = (float[]) renderObjMap.get("projectionMatrix");
        float[] localViewMatrix = (float[]) renderObjMap.get("viewMatrix");
        String renderMode = (String) renderObjMap.get("renderMode");

        // Nothing is drawn until the main program exists; the two offscreen passes also need a
        // non-empty path, which prepare supplies.
        if (mProgramObject != -1) {
            if ((mTextPath != null) && (!mTextPath.isEmpty())) {
                int[] oldViewport = new int[4];
                // Saved so the caller's viewport can be restored after the offscreen passes.
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0);

                // Recolor pass: draws the shape at the brush image's size with the brush program,
                // which reads m_BrushTxSrc and both HCL uniforms, into m_BrushTexture. Blending is
                // off so the output replaces the old contents.
                if (mUpdateBrushTexture) {
                    bindFrameBuffer(m_LocalFBO, m_BrushTexture);
                    GLES20.glViewport(0, 0, mBrushTxWidth, mBrushTxHeight);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    RenderThread.setState(0);
                    {
                        GLES20.glUseProgram(mBrushProgramObject);
                        //ColorMap
                        attach2DTex(mBrushProgramObject, "u_texture0", m_BrushTxSrc[0]);
                        //mvpMatrix
                        int matrixPositionHandle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_PMatrix");
                        GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false, localProjectionMatrix, 0);
                        matrixPositionHandle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_VMatrix");
                        GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false, localViewMatrix, 0);
                        int handle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_DstHCL1");
                        GLES20.glUniform3f(handle, mDstHue1, mDstChroma1, mDstLuminance1);
                        handle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_DstHCL2");
                        GLES20.glUniform3f(handle, mDstHue2, mDstChroma2, mDstLuminance2);

                        GLES20.glDisable(GLES20.GL_BLEND);

                        for (GLShape shape : mGLShapeList) {
                            shape.draw(mBrushProgramObject, true);
                            RenderThread.checkGlError("draw shape:");
                        }
                        GLES20.glFlush();

                        GLES20.glEnable(GLES20.GL_BLEND);
                    }
                }

                GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

                // Stroke pass: every contour's quads go into m_StrokeTx at view size, using the
                // local camera.
                bindFrameBuffer(m_LocalFBO, m_StrokeTx);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                RenderThread.setState(0);
                {
                    GLES20.glUseProgram(mStrokeProgramObject);
                    RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);

                    // Each parameter binder also sets its uniforms on the stroke program, so
                    // parameters reach both the stroke and composite shaders.
                    for (ParamBinder handlerBinder : mHandlerMap.keySet()) {
                        handlerBinder.bind(mStrokeProgramObject);
                        RenderThread.checkGlError("Handler doWork");
                    }
                    //ColorMap
                    attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);
                    //mvpMatrix
                    int matrixPositionHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
                    RenderThread.checkGlError("glGetUniformLocation");
                    GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false/*transpose*/, mLocalProjectionMatrix, 0);
                    RenderThread.checkGlError("glUniformMatrix4fv");
                    matrixPositionHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
                    RenderThread.checkGlError("glGetUniformLocation");
                    GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false/*transpose*/, mlocalViewMatrix, 0);
                    RenderThread.checkGlError("glUniformMatrix4fv");

                    int handle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");
                    GLES20.glUniform1f(handle, mThickness);

                    matrixPositionHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
                    RenderThread.checkGlError("glGetUniformLocation");
                    GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false/*transpose*/, mModelMatrix, 0);
                    RenderThread.checkGlError("glUniformMatrix4fv");

                    // a_position and a_texCoords come from the shared corner buffers; a_Offset and
                    // a_ShakeOffset are set per contour in the loop below.
                    int positionHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
                    mVertexBuffer.position(0);
                    GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
                    GLES20.glEnableVertexAttribArray(positionHandle);

                    int coordHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
                    mTxCoordBuffer.position(0);
                    GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                    GLES20.glEnableVertexAttribArray(coordHandle);

                    int offsetHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Offset");
                    int shakeOffsetHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_ShakeOffset");
                    // The shake weight swings with sin(80 * progress), about 12.7 cycles while
                    // progress goes from 0 to 1.
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(mStrokeProgramObject, "u_ShakeWeight"), 1.0f * (float) Math.sin(mCurProgress * 80.0f));

                    // With GL_MAX the blend factors do not apply: overlapping dabs keep the larger
                    // value per channel instead of adding up.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                    GLES30.glBlendEquation(GLES30.GL_MAX);

                    // All contours use the same progress, so they draw on together rather than one
                    // after another.
                    for (int i = 0; i < PathInfoList.size(); i++) {
                        PathInfo pathinfo = PathInfoList.get(i);

                        // Each vertex of quad k reads entries 4k to 4k+3 of these buffers, which
                        // hold the same center, thickness and shake, so each quad sits at its own
                        // sample.
                        pathinfo.positionBuffer.position(0);
                        GLES20.glVertexAttribPointer(offsetHandle, 4, GLES20.GL_FLOAT, false, 0, pathinfo.positionBuffer);
                        GLES20.glEnableVertexAttribArray(offsetHandle);

                        pathinfo.shakeOffsetBuffer.position(0);
                        GLES20.glVertexAttribPointer(shakeOffsetHandle, 2, GLES20.GL_FLOAT, false, 0, pathinfo.shakeOffsetBuffer);
                        GLES20.glEnableVertexAttribArray(shakeOffsetHandle);

                        mIndicesBuffer.position(0);
                        // Only the leading quads up to the progress are drawn, 6 indices each,
                        // which reveals the contour from its start. Example: 1000 quads at
                        // progress 0.25 gives 250 quads and 1500 indices.
                        final int drawCount = (int) (Math.min(mCurProgress, 1.0f) * pathinfo.count) * 6;
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawCount, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                    }
                    GLES20.glFlush();

                    // Restores the caller's viewport before the output target is bound.
                    GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
                }
            }

            // In FBO mode, a texture named u_background0 is bound as the target, so the strokes
            // are added over it. The OES list is searched first and then the 2D list; if both name
            // it, the 2D one wins because it is bound last.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                for (int i = 0; i < oesNameList.length; i++) {
                    if (i < oesTexIDList.length) {
                        if (oesNameList[i].equalsIgnoreCase("u_background0")) {
                            int[] oesTexID = new int[]{oesTexIDList[i]};
                            bindFrameBuffer(mOutFBObj, oesTexID);
                            mOutputFBTexID = oesTexIDList[i];
                            bound = true;
                            break;
                        }
                    }
                }
                for (int i = 0; i < fboNameList.length; i++) {
                    if (i < fboTexIDList.length) {
                        if (fboNameList[i].equalsIgnoreCase("u_background0")) {
                            int[] fboTexID = new int[]{fboTexIDList[i]};
                            bindFrameBuffer(mOutFBObj, fboTexID);
                            mOutputFBTexID = fboTexIDList[i];
                            bound = true;
                            break;
                        }
                    }
                }
                // Without a named background, the effect's own output texture is bound and cleared
                // to black.
                if (!bound) {
                    bindFrameBuffer(mOutFBObj, mOutFBTexID);
                    mOutputFBTexID = mOutFBTexID[0];
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                // Screen mode draws to the default framebuffer instead of an FBO target.
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            // Composite pass: draws the shape sampling m_StrokeTx with additive ONE, ONE blending
            // over the bound target, passing mFade as u_Fade.
            RenderThread.setState(0);
            {
                GLES20.glUseProgram(mProgramObject);
                RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

                for (ParamBinder handlerBinder : mHandlerMap.keySet()) {
                    handlerBinder.bind(mProgramObject);
                    RenderThread.checkGlError("Handler doWork");
                }

                //Source Texture
                attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);

                int matrixPositionHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false/*transpose*/, localProjectionMatrix, 0);
                RenderThread.checkGlError("glUniformMatrix4fv");

                matrixPositionHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniformMatrix4fv(matrixPositionHandle, 1, false/*transpose*/, localViewMatrix, 0);
                RenderThread.checkGlError("glUniformMatrix4fv");

                int fadeHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
                GLES20.glUniform1f(fadeHandle, mFade);

                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

                //drawRenderObj model list
                for (GLShape shape : mGLShapeList) {
                    shape.draw(mProgramObject, binded);
                    RenderThread.checkGlError("draw shape:");
                }
                GLES20.glFlush();
                // Restores standard alpha blending for whatever draws next.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Handles are deleted only when positive and then set to -1, so a second release skips
        // them.
        if (m_BrushTexture[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrushTexture, 0);
            m_BrushTexture[0] = -1;
        }
        if (m_BrushTxSrc[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrushTxSrc, 0);
            m_BrushTxSrc[0] = -1;
        }
        if (mStrokeProgramObject > 0) {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
        }
        if (mBrushProgramObject > 0) {
            GLES20.glDeleteProgram(mBrushProgramObject);
            mBrushProgramObject = -1;
        }
        if (m_StrokeTx[0] > 0) {
            GLES20.glDeleteTextures(1, m_StrokeTx, 0);
            m_StrokeTx[0] = -1;
        }
        if (m_LocalFBO[0] > 0) {
            GLES20.glDeleteFramebuffers(1, m_LocalFBO, 0);
            m_LocalFBO[0] = -1;
        }
    }
}
