/*
 * Builds a fixed, ordered list of transition items and shows them in a RecyclerView, with one
 * highlighted selection and optional animated thumbnails. reloadTransitions fills the item array
 * from createTransitions and clears each item's lock when its key is among TransitionRegistry's
 * available ids or when PurchaseManager reports a subscription. onBindViewHolder records each
 * holder under its effect name in thumbnailHolders before bindUnit runs. It does this because
 * bindUnit may call maybeEnableThumbnail, which looks that holder up and queues a DrawableLoadTask
 * on a one-thread executor, whose listener looks the holder up again and starts a looping
 * animation. onViewRecycled undoes the map entries and stops animations, while clicks flow from
 * the holder through clickCallback into setSelectedIndex and then the caller's listener.
 */
package app.sticker.library;

import com.bumptech.glide.Glide;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.asynctask.DebugLog;
import app.core.PurchaseManager;
import app.effect.model.TransitionItem;
import app.effect.model.TransitionRegistry;
import app.effect2.Effect;
import app.timeline.ClipEffect;

import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Positions in this adapter are indexes into transitions, so selectedIndex, findTransitionIndex
 * and indexOfTransition all use the same index space. The maps and the set below must stay in
 * step: a holder in thumbnailHolders may own a task in thumbnailTasks and may also be in
 * animatingHolders, and onViewRecycled clears all three for it.
 */
public class TransitionAdapter extends RecyclerView.Adapter<TransitionAdapter.TransitionViewHolder> {
    /**
     * Tag handed to the logger field only; nothing else in this class reads it.
     */
    public static final String TAG = "d.c.a.y.s.p0";
    /**
     * Lazily filled by initTransitionNames and shared by every adapter instance. It stays null
     * until the first call, so read it only through isTransitionName or after calling
     * initTransitionNames.
     */
    public static ArrayList<String> TRANSITION_NAMES = null;

    /**
     * Fills TRANSITION_NAMES once: the non-null check makes every later call return at once, so
     * calling it before each lookup costs only that check.
     */
    public static void initTransitionNames() {
        if (TRANSITION_NAMES != null) {
            return;
        }
        // The field is set to the empty list before the adds, so from this point the guard above
        // already treats the list as built.
        TRANSITION_NAMES = new ArrayList<>();

        // Each entry is an exact effect name, and isTransitionName matches with
        // ArrayList.contains, that is String.equals, so case and underscores must match what
        // callers pass. Order here has no effect on lookups.
        TRANSITION_NAMES.add("Whip_ZoomIn");
        TRANSITION_NAMES.add("Whip_ZoomIn_Back");

        // Directional variants share a naming pattern, but the list does no pattern matching, so
        // each new variant needs its own entry.
        TRANSITION_NAMES.add("SeamlessZoom_CC_Out");
        TRANSITION_NAMES.add("SeamlessZoom_CC_In");
        TRANSITION_NAMES.add("SeamlessZoom_LT_Out");
        TRANSITION_NAMES.add("SeamlessZoom_LT_In");
        TRANSITION_NAMES.add("SeamlessZoom_LB_Out");
        TRANSITION_NAMES.add("SeamlessZoom_LB_In");
        TRANSITION_NAMES.add("SeamlessZoom_RT_Out");
        TRANSITION_NAMES.add("SeamlessZoom_RT_In");
        TRANSITION_NAMES.add("SeamlessZoom_RB_Out");
        TRANSITION_NAMES.add("SeamlessZoom_RB_In");

        TRANSITION_NAMES.add("SeamlessSliding_CT");
        TRANSITION_NAMES.add("SeamlessSliding_RT");
        TRANSITION_NAMES.add("SeamlessSliding_RC");
        TRANSITION_NAMES.add("SeamlessSliding_RB");
        TRANSITION_NAMES.add("SeamlessSliding_CB");
        TRANSITION_NAMES.add("SeamlessSliding_LB");
        TRANSITION_NAMES.add("SeamlessSliding_LC");
        TRANSITION_NAMES.add("SeamlessSliding_LT");

        TRANSITION_NAMES.add("SeamlessRotation_CC_CW");
        TRANSITION_NAMES.add("SeamlessRotation_CC_CCW");
        TRANSITION_NAMES.add("SeamlessRotation_LT_CW");
        TRANSITION_NAMES.add("SeamlessRotation_LB_CW");
        TRANSITION_NAMES.add("SeamlessRotation_RT_CCW");
        TRANSITION_NAMES.add("SeamlessRotation_RB_CCW");

        TRANSITION_NAMES.add("Glitch_Aberration");
        TRANSITION_NAMES.add("Glitch_Aberration2");
// glitch
        TRANSITION_NAMES.add("GlitchTransition_Script_01");
        TRANSITION_NAMES.add("GlitchTransition_Script_02");
        TRANSITION_NAMES.add("GlitchTransition_Script_03");
        TRANSITION_NAMES.add("GlitchTransition_Script_04");
        TRANSITION_NAMES.add("GlitchTransition_Script_05");

        TRANSITION_NAMES.add("GlitchTransition_Script_06");
        TRANSITION_NAMES.add("GlitchTransition_Script_07");
        TRANSITION_NAMES.add("GlitchTransition_Script_08");
        TRANSITION_NAMES.add("GlitchTransition_Script_09");
        TRANSITION_NAMES.add("GlitchTransition_Script_10");

        TRANSITION_NAMES.add("GlitchTransition_Script_11");
        TRANSITION_NAMES.add("GlitchTransition_Script_12");
        TRANSITION_NAMES.add("GlitchTransition_Script_13");
        TRANSITION_NAMES.add("GlitchTransition_Script_14");
        TRANSITION_NAMES.add("GlitchTransition_Script_15");

// Cutting
        TRANSITION_NAMES.add("Seamless_Split_Vertical_2x1_RD_LU");
        TRANSITION_NAMES.add("Seamless_Split_Vertical_2x1_RU_LD");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x2_UL_DR");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x2_UR_DL");

// skew transforms
        TRANSITION_NAMES.add("Seamless_Split_Skew_Vertical_R_2x1_RD_LU");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Vertical_R_2x1_RU_LD");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Vertical_L_2x1_RD_LU");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Vertical_L_2x1_RU_LD");

        TRANSITION_NAMES.add("Seamless_Split_Skew_Horizontal_R_1x2_UL_DR");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Horizontal_R_1x2_UR_DL");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Horizontal_L_1x2_UL_DR");
        TRANSITION_NAMES.add("Seamless_Split_Skew_Horizontal_L_1x2_UR_DL");

// 3X
        TRANSITION_NAMES.add("Seamless_Split_Vertical_3x1_MD");
        TRANSITION_NAMES.add("Seamless_Split_Vertical_3x1_MU");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x3_ML");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x3_MR");

        TRANSITION_NAMES.add("Seamless_Split_Vertical_3x1_Open");
        TRANSITION_NAMES.add("Seamless_Split_Vertical_3x1_Close");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x3_Open");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_1x3_Close");


        // lag
        TRANSITION_NAMES.add("Seamless_Split_Vertical_Lag_2x1_LD_RD");
        TRANSITION_NAMES.add("Seamless_Split_Vertical_Lag_2x1_LU_RU");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_Lag_1x2_UL_DL");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_Lag_1x2_UR_DR");

        TRANSITION_NAMES.add("Seamless_Split_Vertical_Lag_3x1_RD_MD_LD");
        TRANSITION_NAMES.add("Seamless_Split_Vertical_Lag_3x1_RU_MU_LU");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_Lag_1x3_UR_MR_DR");
        TRANSITION_NAMES.add("Seamless_Split_Horizontal_Lag_1x3_UL_ML_DL");

        TRANSITION_NAMES.add("Seamless_Split_Circle_Center_Lag_CW");
        TRANSITION_NAMES.add("Seamless_Split_Circle_Center_Lag_CCW");
        TRANSITION_NAMES.add("Seamless_Split_Circle_Center_Lag");
        TRANSITION_NAMES.add("Seamless_Split_Circle_Center_NoLag");

        TRANSITION_NAMES.add("Seamless_Split_Circle_LB_Lag_CCW");
        TRANSITION_NAMES.add("Seamless_Split_Circle_LT_Lag_CW");
        TRANSITION_NAMES.add("Seamless_Split_Circle_RB_Lag_CCW");
        TRANSITION_NAMES.add("Seamless_Split_Circle_RT_Lag_CW");

        TRANSITION_NAMES.add("Seamless_Split_4x_Cross_In");
        TRANSITION_NAMES.add("Seamless_Split_4x_Cross_Out");


