/*
 * Describes one shader effect: identity and category strings, a Resources handle used to read
 * shader, thumbnail and string assets under mFilePath, an optional RenderHandler class, and
 * parameters keyed by uniform name in insertion order. Predicates classify the effect by exact
 * name, name prefix or category. clone, copy and the copy constructor each give the new Effect its
 * own copies of every parameter through EffectParam.copy, while the strings, Resources and render
 * class are shared. Localized names come from a string resource named after the effect, with the
 * raw name as fallback.
 */
package app.effect2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.audio.recorder.IoUtils;
import gl.render.RenderHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

///////////////////////////////////////////////////////////////////////////
// GLFX :: GLFX (Effect)
///////////////////////////////////////////////////////////////////////////

/**
 * An effect described by shader files under its asset folder, holding its parameters
 * in insertion order, keyed by uniform name.
 */
public class Effect implements Cloneable {

    private static final String TAG = Effect.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mName = null;
    private String mID = null;
    private String mCategory = null;
    private String mPackageName = null;
    private String mPackageDir = null;
    private String mFilePath = null;
    private String mFolderId = null;
    private String mSupportMode = null;
    private String mTxCategory = null;
    private String mScriptLocation = null;
    private boolean mIsSkip = false;
    /**
     * Set once in the constructor and reported by isLocalEffect.
     */
    private final boolean mIsLocal;

    private Class<? extends RenderHandler> mForeignClass = null;

    private Resources mResources = null;
    /**
     * Insertion order is what getParameter(int) and getParameterList follow. Re-adding an existing
     * uniform name replaces the parameter but keeps its first position.
     */
    private LinkedHashMap<String, EffectParam> mParameterList = new LinkedHashMap<>();

    public Effect(String effectName, String id, String category, String packageName, String rootDir, Resources resources, Class<? extends RenderHandler> render, String filePath, String folderId, String supportMode, String txCategory, boolean isLocal)
    {
        mName = effectName;
        mID = id;
        mCategory = category;
        mPackageName = packageName;
        mPackageDir = rootDir;
        mResources = resources;
        mForeignClass = render;
        mFilePath = filePath;
        mFolderId = folderId;
        mSupportMode = supportMode;
        mTxCategory = txCategory;
        this.mIsLocal = isLocal;
    }

    public void addParameter(EffectParam parameter)
    {
        // A null parameter is ignored. A parameter with the same uniform name as an existing one
        // replaces it.
        if (parameter == null) return;
        mParameterList.put(parameter.getUniformName(), parameter);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the fields shallowly, so the map must be rebuilt below or both
        // effects would share the same parameter objects.
        Effect rv = (Effect) super.clone();
        rv.mParameterList = new LinkedHashMap<>();
        for (EffectParam p : mParameterList.values()) {
            // Each parameter is copied under its uniform name, so keyframes and values can change
            // on the clone without touching this effect.
            rv.mParameterList.put(p.getUniformName(), p.copy());
        }
        return rv;
    }

    public Effect copy()
    {
        Effect rv = null;
        try {
            // Effect implements Cloneable, so Object.clone does not throw here and a copy is
            // returned.
            rv = (Effect) this.clone();
        } catch (CloneNotSupportedException e) {
        }
        return rv;
    }

    public List<String> detailedInformation(int tabCount)
    {
        String tabs;
        tabs = "";
        // Each indent level adds "..", so a tabCount of 2 gives "....".
        for (int i = 0; i < tabCount; i++) tabs += "..";

        List<String> rv = new ArrayList<>();
        rv.add(tabs + toString());
        Collection<EffectParam> params = getParameters();
        if (params != null) {
            rv.add(tabs + "-Parameter count " + params.size() + "\n");
            for (EffectParam p : params) {
                // Parameters are listed one level deeper than the effect line, in map order.
                rv.addAll(p.describe(tabCount + 1));
            }
        } else {
            rv.add(tabs + "No parameters\n");
        }
        rv.add(tabs + "[GLFX " + this.hashCode() + ", end]\n");
        return rv;
    }

