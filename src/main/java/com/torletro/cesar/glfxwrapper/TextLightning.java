/*
 * Draws animated lightning bolts that run along the outlines of a text path. Each frame, prepare
 * derives timing, size, brightness, density and target colour from the effect parameters. When a
 * new title path arrives or the density changes, prepare rebuilds per-contour vertex data through
 * constructPathInfo. That data is displaced by two bolt trees that constructLightningInfo builds
 * once in init from fixed seeds. drawRenderObj renders the strokes into a private texture with max
 * blending, then adds that texture onto the background or screen.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;
import app.audio.recorder.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

/**
 * Holds GL handles, buffers and animation state shared by init, prepare, drawRenderObj and
 * release; GL handles stay -1 until created, and release resets them to -1.
 */
public class TextLightning extends EffectRenderer {

    /**
     * One straight piece of a bolt covering a progress range along a contour; offset and thickness
     * are interpolated linearly between its two ends.
     */
    public static class LightningInfo {
        public LightningInfo() {
            SubLightningInfoList = new ArrayList<LightningInfo>();
            fBeginProgress = 0;
            fEndProgress = 1f;
            fBeginThickness = 1f;
            fEndThickness = 1f;
            fBeginOffset = 0;
            fEndOffset = 0;
            fLightness = 1f;
        }

        /**
         * Child pieces: either the finer halves carried down from an earlier split, or side
         * branches; addLightningOffsetPoint walks them recursively so each adds its own quad.
         */
        public List<LightningInfo> SubLightningInfoList;
        public float fBeginProgress;
        public float fEndProgress;
        public float fBeginThickness;
        public float fEndThickness;
        /**
         * Offsets are measured along the contour's normal, in the same pixel units as the path
         * positions.
         */
        public float fBeginOffset;
        public float fEndOffset;
        public float fLightness;
    }

    /**
     * Local camera for the stroke pass, set in init so that the z=0 plane maps one unit to one
     * pixel of the view.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];


    /**
     * Shared quad mesh of mMaxPathLength quads reused for every contour; a draw picks a run of
     * quads by moving the index buffer's position.
     */
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    /**
     * Six indices per quad, two triangles over that quad's four corner vertices.
     */
    public ShortBuffer mIndicesBuffer;

    public int mBrushProgramObject = -1;
    public int mStrokeProgramObject = -1;

    /**
     * One framebuffer reused for both the brush recolour pass and the stroke pass, by attaching a
     * different texture each time.
     */
    public int m_LocalFBO[] = new int[]{-1};
    public int m_StrokeTx[] = new int[]{-1};

    /**
     * m_BrushTxSrc keeps the decoded brush image unchanged; m_BrushTexture is the recoloured copy
     * that drawRenderObj regenerates from it whenever mUpdateBrushTexture is set.
     */
    public int m_BrushTxSrc[] = new int[]{-1};
    public int m_BrushTexture[] = new int[]{-1};

    /**
     * Set by prepare only when the target hue, chroma or luminance differ from the previous frame,
     * so the brush pass runs only when the colour changes.
     */
    public boolean mUpdateBrushTexture;
    public int mBrushTxWidth;
    public int mBrushTxHeight;

    /**
     * Text outline in view pixel coordinates with y growing downward; constructPathInfo converts
     * it to centred coordinates.
     */
    public Path mTextPath;

    /**
     * Vertex attributes for one contour of mTextPath, built by constructPathInfo and bound by
     * drawRenderObj.
     */
    public static class PathInfo {
        /**
         * Four floats per vertex (x, y, thickness, 0.5) and four identical vertices per sample, so
         * baseCount is the float count divided by 16.
         */
        public FloatBuffer basePosBuffer;
        /**
         * One progress value in [0,1) per lightning vertex; it is bound for both the base pass and
         * the lightning pass.
         */
        public FloatBuffer progressBuffer;
        public int baseCount = 0;
        /**
         * Same layout as basePosBuffer (x, y, thickness, 0). There is at least one quad per sample
         * for each bolt, plus one for every branch that covers the sample.
         */
        public FloatBuffer lightningPosBuffer;
        public int lightningCount = 0;
        /**
         * Random phase in [0, 0.73) that shifts the looping stage of this contour, so contours do
         * not restart in step.
         */
        public float lightningProgressOffset;
    }

    /**
     * Largest lightningCount over all contours; it sizes the shared quad mesh so every contour's
     * draw range fits inside it.
     */
    public int mMaxPathLength = 0;
    public float mModelMatrix[] = new float[16];
    /**
     * Animation position in units of animTime. Values in [0,2) sweep the bolt twice along each
     * contour, and values from 2.5 on loop with a period of 1.
     */
    public float mCurProgress = 0.0f;
    /**
     * Multiplier passed as u_Fade. It is 1 when fading is off; otherwise it falls toward 0 over
     * the last fadeTime before the end time.
     */
    public float mFade = 0.0f;
    /**
     * Derived as 0.01*brightness + 0.5, so a parameter value of 50 gives 1.0.
     */
    public float mBrightness;
    /**
     * Samples per unit of contour length; with density 1, a contour 300 pixels long gets 300
     * samples.
     */
    public float mDensity = 1.0f;
    /**
     * Thickness uniform scaled by view size: size 10 on a 1080-high view gives 10*0.08*1080/1080 =
     * 0.8.
     */
    public float mThickness;
    /**
     * The target colour starts at -1 so the first prepare always flags a brush update, because
     * chroma and luminance are never negative.
     */
    public float mDstHue = -1f;
    public float mDstChroma = -1f;
    public float mDstLuminance = -1.0f;
    /**
     * Base displacement amplitude: 0.5% of the shorter view side, for example 5.4 on a 1920x1080
     * view.
     */
    public float mLightningOffset;
    /**
     * In this class every use of mRandom follows a setSeed call with a fixed or progress-derived
     * seed, so bolt shapes repeat exactly from frame to frame.
     */
    public Random mRandom = new Random(System.currentTimeMillis());

