/*
 * Holds one serialized effect and deep-copies it on clone, so a copied holder gets its own effect
 * from Effect.copy() instead of sharing the original.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.effect2.Effect;

/**
 * Cloneable wrapper around an effect.
 */
public class EffectHolder implements Cloneable {
    @SerializedName("glfx")
    public Effect effect;

    public EffectHolder(Effect effect)
    {
        this.effect = effect;
    }

    public EffectHolder copy()
    {
        try {
            return (EffectHolder) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * True only when no effect is held.
     */
    public boolean isEmpty() { return effect == null; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        EffectHolder holder = (EffectHolder) super.clone();
        if (effect != null)
        {
            holder.effect = effect.copy();
        }
        return holder;
    }
}
