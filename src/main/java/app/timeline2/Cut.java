/*
 * Models one piece of media placed on a timeline. It maps a media range to a timeline range and
 * carries easing flags, rotation, InstaFill state, stabilization, an effect list and optional
 * child, neighbour and background cuts. The easing flags and both ranges feed a lazily built
 * TimeWarp. The nested RoiEffect keeps region-of-interest keyframes in a sorted map keyed by
 * normalized time and interpolates them through cached key and value arrays. It pushes every
 * keyframe into the "ROI" bounding-box parameter of a linked GLFX effect whenever its begin, end
 * or link changes. Stabilization reads the media path, media range and TimeWarp when it is
 * enabled, so those must be set before enableStabilization is called.
 */
package app.timeline2;

import android.graphics.RectF;

import app.effect2.BoundingBoxParam;
import app.text.layout.TimeWarp;
import com.torletro.stabilizer.StabilizerGLFX;
import com.torletro.stabilizer.StabilizerProcessor;
import com.google.gson.annotations.SerializedName;
import gl.render.SnapshotEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A cut of a media asset on the timeline, with its media range, effects and display properties.
 */
public class Cut implements Cloneable {
	public static final String TAG = Cut.class.getSimpleName();

	/**
	 * Region-of-interest keyframes of a cut, interpolated over normalized time and mirrored into
	 * the ROI parameter of a linked GLFX effect.
	 */
	public static class RoiEffect implements Cloneable {
		/**
		 * Rectangle given by four edges whose defaults, 0,0 to 1,1, span the full frame; Gson
		 * reads and writes the fields under the names in SerializedName.
		 */
		public static class Roi implements Cloneable {
			@SerializedName("left")
			private float left = 0.0f;

			@SerializedName("top")
			private float top = 0.0f;

			@SerializedName("right")
			private float right = 1.0f;

			@SerializedName("bottom")
			private float bottom = 1.0f;

			public Roi(float left, float top, float right, float bottom) {
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}

			/**
			 * Static accessors used by RoiEffect's interpolation and GLFX update code.
			 */
			public static float leftOf(Roi v) { return v.left; }
			public static float rightOf(Roi v) { return v.right; }
			public static float topOf(Roi v) { return v.top; }
			public static float bottomOf(Roi v) { return v.bottom; }

			@Override
			public Object clone() throws CloneNotSupportedException {
				return super.clone();
			}

			/**
			 * Compares all four edges with float ==, so two ROIs are equal only when every edge
			 * matches exactly.
			 */
			@Override
			public boolean equals(Object object) {
				boolean areEqual = false;
				if (object != null && object instanceof Roi) {
					Roi r = (Roi)object;
					areEqual = (left == r.left) && (top == r.top) && (right == r.right) && (bottom == r.bottom);
				}
				return areEqual;
			}

			/**
			 * Returns an independent copy, or null if cloning throws; the fields are plain floats,
			 * so a shallow clone is enough.
			 */
			public Roi copy() {
				Roi copied = null;
				try {
					copied = (Roi)clone();
				} catch (CloneNotSupportedException e) {
					copied = null;
				}
				return copied;
			}

			@Override
			public int hashCode() {
				return Objects.hash(left, top, right, bottom);
			}

			public float getBottom() {
				return bottom;
			}

			public float getLeft() {
				return left;
			}

			public RectF toRectF() {
				return new RectF(left, top, right, bottom);
			}

			public float getRight() {
				return right;
			}

			public float getTop() {
				return top;
			}

			public Roi(RectF roiF) {
				this.left = roiF.left;
				this.top = roiF.top;
				this.right = roiF.right;
				this.bottom = roiF.bottom;
			}

			@Override
			public String toString() {
				return "[ROI " + hashCode() + ", (" + left + ", " + top + ") (" + right + ", " + bottom + ")]";
			}
		}

		/**
		 * Gson serializes type and the keyframe map under these names; it skips the transient
		 * fields below, which are rebuilt at runtime.
		 */
		@SerializedName("type")
		private int type = 0;
		@SerializedName("ROIMap")
		private SortedMap<Float, Roi> keyframes = null;
		transient public app.effect2.Effect glfxEffect = null;  //< Reference for GLFX effect for internal use and it can be null.
		/**
		 * Snapshots of the keyframe keys and values in ascending key order, filled on first use by
		 * interpolateRoi or updateGlfxRoi and dropped by clearCache; any code that puts into
		 * keyframes must call clearCache, or these arrays no longer match the map.
		 */
		transient public Object[] cachedKeys = null;
		transient public Object[] cachedValues = null;

