/*
 * Represents a title or video effect in the title library: an effect asset with a caption, order,
 * key, thumbnail URI, new flag, and a selected flag that is reported as the lock state. create
 * looks up the asset, resolves the caption, builds a thumbnail URI inside the bundled assets and
 * sets a fixed duration of 5000000. Constructing an item also records its caption in the
 * MotionGraphicsCache under the asset's name.
 */
package app.effect.model;

import android.net.Uri;

import com.en.creative.video.editing.App;

import app.cache.MotionGraphicsCache;
import app.database.DatabaseProvider;
import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.sticker.library.FileLocator;
import app.sticker.library.TitleLibraryAdapter;

import java.io.File;

public class VideoEffect extends EffectBase implements TitleLibraryAdapter.LibraryItem
{
	public Uri     thumbnailUri;
	public boolean newFlag;
	public int     order;
	public boolean selected = false;
	public String key;

	public VideoEffect(Effect asset, String caption, long duration, int order, String key, Uri thumbnailUri, boolean newFlag)
	{
		super(asset, caption, duration);
		this.order = order;
		this.thumbnailUri = thumbnailUri;
		this.newFlag = newFlag;
		this.key = key;

		// asset must not be null here, since its name keys the cache entry.
		MotionGraphicsCache.getInstance().putGlfxTitle(asset.getName(), caption);
	}

	public static VideoEffect createDefault(String folder, String name, int captionId, int order)
	{
		return create(folder, name, captionId, order, "", false);
	}

	public static VideoEffect create(String folder, String asset, int captionId, int order, String key, boolean newFlag)
	{
		Effect   glfx         = EffectManager.getEffect(folder, asset);
		String    caption      = App.getStringRes(captionId);
		long      duration     = 5000000L;
		String path         = "file:///android_asset/Effects/" + folder + "/" + asset + "/thumbnail.png";
		Uri    uri            = Uri.parse(path);

		return new VideoEffect(glfx, caption, duration, order, key, uri, newFlag);
	}

	public int     getOrder()        { return this.order; }

	/**
	 * The effect that new title clips start from. Callers copy it before changing it, since it is
	 * the item's own asset.
	 */
	public Effect getTemplate()      { return this.asset; }
	@Override
	public boolean isLocked()        { return this.selected; }

	@Override
	public boolean isNew() { return this.newFlag; }

	@Override
	public void setNew(boolean flag)
	{
		this.newFlag = flag;

		// Also updates the is_new flag stored under key in the database.
		DatabaseProvider.getClipDao().updateSubItemFlag(key, "is_new", flag);
	}

	@Override
	public Uri getThumbnailUri()
	{
		return thumbnailUri;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public String toString()
	{
		return getCaption() + " " + getAsset();
	}

	@Override
	public File getFile() { return FileLocator.getFile(this);  }
}
