/*
 * Lets ClipTypes ask an implementing clip whether it shows an image.
 */
package app.timeline;

public interface ImageSource{
	boolean isImage();
	
}
