package media.reverse;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.torletro.media.CLMediaFormat;
import com.torletro.media.video.ColorConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws decoded frames onto the current EGL surface (the encoder's input surface), full frame.
 * With a decoder colour format the frames come as YUV buffers and are converted to RGBA first;
 * with colour format 0 they come as Bitmaps. A colour format that cannot be converted throws
 * UnsupportedOperationException.
 */
public class BufferOutputFrame {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    public final int colorFormat;
    public final int width;
    public final int height;
    public final int stride;
    public final int sliceHeight;
    private final ColorConverter converter;
    private final ByteBuffer packed;
    private final ByteBuffer rgba;
    private final int program;
    private final int texture;
    private final float[] flipMatrix = new float[16];

    public BufferOutputFrame(int colorFormat, int width, int height, int stride, int sliceHeight) {
        this.colorFormat = colorFormat;
        this.width = width;
        this.height = height;
        this.stride = stride > 0 ? stride : width;
        this.sliceHeight = sliceHeight > 0 ? sliceHeight : height;
        if (colorFormat != 0) {
            converter = new ColorConverter(colorFormat, CLMediaFormat.COLOR_FormatRGBA8888, width, height);
            packed = ByteBuffer.allocateDirect(width * height * 3 / 2 + width);
            rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        } else {
            converter = null;
            packed = null;
            rgba = null;
        }
        program = SurfaceRenderer.createProgram(SurfaceRenderer.VERTEX_SHADER, FRAGMENT_SHADER);
        texture = SurfaceRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        // Pixel rows are uploaded top first; GL's texture origin is the bottom row.
        Matrix.setIdentityM(flipMatrix, 0);
        Matrix.translateM(flipMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(flipMatrix, 0, 1f, -1f, 1f);
    }

    /** Draws one decoder output buffer, laid out with this frame's stride and slice height. */
    public void drawBuffer(ByteBuffer buffer) {
        repack(buffer);
        rgba.clear();
        converter.convert(packed, rgba, width, height);
        rgba.rewind();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        draw();
    }

    public void drawBitmap(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        draw();
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
        GLES20.glDeleteProgram(program);
    }

    private void draw() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        SurfaceRenderer.drawQuad(program, GLES20.GL_TEXTURE_2D, texture, flipMatrix);
    }

    /** Copies the visible width x height planes out of the padded decoder layout. */
    private void repack(ByteBuffer src) {
        int base = src.position();
        packed.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                packed.put(src.get(base + y * stride + x));
            }
        }
        int chromaBase = base + stride * sliceHeight;
        int chromaRows = (height + 1) / 2;
        if (colorFormat == CLMediaFormat.COLOR_FormatYUV420SemiPlanar) {
            for (int y = 0; y < chromaRows; y++) {
                for (int x = 0; x < (width + 1) / 2 * 2; x++) {
                    packed.put(src.get(chromaBase + y * stride + x));
                }
            }
        } else {
            int chromaStride = stride / 2;
            int planeSize = chromaStride * (sliceHeight / 2);
            for (int plane = 0; plane < 2; plane++) {
                for (int y = 0; y < chromaRows; y++) {
                    for (int x = 0; x < (width + 1) / 2; x++) {
                        packed.put(src.get(chromaBase + plane * planeSize + y * chromaStride + x));
                    }
                }
            }
        }
        packed.flip();
    }
}
