/*
 * Drives the per-frame GL state of one animated title: for a progress value it pushes title-level
 * uniforms into the render object's effect, places shapes with 4x4 matrices, and uploads bitmaps
 * as textures. Shapes are addressed by index: slot 0 is the backdrop, then four parts (shadow,
 * second border, border, face) each take two groups of one slot per character, one group for path
 * 0 and one for path 1. update reads transforms from the title, turns them into matrices with the
 * three builder methods, and takes each shape's alpha from the same transform array. Textures are
 * uploaded only when the title reports new bitmaps or the renderer is dirty, after which the ready
 * flags and dirty are cleared.
 */
package app.movie.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.ParamTexture;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import app.text.layout.TextEffects.PositionedBitmap;
import app.timeline2.MediaTitle;
import app.audio.recorder.FloatSize;

import java.util.Map;

/**
 * Holds no GL objects of its own; the render object passed to update owns the shapes and effect
 * parameters, and this class looks them up by index or name, adding a few uniforms on first use.
 */
public class TitleRenderer implements ProgressListener {

	/**
	 * Source of layout, transforms and bitmaps; update calls setProgress on it before any other
	 * read.
	 */
	public MediaTitle title;
	/**
	 * True after construction, so the first update uploads every enabled texture regardless of the
	 * title's ready flags; update sets it back to false at its end. Setting it to true again makes
	 * the next update re-upload the backdrop and character textures.
	 */
	public boolean dirty;
	
	public TitleRenderer(MediaTitle title) {
		this.title = title;
		dirty = true;
	}
	