		public RoiEffect(Roi begin, Roi end) {
			this(0, begin, end);
		}

		/**
		 * Starts with exactly two keyframes, begin at time 0 and end at time 1; no GLFX effect is
		 * linked yet, so nothing is pushed until setGlfxEffect is called.
		 */
		public RoiEffect(int type, Roi begin, Roi end) {
			logArgs("ROIEffect(): [%d] type %d, begin %s, end %s", new Object[]{hashCode(), type, begin, end});
			this.type = type;
			keyframes = new TreeMap<>();
			keyframes.put(0.0f, begin);
			keyframes.put(1.0f, end);
		}

		/**
		 * Falls back to interpolation when no keyframe sits exactly at 0; with keys 0.25 and 1,
		 * the loop finds no lower bound and returns the ROI stored at 0.25.
		 */
		public Roi getBegin() {
			Roi v = keyframes.get(0.0f);
			return (null == v) ? interpolateRoi(0.0f) : v;
		}

		/**
		 * Same fallback at time 1; with keys 0 and 0.75, the upper bound runs past the end and the
		 * ROI stored at 0.75 is returned.
		 */
		public Roi getEnd() {
			Roi v = keyframes.get(1.0f);
			return (null == v) ? interpolateRoi(1.0f) : v;
		}

		/**
		 * Each stored Roi is copied into the clone's fresh TreeMap, so editing a clone's ROI
		 * leaves this instance untouched; the glfxEffect link is carried over by reference from
		 * super.clone.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			RoiEffect roiEffect = (RoiEffect)super.clone();
			Object[] keys = keyframes.keySet().toArray();
			Object[] values = keyframes.values().toArray();
			// The copy gets its own map so that it does not share keyframes with this instance.
			roiEffect.keyframes = new TreeMap<>();
			float key = 0.0f;
			for (int i = 0; i < keys.length; i++) {
				key = (float)keys[i];
				// Copy the properties of the ROI.
				Roi r = ((Roi) values[i]).copy();
				roiEffect.keyframes.put(key, r);
			}
			return roiEffect;
		}

		/**
		 * Linear interpolation between the two keyframes that bracket x. Outside the keyed range,
		 * the nearest end keyframe is returned as stored, not copied, and with no keyframes the
		 * result is null. Example: keys 0 → (0,0,1,1) and 1 → (0.2,0.2,0.8,0.8) with x = 0.5 give
		 * relation 0.5 and ROI (0.1,0.1,0.9,0.9).
		 */
		public Roi interpolateRoi(float x) {
			logArgs("interpolateROI(%f)", new Object[]{x});
			if (null == cachedKeys) {
				cachedKeys = keyframes.keySet().toArray();
			}
			if (null == cachedValues) {
				cachedValues = keyframes.values().toArray();
			}
			// lowerBoundIndex: last key not above x; upperBoundIndex: first key above x.
			int lowerBoundIndex = -1, upperBoundIndex = 0;
			// Walks the sorted keys, and a key equal to x becomes the lower bound. For x = 1 with
			// keys 0 and 1, the loop ends with lower 1 and upper 2, so endRoi is null and the ROI
			// stored at 1 is returned directly.
			while (upperBoundIndex < cachedKeys.length && x >= (float)cachedKeys[upperBoundIndex]) {
				lowerBoundIndex = upperBoundIndex++;
			}
			Roi beginRoi = lowerBoundIndex >= 0 ? (Roi)cachedValues[lowerBoundIndex] : null;
			Roi endRoi = upperBoundIndex < cachedKeys.length ? (Roi)cachedValues[upperBoundIndex] : null;
			if (beginRoi == null) { return endRoi; }
			if (endRoi == null) { return beginRoi; }

			// Interpolate x from the range of keys[lowerBoundIndex] to keys[upperBoundIndex] for Roi with the range of beginRoi to endRoi.
			float startKey = (float)cachedKeys[lowerBoundIndex];
			float endKey = (float)cachedKeys[upperBoundIndex];
			// The bracketing keys are distinct and ascending, and x is below endKey, so the
			// divisor is positive and relation lies in [0, 1).
			float relation = (x - startKey) / (endKey - startKey);
			float left = Roi.leftOf(beginRoi) + (Roi.leftOf(endRoi) - Roi.leftOf(beginRoi)) * relation;
			float top = Roi.topOf(beginRoi) + (Roi.topOf(endRoi) - Roi.topOf(beginRoi)) * relation;
			float right = Roi.rightOf(beginRoi) + (Roi.rightOf(endRoi) - Roi.rightOf(beginRoi)) * relation;
			float bottom = Roi.bottomOf(beginRoi) + (Roi.bottomOf(endRoi) - Roi.bottomOf(beginRoi)) * relation;
			return new Roi(left, top, right, bottom);
		}

