package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.effect2.Effect;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline effect with a length in microseconds. Copies made with copy() or clone() get their own
 * Effect instance.
 */
public class ClipEffect implements Cloneable {
    /**
     * The default is 4000000 us, i.e. 4 seconds. Because a no-arg constructor exists, Gson keeps
     * this default when the JSON has no durationUs.
     */
    @SerializedName("durationUs")
    private long durationUs = 4000000L;

    @SerializedName("glfx")
    public Effect effect;

    public ClipEffect()
    {
    }

    /**
     * Returns null rather than throwing if cloning fails, so callers must handle a null result.
     */
    public ClipEffect copy()
    {
        try {
            return (ClipEffect) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Compares the internal effect IDs of two ClipEffect objects to determine if they reference the same effect.
     * Handles cases where either object's effect is null.
     *
     * @param other The ClipEffect object to compare with this object.
     * @return {@code true} if both ClipEffect objects have effects with the same ID (or both IDs are null),
     *         {@code false} otherwise.
     */
    public boolean isSameEffect(ClipEffect other) {
        // A missing effect on either side never counts as the same, even when both effects are
        // null.
        if (other == null || other.effect == null || effect == null) {
            return false;
        }
        String thisID = effect.getID();
        String otherID = other.effect.getID();
        if (thisID == null) {
            return otherID == null;
        }
        return thisID.equals(otherID);
    }

    /**
     * This shared instance can be changed through setDurationUs and the public effect field, and
     * every user would see the change. Change a copy instead.
     */
    public static final ClipEffect DEFAULT = new ClipEffect();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies durationUs. The effect is then replaced with its own copy so the two
        // objects do not share it.
        ClipEffect copy = (ClipEffect) super.clone();
        if (effect != null)
        {
            copy.effect = effect.copy();
        }
        return copy;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    /**
     * Checks if this ClipEffect represents a non-transition effect.
     * Returns false for null effects or effects from the transition folders listed.
     *
     * @return {@code true} if the effect exists and is not in one of the listed transition folders, {@code false} otherwise.
     */
    public boolean isNotTransition() {
        if (effect == null) {
            return false;
        }

        // An effect without a folder id is treated as a non-transition.
        String categoryID = effect.getFolderId();
        if (categoryID == null) {
            return true;
        }

        // Folder ids are matched exactly, with case mattering.
        List<String> transitionEffectIDs = new ArrayList<>();
        transitionEffectIDs.add("transition_camera_vol1");
        transitionEffectIDs.add("transition_camera_vol2");
        transitionEffectIDs.add("transition_camera_vol3");
        transitionEffectIDs.add("transition_camera_vol4");
        transitionEffectIDs.add("transition_distortion_vol1");
        transitionEffectIDs.add("transition_distortion_vol2");
        transitionEffectIDs.add("transition_glitch");

        for (String effectID : transitionEffectIDs) {
            if (effectID.equals(categoryID)) {
                return false;
            }
        }

        return true;
    }

    public ClipEffect(Effect effect) {
        this.effect = effect;
    }
}
