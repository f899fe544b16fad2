/*
 * Loads a text layer's attributes, text, masks and animated transform from an XML element. It
 * turns the layer's text into glyph paths and, at a given animation progress, yields a bounding
 * path, a full outline or a filled drawing on a canvas. The setters change the text data and raise
 * dirty; getTextOutline then rebuilds a cached outline by measuring the script lines into a box,
 * wrapping the user text into that box and aligning the laid-out lines. buildPath, getPath and
 * applyTransform each turn progress into time through the parent composite, interpolate the
 * transform, build the layer matrix (folding in a parent layer's transform), skew around the text
 * centre, apply masks and transform the path; buildPath and applyTransform add a matte step when a
 * matte id is set. load must run first, addChild must supply the composite parent, and
 * setResources must supply the canvas and timeline before the geometry and drawing calls.
 */
package anim.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.editor.MovieEditor;
import app.text.layout.TextLayoutHelper;

/**
 * Acts as a leaf in the layer tree: it reports no children, and addChild stores the given layer as
 * its parent. Every geometry method casts that parent to Composite, so a composite must be set
 * through addChild before they run.
 */
public class TextLayer implements PathSource {
    // Attributes
    public int             id;
    public String          name;
    /**
     * inPoint and outPoint bound the visible time window. buildPath and applyTransform compare
     * both with progress times the composite duration, and the window includes both ends.
     */
    public float           inPoint;
    public float           outPoint;
    /**
     * A value of -1 means no matte. Any other value is passed to GeometryUtils as the id of the
     * matte layer.
     */
    public int             matteId;
    public MatteType       matteType;
    /**
     * When false, buildPath returns null and applyTransform returns S_OK without drawing; getPath
     * does not read this flag.
     */
    public boolean         visible;
    /**
     * -1 means no parent layer. Any other value is looked up with the composite's getChildAt, and
     * that layer's getTransformAt result is folded into the layer matrix.
     */
    public int             parentId;
    public LayerType       layerType;
	/**
	 * When true, all three geometry methods stop after interpolating the transform: buildPath
	 * returns null, applyTransform returns E_NOTIMPL, and getPath returns null.
	 */
	public boolean 		is3D;

    // Text contents
    public TextData        text;

    // Masks
    public List<MaskAnimator>  masks = new ArrayList<>();
    /**
     * load clears this flag whenever a loaded mask has more than one keyframe.
     */
    public boolean             hasSimpleMasks;
    
    // Position and Animation
    public KeyFrameSet     transform;

    /**
     * Set by addChild and read through getParent. The cast to Composite in the geometry methods
     * throws ClassCastException if the stored layer is of another type.
     */
    public Layer2           parent;
    /**
     * Supplies the near plane passed to every transform and mask interpolation; only setResources
     * assigns it.
     */
    public CanvasSettings  timeline;

    // Draw logic
    public Canvas			canvas;
    /**
     * Raised by every setter that changes glyph geometry; getTextOutline drops the cached outline
     * and lowers the flag on its next call. setFillColor leaves the flag alone because
     * getFillBrush reads the colour fresh on every draw.
     */
    public boolean         dirty;
    /**
     * Cached laid-out outline in untransformed layer space. getTextOutline hands out copies of it
     * and rebuilds it only while it is null, including right after dirty clears it.
     */
    public TextOutline     textOutline;
    /**
     * Outline of text.textLines, built once by generateScriptTextGeometry. dirty does not clear
     * it, so the text box written into animatedFloats stays as first measured.
     */
    public TextOutline     scriptTextPaths;
    /**
     * applyMasks overwrites this with the combined mask result whenever the layer has masks. The
     * local variables of the same name in the geometry methods shadow this field.
     */
    public Path            maskPath;


    /**
     * timeline stays null until setResources. Until then buildPath returns null, while getPath,
     * getTransformAt and applyTransform read timeline without a check.
     */
    public TextLayer() {
        super();
        timeline = null;

        textOutline = null;
        scriptTextPaths = null;
    }

    /**
     * Parses the weight from the stored style name, which buildFontStyleName writes in each font
     * setter.
     */
    public FontWeight getFontStretch() {
        return TextData.parseFontWeight(text.userFontStyle);
    }

    /**
     * Parses the slant from the same userFontStyle string that getFontStretch reads.
     */
    public FontSlant getFontWeight() {
        return TextData.parseFontSlant(text.userFontStyle);
    }

    public String getText() {
        return text.userText;
    }

    /**
     * Returns a new three-element RGB array, so changing it leaves the layer's colour untouched;
     * setFillColor is the way to change the colour.
     */
    public float[] getFillColor() {
        float[] color = new float[3];
        color[0] = text.color[0];
        color[1] = text.color[1];
        color[2] = text.color[2];
        return color;
    }

    public Typeface getTypeface() {
        return text.typeface;
    }

    public String getFontName() {
        return text.userFontFamily;
    }

    public String getFontPath() {
        return text.userFontPath;
    }

    /**
     * Stores the family and the style name, then asks TextData to map the user font; dirty makes
     * the next getTextOutline rebuild the glyphs. A null name is rejected before any field
     * changes.
     */
    public HResult setFont(String fontName, FontSlant slant, FontWeight weight) {
        logDebug("setFont(%s)", fontName);

        if (fontName == null) {
            return HResult.E_INVALIDARG;
        }
        
        text.userFontFamily = fontName;
        text.userFontStyle = TextData.buildFontStyleName(slant, weight);
        text.mapUserFont();
        
        dirty = true;
        return HResult.S_OK;
    }

    /**
     * Unlike setFont, this does not call mapUserFont. getTextOutline loads from this path only
     * when the stored typeface is null or applyStyle gives null for it.
     */
    public HResult setFontPath(String filePath, FontSlant slant, FontWeight weight) {
        logDebug("setFontPath(%s, %s, %s)", filePath, slant, weight);

        if (filePath == null) {
            return HResult.E_INVALIDARG;
        }
        text.userFontPath = filePath;
        text.userFontStyle = TextData.buildFontStyleName(slant, weight);
        logDebug("setFontPath(), userFontPath \"%s\", userFontStyle \"%s\"", 
                text.userFontPath, text.userFontStyle);

        dirty = true;
        return HResult.S_OK;
    }

    /**
     * An empty string is accepted. getTextOutline then returns an empty outline, and the geometry
     * methods stop on it with E_FAIL.
     */
    public HResult setText(String textString) {
        if (textString == null) {
            return HResult.E_INVALIDARG;
        }
        text.userText = textString;
        dirty = true;
        return HResult.S_OK;
    }

    /**
     * Copies only the first three entries, so any extra entries, such as an alpha value, are
     * ignored. Components are read as 0..1 values, because getFillBrush multiplies each of them by
     * 255.
     */
    public HResult setFillColor(float[] color) {
        if (color == null || color.length < 3) {
            return HResult.E_INVALIDARG;
        }
        text.color[0] = color[0];
        text.color[1] = color[1];
        text.color[2] = color[2];
        return HResult.S_OK;
    }

    /**
     * When glyphs are rebuilt, this typeface is tried first, with the style from slant and weight
     * applied through applyStyle.
     */
    public HResult setTypeface(Typeface typeface, FontSlant slant, FontWeight weight) {
        logDebug("setTypeface(%s)", typeface);

        if (typeface == null) {
            return HResult.E_INVALIDARG;
        }
        text.typeface = typeface;
        text.userFontStyle = TextData.buildFontStyleName(slant, weight);
        dirty = true;
        return HResult.S_OK;
    }

	@Override
	public HResult update(float progress, Transform m) {
		// Reports E_NOTIMPL on every call; this layer's geometry comes from buildPath, getPath and
		// applyTransform.
		return HResult.E_NOTIMPL;
	}

