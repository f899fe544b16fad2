/*
 * Works out which paid features a project's timeline uses and records them as bits in the shared
 * PremiumFlags singleton. It also keeps three static sets of clip positions (getGettyClipIndices,
 * getVideoFxClipIndices, getTransitionClipIndices). Every public static method forwards to the
 * single PremiumChecker held in companion, and the checker reads and writes the outer static
 * fields through its accessors. refreshPremiumFlags is the full path: it clears all bits and
 * position sets, then rescans tracks 0, 1, 3, 2 and 4, testing each clip and setting a bit for
 * each kind it finds. The update and toggle methods adjust single bits after one edit, and
 * getPremiumFeatureIds turns the current bits back into a list of ids.
 */
package app.core;

import android.text.TextUtils;

import app.res.drawable.StorageDirs;
import app.effect.model.EffectCatalog;
import app.effect.model.TransitionRegistry;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.timeline.Clip;
import app.timeline.ClipEffect;
import app.timeline.EditorProject;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;
import app.timeline.MusicTrack;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;

import app.effect2.Effect;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages premium feature state tracking and validation.
 * 
 * <p>This class tracks the use of various premium features including:
 * <ul>
 *   <li>Motion Graphics Templates (MGT)</li>
 *   <li>Video FX effects</li>
 *   <li>Transition effects</li>
 *   <li>Stock media (ShutterStock, Getty)</li>
 * </ul>
 * 
 * <p>The class provides methods to check premium status, update flags based on
 * timeline clips, and validate premium feature access for video projects.</p>
 * 
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * // Check if any premium features are active
 * boolean hasPremium = PremiumFeatures.isAnyFlagSet();
 * 
 * // Refresh premium flags after timeline changes
 * PremiumFeatures.refreshPremiumFlags(projectEdit);
 * 
 * // Check specific clip premium status
 * boolean isPremium = PremiumFeatures.isPremiumMotionGraphicsClip(timelineClip);
 * }</pre>
 * 
 * @see PremiumFlags
 */
public final class PremiumFeatures {

    /**
     * Must stay declared above mgtTitles and premiumTrxIds. Static initializers run in textual
     * order, and those two fields call into this instance, so moving it below them would pass null
     * and fail during class loading.
     */
    public static final PremiumChecker companion = new PremiumChecker(null);

    /**
     * Filled once during class loading from EffectCatalog.getTitleNames() through loadMgtTitles.
     * isMgtClipPremium compares script names against this list, and setMgtTitles or
     * reloadMgtTitles replace the whole list reference.
     */
    @NotNull
    public static List<String> mgtTitles = PremiumChecker.initMgtTitles(companion);

    /**
     * Only builds a File for a "premiumInstaFill" child of the StorageDirs base directory.
     * Creating a java.io.File does not create anything on disk.
     */
    public static final File premiumInstaFillDir = new File(StorageDirs.getBaseDir(), "premiumInstaFill");

    /**
     * Computed once during class loading by getAllPremiumTrxIds. hasPremiumPreTransitionClip and
     * hasPremiumPostTransitionClip test transition effect names for membership here.
     */
    @NotNull
    public static Set<String> premiumTrxIds = PremiumChecker.initPremiumTrxIds(companion);
    /**
     * Holds both the trackIndex values passed to toggleGettyClipIndex and the clip positions added
     * by hasPremiumClipInTrack. LinkedHashSet drops duplicates and keeps insertion order, and
     * while the set is non-empty, toggleGettyClipIndex keeps bit 2 set.
     */
    @NotNull
    public static Set<Integer> gettyClipIndices = new LinkedHashSet<>();
    /**
     * Filled by toggleVideoFxClipIndex and by the scan in hasPremiumClipInTrack. Positions found
     * on different tracks all land in this one set, and toggleVideoFxClipIndex ties bit 8 to
     * whether the set is empty.
     */
    @NotNull
    public static Set<Integer> videoFxClipIndices = new LinkedHashSet<>();
    /**
     * Filled by toggleTransitionClipIndex and hasPremiumClipInTrack. toggleTransitionClipIndex
     * ties bit 256 to whether the set is empty, and refreshPremiumFlags empties it before each
     * full rescan.
     */
    @NotNull
    public static Set<Integer> transitionClipIndices = new LinkedHashSet<>();

    /**
     * Returns the field itself, not a copy, so callers that modify the returned set change the
     * shared state. The same holds for the other getters here.
     */
    @NotNull
    public static final Set<String> getPremiumTrxIds() {
        return premiumTrxIds;
    }

    @NotNull
    public static final Set<Integer> getGettyClipIndices() {
        return gettyClipIndices;
    }

    @NotNull
    public static final List<String> getMgtTitles() {
        return mgtTitles;
    }

    @NotNull
    public static final Set<Integer> getVideoFxClipIndices() {
        return videoFxClipIndices;
    }

