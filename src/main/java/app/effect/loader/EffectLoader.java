/*
 * Reads effect and folder catalogs from XML assets and turns them into Effect, EffectParam and
 * MaterialFolder objects. loadEffects and loadEffectFolders each open a fixed list file under
 * "Effects" and parse it with parseDocument. They pass every matching element to parseEffect or
 * parseEffectFolder and group the results by category in the caller's map. parseEffect finds the
 * target package's resources, data directory and optional RenderHandler class, then
 * loadEffectParameters reads that effect's own ParameterList.xml. There, createParameter picks a
 * type-specific parser from parameter_type, and parseParameter adds the shared GLSL binding
 * fields. Bad or incomplete entries are mostly skipped by returning null rather than by throwing.
 */
package app.effect.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.audio.recorder.IoUtils;
import app.effect2.BoolParam;
import app.effect2.BoundingBoxParam;
import app.effect2.ColorParam;
import app.effect2.ColorPickerParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamSelection;
import app.effect2.ParamTexture;
import app.effect2.PositionParam;
import gl.render.RenderHandler;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EffectLoader
{
	public static final String TAG = "b";
	
	/**
	 * Returns 0 for null or unparsable text and logs the parse failure, so callers never see
	 * NumberFormatException; "abc" gives 0.0f and "0.5" gives 0.5f.
	 */
	public static float parseFloat(String value)
	{
		if(value == null)
			return 0.0f;
		float number = 0.0f;
		try {
			number = Float.parseFloat(value);
		} catch(NumberFormatException e) {
			Log.e(TAG, "parse float fail: " + e);
		}
		return number;
	}

	/**
	 * Same contract for ints: "1.5" is not an int and yields 0, so decimal text in an int field
	 * quietly becomes zero.
	 */
	public static int parseInt(String value)
	{
		if(value == null)
			return 0;
		int number = 0;
		try {
			number = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			Log.e(TAG, "parse int fail: " + e);
		}
		return number;
	}
	
	/**
	 * Every failure path (no factory, no builder, SAX or IO error) logs and returns null, and
	 * callers treat null as nothing to load. The stream is not closed here; the caller owns it.
	 */
	public static Document parseDocument(InputStream stream)
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		if(builderFactory == null) {
			Log.e(TAG, "DocumentBuilderFactory create fail");
			return null;
		}
		try {
			// Turns off resolution of external general and parameter entities. A parser that
			// rejects these feature names throws ParserConfigurationException, which is ignored so
			// parsing still goes ahead with the parser's defaults.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(ParserConfigurationException e) {
			// the parser does not support these features
		}
		DocumentBuilder builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
		} catch(ParserConfigurationException e) {
			Log.e(TAG, "newDocumentBuilder fail: " + e);
		}
		if(builder == null) {
			Log.e(TAG, "newDocumentBuilder fail");
			return null;
		}
		Document doc = null;
		try {
			doc = builder.parse(stream);
		} catch(SAXException e) {
			Log.e(TAG, "parse fail: " + e);
		} catch(IOException e) {
			Log.e(TAG, "parse fail: " + e);
		}
		if(doc == null) {
			Log.e(TAG, "Document parse fail");
			return null;
		}
		// Merges adjacent text nodes so a later getTextContent on a child returns one string.
		doc.getDocumentElement().normalize();
		return doc;
	}
	
	/**
	 * Gives the installed package's data directory, or null when no package with that name is
	 * installed.
	 */
	public static String getPackageDataDir(Context ctx, String pkgName)
	{
		PackageInfo info = null;
		try {
			info = ctx.getPackageManager().getPackageInfo(pkgName, 0);
		} catch(PackageManager.NameNotFoundException e) {
		}
		return info == null ? null : info.applicationInfo.dataDir;
	}
	
	/**
	 * Null when the package is not installed; parseEffect drops the effect in that case.
	 */
	public static Resources getResourcesForPackage(Context ctx, String otherPackage)
	{
		Resources res = null;
		try{
			res = ctx.getPackageManager().getResourcesForApplication(otherPackage);
		}catch(PackageManager.NameNotFoundException e){
		}
		return res;
	}
	
	/**
	 * getElementsByTagName searches all descendants, not only direct children, so a nested element
	 * with the same tag can match; only the first match in document order is used, and null means
	 * the tag is absent.
	 */
	public static String getChildText(Element parent, String tagName)
	{
		NodeList children = parent.getElementsByTagName(tagName);
		if(children == null || children.getLength() <= 0)
			return null;
		return children.item(0).getTextContent();
	}
	
	/**
	 * Empty text counts as missing, so <range></range> yields the default just as an absent tag
	 * does.
	 */
	public static String getChildTextOrDefault(Element parent, String tagName, String defValue)
	{
		String value = getChildText(parent, tagName);
		return TextUtils.isEmpty(value) ? defValue : value;
	}
	
	/**
	 * Opens ParameterList.xml through the effect's own Resources, so for another package the file
	 * comes from that package's assets. A failure to open throws IOException; a parse failure
	 * returns silently and leaves the effect without parameters. Parameters that parse are added
	 * in document order.
	 */
	public static void loadEffectParameters(Effect effect) throws IOException
	{
		InputStream inputStream = null;
		try{
			inputStream = effect.getResources().getAssets().open(effect.getFilePath() + File.separator + "ParameterList.xml");
			Document doc = parseDocument(inputStream);
			if(doc == null)
				return;
			NodeList effectParameterList = doc.getElementsByTagName("effect_parameter");
			
			for(int i = 0; i < effectParameterList.getLength(); i++){
				Node node = effectParameterList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					EffectParam param = parseParameter(effect, (Element)node);
					if(param != null)
						effect.addParameter(param);
				}
			}
		} finally{
			// Runs on every path, including the early return; inputStream is still null if open
			// threw.
			IoUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Fills the map as category -> folderId -> folder. Returns false for a null context, a missing
	 * list file or unparsable XML, and true otherwise, even if every entry was skipped. Existing
	 * entries are kept, and a later folder with the same category and id replaces the earlier one.
	 */
	public static boolean loadEffectFolders(Context ctx, Map<String, HashMap<String, MaterialFolder>> effectFolders, String blurEffectFolder)
	{
		if(ctx == null)
			return false;
		
		if(effectFolders == null)
			throw new IllegalArgumentException("No map arguments.");

		InputStream inputStream = null;
		try{
			String effectFolderList = "Effects" + File.separator + "EffectFolderList.xml";
			inputStream = ctx.getResources().getAssets().open(effectFolderList);
			Document doc = parseDocument(inputStream);
			if(doc == null)
				return false;
			NodeList folderNodes = doc.getElementsByTagName("folder");
			for(int i = 0; i < folderNodes.getLength(); i++){
				Node node = folderNodes.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					MaterialFolder folder = parseEffectFolder(ctx, (Element)node, blurEffectFolder);
					if(folder != null){
						// The inner map is created when the first folder of a category arrives.
						HashMap<String, MaterialFolder> folders = effectFolders.get(folder.category);
						if(folders == null){
							folders = new HashMap<String, MaterialFolder>();
							effectFolders.put(folder.category, folders);
						}
						folders.put(folder.folderId, folder);
					}
				}
			}
		} catch(IOException e){
			return false;
		} finally{
			IoUtils.closeQuietly(inputStream);
		}
		return true;
	}
	
	/**
	 * Groups effects as category -> effect name -> Effect; a repeated name within one category
	 * overwrites the earlier entry. Only opening the list file can return false through
	 * IOException, because parseEffect swallows parameter-file errors.
	 */
	public static boolean loadEffects(Context ctx, Map<String, HashMap<String, Effect>> fxs)
	{
		if(ctx == null)
			return false;
		
		if(fxs == null)
			throw new IllegalArgumentException("No map arguments.");
		
		InputStream inputStream = null;
		try{
			String effectList = "Effects" + File.separator + "EffectList.xml";
			inputStream = ctx.getResources().getAssets().open(effectList);
			Document doc = parseDocument(inputStream);
			if(doc == null)
				return false;
			NodeList effectNodes = doc.getElementsByTagName("effect");
			
			for(int i = 0; i < effectNodes.getLength(); i++){
				Node node = effectNodes.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					Effect fx = parseEffect(ctx, (Element)node);
					if(fx != null){
						HashMap<String, Effect> fxlist = fxs.get(fx.getCategory());
						if(fxlist == null){
							fxlist = new HashMap<String, Effect>();
							fxs.put(fx.getCategory(), fxlist);
						}
						fxlist.put(fx.getName(), fx);
					}
				}
			}
		} catch(IOException e){
			return false;
		} finally{
			IoUtils.closeQuietly(inputStream);
		}
		return true;
	}
	
	/**
	 * Resolves a RenderHandler subclass by name. For the host's own package it uses that package
	 * context's class loader; otherwise it loads from a plugin dex copied out of the app's assets
	 * into private storage. Returns null when the package or class can't be found, and the cast is
	 * unchecked, so the class's type is not verified here.
	 */
	public static Class<? extends RenderHandler> loadForeignClass(Context ctx, String otherPackage, String cname, boolean samePackage)
	{
		Class<? extends RenderHandler> cls = null;
		if(samePackage){
			ClassLoader cl = null;
			try{
				// CONTEXT_INCLUDE_CODE is what lets the returned context's class loader load the
				// package's code; forName with true also initializes the class.
				Context packageContext = ctx.createPackageContext(otherPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
				cl = packageContext.getClassLoader();
			}catch(PackageManager.NameNotFoundException e){
			}
			if(cl == null)
				return null;
			try{
				cls = (Class<? extends RenderHandler>)Class.forName(cname, true, cl);
			}catch(ClassNotFoundException e){
			}
		} else{
			// the plugin dex is copied from the assets on first use
			File dstPluginDex = new File(ctx.getDir("dex", Context.MODE_PRIVATE), "plugin_dex.jar");
			// Copies only when the file is absent and reuses an existing file as is. If the copy
			// fails, the unchecked MissingResourceException propagates out through parseEffect and
			// loadEffects.
			if(!dstPluginDex.exists())
				if(!copyPluginDex(ctx, dstPluginDex))
					throw new MissingResourceException("Try to load " + cname + ", but cannot find " + dstPluginDex.getAbsolutePath() + "!", cname, cname);

			File dstPluginDexOptimizedDir = ctx.getDir("outdex", Context.MODE_PRIVATE);
			// Optimized output goes to a separate private "outdex" directory. The app's class
			// loader is the parent, so by parent delegation RenderHandler resolves to the same
			// class on both sides.
			DexClassLoader dexLoader = new DexClassLoader(dstPluginDex.getAbsolutePath(), dstPluginDexOptimizedDir.getAbsolutePath(), null, ctx.getClassLoader());
			try{
				cls = (Class<? extends RenderHandler>)dexLoader.loadClass(cname);
			}catch(Exception e){
				Log.e(TAG, "load foreign class fail because exception happened: " + e);
			}
		}
		return cls;
	}

	/**
	 * Null when value is missing or empty; any text other than "true" (ignoring case) gives false,
	 * and an absent data_type gives 0.
	 */
	public static EffectParam parseBooleanParameter(Element node)
	{
		String strVal = getChildText(node, "value");
		if(TextUtils.isEmpty(strVal))
			return null;
		boolean boolVal = parseBoolean(strVal);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new BoolParam(boolVal, dataType);
	}
	
	/**
	 * Every edge has a default, so this never returns null: a node with no edge tags gives left 0,
	 * top 0, right 1, bottom 1, the whole unit box. The constructor takes left, top, right,
	 * bottom, which is not the order read above.
	 */
	public static EffectParam parseBoundingBoxParameter(Element node)
	{
		String strBottom = getChildTextOrDefault(node, "bottom_value", "1");
		String strRight = getChildTextOrDefault(node, "right_value", "1");
		String strTop = getChildTextOrDefault(node, "top_value", "0");
		String strLeft = getChildTextOrDefault(node, "left_value", "0");
		float bottomVal = parseFloat(strBottom);
		float rightVal = parseFloat(strRight);
		float topVal = parseFloat(strTop);
		float leftVal = parseFloat(strLeft);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new BoundingBoxParam(leftVal, topVal, rightVal, bottomVal, dataType);
	}

	/**
	 * Red, green and blue are required and alpha defaults to "1". All channels are parsed as ints,
	 * so text like "0.5" becomes 0.
	 */
	public static EffectParam parseColorParameter(Element node)
	{
		String strRed = getChildText(node, "red_value");
		if(TextUtils.isEmpty(strRed))
			return null;
		String strGreen = getChildText(node, "green_value");
		if(TextUtils.isEmpty(strGreen))
			return null;
		String strBlue = getChildText(node, "blue_value");
		if(TextUtils.isEmpty(strBlue))
			return null;
		String strAlpha = getChildTextOrDefault(node, "alpha_value", "1");
		int alphaVal = parseInt(strAlpha);
		int redVal = parseInt(strRed);
		int greenVal = parseInt(strGreen);
		int blueVal = parseInt(strBlue);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new ColorParam(alphaVal, redVal, greenVal, blueVal, dataType);
	}
	
	/**
	 * Same rules as parseColorParameter, but builds a ColorPickerParam.
	 */
	public static EffectParam parseColorPickerParameter(Element node)
	{
		String strRed = getChildText(node, "red_value");
		if(TextUtils.isEmpty(strRed))
			return null;
		String strGreen = getChildText(node, "green_value");
		if(TextUtils.isEmpty(strGreen))
			return null;
		String strBlue = getChildText(node, "blue_value");
		if(TextUtils.isEmpty(strBlue))
			return null;
		String strAlpha = getChildTextOrDefault(node, "alpha_value", "1");
		int alphaVal = parseInt(strAlpha);
		int redVal = parseInt(strRed);
		int greenVal = parseInt(strGreen);
		int blueVal = parseInt(strBlue);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new ColorPickerParam(alphaVal, redVal, greenVal, blueVal, dataType);
	}
	
	/**
	 * Needs effect_name, effect_category and effect_id, or returns null; a missing effect_package
	 * means the host package, and samePackage then decides which class-loading path is used. The
	 * file path is Effects/<category>/<name>, where loadEffectParameters looks for
	 * ParameterList.xml; category "Transition" and name "Fade" give Effects/Transition/Fade. An
	 * IOException from the parameters is ignored, and the effect is still returned.
	 */
	public static Effect parseEffect(Context ctx, Element node)
	{
		String effectName = getChildText(node, "effect_name");
		if(TextUtils.isEmpty(effectName))
			return null;
		String effectCategory = getChildText(node, "effect_category");
		if(TextUtils.isEmpty(effectCategory))
			return null;
		String effectId = getChildText(node, "effect_id");
		if(TextUtils.isEmpty(effectId))
			return null;
		String folderId = getChildText(node, "effect_folder_id");
		String supportedPlatform = getChildText(node, "effect_only_support");
		// The tag name must match the XML exactly as spelled here.
		String category = getChildText(node, "transiiton_category");
		String targetPackage = getChildText(node, "effect_package");
		if(TextUtils.isEmpty(targetPackage))
			targetPackage = ctx.getPackageName();
		boolean samePackage = ctx.getPackageName().equals(targetPackage);
		Resources res = getResourcesForPackage(ctx, targetPackage);
		if(res == null)
			return null;
		String libPath = getPackageDataDir(ctx, targetPackage);
		String foreignClass = getChildText(node, "foreign_class");
		Class<? extends RenderHandler> handlerClass = null;
		if(!TextUtils.isEmpty(foreignClass))
			handlerClass = loadForeignClass(ctx, targetPackage, foreignClass, samePackage);
		Effect fx = new Effect(effectName, effectId,
				effectCategory, targetPackage, libPath, res,
				handlerClass, "Effects" + File.separator + effectCategory + File.separator + effectName,
				folderId, supportedPlatform, category, samePackage);
		try {
			loadEffectParameters(fx);
		} catch(IOException e) {
		}
		return fx;
	}
	
	/**
	 * Needs folder_name, effect_category and folder_id; folder_sku and folder_video_url may be
	 * null. Thumbnails come from every folder_thumbnail descendant, in order.
	 */
	public static MaterialFolder parseEffectFolder(Context ctx, Element node, String blurEffectFolder)
	{
		String folderName = getChildText(node, "folder_name");
		if(TextUtils.isEmpty(folderName))
			return null;
		String category = getChildText(node, "effect_category");
		if(TextUtils.isEmpty(category))
			return null;
		String folderId = getChildText(node, "folder_id");
		if(TextUtils.isEmpty(folderId))
			return null;
		String sku = getChildText(node, "folder_sku");
		String videoUrl = getChildText(node, "folder_video_url");
		ArrayList<String> thumbnailURLs = new ArrayList<String>();
		NodeList thumbnails = node.getElementsByTagName("folder_thumbnail");
		for(int i = 0; i < thumbnails.getLength(); i++){
			Node thumbnail = thumbnails.item(i);
			if(thumbnail.getNodeType() == Node.ELEMENT_NODE){
				String path = thumbnail.getTextContent();
				// transition thumbnails live in the storage folder, under the transition id from the asset path
				if("Transition".equals(category)){
					// The path needs at least three slash-separated segments. For "a/b/T1/x.png",
					// the split gives ["a","b","T1","x.png"], TID is "T1", and the path becomes
					// <root>/Transition/T1/animationThumbnail.
					String[] readedPath = path.split("/");
					String TID = readedPath[2];
					File root = new File(Environment.getExternalStorageDirectory(), "PowerDirector");
					// A non-null blurEffectFolder replaces the external-storage root.
					String rootPath = blurEffectFolder == null ? root.getAbsolutePath() : blurEffectFolder;
					path = rootPath + File.separator + "Transition" + File.separator + TID + File.separator + "animationThumbnail";
				}
				thumbnailURLs.add(path);
			}
		}
		return new MaterialFolder(folderName, folderId, category, sku, thumbnailURLs, videoUrl);
	}
	
	/**
	 * value is required; range defaults to 1 and offset to 0, so a node with only
	 * <value>0.3</value> gives range 1, offset 0, value 0.3.
	 */
	public static EffectParam parseFloatParameter(Element node)
	{
		String value = getChildText(node, "value");
		if(TextUtils.isEmpty(value))
			return null;
		String strRange = getChildTextOrDefault(node, "range", "1");
		String strOffset = getChildTextOrDefault(node, "offset", "0");
		float range = parseFloat(strRange);
		float offset = parseFloat(strOffset);
		float val = parseFloat(value);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new FloatParam(range, offset, val, dataType);
	}
	/**
	 * Int counterpart of parseFloatParameter; non-integer text in any field becomes 0.
	 */
	public static EffectParam parseIntParameter(Element node)
	{
		String value = getChildText(node, "value");
		if(TextUtils.isEmpty(value))
			return null;
		String strRange = getChildTextOrDefault(node, "range", "1");
		String strOffset = getChildTextOrDefault(node, "offset", "0");
		int range = parseInt(strRange);
		int offset = parseInt(strOffset);
		int val = parseInt(value);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new IntParam(range, offset, val, dataType);
	}
	
	/**
	 * Reads XML attributes on the parameter element itself, not child elements. Missing attributes
	 * read as "", so both flags default to false. is_link sets hidden whatever adjustable is; only
	 * adjustable params get a visual range and a link tag.
	 */
	public static void applyAdjustableAttributes(EffectParam param, Element node)
	{
		boolean adjustable = "true".equals(node.getAttribute("adjustable"));
		param.setAdjustable(adjustable);
		param.setHidden("true".equals(node.getAttribute("is_link")));
		if(adjustable){
			if(param instanceof IntParam || param instanceof FloatParam)
				applyRange(param, node);
			String tag = node.getAttribute("link_parameter");
			param.setTag(tag);
		}
	}
	
	/**
	 * Needs both min and max attributes; if either is missing the param's range is left unchanged.
	 */
	public static void applyRange(EffectParam param, Element node)
	{
		String minS = node.getAttribute("min");
		String maxS = node.getAttribute("max");
		if(TextUtils.isEmpty(minS) || TextUtils.isEmpty(maxS))
			return;
		if(param instanceof IntParam){
			int min = parseInt(minS);
			int max = parseInt(maxS);
			IntParam ep = (IntParam)param;
			ep.setVisualRange(min, max);
		}else if(param instanceof FloatParam){
			int min = parseInt(minS);
			int max = parseInt(maxS);
			FloatParam ep = (FloatParam)param;
			ep.setVisualRange(min, max);
		}
	}
	
	/**
	 * The type-specific object is built first and the shared fields are set afterward. A missing
	 * parameter_name, glsl_name or glsl_type drops the whole parameter. parameter_name becomes the
	 * uniform name while glsl_name goes to setName, and a missing progress_cycle gives scale 0
	 * through parseFloat.
	 */
	public static EffectParam parseParameter(Effect effect, Element node)
	{
		String uniformName = getChildText(node, "parameter_name");
		if(TextUtils.isEmpty(uniformName))
			return null;
		EffectParam param = createParameter(effect, node);
		if(param == null)
			return null;
		String glslName = getChildText(node, "glsl_name");
		if(TextUtils.isEmpty(glslName))
			return null;
		String bindMode = getChildText(node, "glsl_type");
		if(TextUtils.isEmpty(bindMode))
			return null;
		param.setUniformName(uniformName);
		param.setName(glslName);
		param.setInterpolation(EffectParam.BindMode.fromString(bindMode));
		param.setInterpolationName(getChildText(node, "progress_mode"));
		param.setScale(parseFloat(getChildText(node, "progress_cycle")));
		applyAdjustableAttributes(param, node);
		
		return param;
	}
	
	/**
	 * Maps the parameter_type text through ParamType.fromName. A missing or unknown type, or
	 * KEYFRAMELIST, logs and returns null, so loadEffectParameters skips that parameter.
	 */
	public static EffectParam createParameter(Effect effect, Element node)
	{
		String type = getChildText(node, "parameter_type");
		if(type == null){
			Log.e(TAG, "No parameter type for effect: " + effect.getName());
			return null;
		}
		EffectParam.ParamType paramType = EffectParam.ParamType.fromName(type);
		if(paramType == null){
			Log.e(TAG, "Invalid parameter type: " + type);
			return null;
		}
		switch(paramType){
			case INT:
				return parseIntParameter(node);
			case COLOR:
				return parseColorParameter(node);
			case TEXTURE:
				return parseTextureParameter(effect, node);
			case FLOAT:
				return parseFloatParameter(node);
			case BOOLEAN:
				return parseBooleanParameter(node);
			case SELECTION:
				return parseSelectionParameter(node);
			case BOUNDINGBOX:
				return parseBoundingBoxParameter(node);
			case POSITION:
				return parsePositionParameter(node);
			case COLORPICKER:
				return parseColorPickerParameter(node);
			case KEYFRAMELIST:
				Log.e(TAG, "Unsupported parameter type: " + paramType.typeName);
				return null;
		}
		// Reached only for enum constants that have no case above.
		Log.e(TAG, "Invalid parameter type: " + paramType.typeName);
		return null;
	}
	
	/**
	 * Never null; missing coordinates default to 0,0.
	 */
	public static EffectParam parsePositionParameter(Element node)
	{
		String x = getChildTextOrDefault(node, "x_value", "0");
		String y = getChildTextOrDefault(node, "y_value", "0");
		float xx = parseFloat(x);
		float yy = parseFloat(y);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new PositionParam(xx, yy, dataType);
	}
	
	/**
	 * value is the selected index, and the text of each selection descendant becomes one item, in
	 * order; no selection elements means null.
	 */
	public static EffectParam parseSelectionParameter(Element node)
	{
		String value = getChildText(node, "value");
		if(TextUtils.isEmpty(value))
			return null;
		NodeList selectionList = node.getElementsByTagName("selection");
		if(selectionList == null || selectionList.getLength() <= 0)
			return null;
		String[] items = new String[selectionList.getLength()];
		for(int i = 0; i < selectionList.getLength(); i++)
			items[i] = selectionList.item(i).getTextContent();
		int selIndex = parseInt(value);
		int dataType = parseInt(getChildText(node, "data_type"));
		return new ParamSelection(selIndex, items, dataType);
	}
	
	/**
	 * Never null and takes no texture path from the XML: the texture is always texture.png in the
	 * effect's asset folder, read through the effect's Resources.
	 */
	public static EffectParam parseTextureParameter(Effect effect, Element node)
	{
		int dataType = parseInt(getChildText(node, "data_type"));
		ParamTexture texParam = new ParamTexture(effect.getResources(), effect.getName(), dataType);
		texParam.setPath(effect.getFilePath() + File.separator + "texture.png");
		return texParam;
	}
	/**
	 * Streams the plugin_dex.jar asset into dstPluginDex in 8 KB chunks and returns false on any
	 * IOException.
	 */
	public static boolean copyPluginDex(Context ctx, File dstPluginDex)
	{
		InputStream is = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try{
			Resources res = ctx.getResources();
			is = res.getAssets().open("plugin_dex.jar");
			bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(new FileOutputStream(dstPluginDex));
			byte[] buf = new byte[8192];
			while(true){
				int nbytes = bis.read(buf, 0, buf.length);
				// read returns -1 at end of stream; a 0 is treated as the end as well.
				if(nbytes <= 0)
					break;
				bos.write(buf, 0, nbytes);
			}
		} catch(IOException e) {
			return false;
		} finally {
			// The buffered output is closed first so its pending bytes are written to the file.
			IoUtils.closeQuietly(bos);
			IoUtils.closeQuietly(bis);
			IoUtils.closeQuietly(is);
		}
		return true;
	}
	
	/**
	 * Returns true only for "true" ignoring case, and false for null or anything else.
	 */
	public static boolean parseBoolean(String s)
	{
		if(s == null)
			return false;
		boolean val = false;
		try {
			val = Boolean.parseBoolean(s);
		} catch (NumberFormatException nfe) {
			Log.e(TAG, nfe.toString());
		}
		return val;
	}
}
