/*
 * Stores a background color and an aspect ratio that defaults to 16 wide by 9 high, with Gson keys
 * for each field. It supports shallow copying through clone, and its equality and hash depend on
 * the color alone.
 */
package app.timeline;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class Background implements Cloneable{
	@SerializedName("aspectRatioHeight") private int aspectRatioHeight = 9;
	@SerializedName("aspectRatioWidth") private int aspectRatioWidth = 16;
	@SerializedName("backgroundColor") private int backgroundColor;

	public Background(){
		this(Color.BLACK);
	}

	public Background(int color){
		setColor(color);
	}

	/**
	 * Returns a shallow clone. The null return can only follow a CloneNotSupportedException, which
	 * Object.clone does not throw here because the class implements Cloneable.
	 */
	public Background copy(){
		try{
			return (Background) clone();
		} catch (CloneNotSupportedException e){
			e.printStackTrace();
		}
		return null;
	}

	public int getAspectRatioHeight(){
		return aspectRatioHeight;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}

	public int getAspectRatioWidth(){
		return aspectRatioWidth;
	}

	/**
	 * Only the color is compared, so two backgrounds with different aspect ratios are equal.
	 * hashCode returns that same color, so equal objects share a hash.
	 */
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof Background))
			return false;
		Background other = (Background) obj;
		int color1 = backgroundColor;
		int color2 = other.backgroundColor;
		return color1 == color2;
	}

	@Override
	public int hashCode(){
		return backgroundColor;
	}

	public int getColor(){
		return backgroundColor;
	}

	public void setAspectRatioHeight(int height){
		aspectRatioHeight = height;
	}

	public void setAspectRatioWidth(int width){
		aspectRatioWidth = width;
	}

	public void setColor(int color){
		backgroundColor = color;
	}
	
}