    /**
     * One PathInfo per contour, in the order PathMeasure visits them.
     */
    public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();
    /**
     * Two independent bolts. The top level of each list is a chain of consecutive pieces ordered
     * by progress and covering 0 to 1.
     */
    public List<LightningInfo> mLightningInfoList1 = new ArrayList<LightningInfo>();
    public List<LightningInfo> mLightningInfoList2 = new ArrayList<LightningInfo>();

    /**
     * Registers one full-view shape with the crop and rotation parameters; both the brush pass and
     * the final composite draw through it.
     */
    public TextLightning(Map<String, Object> params) {
        super(params);

        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    /**
     * Adds the quads for one contour sample. It finds the first piece whose end progress reaches
     * baseProgress, then interpolates that piece's offset and thickness. For example, with a piece
     * spanning 0..0.5 and offsets 0.001..0.003, a baseProgress of 0.25 gives alpha 0.5 and offset
     * 0.002. It then recurses into the piece's children.
     */
    public void addLightningOffsetPoint(float baseProgress, float [] basePos, float [] offsetDir, List<LightningInfo> currenInfoList, List<Float> lightningPoslist, List<Float> lightningProgresslist) {
        if (currenInfoList.size() <= 0)
            return;
        ListIterator<LightningInfo> it = currenInfoList.listIterator();
        LightningInfo currentInfo = it.next();

        // Relies on the list being sorted by progress, which processLightningSegment keeps by
        // appending each split's halves in order.
        while (baseProgress > currentInfo.fEndProgress) {
            currentInfo = it.next();
            if (currentInfo == null) {
                return;
            }
        }

        // Position of baseProgress inside the piece, from 0 at its start to 1 at its end.
        float alphaProgress = (baseProgress - currentInfo.fBeginProgress)/(currentInfo.fEndProgress - currentInfo.fBeginProgress);
        float offset = currentInfo.fBeginOffset*(1.0f - alphaProgress) + currentInfo.fEndOffset*alphaProgress;
        float thickness = currentInfo.fBeginThickness*(1.0f - alphaProgress) + currentInfo.fEndThickness*alphaProgress;
        // Four copies of the same vertex, one for each corner of the quad whose shape comes from
        // mVertexBuffer and mTxCoordBuffer; the progress list grows in step with the position
        // list.
        for (int i = 0; i < 4; ++i) {
            lightningPoslist.add(basePos[0] + offset * offsetDir[0]);
            lightningPoslist.add(basePos[1] + offset * offsetDir[1]);
            lightningPoslist.add(thickness);
            lightningPoslist.add(0f);
            lightningProgresslist.add(baseProgress);
        }

        // Children add further quads at the same sample, so a branch shows as a second line next
        // to its parent.
        if (currentInfo.SubLightningInfoList.size() > 0) {
            addLightningOffsetPoint(baseProgress, basePos, offsetDir, currentInfo.SubLightningInfoList, lightningPoslist, lightningProgresslist);
        }
    }

    /**
     * Builds both bolt trees. Each processLightningSegment pass doubles the top-level piece count,
     * so six passes turn one root into 64 consecutive pieces per bolt.
     */
    public void constructLightningInfo() {
        // A fixed seed makes the bolt shapes identical on every run; the order of the random draws
        // below decides the shape.
        mRandom.setSeed(20200601);
        // Requires mViewWidth and mViewHeight, which is why init calls this after super.init.
        mLightningOffset = Math.min(mViewWidth, mViewHeight)*0.005f;
        LightningInfo lightningInforoot = new LightningInfo();
        lightningInforoot.fBeginProgress = 0.0f;
        lightningInforoot.fEndProgress = 1.0f;
        lightningInforoot.fBeginThickness = 5.0f;
        lightningInforoot.fEndThickness = 2.5f;
        lightningInforoot.fBeginOffset = 0.001f;
        lightningInforoot.fEndOffset = -0.001f;
        lightningInforoot.fLightness = 1.0f;
        mLightningInfoList1.add(lightningInforoot);
        // Branch probability 0 adds no branches, so the first three passes only make the main line
        // more jagged.
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.0f);
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.0f);
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.0f);
        // From here, each split has a 35% chance of starting a side branch.
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.35f);
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.35f);
        processLightningSegment(mLightningInfoList1, mLightningOffset, 0.35f);

        LightningInfo lightningInforoot2 = new LightningInfo();
        lightningInforoot2.fBeginProgress = 0.0f;
        lightningInforoot2.fEndProgress = 1.0f;
        lightningInforoot2.fBeginThickness = 3.0f;
        lightningInforoot2.fEndThickness = 2.1f;
        lightningInforoot2.fBeginOffset = -0.001f;
        lightningInforoot2.fEndOffset = 0.001f;
        lightningInforoot2.fLightness = 1.0f;

        mLightningInfoList2.add(lightningInforoot2);

        // The second bolt is displaced 20% more, for example 6.48 against 5.4, and branches at 20%
        // or 95% per split.
        final float lightningOffset2 = 1.2f * mLightningOffset;
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.2f);
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.2f);
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.95f);
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.2f);
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.95f);
        processLightningSegment(mLightningInfoList2, lightningOffset2, 0.2f);


    }

    /**
     * One midpoint-displacement pass. Each existing piece is split at a random point into two
     * halves whose shared end is pushed sideways. Its children are refined first with 70% of the
     * amplitude, and a side branch may be added.
     */
    public void processLightningSegment(List<LightningInfo> currenInfoList, float lightningOffset, float branchProbability) {
        int curSize = currenInfoList.size();
        // Loops only over the entries present on entry; halves appended during the loop are not
        // split again in this pass.
        for (int i = 0; i < curSize; ++i) {
            LightningInfo currentInfo = currenInfoList.get(i);
            // The recursion uses mRandom before this piece's own draws, so moving it would change
            // every later shape.
            if (currentInfo.SubLightningInfoList.size() > 0) {
                processLightningSegment(currentInfo.SubLightningInfoList, lightningOffset * 0.7f, branchProbability);
            }

            // Split point at 30%..50% of the piece; with nextFloat 0.5, a piece spanning 0..1
            // splits at 0.4.
            final float progress = 0.3f + 0.2f * mRandom.nextFloat();
            final float preOccset = mRandom.nextFloat() - 0.5f;
            // The magnitude is always in [0.5, 1) of lightningOffset with a random sign. For
            // example, nextFloat 0.8 gives preOccset 0.3 and a displacement of
            // +0.8*lightningOffset.
            final float offset = lightningOffset * (preOccset > 0 ? (0.5f + preOccset) : (-0.5f + preOccset)) ;
            // Offset of the straight line at the split point, plus the sideways push.
            final float middleOffset = currentInfo.fBeginOffset * (1f - progress) + currentInfo.fEndOffset * progress + offset;

            LightningInfo subInfo1 = new LightningInfo();
            subInfo1.fBeginProgress = currentInfo.fBeginProgress;
            // The first half ends at the split point; for a root spanning 0..1 with thickness
            // 5..2.5 and split 0.4, the end thickness is 5*0.6+2.5*0.4 = 4.
            subInfo1.fEndProgress = currentInfo.fBeginProgress * (1.0f - progress)  +  currentInfo.fEndProgress * progress;
            subInfo1.fBeginOffset = currentInfo.fBeginOffset;
            subInfo1.fEndOffset = middleOffset;
            subInfo1.fLightness = 1.0f;
            subInfo1.fBeginThickness = currentInfo.fBeginThickness;
            subInfo1.fEndThickness = currentInfo.fBeginThickness * (1.0f - progress) + currentInfo.fEndThickness * progress;
            // New halves go after the originals, and subInfo1 is added before subInfo2, so once
            // the originals are removed the list stays ordered by progress.
            currenInfoList.add(subInfo1);

            LightningInfo subInfo2 = new LightningInfo();
            subInfo2.fBeginProgress = currentInfo.fBeginProgress * (1.0f - progress) + currentInfo.fEndProgress * progress;
            subInfo2.fEndProgress  = currentInfo.fEndProgress;
            subInfo2.fBeginOffset = middleOffset;
            subInfo2.fEndOffset = currentInfo.fEndOffset;
            subInfo2.fLightness = 1.0f;
            subInfo2.fBeginThickness = currentInfo.fBeginThickness * (1.0f - progress) + currentInfo.fEndThickness * progress;
            subInfo2.fEndThickness = currentInfo.fEndThickness;

            // Carries the refined branches over to the half each of them starts in.
            for (LightningInfo branchInfo : currentInfo.SubLightningInfoList) {
                if (branchInfo.fBeginProgress < subInfo1.fEndProgress) {
                    subInfo1.SubLightningInfoList.add(branchInfo);
                } else {
                    subInfo2.SubLightningInfoList.add(branchInfo);
                }
            }

            // add sub subInfo
            if (mRandom.nextFloat() < branchProbability) {
                // The branch starts at the split point and spans the rest of the parent's range.
                LightningInfo subSubInfo1 = new LightningInfo();
                subSubInfo1.fBeginProgress = currentInfo.fBeginProgress * (1.0f - progress) + currentInfo.fEndProgress * progress;
                subSubInfo1.fEndProgress = currentInfo.fEndProgress;
                subSubInfo1.fBeginOffset = middleOffset;
                // The factor lies in [-1.3, -0.8], so the branch ends on the opposite side of the
                // split point from where the main line heads.
                subSubInfo1.fEndOffset = middleOffset + (currentInfo.fEndOffset - middleOffset) * (-0.5f * mRandom.nextFloat() - 0.8f);
                subSubInfo1.fLightness = 1.0f;
                subSubInfo1.fBeginThickness = currentInfo.fBeginThickness * (1.0f - progress) + currentInfo.fEndThickness * progress;
                subSubInfo1.fEndThickness = currentInfo.fEndThickness;
                subInfo2.SubLightningInfoList.add(subSubInfo1);
            }

            // subInfo2 is added only after its branch list is complete.
            currenInfoList.add(subInfo2);
        }

        // Removes the original pieces, leaving only their halves in progress order.
        currenInfoList.subList(0, curSize).clear();
    }

    /**
     * Samples every contour of mTextPath into PathInfo buffers, then rebuilds the shared quad mesh
     * to fit the longest contour.
     */
    public void constructPathInfo() {

        // With no path, both the previous PathInfoList and the mesh are left as they were.
        if (mTextPath == null || mTextPath.isEmpty())
            return;

        // Reseeding keeps each contour's lightningProgressOffset the same whenever the path is
        // rebuilt.
        mRandom.setSeed(20200601);

        PathInfoList.clear();

        PathMeasure pm = new PathMeasure();
        pm.setPath(mTextPath, false);

        mMaxPathLength = 0;
        float[] pos = new float[2];
        float[] t = new float[2];

        List<Float> vertextList = new ArrayList<Float>();
        List<Float> lightningPosList = new ArrayList<Float>();
        List<Float> progressList = new ArrayList<Float>();
        // PathMeasure starts on the first contour, so a do-while handles it before nextContour
        // moves on.
        do {
            vertextList.clear();
            lightningPosList.clear();
            progressList.clear();
            final float length  = pm.getLength();
            // Samples are spaced evenly by length. A contour shorter than 1/mDensity gets zero
            // samples and empty buffers.
            final int textRenderCount = (int) (mDensity * length);

            PathInfo pathInfo = new PathInfo();
            // Drawn before sampling, so each contour's phase depends only on its position in the
            // contour order.
            pathInfo.lightningProgressOffset = 0.73f * mRandom.nextFloat();

            for (int i = 0; i < textRenderCount; ++i) {
                final float baseProgress = (float) i / (float) textRenderCount;
                pm.getPosTan(baseProgress * length, pos, t);
                // Moves the origin to the view centre and makes y point up: on a 1920x1080 view,
                // path point (960, 540) becomes (0, 0).
                pos[0] -= mViewWidth * 0.5f;
                pos[1] = 0.5f*mViewHeight - pos[1];

                // One quad per sample for the plain outline, with thickness 1; the fourth value is
                // 0.5 here and 0 for lightning vertices.
                for (int j = 0; j < 4; ++j) {
                    vertextList.add(pos[0]);
                    vertextList.add(pos[1]);
                    vertextList.add(1f);  // thickness
                    vertextList.add(0.5f);
                }

                // add lightning info
                float[] offsetDir = new float[2];
                // The tangent rotated 90 degrees is the unit normal that lightning offsets are
                // applied along.
                offsetDir[0] = -t[1];
                offsetDir[1] = t[0];

                // Bolt 1's quads for a sample come before bolt 2's, so lightning quads stay
                // roughly in progress order, and index ranges in drawRenderObj map to stretches of
                // the contour.
                addLightningOffsetPoint(baseProgress, pos, offsetDir, mLightningInfoList1, lightningPosList, progressList);
                addLightningOffsetPoint(baseProgress, pos, offsetDir, mLightningInfoList2, lightningPosList, progressList);
            }

            // progressList receives a value only from lightning vertices, so its length equals the
            // lightning vertex count.
            final int baseSize = progressList.size();
            float[] baseProgressArray = new float[baseSize];
            for (int i = 0; i < progressList.size(); ++i) {
                baseProgressArray[i] = progressList.get(i);
            }
            pathInfo.progressBuffer = ByteBuffer.allocateDirect(baseProgressArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.progressBuffer.position(0);
            pathInfo.progressBuffer.put(baseProgressArray, 0, baseProgressArray.length);

            // Initialize Positions
            float [] vertexArray = new float[vertextList.size()];
            for (int i = 0; i < vertextList.size(); ++i) {
                vertexArray[i] = vertextList.get(i);
            }
            pathInfo.basePosBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.basePosBuffer.position(0);
            pathInfo.basePosBuffer.put(vertexArray, 0, vertexArray.length);
            // 16 floats per sample: four vertices of four floats each.
            pathInfo.baseCount = vertextList.size()/16;

            float [] lightningPosArray = new float[lightningPosList.size()];
            for (int i = 0; i < lightningPosList.size(); ++i) {
                lightningPosArray[i] = lightningPosList.get(i);
            }
            pathInfo.lightningPosBuffer = ByteBuffer.allocateDirect(lightningPosArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.lightningPosBuffer.position(0);
            pathInfo.lightningPosBuffer.put(lightningPosArray, 0, lightningPosArray.length);
            // Counts lightning quads, which includes branch quads, so this can be larger than the
            // sample count.
            pathInfo.lightningCount = lightningPosList.size()/16;

            // Base draws reuse the same mesh, relying on each sample yielding at least one
            // lightning quad per bolt.
            mMaxPathLength = Math.max(mMaxPathLength, pathInfo.lightningCount);

            PathInfoList.add(pathInfo);

        } while (pm.nextContour());

        // 12 position floats (four corners of x,y,z), 8 texture floats and 6 indices per quad.
        final int renderQuadSize = mMaxPathLength*12;
        float[] vertexArray = new float[renderQuadSize];
        final int txCoordQuadSize = mMaxPathLength*8;
        float[] txCoordArray = new float[txCoordQuadSize];
        final int indicesQuadSize = mMaxPathLength*6;
        short[] indicesArray = new short[indicesQuadSize];

        // Every quad is the same square from -1 to 1. Indices are cast to short and read as
        // GL_UNSIGNED_SHORT, so vertex numbers map correctly up to 65535, which is 16384 quads.
        for (int i = 0; i < mMaxPathLength; ++i) {
            vertexArray[i * 12 + 0] = -1;
            vertexArray[i * 12 + 1] = 1;
            vertexArray[i * 12 + 2] = 0;

            vertexArray[i * 12 + 3] = -1;
            vertexArray[i * 12 + 4] = -1;
            vertexArray[i * 12 + 5] = 0;


            vertexArray[i * 12 + 6] = 1;
            vertexArray[i * 12 + 7] = -1;
            vertexArray[i * 12 + 8] = 0;

            vertexArray[i * 12 + 9] = 1;
            vertexArray[i * 12 + 10] = 1;
            vertexArray[i * 12 + 11] = 0;

            // Only u from 0 to 0.5 is used, so each quad samples the left half of the brush
            // texture.
            txCoordArray[i * 8 + 0] = 0;
            txCoordArray[i * 8 + 1] = 0;

            txCoordArray[i * 8 + 2] = 0;
            txCoordArray[i * 8 + 3] = 1;

            txCoordArray[i * 8 + 4] = 0.5f;
            txCoordArray[i * 8 + 5] = 1;

            txCoordArray[i * 8 + 6] = 0.5f;
            txCoordArray[i * 8 + 7] = 0;


            // Triangles 0-1-2 and 2-3-0 over the quad's own four vertices.
            indicesArray[i * 6 + 0] = (short) ( i * 4 + 0 );
            indicesArray[i * 6 + 1] = (short) ( i * 4 + 1 );
            indicesArray[i * 6 + 2] = (short) ( i * 4 + 2 );

            indicesArray[i * 6 + 3] = (short) ( i * 4 + 2 );
            indicesArray[i * 6 + 4] = (short) ( i * 4 + 3 );
            indicesArray[i * 6 + 5] = (short) ( i * 4 + 0 );
        }


        // put leaves each buffer's position at its end; drawRenderObj resets the position before
        // binding.
        mVertexBuffer = ByteBuffer.allocateDirect(renderQuadSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.position(0);
        mVertexBuffer.put(vertexArray, 0, renderQuadSize);

        mTxCoordBuffer = ByteBuffer.allocateDirect(txCoordQuadSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(txCoordArray, 0, txCoordQuadSize);


        mIndicesBuffer = ByteBuffer.allocateDirect(indicesQuadSize*2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indicesArray, 0, indicesQuadSize);
    }

    /**
     * Creates the shader programs, camera, brush textures, stroke target and bolt trees; prepare
     * and drawRenderObj depend on all of them.
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The stroke program draws the quads into m_StrokeTx; the brush program recolours the
        // brush image.
        mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
        mBrushProgramObject = buildProgram("vertex", "fragmentBrush");

        // Near plane at h/2-0.001 with x from -w/2 to w/2. Seen from the eye at z=h/2, the z=0
        // plane spans almost exactly w by h, so one unit equals one pixel there.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mViewWidth * 0.5f, mViewWidth * 0.5f, -mViewHeight * 0.5f, mViewHeight*0.5f, mViewHeight*0.5f - 0.001f, mViewHeight*0.5f+1.0f);
        // The camera sits on the +z axis looking at the origin with y up, matching the centred
        // coordinates from constructPathInfo.
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0.0f, 0f, mViewHeight*0.5f, 0.f,0.0f, 0.0f, 0f, 1f, 0f);

        String brushFullPath = mGLFX.getFilePath() + "/lightning.png";
        InputStream pngIs = null;
        try {
            // Loaded from the app assets under the effect's file path.
            pngIs = mGLFX.getResources().getAssets().open(brushFullPath);

            // Reads the whole asset in one call, sized by available().
            byte[] buffer = new byte[pngIs.available()];
            pngIs.read(buffer, 0, buffer.length);
            pngIs.close();
            // Setting the stream to null makes the finally block's close a no-op on success.
            pngIs = null;

            // Both textures below are filled from this bitmap's pixels and share its width and
            // height.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            mBrushTxWidth = bitmap.getWidth();
            mBrushTxHeight = bitmap.getHeight();

            ByteBuffer byteBuff = ByteBuffer.allocateDirect(bitmap.getByteCount());
            byteBuff.position(0);

            bitmap.copyPixelsToBuffer(byteBuff);
            byteBuff.position(0);

            // The recoloured target. It starts as a copy of the source so it is usable even before
            // the first brush pass.
            GLES20.glGenTextures(1, m_BrushTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuff);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            // The unmodified source used as input to every recolour pass.
            GLES20.glGenTextures(1, m_BrushTxSrc, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTxSrc[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuff);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        } catch (IOException e) {
            // On failure only a log entry is written, and the brush texture handles stay -1.
            Log.e("TextLightning", e.toString());
        } finally {
            IoUtils.closeQuietly(pngIs);
        }

        // The stroke target is the full view size with no initial data; each frame's stroke pass
        // clears it.
        GLES20.glGenFramebuffers(1, m_LocalFBO, 0);
        GLES20.glGenTextures(1, m_StrokeTx, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Must run after super.init, because it reads the view size.
        constructLightningInfo();

        // Identity with the y scale set to -1, which mirrors stroke vertices vertically: a vertex
        // at y=100 is drawn at y=-100.
        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1f;

    }

    private int mOutputFBTexID;


    /**
     * Returns the texture that the last drawRenderObj rendered into in FBO mode, or 0 before any
     * such draw.
     */
    @Override
    public int getOutFBTexID() {
        return mOutputFBTexID;
    }


    /**
     * Converts the clip times and effect parameters into this frame's animation state, and
     * rebuilds path data when the path or density changes.
     */
    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);
        long STime, ETime;
        long curStampUs;
        STime = (long) params.get( "startTime");
        ETime = (long) params.get("endTime");
        curStampUs = (long) params.get("timeUs");

        boolean isStillPreview = false;
        if (params.containsKey("stillPreview")) {
            isStillPreview = (Boolean) params.get("stillPreview");
        }

        boolean getFadeInOut = ((BoolParam)mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();



        // Times are in microseconds: 1.5 s for one unit of progress and 0.5 s of fade.
        float animTime = 2.5f* 600000;  // 1.5 second
        float fadeTime = 0.5f* 1000000;  // 0.5 second

        // Clips shorter than 3 s scale both times: a 1.5 s clip gives a scale of 0.5, so animTime
        // is 0.75 s and fadeTime 0.25 s.
        long totalTime = ETime - STime;
        if (totalTime < 3000000) {
            float timeScale = totalTime / 3000000f;
            animTime *= timeScale;
            fadeTime *= timeScale;
        }


        // Without fading, progress starts at 1, so the effect begins one lap in rather than from
        // an empty outline.
        if (isStillPreview || !getFadeInOut) {
            mCurProgress = 1f + (curStampUs - STime)/animTime;
            mFade = 1.0f;
        } else {
            // With fading, progress starts at 0 and the outline and bolts build up from the start
            // time.
            mCurProgress = (curStampUs - STime)/animTime;
            // Counts down to the end time: 0.25 s before the end with a 0.5 s fadeTime gives 0.5.
            mFade = (ETime - curStampUs) / fadeTime;
            mFade = Math.min(mFade, 1.0f);
        }

        // The size parameter is scaled relative to a view 1080 pixels on its shorter side.
        mThickness = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue();
        mThickness *= 0.08f;
        mThickness = mThickness * Math.min(mViewWidth, mViewHeight)/1080f;

        float brightness = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Brightness_Name")).getValue();
        mBrightness = 0.01f*brightness + 0.5f;

        // Maps 0..50 linearly to 0..1 and grows faster above that: 25 gives 0.5 and 75 gives 1 +
        // 25*0.08 = 3.
        int density= ((IntParam)mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
        float fDensity;
        if (density <= 50) {
            fDensity = ((float)density)/50f;
        } else {
            fDensity = 1f + ((float)(density - 50))*0.08f;
        }

        ColorParam color= (ColorParam) mGLFX.getParameter("IDS_Vi_Param_LightColor_Name");
        float fRed, fGreen, fBlue;
        fRed = color.getRed()/255f;
        fGreen = color.getGreen()/255f;
        fBlue = color.getBlue()/255f;

        // Y := 0.299 R + 0.587 G + 0.114 B
        final float fLuminance = 0.299f * fRed + 0.587f * fGreen + 0.114f * fBlue;
        // Hue is a sector value in [0,6), where pure red gives 0 and pure blue gives 4; it stays
        // -1 when chroma is 0.001 or less, as for greys.
        final float fCMax = Math.max(Math.max(fRed, fGreen), fBlue);
        final float fCMin = Math.min(Math.min(fRed, fGreen), fBlue);
        final float fChroma = fCMax - fCMin;
        float fHue = -1.0f;
        if (fChroma > 0.001f) {
            if (fCMax == fRed) {
                fHue = (fGreen - fBlue) / fChroma;
                if (fHue < 0.0f) fHue += 6.0f;
            }
            else if (fCMax == fGreen) {
                fHue = (fBlue - fRed) / fChroma + 2.0f;
            }
            else {
                fHue = (fRed - fGreen) / fChroma + 4.0f;
            }
        }

        // Exact float comparison, so any change in the colour parameter triggers one brush
        // re-render.
        mUpdateBrushTexture = false;
        if (mDstHue != fHue || mDstChroma != fChroma || mDstLuminance != fLuminance) {
            mDstHue = fHue;
            mDstChroma = fChroma;
            mDstLuminance = fLuminance;
            mUpdateBrushTexture = true;
        }

        // A supplied titlePath replaces the current text outline; without one, a density change
        // alone still rebuilds from the existing path.
        Path curPath = (Path)params.get("titlePath") ;
        if (curPath != null || mDensity != fDensity) {
            if (curPath != null) {
                final int titlePathWidth  = (int)params.get("titlePathWidth");
                final int titlePathHeight = (int)params.get("titlePathHeight");

                mTextPath = new Path();

                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // Scales from the path's own coordinate space to the view, separately on each
                // axis.
                final float scaleX = (float)mViewWidth/(float)titlePathWidth;
                final float scaleY = (float)mViewHeight/(float)titlePathHeight;
                matrix.reset();
                matrix.postScale(scaleX, scaleY);
                curPath.transform(matrix, mTextPath);
            }

            mDensity = fDensity;
            constructPathInfo();
        }

        // The default outline is built only while no path has been set. A null path also made the
        // constructPathInfo call above return early, so this branch calls it again.
        if (mTextPath == null) {
            mTextPath = new Path();

            TextPaint text = new TextPaint();
            text.setDither(true);
            text.setStyle(Paint.Style.FILL);
            text.setStrokeJoin(Paint.Join.ROUND);
            text.setStrokeCap(Paint.Cap.ROUND);
            text.setStrokeWidth(3f);

            // The initial text size only sets the proportions; the scaling below fits the outline
            // to the view.
            text.setTextSize(mViewHeight*0.35f);
            text.setTypeface(Typeface.DEFAULT);
            text.setAntiAlias(true);

            String message = "Lightning";
            text.getTextPath(message, 0, message.length(), 0, 0, mTextPath);

            RectF bounds = new RectF();
            mTextPath.computeBounds(bounds, false);

            // Scale the Title Path to Fit the Screen
            float fWidth = bounds.right-bounds.left;
            float fHeight = bounds.bottom-bounds.top;
            // Uniform scale that leaves a 100-pixel margin in total on the tighter axis.
            float sx = ( mViewWidth - 100f )/fWidth;
            float sy = ( mViewHeight - 100f )/fHeight;
            float Scale = Math.min( sy, sx);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.reset();
            matrix.postScale(Scale, Scale);
            mTextPath.transform(matrix, mTextPath);


            // Move the Title Path to The Center
            mTextPath.computeBounds(bounds, false);

            // Twice the vertical centre; halved below so the text's centre lands at 65% of the
            // view height.
            float cenY = (bounds.bottom+bounds.top);

            matrix.reset();
            // Centres horizontally: bounds 200..1000 on a 1920-wide view shift by (1920-1200)/2 =
            // 360, placing the text at 560..1360.
            matrix.postTranslate( (mViewWidth - bounds.left - bounds.right)*0.5f, mViewHeight*0.65f - cenY*0.5f);
            mTextPath.transform(matrix);


            matrix.reset();
            matrix.postScale(0.5f, 0.5f);
            // Appends a half-size copy scaled about the top-left origin, so the copy sits up and
            // to the left of the main text.
            mTextPath.addPath(mTextPath, matrix);

            constructPathInfo();
        }
    }

    /**
     * Renders strokes into m_StrokeTx in its own pass, then draws that texture through the main
     * program onto the chosen target.
     */
    @Override
    public void drawRenderObj(Map<String, Object> params) {
        boolean renderToFBO = (boolean) params.get("renderToFBO");
        String[] oesNameList = (String[]) params.get("oesNameList");
        int[] oesTexIDList = (int[]) params.get("oesTexIDList");
        String[] fboNameList = (String[]) params.get("fboNameList");
        int[] fboTexIDList = (int[]) params.get("fboTexIDList");
        float[] projectionMatrix = (float[]) params.get("projectionMatrix");
        float[] viewMatrix = (float[]) params.get("viewMatrix");
        String renderMode = (String) params.get("renderMode");

        // mProgramObject is the main program set up by the base class; without it there is nothing
        // to composite.
        if (mProgramObject == -1) { // nothing to render
            return;
        }

        // The offscreen passes change the viewport, so it is saved here and restored after them.
        if (mTextPath != null && !mTextPath.isEmpty()){
            int[] originViewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, originViewport, 0);

            // Recolours the brush only on frames where prepare saw a colour change.
            if (mUpdateBrushTexture) {
                // Draw brush Texture;

                bindFrameBuffer(m_LocalFBO, m_BrushTexture);
                // Renders at the brush image's own size so the recoloured texture keeps its
                // resolution.
                GLES20.glViewport(0, 0, mBrushTxWidth, mBrushTxHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                RenderThread.setState(0);
                GLES20.glUseProgram(mBrushProgramObject);

                attach2DTex(mBrushProgramObject, "u_texture0", m_BrushTxSrc[0]);

                int loc = GLES20.glGetUniformLocation(mBrushProgramObject, "u_PMatrix");
                GLES20.glUniformMatrix4fv(loc, 1, false, projectionMatrix, 0);

                loc = GLES20.glGetUniformLocation(mBrushProgramObject, "u_VMatrix");
                GLES20.glUniformMatrix4fv(loc, 1, false, viewMatrix, 0);

                loc = GLES20.glGetUniformLocation(mBrushProgramObject, "u_DstHCL");
                GLES20.glUniform3f(loc, mDstHue, mDstChroma, mDstLuminance);


                // Blending is off so the result replaces the target's contents instead of adding
                // to the clear colour.
                GLES20.glDisable(GLES20.GL_BLEND);
                for (GLShape s : mGLShapeList) {
                    s.draw(mBrushProgramObject, true);
                    RenderThread.checkGlError("draw shape:");
                }
                GLES20.glFlush();
                GLES20.glEnable(GLES20.GL_BLEND);
            }

            // The viewport must match m_StrokeTx, which was created at view size in init.
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

            // Clearing to black lets the later max blending start from zero.
            bindFrameBuffer(m_LocalFBO, m_StrokeTx);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            RenderThread.setState(0);
            GLES20.glUseProgram(mStrokeProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);
            // set up handler params
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mStrokeProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            // Samples the recoloured brush, which is up to date here because the brush pass above
            // ran first.
            attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);

            // Uses the local pixel-unit camera from init, not the matrices passed in params.
            int loc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(loc, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            loc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(loc, 1, false, mlocalViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            loc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");
            GLES20.glUniform1f(loc, mThickness);

            // Set separately for each draw below, so only its location is fetched here.
            int locProgress = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Progress");

            loc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(loc, 1, false, mModelMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");


            // Corner shape and texture coordinates come from the shared mesh and are the same for
            // every contour.
            int vertexAttributeVertex = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
            mVertexBuffer.position(0);
            GLES20.glVertexAttribPointer(vertexAttributeVertex,
                    3, GLES20.GL_FLOAT, false,
                    0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(vertexAttributeVertex);

            // Per-quad centre, thickness and progress come from each PathInfo's buffers, bound to
            // a_Offset and a_Progress.
            int vertexAttributeTexCoord = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(vertexAttributeTexCoord,
                    2, GLES20.GL_FLOAT, false,
                    0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(vertexAttributeTexCoord);


            // set Base Position;
            int vertexAttributeOffset = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Offset");
            int vertexAttributeProgress = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Progress");


            // GL_MAX keeps the brightest value per channel, so overlapping quads do not add up
            // into bright blobs. GL_MAX requires GLES 3.0.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES30.glBlendEquation(GLES30.GL_MAX);

            // Each contour needs two draws: its plain outline first, then its lightning quads.
            for (int i = 0 ; i < PathInfoList.size(); ++i) {
                PathInfo pathInfo = PathInfoList.get(i);
                pathInfo.progressBuffer.position(0);
                GLES20.glVertexAttribPointer(vertexAttributeProgress,
                        1, GLES20.GL_FLOAT, false,
                        0, pathInfo.progressBuffer);
                GLES20.glEnableVertexAttribArray(vertexAttributeProgress);

                pathInfo.basePosBuffer.position(0);
                GLES20.glVertexAttribPointer(vertexAttributeOffset,
                        4, GLES20.GL_FLOAT, false,
                        0, pathInfo.basePosBuffer);
                GLES20.glEnableVertexAttribArray(vertexAttributeOffset);


                // Drawn with u_Progress 0.
                GLES20.glUniform1f(locProgress, 0f);
                // The outline trails progress by 0.15 and is clamped to the whole contour:
                // progress 0.65 with 300 samples draws 150 quads, which is 900 indices.
                int basePrimitives =  (int) ((Math.min(Math.max(0.f, mCurProgress - 0.15f), 1.0f))*pathInfo.baseCount)*6;
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, basePrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                GLES20.glFlush();

                pathInfo.progressBuffer.position(0);
                GLES20.glVertexAttribPointer(vertexAttributeProgress,
                        1, GLES20.GL_FLOAT, false,
                        0, pathInfo.progressBuffer);
                GLES20.glEnableVertexAttribArray(vertexAttributeProgress);

                pathInfo.lightningPosBuffer.position(0);
                GLES20.glVertexAttribPointer(vertexAttributeOffset,
                        4, GLES20.GL_FLOAT, false,
                        0, pathInfo.lightningPosBuffer);
                GLES20.glEnableVertexAttribArray(vertexAttributeOffset);

                // Sweep stage: a window of length 0.5 ending at mCurProgress moves across the
                // contour twice, with the range clamped to [0,2].
                if (mCurProgress < 2.5f) {
                    final float lightningProgress = 0.5f;
                    // With 1000 lightning quads: progress 0.3 draws quads 0..300; 1.2 draws
                    // 700..1000 and then 0..200; 1.8 draws 300..800.
                    float curStartProgress = Math.min(Math.max(0f, mCurProgress-lightningProgress), 2f);
                    float curEndProgress = Math.min(mCurProgress, 2f);
                    // The whole window is in the second lap, so everything shifts down by 1.
                    if (curStartProgress >= 1.0f) {
                        GLES20.glUniform1f(locProgress, mCurProgress - 1f);
                        float segLightningStartProgress = curStartProgress - 1f;
                        float segLightningEndProgress =  curEndProgress - 1f;


                        int startLightningPrimitives =  (int) ((segLightningStartProgress)*pathInfo.lightningCount)*6;
                        mIndicesBuffer.position(startLightningPrimitives);
                        int endLightningPrimitives =  (int) ((segLightningEndProgress)*pathInfo.lightningCount)*6;
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, endLightningPrimitives - startLightningPrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                    } else if (curEndProgress > 1.0f) {

                        // The window straddles the lap boundary and is drawn as two runs: the tail
                        // of lap one with progress unchanged, and the start of lap two with 1
                        // subtracted.
                        GLES20.glUniform1f(locProgress, mCurProgress);
                        int startLightningPrimitives =  (int) (curStartProgress*pathInfo.lightningCount)*6;
                        mIndicesBuffer.position(startLightningPrimitives);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, pathInfo.lightningCount*6 - startLightningPrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                        GLES20.glFlush();

                        GLES20.glUniform1f(locProgress, mCurProgress - 1f);
                        float segLightningEndProgress =  curEndProgress - 1f;

                        int endLightningPrimitives =  (int) ((segLightningEndProgress)*pathInfo.lightningCount)*6;
                        mIndicesBuffer.position(0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, endLightningPrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                    } else {
                        // The whole window lies in the first lap.
                        GLES20.glUniform1f(locProgress, mCurProgress);
                        int startLightningPrimitives =  (int) (curStartProgress*pathInfo.lightningCount)*6;
                        mIndicesBuffer.position(startLightningPrimitives);
                        int endLightningPrimitives =  (int) (curEndProgress*pathInfo.lightningCount)*6;
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, endLightningPrimitives - startLightningPrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                    }

                } else {
                    // Looping stage: a shorter window of length 0.25 repeats every unit of
                    // progress.
                    final float lightningProgress = 0.25f;
                    float curProgress = mCurProgress;
                    // Wraps to [0,1) after this contour's phase shift; progress 3.0 with offset
                    // 0.2 gives 0.3, so the window is 0.05..0.3.
                    curProgress = Math.max(curProgress - 2.5f - pathInfo.lightningProgressOffset, 0.0f);
                    curProgress -= (float)Math.floor(curProgress);
                    final float startProgress = Math.max(0f, curProgress-lightningProgress);
                    float endProgress = curProgress;


                    GLES20.glUniform1f(locProgress, curProgress);
                    // The seed changes only each time mCurProgress passes a multiple of 2, so the
                    // visible stretch stays fixed between those points. Every contour is reseeded
                    // with the same value and so gets the same stretch.
                    mRandom.setSeed(((int) (mCurProgress * 0.5f) * 1999)) ;
                    float segmentStart = 0.4f * mRandom.nextFloat();
                    // The visible stretch starts in [0,0.4) and is 0.3..0.6 long.
                    float segmentEnd = segmentStart + 0.3f + 0.3f * mRandom.nextFloat();

                    // Only the overlap of the moving window and this stretch is drawn.
                    float segLightningStartProgress = Math.max(startProgress, segmentStart);
                    float segLightningEndProgress = Math.min(endProgress, segmentEnd);

                    int startLightningPrimitives =  (int) (segLightningStartProgress*pathInfo.lightningCount)*6;
                    int endLightningPrimitives =  (int) (segLightningEndProgress*pathInfo.lightningCount)*6;


                    // Skips the draw when the window is outside the stretch.
                    if (endLightningPrimitives > startLightningPrimitives) {
                        mIndicesBuffer.position(startLightningPrimitives);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, endLightningPrimitives-startLightningPrimitives, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                    }
                }
            }
            GLES20.glFlush();


            // Restores the viewport saved before the offscreen passes, which the composite draw
            // below uses.
            GLES20.glViewport(originViewport[0], originViewport[1], originViewport[2], originViewport[3]);

        }

        // The composite target is the background texture named u_background0 when the effect has
        // one, otherwise the renderer's own output texture.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            // bind background to FBO
            boolean bindSuccess = false;
            // Image-source inputs are searched first; a match in the framebuffer list below
            // rebinds the target and wins.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                if (oesNameList[i].equalsIgnoreCase ("u_background0")) {
                    bindFrameBuffer(mOutFBObj, new int[]{oesTexIDList[i]});
                    mOutputFBTexID = oesTexIDList[i];
                    bindSuccess = true;
                    break;
                }
            }
            // Because this loop runs even after a match above, a framebuffer-list input with the
            // same name takes precedence.
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                if (fboNameList[i].equalsIgnoreCase ("u_background0")) {
                    bindFrameBuffer(mOutFBObj, new int[]{fboTexIDList[i]});
                    mOutputFBTexID = fboTexIDList[i];
                    bindSuccess = true;
                    break;
                }
            }

            // if background not in effect resource: not alphaIn alphaout, bind self's mOutFBTex then
            if (!bindSuccess) {
                // Without a background, the renderer's own texture is cleared to black and becomes
                // the output.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                mOutputFBTexID = mOutFBTexID[0];
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }
        RenderThread.setState(0);
        // The main program combines the stroke texture with brightness and fade.
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
        // set up handler params
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // The stroke texture is complete here, because the stroke pass above finished and was
        // flushed.
        attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);

        int loc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(loc, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        loc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(loc, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Brightness and fade apply to the whole stroke texture in this single draw.
        loc = GLES20.glGetUniformLocation(mProgramObject, "u_Brightness");
        GLES20.glUniform1f(loc, mBrightness);

        loc = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
        GLES20.glUniform1f(loc, mFade);


        // Additive blending adds the lightning over whatever the target holds. It also replaces
        // the GL_MAX equation set during the stroke pass.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        for (GLShape s : mGLShapeList) {
            s.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }
        GLES20.glFlush();

        // Leaves standard alpha blending set for whatever renders next.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * Deletes only the handles this class created, and resets each to -1 so calling release again
     * does nothing.
     */
    @Override
    public void release() {
        super.release();

        // Handles above 0 are deleted; -1 marks one that was never created or is already gone.
        if (m_BrushTexture[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrushTexture, 0);
            m_BrushTexture[0] = -1;
        }

        if (m_BrushTxSrc[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrushTxSrc, 0);
            m_BrushTxSrc[0] = -1;
        }

        if (mBrushProgramObject > 0) {
            GLES20.glDeleteProgram(mBrushProgramObject);
            mBrushProgramObject = -1;
        }

        if (mStrokeProgramObject > 0) {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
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
