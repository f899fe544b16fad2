/*
 * Turns a source track of timeline units into a two-track presentation layer of cuts and
 * transitions. The caller picks a ClipBuilder (default, picture-in-picture or audio) that turns
 * each unit into a Cut. The builder may split that cut into child cuts for time-shifted segments.
 * buildTimeline then deals the resulting cuts alternately onto an even and an odd track and pairs
 * neighbouring cuts with transitions. Each builder keeps a path-keyed cache so units that share a
 * source file share one Media object. While building, the collect methods record per-clip lists of
 * adjustment effects, and the apply*Params methods later push the clip's parameter values into
 * those recorded effects, so they find nothing until buildTimeline has processed the clip.
 */
package app.timeline;

import android.text.TextUtils;

import com.torletro.stabilizer.StabilizerGLFX;
import com.en.creative.video.editing.App;

import app.res.drawable.StorageDirs;
import app.analytics2.Analytics;
import app.audio.recorder.FileUtils;
import app.effect.AudioEffect;
import app.effect2.EffectParam;
import app.media.cache.CacheFiles;
import app.flyer.base.FlyerService;
import app.timeline2.AudioMedia;
import app.timeline2.ColorPattern;
import app.timeline2.ColorPatternMedia;
import app.timeline2.Cut;
import app.timeline2.DrawableMedia;
import app.timeline2.Effect;
import app.timeline2.ImageMedia;
import app.timeline2.Layer;
import app.timeline2.Media;
import app.timeline2.MediaTitle;
import app.timeline2.MotionGraphicsMedia;
import app.timeline2.ParticleMedia;
import app.timeline2.PipCut;
import app.timeline2.TitleCut;
import app.timeline2.Transition;
import app.timeline2.VideoMedia;
import app.title.TitleData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the per-clip effect registries that buildTimeline fills and the apply*Params methods read;
 * the builders are static nested classes and share only the static applyCachePath with it.
 */
public class TimelineBuilder implements FlyerService {
    /**
     * Builds cuts for an overlay track: group clips go to buildStickerClip, colour clips to
     * buildEffectClip, picture clips to buildMediaClip and editor projects to buildPhotoClip.
     * Width and height are the reference frame size given to titles and reopened projects; when
     * audioTrack is false, media clips become a plain colour pattern and title text is emptied.
     */
    public static class PiPBuilder extends ClipBuilder {
        public final int width;
        public final int height;
        public final boolean audioTrack;

        public PiPBuilder(int width, int height, boolean audioTrack) {
            this.width = width;
            this.height = height;
            this.audioTrack = audioTrack;
        }

        @Override
        public Cut buildClip(TimelineUnit timelineUnit) {
            Clip clip = timelineUnit.getClip();
            // The checks run in this order and the first match wins; each target method casts the
            // clip to the class it expects (TextStyle, ParticleElement, ImageClip, EditorProject),
            // so a check must only pass for clips of that class.
            if (ClipTypes.isGroupClip(clip)) {
                return buildStickerClip(timelineUnit);
            } else if (ClipTypes.isColorClip(clip)) {
                return buildEffectClip(timelineUnit);
            } else if (ClipTypes.isPictureClip(clip)) {
                return buildMediaClip(timelineUnit);
            } else if (clip instanceof EditorProject) {
                return buildPhotoClip(timelineUnit);
            } else {
                // An unrecognised clip is only logged; the null return makes buildTimeline skip
                // the unit.
                logErrorFormatted("New type of clip %s", clip);
            }
            return null;
        }

        /**
         * Reopens the editor project at the builder's reference size for the unit's duration and
         * wraps its editor as the media of a plain Cut, with the timeline range taken from the
         * unit and the media range from the project's in and out points.
         */
        public final Cut buildPhotoClip(TimelineUnit timelineUnit) {
            EditorProject clip = (EditorProject) timelineUnit.getClip();
            long durationUs = timelineUnit.getDurationUs();
            logErrorFormatted("(refW, h) = (%s, %s)", width, height);
            clip.reopenAt(width, height, durationUs);
            MotionGraphicsMedia editor = clip.getEditor();
            prepareImage(clip);

            Cut cut = new Cut();
            cut.setTimelineStart(timelineUnit.getBeginUs());
            cut.setTimelineEnd(timelineUnit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            cut.setMedia(editor);
            return cut;
        }

        public final void prepareImage(EditorProject clip) {
        }

        /**
         * Wraps the particle element's script file path in a new ParticleMedia; this path bypasses
         * the cache, so every unit gets its own media object.
         */
        public final Cut buildEffectClip(TimelineUnit timelineUnit) {
            ParticleElement particle = (ParticleElement) timelineUnit.getClip();
            ParticleMedia media = new ParticleMedia();
            media.setPath(particle.getScriptFilePath());

            Cut cut = new Cut();
            cut.setTimelineStart(timelineUnit.getBeginUs());
            cut.setTimelineEnd(timelineUnit.getEndUs());
            cut.setMediaStart(particle.getInTimeUs());
            cut.setMediaEnd(particle.getOutTimeUs());
            cut.setMedia(media);
            return cut;
        }

        /**
         * Chooses the media for an image clip in one of three ways. With audioTrack false it is a
         * colour pattern from a Background built with 0. When isImage() holds and the title path
         * is empty, it is a colour pattern from the clip's background. Otherwise it is a cached or
         * newly built media keyed by the title path. The result always goes into a PipCut carrying
         * a blending effect.
         */
        public final Cut buildMediaClip(TimelineUnit mediaClip) {
            Cut cut = null;
            Media media = null;
            ImageClip image = (ImageClip) mediaClip.getClip();
            String path = image.getTitle();

            if (!audioTrack) {
                ColorPatternMedia cpm = new ColorPatternMedia();
                applyCrop(cpm, new Background(0));
                media = cpm;
            } else if (image.isImage() && TextUtils.isEmpty(path)) {
                ColorPatternMedia cpm = new ColorPatternMedia();
                applyCrop(cpm, image.getBackground());
                media = cpm;
            } else {
                // The cache is read before the mime type is refreshed, so a cached media is reused
                // even if the refreshed type would now pick a different media class.
                media = cutCache.get(path);
                String mimeTypeOld = image.getMimeType();
                // Drawable clips skip the file-based lookup; for the others the type is re-derived
                // from the file, with the stored type passed in, and written back only when it
                // differs ignoring case, before the type checks below run.
                if (!image.isDrawable()) {
                    String mimeType = FileUtils.getMimeType(new File(path), image.getMimeType(), null);
                    if (!mimeType.equalsIgnoreCase(image.getMimeType())) {
                        image.setMimeType(mimeType);
                    }
                }

                if (media == null) {
                    if (image.isVideo()) {
                        media = new VideoMedia();
                    } else if (image.isPicture()) {
                        media = new ImageMedia();
                    } else if (image.isImage()) {
                        ColorPatternMedia cpm = new ColorPatternMedia();
                        applyCrop(cpm, image.getBackground());
                        media = cpm;
                    } else if (image.isDrawable()) {
                        media = new DrawableMedia();
                    } else {
                        // A clip matching none of the types is logged with its old and new mime
                        // type and still gets a DrawableMedia, so the unit keeps a cut rather than
                        // being dropped.
                        Throwable cause = new UnsupportedOperationException("Unexpected mime type: " + mimeTypeOld + " -> "
                                + image.getMimeType() + ", path: " + path);
                        logErrorThrowable("PiPCut clip type", cause);
                        media = new DrawableMedia();
                    }

                    // Java's % keeps the sign, so the angle is folded into 0..359: -90 % 360 is
                    // -90, which becomes 270, and 450 becomes 90.
                    int orientation = image.getOrientation() % 360;
                    if (orientation < 0)
                        orientation = 360 + orientation;
                    setOrientation(media, orientation);
                    media.setPath(path);
                    // Orientation, path and animation are set only when the media is created, so a
                    // later clip with the same path reuses the first clip's settings.
                    image.applyAnimation(media);
                    cutCache.put(path, media);
                }
            }

            // The timeline range comes from the unit and the media range from the clip, as in the
            // other builders.
            cut = new PipCut();
            cut.setMedia(media);
            cut.setTimelineStart(mediaClip.getBeginUs());
            cut.setTimelineEnd(mediaClip.getEndUs());
            cut.setMediaStart(image.getInTimeUs());
            cut.setMediaEnd(image.getOutTimeUs());
            // The clip's filter graph is read before renderAt is called and becomes the definition
            // of the blending effect.
            app.effect2.Effect effectDef = image.getFilterGraph();
            image.renderAt(mediaClip.getDurationUs(), false);

            // The blending effect spans exactly the cut's timeline range, read back from the cut
            // just set.
            Effect blending = new Effect();
            blending.setEffectDef(effectDef);
            blending.setStartTime(cut.getTimelineStart());
            blending.setEndTime(cut.getTimelineEnd());
            ((PipCut) cut).setBlendingEffect(blending);

            return cut;
        }

        /**
         * Builds a TitleCut whose MediaTitle carries the sticker's styled title data and the
         * builder's reference size.
         */
        public final Cut buildStickerClip(TimelineUnit mediaClip) {
            Cut cut;
            TextStyle sticker = (TextStyle) mediaClip.getClip();
            MediaTitle title = new MediaTitle();
            TitleData data = buildTitleData(sticker);
            // With audioTrack false the title text is emptied, matching the plain colour pattern
            // that buildMediaClip uses in that mode.
            if (!audioTrack)
                data.setTitle("");
            title.setTitleData(data);
            title.setReferenceSize(width, height);
            cut = new TitleCut();
            cut.setTimelineStart(mediaClip.getBeginUs());
            cut.setTimelineEnd(mediaClip.getEndUs());
            cut.setMediaStart(sticker.getInTimeUs());
            cut.setMediaEnd(sticker.getOutTimeUs());
            cut.setMedia(title);
            return cut;
        }

        /**
         * Starts from the object getRenderer returns, overlays border and face colour settings on
         * it, and returns that same object.
         */
        public TitleData buildTitleData(TextStyle sticker) {
            TitleData titleData = sticker.getRenderer();
            // A non-zero border width sets width, colour and opacity; the next check then forces
            // the width back to 0 when the border is disabled, so a disabled border wins even when
            // a width is set.
            if (sticker.getBorderWidth() != 0) {
                titleData.setBorderAttrs(sticker.getBorderWidth(), sticker.getBorderColor());
                titleData.setBorderOpacity(sticker.getBorderOpacity());
            }
            if (!sticker.isBorderEnabled()) {
                titleData.setBorderAttrs(0.0f, sticker.getBorderColor());
            }
            // Exactly one font colour gives a solid face; any other count, including 0, uses a
            // gradient from the two font colours with the given direction and transition.
            if (1 == sticker.getFontColorNum()) {
                titleData.setFaceColor(sticker.getFontColor());
            } else {
                titleData.setFaceGradient(sticker.getFontColor(), sticker.getFontColor2(), sticker.getGradientDirection(),
                        sticker.getGradientTransition());
            }
            return titleData;
        }
    }

