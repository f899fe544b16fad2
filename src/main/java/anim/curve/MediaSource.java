/*
 * Describes a source read from an XML element, either a solid RGB colour or a named composition.
 * load reads the Type attribute first and then reads only the attributes that type needs, so the
 * other type's field keeps its earlier value. copy duplicates the loaded state into a fresh
 * object. Problems come back as HResult codes, except that a malformed number makes
 * Float.parseFloat throw NumberFormatException.
 */
package anim.curve;

import android.text.TextUtils;

import org.w3c.dom.Element;

public class MediaSource {

    public SourceType sourceType;
    /** Used when <i>"Type"</i> is ST_SOLID */
    public float[] color = new float[3];	/* R, G, B */
    /** Used when <i>"Type"</i> is ST_COMPITEM */
    public String compName = null;

    /**
     * Copies the three colour floats into the new object's own array, so a later colour change on
     * either object does not reach the other. sourceType and compName are assigned directly, which
     * is harmless because enums and Strings are immutable.
     */
    public MediaSource copy(){
        MediaSource mediaSource = new MediaSource();
        mediaSource.sourceType = this.sourceType;
        mediaSource.compName = this.compName;
        System.arraycopy(this.color, 0, mediaSource.color, 0, mediaSource.color.length);
        return mediaSource;
    }

    /**
     * Returns E_INVALIDARG for a null element. It returns E_FAIL for a missing or unknown Type, or
     * for a missing attribute that the chosen type needs. Otherwise it returns S_OK.
     */
    public HResult load(Element ele) {
        if (ele == null)
            return HResult.E_INVALIDARG;

        /* dom parsing */
        String attribute;
        HResult ret = HResult.S_OK;

        /* type attribute */
        if (!TextUtils.isEmpty(attribute = ele.getAttribute("Type"))) {
            // Matching is exact and case-sensitive, so "solid" counts as unknown and the method
            // returns E_FAIL at once.
            if (attribute.equals("Solid")) {
                this.sourceType = SourceType.ST_SOLID;
                logInfo("load(), type \"ST_SOLID\"");
            } else if (attribute.equals("CompItem")) {
                this.sourceType = SourceType.ST_COMPITEM;
                logInfo("load(), type \"ST_COMPITEM\"");
            } else {
                logInfo("load(), unknown \"Type\" attribute %s", attribute);
                return HResult.E_FAIL;
            }

            /* Solid data */
            if (sourceType == SourceType.ST_SOLID) {
                // ColorR, ColorG and ColorB are read in that order, and the first missing one
                // stops the rest. Channels read before it keep their new values even though E_FAIL
                // is returned. For example, ColorR="0.5" with no ColorG sets color[0] to 0.5,
                // leaves the other two as they were, and fails.
                if (!TextUtils.isEmpty(attribute = ele.getAttribute("ColorR"))) {
                    this.color[0] = Float.parseFloat(attribute);
                    logInfo("load(), colorR \"%f\"", this.color[0]);
                    if (!TextUtils.isEmpty(attribute = ele.getAttribute("ColorG"))) {
                        this.color[1] = Float.parseFloat(attribute);
                        logInfo("load(), colorG \"%f\"", this.color[1]);
                        if (!TextUtils.isEmpty(attribute = ele.getAttribute("ColorB"))) {
                            this.color[2] = Float.parseFloat(attribute);
                            logInfo("load(), colorB \"%f\"", this.color[2]);
                        } else {
                            logInfo("load(), failed to parse attribute \"ColorB\"");
                            ret = HResult.E_FAIL;
                        }
                    } else {
                        logInfo("load(), failed to parse attribute \"ColorG\"");
                        ret = HResult.E_FAIL;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"ColorR\"");
                    ret = HResult.E_FAIL;
                }
            }
            /* Comps data */
            else if (this.sourceType == SourceType.ST_COMPITEM) {
                if (!TextUtils.isEmpty(attribute = ele.getAttribute("CompName"))) {
                    this.compName = attribute;
                    logInfo("load(), compName \"%s\"", attribute);
                } else {
                    logInfo("load(), failed to parse attribute \"CompName\"");
                    ret = HResult.E_FAIL;
                }
            }
        } else {
            logInfo("load(), failed to parse attribute \"Type\"");
            ret = HResult.E_FAIL;
        }

        return ret;
    }

    public final void logInfo(String format, Object... args){

    }
}
