/*
 * Models a motion-graphics clip. Serialized fields hold the script path, one title style per
 * renderer layer and a transform, while transient fields hold the runtime MotionGraphicsMedia
 * editor and its Renderer. openEditor builds the renderer from the script, first extracting a zip
 * beside it when the script file is missing. applyDocument then refreshes the scene, matches
 * titleDetails to its layers and either loads or pushes the transform. Title edits collect in
 * dirtyTitles until flushTitleChanges writes them, and updateBounds turns box edits into transform
 * changes. Most renderer-facing methods dereference document directly, so openEditor must have
 * produced it first.
 */
package app.timeline;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;

import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import com.google.gson.annotations.SerializedName;

import app.dialog.TextStyleCallbacks;
import app.core.FontCache;
import app.image.ColorUtils;
import app.image.ZipExtractor;
import app.sticker.StickerTemplate;
import app.sticker.library.MotionGraphicsAssets;
import app.timeline2.MotionGraphicsMedia;
import anim.curve.CanvasSettings;
import anim.curve.HResult;
import anim.curve.Renderer;
import anim.curve.TextStyle;
import anim.curve.TransformType;
import anim.curve.TransformValues;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 特效编辑器的项目
 * 
 */
public class EditorProject extends Clip implements TextStyleDialogFragment.TextStyleInfo
{
	/**
	 * Box of the clip on the canvas, built by computeBounds and edited through updateBounds.
	 */
	public static class Bounds implements Cloneable
	{
		/**
		 * 位置x
		 */
		@SerializedName("cx")
		public float centerX;
		/**
		 * 位置y
		 */
		@SerializedName("cy")
		public float centerY;

		/**
		 * 宽度
		 */
		@SerializedName("w")
		public float width;

		/**
		 * 高度
		 */
		@SerializedName("h")
		public float height;

		/**
		 * Carries the integer rotation: computeBounds fills it from transform.rotation[0], and
		 * updateBounds writes it back there.
		 */
		@SerializedName("r")
		public int radius;
		
		/**
		 * All fields are primitives, so this field-by-field copy is fully independent of the
		 * source.
		 */
		public Bounds copy()
		{
			Bounds bnds = new Bounds();
			bnds.centerX = this.centerX;
			bnds.centerY = this.centerY;
			bnds.width = this.width;
			bnds.height = this.height;
			bnds.radius = this.radius;
			return bnds;
		}
		
		/**
		 * Zero or negative sizes count as empty, which makes getBounds recompute the box instead
		 * of returning it.
		 */
		public boolean isEmpty()
		{
			return width <= 0 || height <= 0;
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		@Override
		public String toString()
		{
			return String.format("(x, y) = (%.4f, %.4f), (w, h) = (%.4f, %.4f), r = %d", 
					this.centerX, this.centerY, this.width, this.height, this.radius);
		}
	}

	/**
	 * 几何变换
	 *
	 */
	public static class Transform implements Cloneable
	{
		/**
		 * 锚点位置
		 */
		@SerializedName("anchor")
		public float[] anchorPoint = new float[3];

		/**
		 * 项目的位置
		 */
		@SerializedName("position")
		public float[] position = new float[3];

		/**
		 * 旋转参数
		 */
		@SerializedName("rotate")
		public float[] rotation = new float[3];

		/**
		 * 缩放参数
		 */
		@SerializedName("scale")
		public float[] scale = new float[3];
		
