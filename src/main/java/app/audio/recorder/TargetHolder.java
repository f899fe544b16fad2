/*
 * An option entry that carries one VideoClip target along with the inherited enabled flag, label
 * and priority.
 */
package app.audio.recorder;

import app.api.model.VideoClip;

public final class TargetHolder extends OptionsBase {
    public VideoClip target;

    public final VideoClip getTarget() {
        return this.target;
    }

    public final void setTarget(VideoClip videoClip) {
        this.target = videoClip;
    }
}