	@Override
	public void update(int outWidth, int outHeight, GLRenderObj renderObj, Map<String, Object> map, float progress) {

		// Runs before the center and rotation reads below, which take no progress argument of
		// their own.
		title.setProgress(progress);
		// Converts the title center from a 0..1 fraction of the frame width into units where the
		// frame height spans 2 and x=0 is the middle; e.g. centerX 0.75 on 1920x1080 gives
		// (1.5-1)*1920/1080 ≈ 0.889.
		float rvX = (title.getCenterX() * 2 - 1) * outWidth / outHeight;
		// Same mapping for y with the axis flipped so up is positive: centerY 0.25 gives 1-0.5 =
		// 0.5, above the middle.
		float rvY = 1 - 2 * title.getCenterY();
		float rvRot = -title.getRotation();
		log("setProgress(progress %f), center (%f, %f), rotation %f", progress, rvX, rvY, rvRot);
		log("  Title center (%f, %f) (orig %f, %f), rotation %f (orig %f)", rvX, rvY, title.getCenterX(), rvRot, title.getCenterY(), title.getRotation());

		

		// Layer composition is requested from the shader only when the title both asks for it and
		// has more than one layer.
		boolean needLayerCompose = false;
		if (title.needLayerCompose() && title.hasMultipleLayers()) {
			needLayerCompose = true; 
		}
		// Get-or-create: the parameter is added to the effect on the first update and afterwards
		// only its value changes, so repeated updates never add the uniform twice.
		BoolParam param = (BoolParam)renderObj.getEffect().getParameter("needLayerCompose");
		if (param == null) {
			param = new BoolParam(needLayerCompose);
			param.setUniformName("needLayerCompose");
			renderObj.getEffect().addParameter(param);				
		} else {
			param.setValue(needLayerCompose);
		}
		
		// The next four uniforms follow the same get-or-create pattern, each fed from its own
		// title getter; the current value goes into the FloatParam constructor as third argument
		// so the first frame already carries it.
		float _baseFaceAlpha = title.getFaceOpacity();
		FloatParam _baseFaceOpacity = (FloatParam)renderObj.getEffect().getParameter("baseFaceOpacity");
		if (_baseFaceOpacity == null) {
			_baseFaceOpacity = new FloatParam(1.f, 0.f, _baseFaceAlpha);
			_baseFaceOpacity.setUniformName("baseFaceOpacity");
			renderObj.getEffect().addParameter(_baseFaceOpacity);
		} else {
			_baseFaceOpacity.setValue(_baseFaceAlpha);
		}
		
		float _baseBorderAlpha = title.getBorderSize();
		FloatParam _baseBorderOpacity = (FloatParam)renderObj.getEffect().getParameter("baseBorderOpacity");
		if (_baseBorderOpacity == null) {
			_baseBorderOpacity = new FloatParam(1.f, 0.f, _baseBorderAlpha);
			_baseBorderOpacity.setUniformName("baseBorderOpacity");
			renderObj.getEffect().addParameter(_baseBorderOpacity);
		} else {
			_baseBorderOpacity.setValue(_baseBorderAlpha);
		}
		
		float _base2ndBorderAlpha = title.getSecondBorderSize();
		FloatParam _baseSecondBorderOpacity = (FloatParam)renderObj.getEffect().getParameter("baseSecondBorderOpacity");
		if (_baseSecondBorderOpacity == null) {
			_baseSecondBorderOpacity = new FloatParam(1.f, 0.f, _base2ndBorderAlpha);
			_baseSecondBorderOpacity.setUniformName("baseSecondBorderOpacity");
			renderObj.getEffect().addParameter(_baseSecondBorderOpacity);
		} else {
			_baseSecondBorderOpacity.setValue(_base2ndBorderAlpha);
		}
		
		float _shadowBlurRadius = title.getShadowDistance();
		FloatParam _shadowBlurRadiusP = (FloatParam)renderObj.getEffect().getParameter("shadowBlurRadius");
		if (_shadowBlurRadiusP == null) {
			_shadowBlurRadiusP = new FloatParam(20.f, 0.f, _shadowBlurRadius);
			_shadowBlurRadiusP.setUniformName("shadowBlurRadius");
			renderObj.getEffect().addParameter(_shadowBlurRadiusP);
		} else {
			_shadowBlurRadiusP.setValue(_shadowBlurRadius);
		}

		

		// Handle bitmap back drop
		// placeholder for missing bitmaps, shared by all parts of this update
		Bitmap opaqueBitmap = null;
		// Whether the backdrop texture is uploaded this frame; stays false when the backdrop is
		// disabled.
		boolean toUploaded = false;
		if (title.getTitleData().isBackdropEnabled()) {
				
			boolean hasBackDropTransformMatrix = false;
			// Upload on new backdrop content or on the first update, independent of whether the
			// backdrop is visible this frame.
			toUploaded = (title.isBackDropReady() || dirty);
			// A null transform means the backdrop is not shown at this progress; the shape is then
			// disabled, but its texture may still be uploaded below.
			float[] matrix = title.getBackDropTransform(progress);
			if (matrix != null)
				hasBackDropTransformMatrix = true;
			
			int bdIdx = 0;
			// Slot 0 belongs to the backdrop in both branches, which is why character slots start
			// at offset 1.
			renderObj.getShapeModifier().enableShape(bdIdx, hasBackDropTransformMatrix);
			log("== BackDrop part, index %d, enable %b", bdIdx, hasBackDropTransformMatrix);
			
			Bitmap backDropBitmap = title.getBackDropBitmap();
			if (hasBackDropTransformMatrix) {				
				// Needed even without an upload, because the matrix below reads the bitmap's size;
				// the 2x2 placeholder then sets the quad's size.
				if (backDropBitmap == null) {
					// 2x2 transparent bitmap
					opaqueBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
					backDropBitmap = opaqueBitmap;
				}
				
				renderObj.getShapeModifier().shapeAt(bdIdx).applyTransformMatrix(
						titleBackDropMatrix(outWidth, outHeight, matrix, 
						backDropBitmap.getWidth(), backDropBitmap.getHeight(),
						rvX, rvY, rvRot));
				
				ColorParam p = (ColorParam) 
								renderObj.getEffect().getParameter(
								"textColor" + bdIdx);

				// Entry 5 of the transform is the alpha (per the builders' log labels); the cast
				// truncates, e.g. 127.9 becomes 127. The effect must already hold a ColorParam
				// named textColor0.
				p.setAlpha((int)((float[])matrix)[5]);
				
			}
			
			
			if (toUploaded) {
				// Can be null here only when no transform was present, since the branch above
				// already replaced a missing bitmap.
				if (backDropBitmap == null) {
					// 2x2 transparent bitmap
					opaqueBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
					backDropBitmap = opaqueBitmap;
				}
				
				ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + bdIdx);
				log("  upload BackDrop bitmap, size %dx%d", backDropBitmap.getWidth(), backDropBitmap.getHeight());
				// texture0 pairs with shape slot 0; the effect must already hold a ParamTexture
				// under that name.
				paramTexture.onUploaded(backDropBitmap);
				
				// Consumes the ready flag so the same backdrop is not uploaded again next frame
				// unless the title marks it ready anew or dirty is set.
				title.resetBackDropReady();
			}
			
		} else {
			// With the backdrop off, slot 0 is only hidden; no texture is uploaded and the
			// backdrop ready flag is left as is.
			renderObj.getShapeModifier().enableShape(0, false);
		}
		Bitmap bitmap;
		
		// Character textures are uploaded when the title's bitmaps are ready or on the first update
		boolean needToUpdateTexture = false;
		// Evaluated once for all four parts, so every enabled part refreshes its character
		// textures in the same frame.
		if (title.isBitmapReady() || dirty) {
			needToUpdateTexture = true;
		}
		
