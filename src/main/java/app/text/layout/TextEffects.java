/*
 * Renders title text and its decorations into ARGB_8888 bitmaps: a shadow smeared from an alpha
 * buffer, shaped backdrops sized from the text bounds, white coverage masks, and face, border and
 * second-border layers drawn either from a string through a TextPaint or from a glyph Path. The
 * two layer builders call the matching border builder, then composite face, border and second
 * border into a BitmapLayers, using per-layer alpha and DST_OUT cuts. Every text and path variant
 * follows the same rule: bounds, baseline and stroke widths are multiplied by the scale before
 * drawing, and a positive text space shifts glyphs left by half of pixelSize times textSpace. Fill
 * colours come from a TitleColor. One colour is used directly, no colours gives white, and several
 * colours give a shader: createLinearGradient when gradType is -1, otherwise
 * createTwoColorGradient.
 */
package app.text.layout;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;

import app.title.TitleData.TitleColor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class TextEffects {
	/**
	 * Tag passed to Log.e by logError and saveBitmapToDownloads.
	 */
	public static final String LOG_TAG = "a";
	
	///////////////////////////////////		Shadow		////////////////////////////////////

	/**
	 * 
	 * @param shadowBase The alpha buffer which shadow will be created based on
	 * @param baseW Width of shadowBase
	 * @param baseH Height of shadowBase
	 * @param shadowColor The color of Shadow
	 * @param shadowDistance The distance between the text and shadow
	 * @param shadowDirection The direction from text's center to the Shadow's center
	 * @param shadowBlurRadius The blur radius
	 * @param isFillEnabled If true, shadowDistance are filled by shadow. So blur radius will be applied along each side of shadowDistance. 
	 * 	If isFillEnabled is false, blurRadius minus absolute value of shadowDistance will be applay to shadow.
	 * @param opacity 0.0f ~ 1.0f
	 * @return PositionedBitmap contains offset and shadow's distance from center
	 */
	public static PositionedBitmap createShadowBitmap(Bitmap shadowBase, int baseW, int baseH, int shadowColor,
		float shadowDistance, int shadowDirection, float shadowBlurRadius, boolean isFillEnabled, float opacity ) {
		// Builds a bitmap big enough to hold the base buffer at its distance plus blur padding,
		// draws one copy of the base (or a run of copies in fill mode), then recolours every
		// covered pixel with shadowColor. The returned offset places the bitmap so that the shadow
		// lands at (distanceX, distanceY) from the text origin.
		debugLog( "createShadowBitmap, distance: %f, fillShadow: %b, blurRadius %f, opacity: %d", shadowDistance, isFillEnabled, shadowBlurRadius, (int)(255.0f * opacity) );
		// The direction is converted to x/y components, e.g. distance 10 at direction 90 gives
		// roughly (10, 0) and at 180 roughly (0, -10).
		float[] distances = getDistanceOfDirection( shadowDistance, shadowDirection );
		float distanceX = distances[0], distanceY = distances[1];
		float blurOffsetX = 0.0f, blurOffsetY = 0.0f;
		// In fill mode the full blur radius is reserved on the far side. Otherwise only the part
		// of the radius that the distance does not already cover is reserved: radius 6 with
		// |distanceX| 4 gives blurOffsetX 2, and with |distanceX| 8 gives 0.
		if ( isFillEnabled ) {
			blurOffsetX = blurOffsetY = shadowBlurRadius;
		} else {
			if ( shadowBlurRadius > Math.abs(distanceX) )
				blurOffsetX = shadowBlurRadius - Math.abs(distanceX);
			if ( shadowBlurRadius > Math.abs(distanceY) )
				blurOffsetY = shadowBlurRadius - Math.abs(distanceY);
		}
		// Width is the base width plus |distanceX|, the radius and the extra blur offset, rounded
		// up. With baseW 100, distanceX -4, radius 6 and blurOffsetX 2 this gives 100 + ceil(12) =
		// 112.
		int shadowW = baseW + (int)Math.ceil(Math.abs(distanceX) + shadowBlurRadius + blurOffsetX );
		int shadowH = baseH + (int)Math.ceil(Math.abs(distanceY) + shadowBlurRadius + blurOffsetY );
		// A negative distance would push the copy left of or above the bitmap, so the copy is
		// shifted right or down by that amount instead. distanceX -4 gives shadowOffsetX 4, and
		// any positive distance gives 0.
		float shadowOffsetX = - Math.min( distanceX, 0 ), shadowOffsetY = -Math.min( distanceY, 0 );
		
		// Opacity maps to an alpha byte with truncation, so 0.5 gives 127 and 1.0 gives 255.
		int shadowEffectAlpha = (int)(255 * opacity );
		
		if ( null != shadowBase )
			debugLog( "  shadowBase size %dx%d", shadowBase.getWidth(), shadowBase.getHeight() );
		else
			debugLog( "  shadowBase null" );
		debugLog( "  srcBmp size %dx%d", baseW, baseH );
		debugLog( "  size %dx%d, distance (%f, %f), offset (%f, %f), blurOffset (%f, %f)", shadowW, shadowH, distanceX, distanceY, shadowOffsetX, shadowOffsetY, blurOffsetX, blurOffsetY );
		// The bitmap is allocated even when shadowBase is null. In that case it stays fully
		// transparent and only the placement data is meaningful.
		Bitmap shadow = Bitmap.createBitmap( shadowW, shadowH, Config.ARGB_8888 );
		if ( null != shadowBase ) {
			Canvas canvas = new Canvas( shadow );
			Paint shadowPaint = new Paint();
			if ( isFillEnabled ) {
				// Need multiple times of drawing to fill whole shadow distance .... 
				int drawTimes = Math.round(Math.max(Math.abs(distanceX), Math.abs(distanceY)));
				// Zero distance needs only one copy, and dividing by drawTimes below would
				// otherwise divide by zero.
				if ( 0 == drawTimes ) {
					debugLog( "  fillShadow with 0 steps" );
					canvas.drawBitmap( shadowBase, shadowOffsetX + blurOffsetX + distanceX, shadowOffsetY + blurOffsetY + distanceY, shadowPaint );
				} else {
					// The stride between copies follows the blur radius, clamped to 1..4 pixels:
					// radius 10 gives 4, 0.5 gives 1 and 2.6 gives 3. A radius of 0 keeps the
					// stride at 1, so a copy is drawn every pixel.
					int stepX = 1, stepY = 1;
					int stepDistance = 1;
					if ( shadowBlurRadius > 0 ) {
						if ( shadowBlurRadius > 4 )
							stepDistance = 4;
						else if ( shadowBlurRadius < 1 )
							stepDistance = 1;
						else
							stepDistance = Math.round(shadowBlurRadius);
						stepX = stepDistance;
						stepY = stepDistance;
					}
					// Each iteration moves the copy back toward the text by stride/drawTimes of
					// the distance. With distanceX 8, drawTimes 8 and stride 4, drawStepX is -4:
					// the loop draws at x offsets 8 and 4, and the final draw below adds 0.
					float drawStepX = - (float)distanceX * (float)stepX / (float)drawTimes;
					float drawStepY = - (float)stepY * (float)distanceY / (float)drawTimes;
					debugLog( "  fillShadow with %d steps, stepDistance %d, stepDistance (%f, %f)", drawTimes, stepDistance, drawStepX, drawStepY );
					
					float drawOffsetX = distanceX;
					float drawOffsetY = distanceY;
					long startTime = System.nanoTime();
					// Copies are drawn from the full distance toward the origin, and i advances by
					// the stride, so about drawTimes/stride copies are drawn before the last one.
					for ( int i=0; i<drawTimes; i+=stepDistance ) {
						debugLog( "  draw Shadow at (%f, %f), step %d/%d", shadowOffsetX + blurOffsetX + drawOffsetX, shadowOffsetY + blurOffsetY + drawOffsetY, i, drawTimes );
						canvas.drawBitmap( shadowBase, shadowOffsetX + blurOffsetX + drawOffsetX, shadowOffsetY + blurOffsetY + drawOffsetY, shadowPaint );
						drawOffsetX += drawStepX;
						drawOffsetY += drawStepY;
					}
					debugLog( "  draw last Shadow at (%f, %f)", shadowOffsetX + blurOffsetX, shadowOffsetY + blurOffsetY );
					// The closing copy sits exactly at the text position, so the smear always
					// reaches from the text to the full distance even when the stride skips the
					// last step.
					canvas.drawBitmap( shadowBase, shadowOffsetX + blurOffsetX, shadowOffsetY + blurOffsetY, shadowPaint );
					long endTime = System.nanoTime(); 
					debugLog( "  fillShadow, done with time %d ms", (endTime - startTime) / 1000000 );
				}
			} // end of fillShadow
			else {
				// Without fill a single copy is drawn at the full distance.
				canvas.drawBitmap( shadowBase, shadowOffsetX + blurOffsetX + distanceX, shadowOffsetY + blurOffsetY + distanceY, shadowPaint );
			}
			// override the all pixels to shadow color, but transparency is determined by original pixel's alpha. 
			canvas.drawColor( (shadowEffectAlpha << 24) | (shadowColor & 0x00FFFFFF), Mode.SRC_IN );
			// No blur filter is drawn by this method. A positive radius only enlarges the bitmap
			// and is reported through logError.
			if ( shadowBlurRadius > 0 )
				logError( "createShadowBitmap, blurRadius %f is not 0", shadowBlurRadius );
		}
		// The offset is the negative of the padding in front of the copy. With distanceX -4 and
		// blurOffsetX 2 the offset is -6 and the copy sits at x = 4 + 2 - 4 = 2 inside the bitmap,
		// so it lands at -4 from the text origin.
		PositionedBitmap result = new PositionedBitmap( -shadowOffsetX - blurOffsetX, -shadowOffsetY - blurOffsetY, shadow, distanceX, distanceY );
		return result;
	}
	
	///////////////////////////////////		Backdrop		////////////////////////////////////
	
	/**
	 * @param backdropType Shape of the backdrop
	 * @param boundRect Bound of the text
	 * @param offsetX Offset X of backdrop. The ratio is based on the scaled backdrop width.
	 * @param offsetY Offset Y of backdrop. The ratio is based on the scaled backdrop height.
	 * @param scaleX Scale of X
	 * @param scaleY Scale of Y
	 * @return null if backdropType is unknown.
	 */
	public static PositionedBitmap createBackdropBitmap( int backdropType, RectF boundRect, float boundShiftX, float boundShiftY, float offsetX, float offsetY, float scaleX, float scaleY, TitleColor backdropColor, float rotationOpt, int videoW, int videoH ) {
		// Draws a backdrop shape sized from the text bounds times the scale. The debug labels name
		// the branches: type 1 is a bar across the view, 2 an ellipse, 3 a rect, 4 a curve-edge
		// rect and 5 a round rect. Any other type returns null.
		debugLog( "createBackDropBitmap, type %d, offset (%f, %f), scale (%f, %f)", backdropType, offsetX, offsetY, scaleX, scaleY );
		debugLog( "  boundRect (%f, %f) ~ (%f, %f), rotation %f, boundShift (%f, %f), view size %dx%d", boundRect.left, boundRect.top, boundRect.right, boundRect.bottom, rotationOpt, boundShiftX, boundShiftY, videoW, videoH );
		// Bounds are clamped to at least 1 pixel per side before scaling, so empty text still
		// yields a shape of scaleX by scaleY pixels.
		final float rectWidthPixel = Math.max( 1.0f, boundRect.width() );
		final float rectHeightPixel = Math.max( 1.0f, boundRect.height() );
		float widthPixel = rectWidthPixel * scaleX;
		float heightPixel = rectHeightPixel * scaleY;
		// First, create base bitmap according to backdropType. Using blur to provide softer edge. 
		PositionedBitmap result = null;
		// Actual position of backdrop rect according to the boundRect.
		float posX = boundShiftX + (widthPixel * offsetX);
		float posY = boundShiftY + (heightPixel * offsetY);
		// Edge softness is 0.2% of the larger view side, so a 1920x1080 view gives 3.84. The same
		// value is the blur radius and the inset of every shape, which keeps the soft edge inside
		// the bitmap.
		float roundingR = (videoW > videoH ) ? ( videoW * 0.002f ) : ( videoH * 0.002f );
		Paint backdropPaint = new Paint();
		backdropPaint.setAntiAlias( true );
		backdropPaint.setStyle( Style.FILL );
		// With several colours the paint colour is left unset here, because each shape branch
		// installs a gradient shader sized to its own bitmap.
		if ( 1 == backdropColor.colors.length )
			backdropPaint.setColor( backdropColor.colors[0] );
		else if ( 0 == backdropColor.colors.length )
			backdropPaint.setColor( Color.WHITE );
		// Alpha is applied after setColor, which also sets alpha, so the TitleColor opacity always
		// wins over the colour's own alpha byte.
		backdropPaint.setAlpha( (int)(backdropColor.opacity * 255) );
		
		backdropPaint.setMaskFilter( new BlurMaskFilter( roundingR, BlurMaskFilter.Blur.NORMAL ) );
		if ( 3 == backdropType ) {
			debugLog( "  == create BACKDROP_RECT" );
			// Sizes are rounded up so the fractional right and bottom edges still fit.
			int w = (int)Math.ceil( widthPixel );
			int h = (int)Math.ceil( heightPixel );
			Bitmap rect = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			Canvas rectCanvas = new Canvas( rect );
			if ( backdropColor.colors.length > 1 ) {
				if ( -1 == backdropColor.gradType )
					backdropPaint.setShader( createLinearGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors, backdropColor.stopPositions, backdropColor.gradDirection ) );
				else
					backdropPaint.setShader( createTwoColorGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors[0], backdropColor.colors[1], backdropColor.gradType ) );
			}
			// The rect is inset by roundingR on every side so the blurred edge fades out inside
			// the bitmap.
			rectCanvas.drawRect( roundingR, roundingR, widthPixel - roundingR, heightPixel - roundingR, backdropPaint );
			// This centres the scaled shape on the unscaled bounds: a 200-pixel-wide bound scaled
			// to 300 moves left by 50.
			posX += (rectWidthPixel - widthPixel) * 0.5f;
			posY += (rectHeightPixel - heightPixel) * 0.5f;
			result = new PositionedBitmap( posX, posY, rect );
		} else if ( 2 == backdropType ) {
			debugLog( "  == create BACKDROP_ELLIPSE" );
			// Both axes grow by 1.4, which is close to √2, the factor at which an ellipse passes
			// through the corners of the rectangle it scales.
			widthPixel *= 1.4f;
			heightPixel *= 1.4f;
			int w = (int)Math.ceil( widthPixel );
			int h = (int)Math.ceil( heightPixel );
			Bitmap rect = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			Canvas rectCanvas = new Canvas( rect );
			RectF rectF = new RectF( roundingR, roundingR, widthPixel - roundingR, heightPixel - roundingR );
			if ( backdropColor.colors.length > 1 ) {
				if ( -1 == backdropColor.gradType )
					backdropPaint.setShader( createLinearGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors, backdropColor.stopPositions, backdropColor.gradDirection ) );
				else
					backdropPaint.setShader( createTwoColorGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors[0], backdropColor.colors[1], backdropColor.gradType ) );
			}
			rectCanvas.drawOval( rectF, backdropPaint );
			// The enlarged ellipse is centred the same way, so with width 200 the oval is 280 wide
			// and posX moves left by 40.
			posX += (rectWidthPixel - widthPixel ) * 0.5f; 
			posY += (rectHeightPixel - heightPixel ) * 0.5f;
			result = new PositionedBitmap( posX, posY, rect );
		} else if ( 4 == backdropType ) {
			debugLog( "  == create BACKDROP_CURVE_EDGE_RECT" );
			float barHeightPixel = heightPixel;
			
			final float curveRatio = 0.16f;
			
			// The corner radius is 16% of the shorter side, and each axis is also capped at 16% of
			// its own side. A 300x60 bar gives rR 9.6, rX min(48, 9.6) = 9.6 and rY min(9.6, 9.6)
			// = 9.6.
			float rR = Math.min( widthPixel, barHeightPixel ) * curveRatio;
			float rX = Math.min( widthPixel * curveRatio, rR );
			float rY = Math.min( barHeightPixel * curveRatio, rR );
			
			// The width grows by 0.16 of the height, so a 300x60 shape becomes 309.6 wide while
			// the height stays 60.
			widthPixel = widthPixel + (0.20f * heightPixel * 0.80f );
			heightPixel = barHeightPixel;
			int w = (int)Math.ceil( widthPixel );
			int h = (int)Math.ceil( heightPixel );
			Bitmap rect = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			Canvas rectCanvas = new Canvas( rect );
			RectF rectF = new RectF( roundingR, roundingR, widthPixel - roundingR, heightPixel - roundingR );
			if ( backdropColor.colors.length > 1 ) {
				if ( -1 == backdropColor.gradType )
					backdropPaint.setShader( createLinearGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors, backdropColor.stopPositions, backdropColor.gradDirection ) );
				else
					backdropPaint.setShader( createTwoColorGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors[0], backdropColor.colors[1], backdropColor.gradType ) );
			}
			rectCanvas.drawRoundRect( rectF, rX, rY, backdropPaint );
			posY += (rectHeightPixel - heightPixel ) * 0.5f;
			posX += (rectWidthPixel - widthPixel ) * 0.5f;
			result = new PositionedBitmap( posX, posY, rect );
		} else if ( 5 == backdropType ) {
			debugLog( "  == create BACKDROP_ROUND_RECT" );
			final float overlapRatio = 1.2f;
			final float roundRatio = 0.5f;
			float barHeightPixel = heightPixel;
			float barLengthPixel = widthPixel;
			// A radius of half the bar height makes each short end a full semicircle. For height
			// 60, roundR is 30 and the bar grows by 1.2 × 30 = 36 pixels.
			float roundR = roundRatio * barHeightPixel;
			float barExtraLength = overlapRatio * roundR;
			
			widthPixel = barLengthPixel + barExtraLength;
			heightPixel = barHeightPixel;
			int w = (int)Math.ceil( widthPixel );
			int h = (int)Math.ceil( heightPixel );
			Bitmap rect = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			Canvas rectCanvas = new Canvas( rect );
			RectF rectF = new RectF( roundingR, roundingR, widthPixel - roundingR, heightPixel - roundingR );
			if ( backdropColor.colors.length > 1 ) {
				if ( -1 == backdropColor.gradType )
					backdropPaint.setShader( createLinearGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors, backdropColor.stopPositions, backdropColor.gradDirection ) );
				else
					backdropPaint.setShader( createTwoColorGradient( 0, 0, widthPixel, heightPixel, backdropColor.colors[0], backdropColor.colors[1], backdropColor.gradType ) );
			}
			// Both radii are equal, so the corners are circular rather than elliptical.
			rectCanvas.drawRoundRect( rectF, roundR, roundR, backdropPaint );
			posY += (rectHeightPixel - heightPixel ) * 0.5f;
			posX += (rectWidthPixel - widthPixel ) * 0.5f;
			result = new PositionedBitmap( posX, posY, rect );
			
		} else if ( 1 == backdropType ) {
			debugLog( "  == create BACKDROP_BAR" );
			// The bar runs through the view at the given rotation. lineLength is the length of the
			// band's visible crossing, and it only sets the span of the gradient. The bitmap
			// itself is longer.
			double radian = Math.toRadians( rotationOpt );
			float videoRatio = (float)videoH / videoW;
			double tanValue = Math.abs( Math.tan( radian ) );
			debugLog( "     tan value %f, view ratio %f", tanValue, videoRatio );
	
			float lineLength;
			// If |tan| is below the view's height/width ratio, the centre line exits through the
			// left and right edges. For a 1920x1080 view the ratio is 0.5625, so a rotation of 20°
			// (tan 0.364) takes the horizontal case.
			if ( tanValue < videoRatio ) {
				// The bar crosses the left and right edges of the view
				lineLength = (float)((float)(videoW / Math.abs(Math.cos( radian ))) + (heightPixel * tanValue ) * 2);
				debugLog( "     Base bar width: %f (horizontal case)", lineLength );
			} else {
				// Vertical case: the height divided by |sin|, plus 2·h/tan. At 90° this is 1080
				// plus a near-zero term.
				lineLength = (float)((float)(videoH / Math.abs( Math.sin( radian ) )) + (heightPixel / tanValue ) * 2);
				debugLog( "     Base bar width: %f (Vertical case)", lineLength );
			}
			// The bitmap always spans the view diagonal
			final float overlapRatio = 1.05f;
			// For a 1920x1080 view the diagonal is about 2202.9, so the bitmap is about 2313
			// pixels long.
			float barLength = (float)(Math.sqrt( videoW*videoW + videoH*videoH ) * overlapRatio );
	
			int w = (int)Math.ceil( barLength );
			int h = (int)Math.ceil( heightPixel );
			Bitmap rect = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			Canvas rectCanvas = new Canvas( rect );
			
			if ( backdropColor.colors.length > 1 ) {
				if ( -1 == backdropColor.gradType )
					backdropPaint.setShader( createLinearGradient( ((barLength - lineLength)/2), 0, ((lineLength + barLength )/2), heightPixel, backdropColor.colors, backdropColor.stopPositions, backdropColor.gradDirection ) );
				else
					backdropPaint.setShader( createTwoColorGradient( ((barLength - lineLength)/2), 0, ((lineLength + barLength )/2), heightPixel, backdropColor.colors[0], backdropColor.colors[1], backdropColor.gradType ) );
			}
			// The bar runs the full bitmap length and is inset only vertically.
			rectCanvas.drawRect( 0, roundingR, barLength, heightPixel - roundingR, backdropPaint );
			// offsetX is NaN, so the bar carries no horizontal position. The vertical position
			// centres the scaled height on the bounds, like the other shapes.
			result = new PositionedBitmap( Float.NaN, (rectHeightPixel - heightPixel) * 0.5f + posY, rect );
		}
		// The shader is detached after drawing, so the gradient is not held by the paint.
		backdropPaint.setShader( null );
		if ( null != result )
			debugLog( "createBackDropBitmap, done with (%f, %f), size %dx%d", result.offsetX, result.offsetY, result.bitmap.getWidth(), result.bitmap.getHeight() );
		return result;
	}
	
	
	/**
	 * @param editW Width of the result bitmap
	 * @param editH Height of the result bitmap
	 * @param text Text to render
	 * @param font Typeface
	 * @param fontSize Size of text before scaling
	 * @param textSpace Space between char
	 * @param borderWidth Stroke width of the border
	 * @param alignment alignment
	 * @param boundSize Bound of the text (left, top, right, bottom) before scaling
	 * @param color color
	 * @return Bitmap contains stroked text
	 */
	public static Bitmap createBorderBitmap( int editW, int editH, String text, Typeface font, float fontSize, float textSpace, float borderWidth, int fontStyle, float scale, Paint.Align alignment, Rect boundSize, int baseLine, TitleColor color
		, int gradientSurfaceWidth,int gradientSurfaceHeight,int gradientBoundLeft,int gradientBoundTop, int gradientBoundRight,int gradientBoundBottom ) {
		// Strokes the outline of the text into an editW x editH bitmap. The scaled bound's
		// top-left maps to pixel (0,0), matching the face bitmap drawn by createStringBitmap at
		// the same size.
		debugLog( "createBorderBitmap, colorNum %d, opacity %d, fontSize %f, scale %f", null != color ? color.colors.length : 0, (int)(color.opacity * 255), fontSize, scale );
		debugLog( "  Color num %d: %s", color.colors.length, color.colors );
		
		// Bounds, font size and baseline are scaled into pixel units. The caller passes them
		// unscaled.
		RectF boundF = new RectF();
		boundF.left = boundSize.left * scale;
		boundF.top = boundSize.top * scale;
		boundF.right = boundSize.right * scale;
		boundF.bottom = boundSize.bottom * scale;
		float pixelSize = fontSize * scale;
		float scaledBaseLine = baseLine * scale;
		TextPaint pt = TextLayoutHelper.createTextPaint( font, pixelSize, textSpace, borderWidth, fontStyle );
		pt.setTextAlign( alignment );
		Bitmap result = Bitmap.createBitmap( editW, editH, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( result );
		// Stroke only, the border is drawn around the outline of the text
		pt.setStyle( Style.STROKE );
		pt.setStrokeJoin( Join.ROUND );
		pt.setStrokeMiter( borderWidth * scale );
		pt.setStrokeWidth( borderWidth * scale );
		int spaceOffsetX = 0;
		if ( textSpace > 0.0f ) {
			// The shift is half the extra letter spacing in pixels: pixelSize 40 with textSpace
			// 0.2 gives -(int)4.0 = -4.
			spaceOffsetX = -(int)(pixelSize * textSpace * 0.5f);
			debugLog( "    shift %d for textSpace %f", spaceOffsetX, textSpace );
		}
		if ( 1 == color.colors.length )
			pt.setColor( color.colors[0] );
		else if ( color.colors.length > 1 ) {
			// The gradient spans the whole gradient surface, and this bitmap's origin sits at the
			// bound's top-left inside that surface. The shader therefore starts at (-boundLeft,
			// -boundTop), so the text shows the part of the gradient lying under its bounds: a
			// bound left of 50 at scale 2 starts the shader at x = -100.
			float gradWidth = gradientSurfaceWidth * scale;
			float gradHeight = gradientSurfaceHeight * scale;
			float boundLeft = gradientBoundLeft * scale;
			float boundRight = gradientBoundRight * scale;
			float boundTop = gradientBoundTop * scale;
			float boundBottom = gradientBoundBottom * scale;
			debugLog( "  scaled gradient bound (%f, %f) ~ (%f, %f), size %fx%f", boundLeft, boundTop, boundRight, boundBottom, gradWidth, gradHeight );
			if ( -1 == color.gradType )
				pt.setShader( createLinearGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, color.colors, color.stopPositions, color.gradDirection ) );
			else
				pt.setShader( createTwoColorGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, color.colors[0], color.colors[1], color.gradType ) );
		} else
			pt.setColor( Color.WHITE );
		// Subtracting the scaled bound's left and top moves the bound's corner to (0,0). Adding
		// the scaled baseline puts the glyph baseline at the correct height within that box.
		canvas.drawText( text, -boundF.left + spaceOffsetX, -boundF.top + scaledBaseLine, pt );
		// The shader is detached after drawing.
		pt.setShader( null );
		return result;
	}
	
	public static Bitmap createBorderBitmapByPath( int editW, int editH, Path path, float scaleRatioBaseOnPixel, int positionX, int positionY, int baseline, float borderWidth
		, TitleColor color, int gradientSurfaceWidth,int gradientSurfaceHeight,int gradientBoundLeft,int gradientBoundTop, int gradientBoundRight,int gradientBoundBottom ) {
		// Path version of createBorderBitmap. The glyph path is moved and scaled by a matrix
		// instead of being laid out by a TextPaint, then stroked with a round join.
		debugLog( "createBorderBitmapByPath, colorNum %d, opacity %d, pos (%d, %d), baseline %d, scaleRatio %f", null != color ? color.colors.length : 0, (int)(color.opacity * 255), positionX, positionY, baseline, scaleRatioBaseOnPixel );
		debugLog( "  Color num %d: %s", color.colors.length, color.colors );
		RectF pathRect = new RectF();
		// pathRect and scaledRect feed only the debug log in this method. The drawing size is
		// editW x editH from the caller.
		path.computeBounds( pathRect, true );
		debugLog( "  Path boundRect (%f, %f) ~ (%f, %f), size %fx%f", pathRect.left, pathRect.top, pathRect.right, pathRect.bottom, pathRect.width(), pathRect.height() );
		RectF scaledRect = new RectF( pathRect );
		scaledRect.left *= scaleRatioBaseOnPixel;
		scaledRect.top *= scaleRatioBaseOnPixel;
		scaledRect.right *= scaleRatioBaseOnPixel;
		scaledRect.bottom *= scaleRatioBaseOnPixel;
		
		// The border width is given in path units and is converted to pixels here, so callers pass
		// the unscaled width.
		borderWidth *= scaleRatioBaseOnPixel;
		
		debugLog( "  scaled Rect (%f, %f) ~ (%f, %f), size %fx%f, borderWidth %f", scaledRect.left, scaledRect.top, scaledRect.right, scaledRect.bottom, scaledRect.width(), scaledRect.height(), borderWidth );
		debugLog( "  Bitmap size %dx%d", editW, editH );
		
		Bitmap result = Bitmap.createBitmap( editW, editH, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( result );
		// Stroke only, the border is drawn around the outline of the path
		Paint pt = new Paint();
		pt.setAntiAlias(true);
		pt.setStyle( Style.STROKE );
		pt.setStrokeJoin( Join.ROUND );
		pt.setStrokeMiter( borderWidth );
		pt.setStrokeWidth( borderWidth );
		
		Matrix matrix = new Matrix();
		// Translation is set first and scaling is applied after it, so a point maps to ((x -
		// positionX)·s, (y - positionY + baseline)·s). With positionX 10 and s 2, x = 15 lands at
		// 10.
		matrix.setTranslate( -positionX, -positionY + baseline );
		matrix.postScale( scaleRatioBaseOnPixel, scaleRatioBaseOnPixel );
		Path scaledPath = new Path();
		path.transform( matrix, scaledPath );
		if ( 1 == color.colors.length )
			pt.setColor( color.colors[0] );
		else if ( color.colors.length > 1 ) {
			// Same gradient-surface mapping as createBorderBitmap, using the path scale ratio.
			float gradWidth = gradientSurfaceWidth * scaleRatioBaseOnPixel;
			float gradHeight = gradientSurfaceHeight * scaleRatioBaseOnPixel;
			float boundLeft = gradientBoundLeft * scaleRatioBaseOnPixel;
			float boundRight = gradientBoundRight * scaleRatioBaseOnPixel;
			float boundTop = gradientBoundTop * scaleRatioBaseOnPixel;
			float boundBottom = gradientBoundBottom * scaleRatioBaseOnPixel;
			debugLog( "  scaled gradient bound (%f, %f) ~ (%f, %f), size %fx%f", boundLeft, boundTop, boundRight, boundBottom, gradWidth, gradHeight );
	
			if ( -1 == color.gradType )
				pt.setShader( createLinearGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, color.colors, color.stopPositions, color.gradDirection ) );
			else 
				pt.setShader( createTwoColorGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, color.colors[0], color.colors[1], color.gradType ) );
		} else
			pt.setColor( Color.WHITE );
		// The shader is detached after drawing.
		canvas.drawPath( scaledPath, pt );
		pt.setShader( null );
		return result;
	}
	
	
	/**
	 * Holds three same-size bitmaps that the two layer builders fill. A layer that is not rendered
	 * stays fully transparent rather than null.
	 */
	public static class BitmapLayers {
		/**
		 * Face, border and second border layers of a rendered string.
		 * The second border layer is cut by the border and face when they are not opaque,
		 * and the border layer is cut by the face when it is not opaque.
		 */
		public Bitmap faceBitmap = null;
		public Bitmap borderBitmap = null;
		public Bitmap secondBorderBitmap = null;
		
		/**
		 * All three bitmaps are allocated up front, whatever the enable flags are.
		 */
		public BitmapLayers(int w, int h) {
			faceBitmap = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			borderBitmap = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
			secondBorderBitmap = Bitmap.createBitmap( w, h, Config.ARGB_8888 );
		}
	}
	
	/**
	 * Creates a white mask of the text. With borders enabled the text is stroked, 
	 * and the face or border is cut out of the mask when it is disabled.
	 * @param text Text to render
	 * @param font Typeface
	 * @param fontSize Size of text before scaling
	 * @param textSpace Space between char
	 * @param alignment alignment
	 * @param boundSize Bound of the text (left, top, right, bottom) before scaling
	 * @return Bitmap contains the mask
	 */
	public static Bitmap createFaceOutlineBitmap( String text, Typeface font, float fontSize, float textSpace, int fontStyle, float scale, Paint.Align alignment, Rect boundSize, int baseLine, float borderWidth
		, float secondBorderWidth, boolean enableFace, boolean enableBorder, boolean enableSecondBorder ) {

		// Builds a white coverage mask. First the text is drawn with a stroke as wide as the
		// outermost enabled border, then DST_OUT removes the regions of disabled inner layers,
		// leaving a ring or cut shape. The mask has the size of the scaled bounds.
		debugLog( "createFaceOutlineBitmap, String \"%s\", fontSize %f, scale %f", text, fontSize, scale );
		debugLog( "  enableFace %b, enableBorder %b, %b, borderWidth %f, %f", enableFace, enableBorder, enableSecondBorder, borderWidth, secondBorderWidth );
		debugLog( "  boundRect (%d, %d) ~ (%d, %d), size %dx%d", boundSize.left, boundSize.top, boundSize.right, boundSize.bottom, boundSize.width(), boundSize.height() );
		RectF boundF = new RectF();
		boundF.left = boundSize.left * scale;
		boundF.top = boundSize.top * scale;
		boundF.right = boundSize.right * scale;
		boundF.bottom = boundSize.bottom * scale;
		float scaledBaseLine = baseLine * scale;
		
		// Widths are scaled into pixels before being used as stroke widths.
		borderWidth *= scale;
		secondBorderWidth *= scale;
			
		// The paint is created with no border, and stroke settings are applied below according to
		// the flags.
		TextPaint pt = TextLayoutHelper.createTextPaint( font, fontSize*scale, textSpace, 0, fontStyle );
		pt.setTextAlign( alignment );
		pt.setAntiAlias(true);
		
		boolean needFace = false, needBorder = false;
		// With a second border the stroke width is border plus second border, e.g. 4 + 2 = 6
		// pixels, centred on the outline. needFace and needBorder choose what is cut out
		// afterwards.
		if ( enableSecondBorder ) {
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			float totalBorderWidth = borderWidth + secondBorderWidth;
			pt.setStrokeMiter( totalBorderWidth );
			pt.setStrokeWidth( totalBorderWidth );
			needFace = !enableFace;				// Cut the face out when !enableFace
			needBorder = !enableBorder;			// Cut the border out when !enableBorder
		} else if ( enableBorder ) {
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
			needFace = !enableFace;				// Cut the face out when !enableFace
		} else {
			pt.setStyle( Style.FILL );
		}
		// Size comes from the scaled bounds, with at least 1 pixel per side.
		int bitmapW = Math.max(1, (int)Math.ceil( boundF.width() ));
		int bitmapH = Math.max(1, (int)Math.ceil( boundF.height() ));
		Bitmap result = Bitmap.createBitmap( bitmapW, bitmapH, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( result );
		
		// Add offset if text space is more than zero
		int offsetX = 0;
		if ( textSpace > 0.0f ) {
			offsetX = -(int)(fontSize * scale * textSpace * 0.5f);
			debugLog( "    offset (%d, 0) for textSpace %f", offsetX, textSpace );
		}

		pt.setColor( Color.WHITE );
		// The mask is drawn white with the same shift and baseline placement as the coloured
		// layers.
		canvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
		
		// Based on the flags, generate the bitmap which is cut out of the result.
		Bitmap face = null;
		// Face and first border both disabled: the cut is the text filled and stroked at
		// borderWidth, so only the second-border ring remains.
		if ( needFace && needBorder ) {
			Bitmap border = Bitmap.createBitmap( Math.max(1,(int)Math.ceil( boundF.width() )), Math.max(1, (int)Math.ceil( boundF.height() )), Bitmap.Config.ARGB_8888 );
			Canvas borderCanvas = new Canvas( border );
			// Prepare border bitmap for drawing
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
			borderCanvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
			face = border;
		} else if ( needFace ) {
			// Face disabled only: the cut is the plain filled glyph, leaving the border (and
			// second border) around a hollow centre.
			face = Bitmap.createBitmap( Math.max(1,(int)Math.ceil( boundF.width() )), Math.max(1, (int)Math.ceil( boundF.height() )), Bitmap.Config.ARGB_8888 );
			Canvas faceCanvas = new Canvas( face );
			pt.setStyle( Style.FILL );
			faceCanvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
		} else if ( needBorder ) {
			// Border only: stroked text minus filled text
			face = Bitmap.createBitmap( Math.max(1,(int)Math.ceil( boundF.width() )), Math.max(1, (int)Math.ceil( boundF.height() )), Bitmap.Config.ARGB_8888 );
			Canvas faceCanvas = new Canvas( face );
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
			faceCanvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
			
			Bitmap textCanvas = Bitmap.createBitmap( Math.max(1,(int)Math.ceil( boundF.width() )), Math.max(1, (int)Math.ceil( boundF.height() )), Bitmap.Config.ARGB_8888 );
			Canvas textBitmapCanvas = new Canvas( textCanvas );
			pt.setStyle( Style.FILL );
			textBitmapCanvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
			
			// DST_OUT removes the filled glyph from the stroked glyph, leaving only the ring
			// outside the outline, half of borderWidth wide.
			pt.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
			faceCanvas.drawBitmap( textCanvas, 0, 0, pt );
			pt.setXfermode( null );
		}
		
		if ( null != face ) {
			// The final DST_OUT multiplies the mask's alpha by one minus the cut's alpha, so
			// antialiased edges of the cut fade the mask proportionally.
			pt.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
			canvas.drawBitmap( face, 0, 0, pt );
			pt.setXfermode( null );
		}
		return result;
	}
	
	public static Bitmap createFaceOutlineBitmapByPath( Path path, float scaleRatioBaseOnPixel, int positionX, int positionY, int baseline, float borderWidth
		, float secondBorderWidth, boolean enableFace, boolean enableBorder, boolean enableSecondBorder ) {
		// Path version of createFaceOutlineBitmap. It has the same flag logic and cut shapes, but
		// the bitmap size comes from the path bounds plus stroke padding instead of a caller Rect.
		debugLog( "createFaceOutlineBitmapByPath (), pos (%d, %d), baseline %d, scaleRatio %f", positionX, positionY, baseline, scaleRatioBaseOnPixel );
		debugLog( "  enableFace %b, enableBorder %b %b, borderWidth %f %f", enableFace, enableBorder, enableSecondBorder, borderWidth, secondBorderWidth );
		RectF pathRect = new RectF();
		path.computeBounds( pathRect, true );
		debugLog( "  Path boundRect (%f, %f) ~ (%f, %f), size %fx%f", pathRect.left, pathRect.top, pathRect.right, pathRect.bottom, pathRect.width(), pathRect.height() );
		RectF scaledRect = new RectF( pathRect );
		scaledRect.left *= scaleRatioBaseOnPixel;
		scaledRect.top *= scaleRatioBaseOnPixel;
		scaledRect.right *= scaleRatioBaseOnPixel;
		scaledRect.bottom *= scaleRatioBaseOnPixel;
		borderWidth *= scaleRatioBaseOnPixel;
		secondBorderWidth *= scaleRatioBaseOnPixel;
		
		debugLog( "  scaled Rect (%f, %f) ~ (%f, %f), size %fx%f, borderWidth %f, %f", scaledRect.left, scaledRect.top, scaledRect.right, scaledRect.bottom, scaledRect.width(), scaledRect.height(), borderWidth, secondBorderWidth );
		
		// Padding is twice the summed widths: a scaled 200x50 path with widths 4 and 2 gives
		// padding 12 and a 212x62 bitmap.
		float padding = (borderWidth + secondBorderWidth) * 2;
		
		int editW = (int) Math.ceil( scaledRect.width() + padding );
		int editH = (int) Math.ceil( scaledRect.height() + padding );
		debugLog( "  Bitmap size %dx%d", editW, editH );
		
		// Width and height are raised to 1 because Bitmap.createBitmap throws
		// IllegalArgumentException for zero or negative sizes.
		Bitmap result = Bitmap.createBitmap( Math.max(1, editW), Math.max(1, editH), Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( result );
		Paint pt = new Paint();
		pt.setAntiAlias(true);
		
		boolean needFace = false, needBorder = false;
		// The rules match createFaceOutlineBitmap: with a second border the face or first border
		// may be cut, and with one border only the face may be cut.
		if ( enableSecondBorder ) {
			needFace = !enableFace;							// crop by border, when !enableFace
			needBorder = !enableBorder;							// crop by face, when !enableBorder
			float totalWidth = borderWidth + secondBorderWidth;
			debugLog( "  SecondBorder case, stroke size %f, cropFace %b, cropBorder %b", totalWidth, needFace, needBorder );
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( totalWidth );
			pt.setStrokeWidth( totalWidth );
		} else if ( enableBorder ) {
			needFace = !enableFace;							// crop by border, when !enableFace
			debugLog( "  Border case, stroke size %f, cropFace %b", borderWidth, needFace );
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
		} else {
			debugLog( "  Face case" );
			pt.setStyle( Style.FILL );
		}
		Matrix matrix = new Matrix();
		// This is the same transform as the other path methods, so a mask lines up pixel for pixel
		// with layers built from the same arguments.
		matrix.setTranslate( -positionX, -positionY + baseline );
		matrix.postScale( scaleRatioBaseOnPixel, scaleRatioBaseOnPixel );
		Path scaledPath = new Path();
		path.transform( matrix, scaledPath );
		pt.setColor( Color.WHITE );
		canvas.drawPath( scaledPath, pt );
		
		// Generate edge bitmap based on the needFace and needBorder
		Bitmap edgeBitmap = null;
		// Both inner layers disabled: cut everything covered by the fill plus the first border
		// stroke.
		if ( needFace && needBorder ) {
			debugLog( "  cropFaceAndBorder, stroke size %f", borderWidth );
			
			edgeBitmap = Bitmap.createBitmap( Math.max(1, editW), Math.max(1, editH), Bitmap.Config.ARGB_8888 );
			Canvas faceCanvas = new Canvas( edgeBitmap );
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
			faceCanvas.drawPath( scaledPath, pt );
		} else if ( needFace ) {
			debugLog( "  cropFace" );
			edgeBitmap = Bitmap.createBitmap( Math.max(1, editW), Math.max(1, editH), Bitmap.Config.ARGB_8888 );
			Canvas faceCanvas = new Canvas( edgeBitmap );
			pt.setStyle( Style.FILL );
			faceCanvas.drawPath( scaledPath, pt );
		} else if ( needBorder ) {
			debugLog( "  cropBorder, stroke size %f", borderWidth );
			edgeBitmap = Bitmap.createBitmap( Math.max(1, editW), Math.max(1, editH), Bitmap.Config.ARGB_8888 );
			Canvas faceCanvas = new Canvas( edgeBitmap );
			pt.setStyle( Style.FILL_AND_STROKE );
			pt.setStrokeJoin( Join.ROUND );
			pt.setStrokeMiter( borderWidth );
			pt.setStrokeWidth( borderWidth );
			faceCanvas.drawPath( scaledPath, pt );
			
			// A filled-only copy of the path is removed from the stroked copy, so the cut is just
			// the first border ring.
			Bitmap textCanvas = Bitmap.createBitmap( Math.max(1, editW), Math.max(1, editH), Bitmap.Config.ARGB_8888 );
			Canvas textBitmapCanvas = new Canvas( textCanvas );
			pt.setStyle( Style.FILL );
			textBitmapCanvas.drawPath( scaledPath, pt );
			
			pt.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
			faceCanvas.drawBitmap( textCanvas, 0, 0, pt );
			pt.setXfermode( null );
		}
	
		// The chosen cut is applied to the mask with DST_OUT.
		if ( null != edgeBitmap ) {
			pt.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
			canvas.drawBitmap( edgeBitmap, 0, 0, pt );
			pt.setXfermode( null );
		}
		return result;
	}

	/**
	 * Renders the text into face, border and second border layers.
	 * @param text Text to render, also used for naming the saved debug bitmaps
	 * @param font Font
	 * @param fontSize FontSize
	 * @param textSpace TextSpace
	 * @param borderWidth
	 * @param enableBorder Whether border is included
	 * @param secondBorderWidth
	 * @param enableSecondBorder
	 * @param alignment Text alignment
	 * @param isDebugMode If true, the layers are saved to the Download folder
	 * @return The rendered layers
	 */
	public static BitmapLayers createStringBitmap( String text, Typeface font, float fontSize, float textSpace, float borderWidth, boolean enableBorder, float secondBorderWidth, boolean enableSecondBorder, int fontStyle
		, float scale, Paint.Align alignment, Rect boundSize, int baseLine, TitleColor faceColor, TitleColor borderColor, TitleColor secondBorderColor
		, int gradientSurfaceWidth,int gradientSurfaceHeight,int gradientBoundLeft,int gradientBoundTop, int gradientBoundRight,int gradientBoundBottom, boolean isDebugMode ) {
		// Renders the face, then an optional second border and border with createBorderBitmap, and
		// composites all three into a BitmapLayers. Each layer is drawn at its own opacity, and
		// outer layers are cut where inner layers are translucent. Every bitmap uses the same size
		// and origin, so they overlay at (0,0).
		debugLog( "createStringBitmap, \"%s\", boundSize %dx%d, fontSize %f, textSpace %f, scale %f", text, boundSize.width(), boundSize.height(), fontSize, textSpace, scale );
		debugLog( "  gradient size %dx%d, position (%d, %d)~(%d, %d)", gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom );
		
		RectF boundF = new RectF();
		boundF.left = boundSize.left * scale;
		boundF.top = boundSize.top * scale;
		boundF.right = boundSize.right * scale;
		boundF.bottom = boundSize.bottom * scale;
		float pixelSize = fontSize * scale;
		float scaledBaseLine = baseLine * scale;
		TextPaint pt = TextLayoutHelper.createTextPaint( font, pixelSize, textSpace, 0, fontStyle );
		pt.setTextAlign( alignment );
		pt.setAntiAlias(true);
		pt.setStyle( Style.FILL );
		
		// The size is not same as gradient surface.
		int width = Math.max(1, (int)Math.ceil( boundF.width() ));
		int height = Math.max(1, (int)Math.ceil( boundF.height() ));
		Bitmap faceBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( faceBitmap );
		// A null faceColor draws white here. With several colours the face gets the same
		// gradient-surface mapping as the borders.
		if ( null != faceColor ) {
			if ( 1 == faceColor.colors.length )
				pt.setColor( faceColor.colors[0] );
			else if ( faceColor.colors.length > 1 ) {
				float gradWidth = gradientSurfaceWidth * scale;
				float gradHeight = gradientSurfaceHeight * scale;
				float boundLeft = gradientBoundLeft * scale;
				float boundRight = gradientBoundRight * scale;
				float boundTop = gradientBoundTop * scale;
				float boundBottom = gradientBoundBottom * scale;
				debugLog( "  scaled gradient bound (%f, %f) ~ (%f, %f), size %fx%f", boundLeft, boundTop, boundRight, boundBottom, gradWidth, gradHeight );
				if ( -1 == faceColor.gradType )
					pt.setShader( createLinearGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, faceColor.colors, faceColor.stopPositions, faceColor.gradDirection ) );
				else
					pt.setShader( createTwoColorGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, faceColor.colors[0], faceColor.colors[1], faceColor.gradType ) );
			} else
				pt.setColor( Color.WHITE );
		} else
			pt.setColor( Color.WHITE );
		
		// Shift left by half of the extra space if text space is more than zero
		int offsetX = 0;
		if ( textSpace > 0.0f ) {
			// This is the same shift as createBorderBitmap uses, so face and strokes stay aligned.
			offsetX = -(int)(pixelSize * textSpace * 0.5f);
			debugLog( "    shift %d for textSpace %f", offsetX, textSpace );
		}
		
		// The face is drawn at full paint alpha here. Face opacity is applied only when it is
		// copied into the layer below.
		canvas.drawText( text, -boundF.left + offsetX, -boundF.top + scaledBaseLine, pt );
		debugLog( "  faceBitmap size %dx%d, borderWidth %f, %f", faceBitmap.getWidth(), faceBitmap.getHeight(), borderWidth, secondBorderWidth );
		
		// This paint only carries alpha and the DST_OUT transfer mode for the compositing draws
		// below.
		Paint dummyObtainTempBitmapPaint = new Paint();
		
		Bitmap secondBorderBitmap = null;
		
		// An opacity of 0 (alpha 0 after truncation) skips building the second border entirely.
		int secondBorderOpacity = (int)(secondBorderColor.opacity * 255 );
		if ( enableSecondBorder && secondBorderOpacity > 0 ) {
			// The second border is stroked at the summed width, so it reaches (border + second) /
			// 2 beyond the outline, further than the first border does.
			secondBorderBitmap = createBorderBitmap( width, height, text, font, fontSize, textSpace, borderWidth + secondBorderWidth, fontStyle, scale, alignment, boundSize, baseLine, secondBorderColor
				, gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom);
			debugLog( "  secondBorderBitmap size %dx%d", secondBorderBitmap.getWidth(), secondBorderBitmap.getHeight() );
		}
		
		Bitmap borderBitmap = null;
		int borderOpacity = (int)(borderColor.opacity * 255 );
		// The border bitmap is also built whenever a second border bitmap exists, because the
		// second-border cut below needs its shape.
		if ( (enableBorder && borderOpacity > 0 ) || (null != secondBorderBitmap ) ) {
			borderBitmap = createBorderBitmap( width, height, text, font, fontSize, textSpace, borderWidth, fontStyle, scale, alignment, boundSize, baseLine, borderColor
				, gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom);
			debugLog( "  borderBitmap size %dx%d", borderBitmap.getWidth(), borderBitmap.getHeight() );
		}
		
		int opacity = (int)(faceColor.opacity * 255);
		BitmapLayers layers = new BitmapLayers( width, height );
		
		Canvas secondBorderCanvas = new Canvas( layers.secondBorderBitmap );
		if ( null != secondBorderBitmap ) {
			// The second border is copied in at its own opacity.
			dummyObtainTempBitmapPaint.setAlpha( secondBorderOpacity );
			secondBorderCanvas.drawBitmap( secondBorderBitmap, 0, 0, dummyObtainTempBitmapPaint );
			// When the border is not fully opaque, its full shape is removed from the second
			// border, so the two layers do not overlap inside the border area. At alpha 255 no cut
			// is made.
			if ( 255 != borderOpacity ) {
				debugLog( "  Clip borderBitmap from secondBorderBitmap" );
				// Alpha is reset to 255 before each cut so the whole shape is removed, not a
				// fraction of it.
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				secondBorderCanvas.drawBitmap( borderBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
			// The same cut is made for a face that is not fully opaque.
			if ( 255 != opacity ) {
				debugLog( "  Clip faceBitmap from secondBorderBitmap" );
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				secondBorderCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
		}
		// In debug mode each finished layer is written as a PNG named after the text.
		if ( isDebugMode )
			saveBitmapToDownloads( layers.secondBorderBitmap, text + "_SecondBorder" );
		
		Canvas borderCanvas = new Canvas( layers.borderBitmap );
		if ( null != borderBitmap ) {
			// The border is copied in at its own opacity, and a translucent face cuts it the same
			// way.
			dummyObtainTempBitmapPaint.setAlpha( borderOpacity );
			borderCanvas.drawBitmap( borderBitmap, 0, 0, dummyObtainTempBitmapPaint );
			if ( 255 != opacity ) {
				debugLog( "  Clip faceBitmap from borderBitmap" );
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				borderCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
		}
		if ( isDebugMode )
			saveBitmapToDownloads( layers.borderBitmap, text + "_Border" );
		
		Canvas faceCanvas = new Canvas( layers.faceBitmap );
		// The face layer is filled only for opacity above 0, so a zero-opacity face stays
		// transparent.
		if ( opacity > 0 ) {
			dummyObtainTempBitmapPaint.setAlpha( opacity );
			faceCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
		}
		if ( isDebugMode )
			saveBitmapToDownloads( layers.faceBitmap, text );
		return layers;
	}
	
	public static BitmapLayers createStringBitmapByPath( String text, Path path, float scaleRatioBaseOnPixel, int positionX, int positionY, int baseline, float borderWidth, boolean enableBorder, float secondBorderWidth, boolean enableSecondBorder
		, TitleColor faceColor, TitleColor borderColor, TitleColor secondBorderColor
		, int gradientSurfaceWidth,int gradientSurfaceHeight,int gradientBoundLeft,int gradientBoundTop, int gradientBoundRight,int gradientBoundBottom, boolean isDebugMode ) {
		// Path version of createStringBitmap. The bitmap size is the scaled path bounds plus twice
		// both border widths, and the face is drawn by transforming the path rather than laying
		// out text. Borders come from createBorderBitmapByPath, and compositing is identical.
		debugLog( "createStringBitmapByPath, \"%s\", scaleRatio %f, pos (%d, %d), baseline %d", text, scaleRatioBaseOnPixel, positionX, positionY, baseline );
		debugLog( "  gradient size %dx%d, position (%d, %d)~(%d, %d)", gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom );
		debugLog( "  Border size %f, %f, enabled %b, %b", borderWidth, secondBorderWidth, enableBorder, enableSecondBorder );
		RectF pathRect = new RectF();
		path.computeBounds( pathRect, true );
		debugLog( "  Path boundRect (%f, %f) ~ (%f, %f), size %fx%f", pathRect.left, pathRect.top, pathRect.right, pathRect.bottom, pathRect.width(), pathRect.height() );
		
		RectF scaledRect = new RectF( pathRect );
		scaledRect.left *= scaleRatioBaseOnPixel;
		scaledRect.top *= scaleRatioBaseOnPixel;
		scaledRect.right *= scaleRatioBaseOnPixel;
		scaledRect.bottom *= scaleRatioBaseOnPixel;
		
		float scaledBorderWidth = borderWidth * scaleRatioBaseOnPixel;
		float scaledSecondBorderWidth = secondBorderWidth * scaleRatioBaseOnPixel;

		debugLog( "  scaled Rect (%f, %f) ~ (%f, %f), size %fx%f, borderWidth %f, %f", scaledRect.left, scaledRect.top, scaledRect.right, scaledRect.bottom, scaledRect.width(), scaledRect.height(), scaledBorderWidth, scaledSecondBorderWidth );
		
		// Padding is twice the summed scaled widths: widths 3 and 1 at ratio 2 give (6 + 2) · 2 =
		// 16.
		float padding = (scaledBorderWidth + scaledSecondBorderWidth) * 2;
		
		int editW = Math.max(1, (int) Math.ceil( scaledRect.width() + padding ));
		int editH = Math.max(1, (int) Math.ceil( scaledRect.height() + padding ));
		
		Bitmap faceBitmap = Bitmap.createBitmap( editW, editH, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( faceBitmap );
		Paint pt = new Paint();
		pt.setAntiAlias(true);
		pt.setStyle( Style.FILL );
		
		Matrix matrix = new Matrix();
		// Same translate-then-scale mapping as the other path methods, so the face and borders
		// overlay exactly.
		matrix.setTranslate( -positionX, -positionY + baseline );
		matrix.postScale( scaleRatioBaseOnPixel, scaleRatioBaseOnPixel );
		Path scaledPath = new Path();
		path.transform( matrix, scaledPath );
		
		if ( null != faceColor ) {
			if ( 1 == faceColor.colors.length )
				pt.setColor( faceColor.colors[0] );
			else if ( faceColor.colors.length > 1 ) {
				float gradWidth = gradientSurfaceWidth * scaleRatioBaseOnPixel;
				float gradHeight = gradientSurfaceHeight * scaleRatioBaseOnPixel;
				float boundLeft = gradientBoundLeft * scaleRatioBaseOnPixel;
				float boundRight = gradientBoundRight * scaleRatioBaseOnPixel;
				float boundTop = gradientBoundTop * scaleRatioBaseOnPixel;
				float boundBottom = gradientBoundBottom * scaleRatioBaseOnPixel;
				debugLog( "  scaled gradient bound (%f, %f) ~ (%f, %f), size %fx%f", boundLeft, boundTop, boundRight, boundBottom, gradWidth, gradHeight );
				if ( -1 == faceColor.gradType )
					pt.setShader( createLinearGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, faceColor.colors, faceColor.stopPositions, faceColor.gradDirection ) );
				else
					pt.setShader( createTwoColorGradient( -boundLeft, -boundTop, gradWidth - boundLeft, gradHeight - boundTop, faceColor.colors[0], faceColor.colors[1], faceColor.gradType ) );
			} else
				pt.setColor( Color.WHITE );
		} else
			pt.setColor( Color.WHITE );
		
		canvas.drawPath( scaledPath, pt );
		debugLog( "  faceBitmap size %dx%d", faceBitmap.getWidth(), faceBitmap.getHeight() );
		
		Paint dummyObtainTempBitmapPaint = new Paint();
		
		Bitmap secondBorderBitmap = null;
		
		int secondBorderOpacity = (int)(secondBorderColor.opacity * 255 );
		if ( enableSecondBorder && secondBorderOpacity > 0 ) {
			// Unscaled widths are passed because createBorderBitmapByPath scales them itself,
			// which avoids scaling twice.
			secondBorderBitmap = createBorderBitmapByPath( editW, editH, path, scaleRatioBaseOnPixel, positionX, positionY, baseline, borderWidth+secondBorderWidth, secondBorderColor
				, gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom);
			debugLog( "  secondBorderBitmap size %dx%d", secondBorderBitmap.getWidth(), secondBorderBitmap.getHeight() );
		}
		
		Bitmap borderBitmap = null;
		int borderOpacity = (int)(borderColor.opacity * 255 );
		// As in the text variant, the border bitmap is also built when a second border exists, so
		// the cut can use it.
		if ( (enableBorder && borderOpacity > 0 ) || (null != secondBorderBitmap ) ) {
			borderBitmap = createBorderBitmapByPath( editW, editH, path, scaleRatioBaseOnPixel, positionX, positionY, baseline, borderWidth, borderColor
				, gradientSurfaceWidth, gradientSurfaceHeight, gradientBoundLeft, gradientBoundTop, gradientBoundRight, gradientBoundBottom);
			debugLog( "  borderBitmap size %dx%d", borderBitmap.getWidth(), borderBitmap.getHeight() );
		}
		
		int opacity = (int)(faceColor.opacity * 255);
		// The layers use the padded path size, not caller bounds.
		BitmapLayers layers = new BitmapLayers( editW, editH );
		
		Canvas secondBorderCanvas = new Canvas( layers.secondBorderBitmap );
		if ( null != secondBorderBitmap ) {
			dummyObtainTempBitmapPaint.setAlpha( secondBorderOpacity );
			secondBorderCanvas.drawBitmap( secondBorderBitmap, 0, 0, dummyObtainTempBitmapPaint );
			// Same cutting rules as createStringBitmap: a translucent border or face is removed
			// from the second border.
			if ( 255 != borderOpacity ) {
				debugLog( "  Clip borderBitmap from secondBorderBitmap" );
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				secondBorderCanvas.drawBitmap( borderBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
			if ( 255 != opacity ) {
				debugLog( "  Clip faceBitmap from secondBorderBitmap" );
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				secondBorderCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
		}
		if ( isDebugMode )
			saveBitmapToDownloads( layers.secondBorderBitmap, text + "_SecondBorder" );
		
		Canvas borderCanvas = new Canvas( layers.borderBitmap );
		if ( null != borderBitmap ) {
			dummyObtainTempBitmapPaint.setAlpha( borderOpacity );
			borderCanvas.drawBitmap( borderBitmap, 0, 0, dummyObtainTempBitmapPaint );
			// A translucent face cuts the border layer.
			if ( 255 != opacity ) {
				debugLog( "  Clip faceBitmap from borderBitmap" );
				dummyObtainTempBitmapPaint.setAlpha( 255 );
				dummyObtainTempBitmapPaint.setXfermode( new PorterDuffXfermode( Mode.DST_OUT ) );
				borderCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
				dummyObtainTempBitmapPaint.setXfermode( null );
			}
		}
		if ( isDebugMode )
			saveBitmapToDownloads( layers.borderBitmap, text + "_Border" );
		
		Canvas faceCanvas = new Canvas( layers.faceBitmap );
		// The face is copied at its opacity only when above 0.
		if ( opacity > 0 ) {
			dummyObtainTempBitmapPaint.setAlpha( opacity );
			faceCanvas.drawBitmap( faceBitmap, 0, 0, dummyObtainTempBitmapPaint );
		}
		if ( isDebugMode )
			saveBitmapToDownloads( layers.faceBitmap, text );
		return layers;
	}

	/**
	 * Returns the glyph outline at the unscaled font size, with the text origin at (offsetX, 0),
	 * so y = 0 is the baseline. Alignment decides how the glyphs sit around that origin. The path
	 * methods above scale and place this path.
	 */
	public static Path createTextPath( String text, Typeface font, float fontSize, float textSpace, int fontStyle, Paint.Align alignment ) {
		debugLog( "createTextPath, String \"%s\", fontSize %f, textSpace %f", text, fontSize, textSpace );
		TextPaint pt = TextLayoutHelper.createTextPaint( font, fontSize, textSpace, 0, fontStyle );
		pt.setTextAlign( alignment );
		Path result = new Path();
		int offsetX = 0;
		if ( textSpace > 0.0f ) {
			// This is the same half-spacing shift as the bitmap methods, without scale: fontSize
			// 50 with textSpace 0.1 gives -2.
			offsetX = -(int)(fontSize * textSpace * 0.5f);
			debugLog( "    offset (%d, 0) for textSpace %f", offsetX, textSpace );
		}
		// Path coordinates are in font units relative to the baseline origin, and glyph tops get
		// negative y.
		pt.getTextPath( text, 0, text.length(), offsetX, 0, result );
		return result;
	}
	
	/**
	 * Builds a multi-stop gradient through the centre of the box at angle direction (0 is +x, 90
	 * is +y, which is down on a canvas). The line is made long enough that the projections of the
	 * extreme corners onto that direction get the first and last stops.
	 */
	public static Shader createLinearGradient( float left, float top, float right, float bottom, int[] colors, float[] stopPositions, int direction ) {
		// halfWidth and halfHeight hold the centre coordinates of the box.
		float halfWidth = (left + right ) * 0.5f;
		float halfHeight = (top + bottom ) * 0.5f;

		// xRadius and yRadius are the half extents toward the bottom-right corner, and topRadius
		// is the negative half height toward the top.
		double xRadius = right - halfWidth;
		double topRadius = top - halfHeight;
		double yRadius = bottom - halfHeight;
		double dia = Math.sqrt( xRadius*xRadius + yRadius*yRadius );
		int colorCount = colors.length;
		// stopPositions must be non-null here, since its length is read.
		int stopCount = stopPositions.length;
		// The direction is normalised into 0..360, e.g. -90 becomes 270 and 450 becomes 90.
		while ( direction < 0 ) {
			direction += 360;
			debugLog( "  adjust direction as %d" );
		}
		while ( direction > 360 ) {
			direction -= 360;
			debugLog( "  adjust direction as %d" );
		}

		double diffAngle;
		// From center to various corner
		double tblR, brL, tlR, trL;
		// Angles from the centre to each corner: for a 200x100 box, bottom-right is 26.57°,
		// top-right 333.43°, bottom-left 153.43° and top-left 206.57°.
		tblR = Math.toDegrees( Math.atan2( yRadius, xRadius ) );
		trL = Math.toDegrees( Math.atan2( topRadius, xRadius ) ) + 360;
		brL = trL - 180;
		tlR = 180 + tblR;
		debugLog( "  Angle %f, %f, %f, %f", tblR, brL, tlR, trL );
		// The corner in the same quadrant as the direction is chosen, and diffAngle is the
		// direction's deviation from that corner.
		if ( direction >= 0 && direction < 90 ) {
			diffAngle = direction - tblR;
			debugLog( "  bottom-right, diffAngle %f", diffAngle );
		} else if ( direction >= 90 && direction < 180 ) {
			diffAngle = direction - brL;
			debugLog( "  bottom-left, diffAngle %f", diffAngle );
		} else if ( direction >= 180 && direction < 270 ) {
			diffAngle = direction - tlR;
			debugLog( "  top-left, diffAngle %f", diffAngle );
		} else {
			diffAngle = direction - trL;
			debugLog( "  top-right, diffAngle %f", diffAngle );
		}
		// Project the corner distance onto the gradient direction
		dia *= Math.cos( Math.toRadians( diffAngle ) );
		double angle = direction;
		
		// Worked case: direction 0 on a 200x100 box gives diffAngle -26.57. The half diagonal
		// 111.80 times cos gives 100, so the line runs from the left edge to the right edge.
		xRadius = dia * Math.cos( Math.toRadians( angle ) );
		yRadius = dia * Math.sin( Math.toRadians( angle ) );

		float endX = (float)(halfWidth + xRadius);
		float endY = (float)(halfHeight + yRadius);
		float startX = (float)(halfWidth - xRadius);
		float startY = (float)(halfHeight - yRadius);
		debugLog( "  refDis %f, from (%f, %f) to (%f, %f)", dia, startX, startY, endX, endY );
		// CLAMP repeats the end colours beyond the line. Per LinearGradient, stopPositions must
		// have one entry per colour.
		LinearGradient gradient = new LinearGradient( startX, startY, endX, endY, colors, stopPositions, TileMode.CLAMP );
		return gradient;
	}
	
	/**
	 * Splits a distance into x and y components using degrees: 0 points to +y and 90 to +x.
	 * Direction 45 with distance 10 gives about (7.07, 7.07), and -90 becomes 270 and gives about
	 * (-10, 0).
	 */
	public static float[] getDistanceOfDirection( float shadowDistance, int direction ) {
		debugLog( "getDistanceOfDirection(), distance %f, direction %d", shadowDistance, direction );
		while ( direction < 0 ) {
			direction += 360;
			debugLog( "  adjust direction as %d" );
		}
		while ( direction > 360 ) {
			direction -= 360;
			debugLog( "  adjust direction as %d" );
		}
		// Direction 0 points to positive Y, 90 points to positive X
		float distanceX = (float)( shadowDistance * Math.sin( Math.toRadians(direction) ) );
		float distanceY = (float)( shadowDistance * Math.cos( Math.toRadians(direction) ) );
		debugLog( "  result {%f, %f}", distanceX, distanceY );
		float[] result = { distanceX, distanceY };
		return result;
	}
	
	/**
	 * Two-colour gradient along one of eight fixed directions from startColor to endColor. Types 0
	 * and 1 run bottom-to-top and top-to-bottom, 2 and 3 right-to-left and left-to-right, and 4 to
	 * 7 run corner to corner (4 bottom-right to top-left, 5 bottom-left to top-right, 6 top-right
	 * to bottom-left, 7 top-left to bottom-right).
	 */
	public static Shader createTwoColorGradient( float left, float top, float right, float bottom, int startColor, int endColor, int gradType ) {
		debugLog( "createTwoColorGradient(), bound (%f, %f) ~ (%f, %f), gradType %d", left, top, right, bottom, gradType );
		if ( 0 == gradType )
			return new LinearGradient( left, bottom, left, top, startColor, endColor, TileMode.CLAMP );
		else if ( 1 == gradType )
			return new LinearGradient( left, top, left, bottom, startColor, endColor, TileMode.CLAMP );
		else if ( 2 == gradType )
			return new LinearGradient(  right, top, left, top, startColor, endColor, TileMode.CLAMP );
		else if ( 3 == gradType )
			return new LinearGradient( left, top, right, top, startColor, endColor, TileMode.CLAMP );
		else if ( 4 == gradType )
			return new LinearGradient( right, bottom, left, top, startColor, endColor, TileMode.CLAMP );
		else if ( 5 == gradType )
			return new LinearGradient( left, bottom, right, top, startColor, endColor, TileMode.CLAMP );
		else if ( 6 == gradType )
			return new LinearGradient( right, top, left, bottom, startColor, endColor, TileMode.CLAMP );
		else if ( 7 == gradType )
			return new LinearGradient( left, top, right, bottom, startColor, endColor, TileMode.CLAMP );
		// Any other gradType gives null, so setShader(null) leaves the paint with its plain
		// colour.
		return null;
	}
	
	/**
	 * Immutable result of the shadow and backdrop builders: a bitmap plus where to draw it
	 * relative to the text bounds.
	 */
	public static class PositionedBitmap {
		// Where the bitmap should be drawn.
		public final float offsetX;
		public final float offsetY;
		
		// Where the shadow should be drawn, based from offsetX, offsetY
		public final float distanceX;
		public final float distanceY;
		
		public final Bitmap bitmap;
		
		/**
		 * Backdrops use this constructor, which sets both distances to 0.
		 */
		public PositionedBitmap( float offsetX, float offsetY, Bitmap bitmap ) {
			this( offsetX, offsetY, bitmap, 0, 0 );
		}
		public PositionedBitmap( float offsetX, float offsetY, Bitmap bitmap, float distanceX, float distanceY ) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.distanceX = distanceX;
			this.distanceY = distanceY;
			this.bitmap = bitmap;
		}
	}
	
	
	public static void logError( String format, Object... values ) {
		// Locale.US keeps number formatting the same on every device locale, e.g. a dot as the
		// decimal separator.
		Log.e( LOG_TAG, String.format( Locale.US, format, values ));
	}

	// Debug logging is disabled
	public static void debugLog( String format, Object... values ) {
	}
	
	/**
	 * Writes the bitmap as PNG to the Download folder under external storage, named "bmp_" + name
	 * + ".png", e.g. bmp_Hello_Border.png. The quality argument has no effect for the lossless PNG
	 * format. Any failure, such as a missing folder, is logged and not rethrown.
	 */
	public static void saveBitmapToDownloads( Bitmap bmp, String name ) {
		try {
			String root = Environment.getExternalStorageDirectory().toString();
			// The file is created or overwritten. FileOutputStream throws FileNotFoundException if
			// the folder is absent, and the catch below logs it.
			FileOutputStream out = new FileOutputStream( new File( root + "/Download", "bmp_" + name + ".png" ) );
			bmp.compress( Bitmap.CompressFormat.PNG, 100, out );
		    out.close();
		} catch ( Exception e ) {
		    Log.e( LOG_TAG, e.toString() );
		} 
	}
}