		/**
		 * Checks type, then keyframe count, then walks both maps in sorted order, comparing each
		 * key and Roi pair; the GLFX link and caches take no part.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == null || !(object instanceof RoiEffect))
				return false;
			RoiEffect src = (RoiEffect)object;
			if (type != src.type) {
				return false;
			}
			if (keyframes.size() != src.keyframes.size()) {
				return false;
			}
			Object[] srcKeys = keyframes.keySet().toArray();
			Object[] srcValues = keyframes.values().toArray();
			Object[] dstKeys = src.keyframes.keySet().toArray();
			Object[] dstValues = src.keyframes.values().toArray();
			boolean equals = true;
			for (int i = 0; i < srcKeys.length; i++) {
				if ((float)srcKeys[i] != (float)dstKeys[i]) { equals = false; break; }
				if (!((Roi)srcValues[i]).equals((Roi)dstValues[i])) { equals = false; break; }
			}
			return equals;
		}

		/**
		 * Must follow any change to keyframes, so that the next interpolation or GLFX update
		 * rebuilds both arrays from the map.
		 */
		public final void clearCache() { cachedKeys = cachedValues = null; }

		/**
		 * Replaces the keyframe at time 0, invalidates the caches, then re-pushes every keyframe
		 * to the linked GLFX effect, if there is one.
		 */
		public void setBegin(Roi value) {
			logArgs("setBeginROI(): %s", new Object[]{value});
			keyframes.put(0.0f, value);
			clearCache();
			updateGlfxRoi();
		}

		@Override
		public int hashCode() {
			return Objects.hash(keyframes, type);
		}

		/**
		 * Counterpart of setBegin for the keyframe at time 1.
		 */
		public void setEnd(Roi value) {
			logArgs("setEndROI(): %s", new Object[]{value});
			keyframes.put(1.0f, value);
			clearCache();
			updateGlfxRoi();
		}

		/**
		 * Linking mirrors the current keyframes into the effect at once; passing null only
		 * unlinks.
		 */
		public void setGlfxEffect(app.effect2.Effect effect) {
			logArgs("setLinkedGLFX(): %s", new Object[]{effect});
			glfxEffect = effect;
			updateGlfxRoi();
		}

		/**
		 * Looks up the effect's "ROI" parameter, creating a full-frame BoundingBoxParam and adding
		 * it to the effect when absent. It then adds one keyframe per stored ROI at the same time
		 * key. With an empty map it adds full-frame keyframes at 0 and 1 instead.
		 */
		public final void updateGlfxRoi() {
			if (null == glfxEffect) {
				return;
			}
			logArgs("updateGLGXROI()", new Object[0]);
			BoundingBoxParam param = (BoundingBoxParam)glfxEffect.getParameter("ROI");
			if (param == null) {
				logArgs("updateGLGXROI(), create ROI param", new Object[0]);
				param = new BoundingBoxParam(0.0f, 0.0f, 1.0f, 1.0f);
				param.setName("ROI");
				glfxEffect.addParameter(param);
			}
			if (keyframes.size() <= 0) {
				logArgs("updateGLGXROI(), set default ROIs", new Object[0]);
//			set 2 default keyframes.
				param.addKeyframe(0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
				param.addKeyframe(1.0f, 0.0f, 0.0f, 1.0f, 1.0f);
				return;
			}
			if (null == cachedKeys) {
				cachedKeys = keyframes.keySet().toArray();
			}
			if (null == cachedValues) {
				cachedValues = keyframes.values().toArray();
			}
			for (int i = 0; i < cachedKeys.length; i++) {
				float time = (float) cachedKeys[i];
				Roi roi = (Roi) cachedValues[i];
				logArgs("updateGLGXROI(), set ROI %f: (%f, %f) ~ (%f, %f)", new Object[]{time,
						Roi.leftOf(roi), Roi.topOf(roi), Roi.rightOf(roi), Roi.bottomOf(roi)});
				param.addKeyframe(time, Roi.leftOf(roi), Roi.topOf(roi), Roi.rightOf(roi), Roi.bottomOf(roi));
			}
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder().append("[ROIEffect " ).append(hashCode());
			if (keyframes.size() > 0) {
				Object[] keys = keyframes.keySet().toArray();
				Object[] values = keyframes.values().toArray();
				for (int i = 0; i < keys.length; i++) {
					result.append(", {" + (float) keys[i] + ": " + (Roi) values[i] + "}");
				}
			}
			return result.append("]").toString();
		}
	}

