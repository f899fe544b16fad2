package app.timeline;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import app.timeline2.ColorPattern;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Base for effects that attach to a ColorPattern host. Clones are shallow. Gson skips the
 * transient host, so it stays null after loading until attach is called.
 */
public abstract class EffectBase implements Cloneable {

    /**
     * Indicates whether this effect
     * can stack with another effect.
     * This means that both effects can be
     * ran together.
     * @param base The effect to check.
     */
    public abstract boolean isCompatibleWith(EffectBase base);

    /**
     * The host pattern.
     */
    public transient ColorPattern host;

    @SerializedName("effectType")
    public int effectType;

    /**
     * The palettes are filled at class load. The init methods do nothing while a list is non-null
     * and non-empty.
     */
    public static ArrayList<Integer[]> gradientPairs;
    public static ArrayList<EffectBase> gradientThemes;
    public static ArrayList<Integer> solidColors;
    public static ArrayList<EffectBase> solidThemes;

    static {
        initGradientPairs();
        initSolidColors();
    }

    /**
     * Attaches to the host color pattern so you can
     * perform additional operations. This internally calls
     * {@link #onAttach()} so you don't have to call it.
     * @param pattern The pattern to attach to.This COULD be null
     */
    public void attach(ColorPattern pattern) {
        // host is set before onAttach runs so the callback can read it. It may be null, so
        // onAttach must cope with a null host.
        this.host = pattern;
        this.onAttach();
    }

    /**
     * Invoked after attach. Do NOT call this method directly
     * it gets called internally. It gets called after
     * attachment from within {@link #attach(ColorPattern)}
     */
    public abstract void onAttach();

    /**
     * Returns gradient angle themes.
     *
     * @return gradient angle themes.
     */
    public static ArrayList<EffectBase> getGradientThemes() {
        // The cached list is built once. Each call returns a new list so callers cannot change the
        // cache, though the effects inside are shared.
        if (gradientThemes != null && gradientThemes.size() != 0) {
            return new ArrayList<>(gradientThemes);
        }
        gradientThemes = new ArrayList<>();

        TreeMap<Float, Integer> albumArtGradList = new TreeMap<>();

        // A no-op unless the public pair list was emptied or set to null after class load.
        initGradientPairs();

        for (Integer[] pair : gradientPairs) {
            albumArtGradList.clear();
            // Each pair becomes a two-stop gradient with pair[0] at position 0 and pair[1] at 1.
            albumArtGradList.put(0.0f, pair[0]);
            albumArtGradList.put(1.0f, pair[1]);
            GradientParam p = new GradientParam(albumArtGradList);
            gradientThemes.add(p);
        }

        return new ArrayList<>(gradientThemes);
    }

    /**
     * Returns solid color themes.
     *
     * @return solid color themes.
     */
    public static ArrayList<EffectBase> getSolidThemes() {

        if (solidThemes != null && solidThemes.size() != 0) {
            return new ArrayList<>(solidThemes);
        }

        solidThemes = new ArrayList<>();

        initSolidColors();

        // Themes follow the solidColors order, so theme i uses color i.
        for (int color : solidColors) {
            solidThemes.add(new BackgroundEffect(color));
        }

        return new ArrayList<>(solidThemes);
    }

    public static void initGradientPairs() {

        if (gradientPairs != null && gradientPairs.size() != 0) {
            return;
        }
        gradientPairs = new ArrayList<>();

        // Each entry holds the start and end colors of one gradient. Color.rgb yields fully opaque
        // values.
        gradientPairs.add(new Integer[]{Color.rgb(178, 248, 228), Color.rgb(254, 189, 188)});
        gradientPairs.add(new Integer[]{Color.rgb(255, 238, 165), Color.rgb(252, 165, 183)});
        gradientPairs.add(new Integer[]{Color.rgb(207, 174, 255), Color.rgb(13, 202, 178)});
        gradientPairs.add(new Integer[]{Color.rgb(158, 255, 201), Color.rgb(87, 222, 241)});
        gradientPairs.add(new Integer[]{Color.rgb(89, 212, 255), Color.rgb(255, 255, 217)});
        gradientPairs.add(new Integer[]{Color.rgb(161, 237, 255), Color.rgb(85, 93, 252)});
        gradientPairs.add(new Integer[]{Color.rgb(82, 227, 229), Color.rgb(84, 38, 165)});

        gradientPairs.add(new Integer[]{Color.rgb(98, 98, 98), Color.rgb(38, 38, 38)});
    }

    public static void initSolidColors() {
        if (solidColors != null && solidColors.size() != 0) {
            return;
        }

        solidColors = new ArrayList<>();

        //white
        solidColors.add(Color.rgb(255, 255, 255));

        //gray
        solidColors.add(Color.rgb(199, 199, 199));
        solidColors.add(Color.rgb(109, 109, 109));

        //black
        solidColors.add(Color.rgb(0, 0, 0));
        //blue
        solidColors.add(Color.rgb(125, 207, 255));
        solidColors.add(Color.rgb(0, 131, 206));
        solidColors.add(Color.rgb(0, 48, 96));

        //cyan
        solidColors.add(Color.rgb(76, 239, 233));
        solidColors.add(Color.rgb(0, 161, 171));
        solidColors.add(Color.rgb(0, 125, 133));
        solidColors.add(Color.rgb(0, 59, 63));

        solidColors.add(Color.rgb(138, 223, 121));
        solidColors.add(Color.rgb(57, 185, 31));
        solidColors.add(Color.rgb(0, 112, 0));
        solidColors.add(Color.rgb(4, 77, 6));

        //yellow
        solidColors.add(Color.rgb(255, 255, 114));
        solidColors.add(Color.rgb(249, 226, 48));
        solidColors.add(Color.rgb(247, 186, 0));


        solidColors.add(Color.rgb(255, 145, 1));
        solidColors.add(Color.rgb(221, 105, 12));

        solidColors.add(Color.rgb(237, 80, 58));
        solidColors.add(Color.rgb(231, 23, 0));
        solidColors.add(Color.rgb(182, 23, 1));
        solidColors.add(Color.rgb(123, 10, 0));

        solidColors.add(Color.rgb(245, 113, 179));
        solidColors.add(Color.rgb(203, 42, 120));
        solidColors.add(Color.rgb(152, 25, 92));
    }

    /**
     * Returns a shallow copy of this effect.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow: the copy shares host and any other referenced objects.
        return super.clone();
    }

    /**
     * Returns the type of this effect.
     */

    public int getEffectType () {
        return effectType;
    }

}
