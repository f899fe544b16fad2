/*
 * Represents a transition in the picker: an effect asset with a caption, order, key, category,
 * thumbnail URI, new and locked flags, and a ClipEffect holding its playback settings. An item
 * whose caption equals the localized FX_None string counts as no transition and carries no
 * settings. isDownloaded checks the on-disk layout of a named transition and caches names that
 * pass in the static loadedNames set, which isLoaded then reads.
 */
package app.effect.model;

import android.net.Uri;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.database.DatabaseProvider;
import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.settings.AppSettings;
import app.timeline.ClipEffect;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class TransitionItem extends EffectBase
{
	public String      key;
	public String      path;
	public String      category;
	public int         order;
	public Uri         thumbnailUri;
	public boolean     loaded  = false;
	public boolean     newFlag = false;
	public ClipEffect  settings;
	public boolean     locked = false;
	public Effect asset2;

	public TransitionItem(Effect asset, String caption, int order, String key, String category, String path, Uri thumbnailUri, boolean newFlag, boolean locked)
	{
		// The base duration is 2000000, while the ClipEffect below takes its duration from
		// AppSettings instead.
		super(asset, caption, 2000000L);

		this.order        = order;
		this.thumbnailUri = thumbnailUri;
		this.newFlag      = newFlag;
		this.key          = key;
		this.category     = category;
		this.path         = path;
		this.locked       = locked;

		// isNone relies on the caption already resolved by the super constructor.
		if(isNone())
		{
			settings = null;
		}
		else
		{
			settings = new ClipEffect(asset);
			settings.setDurationUs(new AppSettings().getTransitionDuration());
		}
		this.asset2 = asset;
	}

	public static TransitionItem create(String folder, String asset, int captionId, int order, String key, String category, boolean newFlag, boolean locked)
	{
		Effect   glfx              = EffectManager.getEffect(folder, asset);
		String    caption           = App.getStringRes(captionId);
		// The constructor's path argument receives the asset name, while this bundled asset path
		// becomes the thumbnail URI.
		String    assetPath         = "file:///android_asset/Effects/" + folder + "/" + asset + "/thumbnail.png";

		return new TransitionItem(glfx, caption, order, key, category, asset, Uri.parse(assetPath), newFlag, locked);
	}

	public static Set<String> loadedNames = new HashSet<>();

	public static boolean isDownloaded(String name)
	{
		// A cached name skips all disk checks, and clearLoadedNames forces the next call to check
		// the disk again.
		if(loadedNames.contains(name))
		{
			return true;
		}

		// Checks run in order and return false at the first failure: first the transition folder,
		// then the animation thumbnail folder with animationList.xml, then its thumbnails
		// subfolder, each needing a .nomedia file.
		File folder;

		// transition folder
		folder = new File(App.getTransitionPath(name));

		// not exist
		if (!folder.exists())
		{
			return false;
		}

		// no .nomedia file
		if (!new File(folder.getAbsolutePath(), ".nomedia").exists())
		{
			return false;
		}

		// animation thumbnail folder
		folder = new File(App.getAnimationThumbnailPath(name));

		// not exist
		if (!folder.exists())
		{
			return false;
		}

		// no .nomedia file
		if (!new File(folder.getAbsolutePath(), ".nomedia").exists())
		{
			return false;
		}

		// no animationList.xml file
		if (!new File(folder.getAbsolutePath(), "animationList.xml").exists())
		{
			return false;
		}

		// thumbnail images
		folder = new File(App.getAnimationThumbnailPath(name), "thumbnails");

		// not exist
		if (!folder.exists())
		{
			return false;
		}

		// no .nomedia file
		if (!new File(folder.getAbsolutePath(), ".nomedia").exists())
		{
			return false;
		}

		File[] thumbs = folder.listFiles();

		// Passes only with exactly 33 entries in the thumbnails folder. listFiles returns every
		// entry, so the .nomedia file is counted, and a null result means the folder could not be
		// listed.
		boolean result = thumbs != null && thumbs.length == 33;

		// the name is cached only when the check passed
		if (result) loadedNames.add(name);

		return result;
	}

	public static void clearLoadedNames()
	{
		loadedNames.clear();
	}

	public static TransitionItem createSimple(String folder, String name, int captionId, int order, String category)
	{
		// Empty key, not new and unlocked.
		return create(folder, name, captionId, order, "", category, false, false);
	}

	public static TransitionItem createNone()
	{
		// Its caption is the FX_None string, so isNone is true and settings stays null.
		return createSimple("private_", "NoTransition", R.string.FX_None, 0, "");
	}

	public void setNew(boolean flag)
	{
		newFlag = flag;

		// Updates the is_new flag stored under this item's key as well as the field.
		DatabaseProvider.getClipDao().updateSubItemFlag(key, "is_new", flag);
	}

	public Uri getThumbnailUri()
	{
		return thumbnailUri;
	}

	public String getCategory()
	{
		return this.category;
	}
	public String getPath()
	{
		return this.path;
	}
	public String     getKey()        { return this.key;     }
	public ClipEffect getSettings()   { return this.settings; }

	public int      getOrder()    { return this.order;                                            }
	public final boolean  isNone()      { return App.getStringRes(R.string.FX_None).equals(getCaption()); }
	public final boolean  hasTransition(){ return isNone() == false;                                    }

	/**
	 * Once true, loaded stays true. Until then it is re-read from loadedNames by the asset's name
	 * on every call, and a null asset gives false.
	 */
	public boolean  isLoaded()    { return loaded ? true : getAsset() == null ? false : (loaded = loadedNames.contains(getAsset().getName()));   }

	public boolean isLocked()
	{
		return this.locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
}