	/**
	 * Rotation chosen by the user, encoded as degrees plus 2 when horizontally flipped; for
	 * example, 92 means flipped and rotated 90 degrees.
	 */
	public enum UserRotation {
		USER_ROTATION_0(0),
		USER_ROTATION_90(90),
		USER_ROTATION_180(180),
		USER_ROTATION_270(270),
		USER_ROTATION_H_FLIP_0(2),
		USER_ROTATION_H_FLIP_90(90+2),
		USER_ROTATION_H_FLIP_180(180+2),
		USER_ROTATION_H_FLIP_270(270+2),
		;
		public final int degreeEncoded;
		public final int flipType;
		public final int degree;

		/**
		 * Splits the code with % 10: for 272, flipType is 2 and degree is 270, while plain
		 * rotations give flipType 0. This works because every degree here is a multiple of 10.
		 */
		UserRotation(int encoded) {
			degreeEncoded = encoded;
			flipType = encoded % 10;
			degree = encoded - flipType;
		}

		public int getDegree() {
			return degree;
		}

		public int getFlipType() { return flipType; }

		/**
		 * Maps a stored code back to a constant; the default label falls into the 0 case, so an
		 * unknown value such as 45 yields USER_ROTATION_0, never null.
		 */
		public static UserRotation fromEncoded(int encoded) {
			UserRotation primitive = null;
			switch (encoded) {
				default:
				case 0: primitive = USER_ROTATION_0; break;
				case 90: primitive = USER_ROTATION_90; break;
				case 180: primitive = USER_ROTATION_180; break;
				case 270: primitive = USER_ROTATION_270; break;
				case 2: primitive = USER_ROTATION_H_FLIP_0; break;
				case 90+2: primitive = USER_ROTATION_H_FLIP_90; break;
				case 180+2: primitive = USER_ROTATION_H_FLIP_180; break;
				case 270+2: primitive = USER_ROTATION_H_FLIP_270; break;
			}
			return primitive;
		}

		@Override
		public String toString() {
			return "{" +
					"degreeEncoded:" + degreeEncoded +
					",degree:" + degree +
					",flipType:" + flipType +
					'}';
		}
	}

	/**
	 * Media times stay at -1 until they are set; timeline times start at 0.
	 */
	public long mediaStart = -1, mediaEnd = -1;
	public long timelineStart, timelineEnd;
	public boolean easeIn = false, easeOut = false;
	public boolean instaFill = false;
	public boolean frozen = false;
	/**
	 * Kept within 0 to 9 by setKenBurnsOption.
	 */
	public int kenBurnsOption = 0;
	/** effect list in the cut */
	public List<Effect> effects;
	public boolean stabilized = false;  //< Whether stabilization is enabled.
	public StabilizerGLFX stabilizer = null;  //< StabilizerGLFX processor to collaborate with stabilization_data_file.
	public final List<Cut> children = new ArrayList<>();  //< Group of Cuts as its children.
	public Media media;
	public TimeWarp kenBurns = null;  ///< Built lazily from the media range and easing.
	/**
	 * Exposed by getGlfxEffect only while InstaFill blur or an InstaFill background is active.
	 */
	public app.effect2.Effect glfxEffect = null;
	public Media instaFillBackground = null;
	public CutBackground background = null;
	public boolean locked;
	public UserRotation rotation = UserRotation.USER_ROTATION_0;  //< Default rotation is 0.
	public Cut previous;
	public Cut next;
	public RoiEffect roiEffect = null;
	public SnapshotEffect effectSettings = null;
	public Effect timelineEffect = null;

	/**
	 * Passes the array straight through as log's varargs, so it is not wrapped as a single
	 * element.
	 */
	public static void logArgs(String key, Object[] args) {
		log(key, args);
	}

	public static void log(String key, Object... args) {
	}

	public long getTimelineStart() { return timelineStart; }

	/**
	 * Built once from the media range, easing flags and timeline duration current at the first
	 * call; later changes to those fields do not reach an existing TimeWarp. Example: a timeline
	 * of 1000 to 4000 gives duration 3000.
	 */
	public TimeWarp getKenBurns() {
		if (null == kenBurns) {
			kenBurns = new TimeWarp(mediaStart, mediaEnd, easeIn, easeOut);
			kenBurns.setDuration(getTimelineEnd() - getTimelineStart());
		}
		return kenBurns;
	}

