/*
 * Base for effect list items: holds the effect asset, a display caption and a duration, all fixed
 * at construction. The two-argument constructor uses duration 0, and subclasses pass their own.
 */
package app.effect.model;

import app.effect2.Effect;

public abstract class EffectBase {
    public final Effect asset;
    public final String caption;
    public final long duration;

    public EffectBase(Effect asset, String caption) {
        this(asset, caption, 0);
    }

    public EffectBase(Effect asset, String caption, long duration) {
        this.asset = asset;
        // The caption is resolved once here, so later changes to the asset's name do not reach
        // getCaption.
        this.caption = resolveCaption(caption, asset);
        this.duration = duration;
    }

    // falls back to the asset's localized name when no caption is given
    public final String resolveCaption(String caption, Effect asset) {
        // A non-empty caption wins. For example, "" with an asset whose localized name is "Blur"
        // gives "Blur", while no asset or a null name keeps "".
        if (caption.length() > 0) {
            return caption;
        }
        if (asset != null) {
            String name = asset.getLocalizedName();
            if (name != null) {
                caption = name;
            }
        }
        return caption;
    }

    public final String getCaption() {
        return this.caption;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final Effect getAsset() {
        return this.asset;
    }

    public String toString() {
        return "(" + getClass() + ", caption = " + this.caption + ", duration = " + this.duration + ", glfx = " + this.asset + ")";
    }
}
