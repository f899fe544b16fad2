/*
 * Checks whether the device can afford frame animations, and builds a looping AnimationDrawable
 * from a folder holding animationList.xml plus one image file per frame. Each item element names a
 * frame file relative to the folder and gives its duration; any frame that fails to load makes the
 * whole result null.
 */
package app.core;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.capability.CapabilityDetector;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnimationAssets {
    public static final String logTag = "d";

    public static boolean hasEnoughMemory() {
        // check if we are on a device with enough memory
        long maxmem = Runtime.getRuntime().maxMemory();
        // Integer division to whole MiB, so a 128.9 MiB heap counts as 128 and fails the strict
        // greater-than-128 test.
        long maxmemInM = maxmem / 1024 / 1024;
        return CapabilityDetector.deviceSupports720p() && maxmemInM > 128;
	}

    public static AnimationDrawable loadAnimation(String path) {
        AnimationDrawable result = null;
        // If the XML file cannot be opened, the outer catch logs it and null is returned, since
        // result is still unset at that point.
        try (FileInputStream fileInputStream = new FileInputStream(path + "/animationList.xml")) {

            AnimationDrawable animation = new AnimationDrawable();
            result = animation;
            animation.setOneShot(false);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // Rejects documents carrying a DOCTYPE declaration where the parser supports this
                // feature; parsers that don't support it throw, and are then used without it.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fileInputStream);
            doc.getDocumentElement().normalize();
            NodeList itemElements = doc.getElementsByTagName("item");

            for (int i = 0; i < itemElements.getLength(); i++) {
                Node itemElement = itemElements.item(i);
                if (itemElement.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) itemElement;
                    String drawableName = eElement.getAttribute("drawable");
                    String durationStr = eElement.getAttribute("duration");

                    try (FileInputStream itemStream = new FileInputStream(path + "/" + drawableName)) {
                        Drawable drawable = Drawable.createFromStream(itemStream, null);
                        // Duration is in milliseconds; a missing or non-numeric attribute throws
                        // NumberFormatException, which is caught below like a missing file or an
                        // OutOfMemoryError.
                        animation.addFrame(drawable, Integer.valueOf(durationStr));
                    } catch (Exception | OutOfMemoryError ex) {
                        // don't log this error
                        result = null;
                        // One bad frame discards the whole animation rather than returning a
                        // partial one.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "getAnimationThumbnailFromAsset error:" + ex);
        }
        return result;
    }
}
