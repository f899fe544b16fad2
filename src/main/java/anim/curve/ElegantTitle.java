/*
 * Exposes the titles and shapes of a project's child named "Main" so they can be read and edited.
 * initialize must run first: it stores the Renderer, locates Main, and groups Main's text layers
 * into titles and its visible shape layers into exposed and hidden lists, merging entries that
 * share a name. getTitleInfo and setTitleInfo read and write a title by list position, and
 * setTitleInfo pushes each change to every text layer merged into that title. getBounds,
 * getTitleRegion, getTransform and setTransform work through the Renderer's output profile and the
 * wrapper composite that GeometryUtils finds. They convert between script units, output pixels,
 * target pixels and fractions of a size.
 */
package anim.curve;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class ElegantTitle {
    public Renderer mDrawer;
    /**
     * Set by initialize to the project child named Main. getBounds casts it to Composite, and
     * setTitleInfo looks up layers under it by depth.
     */
    public Layer2 rootLayer;
    /**
     * One entry per distinct text-layer name. Each entry's index is the depth of the first layer
     * with that name, and its indices list holds the depths of later layers with the same name.
     */
    public List<TextStyle> titles = new ArrayList<>();
    /**
     * Visible shape layers whose names start with "Exposed", merged by name in the same way as
     * titles.
     */
    public List<Layer> shapes = new ArrayList<>();
    /**
     * Visible shape layers whose names do not start with "Exposed", kept as one entry per layer
     * without merging.
     */
    public List<Layer> hiddenShapes = new ArrayList<>();


    public float[] getBounds() {
        if (rootLayer == null) {
            return null;
        }

        Composite mainScript = (Composite) rootLayer;
        if (mainScript == null) {
            return null;
        }

        // Found again from the renderer's graphics and output profile on every call. Any missing
        // piece makes the method return null.
        Composite wrapperScript = GeometryUtils.findWrapperComposite(mDrawer.getGraphics(), mDrawer.getOutputProfile());
        if (wrapperScript == null) {
            return null;
        }

        float mainScriptWidth = mainScript.getWidth();
        float mainScriptHeight = mainScript.getHeight();
        float wrapperScriptWidth = wrapperScript.getWidth();
        float wrapperScriptHeight = wrapperScript.getHeight();
        float outputWidth = mDrawer.getOutputProfile().getWidth();
        float outputHeight = mDrawer.getOutputProfile().getHeight();

        log("getBounds(), mainScriptSize %fx%f, wrapperScriptSize %fx%f, outputSize %fx%f",
                mainScriptWidth, mainScriptHeight, wrapperScriptWidth, wrapperScriptHeight,
                outputWidth, outputHeight);

        // The cast requires the wrapper's first child to be an AvLayer, and a null child gives
        // null.
        AvLayer bgLayer = (AvLayer)wrapperScript.getSibling(0);
        if (bgLayer == null) {
            return null;
        }

        // The first child's matrix at time 0 places the main script inside the wrapper.
        // Post-concatenating the scale then turns wrapper units into output pixels.
        Matrix matrix = bgLayer.buildMatrix(0.0f);

        Matrix matrixScale = new Matrix();
        matrixScale.setScale(outputWidth / wrapperScriptWidth, outputHeight / wrapperScriptHeight);
        matrix.postConcat(matrixScale);

        // Corners in main-script units, stored as x,y pairs in the order left-top, right-top,
        // left-bottom, right-bottom.
        float[] bounds = new float[] {
                0, 0,
                mainScriptWidth, 0,
                0, mainScriptHeight,
                mainScriptWidth, mainScriptHeight
        };

        matrix.mapPoints(bounds);

        log("  Bounds (before normalized)");
        log("    LT (%f, %f), RT (%f, %f), LB (%f, %f), RB(%f, %f)",
                bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5], bounds[6], bounds[7]);

        // Dividing by the output size gives fractions of the output. Example: a 1920x1080 wrapper,
        // a 1280x720 output, a 1920x1080 main script and an identity first-child matrix. The
        // right-bottom corner maps to (1280, 720) and normalizes to (1, 1).
        for (int i = 0; i < 4; i++) {
            bounds[i * 2] /= outputWidth;
            bounds[i * 2 + 1] /= outputHeight;
        }

        log("  Bounds (after normalized)");
        log("    LT (%f, %f), RT (%f, %f), LB (%f, %f), RB(%f, %f)",
                bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5], bounds[6], bounds[7]);

        return bounds;
    }

    /**
     * Discards its arguments, so none of the log calls in this class produce output.
     */
    public final void log(String text, Object... args) {
    }

    public Region getTitleRegion(float time, int index, int targetWidth, int targetHeight, int margin) {
        Region bounds = new Region();
        bounds.setEmpty();

        // An out-of-range index returns the empty region rather than null.
        if (index < 0 || index >= titles.size()) {
            return bounds;
        }

        TextStyle title = titles.get(index);

        // Gathers the primary depth and every depth merged under the same name, so the region
        // covers all layers that show this title.
        List<Integer> layerIds = new ArrayList<>();
        layerIds.add(title.index);
        for (int i = 0; i < title.indices.size(); i++) {
            layerIds.add(title.indices.get(i));
        }

        CanvasSettings canvasSize = mDrawer.getOutputProfile();

        // Ratio from canvas units to target pixels. For example, a 640x360 target on a 1280x720
        // canvas gives 0.5 on both axes.
        float scaleValueX = (float)targetWidth / canvasSize.width;
        float scaleValueY = (float)targetHeight / canvasSize.height;

        // The margin is given in target pixels and converted to canvas units using the horizontal
        // ratio. For example, margin 10 with scaleValueX 0.5 gives offset 20.
        float offset = (float)margin / scaleValueX;

        List<Path> pathList = null;
        CompositeProject project = mDrawer.getGraphics();
        if (project != null) {
            pathList = project.getLayerBoundsList(time, layerIds, offset);
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleValueX, scaleValueY);

        // When there is no project, pathList stays null and the region is returned empty.
        if (pathList != null) {
            for (Path path : pathList) {
                if (path != null && !path.isEmpty()) {
                    path.transform(matrix);
                    Region region = new Region();
                    RectF rectBounds = new RectF();
                    path.computeBounds(rectBounds, false);
                    // The clip is the path's bounds rounded outward to whole pixels, so setPath
                    // keeps the whole shape. Each resulting region is then unioned into bounds.
                    region.setPath(path, new Region((int)Math.floor(rectBounds.left),
                            (int)Math.floor(rectBounds.top),
                            (int)Math.ceil(rectBounds.right),
                            (int)Math.ceil(rectBounds.bottom)));
                    bounds.op(region, Region.Op.UNION);
                }
            }
        }

        return bounds;
    }

    public int getTitleCount() {
        return titles.size();
    }

    public TextStyle getTitleInfo(int id) {
        // Returns null for an out-of-range id. Otherwise it returns a new TextStyle built from the
        // stored entry, not the list element itself.
        if (id < 0 || id >= titles.size()) {
            return null;
        }

        TextStyle title = new TextStyle(titles.get(id));
        log("getTitleInfo(%d)", id);
        log("  ID: %d, layerName: \"%s\"", title.index, title.name);
        log("  Text: \"%s\"", title.text);
        log("  Font: \"%s\", fontPath: \"%s\"", title.fontFamily, title.label);
        log("  Color: (%f, %f, %f)", title.fillColor[0], title.fillColor[1], title.fillColor[2]);

        return title;
    }

    /**
     * Reads the wrapper's first child at time 0. Anchor and position are divided by the script
     * size, while scale and rotation pass through as stored. setTransform applies the inverse.
     */
    public TransformValues getTransform() {
        if (mDrawer.getGraphics() == null) {
            return null;
        }

        Composite wrapperScript = GeometryUtils.findWrapperComposite(mDrawer.getGraphics(), mDrawer.getOutputProfile());
        if (wrapperScript == null) {
            return null;
        }

        int scriptWidth = wrapperScript.getWidth();
        int scriptHeight = wrapperScript.getHeight();
        log("getTransform(), scriptSize %dx%d", scriptWidth, scriptHeight);

        Layer2 layer = wrapperScript.getSibling(0);
        if (layer == null) {
            return null;
        }

        Transform transform = layer.getTransformAt(0.0f);
        if (transform == null) {
            return null;
        }

        // Anchor comes from transform.translation, position from transform.scale, scale from
        // transform.rotation and rotation from transform.skew. This mirrors the assignments in
        // setTransform, and only the first two are divided by the script size.
        TransformValues values = new TransformValues();
        float[] anchorPoint = new float[2];
        anchorPoint[0] = transform.translation[0] / scriptWidth;
        anchorPoint[1] = transform.translation[1] / scriptHeight;
        HResult result = values.setValue(0.0f, TransformType.TT_AnchorPoint, anchorPoint);
        if (HResult.failed(result)) {
            return null;
        }
        log("  Anchor (%f, %f)", anchorPoint[0], anchorPoint[1]);

        float[] position = new float[2];
        position[0] = transform.scale[0] / scriptWidth;
        position[1] = transform.scale[1] / scriptHeight;
        result = values.setValue(0.0f, TransformType.TT_Position, position);
        if (HResult.failed(result)) {
            return null;
        }
        log("  Position (%f, %f)", position[0], position[1]);

        result = values.setValue(0.0f, TransformType.TT_Scale, transform.rotation);
        if (HResult.failed(result)) {
            return null;
        }
        log("  Scale (%f, %f)", transform.rotation[0], transform.rotation[1]);

        result = values.setValue(0.0f, TransformType.TT_Rotation, transform.skew);
        if (HResult.failed(result)) {
            return null;
        }
        log("  Rotation (%f)", transform.skew[0]);

        return values;
    }

    public HResult initialize(Renderer drawer) {

        if (null == drawer) {
            return HResult.E_INVALIDARG;
        }
        // mDrawer is stored before the project check, so it stays set even when initialize fails.
        mDrawer = drawer;

        // Remains E_FAIL unless a child named Main is found. A project with no children, or none
        // named Main, therefore fails and rootLayer is cleared.
        HResult result = HResult.E_FAIL;

        List<TextStyle> srcTitles = new ArrayList<>();
        List<Layer> srcExposed = new ArrayList<>();
        List<Layer> srcHidden = new ArrayList<>();

        CompositeProject root = mDrawer.getGraphics();
        if (root == null) {
            return HResult.E_NOT_VALID_STATE;
        } else {
            // hiddenShapes is cleared here along with titles and shapes.
            titles.clear();
            shapes.clear();
            hiddenShapes.clear();

            for (int i = 0; i < root.getChildCount(); i++) {
                Layer2 layer = root.getSibling(i);
                if (layer == null) {
                    result = HResult.E_FAIL;
                    log("initElegantTitle, fail to call project.getChild(%d)", i);
                    break;
                }

                // rootLayer follows each visited child, so on success it ends at the Main child;
                // the failure branch below resets it to null.
                rootLayer = layer;

                String name = rootLayer.getName();
                if (name == null) {
                    result = HResult.E_FAIL;
                    log("initElegantTitle, fail to get name from child %d", i);
                    break;
                }

                if (name.equals("Main")) {
                    result = HResult.S_OK;
                    break;
                }
            }

            if (HResult.failed(result)) {
                rootLayer = null;
                return result;
            }


            // Walks Main's children. Layer types other than text and shape are skipped, and the
            // first missing child or class mismatch ends the walk with E_FAIL.
            int childCount = rootLayer.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                Layer2 layer = rootLayer.getSibling(i);
                if (layer == null) {
                    result = HResult.E_FAIL;
                    break;
                }

                PathSource sourceLayer = (PathSource)layer;
                if (sourceLayer == null) {
                    result = HResult.E_FAIL;
                    break;
                }

                LayerType type = sourceLayer.getCurve();
                if (LayerType.LT_TEXT == type) {
                    TextLayer textLayer = null;
                    if (sourceLayer instanceof TextLayer) {
                        textLayer = (TextLayer) sourceLayer;
                    }

                    if (textLayer == null) {
                        result = HResult.E_FAIL;
                        break;
                    }

                    // The layer's text is stored through setFontFamily and its font name through
                    // setText. applyTitleInfo passes getFontFamily to setText and getText to
                    // setFont, so the pairing round-trips. The same holds for font weight stored
                    // as stroke and font stretch stored as shadow.
                    TextStyle item = new TextStyle(textLayer.getDepth(), textLayer.getName());
                    item.setFontFamily(textLayer.getText());
                    item.setText(textLayer.getFontName());
                    item.setLabel(textLayer.getFontPath());
                    item.setTypeface(textLayer.getTypeface());
                    item.setColor(textLayer.getFillColor());
                    item.setStroke(textLayer.getFontWeight());
                    item.setShadow(textLayer.getFontStretch());

                    srcTitles.add(item);
                } else if (LayerType.LT_SHAPE == type) {
                    ShapeLayer shapeLayer = null;
                    if (sourceLayer instanceof ShapeLayer) {
                        shapeLayer = (ShapeLayer) sourceLayer;
                    }
                    if (shapeLayer == null) {
                        result = HResult.E_FAIL;
                        break;
                    } else {

                        // Invisible shape layers are left out of both shape lists.
                        if (!shapeLayer.visible) {
                            continue;
                        }

                        boolean fill = shapeLayer.isFillEnabled();
                        boolean stroke = shapeLayer.isStrokeEnabled();
                        Layer item = new Layer(shapeLayer.getDepth(), shapeLayer.getName(), fill, stroke);
                        // When fill or stroke is disabled, three zeros are stored in place of the
                        // layer's values.
                        if (fill) {
                            item.setOffset(shapeLayer.getFillValues());
                        } else {
                            item.setOffset(0.0f, 0.0f, 0.0f);
                        }

                        if (stroke) {
                            item.setAnchorPoint(shapeLayer.getStrokeValues());
                        } else {
                            item.setAnchorPoint(0.0f, 0.0f, 0.0f);
                        }

                        // The list is chosen by a case-sensitive name prefix.
                        if (shapeLayer.getName().startsWith("Exposed")) {
                            srcExposed.add(item);
                        } else {
                            srcHidden.add(item);
                        }
                    }
                }
            }

            // On failure the cleared lists stay empty, because results are only copied into them
            // after this point.
            if (HResult.failed(result)) {
                return result;
            }

            // Title & Text
            for (int i = 0; i < srcTitles.size(); i++) {
                TextStyle item = srcTitles.get(i);
                if (i == 0) {
                    titles.add(item);
                    continue;
                }

                boolean found = false;
                for (int j = 0; j < titles.size(); j++) {
                    TextStyle title = titles.get(j);
                    if (item.name.equals(title.name)) {
                        found = true;
                        title.indices.add(item.index);
                        break;
                    }
                }

                if (!found) {
                    titles.add(item);
                }
            }

            // Layers
            for (int i = 0; i < srcExposed.size(); i++) {
                Layer item = srcExposed.get(i);
                if (i == 0) {
                    shapes.add(item);
                    continue;
                }

                boolean found = false;
                for (int j = 0; j < shapes.size(); j++) {
                    Layer layer = shapes.get(j);
                    if (item.name.equals(layer.name)) {
                        found = true;

                        layer.childIds.add(item.index);

                        if (!layer.visible && item.visible) {
                            layer.visible = item.visible;
                            layer.setOffset(item.getOffset());
                        }
                        if (!layer.locked && item.locked) {
                            layer.locked = item.locked;
                            layer.setAnchorPoint(item.getAnchorPoint());
                        }
                        break;
                    }
                }

                if (!found) {
                    shapes.add(item);
                }
            }

            // Hidden shapes are copied one to one, with no merging by name.
            for (int i = 0; i < srcHidden.size(); i++) {
                Layer item = srcHidden.get(i);
                hiddenShapes.add(item);
            }
        }

        // S_OK when Main was found and each of its children passed the class checks.
        return result;
    }

    public HResult setTitleInfo(int id, TextStyle title) {
        if (id < 0 || id >= titles.size()) {
            return HResult.E_INVALIDARG;
        }

        log("setTitleInfo(%d)", id);
        log("  ID: %d, layerName: \"%s\"", title.index, title.name);
        log("  Text: \"%s\"", title.text);
        log("  Font: \"%s\", fontPath: \"%s\"", title.fontFamily, title.label);
        log("  Color: (%f, %f, %f)", title.fillColor[0], title.fillColor[1], title.fillColor[2]);

        HResult result = HResult.S_OK;

        // The stored entry is updated before any layer is touched, so it keeps the new values even
        // if a layer update below fails.
        TextStyle item = titles.get(id);

        // Update title item.
        item.setFontFamily(title.getFontFamily());
        item.setText(title.getText());
        item.setLabel(title.getLabel());
        item.setTypeface(title.getTypeface());
        item.setColor(title.getColor());
        item.setShadow(title.getShadow());
        item.setStroke(title.getStroke());

        // Update Layers.
        Layer2 layer = rootLayer.getChildAt(item.index);
        if (layer == null) {
            result = HResult.E_FAIL;
            return result;
        }

        TextLayer textLayer = null;
        if (layer instanceof TextLayer) {
            textLayer = (TextLayer)layer;
        }
        if (textLayer == null) {
            result = HResult.E_FAIL;
            return result;
        }

        result = applyTitleInfo(textLayer, item);
        if (HResult.failed(result)) {
            return result;
        }

        // Applies the same values to every merged layer, stopping at the first failure. Layers
        // already updated keep the change.
        for (int i = 0; i < item.indices.size(); i++) {
            layer = rootLayer.getChildAt(item.indices.get(i));
            if (layer == null) {
                result = HResult.E_FAIL;
                break;
            }

            textLayer = null;
            if (layer instanceof TextLayer) {
                textLayer = (TextLayer)layer;
            }
            if (textLayer == null) {
                result = HResult.E_FAIL;
                break;
            }

            result = applyTitleInfo(textLayer, item);
            if (HResult.failed(result)) {
                break;
            }
        }

        return result;
    }

    public final HResult applyTitleInfo(TextLayer textLayer, TextStyle item) {

        // The text is set first, and a failure here returns before the font or color is touched.
        HResult result = textLayer.setText(item.getFontFamily());
        if (HResult.failed(result)) {
            return result;
        }

        // The font source is chosen by priority: typeface first, then label as a font path, then
        // text as a font name. Stroke and shadow are passed with each call.
        if (item.getTypeface() != null) {
            result = textLayer.setTypeface(item.getTypeface(), item.getStroke(), item.getShadow());
        } else if (item.getLabel() != null) {
            result = textLayer.setFontPath(item.getLabel(), item.getStroke(), item.getShadow());
        } else {
            result = textLayer.setFont(item.getText(), item.getStroke(), item.getShadow());
        }
        if (HResult.failed(result)) {
            return result;
        }

        // When the earlier steps succeed, the method returns the result of setFillColor.
        result = textLayer.setFillColor(item.getColor());

        return result;
    }

    /**
     * Inverse of getTransform. Anchor and position fractions are multiplied by the script size,
     * so for example 0.5 on a 1920 width gives 960. The result is written at time 0.
     */
    public HResult setTransform(TransformValues values) {

        HResult result = HResult.S_OK;

        if (values == null) {
            return HResult.E_INVALIDARG;
        }

        if (mDrawer.getGraphics() == null) {
            return HResult.E_NOT_VALID_STATE;
        }

        Composite wrapperScript = GeometryUtils.findWrapperComposite(mDrawer.getGraphics(), mDrawer.getOutputProfile());
        if (wrapperScript == null) {
            return HResult.E_FAIL;
        }

        int scriptWidth = wrapperScript.getWidth();
        int scriptHeight = wrapperScript.getHeight();
        log("setTransform(), scriptSize %dx%d", scriptWidth, scriptHeight);

        Layer2 layer = wrapperScript.getSibling(0);
        if (layer == null) {
            return HResult.E_FAIL;
        }

        // Fields are filled crosswise to mirror getTransform: anchor into translation, position
        // into scale, scale into rotation and rotation into skew.
        Transform transform = new Transform();

        float[] anchorPoint = values.getValue(0.0f, TransformType.TT_AnchorPoint);
        if (anchorPoint == null) {
            result = HResult.E_FAIL;
            return result;
        }
        log("  Anchor (%f, %f)", anchorPoint[0], anchorPoint[1]);
        transform.translation[0] = anchorPoint[0] * scriptWidth;
        transform.translation[1] = anchorPoint[1] * scriptHeight;

        float[] pos = values.getValue(0.0f, TransformType.TT_Position);
        if (pos == null) {
            result = HResult.E_FAIL;
            return result;
        }
        log("  Position (%f, %f)", pos[0], pos[1]);
        transform.scale[0] = pos[0] * scriptWidth;
        transform.scale[1] = pos[1] * scriptHeight;

        float[] scale = values.getValue(0.0f, TransformType.TT_Scale);
        if (scale == null) {
            result = HResult.E_FAIL;
            return result;
        }
        log("  Scale (%f, %f)", scale[0], scale[1]);
        // Index 2 is read, so the arrays returned for scale and rotation need at least three
        // elements, or this throws ArrayIndexOutOfBoundsException.
        transform.rotation[0] = scale[0];
        transform.rotation[1] = scale[1];
        transform.rotation[2] = scale[2];

        float[] rotation = values.getValue(0.0f, TransformType.TT_Rotation);
        if (rotation == null) {
            result = HResult.E_FAIL;
            return result;
        }
        log("  Rotation (%f)", rotation[0]);
        transform.skew[0] = rotation[0];
        transform.skew[1] = rotation[1];
        transform.skew[2] = rotation[2];

        // Written at time 0 to the wrapper's first child. A Composite in that position answers
        // E_NOTIMPL.
        result = layer.update(0.0f, transform);

        return result;
    }
}
