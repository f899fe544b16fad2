/*
 * Adds an EffectBase to a BaseUnit built from an int type. Every PhotoUnit gets priority 2, and
 * the create factory also sets its size to 2.
 */
package app.cache;

import app.timeline.EffectBase;

public class PhotoUnit extends BaseUnit {
    public EffectBase transformation;

    public PhotoUnit(int id, int size, EffectBase desc, Listener closure) {
        super(id, size, 2, closure);
        transformation = desc;
    }

    public static PhotoUnit create(int id, EffectBase desc, Listener closure) {
        return new PhotoUnit(id, 2, desc, closure);
    }

    public EffectBase getTransformation() {
        return transformation;
    }
}