		/**
		 * 拷贝几何变换
		 */
		public Transform copy()
		{
			// Allocates fresh arrays so the copy never shares storage with this transform; clone
			// below is a shallow super.clone that leaves both objects pointing at the same four
			// arrays.
			Transform value = new Transform();
			
			value.anchorPoint = new float[3];
			value.anchorPoint[0] = this.anchorPoint[0];
			value.anchorPoint[1] = this.anchorPoint[1];
			value.anchorPoint[2] = this.anchorPoint[2];
			
			value.position = new float[3];
			value.position[0] = this.position[0];
			value.position[1] = this.position[1];
			value.position[2] = this.position[2];
			
			value.rotation = new float[3];
			value.rotation[0] = this.rotation[0];
			value.rotation[1] = this.rotation[1];
			value.rotation[2] = this.rotation[2];
			
			value.scale = new float[3];
			value.scale[0] = this.scale[0];
			value.scale[1] = this.scale[1];
			value.scale[2] = this.scale[2];
			
			return value;
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		
		/**
		 * 读取数值
		 */
		public void readFrom(TransformValues value)
		{
			// Reads key index 0 of each property and copies exactly three floats; a returned array
			// shorter than three makes arraycopy throw.
			if(value == null)
				return;
			
			float[] array3 = null;
			array3 = value.getValue(0, TransformType.TT_AnchorPoint);
			System.arraycopy(array3, 0, this.anchorPoint, 0, this.anchorPoint.length);
			
			array3 = value.getValue(0, TransformType.TT_Position);
			System.arraycopy(array3, 0, this.position, 0, this.position.length);
			
			array3 = value.getValue(0, TransformType.TT_Rotation);
			System.arraycopy(array3, 0, this.rotation, 0, this.rotation.length);
			
			array3 = value.getValue(0, TransformType.TT_Scale);
			System.arraycopy(array3, 0, this.scale, 0, this.scale.length);
		}
		
		/**
		 * 写入数值
		 */
		public void writeTo(TransformValues value)
		{
			if(value == null)
				return;
			
			value.setValue(0, TransformType.TT_AnchorPoint, this.anchorPoint);
			value.setValue(0, TransformType.TT_Position, this.position);
			value.setValue(0, TransformType.TT_Rotation, this.rotation);
			value.setValue(0, TransformType.TT_Scale, this.scale);
		}

		@Override
		public String toString()
		{
			return String.format("anchor = [%.3f, %.3f, %.3f], pos = [%.3f, %.3f, %.3f], rot = [%.3f, %.3f, %.3f], sca = [%.3f, %.3f, %.3f]", 
					this.anchorPoint[0], this.anchorPoint[1], this.anchorPoint[2],
					this.position[0], this.position[1], this.position[2],
					this.rotation[0], this.rotation[1], this.rotation[2],
					this.scale[0], this.scale[1], this.scale[2]);
		}
	}

	/**
	 * 标题配置信息
	 * 
	 */
	public static class TitleDetail implements Cloneable
	{
		/**
		 * 字体文本
		 */
		@SerializedName("text")
		public String text = "";
		
		/**
		 * 字体文件路径
		 */
		@SerializedName("fontPath")
		public String fontPath = "";
		
		/**
		 * 字体颜色
		 */
		@SerializedName("fontColor")
		public int fontColor;
		
		/**
		 * Not serialized, so copy, readFrom and ensureLoaded rebuild it from fontPath through
		 * FontCache.
		 */
		public transient Typeface typeface;

		/**
		 * 拷贝副本
		 */
		public TitleDetail copy()
		{
			// Loads its own typeface from the path rather than sharing the source's object.
			TitleDetail value = new TitleDetail();
			value.text = this.text;
			value.fontPath = this.fontPath;
			value.fontColor = this.fontColor;
			value.typeface = FontCache.loadTypeface(value.fontPath);
			return value;
		}

		public void readFrom(TextStyle style)
		{
			if(style == null)
				return;
			
			// The layer's font family becomes the text and its label becomes the font path; only
			// three color channels are read, and a fixed 1.0 is passed with them when packing.
			this.text = style.getFontFamily();
			float[] color = style.getColor();
			this.fontColor = ColorUtils.packArgb(1.0f, color[0], color[1], color[2]);
			
			this.fontPath = style.getLabel();
			this.typeface = FontCache.loadTypeface(this.fontPath);
		}

		@Override
		public Object clone()
		{
			// Delegates to copy, so it cannot throw CloneNotSupportedException and the typeface is
			// reloaded.
			return copy();
		}
		