    /**
     * Builds cuts for Track2 clips of type VIDEO or MUSIC, each carrying one effect with the
     * volume and fade envelope. For a video clip that is also a MediaClip, the cut is split by
     * time shifts and the fades are recomputed per child. multiAudio is read only in
     * buildTransition.
     */
    public static class AudioBuilder extends ClipBuilder {
        public final boolean multiAudio;

        public AudioBuilder(boolean multiAudio) {
            this.multiAudio = multiAudio;
        }

        @Override
        public Cut buildClip(TimelineUnit timelineUnit) {
            boolean video = false;
            boolean audio = false;
            Clip clip = timelineUnit.getClip();
            String path = null;

            // Only Track2 clips of type VIDEO or MUSIC get past the check below; any other clip
            // returns null and buildTimeline skips it.
            if (clip instanceof Track2) {
                Track2 track2 = (Track2) clip;
                Track2.TrackType trackType = track2.getType();
                video = Track2.TrackType.VIDEO == trackType;
                audio = Track2.TrackType.MUSIC == trackType;

                path = track2.getTitle();
            }

            // A missing path becomes the empty string, which this builder never stores in the
            // cache, so the media stays null and the cut is built without media.
            if (null == path)
                path = "";

            if (!(video || audio)) {
                return null;
            }

            // A muted or zero-volume unit is dropped only when it is VIDEO; a MUSIC unit still
            // gets a cut, with gain 0 if muted.
            if (timelineUnit.isMuted() || timelineUnit.getVolume() == 0.0f) {
                // Ignore mute video
                if (!audio) {
                    return null;
                }
            }

            // AudioMedia.create receives true for MUSIC and false for VIDEO, and the result is
            // cached by path so units sharing a file share one media.
            Media media = cutCache.get(path);
            if (media == null && (!TextUtils.isEmpty(path))) {
                media = AudioMedia.create(audio);
                media.setPath(path);
                cutCache.put(path, media);
            }

            Cut cut = new Cut();
            cut.setMedia(media);
            cut.setTimelineStart(timelineUnit.getBeginUs());
            cut.setTimelineEnd(timelineUnit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());

            // One effect spans the whole cut. Its AudioEffect gets the gain, the clip's in-point,
            // the fade-in length, the fade-out start (out-point minus fade-out length) and the
            // fade-out length. Example: in 0, out 10 s and 1 s fades give a fade-out starting at 9
            // s.
            ArrayList<Effect> cutEffects = new ArrayList<>();
            Effect effect = new Effect();
            effect.setStartTime(cut.getTimelineStart());
            effect.setEndTime(cut.getTimelineEnd());
            // Muting wins over the stored volume, so a muted unit at volume 0.8 yields gain 0.
            final double volume = timelineUnit.isMuted() ? 0.0 : timelineUnit.getVolume();
            AudioEffect ae = new AudioEffect(volume, clip.getInTimeUs(), timelineUnit.getFadeInDurationUs(),
                    clip.getOutTimeUs() - timelineUnit.getFadeOutDurationUs(),
                    timelineUnit.getFadeOutDurationUs());
            effect.setAudioEffect(ae);
            cutEffects.add(effect);
            cut.setEffects(cutEffects);

            // The split runs first because applyFadeDurations only walks the children it creates;
            // with no time shifts there are no children and the whole-clip envelope above stays as
            // it is.
            if (video && clip instanceof MediaClip) {
                splitBySegments(cut, timelineUnit, (MediaClip) clip);
                applyFadeDurations(cut, timelineUnit);
            }

            return cut;
        }

        /**
         * Audio units get no transitions: null is returned in every case.
         */
        @Override
        public Transition buildTransition(TimelineUnit previousUnit, TimelineUnit currentUnit) {
            if (!multiAudio) {
                return null;
            }
            return null;
        }

