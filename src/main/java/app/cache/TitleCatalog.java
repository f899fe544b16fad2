/*
 * Maps the English display names of bundled title templates to Android string resource ids, so a
 * caller holding a template's name can fetch the matching string resource. The table is built
 * once, when the class is initialized, with Kotlin's mapOf. It is reached either through the
 * static getTitleResources or through the Companion instance, which simply forwards to it. No
 * other state or call order is involved.
 */
package app.cache;

import com.en.creative.video.editing.R;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import java.util.Map;

public final class TitleCatalog {
    public static final Companion companion = new Companion();

    /**
     * Holds 72 entries: Retro Title 01–10, Social Media Title 10, TV Titles 10, Minimalist Title
     * 01–30, Interactive Title 01–11 and Motion Graphics 01–19. The Motion Graphics keys map to
     * the Expressive_Title resources; for example, "Motion Graphics 03" gives
     * R.string.Expressive_Title_03. Keys must match exactly, including spacing, capitals and the
     * two-digit number, so get("Retro Title 1") returns null. mapOf keeps insertion order for
     * iteration, and because all keys are distinct, no entry overrides another. The field is
     * public and not final, so reassigning it changes what both getters return.
     */
    public static Map<String, Integer> titleResources = MapsKt.mapOf(TuplesKt.to("Retro Title 01", R.string.Retro_Title_01), TuplesKt.to("Retro Title 02", R.string.Retro_Title_02), TuplesKt.to("Retro Title 03", R.string.Retro_Title_03), TuplesKt.to("Retro Title 04", R.string.Retro_Title_04), TuplesKt.to("Retro Title 05", R.string.Retro_Title_05), TuplesKt.to("Retro Title 06", R.string.Retro_Title_06), TuplesKt.to("Retro Title 07", R.string.Retro_Title_07), TuplesKt.to("Retro Title 08", R.string.Retro_Title_08), TuplesKt.to("Retro Title 09", R.string.Retro_Title_09), TuplesKt.to("Retro Title 10", R.string.Retro_Title_10), TuplesKt.to("Social Media Title 10", R.string.Social_Media_Title_10), TuplesKt.to("TV Titles 10", R.string.TV_Titles_10), TuplesKt.to("Minimalist Title 01", R.string.Minimalist_Title_01), TuplesKt.to("Minimalist Title 02", R.string.Minimalist_Title_02), TuplesKt.to("Minimalist Title 03", R.string.Minimalist_Title_03), TuplesKt.to("Minimalist Title 04", R.string.Minimalist_Title_04), TuplesKt.to("Minimalist Title 05", R.string.Minimalist_Title_05), TuplesKt.to("Minimalist Title 06", R.string.Minimalist_Title_06), TuplesKt.to("Minimalist Title 07", R.string.Minimalist_Title_07), TuplesKt.to("Minimalist Title 08", R.string.Minimalist_Title_08), TuplesKt.to("Minimalist Title 09", R.string.Minimalist_Title_09), TuplesKt.to("Minimalist Title 10", R.string.Minimalist_Title_10), TuplesKt.to("Minimalist Title 11", R.string.Minimalist_Title_11), TuplesKt.to("Minimalist Title 12", R.string.Minimalist_Title_12), TuplesKt.to("Minimalist Title 13", R.string.Minimalist_Title_13), TuplesKt.to("Minimalist Title 14", R.string.Minimalist_Title_14), TuplesKt.to("Minimalist Title 15", R.string.Minimalist_Title_15), TuplesKt.to("Minimalist Title 16", R.string.Minimalist_Title_16), TuplesKt.to("Minimalist Title 17", R.string.Minimalist_Title_17), TuplesKt.to("Minimalist Title 18", R.string.Minimalist_Title_18), TuplesKt.to("Minimalist Title 19", R.string.Minimalist_Title_19), TuplesKt.to("Minimalist Title 20", R.string.Minimalist_Title_20), TuplesKt.to("Minimalist Title 21", R.string.Minimalist_Title_21), TuplesKt.to("Minimalist Title 22", R.string.Minimalist_Title_22), TuplesKt.to("Minimalist Title 23", R.string.Minimalist_Title_23), TuplesKt.to("Minimalist Title 24", R.string.Minimalist_Title_24), TuplesKt.to("Minimalist Title 25", R.string.Minimalist_Title_25), TuplesKt.to("Minimalist Title 26", R.string.Minimalist_Title_26), TuplesKt.to("Minimalist Title 27", R.string.Minimalist_Title_27), TuplesKt.to("Minimalist Title 28", R.string.Minimalist_Title_28), TuplesKt.to("Minimalist Title 29", R.string.Minimalist_Title_29), TuplesKt.to("Minimalist Title 30", R.string.Minimalist_Title_30), TuplesKt.to("Interactive Title 01", R.string.Interactive_Title_01), TuplesKt.to("Interactive Title 02", R.string.Interactive_Title_02), TuplesKt.to("Interactive Title 03", R.string.Interactive_Title_03), TuplesKt.to("Interactive Title 04", R.string.Interactive_Title_04), TuplesKt.to("Interactive Title 05", R.string.Interactive_Title_05), TuplesKt.to("Interactive Title 06", R.string.Interactive_Title_06), TuplesKt.to("Interactive Title 07", R.string.Interactive_Title_07), TuplesKt.to("Interactive Title 08", R.string.Interactive_Title_08), TuplesKt.to("Interactive Title 09", R.string.Interactive_Title_09), TuplesKt.to("Interactive Title 10", R.string.Interactive_Title_10), TuplesKt.to("Interactive Title 11", R.string.Interactive_Title_11), TuplesKt.to("Motion Graphics 01", R.string.Expressive_Title_01), TuplesKt.to("Motion Graphics 02", R.string.Expressive_Title_02), TuplesKt.to("Motion Graphics 03", R.string.Expressive_Title_03), TuplesKt.to("Motion Graphics 04", R.string.Expressive_Title_04), TuplesKt.to("Motion Graphics 05", R.string.Expressive_Title_05), TuplesKt.to("Motion Graphics 06", R.string.Expressive_Title_06), TuplesKt.to("Motion Graphics 07", R.string.Expressive_Title_07), TuplesKt.to("Motion Graphics 08", R.string.Expressive_Title_08), TuplesKt.to("Motion Graphics 09", R.string.Expressive_Title_09), TuplesKt.to("Motion Graphics 10", R.string.Expressive_Title_10), TuplesKt.to("Motion Graphics 11", R.string.Expressive_Title_11), TuplesKt.to("Motion Graphics 12", R.string.Expressive_Title_12), TuplesKt.to("Motion Graphics 13", R.string.Expressive_Title_13), TuplesKt.to("Motion Graphics 14", R.string.Expressive_Title_14), TuplesKt.to("Motion Graphics 15", R.string.Expressive_Title_15), TuplesKt.to("Motion Graphics 16", R.string.Expressive_Title_16), TuplesKt.to("Motion Graphics 17", R.string.Expressive_Title_17), TuplesKt.to("Motion Graphics 18", R.string.Expressive_Title_18), TuplesKt.to("Motion Graphics 19", R.string.Expressive_Title_19));

    /**
     * Holder that exposes the table through the instance TitleCatalog.companion; it keeps no state
     * of its own.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * Forwards to the static getter, so it sees any reassignment of titleResources.
         */
        public final Map<String, Integer> getTitleResources() {
            return TitleCatalog.getTitleResources();
        }
    }

    /**
     * Returns the shared map itself rather than a copy, so every caller sees the same instance.
     */
    public static final Map<String, Integer> getTitleResources() {
        return titleResources;
    }
}