    public List<EffectParam> getAdjustableParameters()
    {
        // A new list is built on each call; it holds only parameters whose isAdjustable is true,
        // in insertion order.
        List<EffectParam> rv = new ArrayList<>();
        for (EffectParam param : mParameterList.values()) {
            if (param.isAdjustable()) {
                rv.add(param);
            }
        }
        return rv;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    public String getFolderId()
    {
        return mFolderId;
    }

    public Class<? extends RenderHandler> getForeignClass()
    {
        return mForeignClass;
    }

    public String getFragmentShaderCode(String fileName)
    {
        // The file is read through Utils_Effect from the path mFilePath/fileName;
        // getVertexShaderCode uses the same loader and path rule.
        return Utils_Effect.loadShaderCode(mResources, mFilePath + File.separator + fileName);
    }

    public String getID()
    {
        return mID;
    }

    public String getLocalizedName()
    {
        if (mResources == null) return mName;
        // getIdentifier returns 0 when there is no string resource with this name in mPackageName,
        // and the raw name is used then.
        int id = mResources.getIdentifier(mName, "string", mPackageName);
        return id == 0 ? mName : mResources.getString(id);
    }

    public String getName()
    {
        return mName;
    }

    public String getPackageDir()
    {
        return mPackageDir;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public EffectParam getParameter(int index)
    {
        // The values are copied into a new array on every call. An index outside 0..size-1 throws
        // ArrayIndexOutOfBoundsException.
        return mParameterList.values().toArray(new EffectParam[0])[index];
    }

    public EffectParam getParameter(String paramName)
    {
        return mParameterList.get(paramName);
    }

    public List<String> getParameterList()
    {
        // Returns a copy of the uniform names, so changing it does not change the parameters.
        return new ArrayList<>(mParameterList.keySet());
    }

    public int getParameterSize()
    {
        return mParameterList.size();
    }

    public Collection<EffectParam> getParameters()
    {
        // This is the map's live values view, so later adds and removes show up in it.
        return mParameterList.values();
    }

    public Resources getResources()
    {
        return mResources;
    }

    public String getScriptLocation()
    {
        return mScriptLocation;
    }

    public String getSupportMode()
    {
        return mSupportMode;
    }

    public Drawable getThumbnailDrawable()
    {
        InputStream stream = null;
        Drawable thumbnail = null;
        try {
            try {
                // The PNG is tried first; the JPEG is opened only if opening the PNG throws.
                stream = mResources.getAssets().open(mFilePath + File.separator + "thumbnail.png");
            } catch (IOException e) {
                stream = mResources.getAssets().open(mFilePath + File.separator + "thumbnail.jpg");
            }
            // If both opens fail, the IOException is caught below and null is returned.
            thumbnail = Drawable.createFromStream(stream, null);
        } catch (IOException e) {
        } finally {
            // Closes whichever stream was opened; stream stays null if neither was.
            IoUtils.safeClose(stream);
        }
        return thumbnail;
    }

    public String getTxCategory()
    {
        return mTxCategory;
    }

    public String getVertexShaderCode(String fileName)
    {
        return Utils_Effect.loadShaderCode(mResources, mFilePath + File.separator + fileName);
    }

    public boolean isChromaKey()
    {
        return "ChromaKey".equals(mName);
    }

    public boolean isColorAdj()
    {
        return "ColorAdj".equals(mName);
    }

    public boolean isDistortion()
    {
        // The null and empty checks guard startsWith; the other prefix predicates follow the same
        // pattern.
        return (null != mName && !mName.isEmpty()) && mName.startsWith("Distortion_");
    }

    public boolean isEffectClip()
    {
        // True when the name matches any one of MosaicFx, HighlightEfx or GaussianBlur.
        return this.isMosaicFx() || this.isHighlightEFx() || this.isGaussianBlur();
    }

    public boolean isFx()
    {
        return "Fx".equals(mCategory);
    }

    public boolean isGaussianBlur()
    {
        return "GaussianBlur".equals(mName);
    }

    public boolean isGlitch()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("Glitch_");
    }

    public boolean isHighlightEFx()
    {
        return "HighlightEfx".equals(mName);
    }

    public boolean isHue()
    {
        return "Hue".equals(mName);
    }

    public boolean isLocalEffect()
    {
        return this.mIsLocal;
    }

    public boolean isLoveTransition()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("LoveTransition_");
    }

