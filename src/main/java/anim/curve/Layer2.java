package anim.curve;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A node in a layer tree with parent, child and sibling access. Loading, updating, transforming
 * and drawing report their status through HResult.
 */
public interface Layer2 {

    public List<String> describe(int depth);

    public Transform getTransformAt(float curFrame);

    public HResult addChild(Layer2 child);

    public HResult load(Element element);

    public HResult update(float curFrame, Transform transform);

    public String getName();

    public HResult setResources(Canvas canvas, CanvasSettings settings);

    public int getDepth();

    public int getChildCount();

    public Path getPath(float curFrame, Matrix matrix);

    public Layer2 getParent();

    public Layer2 getChildAt(int index);

    public HResult applyTransform(float time, Matrix nodePathMatrix);

    public Layer2 getSibling(int i);
}
