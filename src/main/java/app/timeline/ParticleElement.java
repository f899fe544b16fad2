/*
 * Timeline clip for a particle effect that stores a script path and a file path, and uses the file
 * path as its title. It reports the PARTICLE track type and takes its track size from ClipUtilsKt.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

/**
 * 粒子特效元素
 * 
 */
public class ParticleElement extends Clip implements Track2
{
	/**
	 * 脚本文件路径
	 */
	@SerializedName("scriptFilePath")
	private String scriptFilePath;
	
	/**
	 * 文件路径
	 */
	@SerializedName("filePath")
	private String filePath;
	
	@SerializedName("mime-type")
	private String mimeType;

	public ParticleElement(String scriptFilePath, String filePath)
	{
		this.setType(16);
		this.scriptFilePath = scriptFilePath;
		this.setFilePath(filePath);
	}

	@Override
	public String getTitle()
	{
		return this.filePath;
	}

	@Override
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy, so the copy shares the same path string references.
		return super.clone();
	}

	public String getScriptFilePath()
	{
		return this.scriptFilePath;
	}

	@Override
	public TrackType getType()
	{
		return TrackType.PARTICLE;
	}

	@Override
	public int getHeight()
	{
		return ClipUtilsKt.getTrackHeight(this);
	}

	@Override
	public int getWidth()
	{
		return ClipUtilsKt.getTrackWidth(this);
	}

}