        /**
         * Gives each child of a split cut its own fade envelope. The fade-in goes only on the
         * first child and the fade-out only on the last, each capped by the child's length. When
         * one child is both first and last, the two fades are averaged and each is capped at half
         * the child. Nothing changes when neither fade length is positive.
         */
        public final void applyFadeDurations(Cut cut, TimelineUnit timelineUnit) {
            long fadeInDurationUs = timelineUnit.getFadeInDurationUs();
            long fadeOutDurationUs = timelineUnit.getFadeOutDurationUs();
            boolean fadeInEnabled = fadeInDurationUs > 0;
            boolean fadeOutEnabled = fadeOutDurationUs > 0;
            if (!(fadeInEnabled || fadeOutEnabled)) {
                return;
            }
            // Only the children are touched; the parent's own effect keeps the whole-clip envelope
            // from buildClip.
            List<Cut> children = cut.getChildren();
            Effect effect = null;
            final int childSize = children.size();
            for (int i = 0; i < childSize; i++) {
                Cut child = children.get(i);
                List<Effect> childEffects = child.getEffects();
                if (childEffects == null || childEffects.size() == 0)
                    continue;
                AudioEffect ae = null;
                final int effectSize = childEffects.size();
                // Picks the first non-null effect of the child that has an AudioEffect; a child
                // with none is left as it is.
                for (int j = 0; j < effectSize; j++) {
                    effect = childEffects.get(j);
                    if (effect == null)
                        continue;
                    ae = effect.getAudioEffect();
                    if (ae == null)
                        continue;
                    else
                        break;
                }
                if (effect == null || ae == null)
                    continue;

                // duration of the child
                long childDuration = child.getTimelineEnd() - child.getTimelineStart();

                // fadeInDuration of child
                long fadeInDuration = fadeInEnabled && i == 0 ? fadeOutEnabled && i == childSize - 1
                        ? Math.min((fadeInDurationUs + fadeOutDurationUs) / 2, childDuration / 2)
                        : Math.min(fadeInDurationUs, childDuration) : 0;

                // fadeOutDuration of child
                long fadeOutDuration = fadeOutEnabled && i == childSize - 1 ? fadeInEnabled && i == 0
                        ? Math.min((fadeInDurationUs + fadeOutDurationUs) / 2, childDuration / 2)
                        : Math.min(fadeOutDurationUs, childDuration) : 0;

                // fade lengths in media time of the child
                long mixStart = child.getKenBurns().getMediaTime(fadeInDuration) - child.getMediaStart();
                long mixEnd = (child.getMediaEnd() - child.getKenBurns().getMediaTime(childDuration - fadeOutDuration));

                // The new AudioEffect keeps the old gain and uses the argument layout from
                // buildClip: child media start, fade-in length mixStart, fade-out start at media
                // end minus mixEnd, and fade-out length mixEnd. Example with 1 s fades: two 3 s
                // children give the first a 1 s fade-in and the last a 1 s fade-out. A single 1.5
                // s child gets min((1+1)/2, 0.75) = 0.75 s for each fade.
                AudioEffect childAe = new AudioEffect(ae.getEffectiveGain(), child.getMediaStart(), mixStart,
                        child.getMediaEnd() - mixEnd, mixEnd);
                effect.setAudioEffect(childAe);
            }

        }
    }

    /**
     * Builds the main video track. Each MediaClip becomes a Cut with rotation, crop range, image
     * effects, time-shift children, insta-fill settings and a stabilization cache path.
     * Transitions come from the clips' in and out transitions.
     */
    public static class DefaultBuilder extends ClipBuilder {

        @Override
        public Cut buildClip(TimelineUnit timelineUnit) {
            MediaClip clip = (MediaClip) timelineUnit.getClip();
            Media media;
            String path = clip.getTitle();
            // Image-type clips need no file: they become a colour pattern built from the clip's
            // own pattern, so the empty-path check below does not apply to them.
            if (clip.isImage()) {
                ColorPatternMedia cpm = new ColorPatternMedia();
                applyCrop(cpm, clip.getColorPattern());
                media = cpm;
            } else {
                // A non-image clip without a path returns null, so the unit is skipped.
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                // A cache hit skips the creation block below, so orientation and path are fixed by
                // the first clip that used this path.
                media = cutCache.get(path);
                File file = new File(path);
                String mimeTypeOld = clip.getMimeType();
                // The stored mime type is refreshed from the file before the type checks; the old
                // value is kept only for the error message.
                String mimeType = FileUtils.getMimeType(file, clip.getMimeType(), null);
                if (!mimeType.equalsIgnoreCase(clip.getMimeType())) {
                    clip.setMimeType(mimeType);
                }

                // An unknown type is thrown inside this block and caught just below, where it is
                // printed, reported to analytics and logged, and the unit is skipped by returning
                // null.
                try {
                    if (media == null) {
                        if (clip.isVideo()) {
                            media = new VideoMedia();
                        } else if (clip.isPhoto()) {
                            media = new ImageMedia();
                        } else if (clip.isImage()) {
                            ColorPatternMedia cpm = new ColorPatternMedia();
                            applyCrop(cpm, clip.getColorPattern());
                            media = cpm;
                        } else {
                            throw new UnsupportedOperationException(
                                    format2("Unexpected mime type: %s -> %s, path: %s", mimeTypeOld, clip.getMimeType(), path));
                        }

                        int orientation = clip.getOrientation() % 360;
                        if (orientation < 0)
                            orientation = 360 + orientation;
                        setOrientation(media, orientation);
                        media.setPath(path);
                        cutCache.put(path, media);
                    }
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                    Analytics.logException(e);
                    logErrorFormatted("createCut: Direct return null for %s", path);
                    return null;
                }
            }

            Cut cut = new Cut();
            cut.setMedia(media);
            cut.setTimelineStart(timelineUnit.getBeginUs());
            cut.setTimelineEnd(timelineUnit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            // Rotation is decoded from the unit's encoded value; the crop range comes from the
            // clip's ROI, and a null ROI clears it.
            cut.setRotation(Cut.UserRotation.fromEncoded(timelineUnit.getRotation()));
            applyCropRange(cut, clip.getRoi());

            // Effects are attached before the split, so every child is cloned from a cut that
            // already carries them.
            attachEffects(cut, timelineUnit);

            // Only video clips are split by time shifts; photos and colour patterns stay a single
            // cut.
            if (clip.isVideo()) {
                splitBySegments(cut, timelineUnit, clip);
            }

            cut.setInstaFill(clip.isInstaFillEnabled());
            EffectHolder instaFill = clip.getInstaFill();
            // children get it in copyAttributes()
            if (instaFill != null && !instaFill.isEmpty())
                cut.setGlfxEffect(instaFill.effect);

            // A background colour is set first and a background pattern image after it, so when
            // both exist the pattern replaces the colour.
            if (null != clip.getInstaFillBackgroundColor()) {
                ColorPatternMedia cpm = new ColorPatternMedia();
                ColorPattern pattern = new ColorPattern();
                cpm.setColorPattern(pattern);
                EffectBase effect = clip.getInstaFillBackgroundColor();
                pattern.setType(effect.getEffectType());
                effect.attach(pattern);
                cut.setInstaFillBackground(cpm);
            }

            if (null != clip.getInstaFillBackgroundPattern()
                    && !clip.getInstaFillBackgroundPattern().isEmpty()) {
                ImageMedia ibg = new ImageMedia();
                ibg.setPath(0, clip.getInstaFillBackgroundPattern());
                cut.setInstaFillBackground(ibg);
            }

            // The parent gets its stabilization path first; applyPathIfNeeded then gives children
            // a path only when the parent reports isStabilized.
            applyCachePath(cut.getMedia(), clip, cut);

            // With no time shifts there are no children and this loop does nothing. Otherwise each
            // child takes the parent's insta-fill settings and, for a stabilized parent, a
            // stabilization path for its own media.
            for (Cut child : cut.getChildren()) {
                copyAttributes(cut, child);
                applyPathIfNeeded(cut.getMedia(), clip, cut, child);
            }

            return cut;
        }

        /**
         * Delegates to computeTransition, which reads the in and out transitions of the
         * neighbouring MediaClips.
         */
        @Override
        public Transition buildTransition(TimelineUnit previousUnit, TimelineUnit currentUnit) {
            return computeTransition(previousUnit, currentUnit);
        }

        /**
         * Returns null when the holder or its effect is missing, so attachEffects drops it.
         * Otherwise the cut's effect gets effectHolder.effect.copy() instead of the holder's own
         * object, spanning the given times.
         */
        public final Effect createEffectItem(EffectHolder effectHolder, long startTimeUs, long endTimeUs) {
            if (null == effectHolder || null == effectHolder.effect) {
                return null;
            }

            Effect effectItem = new Effect();
            effectItem.setEffectDef(effectHolder.effect.copy());
            effectItem.setStartTime(startTimeUs);
            effectItem.setEndTime(endTimeUs);

            return effectItem;
        }

        /**
         * Converts the clip's normalized begin and end rectangles into cut ROIs; either end may be
         * null and is passed on as null.
         */
        public final void applyCropRange(Cut cut, RoiEffect roi) {
            if (roi == null) {
                cut.setRoiEffect(null);
                return;
            }

            RoiEffect.NormalizedRect startNormalized = roi.getBeginRoi();
            RoiEffect.NormalizedRect endNormalized = roi.getEndRoi();
            Cut.RoiEffect.Roi start = startNormalized != null ? new Cut.RoiEffect.Roi(startNormalized.toRectF()) : null;
            Cut.RoiEffect.Roi end = endNormalized != null ? new Cut.RoiEffect.Roi(endNormalized.toRectF()) : null;
            Cut.RoiEffect roiEffect = new Cut.RoiEffect(start, end);
            cut.setRoiEffect(roiEffect);
        }

        /**
         * Gathers the clip's effects array followed by the colour adjustment, skin smooth,
         * sharpness and hue holders, skipping nulls. Each one becomes an effect spanning the cut's
         * whole timeline range. When every holder is null, the cut's effect list is left
         * unchanged.
         */
        public final void attachEffects(Cut cut, TimelineUnit timelineUnit) {
            // apply image effect
            MediaClip clip = (MediaClip) timelineUnit.getClip();
            EffectHolder[] clipEffects = clip.getEffectsArray();
            EffectHolder[] adjustItems = new EffectHolder[] { clip.getColorAdj(), clip.getSkinSmooth(),
                    clip.getSharpness(), clip.getHue() };

            List<EffectHolder> effectItems = new ArrayList<EffectHolder>();
            for (EffectHolder item : clipEffects) {
                if (null != item) {
                    effectItems.add(item);
                }
            }

            for (EffectHolder item : adjustItems) {
                if (null != item) {
                    effectItems.add(item);
                }
            }

            if (effectItems.isEmpty()) {
                return;
            }

            List<Effect> cutEffectList = new ArrayList<Effect>();
            final long startTimeUs = cut.getTimelineStart();
            final long endTimeUs = cut.getTimelineEnd();
            for (EffectHolder item : effectItems) {
                Effect effect = createEffectItem(item, startTimeUs, endTimeUs);
                if (null != effect) {
                    cutEffectList.add(effect);
                }
            }
            cut.setEffects(cutEffectList);
        }
    }

