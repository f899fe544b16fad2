/*
 * Represents a colour preset in a list as an effect asset plus a folder, a key, a position, an
 * order, a description and a new-item flag. Every constructor funnels into one of two full
 * constructors. The shorter forms fill in defaults: position 0 and order -1 when a folder is
 * given, or an empty folder and the key "asset-" plus the position otherwise. createPreset builds
 * a locked item over the Default effect of the private_ folder. The new flag is written through
 * the clip DAO, keyed by key, only for presets that have a folder.
 */
package app.effect.model;

import android.text.TextUtils;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.cache.Downloadable;
import app.database.DatabaseProvider;
import app.effect.loader.EffectManager;
import app.effect2.Effect;

public class ColorPreset extends EffectBase implements Downloadable
{
	public String description = "";
	public String key;
	public String folder;
	public int    position;
	public int    order;
	public boolean newFlag;

	public ColorPreset(Effect asset, String caption, int position, String folder, String key, int order, boolean newFlag)
	{
		super(asset, caption);
		this.position = position;
		this.folder   = folder;
		this.key      = key;
		this.order    = order;
		this.newFlag  = newFlag;
	}

	public ColorPreset(final Effect asset, String caption, int position, int order)
	{
		// Example: position 3 gives key "asset-3", an empty folder and newFlag false.
		this(asset, caption, position, "", "asset-" + position, order, false);
	}

	public ColorPreset(final Effect asset, String caption, int position, int order, String description)
	{
		this(asset, caption, position, "", "asset-" + position, order, false, description);
	}

	public static ColorPreset createOriginal(int position)
	{
		return createPreset(position, R.string.ColorPreset_Original);
	}

	public static ColorPreset createPreset(final int position, int captionId)
	{
		// Anonymous subclass: getIndex reports the position instead of the drawable id, and
		// isLocked is true, so isUnlocked is false for these presets.
		return new ColorPreset(EffectManager.getEffect("private_", "Default"), App.getStringRes(captionId), position, 1)
		{
			@Override public int   getIndex()    { return position; }
			@Override public boolean isLocked() { return true; }
		};
	}

	public ColorPreset (final Effect asset, String caption, String folder, String key)
	{
		this(asset, caption, 0, folder, key, -1, false);
	}

	public ColorPreset (final Effect asset, String caption, String folder, String key, boolean isNew)
	{
		this(asset, caption, 0, folder, key, -1, isNew);
	}

	public ColorPreset (final Effect asset, String caption, String folder, String key, boolean isNew, String description)
	{
		this(asset, caption, 0, folder, key, -1, isNew, description);
	}

	public ColorPreset(final Effect asset, String caption, int position, String folder, String key, int order, boolean newFlag, String description)
	{
		super(asset, caption);
		this.position = position;
		this.folder = folder;
		this.key = key;
		this.order = order;
		this.newFlag = newFlag;
		this.description = description;
	}

	@Override public String    name()    { return getCaption(); }
	@Override public String    getTitle() { return getFolder(); }
	/**
	 * Available only when an asset exists and has a non-empty folder id.
	 */
	@Override public boolean   isAvailable() { Effect fx = getAsset(); return fx != null && !TextUtils.isEmpty(fx.getFolderId()); }
	@Override public int     getIndex() { return R.drawable.icon_editor_main_color_p; }
	public boolean   isLocked()  { return false; }
	/**
	 * Presets without a folder never report new, whatever newFlag holds.
	 */
	public boolean   isNew()     { return TextUtils.isEmpty(folder) ? false : this.newFlag; }
	public void      setNew(boolean flag)
	{
		newFlag = flag;
		// The in-memory flag always changes, but the database row is updated only when both folder
		// and key are non-empty.
		if(TextUtils.isEmpty(folder) == false)
		{
			if(TextUtils.isEmpty(key) == false)
			{
				DatabaseProvider.getClipDao().updateSubItemFlag(key, "is_new", flag);
			}
		}

	}

	public String getDescription()
	{
		return this.description;
	}

	public String getKey()
	{
		return this.key;
	}

	public int getOrder() { return this.order; }

	public String getFolder() { return this.folder; }

	public int         getPosition()  { return this.position; }
	public boolean     isUnlocked()   { return !isLocked();    }
}
