/*
 * Keeps a fixed table of transition effects keyed by id and, once at class load, groups those ids
 * by the group id of the folder each effect is loaded into. getAvailableIds merges two sources:
 * the ids grouped under each id from SubscriptionManager.getActiveIds, and the global ids of
 * stored "Transitions" folder records that appear in the table. getTransitionNames turns that set
 * into effect names, and buildTransitionItem turns one id into a TransitionItem. Both maps are
 * public static HashMaps shared by every caller. The grouping depends on EffectManager being able
 * to resolve effects when this class is first initialised.
 */
package app.effect.model;

import com.en.creative.video.editing.R;

import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.effect.loader.EffectManager;
import app.effect.loader.MaterialFolder;
import app.effect2.Effect;
import app.store.web.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so instances hold no state and all callers see the same two maps.
 */
public class TransitionRegistry {
    /**
     * Maps a transition id to its effect name, string resource and category; keys come in
     * differing forms (underscores, hyphens, plain words), so lookups must use the exact key
     * string.
     */
    public static Map<String, CategorizedEffect> transitionsById = new HashMap();
    /**
     * Keyed by MaterialFolder.groupId; each list holds the transition ids whose effect sits in a
     * folder with that group, filled only by the static initializer below.
     */
    public static Map<String, List<String>> idsByFolder = new HashMap();