    /**
     * Base for the three builders: subclasses turn one unit into a Cut and may supply transitions,
     * while the helpers here split cuts by time shifts, copy attributes to children, compute
     * transitions and set orientation and colour patterns.
     */
    public static abstract class ClipBuilder implements FlyerService {
        /**
         * Path-keyed media cache, one per builder instance, so a fresh builder starts empty and
         * units sharing a path share one Media object; reversed segments are stored under their
         * reversed-video path.
         */
        public Map<String, Media> cutCache = new HashMap<>();

        /**
         * A null return makes buildTimeline skip the unit.
         */
        public abstract Cut buildClip(TimelineUnit timelineUnit);

        /**
         * No transitions by default; DefaultBuilder overrides this.
         */
        public Transition buildTransition(TimelineUnit previousUnit, TimelineUnit currentUnit) {
            return null;
        }

        /**
         * Splits the cut into consecutive child cuts by walking the clip's time shifts in order. A
         * plain child covers media before each shift, one child covers each play of the shift
         * (speed-changed, reversed, or with reversed replays in between), and a plain child covers
         * media after the last shift. Each child is a clone of the cut with new times, laid end to
         * end from the unit's begin. A gap child is only made when the running media position lies
         * before the shift's in-time.
         */
        public void splitBySegments(Cut cut, TimelineUnit timelineUnit, MediaClip clip) {
            ClipTiming[] segments = clip.getTimeShifts();
            // With no shifts the cut gets no children and the caller uses it whole.
            if (segments.length == 0)
                return;

            // Example: clip 0–10 s, unit at 0, one shift 2–4 s played twice without speed change.
            // The children are timeline 0–2 (media 0–2), then 2–4 and 4–6 (both media 2–4), then
            // 6–12 (media 4–10).
            long oldTimelineStart = timelineUnit.getBeginUs();
            long oldMediaStart = clip.getInTimeUs();
            boolean isNeedReverse = false;

            for (ClipTiming segment : segments) {
                if (oldMediaStart < segment.getInTimeUs()) {
                    try {
                        Cut segmentCut = (Cut) cut.clone();
                        segmentCut.setTimelineStart(oldTimelineStart);
                        segmentCut.setTimelineEnd(oldTimelineStart + segment.getInTimeUs() - oldMediaStart);
                        segmentCut.setMediaStart(oldMediaStart);
                        segmentCut.setMediaEnd(segment.getInTimeUs());
                        cut.addChild(segmentCut);
                        oldTimelineStart = segmentCut.getTimelineEnd();
                    } catch (CloneNotSupportedException e) {
                        // A failed clone is only printed and that child skipped; oldTimelineStart
                        // stays where it was.
                        e.printStackTrace();
                    }
                }

                // The interval is the shift's media length; without a speed change each play takes
                // that much timeline.
                final long intervalDurationUs = segment.getOutTimeUs() - segment.getInTimeUs();
                int playIndex = 0;

                // a single speed-changed or reversed play becomes its own segment
                isNeedReverse = segment.getPlays() == 1 && (segment.isSpeedChanged() || segment.isReverse());
                if (isNeedReverse) {
                    try {
                        // A speed-changed single play uses the effective duration on the timeline
                        // while its media range stays the shift's; a reversed play instead reads
                        // media 0 to the interval length from the reversed file.
                        long duration = (segment.isSpeedChanged()) ? segment.getEffectiveDurationUs() : intervalDurationUs;

                        Cut segmentCut = (Cut) cut.clone();
                        segmentCut.setTimelineStart(oldTimelineStart);
                        segmentCut.setTimelineEnd(oldTimelineStart + duration);
                        // Reversed media is created to match the source: a VideoMedia with the
                        // clip's folded orientation when the source is video, otherwise
                        // AudioMedia.create(false).
                        if (segment.isReverse()) {
                            segmentCut.setMediaStart(0);
                            segmentCut.setMediaEnd(intervalDurationUs);
                            String reversedPath = segment.getReverseVideoPath();
                            Media media = cutCache.get(reversedPath);
                            if (media == null) {
                                final boolean isVideo = cut.getMedia() instanceof VideoMedia;
                                if (isVideo) {
                                    media = new VideoMedia();
                                } else {
                                    media = AudioMedia.create(false);
                                }
                                if (isVideo) {
                                    int orientation = clip.getOrientation() % 360;
                                    if (orientation < 0)
                                        orientation = 360 + orientation;
                                    setOrientation(media, orientation);
                                }
                                media.setPath(reversedPath);
                                cutCache.put(reversedPath, media);
                            }
                            // The reversed media gets its own stabilization path, derived from the
                            // reversed file, when the clip is stabilized.
                            applyCachePath(media, clip, segmentCut);
                            segmentCut.setMedia(media);
                        } else {
                            segmentCut.setMediaStart(segment.getInTimeUs());
                            segmentCut.setMediaEnd(segment.getOutTimeUs());
                        }
                        segmentCut.setEaseIn(segment.isEaseIn());
                        segmentCut.setEaseOut(segment.isEaseOut());
                        cut.addChild(segmentCut);
                        oldTimelineStart = segmentCut.getTimelineEnd();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    playIndex = 1; // skip one
                }

                // The loop covers the remaining plays; after a single reversed or speed-changed
                // play it runs zero times, since plays is 1.
                final int firstPlayIndex = playIndex;
                for (; playIndex < segment.getPlays(); playIndex++) {
                    try {
                        // The speed change applies to the first play unless isSpeedAtLast, and
                        // then to the last play; only that play gets the effective duration and
                        // the ease flags. Example: 3 plays, speed at last, interval 2 s, effective
                        // 4 s: the children take 2, 2 and 4 s.
                        boolean isFirstPlay = segment.isSpeedChanged() && (!segment.isSpeedAtLast() && playIndex == firstPlayIndex);
                        boolean isLastPlay = segment.isSpeedChanged() && (segment.isSpeedAtLast() && playIndex + 1 == segment.getPlays());
                        long duration = (isFirstPlay || isLastPlay) ? segment.getEffectiveDurationUs() : intervalDurationUs;

                        Cut segmentCut = (Cut) cut.clone();
                        segmentCut.setTimelineStart(oldTimelineStart);
                        segmentCut.setTimelineEnd(oldTimelineStart + duration);
                        segmentCut.setMediaStart(segment.getInTimeUs());
                        segmentCut.setMediaEnd(segment.getOutTimeUs());
                        if (isFirstPlay || isLastPlay) {
                            segmentCut.setEaseIn(segment.isEaseIn());
                            segmentCut.setEaseOut(segment.isEaseOut());
                        }
                        cut.addChild(segmentCut);
                        oldTimelineStart = segmentCut.getTimelineEnd();

                        // With isReplayWithReverse, a reversed child of interval length follows
                        // every play except the last, so 3 plays give play, reverse, play,
                        // reverse, play.
                        if (segment.isReplayWithReverse() && (playIndex + 1 != segment.getPlays())) {
                            Cut reverseCut = (Cut) cut.clone();
                            reverseCut.setTimelineStart(oldTimelineStart);
                            reverseCut.setTimelineEnd(oldTimelineStart + intervalDurationUs);
                            reverseCut.setMediaStart(0);
                            reverseCut.setMediaEnd(intervalDurationUs);
                            String reversedPath = segment.getReverseVideoPath();
                            Media media = cutCache.get(reversedPath);
                            if (media == null) {
                                final boolean isVideo = cut.getMedia() instanceof VideoMedia;
                                if (isVideo) {
                                    media = new VideoMedia();
                                } else {
                                    media = AudioMedia.create(false);
                                }
                                if (isVideo) {
                                    int orientation = clip.getOrientation() % 360;
                                    if (orientation < 0)
                                        orientation = 360 + orientation;
                                    setOrientation(media, orientation);
                                }
                                media.setPath(reversedPath);
                                cutCache.put(reversedPath, media);
                            }
                            applyCachePath(media, clip, reverseCut);
                            reverseCut.setMedia(media);
                            cut.addChild(reverseCut);
                            oldTimelineStart = reverseCut.getTimelineEnd();
                        }
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                // The running media position moves to the shift's end, so the next gap child
                // starts there.
                oldMediaStart = segment.getOutTimeUs();
            }
            // The tail from the last shift's end to the clip's out-point becomes one more plain
            // child; nothing follows it, so oldTimelineStart is not advanced.
            if (oldMediaStart < clip.getOutTimeUs()) {
                try {
                    Cut segmentCut = (Cut) cut.clone();
                    segmentCut.setTimelineStart(oldTimelineStart);
                    segmentCut.setTimelineEnd(oldTimelineStart + (clip.getOutTimeUs() - oldMediaStart));
                    segmentCut.setMediaStart(oldMediaStart);
                    segmentCut.setMediaEnd(clip.getOutTimeUs());
                    cut.addChild(segmentCut);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Children take the parent's insta-fill flag and background; the glfx effect is copied
         * only when the parent has one, and otherwise the child keeps its own.
         */
        public void copyAttributes(Cut parentCut, Cut childCut) {
            childCut.setInstaFill(parentCut.isInstaFill());
            childCut.setInstaFillBackground(parentCut.getInstaFillBackground());
            app.effect2.Effect childFilter = parentCut.getGlfxEffect();
            if (childFilter == null) {
                return;
            }
            childCut.setGlfxEffect(childFilter);
        }

        /**
         * Acts only for a stabilized parent; the child's own media is preferred, and the given
         * media is used when the child has none.
         */
        public void applyPathIfNeeded(Media orientedOldMedia, MediaClip clip, Cut parentCut, Cut childCut) {
            if (parentCut.isStabilized()) {
                applyCachePath(null != childCut.getMedia() ? childCut.getMedia() : orientedOldMedia, clip, childCut);
            }
        }

        /**
         * Centres each transition on its boundary, half its duration on each side. With no
         * previous unit, the clip's in-transition is placed around its begin. With no current
         * unit, the previous clip's out-transition is placed around its end. Between two units,
         * the previous clip's out-transition runs from the current begin minus half to the
         * previous end plus half. Example: units meeting at 5 s with a 1 s transition give 4.5–5.5
         * s. Both null returns null.
         */
        public Transition computeTransition(TimelineUnit previousUnit, TimelineUnit currentUnit) {
            if (null == previousUnit && null == currentUnit) {
                return null;
            }
            Transition tr = null;
            if (null == previousUnit) {
                MediaClip clip = (MediaClip) currentUnit.getClip();
                ClipEffect transitionEffect = clip.getInTransition();
                if (transitionEffect != null) {
                    tr = new Transition();
                    tr.setEffect(transitionEffect.effect);
                    tr.setStartTime(currentUnit.getBeginUs() - transitionEffect.getDurationUs()/2);
                    tr.setEndTime(currentUnit.getBeginUs() + transitionEffect.getDurationUs()/2);
                }
            } else if (null == currentUnit) {
                MediaClip clip = (MediaClip) previousUnit.getClip();
                ClipEffect transitionEffect = clip.getOutTransition();
                if (transitionEffect != null) {
                    tr = new Transition();
                    tr.setEffect(transitionEffect.effect);
                    tr.setStartTime(previousUnit.getEndUs() - transitionEffect.getDurationUs()/2);
                    tr.setEndTime(previousUnit.getEndUs() + transitionEffect.getDurationUs()/2);
                }
            } else {
                MediaClip previousClip = (MediaClip) previousUnit.getClip();
                ClipEffect transitionEffect = previousClip.getOutTransition();
                if (transitionEffect != null) {
                    tr = new Transition();
                    tr.setEffect(transitionEffect.effect);
                    tr.setStartTime(currentUnit.getBeginUs() - transitionEffect.getDurationUs()/2);
                    tr.setEndTime(previousUnit.getEndUs() + transitionEffect.getDurationUs()/2);
                }
            }
            return tr;
        }

        /**
         * Fills a new colour pattern from the background and attaches it to the media: the solid
         * colour comes from its colour, and the resolution and quality fields from its
         * aspect-ratio width and height.
         */
        public void applyCrop(ColorPatternMedia cpm, Background background) {
            ColorPattern cp = new ColorPattern();
            cp.setSolidColor(background.getColor());
            cp.setResolution(background.getAspectRatioWidth());
            cp.setQuality(background.getAspectRatioHeight());
            cpm.setColorPattern(cp);
        }

        /**
         * Maps only the exact angles 90, 180 and 270 to their orientations; 0 and any other value,
         * such as 45, fall to ORIENTATION_0, which is why callers fold the angle into 0..359
         * first.
         */
        public void setOrientation(Media media, int orientation) {
            Media.Orientation oOrientation = Media.Orientation.ORIENTATION_0;
            switch (orientation) {
            case 0:
            default:
                oOrientation = Media.Orientation.ORIENTATION_0;
                break;
            case 90:
                oOrientation = Media.Orientation.ORIENTATION_90;
                break;
            case 180:
                oOrientation = Media.Orientation.ORIENTATION_180;
                break;
            case 270:
                oOrientation = Media.Orientation.ORIENTATION_270;
                break;
            }
            media.setOrientation(oOrientation);
        }

    }

    /**
     * Does nothing unless the clip has stabilization and a media is given. Otherwise it derives
     * the stabilized cache file from the media's path and enables stabilization on the cut with
     * that path and the clip's cut level. The file lives under the app files base directory when
     * App.useCustomStorage is set, and under a fixed named directory otherwise.
     */
    public static void applyCachePath(Media orientedOldMedia, MediaClip clip, Cut currentCut) {
        if (!clip.hasStabilization()) {
            return;
        }
        if (null == orientedOldMedia) {
            return;
        }
        File cacheFile;
        if (App.useCustomStorage) {
            cacheFile = CacheFiles.getStabilizedFileIn(StorageDirs.getFilesBaseDir(), new File(orientedOldMedia.getPath()));
        } else {
            cacheFile = CacheFiles.getStabilizedFile("Creative Video Editing", new File(orientedOldMedia.getPath()));
        }
        CutLevelEffect sigma = clip.getStabilization();

        currentCut.enableStabilization(cacheFile.toString(), sigma.getCutLevel());
    }

    /**
     * The flag is passed on as AudioBuilder's multiAudio.
     */
    public static ClipBuilder createTrackBuilder(boolean audioTrack) {
        return new AudioBuilder(audioTrack);
    }

    public static ClipBuilder createPiPBuilder(int width, int height, boolean audioTrack) {
        return new PiPBuilder(width, height, audioTrack);
    }

    public static ClipBuilder createDefaultBuilder() {
        return new DefaultBuilder();
    }

    /**
     * Per-clip lists of the cut effects found for each adjustment. The collect methods fill them
     * during buildTimeline and the matching apply*Params methods read them. A clip's entry is
     * replaced each time the clip is built again and removed when its adjustment holder is null.
     */
    public final HashMap<MediaClip, ArrayList<Effect>> colorAdjEffects = new HashMap<>();
    public final HashMap<MediaClip, ArrayList<Effect>> skinSmoothEffects = new HashMap<>();
    public final HashMap<MediaClip, ArrayList<Effect>> hueEffects = new HashMap<>();
    public final HashMap<MediaClip, ArrayList<Effect>> sharpnessEffects = new HashMap<>();
    public final Map<MediaClip, List<Effect>> videoFxEffects = new HashMap<>();
    /**
     * Insta-fill glfx effects per clip, kept beside instaFillClips, which holds the cut list
     * buildTimeline passed in for that clip.
     */
    public final Map<MediaClip, List<app.effect2.Effect>> instaFillFilters = new HashMap<>();
    public final Map<MediaClip, List<Cut>> instaFillClips = new HashMap<>();
    /**
     * Cuts of each MediaClip that carry an ROI effect, read by applyAudioParams; the entry is
     * overwritten on every build, possibly with an empty list.
     */
    public final Map<MediaClip, List<Cut>> audioClips = new HashMap<>();
    public final Map<MediaClip, List<StabilizerGLFX>> stabilizerByClip = new HashMap<>();

    /**
     * Keeps a transition only when it exists and its effect is not the no-transition effect. Only
     * non-null neighbours go into its cut list, so the first and last transitions hold one cut.
     * Returns the add result, or false when the transition is skipped.
     */
    public final boolean addTransition(List<Transition> transitions, Transition transition, Cut preCut, Cut afterCut) {
        if (transition != null && !Transition.isNoTransition(transition.getEffect())) {
            List<Cut> list = new ArrayList<>();
            if (null != preCut) {
                list.add(preCut);
            }
            if (null != afterCut) {
                list.add(afterCut);
            }
            transition.setCuts(list);

            return transitions.add(transition);
        }
        return false;
    }

    /**
     * The clip's entry is cleared first, and each non-null slot of the effects array puts a fresh
     * list, so the clip keeps an entry when any slot is non-null.
     */
    public final void collectVideoFx(List<Cut> cutList, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder[] effects = mediaClip.getEffectsArray();
        final int effectSize = effects.length;

        videoFxEffects.remove(mediaClip);
        for (int index = 0; index < effectSize; index++) {
            if (effects[index] == null) {
                continue;
            }

            List<Effect> videoFxList = new ArrayList<>();
            // Matches by the "VideoFx" category alone, across every cut of the unit, so the
            // effects of each child are gathered.
            for (Cut cut : cutList) {
                List<Effect> effectList = cut.getEffects();
                if (null == effectList) {
                    continue;
                }

                for (Effect effectItem : effectList) {
                    if (effectItem != null && effectItem.getEffectDef() != null
                            && ("VideoFx".equals(effectItem.getEffectDef().getCategory()))) {
                        videoFxList.add(effectItem);
                    }
                }
            }
            videoFxEffects.put(mediaClip, videoFxList);
        }
    }

    /**
     * Replaces the clip's entry with the effects whose definition has category "private_" and name
     * "ColorAdj", or removes the entry when the clip has no colour adjustment.
     */
    public final void collectColorAdj(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        if (mediaClip.getColorAdj() == null) {
            colorAdjEffects.remove(mediaClip);
        } else {
            ArrayList<Effect> effectList = new ArrayList<Effect>();
            for (Cut cut : cuts) {
                List<Effect> cutEffects = cut.getEffects();
                if (cutEffects == null) {
                    continue;
                }

                for (Effect effect : cutEffects) {
                    if (effect != null && effect.getEffectDef() != null
                            && ("private_".equals(effect.getEffectDef().getCategory()))
                            && ("ColorAdj".equals(effect.getEffectDef().getName()))) {
                        effectList.add(effect);
                    }
                }
            }
            colorAdjEffects.put(mediaClip, effectList);
        }
    }

    public final void collectHue(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        // Same pattern as collectColorAdj, matching the name "Hue".
        if (mediaClip.getHue() == null) {
            hueEffects.remove(mediaClip);
        } else {
            ArrayList<Effect> effectList = new ArrayList<Effect>();
            for (Cut cut : cuts) {
                List<Effect> cutEffects = cut.getEffects();
                if (cutEffects == null) {
                    continue;
                }

                for (Effect effect : cutEffects) {
                    if (effect != null && effect.getEffectDef() != null
                            && ("private_".equals(effect.getEffectDef().getCategory()))
                            && ("Hue".equals(effect.getEffectDef().getName()))) {
                        effectList.add(effect);
                    }
                }
            }
            hueEffects.put(mediaClip, effectList);
        }
    }

    /**
     * The insta-fill effect is read from each cut's glfx effect, not its effect list, and must
     * have category "private_" and name "InstaFill". The cut list itself is stored so
     * applyInstaFillParams can later rewrite their ROI.
     */
    public final void collectInstaFill(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        if (mediaClip.getInstaFill() == null) {
            instaFillFilters.remove(mediaClip);
            instaFillClips.remove(mediaClip);
        } else {
            ArrayList<app.effect2.Effect> glfxList = new ArrayList<>();
            for (Cut cut : cuts) {
                app.effect2.Effect glfxEffect = cut.getGlfxEffect();
                if (glfxEffect == null) {
                    continue;
                }

                if ("private_".equals(glfxEffect.getCategory())
                        && ("InstaFill".equals(glfxEffect.getName()))) {
                    glfxList.add(glfxEffect);
                }
            }
            instaFillClips.put(mediaClip, cuts);
            instaFillFilters.put(mediaClip, glfxList);
        }
    }

    /**
     * Stores the unit's cuts that have an ROI effect, for applyAudioParams to refresh later.
     */
    public final void collectAudioClips(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        List<Cut> roiAudioItem = new ArrayList<>();
        for (Cut cut : cuts) {
            if (cut.getRoiEffect() == null) {
                continue;
            }

            roiAudioItem.add(cut);
        }
        audioClips.put((MediaClip) clip, roiAudioItem);
    }

    public final void collectSharpness(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        // Same pattern as collectColorAdj, matching the name "Sharpness".
        if (mediaClip.getSharpness() == null) {
            sharpnessEffects.remove(mediaClip);
        } else {
            ArrayList<Effect> effectList = new ArrayList<Effect>();
            for (Cut cut : cuts) {
                List<Effect> cutEffects = cut.getEffects();
                if (cutEffects == null) {
                    continue;
                }

                for (Effect effect : cutEffects) {
                    if (effect != null && effect.getEffectDef() != null
                            && ("private_".equals(effect.getEffectDef().getCategory()))
                            && ("Sharpness".equals(effect.getEffectDef().getName()))) {
                        effectList.add(effect);
                    }
                }
            }
            sharpnessEffects.put(mediaClip, effectList);
        }
    }

    /**
     * Same pattern as collectColorAdj, but the category matched is "Face" and the name
     * "SkinSmooth".
     */
    public final void collectSkinSmooth(List<Cut> cuts, Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        if (mediaClip.getSkinSmooth() == null) {
            skinSmoothEffects.remove(mediaClip);
        } else {
            ArrayList<Effect> effectList = new ArrayList<Effect>();
            for (Cut cut : cuts) {
                List<Effect> cutEffects = cut.getEffects();
                if (cutEffects == null) {
                    continue;
                }

                for (Effect effect : cutEffects) {
                    if (effect != null && effect.getEffectDef() != null
                            && ("Face".equals(effect.getEffectDef().getCategory()))
                            && ("SkinSmooth".equals(effect.getEffectDef().getName()))) {
                        effectList.add(effect);
                    }
                }
            }
            skinSmoothEffects.put(mediaClip, effectList);
        }
    }

    /**
     * Walks the source track in order and builds each unit with the given builder. Returns a layer
     * with the even and odd tracks plus any transitions, or null when the track is null or no unit
     * produced a cut.
     */
    public final Layer buildTimeline(Track srcTracker, ClipBuilder builder) {
        if (null == srcTracker) {
            return null;
        }

        List<Cut> trackEvenCutList = new ArrayList<Cut>();
        List<Cut> trackOddCutList = new ArrayList<Cut>();
        List<Transition> transitionList = new ArrayList<Transition>();

        TimelineUnit previousUnit = null;
        Cut previousCut = null;
        int trackIndex = 0;

        for (int index = 0; index < srcTracker.getUnitCount(); index++) {
            TimelineUnit currentUnit = srcTracker.getUnit(index);
            Clip clip = currentUnit.getClip();
            // buildClip may split the cut; its children then stand in for it on the tracks.
            Cut currentCut = builder.buildClip(currentUnit);

            // A null cut leaves previousUnit and previousCut unchanged, so the next transition
            // pairs with the last unit that did build.
            if (currentCut == null) {
                continue; // mute video or non-handled type
            }

            List<Cut> cuts = new ArrayList<>();
            // A split cut is represented only by its children, so this list always holds at least
            // one cut.
            if (currentCut.getChildren().isEmpty()) {
                cuts.add(currentCut);
            } else {
                cuts.addAll(currentCut.getChildren());
            }

            // The adjustment registries are refreshed only for video and image media; colour
            // patterns, audio and titles leave them untouched.
            Media media = currentCut.getMedia();
            if (media instanceof VideoMedia || media instanceof ImageMedia) {
                collectColorAdj(cuts, clip);
                collectSkinSmooth(cuts, clip);
                collectHue(cuts, clip);
                collectSharpness(cuts, clip);
                collectVideoFx(cuts, clip);
                collectInstaFill(cuts, clip);
                collectAudioClips(cuts, clip);
            }

            // Each unit's children are dealt in turn, so within one unit neighbouring children
            // also sit on different tracks. The count carries on from unit to unit.
            for (int i = 0; i < cuts.size(); i++) {
                Cut cut = cuts.get(i);
                // alternate the cuts between the even and odd tracks
                if (trackIndex++ % 2 == 0) {
                    trackEvenCutList.add(cut);
                } else {
                    trackOddCutList.add(cut);
                }
            }

            // apply to transition list and set for cuts
            Transition transition = builder.buildTransition(previousUnit, currentUnit);
            // The transition joins the last cut of the previous built unit to the first cut of
            // this one; on the first unit previousCut is null, so an in-transition holds only the
            // current cut.
            addTransition(transitionList, transition, previousCut, cuts.get(0));

            // previousCut is the last child, so the next transition attaches to the end of a split
            // unit, not its first piece.
            previousCut = cuts.get(cuts.size() - 1);
            previousUnit = currentUnit;
        }

        // A final call with no current unit adds the last built unit's out-transition.
        addTransition(transitionList, builder.buildTransition(previousUnit, null), previousCut, null);

        if (trackEvenCutList.size() == 0 && trackOddCutList.size() == 0) {
            return null;
        }

        app.timeline2.Track even = new app.timeline2.Track();
        app.timeline2.Track odd = new app.timeline2.Track();

        even.setCuts(trackEvenCutList);
        odd.setCuts(trackOddCutList);

        app.timeline2.Layer presentationLayer = new app.timeline2.Layer();
        presentationLayer.setTrack1(even);
        presentationLayer.setTrack2(odd);
        // The layer gets a transition list only when it is non-empty.
        if (transitionList.size() > 0) {
            presentationLayer.setTransitions(transitionList);
        }

        return presentationLayer;
    }

    /**
     * Overridable entry point that only delegates to buildTimeline.
     */
    public Layer createTimeline(Track srcTracker, ClipBuilder builder) {
        return buildTimeline(srcTracker, builder);
    }

    /**
     * Returns the first holder whose effect category is "VideoFx", or null; null slots are
     * skipped, but each non-null holder's effect is read without a check.
     */
    public final EffectHolder findVideoFx(EffectHolder[] effectHolders) {
        for (EffectHolder holder : effectHolders) {
            if (holder != null && "VideoFx".equals(holder.effect.getCategory())) {
                return holder;
            }
        }

        return null;
    }

    /**
     * Appends every adjustable parameter of the clip's VideoFx holder to each effect recorded by
     * collectVideoFx. Returns early when the clip has no such holder or nothing was recorded.
     */
    public void applyVideoFxParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder holder = findVideoFx(mediaClip.getEffectsArray());
        if (holder == null) {
            return;
        }

        List<Effect> effectList = videoFxEffects.get(mediaClip);
        if (effectList == null || effectList.isEmpty()) {
            return;
        }

        for (Effect effect : effectList) {
            List<EffectParam> params = holder.effect.getAdjustableParameters();
            for (EffectParam param : params) {
                effect.getEffectDef().addParameter(param);
            }
        }
    }

    /**
     * Copies the colour adjustment holder's parameters, looked up by the three names below, into
     * each recorded ColorAdj effect; nothing happens before collectColorAdj has recorded effects
     * for this clip.
     */
    public void applyColorAdjParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder colorAdj = mediaClip.getColorAdj();
        if (colorAdj == null) {
            return;
        }

        ArrayList<Effect> effects = colorAdjEffects.get(mediaClip);
        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (Effect effect : effects) {
            effect.getEffectDef().addParameter(colorAdj.effect.getParameter("IDS_Co_Param_Brightness_Name"));
            effect.getEffectDef().addParameter(colorAdj.effect.getParameter("IDS_Co_Param_Contrast_Name"));
            effect.getEffectDef().addParameter(colorAdj.effect.getParameter("IDS_Co_Param_Saturation_Name"));
        }
    }

    /**
     * Adds the hue holder's parameter looked up by the name below to each recorded Hue effect.
     */
    public void applyHueParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder hue = mediaClip.getHue();
        if (hue == null) {
            return;
        }

        ArrayList<Effect> effects = hueEffects.get(mediaClip);
        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (Effect effect : effects) {
            effect.getEffectDef().addParameter(hue.effect.getParameter("IDS_Vi_Param_Degree_Name"));
        }
    }

    /**
     * Adds the holder's parameter, looked up by the name below, to each recorded insta-fill glfx
     * effect. It then refreshes the begin and end ROI of each stored cut that already has an ROI
     * effect, using the clip's current ROI converted as in applyCropRange; cuts without an ROI
     * effect are left alone.
     */
    public void applyInstaFillParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder effectHolder = mediaClip.getInstaFill();
        if (effectHolder == null) {
            return;
        }

        List<app.effect2.Effect> glfxList = instaFillFilters.get(mediaClip);
        if (glfxList != null && !glfxList.isEmpty()) {
            for (app.effect2.Effect effect : glfxList) {
                effect.addParameter(effectHolder.effect.getParameter("IDS_Vi_Param_Degree_Name"));
            }
        }

        List<Cut> cuts = instaFillClips.get(mediaClip);
        if (cuts == null || cuts.isEmpty()) {
            return;
        }

        for (Cut cutItem : cuts) {
            Cut.RoiEffect roiEffect = cutItem.getRoiEffect();
            if (roiEffect == null) {
                continue;
            }
            
            // The clip's ROI is read for each cut; when it is null, that cut keeps its old ROI.
            RoiEffect roi = mediaClip.getRoi();
            if (roi == null) {
                continue;
            }
            
            RoiEffect.NormalizedRect beginNormalizedRect = roi.getBeginRoi();
            RoiEffect.NormalizedRect endNormalizedRect = roi.getEndRoi();
            Cut.RoiEffect.Roi begin = beginNormalizedRect != null ? new Cut.RoiEffect.Roi(beginNormalizedRect.toRectF()) : null;
            Cut.RoiEffect.Roi end = endNormalizedRect != null ? new Cut.RoiEffect.Roi(endNormalizedRect.toRectF()) : null;
            roiEffect.setBegin(begin);
            roiEffect.setEnd(end);
        }
    }

    /**
     * Refreshes the begin and end ROI of the cuts recorded by collectAudioClips from the clip's
     * current ROI, with the same conversion applyInstaFillParams uses.
     */
    public void applyAudioParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;

        List<Cut> cuts = audioClips.get(mediaClip);
        if (cuts == null || cuts.isEmpty()) {
            return;
        }

        for (Cut cutItem : cuts) {
            Cut.RoiEffect roiEffect = cutItem.getRoiEffect();
            if (roiEffect == null) {
                continue;
            }
            
            RoiEffect roi = mediaClip.getRoi();
            if (roi == null) {
                continue;
            }
            
            RoiEffect.NormalizedRect beginNormalizedRect = roi.getBeginRoi();
            RoiEffect.NormalizedRect endNormalizedRect = roi.getEndRoi();
            Cut.RoiEffect.Roi begin = beginNormalizedRect != null ? new Cut.RoiEffect.Roi(beginNormalizedRect.toRectF()) : null;
            Cut.RoiEffect.Roi end = endNormalizedRect != null ? new Cut.RoiEffect.Roi(endNormalizedRect.toRectF()) : null;
            roiEffect.setBegin(begin);
            roiEffect.setEnd(end);
        }
    }

