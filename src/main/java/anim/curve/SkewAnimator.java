/*
 * Keeps skew and skew-axis keyframes in two lists, which load fills from KeyFrame elements
 * according to each keyframe's type. getInterpolatedValues interpolates both lists into arrays the
 * caller supplies, and describe renders both lists as indented text lines for inspection.
 */
package anim.curve;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SkewAnimator {

    public List<Keyframe> skewKeyFrames = new ArrayList<>();
    public List<Keyframe> skewAxisKeyFrames = new ArrayList<>();

    /**
     * Returns a header, the skew count, each skew keyframe's own lines one level deeper, the
     * skew-axis count with its keyframes, and then a footer. hashCode ties the header and footer
     * to this instance.
     */
    public List<String> describe(int indentation) {

        List<String> result = new ArrayList<>();

        String indent = "";

        // Each level adds two dots, so indentation 2 gives a prefix of four dots.
        for (int i = 0; i < indentation; ++i)
            indent = indent + "..";

        String s = "[CLGAnimator " + this.hashCode() + "]\n";

        s = indent + s;
        result.add(s);

        s = "# Skew count: " + this.skewKeyFrames.size() + "\n";
        s = indent + s;
        result.add(s);

        if (this.skewKeyFrames.size() > 0)
            for (Keyframe keyFrame : this.skewKeyFrames) {
                List<String> childList = keyFrame.describe(indentation + 1);
                result.addAll(childList);
            }

        s = "# SkewAxis count: " + this.skewAxisKeyFrames.size() + "\n";
        s = indent + s;
        result.add(s);

        if (this.skewAxisKeyFrames.size() > 0) {
            for (Keyframe keyFrame : this.skewAxisKeyFrames) {
                List<String> childList = keyFrame.describe(indentation + 1);
                result.addAll(childList);
            }
        }

        s = "[CLGAnimator " + this.hashCode() + ", end]\n";
        s = indent + s;
        result.add(s);

        return result;
    }

    /**
     * Fills skewValues from the skew keyframes, then skewAxisValues from the skew-axis keyframes.
     * If the first step fails, skewAxisValues is never passed on, and the first failure is
     * returned.
     */
    public HResult getInterpolatedValues(float originX, float originY, float scale, float[] skewValues, float[] skewAxisValues)
    {
        HResult hr = HResult.E_FAIL;


        hr = Keyframe.interpolateValues(skewKeyFrames, originX, originY, scale, 1, skewValues);

        if (HResult.failed(hr))
        {
            logSkew( "getInterpolatedValues(), failed to getInterpolatedValue(m_kfSkews)");
            return hr;
        }

        hr = Keyframe.interpolateValues(skewAxisKeyFrames, originX, originY, scale, 1, skewAxisValues);

        if (HResult.failed(hr))
        {
            logSkew( "getInterpolatedValues(), failed to getInterpolatedValue(m_kfSkewAxes)");
            return hr;
        }

        return hr;
    }

    public HResult load(Element parent) {

        if (parent == null)
        {
            return HResult.E_INVALIDARG;
        }

        HResult hr = HResult.E_FAIL;

        String tagName = "KeyFrame";
        NodeList nodeList = parent.getElementsByTagName(tagName);

        // hr is still E_FAIL here, so an element with no KeyFrame descendant fails.
        if (nodeList == null || nodeList.getLength() == 0)
        {
            logSkewAxis( "load(), failed to parse nodeList \"%s\"", tagName);
            return hr;
        }

        // Passing the check means the loop runs at least once, so hr holds the last keyframe.load
        // result when the loop ends without returning.
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element child = (Element) nodeList.item(i);

            logSkewAxis( "load(), CLGKeyFrame %d", i);

            Keyframe keyframe = new Keyframe();

            hr = keyframe.load( child);

            if (HResult.failed(hr))
            {
                logSkewAxis( "load(), fail to call CLGKeyFrame.load()");
                break;
            }

            // A keyframe of any other type aborts the load with E_FAIL, and earlier keyframes stay
            // in their lists.
            if (keyframe.keyframeType == KeyFrameType.KT_SKEW)
                skewKeyFrames.add( keyframe);
            else if (keyframe.keyframeType == KeyFrameType.KT_SKEWAXIS)
                skewAxisKeyFrames.add( keyframe);
            else
            {
                logSkewAxis( "load(), unknown keyframe type %s", keyframe.keyframeType);
                return HResult.E_FAIL;
            }
        }

        return hr;
    }

    public final void logSkew( String message_format, Object... objects)  {
        // Logging is disabled.
    }

    public final void logSkewAxis( String message_format, Object... objects)  {
        // Logging is disabled.
    }
}