    public boolean isMorphing()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("MorphingTrans_");
    }

    public boolean isMosaicFx()
    {
        return "MosaicFx".equals(mName);
    }

    public boolean isPreviewRollTrans()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("PreviewRollTrans_");
    }

    public boolean isPrivate()
    {
        // Compares the category exactly with "private_", not as a prefix.
        return "private_".equals(mCategory);
    }

    public boolean isSeamless()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("Seamless");
    }

    public boolean isSepia()
    {
        return "Sepia".equals(mName);
    }

    public boolean isSharpness()
    {
        return "Sharpness".equals(mName);
    }

    public boolean isSkinSmooth()
    {
        return "SkinSmooth".equals(mName);
    }

    public boolean isSkip()
    {
        return mIsSkip;
    }

    public boolean isSnowTransition()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("SnowTransition_");
    }

    public boolean isSparkleTransition()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("SparkleTransition_");
    }

    public boolean isWhip()
    {
        return (null != mName && !mName.isEmpty()) && mName.startsWith("Whip_");
    }

    public boolean isWhiteBalance()
    {
        // White balance is recognised by the name "ColorTemperature".
        return "ColorTemperature".equals(mName);
    }

    public void removeParameter(String paramName)
    {
        // A name that is not present leaves the map unchanged.
        if (mParameterList.containsKey(paramName)) mParameterList.remove(paramName);
    }

    public void setScriptLocation(String location)
    {
        mScriptLocation = location;
    }

    public void setSkip(boolean state)
    {
        mIsSkip = state;
    }

    @Override
    public String toString()
    {
        // Effect does not override hashCode, so the identity hash tells apart copies of the same
        // effect.
        return "[GLFX " + this.hashCode() + ", " + this.getName() + "]";
    }

    /**
     * Get localized name for Fx; with 'isFade' set, "Default_with_Fade" and "Ending_Credits_001"
     * are looked up as "Fade" and "Credits".
     *
     * @param isFade whether the short resource names are used
     * @return localized name of this effect.
     */
    public String getLocalizedName(boolean isFade)
    {
        if (mResources == null) {
            return mName;
        }

        if (!isFade) return this.getLocalizedName();

        String stringName = mName;
        // Example: with isFade set, "Ending_Credits_001" looks up the resource "Credits"; if that
        // is missing, "Ending_Credits_001" is returned.
        if ("Default_with_Fade".equals(mName)) {
            stringName = "Fade";
        } else if ("Ending_Credits_001".equals(mName)) {
            stringName = "Credits";
        }
        int id = mResources.getIdentifier(stringName, "string", mPackageName);
        // The fallback is the original mName, not the substituted lookup name.
        return id == 0 ? mName : mResources.getString(id);
    }

    public Effect(String name, String id, String category, String packageName, String rootDir, Resources resources, Class<? extends RenderHandler> render, String filePath, String folderId, String supportMode, String txCategory, boolean isLocal, String scriptLocation)
    {
        this(name, id, category, packageName, rootDir, resources, render, filePath, folderId, supportMode, txCategory, isLocal);
        // Same as the main constructor, plus the script location.
        mScriptLocation = scriptLocation;
    }

    public Effect(Effect other)
    {
        this(other.mName, other.mID, other.mCategory, other.mPackageName, other.mPackageDir, other.mResources, other.mForeignClass, other.mFilePath, other.mFolderId, other.mSupportMode, other.mTxCategory, other.mIsLocal, other.mScriptLocation);
        // The parameters are copied one by one as in clone, so the new Effect owns its own copies.
        for (EffectParam src : other.mParameterList.values()) {
            mParameterList.put(src.getUniformName(), src.copy());
        }
    }
}