		/**
		 * Gson can leave fields null after deserialization; this restores empty strings and the
		 * transient typeface before the title is written to a layer.
		 */
		public final void ensureLoaded()
		{
			if(this.typeface == null)
				this.typeface = FontCache.loadTypeface(this.fontPath);
			if(this.text == null)
				this.text = "";
			if(this.fontPath == null)
				this.fontPath = "";
		}

		public void writeTo(TextStyle style)
		{
			// Runs before the null check, so the title's own fields are repaired even when there
			// is no style to write.
			this.ensureLoaded();
			if(style == null)
				return;
			
			float[] color = ColorUtils.toNormalizedFloats(this.fontColor);
			style.setFontFamily(this.text);
			style.setTypeface(this.typeface);
			style.setLabel(this.fontPath);
			style.setColor(color[0], color[1], color[2]);
		}
		
		@Override
		public String toString()
		{
			return String.format("color = 0x%x, path = %s, text = %s", this.fontColor, this.fontPath, this.text);
		}
	}
	
	/**
	 * 脚本路径
	 */
	@SerializedName("scriptPath")
	private String scriptPath = "";
	
	/**
	 * Index-aligned with the renderer's layers (entry i matches scene.getLayer(i));
	 * syncTitleDetails rebuilds it whenever the counts differ.
	 */
	@SerializedName("titleDetails")
	private List<TitleDetail> titleDetails = new ArrayList<>();
	
	/**
	 * Cached box, recomputed by getBounds when null or empty.
	 */
	public transient Bounds bounds;
	
	/**
	 * 变换参数
	 */
	@SerializedName("transform")
	private Transform transform;
	
	/**
	 * Runtime objects created by openEditor and not serialized; a freshly deserialized project has
	 * neither until openEditor runs.
	 */
	public transient MotionGraphicsMedia editor;

	public transient Renderer document;
	
	/**
	 * Together with centerY and radius, the default clip center and radius used by getPathAt.
	 */
	public transient int centerX = 0;

	public transient int centerY = 0;
	
	/**
	 * 半径
	 */
	public transient int radius = 10;

	/**
	 * Indices outside the title list fall back to the first title in getCurrentTitle.
	 */
	public transient int selectedIndex = 0;
	
	/**
	 * Indices of titles waiting to be written to their layers; as a set, repeated marks of one
	 * index cause a single write.
	 */
	public transient Set<Integer> dirtyTitles = new HashSet<>();

	/**
	 * Recorded only after the renderer accepts the change, and reapplied to the scene by
	 * syncTitleDetails.
	 */
	public transient boolean loop = false;
	
	@SerializedName("cmsTitle")
	private boolean cmsTitle;
	
	@SerializedName("premium")
	private boolean premium;
	
	public EditorProject()
	{
		this.setType(18);
	}
	
	/**
	 * With no stored transform, the scene's values are adopted; once one exists, for example after
	 * loading a saved project, it is pushed to the scene, so saved edits override the script's
	 * values.
	 */
	public final void loadTransform(Renderer scene)
	{
		if(this.transform == null)
		{
			this.transform = new Transform();
			this.readTransform(scene);
		}
		else
		{
			this.writeTransform(scene);
		}
	}
	
	/**
	 * The copy from super.clone shares this renderer; reopening gives it its own, sized like the
	 * current output profile and sought to this project's timeline length.
	 */
	public final void copyTimelineTo(EditorProject p)
	{
		if(p.document != null)
		{
			CanvasSettings profile = p.document.getOutputProfile();
			p.reopenAt(profile.getWidth(), profile.getHeight(), 
					this.getTimelineLength());
		}
		else
		{
			p.editor = null;
			p.document = null;
		}
	}
	
