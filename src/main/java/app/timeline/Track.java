/*
 * Holds a list of TimelineUnits along with a type code, a mute flag and a volume. Index-based
 * reads and removals return null for an out-of-range index instead of throwing. The end time is
 * taken from the unit that is last in list order.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.image.MathUtils;

import java.util.ArrayList;

public class Track{
	@SerializedName("isMute")
	private boolean muted;
	@SerializedName("timelineUnit")
	private final ArrayList<TimelineUnit> timelineUnits;
	@SerializedName("type")
	private final int trackType;
	@SerializedName("volume")
	private float volume;

	public Track(int type){
		muted = false;
		trackType = type;
		// A type 2 track starts at half volume, and every other type starts at full volume.
		volume = trackType == 2 ? 0.5f : 1.0f;
		timelineUnits = new ArrayList<TimelineUnit>();
	}

	public void insertUnit(TimelineUnit unit, int pos){
		// pos passes through MathUtils.clampInt with bounds 0 and the current size, the range
		// ArrayList.add accepts. For example, with 3 units, 3 appends at the end.
		int clampedPos = MathUtils.clampInt(pos, 0, timelineUnits.size());
		timelineUnits.add(clampedPos, unit);
	}

	public void clearUnits(){
		timelineUnits.clear();
	}

	public boolean containsUnit(TimelineUnit unit){
		// A null unit gives false. TimelineUnit does not override equals, so contains matches the
		// same instance.
		return unit != null && timelineUnits.contains(unit);
	}

	public TimelineUnit getUnit(int unitIndex){
		return unitIndex >= 0 && unitIndex < timelineUnits.size() ?
				timelineUnits.get(unitIndex) : null;
	}

	public int getUnitCount(){
		return timelineUnits.size();
	}

	public long getEndUs(){
		long endUs = 0;
		if(timelineUnits.size() > 0){
			// The last unit in list order is used, not the largest end time, and an empty track
			// gives 0.
			endUs = timelineUnits.get(timelineUnits.size() - 1).getEndUs();
		}
		return endUs;
	}

	public int getType(){
		return trackType;
	}

	public float getVolume(){
		return volume;
	}

	public boolean isSticker(){
		return hasType(4);
	}

	public boolean isVideo(){
		return hasType(1);
	}

	public boolean isMuted(){
		return muted;
	}

	public boolean hasType(int mask){
		// Tests for exact equality, not bits, so a type of 5 matches neither isSticker (4) nor
		// isVideo (1).
		return getType() == mask;
	}

	public TimelineUnit removeUnitAt(int unitIndex){
		return unitIndex >= 0 && unitIndex < timelineUnits.size() ?
				timelineUnits.remove(unitIndex) : null;
	}

	public boolean removeUnit(TimelineUnit unit){

		// Removes the first occurrence of this exact instance and reports whether one was found.
		return timelineUnits.remove(unit);
	}

	public void setVolume(float volume){
		// The value passes through MathUtils.clampFloat with bounds 0.0 and 1.0.
		float clampedVolume = MathUtils.clampFloat(volume, 0.0f, 1.0f);
		this.volume = clampedVolume;
	}
	
}
