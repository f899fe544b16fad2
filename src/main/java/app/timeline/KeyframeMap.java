/*
 * Keyframes grouped by property name, each property mapping a position to a keyframe in a sorted
 * map, with property names also kept sorted. Adding and removing both key on the keyframe's
 * position, so two keyframes at one position on a property replace each other. copy rebuilds the
 * map property by property with per-type keyframe copies.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class KeyframeMap
{
    @SerializedName("data")
    private Map<String, SortedMap<Float, Keyframe>> data = new TreeMap<String, SortedMap<Float, Keyframe>>();

    public KeyframeMap copy()
    {
        KeyframeMap kfm = new KeyframeMap();

        for (String prop : getProperties())
        {
            // Creates the property in the target first, so a property whose keyframes are all
            // skipped still appears, empty.
            kfm.getOrCreateKeyframes(prop);

            Map<Float, Keyframe> srcKeyframes = this.getKeyframes(prop);

            for (Float f : srcKeyframes.keySet())
            {
                Keyframe kf = srcKeyframes.get(f);
                if (kf == null)
                {
                    continue;
                }

                Keyframe kfCopy = null;

                // The cast is chosen by property name, so a keyframe stored under "transform" must
                // be a PiPEffect or a ClassCastException follows. Other property names copy no
                // keyframes.
                if ("transform".equals(prop))
                {
                    kfCopy = ((PiPEffect)kf).copy();
                }
                else if ("opacity".equals(prop))
                {
                    kfCopy = ((OpacityEffect)kf).copy();
                }
                else if ("mask".equals(prop))
                {
                    kfCopy = ((MaskParams)kf).copy();
                }
                else if ("volume".equals(prop))
                {
                    kfCopy = ((VolumeKeyframe)kf).copy();
                }

                if (kfCopy != null)
                {
                    kfm.addKeyframe(prop, kfCopy);
                }
            }
        }
        return kfm;
    }

    public SortedMap<Float, Keyframe> getKeyframes(String prop)
    {
        SortedMap<Float, Keyframe> k = data.get(prop);
        // The empty map for an unknown property is not stored, so entries added to it are lost;
        // getOrCreateKeyframes keeps them.
        if (k == null)
        {
            k = new TreeMap<Float, Keyframe>();
        }
        return k;
    }

    public Set<String> getProperties()
    {
        // TreeMap.keySet is a live view in name order.
        return data.keySet();
    }

    public void addKeyframe(String prop, Keyframe kf)
    {
        Map<Float, Keyframe> keyframes = getOrCreateKeyframes(prop);
        // An existing keyframe at the same position is replaced.
        keyframes.put(kf.position, kf);
    }

    public SortedMap<Float, Keyframe> getOrCreateKeyframes(String prop)
    {
        if (!data.containsKey(prop))
        {
            data.put(prop, new TreeMap<Float, Keyframe>());
        }
        return data.get(prop);
    }

    public Keyframe removeKeyframe(String prop, Keyframe kf)
    {
        Map<Float, Keyframe> keyframes = getOrCreateKeyframes(prop);
        // Removes whatever sits at kf's position, even a different object, and returns null if
        // nothing is there. An unknown property is created empty as a side effect.
        return keyframes.remove(kf.position);
    }
}