    static {
        // The table must be filled before the grouping loop at the end of this block, which reads
        // it; putting an existing key again would replace the earlier entry. The third argument is
        // the category reported later by buildTransitionItem.
        transitionsById.put("59a02393_5ae1_479e_8dbd_bb48ddd9fefe", new CategorizedEffect("DancingSquares", R.string.DancingSquares, "Geometric"));
        transitionsById.put("b6346e84_8f46_4fe6_9486_6370a449ac20", new CategorizedEffect("Dominotes", R.string.Dominotes, "3D"));
        transitionsById.put("b61a92f2_76ae_43dc_af14_f754ca2aedd7", new CategorizedEffect("ExpandingCircles", R.string.ExpandingCircles, "Geometric"));
        transitionsById.put("acf6979f_27e9_4d39_849c_c50cd6a4b116", new CategorizedEffect("ExpandingCircles2", R.string.ExpandingCircles2, "Geometric"));
        transitionsById.put("3174fe9e_26c7_43c6_91fd_16f688a2c75b", new CategorizedEffect("FlyingTriangles", R.string.FlyingTriangles, "Geometric"));
        transitionsById.put("e5f5c5ce_8aa8_4382_b581_f5c28bcd3836", new CategorizedEffect("SlidingLinesHorizontal", R.string.SlidingLinesHorizontal, "Slideshow"));
        transitionsById.put("12a6da9c_7c8d_47d9_ad5b_96e0942ad50a", new CategorizedEffect("SlidingLinesVeritcal", R.string.SlidingLinesVeritcal, "Slideshow"));
        transitionsById.put("67f3aaaf_89fe_435b_917d_6a5c9e43b2f2", new CategorizedEffect("Typhoon", R.string.Typhoon, "3D"));
        transitionsById.put("34fdc88a_bddd_40b5_ac1a_ea3040ff61c8", new CategorizedEffect("Whip_Rotation_BC_CW", R.string.Whip_Rotation_BC_CW, "Rotation"));
        transitionsById.put("3534888d_e6fb_4120_a6c2_21d91bf61ab8", new CategorizedEffect("Whip_Rotation_BL_CCW", R.string.Whip_Rotation_BL_CCW, "Rotation"));
        transitionsById.put("80e1f960_ec7e_450a_b434_5949e017cf43", new CategorizedEffect("Whip_ZoomOut", R.string.Whip_ZoomOut, "Geometric"));
        transitionsById.put("117d0477_7ce0_4a4b_8fbd_2c5a674b6cb3", new CategorizedEffect("Whip_ZoomOut_Back", R.string.Whip_ZoomOut_Back, "Geometric"));
        transitionsById.put("d3ff8539_ef2c_4dcd_a420_12ca6a2a05f0", new CategorizedEffect("Distortion_Anaglyph", R.string.Distortion_Anaglyph, "Distortion"));
        transitionsById.put("d3742b57_efa8_4f52_b83b_3c11cfd8e2da", new CategorizedEffect("Distortion_Explode", R.string.Distortion_Explode, "Distortion"));
        transitionsById.put("e29795e4_80a6_4e46_8f2e_b4e39c6e82b3", new CategorizedEffect("Distortion_Laser", R.string.Distortion_Laser, "Distortion"));
        transitionsById.put("f0f7a61e_dd0a_48f8_99af_6a6dda55f395", new CategorizedEffect("Distortion_Magnify", R.string.Distortion_Magnify, "Distortion"));
        transitionsById.put("8867345a_2766_4e28_ae0d_934ef92ed83a", new CategorizedEffect("Distortion_Swirl", R.string.Distortion_Swirl, "Distortion"));
        transitionsById.put("8b48c4cc-28d7-4335-99b8-8cb6f37f695a", new CategorizedEffect("Ripple_Transitions_04", R.string.Ripple_Transitions_04, "Ripple"));
        transitionsById.put("613e277f-383b-4f0f-b4f0-95953125b8f0", new CategorizedEffect("Ripple_Transitions_05", R.string.Ripple_Transitions_05, "Ripple"));
        transitionsById.put("acda_transition_seamless_split_04", new CategorizedEffect("Seamless_Split_Horizontal_1x2_UR_DL", R.string.Seamless_Split_Horizontal_1x2_UR_DL, "Split"));
        transitionsById.put("acda_transition_seamless_split_13", new CategorizedEffect("Seamless_Split_Vertical_3x1_MD", R.string.Seamless_Split_Vertical_3x1_MD, "Split"));
        transitionsById.put("acda_transition_seamless_split_14", new CategorizedEffect("Seamless_Split_Vertical_3x1_MU", R.string.Seamless_Split_Vertical_3x1_MU, "Split"));
        transitionsById.put("acda_transition_seamless_split_25", new CategorizedEffect("Seamless_Split_Vertical_Lag_3x1_RD_MD_LD", R.string.Seamless_Split_Vertical_Lag_3x1_RD_MD_LD, "Split-Advanced"));
        transitionsById.put("acda_transition_seamless_split_32", new CategorizedEffect("Seamless_Split_Circle_Center_NoLag", R.string.Seamless_Split_Circle_Center_NoLag, "Split-Advanced"));
        transitionsById.put("acda_transition_seamless_split_37", new CategorizedEffect("Seamless_Split_4x_Cross_In", R.string.Seamless_Split_4x_Cross_In, "Split-Advanced"));
        transitionsById.put("912efe82-6d12-4967-a2e3-a47a6aa3dfc9", new CategorizedEffect("Glitch_Disturbance", R.string.GlitchTransition_Disturbance, "Glitch"));
        transitionsById.put("c0c5c61f-fb24-46c8-a406-beaecd4b2fad", new CategorizedEffect("Glitch_Noise", R.string.GlitchTransition_Noise, "Glitch"));
        transitionsById.put("acda_transition_glitch_script_05", new CategorizedEffect("GlitchTransition_Script_05", R.string.GlitchTransition_Script_05, "Glitch"));
        transitionsById.put("acda_transition_glitch_script_10", new CategorizedEffect("GlitchTransition_Script_10", R.string.GlitchTransition_Script_10, "Glitch"));
        transitionsById.put("be8148ef-2d47-48b4-b63b-b75cd67684db", new CategorizedEffect("Geometric_Rocky", R.string.Geometric_Rocky, "Slideshow"));
        transitionsById.put("e6aa9d3d-2374-4a2f-a27c-59c0a06b877f", new CategorizedEffect("Geometric_Split", R.string.Geometric_Split, "Slideshow"));
        transitionsById.put("acda_transition_linear_02", new CategorizedEffect("Geometric_PlainShape_03", R.string.Geometric_PlainShape_03, "Linear"));
        transitionsById.put("acda_transition_linear_04", new CategorizedEffect("Geometric_PlainShape_05", R.string.Geometric_PlainShape_05, "Linear"));
        transitionsById.put("acda_transition_brushtransition_05", new CategorizedEffect("BrushTransition_05", R.string.BrushTransition_05, "Brush"));
        transitionsById.put("acda_transition_brushtransition_09", new CategorizedEffect("BrushTransition_09", R.string.BrushTransition_09, "Brush"));
        transitionsById.put("acda_transition_brushtransition_18", new CategorizedEffect("BrushTransition_18", R.string.BrushTransition_18, "Brush"));
        transitionsById.put("acda_transition_seamless_slide01", new CategorizedEffect("SeamlessSliding_CT", R.string.SeamlessSliding_CT, "Seamless"));
        transitionsById.put("acda_transition_seamless_slide02", new CategorizedEffect("SeamlessSliding_RT", R.string.SeamlessSliding_RT, "Seamless"));
        transitionsById.put("acda_transition_seamless_zoom05", new CategorizedEffect("SeamlessZoom_LB_Out", R.string.SeamlessZoom_LB_Out, "Seamless"));
        transitionsById.put("acda_transition_seamless_zoom06", new CategorizedEffect("SeamlessZoom_LB_In", R.string.SeamlessZoom_LB_In, "Seamless"));
        transitionsById.put("acda_transition_paper_tear_04", new CategorizedEffect("PaperTearTransition_04", R.string.PaperTearTransition_04, "PaperTear"));
        transitionsById.put("acda_transition_paper_tear_06", new CategorizedEffect("PaperTearTransition_06", R.string.PaperTearTransition_06, "PaperTear"));
        transitionsById.put("acda_previewrolltrans_ease_06", new CategorizedEffect("PreviewRollTrans_Ease_06", R.string.PreviewRollTrans_Ease_06, "Roll"));
        transitionsById.put("acda_previewrolltrans_ease_10", new CategorizedEffect("PreviewRollTrans_Ease_10", R.string.PreviewRollTrans_Ease_10, "Roll"));
        transitionsById.put("acda_transition_sparkle_03", new CategorizedEffect("SparkleTransition_03", R.string.SparkleTransition_03, "Sparkle"));
        transitionsById.put("acda_transition_sparkle_08", new CategorizedEffect("SparkleTransition_08", R.string.SparkleTransition_08, "Sparkle"));
        // Group the transition ids by the folder their effect belongs to
        for (Map.Entry<String, CategorizedEffect> entry : transitionsById.entrySet()) {
            // A null key or value is skipped rather than grouped.
            if (entry.getKey() != null && entry.getValue() != null) {
                // The effect is found by its name under the "Transition" type; if EffectManager
                // cannot resolve it now, the id never enters idsByFolder and can only become
                // available through a folder record in getAvailableIds.
                Effect effect = EffectManager.getEffect("Transition", entry.getValue().getName());
                if (effect == null) {
                    continue;
                }
                // Entries whose folder is missing or has no groupId are skipped in the same way,
                // so not every table id ends up grouped.
                MaterialFolder effectFolder = EffectManager.getEffectFolder("Transition", effect.getFolderId());
                if (effectFolder != null && effectFolder.groupId != null) {
                    // The list for a group is created on its first id. For example, if
                    // DancingSquares and ExpandingCircles both resolve to folders with group G,
                    // the result is G mapped to a list of both their ids, in HashMap iteration
                    // order.
                    List<String> list = idsByFolder.get(effectFolder.groupId);
                    if (list == null) {
                        list = new ArrayList<>();
                        idsByFolder.put(effectFolder.groupId, list);
                    }
                    list.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Builds a new set on each call, and names shared by several ids appear once. Ids with no
     * table entry are skipped, so the result holds only names of available transitions.
     */
    public static Set<String> getTransitionNames() {
        Set<String> availableIds = getAvailableIds();
        HashSet hashSet = new HashSet();
        for (String id : availableIds) {
            NamedValue namedValue = transitionsById.get(id);
            if (namedValue != null) {
                hashSet.add(namedValue.getName());
            }
        }
        return hashSet;
    }

    /**
     * Returns a new set; an id reached through both a subscription group and a folder record is
     * stored once.
     */
    public static Set<String> getAvailableIds() {
        HashSet hashSet = new HashSet();
        // Each active id is treated as a folder group id; active ids with no group in idsByFolder
        // add nothing.
        Iterator<String> it2 = SubscriptionManager.getActiveIds().iterator();
        while (it2.hasNext()) {
            List<String> list = idsByFolder.get(it2.next());
            if (list != null) {
                hashSet.addAll(list);
            }
        }
        // The second source is the clip DAO's sub-items of type "Transitions"; a null result ends
        // the method with only the subscription-derived ids.
        List<FolderRecord> folderRecords = DatabaseProvider.getClipDao().getSubItemsByType("Transitions");
        if (folderRecords == null) {
            return hashSet;
        }
        for (FolderRecord folderRecord : folderRecords) {
            // Global ids that are not keys of transitionsById are dropped, so every returned id
            // from this part can be looked up in the table.
            CategorizedEffect categorizedEffect = transitionsById.get(folderRecord.getGlobalId());
            if (categorizedEffect != null) {
                hashSet.add(folderRecord.getGlobalId());
            }
        }
        return hashSet;
    }

    /**
     * Precondition: id must be a key of transitionsById; otherwise categorizedEffect is null and
     * getName throws a NullPointerException. The item takes the entry's name, value and category
     * plus the id, and the remaining arguments are the same constants for every item.
     */
    public static TransitionItem buildTransitionItem(String id) {
        CategorizedEffect categorizedEffect = transitionsById.get(id);
        return TransitionItem.create("Transition", categorizedEffect.getName(), categorizedEffect.getValue(), 123456789, id, categorizedEffect.getCategory(), false, true);
    }

    /**
     * Returns the map's live key view rather than a copy, so removing from it removes table
     * entries, and idsByFolder is not updated to match.
     */
    public static Set<String> getAllIds() {
        return transitionsById.keySet();
    }

    /**
     * Lists every registered name, whether or not it is available, in a new set built on each
     * call; a null value here would throw a NullPointerException because no null check is made.
     */
    public static Set<String> getAllNames() {
        HashSet hashSet = new HashSet();
        for (Map.Entry<String, CategorizedEffect> entry : transitionsById.entrySet()) {
            hashSet.add(entry.getValue().getName());
        }
        return hashSet;
    }
}
