package gl.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.EffectParam;
import app.effect2.FloatParam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The textured quad every render handler draws: four vertices (x, y, z, w) in triangle-strip
 * order top-left, top-right, bottom-left, bottom-right, each with a texture coordinate (u, v)
 * where v = 0 is the top of the picture. The crop picks the part of the texture that is shown;
 * the rotation parameters turn the quad (a 90 or 270 degree clip is drawn upright); a transform
 * matrix moves the vertices on the CPU, a model matrix is handed to the program as u_MMatrix.
 */
public class GLShape {

    private static final float[] FULL_QUAD = {
            -1f, 1f, 0f, 1f,
            1f, 1f, 0f, 1f,
            -1f, -1f, 0f, 1f,
            1f, -1f, 0f, 1f
    };
    private static final float[] FULL_TEX = {
            0f, 0f, 1f, 0f,
            0f, 1f, 1f, 1f
    };

    /** Shared full-frame quad for handlers that have no shape of their own; never modified. */
    public static final GLShape INSTANCE = new ShapeBuilder().build();

    /** Vertices after the rotation of the builder, before any transform. */
    private final float[] mBaseVertices;
    private final float[] mVertices = new float[16];
    private final float[] mTexCoords = new float[8];
    private final float[] mModelMatrix = new float[16];
    private final boolean mEnabled;
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexBuffer;