    @NotNull
    public static final Set<Integer> getTransitionClipIndices() {
        return transitionClipIndices;
    }

    /**
     * Replaces the list reference only. PremiumChecker.getMgtTitles reads the field on each call,
     * so the next isMgtClipPremium call already uses the new list.
     */
    public static final void setMgtTitles(@NotNull List<String> titles) {
        mgtTitles = titles;
    }

    public static final void reloadMgtTitles() {
        companion.reloadMgtTitles();
    }

    /**
     * Like every static method below, this only forwards to companion. The behaviour and edge
     * cases are described on the matching PremiumChecker method.
     */
    public static final boolean refreshPremiumFlags(@Nullable Project project) {
        return companion.refreshPremiumFlags(project);
    }

    public static final boolean toggleGettyClipIndex(@Nullable Project project 
            , int trackIndex) {
        return companion.toggleGettyClipIndex(project, trackIndex);
    }
    
    public static final boolean updateFlag1(@Nullable Project project
            , boolean isReplacedClip) {
        return companion.updateFlag1(project, isReplacedClip);
    }
    
    public static final boolean updateFlag16(@Nullable Project project
            , boolean isReplacedClip) {
        return companion.updateFlag16(project, isReplacedClip);
    }
    
    public static final boolean updateFlag4(@Nullable Project project) {
        return companion.updateFlag4(project);
    }

    public static final boolean toggleVideoFxClipIndex(@Nullable Project project
            , int trackIndex) {
        return companion.toggleVideoFxClipIndex(project, trackIndex);
    }

    public static final boolean updateTrialFlags(@Nullable Project project) {
        return companion.updateTrialFlags(project);
    }

    public static final boolean toggleTransitionClipIndex(@Nullable Project project
            , int trackIndex) {
        return companion.toggleTransitionClipIndex(project, trackIndex);
    }

    @NotNull
    public static final List<Integer> getPremiumFeatureIds() {
        return companion.getPremiumFeatureIds();
    }

    public static final boolean isAnyFlagSet() {
        return companion.hasAnyFlagSet();
    }

    public static final boolean isPremiumVideoClip(@NotNull MediaClip videoClip) {
        return companion.isPremiumVideoClip(videoClip);
    }

    public static final boolean isFlag1Set() {
        return companion.isFlag1Set();
    }

    public static final boolean isPremiumMotionGraphicsClip(@NotNull EditorProject timelineMotionGraphicsClip) {
        return companion.isMgtClipPremium(timelineMotionGraphicsClip);
    }

    public static final boolean hasPremiumPreTransition(@NotNull MediaClip videoClip) {
        return companion.hasPremiumPreTransitionClip(videoClip);
    }

    public static final boolean isFlag16Set() {
        return companion.isFlag16Set();
    }

    public static final boolean isTitleClipPremium(@NotNull TextStyle timelineTitleClip) {
        return companion.isTitleClipPremium(timelineTitleClip);
    }

    public static final boolean isFlag4Set() {
        return companion.isFlag4Set();
    }

    public static final boolean hasPremiumVideoFx(@NotNull MediaClip videoClip) {
        return companion.hasPremiumVideoFx(videoClip);
    }

    public static final boolean isPremiumTransitionClip(@NotNull MediaClip videoClip) {
        return companion.isPremiumTransitionClip(videoClip);
    }

    public static final boolean isGettyFolder1Clip(@Nullable Clip clip) {
        return companion.isGettyFolder1Clip(clip);
    }

    public static final boolean isGettyFolder1Path(@Nullable String path) {
        return companion.isGettyFolder1Path(path);
    }

    public static final boolean isGettyFolder0Clip(@Nullable Clip clip) {
        return companion.isGettyFolder0Clip(clip);
    }

    public static final boolean isGettyFolder0Path(@Nullable String path) {
        return companion.isGettyFolder0Path(path);
    }

    public static final boolean isShutterStockTrackClip(@Nullable Clip clip) {
        return companion.isShutterStockTrackClip(clip);
    }

    public static final boolean isShutterStockFolder1Clip(@Nullable Clip clip) {
        return companion.isShutterStockFolder1Clip(clip);
    }

    public static final boolean isShutterStockFolder1Path(@Nullable String path) {
        return companion.isShutterStockFolder1Path(path);
    }

    public static final boolean isShutterStockFolder0Clip(@Nullable Clip clip) {
        return companion.isShutterStockFolder0Clip(clip);
    }

    public static final boolean isShutterStockFolder0Path(@Nullable String path) {
        return companion.isShutterStockFolder0Path(path);
    }

    /**
     * Keeps no fields of its own. All state lives in the outer static fields and in the
     * PremiumFlags singleton, so any instance reads and changes the same data.
     */
    public static final class PremiumChecker {

        public PremiumChecker() {
        }