	public UserRotation getRotation() {
		return rotation;
	}

	public boolean isEaseIn() {
		return easeIn;
	}

	public boolean isEaseOut() {
		return easeOut;
	}

	public boolean isInstaFill() {
		return instaFill;
	}

	/**
	 * True when either InstaFill mode is on, the same test getGlfxEffect uses before exposing
	 * glfxEffect.
	 */
	public boolean usesInstaFill() {
		return instaFill || instaFillBackground != null;
	}

	public boolean isFrozen() { return frozen; }

	public boolean isLocked() { return locked; }

	public boolean isStabilized() {
		return stabilized;
	}

	/**
	 * Clears the media object, which clones of this cut share.
	 */
	public void release() {
		if (null != media) {
			media.clear();
		}
	}

	public void setEaseIn(boolean easeIn) {
		this.easeIn = easeIn;
	}

	public void setEaseOut(boolean easeOut) {
		this.easeOut = easeOut;
	}

	public void setEffects(List<Effect> newEffects) { this.effects = newEffects; }

	public void setTimelineEnd(long timelineEnd) {
		this.timelineEnd = timelineEnd;
	}

	public void setInstaFillBackground(Media media) {
		this.instaFillBackground = media;
	}

	public void setInstaFill(boolean newMode) {
		this.instaFill = newMode;
	}

	public void setGlfxEffect(app.effect2.Effect glfxEffect) {
		this.glfxEffect = glfxEffect;
	}

	public void setFrozen(boolean enable) { this.frozen = enable; }

	/**
	 * Out-of-range values such as 12 or -1 are logged and ignored, so the previous option is kept.
	 */
	public void setKenBurnsOption(int option) {
		// Valid options are 0 to 9.
		if (option <= 9 && option >= 0) {
			kenBurnsOption = option;
		}
		else {
			log("Wrong ken burns option");
		}
	}

	public void addChild(Cut newChild) { children.add(newChild); }

	public void setLocked(boolean enable) { locked = enable; }

