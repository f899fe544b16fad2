package particle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws one emitter's particles with GLES 2 on the current GL context. Each particle is a quad
 * textured from its image's cell in the emitter's atlas (see BitmapResource), tinted by its colour
 * and alpha, turned by its angle and placed at its position, which runs from 0 to 1 across the
 * view. It is width by height pixels, or width by width when height is 0.
 */
public class ParticleRender {
    private static final int FLOATS_PER_VERTEX = 8; // x, y, u, v, r, g, b, a
    private static final int VERTICES_PER_PARTICLE = 6;

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "attribute vec4 aColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  vTexCoord = aTexCoord;\n"
            + "  vColor = aColor;\n"
            + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord) * vColor;\n"
            + "}\n";

    public final int maxParticles;
    public final FloatBuffer vertices;
    public int vertexCount;
    public int program;
    public int textureId;
    public int textureWidth;
    public int textureHeight;
    public int columns = 1;
    public int rows = 1;
    public boolean mipmap;
    public boolean additiveBlend;

    public ParticleRender(int maxParticles) {
        this.maxParticles = maxParticles;
        this.vertices = ByteBuffer.allocateDirect(maxParticles * VERTICES_PER_PARTICLE * FLOATS_PER_VERTEX * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Builds the shader program; additive blending adds the particles' light onto the frame. */
    public void setupProgram(boolean mipmap, boolean additiveBlend) {
        this.mipmap = mipmap;
        this.additiveBlend = additiveBlend;
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders alive; deleting them now frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** The atlas size in pixels and its grid of columns by rows. */
    public void setTextureSize(int width, int height, int columns, int rows) {
        this.textureWidth = Math.max(1, width);
        this.textureHeight = Math.max(1, height);
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /** Allocates the empty atlas texture; images are copied into it as they are decoded. */
    public void createTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * Copies newly decoded images into the atlas and fills the vertex buffer with the live
     * particles. Positions are taken as fractions of the view; flip turns the image upside down
     * for targets whose origin is at the bottom.
     */
    public void bindData(List<Particle> particles, List<BitmapResource> resources, int viewWidth, int viewHeight, boolean flip) {
        uploadImages(resources);
        vertices.clear();
        vertexCount = 0;
        if (viewWidth <= 0 || viewHeight <= 0) {
            vertices.flip();
            return;
        }
        int count = Math.min(particles.size(), maxParticles);
        for (int i = 0; i < count; i++) {
            Particle particle = particles.get(i);
            if (particle.dead || particle.position == null || resources.isEmpty()) {
                continue;
            }
            BitmapResource cell = resources.get(Math.max(0, Math.min(particle.frame, resources.size() - 1)));
            putParticle(particle, cell, viewWidth, viewHeight, flip);
        }
        vertices.flip();
    }

    private void uploadImages(List<BitmapResource> resources) {
        if (textureId == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        boolean changed = false;
        for (BitmapResource resource : resources) {
            synchronized (resource) {
                Bitmap bitmap = resource.getBitmap();
                if (bitmap == null || resource.uploaded || bitmap.isRecycled()) {
                    continue;
                }
                // Decoding picks a power-of-two sample size, so the image is fitted to its cell.
                Bitmap fitted = bitmap.getWidth() == resource.getCellWidth() && bitmap.getHeight() == resource.getCellHeight()
                        ? bitmap : Bitmap.createScaledBitmap(bitmap, resource.getCellWidth(), resource.getCellHeight(), true);
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, resource.getOffsetX(), resource.getOffsetY(), fitted);
                if (fitted != bitmap) {
                    fitted.recycle();
                }
                resource.uploaded = true;
                changed = true;
            }
        }
        if (changed && mipmap) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
    }

    private void putParticle(Particle particle, BitmapResource cell, int viewWidth, int viewHeight, boolean flip) {
        float halfWidth = particle.width / 2.0f;
        float halfHeight = (particle.height > 0.0f ? particle.height : particle.width) / 2.0f;
        float centerX = particle.position.posX * viewWidth;
        float centerY = particle.position.posY * viewHeight;
        float cos = (float) Math.cos(particle.angle);
        float sin = (float) Math.sin(particle.angle);

        float u0 = (float) cell.getOffsetX() / textureWidth;
        float v0 = (float) cell.getOffsetY() / textureHeight;
        float u1 = (float) (cell.getOffsetX() + cell.getCellWidth()) / textureWidth;
        float v1 = (float) (cell.getOffsetY() + cell.getCellHeight()) / textureHeight;

        int color = particle.getColor();
        float a = Color.alpha(color) / 255.0f;
        // The shader multiplies the texel by this colour, so it carries the particle's alpha.
        float r = Color.red(color) / 255.0f * a;
        float g = Color.green(color) / 255.0f * a;
        float b = Color.blue(color) / 255.0f * a;

        float[][] corners = {{-halfWidth, -halfHeight, u0, v0}, {halfWidth, -halfHeight, u1, v0},
                {halfWidth, halfHeight, u1, v1}, {-halfWidth, halfHeight, u0, v1}};
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int index : order) {
            float[] corner = corners[index];
            float x = centerX + corner[0] * cos - corner[1] * sin;
            float y = centerY + corner[0] * sin + corner[1] * cos;
            // View pixels to clip space; the view's y runs down unless flip is set.
            float clipX = x / viewWidth * 2.0f - 1.0f;
            float clipY = flip ? y / viewHeight * 2.0f - 1.0f : 1.0f - y / viewHeight * 2.0f;
            vertices.put(clipX).put(clipY).put(corner[2]).put(corner[3]).put(r).put(g).put(b).put(a);
            vertexCount++;
        }
    }

    public void draw() {
        if (program == 0 || vertexCount == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, additiveBlend ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);

        int stride = FLOATS_PER_VERTEX * 4;
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        int color = GLES20.glGetAttribLocation(program, "aColor");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        vertices.position(4);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, stride, vertices);
        GLES20.glEnableVertexAttribArray(color);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDisableVertexAttribArray(color);
        vertices.position(0);
    }

    /** Drops the particles' vertices and the atlas texture. */
    public void finishParticles() {
        vertices.clear();
        vertexCount = 0;
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    public void unloadProgram() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