// distortion
        TRANSITION_NAMES.add("Distortion_Anaglyph");
        TRANSITION_NAMES.add("Distortion_Deform");
        TRANSITION_NAMES.add("Distortion_Explode");
        TRANSITION_NAMES.add("Distortion_Laser");
        TRANSITION_NAMES.add("Distortion_Magnify");
        TRANSITION_NAMES.add("Distortion_Minify");
        TRANSITION_NAMES.add("Distortion_Minify2");
        TRANSITION_NAMES.add("Distortion_Sink");
        TRANSITION_NAMES.add("Distortion_Swirl");
        TRANSITION_NAMES.add("Distortion_Swirl_2");

// rotation
        TRANSITION_NAMES.add("Whip_Rotation_BC_CW");
        TRANSITION_NAMES.add("Whip_Rotation_BL_CCW");
        TRANSITION_NAMES.add("Whip_Rotation_BL_CW");
        TRANSITION_NAMES.add("Whip_Rotation_BR_CCW");
        TRANSITION_NAMES.add("Whip_Rotation_BR_CW");
        TRANSITION_NAMES.add("Whip_Rotation_Center_CW");

        TRANSITION_NAMES.add("Whip_Rotation_BC_CW_Elastic");
        TRANSITION_NAMES.add("Whip_Rotation_BL_CCW_Elastic");
        TRANSITION_NAMES.add("Whip_Rotation_BL_CW_Elastic");
        TRANSITION_NAMES.add("Whip_Rotation_BR_CCW_Elastic");
        TRANSITION_NAMES.add("Whip_Rotation_BR_CW_Elastic");


        // Both Whip_ZoomOut entries appear only in this name list; createTransitions builds no
        // item for them, so isTransitionName accepts names that the adapter does not show.
        TRANSITION_NAMES.add("Whip_ZoomOut");
        TRANSITION_NAMES.add("Whip_ZoomOut_Back");

    }

    /**
     * Logger for enableAnimationThumbnail, which reports through it each reason an animated
     * thumbnail is not started.
     */
    public final DebugLog logger = new DebugLog(TAG, false);
    /**
     * Callback given to the constructor. clickCallback invokes it after the selection has moved,
     * passing the RecyclerView that was given to the constructor rather than one looked up from
     * the holder.
     */
    public interface OnTransitionSelectedListener {
        void onTransitionSelected(RecyclerView parent, int newPos, TransitionViewHolder viewHolder);
    }

    /**
     * Link from a holder's click handler to the adapter: every holder created in
     * onCreateViewHolder receives the adapter's clickCallback as this listener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, TransitionViewHolder viewHolder);
    }

    /**
     * Inner, non-static holder, so bindUnit reads the adapter's thumbnailEnabled and calls its
     * maybeEnableThumbnail directly. Every layout inflated in onCreateViewHolder must contain the
     * ids looked up in the constructor, because the fields are then used without null checks.
     */
    public class TransitionViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        /**
         * Item most recently bound past the loading check. It is null until then and is left
         * unchanged by a bind that stops early while loading.
         */
        public TransitionItem transitionUnit;
        public View newBadgeView;
        public View loadingView;
        public ImageView tryIconView;

        /**
         * Looks up the child views once per holder and installs one click handler that lives as
         * long as the holder, across any number of rebinds.
         */
        public TransitionViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.transitionName);
            thumbnailView = itemView.findViewById(R.id.transitionThumbnail);
            tryIconView = itemView.findViewById(R.id.try_icon);
            newBadgeView = itemView.findViewById(R.id.transitionNew);
            loadingView = itemView.findViewById(R.id.transitionLoading);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks are ignored while the loading indicator is visible, so an item whose
                    // effect is not yet available cannot be selected.
                    if (isLoading()) {
                        return;
                    }
                    if (listener != null) {
                        // getAdapterPosition is read at click time, not at bind time, so it
                        // reflects moves since the last bind. During a pending removal
                        // RecyclerView reports NO_POSITION (-1), which is passed on as is.
                        listener.onItemClick(getAdapterPosition(), TransitionViewHolder.this);
                    }
                }
            });
        }

        /**
         * May return null for a holder whose only binds stopped at the loading check;
         * setAnimationEnabled and onViewRecycled test for that.
         */
        public TransitionItem getTransitionUnit() {
            return transitionUnit;
        }

        /**
         * The loading state is the visibility of loadingView itself, with no separate flag, so
         * anything else that shows or hides that view also changes whether clicks go through.
         */
        public final boolean isLoading() {
            return loadingView.getVisibility() == View.VISIBLE;
        }

        /**
         * GONE rather than INVISIBLE, so the indicator takes no space when hidden.
         */
        public final void setLoading(boolean isLoading) {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        /**
         * Fills the row from one item. Order matters: the loading check comes first, then the item
         * is stored, and only then comes the thumbnail step. That step may hand off to the
         * adapter, which needs the stored item.
         */
        public final void bindUnit(final TransitionItem unit) {
            // Loading means the item has a transition but its settings carry no effect yet.
            // Because && short-circuits, getSettings() is dereferenced only when hasTransition()
            // is true, and an item without a transition is never shown as loading.
            setLoading(unit.hasTransition() && unit.getSettings().effect == null);
            // Returning here leaves the caption, lock icon, thumbnail and transitionUnit as the
            // previous bind of this recycled holder set them; only the loading indicator reflects
            // the new item.
            if (isLoading()) {
                return;
            }
            // The try icon is shown exactly when the item is still locked, which reloadTransitions
            // decides.
            tryIconView.setVisibility(unit.isLocked() ? View.VISIBLE : View.GONE);

            // Stored before the thumbnail step because enableAnimationThumbnail, reached through
            // maybeEnableThumbnail below, finds this holder in thumbnailHolders and returns early
            // if its unit is null.
            this.transitionUnit = unit;
            nameView.setText(unit.getCaption());

            // With animated thumbnails off, every row gets the item's static thumbnail, loaded
            // through Glide from its URI. The default transition icon shows until the load
            // finishes, and the image is fitted inside the view without cropping.
            if (!thumbnailEnabled) {
                ((RequestBuilder) ((RequestBuilder) Glide.with(itemView.getContext())
                        .load(unit.getThumbnailUri())
                        .placeholder(R.drawable.icon_transition_n))
                        .centerInside())
                        .into(thumbnailView);
            } else {
                // With animated thumbnails on, items that have settings show the effect's own
                // drawable at once and then ask for the animation, which onLoaded later swaps in.
                // Items without settings fall back to the same Glide load as above.
                if (unit.getSettings() != null) {
                    thumbnailView.setImageDrawable(unit.getSettings().effect.getThumbnailDrawable());
                    maybeEnableThumbnail(unit.getSettings().effect.getName());
                } else {
                    ((RequestBuilder) ((RequestBuilder) Glide.with(itemView.getContext())
                            .load(unit.getThumbnailUri())
                            .placeholder(R.drawable.icon_transition_n))
                            .centerInside())
                            .into(thumbnailView);
                }
            }
        }

        @Override
        public String toString() {
            // Produces text such as ( pos = 4, vid = 12, tx = Fade ), where vid is the item's
            // order value, not its adapter position.
            return "( pos = " + getAdapterPosition() + ", vid = " + transitionUnit.getOrder() + ", tx = " + transitionUnit.getCaption() + " )";
        }
    }

    /**
     * Current catalog, one entry per adapter position. reloadTransitions replaces the whole array,
     * so positions and lock states are rebuilt each time rather than patched.
     */
    public TransitionItem[] transitions;

    /**
     * Every item built here gets the fixed type string "Transition". The name, title resource,
     * integer category and sub-category string are passed through to TransitionItem.createSimple.
     */
    public static TransitionItem createTransition(String name, int titleRes, int category, String subCategory) {
        return TransitionItem.createSimple("Transition", name, titleRes, category, subCategory);
    }



    /**
     * Returns a new array on every call, so items are not shared between reloads or adapters.
     * Entries come from two sources: createTransition for the listed effect names, and
     * TransitionRegistry.buildTransitionItem for registry entries looked up by id.
     */
    public static TransitionItem[] createTransitions() {
        // Array order is display order and adapter position. The none item sits at index 0, which
        // is where findTransitionIndex falls back when given null settings or when it finds no
        // match.
        return new TransitionItem[] {
                TransitionItem.createNone(),
                createTransition("Fade", R.string.Fade, 0, "Basic"),
                createTransition("BlurTransition", R.string.BlurTransition, 0, "Basic"),
                createTransition("Cross", R.string.Cross, 0, "Basic"),
                createTransition("WipeSoft", R.string.WipeSoft, 7, "Basic"),
                createTransition("Shove", R.string.Shove, 1, "Basic"),
                createTransition("Whip_ZoomIn", R.string.Whip_ZoomIn, 1, "Basic"),
                createTransition("Whip_ZoomIn_Back", R.string.Whip_ZoomIn_Back, 1, "Basic"),

                // Sparkle
                createTransition("SparkleTransition_01", R.string.SparkleTransition_01, 8, "Sparkle"),
                createTransition("SparkleTransition_02", R.string.SparkleTransition_02, 8, "Sparkle"),
                TransitionRegistry.buildTransitionItem("acda_transition_sparkle_03"),
                createTransition("SparkleTransition_04", R.string.SparkleTransition_04, 8, "Sparkle"),
                createTransition("SparkleTransition_05", R.string.SparkleTransition_05, 8, "Sparkle"),
                createTransition("SparkleTransition_06", R.string.SparkleTransition_06, 8, "Sparkle"),
                createTransition("SparkleTransition_07", R.string.SparkleTransition_07, 8, "Sparkle"),
                TransitionRegistry.buildTransitionItem("acda_transition_sparkle_08"),
                createTransition("SparkleTransition_09", R.string.SparkleTransition_09, 8, "Sparkle"),
                createTransition("SparkleTransition_10", R.string.SparkleTransition_10, 8, "Sparkle"),

                // Roll
                createTransition("PreviewRollTrans_Ease_01", R.string.PreviewRollTrans_Ease_01, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_02", R.string.PreviewRollTrans_Ease_02, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_03", R.string.PreviewRollTrans_Ease_03, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_04", R.string.PreviewRollTrans_Ease_04, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_05", R.string.PreviewRollTrans_Ease_05, 2, "Roll"),
                TransitionRegistry.buildTransitionItem("acda_previewrolltrans_ease_06"),
                createTransition("PreviewRollTrans_Ease_07", R.string.PreviewRollTrans_Ease_07, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_08", R.string.PreviewRollTrans_Ease_08, 2, "Roll"),
                createTransition("PreviewRollTrans_Ease_09", R.string.PreviewRollTrans_Ease_09, 2, "Roll"),
                TransitionRegistry.buildTransitionItem("acda_previewrolltrans_ease_10"),

                // Paper tear
                createTransition("PaperTearTransition_01", R.string.PaperTearTransition_01, 2, "PaperTear"),
                createTransition("PaperTearTransition_02", R.string.PaperTearTransition_02, 2, "PaperTear"),
                createTransition("PaperTearTransition_03", R.string.PaperTearTransition_03, 2, "PaperTear"),
                TransitionRegistry.buildTransitionItem("acda_transition_paper_tear_04"),
                createTransition("PaperTearTransition_05", R.string.PaperTearTransition_05, 2, "PaperTear"),
                TransitionRegistry.buildTransitionItem("acda_transition_paper_tear_06"),
                createTransition("PaperTearTransition_07", R.string.PaperTearTransition_07, 2, "PaperTear"),
                createTransition("PaperTearTransition_08", R.string.PaperTearTransition_08, 2, "PaperTear"),
                createTransition("PaperTearTransition_09", R.string.PaperTearTransition_09, 2, "PaperTear"),
                createTransition("PaperTearTransition_10", R.string.PaperTearTransition_10, 2, "PaperTear"),

                // Brush
                createTransition("BrushTransition_01", R.string.BrushTransition_01, 7, "Brush"),
                createTransition("BrushTransition_02", R.string.BrushTransition_02, 7, "Brush"),
                createTransition("BrushTransition_03", R.string.BrushTransition_03, 7, "Brush"),
                createTransition("BrushTransition_04", R.string.BrushTransition_04, 7, "Brush"),
                TransitionRegistry.buildTransitionItem("acda_transition_brushtransition_05"),
                createTransition("BrushTransition_06", R.string.BrushTransition_06, 7, "Brush"),
                createTransition("BrushTransition_07", R.string.BrushTransition_07, 7, "Brush"),
                createTransition("BrushTransition_08", R.string.BrushTransition_08, 7, "Brush"),
                TransitionRegistry.buildTransitionItem("acda_transition_brushtransition_09"),
                createTransition("BrushTransition_10", R.string.BrushTransition_10, 7, "Brush"),
                createTransition("BrushTransition_11", R.string.BrushTransition_11, 7, "Brush"),
                createTransition("BrushTransition_12", R.string.BrushTransition_12, 7, "Brush"),
                createTransition("BrushTransition_13", R.string.BrushTransition_13, 7, "Brush"),
                createTransition("BrushTransition_14", R.string.BrushTransition_14, 7, "Brush"),
                createTransition("BrushTransition_15", R.string.BrushTransition_15, 7, "Brush"),
                createTransition("BrushTransition_16", R.string.BrushTransition_16, 7, "Brush"),
                createTransition("BrushTransition_17", R.string.BrushTransition_17, 7, "Brush"),
                TransitionRegistry.buildTransitionItem("acda_transition_brushtransition_18"),
                createTransition("BrushTransition_19", R.string.BrushTransition_19, 7, "Brush"),
                createTransition("BrushTransition_20", R.string.BrushTransition_20, 7, "Brush"),

                // Seamless
                createTransition("SeamlessRotation_CC_CW", R.string.SeamlessRotation_CC_CW, 7, "Seamless"),
                createTransition("SeamlessRotation_CC_CCW", R.string.SeamlessRotation_CC_CCW, 7, "Seamless"),
                createTransition("SeamlessRotation_LT_CW", R.string.SeamlessRotation_LT_CW, 7, "Seamless"),
                createTransition("SeamlessRotation_LB_CW", R.string.SeamlessRotation_LB_CW, 7, "Seamless"),
                createTransition("SeamlessRotation_RT_CCW", R.string.SeamlessRotation_RT_CCW, 7, "Seamless"),
                createTransition("SeamlessRotation_RB_CCW", R.string.SeamlessRotation_RB_CCW, 7, "Seamless"),

                TransitionRegistry.buildTransitionItem("acda_transition_seamless_slide01"),
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_slide02"),
                createTransition("SeamlessSliding_RC", R.string.SeamlessSliding_RC, 7, "Seamless"),
                createTransition("SeamlessSliding_RB", R.string.SeamlessSliding_RB, 7, "Seamless"),
                createTransition("SeamlessSliding_CB", R.string.SeamlessSliding_CB, 7, "Seamless"),
                createTransition("SeamlessSliding_LB", R.string.SeamlessSliding_LB, 7, "Seamless"),
                createTransition("SeamlessSliding_LC", R.string.SeamlessSliding_LC, 7, "Seamless"),
                createTransition("SeamlessSliding_LT", R.string.SeamlessSliding_LT, 7, "Seamless"),

                createTransition("SeamlessZoom_CC_Out", R.string.SeamlessZoom_CC_Out, 7, "Seamless"),
                createTransition("SeamlessZoom_CC_In", R.string.SeamlessZoom_CC_In, 7, "Seamless"),

                createTransition("SeamlessZoom_LT_Out", R.string.SeamlessZoom_LT_Out, 7, "Seamless"),
                createTransition("SeamlessZoom_LT_In", R.string.SeamlessZoom_LT_In, 7, "Seamless"),
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_zoom05"),
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_zoom06"),
                createTransition("SeamlessZoom_RT_Out", R.string.SeamlessZoom_RT_Out, 7, "Seamless"),
                createTransition("SeamlessZoom_RT_In", R.string.SeamlessZoom_RT_In, 7, "Seamless"),

                createTransition("SeamlessZoom_RB_Out", R.string.SeamlessZoom_RB_Out, 7, "Seamless"),
                createTransition("SeamlessZoom_RB_In", R.string.SeamlessZoom_RB_In, 7, "Seamless"),
                // 3D
                createTransition("PageCurl", R.string.PageCurl, 1, "3D"),
                createTransition("PageRoll", R.string.PageRoll, 1, "3D"),
                createTransition("ChainReact", R.string.ChainReact, 1, "3D"),

                TransitionRegistry.buildTransitionItem("b6346e84_8f46_4fe6_9486_6370a449ac20"),
                createTransition("Flip", R.string.Flip, 1, "3D"),
                createTransition("FlipTwo", R.string.FlipTwo, 1, "3D"),
                createTransition("Fragments", R.string.Fragments, 1, "3D"),
                createTransition("MagicBlocks", R.string.MagicBlocks, 1, "3D"),
                createTransition("Seism", R.string.Seism, 1, "3D"),
                createTransition("Splice3D", R.string.Splice3D, 1, "3D"),
                createTransition("StripLeft", R.string.StripLeft, 1, "3D"),
                TransitionRegistry.buildTransitionItem("67f3aaaf_89fe_435b_917d_6a5c9e43b2f2"),

                // Split
                createTransition("Seamless_Split_Vertical_2x1_RD_LU", R.string.Seamless_Split_Vertical_2x1_RD_LU, 8, "Split"),
                createTransition("Seamless_Split_Vertical_2x1_RU_LD", R.string.Seamless_Split_Vertical_2x1_RU_LD, 8, "Split"),
                createTransition("Seamless_Split_Horizontal_1x2_UL_DR", R.string.Seamless_Split_Horizontal_1x2_UL_DR, 8, "Split"),
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_04"),

                // skew transform
                createTransition("Seamless_Split_Skew_Vertical_R_2x1_RD_LU", R.string.Seamless_Split_Skew_Vertical_R_2x1_RD_LU, 8, "Split"),
                createTransition("Seamless_Split_Skew_Vertical_R_2x1_RU_LD", R.string.Seamless_Split_Skew_Vertical_R_2x1_RU_LD, 8, "Split"),
                createTransition("Seamless_Split_Skew_Vertical_L_2x1_RD_LU", R.string.Seamless_Split_Skew_Vertical_L_2x1_RD_LU, 8, "Split"),
                createTransition("Seamless_Split_Skew_Vertical_L_2x1_RU_LD", R.string.Seamless_Split_Skew_Vertical_L_2x1_RU_LD, 8, "Split"),
                createTransition("Seamless_Split_Skew_Horizontal_R_1x2_UL_DR", R.string.Seamless_Split_Skew_Horizontal_R_1x2_UL_DR, 8, "Split"),
                createTransition("Seamless_Split_Skew_Horizontal_R_1x2_UR_DL", R.string.Seamless_Split_Skew_Horizontal_R_1x2_UR_DL, 8, "Split"),
                createTransition("Seamless_Split_Skew_Horizontal_L_1x2_UL_DR", R.string.Seamless_Split_Skew_Horizontal_L_1x2_UL_DR, 8, "Split"),
                createTransition("Seamless_Split_Skew_Horizontal_L_1x2_UR_DL", R.string.Seamless_Split_Skew_Horizontal_L_1x2_UR_DL, 8, "Split"),

                // 3x
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_13"),
                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_14"),
                createTransition("Seamless_Split_Horizontal_1x3_ML", R.string.Seamless_Split_Horizontal_1x3_ML, 8, "Split"),
                createTransition("Seamless_Split_Horizontal_1x3_MR", R.string.Seamless_Split_Horizontal_1x3_MR, 8, "Split"),

                createTransition("Seamless_Split_Vertical_3x1_Open", R.string.Seamless_Split_Vertical_3x1_Open, 8, "Split"),
                createTransition("Seamless_Split_Vertical_3x1_Close", R.string.Seamless_Split_Vertical_3x1_Close, 8, "Split"),
                createTransition("Seamless_Split_Horizontal_1x3_Open", R.string.Seamless_Split_Horizontal_1x3_Open, 8, "Split"),
                createTransition("Seamless_Split_Horizontal_1x3_Close", R.string.Seamless_Split_Horizontal_1x3_Close, 8, "Split"),

                // Advanced
                createTransition("Seamless_Split_Vertical_Lag_2x1_LD_RD", R.string.Seamless_Split_Vertical_Lag_2x1_LD_RD, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Vertical_Lag_2x1_LU_RU", R.string.Seamless_Split_Vertical_Lag_2x1_LU_RU, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Horizontal_Lag_1x2_UL_DL", R.string.Seamless_Split_Horizontal_Lag_1x2_UL_DL, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Horizontal_Lag_1x2_UR_DR", R.string.Seamless_Split_Horizontal_Lag_1x2_UR_DR, 8, "Split-Advanced"),

                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_25"),
                createTransition("Seamless_Split_Vertical_Lag_3x1_RU_MU_LU", R.string.Seamless_Split_Vertical_Lag_3x1_RU_MU_LU, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Horizontal_Lag_1x3_UR_MR_DR", R.string.Seamless_Split_Horizontal_Lag_1x3_UR_MR_DR, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Horizontal_Lag_1x3_UL_ML_DL", R.string.Seamless_Split_Horizontal_Lag_1x3_UL_ML_DL, 8, "Split-Advanced"),

                createTransition("Seamless_Split_Circle_Center_Lag_CW", R.string.Seamless_Split_Circle_Center_Lag_CW, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Circle_Center_Lag_CCW", R.string.Seamless_Split_Circle_Center_Lag_CCW, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Circle_Center_Lag", R.string.Seamless_Split_Circle_Center_Lag, 8, "Split-Advanced"),

                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_32"),
                createTransition("Seamless_Split_Circle_LB_Lag_CCW", R.string.Seamless_Split_Circle_LB_Lag_CCW, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Circle_LT_Lag_CW", R.string.Seamless_Split_Circle_LT_Lag_CW, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Circle_RB_Lag_CCW", R.string.Seamless_Split_Circle_RB_Lag_CCW, 8, "Split-Advanced"),
                createTransition("Seamless_Split_Circle_RT_Lag_CW", R.string.Seamless_Split_Circle_RT_Lag_CW, 8, "Split-Advanced"),

                TransitionRegistry.buildTransitionItem("acda_transition_seamless_split_37"),
                createTransition("Seamless_Split_4x_Cross_Out", R.string.Seamless_Split_4x_Cross_Out, 8, "Split-Advanced"),

                // Glitch
                createTransition("GlitchTransition_Script_01", R.string.GlitchTransition_Script_01, 0, "Glitch"),
                createTransition("GlitchTransition_Script_02", R.string.GlitchTransition_Script_02, 0, "Glitch"),
                createTransition("GlitchTransition_Script_03", R.string.GlitchTransition_Script_03, 0, "Glitch"),
                createTransition("GlitchTransition_Script_04", R.string.GlitchTransition_Script_04, 0, "Glitch"),
                TransitionRegistry.buildTransitionItem("acda_transition_glitch_script_05"),

                createTransition("GlitchTransition_Script_06", R.string.GlitchTransition_Script_06, 0, "Glitch"),
                createTransition("GlitchTransition_Script_07", R.string.GlitchTransition_Script_07, 0, "Glitch"),
                createTransition("GlitchTransition_Script_08", R.string.GlitchTransition_Script_08, 0, "Glitch"),
                createTransition("GlitchTransition_Script_09", R.string.GlitchTransition_Script_09, 0, "Glitch"),
                TransitionRegistry.buildTransitionItem("acda_transition_glitch_script_10"),

                createTransition("GlitchTransition_Script_11", R.string.GlitchTransition_Script_11, 0, "Glitch"),
                createTransition("GlitchTransition_Script_12", R.string.GlitchTransition_Script_12, 0, "Glitch"),
                createTransition("GlitchTransition_Script_13", R.string.GlitchTransition_Script_13, 0, "Glitch"),
                createTransition("GlitchTransition_Script_14", R.string.GlitchTransition_Script_14, 0, "Glitch"),
                createTransition("GlitchTransition_Script_15", R.string.GlitchTransition_Script_15, 0, "Glitch"),

                createTransition("Glitch_Blackout", R.string.Glitch_Blackout, 4, "Glitch"),
                createTransition("Glitch_Flash", R.string.Glitch_Flash, 4, "Glitch"),
                TransitionRegistry.buildTransitionItem("912efe82-6d12-4967-a2e3-a47a6aa3dfc9"),

                createTransition("Glitch_Disturbance2", R.string.Glitch_Disturbance2, 4, "Glitch"),
                TransitionRegistry.buildTransitionItem("c0c5c61f-fb24-46c8-a406-beaecd4b2fad"),
                createTransition("Glitch_Noise2", R.string.Glitch_Noise2, 4, "Glitch"),
                createTransition("Glitch_Aberration", R.string.GlitchTransition_Aberration, 4, "Glitch"),
                createTransition("Glitch_Aberration2", R.string.Glitch_Aberration2, 4, "Glitch"),

                // Slideshow
                createTransition("Slide", R.string.Slide, 1, "Slideshow"),
                createTransition("Wipe", R.string.Wipe, 7, "Slideshow"),
                createTransition("WipeClock", R.string.WipeClock, 7, "Slideshow"),
                TransitionRegistry.buildTransitionItem("e5f5c5ce_8aa8_4382_b581_f5c28bcd3836"),

                TransitionRegistry.buildTransitionItem("12a6da9c_7c8d_47d9_ad5b_96e0942ad50a"),
                createTransition("Whip_Slide_Left", R.string.Whip_Slide_Left, 7, "Slideshow"),
                createTransition("Whip_Slide_Left_Back", R.string.Whip_Slide_Left_Back, 7, "Slideshow"),

                createTransition("Whip_Slide_Down_Bounce", R.string.Whip_Slide_Down_Bounce, 7, "Slideshow"),
                createTransition("Whip_Slide_Right", R.string.Whip_Slide_Right, 7, "Slideshow"),
                createTransition("Whip_Slide_Right_Back", R.string.Whip_Slide_Right_Back, 7, "Slideshow"),

                createTransition("Geometric_Diagonal_02", R.string.Geometric_Diagonal_02, 7, "Slideshow"),
                createTransition("Geometric_Fan_02", R.string.Geometric_Fan_02, 7, "Slideshow"),

                createTransition("Geometric_Fill", R.string.Geometric_Fill, 7, "Slideshow"),
                TransitionRegistry.buildTransitionItem("be8148ef-2d47-48b4-b63b-b75cd67684db"),
                TransitionRegistry.buildTransitionItem("e6aa9d3d-2374-4a2f-a27c-59c0a06b877f"),

                // Lifestyle
                createTransition("Binary_1", R.string.Binary_1, 0, "LifeStyle"),
                createTransition("Binary_2", R.string.Binary_2, 0, "LifeStyle"),
                createTransition("Burn", R.string.Burn, 0, "LifeStyle"),
                createTransition("Crystalize", R.string.Crystalize, 0, "LifeStyle"),
                createTransition("Evaporate_Bubble", R.string.Evaporate_Bubble, 0, "LifeStyle"),
                createTransition("Evaporate_Painted_Lines", R.string.Evaporate_Painted_Lines, 0, "LifeStyle"),
                createTransition("FilmScroll", R.string.FilmScroll, 0, "LifeStyle"),
                createTransition("GlowTransition", R.string.GlowTransition, 0, "LifeStyle"),
                createTransition("Passing_time", R.string.Passing_time, 1, "LifeStyle"),
                createTransition("Sift_1", R.string.Sift_1, 1, "LifeStyle"),
                createTransition("Sift_2", R.string.Sift_2, 1, "LifeStyle"),
                createTransition("Sift_3", R.string.Sift_3, 1, "LifeStyle"),
                createTransition("Threshold", R.string.Threshold, 7, "LifeStyle"),
                createTransition("Water_droplets", R.string.Water_droplets, 7, "LifeStyle"),
                createTransition("Wave", R.string.Wave, 7, "LifeStyle"),
                createTransition("XRayTransition", R.string.XRayTransition, 7, "LifeStyle"),

                // Distortion
                TransitionRegistry.buildTransitionItem("d3ff8539_ef2c_4dcd_a420_12ca6a2a05f0"),
                createTransition("Distortion_Deform", R.string.Distortion_Deform, 7, "Distortion"),
                TransitionRegistry.buildTransitionItem("d3742b57_efa8_4f52_b83b_3c11cfd8e2da"),
                TransitionRegistry.buildTransitionItem("e29795e4_80a6_4e46_8f2e_b4e39c6e82b3"),
                TransitionRegistry.buildTransitionItem("f0f7a61e_dd0a_48f8_99af_6a6dda55f395"),
                createTransition("Distortion_Minify", R.string.Distortion_Minify, 7, "Distortion"),
                createTransition("Distortion_Minify2", R.string.Distortion_Minify2, 7, "Distortion"),
                createTransition("Distortion_Sink", R.string.Distortion_Sink, 7, "Distortion"),
                TransitionRegistry.buildTransitionItem("8867345a_2766_4e28_ae0d_934ef92ed83a"),
                createTransition("Distortion_Swirl_2", R.string.Distortion_Swirl_2, 7, "Distortion"),

                // Dissolve
                createTransition("Blizzard", R.string.Blizzard, 0, "Dissolve"),
                createTransition("Dissolve", R.string.Dissolve, 0, "Dissolve"),
                createTransition("Evaporate", R.string.Evaporate, 0, "Dissolve"),
                createTransition("Evaporate_Ripple", R.string.Evaporate_Ripple, 0, "Dissolve"),
                createTransition("Evaporate_Ripple_2", R.string.Evaporate_Ripple_2, 0, "Dissolve"),
                createTransition("Mosaic", R.string.Mosaic, 0, "Dissolve"),
                createTransition("WipeCenter", R.string.WipeCenter, 7, "Dissolve"),

                // Rotation
                createTransition("RotateCW", R.string.RotateCW, 1, "Rotation"),
                TransitionRegistry.buildTransitionItem("34fdc88a_bddd_40b5_ac1a_ea3040ff61c8"),
                createTransition("Whip_Rotation_BC_CW_Elastic", R.string.Whip_Rotation_BC_CW_Elastic, 1, "Rotation"),
                TransitionRegistry.buildTransitionItem("3534888d_e6fb_4120_a6c2_21d91bf61ab8"),
                createTransition("Whip_Rotation_BL_CCW_Elastic", R.string.Whip_Rotation_BL_CCW_Elastic, 1, "Rotation"),
                createTransition("Whip_Rotation_BL_CW", R.string.Whip_Rotation_BL_CW, 1, "Rotation"),

                createTransition("Whip_Rotation_BL_CW_Elastic", R.string.Whip_Rotation_BL_CW_Elastic, 1, "Rotation"),
                createTransition("Whip_Rotation_BR_CCW", R.string.Whip_Rotation_BR_CCW, 1, "Rotation"),
                createTransition("Whip_Rotation_BR_CCW_Elastic", R.string.Whip_Rotation_BR_CCW_Elastic, 1, "Rotation"),
                createTransition("Whip_Rotation_BR_CW", R.string.Whip_Rotation_BR_CW, 1, "Rotation"),
                createTransition("Whip_Rotation_BR_CW_Elastic", R.string.Whip_Rotation_BR_CW_Elastic, 1, "Rotation"),

                createTransition("Whip_Rotation_Center_CW", R.string.Whip_Rotation_Center_CW, 1, "Rotation"),


                // Geometric
                createTransition("Geometric_Arrow_03", R.string.Geometric_Arrow_03, 6, "Geometric"),
                createTransition("Box", R.string.Box, 0, "Geometric"),
                createTransition("Mirror", R.string.Mirror, 0, "Geometric"),
                createTransition("Geometric_Rotating", R.string.Geometric_Rotating, 5, "Geometric"),
                createTransition("Shutter", R.string.Shutter, 1, "Geometric"),
                createTransition("Geometric_Fade_06", R.string.Geometric_Fade_06, 3, "Geometric"),
                createTransition("Splices", R.string.Splices, 7, "Geometric"),

                TransitionRegistry.buildTransitionItem("59a02393_5ae1_479e_8dbd_bb48ddd9fefe"),
                TransitionRegistry.buildTransitionItem("b61a92f2_76ae_43dc_af14_f754ca2aedd7"),
                TransitionRegistry.buildTransitionItem("acf6979f_27e9_4d39_849c_c50cd6a4b116"),


                createTransition("ExpandingLines", R.string.ExpandingLines, 7, "Geometric"),
                createTransition("ExpandingLines2", R.string.ExpandingLines2, 7, "Geometric"),

                createTransition("ExpandingRectangle", R.string.ExpandingRectangle, 7, "Geometric"),
                createTransition("ExpandingSquares", R.string.ExpandingSquares, 7, "Geometric"),

                TransitionRegistry.buildTransitionItem("3174fe9e_26c7_43c6_91fd_16f688a2c75b"),
                createTransition("Hexagons", R.string.Hexagons, 7, "Geometric"),
                createTransition("PeelingLines", R.string.PeelingLines, 7, "Geometric"),
                createTransition("Pentagons", R.string.Pentagons, 7, "Geometric"),
                createTransition("PerfectCircle", R.string.PerfectCircle, 7, "Geometric"),
                createTransition("SlidingLinesBent", R.string.SlidingLinesBent, 7, "Geometric"),
                createTransition("SpinningRectangle", R.string.SpinningRectangle, 7, "Geometric"),
                createTransition("SpinningSquares", R.string.SpinningSquares, 7, "Geometric"),
                createTransition("SquareStream", R.string.SquareStream, 7, "Geometric"),
                createTransition("TriangleWall", R.string.TriangleWall, 7, "Geometric"),
                createTransition("TwoTriangles", R.string.TwoTriangles, 7, "Geometric"),

                TransitionRegistry.buildTransitionItem("80e1f960_ec7e_450a_b434_5949e017cf43"),
                TransitionRegistry.buildTransitionItem("117d0477_7ce0_4a4b_8fbd_2c5a674b6cb3"),

                createTransition("Geometric_Fade_01", R.string.Geometric_Fade_01, 7, "Geometric"),
                createTransition("Geometric_Fade_02", R.string.Geometric_Fade_02, 7, "Geometric"),
                createTransition("Geometric_Fade_03", R.string.Geometric_Fade_03, 7, "Geometric"),
                createTransition("Geometric_Fade_04", R.string.Geometric_Fade_04, 7, "Geometric"),
                createTransition("Geometric_Fade_05", R.string.Geometric_Fade_05, 7, "Geometric"),

                createTransition("Geometric_Arrow", R.string.Geometric_Arrow, 7, "Geometric"),
                createTransition("Geometric_Cross", R.string.Geometric_Cross, 7, "Geometric"),
                createTransition("Geometric_Fan", R.string.Geometric_Fan, 7, "Geometric"),

                createTransition("Geometric_Star", R.string.Geometric_Star, 7, "Geometric"),
                createTransition("Geometric_SwipeUp", R.string.Geometric_SwipeUp, 7, "Geometric"),

                // Plain Shape
                createTransition("Geometric_PlainShape_01", R.string.Geometric_PlainShape_01, 7, "Plain Shape"),
                createTransition("Geometric_PlainShape_06", R.string.Geometric_PlainShape_06, 7, "Plain Shape"),
                createTransition("Geometric_PlainShape_07", R.string.Geometric_PlainShape_07, 7, "Plain Shape"),
                createTransition("Geometric_PlainShape_08", R.string.Geometric_PlainShape_08, 7, "Plain Shape"),
                createTransition("Geometric_PlainShape_09", R.string.Geometric_PlainShape_09, 7, "Plain Shape"),
                createTransition("Geometric_PlainShape_10", R.string.Geometric_PlainShape_10, 7, "Plain Shape"),

                // Linear
                createTransition("Sliding_Transitions_01", R.string.Sliding_Transitions_01, 7, "Linear"),
                createTransition("Sliding_Transitions_02", R.string.Sliding_Transitions_02, 7, "Linear"),
                createTransition("Sliding_Transitions_03", R.string.Sliding_Transitions_03, 7, "Linear"),
                createTransition("Sliding_Transitions_04", R.string.Sliding_Transitions_04, 7, "Linear"),
                createTransition("Sliding_Transitions_05", R.string.Sliding_Transitions_05, 7, "Linear"),
                createTransition("Sliding_Transitions_06", R.string.Sliding_Transitions_06, 7, "Linear"),
                createTransition("Geometric_PlainShape_02", R.string.Geometric_PlainShape_02, 7, "Linear"),
                TransitionRegistry.buildTransitionItem("acda_transition_linear_02"),
                createTransition("Geometric_PlainShape_04", R.string.Geometric_PlainShape_04, 7, "Linear"),
                TransitionRegistry.buildTransitionItem("acda_transition_linear_04"),

                // Ripple
                createTransition("Ripple_Transitions_01", R.string.Ripple_Transitions_01, 2, "Ripple"),
                createTransition("Ripple_Transitions_02", R.string.Ripple_Transitions_02, 2, "Ripple"),

                createTransition("Ripple_Transitions_03", R.string.Ripple_Transitions_03, 2, "Ripple"),
                TransitionRegistry.buildTransitionItem("8b48c4cc-28d7-4335-99b8-8cb6f37f695a"),
                TransitionRegistry.buildTransitionItem("613e277f-383b-4f0f-b4f0-95953125b8f0"),

                createTransition("Ripple_Transitions_06", R.string.Ripple_Transitions_06, 2, "Ripple"),
        };
    }

    /**
     * Tells whether a name is in the fixed name list. It builds the list on first use, so it works
     * even if nothing called initTransitionNames before. The list is separate from
     * createTransitions, so a true result does not mean the adapter shows an item with that name.
     */
    public static boolean isTransitionName(String name) {
        initTransitionNames();
        return TRANSITION_NAMES.contains(name);
    }

    /**
     * Highlighted position. A value of -1 means nothing is highlighted; findTransitionIndex stores
     * it when the given settings match no item.
     */
    public int selectedIndex;
    /**
     * Maps an effect name to the holder last bound to an item with that effect. A later bind of
     * the same name overwrites the entry, so a lookup yields the most recent holder;
     * onViewRecycled removes an entry only while it still points at the recycled holder.
     */
    public HashMap<String, TransitionViewHolder> thumbnailHolders = new HashMap<>();
    /**
     * Holders whose thumbnail had an AnimationDrawable started by onLoaded, so onViewRecycled
     * knows which ones to stop before reuse.
     */
    public Set<TransitionViewHolder> animatingHolders = new HashSet<>();
    /**
     * Pending or running thumbnail task per effect name. A put replaces the previous task for the
     * same name, and onViewRecycled cancels and removes the entry.
     */
    public HashMap<String, DrawableLoadTask> thumbnailTasks = new HashMap<>();
    /**
     * A single worker thread, so thumbnail tasks run one at a time in the order they are queued.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Created once in the constructor and handed to every holder in onCreateViewHolder.
     */
    public OnItemClickListener clickCallback;
    /**
     * Read once when the adapter is created; later changes to TransitionPanel's setting do not
     * reach an existing adapter.
     */
    public boolean thumbnailEnabled = TransitionPanel.isThumbnailEnabled();

    public TransitionAdapter(int selectedIndex, final OnTransitionSelectedListener selectedListener, final RecyclerView recyclerView) {
        super();
        // The catalog is built before the selection is stored. No change notification is sent
        // while the adapter is still being constructed.
        reloadTransitions(false);
        this.selectedIndex = selectedIndex;
        // One shared callback for all holders. It clears the item's new flag, moves the highlight,
        // and only then tells the outside listener, so that listener already sees the updated
        // selectedIndex.
        this.clickCallback = new OnItemClickListener() {
            @Override
            public void onItemClick(int position, TransitionViewHolder viewHolder) {
                // Passing false just marks the clicked item as no longer new; nothing happens when
                // the holder has no bound item.
                setAnimationEnabled(viewHolder, false);
                // Refreshes the old row and the clicked row through notifyItemChanged; a click on
                // the row that is already selected changes nothing here.
                setSelectedIndex(position);
                if (selectedListener != null) {
                    // With a null listener the click still updates the selection.
                    selectedListener.onTransitionSelected(recyclerView, position, viewHolder);
                }
            }
        };
    }

    @Override
    public void onViewDetachedFromWindow(TransitionViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clears the caption's selected state when the row leaves the screen, undoing
        // onViewAttachedToWindow.
        holder.nameView.setSelected(false);
    }

    /**
     * Releases what this holder owned before RecyclerView reuses it for another position. That is
     * a running animation and, if the holder is still the current owner of its effect name, the
     * map entry and the pending task.
     */
    @Override
    public void onViewRecycled(TransitionViewHolder holder) {
        // Stop thumbnail animation
        if (this.animatingHolders.contains(holder)) {
            // Removed first so the set holds only holders whose animation may still be running.
            this.animatingHolders.remove(holder);

            // The current drawable may also be a static thumbnail or a Glide image, so only an
            // AnimationDrawable is stopped, and only if it is running.
            if (holder.thumbnailView.getDrawable() instanceof AnimationDrawable) {
                Drawable loadAnimation = holder.thumbnailView.getDrawable();
                AnimationDrawable loadAnimationDrawable = (AnimationDrawable) loadAnimation;
                if (loadAnimationDrawable.isRunning()) {
                    loadAnimationDrawable.stop();
                }
            }
        }
        // Cancel the pending thumbnail load task
        if (holder.getTransitionUnit() != null && holder.getTransitionUnit().getSettings() != null) {
            // The effect is read from the holder's stored item, which is the last item bound past
            // the loading check and may lag behind the latest bind.
            final Effect effect = holder.getTransitionUnit().getSettings().effect;
            // This is an identity comparison: if a newer bind already mapped this name to another
            // holder, that holder's entry and task are left alone. A name with no entry also fails
            // the test, since get returns null and the recycled holder is not null.
            if (effect != null && this.thumbnailHolders.get(effect.getName()) == holder) {
                if (this.thumbnailHolders.containsKey(effect.getName())) {
                    this.thumbnailHolders.remove(effect.getName());
                }
                if (this.thumbnailTasks.containsKey(effect.getName())) {
                    DrawableLoadTask task = this.thumbnailTasks.get(effect.getName());
                    this.thumbnailTasks.remove(effect.getName());

                    // cancel(true) lets AsyncTask interrupt the task if it is already running. The
                    // map entry is removed before the call, so a later enableAnimationThumbnail
                    // for this name stores a fresh task.
                    task.cancel(true);
                }
            }
        }

        // The framework call comes last, after this holder's own bookkeeping is done.
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // transitions is set in the constructor, so the count is available from the first layout.
        return transitions.length;
    }

    /**
     * Finds the position of the item whose settings describe the same effect, using
     * ClipEffect.isSameEffect, and makes that position the selection. Null input selects and
     * returns 0. No match selects -1 (no highlight) but still returns 0, so callers always get a
     * usable position. Example: a match at 17 selects and returns 17.
     */
    public int findTransitionIndex(ClipEffect transitionSettings) {
        int index = 0;
        if (transitionSettings != null) {
            index = -1;
            for (int i = 0; i < transitions.length; i++) {
                // Items without settings are skipped before isSameEffect is called, and the first
                // match wins if several items share an effect.
                if (transitions[i].getSettings() != null && transitions[i].getSettings().isSameEffect(transitionSettings)) {
                    index = i;
                    break;
                }
            }
        }
        // Runs for every outcome, including -1. In that case the old row loses its highlight and
        // nothing is refreshed for the new value, because refreshItem ignores negative positions.
        setSelectedIndex(index);
        return index >= 0 ? index : 0;
    }

    /**
     * Moves the highlight and refreshes only the two rows involved; equal values return early so
     * no needless rebind happens.
     */
    public void setSelectedIndex(int newIndex) {
        if (selectedIndex == newIndex) {
            return;
        }
        int oldIndex = selectedIndex;
        selectedIndex = newIndex;
        // The old row is refreshed first so its selected state is cleared. refreshItem skips a
        // negative index, so going from -1 to 5 refreshes only row 5.
        refreshItem(oldIndex);
        refreshItem(newIndex);
    }

    /**
     * Rebuilds the whole catalog and recomputes lock state. Pass true when the adapter is already
     * attached so the list redraws; the constructor passes false.
     */
    public void reloadTransitions(boolean notifyChanged) {
        // A fresh array means lock flags start from the item factories' defaults rather than
        // carrying over from the previous array.
        transitions = createTransitions();
        // unlock available items, or all of them for subscribers
        Set<String> newItems = TransitionRegistry.getAvailableIds();
        // Read once per reload, so a change in subscription status takes effect only on the next
        // call.
        boolean subscribed = PurchaseManager.isSubscribed();
        for (TransitionItem item : transitions) {
            if (newItems.contains(item.getKey())) {
                item.setLocked(false);
            }
            // A subscription unlocks every item whatever the key test above gave; the two checks
            // are independent, so either one is enough.
            if (subscribed) {
                item.setLocked(false);
            }
        }

        if (notifyChanged) {
            // notifyDataSetChanged is used because the array was replaced as a whole and positions
            // are not mapped item by item.
            notifyDataSetChanged();
        }
    }

    /**
     * Despite its name, this only writes the item's new flag. The holder's views are not touched,
     * so the change shows at the next bind.
     */
    public final void setAnimationEnabled(TransitionViewHolder holder, boolean isNew) {
        TransitionItem transitionUnit = holder.getTransitionUnit();
        if (transitionUnit == null) {
            return;
        }
        transitionUnit.setNew(isNew);
    }

    /**
     * Starts loading an animated thumbnail for the holder currently mapped to this effect name. It
     * logs and gives up when no holder is mapped, when that holder has no item, or when the item
     * reports it is not loaded; in each of these cases nothing is queued.
     */
    public void enableAnimationThumbnail(final String name) {
        // A name has an entry only after onBindViewHolder mapped it and before onViewRecycled
        // removed it.
        if (!this.thumbnailHolders.containsKey(name)) {
            // will enableAnimationThumbnail later in onBindViewHolder
            logger.log("unable to find corresponding viewHolder for transition: " + name + " while enableAnimationThumbnail");
            return;
        }

        final TransitionViewHolder holder = this.thumbnailHolders.get(name);
        if (holder == null || holder.getTransitionUnit() == null) {
            logger.log("get null TransitionEffectUnit for viewHolder while calling enableAnimationThumbnail, transition: " + name);
            return;
        }
        // isLoaded is checked after the holder lookup so the log can include the item's caption.
        if (!holder.getTransitionUnit().isLoaded()) {
            logger.log("animation thumbnail not ready for transition: " + name + ", localized name: " + holder.getTransitionUnit().getCaption());
            return;
        }

        // The drawable currently on screen, set by bindUnit, is handed to the task as its input.
        Drawable drawable = holder.thumbnailView.getDrawable();
        // The task carries the effect name and a listener. The listener looks the holder up with
        // the name captured here, not with its effectName argument.
        final AsyncTask task = new DrawableLoadTask().setDrawable(drawable)
                .setEffectName(name)
                .setListener(new DrawableLoadTask.OnLoadedListener() {
                    @Override
                    public void onLoaded(String effectName, AnimationDrawable drawable) {
                        // The holder is looked up again instead of reusing the outer one, because
                        // between queueing and completion it may have been recycled or the name
                        // rebound to a different holder. A null here means onViewRecycled removed
                        // the entry.
                        final TransitionViewHolder holder = thumbnailHolders.get(name);
                        if (holder == null || holder.getTransitionUnit() == null) {
                            logger.log("view holder for transition: " + name + " is recycled, stop set animation thumbnail for this transition");
                            return;
                        }

                        // CENTER_CROP fills the view with the animation, unlike the centerInside
                        // used for static Glide thumbnails.
                        holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // setOneShot(false) makes the animation loop, so it keeps running until
                        // onViewRecycled stops it.
                        drawable.setOneShot(false);
                        drawable.start();
                        holder.thumbnailView.setImageDrawable(drawable);
                        // Registered after the start so onViewRecycled knows this holder has an
                        // animation to stop.
                        if (!animatingHolders.contains(holder)) {
                            animatingHolders.add(holder);
                        }
                    }
                });
        ((HashMap) this.thumbnailTasks).put(name, task);
        // Runs on the adapter's own one-thread executor rather than AsyncTask's default, so
        // thumbnail loads queue behind each other.
        task.executeOnExecutor(executor);
    }

    /**
     * Gate used by bindUnit: with thumbnailEnabled false no animation task is queued from there.
     */
    public void maybeEnableThumbnail(final String name) {
        if (!this.thumbnailEnabled) {
            return;
        }
        enableAnimationThumbnail(name);
    }

    /**
     * Returns the first position, skipping none items, whose category string equals categoryName.
     * When no item matches, or categoryName is null, the result is 0.
     */
    public int indexOfTransition(String categoryName)
    {
        int index = 0;
        for (int i = 0; i < this.transitions.length; i++) {
            TransitionItem transitionUnit = this.transitions[i];
            // None items are skipped so they never count as a match.
            if (transitionUnit.isNone()) {
                continue;
            }

            String category = transitionUnit.getCategory();
            // Items without a category are passed over by the null check.
            if (category != null && category.equals(categoryName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the category of the item at position, not a display name. Out-of-range positions,
     * including -1, give null.
     */
    public String getTransitionName(int position) {
        if (position < transitions.length && position >= 0) {
            return transitions[position].getCategory();
        } else {
            return null;
        }
    }

    /**
     * Category of the highlighted item, or null when nothing is highlighted (-1) or selectedIndex
     * lies outside the array.
     */
    public String getSelectedTransitionName() {
        if (this.selectedIndex == -1) {
            return null;
        }
        if (this.transitions.length > this.selectedIndex && this.selectedIndex >= 0) {
            String category = transitions[this.selectedIndex].getCategory();

            return category;
        }
        return null;
    }

    /**
     * Negative positions, such as -1 for no selection, are ignored rather than passed to
     * notifyItemChanged.
     */
    public final void refreshItem(int position) {
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Binds a position in three ordered steps: map the holder under its effect name, bind the
     * item, then set the highlight.
     */
    @Override
    public void onBindViewHolder(TransitionViewHolder viewHolder, int position) {
        TransitionItem transitionUnit = transitions[position];

        if (transitionUnit.getSettings() != null && transitionUnit.getSettings().effect != null) {
            // Done before bindUnit because bindUnit can reach enableAnimationThumbnail, which
            // finds the holder only through this map. If the holder is rebound without being
            // recycled, it stays mapped under its earlier name too, until that name is rebound
            // elsewhere or recycled.
            thumbnailHolders.put(transitionUnit.getSettings().effect.getName(), viewHolder);
        }
        // A per-position content description, such as [AID]TxList_3 for position 3. It is
        // recomputed on every bind, so a recycled row gets its new position.
        viewHolder.itemView.setContentDescription("[AID]TxList_" + position);

        // bindUnit may stop early while the item is loading, but the highlight below is still
        // applied.
        viewHolder.bindUnit(transitionUnit);
        // The view's selected state drives the highlight; setSelectedIndex triggers rebinds of the
        // two rows whose value changes here.
        viewHolder.itemView.setSelected(position == selectedIndex);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports TRANSITION, so onCreateViewHolder takes the TRANSITION branch for
        // every row.
        return TRANSITION;
    }

    /**
     * View type keys for the switch in onCreateViewHolder.
     */
    private static final int UNKNOWN = 0;
    private static final int TRANSITION = 1;

    /**
     * Chooses the layout by view type, and unknown values fall to the default layout. Each new
     * holder gets the shared clickCallback.
     */
    @Override
    public TransitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutResId;
        switch (viewType) {
            case UNKNOWN:
                layoutResId = R.layout.view_library_item_transition_download;
                break;
            case TRANSITION:
            default:
                layoutResId = R.layout.view_library_item_transition;
                break;
        }
        // Inflated with attachToRoot false because RecyclerView adds the view to the parent
        // itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new TransitionViewHolder(itemView, clickCallback);
    }

    @Override
    public void onViewAttachedToWindow(TransitionViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Marking the caption selected when the row appears lets a TextView that uses marquee
        // ellipsizing scroll; onViewDetachedFromWindow clears it again.
        holder.nameView.setSelected(true);
    }
}
