/*
 * Loads a container of animation layers from an XML element and drives their rendering. load reads
 * the required Width, Height, PAR and Duration attributes, then the Marker elements, then the
 * Layer elements, building a ShapeLayer, TextLayer or AvLayer for each Layer according to its Type
 * attribute. Rendering takes two calls in a fixed order. setResources stores a canvas and
 * settings, and applyTransform later hands them to every child before linking and transforming
 * each child. Children are found either by list position (getSibling) or by depth value
 * (getChildAt), and describe builds an indented text dump of the whole tree by recursing into each
 * child.
 */
package anim.curve;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Composite implements Layer2 {
    public int id;
    public Layer2 parent;
    public String name;
    public List<TimeMarker> markers = new ArrayList<>();
    /**
     * Kept in the order the Layer elements appear in the XML. getSibling indexes this list
     * directly, and applyTransform walks it from last to first.
     */
    public List<Layer2> layers = new ArrayList<>();

    public int width;
    public int height;
    public float par;
    public float duration;
    public List<Point2> properties = new ArrayList<>();
    public Transform transform;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Layer2 getParent() {
        return parent;
    }

    @Override
    public Layer2 getChildAt(int id) {
        // Compares each child's getDepth() with the argument, so the argument is a depth value and
        // not a list position. The first match wins, and null means no child matched.
        for (int i = 0; i < layers.size(); i++) {
            Layer2 layer = layers.get(i);
            if (layer.getDepth() == id) {
                return layer;
            }
        }
        return null;
    }

    /**
     * A composite has no transform, so ElegantTitle.getTransform returns null when the wrapper's
     * first child is a Composite.
     */
    @Override
    public Transform getTransformAt(float time) {
        return null;
    }

    @Override
    public HResult update(float time, Transform transform) {
        // ElegantTitle.setTransform gets this E_NOTIMPL result back when the wrapper's first child
        // is a Composite.
        return HResult.E_NOTIMPL;
    }

    @Override
    public Path getPath(float time, Matrix matrix) {
        return null;
    }

    @Override
    public int getChildCount() {
        return layers.size();
    }

    @Override
    public HResult addChild(Layer2 child) {
        if (child == null) {
            return HResult.E_INVALIDARG;
        }
        // Stores the argument in the parent field and reports success for any non-null argument.
        // load and applyTransform call child.addChild(this), so a nested Composite child ends up
        // with this composite in its parent field.
        parent = child;
        return HResult.S_OK;
    }

    /**
     * Passes the canvas and settings stored by setResources to every child, so setResources must run first. It
     * then walks the children from last to first, attaching each and applying the matrix. Failures
     * are only logged. The result comes from the last child processed (index 0), and an empty
     * composite returns E_FAIL.
     */
    @Override
    public HResult applyTransform(float time, Matrix matrix) {
        HResult result = HResult.E_FAIL;

        // Every child receives resources before any child is linked or transformed. For a
        // non-empty list, the result of this loop is overwritten by the second loop.
        for (Layer2 layer : layers) {
            result = layer.setResources(canvas, size);
            if (HResult.failed(result)) {
                logError("draw(), fail to setResource() of layer %d(%s)", layer.getDepth(), layer.getName());
            }
        }

        // When addChild fails, that child's applyTransform is skipped, but the failure stays in
        // result unless an earlier-indexed child overwrites it.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer2 layer = layers.get(i);
            if (layer == null) {
                continue;
            }

            result = layer.addChild(this);
            if (HResult.failed(result)) {
                logError("draw(), fail to setParent() of layer %d(%s)", layer.getDepth(), layer.getName());
                continue;
            }

            result = layer.applyTransform(time, matrix);
            if (HResult.failed(result)) {
                logError("draw(), fail to draw() of layer %d(%s)", layer.getDepth(), layer.getName());
            }
        }
        return result;
    }

    @Override
    public Layer2 getSibling(int index) {
        if (index < 0 || index >= layers.size()) {
            return null;
        }
        return layers.get(index);
    }

    @Override
    public List<String> describe(int depth) {
        List<String> ret = new ArrayList<>();
        String head = "";
        for (int i = 0; i < depth; i++) {
            // Adds two dots per level, so depth 2 gives the prefix "....". Children are described
            // at depth + 1, which indents them one level further.
            head += "..";
        }
        String tag0 = "[CLGComposite " + hashCode() + ", " +
                "id " + id + ", name " + name + ", " +
                "ParentId " + (parent != null ? parent.getDepth() : null) + "]\n";
        ret.add(head + tag0);

        String layerCount = "# Layer count: " + layers.size() + "\n";
        ret.add(head + layerCount);

        if (layers.size() > 0) {
            for (Layer2 layer : layers) {
                List<String> childNames = layer.describe(depth + 1);
                ret.addAll(childNames);
            }
        }

        String tag1 = "[CLGComposite " + hashCode() + ", end]\n";
        ret.add(head + tag1);

        return ret;
    }

    @Override
    public HResult setResources(Canvas canvas, CanvasSettings settings) {
        // Only keeps the references. Nothing is drawn until applyTransform passes them to the
        // children.
        this.canvas = canvas;
        this.size = settings;
        return HResult.S_OK;
    }

    @Override
    public int getDepth() {
        return id;
    }

    /**
     * Tag under which logError writes to the Android log.
     */
    public static final String TAG = "u";
    private static final String ATTRIBUTE_ID = "Id";
    private static final String ATTRIBUTE_NAME = "Name";
    private static final String ATTRIBUTE_WIDTH = "Width";
    private static final String ATTRIBUTE_HEIGHT = "Height";
    private static final String ATTRIBUTE_PAR = "PAR";
    private static final String ATTRIBUTE_DURATION = "Duration";
    private static final String ATTRIBUTE_TYPE = "Type";
    private static final String NODE_MARKER = "Marker";
    private static final String NODE_LAYER = "Layer";
    public Canvas canvas;
    public CanvasSettings size;

    @Override
    public HResult load(Element element) {
        if (element == null) {
            return HResult.E_INVALIDARG;
        }

        HResult result = HResult.S_OK;

        // Read id
        String stringValue = element.getAttribute(ATTRIBUTE_ID);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"Id\"");
            return HResult.E_FAIL;
        } else {
            this.id = Integer.parseInt(stringValue);
        }
        logInfo("load(), id \"%d\"", id);

        // Read scriptName
        stringValue = element.getAttribute(ATTRIBUTE_NAME);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"Name\"");
            return HResult.E_FAIL;
        } else {
            this.name = stringValue;
        }
        logInfo("load(), name \"%s\"", name);

        // Read scriptWidth
        stringValue = element.getAttribute(ATTRIBUTE_WIDTH);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"Width\"");
            return HResult.E_FAIL;
        } else {
            this.width = Integer.parseInt(stringValue);
        }
        logInfo("load(), scriptWidth \"%d\"", width);

        // Read scriptHeight
        stringValue = element.getAttribute(ATTRIBUTE_HEIGHT);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"Height\"");
            return HResult.E_FAIL;
        } else {
            this.height = Integer.parseInt(stringValue);
        }
        logInfo("load(), scriptHeight \"%d\"", height);

        // Read par
        stringValue = element.getAttribute(ATTRIBUTE_PAR);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"PAR\"");
            return HResult.E_FAIL;
        } else {
            this.par = Float.parseFloat(stringValue);
        }
        logInfo("load(), par \"%f\"", par);

        // Read duration
        stringValue = element.getAttribute(ATTRIBUTE_DURATION);
        if (TextUtils.isEmpty(stringValue)) {
            logInfo("load(), failed to parse attribute \"Duration\"");
            return HResult.E_FAIL;
        } else {
            this.duration = Float.parseFloat(stringValue);
        }
        logInfo("load(), duration \"%f\"", duration);

        // Get marker count
        NodeList nodeList = element.getElementsByTagName(NODE_MARKER);
        if (nodeList != null ||
                nodeList.getLength() > 0) {

            // Load markers.
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Element node = (Element) nodeList.item(i);

                logInfo("load(), CLGMarker %d", i);
                TimeMarker marker = new TimeMarker();
                result = marker.load(node);
                if (HResult.failed(result)) {
                    logError("load(), fail to call Marker.load()");
                    return result;
                }

                markers.add(marker);
            }
        }

        // Load child layers.
        nodeList = element.getElementsByTagName(NODE_LAYER);
        if (nodeList == null ||
                nodeList.getLength() == 0) {
            logInfo("load(), failed to parse nodeList \"Layer\"");
            return HResult.E_FAIL;
        } else {
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Element node = (Element) nodeList.item(i);

                String type = node.getAttribute(ATTRIBUTE_TYPE);
                if (TextUtils.isEmpty(type)) {
                    logInfo("load(), failed to parse attribute \"Layer.Type\"");
                    return HResult.E_FAIL;
                }

                // Type strings are matched exactly and case-sensitively. Any other value leaves
                // layer null and aborts the whole load with E_FAIL.
                Layer2 layer = null;
                if (type.equals("ShapeLayer")) {
                    logInfo("load(), layer %d, ShapeLayer", i);
                    layer = new ShapeLayer();
                } else if (type.equals("TextLayer")) {
                    logInfo("load(), layer %d, TextLayer", i);
                    layer = new TextLayer();
                } else if (type.equals("AVLayer")) {
                    logInfo("load(), layer %d, AVLayer", i);
                    layer = new AvLayer();
                } else {
                    logInfo("load(), layer %d, unknown layer type %s", i, type);
                }

                if (layer == null) {
                    logInfo("load(), failed to load Layer %d", i);
                    return HResult.E_FAIL;
                }

                // Unlike an unknown type, a failed child load or parent link breaks out of the
                // loop and returns that failure. Layers added before the failing one are kept.
                result = layer.load(node);
                if (HResult.failed(result)) {
                    logError("load(), fail to load layer %d", i);
                    break;
                }

                result = layer.addChild(this);
                if (HResult.failed(result)) {
                    logError("load(), fail to setParent of layer %d", i);
                    break;
                }

                // A layer is added only after both its load and its parent link have succeeded.
                layers.add(layer);
            }
        }

        // S_OK when every marker and layer succeeded; otherwise the failing call's result.
        return result;
    }

    /**
     * Discards its arguments, so informational messages produce no output; only logError writes to
     * the log.
     */
    public final void logInfo(String message, Object... args) {
    }

    public final void logError(String message, Object... args) {
        // Prefixes the message with the object's hashCode so that lines from different composites
        // can be told apart. The message is used as a format string with the US locale.
        Log.e(TAG, String.format(Locale.US, "[" + hashCode() + "] " + message, args));
    }

    public TimeMarker getMarker(int index) {
        // An out-of-range index gives null rather than throwing.
        if (index < 0 || index >= markers.size()) {
            return null;
        }
        return markers.get(index);
    }

    public int getMarkerCount() {
        return markers.size();
    }

    public float getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public HResult addLayer(Layer2 layer) {
        // Appends without calling addChild(this) on the layer, unlike load, so no parent link is
        // made here.
        if (layer == null) {
            return HResult.E_INVALIDARG;
        }
        layers.add(layer);
        return HResult.S_OK;
    }
}