		log("== needToUpdateTexture: %b", needToUpdateTexture);
		


		
		// Each part reserves titleCharCount slots per path; with 3 characters the slots are shadow
		// 1-3 and 4-6, second border 7-9 and 10-12, border 13-15 and 16-18, face 19-21 and 22-24.
		int titleCharCount = title.totalCharCount();
		int offset = 1;
		int idx;
		
		// Shadow
		if (title.isShadowEnabled()) {
			// Shadow path[0]
			log("== Shadow part");
			// idx is the running shape slot; every branch below advances it by titleCharCount per
			// path group, used or not, so each part always lands on the same slots.
			idx = offset;
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				// Path 0 transform for this character; the same array feeds both the matrix and
				// the alpha.
				float[] matrix = title.getTransform(0, charIdx, progress);
				boolean hasTransformMatrix = (matrix == null ? false : true);
				
				renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
				log("== Shadow part, path 0, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
				
				if (hasTransformMatrix) {
					
					// The shadow's positioned bitmap supplies both its offset inside the character
					// box and the shadow distance passed to titleShadowMatrix.
					PositionedBitmap positionedBitmap = title.getBitmapShadow(charIdx);
										
					float offsetX = positionedBitmap.offsetX;
					float offsetY = positionedBitmap.offsetY;
					log("  offset (%f, %f)", offsetX, offsetY);
					
					GLShape shape = renderObj.getShapeModifier().shapeAt(idx);

					// false gives the character box, true the shadow box; the builder uses their
					// difference as the shadow margin.
					FloatSize charSize = title.getCharSize(charIdx, false);
					float charWidth = charSize.width;
					float charHeight = charSize.height;
					FloatSize shadowSize = title.getCharSize(charIdx, true);
					float shadowWidth = shadowSize.width;
					float shadowHeight = shadowSize.height;
					log("  Char path size %fx%f, Shadow path size %fx%f", charWidth, charHeight, shadowWidth, shadowHeight);
					shape.applyTransformMatrix(titleShadowMatrix(outWidth, outHeight, matrix, charWidth, charHeight, shadowWidth, shadowHeight, offsetX, offsetY, positionedBitmap.distanceX, positionedBitmap.distanceY, rvX, rvY, rvRot));
					
					ColorParam p = (ColorParam) 
									renderObj.getEffect().getParameter(
									"textColor" + idx);
	
					p.setAlpha((int)((float[])matrix)[5]);
				}

				// Uploaded whether or not the shape is visible this frame, so a character that
				// appears later already has its current texture.
				if (needToUpdateTexture) {
					bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.SHADOW);
					// A missing bitmap falls back to the shared 2x2 transparent placeholder,
					// created at most once per update and reused by every later miss, including
					// after the backdrop created it.
					if (bitmap == null) {
						// alpha(0) bitmap, if null
						// 2x2 transparent bitmap
						if (opaqueBitmap == null) {
							bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
							opaqueBitmap = bitmap;
						} else {
							bitmap = opaqueBitmap;
						}
					}
					log("  upload shadow bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
					// Parameter names mirror shape indices: texture<idx> and textColor<idx> belong
					// to shape <idx>.
					ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
					paramTexture.onUploaded(bitmap);
				}
				idx+=1;
			}
			
			// shadow path[1]
			if (title.getPathCharCount() > 1) {
				// Shadow path[1]
				log("== Shadow part, path 1");
				// The path 1 group is filled only when the title reports more than one path; its
				// transforms come from getTransform(1, ...), while sizes and bitmaps per character
				// are the same as for path 0.
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					float[] matrix = title.getTransform(1, charIdx, progress);
					boolean hasTransformMatrix = (matrix == null ? false : true);
					
					renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
					log("== Shadow part, path 1, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
					
					if (hasTransformMatrix) {
						PositionedBitmap positionedBitmap = title.getBitmapShadow(charIdx);
											
						float offsetX = positionedBitmap.offsetX;
						float offsetY = positionedBitmap.offsetY;
						log("  offset (%f, %f)", offsetX, offsetY);
						
						GLShape shape = renderObj.getShapeModifier().shapeAt(idx);

						FloatSize charSize = title.getCharSize(charIdx, false);
						float charWidth = charSize.width;
						float charHeight = charSize.height;
						FloatSize shadowSize = title.getCharSize(charIdx, true);
						float shadowWidth = shadowSize.width;
						float shadowHeight = shadowSize.height;
						log("  Char path size %fx%f, Shadow path size %fx%f", charWidth, charHeight, shadowWidth, shadowHeight);
						shape.applyTransformMatrix(titleShadowMatrix(outWidth, outHeight, matrix, charWidth, charHeight, shadowWidth, shadowHeight, offsetX, offsetY, positionedBitmap.distanceX, positionedBitmap.distanceY, rvX, rvY, rvRot));
						
						ColorParam p = (ColorParam) 
										renderObj.getEffect().getParameter(
										"textColor" + idx);
	
						p.setAlpha((int)((float[])matrix)[5]);
					}

					if (needToUpdateTexture) {
						bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.SHADOW);
						if (bitmap == null) {
							// 2x2 transparent bitmap
							if (opaqueBitmap == null) {
								bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
								opaqueBitmap = bitmap;
							} else {
								bitmap = opaqueBitmap;
							}							
						}
						log("  upload shadow bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
						ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
						paramTexture.onUploaded(bitmap);
					}
					idx+=1;
				}
			} else {
				// just let it disappear
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					// With a single path the slots are still walked and hidden so idx stays
					// aligned for the next part.
					renderObj.getShapeModifier().enableShape(idx, false);
					idx+=1;
				}				
			}
		} else {
			// Shadow off: both groups are hidden and idx still moves by 2*titleCharCount, so the
			// second border starts where it would with the shadow on.
			idx = offset;
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
		}
		
		// 2ndBorder
		if (title.isSecondBorderEnabled()) {
			// 2ndBorder path[0]
			log("== 2ndBorder part");
			// Continues from the idx left by the shadow part; unlike the shadow, this part, the
			// border and the face use the plain character box and titleCharMatrix.
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				float[] matrix = title.getTransform(0, charIdx, progress);
				boolean hasTransformMatrix = (matrix == null ? false : true);
				
				renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
				log("== 2ndBorder part, path 0, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
				
				if (hasTransformMatrix) {										
					GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
					
					FloatSize charSize = title.getCharSize(charIdx, false);
					float charWidth = charSize.width;
					float charHeight = charSize.height;
					log("  2ndBorder path size %fx%f", charWidth, charHeight);
					
					shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
					
					ColorParam p = (ColorParam) 
									renderObj.getEffect().getParameter(
									"textColor" + idx);
	
					p.setAlpha((int)((float[])matrix)[5]);
				}

				if (needToUpdateTexture) {
					// SECOND_BORDER bitmaps go to this part's slots, with the same placeholder
					// fallback as the shadow.
					bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.SECOND_BORDER);
					if (bitmap == null) {
						// 2x2 transparent bitmap
						if (opaqueBitmap == null) {
							bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
							opaqueBitmap = bitmap;
						} else {
							bitmap = opaqueBitmap;
						}							
					}	
					log("  upload title border bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
					ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
					paramTexture.onUploaded(bitmap);
				}
				idx+=1;
			}

			// 2ndBorder path[1]
			if (title.getPathCharCount() > 1) {
				// 2ndBorder path[1]
				log("== 2ndBorder part, path 1");
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					float[] matrix = title.getTransform(1, charIdx, progress);
					boolean hasTransformMatrix = (matrix == null ? false : true);
					
					renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
					log("== 2ndBorder part, path 1, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);

					if (hasTransformMatrix) {
						GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
						
						FloatSize charSize = title.getCharSize(charIdx, false);
						float charWidth = charSize.width;
						float charHeight = charSize.height;
						log("  2ndBorder path size %fx%f", charWidth, charHeight);
						
						shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
						
						ColorParam p = (ColorParam) 
										renderObj.getEffect().getParameter(
										"textColor" + idx);
		
						p.setAlpha((int)((float[])matrix)[5]);
					}

					if (needToUpdateTexture) {
						bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.SECOND_BORDER);
						if (bitmap == null) {
							// 2x2 transparent bitmap
							if (opaqueBitmap == null) {
								bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
								opaqueBitmap = bitmap;
							} else {
								bitmap = opaqueBitmap;
							}							
						}						
						log("  upload title 2ndborder bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
						ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
						paramTexture.onUploaded(bitmap);
					}
					idx+=1;
				}
			} else {
				// just let it disappear
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					renderObj.getShapeModifier().enableShape(idx, false);
					idx+=1;
				}				
			}
		} else {
			// Second border off: hide both groups and keep idx aligned for the border part.
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
		}
				
		// Border
		if (title.isBorderEnabled()) {
			// Border path[0]
			log("== Border part");
			// Border part: same slot layout and flow as the second border, with BORDER bitmaps.
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				float[] matrix = title.getTransform(0, charIdx, progress);
				boolean hasTransformMatrix = (matrix == null ? false : true);
				
				renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
				log("== Border part, path 0, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
				
				if (hasTransformMatrix) {										
					GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
					
					FloatSize charSize = title.getCharSize(charIdx, false);
					float charWidth = charSize.width;
					float charHeight = charSize.height;
					log("  Border path size %fx%f", charWidth, charHeight);
					
					shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
					
					ColorParam p = (ColorParam) 
									renderObj.getEffect().getParameter(
									"textColor" + idx);
	
					p.setAlpha((int)((float[])matrix)[5]);
				}

				if (needToUpdateTexture) {
					bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.BORDER);
					if (bitmap == null) {
						// 2x2 transparent bitmap
						if (opaqueBitmap == null) {
							bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
							opaqueBitmap = bitmap;
						} else {
							bitmap = opaqueBitmap;
						}							
					}	
					log("  upload title border bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
					ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
					paramTexture.onUploaded(bitmap);
				}
				idx+=1;
			}

			// Border path[1]
			if (title.getPathCharCount() > 1) {
				// Border path[1]
				log("== Border part, path 1");
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					float[] matrix = title.getTransform(1, charIdx, progress);
					boolean hasTransformMatrix = (matrix == null ? false : true);
					
					renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
					log("== Border part, path 1, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);

					if (hasTransformMatrix) {
						GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
						
						FloatSize charSize = title.getCharSize(charIdx, false);
						float charWidth = charSize.width;
						float charHeight = charSize.height;
						log("  Border path size %fx%f", charWidth, charHeight);
						
						shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
						
						ColorParam p = (ColorParam) 
										renderObj.getEffect().getParameter(
										"textColor" + idx);
		
						p.setAlpha((int)((float[])matrix)[5]);
					}

					if (needToUpdateTexture) {
						bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.BORDER);
						if (bitmap == null) {
							// 2x2 transparent bitmap
							if (opaqueBitmap == null) {
								bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
								opaqueBitmap = bitmap;
							} else {
								bitmap = opaqueBitmap;
							}							
						}						
						log("  upload title border bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
						ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
						paramTexture.onUploaded(bitmap);
					}
					idx+=1;
				}
			} else {
				// just let it disappear
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					renderObj.getShapeModifier().enableShape(idx, false);
					idx+=1;
				}				
			}
		} else {
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				renderObj.getShapeModifier().enableShape(idx, false);
				idx+=1;
			}
		}
						
		// Face
		{
			// Face path[0]
			log("== Face part");
			// The face has no enable flag, so its path 0 group is always driven by the transforms;
			// as the last part it ends at slot 8*titleCharCount.
			for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
				float[] matrix = title.getTransform(0, charIdx, progress);
				boolean hasTransformMatrix = (matrix == null ? false : true);
				
				renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
				log("== Face part, path 0, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
				
				if (hasTransformMatrix) {										
					GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
					
					FloatSize charSize = title.getCharSize(charIdx, false);
					float charWidth = charSize.width;
					float charHeight = charSize.height;
					log("  Face path size %fx%f", charWidth, charHeight);
					
					shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
					
					ColorParam p = (ColorParam) 
									renderObj.getEffect().getParameter(
									"textColor" + idx);
	
					p.setAlpha((int)((float[])matrix)[5]);
				}

				if (needToUpdateTexture) {
					bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.FACE);
					if (bitmap == null) {
						// 2x2 transparent bitmap
						if (opaqueBitmap == null) {
							bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
							opaqueBitmap = bitmap;
						} else {
							bitmap = opaqueBitmap;
						}
					}				
					log("  upload title bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
					ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
					paramTexture.onUploaded(bitmap);
				}
				idx+=1;
			}

			// Face path[1]
			if (title.getPathCharCount() > 1) {
				// Face path[1]
				log("== Face part, path 1");
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					float[] matrix = title.getTransform(1, charIdx, progress);
					boolean hasTransformMatrix = (matrix == null ? false : true);
					
					renderObj.getShapeModifier().enableShape(idx, hasTransformMatrix);
					log("== Face part, path 1, char %d, index %d, enable %b", charIdx, idx, hasTransformMatrix);
					
					if (hasTransformMatrix) {
						GLShape shape = renderObj.getShapeModifier().shapeAt(idx);
						
						FloatSize charSize = title.getCharSize(charIdx, false);
						float charWidth = charSize.width;
						float charHeight = charSize.height;
						log("  Face path size %fx%f", charWidth, charHeight);

						shape.applyTransformMatrix(titleCharMatrix(outWidth, outHeight, matrix, charWidth, charHeight, rvX, rvY, rvRot));
						
						ColorParam p = (ColorParam) 
										renderObj.getEffect().getParameter(
										"textColor" + idx);
		
						p.setAlpha((int)((float[])matrix)[5]);
					}

					if (needToUpdateTexture) {
						bitmap = title.getBitmap(charIdx, MediaTitle.BitmapKind.FACE);
						if (bitmap == null) {
							// 2x2 transparent bitmap
							if (opaqueBitmap == null) {
								bitmap  = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
								opaqueBitmap = bitmap;
							} else {
								bitmap = opaqueBitmap;
							}
						}						
						log("  upload title bitmap, size %dx%d", bitmap.getWidth(), bitmap.getHeight());
						ParamTexture paramTexture = (ParamTexture)renderObj.getEffect().getParameter("texture" + idx);
						paramTexture.onUploaded(bitmap);
					}
					idx+=1;
				}
			} else {
				// just let it disappear
				for (int charIdx=0; charIdx < titleCharCount; charIdx++) {
					renderObj.getShapeModifier().enableShape(idx, false);
					idx+=1;
				}				
			}
		}
		
		// Cleared only after all parts have fetched their bitmaps, so one batch of new bitmaps is
		// consumed by a single update.
		if (needToUpdateTexture) {
			title.resetBitmapReady();
		}
		// Cleared even when nothing was uploaded, so the forced upload happens just on the first
		// update after dirty is set.
		dirty = false;
		
		log("setProgress(progress %f), done", progress);
	}
	
	/**
	 * create matrix 4x4 from title backdrop part
	 */
	public float[] titleBackDropMatrix(int outWidth, int outHeight, 
			float[] r, 
			int bitmapWidth,
			int bitmapHeight,
			float rvX, float rvY, float rvRot) {

		// r is read by fixed index and must hold at least 12 entries; the labels logged here name
		// them.
		log("getTitleBackDropTransformMatrix(), view size %dx%d, backdrop size %dx%d", outWidth, outHeight, bitmapWidth, bitmapHeight);
		log("  center (%f, %f), rotation %f", rvX, rvY, rvRot);
		log("  [x %f, y %f, sx %f, sy %f, degree %f, alpha %f, view_w %f, view_h %f, bd_sh_x %f, bd_sh_y %f, t_w %f, t_h %f]",
				 r[0], r[1], r[2], r[3],
				 r[4], r[5], r[6], r[7],
				 r[8], r[9], r[10], r[11]);		
        
		// scaleX and scaleY convert title view units (an r[6] by r[7] view) into output pixels;
		// e.g. a 960-wide view rendered at 1920 gives scaleX 2.
		float scaleX = outWidth / r[6];
        float scaleY = outHeight / r[7];	

        float tmpX, tmpY;
        // BackDropShadowOffsetX is NaN  	
        if (Float.isNaN(r[8])) {
    		// The loop folds the rotation into 0..360 before it is used: -30 becomes 330, 725
    		// becomes 5, and exactly 360 stays 360.
    		float rotation = rvRot;
    		while (true) {
    			if (rotation > 360) {
    				rotation = rotation - 360;
    				continue;
    			}
    				
    			if (rotation < 0) {
    				rotation = rotation + 360;
    				continue;
    			}
    			break;
    		}    		
    		
    		// The title center is converted back from rvX and rvY into view units and compared
    		// with the view center; rvX 0 and rvY 0 map to (r[6]/2, r[7]/2), giving a zero offset.
    		float centerX = r[6] / 2;
    		float centerY = r[7] / 2;
    		float tmpViewX = rvX * outHeight / outWidth;
    		tmpViewX = (1 + tmpViewX) / 2 * r[6];
    		float tmpViewY = rvY;
    		tmpViewY = (1 - tmpViewY) / 2 * r[7];
    		float viewCenterOffsetX = centerX - tmpViewX;
    		float viewCenterOffsetY = centerY - tmpViewY;
    		// The shift is half the gap between r[10] and the bitmap width, plus the center offset
    		// projected onto the x axis rotated by -rotation (offsetX*cos + offsetY*sin); at
    		// rotation 0 it is diff0 + viewCenterOffsetX.
    		float arcWidth = r[10] - bitmapWidth;
    		float diff0 = 0.5f * arcWidth;
    		float diff1 = (float) (viewCenterOffsetX * Math.cos(-Math.toRadians(rotation)));
    		float diff2 = (float) (viewCenterOffsetY * Math.sin(-Math.toRadians(rotation)));
    		float diff = diff0 + (diff1 + diff2);

    		log("  Rot %f (cos %f, sin %f), ctr diff (%f, %f) (%f), shift (%f, %f) (* %f)", 
    				rotation, Math.cos(-Math.toRadians(rotation)), Math.sin(-Math.toRadians(rotation)),
    				viewCenterOffsetX, viewCenterOffsetY, Math.sqrt(viewCenterOffsetX * viewCenterOffsetX + viewCenterOffsetY * viewCenterOffsetY),
    				diff1, diff2, diff1 + diff2);
    		
			// tmpX ends in output pixels as the backdrop's center x; tmpY below stays in view
			// units and gets its half-height and scaleY only inside the translation.
			tmpX = (r[0] + diff + bitmapWidth / 2.0f) * scaleX;    							
    	} else {
	        // When r[8] is a number it is used directly as the horizontal shift.
	        tmpX = (r[0] + r[8] + bitmapWidth / 2.0f) * scaleX;         	
    	}		

        tmpY = r[1] + r[9];

		// scale bitmap size
        float sizeRatio = 1.0f; 
		// Quad scale in output-height units: size in view units times sx, turned into pixels by
		// scaleX and divided by outHeight; e.g. width 200, sx 1, scaleX 2, height 1080 gives about
		// 0.37.
		float bitmapScaleX = r[2] * sizeRatio * bitmapWidth / outHeight * scaleX;
		float bitmapScaleY = r[3] * sizeRatio * bitmapHeight / outHeight * scaleY;				 

		float[] matrix = new float[16];
		
		// android.opengl.Matrix scale, translate and rotate multiply on the right, so a vertex
		// goes through these steps bottom-up: quad scale, item rotation, move to its place
		// relative to the title center, title rotation about that center, move to the center, then
		// the aspect fit.
		Matrix.setIdentityM(matrix, 0);
        // Screen fit
 		Matrix.scaleM(matrix, 0, outHeight/(float)outWidth, 1.f, 1.f);
		// Camera position
		Matrix.translateM(matrix, 0, rvX, rvY, 0);
		Matrix.rotateM(matrix, 0, rvRot, 0, 0, 1);						
 		// x: -w/h + 2*tmpX/h maps pixel tmpX into the height-based space (pixel 960 on 1920x1080
 		// gives 0), and subtracting rvX makes it relative to the title center; y is the same with
 		// the axis flipped, pixel 540 giving 0.
 		Matrix.translateM(matrix, 0, -outWidth/(float)outHeight + tmpX * 2 / (float)outHeight - rvX, 1 - (tmpY + bitmapHeight / 2.0f) * scaleY * 2 / outHeight - rvY, 0);
 		Matrix.rotateM(matrix, 0, -r[4], 0, 0, 1);
		Matrix.scaleM(matrix, 0, bitmapScaleX, bitmapScaleY, 1);
		
        return matrix;
	}
	
	/**
	 * create matrix 4x4 from title character part
	 */
	public float[] titleCharMatrix(int outWidth, int outHeight, 
			float[] r, 
			float charWidth,
			float charHeight,
			float rvX, float rvY, float rvRot) {
		
		// r needs at least 9 entries here; r[8] is a uniform scale for the whole title.
		log("getTitleCharTransformMatrix(), view size %dx%d, char size %fx%f", outWidth, outHeight, charWidth, charHeight);
		log("  center (%f, %f), rotation %f", rvX, rvY, rvRot);
		log("  [x %f, y %f, sx %f, sy %f, degree %f, alpha %f, view_w %f, view_h %f, scaleRatio %f]",
				 r[0], r[1], r[2], r[3],
				 r[4], r[5], r[6], r[7],
				 r[8]);
		
        float scaleX = outWidth / r[6];
        float scaleY = outHeight / r[7];		
        // Center of the character box in output pixels: its top-left r[0], r[1] in view units plus
        // half its size, times the view-to-output scale.
        float tmpX = (r[0] + charWidth / 2.0f) * scaleX;
        float tmpY = (r[1] + charHeight / 2.0f) * scaleY;
        float sizeRatio = 1.0f; 
		// Same units as the backdrop's quad scale, using the character box and the per-axis sx, sy
		// in r[2], r[3].
		float charScaleX = r[2] * sizeRatio * charWidth / outHeight * scaleX;
		float charScaleY = r[3] * sizeRatio * charHeight / outHeight * scaleY;				 
        float tmpRot = -r[4];
        float predefinedScale = r[8];
        
		float[] matrix = new float[16];
		
		Matrix.setIdentityM(matrix, 0);
        // Screen fit
		Matrix.scaleM(matrix, 0, outHeight/(float)outWidth, 1.f, 1.f);
		// Camera position
		Matrix.translateM(matrix, 0, rvX, rvY, 0);
		// Applied after moving to the title center, so r[8] scales the title about its own center;
		// e.g. 0.5 halves each character and pulls one 0.4 units from the center to 0.2.
		Matrix.scaleM(matrix, 0, predefinedScale, predefinedScale, 1);
		Matrix.rotateM(matrix, 0, rvRot, 0, 0, 1);						
		Matrix.translateM(matrix, 0, -outWidth/(float)outHeight + tmpX * 2 / (float)outHeight - rvX, 1 - tmpY * 2 / outHeight - rvY, 0);
		Matrix.rotateM(matrix, 0, tmpRot, 0, 0, 1);
		Matrix.scaleM(matrix, 0, charScaleX, charScaleY, 1);
		return matrix;
	}			

	/**
	 * create matrix 4x4 from title shadow part
	 */
	public float[] titleShadowMatrix(int outWidth, int outHeight,
			float[] r, 
			float charWidth,
			float charHeight,
			float shadowWidth,
			float shadowHeight,
			float offsetX,
			float offsetY,
			float shadowDx,
			float shadowDy,
			
			float rvX, float rvY, float rvRot) {
		
		log("getTitleShadowTransformMatrix(), view size %dx%d, char size %fx%f", outWidth, outHeight, charWidth, charHeight);
		log("  shadowSize %fx%f, shadowPos (%f, %f), shadowOffset (%f, %f)", shadowWidth, shadowHeight, offsetX, offsetY, shadowDx, shadowDy);
		log("  center (%f, %f), rotation %f", rvX, rvY, rvRot);
		log("  [x %f, y %f, sx %f, sy %f, degree %f, alpha %f, view_w %f, view_h %f, scaleRatio %f]",
				 r[0], r[1], r[2], r[3],
				 r[4], r[5], r[6], r[7],
				 r[8]);
        
		// The title-wide scale, used both for the whole matrix and to size the shadow margin.
		float scaleRatio = r[8];
        float scaleX = outWidth / r[6];
        float scaleY = outHeight / r[7];

        // Shadow distance converted from view units into the height-based space, with y negated
        // because view y grows downward; e.g. shadowDx 10, scaleX 2, height 1080 gives about
        // 0.037.
        float shadowOffsetX = shadowDx * 2.0f * scaleX / outHeight;
        float shadowOffsetY = -2.0f * shadowDy * scaleY / outHeight;

        // The margin is divided by scaleRatio so that after the title-wide scale it keeps its size
        // while the character part scales: a 100-wide character with a 120-wide shadow at ratio 2
        // gives 10+100 = 110, then 220, i.e. 200 of character plus the original 20 of margin.
        float scaleShadowX = (shadowWidth - charWidth) / (float)scaleRatio + charWidth;
			
        float scaleShadowY = (shadowHeight - charHeight) / (float)scaleRatio + charHeight;
        float tmpX, tmpY;
        
        // Quad center in output pixels, from the scaled shadow box and the bitmap's offset within
        // the character.
        tmpX = (r[0] + scaleShadowX / 2.0f + offsetX) * scaleX;
        tmpY = (r[1] + scaleShadowY / 2.0f + offsetY) * scaleY;
        float tmpRot = -r[4];
        float sizeRatio = 1.0f; 
        float shadowScaleX = r[2] * sizeRatio * scaleShadowX / outHeight * scaleX;
        float shadowScaleY = r[3] * sizeRatio * scaleShadowY / outHeight * scaleY;				 
				
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
        // Screen fit
		Matrix.scaleM(matrix, 0, outHeight/(float)outWidth, 1.f, 1.f);
		// Camera position
		Matrix.translateM(matrix, 0, rvX + shadowOffsetX, rvY + shadowOffsetY, 0);
		// The scale pivots on the title center moved by the shadow distance s, and the move is
		// undone right after, so a point q from the later steps ends at center + k*q + (1-k)*s
		// with k = scaleRatio; at k 1 the two moves cancel.
		Matrix.scaleM(matrix, 0, scaleRatio, scaleRatio, 1);
		Matrix.translateM(matrix, 0, -shadowOffsetX, -shadowOffsetY, 0);
		Matrix.rotateM(matrix, 0, rvRot, 0, 0, 1);						
		Matrix.translateM(matrix, 0, -outWidth/(float)outHeight + tmpX * 2 / (float)outHeight - rvX, 1 - tmpY * 2 / outHeight - rvY, 0);
		// Base item rotation along local Z
		Matrix.rotateM(matrix, 0, tmpRot, 0, 0, 1);
		Matrix.scaleM(matrix, 0, shadowScaleX, shadowScaleY, 1);
        return matrix;
	}
	
	/**
	 * Receives the String.format-style patterns used above; with an empty body the calls produce
	 * no output, though their arguments are still evaluated and boxed at each call site.
	 */
	public void log(String format, Object... args) {
	}

}
