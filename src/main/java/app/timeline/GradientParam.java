/*
 * Gradient parameters made of color stops keyed by float position, plus start and end points and
 * an angle, all serialized under Gson names. The constructor copies the given stops and sets a
 * vertical default running from (0.5, 0) to (0.5, 1). onAttach pushes the bounds and then each
 * stop to the host. isCompatibleWith compares only the stop maps.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GradientParam extends EffectBase implements Cloneable {
    @SerializedName("colorList")
    private TreeMap<Float, Integer> colorList;

    @SerializedName("startPosX")
    private float startX;

    @SerializedName("startPosY")
    private float startY;

    @SerializedName("endPosX")
    private float endX;

    @SerializedName("endPosY")
    private float endY;

    @SerializedName("positionsInDegree")
    private float angle;

    /**
     * The caller's map is copied into a new TreeMap, so later edits to it do not reach this
     * object.
     */
    public GradientParam(SortedMap<Float, Integer> colorList) {
        effectType = 2;

        this.colorList = new TreeMap<Float, Integer>();
        this.colorList.putAll(colorList);

        startX = 0.5f;
        startY = 0f;
        endX = 0.5f;
        endY = 1f;

        angle = 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        GradientParam c = (GradientParam)super.clone();

        if (colorList != null)
        {
            // A fresh map keeps stop edits on the copy separate from the original; Float keys and
            // Integer values are immutable, so a shallow map copy is enough.
            c.colorList = new TreeMap<Float, Integer>(colorList);
        }

        return c;
    }

    @Override
    public boolean isCompatibleWith(EffectBase template)
    {
        if (this.equals(template))
        {
            return true;
        }

        if (!(template instanceof GradientParam))
        {
            return false;
        }

        GradientParam gp = (GradientParam) template;
        // Two null maps match. A null template map against a non-null one does not. If only this
        // map is null, TreeMap.equals(null) is false. Positions and angle are ignored, so {0.0→c1,
        // 1.0→c2} matches the same stops with different end points.
        if (gp.colorList == null && this.colorList == null)
        {
            return true;
        }
        else if (gp.colorList == null)
        {
            return false;
        }

        return gp.colorList.equals(this.colorList);
    }

    @Override
    public void onAttach() {
        // Without a host nothing happens. Bounds are set before the stops, and stops are skipped
        // when the map is null.
        if (host == null) return;
        host.setBounds(startX, startY, endX, endY);
        if (colorList == null) return;

        // TreeMap iterates keys in ascending order, so stops at 1.0, 0.0 and 0.5 are added as 0.0,
        // 0.5, 1.0.
        Iterator<Map.Entry<Float, Integer>> iterator = colorList.entrySet().iterator();
        Map.Entry<Float, Integer> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            host.addStop(entry.getKey(), entry.getValue());
        }
    }

    public void setEnd(float xNorm, float yNorm) {
        this.endX= xNorm ;
        this.endY= yNorm ;
    }

    public void setStart(float xNorm, float yNorm) {
        this.startX= xNorm ;
        this.startY= yNorm ;
    }

    @Override
    public String toString() {
        return colorList.toString();
    }
}
