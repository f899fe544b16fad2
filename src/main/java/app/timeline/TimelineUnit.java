/*
 * Places a Clip on the timeline between a begin and an end time in microseconds, with fade
 * lengths, repeat, user rotation, volume and mute, each under a Gson key. clone copies the fields
 * and gives the copy its own clone of the clip, and copy wraps clone and returns null only when
 * cloning fails. The time-formatting methods hand this unit to TimeFormatter.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.core.TimeFormatter;
import app.flyer.base.FlyerService;
import app.image.MathUtils;

public class TimelineUnit implements Cloneable, FlyerService{ @SerializedName("beginUs")
	private long beginUs;
	@SerializedName("endUs")
	private long endUs;
	@SerializedName("fadeInDurationUs")
	private long fadeInDurationUs = 0L;
	@SerializedName("fadeOutDurationUs")
	private long fadeOutDurationUs = 0L;
	@SerializedName("isRepeat")
	private boolean repeat = false;

	// Media source
	@SerializedName("timelineClip")
	private Clip clip;

	@SerializedName("UserRotate")
	private int rotation = 0;
	@SerializedName("volume")
	private float volume = 1.0f;
	@SerializedName("isMute")
	private boolean muted = false;

	public void setClip(Clip clip){
		this.clip = clip;
	}

	public void setRotation(int rotation){
		// Java's remainder keeps the sign. For example, 450 becomes 90, 720 becomes 0 and -90
		// stays -90.
		rotation = rotation % 360;
		this.rotation = rotation;

	}

	public void setVolume(float volume){
		// The value passes through MathUtils.clampFloat with bounds 0.0 and 2.0 before it is
		// stored. These bounds differ from Track.setVolume, which uses 0.0 and 1.0.
		float clampedVolume = MathUtils.clampFloat(volume, 0.0f, 2.0f);
		this.volume = clampedVolume;
	}

	/**
	 * super.clone cannot fail for a Cloneable class, so a null result can only come from the
	 * clip's own clone throwing.
	 */
	public TimelineUnit copy(){
		try{
			return (TimelineUnit) clone();
		} catch (CloneNotSupportedException e){
			e.printStackTrace();
		}
		return null;
	}

	public long getBeginUs(){
		return beginUs;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		TimelineUnit unit = (TimelineUnit) super.clone();
		if(clip != null){
			// Without this, the copy and the original would share one clip, and edits to one would
			// show in the other.
			unit.clip = (Clip) clip.clone();
		}
		return unit;
	}

	public long getEndUs(){
		return endUs;
	}

	public long getFadeInDurationUs(){
		return fadeInDurationUs;
	}

	public long getFadeOutDurationUs(){
		return fadeOutDurationUs;
	}

	public boolean isRepeat(){
		return repeat;
	}

	public long getDurationUs(){
		// There is no ordering check, so an end before the begin gives a negative duration.
		return getEndUs() - getBeginUs();
	}

	public Clip getClip(){
		return clip;
	}

	public int getRotation(){
		return rotation;
	}

	public float getVolume(){
		return volume;
	}

	public boolean isMuted(){
		return muted;
	}

	public void setBeginUs(long newBeginUs){
		this.beginUs = newBeginUs;
	}

	public void setEndUs(long newEndUs){
		this.endUs = newEndUs;
	}

	public void setFadeInDurationUs(long fadeInDurationUs){
		this.fadeInDurationUs = fadeInDurationUs;
	}

	public void setFadeOutDurationUs(long fadeOutDurationUs){
		this.fadeOutDurationUs = fadeOutDurationUs;
	}

	public void setRepeat(boolean repeat){
		this.repeat = repeat;
	}

	public void setMuted(boolean muted){
		this.muted = muted;
	}

	@Override
	public String toString(){
		// Both times are formatted through formatMillis, and the clip is shown through its own
		// toString.
		return "TimelineUnit{mBeginUs=" + formatMillis(beginUs) + ", mEndUs=" + formatMillis(endUs) + ", mTimelineClip=" + clip + '}';
	}

	// TimeFormat (through FlyerService): each method passes this unit to TimeFormatter, as Clip does.

	@Override
	public String formatHms(long timeMs){
		return TimeFormatter.formatHms(this, timeMs);
	}

	@Override
	public String formatMinSec(long timeMs){
		return TimeFormatter.formatMinSec(this, timeMs);
	}

	@Override
	public String formatMinSecTenth(long timeMs){
		return TimeFormatter.formatMinSecTenth(this, timeMs);
	}

	@Override
	public String formatMillis(long timeMs){
		return TimeFormatter.formatMillis(this, timeMs);
	}

	@Override
	public int toSeconds(long timeMs){
		return TimeFormatter.toSeconds(this, timeMs);
	}
}