	public void updateBounds(float cx, float cy, float width, float height, int r)
	{
		// Fetching bounds first gives the width ratio a baseline; without a document there is none
		// and the call does nothing.
		if(this.bounds == null)
			this.getBounds();
		
		Bounds b = this.bounds;
		if(b == null)
			return;

		// Both scale axes follow the width ratio: a width going from 200 to 300 gives 1.5, so
		// scale x and y are each multiplied by 1.5.
		float scale = width / b.width;
		float oldHeight = b.height;
		b.centerX = cx;
		b.centerY = cy;
		b.width = width;
		b.height = height;
		b.radius = r;
		
		this.transform.position[0] = cx;
		this.transform.position[1] = cy;
		this.transform.scale[0] *= scale;
		this.transform.scale[1] *= scale;
		// The rotation is written back to the transform and then committed to the current
		// document.
		this.transform.rotation[0] = r;
		this.commitTransform();
	}
	
	public void setCmsTitle(boolean cmsTitle)
	{
		this.cmsTitle = cmsTitle;
	}

	public void markTitleDirty(int index)
	{
		this.dirtyTitles.add(index);
	}
	
	/**
	 * 按照时间刷新画面
	 */
	public void seekTo(long position)
	{
		// Position is in microseconds, matching setOutTimeUs, and the far plane gets milliseconds:
		// 2,500,000 becomes 2500. The editor is opened lazily, which needs a non-empty script path
		// for both editor and document to exist.
		this.setInTimeUs(0);
		this.setOutTimeUs(position);

		if(this.editor == null || this.document == null)
			this.openEditor();
		
		this.getEditor().getRenderer().setTimeStamp(position);
		this.getDocument().getOutputProfile().setFarPlane(position / 1000f);
	}
	
	@Override
	public int getTextColor()
	{
		// Needs at least one title, since getCurrentTitle falls back to index 0.
		TitleDetail details = this.getCurrentTitle();
		return details.fontColor;
	}

	public void setPremium(boolean premium)
	{
		this.premium = premium;
	}

	/**
	 * Does nothing without a document or output profile; size and aspect ratio are set together,
	 * then the profile is handed back to the renderer.
	 */
	public void resizeDocument(int width, int height)
	{
		if(this.document == null)
			return;

		CanvasSettings prof = this.document.getOutputProfile();
		if(prof == null)
			return;

		prof.setSize(width, height);
		prof.setAspectRatio(width, height);
		this.document.setOutputProfile(prof);
	}

	public void setCenterY(int compensationY)
	{
		this.centerY = compensationY;
	}

	public void setCenterX(int top)
	{
		this.centerX = top;
	}

	/**
	 * 第一个路径的文件不存在时使用第二个路径
	 */
	public void setScriptPath(String scriptPath, String path)
	{
		// Only the first path is checked on disk; the second is taken as given.
		File file = new File(scriptPath);
		if(file.exists())
			this.scriptPath = scriptPath;
		else
			this.scriptPath = path;
	}

	public void setSelectedIndex(int p)
	{
		this.selectedIndex = p;
	}
	
	/**
	 * Writes each marked title into its layer, then clears the marks; every index must be valid
	 * for both titleDetails and the scene.
	 */
	public void flushTitleChanges()
	{
		Renderer scene = this.getDocument();
		for(int i : this.dirtyTitles)
		{
			TextStyle p = scene.getLayer(i);
			this.titleDetails.get(i).writeTo(p);
			scene.setLayerProperty(i, p);
		}
		this.dirtyTitles.clear();
	}

	/**
	 * Copies the scene's values into the transform, if any, then hands the same values object back
	 * to the scene.
	 */
	public final void readTransform(Renderer scene)
	{
		TransformValues value = scene.getAnimationInfo();
		
		if(this.transform != null)
		{
			this.transform.readFrom(value);
		}
		
		scene.setProperty(value);
	}
	
	public final void commitTransform()
	{
		this.writeTransform(this.document);
	}
	
	/**
	 * With no transform, the scene simply gets its own values back unchanged.
	 */
	public final void writeTransform(Renderer scene)
	{
		TransformValues value = scene.getAnimationInfo();
		
		if(this.transform != null)
		{
			this.transform.writeTo(value);
		}
		
		scene.setProperty(value);
	}

