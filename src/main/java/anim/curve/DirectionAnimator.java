/*
 * Loads a play direction and a list of keyframes from an XML element and exposes the keyframes as
 * interpolated vertices. Call load first. It appends to keyFrames without clearing them, so
 * loading twice accumulates keyframes.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DirectionAnimator {

    public PlayDirection direction;

    public List<Keyframe> keyFrames = new ArrayList<>();

    /**
     * Delegates to Keyframe.interpolateVertices over every loaded keyframe, in load order.
     */
    public List<Keyframe.Vertex> getPoints(float originX, float originY, float scale)
    {
        return Keyframe.interpolateVertices(keyFrames, originX, originY, scale);
    }

    /**
     * Reads the first keyframe's closed flag. With no keyframes the result is false.
     */
    public boolean isClosed()
    {
        if (keyFrames.isEmpty()) return false;

        return keyFrames.get(0).closed;
    }

    public HResult load(Element parent) {

        if (parent == null)
        {
            return HResult.E_INVALIDARG;
        }

        HResult hr = HResult.S_OK;

        // getAttribute yields an empty string when the attribute is absent, and that takes the
        // E_FAIL branch at the end.
        String direction = parent.getAttribute("Direction");

        // Any value other than exactly ReverseOff or ReverseOn fails before any keyframe is read.
        if (!TextUtils.isEmpty(direction))
        {
            if (direction.equals("ReverseOff"))
            {
                this.direction = PlayDirection.PD_REVERSE_OFF;
                log( "load(), direction \"PD_REVERSE_OFF\"");
            }
            else if (direction.equals("ReverseOn"))
            {
                this.direction = PlayDirection.PD_REVERSE_ON;
                log( "load(), direction \"PD_REVERSE_ON\"");
            }
            else
            {
                log( "load(), unknown \"Direction\" attribute: %s", direction);
                return HResult.E_FAIL;
            }

            String tagName = "KeyFrame";
            // This matches KeyFrame elements at any depth under parent, in document order, not
            // only its direct children.
            NodeList nodeList = parent.getElementsByTagName(tagName);

            if (nodeList == null || nodeList.getLength() == 0)
            {
                log( "load(), failed to parse nodeList \"%s\"", tagName);
                return HResult.E_FAIL;
            }

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element child = (Element) nodeList.item(i);

                log( "load(), keyFrame %d", i);

                Keyframe keyFrame = new Keyframe();

                hr = keyFrame.load( child);

                // A failing keyframe ends the loop. Keyframes loaded before it stay in the list,
                // and its failing result is what load returns.
                if (HResult.failed(hr))
                {
                    log( "load(), failed to call CLGKeyFrame.load()");
                    break;
                }

                keyFrames.add( keyFrame);
            }

        }
        else
        {
            log( "load(), failed to parse attribute \"Direction\"");
            return HResult.E_FAIL;
        }

        return hr;
    }

    public final void log( String message_format, Object... objects)  {
        // Logging is disabled.
    }
}
