/*
 * Static predicates that classify a Clip by its runtime type and, for some kinds, by a query on
 * that type. Every method starts with an instanceof test, so a null clip gives false from each of
 * them.
 */
package app.timeline;

public class ClipTypes{


	/**
	 * MediaClip is checked through ImageSource. Any other clip type gives false.
	 */
	public static boolean isImageLike(Clip x){
		if(x instanceof MediaClip){
			// A MediaClip counts only if it also implements ImageSource and reports an image;
			// otherwise the result is false.
			return isImageSource(x);
		}else if(x instanceof ImageClip){
			return ((ImageClip)x).isImage();
		}else{
			return false;
		}
	}

	public static boolean isImageSource(Clip x){
		return x instanceof ImageSource && ((ImageSource)x).isImage();
	}

	public static boolean isTransformClip(Clip x){
		return x instanceof MediaClip && ((MediaClip)x).isPhoto();
	}

	public static boolean isSubtitleClip(Clip x){
		return x instanceof EditorProject;
	}

	public static boolean isColorClip(Clip x){
		return x instanceof ParticleElement;
	}

	public static boolean isPictureClip(Clip x){
		return x instanceof ImageClip;
	}

	public static boolean isStickerClip(Clip x){
		// The isPictureClip test comes first and guarantees that the cast to ImageClip succeeds.
		return isPictureClip(x) && ((ImageClip)x).isSticker();
	}

	public static boolean isStickerOrColorClip(Clip x){
		return isStickerClip(x) || isColorClip(x);
	}

	public static boolean isGroupClip(Clip x){
		return x instanceof TextStyle;
	}

	public static boolean isEffectClip(Clip x){
		// True for a video MediaClip. isEffectOrTransform widens this to photo MediaClips too.
		return x instanceof MediaClip && ((MediaClip)x).isVideo();
	}

	public static boolean isEffectOrTransform(Clip x){
		return isEffectClip(x) || isTransformClip(x);
	}

	public static boolean isMediaClip(Clip x){
		return x instanceof MediaClip;
	}
	
}
