/*
 * Spawns particles at random spots in a rectangle centred on the emitter's current position,
 * keeping only spots whose mask pixel is not black. load reads the shared attributes, then the
 * rectangle size and mask path, then builds and registers the emitter and parses its particles.
 * onStart creates the mask bitmap resource. The first getParticlePosition call copies its pixels
 * into a byte buffer and releases it, and onStop drops both, so the buffer is rebuilt after each
 * restart.
 */
package particle;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

import org.w3c.dom.Element;

public class MaskEmitter extends BaseEmitter
{
    static public class MaskEmitterConfig extends EmitterAttributes
    {
        public String maskFile;
        public float rectWidth;
        /**
         * Size of the spawn rectangle; both stay 0 when the attributes are absent, which puts
         * every particle at the emitter position.
         */
        public float rectHeight;
    }

    public MaskEmitterConfig config;

    public BitmapResource maskTexture = null;

    public int maskWidth;
    public int maskHeight;

    public ByteBuffer maskBuffer = null;
    static public int textureSize = 512;

    public MaskEmitter (String name, MaskEmitterConfig config, Random random) {
        super(name, EmitterType.Mask, config, random);

        this.config = config;
    }

    @Override
    public void log (String template, Object... args) {
    }

    public static void parseMask (Element emitter, MaskEmitterConfig config, ParticleEngine engine) {
        // Only the first EmitterAttribExt element below the emitter is read, and it must exist,
        // since getAttribute is called on it directly.
        Element ext = (Element) emitter.getElementsByTagName("EmitterAttribExt").item(0);
        String value = ext.getAttribute("RectangleWidth");
        if (!TextUtils.isEmpty(value)) {
            config.rectWidth = Float.parseFloat(value);
        }

        value = ext.getAttribute("RectangleHeight");
        if (!TextUtils.isEmpty(value)) {
            config.rectHeight = Float.parseFloat(value);
        }

        value = ext.getAttribute("MaskFile");
        if (!TextUtils.isEmpty(value)) {
            config.maskFile = engine.parseSourceImage(value);
        }
    }

    public static void load (Element emitter, String particleName, ParticleEngine engine) {
        MaskEmitterConfig config = new MaskEmitterConfig();
        readAttributes(emitter, config);

        parseMask(emitter, config, engine);

        MaskEmitter emitterObject = new MaskEmitter(particleName, config, engine.getRandom());
        engine.addEmitter(emitterObject);

        ParticleEmitter.parseParticles(emitter, emitterObject);
    }

    @Override
    public EmitterAttributes getAttributes () {
        return config;
    }

    @Override
    public Position getParticlePosition (int seq)
    {
        if (null == maskBuffer) {
            generateMaskPoints();
        }

        Position p = currentPosition();

        if (null != maskBuffer) {
            // Try up to 100 random spots until one lands on a non-black mask pixel.
            for (int fallback = 0; fallback < 100; ++fallback) {
                float x = particleSystem.getRandom().nextFloat();
                float y = particleSystem.getRandom().nextFloat();
                // Byte offset of the chosen pixel, row by row at four bytes per pixel. E.g. a 512
                // x 512 mask with x 0.25 and y 0.5 gives row 256, column 128 and offset (256 * 512
                // + 128) * 4 = 524800.
                int point = ((int) (y * maskHeight) * maskWidth + (int) (x * maskWidth)) * 4;
                byte r = maskBuffer.get(point);
                byte g = maskBuffer.get(point + 1);
                byte b = maskBuffer.get(point + 2);
                // A pixel passes if any of its first three bytes is nonzero; the fourth byte is
                // not checked. If none of the tries pass, the position is returned with no offset.
                if (b != 0 || g != 0 || r != 0) {
                    // Maps the [0, 1) sample to [-0.5, 0.5) of the rectangle, e.g. x 0.25 with
                    // width 200 gives -50.
                    float xOffset = (x - 0.5f)*config.rectWidth;
                    float yOffset = (y - 0.5f)*config.rectHeight;
                    p.translate(xOffset, yOffset, 0.0f);
                    log("getRandomPosition, random (%f, %f), offset (%f, %f), point (%f, %f, %f)", x, y, xOffset, yOffset, p.posX, p.posY, p.posZ);
                    break;
                }
            }
        }

        return p;
    }

    @Override
    public void onStart () {
        // A texture left over from an earlier start is released before it is replaced.
        if (null != maskTexture) {
            maskTexture.release();
            maskTexture = null;
        }

        maskTexture = new BitmapResource(config.maskFile, textureSize, textureSize);
        particleSystem.addWaitingResource(maskTexture);
    }

    @Override
    public void onStop() {
        if (null != maskTexture) {
            maskTexture.release();
            maskTexture = null;
        }

        if (null != maskBuffer) {
            ((Buffer) maskBuffer).clear();
            maskBuffer = null;
        }
    }

    public final void generateMaskPoints() {
        log("generateMapPoints");
        if (null != maskBuffer) {
            ((Buffer) maskBuffer).clear();
            maskBuffer = null;
        }

        if (null != maskTexture) {
            Bitmap maskBitmap = maskTexture.getBitmap();
            if (null != maskBitmap) {
                maskWidth = maskBitmap.getWidth();
                maskHeight = maskBitmap.getHeight();

                int size = maskBitmap.getByteCount();
                log("  MaskBitmap, size %dx%d, byte count %d", maskWidth, maskHeight, size);
                // copyPixelsToBuffer moves the buffer's position, but getParticlePosition reads
                // with absolute get(index), so no rewind is needed.
                maskBuffer = ByteBuffer.allocateDirect(size);
                maskBitmap.copyPixelsToBuffer(maskBuffer);
            }
            // The texture is released even when no bitmap was available. In that case no mask is
            // built until onStart runs again, and particles get no offset.
            maskTexture.release();
            maskTexture = null;
        }

        log("generateMapPoints, done");
    }
}