	@Override
    public Path buildPath(float progress, float extendSize) {
        // Returns the layer's bounding box after skew, masks, layer matrix and matte, or null for
        // an invisible layer, missing resources, a time outside the layer's window, or any
        // failure.
        if (visible == false) {
            return null;
        }

        if (timeline == null) {
            return null;
        }

        Path			path = null;
        HResult			hResult = HResult.S_OK;

        // Get composition parent
        Composite comp = (Composite) getParent();
        // The composite provides the duration that turns progress into layer time, and the lookup
        // of the parent layer.
        if (comp == null) {
            logDebug("getLayerBound(), failed to getParent()");
            hResult = HResult.E_FAIL;
        } else {
            if (comp == null) {
                logDebug("getLayerBound(), parent is not CLGComposite");
                hResult = HResult.E_FAIL;
            } else {
                // Transform path with transform matrix
                logDebug("getLayerBound(), id %d(%s), progress %f, extendSize %f", id, name, progress, extendSize);

                float	nearPlane = timeline.getNearPlane();
                float	duration = comp.getDuration();
                // Layer time: progress 0.25 in a 20-unit composite gives 5, and the layer
                // contributes only when inPoint <= 5 <= outPoint.
                float	currTime = progress * duration;

                // A time outside the window leaves hResult at S_OK and path null, so the caller
                // gets no bound and no error.
                if (inPoint > currTime || outPoint < currTime) {
                    logDebug("getLayerBound(), currTime %f out of range (%f, %f))", currTime, inPoint, outPoint);
                } else {
                    // Get the interpolated values of transform
                    InterpolatedValues	interpolatedValues = transform.interpolate(progress, nearPlane, duration, is3D);
                    if (interpolatedValues == null) {
                        logDebug("getLayerBound(), failed to call m_transform.getInterpolatedValues()");
                        hResult = HResult.E_FAIL;
                    } else {
						Transform itemTransform = null;
                        // A parent id that the composite cannot resolve ends the method at once
                        // with a null path.
                        if (parentId != -1) {
                            // Get parent layer
                            Layer2	layer = comp.getChildAt(parentId);
                            if (layer == null) {
                                logDebug("getLayerBound(), fail to call getChildById(%d).", parentId);
                                hResult = HResult.E_FAIL;
                                logDebug("getLayerBound(), id %d(%s), progress %f, done with result %s", id, name, progress, hResult);
                                return path;
                            }

                            // A null parent transform is passed on to buildMatrix unchecked.
                            itemTransform = layer.getTransformAt(progress);
                        }

                        // The 3D branch only logs and sets E_NOTIMPL; all geometry below is 2D.
                        if (is3D == false) {
                            // Calculate the transform matrix of the layer
							Matrix	matrix = GeometryUtils.buildMatrix(interpolatedValues, (parentId == -1 ? null : itemTransform));
                            if (matrix == null)  {
                                logDebug("getLayerBound(), fail to call Utilities._build2DTransformMatrix.");
                                hResult = HResult.E_FAIL;
                            } else {
                                // Generate text's character paths
                                TextOutline textOutline = getTextOutline();
                                // getTextOutline returns a copy in untransformed layer space. A
                                // null outline or an empty one, such as for empty text, ends with
                                // E_FAIL.
                                if (textOutline == null)  {
                                    logDebug("getLayerBound(), m_textOutline is null");
                                    hResult = HResult.E_FAIL;
                                } else if (textOutline.isEmpty())  {
                                    logDebug("getLayerBound(), textLayout is empty");
                                    hResult = HResult.E_FAIL;
                                } else {
                                    // Only the outline's bounding box is used here, so the
                                    // resulting path is a rectangle and not the glyph shapes.
                                    RectF		textBound = textOutline.getBounds();

                                    logDebug("getLayerBound(), textLayout bound (%f, %f) ~ (%f, %f)", textBound.left, textBound.top, textBound.right, textBound.bottom);

                                    // Only a positive extendSize widens the box; zero or a
                                    // negative value keeps the outline bounds unchanged.
                                    if (extendSize > 0) {
                                        // Set the extendSize depends on the scaling, of above matrix (Matrix 'Y')
                                        // Logic:
                                        //   Input points: x = (0, 0), y = (p, 0), 0 and p are the initial size of the object,
                                        // use matrix (Y) to transform (x, y) into (f(x), f(y)).
                                        //   Calculate the distance of f(x) and f(y), and the scale value is: distance/p.
                                        //   The new extendSize is the original extendSize * (p/distance)
                                        // For the case scale factor from matrix (Y) is 1, then extendSize is the same.
                                        RectF		newTextBound = new RectF(textBound);
                                        float       ptVector[] = new float[4];
                                        ptVector[0] = 0.0f;
                                        ptVector[1] = 0.0f;
                                        ptVector[2] = extendSize;
                                        ptVector[3] = 0.0f;

                                        matrix.mapPoints(ptVector);

                                        // Example: if the layer matrix scales by 2 and extendSize
                                        // is 10, then (10, 0) maps to (20, 0), the distance is 20
                                        // and the scale is 2. extendSize becomes 5, so after the
                                        // matrix the margin comes out at 10 units, as requested.
                                        float	distance = PointF.length(ptVector[2] - ptVector[0], ptVector[3] - ptVector[1]);
                                        float   scale = distance / extendSize;

                                        logDebug("  mapped points (%f, %f) (%f, %f), distance %f", ptVector[0], ptVector[1], ptVector[2], ptVector[3], distance);
                                        extendSize = extendSize / scale;
                                        logDebug("  update extendSize as %f, by scale %f", extendSize, scale);

                                        // inset with negative values moves all four edges outward
                                        // by extendSize.
                                        newTextBound.inset(-extendSize, -extendSize);
                                        logDebug(" extended textLayout bound (%f, %f) ~ (%f, %f)", newTextBound.left, newTextBound.top, newTextBound.right, newTextBound.bottom);
                                        textBound = newTextBound;
                                    }

                                    // Get the skew transform matrix, that is, {R2}*{K}*{R2I}
                                    PointF	ptCenter = new PointF((textBound.left + textBound.right)/2, (textBound.top + textBound.bottom)/2);
									// The skew pivots on the centre of the box, after any
									// extension.
									Matrix	skewMatrix = getSkewMatrix(progress, nearPlane, duration, ptCenter);

                                    if (skewMatrix == null) {
                                        logDebug("getLayerBound(), fail to call _getSkewMatrix()");
                                        hResult = HResult.E_FAIL;
                                    } else {
                                        Path	srcPath = new Path();
                                        // The rectangle of the box is the shape that the masks and
                                        // matrices act on.
                                        srcPath.addRect(textBound.left, textBound.top, textBound.right, textBound.bottom, Path.Direction.CW);

                                        Path	maskPath = applyMasks(progress, nearPlane, duration, srcPath);
                                        if (maskPath == null) {
                                            logDebug("getLayerBound(), fail to call _applyMasks()");
                                            hResult = HResult.E_FAIL;
                                        } else {
                                            // Apply the skew matrix, then the layer matrix
                                            skewMatrix.postConcat(matrix);
                                            // Because of postConcat, points pass through the skew
                                            // first and then through the layer matrix.
                                            path = new Path();
                                            maskPath.transform(skewMatrix, path);

                                            // With a matte, GeometryUtils replaces the transformed
                                            // box with the matted outline, using a fresh identity
                                            // matrix; a null result sets E_FAIL and is returned as
                                            // null.
                                            if (-1 != matteId) {
                                                Matrix	destMatrix = new Matrix();
                                                path = GeometryUtils.getMattedOutline(progress, getParent(), matteId, matteType, destMatrix, path);
                                                if (path == null) {
                                                    logDebug("getLayerBound(), fail to call _getMattedOutline()");
                                                    hResult = HResult.E_FAIL;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            logDebug("getLayerBound(), 3D mode is unsupported.");
                            hResult = HResult.E_NOTIMPL;
                        }
                    }
                }
            }
        }
        // Every failure above leaves path null, so null covers errors and all the no-bound cases
        // alike.
        logDebug("getLayerBound(), id %d(%s), progress %f, done with result %s", id, name, progress, hResult);
        return path;
    }

	@Override
	public LayerType getCurve() {
    	// The type comes from the Type attribute, which load accepts only as TextLayer.
    	return this.layerType;
	}

	@Override
	public int getDepth() {
		// The depth is the layer id read from the Id attribute.
		return this.id;
	}

	@Override
	public HResult load(Element xmlLayerElement) {
        // Attributes are read in a fixed order, and each step runs only while result has not
        // failed, so the first missing attribute stops the rest. Fields set before that point keep
        // their new values.
        HResult     result = HResult.S_OK;

        if (xmlLayerElement == null) {
            return HResult.E_INVALIDARG;
        }

        String		strAttribute;

        // Attribute: Id
        strAttribute = xmlLayerElement.getAttribute("Id");
        if (TextUtils.isEmpty(strAttribute) == false) {
            // getAttribute returns an empty string for an absent attribute, which becomes E_FAIL.
            // Non-numeric text instead makes Integer.parseInt throw NumberFormatException out of
            // load.
            id = Integer.parseInt(strAttribute);
            logEvent("load(), Id \"%d\"", id);
        } else {
            logEvent("load(), failed to parse attribute \"Id\"");
            result = HResult.E_FAIL;
        }

        // Attribute: Name
        if (!HResult.failed(result))  {
            strAttribute = xmlLayerElement.getAttribute("Name");
            if (TextUtils.isEmpty(strAttribute) == false) {
                name = strAttribute;
                logEvent("load(), name \"%s\"", name);
            } else {
                logEvent("load(), failed to parse attribute \"Name\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: inPoint
        if (!HResult.failed(result))  {
            // Float.parseFloat throws NumberFormatException on text it cannot read, as parseInt
            // does for the integer attributes.
            strAttribute = xmlLayerElement.getAttribute("inPoint");
            if (TextUtils.isEmpty(strAttribute) == false) {
                inPoint = Float.parseFloat(strAttribute);
                logEvent("load(), inPoint \"%f\"", inPoint);
            } else {
                logEvent("load(), failed to parse attribute \"inPoint\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: outPoint
        if (!HResult.failed(result))  {
            strAttribute = xmlLayerElement.getAttribute("outPoint");
            if (TextUtils.isEmpty(strAttribute) == false) {
                outPoint = Float.parseFloat(strAttribute);
                logEvent("load(), outPoint \"%f\"", outPoint);
            } else {
                logEvent("load(), failed to parse attribute \"outPoint\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: MatteId
        if (!HResult.failed(result))  {
            strAttribute = xmlLayerElement.getAttribute("MatteId");
            if (TextUtils.isEmpty(strAttribute) == false) {
                matteId = Integer.parseInt(strAttribute);
                logEvent("load(), matteId \"%d\"", matteId);
            } else {
                logEvent("load(), failed to parse attribute \"MatteId\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: MatteType
        if (!HResult.failed(result))  {
            strAttribute = xmlLayerElement.getAttribute("MatteType");
            if (TextUtils.isEmpty(strAttribute) == false) {
                // Matching is exact and case-sensitive. Any other non-empty value returns E_FAIL
                // immediately and skips the remaining attributes and all elements.
                if (strAttribute.equals("No")) {
                    matteType = MatteType.MT_NONE;
                    logEvent("load(), matteType \"MT_NONE\"");
                } else if (strAttribute.equals("Alpha")) {
                    matteType = MatteType.MT_ALPHA;
                    logEvent("load(), matteType \"MT_ALPHA\"");
                } else if (strAttribute.equals("A_Inv")) {
                    matteType = MatteType.MT_ALPHAINV;
                    logEvent("load(), matteType \"MT_ALPHAINV\"");
                } else {
                    logEvent("load(), unknown \"MatteType\" attribute: %s", strAttribute);
                    return HResult.E_FAIL;
                }
            } else {
                logEvent("load(), failed to parse attribute \"MatteType\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: Visible
        if (!HResult.failed(result)) {
            strAttribute = xmlLayerElement.getAttribute("Visible");
            if (TextUtils.isEmpty(strAttribute) == false) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so other
                // non-empty text such as "1" loads the layer as invisible.
                visible = Boolean.parseBoolean(strAttribute);
                logEvent("load(), visible \"%b\"", visible);
            } else {
                logEvent("load(), failed to parse attribute \"Visible\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: ParentId
        if (!HResult.failed(result)) {
            strAttribute = xmlLayerElement.getAttribute("ParentId");
            if (TextUtils.isEmpty(strAttribute) == false) {
                // -1 here means the layer has no parent layer in the geometry methods.
                parentId = Integer.parseInt(strAttribute);
                logEvent("load(), parentId \"%d\"", parentId);
            } else {
                logEvent("load(), failed to parse attribute \"ParentId\"");
                result = HResult.E_FAIL;
            }
        }

        // Attribute: Type
        if (!HResult.failed(result)) {
            strAttribute = xmlLayerElement.getAttribute("Type");
            if (TextUtils.isEmpty(strAttribute) == false) {
                // Only the exact value TextLayer is accepted; anything else fails the load.
                if (strAttribute.equals("TextLayer")) {
                    layerType = LayerType.LT_TEXT;
                    logEvent("load(), layerType \"LT_TEXT\"");
                } else {
                    logEvent("load(), invalid \"Type\" attribute: %s", strAttribute);
                    result = HResult.E_FAIL;
                }
            } else {
                logEvent("load(), failed to parse attribute \"Type\"");
                result = HResult.E_FAIL;
            }
        }

        // Elements
        Element		xmlTextElement = null, xmlMaskElement = null, xmlTransformElement = null;
        Element		xmlElement;
        NodeList	xmlChildNodes, xmlMaskNodeList;

        // Child elements are read only after every attribute has parsed.
        if (!HResult.failed(result)) {
            xmlChildNodes = xmlLayerElement.getChildNodes();
            // Child nodes that are not elements are skipped. Tag names are compared ignoring
            // case. A repeated Text or Transform element replaces the earlier one.
            for (int i = 0; i < xmlChildNodes.getLength(); i++) {
                if (xmlChildNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                xmlElement = (Element) xmlChildNodes.item(i);

                // A new TextData replaces any earlier one before loading, so if its load fails,
                // text holds a partly filled object.
                if (xmlElement.getTagName().equalsIgnoreCase("Text") == true) {
                    xmlTextElement = xmlElement;
                    // Load CLGText
                    text = new TextData();
                    result = text.load(xmlTextElement);
                    if (HResult.failed(result)) {
                        logEvent("load(), fail to call CLGText.load()");
                        break;
                    }
                } else if (xmlElement.getTagName().equalsIgnoreCase("Masks") == true) {
                    xmlMaskElement = xmlElement;

                    MaskAnimator	pMask;
                    // getElementsByTagName finds Mask elements at any depth below Masks and
                    // compares names case-sensitively, unlike the tag checks in this loop.
                    xmlMaskNodeList = xmlMaskElement.getElementsByTagName("Mask");
                    for (int j = 0; j < xmlMaskNodeList.getLength(); j++) {
                        xmlElement = (Element) xmlMaskNodeList.item(j);
                        logEvent("load(), CLGMask %d", j);
                        pMask = new MaskAnimator();

                        // A mask whose load fails is not added and ends both loops; masks loaded
                        // before it stay in the list.
                        result = pMask.load(xmlElement);
                        if (HResult.failed(result)) {
                            logEvent("load(), fail to call CLGMask.load()");
                            break;
                        }

                        if (pMask.keyFrames.size() > 1)
                            hasSimpleMasks = false;

                        // Masks are appended to the existing list, so loading the same layer twice
                        // doubles them.
                        masks.add(pMask);
                    }

                    // Carries the mask failure out of the outer child loop.
                    if (HResult.failed(result)) {
                        break;
                    }
                } else if (xmlElement.getTagName().equalsIgnoreCase("Transform") == true) {
                    xmlTransformElement = xmlElement;
                    // As with Text, a later Transform element replaces the KeyFrameSet of an
                    // earlier one.
                    transform = new KeyFrameSet();
                    result = transform.load(xmlTransformElement);
                    if (HResult.failed(result)) {
                        logEvent("load(), fail to call CLGTransform.load()");
                        break;
                    }
                }
            }

            // A missing Text element returns E_FAIL at once, even after a child load failure; a
            // missing Transform only sets result.
            if (xmlTextElement == null) {
                logEvent("load(), failed to get element \"Text\"");
                return HResult.E_FAIL;
            }

            if (xmlTransformElement == null) {
                logEvent("load(), failed to get element \"Transform\"");
                result = HResult.E_FAIL;
            }
        }

        return result;
    }

	@Override
	public Transform getTransformAt(float progress) {
        // Returns null when there is no composite or when interpolation fails; buildPath and
        // applyTransform hand that null on to buildMatrix.
        Transform		comprehensiveValues = null;
		
        Composite comp = (Composite) getParent();
        if (comp == null) {
            logDebug("getItemTransform(), failed to getParent()");
        } else {
            if (comp == null) {
                logDebug("getItemTransform(), parent is not CLGComposite");
            } else {
                float	duration = comp.getDuration();
                InterpolatedValues	interpolatedValues = transform.interpolate(progress, timeline.getNearPlane(), duration, is3D);
                if (interpolatedValues != null) {
                    // The slots are filled crosswise: translation takes the anchor, rotation takes
                    // the scale divided by 100, skew takes the rotation, and scale takes the
                    // position. Any reader of this value must use the same mapping.
                    comprehensiveValues = new Transform();
                    comprehensiveValues.translation[0] = interpolatedValues.anchor[0];
                    comprehensiveValues.translation[1] = interpolatedValues.anchor[1];
                    comprehensiveValues.translation[2] = interpolatedValues.anchor[2];

					// Use to get the interpolated layer transform values for other layers who has this layer set as parent
                    comprehensiveValues.rotation[0] = interpolatedValues.scale[0] / 100;	// x scale
                    // Percentages become factors; a y scale of 150 is stored as 1.5.
                    comprehensiveValues.rotation[1] = interpolatedValues.scale[1] / 100;	// y scale
                    comprehensiveValues.rotation[2] = interpolatedValues.scale[2] / 100;	// z scale

                    comprehensiveValues.skew[0] = interpolatedValues.rotation[0];	// x rot
                    comprehensiveValues.skew[1] = interpolatedValues.rotation[1];	// y rot
                    comprehensiveValues.skew[2] = interpolatedValues.rotation[2];	// z rot

                    comprehensiveValues.scale[0] = interpolatedValues.position[0];	// x pos
                    comprehensiveValues.scale[1] = interpolatedValues.position[1];	// y pos
                    comprehensiveValues.scale[2] = interpolatedValues.position[2];	// z pos
                } else {
                    logDebug("getItemTransform(), failed to call m_transform.getInterpolatedValues()");
                }
            }
        }

        return comprehensiveValues;
	}

	@Override
	public String getName() {
        return this.name;
	}

	@Override
	public Path getPath(float progress, Matrix transformMatrix) {
		// Unlike buildPath, this ignores visible and the in and out points. It returns the full
		// glyph outline after masks, skew and the layer matrix, then moved by transformMatrix; any
		// failure returns null.
		Matrix              destMatrix;
		Path                outlineGeometry = null;

        HResult hResult = HResult.S_OK;

        // Get composition parent
        Composite comp = (Composite) getParent();
        if (comp == null) {
            logDebug("getItemOutline(), failed to getParent()");
            hResult = HResult.E_FAIL;
        } else {
            if (comp == null) {
                logDebug("getItemOutline(), parent is not CLGComposite");
                hResult = HResult.E_FAIL;
            } else {
                float		duration = comp.getDuration();
                float		nearPlane = timeline.getNearPlane();

                // Get the interpolated values of transform
                InterpolatedValues	interpolatedValues = transform.interpolate(progress, nearPlane, duration, is3D);
                if (interpolatedValues == null) {
                    logDebug("getItemOutline(), failed to call m_transform.getInterpolatedValues");
                    hResult = HResult.E_FAIL;
                } else {
					Transform pItemTransform = null;
                    // Calculate the parent interpolated values
                    if (parentId != -1) {
                        // Get parent layer item
                        Layer2		layerItem = comp.getChildAt(parentId);
                        // Here both a missing parent layer and a null parent transform return
                        // null, while buildPath and applyTransform pass a null parent transform
                        // on.
                        if (layerItem == null) {
                            logDebug("getItemOutline(), failed to call composite.getChildById(m_parentId)");
                            return null;
                        }

                        pItemTransform = layerItem.getTransformAt(progress);
                        if (pItemTransform == null) {
                            logDebug("getItemOutline(), failed to call layerItem.getItemTransform(fProgress)");
                            return null;
                        }
                    }

                    if (!is3D) {
                        // Calculate the transform matrix of the layer
						Matrix matrix = GeometryUtils.buildMatrix(interpolatedValues, (parentId == -1 ? null : pItemTransform));
                        if (matrix == null) {
                            logDebug("getItemOutline(), fail to call Utilities._build2DTransformMatrix.");
                            hResult = HResult.E_FAIL;
                        } else {
                            // Generate text's character paths
                            TextOutline textOutline = getTextOutline();
                            if (textOutline == null) {
                                logDebug("getItemOutline(), failed to call _getTextOutline");
                                hResult = HResult.E_FAIL;
                            } else if (textOutline.isEmpty()) {
                                logDebug("getItemOutline(), textOutline is empty");
                                hResult = HResult.E_FAIL;
                            } else {
                                RectF     TextBound = textOutline.getBounds();

                                // Get the skew transform matrix, that is, {R2}*{K}*{R2I}
                                PointF  ptCenter = new PointF((TextBound.left + TextBound.right) / 2, (TextBound.top + TextBound.bottom) / 2);
								destMatrix = getSkewMatrix(progress, nearPlane, duration, ptCenter);

                                if (destMatrix == null) {
                                    logDebug("getItemOutline(), failed to call _getSkewMatrix");
                                    hResult = HResult.E_FAIL;
                                } else {
                                    // toPath merges the line paths into one Path, so the masks act
                                    // on the actual glyph shapes.
                                    Path maskPath = applyMasks(progress, nearPlane, duration, textOutline.toPath());
                                    if (maskPath == null) {
                                        logDebug("getItemOutline(), failed to call _applyMasks");
                                        hResult = HResult.E_FAIL;
                                    } else {
                                        // Order of application: skew, then the layer matrix, then
                                        // the caller's matrix. destMatrix is a new matrix from
                                        // getSkewMatrix, so this changes no shared state.
                                        destMatrix.postConcat(matrix);
                                        destMatrix.postConcat(transformMatrix);
                                        outlineGeometry = new Path();
                                        maskPath.transform(destMatrix, outlineGeometry);
                                    }
                                }
                            }
                        }
                    } else {
                        hResult = HResult.E_NOTIMPL;
                    }
                }
            }
        }

        // Errors and the 3D case both produce null.
        return HResult.failed(hResult) ? null : outlineGeometry;
	}

	@Override
	public Layer2 getParent() {
        return parent;
	}

	@Override
	public HResult addChild(Layer2 layer) {
        if (layer == null) {
            return HResult.E_INVALIDARG;
        } else {
            // The given layer becomes this layer's parent, not a child, and a later call replaces
            // it.
            parent = layer;
            return HResult.S_OK;
        }
	}

	@Override
	public int getChildCount() {
		// A text layer has no children, so the index lookup and the sibling lookup both return
		// null.
		return 0;
	}

	@Override
	public Layer2 getChildAt(int iIndex) {
		return null;
	}

	@Override
	public Layer2 getSibling(int i) {
		return null;
	}

	@Override
	public HResult applyTransform(float progress, Matrix i_pTransformMatrix) {
        // Draws onto the canvas from setResources. An invisible layer or a time outside the window
        // draws nothing and still returns S_OK.
        if (visible == false) {
            return HResult.S_OK;
        }

        HResult hResult = HResult.S_OK;

        // Get composition parent
        Composite comp = (Composite) getParent();
        if (comp == null) {
            logDebug("draw(), failed to getParent()");
            hResult = HResult.E_FAIL;
        } else {
            if (comp == null) {
                logDebug("draw(), parent is not CLGComposite");
                hResult = HResult.E_FAIL;
            } else {
                // Transform path with transform matrix
                logDebug("draw(), id %d(%s), text \"%s\", progress %f", id, name, text.userText, progress);

                float	nearPlane = timeline.getNearPlane();
                float	duration = comp.getDuration();
                float	currTime = progress * duration;

                if (inPoint > currTime || outPoint < currTime) {
                    logDebug("draw(), currTime %f out of range (%f, %f))", currTime, inPoint, outPoint);
                } else {
                    // Get the interpolated values of transform
                    InterpolatedValues	interpolatedValues = transform.interpolate(progress, nearPlane, duration, is3D);
                    if (interpolatedValues == null) {
                        logDebug("draw(), failed to call m_transform.getInterpolatedValues()");
                        hResult = HResult.E_FAIL;
                    } else {
						Transform itemTransform = null;
                        if (parentId != -1) {
                            // Get parent layer item
                            Layer2		parentItem = comp.getChildAt(parentId);
                            if (parentItem == null) {
                                logDebug("draw(), fail to call getChildById(%d).", parentId);
                                hResult = HResult.E_FAIL;
                                logDebug("draw(), id %d(%s), progress %f, done with result %s", id, name, progress, hResult);
                                return hResult;
                            }

							itemTransform = parentItem.getTransformAt(progress);
                        }

                        if (is3D == false) {
                            // Calculate the transform matrix of the layer
							Matrix	matrix = GeometryUtils.buildMatrix(interpolatedValues, (parentId == -1 ? null : itemTransform));
                            if (matrix == null)  {
                                logDebug("draw(), fail to call Utilities._build2DTransformMatrix.");
                                hResult = HResult.E_FAIL;
                            } else {
                                // getFillBrush builds a new Paint on each call, so the alpha and
                                // transfer-mode changes below do not carry into the next draw.
                                Paint		fillBrush = getFillBrush();
                                if (fillBrush == null) {
                                    logDebug("draw(), fail to call _getFillBrush()");
                                    hResult = HResult.E_FAIL;
                                } else {
                                    TextOutline     textOutline = getTextOutline();
                                    if (textOutline == null) {
                                        logDebug("draw(), fail to call _getTextOutline()");
                                        hResult = HResult.E_FAIL;
                                    } else if (textOutline.isEmpty()) {
                                        logDebug("draw(), textLayout is empty");
                                        hResult = HResult.E_FAIL;
                                    } else {
                                        RectF textBound = textOutline.getBounds();

                                        logDebug("draw(), textLayout bound (%f, %f) ~ (%f, %f)", textBound.left, textBound.top, textBound.right, textBound.bottom);
                                        // The width and height fields of animatedFloats hold the
                                        // right and bottom edges, as generateScriptTextGeometry
                                        // stores them.
                                        logDebug("draw(), text bound (%f, %f) ~ (%f, %f)", text.animatedFloats.left,
                                                text.animatedFloats.top, text.animatedFloats.width, text.animatedFloats.height);

                                        // Get the skew transform matrix, that is, {R2}*{K}*{R2I}
                                        PointF ptCenter = new PointF((textBound.left + textBound.right) / 2, (textBound.top + textBound.bottom) / 2);
										Matrix skewMatrix = getSkewMatrix(progress, nearPlane, duration, ptCenter);
                                        if (skewMatrix == null) {
                                            logDebug("draw(), fail to call _getSkewMatrix()");
                                            hResult = HResult.E_FAIL;
                                        } else {
                                            // Masks are applied to the merged glyph outline in
                                            // layer space, before any matrix.
                                            Path maskPath = applyMasks(progress, nearPlane, duration, textOutline.toPath());
                                            if (maskPath == null) {
                                                logDebug("draw(), fail to call _applyMasks()");
                                                hResult = HResult.E_FAIL;
                                            } else {
                                                // Apply the skew matrix, the layer matrix, then the given matrix
                                                skewMatrix.postConcat(matrix);
                                                // The caller's matrix is applied last, after the
                                                // skew and the layer matrix.
                                                skewMatrix.postConcat(i_pTransformMatrix);

                                                Path	dstPath = new Path();
                                                maskPath.transform(skewMatrix, dstPath);

                                                // Opacity is a percentage applied to the brush
                                                // alpha: opacity 50 turns 255 into (int) 127.5 =
                                                // 127.
                                                fillBrush.setAlpha((int) (fillBrush.getAlpha() * (interpolatedValues.opacity[0] / 100f)));

                                                // With no matte, the path is drawn straight onto the
                                                // canvas.
                                                if (-1 == matteId) {
                                                    canvas.drawPath(dstPath, fillBrush);
                                                } else {
                                                    // The matte outline is built with the caller's
                                                    // matrix so it lines up with dstPath in canvas
                                                    // space.
                                                    Path outline = GeometryUtils.getMattePath(progress, getParent(), matteId, matteType, i_pTransformMatrix);
                                                    if (outline == null) {
                                                        logDebug("draw(), fail to call _getMattePath()");
                                                        hResult = HResult.E_FAIL;
                                                    } else {
                                                        // The layer is drawn into an offscreen ARGB bitmap
                                                        // the size of the canvas, so the matte erases only
                                                        // from this layer and not from what the canvas
                                                        // already holds.
                                                        Bitmap pBmpLayer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                                                        Canvas pLayerCanvas = new Canvas(pBmpLayer);
                                                        pLayerCanvas.drawPath(dstPath, fillBrush);
                                                        // Full alpha makes DST_OUT remove the layer
                                                        // completely wherever the matte outline is filled;
                                                        // the faded alpha would clear it only partly.
                                                        fillBrush.setAlpha(255);
                                                        fillBrush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                                        pLayerCanvas.drawPath(outline, fillBrush);
                                                        // The transfer mode is cleared so the bitmap is
                                                        // composited normally at full alpha; the opacity is
                                                        // already baked into the bitmap's pixels.
                                                        fillBrush.setXfermode(null);
                                                        canvas.drawBitmap(pBmpLayer, 0, 0, fillBrush);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            logDebug("draw(), 3D mode is unsupported.");
                            hResult = HResult.E_NOTIMPL;
                        }
                    }
                }
            }
        }
        logDebug("draw(), id %d(%s), progress %f, done with result %s", id, name, progress, hResult);
        return hResult;
	}

	@Override
	public HResult setResources(Canvas i_pCanvas, CanvasSettings i_pTimeLine) {
		// The canvas is the draw target of applyTransform and also sets the size of matte bitmaps;
		// both values are stored as given.
		canvas = i_pCanvas;
        timeline = i_pTimeLine;
        return HResult.S_OK;
	}

    @Override
    public List<String> describe(int i_iLevel) {
        // Each level adds two dots of indent, so level 2 prefixes "....". The listed lines come
        // from text.textLines, not from userText.
        List<String>		vecString = new ArrayList<>();
        // Current level string
        String				strLevel = "";
        for (int i = 0; i < i_iLevel; i++) {
            strLevel = strLevel + "..";
        }

        // CLGTextLayer info
        vecString.add(strLevel + "[CLGTextLayer " + hashCode() + ", id " + id + ", name " + name + ", layerType " + layerType + "]\n");

        // Text content
        if (text != null) {
            vecString.add(strLevel + "# Text: \n");
            for (String textLine : text.textLines) {
                vecString.add(strLevel + ".\"" + textLine + "\"\n");
            }
        }

        vecString.add(strLevel + "[CLGTextLayer " + hashCode() + ", end]\n");

        return vecString;
    }

	/**
	 * Returns a new Path: a copy of the input when there are no masks, otherwise the
	 * GeometryUtils.combinePaths result over the input followed by one path per mask, with the
	 * mask list passed alongside. A mask that yields no points or no geometry, or a null
	 * combination, gives null.
	 */
	public final Path applyMasks(float _fProgress, float i_fNearPlane, float i_fDuration, Path i_pPath) {
        HResult hResult = HResult.S_OK;

        List<Path>  vecMaskOutlines = new ArrayList<>();
        Path        combinedGeometries = null;

        logDebug("_applyMasks(), mask count %d", masks.size());
        // Has mask
        if (masks.size() != 0) {
            // The source path takes index 0, so the path at index i+1 is the geometry of mask i.
            vecMaskOutlines.add(i_pPath);

            for (int iMaskCount = 0; iMaskCount < masks.size(); iMaskCount++) {
				List<Keyframe.Vertex> geometryPoints = masks.get(iMaskCount).getPoints(_fProgress, i_fNearPlane, i_fDuration);
                if (geometryPoints == null) {
                    logDebug("_applyMasks(), failed to call getInterpolatedMask() from mask %d", iMaskCount);
                    hResult = HResult.E_FAIL;
                    break;
                } else {
					Path geometry = GeometryUtils.buildPath(geometryPoints);
                    if (geometry == null) {
                        logDebug("_applyMasks(), failed to call _verticesToPathGeometry() from mask %d", iMaskCount);
                        hResult = HResult.E_FAIL;
                        break;
                    } else {
                        vecMaskOutlines.add(geometry);
                    }
                }
            }

            if (!HResult.failed(hResult)) {
                // Combine the multiple geometries in #vecMaskOutlines, into "combinedGeometries"
                maskPath = GeometryUtils.combinePaths(vecMaskOutlines, masks);
                if (maskPath == null) {
                    logDebug("_generateMaskOutline(), failed to call _combinePathGeometries()");
                } else {
                    combinedGeometries = new Path(maskPath);
                }
            }        
        } else {
            // No mask, directly return the string outline as is
            combinedGeometries = new Path(i_pPath);
        }

        return combinedGeometries;
    }

    /**
     * Builds one transformed path per line: the glyph path is scaled by hScale and vScale, shifted
     * by the line's measured left edge and the alignment, and moved down by i times leading. The
     * first line's transformed height becomes the line height, the bounds are the union of all
     * lines, and null is returned when no typeface can be made.
     */
    public final TextOutline generateDefaultTextPaths(
            List<String> vecTextLines,
            String userFontName,
            String userFontFilePath,
            String userFontStyle,
            int fontSize,
            float hScale,
            float vScale) {

        logDebug("_generateDefaultTextPaths(), font \"%s\", fontPath \"%s\", style \"%s\", font size %d, scale %fx%f",
                userFontName, userFontFilePath, userFontStyle, fontSize, hScale, vScale);

        TextOutline		returnedTextOutline = new TextOutline();

        // Create a Typeface
        Typeface		typeface = null;
        HResult hResult;

        hResult = HResult.S_OK;
        // The font file is tried first, then the family name; both use the style index derived
        // from the style name.
        if (userFontFilePath != null) {
            typeface = TextLayoutHelper.getTypefaceFromFontPath(userFontFilePath, TextData.getFontStyleIndex(userFontStyle), MovieEditor.getContext());
        }

        if (typeface == null && userFontName != null) {
            typeface = TextLayoutHelper.resolveTypeface(userFontName, TextData.getFontStyleIndex(userFontStyle), MovieEditor.getContext(), null);
        }

        if (typeface == null) {
            logDebug("_generateDefaultTextPaths(), failed to call getTypeface()");
            hResult = HResult.E_FAIL;
        } else {
            // Create a Paint with the final configuration
            TextPaint	textPaint = new TextPaint(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(fontSize);

            // Draw text path
            String			textLine;
            float           yOffset = 0;

            for (int i = 0; i < vecTextLines.size(); i++) {
                textLine = vecTextLines.get(i);

                Path	textPath = new Path();
                textPaint.getTextPath(textLine, 0, textLine.length(), 0, 0, textPath);

                // Scale
                Matrix		scaleMatrix = new Matrix();
                scaleMatrix.setScale(hScale, vScale);

                // Shift the position of each line
                Rect	bound = new Rect();
                textPaint.getTextBounds(textLine, 0, textLine.length(), bound);
                logDebug("  text %d, '%s\", bound (%d, %d) ~ (%d, %d)", i, textLine, bound.left, bound.top, bound.right, bound.bottom);
                // bound.left is the measured left offset in unscaled units; it is added after
                // scaling as part of the translation.
                float	xOffset = -bound.left;

                // Apply Horizontal Align
                float	xShift = 0;	// Left align
                if (text.horizontalAlign == TextData.HorizontalAlign.HALIGN_CENTER) {
                    xShift = -(bound.right - bound.left) * hScale / 2;
                } else if (text.horizontalAlign == TextData.HorizontalAlign.HALIGN_RIGHT) {
                    xShift = -(bound.right - bound.left) * hScale;
                }

                // Each line moves down by the leading
                yOffset = i * text.leading;

                Matrix		translateMatrix = new Matrix();
                // Line index 2 with leading 40 lands at y 80. Leading is read from the layer's
                // text, not taken as a parameter.
                translateMatrix.setTranslate(xShift + xOffset, yOffset);

                // The combination of transform matrices
                Matrix destMatrix = new Matrix(scaleMatrix);
                // Scaling comes before translation, so the offsets themselves are not scaled.
                destMatrix.postConcat(translateMatrix);

                // Transform the geometry
                Path	outlinePath = new Path();
                textPath.transform(destMatrix, outlinePath);
                returnedTextOutline.addPath(outlinePath);

                // Calculate the bound while taking the matrix transform into consideration
                RectF		transformedTextBound = new RectF();
                RectF		textBoundF = new RectF(bound);

                // mapRect gives the box of the integer text bound under the same transform, for
                // the line height and the union.
                destMatrix.mapRect(transformedTextBound, textBoundF);
                if (i == 0) {
                    returnedTextOutline.setLineHeight(transformedTextBound.bottom - transformedTextBound.top);
                }
                returnedTextOutline.unionBounds(transformedTextBound);
            }
        }

        return HResult.failed(hResult) ? null : returnedTextOutline;
    }

    /**
     * Measures the script lines once and records the results in text: letterSpacing receives the
     * first line's height, animatedFloats the outline's left, top, right and bottom, and
     * textLineCount the longest line's character count. Later calls return S_OK without doing any
     * work.
     */
    public final HResult generateScriptTextGeometry() {

        HResult hResult = HResult.S_OK;

        // Already generated
        if (scriptTextPaths != null) {
            return hResult;
        }

        // Uses the script font fields fontFamily, fontPath and fontStyle, not the user font fields
        // that the setters change.
        scriptTextPaths = generateDefaultTextPaths(
                text.textLines,
                text.fontFamily,
                text.fontPath,
                text.fontStyle,
                text.fontSize,
                text.hScale,
                text.vScale);

        if (scriptTextPaths == null) {
            logDebug("_generateScriptTextGeometry(), failed to call _generateDefaultTextPaths()");
            hResult = HResult.E_FAIL;
        } else {
            // The first line's height is stored as letterSpacing, which generateUserTextPaths uses
            // as the first line's downward step and autoWrapString receives.
            text.letterSpacing = scriptTextPaths.getLineHeight();
        }

        if (!HResult.failed(hResult)) {
            RectF   textBound;

            textBound = scriptTextPaths.getBounds();
            logDebug("_generateScriptTextGeometry(), textBound (%f, %f) ~ (%f, %f)", textBound.left, textBound.top, textBound.right, textBound.bottom);
            
            // Calculate the max line char count
            int maxLineCharCount = 0;
            // Example: lines "ab" and "abcd" give a count of 4.
            for (int i = 0; i < text.textLines.size(); i++) {
                int len = text.textLines.get(i).length();
                if (len > maxLineCharCount) {
                    maxLineCharCount = len;
                }
            }

            text.animatedFloats.left = textBound.left;
            text.animatedFloats.top = textBound.top;
            // Right and bottom go into width and height; getTextOutline reads them back as the
            // right and bottom of a RectF.
            text.animatedFloats.width = textBound.right;
            text.animatedFloats.height = textBound.bottom;
            text.textLineCount = maxLineCharCount;
            logDebug("_generateScriptTextGeometry(), text box (%f, %f) ~ (%f, %f), maxLineCharCount %d",
                    text.animatedFloats.left, text.animatedFloats.top,
                    text.animatedFloats.width, text.animatedFloats.height,
                    maxLineCharCount);
        }

        return hResult;
    }

    // Generate text's character paths (glyph geometries) based on current text settings:
    // font, text string, anchor and position
    public final TextOutline generateUserTextPaths(
            List<String>    vecTextLines,
            Typeface        userTypeface,
            String          userFontName,
            String          userFontFilePath,
            String          userFontStyle,
            int             fontSize,
            float           hScale, 
            float           vScale,
            float           globalScale,
            RectF           TextBounds) {

        logDebug("_generateUserTextPaths(), font \"%s\", fontPath \"%s\", style %s, font size %d, scale %fx%f, global scale %f",
            userFontName, userFontFilePath, userFontStyle, fontSize, hScale, vScale, globalScale);
        logDebug("  TextBounds (%f, %f) ~ (%f, %f), lineHeight %f, lineLeading %f",
            TextBounds.left, TextBounds.top, TextBounds.right, TextBounds.bottom, text.letterSpacing, text.leading);

        // Lays the wrapped lines into TextBounds: each line is scaled by globalScale times the
        // text scales and stacked downward from a running offset, then the whole block moves
        // vertically to match verticalAlign. TextBounds is changed in place when the text is
        // taller than it.
        TextOutline		returnedTextOutline = new TextOutline();

        // Return value
        HResult hResult = HResult.S_OK;

        // Initialize parameters
        float   fitAreaHeight = TextBounds.height();
        logDebug("  fitAreaHeight %f", fitAreaHeight);

        // (1) Get the previously generated typeface
        Typeface        typeface = null;
        // Typeface order: the stored typeface with the style applied, then the font file, then the
        // family name; the first non-null result wins, and null for all three fails.
        if (userTypeface != null) {
            logDebug("_generateUserTextPaths(), getTypeface: \"%s\"", userTypeface);
            typeface = TextLayoutHelper.applyStyle(userTypeface, TextData.getFontStyleIndex(userFontStyle));
        }

        // (2) Load the typeface from the font file
        if (typeface == null && userFontFilePath != null) {
            logDebug("_generateUserTextPaths(), getTypefaceFromFontPath: \"%s\", style \"%s\"", userFontFilePath, userFontStyle);
            typeface = TextLayoutHelper.getTypefaceFromFontPath(userFontFilePath, TextData.getFontStyleIndex(userFontStyle), MovieEditor.getContext());
        }

        // (3) Create a Typeface with the given font name, style
        if (typeface == null && userFontName != null) {
            logDebug("_generateUserTextPaths(), getTypeface: \"%s\"", userFontName);
            typeface = TextLayoutHelper.resolveTypeface(userFontName, TextData.getFontStyleIndex(userFontStyle), MovieEditor.getContext(), null);
        }

        // No typeface created
        if (typeface == null) {
            hResult = HResult.E_FAIL;
        } else {
            // Create a Paint with the final configuration
            TextPaint	textPaint = new TextPaint(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(fontSize);

            float   letterSpacing = text.letterSpacing;
            float   leading = text.leading;

            // Generate scale matrix
            Matrix	scaleMatrixScript = new Matrix();
            {	// Text scale combined with the global scale
                // globalScale multiplies both text scales; for example 0.8 with hScale 1.25 gives
                // a horizontal scale of 1.0.
                float hScale1 = globalScale * hScale;
                float vScale1 = globalScale * vScale;
                scaleMatrixScript.setScale(hScale1, vScale1);

                logDebug("  Scale (%f, %f)", hScale1, vScale1);
            }

            // Draw text path
            String			textLine;
            float			xOffset = 0.0f;
            float			yOffset = 0.0f;

            for (int i = 0; i < vecTextLines.size(); i++) {
                textLine = vecTextLines.get(i);

                // Generate paths from a text line
                Path	textPath = new Path();
                textPaint.getTextPath(textLine, 0, textLine.length(), 0, 0, textPath);

                // Rect bound
                Rect	bound = new Rect();
                textPaint.getTextBounds(textLine, 0, textLine.length(), bound);
                logDebug("  text %d, '%s\", bound (%d, %d) ~ (%d, %d), size %dx%d",
                        i, textLine, bound.left, bound.top, bound.right, bound.bottom, bound.width(), bound.height());
                RectF   pathBound = new RectF();

                textPath.computeBounds(pathBound, false);
                logDebug("    path bound (%f, %f) ~ (%f, %f), size %fx%f",
                        pathBound.left, pathBound.top, pathBound.right, pathBound.bottom, pathBound.width(), pathBound.height());

                // Vertical align
                //   This vertical shift is needed by the (final) alignment logic with text-bound-box. More,
                // the value needs to be multiplied with 'scaleMatrixScript'
                {
                    float yShift2 = i != 0 ? (leading * vScale) : (letterSpacing * vScale);
                    yShift2 *= globalScale;
                    fitAreaHeight -= yShift2;
                    yOffset = -1 * fitAreaHeight;

                    logDebug("  set yOffset %f, by shift %f, adjust fitAreaHeight as %f", yOffset, yShift2, fitAreaHeight);
                }

                // Horizontal align
                //   This horizontal shift is needed by the (final) alignment logic with text-bound-box. More,
                // the value needs to be multiplied with 'scaleMatrixScript'
                {
                    float xShift = 0.0f;	// Left align
                    if (text.horizontalAlign == TextData.HorizontalAlign.HALIGN_CENTER) {
                        xShift = -(bound.width() * hScale * globalScale) / 2;
                    } else if (text.horizontalAlign == TextData.HorizontalAlign.HALIGN_RIGHT) {
                        xShift = -(bound.width() * hScale * globalScale);
                    }

                    // xOffset removes the measured left offset in unscaled units, and xShift then
                    // adds the alignment in scaled units.
                    xOffset = -bound.left;
                    logDebug("  xShift %f, xOffset %f, HAlign %s", xShift, xOffset, text.horizontalAlign);

                    // Move the text to its left, so that its left bound aligns to the target 'TextBounds' later
                    xOffset += xShift;
                }

                Matrix		translateMatrix = new Matrix();
                translateMatrix.setTranslate(xOffset, yOffset);
                logDebug("  Translate (%f, %f)", xOffset, yOffset);

                // The combination of transform matrices
                Matrix destMatrix = new Matrix(scaleMatrixScript);
                destMatrix.postConcat(translateMatrix);

                // Transform the geometry
                Path outlinePath = new Path();
                textPath.transform(destMatrix, outlinePath);
                returnedTextOutline.addPath(outlinePath);

                // Calculate the bound while taking the matrix transform into consideration
                RectF		transformedTextBound = new RectF();
                RectF		textBoundF = new RectF(bound);

                destMatrix.mapRect(transformedTextBound, textBoundF);
                // As in the default paths, the line height comes from the first line's transformed
                // bound.
                if (i == 0) {
                    logDebug("  set lineHeight %f", transformedTextBound.bottom - transformedTextBound.top);
                    returnedTextOutline.setLineHeight(transformedTextBound.bottom - transformedTextBound.top);
                }
                returnedTextOutline.unionBounds(transformedTextBound);
            }
        }

        if (HResult.failed(hResult)) {
            returnedTextOutline = null;
        }

        if (returnedTextOutline != null) {
            // Final alignment
            RectF   layoutBounds = returnedTextOutline.getBounds();

            logDebug("  input text  Bound (%f, %f) ~ (%f, %f), size (%fx%f)",
                TextBounds.left, TextBounds.top, TextBounds.right, TextBounds.bottom,
                TextBounds.width(), TextBounds.height());
            logDebug("  layout Bound (%f, %f) ~ (%f, %f), size (%fx%f)",
                layoutBounds.left, layoutBounds.top, layoutBounds.right, layoutBounds.bottom,
                layoutBounds.width(), layoutBounds.height());

            // If the layoutBounds' height is larger than the input TextBounds, expand the input bound
            if (layoutBounds.height() > TextBounds.height()) {
                // adjust the height
                float   lineHeightDiff = text.leading - text.letterSpacing;
                // When the laid-out block is taller than the box and leading exceeds
                // letterSpacing, the box grows by half the difference at each end: leading 50 and
                // letterSpacing 40 move top up by 5 and bottom down by 5.
                if (lineHeightDiff > 0) {
                    TextBounds.top -= lineHeightDiff * 0.5f;
                    TextBounds.bottom += lineHeightDiff * 0.5f;

                    logDebug("  adjust input text Bound top/bottom as %f, %f, by increment %f",
                            TextBounds.top, TextBounds.bottom, lineHeightDiff);
                }
            }

            // Then align with the TextBounds
            if (text.verticalAlign == TextData.VerticalAlign.VALIGN_TOP) {
                // Move up
                float   offsetY = TextBounds.top - layoutBounds.top;

                // Top alignment example: box top 0 and text top -190 shift the outline down by
                // 190; offset moves each Path in place together with the bounds.
                logDebug("  offset textLayout (0, %f) for VALIGN_TOP", offsetY);
                returnedTextOutline.offset(0.0f, offsetY);
            } else if (text.verticalAlign == TextData.VerticalAlign.VALIGN_CENTER) {
                // Centre alignment example: a box from 0 to 200 and text from -190 to -110 give
                // centres 100 and -150, so the outline moves down by 250.
                float   boundCenter = (TextBounds.top + TextBounds.bottom) * 0.5f;
                float   textCenter = (layoutBounds.top + layoutBounds.bottom) * 0.5f;

                logDebug("  boundCenter %f, textCenter %f", boundCenter, textCenter);

                float   offsetY = boundCenter - textCenter;

                logDebug("  offset textLayout (0, %f) for VALIGN_CENTER", offsetY);
                returnedTextOutline.offset(0.0f, offsetY);
            } else if (text.verticalAlign == TextData.VerticalAlign.VALIGN_BOTTOM) {
                // Move the text bottom to match the top area bottom
                float   offsetY = TextBounds.bottom - layoutBounds.bottom;

                logDebug("  offset textLayout (0, %f) for VALIGN_BOTTOM", offsetY);
                returnedTextOutline.offset(0.0f, offsetY);
            }
        }

        // Any other vertical alignment value leaves the block where the running offsets put it.
        return returnedTextOutline;
    }

    /**
     * Opaque fill in the text colour: each 0..1 component is multiplied by 255 and truncated, so
     * 0.5 becomes 127.
     */
    public final Paint getFillBrush() {
        Paint		fillBrush = new Paint();
        fillBrush.setARGB(255, (int) (text.color[0] * 255), (int) (text.color[1] * 255), (int) (text.color[2] * 255));
        fillBrush.setStyle(Paint.Style.FILL);
        fillBrush.setAntiAlias(true);
        return fillBrush;
    }

    /**
     * Skews the text along an axis through the given centre: rotate by the axis angle, skew x by
     * tan(-skew), then rotate back. Without an animator the result is an identity matrix, and an
     * interpolation failure gives null.
     */
    public final Matrix getSkewMatrix(
            float	i_fProgress,
            float	i_fNearPlane,
            float	i_fDuration,
            PointF  i_ptCenter) {

        HResult hResult = HResult.S_FALSE;

        Matrix  pSkewMatrix = null;
        if (text.animator == null) {
            pSkewMatrix = new Matrix();
            pSkewMatrix.reset();
        } else {
            // Has skew transform matrix
            float[] fSkew = new float[1];
            fSkew[0] = 0;
            float[] fAxis = new float[1];
            fAxis[0] = 0;

            // The animator fills the one-element arrays with the skew angle and the axis angle,
            // both in degrees, as setRotate and toRadians expect.
            hResult = text.animator.getInterpolatedValues(i_fProgress, i_fNearPlane, i_fDuration, fSkew, fAxis);
            if (HResult.failed(hResult)) {
                logDebug("_getSkewMatrix(), failed to call m_text.m_animator.getInterpolatedValues()");
                pSkewMatrix = null;
            } else {
                pSkewMatrix = new Matrix();
                pSkewMatrix.setRotate(fAxis[0], i_ptCenter.x, i_ptCenter.y);
                // Example: a skew of 45 degrees on axis 0 gives a factor of tan(-45 degrees) = -1,
                // so a point 10 units below the centre moves 10 units left.
                pSkewMatrix.postSkew((float) Math.tan(Math.toRadians(-fSkew[0])), 0, i_ptCenter.x, i_ptCenter.y);
                pSkewMatrix.postRotate(-fAxis[0], i_ptCenter.x, i_ptCenter.y);
            }
        }

        return HResult.failed(hResult) ? null : pSkewMatrix;
    }

    /**
     * Returns a copy of the laid-out outline and rebuilds the cache when it is empty. A rebuild
     * measures the script text box, resolves a typeface, wraps userText into the box with
     * autoWrapString and lays the lines out with generateUserTextPaths; with no typeface the
     * result stays null.
     */
    public final TextOutline getTextOutline() {

        HResult         hResult = HResult.E_FAIL;
        TextOutline 	returnedTextOutline = null;

        int 			iBufferCollectionCount = text.fontSize;	// fontSize

        // Rebuild cached strings geometries if needed
        if (dirty) {
            textOutline = null;
            dirty = false;
        }

        // Empty userText leaves the cache untouched and gives an empty outline, which the geometry
        // methods reject as empty.
        if (text.userText.isEmpty()) {
            returnedTextOutline = new TextOutline();
            hResult = HResult.S_FALSE;	// No text text, then return with S_FALSE
        } else if (textOutline != null) {
            // Already has value
            returnedTextOutline = new TextOutline(textOutline);
            hResult = HResult.S_OK;
        } else {
            // Generate text's character paths
            hResult = generateScriptTextGeometry();

            if (HResult.failed(hResult)) {
                logDebug("_getTextOutline(), failed to call _generateScriptTextGeometry");
                returnedTextOutline = null;
            } else {
                // The box is the script outline's left, top, right and bottom, taken from
                // animatedFloats.
                RectF textBound = new RectF(
                                            text.animatedFloats.left.floatValue(),
                                            text.animatedFloats.top.floatValue(),
                                            text.animatedFloats.width.floatValue(),
                                            text.animatedFloats.height.floatValue());

                logDebug("_getTextOutline(), script text bound (%f, %f) ~ (%f, %f)",
                        text.animatedFloats.left, text.animatedFloats.top,
                        text.animatedFloats.width, text.animatedFloats.height);

                List<String>	vecTextLines = new ArrayList<>();

                // Get typeface
                Typeface typeface = null;
                if (text.typeface != null) {
                    logDebug("_getTextOutline(), getTypeface \"%s\"", text.typeface);
                    typeface = TextLayoutHelper.applyStyle(text.typeface, TextData.getFontStyleIndex(text.userFontStyle));
                }

                if (typeface == null) {
                    if (text.userFontPath != null) {
                        logDebug("_getTextOutline(), getTypefaceFromFontPath: \"%s\", style \"%s\"", text.userFontPath, text.userFontStyle);
                        typeface = TextLayoutHelper.getTypefaceFromFontPath(text.userFontPath, TextData.getFontStyleIndex(text.userFontStyle), MovieEditor.getContext());
                    }
                }

                if (typeface == null) {
                    if (text.userFontFamily != null) {
                        logDebug("_getTextOutline(), getTypeface \"%s\"", text.userFontFamily);
                        typeface = TextLayoutHelper.resolveTypeface(
                                text.userFontFamily,
                                TextData.getFontStyleIndex(text.userFontStyle),
                                MovieEditor.getContext(), null);
                    }
                }

                if (typeface == null) {
                    logDebug("_getTextOutline(), failed to call getTypeface()");
                } else {
                    // autoWrapString fills vecTextLines with the wrapped lines and returns the
                    // scale for the whole block; 0.80f is passed as a fixed argument.
                    float globalScale = TextWrapUtils.autoWrapString(
                            text.userText,
                            textBound,
                            text.fontSize,
                            text.hScale,
                            text.vScale, 0.80f,
                            typeface,
                            text.letterSpacing,
                            text.leading,
                            vecTextLines);

                    // Use the final text contents, generate it's paths
                    returnedTextOutline = generateUserTextPaths(
                            vecTextLines, text.typeface, text.userFontFamily, text.userFontPath,
                            text.userFontStyle, text.fontSize, text.hScale, text.vScale, globalScale,
                            textBound);

                    // Check the generated text outline
                    if (returnedTextOutline == null) {
                        logDebug("_getTextOutline(), failed to call _generateUserTextPaths()");
                    } else {
                        // Caching a copy keeps later changes to the returned outline's list and
                        // bounds out of the cache.
                        textOutline = new TextOutline(returnedTextOutline);
                    }
                }
            }
        }

        return HResult.failed(hResult) ? null : returnedTextOutline;
    }

    /**
     * Holds one path per line, a bounding box and the first line's height. Bounds start empty, and
     * RectF.union replaces an empty rectangle, so the first union takes the first line's box
     * without including the origin.
     */
    public static class TextOutline {
        public List<Path>      paths;
        public float			lineHeight;
        public RectF			bounds;

        public TextOutline() {
            paths = new ArrayList<>();
            // -1 marks that no line height has been set yet.
            lineHeight = -1;
            bounds = new RectF();
        }

        public TextOutline(TextOutline copy) {
            // Copies the list and the bounds but shares the Path objects, so offsetting a copy
            // also moves the paths in the original and in the cache.
            paths = new ArrayList<>(copy.paths);
            lineHeight = copy.lineHeight;
            bounds = new RectF(copy.bounds);
        }

        public void setLineHeight(float iHeight) {
            lineHeight = iHeight;
        }

        public void addPath(Path path) {
            paths.add(path);
        }

        public void unionBounds(RectF rect) {
            bounds.union(rect);
        }

        public void offset(float dx, float dy) {
            // Moves every path in place, then shifts the bounds by the same amount.
            for (Path path : paths) {
                path.offset(dx, dy);
            }

            bounds.offset(dx, dy);
        }

        /**
         * Merges all line paths into a new Path and leaves the stored paths unchanged.
         */
        public Path toPath() {
            Path	path = new Path();
            for (int i = 0; i < paths.size(); i++) {
                path.addPath(paths.get(i));
            }

            return path;
        }

        public float getLineHeight() { return lineHeight; }

        public boolean isEmpty() {
            // Empty means no line was added, as with the outline made for empty text.
            return paths.isEmpty();
        }

        public RectF getBounds() { return bounds; }
    }

	public final void logDebug(String message, Object... args) {
	}

	public final void logEvent(String message, Object... args) {
	}
}