        /**
         * The marker argument is ignored, and the result is the same as the no-argument
         * constructor. The field initializer of companion passes null here.
         */
        public PremiumChecker(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Clearing comes first because the scan in refreshAllFlags only ever sets bits and adds
         * positions. Without the clear, bits and indices from clips removed since the last scan
         * would survive. With a null or empty project, everything ends cleared and the result is
         * false.
         */
        public final boolean refreshPremiumFlags(@Nullable Project project) {
            PremiumFlags.companion.getInstance().clearFlags();
            getVideoFxIndices().clear();
            getGettyClipIndices().clear();
            getTransitionIndices().clear();
            return refreshAllFlags(project);
        }

        /**
         * Scans track 0 whatever trackIndex is, and adds or removes trackIndex depending on that
         * scan. Set.remove takes the autoboxed Integer, so it removes by value. Example: the set
         * holds {3}, the call passes 3, and no clip matches, so the set becomes {} and bit 2 is
         * cleared. A null or clipless project changes nothing and returns false.
         */
        public final boolean toggleGettyClipIndex(@Nullable Project movieEdit, int trackIndex) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                result = hasGettyClipInTrack(0, movieEdit);
                if (result) {
                    getGettyClipIndices().add(trackIndex);
                } else {
                    getGettyClipIndices().remove(trackIndex);
                }
                PremiumFlags.companion.getInstance().setFlags(!getGettyClipIndices().isEmpty(), 2);
            }
            return result;
        }

        /**
         * With isReplacedClip set, bit 1 is recomputed from tracks 1 and 3. The || short-circuits,
         * so track 3 is read only when track 1 has no match. Otherwise bit 1 is set
         * unconditionally and the result is true. A null or clipless project leaves the bit
         * untouched.
         */
        public final boolean updateFlag1(@Nullable Project movieEdit, boolean isReplacedClip) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                if (isReplacedClip) {
                    boolean flag = false;
                    result = hasMgtClipInTrack(1, movieEdit) ||
                            hasMgtClipInTrack(3, movieEdit);
                    if (result) {
                        flag = true;
                    }
                    PremiumFlags.companion.getInstance().setFlags(flag, 1);
                } else {
                    PremiumFlags.companion.getInstance().setFlags(true, 1);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Same pattern as updateFlag1, but it tests title clips with hasTitleClipInTrack on tracks
         * 1 and 3 and drives bit 16.
         */
        public final boolean updateFlag16(@Nullable Project movieEdit, boolean isReplacedClip) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                if (isReplacedClip) {
                    boolean flag = false;
                    result = hasTitleClipInTrack(1, movieEdit) ||
                            hasTitleClipInTrack(3, movieEdit);
                    if (result) {
                        flag = true;
                    }
                    PremiumFlags.companion.getInstance().setFlags(flag, 16);
                } else {
                    PremiumFlags.companion.getInstance().setFlags(true, 16);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Only track 0 is checked. Bit 4 is set or cleared to match the result, so a track-0 scan
         * with no premium transition clears bit 4 even if an earlier full scan set it from another
         * track.
         */
        public final boolean updateFlag4(@Nullable Project movieEdit) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                result = hasPremiumPostTransitionInTrack(0, movieEdit);
                PremiumFlags.companion.getInstance().setFlags(result, 4);
            }
            return result;
        }

