/*
 * Holds one EffectHolder in the undo history; getEffect returns its copy() on each call, or null
 * when none is held.
 */
package app.undo;

import app.timeline.EffectHolder;

public class EffectCommand implements Command {
    public final EffectHolder effect;

    public EffectCommand(EffectHolder effect) {
        this.effect = effect;
    }

    @Override
    public void redo() {

    }

    @Override
    public void undo() {

    }

    public EffectHolder getEffect() {
        return effect != null ? effect.copy() : null;
    }
}