	/**
	 * Shallow copy through Object.clone, followed by deep copies of the effect list (each Effect
	 * through copy()) and the ROI effect. The children list, media, stabilizer, kenBurns, timeline
	 * effect and previous and next links stay shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Cut cutCopied = (Cut)super.clone();
		// Copy all fundamental fields and link the referenced objects contained into the new instance.
		// Copy the effect list to new instance.
		if (null != effects) {
			cutCopied.effects = new ArrayList<>(effects.size());
			for (Effect section : effects) {
				cutCopied.effects.add(section.copy());
			}
		}
		// Copy ROI effect.
		if (null != roiEffect) {
			cutCopied.roiEffect = (RoiEffect)roiEffect.clone();
		}
		return cutCopied;
	}

	public void setBackground(CutBackground backgroundCut) {
		background = backgroundCut;
	}

	public void setMediaStart(long start) {
		this.mediaStart = start;
	}

	public void setMediaEnd(long end) {
		this.mediaEnd = end;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	/**
	 * Produces indented debug lines, two dots per level (level 2 gives "...."), closed by an end
	 * marker; each effect appends its own lines at level + 1. Expects media to be set, and
	 * stabilizer too when stabilized is true.
	 */
	public List<String> describe(int level) {
		List<String> descriptions = new ArrayList<>();
		String prefix = "";
		for (int i = 0; i < level; i++) { prefix += ".."; }
		descriptions.add(prefix + "[Cut " + this.hashCode() + ", Media=" + media + ", TimelineTime " + getTimelineStart() + " ~ " + getTimelineEnd() +
				", MediaTime " + getMediaStart() + " ~ " + getMediaEnd() + "]\n");
		descriptions.add(prefix + "[Cut " + this.hashCode() + ", mediaPath " + media.getPath() + "]\n");
		descriptions.add(prefix + "[Cut " + this.hashCode() + ", ease in " + easeIn + ", ease out " + easeOut + "]\n");
		descriptions.add(prefix + "[Cut " + this.hashCode() + ", rotation  " + rotation + "]\n");
		if (stabilized) {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", stabilization " + stabilizer + ", data file " + stabilizer.getStabilizationDataFileName() + "]\n");
		}
		if (roiEffect != null) {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", ROIEffect " + roiEffect + "]\n");
		}
		if (instaFill) {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", InstaFill Blur enabled]\n");
		}
		if (instaFillBackground != null) {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", InstaFill background=" + instaFillBackground + "]\n");
		}
		if (null != effects) {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", Effect count " + effects.size() + "]\n");
			for (int i = 0; i < effects.size(); i++) {
				Effect section = effects.get(i);
				descriptions.addAll(section.describe(level + 1));
			}
		}
		else {
			descriptions.add(prefix + "[Cut " + this.hashCode() + ", null EffectList]\n");
		}
		descriptions.add(prefix + "[Cut " + this.hashCode() + ", end]\n");
		return descriptions;
	}

	public void setPrevious(Cut previous) { this.previous = previous; }

	public void setRoiEffect(RoiEffect roiEffect) {
		this.roiEffect = roiEffect;
		log("setROIEffect(): %s", roiEffect);
	}

	public List<Cut> getChildren() { return children; }

	public void setNext(Cut nextCut) { this.next = nextCut; }

	/**
	 * Asks StabilizerProcessor whether the data file suits this media path and media range. If so,
	 * it builds a StabilizerGLFX tied to the cut's TimeWarp; if not, it turns stabilization off
	 * and drops any earlier stabilizer. The timeline range should already be set, because
	 * getKenBurns fixes it into the TimeWarp.
	 */
	public void enableStabilization(String filePath, int orientation) {
		if (StabilizerProcessor.querySuitableDataFile(media.getPath(), filePath, mediaStart, mediaEnd)) {
			stabilized = true;
			stabilizer = new StabilizerGLFX(filePath, orientation, -1.0f, getKenBurns(), false);
		}
		else {
			stabilized = false;
			stabilizer = null;
		}
	}

	public List<Effect> getEffects() {
		return effects;
	}

	/**
	 * For example, -500 is stored as 0.
	 */
	public void setTimelineStart(long start) {
		// Keep timeStart non-negative number.
		timelineStart = Math.max(start, 0);
	}

	public long getTimelineEnd() { return timelineEnd; }

	public void setRotation(UserRotation degree) { this.rotation = degree; }

	public long getMediaStart() { return mediaStart; }

	public long getMediaEnd() { return mediaEnd; }

	public Media getMedia() { return media; }

	public Media getInstaFillBackground() {
		return instaFillBackground;
	}

	public CutBackground getBackground() {
		return background;
	}

	/**
	 * Returns null while stabilization is off, even if the field still holds a processor.
	 */
	public StabilizerGLFX getStabilizer() {
		return stabilized ? stabilizer : null;
	}

	public Cut getPrevious() { return previous; }

	public final RoiEffect getRoiEffect() { return roiEffect; }

	public Cut getNext() { return next; }

	/**
	 * @return the GLFX effect while InstaFill blur or an InstaFill background is in use, otherwise null.
	 */
	public app.effect2.Effect getGlfxEffect() {
		return (instaFill || instaFillBackground != null) ? glfxEffect : null;
	}

	public int getKenBurnsOption() {
		return kenBurnsOption;
	}

	/**
	 * Built only when createEffect is true. The first such call wraps effectSettings, created if
	 * missing, with the current timeline range; later calls return that same instance. Returns
	 * null while createEffect is false and nothing has been built.
	 */
	public Effect getTimelineEffect() {
		if (null == timelineEffect && createEffect) {
			timelineEffect = new Effect();
			if (null == effectSettings) {
				effectSettings = new SnapshotEffect();
			}
			timelineEffect.setEffectDef(effectSettings);
			timelineEffect.setStartTime(timelineStart);
			timelineEffect.setEndTime(timelineEnd);
		}
		return timelineEffect;
	}

	/**
	 * Returns the previous cut only when it holds the very same Media instance (a reference
	 * comparison); with a different media or no previous cut, it returns this cut.
	 */
	public Cut getPreviousSameMedia() {
		Cut previousCut = getPrevious();
		return previousCut == null || getMedia() != previousCut.getMedia() ? this : previousCut;
	}

	public boolean createEffect = false;  //< NOT to create timeline effect if this field is set false as default.

	/**
	 * One-line summary that dereferences media, so media must be set.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append("[Cut ").append(hashCode()).append(", Media=")
				.append(this.media.getFileName()).append(", TimelineTime ").append(this.timelineStart).append(" ~ ").append(this.timelineEnd)
				.append(", MediaTime ").append(this.mediaStart).append(" ~ ").append(this.mediaEnd)
				.append("]");
		return result.toString();
	}
}
