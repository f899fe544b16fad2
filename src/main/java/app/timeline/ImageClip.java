/*
 * A timeline clip for pictures, videos, stickers and drawables that stores serialized source
 * metadata, picture-in-picture entries and keyframes. It turns them into parameters of a lazily
 * fetched "PInPEffect" Effect. renderAt gets that effect, then applyEffects clears its parameters
 * and re-adds flip, orientation, pip keyframes, transform keyframes and an opacity fade, in that
 * order. The pip list is filled on demand with one entry seeded from the position and pivot
 * fields, and the first pip's opacity scales every opacity keyframe. The kind of clip is derived
 * from the mime-type prefix, the path prefix and whether a background is set.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.effect2.Effect;
import app.effect2.FloatParam;
import app.effect2.PositionParam;
import app.effect.loader.EffectManager;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import d.e.a.logging.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImageClip extends Clip implements ImageSource, Track2, Logger2{
	@SerializedName("animationDurationMS") private long animationDurationMs;
	@SerializedName("animationImgList") private List<String> animationImages;
	/**
	 * When non-null, the clip can count only as an image (isImage), never as a picture, sticker or
	 * video, because those checks require a null background.
	 */
	@SerializedName("colorPattern") private Background background;

	@SerializedName("filePath") private String filePath;
	@SerializedName("keyFrames") private KeyframeMap keyframes;
	@SerializedName("mime-type") private String mimeType;
	@SerializedName("needApplyFadeIn") private boolean needApplyFadeIn;

	@SerializedName("needApplyFadeOut") private boolean needApplyFadeOut;
	@SerializedName("orientation") private int orientation;
	@SerializedName("pip") private List<PiPEffect> pips;
	@SerializedName("Hue") private EffectHolder hue;
	@SerializedName("Sharpness") private EffectHolder sharpness;
	@SerializedName("width") private int width;
	@SerializedName("height") private int height;
	

	/**
	 * Transient fields are skipped by Gson. The fade lengths default to 500000 µs, which is 0.5 s.
	 */
	public transient long fadeInDurationUs = 500000L, fadeOutDurationUs = 500000L;
	public transient float pivotX, pivotY;
	public transient float positionX, positionY;
	/**
	 * Cached by ensureFilterGraph and reused across renders; applyEffects clears its parameters
	 * each time.
	 */
	public transient Effect filterGraph;

	public ImageClip(){
		needApplyFadeIn = true;
		needApplyFadeOut = true;
		setType(8);
	}

	/**
	 * x and y become the position. All of them must be assigned
	 * before ensurePip, because ensurePip seeds the first pip from these fields.
	 */
	public ImageClip(String path, String mime, int width, int height, int orientation, float x, float y, float pivotX, float pivotY){
		this();
		filePath = path;
		mimeType = mime;
		this.width = width;
		this.height = height;
		this.orientation = orientation;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		positionX = x;
		positionY = y;
		ensurePip();
	}

	/**
	 * Adds opacity keyframes at relative positions from 0 to 1. A single full-opacity keyframe is
	 * used when neither fade is wanted, when lengthUs is under 2000000 (2 s), or when the clip is
	 * a drawable. Otherwise there are four keyframes. Every value is then scaled by the primary
	 * pip opacity.
	 */
	public final void applyFade(Effect f, ImageClip c, long lengthUs){
		List<OpacityEffect> fxs = new ArrayList<OpacityEffect>();
		int type = 0;
		boolean needFadeIn = c.needsFadeIn();
		boolean needFadeOut = c.needsFadeOut();
		if(needFadeIn || needFadeOut){
			type = 1;
		}
		boolean shortVideo = (lengthUs < 2000000L);
		if(c.isDrawable()){
			shortVideo = true;
		}
		if(type == 0 || shortVideo){
			fxs.add(new OpacityEffect(0f).setOpacity(1f));
		} else{
			// Example: lengthUs 5000000 with both fades 500000 gives fractions of 0.1. The
			// keyframes are 0 at 0, 1 at 0.1, 1 at 0.9 and 0 at 1.0; a fade that is off keeps its
			// end at 1.
			float fadeInPercentage = (1f * c.getFadeInDurationUs()) / lengthUs;
			float fadeOutPercentage = (1f * c.getFadeOutDurationUs()) / lengthUs;
			fxs.add(new OpacityEffect(0f).setOpacity(needFadeIn ? 0f : 1f));

			fxs.add(new OpacityEffect(fadeInPercentage).setOpacity(1f));
			fxs.add(new OpacityEffect(1f - fadeOutPercentage).setOpacity(1f));

			fxs.add(new OpacityEffect(1f).setOpacity(needFadeOut ? 0f : 1f));


		}
		applyOpacity(f, fxs, c.getPipOpacity());
	}

	public final void applyFlipHorizontal(Effect f, boolean flipHorizontal){
		ParameterHelper.getOrCreateStringParameter(f, "flipHorizontal").setValue(flipHorizontal);
	}

	/**
	 * Each parameter gets one keyframe per pip at the pip's position. Position, scale and opacity
	 * are added only when the matching valid flag holds, while rotation is added for every pip. A
	 * null or empty list adds nothing and logs nothing.
	 */
	public final void applyPipTransforms(Effect f, ImageClip c, List<PiPEffect> pips){
		if(pips == null || pips.isEmpty()){
			return;
		}
		logError(" Before : ");
		for (int i = 0; i < pips.size(); i++) {
			logErrorFormatted("  #%d = %s", i, pips.get(i));

		}

		PositionParam posParam = ParameterHelper.getOrCreateIntParameter(f, "position");
		for(PiPEffect pip: pips){
			if(pip.isPositionValid()){
				posParam.addKeyFrame(pip.getPosition(), pip.getX(), pip.getY());
			}
		}

		PositionParam sizeParam = ParameterHelper.getOrCreateIntParameter(f, "scale");
		for(PiPEffect pip: pips){
			if(pip.isSizeValid()){
				sizeParam.addKeyFrame(pip.getPosition(), pip.getWidth(), pip.getHeight());
			}
		}

		FloatParam rotateParam = ParameterHelper.getOrCreateFloatParameter(f, "rotate");
		for(PiPEffect pip: pips){
			// The rotation is negated before it is stored, so the effect sees the opposite sign of
			// the pip's angle.
			rotateParam.addKeyFrame(pip.getPosition(), -pip.getRotation());
		}

		FloatParam opacityParam = ParameterHelper.getOrCreateFloatParameter(f, "opacity");
		for(PiPEffect pip: pips){
			if(pip.isOpacityValid()){
				// Example: a pip opacity of 0.5 with a primary pip opacity of 0.8 gives a keyframe
				// of 0.4.
				opacityParam.addKeyFrame(pip.getPosition(), pip.getOpacity() * c.getPipOpacity());
			}
		}
		logError(" After : ");
		for (int i = 0; i < pips.size(); i++) {
			logErrorFormatted("  #%d = %s", i, pips.get(i));

		}
	}

	/**
	 * Only a non-sticker picture or video gets its orientation angle set. The sourceAspectRatio
	 * parameter is fetched and added in every case, but no value is assigned to it here.
	 */
	public final void applySourceAspect(Effect f, ImageClip c){
		FloatParam sourceAspectRatioParam = ParameterHelper.getOrCreateFloatParameter(f, "sourceAspectRatio");
		if(!c.isSticker() && (c.isPicture() || c.isVideo())){
			float w = c.getWidth();
			float h = c.getHeight();
			if(c.getOrientation() == 90){
				
			}
			applyOrientation(f, c);
		}
		f.addParameter(sourceAspectRatioParam);

	}

	/**
	 * Collects only the PiPEffect entries stored under "transform" and feeds them through
	 * applyPipTransforms, so they add keyframes to the same parameters as the pip list. A null map
	 * adds nothing.
	 */
	public final void applyTransformKeyframes(Effect f){
		if(keyframes == null){
			return;
		}
		Collection<Keyframe> frames = keyframes.getKeyframes("transform").values();
		List<PiPEffect> fxs = new ArrayList<PiPEffect>();
		for(Keyframe kf: frames){
			if(kf instanceof PiPEffect){
				fxs.add((PiPEffect) kf);
			}
		}

		applyPipTransforms(f, this, fxs);
	}

	public KeyframeMap getOrCreateKeyframes(){
		if(keyframes == null){
			keyframes = new KeyframeMap();
		}
		return keyframes;
	}

	public void setAnimationDurationMs(long ms){
		animationDurationMs = ms;
	}

	public void setAnimationImages(List<String> animationImages){
		this.animationImages = animationImages;
	}

	public void setKeyframes(KeyframeMap keyframes){
		this.keyframes = keyframes;
	}

	public void setNeedApplyFadeIn(boolean needApplyFadeIn){
		this.needApplyFadeIn = needApplyFadeIn;
	}

	public void setNeedApplyFadeOut(boolean needApplyFadeOut){
		this.needApplyFadeOut = needApplyFadeOut;
	}

	@Override
 	public String getTitle(){
 		return filePath;
 	}

	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}

	public void setOrientation(int orientation){
		this.orientation = orientation;
	}

	/**
	 * Writes to the first pip, which getPips creates if the list is empty.
	 */
	public void setPipOpacity(float opacity){
		getPrimaryPip().setOpacity(opacity);

	}

	/**
	 * Entries whose opacity is not valid are skipped; each kept value is multiplied by pipOpacity.
	 */
	public final void applyOpacity(Effect f, List<OpacityEffect> opacityList, float pipOpacity){
		FloatParam opacityParam = ParameterHelper.getOrCreateFloatParameter(f, "opacity");
		for(OpacityEffect opacity: opacityList){
			if(opacity.isOpacityValid()){
				opacityParam.addKeyFrame(opacity.getPosition(), opacity.getOpacity() * pipOpacity);
			}
		}
	}

	public final void applyOrientation(Effect f, ImageClip c){
		FloatParam paramAngle = ParameterHelper.getOrCreateFloatParameter(f, "orientationAngle");
		paramAngle.setValue(c.getOrientation());
		f.addParameter(paramAngle);
	}

	/**
	 * Runs only for a sticker whose media is an ImageMedia with at least one frame. Each frame
	 * path is set by index, and the duration is 1000 times the total ms divided by the frame count
	 * with long division. For example, 1200 ms over 4 frames gives 300000.
	 */
	public void applyAnimation(Media media){
		if(isSticker() && (media instanceof ImageMedia)){
			ImageMedia imageMedia = (ImageMedia) media;
			List<String> images = getAnimationImages();
			int images_size = images.size();
			if(images_size > 0){
				for(int i = 0; i < images_size; i++){
					imageMedia.setPath(i, images.get(i));
				}
				imageMedia.setDuration((1000 * getAnimationDurationMs() / images_size) * 1);
			}
		}
	}

	/**
	 * presentationTimeUs reaches applyFade as its lengthUs, so it decides the 2-second rule and
	 * the fade fractions.
	 */
	public void renderAt(long presentationTimeUs, boolean flipHorizontal){
		ensureFilterGraph();
		applyEffects(filterGraph, presentationTimeUs, flipHorizontal);
	}

	@Override
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}

	/**
	 * super.clone copies references. Replacing the background, the pip list and the keyframe map
	 * keeps edits to the copy off the original, while filterGraph stays shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		ImageClip copy = (ImageClip) super.clone();

		if (this.background != null) {
			copy.background = (Background) this.background.clone();
		}

		if (this.pips != null){
			copy.pips = new ArrayList<>();
			for (PiPEffect pip : this.pips){
				copy.pips.add(pip.copy());
			}
		}

		if (this.keyframes != null) {
			copy.keyframes = this.keyframes.copy();
		}
		return copy;
	}

	/**
	 * An existing non-empty list is left untouched. Otherwise one pip is added at position 0, with
	 * its position from positionX/positionY and its size from pivotX/pivotY, which are all 0 after
	 * the no-argument constructor.
	 */
	public final void ensurePip(){
		if(pips == null){
			pips = new ArrayList<>();
		}
		if(pips.isEmpty()){
			PiPEffect pip = new PiPEffect(0f);
			pip.setPosition(positionX, positionY);
			pip.setSize(pivotX, pivotY);
			pips.add(pip);
		}
	}

	public final void ensureFilterGraph(){
		if(filterGraph == null){
			filterGraph = EffectManager.getEffect("private_", "PInPEffect");
		}
	}

	/**
	 * Clearing first keeps repeated renders from stacking keyframes. The pip list, the transform
	 * keyframes and the fade all add to the same opacity parameter.
	 */
	public void applyEffects(Effect f, long presentationTimeUs, boolean flipHorizontal){
		ParameterHelper.clearParameters(f);

		applyFlipHorizontal(f, flipHorizontal);
		applySourceAspect(f, this);

		applyPipTransforms(f, this, pips);

		applyTransformKeyframes(f);

		applyFade(f, this, presentationTimeUs);
	}

	public long getAnimationDurationMs(){
		return animationDurationMs;
	}

	@Override
	public int getHeight(){
		return height;
	}

	@Override
	public int getWidth(){
		return width;
	}

	public List<String> getAnimationImages(){
		return animationImages;
	}

	/**
	 * The first matching check wins, and sticker comes before picture because a sticker mime type
	 * also starts with "image/". A drawable needs a null mime type, so it never matches the
	 * earlier checks.
	 */
	@Override
	public TrackType getType(){
		if(isSticker()){
			return TrackType.STICKER;
		}  else if(isVideo()){
			return TrackType.VIDEO;
		}  else if(isPicture()){
			return TrackType.PICTURE;
		}  else if(isDrawable()){
			return TrackType.DRAWABLE;
		}  else{
			return TrackType.OTHER;
		}
	}

	public Background getBackground(){
		return background;
	}

	public long getFadeInDurationUs(){
		return fadeInDurationUs;
	}

	public long getFadeOutDurationUs(){
		return fadeOutDurationUs;
	}

	public KeyframeMap getKeyframes(){
		return keyframes;
	}

	public String getMimeType(){
		return mimeType;
	}

	public float getPipOpacity(){
		return getPrimaryPip().getOpacity();
	}

	public int getOrientation(){
		return orientation;
	}

	/**
	 * Never empty, because getPips runs ensurePip first.
	 */
	public PiPEffect getPrimaryPip(){
		return getPips().get(0);
	}

	/**
	 * The returned list cannot be resized, but its PiPEffect entries are the live objects.
	 */
	public List<PiPEffect> getPips(){
		ensurePip();
		return Collections.unmodifiableList(pips);
	}

	public Effect getFilterGraph(){
		ensureFilterGraph();
		return filterGraph;
	}

	@Override
	public boolean isImage(){
		// Requires a background. A null mime type also qualifies, so a clip with a background and
		// no mime type counts as an image.
		return background != null && (mimeType == null || mimeType.startsWith("image/"));
	}

	public boolean isDrawable(){
		return mimeType == null && filePath != null && filePath.startsWith("drawable://");
	}

	public boolean needsFadeIn(){
		return needApplyFadeIn;
	}

	public boolean needsFadeOut(){
		return needApplyFadeOut;
	}

	public boolean isPicture(){
		return mimeType != null && mimeType.startsWith("image/") && background == null;
	}

	public boolean isSticker(){
		return mimeType != null && mimeType.startsWith("image/sticker") && background == null;
	}

	public boolean isVideo(){
		return mimeType != null && mimeType.startsWith("video/") && background == null;
	}
	
}