    GLShape(ShapeBuilder builder) {
        mBaseVertices = builder.vertices.clone();
        mEnabled = builder.enabled;
        if (builder.rotateX != null || builder.rotateY != null || builder.rotateZ != null) {
            // Z first, then Y, then X, as the handlers turn their model matrices.
            float[] rot = new float[16];
            Matrix.setIdentityM(rot, 0);
            Matrix.rotateM(rot, 0, valueOf(builder.rotateX, 0f), 1f, 0f, 0f);
            Matrix.rotateM(rot, 0, valueOf(builder.rotateY, 0f), 0f, 1f, 0f);
            Matrix.rotateM(rot, 0, valueOf(builder.rotateZ, 0f), 0f, 0f, 1f);
            transform(rot, builder.vertices, mBaseVertices);
        }
        System.arraycopy(mBaseVertices, 0, mVertices, 0, 16);
        System.arraycopy(builder.texCoords, 0, mTexCoords, 0, 8);
        if (builder.cropLeft != null) {
            setCrop(valueOf(builder.cropLeft, 0f), valueOf(builder.cropTop, 0f),
                    valueOf(builder.cropWidth, 1f), valueOf(builder.cropHeight, 1f));
        }
        Matrix.setIdentityM(mModelMatrix, 0);
        mVertexBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * True when all four crop parameters exist as float parameters, so a builder can take them.
     */
    public static boolean hasCropParams(EffectParam left, EffectParam top, EffectParam width, EffectParam height) {
        return left instanceof FloatParam && top instanceof FloatParam
                && width instanceof FloatParam && height instanceof FloatParam;
    }

    private static float valueOf(EffectParam param, float fallback) {
        return param instanceof FloatParam ? ((FloatParam) param).getValue() : fallback;
    }

    private static void transform(float[] matrix, float[] src, float[] dst) {
        for (int i = 0; i < 4; i++) {
            Matrix.multiplyMV(dst, i * 4, matrix, 0, src, i * 4);
        }
    }

    /** Moves the quad by matrix, starting again from its untransformed vertices. */
    public void applyTransformMatrix(float[] matrix) {
        transform(matrix, mBaseVertices, mVertices);
    }

    /** Moves the current vertices further by matrix. */
    public void modifyVertices(float[] matrix) {
        float[] src = mVertices.clone();
        transform(matrix, src, mVertices);
    }

    public void resetVertices() {
        System.arraycopy(mBaseVertices, 0, mVertices, 0, 16);
    }

    public void setModelMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mModelMatrix, 0, 16);
    }

    public void resetModelMatrix() {
        Matrix.setIdentityM(mModelMatrix, 0);
    }

    /** Shows the texture rectangle (left, top) to (left + width, top + height), in 0..1. */
    public void setCrop(float left, float top, float width, float height) {
        setCropCorners(left, top, left + width, top,
                left, top + height, left + width, top + height);
    }

    /** Texture coordinates of the four corners: left-top, right-top, left-bottom, right-bottom. */
    public void setCropCorners(float ltU, float ltV, float rtU, float rtV,
                               float lbU, float lbV, float rbU, float rbV) {
        mTexCoords[0] = ltU;
        mTexCoords[1] = ltV;
        mTexCoords[2] = rtU;
        mTexCoords[3] = rtV;
        mTexCoords[4] = lbU;
        mTexCoords[5] = lbV;
        mTexCoords[6] = rbU;
        mTexCoords[7] = rbV;
    }

    /**
     * Draws the quad with program, feeding a_position, a_texCoords and u_MMatrix where the program
     * has them. Into a frame buffer the quad is drawn upside down, since GL stores rows bottom-up
     * and the next pass samples the buffer with v = 0 at the top.
     */
    public void draw(int program, boolean renderToFBO) {
        if (!mEnabled) {
            return;
        }
        mVertexBuffer.position(0);
        if (renderToFBO) {
            for (int i = 0; i < 16; i++) {
                mVertexBuffer.put(i % 4 == 1 ? -mVertices[i] : mVertices[i]);
            }
        } else {
            mVertexBuffer.put(mVertices);
        }
        mVertexBuffer.position(0);
        mTexBuffer.position(0);
        mTexBuffer.put(mTexCoords).position(0);

        int position = GLES20.glGetAttribLocation(program, "a_position");
        int texCoords = GLES20.glGetAttribLocation(program, "a_texCoords");
        int model = GLES20.glGetUniformLocation(program, "u_MMatrix");
        if (model >= 0) {
            GLES20.glUniformMatrix4fv(model, 1, false, mModelMatrix, 0);
        }
        if (position >= 0) {
            GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(position);
        }
        if (texCoords >= 0) {
            GLES20.glVertexAttribPointer(texCoords, 2, GLES20.GL_FLOAT, false, 0, mTexBuffer);
            GLES20.glEnableVertexAttribArray(texCoords);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (position >= 0) {
            GLES20.glDisableVertexAttribArray(position);
        }
        if (texCoords >= 0) {
            GLES20.glDisableVertexAttribArray(texCoords);
        }
    }

    /**
     * Collects what a shape is made of; every setter returns the builder.
     */
    public static class ShapeBuilder {
        float[] vertices = FULL_QUAD.clone();
        float[] texCoords = FULL_TEX.clone();
        EffectParam cropLeft, cropTop, cropWidth, cropHeight;
        EffectParam rotateX, rotateY, rotateZ;
        boolean enabled = true;

        /** Crop from the effect's parameters, read when the shape is built. */
        public ShapeBuilder setCrop(EffectParam left, EffectParam top, EffectParam width, EffectParam height) {
            cropLeft = left;
            cropTop = top;
            cropWidth = width;
            cropHeight = height;
            return this;
        }

        /** Rotation in degrees about x, y and z from the effect's parameters. */
        public ShapeBuilder setRotation(EffectParam x, EffectParam y, EffectParam z) {
            rotateX = x;
            rotateY = y;
            rotateZ = z;
            return this;
        }

        public ShapeBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * A shape that does not fill the target starts as the unit quad (-0.5..0.5), which the
         * handler scales to its own size.
         */
        public ShapeBuilder setFill(boolean fill) {
            float half = fill ? 1f : 0.5f;
            for (int i = 0; i < 4; i++) {
                vertices[i * 4] = (i % 2 == 0) ? -half : half;
                vertices[i * 4 + 1] = (i < 2) ? half : -half;
            }
            return this;
        }

        /** Four (u, v) pairs in vertex order. */
        public ShapeBuilder setTexCoords(float[] coords) {
            texCoords = coords.clone();
            return this;
        }

        /** Four (x, y, z, w) vertices in triangle-strip order. */
        public ShapeBuilder setVertices(float[] coords) {
            vertices = coords.clone();
            return this;
        }

        public GLShape build() {
            return new GLShape(this);
        }
    }
}