	@Override
	public String getFontName()
	{
		return this.getCurrentTitle().fontPath;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone shares every reference, so bounds, the dirty set, each title and the
		// transform are copied next, letting edits on the copy leave this project untouched.
		EditorProject value = (EditorProject) super.clone();
		
		if(this.bounds != null)
			value.bounds = this.bounds.copy();
		
		value.dirtyTitles = new HashSet<>(this.dirtyTitles);
		
		value.titleDetails = new ArrayList<>();
		for(int i = 0; i < this.titleDetails.size(); i++)
		{
			TitleDetail titleDetails = this.titleDetails.get(i);
			titleDetails = titleDetails.copy();
			value.titleDetails.add(titleDetails);
		}
		
		if(this.transform != null)
			value.transform = this.transform.copy();
		
		// Must come last: reopening syncs the copy's titles and transform into its new renderer,
		// so those must already be its own copies.
		this.copyTimelineTo(value);
		
		return value;
	}

	/**
	 * 打开特效编辑器的项目
	 */
	public void openEditor()
	{
		// An empty path leaves editor and document as they were.
		final String scriptPath = this.scriptPath;
		if(scriptPath == null || scriptPath.isEmpty())
			return;

		final File scriptFile = new File(scriptPath);
		File folder = scriptFile.getParentFile();
		// An incomplete asset folder is refreshed before its contents are listed.
		if(!MotionGraphicsAssets.isFolderComplete(folder))
		{
			MotionGraphicsAssets.refreshFolder(folder);
		}

		// Stays an empty array if listing is denied; list itself returns null when the folder is
		// not a directory, hence the null check below.
		String[] zipFileList = new String[0];
		try
		{
			zipFileList = folder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith("zip");
				}
			});
		}
		catch(SecurityException e)
		{

		}

		// Extracts only when the script is missing, using the first zip in the listing, whose
		// order File.list does not define; afterwards the XML path is preferred over the CLT path.
		if(!scriptFile.exists() && zipFileList != null && zipFileList.length > 0)
		{
			// 解压
			File zipFile = new File(folder, zipFileList[0]);
			ZipExtractor.extractZipFile(folder, zipFile);

			// 脚本文件已经发生变化
			this.setScriptPath(
					StickerTemplate.xmlPathFor(folder),
					StickerTemplate.cltPathFor(folder));
		}

		// Every call makes a new editor and renderer and replaces the fields, so renderer state
		// from a previous call is not carried over.
		MotionGraphicsMedia editor = new MotionGraphicsMedia(0L);
		editor.setPath(this.scriptPath);
		this.editor = editor;