    /**
     * Adds the sharpness holder's parameter, looked up by the name below, to each recorded
     * Sharpness effect.
     */
    public void applySharpnessParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder sharpness = mediaClip.getSharpness();
        if (sharpness == null) {
            return;
        }

        ArrayList<Effect> effects = sharpnessEffects.get(mediaClip);
        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (Effect effect : effects) {
            effect.getEffectDef().addParameter(sharpness.effect.getParameter("IDS_Vi_Param_Degree_Name"));
        }
    }

    /**
     * Adds the skin smooth holder's two parameters, looked up by the names below, to each recorded
     * SkinSmooth effect; like the other apply methods it finds nothing before the clip has been
     * built.
     */
    public void applySkinSmoothParams(Clip clip) {
        if (!(clip instanceof MediaClip)) {
            return;
        }

        MediaClip mediaClip = (MediaClip) clip;
        EffectHolder skinSmooth = mediaClip.getSkinSmooth();
        if (skinSmooth == null) {
            return;
        }

        ArrayList<Effect> effects = skinSmoothEffects.get(mediaClip);
        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (Effect effect : effects) {
            effect.getEffectDef().addParameter(skinSmooth.effect.getParameter("IDS_Vi_Param_ColorStrength_Name"));
            effect.getEffectDef().addParameter(skinSmooth.effect.getParameter("IDS_Vi_Param_SmoothStrength_Name"));
        }
    }

}