        /**
         * Same pattern as toggleGettyClipIndex. It scans track 0 with hasVideoFxInTrack, adds or
         * removes trackIndex in the video-fx set, and ties bit 8 to whether that set is empty.
         */
        public final boolean toggleVideoFxClipIndex(@Nullable Project movieEdit, int trackIndex) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                result = hasVideoFxInTrack(0, movieEdit);
                if (result) {
                    getVideoFxIndices().add(trackIndex);
                } else {
                    getVideoFxIndices().remove(trackIndex);
                }
                PremiumFlags.companion.getInstance().setFlags(!getVideoFxIndices().isEmpty(), 8);
            }
            return result;
        }

        /**
         * Merges, element by element, the three-slot lists from getTransitionTypesInTrack for
         * tracks 0, 2 and 4, then writes slots 0, 1 and 2 to bits 32, 64 and 128. Example: track 0
         * gives [true,false,false], track 2 gives [false,false,true] and track 4 gives all false.
         * The merged list is [true,false,true], so bits 32 and 128 are set, bit 64 is cleared, and
         * the result is true.
         */
        public final boolean updateTrialFlags(@Nullable Project movieEdit) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                List trxFoldersList = CollectionsKt.listOf(0, 2, 4);
                List flagsList = CollectionsKt.mutableListOf(false, false, false);
                Iterator trackIterator = trxFoldersList.iterator();

                while (trackIterator.hasNext()) {
                    int trackIndex = (Integer) trackIterator.next();
                    int index = 0;

                    for (int size = flagsList.size(); index < size; ++index) {
                        // The unboxed Booleans are joined with the non-short-circuit |, so a slot
                        // that once becomes true stays true for the remaining tracks.
                        flagsList.set(index, (Boolean) flagsList.get(index)
                                | (Boolean) PremiumFeatures.companion
                                .getTransitionTypesInTrack(trackIndex, movieEdit).get(index));
                    }
                }

                PremiumFlags.Companion flagsCompanion = PremiumFlags.companion;
                flagsCompanion.getInstance().setFlags((Boolean) flagsList.get(0), 32);
                flagsCompanion.getInstance().setFlags((Boolean) flagsList.get(1), 64);
                flagsCompanion.getInstance().setFlags((Boolean) flagsList.get(2), 128);
                result = (Boolean) flagsList.get(0) || (Boolean) flagsList.get(1) || (Boolean) flagsList.get(2);
            }
            return result;
        }

        /**
         * Same pattern as toggleGettyClipIndex, using hasTransitionClipInTrack on track 0, the
         * transition position set and bit 256.
         */
        public final boolean toggleTransitionClipIndex(@Nullable Project movieEdit, int trackIndex) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                result = hasTransitionClipInTrack(0, movieEdit);
                if (result) {
                    getTransitionIndices().add(trackIndex);
                } else {
                    getTransitionIndices().remove(trackIndex);
                }

                PremiumFlags.companion.getInstance().setFlags(!getTransitionIndices().isEmpty(), 256);
            }
            return result;
        }

        /**
         * Collects the ids of the set bits in ascending order, from 1 up to 1024. Example: flags
         * value 5 (bits 1 and 4) gives [1, 4], and a value of 0 gives an empty list.
         */
        @NotNull
        public final List<Integer> getPremiumFeatureIds() {
            List premFeatureIdList = new ArrayList();
            if (this.isFlag1Set()) {
                premFeatureIdList.add(1);
            }

            if (this.isFlag2Set()) {
                premFeatureIdList.add(2);
            }

            if (this.isFlag4Set()) {
                premFeatureIdList.add(4);
            }

            if (this.isFlag8Set()) {
                premFeatureIdList.add(8);
            }

            if (this.isFlag16Set()) {
                premFeatureIdList.add(16);
            }

            if (this.isFlag32Set()) {
                premFeatureIdList.add(32);
            }

            if (this.isFlag64Set()) {
                premFeatureIdList.add(64);
            }

            if (this.isFlag128Set()) {
                premFeatureIdList.add(128);
            }

            if (this.isFlag256Set()) {
                premFeatureIdList.add(256);
            }

            if (this.isFlag512Set()) {
                premFeatureIdList.add(512);
            }

            if (this.isFlag1024Set()) {
                premFeatureIdList.add(1024);
            }

            return premFeatureIdList;
        }

        /**
         * True when the flags integer is non-zero, that is, when at least one bit of any kind is
         * set.
         */
        public final boolean hasAnyFlagSet() {
            return PremiumFlags.companion.getInstance().hasAnyFlags();
        }

        public final boolean isPremiumVideoClip(@NotNull MediaClip videoClip) {
            Intrinsics.checkNotNullParameter(videoClip, "videoClip");
            return false;
        }

        public final boolean isPremiumTransitionClip(@NotNull MediaClip videoClip) {
            Intrinsics.checkNotNullParameter(videoClip, "videoClip");
            return false;
        }

        /**
         * hasAllFlags(x) is true when every bit of x is already in flags. With the single-bit
         * values used by these isFlagNSet methods, it is a plain test of that one bit.
         */
        public final boolean isFlag1Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(1);
        }

        public final boolean isFlag2Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(2);
        }

        public final boolean isFlag4Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(4);
        }

        public final boolean isFlag32Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(32);
        }

        public final boolean isFlag64Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(64);
        }

        public final boolean isFlag128Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(128);
        }

        public final boolean isFlag256Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(256);
        }

        public final boolean isFlag512Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(512);
        }

        public final boolean isFlag1024Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(1024);
        }

        public final boolean isFlag8Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(8);
        }

        public final boolean isFlag16Set() {
            return PremiumFlags.companion.getInstance().hasAllFlags(16);
        }

        /**
         * The script path is cut to its last "/" segment, or kept whole if it has no slash.
         * substringBeforeLast then finds no "/" in that segment and returns it unchanged. Example:
         * "a/b/intro" gives "intro". A CMS title that reports premium returns true at once.
         * Otherwise the name must equal an entry in mgtTitles exactly, case included. A null
         * script path makes checkNotNullExpressionValue throw.
         */
        public final boolean isMgtClipPremium(@NotNull EditorProject timelineMotionGraphicsClip) {
            Intrinsics.checkNotNullParameter(timelineMotionGraphicsClip, "timelineMotionGraphicsClip");
            String scriptPath = timelineMotionGraphicsClip.getScriptPath();
            Intrinsics.checkNotNullExpressionValue(scriptPath, "scriptPath");
            String fileName = StringsKt.substringAfterLast(scriptPath, "/", scriptPath);
            String title = StringsKt.substringBeforeLast(fileName, "/", fileName);
            if (timelineMotionGraphicsClip.isCmsTitle()) {
                if (timelineMotionGraphicsClip.isPremium()) {
                    return true;
                }
            }

            Iterator titleIterator = getMgtTitles().iterator();

            boolean matches;
            while (titleIterator.hasNext()) {
                Object element = titleIterator.next();
                String mgtTitle = (String) element;
                matches = Intrinsics.areEqual(title, mgtTitle);
                if (matches) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True only when the clip has an in-transition with a non-null effect whose name is in
         * premiumTrxIds. A missing transition or effect yields false.
         */
        public final boolean hasPremiumPreTransitionClip(@NotNull MediaClip videoClip) {
            Intrinsics.checkNotNullParameter(videoClip, "videoClip");
            boolean result = false;
            ClipEffect preTransition = videoClip.getInTransition();
            Effect glEffect = preTransition != null ? preTransition.effect : null;
            if (glEffect != null) {
                String name = glEffect.getName();
                result = getPremiumTrxIds().contains(name);
            }
            return result;
        }

        /**
         * Despite the name, the in-transition counts as well. The result is true if either the
         * out-transition or the in-transition effect name is in premiumTrxIds, so updateFlag4 and
         * bit 4 react to both ends of a clip.
         */
        public final boolean hasPremiumPostTransitionClip(@NotNull MediaClip videoClip) {
            Intrinsics.checkNotNullParameter(videoClip, "videoClip");
            boolean hasPreTrx = hasPremiumPreTransitionClip(videoClip);
            boolean result = false;
            ClipEffect postTransition = videoClip.getOutTransition();
            Effect glEffect = postTransition != null ? postTransition.effect : null;
            if (glEffect != null) {
                String name = glEffect.getName();
                result = getPremiumTrxIds().contains(name);
            }

            return result || hasPreTrx;
        }

        /**
         * Only the first effect in the "VideoFx" category is examined. It counts as premium when
         * its folder id is non-empty, and TextUtils.isEmpty treats both null and "" as empty. An
         * empty category list gives null from getOrNull and so false.
         */
        public final boolean hasPremiumVideoFx(@NotNull MediaClip videoClip) {
            Intrinsics.checkNotNullParameter(videoClip, "videoClip");
            boolean result = false;
            List videoFxList = videoClip.getEffectsByCategory("VideoFx");
            Intrinsics.checkNotNullExpressionValue(videoFxList
                    , "effectList");
            EffectHolder effectHolder = (EffectHolder) CollectionsKt.getOrNull(videoFxList, 0);
            Effect effect = effectHolder != null ? effectHolder.effect : null;
            if (effect != null) {
                result = !TextUtils.isEmpty((CharSequence) effect.getFolderId());
            }

            return result;
        }

        public final boolean isTitleClipPremium(@NotNull TextStyle timelineTitleClip) {
            Intrinsics.checkNotNullParameter(timelineTitleClip, "timelineTitleClip");
            return timelineTitleClip.isPremiumTitleEffect();
        }

        /**
         * Prefix match, case-sensitive because ignoreCase is false, against the folder from
         * StorageDirs.getShutterstockPath(2). The only caller shown, isShutterStockTrackClip,
         * passes a non-null path.
         */
        public final boolean isShutterStockFolder2Path(String path) {
            String shutterStockFolder2 = StorageDirs.getShutterstockPath(2);
            Intrinsics.checkNotNullExpressionValue(shutterStockFolder2, "AppConstants.shutterStockFolder(2)");
            return StringsKt.startsWith(path, shutterStockFolder2, false);
        }

        /**
         * Only MediaClip counts, and its title is used as the file path. Any other clip type, a
         * null clip or a null title gives false.
         */
        public final boolean isShutterStockFolder1Clip(@Nullable Clip clip) {
            if (clip instanceof MediaClip) {
                String path = ((MediaClip) clip).getTitle();
                if (path != null) {
                    return this.isShutterStockFolder1Path(path);
                }
            }

            return false;
        }

        /**
         * A null path gives false. Otherwise the path must start, case-sensitively, with
         * StorageDirs.getShutterstockPath(1).
         */
        public final boolean isShutterStockFolder1Path(@Nullable String path) {
            boolean result = false;
            if (path != null) {
                String shutterStockFolder1 = StorageDirs.getShutterstockPath(1);
                Intrinsics.checkNotNullExpressionValue(shutterStockFolder1, "AppConstants.shutterStockFolder(1)");
                result = StringsKt.startsWith(path, shutterStockFolder1, false);
            }

            return result;
        }

        /**
         * Same as isShutterStockFolder1Clip, but checks the folder 0 prefix.
         */
        public final boolean isShutterStockFolder0Clip(@Nullable Clip clip) {
            if (clip instanceof MediaClip) {
                String path = ((MediaClip) clip).getTitle();
                if (path != null) {
                    return this.isShutterStockFolder0Path(path);
                }
            }

            return false;
        }

        public final boolean isShutterStockFolder0Path(@Nullable String path) {
            boolean result = false;
            if (path != null) {
                String shutterStockFolder0 = StorageDirs.getShutterstockPath(0);
                Intrinsics.checkNotNullExpressionValue(shutterStockFolder0, "AppConstants.shutterStockFolder(0)");
                result = StringsKt.startsWith(path, shutterStockFolder0, false);
            }

            return result;
        }

        /**
         * Only MusicTrack clips qualify, and their title is matched against the folder 2 prefix.
         * MediaClip instances are handled by the folder 0 and folder 1 checks instead.
         */
        public final boolean isShutterStockTrackClip(@Nullable Clip clip) {
            if (clip instanceof MusicTrack) {
                String path = ((MusicTrack) clip).getTitle();
                if (path != null) {
                    return this.isShutterStockFolder2Path(path);
                }
            }

            return false;
        }

        /**
         * A null path gives false. Otherwise the path must start, case-sensitively, with
         * StorageDirs.getGettyImagesPath(1). isGettyFolder0Path does the same for folder 0.
         */
        public final boolean isGettyFolder1Path(@Nullable String path) {
            boolean result = false;
            if (path != null) {
                String gettyFolder1 = StorageDirs.getGettyImagesPath(1);
                Intrinsics.checkNotNullExpressionValue(gettyFolder1, "AppConstants.gettyImagesFolder(1)");
                result = StringsKt.startsWith(path, gettyFolder1, false);
            }

            return result;
        }

        /**
         * Only a MediaClip with a non-null title is tested, using its title as the path.
         */
        public final boolean isGettyFolder1Clip(@Nullable Clip clip) {
            if (clip instanceof MediaClip) {
                String path = ((MediaClip) clip).getTitle();
                if (path != null) {
                    return this.isGettyFolder1Path(path);
                }
            }

            return false;
        }

        public final boolean isGettyFolder0Path(@Nullable String path) {
            boolean result = false;
            if (path != null) {
                String gettyFolder0 = StorageDirs.getGettyImagesPath(0);
                Intrinsics.checkNotNullExpressionValue(gettyFolder0, "AppConstants.gettyImagesFolder(0)");
                result = StringsKt.startsWith(path, gettyFolder0, false);
            }

            return result;
        }

        public final boolean isGettyFolder0Clip(@Nullable Clip clip) {
            if (clip instanceof MediaClip) {
                String path = ((MediaClip) clip).getTitle();
                if (path != null) {
                    return this.isGettyFolder0Path(path);
                }
            }
            return false;
        }

        /**
         * True when the clip's title falls under either folder 0 or folder 1 from
         * getGettyImagesPath.
         */
        public final boolean isGettyClip(Clip clip) {
            return this.isGettyFolder0Clip(clip) || this.isGettyFolder1Clip(clip);
        }

        /**
         * Despite the name, this covers only the three getShutterstockPath folders: folder 0 or 1
         * for a MediaClip and folder 2 for a MusicTrack. The getGettyImagesPath folders are not
         * included.
         */
        public final boolean hasAnyPremiumMedia(Clip clip) {
            return this.isShutterStockFolder0Clip(clip) || this.isShutterStockFolder1Clip(clip)
                    || this.isShutterStockTrackClip(clip);
        }

        /**
         * Tests every clip in one track against each category independently, so one clip can raise
         * several bits. Bits are only ever set here, never cleared. Positions i within this track
         * go into the index sets. The return value is true if any category matched at least once,
         * and an empty track returns false with no changes.
         */
        public final boolean hasPremiumClipInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            boolean hasMgtClip = false;
            boolean hasGettyClip = false;
            boolean hasPostTrx = false;
            boolean hasVideoFx = false;
            boolean hasTitleClip = false;
            boolean hasShutterStockFolder0Clip = false;
            boolean hasShutterStockFolder1Clip = false;
            boolean hasShutterStockFolder2Clip = false;
            boolean hasTransitionClip = false;
            boolean hasGettyFolder0Clip = false;
            boolean hasGettyFolder1Clip = false;
            // Read once per track scan. It gates only the stock-folder bits 32, 64 and 128 below.
            boolean freeTrialEnabled = RemoteConfig.getBoolean
                    (RemoteConfigKey.ALLOW_TRY_BEFORE_BUY);
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                // A null clip fails every instanceof test, and isGettyClip and hasAnyPremiumMedia
                // also reject it, so such a unit changes nothing.
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof EditorProject && this.isMgtClipPremium((EditorProject) clip)) {
                    hasMgtClip = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 1);
                }

                if (clip instanceof MediaClip && this.isPremiumVideoClip((MediaClip) clip)) {
                    hasGettyClip = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 2);
                    getGettyClipIndices().add(i);
                }

                if ((clip instanceof MediaClip) && hasPremiumPostTransitionClip((MediaClip) clip)) {
                    hasPostTrx = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 4);
                }

                if ((clip instanceof MediaClip) && hasPremiumVideoFx((MediaClip) clip)) {
                    hasVideoFx = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 8);
                    // i is the clip's position inside the track being scanned, not a track number.
                    // The same position found on two tracks appears only once in the set.
                    getVideoFxIndices().add(i);
                }

                if (clip instanceof TextStyle && isTitleClipPremium((TextStyle) clip)) {
                    hasTitleClip = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 16);
                }

                if ((clip instanceof MediaClip) && isPremiumTransitionClip((MediaClip) clip)) {
                    hasTransitionClip = true;
                    PremiumFlags.companion.getInstance().setFlags(true, 256);
                    getTransitionIndices().add(i);
                }


                // The else-if chain sets only the first matching stock-folder bit for a clip.
                // Folder 0 is checked before folder 1, and folder 2 applies only to music tracks.
                if (freeTrialEnabled && hasAnyPremiumMedia(clip)) {
                    if (this.isShutterStockFolder0Clip(clip)) {
                        hasShutterStockFolder0Clip = true;
                        PremiumFlags.companion.getInstance().setFlags(true, 32);
                    } else if (this.isShutterStockFolder1Clip(clip)) {
                        hasShutterStockFolder1Clip = true;
                        PremiumFlags.companion.getInstance().setFlags(true, 64);
                    } else if (this.isShutterStockTrackClip(clip)) {
                        hasShutterStockFolder2Clip = true;
                        PremiumFlags.companion.getInstance().setFlags(true, 128);
                    }
                }

                // Unlike the block above, the Getty folder bits 512 and 1024 do not depend on the
                // remote-config value.
                if (this.isGettyClip(clip)) {
                    if (this.isGettyFolder0Clip(clip)) {
                        hasGettyFolder0Clip = true;
                        PremiumFlags.companion.getInstance().setFlags(true, 512);
                    } else if (this.isGettyFolder1Clip(clip)) {
                        hasGettyFolder1Clip = true;
                        PremiumFlags.companion.getInstance().setFlags(true, 1024);
                    }
                }
            }
            return hasMgtClip || hasGettyClip || hasPostTrx || hasVideoFx
                    || hasTitleClip || hasShutterStockFolder0Clip
                    || hasShutterStockFolder1Clip || hasShutterStockFolder2Clip
                    || hasTransitionClip || hasGettyFolder0Clip || hasGettyFolder1Clip;
        }

        /**
         * Returns true at the first MediaClip whose first VideoFx effect has a folder id, and
         * false for an empty track. It sets no flags. The following track helpers follow the same
         * early-return pattern with their own test.
         */
        public boolean hasVideoFxInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof MediaClip) {
                    if (this.hasPremiumVideoFx((MediaClip) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Uses hasPremiumPostTransitionClip, so a premium in-transition alone is enough for a
         * match.
         */
        public boolean hasPremiumPostTransitionInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof MediaClip) {
                    if (this.hasPremiumPostTransitionClip((MediaClip) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only TextStyle clips are tested, using isPremiumTitleEffect on each.
         */
        public boolean hasTitleClipInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof TextStyle) {
                    if (this.isTitleClipPremium((TextStyle) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only EditorProject clips are tested, using the name and CMS checks in isMgtClipPremium.
         */
        public boolean hasMgtClipInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof EditorProject) {
                    if (this.isMgtClipPremium((EditorProject) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only MediaClip units are tested, each passed to isPremiumVideoClip.
         */
        public boolean hasGettyClipInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof MediaClip) {
                    if (this.isPremiumVideoClip((MediaClip) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only MediaClip units are tested, each passed to isPremiumTransitionClip.
         */
        public boolean hasTransitionClipInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            int i = 0;

            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (clip instanceof MediaClip) {
                    if (this.isPremiumTransitionClip((MediaClip) clip)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * All five track scans run before their results are combined, because each scan sets bits
         * and fills index sets as it goes. Joining the calls with a short-circuit || would skip
         * later tracks. The locals hold the any-premium result per track, whatever their names
         * say. A null or clipless project returns false and changes nothing.
         */
        public boolean refreshAllFlags(Project movieEdit) {
            boolean result = false;
            if (movieEdit != null && movieEdit.hasClips()) {
                boolean hasMgtClipInTrack = this.hasPremiumClipInTrack(0, movieEdit);
                boolean hasMgtClipInTrackBk1 = this.hasPremiumClipInTrack(1, movieEdit);
                boolean hasMgtClipInTrackBk2 = this.hasPremiumClipInTrack(3, movieEdit);
                boolean hasMgtClipInTrackBk4 = this.hasPremiumClipInTrack(2, movieEdit);
                boolean hasMgtClipInTrackBk5 = this.hasPremiumClipInTrack(4, movieEdit);
                // Bits are set during a scan only when that scan also returns true. So this clear
                // removes only bits left over from before, which matters when refreshAllFlags is
                // called without the clearing done in refreshPremiumFlags.
                if (!(hasMgtClipInTrackBk1 || hasMgtClipInTrackBk2 || hasMgtClipInTrack
                        || hasMgtClipInTrackBk4 || hasMgtClipInTrackBk5)) {
                    PremiumFlags.companion.getInstance().clearFlags();
                }
                result = hasMgtClipInTrackBk1 || hasMgtClipInTrackBk2 || hasMgtClipInTrack
                        || hasMgtClipInTrackBk4 || hasMgtClipInTrackBk5;
            }
            return result;
        }

        /**
         * Builds a new list each call, with slots for folder 0 media, folder 1 media and folder 2
         * music tracks. A clip marks at most one slot through the else-if chain. The remote-config
         * value is not consulted here.
         */
        public List<Boolean> getTransitionTypesInTrack(int trackIndex, Project movieEdit) {
            ArrayList masterTLUs = movieEdit.getTrackClips(trackIndex);
            Intrinsics.checkNotNullExpressionValue(masterTLUs
                    , "movieEdit.getTimelineUnitInTrack(trackIndex)");
            ArrayList list = CollectionsKt.arrayListOf(false, false, false);

            int i = 0;
            for (int size = masterTLUs.size(); i < size; ++i) {
                Object unit = masterTLUs.get(i);
                Intrinsics.checkNotNullExpressionValue(unit, "masterTLUs[i]");
                Clip clip = ((TimelineUnit) unit).getClip();
                if (this.isShutterStockFolder0Clip(clip)) {
                    list.set(0, true);
                } else if (this.isShutterStockFolder1Clip(clip)) {
                    list.set(1, true);
                } else if (this.isShutterStockTrackClip(clip)) {
                    list.set(2, true);
                }
            }
            return list;
        }

        // All premium transition names minus the active ones
        public Set<String> getAllPremiumTrxIds() {
            // The "all" names come from TransitionRegistry.getAllNames and the active ones from
            // getTransitionNames. Kotlin's subtract returns a new set.
            Set activeTrxList = TransitionRegistry.getTransitionNames();
            Set allPremiumTrxList = TransitionRegistry.getAllNames();
            Intrinsics.checkNotNullExpressionValue(allPremiumTrxList, "allPremiumTrxList");
            Intrinsics.checkNotNullExpressionValue(activeTrxList, "activeTrxList");
            return CollectionsKt.subtract((Iterable) allPremiumTrxList, (Iterable) activeTrxList);
        }

        // Used by the outer class's static field initializers
        public static Set initPremiumTrxIds(PremiumChecker checker) {
            return checker.getAllPremiumTrxIds();
        }
        
        /**
         * Wrapper for the mgtTitles field initializer. It runs during class loading, with the
         * checker passed in as an argument.
         */
        public static List initMgtTitles(PremiumChecker checker) {
            return checker.loadMgtTitles();
        }

        /**
         * These accessors read the outer static fields on every call, so a reassignment made
         * through setMgtTitles is visible to the checker right away.
         */
        @NotNull
        public final Set<String> getPremiumTrxIds() {
            return PremiumFeatures.getPremiumTrxIds();
        }

        @NotNull
        public final Set<Integer> getGettyClipIndices() {
            return PremiumFeatures.getGettyClipIndices();
        }

        @NotNull
        public final List<String> getMgtTitles() {
            return PremiumFeatures.getMgtTitles();
        }

        @NotNull
        public final Set<Integer> getVideoFxIndices() {
            return PremiumFeatures.getVideoFxClipIndices();
        }

        @NotNull
        public final Set<Integer> getTransitionIndices() {
            return PremiumFeatures.getTransitionClipIndices();
        }

        public final void setMgtTitles(@NotNull List<String> titles) {
            // A null list throws here, before the shared field is replaced.
            Intrinsics.checkNotNullParameter(titles, "<set-?>");
            PremiumFeatures.setMgtTitles(titles);
        }
        
        @NotNull
        public final List<String> loadMgtTitles() {
            // The returned list becomes mgtTitles as is. A null result from EffectCatalog throws
            // instead of being stored.
            List mgtIapTitles = EffectCatalog.getTitleNames();
            Intrinsics.checkNotNullExpressionValue(mgtIapTitles, "TextEffectUnitIAPManager.getMGTIAPTitles()");
            return mgtIapTitles;
        }

        /**
         * Reloads only the title list. premiumTrxIds keeps the value computed during class
         * loading.
         */
        public final void reloadMgtTitles() {
            this.setMgtTitles(this.loadMgtTitles());
        }
    }
}
