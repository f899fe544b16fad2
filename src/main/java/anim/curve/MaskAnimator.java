/*
 * Loads a mask blend mode and its keyframes from an XML element, can produce a copy of itself, and
 * exposes the keyframes as interpolated vertices. load maps the MaskMode attribute onto BlendMode,
 * then loads every KeyFrame element beneath the parent. It appends to keyFrames, so repeated loads
 * accumulate.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MaskAnimator {

    public BlendMode maskMode;

    public List<Keyframe> keyFrames = new ArrayList<>();

    /**
     * Builds a new list filled with Keyframe.copy results, so adding or removing keyframes on the
     * copy leaves this list unchanged. maskMode is assigned directly.
     */
    public MaskAnimator copy() {

        MaskAnimator copy = new MaskAnimator();
        copy.maskMode = maskMode;

        for (int i = 0; i < keyFrames.size(); i++)
        {
            Keyframe keyframe = keyFrames.get(i).copy();
            copy.keyFrames.add(keyframe);
        }

        return copy;
    }

    /**
     * Delegates to Keyframe.interpolateVertices over all loaded keyframes, with the same origin
     * and scale.
     */
    public List<Keyframe.Vertex> getPoints(float originX, float originY, float scale)

    {
        return Keyframe.interpolateVertices(keyFrames, originX, originY, scale);
    }

    public HResult load(Element parent) {

        if (parent == null)
        {
            return HResult.E_INVALIDARG;
        }

        HResult hr = HResult.S_OK;

        // An absent attribute reads as an empty string and takes the E_FAIL branch at the end.
        String maskMode = parent.getAttribute("MaskMode");

        // Matching below is exact and case-sensitive. A value such as add is rejected as unknown,
        // and no keyframe is read.
        if (!TextUtils.isEmpty(maskMode))
        {
            // NONE, ADD, SUBTRACT, INTERSECT, LIGHTEN, DARKEN, DIFFERENCE
            if (maskMode.equals("NONE"))
            {
                this.maskMode = BlendMode.MM_NONE;
                log("load(), maskMode \"MM_NONE\"");
            }
            else if (maskMode.equals("ADD"))
            {
                this.maskMode = BlendMode.MM_ADD;
                log("load(), maskMode \"MM_ADD\"");
            }
            else if (maskMode.equals("SUBTRACT"))
            {
                this.maskMode = BlendMode.MM_SUBTRACT;
                log( "load(), maskMode \"MM_SUBTRACT\"");
            }
            else if (maskMode.equals("INTERSECT"))
            {
                this.maskMode = BlendMode.MM_INTERSECT;
                log( "load(), maskMode \"MM_INTERSECT\"");
            }
            else if (maskMode.equals("LIGHTEN"))
            {
                this.maskMode = BlendMode.MM_LIGHTEN;
                log( "load(), maskMode \"MM_LIGHTEN\"");
            }
            else if (maskMode.equals("DARKEN"))
            {
                this.maskMode = BlendMode.MM_DARKEN;
                log( "load(), maskMode \"MM_DARKEN\"");
            }
            else if (maskMode.equals("DIFFERENCE"))
            {
                this.maskMode = BlendMode.MM_DIFFERENCE;
            }
            else
            {
                log( "load(), Unknown \"MaskMode\" attribute %s", maskMode);
                return HResult.E_FAIL;
            }

            String tagName = "KeyFrame";
            // Collects KeyFrame elements at any depth under parent, in document order. Finding
            // none at all counts as failure.
            NodeList nodeList = parent.getElementsByTagName(tagName);

            if (nodeList == null || nodeList.getLength() == 0)
            {
                log( "load(), failed to parse nodeList \"%s\"", tagName);
                return HResult.E_FAIL;
            }

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element child = (Element) nodeList.item(i);

                log( "load(), CLGKeyFrame %d", i);

                Keyframe keyFrame = new Keyframe();

                hr = keyFrame.load( child);

                // On the first failing keyframe the loop stops, the keyframes already added
                // remain, and that failure is what load returns.
                if (HResult.failed(hr))
                {
                    log( "load(), fail to call CLGKeyFrame.load()");
                    break;
                }

                keyFrames.add( keyFrame);
            }

        }
        else
        {
            log( "load(), failed to parse attribute \"MaskMode\"");
            return HResult.E_FAIL;
        }

        return hr;
    }

    public final void log( String message_format, Object... objects)  {
        // Logging is disabled.
    }
}