		Renderer scene = editor.getGraphics();
		scene.initialize();
		this.document = scene;
	}
	
	/**
	 * The order matters: the renderer must exist before resizing, and titles and transform are
	 * synced before seeking.
	 */
	public void reopenAt(int width, int height, long in)
	{
		this.openEditor();
		this.resizeDocument(width, height);
		this.reloadDocument();
		this.seekTo(in);
	}
	
	public void setLoopEnabled(boolean enabled)
	{
		if(this.document == null)
			return;
		
		// The loop flag is stored only when the renderer reports S_OK, so it keeps matching the
		// renderer's state.
		if(HResult.S_OK == this.document.setEnabled(enabled))
			this.loop = enabled;
	}

	/**
	 * Returns 1 when usable, 0 when the folder is a known asset folder but incomplete (a refresh
	 * is started), and -1 when neither an XML nor a CLT script exists.
	 */
	public int checkProjectFile(File folder)
	{
		// 判断资源文件夹状态，不存在或者不完整
		if(MotionGraphicsAssets.hasAssetFolder(folder.getName()))
		{
			boolean ok = MotionGraphicsAssets.isFolderComplete(folder);
			if(!ok)
				MotionGraphicsAssets.refreshFolder(folder);
			return ok ? 1 : 0;
		}
		
		// 既没有 CLT 文件，也没有 xml 文件的，直接丢弃
		boolean exist = new File(StickerTemplate.xmlPathFor(folder)).exists();
		boolean mark  = new File(StickerTemplate.cltPathFor(folder)).exists();
		if(!exist && !mark)
			return -1;
		
		return 1;
	}

	public Renderer getDocument()
	{
		return this.document;
	}

	/**
	 * Lazily computes the box from the output profile size; without a document it returns the
	 * cached value, which may be null or empty.
	 */
	public Bounds getBounds()
	{
		Bounds b = this.bounds;
		if(b == null || b.isEmpty())
		{
			Renderer doc = this.document;
			if(doc != null)
			{
				CanvasSettings prof = doc.getOutputProfile();
				this.bounds = this.computeBounds(prof.getWidth(), prof.getHeight());
			}
		}
		return this.bounds;
	}

	/**
	 * 创建新的范围对象
	 */
	public final Bounds computeBounds(float width, float height)
	{
		Renderer scene = this.getDocument();
		float[] mat = scene.getBounds();
		
		if(mat != null)
		{
			int r = (int)this.transform.rotation[0];
			float centerX = this.transform.position[0];
			float centerY = this.transform.position[1];
			Matrix m = new Matrix();
			m.postTranslate(-centerX, -centerY);
			m.postScale(width, height);
			m.postRotate(-r);
			m.postScale(1f / width, 1f / height);
			m.postTranslate(centerX, centerY);
			m.mapPoints(mat);
			centerX = (mat[0] + mat[2] + mat[4] + mat[6]) / 4f;
			centerY = (mat[1] + mat[3] + mat[5] + mat[7]) / 4f;
			width = (float)Math.hypot(mat[0] - mat[2], mat[1] - mat[3]);
			height = (float)Math.hypot(mat[0] - mat[4], mat[1] - mat[5]);
			Bounds bnds = new Bounds();
			bnds.centerX = centerX;
			bnds.centerY = centerY;
			bnds.width = width;
			bnds.height = height;
			bnds.radius = r;
			return bnds;
		}
		return null;
	}

	/**
	 * Uses the renderer's timestamp once an editor exists, otherwise the clip's out time.
	 */
	public long getTimelineLength()
	{
		if(this.editor == null)
			return this.getOutTimeUs();
		
		return this.editor.getRenderer().getTimeStamp();
	}

	public MotionGraphicsMedia getEditor()
	{
		return this.editor;
	}

	public String getScriptPath()
	{
		return this.scriptPath;
	}

	public TitleDetail getCurrentTitle()
	{
		List<TitleDetail> details = this.getTitleDetails();
		if(this.selectedIndex < 0 || this.selectedIndex >= details.size())
			return details.get(0);
		return details.get(this.selectedIndex);
	}

	public Path getPathAt(int i)
	{
		// Out-of-range indices yield null; valid ones use half scale and the stored center and
		// radius.
		if(i < 0 || i >= this.getPathCount())
			return null;
		return this.buildPath(i, 0.5f, this.centerX, this.centerY, this.radius);
	}
	
	public Path buildPath(int i, float scale, 
			float centerX, float centerY, int radius)
	{
		Renderer scene = this.document;
		Region region = scene.clipRegion(scale, i, (int)centerX, (int)centerY, radius);
		return region.getBoundaryPath();
	}

	public int getPathCount()
	{
		// Layer count of the renderer, which after syncTitleDetails equals the number of titles.
		return this.document.getFrameCount();
	}

	public List<TitleDetail> getTitleDetails()
	{
		return this.titleDetails;
	}

	public Region getRegion(int i, float scale, float centerX, float centerY)
	{
		Renderer scene = this.document;
		return scene.clipRegion(scale, i, (int)centerX, (int)centerY, this.radius);
	}

	public boolean isCmsTitle()
	{
		return this.cmsTitle;
	}

	public boolean isPremium()
	{
		return this.premium;
	}

	public void reloadDocument()
	{
		this.applyDocument(this.document);
	}
	
	/**
	 * Titles are synced before the transform is loaded, both right after the scene is refreshed.
	 */
	public void applyDocument(Renderer scene)
	{
		if(scene == null)
			return;

		scene.updateScene();
		this.syncTitleDetails(scene);
		
		this.loadTransform(scene);
	}

	public final void syncTitleDetails(Renderer scene)
	{
		final int elementCount = scene.getFrameCount();
		if(this.titleDetails == null)
			this.titleDetails = new ArrayList<>();
		
		// On a count mismatch the list is rebuilt from the renderer, so the script wins; on a
		// match the stored titles are written into the layers, so the saved edits win. Three saved
		// titles on a three-layer script push the saved text; if the script now has four layers,
		// all four are reread and the saved edits are dropped.
		boolean sizeChanged = this.titleDetails.size() != elementCount;
		if(sizeChanged) 
			this.titleDetails.clear();
		
		for(int i = 0; i < elementCount; i++)
		{
			TextStyle p = scene.getLayer(i);
			
			TitleDetail td;
			if(sizeChanged) 
			{
				td = new TitleDetail();
				td.readFrom(p);
				this.titleDetails.add(td);
			}
			else
			{
				td = this.titleDetails.get(i);
				td.writeTo(p);
			}
			scene.setLayerProperty(i, p);
		}

		scene.setEnabled(this.loop);
	}

	/**
	 * The TextStyleInfo answers from here on are constants or TextStyleCallbacks defaults; only
	 * getTextColor and getFontName reflect the current title.
	 */
	@Override
	public int getStyleBits()
	{
		return TextStyleCallbacks.getDefaultGravity(this);
	}

	@Override
	public boolean isStyleAvailable()
	{
		return true;
	}

	@Override
	public boolean isColorEnabled()
	{
		return true;
	}

	@Override
	public int getColor1()
	{
		return TextStyleCallbacks.getDefaultSize(this);
	}

	@Override
	public int getBorderColor()
	{
		return 0;
	}

	@Override
	public boolean isBorderEnabled()
	{
		return false;
	}

	@Override
	public int getShadowColor()
	{
		return 0;
	}

	@Override
	public boolean hasFaceColor()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public boolean hasNoColorLayers()
	{
		return TextStyleCallbacks.isUnderlineDefault(this);
	}

	@Override
	public boolean isShadowEnabled()
	{
		return TextStyleCallbacks.isShadowDefault(this);
	}

	@Override
	public int getTextAlignment()
	{
		return 0;
	}

	@Override
	public boolean hasNoOpacity()
	{
		return true;
	}

	@Override
	public boolean hasNoColorNone()
	{
		return true;
	}

	@Override
	public boolean isBold()
	{
		return TextStyleCallbacks.isBoldDefault(this);
	}

	@Override
	public boolean isItalic()
	{
		return TextStyleCallbacks.isItalicDefault(this);
	}

	@Override
	public boolean isSingleFaceColor()
	{
		return TextStyleCallbacks.isStrikeDefault(this);
	}

	@Override
	public int getFaceColor()
	{
		return TextStyleCallbacks.getDefaultColor(this);
	}

	@Override
	public float getBorderAlpha()
	{
		return 0;
	}

	@Override
	public int getLightColor()
	{
		return 0;
	}

	@Override
	public boolean hasLightColor()
	{
		return false;
	}

	@Override
	public boolean hasColor1()
	{
		return false;
	}

	@Override
	public boolean hasColor2()
	{
		return false;
	}

	@Override
	public float getShadowAlpha()
	{
		return 0;
	}

	@Override
	public float getFaceAlpha()
	{
		return 0;
	}

	@Override
	public int getColor2()
	{
		return TextStyleCallbacks.getDefaultAlpha(this);
	}

	/**
	 * Ignored; the script location changes only through setScriptPath.
	 */
	@Override
	public void setFilePath(String filePath)
	{

	}
}
